/*
 * Gives installer downloads their own FileDownload instance, with its own folder, task ids and
 * stop marks, reached through a separate instance method.
 */
package org.cocos2dx.util;

/**
 * 安装包下载：与 FileDownload 同样下载，但是单独的实例和下载目录，不影响热更新的下载
 */
public class FileDownloadAPK extends FileDownload {
	public interface IFileDownloadCallbackAPK extends IFileDownloadCallback {
	}

	static FileDownloadAPK _inst = null;

	public static FileDownloadAPK instance() {
		if (null == _inst) {
			_inst = new FileDownloadAPK();
		}
		return _inst;
	}
}
