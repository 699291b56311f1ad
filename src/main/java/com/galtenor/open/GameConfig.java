/*
 * Compile-time constants: feature switches, message codes used as Message.what values sent through
 * GameUtil, alarm and download-action ids, a default game id, service endpoints and file suffixes.
 * Codes are unique only within their own group: MSG_DOWNLOAD_APK and ALARM_ID_CHK_DLOADCOMP are
 * both 5, and MSG_SHOW_TIPS and ACTION_DL_PROGRESS are both 3.
 */
package com.galtenor.open;

public class GameConfig {
	
	/**
	 * These static final booleans are inlined into the classes that read them, so changing one
	 * needs those classes recompiled too.
	 */
	public static final boolean PRESTART_AFTER_QUIT = true;
	public static final boolean SHOW_UPDATE_PROMPT_BOX_FIRST = true;
	public static final boolean SHOW_UPDATE_PROMPT_BOX_ANY = false;
	public static final boolean REMOVE_AUTO_DOWNLOAD = false;
	public static final boolean BUILD_FOR_PINKU = false;
	
	public static final int MSG_EXIT_GAME = 4;
	public static final int MSG_SHOW_TIPS = 3;
	public static final int MSG_DOWNLOAD_APK = 5;
	public static final int MSG_NOT_ENOUGH_SPACE = 20;
	public static final int MSG_START_AFTER_PLATFORM_UPDATE = 21;
	public static final int MSG_FIRST_START_PROGRESS = 22;
	public static final int MSG_FIRST_START_PROGRESS_STOP = 23;
	public static final int MSG_SHOW_NO_NETWORK = 24;
	public static final int MSG_SHOW_ERR_CONN_SVR = 25;
	public static final int MSG_DELAY_START_SERVICE = 26;
	public static final int MSG_DELAY_FINISH = 27;
	public static final int MSG_SHOW_LOADING = 28;
	public static final int MSG_CHK_DOMAIN = 29;
	
	public static final int ALARM_ID_CHK_DLOADCOMP = 5;
	public static final int ALARM_ID_CHK_NEWVER = 6;
	/**
	 * Although it sits with the alarm and action ids, this is a message code, and its value 11
	 * does not collide with any other MSG_ code.
	 */
	public static final int MSG_UPDATE_PROGRESS = 11;
	public static final int ACTION_DL_START = 1;
	public static final int ACTION_DL_FINISH = 2;
	public static final int ACTION_DL_PROGRESS = 3;
	public static final int ACTION_ACTIVATED = 10;
	
	public static final String DEF_GAMEID = "20000";

	public static final String DOMAIN_URL = "http://domain.gameportal.example/getdomain.php";

	public static final String OPEN_URL = "http://sdk.gameportal.example";
	

	public static final String CFG_SUFFIX = ".cfg";
	public static final String APK_SUFFIX = ".jar";
}
