/*
 * Stores one text value in the file hot.txt, inside a "mykjmac" folder at the root of external
 * storage, and reads it back. getStoreHot returns the file's contents decoded as UTF-8. It returns
 * an empty string when storage is not mounted, when the file had to be created, or when reading
 * fails. saveStoreHot replaces the file's contents with the given string and reports success as a
 * boolean. Both methods are static and neither reads the context kept by init.
 */
package org.cocos2dx.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class HotUpdateTagHelper
{
	/**
	 * Set only by init.
	 */
	static Context mCtx;
	static String fileName = "/hot.txt";
	public static void init(Context ctx)
	{
		mCtx = ctx;
	}
		
	public static String getStoreHot()
	{
		String res = "";
	    final String state = Environment.getExternalStorageState();
	    // Any storage state other than mounted skips all file work, so the result stays "".
	    if (state.equals(Environment.MEDIA_MOUNTED))
	    {	
	    	File sdDir = Environment.getExternalStorageDirectory(); 
	    	String path = sdDir.getAbsolutePath() + fileName;
	    	
	    	// This is the same folder StoreHelper uses for mac.txt.
	    	File root = new File(Environment.getExternalStorageDirectory() + File.separator + "mykjmac" + File.separator);
			try
			{
				if(!root.exists())
				{
					root.mkdirs();
					root.createNewFile();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
        	File f = new File(root, "hot.txt");
        	// A missing file is created empty and not read, so the first call returns "".
        	if(!f.exists())
        	{
        		try
				{
					f.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
        	}
        	else
        	{
	        	try
	        	{
	        		FileInputStream fin = new FileInputStream(f.getPath());
	    	        // The byte count from available() sizes the buffer for one read.
	    	        int length = fin.available();       
	    	        byte [] buffer = new byte[length];       
	    	        fin.read(buffer);
	    	         
	    	        res = EncodingUtils.getString(buffer, "UTF-8");
	    	        fin.close();
	        		
	        	}
	        	catch(Exception e)
	        	{
	        		// A failure while opening, reading or decoding is printed and leaves res as
	        		// "".
	        		e.printStackTrace();
	        	}
        	}
        	
	    }
	    return res;
	}
	
	public static boolean saveStoreHot(String mac)
	{
		boolean resultCode = false;
		// Logs the value at error level under the tag "aaa" on every call.
		Log.e("aaa", "setHotTag..." + mac);
	    final String state = Environment.getExternalStorageState();
	    if (state.equals(Environment.MEDIA_MOUNTED))
	    {	
	    	File sdDir = Environment.getExternalStorageDirectory(); 
	    	String path = sdDir.getPath() + fileName;
	    	File root = new File(Environment.getExternalStorageDirectory() + File.separator + "mykjmac" + File.separator);
			root.mkdirs();
			try
			{
				root.createNewFile();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
        	File f = new File(root, "hot.txt");
        	if(!f.exists())
        	{
        		try
				{
					f.createNewFile();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					// If the file cannot be created, the method returns false before any write.
					return resultCode;
				}
        	}
        	try
        	{
    			// Append is false, so the file is truncated and holds only the latest value.
    			FileOutputStream fout = new FileOutputStream(f.getPath(), false);
    			// Encoded with the platform default charset, which is UTF-8 on Android, matching
    			// the decode in getStoreHot.
    			byte[] bytes = mac.getBytes();  
    			fout.write(bytes); 
    			fout.close();
	        	resultCode = true;		
        	}
        	catch(Exception e)
        	{
        		// A null argument throws inside this try and is caught here, so the method returns
        		// false.
        		e.printStackTrace();
        	}
	    }
	    else
	    {
	    	resultCode = false;
	    }
	    return resultCode;
	}
	
}
