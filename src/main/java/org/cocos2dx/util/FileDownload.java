/*
 * Runs each download on its own thread and reports through the callback: onConnected once the
 * server answers 200, onPercentage for each block written, and finally onComplete, onPaused or
 * onFaild. Download only assigns an id and starts the thread, so it returns without waiting.
 * Stopping works by url: stopDownload marks it, the thread checks the mark between blocks, and a
 * new Download of that url clears it.
 */
package org.cocos2dx.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * HTTP下载：每个任务在自己的线程中下载到下载目录下的 name_tmp，完成后改名为 name，并通知回调
 */
public class FileDownload {
	private static final String TAG = "FileDownload";
	/** the whole length of the file being downloaded, -1 when the server doesn't say */
	public static long FileAllLength = 0;

	// 下载回调
	public interface IFileDownloadCallback {
		void onPercentage(int dID, float total, float curr, float percentCJ);

		void onComplete(int dID, String url, String localFile);

		void onConnected(int dID, long total, boolean isRangeSupport);

		void onFaild(int dID, float percent, int errCode);

		void onPaused(int dID);
	}

	static FileDownload _inst = null;
	private String downloadDir = "";
	/**
	 * Incremented under the Download lock, so each task of this instance gets a distinct id,
	 * starting at 1.
	 */
	private int taskId = 0;
	/**
	 * Read by download threads while Download and stopDownload write it from other threads.
	 */
	private final Hashtable<String, Boolean> stopped = new Hashtable<String, Boolean>();

	public static FileDownload instance() {
		if (null == _inst) {
			_inst = new FileDownload();
		}
		return _inst;
	}

	public void setDownloadDir(String dir) {
		downloadDir = dir;
	}

	/** starts the download on its own thread and returns its task id */
	public synchronized int Download(final String url, final IFileDownloadCallback callback, final String filename) {
		final int id = ++taskId;
		// The folder is captured now, so a later setDownloadDir does not move a task already
		// started.
		final File dir = new File(downloadDir);
		stopped.remove(url);
		new Thread("FileDownload-" + id) {
			@Override
			public void run() {
				download(id, url, callback, dir, filename);
			}
		}.start();
		return id;
	}

	private void download(int id, String url, IFileDownloadCallback callback, File dir, String filename) {
		File tmp = new File(dir, filename + "_tmp");
		long curr = 0;
		try {
			dir.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int status = conn.getResponseCode();
			// Any status other than 200 is reported as onFaild with percent 0 and the status as
			// errCode.
			if (status != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				callback.onFaild(id, 0, status);
				return;
			}
			// getContentLength is -1 when the length is unknown, and onPercentage then gets
			// percent 0; otherwise 500,000 of 2,000,000 bytes gives 25.
			long total = conn.getContentLength();
			FileAllLength = total;
			callback.onConnected(id, total, "bytes".equals(conn.getHeaderField("Accept-Ranges")));
			byte[] buf = new byte[8192];
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				int len;
				while ((len = in.read(buf)) != -1) {
					// A stop leaves the partly written _tmp file in place.
					if (stopped.containsKey(url)) {
						callback.onPaused(id);
						return;
					}
					out.write(buf, 0, len);
					curr += len;
					callback.onPercentage(id, total, curr, total > 0 ? curr * 100f / total : 0);
				}
			} finally {
				conn.disconnect();
			}
			if (stopped.containsKey(url)) {
				callback.onPaused(id);
				return;
			}
			File target = new File(dir, filename);
			// The target is deleted first because renameTo may not replace an existing file; a
			// failed rename reports onFaild with 100 and -1.
			target.delete();
			if (!tmp.renameTo(target)) {
				callback.onFaild(id, 100, -1);
				return;
			}
			callback.onComplete(id, url, target.getPath());
		} catch (Exception e) {
			Log.e(TAG, "download " + url + " failed", e);
			// The percent uses the shared FileAllLength, so it is 0 when the length was unknown or
			// not yet read.
			callback.onFaild(id, FileAllLength > 0 ? curr * 100f / FileAllLength : 0, -1);
		}
	}

	/** stops the download of this url; its thread ends and reports onPaused */
	public void stopDownload(String url) {
		stopped.put(url, Boolean.TRUE);
	}

	/** deletes a file of the download folder */
	public void DeleteFile(String name) {
		new File(downloadDir, name).delete();
	}
}
