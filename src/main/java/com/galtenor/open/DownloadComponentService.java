/*
 * Downloads, verifies and installs game component files on request, driven by intents passed to
 * onHandleIntent. An intent with a game id registers the game in the static downloadMap and starts
 * a worker thread. That thread resumes or starts an HTTP download with up to five tries, checks
 * the MD5 and, for patches, builds the new file through the native upgradeByPatch. It then renames
 * the file and its config into place, or into a 3rd/ready/ folder while the game runs, dexopts it
 * and reports the result. An intent without a game id runs a query thread that asks VersionManager
 * for a download list, prompts or fills pendingMap, and then calls downloadPending;
 * downloadPending starts the first eligible entry by sending a new ACTION_DLOADCOMP intent back to
 * the service. The wake lock and a 20-second alarm stay active from the first entry in downloadMap
 * until the maps drain, while progress goes out as broadcasts and through a custom notification
 * whose buttons re-send the original intent.
 */
package com.galtenor.open;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.notification.NotificationCompatExt;
import com.galtenor.open.platform.NextChapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Built directly with a BusyManager and a Context rather than by the platform; the context goes to
 * the FakeServiceHelper constructor and is also kept in mContext, and the inherited
 * getSystemService, getSharedPreferences, getResources, sendBroadcast and startService calls are
 * used throughout.
 */
public class DownloadComponentService extends FakeServiceHelper {
	public static final String TAG = "DownloadComponentService";

	/**
	 * Action that downloadPending, startAlarm and cancelAlarm put on their intents so that queued
	 * downloads and alarm ticks come back into this service; the extra keys below are both read by
	 * onHandleIntent and written by downloadPending, so a queued GameDetail makes the same round
	 * trip as an outside request.
	 */
	public static final String ACTION_DLOADCOMP = "com.galtenor.open.action.gameverchk";

	public static final String URL = "urlpath";
	public static final String SAVEPATH = "savePath";
	public static final String GAMENAME = "gamename";
	public static final String GAMELIB = "gamelib";
	public static final String GAMEID = "gameid";
	public static final String VERSION = "version";
	public static final String LEVEL = "level";
	public static final String FORCEUPDATE = "forceUpdate";
	public static final String PATCH = "patch";
	public static final String OMD5 = "omd5";
	public static final String NMD5 = "nmd5";
	public static final String DMD5 = "dmd5";
	public static final String FLAG = "flag";
	public static final String AUTODL = "autodl";
	public static final String NOTIFYTITLE = "notifytitle";
	public static final String NOTIFYMSG = "notifymsg";
	public static final String CHECK = "check";
	public static final String CHECKPERIOD = "checkPeriod";
	public static final String QUERY_UPDATE = "queryUpdate";
	public static final String START_QUERY = "startQuery";
	public static final String ALARMCHECK = "alarmcheck";
	public static final String ALARMID = "alarmid";
	public static final String DOWNLOAD_PROGRESS = "downloadprogress";
	public static final String NOTIFICATION_DOWNLOAD = "notificationdownload";
	public static final String CANCEL_DOWNLOADING = "canceldownloading";
	/**
	 * Cancel latch shared by all threads: set from the CANCEL_DOWNLOADING extra, polled by
	 * downloadFile after every buffer, and cleared either at once when nothing is downloading or
	 * by the worker once it has handled the cancellation.
	 */
	private static volatile boolean mCancel = false;
	/**
	 * PROGRESS_INTENT is sent as is and limited to this package, while DOWNLOADED_INTENT and
	 * ERROR_INTENT are appended to the package name in publishDownloaded and publishError, so
	 * receivers must listen for the combined action.
	 */
	public static final String PROGRESS_INTENT = "com.galtenor.open.action.downloadcomponent.progress";
	public static final String DOWNLOADED_INTENT = ".action.downloadcomponent.downloaded";
	public static final String ERROR_INTENT = "com.galtenor.open.downloadcomponent.error";
	public static final String PROGRESS = "progress";
	public static final String DOWNLOADED = "downloaded";
	public static final String ERROR = "error";
	
	/**
	 * getLastTime returns ERROR_LAST_TIME when the key was never stored; PERIOD is compared with
	 * seconds (currentTimeMillis / 1000), so 28800 is eight hours.
	 */
	private static final String LAST_TIME_PREFERENCE = "excl_lb_soUpdate";
	private static final String LAST_TIME_KEY = "NextTimeOpen";
	private static final long PERIOD = 28800L;
	private static final long ERROR_LAST_TIME = -1;
	
	/**
	 * Number of downloadFile attempts per worker run; a wifi-only request on mobile data uses them
	 * all up at once.
	 */
	private static final int DOWNLOAD_RETRY_COUNT = 5;
	/**
	 * Values of notifyType and of the NOTIFICATION_DOWNLOAD extra; -1 means no progress
	 * notification. NOTE_DOWNLOAD_PAUSE draws the paused state, and NOTE_DOWNLOAD_STOP on a cancel
	 * intent removes the notification.
	 */
	public static final int NOTE_DOWNLOAD_NOTE = 0;
	public static final int NOTE_DOWNLOAD_ONGOING = 1;
	public static final int NOTE_DOWNLOAD_PAUSE = 2;
	public static final int NOTE_DOWNLOAD_STOP = 3;
	public static final int DOWNLOAD_COMPLETE_NOTE_ID = 98;
	/**
	 * Also used as a progress value: 99 tells listeners and the notification that the patch is
	 * being applied, and 99 - 4 = 95 marks a finished download that is still awaiting checks.
	 */
	public static final int DOWNLOAD_PROGRESS_NOTE_ID = 99;
	private static final int MSG_CHECK_FOREGROUND = 1;
	
	/**
	 * Games with a running worker, keyed by game id; this map is also the lock for publishError
	 * and publishDownloaded. When both maps are locked, pendingMap is always taken first, in the
	 * query thread and in downloadPending alike.
	 */
	private static final Map<String, GameDetail> downloadMap = new HashMap<String, GameDetail>();
	private static final Map<String, GameDetail> pendingMap = new HashMap<String, GameDetail>();
    /**
     * Ids whose patch is being applied, so that a repeated request for the same game can
     * re-broadcast progress 99.
     */
    private static final HashSet<String> patchingMap = new HashSet<String>();
	/**
	 * Static so that only one partial wake lock is held for all downloads; see acquireWakeLock.
	 */
	private static PowerManager.WakeLock wake_lock = null;
	
	private Context mContext = null;
	private static String uid = null;
	
	RemoteViews remoteViews;
	/**
	 * Ends the patch-extraction animation thread; set by publishError and when progress reaches
	 * 100.
	 */
	private volatile boolean stopRequested;
	/**
	 * Updated from the active network at each download request and kept when offline;
	 * saveDownloadStatus writes it into userinfo.cfg when a wifi-only download gives up.
	 */
	private static int mNetworkType = 1;
	private static final int NETWORK_TYP_WIFI = 1;
	private static final int NETWORK_TYP_MOBILE = 2;
	/**
	 * mKeepNote keeps the progress notification after the worker ends, and mDownloadErr, set by
	 * publishError, makes the worker's finally block redraw that notification as paused; both are
	 * reset at the end of each worker run.
	 */
	private static boolean mKeepNote = false;
	private static boolean mDownloadErr = false;
	private static int notifyType = -1;
	/**
	 * True from the start of a worker until the finally block leaves downloadMap empty; it decides
	 * whether a cancel request can clear mCancel at once.
	 */
	private static boolean mDownloading = false;
	private BusyManager bm;
	/**
	 * Number of five-minute checks, 300000 ms apart, made while the game ran; the count goes back
	 * to zero whenever this package is found on top.
	 */
	private int bgCheck = 0;
	private final int bgCheckInterval = 5 * 60 * 1000;
	public DownloadComponentService(BusyManager bm, Context context) {
		super(context);
		mContext = context;
		this.bm = bm;
	}
	
	/**
	 * Reads every extra first, then either records a cancellation, starts a download worker for
	 * gameId, or starts a query thread when no gameId is given; the heavy work always runs on a
	 * new thread.
	 */
	public void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(URL);
		final String savePath = intent.getStringExtra(SAVEPATH);
		final String gameId = intent.getStringExtra(GAMEID);
		final String gameLib = intent.getStringExtra(GAMELIB);
		final String gameName = intent.getStringExtra(GAMENAME);
		boolean patch = intent.getBooleanExtra(PATCH, false);
		final String omd5 = intent.getStringExtra(OMD5);
		final String nmd5 = intent.getStringExtra(NMD5);
		final String dmd5 = intent.getStringExtra(DMD5);
		final String version = intent.getStringExtra(VERSION);
		final String level = intent.getStringExtra(LEVEL);
		String forceUpdate = intent.getStringExtra(FORCEUPDATE);
		// Only the exact string "1" counts as a forced update; null or any other value does not.
		boolean forceUp = forceUpdate != null && forceUpdate.equals("1") ? true : false;
		int flag = intent.getIntExtra(FLAG, 0);
		String notifyTitle = intent.getStringExtra(NOTIFYTITLE);
		String notifyMsg = intent.getStringExtra(NOTIFYMSG);
		boolean autodl = intent.getBooleanExtra(AUTODL, false);
		// Wifi-only applies to automatic downloads whose flag lacks F_NOWIFI_DOWNLOAD; for example
		// autodl true with flag 0 gives true, and the same with that bit set gives false.
		final boolean 
		wifi_only = autodl && !flagEnabled(flag, VersionManager.F_NOWIFI_DOWNLOAD);
		final boolean checkReq = intent.getBooleanExtra(CHECK, false);
		// While a download is running and a cancel is already latched, a later intent cannot clear
		// it; in every other case the extra overwrites the latch, and it defaults to false.
		if(!mCancel || !mDownloading){ 
			mCancel = intent.getBooleanExtra(CANCEL_DOWNLOADING, false);
		}
		boolean checkPeriod = intent.getBooleanExtra(CHECKPERIOD, false);
		boolean queryUpdate = intent.getBooleanExtra(QUERY_UPDATE, false);
        boolean startQuery = intent.getBooleanExtra(START_QUERY, false);
        boolean showDialog = intent.getBooleanExtra("showDialog", false);
		final boolean alarmCheck = intent.getBooleanExtra(ALARMCHECK, false);
		final int alarmId = intent.getIntExtra(ALARMID, 0);
		
