/*
 * Connects the native game code to Android. Static Java methods are called from native code to
 * read device and config values, run HTTP GETs or start UI actions. Methods declared native are
 * callbacks into the native library. UI work is packed into Message objects and posted to the
 * static mHandler, whose handleMessage picks a branch by message code and acts through mContext,
 * often cast to BaseActivity. init must run before most calls, because it sets mContext and loads
 * server settings from a properties file on external storage. setActivity supplies m_activity,
 * which dialing, browser launch and payment init need.
 */
package org.cocos2dx.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.zennono.accountInfo.AccountItem2;
import com.zennono.accountInfo.LoginInfoManager2;
import com.brasalia.publicpoker.qpw.R;
import com.valvatix.common.model.CSoftInfo;
import com.valvatix.common.ui.widget.WebDialog;
import com.valvatix.game.AppConfig;
import com.valvatix.game.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GameUtilJni 
{
	public static final String packTime = "201205311136";
	public final static boolean isShowDebugInfo = false;
	public static boolean isOuterNet = true;
	
	/**
	 * connIP through image3url are filled by readIpPortFormConfig. Missing keys end up as ""
	 * rather than null, except connPort, which stays 0 if parsing fails.
	 */
	public static String connIP = "";
	public static int connPort = 0;
	public static boolean isBindMac = true;
	/**
	 * Set true only once the config file has been parsed at least through the "image3" key.
	 */
	public static boolean ipconfigisexist = false;
	public static String HotTagUrl = "";
	public static String get_iplist = "";
   	public static String Api3_com = "";
   	public static String Web3_net = "";
   	public static String image3url = "";
   	/**
   	 * Written by updateMD5Str. strongUpdateClient stores the lowercased hash here before posting
   	 * the update message.
   	 */
   	public static String new_ver_app_md5 = "";
    
	
   	/**
   	 * Read from the "shejiaoip"/"shejiaoport" keys, the last ones parsed. SJconnIP gets no ""
   	 * default, so it is null when that key is absent.
   	 */
   	public static String SJconnIP = "";
	public static int SJconnPort = 0;
	
	/**
	 * File name resolved against Util.getSdcardPath() by readIpPortFormConfig.
	 */
	public final static String IP_CONFIG_FILE = "IP_PORT_CONFIG_MJ.txt";
	
	/**
	 * Replaced by SetHotDownload.
	 */
	public static String HotDownloadName = "mykjjs";
	
    /**
     * Set by init and used by the handler and most helpers. Handler branches that cast it to
     * BaseActivity require it to be one.
     */
    static Context mContext = null;
    static String m_imsi;
    /**
     * isWap() maps this flag to 1 or -1. No method in this class assigns it.
     */
    static boolean m_isWap = false;
    /**
     * Keeps the last toast so the next SHOW_TOAST cancels it and shows at once instead of queuing
     * behind it.
     */
    static Toast toastT = null;
    /**
     * Set by setActivity. opencall, OpenSysWeb and InitPaymentSDK read it; InitPaymentSDK casts it
     * to BaseActivity.
     */
    private static Activity m_activity = null;
    
    public static int mELevel = 0;
    
    /**
     * Last WebDialog created by SHOW_WEB_DIALOG. A second show replaces the reference, so
     * CLOSE_WEB_DIALOG dismisses only the newest one.
     */
    static WebDialog dialog = null;
    
    /**
     * Message codes for mHandler. showPlatPrompt posts the literal code 106, which has no
     * constant.
     */
    public static final int RESTARTAPP_EXIT_DIALOG = 1213;
    public static final int SHOW_WEB_DIALOG 	= 100;
    public static final int CLOSE_WEB_DIALOG 	= 101;
    public static final int SHOW_EXIT_DIALOG 	= 99;
    public static final int SHOW_TOAST			= 98;
    public static final int SHOW_INCLUDE_WEBVIEW = 97;
    public static final int CLOSE_INCLUDE_WEBVIEW = 96;
    public static final int UMGAME_AGENT_EVENT = 95;
    public static final int UMGAME_AGENT_PAGE_VIEW = 94;
    public static final int STRONG_UPDATE_CLIENT = 93;
    public static final int SHOW_ONLINE_SERVER_DIALOG 	= 102;
    
    public static final int CREATE_WIN_WEBVIEW			= 103;
    public static final int REMOVE_WIN_WEBVIEW			= 104;
    public static final int SET_VISIBLE_WIN_WEBVIEW			= 105;
    
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, so
     * that thread must have a Looper. Every public method that posts here therefore gets its UI
     * work run on that thread, whichever thread it is called from.
     */
    private static Handler mHandler = new Handler()
    {
    	
    	
		@Override
		public void handleMessage(Message msg)
		{
			// obj is the URL string passed to openweb.
			if(msg.what == SHOW_WEB_DIALOG)
			{
				dialog = new WebDialog(mContext,R.style.WebDialogThreme);
				dialog.showWebDialog((String)msg.obj);
			}
			else if(msg.what == SHOW_ONLINE_SERVER_DIALOG)
			{
				// obj is the string given to openOnlineServer; it is handed unchanged to
				// BaseActivity.
				String url = (String)msg.obj;
				
				
				((BaseActivity)mContext).openOnlineServer(url);
				
			}
			else if(msg.what == CLOSE_WEB_DIALOG)
			{
				// A close that arrives before any show does nothing.
				if(dialog != null)
				{
					dialog.dismiss();
				}
			}
			else if(msg.what == RESTARTAPP_EXIT_DIALOG)
			{
				// Same action as restartApp(), but run on the handler thread.
				BaseActivity.restartApp();
			}
			else if(msg.what == SHOW_EXIT_DIALOG)
			{
				// An Activity context is finished normally; any other context kills the whole
				// process.
				if( mContext instanceof Activity )
				{
					((Activity)mContext).finish();
				}
				else
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
			else if(msg.what == SHOW_TOAST)
			{
				// Cancelling first means rapid calls replace each other instead of stacking.
				if(toastT != null)
				{
					toastT.cancel();
				}
				
				toastT = Toast.makeText(mContext,(String)msg.obj, Toast.LENGTH_SHORT);
				toastT.show();
				
			}
			else if(msg.what == SHOW_INCLUDE_WEBVIEW)
			{
				// The array is {left, top, right, bottom}, as built by openIncludeWebView.
				int[] pos = msg.getData().getIntArray("position");
				((BaseActivity)mContext).openIncludeWebView((String)msg.obj,pos[0],pos[1],pos[2],pos[3]);
			}
			else if(msg.what == CLOSE_INCLUDE_WEBVIEW)
			{
				((BaseActivity)mContext).closeIncludeWebView();
			}
			else if(msg.what == UMGAME_AGENT_EVENT)
			{
			}
			else if(msg.what == UMGAME_AGENT_PAGE_VIEW)
			{
			}
			else if(msg.what == STRONG_UPDATE_CLIENT)
			{
				// obj is the APK URL from strongUpdateClient.
				String apkurl = (String)msg.obj;
				
				// A new update manager is built for each message.
				QWYXUpdateManager manager = new QWYXUpdateManager(mContext);				
				manager.UpdateClient(apkurl);
				
			}
			else if(msg.what == 106)
			{
			}
			else if(msg.what == CREATE_WIN_WEBVIEW){
				// Same {left, top, right, bottom} layout as the bundle built in createWinWebView.
				int[] pos = msg.getData().getIntArray("position");
	            ((BaseActivity)mContext).createWinWebview((String)msg.obj,pos[0],pos[1],pos[2],pos[3]);
			}else if(msg.what == REMOVE_WIN_WEBVIEW){
	            ((BaseActivity)mContext).removeWebview();
			}else if(msg.what == SET_VISIBLE_WIN_WEBVIEW){
				// True when setVisibleWinWebView got a positive argument.
				boolean isVisible = msg.getData().getBoolean("isVisible");
	            ((BaseActivity)mContext).setVisibleWebview(isVisible);
			}
			
			super.handleMessage(msg);
		}
    };
    
	/**
	 * Vibrates for timer1 milliseconds using mContext, so init must have run. Always returns 0.
	 */
	public static int vibrate(int timer1)
	{
		
		Vibrator v = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(timer1);
		return 0;
	}
	
    /**
     * The three syn* wrappers are static synchronized, so they share the GameUtilJni.class lock.
     * Calls from different threads reach the native HTTP callbacks one at a time, with arguments
     * unchanged.
     */
    public static synchronized void synOnHttpString(int id,int result,final String data,int datalen)
    {
    	onHttpString(id,result,data,datalen);
    }
  
    public static synchronized void synOnHttpDWPercent(int id,int len,int curr)
    {
    	onHttpDWPercent(id,len,curr);
    }
    public static synchronized void synOnHttpDWResult(int id,int result,String url,String filename)
    {
    	onHttpDWResult(id,result,url,filename);	
    }
    
    /**
     * Needed before opencall, OpenSysWeb or InitPaymentSDK is used.
     */
    public static void setActivity(Activity activity)
    {
    	m_activity = activity;
    }
    
    /**
     * mContext is assigned first because the SmsSender and ToastTool singletons are initialised
     * with it. The config file is read last.
     */
    public static void init(final Context context) {
    	
    	mContext = context;
    	
		SmsSender.instance().init(mContext);
		ToastTool.instance().init(mContext);
		readIpPortFormConfig();

    }
    /**
     * Stores the hash used by the update flow; strongUpdateClient lowercases it first.
     */
    public static void updateMD5Str(String data)
    {
    	new_ver_app_md5 = data;
    	Log.e("appLog", "updateMD5Str..." + new_ver_app_md5);
    }
    /**
     * Returns true only when the active network's type name, uppercased, equals "WIFI". No
     * connectivity service, no active network or any exception gives false.
     */
    @SuppressLint("DefaultLocale")
	public static boolean isWifi(Context mContext) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null)
            {
            	return false;
            }
            
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetInfo == null)
            {
            	return false;
            }
            
            return activeNetInfo.getTypeName().toUpperCase().equals("WIFI");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    

    /**
     * True only off Wi-Fi and when the preferred APN has a non-empty proxy. On Wi-Fi the APN is
     * never queried. getConfigXmlByHttpRun uses this to decide whether to route through that
     * proxy.
     */
    public static boolean isWapInner()
    {
    	boolean isWap = false;
    	
    	if(!isWifi(mContext))
    	{
    		String proxy = GameUtilJni.getApnProxy(mContext);
    		
            if (proxy != null && proxy.length() > 0)
            {
            	isWap = true;
            }
    	}
    	return isWap;
    }
    
    /**
     * Maps m_isWap to 1 when true and -1 otherwise, never 0.
     */
    public static int isWap() {
       if (m_isWap == true) {
            return 1;
       } else {
            return -1;
       }
    }
    
    /**
     * Reads the "proxy" column of the first row of the preferred-APN content URI. Returns "" on a
     * null context, no row, a missing column, a null value or any exception.
     */
    public static String getApnProxy(Context context) 
    {
        String ret = "";
        if (context != null) {
            try 
            {
            	Uri uri = Uri.parse("content://telephony/carriers/preferapn");
                
                ContentResolver crr = context.getContentResolver();
                if (crr != null) {
                	Cursor cr = crr.query(uri, null, null, null, null);
                	if (cr != null) {
                		if (cr.moveToFirst()) {
                			int index = cr.getColumnIndex("proxy");
                			if (index >= 0) {
                				ret = cr.getString(index);
                				if (ret == null) {
                					ret = "";
                				}
                			}
                		}
                	}
                    // The cursor is closed whether or not a row was found.
                    if (cr != null) {
                        cr.close();
                    }
                }
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return ret;
    }
    /**
     * Same as getApnProxy(mContext), for callers with no Context.
     */
    public static String getApnProxyWithOutParam() 
    {
    	return GameUtilJni.getApnProxy(mContext);
    }
    /**
     * Same as getApnPort(mContext), for callers with no Context.
     */
    public static int getApnPortWithOutParam() 
    {
    	return GameUtilJni.getApnPort(mContext);
    }
    /**
     * Returns the preferred APN's "port" as an int, or -1 when there is no row, no column or an
     * unparsable value. For example "80" gives 80, while an empty string leaves -1. A null context
     * throws inside the try and also yields -1.
     */
    public static int getApnPort(Context context) 
    {
        int ret = -1;    
        try {
            Uri uri = Uri.parse("content://telephony/carriers/preferapn");
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(uri, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex("port");
                    if (index >= 0) {
                        try {
                            ret = Integer.parseInt(c.getString(index));
                        } catch (Exception ex) {
                        }
                        
                    }
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return ret;
    }
    /**
     * Returns "" at once. The real body reaches native code later through onHttpBack on a new
     * thread. A failed fetch sends a single space, so the callback never receives null.
     */
    public static String getConfigXmlByHttp(final int id,final String url)
    {
    	new Thread()
    	{
    		public void run()
    		{
    			String str = getConfigXmlByHttpRun(id,url);
    			if(str==null) str = " ";
    			onHttpBack(id,str);
    		}
    	}.start();
    	return "";
    }
    
    /**
     * Asynchronous like getConfigXmlByHttp, but note the (url, id) argument order. Success calls
     * onHttpString with result 0 and the body's char count. Failure sends result -1,
     * "INVALID_DATA" and length 0.
     */
    public static String getConfigXmlWithId(final String url ,final int id)
    {
    	new Thread()
    	{
    		public void run()
    		{
    			String ret_str = "";
    			String str = getConfigXmlByHttpRun(id,url);
    			if(str==null) 
    			{
    				ret_str = "INVALID_DATA";
    				onHttpString(id,-1,ret_str,0);
    			}
    			else
    			{
    				ret_str = str;
    				onHttpString(id,0,ret_str,ret_str.length());
    			}
    		}
    	}.start();
    	return "";
    }
    
    /**
     * Blocking GET with 30-second connect and read timeouts, so call it only off the UI thread.
     * Returns the body only on HTTP 200, otherwise null. A URL the HttpGet constructor rejects
     * returns null before any network work.
     */
    public static String getConfigXmlByHttpRun(int id,String url)
    {
    	HttpClient httpClient = null;
    	HttpGet httpGet = null;
    	String strConfig = null;
    	
    	try
    	{
    		httpGet = new HttpGet(url);
        	
        	HttpParams httpParams = new BasicHttpParams();
        	HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        	HttpConnectionParams.setSoTimeout(httpParams, 30000);
        	
        	httpClient = new DefaultHttpClient(httpParams);
    	}
    	catch (Exception e) {
    		return null;
    	}
    	
    	// Off Wi-Fi with an APN proxy, requests go through that host and port. A port of -1 from
    	// getApnPort makes HttpHost fall back to the scheme's default port.
    	boolean isWap = GameUtilJni.isWapInner();
		String wapProxy = GameUtilJni.getApnProxyWithOutParam();
		int wapPort = GameUtilJni.getApnPort(mContext);
		if(isWap)
		{
			HttpHost proxy = new HttpHost(wapProxy,wapPort);
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
        
        try 
    	{
    		HttpResponse httpResponse = httpClient.execute(httpGet);
    		// Non-200 responses leave strConfig null; the body is not read.
    		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
    			// Uses the charset declared in the response. Without one, UTF-8 is assumed.
    			String charSet = EntityUtils.getContentCharSet(httpResponse.getEntity());
    			
    			if(charSet == null)
    			{
    				charSet = HTTP.UTF_8;
    			}
    			
                strConfig = EntityUtils.toString(httpResponse.getEntity(), charSet);
            }
		} 
    	catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			// Each call builds its own client, so its connection manager is shut down here on
			// every path.
			httpClient.getConnectionManager().shutdown();
		}
		return strConfig;
    }   
    
    //获取软件版本号
    public static String softclientVersion()
    {
    	// This getter and the similar ones below return values already stored in the device
    	// helper's fields; nothing is recomputed here.
    	return com.valvatix.common.utils.DeviceHelper.cSoftInfo.SotfVer;
    }
    
    //获取系统类型
    public static int getsystype()
    {
    	return com.valvatix.common.utils.DeviceHelper.cSoftInfo.SysType;
    }
    
    //获取系统版本号
    public static String getsysver()
    {
    	return com.valvatix.common.utils.DeviceHelper.cSoftInfo.SysVer;
    }
    
    //获取硬件名称
    public static String gethardname()
    {
    	return com.valvatix.common.utils.DeviceHelper.cSoftInfo.HardName;
    }
    
    //获取网络类型
    public static int getnettype()
    {
    	// GetNetSta runs before netType is read, unlike the neighbouring getters, which only read
    	// stored fields.
    	com.valvatix.common.utils.DeviceHelper.GetNetSta();
    	return com.valvatix.common.utils.DeviceHelper.netType;
    }
    
    //获取网络子类型
    public static int getnetsubtype()
    {
    	return com.valvatix.common.utils.DeviceHelper.cSoftInfo.NetSubType;
    }
    
    //获取系统ID
    public static String getsystemid()
    {
    	return com.valvatix.common.utils.DeviceHelper.cSoftInfo.SystemID;
    }
    
    //获取rom版本号
    public static String getromver()
    {
    	return com.valvatix.common.utils.DeviceHelper.cSoftInfo.RomVer;
    }
    
    //获取品牌
    public static String getbrand()
    {
    	// Brand and model come straight from android.os.Build rather than the device helper.
    	return android.os.Build.BRAND;
    }
    
    //获取型号
    public static String getmodel()
    {
    	return android.os.Build.MODEL;
    }
    
    //获取内存大小
    public static int getmemory()
    {
    	return com.valvatix.common.utils.DeviceHelper.memory;
    }
    
	//获取IMEI
    public static String getimei()
    {
    	return com.valvatix.common.utils.DeviceHelper.imei;
    }
    
    //获取IMSI
    public static String getimsi()
    {
    	return com.valvatix.common.utils.DeviceHelper.imsi;
    }
    
    //获取SDK版本号
    public static int getsdkver()
    {
    	return com.valvatix.common.utils.DeviceHelper.sdk_int;
    }
    
    //获取ANDROID_ID
    public static String getandroidid()
    {
    	return com.valvatix.common.utils.DeviceHelper.android_id;
    }
    
    //	获取ICCID
    public static String geticcid()
    {
    	return com.valvatix.common.utils.DeviceHelper.iccid;
    }
    
    //获取CPUID
    public static String getcpuid()
    {
    	return com.valvatix.common.utils.DeviceHelper.Cpuid;
    }
    
    public static int getscreenwidth()
    {
    	return com.valvatix.common.utils.DeviceHelper.widthPixels;
    }
    
    public static int getscreenheight()
    {
    	return com.valvatix.common.utils.DeviceHelper.heightPixels;
    }
    
    //获取MAC地址
    public static String getmacadd()
    {
    	return com.valvatix.common.utils.DeviceHelper.mac_address;
    }
    
    //获取用户渠道
    public static String mChannel()
    {
    	// mChannel and cChannel return the channel and child-channel ids stored in AppConfig.
    	return com.valvatix.game.AppConfig.channelId;
    }
    public static String cChannel()
    {
    	return com.valvatix.game.AppConfig.childChannelId;
    }
    //第三方登陆
    public static String ThirdLogin()
    {
    	// Always returns an empty string.
    	return "";
    	
    }
    //是否绑定Mac
    public static int IsBindMac()
    {
    	// 1 unless the config file's "bindmac" value parsed to false.
    	return isBindMac?1:0;
    }
    
    /**
     * Always 1.
     */
    public static int ShowChangeAccountBtn()
    {
    	return 1;
    }
    
    public static int getPhonePower()
    {
    	return mELevel;
    }
    
    /**
     * Goes through ToastTool. sendToast instead posts SHOW_TOAST to mHandler.
     */
    public static void showToast(String msg)
    {
    	ToastTool.instance().sendMsg(msg);
    }
    
    public static String GetUpdateTagUrl()
    {
    	return HotTagUrl;
    }
    
    public static String GetApi3NetUrl()
    {
    	return get_iplist;
    }
    public static String GetApi3ComUrl()
    {
    	return Api3_com;
    }
    public static String GetWeb3NetUrl()
    {
    	return Web3_net;
    }
    public static String GetImage3Url()
    {
    	return image3url;
    }
    /**
     * Example: with isout=false, the ip and port from the file are returned; with no file,
     * isOuterNet stays true and "" and 0 come back. The SJ and port getters follow the same rule.
     */
    public static String GetIpconfigIP()
    {
    	return isOuterNet?"":connIP;
    }
    public static int GetIpconfigPort()
    {
    	return isOuterNet?0:connPort;
    }
    public static String GetSJIpconfigIP()
    {
    	return isOuterNet?"":SJconnIP;
    }
    public static int GetSJIpconfigPort()
    {
    	return isOuterNet?0:SJconnPort;
    }
    
    /**
     * 1 for outer network (the default), 0 when the config set isout to anything but true.
     */
    public static int GetIpconfigIsOutNet()
    {
    	return isOuterNet?1:0;
    }
    /**
     * exitApplication and exitApp both post SHOW_EXIT_DIALOG with a 20 ms delay. The actual finish
     * or kill runs on the handler thread.
     */
    public static void exitApplication()
    {
        Message msg = mHandler.obtainMessage(SHOW_EXIT_DIALOG);
        mHandler.sendMessageDelayed(msg, 20);
        
    }
    public static void exitApp()
    {
        Message msg = mHandler.obtainMessage(SHOW_EXIT_DIALOG);
        mHandler.sendMessageDelayed(msg, 20);
        
    }
    
    /**
     * Loads stored login data through LoginInfoManager2's singleton.
     */
    public static void StartGetOldUserData() // 读取已保存的登录信息
    {
    	
    	LoginInfoManager2.getInstance().loadGameLoginInfo();
    	
    }
    
    public static native void PaymentSDKInitOK();   //支付SDK初始化完成，用来判断是否可以进行支付购买操作
    /**
     * m_activity must be a BaseActivity. The request is posted to that activity's own handler
     * after 10 ms, not to mHandler, and completion comes back through the native PaymentSDKInitOK.
     */
    public static void InitPaymentSDK()             //通知 BaseActivity 初始化支付SDK
    {
    	BaseActivity act = (BaseActivity) m_activity;
        Message msg = act.mHandler.obtainMessage(BaseActivity.HANDLER_INIT_PAYMENT);
        act.mHandler.sendMessageDelayed(msg,10);
        
        return;
    }
    
    public static void checkUpgradeVersion()
    {
    }
    
    /**
     * md5 is lowercased and stored before the message is posted. A null md5 throws on the calling
     * thread and nothing is posted.
     */
    public static void strongUpdateClient(String apkurl, String md5)
    {
    	String lowerMd5 = md5.toLowerCase();
    	updateMD5Str(lowerMd5);
    	Message msg = mHandler.obtainMessage(STRONG_UPDATE_CLIENT);
    	msg.obj = apkurl;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Posts the string to the handler, which forwards it to BaseActivity.openOnlineServer.
     */
    public static void openOnlineServer(String data)
    {
    	Message msg = mHandler.obtainMessage(SHOW_ONLINE_SERVER_DIALOG);
    	msg.obj = data;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * These native methods are implemented in the native library. Calling one before that library
     * is loaded throws UnsatisfiedLinkError.
     */
    public static native void requestCSoftInfo(CSoftInfo pCSoftInfo);
    
    public static native void SendUserData(AccountItem2.UserMsgList pmsg);//发送用户信息
    public static native void CancelForceUpdate(); //取消更新
    public static native void onInputBoxOkay(String text); //输入框的返回值
    public static native void onInputChatMessage(String text);
    public static native void onKeyBackDown();  //手机返回键被点中

    public static native void SetThridLoginAT(String AT);   //第三方自动登录结果回调
    public static native void SetThridLoginTag();           //第三方登录选项回调

    public static native void onSdcardOkay(int id,String status, String filepath);
    public static native void onUpdateUserData();
    public static native String GetUserToken();
    
    public static native void onJsAlert(String msg); //得到一条消息。
    
    public static native void testSendSMS(String strPNum,String strSMSCont);//给指定的电话发送指定的短信
    
    public static native void onSetMacAdd(String macadd);
    public static native void onClickAlertDialogButton(int dialogID,int buttonID);   //alert 确定还是取消的回调函数
    public static native void openOrCloseSoftKeyBroad(int bOpen);           //软键盘 开 关
     
    public static native void WebStartRoomID(int RoomID);
    public static native void closeWebDialog();
    public static native void closeRecommActWindow();
    
    public static native void ZIPDownloadFailed();       //zip 下载失败
    public static native void updateZIPDownloadPre(int percent);            //zip 下载百分比
    public static native void onDownloadSucc(String filename);          //zip 下载成功
    public static native void HeadPicUpdateResult(String filename,String result); //修改头像
    
    public static native void installMsg(String msg);
    
    /**
     * Callbacks used by the HTTP helpers above and by the syn* wrappers.
     */
    public static native void onHttpBack(int id, String data);
    public static native void onHttpDWPercent(int id, int len, int curr);
    public static native void onHttpDWResult(int id, int result, String url, String filename);
    public static native void onHttpString(int id, int result, String data, int datalen);
    
    public static native void respScanTwoDmnCodeUrl(String url);
    public static native void shareSucc();
    public static native void test();
    public static native void updatePhonePower(int power);
    
    public static native void  mmVideoBuyPro(int proID, int buyCount);
    
    public static native void  screenshot();
    
    
    public static void onGameToPlatEvent(int eventID)
    {
    }
    
    public native static void onPlatToGameEvent(int eventID);
    
    
    public static void PushMsgString(String data)
    {
    }

    
    
    /**
     * Posts the URL so the WebDialog is created on the handler thread.
     */
    public static void openweb(String data)
    {
    	Message msg = mHandler.obtainMessage(SHOW_WEB_DIALOG);
    	msg.obj = data;
    	mHandler.sendMessage(msg);
    }
    
    public static void closeweb()
    {
    	Message msg = mHandler.obtainMessage(CLOSE_WEB_DIALOG);
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Passes the tag string to HotUpdateTagHelper to store.
     */
    public static void setHotTag(String msg)
    {
    	HotUpdateTagHelper.saveStoreHot(msg);
    	
    }
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call. Requires
     * setActivity to have been called.
     */
    public static void opencall(String data)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_activity.startActivity(intent);
    }
    
    /**
     * Shows a short toast via mHandler, cancelling the previous one.
     */
    public static void sendToast(String data)
    {
    	Message msg = mHandler.obtainMessage(SHOW_TOAST);
    	msg.obj = data;
    	mHandler.sendMessage(msg);
    }
    
    
    public static void installApk(final String apkFilePath)
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setDataAndType(Uri.parse("file://" + apkFilePath),
    			"application/vnd.android.package-archive");
    	mContext.startActivity(intent);
    }
    
    /**
     * Both checks are independent substring tests, so data containing both tokens opens both
     * pickers. Data containing neither only logs.
     */
    public static void GetUserHeadModify(String data)
    {
    	if( data.contains("xiangce") )
    	{
    		((BaseActivity)mContext).OpenCamera();
    	}
    	if( data.contains("zhaopian") )
    	{
    		((BaseActivity)mContext).OpenCameraZhaopian();
    	}
    
    	
    	Log.e("xxx","GetUserHeadModify======================");
    }
    
    
    public static void sendUMGameAgentEvent(String data)
    {
    }
    
    public static void sendUMGameAgentPageView(String data,int tag)
    {
    	Message msg = mHandler.obtainMessage(UMGAME_AGENT_PAGE_VIEW);
    }
    
    /**
     * The four edges travel in a Bundle int array under "position", and the URL in obj.
     */
    public static void openIncludeWebView(String data,int left,int top,int right,int bottom)
    {
    	Message msg = mHandler.obtainMessage(SHOW_INCLUDE_WEBVIEW);
    	msg.obj = data;
    	Bundle bundle = new Bundle();
    	bundle.putIntArray("position",new int[]{left,top,right,bottom});
    	msg.setData(bundle);
		mHandler.sendMessage(msg);
    }
    
    public static void closeIncludeWebView()
    {
    	Message msg = mHandler.obtainMessage(CLOSE_INCLUDE_WEBVIEW);
    	mHandler.sendMessage(msg);
    }
    
    
    /**
     * Same message layout as openIncludeWebView, but handled by BaseActivity.createWinWebview.
     */
    public static void createWinWebView(String data,int left,int top,int right,int bottom)
    {
    	Log.e("webLog","webLog---------------" + data);
    	Message msg = mHandler.obtainMessage(CREATE_WIN_WEBVIEW);
    	msg.obj = data;
    	Bundle bundle = new Bundle();
    	bundle.putIntArray("position",new int[]{left,top,right,bottom});
    	msg.setData(bundle);
		mHandler.sendMessage(msg);
    }
    
    public static void removeWinWebView()
    {
    	Message msg = mHandler.obtainMessage(REMOVE_WIN_WEBVIEW);
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Only positive values mean visible. For example 1 gives true, while 0 or -5 give false.
     */
    public static void setVisibleWinWebView(int left)
    { 
		Log.e("setVisibleWinWebView...appLog", "setVisibleWinWebView...." + left);
    	boolean  b = (left > 0)?true:false;
    	Message msg = mHandler.obtainMessage(SET_VISIBLE_WIN_WEBVIEW);
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("isVisible",b );
    	msg.setData(bundle);
		mHandler.sendMessage(msg); 
    }
    /**
     * Hands the URL to BitmapUtil along with the BaseActivity instance.
     */
    public static void DownloadImage(String data)
    {

    	BitmapUtil.getBitmap(data,BaseActivity.getInstance());
    }

    /**
     * Calls BaseActivity.restartApp directly on the caller's thread rather than posting
     * RESTARTAPP_EXIT_DIALOG.
     */
    public static void restartApp()
    {
    	BaseActivity.restartApp();
    	
    	
    	Log.e("appLog", "restartApp....77");
    }
    
    // 从SD卡上的配置文件读取服务器地址等设置
    public static void readIpPortFormConfig()
    {
    	// With no file, every field keeps its default (outer network, bind MAC on, empty URLs).
    	String filePath = Util.getSdcardPath();
        File filePathFile = new File(filePath, IP_CONFIG_FILE);
        InputStream is= null;
        if (filePathFile.exists())
        {
        	// Keys are read in order, and any exception silently stops the rest. For example, a
        	// file without "port" sets connIP, then parseInt(null) throws. connPort stays 0,
        	// isOuterNet stays true and ipconfigisexist stays false.
        	try
            {
            	Log.e("appLog", "isBindMac...");
	        	Properties pro = new Properties();
	        	is = new FileInputStream(filePathFile);
	        	pro.load(is);
	            connIP = pro.getProperty("ip");
	            connPort = Integer.parseInt(pro.getProperty("port"));
	            // Boolean.parseBoolean gives true only for "true" in any case. A present file
	            // missing "isout" therefore switches isOuterNet to false.
	            isOuterNet = Boolean.parseBoolean(pro.getProperty("isout"));
	            isBindMac = Boolean.parseBoolean(pro.getProperty("bindmac"));
	            HotTagUrl = pro.getProperty("hotupdateurl");
	            get_iplist = pro.getProperty("get_iplist");
	            Api3_com = pro.getProperty("api3_com_video");
		        Web3_net = pro.getProperty("web3_net");
		        image3url = pro.getProperty("image3");
		        ipconfigisexist = true;
	            
		        // Missing keys become "" so the getters hand native code empty strings instead of
		        // null.
		        if(get_iplist == null)
		        {
		        	get_iplist = "";
		        }
		        if(Api3_com == null)
		        {
		        	Api3_com = "";
		        }
		        if(Web3_net == null)
		        {
		        	Web3_net = "";
		        }
		        if(HotTagUrl == null)
		        {
		        	HotTagUrl = "";
		        }
		        if(connIP == null)
		        {
		        	connIP = "";
		        }
		        if(image3url == null)
		        {
		        	image3url = "";
		        }
		        
		        // Parsed last, so a missing or bad "shejiaoport" leaves every earlier setting
		        // applied.
		        SJconnIP = pro.getProperty("shejiaoip");
		        SJconnPort = Integer.parseInt(pro.getProperty("shejiaoport"));
		        
		        Log.e("appLog", "isBindMac..." + isBindMac + "connIP..." + connIP + "connPort..." +  connPort + "isOuterNet..." + isOuterNet   + "get_iplist.." + get_iplist + ".....Api3_com....." + Api3_com + "SJconnIP..." + SJconnIP + "SJconnPort..." + SJconnPort + "image3url。。。" + image3url);
            } catch (Exception e)
            {
            } finally
            {
        		// The stream is closed on every path, and close failures are ignored.
        		if (is != null)
        		{
        			try
                    {
                        is.close();
                    } catch(IOException ex)
                    {
                    }
        		}
        	}
        }
   }
    
    /**
     * 1 returns phone power, 2 signal and 3 APN type from AppConfig. Any other id returns 0.
     */
    public static int getSystemEvent(int eventId) 
    {
        int reVlaue = 0;
        switch (eventId) {
        case 1: {
            reVlaue = AppConfig.phonePower;
            break;
        }
        case 2: {
            reVlaue = AppConfig.phoneSignal;
            break;
        }
        case 3: {
            reVlaue = AppConfig.phoneApnType;
            break;
        } 
        }
        
        return reVlaue;
    }
    
    public static native void updateSystemEvent(int eventId, int value);
    
    /**
     * Always returns 0.
     */
    public static int getisCameraCanUse()
    {
    	return 0;
    }

    public native static void onPlatPromptEvent(int eventID, int value1, int value2);

    /**
     * Posts the buffer as message 106 only when size is positive. The buffer is passed by
     * reference, not copied.
     */
    public static void showPlatPrompt(byte buf[], int size)
    {
    	if( size > 0 )
    	{
	    	Message msg = mHandler.obtainMessage(106);
	    	msg.obj = buf;
	    	mHandler.sendMessage(msg);
    	}
    }
    
    public native static void onContactsSelected(String allContacts);
    
    /**
     * Looks for the process named after this package. IMPORTANCE_BACKGROUND gives true, and any
     * other importance gives false. When no process matches, the result is false; when mContext is
     * null, it is true.
     */
    public static boolean isBackground()
    {
 		if(mContext != null)
 		{ 
	        
 			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	        
 			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	     
 			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) 
			{
				Log.e("mContext","  isBackground  running..." + appProcess.processName); //当前打开的包名
			    
 				if (appProcess.processName.equals(mContext.getPackageName())) 
			    {
			    	if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
					{
					    Log.i("后台 mContext", appProcess.processName);
						Log.e("mContext","  isBackground  true");
						    	        	            		
						return true;
					}
			        else 
	        	    { 	        
	        	        Log.i("前台 mContext", appProcess.processName);
	                	Log.e("mContext","  isBackground  false..." + mContext.getPackageName());
	                	            		
    	                return false;
        	        }
        	    }
			}
 			
 			return false;
    	}
 		
 		Log.e("mContext == null","mContext == null  isBackground");
 		
 		return true;
    }
    
    /**
     * Uses BaseActivity.mContext rather than this class's mContext. Joins the text of every clip
     * item with no separator; for example items "ab" and "cd" give "abcd". Items without text are
     * skipped, and any exception returns "".
     */
    public static String checkClipBoard()
    {
    	ClipboardManager cm = (ClipboardManager)BaseActivity.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
    	
    	boolean yesorno = cm.hasPrimaryClip();
    	if( !yesorno )
    	{
    		return "";
    	}
    	
    	ClipData clipData = cm.getPrimaryClip();

    	if( clipData == null )
    	{
    		return "";
    	}
    	
    	
        String strContent = "";
    	
    	try
        {
        	for( int i = 0 ; i< clipData.getItemCount() ; i++ )
        	{
        		if( clipData != null
        				&& clipData.getItemAt(i) != null
        				&& clipData.getItemAt(i).getText() != null)
        		{
        			strContent += clipData.getItemAt(i).getText().toString();
        		}
        	}
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        	
        	return "";
        }
        
        Log.e("checkClipBoard", "checkClipBoard...." + strContent);
        
        return strContent;
    }
    
    /**
     * Replaces the primary clip with one plain-text item holding s. The label gets the current
     * time in milliseconds appended.
     */
    public static void clearClipBoard(String s)
    {
        ClipboardManager cm = (ClipboardManager)BaseActivity.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        
        ClipDescription classDescription = new ClipDescription("clipboard" + System.currentTimeMillis(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});

        ClipData.Item item = new ClipData.Item(s);

        ClipData clip = new ClipData(classDescription, item);
        
        cm.setPrimaryClip(clip);
    }
    
    /**
     * Latitude, longitude and address are read from BaseActivity's static fields.
     */
    public static double getlatitude()
    {
        return BaseActivity.latitude;
    }
    public static double getlongitude() 
    {
        return BaseActivity.longitude;
    }
    public static String getadress()
    {
        return BaseActivity.address;
    }

    /**
     * Returns BaseActivity.WebEnterRoom unchanged.
     */
    public static int CGetWEBRoomID()
    {
    	return BaseActivity.WebEnterRoom;
    }
   
    /**
     * Root of primary external storage.
     */
    public static String getSdcardPath() 
    {
    	String path = Environment.getExternalStorageDirectory().getPath();
    	
       	return path;
    }

    /**
     * Always returns this fixed asset URL; nothing here can throw.
     */
    public static String getAssetsPath() throws IOException
    {
        return "file:///android_asset/game/gameAPI.js";
    }
    
    
    /**
     * Jingmo is stored on BaseActivity before the download starts, so it is already set when
     * DownloadZIPAct runs.
     */
    public static void DownloadZIP(String path,String MD5,int Jingmo)
    {
    	
    	BaseActivity.Jingmo = Jingmo;
    	BaseActivity.getInstance().DownloadZIPAct(path, MD5);
    	
    }
    
    
    /**
     * Opens the URI with whichever app handles its scheme, launched from m_activity.
     */
    public static void OpenSysWeb(String path)
    {
    	Uri uri = Uri.parse(path);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		m_activity.startActivity(intent);
    }
    
    
   
    /**
     * Overwrites the default HotDownloadName.
     */
    public static void SetHotDownload(String path)
    {
    	HotDownloadName = path;
    	
    }
}
