/*
 * Holds one block of bytes read from a stream and hands out numbers and strings from it in the
 * byte order set by setFront, starting over at each config.
 */
package com.valvatix.tcp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 读取一段数据：config 从流中读入指定长度，之后按字节序读出；setFront(true) 为大端，false 为小端
 */
public class TDataInputStream {
	private byte[] data = new byte[0];
	private int pos = 0;
	private boolean front = true;

	public TDataInputStream() {
	}

	/** reads length bytes from the stream; a negative length is not a packet */
	public void config(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("bad packet length " + length);
		}
		data = new byte[length];
		// readFully blocks until all length bytes arrive and throws EOFException if the stream
		// ends first; pos goes back to 0 so reads start at the new block.
		in.readFully(data);
		pos = 0;
	}

	public void setFront(boolean front) {
		this.front = front;
	}

	public void release() {
		data = new byte[0];
		pos = 0;
	}

	public int available() {
		return data.length - pos;
	}

	public byte[] readBytes(int length) {
		// A failed read throws before pos moves, so the remaining bytes can still be read.
		if (length < 0 || length > available()) {
			throw new IndexOutOfBoundsException("read " + length + " of " + available());
		}
		byte[] out = new byte[length];
		System.arraycopy(data, pos, out, 0, length);
		pos += length;
		return out;
	}

	private long readNumber(int size) {
		byte[] b = readBytes(size);
		long v = 0;
		for (int i = 0; i < size; i++) {
			// With front true the first byte is most significant: bytes 00 00 01 02 read as 258;
			// with front false the same bytes give 0x02010000.
			int shift = 8 * (front ? size - 1 - i : i);
			v |= (b[i] & 0xFFL) << shift;
		}
		return v;
	}

	public int readInt() {
		// The cast keeps the low 32 bits, so FF FF FF FF reads as -1.
		return (int) readNumber(4);
	}

	public long readLong() {
		return readNumber(8);
	}

	/** a string written by TDataOutputStream.writeString: its UTF-8 length, then its bytes */
	public String readString() {
		try {
			return new String(readBytes(readInt()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
