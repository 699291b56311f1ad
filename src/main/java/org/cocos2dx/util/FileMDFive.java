package org.cocos2dx.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileMDFive {
	/**
	 * The file's MD5 in 32 lowercase hex characters, or "" for a missing or unreadable file, so
	 * the result can be compared with equals.
	 */
	public static String getFileMD5(File localfile) {
		// A missing file gives "" without hashing anything.
		if (localfile.exists()) {
			byte[] buffer = new byte[1024];
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(localfile);
				int len;
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
				byte[] mdbytes = digest.digest();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < mdbytes.length; i++) {
					// Adding 0x100 before formatting and dropping the first digit zero-pads each
					// byte to two hex characters. For example, 0x0a gives "10a" and then "0a".
					sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16)
							.substring(1));
				}
				return sb.toString();
			} catch (Exception e) {
				// A read error after hashing has started also gives "".
				e.printStackTrace();
			}
		}
		return "";
	}
}
