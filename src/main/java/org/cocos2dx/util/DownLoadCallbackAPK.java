/*
 * Handles download events from FileDownloadAPK in the same way as the zip callback. Progress is
 * pushed as a whole percentage when it changes. On completion, a fixed-name zip in the download
 * folder is checked against BaseActivity.ZIPMD5 before it is unpacked into assets. Unlike the zip
 * callback, it has no Jingmo branch, so every failure is reported, and it does not stop an
 * overrunning download.
 */
package org.cocos2dx.util;

import android.util.Log;

import com.valvatix.game.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

class DownLoadCallbackAPK implements FileDownloadAPK.IFileDownloadCallbackAPK
{
    public static final int RET_FAIL = -1;
    public static final int RET_SUCC = 0;    
    public int PencentNew=0;
    public int PencentOld=0;
	public DownLoadCallbackAPK()
    {
    	
    } 
	// 下载进度信息
	// dID - 下载任务ID
	// total - 总大小
	// curr - 当前进度大小
	// percentCJ - 下载进度百分比
	@Override
	public void onPercentage(int dID, float total, float curr, float percentCJ) 
	{  
		if(curr>total)
		{
			// An overrun swaps in FileDownloadAPK.FileAllLength as the total. No download is
			// stopped or deleted here.
			total=FileDownloadAPK.FileAllLength;
		}
		if (total > 1 && curr > 1 && curr<total)
		{
				// Example: curr 750 of total 1000 gives 75, sent only if it differs from
				// PencentOld.
				PencentNew=(int) (curr / total * 100);
			    if(PencentNew!=PencentOld)
			    {
				 PencentOld=PencentNew;
		         GameUtilJni.updateZIPDownloadPre(PencentNew);
			    }
		}
	}
	
	// 下载完成时通知
	@Override
	public void onComplete(int dID, String url, String localFile)
	{
		Log.e("DownLoadCallback","DownLoadCallback....onComplete");
		String path=GameUtilJni.getSdcardPath();
		String unzippath=path+"/"+GameUtilJni.HotDownloadName+"/download/";
		// The checked zip name is fixed and does not depend on url or localFile.
		unzippath=unzippath+"sxmj_1.6.0_add.zip";
		String assert_path=path+"/"+GameUtilJni.HotDownloadName+"/assets";
		File file=new File(unzippath);
		Log.e("MD5", FileMDFive.getFileMD5(file));
		// A mismatch reports 101 and returns before unzipping.
		if(!FileMDFive.getFileMD5(file).equals(BaseActivity.ZIPMD5))
		{
			PencentOld = 100;
			PencentNew = 100;
			GameUtilJni.updateZIPDownloadPre(101);
			return;
		}
       	try
       	{
			File desDir=new File(unzippath);
			unzip.unZipFile_new(desDir, assert_path);
		} catch (ZipException e)
		{
			e.printStackTrace();
			GameUtilJni.ZIPDownloadFailed();
			return;
		} catch (IOException e)
		{
			e.printStackTrace();
			GameUtilJni.ZIPDownloadFailed();
			return;
		}         	
        
        PencentOld = 100;
        PencentNew = 100;
        // 100 is reached only after unZipFile_new returns without an exception.
        GameUtilJni.updateZIPDownloadPre(100); 
	}
	@Override
	public void onConnected(int dID, long total, boolean isRangeSupport) 
	{
		
	}
	@Override
	public void onFaild(int dID, float percent, int errCode)
	{
		Log.e("DownLoadCallback","DownLoadCallback....onFaild");		
		// Every failure is reported, whatever the errCode.
		GameUtilJni.ZIPDownloadFailed();
	}
	@Override
	public void onPaused(int dID)
	{
		
	}
	public void onDownloadStart(int dID)
	{
	}
}
