package com.brasalia.mjq.lib.util;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public class MD5 {

	/** the digest of the UTF-8 text in lower-case hex, or null for an unknown algorithm */
	public static String getHash(String text, String algorithm) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Two hex digits per byte, e.g. 0x0a gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	/**
	 * MD5 gives 32 hex characters.
	 */
	public String getMD5ofStr(String text) {
		return getHash(text, "MD5");
	}
}
