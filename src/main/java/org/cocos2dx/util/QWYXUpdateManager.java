/*
 * Drives a forced client update. UpdateClient shows a non-cancelable progress dialog and starts
 * the installer download on the FileDownloadAPK instance, and Callback turns its events into
 * dialog changes and engine calls. Callback methods run on the download thread, so each view
 * change is posted to the main looper through onUi. The dialog, bar and text are created in
 * UpdateClient, which must run before any callback.
 */
package org.cocos2dx.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasalia.publicpoker.qpw.R;

import java.io.File;

/**
 * 强制更新客户端：显示下载进度，下载安装包，校验 MD5（GameUtilJni.new_ver_app_md5）后安装；
 * 取消则通知引擎 CancelForceUpdate，下载或校验失败通过 installMsg 通知引擎
 */
public class QWYXUpdateManager {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AlertDialog dialog;
	private ProgressBar progress;
	private TextView message;
	private String apkUrl;

	public QWYXUpdateManager(Context context) {
		mContext = context;
	}

	public void UpdateClient(String url) {
		apkUrl = url;
		View view = LayoutInflater.from(mContext).inflate(R.layout.update_client_progress, null);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		message = (TextView) view.findViewById(R.id.update_msg);
		// Cancel is the only way to close the dialog early; it marks the url stopped and tells the
		// engine, and the download thread then reports onPaused, which does nothing.
		dialog = new AlertDialog.Builder(mContext).setTitle("版本更新").setView(view).setCancelable(false)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						FileDownloadAPK.instance().stopDownload(apkUrl);
						GameUtilJni.CancelForceUpdate();
					}
				}).create();
		dialog.show();
		String dir = GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/apk/";
		// The file name is the url's last path segment: a url ending in /game.apk saves game.apk,
		// and a url without a slash is used whole.
		String name = url.substring(url.lastIndexOf('/') + 1);
		FileDownloadAPK.instance().setDownloadDir(dir);
		FileDownloadAPK.instance().Download(url, new Callback(), name);
	}

	private void onUi(Runnable r) {
		mHandler.post(r);
	}

	private class Callback implements FileDownload.IFileDownloadCallback {
		@Override
		public void onPercentage(int dID, float total, float curr, final float percent) {
			onUi(new Runnable() {
				public void run() {
					progress.setProgress((int) percent);
					message.setText("正在下载新版本 " + (int) percent + "%");
				}
			});
		}

		@Override
		public void onComplete(int dID, String url, final String localFile) {
			// The MD5 is computed here on the download thread rather than on the main thread; a
			// mismatching file is deleted so it is never installed.
			final boolean ok = FileMDFive.getFileMD5(new File(localFile)).equals(GameUtilJni.new_ver_app_md5);
			if (!ok) {
				new File(localFile).delete();
			}
			onUi(new Runnable() {
				public void run() {
					dialog.dismiss();
					if (ok) {
						GameUtilJni.installApk(localFile);
					} else {
						GameUtilJni.installMsg("安装包校验失败，请重新下载");
					}
				}
			});
		}

		@Override
		public void onConnected(int dID, long total, boolean isRangeSupport) {
		}

		@Override
		public void onFaild(int dID, float percent, int errCode) {
			onUi(new Runnable() {
				public void run() {
					dialog.dismiss();
					GameUtilJni.installMsg("下载失败，请检查网络后重试");
				}
			});
		}

		@Override
		public void onPaused(int dID) {
		}
	}
}
