package com.valvatix.common.model;

import java.io.Serializable;

/**
 * Filled by DeviceHelper.initSoftInfo. With serialVersionUID fixed at 1, renaming or retyping
 * fields changes how earlier serialized copies read back.
 */
public class CSoftInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	public String SotfVer;								//软件版本号
	public int LobbyVer;								//大厅版本号
	public String MChannel;								//母渠道
	public String SChannel;								//子渠道
	public int SysType;									//系统类型
	public String SysVer;								//系统版本
	public String HardName;								//手机品牌
	public String HardType;								//手机型号
	public String HardCode;								//串号
	public int ScreenWidth;								//屏幕宽度
	public int ScreenHeight;							//屏幕高度
	public int NetType;									//网络类型
	public int NetSubType;								//网络制式
	public String CardCode;								//卡编码
	public String Cpuid;								//CPUID
	public String SystemID;								//系统ID
	public String RomVer;								//基带版本
	public String Iccid;								//ICCID
	/**
	 * Holds DeviceHelper.memory, total memory in MB read from /proc/meminfo.
	 */
	public int RomSize;									//内存容量
	public String mac_address;								//mac 地址
	public String version_str;								//下载版本号 字符串

		
	public static final int NETSUBTYPE_UNKNOWN = 0;		//未知网络制式
	public static final int NETSUBTYPE_M2G = 1;			//2G网络制式
	public static final int NETSUBTYPE_M3G = 2;			//3G网络制式
	public static final int NETSUBTYPE_M4G = 3;			//4G网络制式
	
	/**
	 * NetType mixes carriers (1 to 3) with Wi-Fi (4); DeviceHelper starts at 4.
	 */
	public static final int NETTYPE_CM = 1;				//移动网络
	public static final int NETTYPE_UNI = 2;			//联通网络
	public static final int NETTYPE_CT = 3;				//电信网络
	public static final int NETTYPE_WIFI = 4;			//WIFI连接
	public static final int NETTYPE_UNKNOWN = 0;		//未知连接
	
	public static final int SYSTYPE_UNKNOWN = 0;		//未知系统
	public static final int SYSTYPE_ADROID = 1;			//Android系统
	public static final int SYSTYPE_IOS = 10;			//Ios系统
	
}
