package com.brasalia.mjq.lib.model;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 全局数据：游戏主界面、支付服务器地址，以及与游戏服务器约定的密钥
 */
public class Global {
	/**
	 * One static reference shared by the whole process.
	 */
	public static Cocos2dxActivity mainActivity;
	/** the game server's base URL, set by the game's JavaScript */
	public static String SERVER_PAY = "";
	/** placeholder secrets, shared with the game-server stand-in; not the real server's */
	public static final String SECRET = "qpw-sign-secret-2016";
	/**
	 * 16 characters, which as ASCII bytes matches the AES-128 key size.
	 */
	public static final String AESKEY = "qpw-aes-key-0016";
	public static final String SIGNSECRECT = "qpw-cmd-secret-2016";
}
