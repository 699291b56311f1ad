/*
 * Encodes to Base64 on a single line (NO_WRAP) and decodes with the DEFAULT flags.
 */
package com.brasalia.mjq.lib.util;

/**
 * Base64 编解码，交给 android.util.Base64
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