		final int notificationDownloadType = intent.getIntExtra(NOTIFICATION_DOWNLOAD, -1);
		// notifyType changes only for requests that carry a game id. An explicit
		// NOTIFICATION_DOWNLOAD value wins; otherwise forced or automatic downloads get -1 and
		// manual ones get ongoing. For example forceUpdate "1" with no extra gives -1.
		if (gameId != null) {
			notifyType = notificationDownloadType >= 0 ? notificationDownloadType :
				(forceUp || autodl ? -1 : NOTE_DOWNLOAD_ONGOING);
		}
		
		final int downloadProgress = intent.getIntExtra(DOWNLOAD_PROGRESS, -1);
		final Intent originIntent = intent;
		// When nothing is downloading, the latch is cleared so it cannot cancel the next download;
		// otherwise the worker sees it and stops. A stop request removes the notification, while
		// any other value shows the paused state, and both broadcast progress -2.
		if (mCancel) {
			Log.d(TAG, "gameId:" + gameId + " mCancel:" + mCancel 
					+", now = "+mDownloading+", nd = "+notificationDownloadType);
			if(!mDownloading)
				mCancel = false;
			if(notificationDownloadType == NOTE_DOWNLOAD_STOP){
				mKeepNote = false;
				final NotificationManager notificationManager =
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
				publishProgress(gameId, -2, version, level, gameLib, -1, originIntent);
			}else if (notificationDownloadType >= 0) {
				showViewNotification(-1, NOTE_DOWNLOAD_PAUSE, originIntent);
				mKeepNote = true;
				publishProgress(gameId, -2, version, level, gameLib, -1, originIntent);
			}
		} else {
			// Notification mode makes the worker's finally block keep the notification instead of
			// removing it.
			if (notifyType >= 0) 
				mKeepNote = true;
			final GameUtil util = GameUtil.getIntance();
			final VersionManager vm = VersionManager.getInstance();
			Log.d(TAG, "gameId:" + gameId + " check:" + checkReq + " gameLib:" + gameLib
					 + " url:" + url + "  savePath:" + savePath + " dmd5:" + dmd5
					 + " autodl:" + autodl + " alarmId:" + alarmId + " alarmCheck:" + alarmCheck +
					 " nt:"+notifyType);
			if (gameId != null) {
				synchronized (downloadMap) {
					// A duplicate request starts nothing new. A manual or forced request refreshes
					// autodl, flag and forceUpdate on the running entry and, if manual, switches
					// to the ongoing notification, and a request that is not a check re-sends
					// progress 99 while the game is mid-patch.
					if (downloadMap.containsKey(gameId)) {
						Log.d(TAG, "already in map " + gameId);
						if(!autodl||forceUp){
	            			GameDetail d = downloadMap.get(gameId);
	            			d.autodl = autodl;
	            			d.flag = flag;
	            			d.forceUpdate = forceUpdate;
	            			if(!forceUp && !autodl){
		                    	notifyType = NOTE_DOWNLOAD_ONGOING;
		                    	mKeepNote = true;
		                    }
	            		}
						if(!checkReq){
							synchronized(patchingMap){
								if(patchingMap.contains(gameId)){
									publishProgress(gameId, DOWNLOAD_PROGRESS_NOTE_ID, version, level, gameLib, notifyType, originIntent);
								}
							}
						}
						return;
					} else if (downloadMap.size() == 0) {
						acquireWakeLock();
						startAlarm(GameConfig.ALARM_ID_CHK_DLOADCOMP);
					}
					// Registered before the worker starts, so a concurrent request for the same
					// game takes the duplicate branch above.
					GameDetail detail = new GameDetail(gameId, gameLib, gameName, url,
							savePath, null, 0, version, level, "1", forceUpdate, patch, omd5, nmd5,
							dmd5, autodl, flag, notifyTitle, notifyMsg);
					downloadMap.put(gameId, detail);
					Log.d(TAG, "put into downloadMap " + gameId);
				}
				
				ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo info = con.getActiveNetworkInfo();
	            if (info != null && info.isConnected()) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						mNetworkType = NETWORK_TYP_WIFI;

					} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
						mNetworkType = NETWORK_TYP_MOBILE;
					}
				}
	            
	            // Removes any downloadstatus entries left in userinfo.cfg by an earlier failed
	            // wifi-only download.
	            clearDownloadStatus();
	            
				new Thread(new Runnable() {
					@Override
					public void run() {
						Exception exp = null;
						try {
							bm.add(this);
							mDownloading = true;
							// The config path is derived from savePath, which must contain "jar/";
							// otherwise substring(0, -1) throws and the outer catch publishes a
							// download error. For example /d/game_res/3rd/jar/lib.jar.tmp with
							// gameLib lib gives /d/game_res/3rd/downloading/lib.cfg.
							String targetCfg = savePath.substring(0, savePath.indexOf("jar/"))
									+ "downloading/" + gameLib + ".cfg";
							if (!new File(targetCfg).exists()) {
								Log.d(TAG, "generate missing config");
								vm.generateCfgFile(targetCfg, downloadMap.get(gameId), true);
							}
							// Starts the notification at the percent carried by a resume intent,
							// or at 0.
							if (notifyType >= 0) {
								showViewNotification(downloadProgress < 0 ? 0 : downloadProgress, notifyType, originIntent);
							}
							int i;
							// A call to downloadFile that returns normally ends the loop with i
							// below the limit. An exception moves on to the next try unless the
							// download was cancelled, and a wifi-only request on mobile data sets
							// i to the limit so that the final break counts as failure.
							for (i = 0; i < DOWNLOAD_RETRY_COUNT; ++i) {
								Log.e(TAG, "try download " + gameLib + " (" + (i+1) + ")");
								try {
									if (wifi_only && dataConnection()) {
										// wifi-only download on mobile data counts as failed
										i = DOWNLOAD_RETRY_COUNT;
									} else {
										downloadFile(url, savePath, gameId, version, level, autodl,
												gameLib, patch ? nmd5 : dmd5, notifyType, originIntent);
									}
								} catch (Exception e) {
									exp = e;
									e.printStackTrace();
									// Breaking here leaves i below the limit, so control reaches
									// the cancellation check below instead of the failure throw.
									if (mCancel) {
										break;
									}
									continue;
								}
								break;
							}
							// Only when no exception was captured, as on the wifi-only path before
							// any failed try, is the network type saved; otherwise the last
							// exception is rethrown to the generic error handler.
							if (i >= DOWNLOAD_RETRY_COUNT) {
								if (exp == null) {
									exp = new Exception();
									saveDownloadStatus(mNetworkType);
								}
								throw(exp);
							}
							String packageName;
							String targetPath;
							
							// On cancellation the entry is removed early and the method returns;
							// the finally block still runs, removes the entry again and moves on
							// to pending work.
							if (mCancel) {
								synchronized (downloadMap) {
									downloadMap.remove(gameId);
									if (downloadMap.size() == 0) {
										releaseWakeLock();
									}
								}
								
								Log.d(TAG, "mCancelled  " + gameId);
								mCancel = false;
								return;
							}
							
							packageName = getPackageName();
							targetPath = savePath;
							
							publishProgress(gameId, DOWNLOAD_PROGRESS_NOTE_ID - 4, version, level, gameLib, notifyType, originIntent);
							// Whether a newer version is pending and the game is running decides,
							// here and below, whether output is staged under 3rd/ready/ and
							// whether dexopt and the extract preferences are put off.
							boolean hasNewVersion = vm.hasNewVersion();
							Log.d(TAG, "hasNewVersion:" + hasNewVersion + " gameRunning:" + vm.gameRunning(gameId));
							// verify md5
							String realDmd5 = GameUtil.getIntance().computeFileMd5(savePath);
							
							// A patch is checked only when dmd5 is given, but a full download with
							// no expected dmd5 counts as a mismatch. For example a patch with dmd5
							// null passes, while a full file with dmd5 null is deleted together
							// with its config.
							boolean md5Mismatch = patch
									? (dmd5 != null && (realDmd5 == null || !dmd5.equals(realDmd5)))
									: (dmd5 == null || realDmd5 == null || !dmd5.equals(realDmd5));
							if (md5Mismatch) {
								// remove the downloaded file
								Log.d(TAG, "downloaded file md5 mismatch: "
										+ "real=" + realDmd5 + " expected=" + dmd5);
								new File(savePath).delete();
								new File(targetCfg).delete();
								
								// Error texts are looked up by resource name in this package at
								// runtime.
								int id = getResources().getIdentifier("lebian_MD5_mismatch", "string", packageName);
								publishError(gameId, getResources().getString(id));

								return;
							}
							
							if (patch) {
								String origApk = null;
								
								// find orig apk
								List<String> searchPaths = new ArrayList<String>();
								// The internal jar folder is searched first, then the external one
								// when storage is present.
								searchPaths.add("/data/data/" + getPackageName() + "/game_res/3rd/jar/");
								if (util.hasExternalStorage()) {
									searchPaths.add(Environment.getExternalStorageDirectory().toString()
											+ "/." + getPackageName()
											+ "/game_res/3rd/jar/");
								}
								
								// Only the first candidate that exists is examined, because the
								// loop breaks after hashing it whether or not it matches.
								for (String p: searchPaths) {
									String apk = p + gameLib + ".jar";
									if (!new File(apk).exists()) {
										continue;
									}
									String md5 = util.computeFileMd5(apk);
									Log.d(TAG, "apk=" + apk + ", apkMd5=" + md5
											+ ", omd5=" + omd5 + ", nmd5=" + nmd5);
									// A match with omd5 selects the original to patch from; a
									// match with nmd5 means the target is already installed, so
									// the patch is discarded and the config is moved from
									// downloading/ to config/, unless one is already there, before
									// the method reports 100.
									if (md5 != null && md5.equals(omd5)) {
										// found orig apk
										origApk = apk;
									} else if (md5 != null && md5.equals(nmd5)) {
										// already downloaded
										Log.d(TAG, "already downloaded");
										new File(savePath).delete();
										
										String targetDir;
										targetDir = targetCfg.replace("/downloading/", "/config/");
										if (new File(targetDir).exists()) {
											new File(targetCfg).delete();
										} else {
											new File(targetDir).getParentFile().mkdirs();
											new File(targetCfg).renameTo(new File(targetDir));
										}
										final PackageInfo info = util.getPackageInfo(apk);
										if (info != null && info.versionName != null) {
											getSharedPreferences(
													"excl_lb_gameInfo",
													Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
															: Context.MODE_MULTI_PROCESS).edit()
															.putString("newvername", info.versionName)
															.commit();
										}
										
										SharedPreferences updatePreference = getSharedPreferences(
												"excl_lb_updateInfo",
												Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
														: Context.MODE_MULTI_PROCESS);
										SharedPreferences.Editor upeditor = updatePreference.edit();
										upeditor.remove("version");
										upeditor.remove("level");
										upeditor.commit();
										
										// Extract info is written only when the game is not
										// running or no new version is waiting, and only if no
										// game id is recorded yet or the recorded one is this
										// game.
										if (!vm.gameRunning(gameId) || !hasNewVersion) {
											SharedPreferences prefs = getSharedPreferences(
													"excl_lb_extractInfo",
													Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
															: Context.MODE_MULTI_PROCESS);
											Log.d(TAG, "already gameId=" + gameId + ", gid=" 
													+ prefs.getString("gid", null)
													+ ", gameLib=" + gameLib
													+ ", targetPath=" + targetPath);
											String gid = prefs.getString("gid", null);
											if (gid == null || gameId.equals(gid)) {
												SharedPreferences.Editor editor = prefs.edit();
												editor.putString("components", gameLib + ".cfg");
												editor.putString("resExtracted", targetPath.substring(0, targetPath.indexOf("3rd/")));
												editor.putString("gid", gameId);
												editor.commit();
											}
										}
										
										publishProgress(gameId, 100, version, level, gameLib, notifyType, originIntent);

										return;
									}
									break;
								}
								
								// The host application's own package file is the last fallback
								// original when its MD5 equals omd5.
								if (origApk == null) {
									String inapk = mContext.getApplicationContext().getPackageResourcePath();
									String md5 = util.computeFileMd5(inapk);
									Log.d(TAG, "inapk=" + inapk + ", apkMd5=" + md5
											+ ", omd5=" + omd5 + ", nmd5=" + nmd5);
									if (md5 != null && md5.equals(omd5)) {
										origApk = inapk;
									}
								}
								if (origApk == null) {
									Log.d(TAG, "orig file for patch " + savePath + " missing or md5 mismatch");
									int id = getResources().getIdentifier("lebian_MD5_of_original_file_mismatch", "string", packageName);
									publishError(gameId, getResources().getString(id));
									
									// remove the downloaded file
									new File(savePath).delete();
									new File(targetCfg).delete();
									return;
								}
								
								// These paths let showViewNotification size the extraction
								// animation at progress 99; it clears them after use.
								mOrigApk = origApk;
								mPatchPath = savePath;
								// The space asked of getAppRootDir is the original size plus the
								// patch size, for example 80 MB plus 10 MB, which gives 90 MB.
								long freeSpaceNeeded = new File(origApk).length() + new File(savePath).length();
								
								String targetDir = vm.getAppRootDir(freeSpaceNeeded);
								Log.d(TAG, "targetDir=" + targetDir);
								if (targetDir == null) {
									Log.d(TAG, "space not enough for generating new apk file");
									int id = getResources().getIdentifier("lebian_space_not_enough_for_generating_new_apk_file", "string", packageName);
									publishError(gameId, getResources().getString(id));
									return;
								}

								// Progress 99 switches the notification to the extraction
								// animation when the original intent says patch.
								publishProgress(gameId, DOWNLOAD_PROGRESS_NOTE_ID, version, level, gameLib, notifyType, originIntent);

								Log.d(TAG, "applying patch gameId=" + gameId);
								synchronized (patchingMap) {
									if (!patchingMap.contains(gameId)) {
										patchingMap.add(gameId);
									}
								}

								// The patched file is first built as lib_new.jar under the chosen
								// root; any stale copy is deleted beforehand.
								targetPath = targetDir + "game_res/3rd/jar/" + gameLib + "_new" + ".jar";
								File targetFile = new File(targetPath);
								targetFile.getParentFile().mkdirs();
								targetFile.delete();

								// Native patching in mode 0; a false result publishes an error and
								// leaves the downloaded patch in place.
								if (!upgradeByPatch(origApk, omd5, targetPath, nmd5, savePath, 0)) {
									Log.d(TAG, "apply patch failed");
									int id = getResources().getIdentifier("lebian_apply_patch_failed", "string", packageName);
									publishError(gameId, getResources().getString(id));
									return;
								}
								
								String md5 = util.computeFileMd5(targetPath);
								if (md5 == null || !md5.equals(nmd5)) {
									// md5 mismatch
									Log.d(TAG, "new file md5 mismatch");
									targetFile.delete();
									
									// remove the downloaded file
									new File(savePath).delete();
									new File(targetCfg).delete();
									
									int id = getResources().getIdentifier("lebian_new_file_md5_mismatch", "string", packageName);
									publishError(gameId, getResources().getString(id));
									return;
								}
							}

							String apk;
							String toTargetCfg;
							// The default config destination swaps downloading/ for config/ next
							// to the jar folder.
							toTargetCfg = targetCfg.replace("/downloading/", "/config/");
							if (patch) {
								new File(savePath).delete();
								// Strips the "_new" suffix: /r/game_res/3rd/jar/lib_new.jar
								// becomes /r/game_res/3rd/jar/lib.jar, and its config becomes
								// /r/game_res/3rd/config/lib.cfg.
								apk = targetPath.substring(0, targetPath.lastIndexOf("_"))
										+ ".jar";
								toTargetCfg = new String(targetPath.substring(0, targetPath.lastIndexOf("_"))
										+ ".cfg").replace("/jar/", "/config/");
								// While the game runs with a newer version pending, the result
								// goes to 3rd/ready/ and leaves the files under 3rd/ untouched.
								if (vm.gameRunning(gameId) && hasNewVersion) {
									apk = apk.replace("/3rd/", "/3rd/ready/");
									toTargetCfg = toTargetCfg.replace("/3rd/", "/3rd/ready/");
									new File(apk).getParentFile().mkdirs();
									new File(toTargetCfg).getParentFile().mkdirs();
								}
								
								new File(targetPath).renameTo(new File(apk));
								Log.d(TAG, "rename from " + targetPath + " to " + apk);
								targetPath = apk;
								
								// renameTo's return value is ignored; success is judged by whether
								// the destination now exists.
								if (!new File(apk).exists()) {
									Log.d(TAG, "rename from " + targetPath + " to " + apk + "failed");
									int id = getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
									publishError(gameId, getResources().getString(id));
									return;
								}
							} else {
								// A full download only drops its last extension, so lib.jar.tmp
								// becomes lib.jar.
								apk = savePath.substring(0, savePath.lastIndexOf("."));
								if (vm.gameRunning(gameId) && hasNewVersion) {
									apk = apk.replace("/3rd/", "/3rd/ready/");
									toTargetCfg = toTargetCfg.replace("/3rd/", "/3rd/ready/");
									new File(apk).getParentFile().mkdirs();
									new File(toTargetCfg).getParentFile().mkdirs();
								}
								
								Log.d(TAG, "rename jar from " + savePath + " to " + apk);
								new File(savePath).renameTo(new File(apk));
								targetPath = apk;
								
								if (!new File(apk).exists()) {
									Log.d(TAG, "rename from " + savePath + " to " + apk + " failed");
									int id = getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
									publishError(gameId, getResources().getString(id));
									return;
								}
							}

							// The first path segments are compared: if the patched file landed on
							// another root, for example /data while savePath is under external
							// storage, the downloading config's savePath is moved to the new
							// folder with the old file name before it is copied.
							if (patch && !savePath.startsWith(targetPath.substring(0, targetPath.indexOf(File.separatorChar, 1)))) {
								Log.d(TAG, "target changed");
								GameDetail tmpDetail = vm.parseLocalConfig(targetCfg);
								tmpDetail.savePath = targetPath.substring(0, targetPath.lastIndexOf(File.separatorChar))
										+ savePath.substring(savePath.lastIndexOf(File.separatorChar));
								vm.generateCfgFile(targetCfg, tmpDetail, true);
							}
							// Moves the config from downloading/ to its final place, staged under
							// ready/ when needed, and strips the extension from its savePath.
							updateCfgFile(targetCfg, toTargetCfg);
							
							Log.d(TAG, "targetPath=" + targetPath);
							
							// Installation finishes now only when nothing is running a version
							// that must be kept; otherwise these steps are left for the staged
							// copy.
							if (!vm.gameRunning(gameId) || !hasNewVersion) {
								// do dexopt
								Log.d(TAG, "dexopting...");
								if (!vm.gameRunning(gameId)) {
									util.killThirdProcesses();
								}
								
								// The dexopt output goes under this package's
								// gameplugins/<gameLib> folder, with a lib subfolder.
								final String gamePluginDataDir = "/data/data/" + getPackageName() + "/gameplugins/" + gameLib;
								final String gamePluginLibDir = gamePluginDataDir + "/lib";
								new File(gamePluginLibDir).mkdirs();
								GameSdk.getInstance().doDexOpt(targetPath, gamePluginDataDir, gamePluginLibDir);
								
								// Clears all stored crash records, since a new build is now in
								// place.
								getSharedPreferences(
										"excl_lb_crash",
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
												: Context.MODE_MULTI_PROCESS)
										.edit().clear().commit();
								
								SharedPreferences prefs = getSharedPreferences(
										"excl_lb_extractInfo",
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
												: Context.MODE_MULTI_PROCESS);
								Log.d(TAG, "gameId=" + gameId + ", gid=" 
										+ prefs.getString("gid", null)
										+ ", gameLib=" + gameLib
										+ ", targetPath=" + targetPath);
								String gid = prefs.getString("gid", null);
								if (gid == null || gameId.equals(gid)) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("components", gameLib + ".cfg");
									editor.putString("resExtracted", targetPath.substring(0, targetPath.indexOf("3rd/")));
									editor.putString("gid", gameId);
									editor.commit();
								}
							}
							
							// While the game runs, the five-minute foreground check is restarted;
							// a background state at this moment already counts as one check.
							if (vm.gameRunning(gameId)) {
								if(!vm.isTopActivity(getPackageName())){
									bgCheck++;
								}
								Log.d(TAG, "bgCheck="+bgCheck);
								mHandler.removeCallbacks(mUpdateCallBack);
								bm.addMsg(DownloadComponentService.this, MSG_CHECK_FOREGROUND);
								mHandler.postDelayed(mUpdateCallBack, bgCheckInterval);
							}
							
							// Old versions are removed from the other storage root: an install
							// under /data checks the external folder, and any other path checks
							// /data/data/<package>.
							if (!vm.gameRunning(gameId) || !hasNewVersion) {
								String jardir = Environment.getExternalStorageDirectory().toString() + "/." + getPackageName();
								String targetDir_ = "/data/data/" + getPackageName();
								String checkDir;
								if (targetPath.startsWith("/data/")) {
									checkDir = jardir + "/game_res/3rd/";
								} else {
									checkDir = targetDir_ + "/game_res/3rd/";
								}
								
								vm.removeOldVersion(checkDir, gameLib);
							}
							
							PackageInfo info = util.getPackageInfo(targetPath);
							if (info != null && info.versionName != null) {
								getSharedPreferences(
										"excl_lb_gameInfo",
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
												: Context.MODE_MULTI_PROCESS).edit()
														.putString("newvername", info.versionName).commit();
							}
							// The pending version and level are cleared once the component is in
							// place.
							SharedPreferences updatePreference = getSharedPreferences(
									"excl_lb_updateInfo",
									Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
							SharedPreferences.Editor editor = updatePreference.edit();
							editor.remove("version");
							editor.remove("level");
							editor.commit();
							
							PackageManager pm = null;
							ApplicationInfo appInfo = null;
							try {
								pm = getPackageManager();
								appInfo = pm
										.getApplicationInfo(packageName, 0);
							} catch (PackageManager.NameNotFoundException ne) {
							}
							// Copies meta data from the host package file into the new component.
							String inSource = appInfo.sourceDir;
							util.copyMetaInfo(inSource, targetPath);

							int vercode = util.getVerCodeFromApk(targetPath);
							publishProgress(gameId, 100, version, level, gameLib, notifyType, originIntent);

							NotificationManager nm =
								(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							nm.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
							Map<String, String> other = new HashMap<String, String>();
							other.put("pkg", gameLib);
							other.put("cpmeta", util.getClientChId());
							// A completion notice is posted when the flag has
							// F_UPGRADE_NOTIFICATION or notifications are on; tapping it sends the
							// ".action.fw" service intent with type 1.
							if ((flag & VersionManager.F_UPGRADE_NOTIFICATION) == VersionManager.F_UPGRADE_NOTIFICATION || notifyType >= 0) {
								Intent intent = new Intent("com.galtenor.open.action.fw");
								intent.setPackage(mContext.getPackageName());
								intent.putExtra("type", 1);
								// notification mode, wake up by notification
								
								final NotificationManager notificationManager =
									(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
								
								NotificationCompatExt.Builder notificationBuilder =
									new NotificationCompatExt.Builder(mContext);
								String appName = (String) pm.getApplicationLabel(appInfo);
								int icon = 0;
								try {
									icon = getPackageManager()
											.getApplicationInfo(packageName, 0).icon;
								} catch (Exception e) {
									
								}
								
								PendingIntent pendIntent =
									PendingIntent.getService(
											mContext, 0,
											intent, PendingIntent.FLAG_UPDATE_CURRENT);
								String title, msg;
								if (notifyTitle != null && notifyTitle.length() > 0) {
									title = notifyTitle;
								} else {
									title = appName;
								}
								if (notifyMsg != null && notifyMsg.length() > 0) {
									msg = notifyMsg;
								} else {
									int id = getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName);
									msg = getString(id);
								}
								// A built-in fallback text is used when both the intent and the
								// resources give no message.
								if (msg == null || msg.length() == 0) {
									msg = "下载完成，进入游戏";
								}
								notificationBuilder
									.setContentIntent(pendIntent)
									.setContentText(msg)
									.setContentTitle(title)
									.setSmallIcon(icon)
									.setAutoCancel(true);
								Notification notif = notificationBuilder.build();
								notif.flags |= Notification.FLAG_AUTO_CANCEL;
								// The notice is silent while the app is in the foreground;
								// otherwise it uses sound, vibration and lights.
								if (GameUtil.isForwardground(mContext)) {
									notif.defaults = 0;
								} else {
									notif.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
											| Notification.DEFAULT_LIGHTS;
								}
								notificationManager.notify(DOWNLOAD_COMPLETE_NOTE_ID, notif);
								Log.d(TAG, "dl finish notify here");
							}
							
							// Action 2 reports success, and the version code read from the new
							// file is sent as gver.
							notifyDlResult(gameId, 2, vercode, patch ? nmd5 : dmd5, autodl, other);
						} catch (Exception e) {
							// Any exception in the worker, including a retry failure rethrown
							// above, ends in one generic download error.
							int id = getResources().getIdentifier("lebian_Download_Error", "string", getPackageName());
							publishError(gameId, getResources().getString(id));
							e.printStackTrace();
						} finally {
							// Without the keep flag the progress notification is removed; with it,
							// an error redraws the notification as paused so the user can resume.
							if(!mKeepNote){
								NotificationManager notificationManager =
							    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
							}else if(mDownloadErr){
								if(notifyType >= 0){
									showViewNotification(-1, NOTE_DOWNLOAD_PAUSE, originIntent);
								}
							}
							mDownloadErr = false;
							mKeepNote = false;
							if (patch) {
								synchronized (patchingMap) {
									if (patchingMap.contains(gameId)) {
										patchingMap.remove(gameId);
									}
								}
							}
							// The last download to finish clears mDownloading and releases the
							// wake lock.
							synchronized (downloadMap) {
								downloadMap.remove(gameId);
								if (downloadMap.size() == 0) {
									mDownloading = false;
									releaseWakeLock();
								}
							}
														
							// Each finished or failed worker tries to start the next queued
							// download, or stops the alarm if none are left.
							downloadPending();
							bm.remove(this);
						}
					}
				}).start();
			} else {
				new Thread() {
					public void run() {
						bm.add(this);
						SharedPreferences prefs = getSharedPreferences("excl_lb_updateInfo", Context.MODE_PRIVATE);
						// The first run ever schedules the eight-hour new-version alarm and stores
						// the time.
						if (prefs.getLong("lastCheckTime", 0) == 0) {
							startAlarm(GameConfig.ALARM_ID_CHK_NEWVER);
							prefs.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
						}
						final boolean datalink = 
							dataConnection();
						vm.convey();
						
						// A new-version alarm refreshes the stored time; a download-check alarm
						// that fires while downloads are active stops here.
						if (alarmCheck) {
							if (alarmId == GameConfig.ALARM_ID_CHK_NEWVER) {
								prefs.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
							} else {
								synchronized (downloadMap) {
									if (downloadMap.size() > 0) {
										Log.d(TAG, "still alive");
										bm.remove(this);
										return;
									}
								}
							}
						}
						if (!checkReq) {
							long time = System.currentTimeMillis() / 1000;
							long lastTime = getLastTime();
							boolean period = false;
							
							if (lastTime == ERROR_LAST_TIME) {
								period = true;
							} else if (time >= lastTime + PERIOD){
								period = true;
								
							}
							
							if (checkPeriod) {
								if (GameJNI.checkWifiState()) {
								} else if(period){									
								}					
							}				
							
							// A query runs only when GameSdk.sdkExists passes and, for periodic
							// checks, external storage is mounted.
							if ((!checkPeriod || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
									&& GameSdk.sdkExists(mContext)) {
								// Bit 1 is always set and bit 2 is added when
								// GameJNI.checkWifiState is true. queryType stays 0 for periodic
								// checks; otherwise queryUpdate gives 1, which wins over
								// startQuery's 2.
								int flag = 1;
								if (GameJNI.checkWifiState()) {
									flag |= 2;
								}
								int queryType = 0;
								if (!checkPeriod) {
									if (queryUpdate) {
										queryType = 1;
									} else if (startQuery) {
										queryType = 2;
									}
								}
								List<GameDetail> autodl = vm.queryDlList(flag, queryType);
								// An empty or null result clears the stored queryUpdating and
								// queryUpdateResult values.
								if(autodl==null || autodl.size() == 0){
									mContext.getSharedPreferences(
                                            "excl_lb_gameInfo",
                                            Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                                                    : Context.MODE_MULTI_PROCESS).edit()
                                            .remove("queryUpdating").commit();
									mContext.getSharedPreferences(
                                            "excl_lb_gameInfo",
                                            Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                                                    : Context.MODE_MULTI_PROCESS).edit()
                                            .remove("queryUpdateResult").commit();
								}
	
								if (autodl != null) {
									for (GameDetail d: autodl) {
										if (d.savePath != null) {
											boolean inDownload = false;
											synchronized (downloadMap) {
												inDownload = downloadMap.containsKey(d.gameId);
											}
											Log.d(TAG,"inDownload:"+inDownload);
											boolean needMode = false;
											// A forced update of a game that is already
											// downloading, requested outside a periodic check with
											// the app in front, switches to the update screen.
											if(inDownload && !checkPeriod && d.forceUpdate != null && d.forceUpdate.equals("1") &&
													GameUtil.isForwardground(mContext)){
												Log.d(TAG,"force updating");
												switchToUpdate(d);
											}else if(!inDownload&&((startQuery && ((datalink && !flagEnabled(d.flag, VersionManager.F_NOWIFI_DOWNLOAD))
													||(d.forceUpdate != null && d.forceUpdate.equals("1")))) ||(queryUpdate && showDialog))) {
												boolean isDialogShow = 
														getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("gameUpdate", false);
												String activityName = GameUtil.getTopActivity(mContext);
												boolean showed =false;
												// No prompt service is started when PromptActivity
												// or NextChapter is already on top, though needMode
												// is still set.
												if(activityName.contains("PromptActivity") 
														|| activityName.contains("NextChapter")){
													showed = true;
												}
												Log.d(TAG,"showed:"+showed);
												if(GameUtil.isForwardground(mContext)&&!isDialogShow){
													needMode = true;
													if(!showed){
														boolean hasPS = mContext.getSharedPreferences(
											                    "excl_lb_gameInfo",
											                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											                            : Context.MODE_MULTI_PROCESS).getBoolean("excl_lb_hasps", true);
											            if(!hasPS){
											            	Log.d(TAG, "reload lbmain");
											            	util.killProcessBySuffix(":lbmain");
											            }
														Intent fwIntent = new Intent("com.galtenor.open.action.fw");
														fwIntent.setPackage(mContext.getPackageName());
														fwIntent.putExtra("detail", d);
														fwIntent.putExtra("dataConnection", datalink);
														mContext.startService(fwIntent);
													}
												}
											}
											boolean startDownload = getSharedPreferences(
													"excl_lb_gameInfo",
													Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
															: Context.MODE_MULTI_PROCESS).getBoolean("startDownload", false);
											Log.d(TAG, "startDownload:"+startDownload);
											// Entries that need no prompt are queued when the
											// device is not on mobile data or the flag allows
											// mobile download; a game already in downloadMap is
											// not queued.
											if(!needMode){
												if (!datalink || flagEnabled(d.flag, VersionManager.F_NOWIFI_DOWNLOAD)) {
													synchronized (pendingMap) {
														synchronized (downloadMap) {
															if(!downloadMap.containsKey(d.gameId)){
																pendingMap.put(d.gameId, d);															
															}
														}
													}
												}
											}
										}
									}
								}
							}
							
							downloadPending();
						}

						bm.remove(this);
					};
				}.start();
			}
		}
	}

	/**
	 * True if any bit of the mask is set in flag.
	 */
	private boolean flagEnabled(int flag, int bit_masks) {
		return (flag & bit_masks) != 0;
	}
	
	/**
	 * True only for a connected mobile network; Wi-Fi, no network or any exception gives false.
	 */
	private boolean dataConnection() {
		boolean datalink = false;
		
		try {
		    ConnectivityManager am =
			        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = am.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					datalink = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return datalink;
	}

	/**
	 * Values in use are -2 for cancel or pause, 0 to 90 while downloading, 95 for downloaded, 99
	 * for patching and 100 for done; 100 also swaps the stored startDownload flag for
	 * downloadFinish. The notification is not touched when nt is negative or a cancel is latched.
	 */
	private void publishProgress(String gameId, int progress, String version, String level, String pkg, int nt, Intent origIntent) {
		Log.d(TAG, "publishProgress progress:" + progress + " gameId:" + gameId
				+ " version:" + version + " level:" + level + " pkg:" + pkg + " nt:" + nt);
		if(progress == 100){
			 getSharedPreferences(
                     "excl_lb_gameInfo",
                     Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                             : Context.MODE_MULTI_PROCESS).edit()
                     .remove("startDownload").commit();
			 getSharedPreferences(
                     "excl_lb_gameInfo",
                     Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                             : Context.MODE_MULTI_PROCESS).edit()
                     .putBoolean("downloadFinish", true).commit();
		}
		Intent intent = new Intent(PROGRESS_INTENT);
		intent.setPackage(getPackageName());
		intent.putExtra(GAMEID, gameId);
		intent.putExtra(PROGRESS, progress);
		intent.putExtra(VERSION, version);
		intent.putExtra(LEVEL, level);
		intent.putExtra("pkg", pkg);
		sendBroadcast(intent);
		if(nt >= 0 && !mCancel){
			showViewNotification(progress, nt, origIntent);
		}
	}
	
	/**
	 * Sent after every buffer with the running byte count; this intent sets no target package.
	 */
	private void publishDownloaded(String gameId, int downloaded) {
		synchronized (downloadMap) {
			Intent intent = new Intent(getPackageName() + DOWNLOADED_INTENT);
			intent.putExtra(GAMEID, gameId);
			intent.putExtra(DOWNLOADED, downloaded);
			sendBroadcast(intent);
		}
	}

	/**
	 * Besides the broadcast, marks the current run as failed for the worker's finally block and
	 * stops the extraction animation.
	 */
	private void publishError(String gameId, String error) {
		synchronized (downloadMap) {
			Log.d(TAG, "publishError gameId:" + gameId + ", error=" + error);
			Intent intent = new Intent(getPackageName() + ERROR_INTENT);
			intent.putExtra(GAMEID, gameId);
			intent.putExtra(ERROR, error);
			sendBroadcast(intent);
			mDownloadErr = true;
			stopRequested = true;
		}
	}
	
	public static final int BUFFER_SIZE = 1024;

	private void downloadFile(String url, String savePath, String gameId, 
			String version, String level, boolean autoDl,
			String gameLib, String md5, int nt, Intent origIntent) throws IOException {
		mDownloadErr = false;
		final byte[] buffer = new byte[BUFFER_SIZE];
		int downloaded = 0;
		int size;
		File fullPath = new File(savePath);
		URL dest = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) dest.openConnection();
		// Sixty-second timeouts. Identity encoding keeps the response length equal to the bytes
		// written, which the resume and completion checks rely on.
		conn.setConnectTimeout(10000*6);
		conn.setReadTimeout(10000*6);
		conn.setRequestProperty("Accept-Encoding", "identity");
		// An existing file is resumed from its length with a Range request.
		if (fullPath.exists()) {
			// resuming the download
			downloaded = (int) fullPath.length();
			conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
			int retCode = conn.getResponseCode();
			// If the server does not answer 206, a fresh request without Range is made; a full
			// length equal to the file length means the file is complete, so 95 is reported and
			// the method returns. Otherwise the partial file is deleted unless the code was 502,
			// 503 or 504, and the throw sends the worker to its next try.
			if (retCode != HttpURLConnection.HTTP_PARTIAL) {
				// resume failed
				conn.disconnect();
				
				conn = (HttpURLConnection) dest.openConnection();
				conn.setConnectTimeout(10000*6);
				conn.setReadTimeout(60000);
				conn.setRequestProperty("Accept-Encoding", "identity");
				if (downloaded == conn.getContentLength()) {
					publishProgress(gameId, DOWNLOAD_PROGRESS_NOTE_ID - 4, version, level, gameLib, nt, origIntent);
					conn.disconnect();
					return;
				} else {
					if (retCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT &&
						retCode != HttpURLConnection.HTTP_UNAVAILABLE &&
						retCode != HttpURLConnection.HTTP_BAD_GATEWAY ){
						fullPath.delete();
					}
					final int id = getResources().getIdentifier("lebian_Download_Error", "string", getPackageName());
					publishError(gameId, getResources().getString(id));
					throw(new RuntimeException("Download failed, retCode=" + retCode + ", " 
							+ downloaded + ", total=" + conn.getContentLength()));
				}
			}
		} else {
			fullPath.getParentFile().mkdirs();
		}
		// bytes already downloaded plus the remaining bytes of the range request
		final int total = conn.getContentLength() + downloaded;
		final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		RandomAccessFile raf = new RandomAccessFile(fullPath, "rw");
		// Writing starts at the end of the bytes already saved, so a resumed download appends.
		raf.seek(downloaded);
		int perc, lastPerc = 0;

		// Only a download that starts from zero marks startDownload and reports action 1.
		if (downloaded == 0) {
 			getSharedPreferences(
                         "excl_lb_gameInfo",
                         Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                                 : Context.MODE_MULTI_PROCESS).edit()
                         .putBoolean("startDownload", true).commit();
			notifyDlResult(gameId, 1, 0, md5, autoDl);
		}
		while ((size = bis.read(buffer)) != -1) {
			downloaded += size;
			raf.write(buffer, 0, size);
			// Cancellation is checked after each buffer is written, so the partial file stays on
			// disk for a later resume.
			if (mCancel) {
				Log.d(TAG, "downloadFile canceled gameId " + gameId);
				break;
			}
			// Scaled to at most 90, keeping 90 to 100 for the later steps; for example 500000 of
			// 1000000 bytes gives 45.
			perc = (int) ((float) downloaded / total * 100f * 0.9f);
			if (perc != lastPerc) {
				// At most one milestone is reported per change, the highest one crossed; a jump
				// from 15 to 65 reports only 60.
				if (lastPerc < 80 && perc >= 80) {
					notifyDlResult(gameId, 3, 80, md5, autoDl);
				} else if (lastPerc < 60 && perc >= 60) {
					notifyDlResult(gameId, 3, 60, md5, autoDl);
				} else if (lastPerc < 40 && perc >= 40) {
					notifyDlResult(gameId, 3, 40, md5, autoDl);
				} else if (lastPerc < 20 && perc >= 20) {
					notifyDlResult(gameId, 3, 20, md5, autoDl);
				}		
				lastPerc = perc;
				
				publishProgress(gameId, perc, version, level, gameLib, nt, origIntent);
			}
			publishDownloaded(gameId, downloaded);
		}

		conn.disconnect();
		bis.close();
		raf.close();
	}

	/**
	 * Copies src to dest, creating dest's folder if needed, then deletes src.
	 */
	private void copyConfigFile(String src, String dest)
			throws IOException {
		Log.d(TAG, "src=" + src + ", dest=" + dest);
		File sF = new File(src);
		File dF = new File(dest);
		File dDir = dF.getParentFile();
		if (!dDir.exists()) {
			dDir.mkdirs();
		}
		copyFile(sF, dF);
		sF.delete();
	}

	/**
	 * Plain copy in 1 KB blocks; both streams are closed in the finally block.
	 */
	private static void copyFile(File source, File dest) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}
		} finally {
			input.close();
			output.close();
		}
	}
		
	private void notifyDlResult(String gameId, int action, int progress, String md5, boolean autodl) {
		notifyDlResult(gameId, action, progress, md5, autodl, null);
	}
	
	/**
	 * Reports to the statistics endpoint, a configured spare domain or the default one. Action 1
	 * is start, 2 is finish with auto, gver, pkg and cpmeta, and 3 is a progress milestone. The
	 * JSON is Base64 encoded, URL-encoded into the data parameter and sent as a POST with no body;
	 * errors are only logged, and the call blocks the calling thread.
	 */
	private void notifyDlResult(String gameId, int action, int progress, String md5, boolean autodl, Map<String, String> other) {
		try {
			final VersionManager vm = VersionManager.getInstance();
			String spareUrl = GameUtil.getSpareDomain(mContext);
			String domain;
			if(null != spareUrl && spareUrl.length() > 0){
				domain = "http://"+spareUrl+"/sdkstatistics.php";
			} else {
				domain = "http://stats.example/sdkstatistics.php";
			}
			StringBuilder getURL = new StringBuilder(domain);
			getURL.append("?action="+action);
			JSONObject obj = new JSONObject();
			obj.put("chid", GameUtil.getIntance().getApkMainCh());
			obj.put("md5", md5);
			String uid = vm.getUserId();
			if (uid != null) {
				obj.put("uid", uid);
			}
			if(action == 2){
				obj.put("auto", autodl);
				obj.put("gver", progress);
				if (other != null) {
					obj.put("pkg", other.get("pkg"));
					obj.put("cpmeta", other.get("cpmeta"));
				}
			}
			if(action == 3){
				obj.put("progress", progress);
			}
			String data = Base64.encodeToString(obj.toString().getBytes(), Base64.DEFAULT);
			getURL.append("&data="+URLEncoder.encode(data, "UTF-8"));
			HttpPost request = new HttpPost(getURL.toString());
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.d(TAG,"notifyDlResult result:"+strResult+", response = "+httpResponse);
			} else {
				Log.d(TAG, "notifyDlResult error getStatusCode:"+httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			Log.d(TAG, "notifyDlResult HttpPost Exception:");
			e.printStackTrace();
		}
	}
	
	/**
	 * The source config is deleted only if the destination exists after generateCfgFile. The
	 * savePath loses its last extension, for example lib.jar.tmp becomes lib.jar, and is staged
	 * under ready/ when the game runs with a newer version pending; errors are logged and ignored.
	 */
	void updateCfgFile(String srcFile, String dstFile) {
		try {
			VersionManager vm = VersionManager.getInstance();
			File f = new File(dstFile);
			if (!f.exists()) {
				f.getParentFile().mkdirs();
			} else {
				f.delete();
			}
			GameDetail gDetail = vm.parseLocalConfig(srcFile);
			String savePath = gDetail.savePath;
			gDetail.savePath = savePath.substring(0, savePath.lastIndexOf('.'));
			if (vm.gameRunning(gDetail.gameId) && vm.hasNewVersion()) {
				gDetail.savePath = gDetail.savePath.replace("/3rd/", "/3rd/ready/"); 
			}
			Log.d(TAG, "updateCfgFile dstFile = "+dstFile+",savePath = "+gDetail.savePath);
			vm.generateCfgFile(dstFile, gDetail, false);
			if(f.exists()){
				new File(srcFile).delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "writeToFile Exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Entries on mobile data without mobile permission, entries whose size exceeds the free space,
	 * and entries already downloading are pruned. The first survivor in HashMap order is started
	 * and removed from the queue, and the others stay queued for the next call; with no survivor
	 * the 20-second alarm is cancelled.
	 */
	private void downloadPending() {
		Log.d(TAG, "pendingMap.size=" + pendingMap.size());
		synchronized (pendingMap) {
			final VersionManager vm = VersionManager.getInstance();
			final boolean datalink = dataConnection();
			GameDetail best = null;
			Iterator<Map.Entry<String, GameDetail>> it = pendingMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, GameDetail> e = it.next();
				GameDetail value = e.getValue();
				if (datalink && !flagEnabled(value.flag, VersionManager.F_NOWIFI_DOWNLOAD)) {
					it.remove();
				} else {
					File parent = new File(value.savePath).getParentFile();
					parent.mkdirs();
					if (GameUtil.getFreeSpace(parent) < value.size) {
						Log.d(TAG, "left=" + GameUtil.getFreeSpace(parent)
								+ ", value.size=" + value.size);
						it.remove();
					} else {
						synchronized (downloadMap) {
							if (downloadMap.containsKey(value.gameId)) {
								it.remove();
							} else {
								if (best == null) {
									best = value;
								}
							}
						}
					}
				}
			}
			
			if (best != null) {
				// Creates the downloading config before the request is sent, since the worker only
				// creates it when it is missing.
				String targetCfg = best.savePath.substring(0, best.savePath.indexOf("jar/")) 
				+ "downloading/" + best.gameLib + ".cfg";
				if (!new File(targetCfg).exists()) {
					vm.generateCfgFile(targetCfg, best);
				}
				
				Intent intent = new Intent(ACTION_DLOADCOMP);
				intent.setPackage(getPackageName());
				intent.putExtra(GAMEID, best.gameId);
				intent.putExtra(VERSION, best.version);
				intent.putExtra(LEVEL, best.level);
				intent.putExtra(FORCEUPDATE, best.forceUpdate);
				intent.putExtra(GAMENAME, best.gameName);
				intent.putExtra(GAMELIB, best.gameLib);
				
				intent.putExtra(URL, best.url);
				intent.putExtra(SAVEPATH, best.savePath);
				intent.putExtra(PATCH, best.patch);
				intent.putExtra(OMD5, best.omd5);
				intent.putExtra(NMD5, best.nmd5);
				intent.putExtra(DMD5, best.dmd5);
				intent.putExtra(AUTODL, best.autodl);
				intent.putExtra(FLAG, best.flag);
				if (best.notifyTitle != null) {
					intent.putExtra(NOTIFYTITLE, best.notifyTitle);
				}
				if (best.notifyMsg != null) {
					intent.putExtra(NOTIFYMSG, best.notifyMsg);
				}
				Log.d(TAG, "start an autodownload "
						+ best.gameId + ", dmd5=" + best.dmd5);
				startService(intent);
				
				pendingMap.remove(best.gameId);
			} else {
				cancelAlarm(GameConfig.ALARM_ID_CHK_DLOADCOMP);
			}
		}
	}
	
	/**
	 * Any lock held earlier is released first, so repeated calls never stack wake locks.
	 */
	private void acquireWakeLock() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		
		if (wake_lock != null) {
			wake_lock.release();
			wake_lock = null;
		}

		wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wake_lock.acquire();
	
	}
	
	/**
	 * Releases only a lock that is still held; otherwise the reference is kept.
	 */
	private void releaseWakeLock() {
		if (wake_lock != null && wake_lock.isHeld()) {
			wake_lock.release();
			wake_lock = null;
		}
	}

	
	/**
	 * Returns the text after the last slash, or the whole string when there is none; for example
	 * "a/b/c.jar" gives "c.jar".
	 */
	private String getApkName(String url) {
		String name = url.substring(url.lastIndexOf("/") + 1);
		return name;

	}
	
	/**
	 * 获取下载器的存储路径
	 * @return
	 */
	private String getDownLoadApkPath() {
		// The external folder is used when it has more than 20 MB free (the shift by 20 converts
		// bytes to MB, so 25 MB passes); otherwise the internal folder is used.
		String saveApkPath = null;
		String sdPath = GameJNI.getExternalStorageDirectory();
		long sdSize = GameUtil.getFreeSpace(sdPath);

		if ((sdSize >> 20) > 20) {
			StringBuffer sbSDPath = new StringBuffer(sdPath);
			sbSDPath.append(File.separator).append(".").append(getPackageName())
					.append(File.separator).append("apk");
			saveApkPath = sbSDPath.toString();
		} else {
			StringBuffer sbSDPath = new StringBuffer("/data/data/");
			sbSDPath.append(getPackageName()).append(File.separator)
					.append("apk");
			saveApkPath = sbSDPath.toString();
		}
		return saveApkPath;
	}
	
	
	/**
	 * Stores the time in the same units that getLastTime's callers compare it in, seconds since
	 * the epoch.
	 */
	private void setLastTime(long lastTime) {
		getSharedPreferences(LAST_TIME_PREFERENCE, Context.MODE_PRIVATE).edit()
		.putLong(LAST_TIME_KEY, lastTime).commit();
	}
	
	private long getLastTime() {
		SharedPreferences preferences = getSharedPreferences(LAST_TIME_PREFERENCE, Context.MODE_PRIVATE);
		return preferences.getLong(LAST_TIME_KEY, ERROR_LAST_TIME);
	}
	
	/**
	 * Native patch step from the applypatch library, which is loaded when the class is
	 * initialized; a false result means the new file was not produced.
	 */
	public native boolean upgradeByPatch(String oldApk, String omd5, String newApk, String nmd5, String patchPath, int mode);
	
	static {
		System.loadLibrary("applypatch");
	}

	/**
	 * Reads userinfo.cfg and inserts an info element with the network type before the last closing
	 * userinfo tag, or appends it when that tag is missing or at position 0. The result goes to a
	 * .tmp file that is renamed over the original, and every exception is swallowed.
	 */
	void saveDownloadStatus(int downloadNetwork){
		String strDir = getAppRootDir();
		strDir += "game_res/" + "userinfo.cfg";
		File fileSource = new File(strDir);
		Log.d(TAG, "saveDownloadStatus status = "+downloadNetwork);
		try {
	        String userGuideStatusPath = strDir.replace(".cfg", ".tmp");
	        File f= new File(userGuideStatusPath);
	        final StringBuilder sb = new StringBuilder();
	        if (f.exists()) {
	        	f.delete();
	        	f.createNewFile();
	        } else {
	        	f.createNewFile();
	        }
	        if (fileSource.exists()) {
	        	InputStream is = null;
	        	try {
	        		is = new FileInputStream(fileSource);
	        		byte[] buf = new byte[1024];
	        		int bytesRead;
	        		while ((bytesRead = is.read(buf)) > 0) {
	        			String readStr = new String(buf, 0, bytesRead, "UTF-8");
	        			sb.append(readStr);
	        		}
	        	}finally{
	        		is.close();
	        	}
	        	int index = sb.toString().lastIndexOf("</userinfo>");
	        	if (index > 0) {
	        		sb.insert(index, "<info downloadstatus=\"" + downloadNetwork+"\"/>\n");
	        	} else {
	        		sb.append("<info downloadstatus=\"" + downloadNetwork + "\"/>\n");
	        	}
	        
	        } else {
	        	sb.append("<info downloadstatus=\"" + downloadNetwork+"\"/>\n");	        	
	        }
	        OutputStream os=null;
	        
	        try {
	        	os = new FileOutputStream(f);
	        	// Opening the FileOutputStream truncates the temp file, then the RandomAccessFile
	        	// writes the whole content from offset 0.
	        	RandomAccessFile out = new RandomAccessFile(f,"rw");
	        	out.write(sb.toString().getBytes());
	        	out.close(); 
	        }finally{
	        	os.close();
	        }
	        
	        
	        f.renameTo(fileSource);

		} catch (Exception e) {}
	}
	
	/**
	 * Removes every downloadstatus info element, up to its closing bracket plus the character
	 * after it (the newline that saveDownloadStatus writes). The search resumes at the same index,
	 * so adjacent entries are all removed.
	 */
	void clearDownloadStatus(){
		String strDir = getAppRootDir();
		strDir += "game_res/" + "userinfo.cfg";
		File fileSource = new File(strDir);
		Log.d(TAG, "clearDownloadStatus");
		try {
			if (fileSource.exists()) {
				
				String userGuideStatusPath = strDir.replace(".cfg", ".tmp");
				File f = new File(userGuideStatusPath);
				final StringBuilder sb = new StringBuilder();
				
				if (f.exists()) {
					f.delete();
					f.createNewFile();
				} else {
					f.createNewFile();
				}
				
				InputStream is = null;
				try {
					is = new FileInputStream(fileSource);
					byte[] buf = new byte[1024];
					int bytesRead;
					while ((bytesRead = is.read(buf)) > 0) {
						String readStr = new String(buf, 0, bytesRead, "UTF-8");
						sb.append(readStr);
					}
				} finally {
					is.close();
				}
				
				int index = sb.indexOf("<info downloadstatus=");
				int index1;
				while(index>=0){
					index1 = sb.indexOf(">", index+1);
					sb.delete(index, index1 + 2);
					index = sb.indexOf("<info downloadstatus=", index);
				}
				OutputStream os = null;
				
				try {
					os = new FileOutputStream(f);
					RandomAccessFile out = new RandomAccessFile(f, "rw");
					out.write(sb.toString().getBytes());
					out.close();
				} finally {
					os.close();
				}
				
				f.renameTo(fileSource);
			
			} 

		} catch (Exception e) {}
	
	}

	/**
	 * Chooses external storage when it is mounted and has at least 10 MB free, and falls back to
	 * internal only if that has more than 20 MB. For example 5 MB external and 50 MB internal
	 * gives /data/data/<package>/, while 5 MB and 15 MB stays external.
	 */
	String getAppRootDir(){
		String strDir = null;
		String packageName = getPackageName(); 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strDir = Environment.getExternalStorageDirectory().toString() + "/." +packageName + "/";
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			long lavailable = availCount * blockSize;
			if( lavailable < 10*1024*1024 ){
				File root = Environment.getDataDirectory();
				StatFs sf1 = new StatFs(root.getPath());
				long blockSize1 = sf1.getBlockSize();
				long availCount1 = sf1.getAvailableBlocks();
				long lavailable1 = availCount1 * blockSize1;
				if( lavailable1 > 20*1024*1024 )
					strDir = "/data/data/" + packageName + "/";
			}	
	    } else {
	    	strDir = "/data/data/" + packageName + "/";
	    }
		return strDir;
	}
	
	/**
	 * FLAG_CANCEL_CURRENT plus cancel make each call replace the earlier schedule for the same
	 * request code instead of adding one; the first tick comes one interval from now.
	 */
	private void startAlarm(int requestCode) {
		Log.d(TAG, "startAlarm " + requestCode);
		long interval = getInterval(requestCode);
		Intent intent = new Intent(ACTION_DLOADCOMP);
		intent.setPackage(getPackageName());
		intent.putExtra(ALARMCHECK, true);
		intent.putExtra(ALARMID, requestCode);
		PendingIntent pendIntent = PendingIntent.getService(mContext, requestCode,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendIntent);
		am.setRepeating(AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + interval,
				interval, pendIntent);
	}

	/**
	 * 20 seconds for the download check, eight hours for the new-version check, and ten minutes
	 * for any other code.
	 */
	private long getInterval(int requestCode) {
		long interval = 10 * 60 * 1000;
		if(requestCode == GameConfig.ALARM_ID_CHK_DLOADCOMP){
			interval = 20 * 1000;
		}else if (requestCode == GameConfig.ALARM_ID_CHK_NEWVER) {
			interval = 8 * 60 * 60 * 1000;
		}
		return interval;
	}
	
	/**
	 * Alarm intents match by action, package and request code; extras are not compared, so leaving
	 * out ALARMID still finds the alarm set by startAlarm.
	 */
	private void cancelAlarm(int requestCode) {
		Log.d(TAG, "cancelAlarm " + requestCode);
		Intent intent = new Intent(ACTION_DLOADCOMP);
		intent.setPackage(getPackageName());
		intent.putExtra(ALARMCHECK, true);
		PendingIntent pendIntent = PendingIntent.getService(mContext, requestCode,
				intent, 0);
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendIntent);
	}
	
	Thread mThread;
	private int iCount = 0;
	private String mOrigApk = null;
	private String mPatchPath = null;
	/**
	 * Set to 100 on completion so the animation thread cancels the notification after its next
	 * redraw.
	 */
	private int mProgress = 0;
	/**
	 * Builds the custom view once and then updates it. The stop button re-sends the original
	 * intent as a stop request, and the toggle button re-sends it as pause or resume with the
	 * current percent, so the same download request restarts later.
	 */
	private void showViewNotification(int progress, int nt, Intent originIntent){
		String packageName = mContext.getPackageName();
		int id;
		if(remoteViews == null){
			id = mContext.getResources().getIdentifier("lebian_dl_notification", "layout", packageName);
			// Without the custom layout, mid-range updates are skipped, while 0, 100 and negative
			// values still build a plain notification.
			if(id == 0 && (progress > 0 && progress < 100)){
				return;
			}
			if(id > 0){
				remoteViews = new RemoteViews(packageName,id);
				Intent intent = new Intent(originIntent);
				intent.putExtra(CANCEL_DOWNLOADING, true);
				intent.putExtra(NOTIFICATION_DOWNLOAD, NOTE_DOWNLOAD_STOP);
				PendingIntent pend= PendingIntent.getService(mContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				id = mContext.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
				if(id > 0)
					remoteViews.setOnClickPendingIntent(id, pend);
			}
		}
		Intent intent = new Intent(originIntent);
		// When the paused state is shown, the toggle resumes, with cancel false and ongoing;
		// otherwise it pauses, with cancel true and paused.
		intent.putExtra(CANCEL_DOWNLOADING, nt != NOTE_DOWNLOAD_PAUSE);
		intent.putExtra(NOTIFICATION_DOWNLOAD, nt == NOTE_DOWNLOAD_PAUSE ?
							NOTE_DOWNLOAD_ONGOING : NOTE_DOWNLOAD_PAUSE);
		if(progress >= 0){
			intent.putExtra(DOWNLOAD_PROGRESS, progress);
		}
		PendingIntent pend= PendingIntent.getService(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		id = mContext.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
		if(id > 0 && remoteViews != null)
			remoteViews.setOnClickPendingIntent(id, pend);
		
		
		String appName = "";
		PackageManager pm = null;
		ApplicationInfo appInfo = null;
		int iconId = 0;
		try {
			pm = mContext.getPackageManager();
			appInfo = pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException ne) {
		}
		appName = (String) pm.getApplicationLabel(appInfo);
		try {
			iconId = appInfo.icon;
		} catch (Exception e) {
			
		}
		
		String notifyTitle = null, notifyMsg = null;
		if (originIntent != null) 
			notifyTitle = originIntent.getStringExtra(NOTIFYTITLE);
		
		if (originIntent != null) 
			notifyMsg = originIntent.getStringExtra(NOTIFYMSG);
		
		NotificationManager notificationManager =
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);		
		NotificationCompatExt.Builder notificationBuilder =
				new NotificationCompatExt.Builder(mContext);
		String msg = null, title = null;
		if (notifyMsg != null && notifyMsg.length() > 0) {
			msg = notifyMsg;
		} else {
			int msgId = mContext.getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName);
			msg = mContext.getString(msgId);
		}
		if (notifyTitle != null && notifyTitle.length() > 0 ) {
			title = notifyTitle;
		} else {
			title = appName;
		}
		notificationBuilder
		.setContentText(msg)
		.setContentTitle(title)
		.setSmallIcon(iconId)
		.setAutoCancel(true);
		// The notification object is built once and rebuilt only at 100, so later updates reuse it
		// and only change its view.
		if(mNotify == null || progress == 100){
			mNotify = notificationBuilder.build();
			
		}
		if(remoteViews != null && progress != 100){
			id = mContext.getResources().getIdentifier("lebian_note_image", "id", packageName);
			if(id > 0){
				remoteViews.setImageViewResource(id, iconId);
			}
			
			id = mContext.getResources().getIdentifier("lebian_note_download_pb", "id", packageName);
			// Paused or negative updates leave the bar and percent text at their last values.
			if(id > 0 && nt != NOTE_DOWNLOAD_PAUSE && progress>=0)
				remoteViews.setProgressBar(id, 100, progress, false);
			
			id = mContext.getResources().getIdentifier("lebian_note_down_tv", "id", packageName);
			if(id > 0  && nt != NOTE_DOWNLOAD_PAUSE && progress>=0){
				remoteViews.setTextViewText(id, progress+"%");
			}
			
			id = mContext.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
			int stopResId;
			if(id > 0){
				stopResId = mContext.getResources().getIdentifier("lebian_download_cancel", "drawable", packageName);
				remoteViews.setImageViewResource(id, stopResId);
			}
			
			int resId = mContext.getResources().getIdentifier(nt == NOTE_DOWNLOAD_PAUSE ?
					"lebian_download_resume" : "lebian_download_pause", "drawable", packageName);
			id = mContext.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
			if(id > 0  &&  resId > 0)
				remoteViews.setImageViewResource(id, resId);
			
			final boolean patch = intent.getBooleanExtra(PATCH, false);
			// At 99 for a patch, each animation step takes ((origMb + patchMb) / 50 + 1) * 200 ms;
			// for example 80 + 10 = 90 MB gives (1 + 1) * 200 = 400 ms, about 40 s for 100 steps.
			// The stop and toggle buttons are hidden and the bar restarts from 0.
			if (progress == 99 && patch) {
				Log.d(TAG, "mOrigApk:" + mOrigApk + " mPatchPath:" + mPatchPath);
				int origMb = 0;
				int patchMb = 0;
				if (mOrigApk != null) {
					origMb = ((int) new File(mOrigApk).length()) / (1024 * 1024);
				}
				if (mPatchPath != null) {
					patchMb = ((int) new File(mPatchPath).length()) / (1024 * 1024);
				}
				final int speed =((origMb + patchMb) / 50 + 1) * 200;
				Log.d(TAG, "speed:" + speed);

				mOrigApk = null;
				mPatchPath = null;
				
				id = mContext.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
				remoteViews.setInt(id, "setVisibility", View.INVISIBLE);
				
				id = mContext.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
				remoteViews.setInt(id, "setVisibility", View.INVISIBLE);
				
				int stringId = getResources().getIdentifier("lebian_dl_status_extract", "string", packageName);
				String strStatus = getResources().getString(stringId);
				id = mContext.getResources().getIdentifier("lebian_note_down_tv", "id", packageName);
				if(id > 0  && nt != NOTE_DOWNLOAD_PAUSE)
					remoteViews.setTextViewText(id, strStatus);
				
				id = mContext.getResources().getIdentifier("lebian_note_download_pb", "id", packageName);
				if(id > 0 && nt != NOTE_DOWNLOAD_PAUSE)
					remoteViews.setProgressBar(id, 100, 0, false);
				
				// Advances the bar one step per interval up to 100 and then keeps waiting until
				// stopRequested is set by an error or by completion.
				mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						stopRequested = false;
						iCount = 0;
						while (!stopRequested) {
							try {
								++iCount;
								Thread.sleep(speed);
								
								if (iCount <= 100) {
									int id = mContext.getResources().getIdentifier("lebian_note_download_pb", "id", packageName);
									if(id > 0){
										remoteViews.setProgressBar(id, 100, iCount, false);
										mNotify.contentView = remoteViews;
										notificationManager.notify(DOWNLOAD_PROGRESS_NOTE_ID,mNotify);
										if (mProgress == 100) {
											mProgress = 0;
											notificationManager.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
										}
									}
								}
							} catch (InterruptedException e) {
							    Thread.currentThread().interrupt();
							}
						}
					}
				});
				mThread.start();
			}
			mNotify.contentView = remoteViews;
		}
		// At completion the animation thread is stopped and interrupted and the progress
		// notification is removed; the worker posts the separate completion notice.
		if(progress == 100){
			mProgress = 100;
			stopRequested = true;
			Thread t = mThread;
			mThread = null;
			if (t != null)
				t.interrupt();
			mNotify.flags |= Notification.FLAG_AUTO_CANCEL;
			int flag = 0;
			if (originIntent != null) {
				flag = originIntent.getIntExtra(FLAG, 0);
			}
			if ((flag & VersionManager.F_UPGRADE_NOTIFICATION) != VersionManager.F_UPGRADE_NOTIFICATION) {
				if (GameUtil.isForwardground(mContext)) {
					mNotify.defaults = 0;
				} else {
					mNotify.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
							| Notification.DEFAULT_LIGHTS;
				}
			}
			notificationManager.cancel(DOWNLOAD_PROGRESS_NOTE_ID);
		}else {
			// Any other update is posted as ongoing, not clearable by the user, and silent.
			mNotify.flags |= Notification.FLAG_NO_CLEAR;
			mNotify.defaults = 0;
			notificationManager.notify(DOWNLOAD_PROGRESS_NOTE_ID, mNotify);
		}
	}
	Notification mNotify;
	/**
	 * Kills the game processes, clears runningGameId, marks selfKill, then relaunches this
	 * package's launcher activity on a cleared task with the quit extra.
	 */
	public void quitGame() {
		Log.d(TAG,"quit enter");
		GameUtil.getIntance().killGameProcesses(mContext);
		getSharedPreferences(
                "excl_lb_gameInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS).edit()
                .remove("runningGameId").commit();
		getSharedPreferences(
                "excl_lb_gameInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("selfKill", true).commit();
		Intent i = mContext.getPackageManager()
    			.getLaunchIntentForPackage(mContext.getPackageName());
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	i.putExtra("quit", true);
    	mContext.startActivity(i);
	}

	/**
	 * Runs on its own thread: kills processes through GameUtil, opens NextChapter with
	 * gameRunning, waits 800 ms, then broadcasts the package name plus
	 * ".action.NextChapter.Download" with the detail and dlType update.
	 */
	private void switchToUpdate(final GameDetail d){
		new Thread(){
			public void run(){
				GameUtil.getIntance().killThirdProcesses();
				Intent intentMain= new Intent(mContext, NextChapter.class);
				intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentMain.putExtra("gameRunning", true);
				startActivity(intentMain);
				try {
					Thread.sleep(800);
				}catch (Exception e) {
				}
				String action = getPackageName()+".action.NextChapter.Download";
				Intent bri = new Intent(action);
				bri.putExtra("detail", d);
				bri.putExtra("dlType", "update");
				sendBroadcast(bri);
			};
		}.start();
	
	}
	
	/**
	 * MSG_CHECK_FOREGROUND needs no handling; the handler mainly times mUpdateCallBack and uses
	 * the Looper of the thread that builds this object.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_CHECK_FOREGROUND:
				break;
			}
		}
	};
	
	/**
	 * Every run adds one and resets to 0 when this package is on top. Reaching 3 while not on top
	 * quits the game: if the worker left the count at 1, the next two runs, about ten minutes
	 * later, give 3. Otherwise the check runs again in five minutes.
	 */
	private final Runnable mUpdateCallBack = new Runnable() {
		@Override
		public void run() {
			bgCheck++;
			mHandler.removeCallbacks(mUpdateCallBack);
			Log.d(TAG, "mUpdateCallBack enter, bgCheck="+bgCheck);
			if(bgCheck>=3 && !VersionManager.getInstance().isTopActivity(getPackageName())){
				Log.d(TAG, "mUpdateCallBack is not topActivity");
				getSharedPreferences(
                        "excl_lb_gameInfo",
                        Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS).edit()
                        .remove("runningGameId").commit();
				bgCheck = 0;
				quitGame();
				VersionManager.getInstance().convey();		
				bm.removeMsg(DownloadComponentService.this, MSG_CHECK_FOREGROUND);
			}else{
				if(VersionManager.getInstance().isTopActivity(getPackageName())){
					bgCheck = 0;
				}
				mHandler.postDelayed(mUpdateCallBack, bgCheckInterval);
			}
		}
	};
}
