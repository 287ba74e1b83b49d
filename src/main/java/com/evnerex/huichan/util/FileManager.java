package com.evnerex.huichan.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileManager {

	/**
	 * The folder for downloaded updates, in the app's external files (internal files when there
	 * is no external storage); created, ends with "/".
	 */
	public static String getUpgradePath(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, "upgrade");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Writes str to str.txt in the temporary folder (the app's cache folder on a device),
	 * replacing what was there.
	 */
	public static void saveStr2File(String str) {
		File file = new File(System.getProperty("java.io.tmpdir"), "str.txt");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(str.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
