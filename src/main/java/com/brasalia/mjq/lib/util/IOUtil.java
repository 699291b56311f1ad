package com.brasalia.mjq.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件读写
 */
public class IOUtil {

	public static byte[] readFile2Byte(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** writes the bytes to the file, making its folder; false when that fails */
	public static boolean save2File(byte[] data, String path) {
		File file = new File(path);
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
