/*
 * Extracts the entries of a zip file into a folder. It creates directories as needed and skips any
 * entry whose resolved path would fall outside that folder. Directory entries become directories,
 * and file entries are copied through buffered streams.
 */
package org.cocos2dx.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class unzip {
	/** 解压zip到指定的路径 *
	 * @throws IOException 
	 * @throws ZipException */
	public static void unZipFile_new(File f, String folderPath) throws ZipException, IOException {
		// The trailing separator lets entry names be appended directly to form paths.
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		ZipFile zfile = new ZipFile(f);
		Enumeration zList = zfile.entries();
		ZipEntry ze = null;
		final int BUFF_SIZE = 1024 * 1024 * 30;
		byte[]buf  = new byte[BUFF_SIZE];
		// The canonical base keeps its trailing separator, so a sibling such as "out2" does not
		// pass the prefix test for "out".
		String basePath = new File(folderPath).getCanonicalPath() + File.separator;
		while (zList.hasMoreElements()) {
			ze = (ZipEntry) zList.nextElement();
			// 跳过解压后会落在目标目录之外的条目
			if (!new File(folderPath + ze.getName()).getCanonicalPath().startsWith(basePath)) {
				continue;
			}
			if (ze.isDirectory()) {
				String dirstr = folderPath + ze.getName();
				File f2 = new File(dirstr);
				f2.mkdir();
			} else {
				OutputStream os = null;
				InputStream is = null;
				// Parent directories are made for every file, so a file is written even when its
				// directory entry is absent or comes later in the zip.
				new File(folderPath + ze.getName()).getParentFile().mkdirs();
				os = new BufferedOutputStream(new FileOutputStream(
						folderPath + ze.getName()));
				is = new BufferedInputStream(zfile.getInputStream(ze));
				int readLen = 0;
				// Reads at most 1024 bytes per call, so only the start of the large buffer is
				// used.
				while ((readLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, readLen);
				}
				os.flush();
				os.close();
				is.close();
			}
		}
		zfile.close();
	}
}
