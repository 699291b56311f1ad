/*
 * Keeps a packet's header and body as separate arrays and joins them again on request.
 */
package com.valvatix.tcp.net;

import com.valvatix.tcp.util.TDataInputStream;

/**
 * 一个网络包：12字节包头和包体
 */
public class NetSocketPak {
	private byte[] header = new byte[0];
	private byte[] body = new byte[0];

	public NetSocketPak() {
	}

	public void setSocketData(byte[] header, TDataInputStream body) {
		this.header = header.clone();
		// Takes every byte still unread in the stream, which leaves that stream with nothing
		// available.
		this.body = body.readBytes(body.available());
	}

	/** header and body as one packet */
	public byte[] getBufferByte() {
		// For example a 12-byte header and a 30-byte body give a 42-byte array, header first.
		byte[] packet = new byte[header.length + body.length];
		System.arraycopy(header, 0, packet, 0, header.length);
		System.arraycopy(body, 0, packet, header.length, body.length);
		return packet;
	}

	public void release() {
		header = new byte[0];
		body = new byte[0];
	}
}
