/*
 * Static entry points that turn calls into Message objects and post them through the GameUtil
 * singleton, plus two queries for external storage and Wi-Fi state. The methods take only strings
 * and primitives and need no instance.
 */
package com.galtenor.open;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

public class GameJNI {

	private static final String TAG = "GameJNI";
	private static final boolean DEBUG = false;
	
	public static void onShowTips(String msg) {
		Message message = new Message();
		message.what = GameConfig.MSG_SHOW_TIPS;
		message.obj = msg;
		GameUtil.getIntance().sendMessage(message);
	}
	
	/**
	 * Packs the request into one Message: arg1 is 1 for a diff and 0 otherwise, arg2 is the
	 * length, and the URL, md5, type and version go in the Bundle.
	 */
	public static void downloadNewApk(String type, String version, String dis, 
	        String length, boolean isDiff, String md5) {
		
		Log.d(TAG, dis + isDiff);
		Message message = new Message();
		message.what = GameConfig.MSG_DOWNLOAD_APK;
		message.arg1 = isDiff ? 1 : 0;
		
		// Integer.parseInt throws NumberFormatException for non-numeric text or values above
		// 2147483647, so length must be a decimal int; "1048576" gives arg2 = 1048576.
		int len = Integer.parseInt(length);
		message.arg2 = len;
		
		Bundle data = new Bundle();
		data.putString("url", dis);
		data.putString("md5", md5);
		data.putString("type", type);
		data.putString("version", version);
		message.setData(data);
		GameUtil.getIntance().sendMessage(message);
	}
	
	public static void onSystemExit() {
		Message message = new Message();
		message.what = GameConfig.MSG_EXIT_GAME;
		GameUtil.getIntance().sendMessage(message);
	}
	
	public static String getExternalStorageDirectory() {
		String result = Environment.getExternalStorageDirectory().toString();
		return result;
	}
	
	/**
	 * Returns true only when there is an active network, it is connected, and it is Wi-Fi; with no
	 * active network, info is null and the result is false.
	 */
	public static boolean checkWifiState() {
		ConnectivityManager cm = (ConnectivityManager)
				GameUtil.getIntance().getContext().
					getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean result = (info != null) && info.isConnected() && 
				(info.getType() == ConnectivityManager.TYPE_WIFI);
		return result;
	}
}
