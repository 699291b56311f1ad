/*
 * Downloads an image on a new thread into an images folder of the app's files directory, named by
 * MD5.getHash of the url plus .img, and reports the result to the engine. The file is decoded
 * before success is reported.
 */
package org.cocos2dx.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brasalia.mjq.lib.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片到应用目录，成功通过 onDownloadSucc 把本地路径告诉引擎，失败通过 onHttpDWResult 报告
 */
public class BitmapUtil {
	public static final int RET_FAIL = -1;

	public static void getBitmap(final String url, final Context context) {
		new Thread("BitmapUtil") {
			@Override
			public void run() {
				File file = new File(new File(context.getFilesDir(), "images"), MD5.getHash(url, "MD5") + ".img");
				try {
					file.getParentFile().mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buf = new byte[8192];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						conn.disconnect();
					}
					// Bytes that do not decode as a bitmap count as a failure, so a non-image
					// reply is not reported as a success.
					if (BitmapFactory.decodeFile(file.getPath()) == null) {
						throw new IOException("not an image");
					}
					GameUtilJni.onDownloadSucc(file.getPath());
				} catch (Exception e) {
					Log.e("BitmapUtil", "image download failed: " + url, e);
					// Each failure removes the partial or invalid file before reporting RET_FAIL
					// with the url and the path.
					file.delete();
					GameUtilJni.onHttpDWResult(0, RET_FAIL, url, file.getPath());
				}
			}
		}.start();
	}
}
