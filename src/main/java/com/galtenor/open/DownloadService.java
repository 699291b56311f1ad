/*
 * Downloads a file named by an intent's extras on a worker thread, resumes a partial file with an
 * HTTP Range request, and reports progress, completion and errors as broadcasts that only holders
 * of the package's download permission receive. A static map keyed by file name stops a second
 * request for the same name while one is running, and the worker stays registered with the busy
 * manager while it runs. A "shell" download goes to a temporary name and is checked against an MD5
 * when one is given. It is then unzipped under the app's .platformcache directory, its loose files
 * are copied up into that directory, and its version and an "updating" flag are saved. Any other
 * type ends with a finish broadcast, and only a null or "apk" type publishes progress and errors.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownloadService extends FakeServiceHelper {

	public final static String ACTION_DLOADSVC = "com.galtenor.open.action.apkverchk";
	public final static String VERSION = "version";
	public final static String URL = "urlpath";
	public final static String FILENAME = "filename";
	public final static String FILEPATH = "filepath";
	public final static String MD5 = "md5";
	public final static String TYPE = "type";
	public final static String FORCE = "force";
	public final static String SIZE = "size";
	public final static String PROGRESS_INTENT = "com.galtenor.open.download.progress";

	public final static String FINISH_INTENT = "com.galtenor.open.download.finished";
	public final static String RESULT="result";
	public final static String PROGRESS="progress";

	public final static String ERROR_INTENT = "com.galtenor.open.download.error";
	public final static String ERROR = "error";
	/** the package name plus this is the signature permission that guards these broadcasts */
	public final static String PERMISSION = ".permission.DOWNLOAD";

	public static final int BUFFER_SIZE = 1024;
	public static final String TAG = "DownloadService";
	private Context mContext;
	/**
	 * Shared by all instances and keyed by file name alone, so the same name in two directories
	 * still counts as one download; the worker's finally block removes the entry on every outcome.
	 */
	private static final Map<String,OTAUpdateInfo> downloadMap = new HashMap<String,OTAUpdateInfo>();
	private BusyManager bm;

	public DownloadService(BusyManager bm, Context context) {
		super(context);
		mContext = context;
		this.bm = bm;
	}    

	/**
	 * Returns at once; all network and file work runs on the new thread started below.
	 */
	public void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(URL);
		String fileName = intent.getStringExtra(FILENAME);
		String dir = intent.getStringExtra(FILEPATH);
		String md5 = intent.getStringExtra(MD5);
		final String savePathOrigin = dir + File.separator + fileName;
		final String type = intent.getStringExtra(TYPE);
		final String version = intent.getStringExtra(VERSION);
		boolean force = intent.getBooleanExtra(FORCE, false);
		String size = intent.getStringExtra(SIZE);
		Log.d(TAG, "url:"+url + " fileName:" + fileName + "  dir:" + dir);
		// Checking and inserting under one lock means only one of two concurrent calls for the
		// same file name goes on to download.
		synchronized (downloadMap) {
			if (downloadMap.containsKey(fileName)) {
				Log.d(TAG, "already in map " + fileName);
				return;
			} else {
				OTAUpdateInfo info = new OTAUpdateInfo(type, force, url, version, size, md5);
				downloadMap.put(fileName, info);
				Log.d(TAG, "put into downloadMap " + fileName);
			}
		}

		final String filename = fileName;       
		new Thread(new Runnable() {
			public void run() {
				String savePath;
				// Paired with the remove in the finally block, so the busy manager holds this
				// Runnable for the whole download.
				bm.add(this);
				if (type == null || type.equals("apk")) {
					getSharedPreferences("excl_lb_kxqp", MODE_PRIVATE)
					.edit()
					.putString("apkDownloadStatusOpen", "downloading")
					.commit();
				}
				byte buf[]=new byte[BUFFER_SIZE];
				int downloadCount = 0;

				String pkgName = getPackageName();
				int resId;

				try {
					File tmpfile = new File(dir);
					tmpfile.mkdirs();
					// The result of mkdirs is not used; isDirectory covers both a failed create
					// and a directory that already existed.
					if(!tmpfile.isDirectory()){   
						if (type == null || type.equals("apk")) {
							resId = getResources().getIdentifier("lebian_ds_error_create_dir_failed", "string", pkgName);
							publishError(getResources().getString(resId));
						} 
						return;
					}else{
						try {
							Runtime runtime = Runtime.getRuntime();
							runtime.exec(new String[] {"chmod", "755", dir});
						} catch (IOException e) {
							e.printStackTrace();
							if (type == null || type.equals("apk")) {
								resId = getResources().getIdentifier("lebian_ds_error_create_dir_failed", "string", pkgName);
								publishError(getResources().getString(resId));
							}
							return;
						}

						// A shell always downloads to this fixed name in dir, so a leftover
						// partial shell.zip.dload is found by the resume check below.
						if(type != null && type.equals("shell")){
							savePath = dir + File.separator + "shell.zip.dload";
						}
						else{
							savePath = savePathOrigin;
						}

						File targetFile=new File(savePath);

						URL targetUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection(); 
						conn.setConnectTimeout(60*1000);
						conn.setReadTimeout(60 * 1000);
						// Identity encoding keeps Content-Length in raw bytes, so it can be
						// compared with the file length for resuming and progress.
						conn.setRequestProperty("Accept-Encoding","identity");

						// resume a partial download if the server supports ranges
						if(targetFile.exists()){
							downloadCount = (int)targetFile.length();	
							conn.setRequestProperty("Range", "bytes="+downloadCount+"-");
							// getResponseCode sends the ranged request; 206 means the body holds
							// only the bytes after downloadCount.
							int status = conn.getResponseCode();
							if(status == 206){
							}else{
								conn.disconnect();
								// Without 206 a plain request is opened; its length is the full
								// size, e.g. an existing 5000-byte file with a 5000-byte length is
								// already complete for a non-shell type.
								conn = (HttpURLConnection)targetUrl.openConnection(); 
								conn.setRequestProperty("Accept-Encoding","identity");

								// 完全完成 (a shell package is downloaded again, so that it is installed below)
								if (downloadCount == conn.getContentLength() && (type == null || !type.equals("shell"))) {
									if (type == null || type.equals("apk")) {
										publishResults(dir, fileName, url, md5, type, version);
									}
									conn.disconnect();
									return;
								}
								
								// 没有网络 (no length); otherwise the server ignores ranges, so start again
								if (conn.getContentLength() < 0) {
									resId = getResources().getIdentifier("lebian_network_error", "string", pkgName);
									if (type == null || type.equals("apk")) {
										publishError(getResources().getString(resId));
									}
									conn.disconnect();
									return;
								}

								// The server ignored the range, e.g. 3000 bytes on disk of 8000,
								// so the partial file is dropped and the download starts from
								// zero.
								targetFile.delete();
								downloadCount = 0;
							}
						}
						// For a resumed 206 reply the length is what remains, e.g. 4000 on disk
						// plus 6000 gives 10000; after a restart downloadCount is 0 and total is
						// the full length.
						int total =  downloadCount+conn.getContentLength();

						InputStream bis=new BufferedInputStream(conn.getInputStream()); 

						RandomAccessFile oSavedFile=new RandomAccessFile(targetFile,"rw"); 
						// Writing starts after the bytes already on disk, or at 0 after a restart.
						oSavedFile.seek(downloadCount); 
						int pre_per = 0;

						while (true) { 
							int len = bis.read(buf); 
							if (len == -1){ 
								break; 
							} 

							downloadCount +=len; 
							oSavedFile.write(buf,0,len); 
							// For example 2500 of 10000 gives 25; a broadcast goes out only when
							// the whole percent changes, and 100 is never sent as progress because
							// the finish broadcast marks the end.
							int per = (int)(((float)downloadCount/(float)total)*100);
							if (per != pre_per) {
								pre_per = per;
								if (100 == per) {
								} else {
									if (type == null || type.equals("apk")) {
										publishProgress(per);
									}
								}
							}
						}

						conn.disconnect();                      
						bis.close(); 
						oSavedFile.close(); 
						Runtime runtime = Runtime.getRuntime();
						runtime.exec(new String[] {"chmod", "644", savePath});

						if(type != null && type.equals("shell")){
							// A null or empty MD5 skips the check; on a mismatch the file is
							// deleted and the worker returns with no broadcast.
							if (md5 != null && md5.length() > 0 && !md5.equals(GameUtil.getIntance().computeFileMd5(savePath))) {
								new File(savePath).delete();
								return;
							}
							// unzip the shell package into the app's .platformcache directory
							String file_n = "/data/data/" + getPackageName() + "/.platformcache";
							File data_d = new File(file_n);
							// mkdir makes only one level, so the tmp/shell directory below also
							// depends on .platformcache/tmp already existing.
							if(!data_d.exists() || !data_d.isDirectory()) data_d.mkdir();
							String unzip_n = "shell";
							String unzip_d = file_n + "/tmp/" + unzip_n;
							File dir_unzip = new File(unzip_d);
							// Only regular files directly inside tmp/shell are cleared;
							// subdirectories and their contents stay.
							if(dir_unzip.exists() && dir_unzip.isDirectory()){
								File[] filelist = dir_unzip.listFiles();
								for(File file: filelist){
									if(file.exists() && !file.isDirectory()){
										file.delete();
									}
								}
							}
							else dir_unzip.mkdir();

							try {
								// Any unzip failure, including an entry that resolves outside the
								// folder, deletes the download and ends with no broadcast.
								unZipFile(new File(savePath), unzip_d + "/");
							} catch (ZipException e) {
								new File(savePath).delete();
								return;
							} catch (IOException e) {
								new File(savePath).delete();
								return;
							}
							File from_d = new File(unzip_d);

							if(from_d.exists() && from_d.isDirectory()){
								File[] filelist = from_d.listFiles();
								int count = filelist.length;
								int i = 0;
								String dst_m = "/data/data/" + getPackageName() + "/.platformcache/";
								// Each top-level entry that is not a .dex gets mode 755 in place;
								// directories, .dex and .jar files stay in tmp/shell, and every
								// other file replaces its copy in .platformcache and is set to 755
								// there.
								while(i < count){
									String fn = dst_m + filelist[i].getName();
									File dest_d = new File(fn);
									if(!filelist[i].getName().endsWith(".dex")){
										runtime = Runtime.getRuntime();
										String command2 = "chmod 755 " + filelist[i].getAbsolutePath();
										runtime.exec(command2);
									}

									if(filelist[i].isDirectory() || filelist[i].getName().endsWith(".dex") || filelist[i].getName().endsWith(".jar")){ 
										i++;
										continue;
									}
									if (dest_d.exists()){
										dest_d.delete();
									}
									
									GameUtil.getIntance().copyFile(filelist[i].getAbsoluteFile(), dest_d);
									
									String command3 = "chmod 755 " + fn;
									runtime.exec(command3);
									
									i++;
								}
							}
							// The version is saved and the zip removed only after the files are in
							// place.
							GameUtil.getIntance().setContext(mContext);
							GameUtil.getIntance().saveShellVersionToFile(version);
							new File(savePath).delete();
							
							// Below API 11 the unqualified MODE_PRIVATE, which is 0 from
							// FakeServiceHelper, is used; later versions use Android's
							// Context.MODE_MULTI_PROCESS.
							SharedPreferences.Editor editor = getSharedPreferences("excl_lb_shell", android.os.Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
							editor.putBoolean("updating", true);
							editor.commit();
						}

						// Every non-shell type, including an unrecognised one, gets a finish
						// broadcast, even though only apk and null types get progress.
						if(type == null || !type.equals("shell")){
							publishResults(dir, filename, url, md5, type, version);
						}
					}
				} catch (Exception e) {
					if (type == null || type.equals("apk")) {
						resId = getResources().getIdentifier("lebian_ds_error_dload_failed", "string", pkgName);
						publishError(getResources().getString(resId));
					}
				} finally {
					// This block runs after every return inside the try as well, so the map entry
					// and the busy registration are always released.
					synchronized (downloadMap) {
						downloadMap.remove(filename);
					}
					bm.remove(this);
				}
			}
		}).start();
	}

	/**
	 * Writes each entry under folderPath, adding a trailing separator if it lacks one; parent
	 * directories are made per file, so entries may come in any order, and existing files are
	 * overwritten.
	 */
	private void unZipFile(File zipFile,String folderPath)throws ZipException,IOException {
		if(!folderPath.endsWith(File.separator)){
			folderPath = folderPath + File.separator;
		}
		ZipFile zfile =new ZipFile(zipFile);
		Enumeration zList = zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[BUFFER_SIZE];
		while(zList.hasMoreElements()){
			ze = (ZipEntry)zList.nextElement(); 
			if(ze.isDirectory()){
				File f = resolveEntry(folderPath, ze.getName());
				f .mkdir();
				continue;
			}
			File tmpfile = resolveEntry(folderPath, ze.getName());
			tmpfile.getParentFile().mkdirs();
			OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpfile));
			InputStream is = new BufferedInputStream(zfile.getInputStream(ze)); 
			int readLen = 0; 
			while((readLen =is.read(buf, 0, BUFFER_SIZE))!=-1){ 
				os.write(buf, 0, readLen);
			} 
			os.flush();
			os.close();
			is.close();
		}
		zfile.close();
	}

	/**
	 * Compares canonical paths: the entry must be the base or lie under base plus a separator, so
	 * for base /x "../y" is rejected, and /x2 is not taken as inside /x.
	 */
	private static File resolveEntry(String folderPath, String entryName) throws IOException {
		File base = new File(folderPath).getCanonicalFile();
		File target = new File(base, entryName).getCanonicalFile();
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new ZipException("Entry outside target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Sets the saved status to "finished" before broadcasting the request's details back; filePath
	 * is the directory, not the full path.
	 */
	private void publishResults(String filePath, String fileName, String url, String md5, String type, String version){
		Intent intent = new Intent(FINISH_INTENT);
		getSharedPreferences("excl_lb_kxqp", MODE_PRIVATE)
		.edit()
		.putString("apkDownloadStatusOpen", "finished")
		.commit();
		intent.putExtra(FILEPATH, filePath);
		intent.putExtra(FILENAME, fileName);
		intent.putExtra(URL, url);
		intent.putExtra(MD5, md5);
		intent.putExtra(TYPE, type);
		intent.putExtra(VERSION, version);
		mContext.sendBroadcast(intent, getPackageName() + PERMISSION);
	}

	/**
	 * Receivers need the permission named by the package name plus PERMISSION.
	 */
	private void publishProgress(int progress) {
		Log.d(TAG, "publishProgress entered progress:"+progress);
		Intent intent = new Intent(PROGRESS_INTENT);
		intent.putExtra(PROGRESS, progress);
		mContext.sendBroadcast(intent, getPackageName() + PERMISSION);
	}

	/**
	 * Carries a text message, which callers look up from a string resource by name.
	 */
	private void publishError(String string) {
		Intent intent = new Intent(ERROR_INTENT);
		intent.putExtra(ERROR, string);
		mContext.sendBroadcast(intent, getPackageName() + PERMISSION);
	}



}
