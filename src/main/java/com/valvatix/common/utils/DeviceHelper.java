/*
 * Collects device, SIM, network, memory, CPU and app-version details into static fields, then
 * copies them into the static CSoftInfo record. initialize must run once with an Activity, since
 * it casts the context to read display metrics and keeps it for GetNetSta; calling GetNetSta
 * earlier finds mContext null. Missing telephony and build strings are replaced by empty strings
 * so CSoftInfo gets no null for them. GetNetSta later refreshes netType and netSubType from the
 * active connection but does not update cSoftInfo.
 */
package com.valvatix.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valvatix.common.model.CSoftInfo;
import com.valvatix.game.AppConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class DeviceHelper {

	/**
	 * Kept from initialize so GetNetSta can reach system services later.
	 */
	private static Context mContext = null;
	
	public static int widthPixels;// 屏幕宽度
	public static int heightPixels;// 屏幕高度
	
	public static String imei;// 手机序列号
	public static String imsi;// SIM 卡相关信息
	public static int sdk_int;// Android API 等级 , 比如 Android 2.3 是 9

	public static String android_id;// 设备序列号或 android_id

	public static String brand;// 厂商
	public static String model;// 手机型号
	public static int memory;//内存大小
	/**
	 * These are starting values; initialize and GetNetSta overwrite them only in the cases they
	 * recognise.
	 */
	public static int netSubType = 0;//网络制式
	public static int netType = 4; //连接类型
	public static String iccid;// SIM 卡ICCID
	public static String mac_address;	//mac地址
	public static String Cpuid;									//CPUID
	public static String version_str;	//下载版本号
	
	public static CSoftInfo cSoftInfo;
	
	
	public static void initialize(Context ctx) {
		mContext = ctx;
		
		// 屏幕的宽和高
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;

		// Null results from the telephony and build calls become empty strings so the CSoftInfo
		// copy receives no null.
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// imei
		imei = tm.getDeviceId();
		if (imei == null) {
			imei = "";
		}
		// imsi
		imsi = tm.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		}
		// int api 等级
		sdk_int = android.os.Build.VERSION.SDK_INT;
		// android_id
		android_id = Settings.Secure.getString(
				mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (android_id == null) {
			android_id = "";
		}
		// brand
		brand = android.os.Build.BRAND;
		if (brand == null) {
			brand = "";
		}
		// model
		model = android.os.Build.MODEL;
		if (model == null) {
			model = "";
		}
		
		
		//内存容量
		memory = initMemory();
		// A value above 1048576 is divided by 1048576, so 3145728 becomes 3; anything at or below
		// that passes through.
		if(memory > 1024* 1024)
		{
			memory = memory/(1024*1024);
		}
		
		
		//ICCID
		iccid = tm.getSimSerialNumber();
		if (iccid == null) {
			iccid = "";
		}
		
		// android 连接类型
		ConnectivityManager connectMgr = (ConnectivityManager) mContext
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();

		// With no active network this block is skipped and the defaults stay. A mobile subtype not
		// listed leaves both values unchanged, and EDGE and GPRS set only the subtype.
		if(info != null)
		{
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				//Wifi网络
				netType = CSoftInfo.NETTYPE_WIFI;
			}
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				//移动网络
				if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA) 
				{
					netType = CSoftInfo.NETTYPE_CT;
					netSubType = CSoftInfo.NETSUBTYPE_M2G;
				}
				else if( (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) || (info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS))
				{
					netSubType = CSoftInfo.NETSUBTYPE_M2G;
				}
				else if( (info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS) || (info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA))
				{
					netType = CSoftInfo.NETTYPE_UNI;
					netSubType = CSoftInfo.NETSUBTYPE_M3G;
				}
				else if( (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0) || (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A))
				{
					netType = CSoftInfo.NETTYPE_CT;
					netSubType = CSoftInfo.NETSUBTYPE_M3G;
				}
			}
		}


		//卡
		if(initIsDoubleTelephone(mContext))
		{   //双卡
			try {
				Method method = TelephonyManager.class.getMethod(
						"getSubscriberIdGemini", int.class);
				Object imsi1 = method.invoke(tm, new Integer(0));
				method.invoke(tm, new Integer(1));
				String num = imsi1.toString();
				if (num == null) {
					netType = CSoftInfo.NETTYPE_UNKNOWN;
				} else {
					if (num.startsWith("46000") || num.startsWith("46002")) {
						netType = CSoftInfo.NETTYPE_CM;
					} else if (num.startsWith("46001")) {
						netType = CSoftInfo.NETTYPE_UNI;
					} else if (num.startsWith("46003")) {
						netType = CSoftInfo.NETTYPE_CT;
					} else {
						netType = CSoftInfo.NETTYPE_UNKNOWN;
					}
				}
			} catch (Exception e) {
				
			}
		}
		else if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)
		{   //单卡 (on Wi-Fi the connection type stays Wi-Fi)
			// On a single SIM with any connection other than Wi-Fi, the subscriber ID prefix
			// replaces the carrier set above. A missing or unrecognised ID resets netType to
			// unknown, even if the subtype check had set a carrier.
			String num = tm.getSubscriberId();
			if (num == null) {
					netType = CSoftInfo.NETTYPE_UNKNOWN;
			} else {
				if (num.startsWith("46000") || num.startsWith("46002")) {
					netType = CSoftInfo.NETTYPE_CM;
				} else if (num.startsWith("46001")) {
					netType = CSoftInfo.NETTYPE_UNI;
					} else if (num.startsWith("46003")) {
					netType = CSoftInfo.NETTYPE_CT;
					} else {
						netType = CSoftInfo.NETTYPE_UNKNOWN;
					}
			}
		}
		
		// Element 0 is the first cpuinfo line after its first two tokens, or empty if the file
		// cannot be read.
		Cpuid = getCpuInfo()[0];	//CPUID
		version_str = "";
		// version_str stays empty if the package lookup fails.
		try {
			//获取PackageManager的实例
			 PackageManager packageManager = mContext.getPackageManager();
			 //getPackageName()是你当前类的包名，0代表是获取版本信息
			 PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(),0);
			 version_str = packInfo.versionName;
			} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// Must come last because it copies every field set above into cSoftInfo.
		initSoftInfo(mContext);
	}
	
	/**
	 * Reads the first line of /proc/meminfo, splits it on whitespace and divides the second token,
	 * in kB, by 1024 to get MB; "MemTotal: 3891200 kB" gives 3800. An unreadable file gives 0, and
	 * results below 0 or above 99999999 are also forced to 0.
	 */
	private static int initMemory() {
		int initial_memory = 0;
		String str1 = "/proc/meminfo";// 系统内存信息文件
		String str2;
		String[] arrayOfString;
		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统内存大小

			arrayOfString = str2.split("\\s+");
			for (String num : arrayOfString) {
				Log.i(str2, num + "\t");
			}

			// 获得系统总内存，单位是KB，除以1024转换为MB
			initial_memory = Integer.valueOf(arrayOfString[1]).intValue() / 1024;
			localBufferedReader.close();

		} catch (IOException e) {
		}
		if(initial_memory < 0)
		{
			initial_memory = 0;
		}
		
		if(initial_memory > 99999999)
		{
			initial_memory = 0;
		}
		return initial_memory;
	}
	
	/**
	 * Returns two strings. Element 0 joins the tokens from index 2 onward of the first line, each
	 * followed by a space, and element 1 is the third token of the second line. For "Processor :
	 * ARMv7 rev 1", element 0 becomes "ARMv7 rev 1 ". If the file cannot be opened, both stay
	 * empty.
	 */
	public static String[] getCpuInfo(){
        String str1 = "/proc/cpuinfo";
        String str2 = "";
        String[] cpuInfo = {"", ""};
        String[] arrayOfString;
        try {
                FileReader fr = new FileReader(str1);
                BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
                str2 = localBufferedReader.readLine();
                arrayOfString = str2.split("\\s+");
                for (int i = 2; i < arrayOfString.length; i++) {
                        cpuInfo[0] = cpuInfo[0] + arrayOfString[i] + " ";
                }
                str2 = localBufferedReader.readLine();
                arrayOfString = str2.split("\\s+");
                cpuInfo[1] += arrayOfString[2];
                localBufferedReader.close();
        } catch (IOException e) {
        }
        return cpuInfo;
}
	
	//获得版本信息,每级设定每级可以有1000个子级别,每个级别可以有1000个更新
	private static int getVersion(String versionname)
	{
		int val = 0;
		// At least two dot-separated numeric parts are required, or parsing throws.
		String[] num = versionname.split("\\.");
				
		int v0 = Integer.parseInt(num[0]);
		int v1 = Integer.parseInt(num[1]);
		int v2 = 0;
		
		if(num.length >= 3)
		{
			v2 = Integer.parseInt(num[2]);
		}
		
		// "2.15.7" gives 2*1000000 + 15*1000 + 7 = 2015007, and "2.15" gives 2015000; a part of
		// 1000 or more would spill into the next level.
		val = v0 * 1000 * 1000 + v1 * 1000 + v2;
		
		return val;
	}
	
	/**
	 * Builds a fresh CSoftInfo from the static fields initialize has already filled, plus the
	 * channel IDs from AppConfig. SysVer and RomVer both take the Android release string, and
	 * LobbyVer is fixed at 0.
	 */
	private static void initSoftInfo(Context context)
	{
		cSoftInfo = new CSoftInfo();
		
		
		
		//版本号
		cSoftInfo.SotfVer = "";
		try {
			// A failed lookup keeps SotfVer as the empty string set just above.
			cSoftInfo.SotfVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		cSoftInfo.LobbyVer = 0;									
		cSoftInfo.MChannel = AppConfig.channelId;				
		cSoftInfo.SChannel = AppConfig.childChannelId;				
		cSoftInfo.SysType = CSoftInfo.SYSTYPE_ADROID;			
		cSoftInfo.SysVer = android.os.Build.VERSION.RELEASE;	
		cSoftInfo.HardName = brand;								
		cSoftInfo.HardType = model;								
		cSoftInfo.HardCode = imei;								
		cSoftInfo.ScreenWidth = widthPixels;					
		cSoftInfo.ScreenHeight = heightPixels;					
		cSoftInfo.NetType = netType;						
		cSoftInfo.NetSubType = netSubType;							
		cSoftInfo.CardCode = imsi;								
		cSoftInfo.Cpuid = Cpuid;							
		cSoftInfo.SystemID = android_id;								
		cSoftInfo.RomVer = android.os.Build.VERSION.RELEASE;									
		cSoftInfo.Iccid = iccid;								
		cSoftInfo.RomSize = memory;								
		cSoftInfo.mac_address = mac_address;					
		cSoftInfo.version_str = version_str;									
	}

	
	/**
	 * Re-reads the active connection with the same mapping initialize uses, but only when the
	 * connection is connected. Here an unlisted mobile subtype sets NETTYPE_CM with the 3G subtype
	 * instead of leaving the values alone. No subscriber-ID check follows, and cSoftInfo keeps the
	 * values from initialize.
	 */
	public static void GetNetSta(){
		Log.e("GetNetSta...", "");
		// android 连接类型
		ConnectivityManager connectMgr = (ConnectivityManager) mContext
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();

		if(info != null &&info.isConnected()){
			Log.e("info...", "info..."+info.getType()+".."+info.getSubtype());
		}
		if(info != null &&info.isConnected())
		{
			
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				//Wifi网络
				netType = CSoftInfo.NETTYPE_WIFI;
				Log.e("GetNetSta...", "NETTYPE_WIFI");
			}
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				//移动网络
				if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA) 
				{
					netType = CSoftInfo.NETTYPE_CT;
					netSubType = CSoftInfo.NETSUBTYPE_M2G;
					Log.e("GetNetSta...", "NETWORK_TYPE_CDMA");
				}
				else if( (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) || (info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS))
				{
					netSubType = CSoftInfo.NETSUBTYPE_M2G;
					Log.e("GetNetSta...", "NETWORK_TYPE_GPRS");
				}
				else if( (info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS) || (info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA))
				{
					netType = CSoftInfo.NETTYPE_UNI;
					netSubType = CSoftInfo.NETSUBTYPE_M3G;
				}
				else if( (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0) || (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A))
				{
					netType = CSoftInfo.NETTYPE_CT;
					netSubType = CSoftInfo.NETSUBTYPE_M3G;
				}
				else//unknow
				{
					netType = CSoftInfo.NETTYPE_CM;
					netSubType = CSoftInfo.NETSUBTYPE_M3G;
				}
			}
		}
		
		Log.e("GetNetSta...", "netType..."+netType);
	}
	
   /**
    * Always reports a single SIM, so initialize takes the single-SIM branch.
    */
   public static boolean initIsDoubleTelephone(Context context) {
	   return false;
   }

}
