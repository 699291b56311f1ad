/*
 * Broadcast receiver that handles connectivity and media-mounted events, app-state reports, update
 * queries and a launch request. Most branches answer by starting the service for the gameverchk
 * action in this app's own package. Connectivity and mount events do not start that service
 * directly: they schedule one delayed message on a static handler, which rechecks the network and
 * the extracted-asset state 10 seconds later. App-state reports keep a success flag and an
 * unsupported counter in shared preferences, and on error 1 the receiver kills game processes and
 * then its own process.
 */
package com.galtenor.open.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.GameUtil;
import com.galtenor.open.GlobalSettingsHelper;

public class BGReceiver extends BroadcastReceiver
{
	public static final String TAG = "BGReceiver";
	/**
	 * Set by each onReceive that passes the opening check, and static so the handler can still
	 * read it after onReceive returns; the handler only runs after a receive has set it.
	 */
	private static Context mContext;
	public static boolean launched = false;
	
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that first loads this
	 * class, and messages are handled on that thread.
	 */
	private static Handler download_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			Log.d(TAG, "BGReceiver handleMessage enter");
			
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
	                Context.CONNECTIVITY_SERVICE);
	        
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        if ( networkInfo != null ) {
	        	Log.d(TAG, "BGReceiver handleMessage networkInfo != null");
	        	// Stricter than the check in onReceive, which only asks isAvailable; a network
	        	// that is available but not yet connected schedules a check here that then does
	        	// nothing.
	        	boolean networkable = networkInfo.isAvailable() && networkInfo.isConnected();
		        if ( networkable == true )
		        {
		        	try
		    		{
		    			// MODE_MULTI_PROCESS is used from API level 11, where it exists, so values
		    			// written by other processes of the app are read again; older versions
		    			// fall back to MODE_PRIVATE.
		    			SharedPreferences sp = mContext.getSharedPreferences("excl_lb_extractInfo", 
		    					Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		    			sp.getBoolean("firstStart", true);
		    			String resExtracted = sp.getString("resExtracted", null);
		    			
		    			AssetManager am = mContext.getResources().getAssets();
		    			String[] configList = null;
		    			String[] jarList = null;
		    			configList = am.list("extract/3rd/config");
		    			jarList = am.list("extract/3rd/jar");
		    			// An empty jar folder falls back to the apk folder, so jarList describes
		    			// whichever of the two holds entries.
		    			if ( jarList.length == 0 )
		    			{
		    				jarList = am.list("extract/3rd/apk");
		    			}
		    			
		    			// The service starts unless there is exactly one config entry, nothing has
		    			// been recorded as extracted and jar or apk entries exist; for example one
		    			// config, resExtracted null and two jars gives false, while zero configs
		    			// gives true.
		    			if ( configList.length != 1 || ( configList.length == 1 && ( resExtracted != null || jarList.length == 0 ) ) )
		    			{
		            		Log.d(TAG, "BGReceiver handleMessage start dlcs");
		    				Intent downlaodServiceIntent = new Intent("com.galtenor.open.action.gameverchk");
		    				downlaodServiceIntent.setPackage(mContext.getPackageName());
		    				downlaodServiceIntent.putExtra("checkPeriod", true);
		    				mContext.startService(downlaodServiceIntent);
		    			}
		    		}
		    		catch ( Exception ex )
		    		{
		    			ex.printStackTrace();
		    		}
		        }
	        }
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// This returns before mContext is set, so a skipped broadcast leaves the previous context
		// in place.
		if ( GameSdk.isRunningOnVm(context) || (!GlobalSettingsHelper.getGlobalBoolean("USE_LEBIAN"))) //vm上跳过
		{
			Log.d(TAG, "running on vm or disabled");
			return;
		}
		
		mContext = context;
		if ( intent == null ) return;
		
		String action = intent.getAction();
		if ( action == null ) return;

		context.getPackageName();
		
		Log.d(TAG, "BGReceiver onReceive enter, action=" + action);
		if ( action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
				action.equals(Intent.ACTION_MEDIA_MOUNTED) ) // 间隔10s检查是否需要更新
		{
        	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
	                Context.CONNECTIVITY_SERVICE);
	        
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        
	        boolean networkable = false;
	        if ( networkInfo != null )
	        	networkable = networkInfo.isAvailable();
	        
	        if ( networkable == true )
	        {
	        	// Removing the pending message first means a burst of events gives one check, 10
	        	// seconds after the last event in the burst.
	        	download_handler.removeMessages(0);
	        	download_handler.sendEmptyMessageDelayed(0, 10*1000);
	        }
		}
		else if ( action.equals("com.galtenor.open.action.appstate") ) 
		{
			// A missing state reads as -1, so only the error handling at the end of this branch
			// can act on it.
			int state = intent.getIntExtra("state", -1);
			String apkPath = intent.getStringExtra("apk");
			int error = intent.getIntExtra("error", 0);
			int pid = intent.getIntExtra("pid", 0);
			
			Log.d(TAG, "onReceive apkPath = " + apkPath + ", state = " + state 
					+ ", error=" + error + ", pid=" + pid);
			
			SharedPreferences sp = context.getSharedPreferences("excl_lb_crash", 
					Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			boolean success = sp.getBoolean("success", false);
			int unsupported = sp.getInt("unsupported", 0);
			
			boolean startOldVersion = false;
			
			Log.d(TAG, "startOldVersion=" + startOldVersion + ", success=" + success + ", count=" + unsupported);
			
			Intent restartIntent = new Intent();
			restartIntent.setClassName(context.getPackageName(), "com.galtenor.open.KXQP");
			restartIntent.putExtra("thirdcrashed", true);
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// This runs before the state dispatch, so error 1 re-enables receivers even when state
			// is negative.
			if ( error == 1 ) GameUtil.getIntance().enableReceivers(context);
			if ( state < 0 ) 
			{}
			else if ( state == 1 )
			{
				if ( error == 0 )
				{
					// Error 0 marks success and resets the unsupported counter through two
					// separate commits.
					sp.edit().putBoolean("success", true).commit();
					sp.edit().putInt("unsupported", 0).commit();
				}
				else if ( error == 1 )
				{
					// The counter is read again just before the increment, so a value written
					// since the read above is counted; for example a stored 2 becomes 3.
					unsupported = sp.getInt("unsupported", 0);
					sp.edit().putInt("unsupported", ++unsupported).commit();
					if ( startOldVersion )
					{
						context.startActivity(restartIntent);
					}
				}
			}
			else if ( state == 2 )
			{
				// State 2 only acts when an apk path is present, and it then starts a version
				// check with the check extra whatever the error value is.
				if ( apkPath != null && apkPath.length() > 0 )
				{
					if ( error == 0 )
					{
						sp.edit().putBoolean("success", true).commit();
						sp.edit().putInt("unsupported", 0).commit();
					}
					else if ( error == 1 )
					{
						unsupported = sp.getInt("unsupported", 0);
						sp.edit().putInt("unsupported", ++unsupported).commit();
						Log.d(TAG, "unsupport=" + unsupported + ", sp=" + sp.getInt("unsupported", 0));
						if ( startOldVersion )
						{
							context.startActivity(restartIntent);
						}
					}
					
					//启动一个验证version的流程
					Intent downlaodServiceIntent = new Intent("com.galtenor.open.action.gameverchk");
					downlaodServiceIntent.setPackage(context.getPackageName());
					downlaodServiceIntent.putExtra("check", true);
					context.startService(downlaodServiceIntent);		
				}
			}
			else if ( state == 3 )
			{
				if ( error == 0 )
				{
					sp.edit().putBoolean("success", true).commit();
					sp.edit().putInt("unsupported", 0).commit();
				}
				else if ( error == 1 )
				{
					unsupported = sp.getInt("unsupported", 0);
					sp.edit().putInt("unsupported", ++unsupported).commit();
					if ( startOldVersion )
					{
						context.startActivity(restartIntent);
					}
				}
			}
			
			// Error 1 kills the game processes, stops the services tied to this pid and kills this
			// process last, since no code runs after killProcess.
			if ( error == 1 )
			{
				GameUtil gameUtil = GameUtil.getIntance();
				gameUtil.setContext(context);
				gameUtil.killGameProcesses(context);
				int mypid = android.os.Process.myPid();
				GameUtil.getIntance().stopProcServices(mypid);
				android.os.Process.killProcess(mypid);						
			}
		}
		else if ( action.equals("com.galtenor.open.action.queryUpdate") )
		{
			boolean showDialog = intent.getBooleanExtra("showDialog", false);
			SharedPreferences sp = mContext.getSharedPreferences("excl_lb_gameInfo", 
					Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			// The flag is read and then removed, so a stored true suppresses exactly one request;
			// the next broadcast finds it missing, reads false and starts the service.
			boolean queryUpdating = sp.getBoolean("queryUpdating", false);
			mContext.getSharedPreferences("excl_lb_gameInfo",  Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
				.edit().remove("queryUpdating").commit();
			Log.d(TAG, "queryUpdating:" + queryUpdating);
			if ( queryUpdating == true ) return;
			
    		Log.d(TAG, "BGReceiver onReceive start dlcs");
			Intent downlaodServiceIntent = new Intent("com.galtenor.open.action.gameverchk");
			downlaodServiceIntent.setPackage(mContext.getPackageName());
			downlaodServiceIntent.putExtra("queryUpdate", true);
			downlaodServiceIntent.putExtra("showDialog", showDialog);
			mContext.startService(downlaodServiceIntent);	
		}
		else if ( action.equals("com.galtenor.open.action.sg") )
		{
			String apkPath = intent.getStringExtra("apk_path");
			
			// The launch only happens once GameSdk.sdkExists is true, and apk_path is passed on
			// even when it is null.
			if ( !GameSdk.sdkExists(context) )  
			{
				Log.d(TAG, "BGReceiver com.galtenor.open.action.sg not ready");
				return ;
			}
			else
			{
				GameUtil.getIntance().startApp(GameSdk.getInstance(), apkPath, null, false);
			}
		}		
	}
}
