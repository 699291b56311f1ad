/*
 * Stores one text value in the file mac.txt, inside the "mykjmac" folder at the root of external
 * storage, and reads it back. getStoreMac returns the file's contents decoded as UTF-8. It returns
 * an empty string when storage is not mounted, when the file had to be created, or when reading
 * fails. saveStoreMac overwrites the file with the given string and returns whether the write
 * finished. HotUpdateTagHelper keeps its own file in the same folder.
 */
package org.cocos2dx.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class StoreHelper
{
	/**
	 * Set only by init and not read by either method.
	 */
	static Context mCtx;
	static String fileName = "/mac.txt";
	public static void init(Context ctx)
	{
		mCtx = ctx;
	}
		
	public static String getStoreMac()
	{
		String res = "";
	    final String state = Environment.getExternalStorageState();
	    // Storage that is not mounted skips all file work and returns "".
	    if (state.equals(Environment.MEDIA_MOUNTED))
	    {	
	    	File sdDir = Environment.getExternalStorageDirectory(); 
	    	String path = sdDir.getAbsolutePath() + fileName;
	    	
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
			
        	File f = new File(root, "mac.txt");
        	// A missing file is created empty without being read, so the first call returns "".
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
	    	        // The size from available() sets the buffer length for a single read.
	    	        int length = fin.available();       
	    	        byte [] buffer = new byte[length];       
	    	        fin.read(buffer);
	    	         
	    	        res = EncodingUtils.getString(buffer, "UTF-8");
	    	        fin.close();
	        		
	        	}
	        	catch(Exception e)
	        	{
	        		// An error here is printed and the method still returns "".
	        		e.printStackTrace();
	        	}
        	}
        	
	    }
	    return res;
	}
	
	public static boolean saveStoreMac(String mac)
	{
		boolean resultCode = false;
	    final String state = Environment.getExternalStorageState();
		
	    if (state.equals(Environment.MEDIA_MOUNTED))
	    {	
	    	File sdDir = Environment.getExternalStorageDirectory(); 
	    	String path = sdDir.getPath() + fileName;
	    	File root = new File(Environment.getExternalStorageDirectory() + File.separator + "mykjmac" + File.separator);
			// mkdirs has no effect when the folder already exists.
			root.mkdirs();
			try
			{
				root.createNewFile();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
        	File f = new File(root, "mac.txt");
        	if(!f.exists())
        	{
        		try
				{
					f.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// Returns false if the file cannot be created.
					return resultCode;
				}
        	}
        	try
        	{
    			// Append is false, so earlier contents are replaced instead of extended.
    			FileOutputStream fout = new FileOutputStream(f.getPath(), false);
    			byte[] bytes = mac.getBytes();  
    			fout.write(bytes); 
    			fout.close();
	        	// Reached only after the write and close both succeed. A null argument throws
	        	// before this point and yields false.
	        	resultCode = true;		
        	}
        	catch(Exception e)
        	{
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
