package com.drarador.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {
	public static boolean fileExist(String path) {
		// A null path gives false rather than an exception.
		return path != null && new File(path).exists();
	}

	/**
	 * Creates the directory and its parents when missing.
	 */
	public static void makeDirExist(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
	}
}
