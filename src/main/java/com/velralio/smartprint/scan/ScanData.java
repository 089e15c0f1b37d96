/*
 * Carries one page's image path, rotation angle and page number.
 */
package com.velralio.smartprint.scan;

public class ScanData {
	public String imageFilePath;
    public int nRotationAngle;
    public int pageNumber;
}
