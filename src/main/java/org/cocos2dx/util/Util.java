/*
 * Static bridge from integer socket ids to TcpClient objects. createSocket hands out increasing
 * ids, and connect, send, close and releaseSocket look an id up, returning -1 or doing nothing
 * when it is unknown. Also holds small helpers for storage paths and empty strings.
 */
package org.cocos2dx.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.brasalia.mjq.lib.util.SystemUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class Util {
	public static Context mContext;

	private static Hashtable<Integer, TcpClient> clientList = new Hashtable<Integer, TcpClient>();
	/**
	 * Next id to hand out; ids start at 0 and are never reused.
	 */
	private static int socketHandle = 0;

	public static void initialize(Context ctx) {
		mContext = ctx;
	}

	public static int createSocket() {
		int sid = socketHandle++;
		TcpClient tcp = new TcpClient(sid);
		clientList.put(sid, tcp);
		return sid;
	}

	public static void releaseSocket(int sid) {
		if (clientList.get(sid) != null) {
			clientList.get(sid).close(false);
		}
		clientList.remove(sid);
	}

	public static boolean isValidIP(String ip, int port) {
		if (ip == null || ip.length() < 8 || port <= 0) {
			return false;
		}
		try {
			String numbers[] = ip.split("\\.");
			for (int i = 0; i < numbers.length; i++) {
				int number = Integer.parseInt(numbers[i].trim());
				if (number < 0 || number > 255) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static int connect(int sid, String ip, int port) {
		if (clientList.get(sid) == null)
			return -1;
		// On the outer network the given endpoint is used when it passes isValidIP and a fixed
		// endpoint is used otherwise. Elsewhere the arguments are ignored for GameUtilJni.connIP
		// and connPort.
		if(GameUtilJni.isOuterNet){
			if(isValidIP(ip, port)){
				return clientList.get(sid).connect(ip, port);
			}else{
				return clientList.get(sid).connect("203.0.113.10", 30000);
			}
		}else
		return clientList.get(sid).connect(GameUtilJni.connIP.trim(), GameUtilJni.connPort);
	}

	public static void close(int sid, int notify) {
		if (clientList.get(sid) != null)
			clientList.get(sid).close((notify == 1 ? true : false));
	}

	public static int send(int sid, byte[] buf) {
		if (clientList.get(sid) == null)
			return -1;
		return clientList.get(sid).send(buf);
	}

	public static boolean isNetworkConnected(Context context) {
		return SystemUtil.checkNet(context);
	}

	/** Create a File for saving an image */
	public static File getOutputMediaFile() {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraUseApp");
		Log.d("xxx","地址!!!!!!!"+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"CameraUseApp");
		// Returns null when the folder is missing and cannot be created. Otherwise it returns a
		// File named IMG_ plus the yyyyMMdd_HHmmss time and .jpg, without creating it.
		if (! mediaStorageDir.exists()  && ! mediaStorageDir.mkdirs()) {
			Log.d("CameraUse", "failed to create directory");
			return null;
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.CHINA).format(new Date());
		File mediaFile;
		String mImageName="IMG_"+ timeStamp +".jpg";
		mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
		return mediaFile;
		
	}

	public static boolean isEmptyStr(String str) {
		if (str == null || str.trim().length() == 0) {
			return true;
		}
		return false;
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
