package com.garlalia.medical.patient.utils;

import android.content.Context;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtils {

	/** True when path names an existing file or folder; null or "" gives false. */
	public static boolean fileIsExists(String path) {
		return path != null && path.length() > 0 && new File(path).exists();
	}

	/** True when path names an existing regular file; null or "" gives false. */
	public static boolean isFileExist(String path) {
		return path != null && path.length() > 0 && new File(path).isFile();
	}

	/**
	 * Renames a ".jpeg" file to ".jpg" in the same folder and returns the new path. If the rename
	 * fails the old path is returned.
	 */
	public static String renameJpegToJpg(Context context, String path) {
		int dot = path.lastIndexOf('.');
		String dest = (dot < 0 ? path : path.substring(0, dot)) + ".jpg";
		return new File(path).renameTo(new File(dest)) ? dest : path;
	}
}
