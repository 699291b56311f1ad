package com.valvatix.tcp.net;

/**
 * Java 端处理的网络包监听，由 NetSocketManager 调用
 */
public interface NetPrivateListener {
	/** whether this listener handles the packet */
	boolean isParse(NetSocketPak pak);

	/**
	 * Handles a packet that this listener accepted in isParse.
	 */
	void doReceive(NetSocketPak pak);

	/** a one-shot listener is freed after its packet */
	boolean isOnlyOneRun();

	void free();
}
