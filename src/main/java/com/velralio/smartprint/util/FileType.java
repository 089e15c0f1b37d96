/*
 * Lists the file kinds that FileUtil works out from a path.
 */
package com.velralio.smartprint.util;

/**
 * ファイルの種類を表すenum
 */
public enum FileType {
	JPEG, PNG, PDF, FOLDER, UNKNOWN
}
