/*
 * Gathers device, package and channel data for a game launcher shell, unpacks bundled game
 * packages from the APK, and manages the app's own processes, services and components. A lazily
 * created singleton holds the Context, an optional Handler for progress messages and the
 * extraction flags, and setContext must run before the instance methods that use mContext. Build
 * values come from BuildInfo through a static map cached by getAllInfos. Extraction state passes
 * between processes through multi-process SharedPreferences files such as excl_lb_extractInfo and
 * excl_lb_gameInfo. ExtractThread does the unpacking on a background thread and wakes waiters on
 * extractSync or overlaySync once it has published its results.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.util.FileMDFive;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUtil {
	public static final boolean DEBUG = false;
	
	private static final String MAIN_CHID = "0";
	public static final String PLATFORM_DIR = "tmp";
	/**
	 * Asset path prefixes that upZipFile leaves out of the overlay archive; entries starting with
	 * the first two prefixes also supply the timestamp stored as overlay_id.
	 */
	public static final String[] reserve = {"assets/background.png","assets/main.jar","assets/kxqpplatform.jar","assets/logid","assets/lbpkid","assets/origFiles.txt","assets/origFilesVer.txt","assets/extract"};
	private static final String TAG = "GameUtil";

	/**
	 * Shared instance, created on the first getIntance call and reused after that.
	 */
	public static GameUtil instance = null;

	/**
	 * Monitor that extract notifies after it has renamed the config file and stored components,
	 * resExtracted and gid, so a woken waiter can read those preferences.
	 */
	public final static Object extractSync = new Object();
	/**
	 * Held for the whole of upZipFile so two overlay builds can't interleave, and notified once
	 * overlay_res.zip is written.
	 */
	public final static Object overlaySync = new Object();
	private Context mContext = null;
	/**
	 * Receives progress and low-space messages through sendMessage; while it is null those
	 * messages are dropped.
	 */
	private Handler handler = null;
	private VersionManager vm;
	private String logid = null;
	private String pkid = null;
	private String thirdPkg = null;
	private int screenWidth;// 屏幕宽
	private int screenHeight;// 屏幕高

	/**
	 * Static cache of BuildInfo values keyed by names such as vername, vercode, apkmainch, otaver
	 * and compver; filled by getAllInfos and shared by every static and instance getter.
	 */
	private static Map<String, String> infoMaps;

	/**
	 * Cleared by extract inside extractSync just before it calls notifyAll.
	 */
	private boolean extracting = false;
	/**
	 * When true, extract also builds the GameSdk plugin cache for each jar it writes.
	 */
	private boolean firstStart = false;
	/**
	 * Cleared by upZipFile once the overlay archive has been closed.
	 */
	private boolean assetsing = false;

	public static GameUtil getIntance() {
		if (instance == null)
			instance = new GameUtil();
		return instance;
	}

	/**
	 * Only obtains the VersionManager singleton; its context arrives later through setContext.
	 */
	private GameUtil() {
		vm = VersionManager.getInstance();
	}

	public void setFirstStart(boolean first) {
		this.firstStart = first;
	}

	public void setHandler(Handler h) {
		this.handler = h;
	}

	public void setExtracting(boolean b) {
		this.extracting = b;
	}

	public boolean isExtracting() {
		return this.extracting;
	}

	public void setAssetsing(boolean b) {
		this.assetsing = b;
	}

	public boolean isAssetsing() {
		return this.assetsing;
	}

	/**
	 * Also hands the context to VersionManager, which extract and getRunningVersionCode use to
	 * parse game config files.
	 */
	public void setContext(Context c) {
		mContext = c;
		vm.setContext(c);
	}

	public Context getContext() {
		return mContext;
	}

	public void setScreenWidth(int w) {
		screenWidth = w;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenHeight(int h) {
		screenHeight = h;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	// Global Id
	public String getPkId() {
		// Reads the first line of the lbpkid asset on every call and caches it in pkid; if the
		// asset can't be read, the last cached value, null at first, is returned.
		if (mContext != null) {
			InputStreamReader inputReader = null;
			BufferedReader bufReader = null;
			try {
				inputReader = new InputStreamReader(mContext.getResources()
						.getAssets().open("lbpkid"));
				bufReader = new BufferedReader(inputReader);
				pkid = bufReader.readLine();
				bufReader.close();
			} catch (Exception e) {
				Log.d("GameUtil", "getPkId:" + e);
			}
		}
		return pkid;
	}

	/**
	 * Parses the first line of /proc/meminfo, whose second whitespace-separated field is the total
	 * in KB, and formats it with the largest fitting unit. For example "MemTotal: 3891234 kB"
	 * gives 3891234, which is at least 1048576, so the result is "3.71GB"; 524288 gives "512MB".
	 * Any read or parse failure leaves 0 and returns "0KB".
	 */
	public String getTotalMemory() {// 系统内存信息,单位为KB
		String str1 = "/proc/meminfo";// 系统内存信息文件
		long initial_memory = 0;
		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			// 读取meminfo第一行，系统总内存大小
			String str2 = (localBufferedReader.readLine());// meminfo
													// 第一行为总内存,str2就是读出的字符串
			String param[] = str2.split("\\s+");
			initial_memory = Long.valueOf(param[1]);
			localBufferedReader.close();

		} catch (Exception e) {

		}
		// Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
		return initial_memory < 1024 ? String.valueOf(initial_memory) + "KB"
				:
				initial_memory < 1024 * 1024 ?
						String.valueOf(initial_memory / 1024) + "MB" :
						String.format(Locale.ENGLISH, "%.2fGB",
								(float) initial_memory / 1024 / 1024);
	}

	/**
	 * True only when there is an active network that reports itself connected; a null context or
	 * no active network gives false.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager =
					(ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo =
					mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * Messages are dropped while no handler has been set.
	 */
	public void sendMessage(Message msg) {
		if (handler != null)
			handler.sendMessage(msg);
	}

	public boolean hasExternalStorage() {
		String state = Environment.getExternalStorageState();

		return state.equals(Environment.MEDIA_MOUNTED);
	}

	@SuppressWarnings("deprecation")
	public static long getFreeSpace(String path) {
		long free;
		// File.getFreeSpace is unavailable up to API 8, so there the size comes from StatFs as
		// available blocks times block size, e.g. 1000 blocks of 4096 bytes give 4096000 bytes.
		if (Build.VERSION.SDK_INT <= 8) {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			free = availableBlocks * blockSize;
		} else {
			File file = new File(path);
			// A path that isn't a directory is measured through its parent, so a target file that
			// doesn't exist yet can still be checked.
			if (!file.isDirectory())
				file = file.getParentFile();

			free = file.getFreeSpace();
		}

		return free;
	}

	@SuppressWarnings("deprecation")
	public static long getFreeSpace(File file) {
		long free;
		if (Build.VERSION.SDK_INT <= 8) {
			StatFs stat = new StatFs(file.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			free = availableBlocks * blockSize;
		} else {
			if (!file.isDirectory())
				file = file.getParentFile();
			free = file.getFreeSpace();
		}
		
		return free;
	}


	/**
	 * Copies the first entry whose name contains name into folderPath + name and stops; a
	 * directory match stops the scan without writing. Returns true whenever the archive was opened
	 * and scanned without error, even when no entry matched, and false on any exception.
	 */
	public boolean extractFrame(String sourceFile, String folderPath,
			String name) {
		try {
			ZipFile zfile = new ZipFile(sourceFile);
			Enumeration zList = zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[1024];
			new File(folderPath).mkdirs();
			while (zList.hasMoreElements()) {
				ze = (ZipEntry) zList.nextElement();
				if (ze.getName().indexOf(name, 0) == -1) {
					continue;
				}
				OutputStream os = null;
				InputStream is = null;
				if (ze.isDirectory()) {
					break;
				} else {
					String path = folderPath + name;
					os = new BufferedOutputStream(new FileOutputStream(path));
					is = new BufferedInputStream(zfile.getInputStream(ze));
					int readLen = 0;
					while ((readLen = is.read(buf, 0, 1024)) != -1) {
						os.write(buf, 0, readLen);
					}
					is.close();
					os.flush();
					os.close();
				}
				break;
			}
			zfile.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns null for a null or empty path and for an empty digest from FileMDFive, otherwise the
	 * digest string.
	 */
	public String computeFileMd5(String file) {
		if ((file == null) || (file.length() == 0))
			return null;
		String value = FileMDFive.getFileMD5(new File(file));
		return value.length() == 0 ? null : value;
	}

	/**
	 * Reads versionCode from an APK file without installing it; when the archive can't be parsed,
	 * the null PackageInfo throws inside the try and 0 is returned.
	 */
	public int getVerCodeFromApk(String apkFile) {
		int versionCode = 0;
		PackageInfo pi = null;
		try {
			pi = mContext.getPackageManager().getPackageArchiveInfo(apkFile,
					PackageManager.GET_ACTIVITIES);
			versionCode = pi.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}
	
	
	/**
	 * Builds a JSON object of device and package fields, leaving out any null or empty value, then
	 * Base64-encodes it and URL-encodes the result for use as a query parameter. gver is the
	 * version code read from the running app's own APK. Returns "" when there is no context or
	 * when encoding fails before data is assigned.
	 */
	public String getSDKDataParam() {
		String data = "";
		if (mContext != null) {
			String sdkver = getSDKVersion();
			String andver = getAndroidVersion();
			String model = getModel();
			String imei = getIMEI(mContext);
			String imsi = getIMSI(mContext);
			String screen = getScreenDensity(mContext);
			String nettype = getNetType(mContext);
			String totalmem = getTotalMemory();
			Log.d(TAG, "getSDKDataParam totalmem:" + totalmem);
			String pkgname = mContext.getPackageName();
			String gver = String.valueOf(getVerCodeFromApk(mContext.getApplicationContext()
					.getPackageResourcePath()));

			JSONObject json = new JSONObject();
			try {
				if (sdkver != null && sdkver.length() > 0)
					json.put("sdkver", sdkver);
				if(andver != null && andver.length() > 0)
					json.put("andver", andver);
				if(model != null && model.length() > 0)
					json.put("model", model); 
				if(screen != null && screen.length() > 0)
					json.put("screen", screen);
				if(nettype != null && nettype.length() > 0)
					json.put("nettype", nettype);
				if(imei != null && imei.length() > 0)
					json.put("imei", imei);
				if(imsi != null && imsi.length() > 0)
					json.put("imsi", imsi);
				if(totalmem != null && totalmem.length() > 0)
					json.put("meminfo", totalmem);
				if(pkgname != null && pkgname.length() > 0)
					json.put("pkgname", pkgname);
				if(gver != null && gver.length() > 0)
					json.put("gver", gver);
				// Base64.DEFAULT inserts line breaks and may add padding, so the URL encoding that
				// follows is needed to carry those characters inside a query string.
				data = android.util.Base64.encodeToString(json.toString().getBytes(), android.util.Base64.DEFAULT).toString();
				data = java.net.URLEncoder.encode(data, "UTF-8");

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Same encoding as getSDKDataParam but limited to SDK level, Android release, model, IMEI and
	 * IMSI.
	 */
	public String getSurveyData() {
		String data = "";
		if (mContext != null) {
			String sdkver = getSDKVersion();
			String andver = getAndroidVersion();
			String model = getModel();
			String imei = getIMEI(mContext);
			String imsi = getIMSI(mContext);

			JSONObject json = new JSONObject();
			try {
				if (sdkver != null && sdkver.length() > 0)
					json.put("sdkver", sdkver);
				if(andver != null && andver.length() > 0)
					json.put("andver", andver);
				if(model != null && model.length() > 0)
					json.put("model", model);
				if(imei != null && imei.length() > 0)
					json.put("imei", imei);
				if(imsi != null && imsi.length() > 0)
					json.put("imsi", imsi);
				data = android.util.Base64.encodeToString(json.toString().getBytes(), android.util.Base64.DEFAULT).toString();
				data = java.net.URLEncoder.encode(data, "UTF-8");

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Unpacks every entry of zipFile under folderPath, creating directories as needed, and returns
	 * 0. Any entry whose resolved path falls outside folderPath ends the run with an IOException
	 * after closing the archive, and files written before it stay on disk.
	 */
	public int unZipFile(File zipFile, String folderPath)
			throws ZipException, IOException {
		// The separator is added so folderPath plus an entry name forms a path inside the folder,
		// e.g. "out" and "a.txt" give "out/a.txt" rather than "outa.txt".
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		ZipFile zfile = new ZipFile(zipFile);
		Enumeration zList = zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[1024];
		while (zList.hasMoreElements()) {
			ze = (ZipEntry) zList.nextElement();
			if (ze.isDirectory()) {
				String dirstr = folderPath + ze.getName();
				File f = new File(dirstr);
				if (!isInsideDir(folderPath, f)) {
					zfile.close();
					throw new IOException("Entry outside target folder: " + ze.getName());
				}
				f.mkdir();
				continue;
			}
			Log.d("upZipFile", "ze.getName() = " + ze.getName());
			File f = new File(folderPath + ze.getName());
			if (!isInsideDir(folderPath, f)) {
				zfile.close();
				throw new IOException("Entry outside target folder: " + ze.getName());
			}
			// Parent directories are created because an archive can list a file before its
			// directory entry, or without one.
			f.getParentFile().mkdirs();
			OutputStream os = new BufferedOutputStream(new FileOutputStream(
					folderPath + ze.getName()));
			InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
			int readLen = 0;
			while ((readLen = is.read(buf, 0, 1024)) != -1) {
				os.write(buf, 0, readLen);
			}
			os.flush();
			os.close();
			is.close();
		}
		zfile.close();
		return 0;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. With base "/x/out", an
	 * entry "../evil" resolves to "/x/evil" and is rejected; adding the separator to the prefix
	 * also stops "/x/outside" from counting as inside "/x/out".
	 */
	private static boolean isInsideDir(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Performs a GET with a 60 s connect timeout and a 30 s read timeout and returns the body
	 * decoded as UTF-8; any status other than 200, or any exception, returns null.
	 */
	public static String getHttpResponse(URI uri) {
		String result = null;
		try {
			HttpGet get = new HttpGet();
			get.setURI(uri);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					60 * 1000); // 设置请求超时60秒
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30 * 1000); // 设置等待数据超时30秒
			HttpResponse httpResponse = httpClient.execute(get);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				
				result = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
			}
		}catch (Exception e) {
			
		}

		return result;
	}

	/**
	 * Reads vername from the cached build info map, loading it on first use; values are not
	 * refreshed until some caller passes reload as true.
	 */
	public static String getVersionName(Context context) {
		String verName = "";
		getAllInfos(context, false);
		if (infoMaps != null) {
			verName = infoMaps.get("vername");
		}
		return verName;
	}

	public static String getVersionCode(Context context) {
		String versionCode = "0";
		getAllInfos(context, false);
		if (infoMaps != null) {
			versionCode = infoMaps.get("vercode");
		}
		return versionCode;
	}

	/**
	 * Prefers the version code of the game APK named by the extracted config: resExtracted +
	 * "3rd/config/" + components must exist, parse, and point at an existing savePath. In every
	 * other case the vercode from build info is returned.
	 */
	public String getRunningVersionCode() {
		String vercode = null;
		// MODE_MULTI_PROCESS doesn't exist below API 11, so MODE_PRIVATE is used there; above it
		// the flag makes reads reload the file, so values written by the extracting process are
		// seen here.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				"excl_lb_extractInfo",
				(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
		String resExtracted = sharedPreferences.getString("resExtracted", null);
		String filename = sharedPreferences.getString("components", "");
		if (resExtracted != null
				&& filename != null
				&& new File(resExtracted + "3rd/config/" + filename).exists()) {
			GameDetail detail =
					vm.parseLocalConfig(resExtracted + "3rd/config/"
							+ filename);
			if (detail != null && detail.savePath != null
					&& new File(detail.savePath).exists()) {
				vercode = String.valueOf(getVerCodeFromApk(detail.savePath));
			}
		}
		if (vercode == null) {
			vercode = getVersionCode(mContext);
		}

		return vercode;
	}

	/**
	 * Main channel id from build info, parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static int getApkMainCh(Context context) {
		String mainCh = "0";
		getAllInfos(context, false);
		if (infoMaps != null) {
			mainCh = infoMaps.get("apkmainch");
		}
		if(mainCh.equals("0")) mainCh = MAIN_CHID;
		return Integer.parseInt(mainCh);
	}

	public static int getApkSubCh(Context context) {
		String subCh = "0";
		getAllInfos(context, false);
		if (infoMaps != null) {
			subCh = infoMaps.get("apksubch");
		}
		return Integer.parseInt(subCh);
	}

	/**
	 * Instance counterpart of the static channel getter, reading through mContext.
	 */
	public int getApkMainCh() {
		String mainCh = "0";
		getAllInfos(mContext, false);
		if (infoMaps != null) {
			mainCh = infoMaps.get("apkmainch");
		}
		if(mainCh.equals("0")) mainCh = MAIN_CHID;
		
		return Integer.parseInt(mainCh);
	}

	public int getApkSubCh() {
		String subCh = "0";
		getAllInfos(mContext, false);
		if (infoMaps != null) {
			subCh = infoMaps.get("apksubch");
		}
		return Integer.parseInt(subCh);
	}

	/**
	 * Looks up the client channel id in order: the clientchid preference, then the ClientChId
	 * manifest meta-data as a string, then as an int. The int is read with -123456 as a sentinel
	 * so a missing key can be told apart from a real value; when every lookup fails the result is
	 * "0".
	 */
	public String getClientChId() {
		String ch = mContext.getSharedPreferences("excl_lb_gameInfo", 
				(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)).getString("clientchid", null);
		if (ch == null) {
			try {
				ApplicationInfo ai = mContext.getPackageManager()
						.getApplicationInfo(mContext.getPackageName(),
								PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				ch = bundle.getString("ClientChId");
				if (ch == null) {
					int id = bundle.getInt("ClientChId", -123456);
					if (id != -123456)
						ch = String.valueOf(id);
				}
			} catch (Exception e) {
				Log.d("GameUtil", "getClientChId e:" + e);
			}
		}
		if (ch == null) {
			ch = "0";
		}
		return ch;
	}

	/**
	 * Joins the main channel number and the client channel id as text, e.g. main channel 5 and
	 * client id "12" give "512".
	 */
	public String getApkChInfo() {
		return String.valueOf(getApkMainCh())+getClientChId();
	}

	public String getSavedChInfo() {
		return mContext.getSharedPreferences("excl_lb_chInfo", Context.MODE_PRIVATE).getString("chinfo", null);
	}

	/**
	 * Stores the current getApkChInfo value so getSavedChInfo can later be compared with a freshly
	 * computed one.
	 */
	public void saveChInfo() {
		mContext.getSharedPreferences("excl_lb_chInfo", Context.MODE_PRIVATE).edit().putString("chinfo", getApkChInfo()).commit();
	}

	/**
	 * Resolves the saved channel id from the savedch preference, then from game_res/savedch in the
	 * hidden package folder on external storage, and finally computes it from the main and sub
	 * channels and persists it through saveChId. For example main channel 3 and sub channel 7 give
	 * "37". Returns null only when an exception interrupts the lookup before any value is found.
	 */
	public String getSavedChId() {
		String ch = null;
		try {
			ch = mContext.getSharedPreferences("excl_lb_extractInfo",
					(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS))
					.getString("savedch", null);

			if (ch == null && hasExternalStorage()) {
				String packageName = mContext.getPackageName();
				File f = new File(Environment.getExternalStorageDirectory()
						.toString() + "/." + packageName + "/game_res/savedch");
				if (f.exists()) {
					InputStreamReader inputReader =
							new InputStreamReader(new FileInputStream(f));
					BufferedReader bufReader = new BufferedReader(inputReader);
					ch = bufReader.readLine();
					bufReader.close();
				}
			}

			if (ch == null) {
				ch = String.valueOf(getApkMainCh()) + String.valueOf(getApkSubCh());
				saveChId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ch;
	}

	/**
	 * Writes the main and sub channel text to the savedch preference and, when external storage is
	 * mounted, to game_res/savedch in the hidden package folder, where getSavedChId looks when the
	 * preference is missing.
	 */
	public void saveChId() {
		String ch =
				String.valueOf(getApkMainCh()) + String.valueOf(getApkSubCh());
		mContext.getSharedPreferences(
				"excl_lb_extractInfo",
				(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS)).edit()
				.putString("savedch", ch).commit();
		if (hasExternalStorage()) {
			try {
				String packageName = mContext.getPackageName();
				File f = new File(Environment.getExternalStorageDirectory()
						.toString() + "/." + packageName + "/game_res/savedch");

				f.getParentFile().mkdirs();
				// The old file is removed before FileWriter recreates it with the new value.
				if (f.exists())
					f.delete();
				OutputStreamWriter ow = new FileWriter(f);
				ow.write(ch, 0, ch.length());
				ow.flush();
				ow.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * OTA version from build info as an int; a non-numeric value throws NumberFormatException.
	 */
	public static int getOTAVersion(Context context) {
		String otaVer = "0";
		getAllInfos(context, false);
		if (infoMaps != null) {
			otaVer = infoMaps.get("otaver");
		}
		return Integer.parseInt(otaVer);
	}

	public int getOTAVersion() {
		String otaVer = "0";
		getAllInfos(mContext, false);
		if (infoMaps != null) {
			otaVer = infoMaps.get("otaver");
		}
		return Integer.parseInt(otaVer);
	}

	/**
	 * Platform type from build info, "1" when the map has no platform key.
	 */
	public String getPlatformType() {
		String type = "1";
		getAllInfos(mContext, false);
		if (infoMaps != null) {
			if (infoMaps.containsKey("platform"))
				type = infoMaps.get("platform");
		}
		return type;
	}

	public String getPlatformType(Context context) {
		String type = "1";
		getAllInfos(context, false);
		if (infoMaps != null&&infoMaps.containsKey("platform")) {
			type = infoMaps.get("platform");
		}
		return type;
	}

	/**
	 * Loads BuildInfo into the shared static map on first use or whenever reload is true;
	 * otherwise the cached map is reused as is.
	 */
	public static void getAllInfos(Context context, boolean reload) {
		if (infoMaps == null || reload) {
			infoMaps = BuildInfo.getAllInfos(context);
		}
	}

	/**
	 * Resolves the package name of the extracted game APK once and caches it in thirdPkg; the path
	 * is resExtracted joined directly with components. When the archive can't be parsed the
	 * exception is printed and null is returned, so the next call tries again.
	 */
	public String getThirdPkgName() {
		if (thirdPkg == null) {
			try{
				SharedPreferences sharedPreferences = mContext.getSharedPreferences(
						"excl_lb_extractInfo",
						(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS));
				String file = sharedPreferences.getString("resExtracted", "");
				file += sharedPreferences.getString("components", "");
				if (file != null && file.length() > 0) {
					PackageInfo info = getPackageInfo(file);
					thirdPkg = info.applicationInfo.packageName;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		return thirdPkg;
	}

	/**
	 * Stored user id, 0 when none has been saved.
	 */
	public int getUserId() {
		int userId = mContext.getSharedPreferences(
				"excl_lb_uid", Context.MODE_PRIVATE).getInt(
				"uid", 0);

		return userId;
	}

	/**
	 * Uses a hidden folder named "." plus the package name at the external storage root when
	 * storage is mounted, otherwise the app's /data/data directory; both results end with a
	 * separator.
	 */
	public static String getAppRootDir(Context context) {
		String packageName = context.getPackageName();
		String appDir;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            appDir = Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/";
        } else {
            appDir = "/data/data/" + packageName + "/";
        }
        return appDir;
    }

	public String getSDKVersion() {
		String sdkver = "";
		try {
			sdkver = Integer.toString(Build.VERSION.SDK_INT);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return sdkver;
	}

	public String getAndroidVersion() {
		String andver = "";
		try {
			andver = Build.VERSION.RELEASE;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return andver;
	}

	/**
	 * Brand and model joined by one space.
	 */
	public String getModel() {
		String model = "";
		try {
			model = Build.BRAND+ " " + Build.MODEL;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * "" is kept only when the lookup throws; a null from TelephonyManager is passed through, and
	 * callers skip null values.
	 */
	public String getIMEI(Context context) {
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return imei;
	}
	public String getIMSI(Context context) {
		String imsi = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return imsi;
	}

	/**
	 * Returns the display's pixel size as width "x" height, e.g. "1080x1920", or "" if reading the
	 * metrics throws.
	 */
	public String getScreenDensity(Context context) {
		String screen = "";
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			screen = dm.widthPixels+"x"+dm.heightPixels;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return screen;
	}
	
	/**
	 * Joins network type and subtype names with no separator, e.g. "MOBILELTE"; "" when there is
	 * no active network.
	 */
	public String getNetType(Context context) {
		String info = "";
		try {
			ConnectivityManager connectivityManager =
					(ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo =
					connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null)
				info = activeNetInfo.getTypeName() + activeNetInfo.getSubtypeName();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Hex character form of the app's first signing certificate, cut to its first 128 characters;
	 * "" on any failure.
	 */
	public String getSignature(Context context) {
		String signNumber = "";
		try {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			int flags = PackageManager.GET_SIGNATURES;
			PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
			Signature[] signatures = packageInfo.signatures;
			Signature sign = signatures[0];
			signNumber = sign.toCharsString();
			if (signNumber != null && signNumber.length() > 128)
				signNumber = signNumber.substring(0, 128);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return signNumber;
	}

	/**
	 * Parses an APK file's package data including activities; null on failure.
	 */
	public static PackageInfo getPackageInfo(Context context, String apkFilepath) {
		PackageManager pm = context
				.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageArchiveInfo(apkFilepath,
					PackageManager.GET_ACTIVITIES);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return pkgInfo;
	}
	/**
	 * Loads the icon of an APK file that isn't installed; sourceDir and publicSourceDir are
	 * pointed at the archive so PackageManager reads its resources from that file. Returns null
	 * when the archive can't be parsed.
	 */
	public static Drawable getAppIcon(Context context, String apkFilepath) {
		Drawable drawable = null;
		PackageManager pm = context
				.getPackageManager();
		PackageInfo pkgInfo = getPackageInfo(context, apkFilepath);
		if (pkgInfo == null) {
			drawable = null;
		} else {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			if (Build.VERSION.SDK_INT >= 8) {
				appInfo.sourceDir = apkFilepath;
				appInfo.publicSourceDir = apkFilepath;
			}
			drawable = pm.getApplicationIcon(appInfo);
		}
		return drawable;
	}
	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn onto a new ARGB_8888
	 * bitmap at its intrinsic size. Drawables with no intrinsic size report -1, which leaves the
	 * result null, as does a null drawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				return bitmapDrawable.getBitmap();
			}
	
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			if (width >= 0 && height >= 0) {
				bitmap = Bitmap
						.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(),
						canvas.getHeight());
				drawable.draw(canvas);
			}
	
		}
		return bitmap;
	}
	public PackageInfo getPackageInfo(String apkFilepath) {
		PackageManager pm = mContext
				.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageArchiveInfo(apkFilepath,
					PackageManager.GET_ACTIVITIES);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return pkgInfo;
	}

	/**
	 * Copies in to out through an 8 KB buffer, replacing out; when both paths are equal it returns
	 * at once, because opening out for writing first would truncate the source.
	 */
	public void copyFile(File in, File out) throws Exception {
		Log.d(TAG, "copyFile " + in.getPath() + " to " + out.getPath());
		if (in.getPath().equals(out.getPath()))
			return;
		OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
		InputStream is = new BufferedInputStream(new FileInputStream(in));
		byte[] buf = new byte[8192];
		int size = 0;
		while ((size = is.read(buf)) != -1)
			os.write(buf, 0, size);
		is.close();
		os.flush();
		os.close();

	}

	/**
	 * True only for a connected active network of mobile type, so Wi-Fi gives false.
	 */
	public boolean dataConnection() {
		boolean result = false;
		try {
			ConnectivityManager cm =
					(ConnectivityManager) mContext
							.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null
					&& networkInfo.isConnected()) {
				if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					result = true;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Process id of the process named exactly like the package, the app's main process, or -1 when
	 * it isn't in the running list.
	 */
	@SuppressWarnings("deprecation")
	public int remoteRunningPid() {
		int pid = -1;
		String remoteName = mContext.getPackageName();
		ActivityManager mActivityManager =
				(ActivityManager) mContext
						.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pids =
				mActivityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : pids) {
			if (appProcess.processName.equals(remoteName)) {
				pid = appProcess.pid;
				break;
			}
		}

		return pid;
	}

	/**
	 * "" when no spare domain is stored, null when reading the preferences throws.
	 */
	public static String getSpareDomain(Context context) {
		String gid = null;
		try{
			gid = context.getSharedPreferences("excl_lb_domain",Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : 
				Context.MODE_MULTI_PROCESS).getString("spareDomainOpen", "");
		}catch(Exception e){
			Log.d("GameUtil", "getSpareDomain e:" + e);
		}
		return gid;
	}
	
	/**
	 * Stops this uid's services, clears runningGameId and sets selfKill, then kills every other
	 * process of this uid except those whose names end in :lebian, :download or :lbmain. The
	 * calling process is left alive.
	 */
	public void killThirdProcesses() {
		try {
			// stop game services
			stopGameServices();
			mContext.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS)).edit() .remove("runningGameId").commit();
			mContext.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS)).edit().putBoolean("selfKill", true).commit();
			int thisId = Process.myUid();
			int thisPid = Process.myPid();
			ActivityManager activityManager =
					(ActivityManager) mContext
							.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> services =
					activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
				if (runningProcessInfo.uid == thisId) {
					if (runningProcessInfo.pid != thisPid) {
						Log.d(TAG,
								"alive " + runningProcessInfo.processName
										+ ", pid=" + runningProcessInfo.pid);
						if (!runningProcessInfo.processName.endsWith(":lebian")
								&& !runningProcessInfo.processName
										.endsWith(":download")&& !runningProcessInfo.processName
										.endsWith(":lbmain"))
							Process.killProcess(runningProcessInfo.pid);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops services, then kills every other process of this uid with no name exemptions and no
	 * preference changes.
	 */
	public void pkKillProcesses() {
		try {
			// stop game services
			stopGameServices();
			int thisId = Process.myUid();
			int thisPid = Process.myPid();
			ActivityManager activityManager =
					(ActivityManager) mContext
							.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> services =
					activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
				if (runningProcessInfo.uid == thisId) {
					if (runningProcessInfo.pid != thisPid) {
						Log.d(TAG,
								"alive " + runningProcessInfo.processName
										+ ", pid=" + runningProcessInfo.pid);
						Process.killProcess(runningProcessInfo.pid);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears started and runningGameId and sets selfKill, kills every other process of this uid,
	 * then kills the calling process, so code after this call does not run.
	 */
	public void killAllProcesses() {
		try {
			// stop game services
			stopGameServices();
			mContext.getSharedPreferences("excl_lb_gameInfo",(Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS))
					.edit().remove("started").commit();
			mContext.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS)).edit() .remove("runningGameId").commit();
			mContext.getSharedPreferences("excl_lb_gameInfo",(Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS))
					.edit().putBoolean("selfKill", true).commit();
			int thisId = Process.myUid();
			int thisPid = Process.myPid();
			ActivityManager activityManager =
					(ActivityManager) mContext
							.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> services =
					activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
				if (runningProcessInfo.uid == thisId) {
					if (runningProcessInfo.pid != thisPid) {
						Log.d(TAG,
								"all alive " + runningProcessInfo.processName
										+ ", pid=" + runningProcessInfo.pid);
						Process.killProcess(runningProcessInfo.pid);
					}
				}
			}
			Process.killProcess(Process.myPid());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like killThirdProcesses but does not skip the calling process, so a caller without one of
	 * the exempt suffixes ends itself too; preferences are left unchanged.
	 */
	public void killGameProcesses(Context context) {
		try {
			// stop game services
			stopGameServices();
			int thisId = Process.myUid();
			ActivityManager activityManager =
					(ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> services =
					activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
				if (runningProcessInfo.uid == thisId) {
					Log.d(TAG,
							"alive " + runningProcessInfo.processName
									+ ", pid=" + runningProcessInfo.pid);
					if (!runningProcessInfo.processName.endsWith(":lebian")
							&& !runningProcessInfo.processName
									.endsWith(":download")&& !runningProcessInfo.processName
										.endsWith(":lbmain"))
						Process.killProcess(runningProcessInfo.pid);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Kills this uid's processes whose names end with suffix, including the caller when it
	 * matches; for :lbmain the selfKill flag is committed first, before that process is gone.
	 */
	public void killProcessBySuffix(String suffix) {
		try {
			if(suffix.equals(":lbmain"))
				mContext.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS)).edit().putBoolean("selfKill", true).commit();
			int thisId = Process.myUid();
			int thisPid = Process.myPid();
			ActivityManager activityManager =
					(ActivityManager) mContext
							.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> services =
					activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
				if (runningProcessInfo.uid == thisId) {
					if (runningProcessInfo.processName.endsWith(suffix)) {
						Log.d(TAG,
								"alive " + runningProcessInfo.processName
										+ ", pid=" + runningProcessInfo.pid);
						Process.killProcess(runningProcessInfo.pid);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the installed version name as oldvername and the APK's version name as newvername,
	 * with updated set when the APK version equals the stored newvername. For example a stored
	 * newvername "2.1" and an APK at "2.1" set updated; afterwards oldvername becomes "2.1" and
	 * newvername is removed, so the flag is reported once. With no stored oldvername, the
	 * installed package's versionName is used.
	 */
	public Bundle getParam(String path) {
		Bundle bundle = new Bundle();
		SharedPreferences gisp =
				mContext.getSharedPreferences(
						"excl_lb_gameInfo",
						(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
								: Context.MODE_MULTI_PROCESS));
		String newVersionName = gisp.getString("newvername", null);
		String oldVersionName = gisp.getString("oldvername", null);
		PackageInfo info = getPackageInfo(path);
		if (oldVersionName == null) {
			try {
				PackageInfo pi =
						mContext.getPackageManager().getPackageInfo(
								mContext.getPackageName(), 0);
				oldVersionName = pi.versionName;
			} catch (Exception e) {

			}
		}
		bundle.putString("oldvername", oldVersionName);
		if (info != null && info.versionName != null) {
			bundle.putString("newvername", info.versionName);
			if (info.versionName.equals(newVersionName)) {
				bundle.putBoolean("updated", true);
			}
			gisp.edit().putString("oldvername", info.versionName).commit();
			gisp.edit().remove("newvername").commit();
		}

		return bundle;
	}
	
	/**
	 * ShellVersion manifest meta-data; missing meta-data makes the null bundle throw inside the
	 * try, giving 0.
	 */
	public int getShellVersion() {
		int ver = 0;
		try {
			ApplicationInfo ai = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			ver = bundle.getInt("ShellVersion");
		} catch (Exception e) {
			Log.d("GameUtil", "getShellVersion e:" + e);
		}
		return ver;
	}
	
	public static int getShellVersion(Context context) {
		int ver = 0;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			ver = bundle.getInt("ShellVersion");
		} catch (Exception e) {
			Log.d("GameUtil", "getShellVersion e:" + e);
		}
		return ver;
	}

	/**
	 * Returns the stored shell version only while the cached shell.jar exists; otherwise it falls
	 * back to the manifest ShellVersion and stores that, so deleting the cached jar resets the
	 * stored value.
	 */
	public String getCurrentShellVersion() {
		SharedPreferences shellPreferences = mContext.getSharedPreferences("excl_lb_shell",(Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS));
		String shellVersion = shellPreferences.getString("currentShellVersion", null);
		String tmpPath = "/data/data/" + mContext.getPackageName() + "/.platformcache/tmp/shell/shell.jar";
		boolean exists = new File(tmpPath).exists();
		if(shellVersion == null || !exists) {
			shellVersion = String.valueOf(getShellVersion());
			saveShellVersionToFile(shellVersion);
		}
		return shellVersion;
	}

	public String getCurrentShellVersion(Context context) {
		SharedPreferences shellPreferences = context.getSharedPreferences("excl_lb_shell",(Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS));
		String shellVersion = shellPreferences.getString("currentShellVersion", null);
		String tmpPath = "/data/data/" + context.getPackageName() + "/.platformcache/tmp/shell/shell.jar";
		boolean exists = new File(tmpPath).exists();
		if(shellVersion == null || !exists) {
			shellVersion = String.valueOf(getShellVersion(context));
			saveShellVersionToFile(shellVersion, context);
		}
		return shellVersion;
	}
	
	/**
	 * Null or blank values are ignored, so they never replace the stored version.
	 */
	public void saveShellVersionToFile(String result) {
		if(result != null && result.trim().length() > 0) {
			SharedPreferences shellPreferences = mContext.getSharedPreferences("excl_lb_shell",(Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS));
			shellPreferences.edit().putString("currentShellVersion", result).commit(); 
		}
	}

	public void saveShellVersionToFile(String result, Context context) {
		if(result != null && result.trim().length() > 0) {
			SharedPreferences shellPreferences = context.getSharedPreferences("excl_lb_shell",(Build.VERSION.SDK_INT<11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS));
			shellPreferences.edit().putString("currentShellVersion", result).commit();
		}
	}
	
	/**
	 * Finds the calling process's name by matching its pid in the running process list; null when
	 * it isn't listed.
	 */
	public String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		String processName = null;
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				Log.d("GameUtil", "pid="+pid+", name="+appProcess.processName);
				processName = appProcess.processName;
				break;
			}
		}
		return processName;
	}
	
	/**
	 * Returns false when GameSdk reports no VM and either a new version is pending while pName
	 * equals the package name, or pName contains :platform.gameplugin or ends in :lebian,
	 * :download or :lbmain. For example pName "pkg:download" gives false unless a VM is reported;
	 * every other case gives true.
	 */
	public boolean execOldOnCreate(Context context, String pName) {
		boolean exec = true;
		VersionManager.getInstance().setContext(context);
		boolean hasNewVersion = VersionManager.getInstance().hasNewVersion();
		if (!GameSdk.isRunningOnVm(context) && ((hasNewVersion && pName.equals(context.getPackageName()))
				|| pName.contains(":platform.gameplugin") || pName.endsWith(":lebian")
				|| pName.endsWith(":download")
				|| pName.endsWith(":lbmain")))
			exec = false;
		Log.d("GameUtil", "exec=" + exec + ", hasNewVersion=" + hasNewVersion
				+ ", pName=" + pName + ", onvm=" + GameSdk.isRunningOnVm(context));
		return exec;
	}

	/**
	 * Resets receivers to their manifest default with DONT_KILL_APP, so the running process
	 * survives the component change.
	 */
	public void enableReceivers(Context context) {
		String packageName = context.getPackageName();
		PackageManager pMgr = context.getPackageManager();
		if (pMgr != null) {
			PackageInfo pinfo = null;
			try {
				pinfo = pMgr.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pinfo != null) {
				// Receivers whose names start with "com.galtenor" are left alone; all others
				// are reset to their manifest default.
				for (ActivityInfo ainfo : pinfo.receivers) {
					if (ainfo.name.startsWith("com.galtenor"))
						continue;
					ComponentName cn = new ComponentName(packageName, ainfo.name);
					pMgr.setComponentEnabledSetting(cn, 
							PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
								PackageManager.DONT_KILL_APP);
				}
			}
		}
	}
	
	/**
	 * Reloads build info on every call so compver reflects the latest BuildInfo values.
	 */
	public int getCompVersion(Context context) {
		String compVer = "0";
		getAllInfos(context, true);
		if (infoMaps != null) {
			compVer = infoMaps.get("compver");
		}
		return Integer.parseInt(compVer);
	}
	
	public int getCurrentCompVersion() {
		String compVer = "0";
		getAllInfos(mContext, true);
		if (infoMaps != null) {
			compVer = infoMaps.get("currcompver");
		}
		return Integer.parseInt(compVer);
	}
	
	public String getCurrentMainVersion() {
		String currMainVer = "0";
		getAllInfos(mContext, true);
		if (infoMaps != null) {
			currMainVer = infoMaps.get("currmainver");
		}
		return currMainVer;
	}
	
	/**
	 * Declared native; its implementation comes from a library loaded at run time.
	 */
	public native boolean copyMetaInfo(String srcPath, String destPath, String markerName);
	public void copyMetaInfo(String srcZip, String destZip) {
	}
	
	/**
	 * Writes each listed file or folder into zipFile with entry names relative to the listed
	 * items, deleting each source after it is added, so the inputs are moved into the archive
	 * rather than copied.
	 */
	public static void zipFiles(File[] resFileList, File zipFile) throws IOException { 
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream( 
				new FileOutputStream(zipFile), 1024)); 
		for (File resFile : resFileList) { 
			zipFile(resFile, zipout, ""); 
		} 
		zipout.close(); 
	}
	
	/**
	 * Builds the entry name by appending the file name to rootpath with a separator, e.g. a folder
	 * "res" holding "a.png" gives "res/a.png". Directories add no entry of their own, so an empty
	 * folder leaves nothing in the archive.
	 */
	private static void zipFile(File resFile, ZipOutputStream zipout, 
			String rootpath) throws FileNotFoundException, IOException { 
		rootpath = rootpath + (rootpath.trim().length() == 0 ? "" : File.separator) 
			+ resFile.getName(); 
		// Reinterprets the name's ISO-8859-1 bytes as GB2312; plain ASCII names come through
		// unchanged.
		rootpath = new String(rootpath.getBytes("8859_1"), "GB2312"); 
		if (resFile.isDirectory()) { 
			File[] fileList = resFile.listFiles(); 
			for (File file : fileList) { 
				zipFile(file, zipout, rootpath); 
			} 
			// The directory is deleted after its children, when it can already be empty.
			resFile.delete();
		} else { 
			byte buffer[] = new byte[1024];
			BufferedInputStream in = new BufferedInputStream( 
					new FileInputStream(resFile), 1024); 
			zipout.putNextEntry(new ZipEntry(rootpath)); 
			int realLength; 
			while ((realLength = in.read(buffer)) != -1) { 
				zipout.write(buffer, 0, realLength); 
			} 
			in.close(); 
			zipout.flush(); 
			zipout.closeEntry(); 
			resFile.delete(); 
		} 
	}
	
	/**
	 * Carries one job: id picks overlay building or extraction, apkFile is the source archive,
	 * dstDir the output folder, and isSmallPkg turns off progress messages.
	 */
	public class ExtractThread extends Thread {
		private String id;
		private String apkFile;
		private String dstDir;
		private boolean isSmallPkg;
		public ExtractThread(String id, String apkFile, String dstDir, boolean isSmallPkg) {
			this.id = id;
			this.apkFile = apkFile;
			this.dstDir = dstDir;
			this.isSmallPkg = isSmallPkg;
		}
		
		/**
		 * Id "overlay" builds overlay_res.zip and any other id extracts the game. The finally
		 * block creates the empty private file "extracted" whether or not the work succeeded, so
		 * its presence marks that a run has finished.
		 */
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try{
				File apk = new File(apkFile);
				if(id.equals("overlay")) {
					upZipFile(apk, dstDir);
				} else {
					extract(apk, dstDir);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try{
					mContext.openFileOutput("extracted", 0).close();
				}catch(Exception e){}
			}
		}
		
		private File getRealFileName(String baseDir, String absFileName) {
			String[] dirs = absFileName.split("/");
			File ret = new File(baseDir);
			if (dirs.length > 1) {
				for (int i = 0; i < dirs.length - 1; i++) {
					ret = new File(ret, dirs[i]);
				}
				if (!ret.exists())
					ret.mkdirs();
				ret = new File(ret, dirs[dirs.length - 1]);
				return ret;
			} else
				return ret;
		}
		
		/**
		 * Builds overlay_res.zip under folderPath from the source APK. Entries are copied only
		 * when their names contain "assets", start with no reserve prefix and appear in
		 * mOverlayAssetsMap; a generated AndroidManifest.xml holding lastTime and a fixed 40-byte
		 * resources.arsc are added after them.
		 */
		public int upZipFile(File zipFile, String folderPath)
				throws ZipException, IOException {
			synchronized (overlaySync) {
				int flag = 0;
				long lastTime = 0;
				File file = new File(folderPath);
				if(!file.exists()) {
					file.mkdirs();
				}
				File assetFile = new File(folderPath+"assets/");
				ZipFile zfile = new ZipFile(zipFile);
				Enumeration zList = zfile.entries();
				ZipEntry ze = null;
				byte[] buf = new byte[1024];
				int totalExtracted = 0;
				String zipDest = folderPath+"overlay_res.zip";
				ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream( 
						new FileOutputStream(new File(zipDest)), 1024));
				while (zList.hasMoreElements()) {
					ze = (ZipEntry) zList.nextElement();
					String filename = ze.getName();
					if(!filename.contains("assets"))
						continue;
				    // lastTime takes the time of the background.png or main.jar entry; when both
				    // exist, the one later in archive order wins.
				    if(filename.startsWith(reserve[0]) || filename.startsWith(reserve[1])) {
				    	lastTime = ze.getTime();
				    }
					// flag ends as 1 when any reserve prefix matches, because of the break; when
					// none matches, the entry is kept only if mOverlayAssetsMap has its name. For
					// example "assets/logid" is skipped as reserved, and "assets/other.png" is
					// skipped as unlisted.
					for(String str:reserve) {
						if(filename.startsWith(str)) {
							flag = 1;
							break;
						}else {
							flag = 0;
						}
					}
					if(flag == 0){
						flag = (mOverlayAssetsMap.get(filename) == null ? 1 : 0);
					}
				    if(flag == 1){
				    	continue;
				    }
					if (ze.isDirectory()) {
						continue;
					}
					// the entry is compressed again here, so its size in the source APK no longer holds
					ze.setCompressedSize(-1);
					zipout.putNextEntry(ze);
					InputStream is = new BufferedInputStream(
							zfile.getInputStream(ze));
					int readLen = 0;
					while ((readLen = is.read(buf)) != -1) {
						zipout.write(buf, 0, readLen);
					}
					totalExtracted++;
					is.close();
					zipout.flush();
					zipout.closeEntry();
				}
				zfile.close();
				File xmlFile = new File(folderPath, "AndroidManifest.xml");
				String context="<?xml version=\"1.0\" encoding=\"utf-8\"?><lastTime>"+
						lastTime+"</lastTime>";
				if (!xmlFile.exists()) {
					xmlFile.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(xmlFile);
				fos.write(context.getBytes());
				fos.close();
				// zipFile deletes xmlFile after adding it, so only the archive copy remains.
				zipFile(xmlFile,zipout,"");
				byte[] resByte = new byte[40];
				resByte[0] = 2;
				resByte[2] = 12;
				resByte[4] = 40;
				resByte[12] = 1;
				resByte[14] = 28;
				resByte[16] = 28;
				resByte[29] = 1;
				File resFile = new File(folderPath,"resources.arsc");
				if (!resFile.exists()){
					  resFile.createNewFile();
				}
				FileOutputStream fos1 = new FileOutputStream(resFile);
				fos1.write(resByte, 0, resByte.length);
				fos1.close();
				zipFile(resFile, zipout, "");
				zipout.close();
				assetsing = false;
				SharedPreferences sharedPreferences = mContext.getSharedPreferences(
						"extractInfo",	(Build.VERSION.SDK_INT <11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS));
				// overlay_id is written even when nothing was copied, while overlay_res is set
				// only when at least one asset went into the archive. These go to the extractInfo
				// preferences, a file separate from excl_lb_extractInfo.
				sharedPreferences.edit().putString("overlay_id", String.valueOf(lastTime)).commit();
				if(totalExtracted > 0) {
					sharedPreferences.edit().putString("overlay_res", zipDest).commit();
				}
				// Threads waiting on overlaySync can run again only after this method leaves the
				// synchronized block.
				overlaySync.notifyAll();
				return 0;
			}

		}
		
		/**
		 * Unpacks entries under "extract/3rd/" into folderPath: config files go to 3rd/config with
		 * a .tmp suffix and are renamed at the end, while other files are written as jars under
		 * 3rd/jar. extractdone is set to 1 before the archive is opened and to 2 at the end.
		 */
		private int extract(File sourceFile, String folderPath)
				throws ZipException, IOException {
			new File(folderPath).mkdirs();
			mContext.getSharedPreferences("excl_lb_extractInfo",
					(Build.VERSION.SDK_INT<11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)).edit().putInt("extractdone", 1).commit();
			ZipFile zfile = new ZipFile(sourceFile);
			Enumeration zList = zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[1024];
			String filename = null;
			String extractedJar = null;
			try {
				while (zList.hasMoreElements()) {
					ze = (ZipEntry) zList.nextElement();
					int index = ze.getName().indexOf("extract/3rd/");
					if (index == -1) {
						continue;
					}
					// Skips the 8 characters of "extract/", keeping the path from "3rd/". For
					// "assets/extract/3rd/apk/game.apk", index is 7 and suffix is
					// "3rd/apk/game.apk".
					String suffix = ze.getName().substring(index + 8);
					OutputStream os = null;
					InputStream is = null;
					if (ze.isDirectory()) {
						continue;
					} else {
						// Each file needs more free space than its size, plus 20 MB (20971520
						// bytes) under /data, so a 30 MB entry there needs 50 MB free. On failure
						// MSG_NOT_ENOUGH_SPACE carries the needed bytes, and the exception ends
						// the loop; the catch below skips the rest of the block.
						long left = getFreeSpace(folderPath);
						long filesize = ze.getSize();
						if (folderPath.startsWith("/data"))
							filesize += 20 * 1024 * 1024;
						if (filesize > left) {
							Message msg = Message.obtain();
							msg.what = GameConfig.MSG_NOT_ENOUGH_SPACE;
							msg.obj = filesize;
							getIntance().sendMessage(msg);
							throw new RuntimeException("Space not enough to start this app");
						}
						long totalWrite = -1;
						String target = folderPath + suffix;
						// A config entry keeps its name plus .tmp and records its bare file name,
						// so "3rd/config/x.cfg" becomes folderPath + "3rd/config/x.cfg.tmp" with
						// filename "x.cfg". Other entries lose their extension, gain .jar and move
						// from /apk/ to /jar/, so "3rd/apk/game.apk" becomes "3rd/jar/game.jar";
						// totalWrite 0 marks them for progress reporting.
						if(ze.getName().indexOf("/config/") != -1) {
							target += ".tmp";
							filename = ze.getName().substring(ze.getName().lastIndexOf('/') + 1);
						} else {
							target = target.substring(0,target.lastIndexOf('.'));
							target += ".jar";
							target = target.replace("/apk/","/jar/");
							totalWrite = 0;
						}
						// Entries that resolve outside folderPath are skipped and the run
						// continues.
						if (!isInsideDir(folderPath, new File(target))) {
							continue;
						}
						new File(target).getParentFile().mkdirs();
						os = new BufferedOutputStream(new FileOutputStream(
								target));
						is = new BufferedInputStream(zfile.getInputStream(ze));

						int readLen = 0;
						int progress = 0;
						while ((readLen = is.read(buf, 0, 1024)) != -1) {
							if (totalWrite != -1) {
								totalWrite += readLen;
								// Progress is scaled to 0..90 so the final MSG_FIRST_START_PROGRESS with arg1
								// 100 marks completion. For example, 512 KB written of a 1 MB
								// entry gives 45. This only runs for jar entries, since totalWrite
								// stays -1 for configs.
								int cur = (int) (90.0 * totalWrite / ze.getSize());
								if (progress != cur) {
									progress = cur;
									// isSmallPkg turns off every progress message, including the
									// final 100.
									if (!isSmallPkg) {
										Message msg = Message.obtain();
										msg.what = GameConfig.MSG_FIRST_START_PROGRESS;
										msg.arg1 = progress;
										getIntance().sendMessage(msg);
									}
								}
							}
							os.write(buf, 0, readLen);
						}
						is.close();
						os.flush();
						os.close();

						// After each jar, records it as extractedJar for the meta-info copy,
						// builds the plugin cache on a first start, and sends progress 100 unless
						// isSmallPkg is set.
						if (totalWrite != -1) {
							extractedJar = target;

							if(firstStart) {
								// The jar's base name names the plugin directory, e.g.
								// ".../3rd/jar/game.jar" gives gameplugins/game with lib beneath
								// it.
								String thirdPkgName = target.substring(target.lastIndexOf('/')+1, target.lastIndexOf('.'));
								String gamePluginDataDir = "/data/data/"+mContext.getPackageName()+"/gameplugins/"+thirdPkgName;
								String gamePluginLibDir = gamePluginDataDir+"/lib";
								new File(gamePluginLibDir).mkdirs();
								GameSdk.getInstance().makeCache(target, gamePluginDataDir, gamePluginLibDir);
							}
							if (!isSmallPkg) {
								Message msg = Message.obtain();
								msg.what = GameConfig.MSG_FIRST_START_PROGRESS;
								msg.arg1 = 100;
								getIntance().sendMessage(msg);
							}
						}
					}
				}
				// The final config name appears only after every jar has been written, and the
				// preferences pointing at it are committed in the same block; notifyAll then
				// releases threads waiting on extractSync.
				synchronized (extractSync) {
					new File(folderPath + "3rd/config/" + filename + ".tmp")
							.renameTo(new File(folderPath + "3rd/config/"
									+ filename));
					SharedPreferences.Editor editor = mContext.getSharedPreferences(
							"excl_lb_extractInfo", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
								: Context.MODE_MULTI_PROCESS)).edit();
					editor.putString("components", filename);
					editor.putString("resExtracted", folderPath);
					GameDetail detail =
							vm.parseLocalConfig(folderPath + "3rd/config/"
																+ filename);
					// gid is stored only when the parsed config has a game id; otherwise the
					// previously stored value stays.
					if (detail != null && detail.gameId != null) {
						try {
							editor.putString("gid", detail.gameId);
						} catch (Exception e) {
							editor.putString("gid", GameConfig.DEF_GAMEID);
						}
					}
					editor.commit();
					// Write channelId Info into a file in external storage.
					saveChId();
					extracting = false;
					extractSync.notifyAll();
				}
				zfile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The library load comes before the meta-info copy, which runs only when a jar was
			// extracted; exceptions here are printed and do not stop the final bookkeeping.
			try{
				System.loadLibrary("applypatch");
				if (extractedJar != null)
					copyMetaInfo(sourceFile.getPath(), extractedJar);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			// The stored value is read before being overwritten with 2; if what was read has bit
			// 0x4 set, the process kills itself after that write.
			int res = mContext.getSharedPreferences("excl_lb_extractInfo",
				(Build.VERSION.SDK_INT<11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)).getInt("extractdone", 0);
			mContext.getSharedPreferences("excl_lb_extractInfo",
					(Build.VERSION.SDK_INT<11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)).edit().putInt("extractdone", 2).commit();
			if((res&0x4) == 0x4) {
				Process.killProcess(Process.myPid());
			}
			return 0;
		}
	}
	
	/**
	 * Asset paths that upZipFile copies into the overlay archive; only the keys are looked up.
	 */
	private static final Map<String, String> mOverlayAssetsMap = new HashMap<String, String>(){{
		put("assets/UCGameConfig.ini", "assets/UCGameConfig.ini");
		put("assets/37wan_config.ini", "assets/37wan_config.ini");
	}};

	private static final String[] mOverlayMetaInfFuzzyMap = {"META-INF/cychannel", "META-INF/cyversion"}; 
	private static final Map<String, String> mOverlayMetaInfMap = new HashMap<String, String>(){{
		put("META-INF/BDPChannel.xml", "META-INF/BDPChannel.xml");
	}};
	
	/**
	 * Checks whether the top activity of the most recent task belongs to this package.
	 */
	public static boolean isForwardground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
		if(!runningTasks.isEmpty()) {
			ComponentName topActivity = runningTasks.get(0).topActivity;
			if(topActivity.getPackageName().equals(context.getPackageName())) {
				Log.d("GameUtil", "is forwardground");
				return true;
			}
		}
		Log.d("GameUtil", "is not forwardground");
		return false;
	}
	
	/**
	 * Class name of the top activity of the most recent task, or null when no task is returned.
	 */
	public static String getTopActivity(Context context) {
		String shortClassName = null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
		if(!runningTasks.isEmpty()) {
			ComponentName topActivity = runningTasks.get(0).topActivity;
			shortClassName = topActivity.getClassName();
		}
		return shortClassName;
	}
	
	/**
	 * Broadcast limited to this package by setPackage, carrying infoId as the result extra.
	 */
	public static void sendUpdateInfo(Context context, int infoId) {
		Log.d("GameUtil", "sendUpdateInfo infoId:" + infoId);
		Intent intent = new Intent("com.galtenor.open.action.updateInfo");
		intent.setPackage(context.getPackageName());
		intent.putExtra("result", infoId);
		context.sendBroadcast(intent);
	}

	/**
	 * Sets every provider of the package to disabled or to its manifest default, logs the state
	 * before and after, and records the choice as pro_disabled. Unlike checkProviders, it writes
	 * the setting even when it already matches.
	 */
	public void handleProviders(boolean disable) {
		String packageName = mContext.getPackageName();
		PackageManager pMgr = mContext.getPackageManager();
		if (pMgr != null) {
			PackageInfo pinfo = null;
			try {
				pinfo = pMgr.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pinfo != null && pinfo.providers != null) {
				for (ProviderInfo ainfo : pinfo.providers) {
					Log.d("GameUtil", "handleProviders name=" + ainfo.name);
					ComponentName cn = new ComponentName(packageName, ainfo.name);
					int oldflag = pMgr.getComponentEnabledSetting(cn);
					pMgr.setComponentEnabledSetting(cn, disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
							: PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
								PackageManager.DONT_KILL_APP);
					int newflag = pMgr.getComponentEnabledSetting(cn);
					Log.d("GameUtil", "old=" + oldflag
							+ ", set=" + (disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
									: PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
							+ ", newflag=" + newflag + ", COMPONENT_ENABLED_STATE_DISABLED="
							+ PackageManager.COMPONENT_ENABLED_STATE_DISABLED
							+ ", COMPONENT_ENABLED_STATE_DEFAULT="
							+ PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
				}
				mContext.getSharedPreferences("excl_lb_gameInfo",
						(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS))
							.edit().putBoolean("pro_disabled", disable).commit();
			}
		}
	}

	/**
	 * @param disable true : PackageManager.COMPONENT_ENABLED_STATE_DISABLED
	 * 				   false : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
	 * @return true if any provider had to be adjusted, else false
	 */
	public boolean checkProviders(boolean disable) {
		boolean adjusted = false;
		String packageName = mContext.getPackageName();
		PackageManager pMgr = mContext.getPackageManager();
		if (pMgr != null) {
			PackageInfo pinfo = null;
			try {
				pinfo = pMgr.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pinfo != null && pinfo.providers != null) {
				// Only providers whose current setting differs from this target are changed.
				int expected = disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
				for (ProviderInfo ainfo : pinfo.providers) {
					ComponentName cn = new ComponentName(packageName, ainfo.name);
					int oldflag = pMgr.getComponentEnabledSetting(cn);
					Log.d("GameUtil", "checkProviders name=" + ainfo.name + ", expected=" + expected + ", old=" + oldflag);
					if(expected != oldflag) {
						adjusted = true;
						pMgr.setComponentEnabledSetting(cn, disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
								: PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
								PackageManager.DONT_KILL_APP);
						int newflag = pMgr.getComponentEnabledSetting(cn);
						Log.d("GameUtil", "old=" + oldflag 
								+ ", set=" + (disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
										: PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) 
								+ ", newflag=" + newflag + ", COMPONENT_ENABLED_STATE_DISABLED=" 
								+ PackageManager.COMPONENT_ENABLED_STATE_DISABLED 
								+ ", COMPONENT_ENABLED_STATE_DEFAULT=" 
								+ PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
					}
				}
				// pro_disabled is stored even when no provider needed a change.
				mContext.getSharedPreferences("excl_lb_gameInfo",
						(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS))
						.edit().putBoolean("pro_disabled", disable).commit();
			}
		}
		return adjusted;
	}
	
	/**
	 * Stops each listed running service, at most 3000, whose process id equals pid; errors are
	 * swallowed.
	 */
	public void stopProcServices(int pid) {
		try {
			ActivityManager activityManager =
					(ActivityManager) mContext
							.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services =
					activityManager.getRunningServices(3000);
			for (ActivityManager.RunningServiceInfo serviceInfo : services) {
				if (serviceInfo.pid == pid) {
					Intent sIntent = new Intent();
					sIntent.setComponent(serviceInfo.service);
					mContext.stopService(sIntent);
					Log.d(TAG, "stop service in " + pid);
				}
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Stops every listed service of this uid except those in :lebian, :download or :lbmain
	 * processes; the kill methods call this first, so services are asked to stop before their
	 * processes are killed.
	 */
	public void stopGameServices() {
		try {
			int thisId = Process.myUid();
			int thisPid = Process.myPid();
			ActivityManager activityManager =
					(ActivityManager) mContext
							.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services =
					activityManager.getRunningServices(3000);
			for (ActivityManager.RunningServiceInfo serviceInfo : services) {
				if (serviceInfo.uid == thisId) {
					if (!serviceInfo.process.endsWith(":lebian")
							&& !serviceInfo.process.endsWith(":download")&& !serviceInfo.process.endsWith(":lbmain")) {
						Intent sIntent = new Intent();
						sIntent.setComponent(serviceInfo.service);
						mContext.stopService(sIntent);
						Log.d(TAG,
								"stop services in pid=" + serviceInfo.pid
										+ ", pname=" + serviceInfo.process);
					}
				}
			}

		} catch (Exception e) {

		}
	}
	
	/**
	 * Starts the game through GameSdk, passing bundle when it is given and hasEnterGame otherwise,
	 * then reports action 10 for path in the background.
	 */
	public void startApp(GameSdk gameSdk, String path, Bundle bundle, boolean hasEnterGame) {
		if(bundle != null) {
			gameSdk.startApp(path, bundle);
		} else {
			gameSdk.startApp(path, hasEnterGame);
		}
		notifyActivated(10, path);
	}
	
	/**
	 * On a new thread, sends one statistics request when downloadFinish is set; the flag is
	 * removed first, so a later start doesn't report again. The query carries action and data, a
	 * Base64 then URL-encoded JSON of main channel, the file's MD5 and the user id when known. A
	 * stored spare domain replaces the default host, and every failure is only logged.
	 */
	private void notifyActivated(final int action, final String path) {
		new Thread() {
			public void run() {
				try{
					boolean downloadFinish = mContext.getSharedPreferences("excl_lb_gameInfo",
							(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)).getBoolean("downloadFinish", false);
					Log.d("GameUtil", "notifyActivated downloadFinish:"+downloadFinish);
					if(downloadFinish) {
						mContext.getSharedPreferences("excl_lb_gameInfo",
								(Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)).edit().remove("downloadFinish").commit();
						VersionManager vm = VersionManager.getInstance();
						String spareUrl = getSpareDomain(mContext);
						String url = "";
						if (spareUrl != null && spareUrl.length() > 0) {
							url = "http://" + spareUrl +"/sdkstatistics.php";
						}else {
							url = "http://stats-host.example/sdkstatistics.php";
						}
						StringBuilder getURL = new StringBuilder(url);
						getURL.append("?action=" + action);
						JSONObject json = new JSONObject();
						json.put("chid", getIntance().getApkMainCh());
						json.put("md5", computeFileMd5(path));
						String uid = vm.getUserId();
						if(uid != null)
							json.put("uid", uid);
						String data = android.util.Base64.encodeToString(json.toString().getBytes(), android.util.Base64.DEFAULT).toString();
						getURL.append("&data=" + URLEncoder.encode(data,"UTF-8"));
						HttpPost request = new HttpPost(getURL.toString());
						HttpResponse response = new DefaultHttpClient().execute(request);
						if (response.getStatusLine().getStatusCode() == 200) {
							String result = EntityUtils.toString(response.getEntity());
							Log.d("GameUtil", "notifyActivated result:"+result+", response = "+response);
						}else{
							Log.d("GameUtil", "notifyActivated error getStatusCode:"+response.getStatusLine().getStatusCode());
						}
					}
				}catch(Exception e) {
					Log.d("GameUtil", "notifyActivated HttpPost Exception:");
					e.printStackTrace();
				}
			}
		}.start();
	}
}
