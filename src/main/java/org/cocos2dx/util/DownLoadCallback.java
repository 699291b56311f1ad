/*
 * Receives progress, completion and failure events for a zip download and turns them into
 * GameUtilJni calls. Progress becomes a whole percentage and is pushed only when it changes. When
 * BaseActivity.Jingmo is not 1, completion compares the zip's MD5 with BaseActivity.ZIPMD5 and
 * unpacks a match into the assets directory. It reports 100 after unpacking and 101 on an MD5
 * mismatch. When Jingmo is 1, completion calls SetunZipFileName instead, and failures are not
 * reported.
 */
package org.cocos2dx.util;

import android.util.Log;

import com.valvatix.game.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

class DownLoadCallback implements FileDownload.IFileDownloadCallback
{
    public static final int RET_FAIL = -1;
    public static final int RET_SUCC = 0;    
    /**
     * PencentNew holds the latest percentage and PencentOld the last one sent. Both start at 0, so
     * a first computed 0% is not pushed.
     */
    public int PencentNew=0;
    public int PencentOld=0;
	public DownLoadCallback()
    {
    	
    } 
	public int tempPer = 0;
	// 下载进度信息
	// dID - 下载任务ID
	// total - 总大小
	// curr - 当前进度大小
	// percentCJ - 下载进度百分比
	@Override
	public void onPercentage(int dID, float total, float curr, float percentCJ) 
	{  
		Log.e("onPercentage...","onPercentage.."+total+"..."+curr+"..percentCJ.."+percentCJ);
		// An overrun replaces total with FileDownload.FileAllLength before the tests below. The
		// overrun check further down therefore fires only if curr also exceeds that length.
		if(curr>total)
		{
			total=FileDownload.FileAllLength;
		}
		// Example: total 2000 and curr 500 give 500/2000*100 = 25, which is pushed only if the
		// previous value was not 25. Totals or positions of 1 or less, and curr equal to total,
		// push nothing.
		if (total > 1 && curr > 1 && curr<total)
		{
				PencentNew=(int) (curr / total * 100);
			    if(PencentNew!=PencentOld)
			   {
				  PencentOld=PencentNew;
		        GameUtilJni.updateZIPDownloadPre(PencentNew);
			   }
						
		}
		// When the download runs past its length and DownloadHelper holds a URL, the partial
		// "_tmp" file is deleted and the download is stopped. Failure is reported unless Jingmo is
		// 1.
		if(curr>total && DownloadHelper.instance().tempUrl.length()>0)
		{
			String tempname=DownloadHelper.instance().FileName;
        	tempname=tempname+"_tmp";
        	//删除文件表
        	FileDownload.instance().DeleteFile(tempname);
        	if(BaseActivity.Jingmo!=1)
        	{
        		GameUtilJni.ZIPDownloadFailed();
        	}
        	FileDownload.instance().stopDownload(DownloadHelper.instance().tempUrl); 
		}
	}
	
	// 下载完成时通知
	@Override
	public void onComplete(int dID, String url, String localFile)
	{
		Log.e("DownLoadCallback","DownLoadCallback....onComplete");
		
		// Here there is no MD5 check and no final percentage.
		if(BaseActivity.Jingmo==1)
    	{
    		((BaseActivity) BaseActivity.mContext).SetunZipFileName();
    	}
		if(BaseActivity.Jingmo!=1)
		{
		String path=GameUtilJni.getSdcardPath();
		// The zip path is built from BaseActivity.newZipPackageName under the hot-download folder,
		// not from the localFile argument.
		String unzippath=path+"/"+GameUtilJni.HotDownloadName+"/download/";
		unzippath=unzippath+BaseActivity.newZipPackageName;
		String assert_path=path+"/"+GameUtilJni.HotDownloadName+"/assets";
		
		File file=new File(unzippath);
		Log.e("MD5", FileMDFive.getFileMD5(file));
		String ZIPMD="";
		ZIPMD=FileMDFive.getFileMD5(file);
		if(ZIPMD.equals(BaseActivity.ZIPMD5))
		{
       	try
       	{
			File desDir=new File(unzippath);
			unzip.unZipFile_new(desDir, assert_path);
		} catch (ZipException e)
		{
			e.printStackTrace();
			// An unzip error returns early, so 100 is not sent for a partly unpacked package.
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
        GameUtilJni.updateZIPDownloadPre(100); 
		}
		else
		{
			PencentOld = 100;
	        PencentNew = 100;
	        // 101 tells the game the MD5 did not match, and nothing is unpacked.
	        GameUtilJni.updateZIPDownloadPre(101); 
		}
		
		}
	}
	
	@Override
	public void onConnected(int dID, long total, boolean isRangeSupport) 
	{
		
	}
	@Override
	public void onFaild(int dID, float percent, int errCode)
	{
		Log.e("DownLoadCallback","DownLoadCallback....onFaild");		
		 // Reports failure only when Jingmo is not 1. The percent and errCode arguments are not
		 // consulted.
		 if(BaseActivity.Jingmo!=1)
		 {
	     GameUtilJni.ZIPDownloadFailed();
		 }
	}
	@Override
	public void onPaused(int dID)
	{
		
	}
	public void onDownloadStart(int dID)
	{
		
	}
}
