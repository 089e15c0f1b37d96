package com.velralio.smartprint.print;

import com.velralio.smartprint.setting.ControllerPrintSetting;
import com.velralio.smartprint.widget.PdfInfo;

/**
 * Holds a job type, file paths and PDF info. It has no setters, and the controller print setting
 * is set only by the four-argument constructor, so it is null otherwise.
 */
public class JobAttributes {
	private int jobType;
	private String[] files;
	private PdfInfo info;
	private ControllerPrintSetting controllerPrintSetting;
	
    public JobAttributes(int jobType, String[] files, PdfInfo info) {
        this.jobType = jobType;
        // The caller's array is stored as given, so later changes to it show through getFiles.
        this.files = files;
        this.info = info;
    }

    public JobAttributes(int jobType, String[] files, PdfInfo info, ControllerPrintSetting controllerPrintSetting) {
        this.jobType = jobType;
        this.files = files;
        this.info = info;
        this.controllerPrintSetting = controllerPrintSetting;
    }

    public int getJobType() {
        return jobType;
    }

    public String[] getFiles() {
        return files;
    }

    public PdfInfo getInfo() {
        return info;
    }

    public ControllerPrintSetting getControllerPrintSetting() {
        return controllerPrintSetting;
    }
}
