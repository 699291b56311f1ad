/*
 * Collects big-endian numbers and length-prefixed UTF-8 strings in memory, the layout
 * TDataInputStream reads with front true.
 */
package com.valvatix.tcp.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * 写出一段数据，字节序同 TDataInputStream
 */
public class TDataOutputStream {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private void writeNumber(long v, int size) {
		for (int i = 0; i < size; i++) {
			int shift = 8 * (size - 1 - i);
			// write keeps only the low 8 bits, so writeInt(258) gives 00 00 01 02.
			out.write((int) (v >>> shift));
		}
	}

	public void writeInt(int v) {
		writeNumber(v, 4);
	}

	public void writeLong(long v) {
		writeNumber(v, 8);
	}

	public void writeString(String s) {
		// Null is written as an empty string; the prefix counts UTF-8 bytes, not characters, so a
		// single 中 gives 3.
		byte[] b = (s == null ? "" : s).getBytes(Charset.forName("UTF-8"));
		writeInt(b.length);
		out.write(b, 0, b.length);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
