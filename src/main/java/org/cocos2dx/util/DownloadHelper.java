/*
 * Passes a hot-update download to the shared FileDownload instance, remembering the last url and
 * file name and setting the download folder first.
 */
package org.cocos2dx.util;

/**
 * 热更新包下载
 */
public class DownloadHelper {

	static DownloadHelper _inst = null;
	public String tempUrl = "";
	public String FileName = "";

	public static DownloadHelper instance() {
		if (null == _inst) {
			_inst = new DownloadHelper();
		}
		return _inst;
	}

	public int httpDownload(String url, String path, String filename, boolean isPercentage) {
		tempUrl = url;
		FileName = filename;
		FileDownload.instance().setDownloadDir(path);
		return FileDownload.instance().Download(url, new DownLoadCallback(), filename);
	}
}
