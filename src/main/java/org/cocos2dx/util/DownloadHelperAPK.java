/*
 * Holds one lazily created instance that points FileDownloadAPK at a directory and starts
 * downloads with a new DownLoadCallbackAPK for each.
 */
package org.cocos2dx.util;

public class DownloadHelperAPK {

	static DownloadHelperAPK _inst = null;
	 public int taskId = 2048;

	public static DownloadHelperAPK instance(){
		if ( null == _inst ){
		    _inst = new DownloadHelperAPK();
		}
		
		return _inst;
	}
	
	/**
	 * Returns the next counter value, 2049 on the first call, without using url.
	 */
	public int getHttpString(String url){
        taskId++;
        return taskId;
	}
	
	/**
	 * Returns the task id chosen by FileDownloadAPK, not the counter field. isPercentage is not
	 * consulted.
	 */
	public int httpDownload(String url, String path, String filename, boolean isPercentage)
	{
		FileDownloadAPK.instance().setDownloadDir(path);
        int taskId = FileDownloadAPK.instance().Download(url, new DownLoadCallbackAPK(), filename);
        return taskId;
	}	
	
}
