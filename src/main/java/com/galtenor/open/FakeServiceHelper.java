/*
 * Gives a plain class the Context-style methods that a Service would inherit by forwarding each
 * call to the Context passed to the constructor. As a result, subclass code can call
 * getSharedPreferences, getResources and the like as if it ran inside a Service. Its MODE
 * constants are plain ints held here, and unqualified uses in subclasses resolve to them.
 */
package com.galtenor.open;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class FakeServiceHelper {
	public static final int MODE_PRIVATE = 0;
	/**
	 * Also 0, the same as MODE_PRIVATE here; DownloadService names Context.MODE_MULTI_PROCESS
	 * explicitly when it needs Android's value.
	 */
	public static final int MODE_MULTI_PROCESS = 0;
	public static final String CONNECTIVITY_SERVICE = "connectivity";
    private Context mContext;

    public FakeServiceHelper(Context context)
    {
    	mContext = context;
    }
	
    public String getPackageName()
    {
        return mContext.getPackageName();
    }
    
    public ComponentName startService(Intent service)
    {
        return mContext.startService(service);
    }
    
	public void startActivity(Intent service)
	{
		mContext.startActivity(service);
	}
	
	public void sendBroadcast(Intent service)
	{
		mContext.sendBroadcast(service);
	}
	
    public Object getSystemService(String name)
    {
        return mContext.getSystemService(name);
    }
    
    public final String getString(int resId)
    {
        return mContext.getString(resId);
    }
    
    public final String getString(int resId, Object... formatArgs)
    {
        return mContext.getString(resId, formatArgs);
    }
    
    public Resources getResources()
    {
    	return mContext.getResources();
    }
    
	public SharedPreferences getSharedPreferences(String name, int mode)
	{
		return mContext.getSharedPreferences(name, mode);
	}
	
    public PackageManager getPackageManager()
    {
    	return mContext.getPackageManager();
    }
}
