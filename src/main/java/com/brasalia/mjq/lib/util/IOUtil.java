/*
 * Reads a whole file into a byte array, and writes a byte array to a file after creating its
 * folder.
 */
package com.brasalia.mjq.lib.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件读写
 */
public class IOUtil {

	public static byte[] readFile2Byte(String path) throws IOException {
		File file = new File(path);
		// The array is sized from the file's length at this moment. A missing file gives length 0
		// and then fails with FileNotFoundException when opened.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		return data;
	}

	/** writes the bytes to the file, making its folder; false when that fails */
	public static boolean save2File(byte[] data, String path) {
		File file = new File(path);
		// The result of mkdirs is ignored. If the folder cannot be made, opening the file fails
		// and false is returned.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}
}
