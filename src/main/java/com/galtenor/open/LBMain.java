/*
 * Drives the launcher screen of a host Activity that is passed in through setActivity, with
 * lifecycle methods named after Activity callbacks and private wrappers that hand Activity calls
 * to that host. onCreate sorts a launch into pass-through cases or a full setup that cleans stale
 * extraction, channel and update state kept in excl_lb_* preferences. onResume then runs a worker
 * thread that waits for conveying, relocates the extracted package, checks for an update, and
 * either downloads it, starts the game through GameSdk, or opens the main activity. Receivers and
 * workers report back through the shared Handler, whose messages handleMessage turns into dialogs
 * and progress. setActivity and setHandler must run before anything else.
 */
package com.galtenor.open;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.platform.CustomDialog;
import com.galtenor.open.platform.NextChapter;
import com.brasalia.mjq.lib.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Only the started and mStateSaved flags travel through a Parcel; when an instance is rebuilt from
 * one, every other field starts again at its declared default, so dialogs, receivers and the host
 * reference must be supplied again.
 */
public class LBMain implements Parcelable {
    /**
     * Every private wrapper near the end of the class (getResources, getPackageName, finish,
     * startActivity and the rest) calls through this reference, so it must be set before onCreate
     * or any other method runs, or those calls throw NullPointerException.
     */
    public void setActivity(Activity kxqp) {
        this.kxqp = kxqp;
    }

    /**
     * The same handler is given to the GameUtil singleton, so messages and runnables from its code
     * and from this class land on one queue. onSaveInstanceState, onResume, onPause and the
     * receivers post to it without a null check, so it must be set before they run.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        GameUtil.getIntance().setHandler(handler);
    }

    /**
     * Compile-time constant; nothing in this class reads it.
     */
    private final static boolean DEBUG = false;
    private static final String ACTION_APP_STATE = "com.galtenor.open.action.appstate";
    /**
     * Static so that a connection made by bindBG outlives this instance within the process; bindBG
     * binds only while it is null, and unbindBG resets it so that a later bind request creates a
     * fresh connection.
     */
    private static ServiceConnection mDownloadSrvConn = null;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbindBG; unbindBG unbinds only while
     * it is non-null, so an unbind request that arrives before the service connects does nothing.
     */
    private static IDownloadComponent ids = null;
    /**
     * Public lock object that this class does not synchronize on itself; the worker threads here
     * lock GameUtil.extractSync and GameUtil.overlaySync instead.
     */
    public final static Object querySync = new Object();
    /**
     * Static so that repeated onResume runs in one process reuse the same watchers; onResume
     * creates them lazily and restarts them each time with stopWatching followed by startWatching.
     */
    static FileListener fileListener1 = null;
    static FileListener fileListener2 = null;
    /**
     * The host Activity; see setActivity for the order in which it must be set.
     */
    private Activity kxqp = null;
    private ProgressDialog progressDlg = null;
    /**
     * Kept so that showNoNetworkDialog can cancel the previous warning before building a new one,
     * which stops warnings from stacking on screen.
     */
    private AlertDialog networkWarning = null;
    private final String TAG = "KXQP";
    /**
     * Rebuilds an instance through the protected Parcel constructor, which restores only the two
     * flags written by writeToParcel.
     */
    public static final Creator<LBMain> CREATOR = new Creator<LBMain>() {

        @Override
        public LBMain createFromParcel(Parcel source) {
            return new LBMain(source);
        }

        @Override
        public LBMain[] newArray(int size) {
            return new LBMain[size];
        }
    };

    /**
     * Holds either the offer cached in excl_lb_updateInfo (see getUpdateInfo) or the first usable
     * apk entry returned by the update query; onResume's worker replaces it and then decides from
     * it whether to download or to launch.
     */
    private OTAUpdateInfo updateInfo;
    /**
     * Records whether the offer shown by showDownLoadDialog was forced; the download receiver
     * reads it to decide whether an error, or a cancelled retry, finishes the host.
     */
    private boolean isNeedUpdate = false;
    /**
     * Progress dialog created by downLoadNewApk; MSG_UPDATE_PROGRESS updates it only while it is
     * showing, and the finished broadcast hides it.
     */
    private ProgressDialog downloadProgress = null;
    private Dialog downloadDialog = null;
    /**
     * Built once by showExitDialog; its negative button resets it to null so that the next request
     * builds a new dialog.
     */
    private Dialog exitDialog = null;

    private Dialog downLoadResDialog = null;
    /**
     * One Toast reused by showTips, so a new tip replaces the text of the one already on screen.
     */
    private Toast toast = null;
    /**
     * Both not-enough-space dialogs are created on first use and then reused, so the message text
     * fixed on the first call stays for later calls.
     */
    private Dialog notEnoughSpaceDialog = null;
    private Dialog notEnoughSpaceErrorDialog = null;
    private Dialog errorQuitDialog = null;
    /**
     * Set on the first normal onResume before its worker thread starts; later resumes skip the
     * launch path and take the finishing branches instead.
     */
    private boolean started = false;
    /**
     * Set by onSaveInstanceState and carried through the Parcel; together with mStatePaused it
     * makes a later resume finish the host after 200 ms.
     */
    private boolean mStateSaved = false;
    /**
     * Set by mPauseCallback, which runs 100 ms after onSaveInstanceState or 3 s after a normal
     * onPause.
     */
    private boolean mStatePaused = false;
    private Handler handler = null;
    /**
     * Overwritten by startMainActivity(null) with the action of the host's launching intent, which
     * is then copied onto the intent that starts the main activity.
     */
    public String action = "";
    /**
     * The same character getUpdateInfo uses as a literal to end each key=value field.
     */
    private final String INFO_SEPERATOR = ";";

    /**
     * Three launch cases end setup early: a return carrying wx_token and wx_callback extras, a run
     * inside GameSdk's VM, and a restart flagged thirdcrashed. The flags set here (backFromWx,
     * runOnVm, thirdCrashed) are read again by onResume, onPause, onSaveInstanceState and
     * onDestroy, so they must be settled before those run. Only the final branch registers
     * receivers, initialises gameSdk and clears stale state, which is why clear and notifyState
     * depend on that branch having run.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        GameUtil util = GameUtil.getIntance();
        Log.d(TAG, "onCreate starts here savedInstanceState=" + savedInstanceState + ", kxqp=" + kxqp);
        // startedByWx looks only at the launching intent's extras, so any intent carrying both wx
        // keys takes this branch and skips all setup below.
        backFromWx = startedByWx();
        if (backFromWx) {
            Log.d(TAG, "back from wx");
        } else {
            // When the VM check is true, none of the setup below runs, so gameSdk stays null and
            // the receivers stay unregistered for this instance.
            runOnVm = GameSdk.isRunningOnVm(kxqp);
            if (runOnVm) {
                Log.d(TAG, "runOnVm=" + runOnVm);
            } else {
                // Defaults to false when the extra is absent; a true value skips setup, and
                // onResume then starts the main activity on every resume.
                thirdCrashed = getIntent().getBooleanExtra("thirdcrashed", false);
                if (thirdCrashed) {
                    Log.d(TAG, "app crashed, restart old");
                } else {
                    ApplicationInfo applicationInfo = getApplicationInfo();
                    String apk = applicationInfo.sourceDir;

                    // These stores are shared with other processes of the app, such as the
                    // :download process checked in onResume; MODE_MULTI_PROCESS makes reads pick
                    // up their writes on API 11 and later, and below 11 that flag does not exist,
                    // so MODE_PRIVATE is used.
                    SharedPreferences sharedPreferences = getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    SharedPreferences gisp = getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    String pkgName = getPackageName();
                    // Probes the classpath for PlatformService and records the answer as
                    // excl_lb_hasps, so other readers of the game-info store can tell whether that
                    // class is packaged without probing again.
                    try {
                        Class.forName("com.galtenor.kxqp.platform.PlatformService");
                        gisp.edit().putBoolean("excl_lb_hasps", true).commit();
                    } catch(Exception e) {
                        Log.d(TAG, "no PS");
                        gisp.edit().putBoolean("excl_lb_hasps", false).commit();
                    }
                    // sdkInit runs before notifyState below, because notifyState calls straight
                    // into gameSdk; in the pass-through branches gameSdk is never set.
                    gameSdk = GameSdk.getInstance();
                    gameSdk.sdkInit(getApplicationContext());
                    // The selfKill flag is consumed once: it is read and then cleared, so it
                    // affects only this launch. A fresh launch or one after a self-kill reports
                    // state 1 and drops runningGameId, while a plain restore from saved state
                    // keeps both.
                    boolean selfKilled = gisp.getBoolean("selfKill", false);
                    gisp.edit().putBoolean("selfKill", false).commit();
                    if (selfKilled || savedInstanceState == null) {
                        notifyState(1);
                        gisp.edit().remove("runningGameId").commit();
                    }
                    // Both singletons get the host as context here, before checkOldApkAndDelete
                    // and any config parsing below use them.
                    util.setContext(kxqp);
                    vm.setContext(kxqp);
                    // Deletes downloaded update files numbered at or below the current version
                    // name and removes a fixed list of old directory names, both in internal
                    // storage and in the external app folder.
                    checkOldApkAndDelete();

                    // Keeps the display awake while this launcher screen is in front.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.galtenor.open.download.finished");
                    intentFilter.addAction("com.galtenor.open.download.progress");
                    intentFilter.addAction("com.galtenor.open.download.error");
                    // The download receiver is registered with the permission named by pkgName
                    // plus DownloadService.PERMISSION, so only senders holding it reach it; the
                    // bind receiver below has no permission. Both stay registered until clear()
                    // unregisters them.
                    kxqp.registerReceiver(receiver, intentFilter, pkgName + DownloadService.PERMISSION, null);
                    IntentFilter lbFilter = new IntentFilter();
                    lbFilter.addAction(pkgName + ".action.bindreq");
                    lbFilter.addAction(pkgName + ".action.unbindreq");
                    registerReceiver(bgReceiver, lbFilter);
                    // A findNew extra shows the loading screen at once, with the shorter 5-second
                    // animation.
                    boolean findNew = getIntent().getBooleanExtra("findNew", false);
                    if (findNew) {
                        Log.d(TAG, "new version alread");
                        showLoadingProgress(false);
                    }
                    // Defaults to true, so the first launch after the store is created sees true
                    // and writes false for every later launch; GameUtil receives the value either
                    // way.
                    boolean firstStart = sharedPreferences.getBoolean("firstStartOpen", true);
                    util.setFirstStart(firstStart);
                    if (firstStart) {
                        sharedPreferences.edit().putBoolean("firstStartOpen", false).commit();
                    }
                    // resExtracted is a directory prefix ending in a slash, and config paths are
                    // built as prefix + 3rd/config/ + components; for example a prefix
                    // /data/data/<pkg>/game_res/ and components g.cfg give
                    // /data/data/<pkg>/game_res/3rd/config/g.cfg.
                    String resExtracted = sharedPreferences.getString("resExtracted", null);
                    String filename = sharedPreferences.getString("components", "");
                    GameDetail detail = null;
                    boolean isCovey = vm.isConveying();
                    // Diagnostic only: it logs whether the config, the jar and the ready-jar
                    // copies exist for the recorded component, and it changes no state.
                    Log.d(TAG, "onCreate isCovey=" + isCovey + " resExtracted=" + resExtracted + ", filename=" + filename + " cfg exists=" + new File(resExtracted + "3rd/config/" + filename).exists() + " apk exists=" + new File(resExtracted + "3rd/jar/" + filename.replaceAll(".cfg", ".jar")).exists() + " ready exists=" + new File(resExtracted + "3rd/ready/jar/" + filename.replaceAll(".cfg", ".jar")).exists());
                    // detail stays null when nothing was extracted yet or the config file is gone;
                    // the channel check below then has no saved package to delete.
                    if (resExtracted != null && filename != null) {
                        if (new File(resExtracted + "3rd/config/" + filename).exists()) {
                            detail = vm.parseLocalConfig(resExtracted + "3rd/config/" + filename);
                        }
                    }
                    String apkChInfo = util.getApkChInfo();
                    String savedChInfo = util.getSavedChInfo();
                    Log.d(TAG, "apkChInfo=" + apkChInfo + ", savedChInfo=" + savedChInfo + ", detail=" + detail);
                    // A stored channel that differs from the one in the installed package means a
                    // different build was installed: a cached apk offer is dropped so it is
                    // fetched again, running game processes are killed, the extracted config and
                    // its saved package are deleted, and the new channel is stored. With no stored
                    // channel it is simply saved.
                    if (savedChInfo != null && !savedChInfo.equals(apkChInfo)) {
                        updateInfo = getUpdateInfo();
                        if (updateInfo != null && updateInfo.type.equals("apk")) {
                            Log.d(TAG, "need refetch updateInfo");
                            getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("updateInfoOpen").commit();
                            updateInfo = null;
                        }
                        if (resExtracted != null) {
                            util.killGameProcesses(kxqp);
                            try {
                                new File(resExtracted + "3rd/config/" + filename).delete();
                                if (detail != null && detail.savePath != null) {
                                    new File(detail.savePath).delete();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        util.saveChInfo();
                    }
                    if (savedChInfo == null) {
                        util.saveChInfo();
                    }
                    String lastVersion = sharedPreferences.getString("lastVersion", null);
                    // The version stamp is the last-modified time of the installed package file,
                    // so any reinstall changes it even with an unchanged version number. On a
                    // change with a previous stamp, the three extraction keys are removed so the
                    // next resume extracts again; a first install only records the stamp.
                    String currentVersion = String.valueOf(new File(getApplicationContext().getPackageResourcePath()).lastModified());
                    Log.d(TAG, "lastVersion:" + lastVersion + ", currentVersion:" + currentVersion);
                    if (currentVersion != null && !currentVersion.equals(lastVersion)) {
                        Log.d(TAG, "install new version");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // do clear when upgrade
                        if (lastVersion != null) {
                            editor.remove("resExtracted").apply();
                            editor.remove("components").apply();
                            editor.remove("gid").apply();
                        }
                        editor.putString("lastVersion", currentVersion).commit();
                    }
                    // Only on a fresh creation with the global SHOW_BACKGROUND flag set is
                    // PrestartService bound; remoteReady then stays false until conn reports the
                    // connection. If binding throws, or this branch is not taken, remoteReady is
                    // set at once so startMainActivity never waits.
                    if (savedInstanceState == null && GlobalSettingsHelper.getGlobalBoolean("SHOW_BACKGROUND")) {
                        Log.d(TAG, "show background");
                        Drawable background = getBackGroundDrawable();
                        if (background != null) {
                            getWindow().setBackgroundDrawable(background);
                        }
                        try {
                            Log.d(TAG, "bind PrestartService");
                            Intent intent1 = new Intent(kxqp, PrestartService.class);
                            kxqp.bindService(intent1, conn, Context.BIND_AUTO_CREATE);
                        } catch(Exception e) {
                            Log.d(TAG, "LBNOTE bindService failed");
                            remoteReady = true;
                        }
                    } else {
                        remoteReady = true;
                    }
                    // enableOverlay is false as declared; when set, the stored overlay keys are
                    // cleared and an ExtractThread unpacks the package's overlay assets into
                    // overlay_res/ under getExtPath. setAssetsing(true) comes first so the
                    // onResume and startGame workers block on overlaySync while assets are being
                    // unpacked.
                    if (enableOverlay) {
                        String oid = sharedPreferences.getString("overlay_id", null);
                        sharedPreferences.edit().remove("overlay_id").commit();
                        sharedPreferences.edit().remove("overlay_res").commit();
                        String resExtPath = getExtPath().toString();
                        Log.d(TAG, "onCreate resExtPath" + resExtPath);
                        if (resExtPath != null) {
                            resExtPath = new StringBuffer(resExtPath).append("overlay_res/").toString();
                            util.setAssetsing(true);
                            util.new ExtractThread("overlay", apk, resExtPath, false).start();
                        }
                    }
                    // Clears any update-query result left in the game-info store by an earlier
                    // session before this session's query starts.
                    getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("queryUpdateResult").commit();
                }
            }
        }
    }
    /**
     * Handshake between startMainActivity and conn: while the prestart service has not connected,
     * a launch request sets needStartMain and schedules mWaitRemote after 3 s, and whichever comes
     * first (the connection or the timer) performs the launch and clears the flag.
     */
    private boolean remoteReady = false;
    private boolean needStartMain = false;
    /**
     * Shared VersionManager singleton; onCreate gives it the host as context before the worker
     * threads parse configs or convey through it.
     */
    private final VersionManager vm = VersionManager.getInstance();
    /**
     * Each call removes a pending copy of its runnable before posting, so repeated saves never
     * stack. Pass-through launches finish the host 100 ms later; a normal launch instead runs
     * mPauseCallback, which marks the screen paused and hides the loading views.
     */
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState runOnVm=" + runOnVm + ", backFromWx=" + backFromWx + ", thirdCrashed=" + thirdCrashed + ", kxqp=" + kxqp);
        mStateSaved = true;
        if (runOnVm || backFromWx || thirdCrashed) {
            handler.removeCallbacks(mFinishCallBack);
            handler.postDelayed(mFinishCallBack, 100);
        } else {
            handler.removeCallbacks(mPauseCallback);
            handler.postDelayed(mPauseCallback, 100);
        }
    }
    /**
     * Reads the Bundle written by writeToParcel, using the same started and mStateSaved keys; a
     * null parcel leaves both flags false.
     */
    protected LBMain(Parcel in) {
        if (in != null) {
            Bundle bundle = in.readBundle();
            started = bundle.getBoolean("started");
            mStateSaved = bundle.getBoolean("mStateSaved");
            Log.d(TAG, "restore from parcel started=" + started + ", mStateSaved=" + mStateSaved);
        }
    }
    /**
     * BACK is reported to GameJNI, but the method returns false for every key, so the host still
     * handles the event itself.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            GameJNI.onSystemExit();
        }
        return false;
    }

    /**
     * The branches run in priority order: wx return, VM, crash restart, first normal resume, and
     * later resumes. Only the first normal resume does the heavy work, on a background thread,
     * because it sleeps, copies files and makes network calls; later resumes only schedule the
     * host to finish.
     */
    protected void onResume() {
        Log.d(TAG, "onResume started=" + started + ", mStateSaved=" + mStateSaved + ", mStatePaused=" + mStatePaused + ", thirdCrashed=" + thirdCrashed + ", kxqp=" + kxqp);
        if (GameUtil.getIntance().isExtracting() || GameUtil.getIntance().isAssetsing()) {
            Log.d(TAG, "onResume extracting in background?");
        }
        if (backFromWx) {
            Log.d(TAG, "onResume back from wx");
            // The wx intent itself is forwarded, so its extras reach the main activity; this
            // branch runs on every resume.
            startMainActivity(getIntent());
        } else if (runOnVm) {
            // The started guard makes a VM launch start the main activity once even if resume is
            // called again.
            Log.d(TAG, "for backward compatible started=" + started);
            if (!started) {
                started = true;
                startMainActivity();
            }
        } else if (thirdCrashed) {
            startMainActivity();
        } else if (!started) {
            started = true;
            updateInfo = getUpdateInfo();

            // spaceError 1 in excl_lb_downloadError marks an automatic download that failed for
            // lack of space, with its needed size and forceUpdate flag beside it.
            int dlError = getSharedPreferences("excl_lb_downloadError", Context.MODE_PRIVATE).getInt("spaceError", 0);
            if (dlError == 1) {
                long size = getSharedPreferences("excl_lb_downloadError", Context.MODE_PRIVATE).getLong("size", 0);
                String forceUpdate = getSharedPreferences("excl_lb_downloadError", Context.MODE_PRIVATE).getString("forceUpdate", "");
                boolean spaceErrorPrompt = getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("spaceError", false);
                Log.d(TAG, "dlError:" + dlError + " size:" + size + " forceUpdate" + forceUpdate + "spaceErrorPrompt" + spaceErrorPrompt);
                //如果是自动下载的空间不足，则再次判断空间是否足够。
                if (!spaceErrorPrompt && size > 0) {
                    // Unless the user ticked the no-prompt box, the space check is repeated with
                    // the stored size; when no app root directory can hold it, the error dialog is
                    // shown and the method returns. Because started is already true, the launch
                    // then comes only from that dialog's button: it finishes the host for
                    // forceUpdate "1" and otherwise posts MSG_START_AFTER_PLATFORM_UPDATE, which
                    // runs startGame().
                    if (vm.getAppRootDir(size) == null) {
                        Log.d(TAG, "space not enough");
                        showNotEnoughSpaceErrorDialog(size, forceUpdate);
                        return;
                    }
                }
            }
            // The worker holds GameUtil.extractSync for its whole run, so it never overlaps the
            // startGame() worker or other code that extracts under the same lock.
            new Thread() {
                public void run() {
                    synchronized (GameUtil.extractSync) {
                        try {
                            boolean conveying = vm.isConveying();
                            if (conveying) {
                                // only keep waiting when a download process of this app is alive
                                boolean processRunning = false;
                                // Only processes with this app's uid but another pid are
                                // inspected, and the first whose name contains ":download" counts
                                // as the live download process.
                                int iUid = android.os.Process.myUid();
                                int iPid = android.os.Process.myPid();
                                ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                List<ActivityManager.RunningAppProcessInfo> mRunningProcess = mActivityManager.getRunningAppProcesses();
                                for (ActivityManager.RunningAppProcessInfo amProcess : mRunningProcess) {
                                    if (amProcess.uid == iUid && amProcess.pid != iPid) {
                                        Log.d(TAG, "alive " + amProcess.processName + ", pid=" + amProcess.pid);
                                        if (amProcess.processName.contains(":download")) {
                                            processRunning = true;
                                            break;
                                        }
                                    }
                                }
                                // a flag that no live download process will remove is stale
                                if (!processRunning) {
                                    vm.rmConveyingFlag();
                                }
                                conveying = processRunning;
                            }
                            // Waits for the conveying flag to clear, checking every 500 ms. The
                            // post-increment check breaks on the 61st sleep, so the wait is capped
                            // at about 30.5 s. mustConvey remembers whether a convey was pending
                            // when the worker began, which later decides whether a missing
                            // extraction record is rebuilt from disk.
                            int timeoutTimes = 0;
                            boolean mustConvey = conveying;
                            while (conveying) {
                                Log.d(TAG, "onResume conveying...");
                                conveying = vm.isConveying();
                                try {
                                    Thread.sleep(500L);
                                    // The flag is read before each sleep, so the loop ends one 500
                                    // ms tick after the flag clears.
                                    if (timeoutTimes++ >= 60) {
                                        break;
                                    }
                                } catch(Exception e) {
                                    break;
                                }
                            }
                            // Conveys the default game before reading the extraction record, so
                            // the record read below reflects the result of that step.
                            vm.convey(GameConfig.DEF_GAMEID);
                            synchronized (GameUtil.overlaySync) {
                                // Blocks until the overlay extraction started in onCreate signals
                                // overlaySync; with enableOverlay false this never waits.
                                if (enableOverlay && GameUtil.getIntance().isAssetsing()) {
                                    GameUtil.overlaySync.wait();
                                }
                            }

                            SharedPreferences sharedPreferences = getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            String resExtracted = sharedPreferences.getString("resExtracted", null);
                            String filename = sharedPreferences.getString("components", null);
                            // After a convey that left no extraction record, the record is rebuilt
                            // by scanning 3rd/config/ internally and then on external storage for
                            // .cfg files whose saved package exists. A recorded gid restricts the
                            // match to that game. There is no break, so a later match overwrites
                            // an earlier one and a valid external copy wins. Any exception ends
                            // the scan quietly and resExtracted may stay null.
                            if (mustConvey && resExtracted == null) {
                                Log.d(TAG, "mustConvey");
                                try {
                                    List<String> readyDir = new ArrayList<String>();
                                    String packageName = getPackageName();
                                    readyDir.add("/data/data/" + packageName + "/game_res/3rd/");
                                    if (GameUtil.getIntance().hasExternalStorage()) {
                                        readyDir.add(Environment.getExternalStorageDirectory().getPath() + "/." + packageName + "/game_res/3rd/");
                                    }
                                    for (String path : readyDir) {
                                        File p = new File(path + "config/");
                                        if (p.exists()) {
                                            // listFiles gives an array only for a readable
                                            // directory; the enclosing catch ends the whole scan
                                            // if it returns null.
                                            File[] fileList = p.listFiles(new FilenameFilter() {
                                                public boolean accept(File dir, String name) {
                                                    return name.endsWith(".cfg");
                                                }
                                            });
                                            for (File file : fileList) {
                                                GameDetail detail = vm.parseLocalConfig(file.getPath());
                                                if (detail != null && detail.savePath != null) {
                                                    if (new File(detail.savePath).exists()) {
                                                        String cfgDest = file.getPath();
                                                        String apkDest = detail.savePath;
                                                        if (new File(apkDest).exists()) {//check if the savepath exists
                                                            sharedPreferences = getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                                            String extractedGid = sharedPreferences.getString("gid", null);
                                                            if (extractedGid != null) {
                                                                if (!detail.gameId.equals(extractedGid)) {
                                                                    continue;
                                                                }
                                                            }
                                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                                            editor.putString("components", detail.gameLib + ".cfg");
                                                            // The prefix is everything before 3rd/ in the saved
                                                            // path; for example
                                                            // /sdcard/.<pkg>/game_res/3rd/jar/g.jar gives
                                                            // /sdcard/.<pkg>/game_res/.
                                                            editor.putString("resExtracted", detail.savePath.substring(0, detail.savePath.indexOf("3rd/")));
                                                            editor.putString("gid", detail.gameId);
                                                            editor.commit();
                                                            resExtracted = detail.savePath.substring(0, detail.savePath.indexOf("3rd/"));
                                                            filename = detail.gameLib + ".cfg";
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch(Exception e) {}
                            }
                            Log.d(TAG, "onResume mustConvey = " + mustConvey + ", resExtracted = " + resExtracted);
                            long sdFree = 0;
                            GameUtil util = GameUtil.getIntance();
                            String cfgPath = null;
                            GameDetail detail = null;
                            // Without both keys there is no config to parse, so detail stays null
                            // and the launch decision below falls back to the main activity.
                            if (resExtracted != null && filename != null) {
                                cfgPath = resExtracted + "3rd/config/" + filename;
                                detail = vm.parseLocalConfig(cfgPath);
                            }
                            // sdFree stays 0 without external storage, which keeps the relocation
                            // below from running.
                            if (util.hasExternalStorage()) {
                                String path = GameJNI.getExternalStorageDirectory();
                                sdFree = GameUtil.getFreeSpace(path);
                            }
                            // An extraction kept under /data is moved to external storage when the
                            // card has room for the package plus 1024 bytes; for example a
                            // 50,000,000-byte package needs more than 50,001,024 bytes free. The
                            // package and config are copied into <ext>/.<pkg>/game_res/3rd/,
                            // originals are deleted only when source and target paths differ, and
                            // resExtracted is repointed at the external root. A failure is only
                            // logged and leaves the record unchanged.
                            if (resExtracted != null && resExtracted.startsWith("/data") && sdFree > 0 && detail != null && detail.savePath != null) {
                                File f = new File(detail.savePath);
                                Log.d(TAG, "detail.savePath=" + detail.savePath + " exists=" + f.exists() + " f.len=" + f.length() + " sdFree=" + sdFree);
                                if (f.exists() && f.length() + 1024 < sdFree) {
                                    String pkgName = getPackageName();
                                    StringBuffer resExtPathSb = new StringBuffer(GameJNI.getExternalStorageDirectory()).append(File.separator).append(".").append(pkgName).append(File.separator).append("game_res/");
                                    String resExtPath = resExtPathSb.toString();
                                    try {
                                        String targetCfg = resExtPath + "3rd/config/" + filename;
                                        // The target keeps the package's own file name, taken
                                        // after the last slash of savePath.
                                        String targetApk = resExtPath + "3rd/jar/" + detail.savePath.substring(detail.savePath.lastIndexOf('/') + 1);
                                        new File(resExtPath + "3rd/config/").mkdirs();
                                        new File(resExtPath + "3rd/jar/").mkdirs();
                                        util.copyFile(f, new File(targetApk));
                                        detail.savePath = targetApk;
                                        File cf = new File(cfgPath);
                                        util.copyFile(cf, new File(targetCfg));
                                        // Source and target can be the same path, and deleting in
                                        // that case would remove the only copy.
                                        if (!f.getPath().equals(new File(targetApk).getPath())) {
                                            f.delete();
                                        }
                                        if (!cf.getPath().equals(new File(targetCfg).getPath())) {
                                            cf.delete();
                                        }
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("resExtracted", resExtPath);
                                        editor.commit();
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            int uflag = 0;
                            if (GameJNI.checkWifiState()) {
                                uflag |= 2;
                            }
                            // a cached offer that this version already is, or else ask the update server
                                if (updateInfo != null && updateInfo.type.equals("apk") && updateInfo.version.equals(GameUtil.getVersionCode(kxqp))) {
                                    Log.d(TAG, "already updated");
                                    getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("updateInfoOpen").commit();
                                    updateInfo = null;
                                } else {
                                    Log.d(TAG, "check update info");
                                    HttpParams params = new BasicHttpParams();
                                    HttpConnectionParams.setConnectionTimeout(params, 3000);
                                    HttpConnectionParams.setSoTimeout(params, 3000);
                                    List<OTAUpdateInfo> updateList = vm.queryUpdateInfo(params);

                                    if (updateList.size() != 0) {
                                        boolean foundUpdateInfo = false;
                                        for (OTAUpdateInfo updateInfoItem : updateList) {

                                            if (updateInfoItem != null && !updateInfoItem.size.equals("0") && updateInfoItem.type != null && updateInfoItem.type.equals("apk")) {
                                                foundUpdateInfo = true;
                                                updateInfo = updateInfoItem;
                                                break;
                                            }
                                        }
                                        if (!foundUpdateInfo) {
                                            updateInfo = null;
                                        }
                                    } else {
                                        Log.d(TAG, "nothing to update");
                                        getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("updateInfoOpen").commit();
                                        updateInfo = null;
                                    }
                                }

                            // Update first: a usable offer goes to GameJNI.downloadNewApk with all
                            // its fields. Without an offer, a missing SDK opens the main activity;
                            // otherwise the crash-test gate below picks between the third-party
                            // game and the main activity.
                            if (updateInfo != null && !updateInfo.size.equals("0")) {
                                GameJNI.downloadNewApk(updateInfo.type, updateInfo.version, updateInfo.url, updateInfo.size,
                                        updateInfo.force, updateInfo.md5);
                            } else if (!GameSdk.sdkExists(kxqp)) {
                                Log.d(TAG, "onResume sdk not exists");
                                startMainActivity();
                            } else {

                                SharedPreferences updatePref = getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                int version = updatePref.getInt("version", -1);
                                int level = updatePref.getInt("level", -1);
                                boolean haveUpdate = false;
                                SharedPreferences sp = getSharedPreferences("excl_lb_crash", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                boolean success = sp.getBoolean("success", false);
                                int unsupported = sp.getInt("unsupported", 0);
                                // Reduces to success or fewer than three unsupported marks; for
                                // example success false with unsupported 3 opens the main
                                // activity. success is written by mSuccessCallback 60 s after
                                // startGame(path) launches a game.
                                boolean tryApk = success || (!success && unsupported < 3);
                                Log.d(TAG, "crashTest success = " + success + "  unsupported = " + unsupported + "  tryApk = " + tryApk);
                                // The saved package file must exist as well, otherwise the main
                                // activity opens instead.
                                if (detail != null && tryApk  && new File(detail.savePath).exists()) {
                                    if (!haveUpdate) {
                                        Log.d(TAG, "start third party Game");
                                        startGame(detail.savePath);
                                    }
                                } else {
                                    if (!haveUpdate) {
                                        Log.d(TAG, "start mainActivity");
                                        startMainActivity();
                                    }
                                }
                            }
                            // Pending copies are removed first so that one resume queues one
                            // version query and one domain check; the query is sent at once and
                            // only when the SDK exists, and queryUpdating is set in the game-info
                            // store, while the domain check is always scheduled 10 s later.
                            handler.removeMessages(GameConfig.MSG_DELAY_START_SERVICE);
                            if (GameSdk.sdkExists(kxqp)) {
                                Message m = handler.obtainMessage(GameConfig.MSG_DELAY_START_SERVICE);
                                handler.sendMessageDelayed(m, 0);
                                getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("queryUpdating", true).commit();
                            }
                            handler.removeMessages(GameConfig.MSG_CHK_DOMAIN);
                            Message m = handler.obtainMessage(GameConfig.MSG_CHK_DOMAIN);
                            handler.sendMessageDelayed(m, 10000);
                            // fileListener1 watches game_res under the app root with the kill-all
                            // type. fileListener2 watches the game's jar with the kill-third type,
                            // and it keeps the gameLib and gameId of the first detail it was built
                            // with in this process.
                            if (fileListener1 == null) {
                                fileListener1 = new FileListener(VersionManager.getInstance().getAppRootDir(), "game_res", FileListener.LISTENER_TYPE_KILL_ALL, GameConfig.DEF_GAMEID);
                            }
                            fileListener1.stopWatching();
                            fileListener1.startWatching();
                            if (detail != null) {
                                if (fileListener2 == null) {
                                    fileListener2 = new FileListener(VersionManager.getInstance().getAppRootDir() + "game_res/3rd/jar/", detail.gameLib + ".jar", FileListener.LISTENER_TYPE_KILL_THIRD, detail.gameId);
                                }
                                fileListener2.stopWatching();
                                fileListener2.startWatching();
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        } else if (mStateSaved || mStatePaused) {
            // A resume after the state was saved or the screen was paused reports state 2 and
            // finishes the host after 200 ms; any other later resume finishes it after 10 s.
            notifyState(2);
            handler.postDelayed(mFinishCallBack, 200);
        }
        else {
            handler.postDelayed(mFinishCallBack, 10000);
        }
    }

    /**
     * Pass-through launches finish 3 s after pausing. A normal launch cancels a pending finish
     * and, only when no extraction or asset unpacking is running and the host is not finishing,
     * reports state 3 and runs mPauseCallback 3 s later; during extraction nothing is scheduled,
     * so the screen stays as it is.
     */
    protected void onPause() {
        Log.d(TAG, "onPause runOnVm=" + runOnVm + ", thirdCrashed=" + thirdCrashed + ", kxqp=" + kxqp);
        if (runOnVm || backFromWx || thirdCrashed) {
            handler.removeCallbacks(mFinishCallBack);
            handler.postDelayed(mFinishCallBack, 3000);
        } else {
            handler.removeCallbacks(mFinishCallBack);
            if (!GameUtil.getIntance().isExtracting() && !isFinishing() && !GameUtil.getIntance().isAssetsing()) {
                notifyState(3);
                handler.removeCallbacks(mFinishCallBack);
                handler.removeCallbacks(mPauseCallback);
                handler.postDelayed(mPauseCallback, 3000);
            }
        }
    }

    protected void onStop() {
        Log.d(TAG, "onStop()");
    }
    /**
     * Only normal launches clean up here: the finish and success callbacks are cancelled,
     * runningGameId is dropped and state 4 is reported. The method then chooses between
     * prestarting the game for the next launch, which keeps this process, and shutting the process
     * down unless extraction has finished.
     */
    protected void onDestroy() {
        Log.d(TAG, "onDestroy runOnVm=" + runOnVm + ", kxqp=" + kxqp);
        if (!runOnVm && !backFromWx && !thirdCrashed) {
            try {
                handler.removeCallbacks(mFinishCallBack);
                handler.removeCallbacks(mSuccessCallback);
                getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("runningGameId").commit();
                notifyState(4);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Prestart is allowed by the SDK unless a shell update is pending; finding shell.jar
            // in place marks that update done, yet this run still skips the prestart.
            boolean cache = false;
            if (gameSdk.allowPreStart()) {
                cache = true;
            }
            SharedPreferences shellPreferences = getSharedPreferences("excl_lb_shell", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            boolean isUpdating = shellPreferences.getBoolean("updating", false);
            if (isUpdating) {
                String file = "/data/data/" + getPackageName() + "/.platformcache/tmp/shell/shell.jar";
                if (new File(file).exists()) {//update success
                    shellPreferences.edit().remove("updating").commit();
                }
                cache = false;
            }
            SharedPreferences sharedPreferences = getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            String filename = sharedPreferences.getString("components", null);
            // A config already in 3rd/ready/config/, external first and then internal, means a
            // ready copy exists and no prestart is done.
            if (cache && filename != null) {
                List<String> readyCfg = new ArrayList<String>();
                if (GameUtil.getIntance().hasExternalStorage()) {
                    readyCfg.add(Environment.getExternalStorageDirectory().getPath() + "/." + getPackageName() + "/game_res/3rd/ready/config/" + filename);
                }
                readyCfg.add("/data/data/" + getPackageName() + "/game_res/3rd/ready/config/" + filename);
                for (String cfg : readyCfg) {
                    if (new File(cfg).exists()) {
                        Log.d(TAG, "ready exists: " + cfg);
                        cache = false;
                        break;
                    }
                }
            }
            // A running remote process is killed before deciding, so a prestart never overlaps an
            // old instance.
            int remoteId = GameUtil.getIntance().remoteRunningPid();
            if (remoteId > 0) {
                android.os.Process.killProcess(remoteId);
            }
            if (cache) {
                String resExtracted = sharedPreferences.getString("resExtracted", null);
                String cfgPath = resExtracted + "3rd/config/" + filename;
                GameDetail detail = vm.parseLocalConfig(cfgPath);
                // Prestart also needs the global flag read through GlobalSettingsHelper, a live
                // gameSdk, a parsed config and an existing package; otherwise cache drops to
                // false.
                if (GlobalSettingsHelper.getGlobalBoolean("USE_LEBIAN") && gameSdk != null && detail != null && new File(detail.savePath).exists()) {
                    int retry = 0;
                    // Kills and re-checks the remote process up to 20 times, 50 ms apart, about 1
                    // s in all, before prestarting. The stored prestart flag lets the next
                    // startGame(path) skip killGameProcesses.
                    while (remoteId > 0 && retry++ < 20) {
                        try {
                            Thread.sleep(50);
                        } catch(Exception e) {
                        }
                        remoteId = GameUtil.getIntance().remoteRunningPid();
                        if (remoteId > 0) {
                            Log.d(TAG, "killing remote retry=" + retry);
                            android.os.Process.killProcess(remoteId);
                        }
                    }
                    gameSdk.preStart(detail.savePath);
                    getSharedPreferences("excl_lb_lbmain", Context.MODE_PRIVATE).edit().putBoolean("prestart", true).commit();
                } else {
                    cache = false;
                }
            }
            Log.d(TAG, "onDestroy cache=" + cache + ", enabled=" + GlobalSettingsHelper.getGlobalBoolean("USE_LEBIAN"));
            // Without a prestart the flag is removed, a version check is started with check=true
            // when conveying is needed, and extractdone decides the process's fate. If bit 1 is
            // clear, receivers are enabled, this pid's services are stopped and the process kills
            // itself; if set, bit 4 is added, so done 1 is stored as 5, while done 0 or 2 leads to
            // the kill.
            if (cache == false) {
                getSharedPreferences("excl_lb_lbmain", Context.MODE_PRIVATE).edit().remove("prestart").commit();
                if (vm.needConvey()) {
                    Intent downlaodServiceIntent = new Intent("com.galtenor.open.action.gameverchk");
                    downlaodServiceIntent.setPackage(getPackageName());
                    downlaodServiceIntent.putExtra("check", true);
                    startService(downlaodServiceIntent);
                }
                int done = getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getInt("extractdone", 0);
                if ((done & 1) != 1) {
                    int mypid = android.os.Process.myPid();
                    GameUtil.getIntance().enableReceivers(kxqp);
                    GameUtil.getIntance().stopProcServices(mypid);
                    android.os.Process.killProcess(mypid);
                } else {
                    getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putInt("extractdone", done | 4).commit();
                }
            }
        }
    }

    /**
     * Finishes the host; it is posted with different delays (100 ms, 200 ms, 3 s, 10 s) depending
     * on the lifecycle path, and removed again where a later path takes over.
     */
    private final Runnable mFinishCallBack = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "FinishCallBack: finish activity kxqp=" + kxqp);
            kxqp.finish();
        }
    };

    /**
     * Unregisters both receivers in one try; unregistering a receiver that was never registered,
     * as in the pass-through launches, throws IllegalArgumentException, which is swallowed here.
     */
    public void clear() {
        Log.d(TAG, "clear");
        try {
            unregisterReceiver(receiver);
            unregisterReceiver(bgReceiver);
        } catch(Exception e) {
            // can't do anything here
        }
    }

    /**
     * Parses the cached offer string, a list of key=value fields ended by ';', for example
     * type=apk;version=12;size=3000;force=true;md5=ab;url=u/12.apk. Each key is located with
     * indexOf and its value runs to the next ';' after the key or to the end of the string.
     * Missing keys stay null and force stays false; an empty or absent string returns null.
     */
    private OTAUpdateInfo getUpdateInfo(){
        SharedPreferences sharedPreferences = getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String updateStr = sharedPreferences.getString("updateInfoOpen", "");
        OTAUpdateInfo updateInfo = null;
        Log.d(TAG,"getUpdateInfo():updateStr = "+updateStr);
        if(updateStr != null && updateStr.length() > 0){
            String type = null;
            boolean force = false;
            String url = null;
            String version = null;
            String size = null;
            String md5 = null;
            int index = updateStr.indexOf("type=");
            if(index >= 0){
                int l = "type=".length();
                int markIndex = updateStr.indexOf(";", index);
                if(markIndex == -1){
                    type = updateStr.substring(index + l);
                }else{
                    type = updateStr.substring(index + l, markIndex);
                }
            }
            index = updateStr.indexOf("force=");
            if(index >= 0){
                int l = "force=".length();
                int markIndex = updateStr.indexOf(";", index);
                if(markIndex == -1){
                    // force is true only for the exact text "true"; any other value, including
                    // "TRUE", counts as false.
                    if(updateStr.substring(index + l).equals("true")){
                        force = true;
                    }else{
                        force = false;
                    }
                }else{
                    if(updateStr.substring(index + l, markIndex).equals("true")){
                        force = true;
                    }else{
                        force = false;
                    }
                }
            }
            index = updateStr.indexOf("url=");
            if(index >= 0){
                int l = "url=".length();
                int markIndex = updateStr.indexOf(";", index);
                if(markIndex == -1){
                    url = updateStr.substring(index + l);
                }else{
                    url = updateStr.substring(index + l, markIndex);
                }
            }
            index = updateStr.indexOf("version=");
            if(index >= 0){
                int l = "version=".length();
                int markIndex = updateStr.indexOf(";", index);
                if(markIndex == -1){
                    version = updateStr.substring(index + l);
                }else{
                    version = updateStr.substring(index + l, markIndex);
                }
            }
            index = updateStr.indexOf("size=");
            if(index >= 0){
                int l = "size=".length();
                int markIndex = updateStr.indexOf(";", index);
                if(markIndex == -1){
                    size = updateStr.substring(index + l);
                }else{
                    size = updateStr.substring(index + l, markIndex);
                }
            }
            index = updateStr.indexOf("md5=");
            if(index >= 0){
                int l = "md5=".length();
                int markIndex = updateStr.indexOf(";", index);
                if(markIndex == -1){
                    md5 = updateStr.substring(index + l);
                }else{
                    md5 = updateStr.substring(index + l, markIndex);
                }
            }
            // Built even when some fields are null, so callers that compare type or size must
            // allow for missing keys.
            updateInfo = new OTAUpdateInfo(type, force, url, version, size, md5);
        }
        return updateInfo;
    }

    /**
     * Runs on the handler's thread, which is where the dialogs and views built below are touched.
     * Receivers and worker threads post here rather than touching the UI themselves.
     */
    public void handleMessage(Message msg) {
        Intent intent = null;
        switch(msg.what) {
            // String resources are looked up by name in the host package; getIdentifier returns 0
            // when a name is missing, and getString then throws.
            case GameConfig.MSG_SHOW_ERR_CONN_SVR:
                int resId = getResources().getIdentifier("lebian_error", "string", getPackageName());
                int resId2 = getResources().getIdentifier("lebian_err_connect_to_server", "string", getPackageName());
                showErrorQuitDialog(getResources().getString(resId), getResources().getString(resId2));
                break;
            case GameConfig.MSG_SHOW_TIPS:
                showTips((String)msg.obj);
                break;
            case GameConfig.MSG_EXIT_GAME:
                showExitDialog();
                break;
            case GameConfig.MSG_SHOW_NO_NETWORK:
                showNoNetworkDialog();
                break;
            case GameConfig.MSG_NOT_ENOUGH_SPACE:
                showNotEnoughSpaceDialog((Long)msg.obj);
                break;
            case GameConfig.MSG_DOWNLOAD_APK:
                // arg1 1 means a forced update and arg2 carries the size in bytes; type, version,
                // url and md5 arrive in the message's Bundle.
                boolean isNeedUpdate = msg.arg1 == 1 ? true : false;
                int size = msg.arg2;
                Bundle b = msg.getData();
                String type = b.getString("type");
                String version = b.getString("version");
                String path = b.getString("url");
                String md5 = b.getString("md5");
                showDownLoadDialog(type, version, path, size, isNeedUpdate, md5);
                break;
            // arg1 is a percentage, shown only while the download dialog is on screen.
            case GameConfig.MSG_UPDATE_PROGRESS:
                if (downloadProgress != null && downloadProgress.isShowing()) {
                    downloadProgress.setProgress(msg.arg1);
                    int resIdTemp = getResources().getIdentifier("lebian_download_progress", "string", getPackageName());
                    downloadProgress.setMessage(getResources().getString(resIdTemp) + msg.arg1 + "%");
                }
                break;
            // Sent by the dialogs' continue buttons after an optional update is skipped or cannot
            // be fetched, and starts the game through startGame().
            case GameConfig.MSG_START_AFTER_PLATFORM_UPDATE:
                startGame();
                break;
            case GameConfig.MSG_FIRST_START_PROGRESS:
                if (!mProgressThread.isInterrupted() && firstProgressBar != null) {
                    // The percentage is scaled to the bar's maximum; with a maximum of 300, arg1
                    // 50 sets 150. Bar and text are hidden once the animation's iCount reaches
                    // 100.
                    firstProgressBar.setProgress(totalFirstProgress * msg.arg1 / 100);
                    if (iCount == 100) {
                        firstProgressBar.setVisibility(View.GONE);
                        firstText.setVisibility(View.GONE);
                    }
                }
                break;
            case GameConfig.MSG_FIRST_START_PROGRESS_STOP:
                // stopProgress makes the animation thread return on its next 200 ms tick.
                stopProgress = true;
                if (firstText != null && firstProgressBar != null) {
                    firstText.setVisibility(View.GONE);
                    firstProgressBar.setVisibility(View.GONE);
                }
                break;
            // Starts the version-check service with startQuery; onResume posts this when the SDK
            // exists.
            case GameConfig.MSG_DELAY_START_SERVICE:
                Intent downloadintent = new Intent("com.galtenor.open.action.gameverchk");
                downloadintent.setPackage(getPackageName());
                downloadintent.putExtra("startQuery", true);
                startService(downloadintent);
                break;
            case GameConfig.MSG_SHOW_LOADING:
                showLoadingProgress(false);
                break;
            case GameConfig.MSG_CHK_DOMAIN:
                intent = new Intent("com.galtenor.open.action.dmchk");
                intent.setPackage(getPackageName());
                startService(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only for a game id that the local game map knows. A saved package whose md5 matches
     * none of nmd5, dmd5 and omd5, with at least one of them known, has its config and package
     * deleted so the game is downloaded again; a null file md5 leaves both files.
     */
    private void handleThirdCrash(Intent intent) {
        String currentGameId = null;
        if (intent != null) {
            currentGameId = intent.getStringExtra("runningGameId");
        }
        Log.d(TAG, "handleThirdCrash, currentGameId=" + currentGameId);
        VersionManager vm = VersionManager.getInstance();
        Map<String, GameDetail> local = vm.getLocalGames();
        if (currentGameId != null && local.containsKey(currentGameId)) {
            GameDetail detail = local.get(currentGameId);
            if (detail != null && detail.savePath != null) {
                String fileMd5 = GameUtil.getIntance().computeFileMd5(detail.savePath);
                if (fileMd5 != null && (detail.nmd5 != null || detail.dmd5 != null || detail.omd5 != null)) {
                    if (!fileMd5.equals(detail.nmd5) && !fileMd5.equals(detail.dmd5) && !fileMd5.equals(detail.omd5)) {
                        // reset, will download next time.
                        Log.d(TAG, "handleThirdCrash, currentGameId=" + currentGameId + ", detail.nmd5=" + detail.nmd5 + ", detail.dmd5=" + detail.dmd5 + ", fileMd5=" + fileMd5);
                        new File(detail.cfgPath).delete();
                        new File(detail.savePath).delete();
                    }
                }
            }
        }
        Log.d(TAG, "handleThirdCrash end");
    }
    /**
     * The dialog is built once and reused. Yes clears started, runningGameId and the prestart
     * flag, kills the game processes and then this process; No only dismisses and resets the field
     * so the next request builds a fresh dialog. It is not shown while already showing or while
     * the host finishes.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
            int resId = getResources().getIdentifier("lebian_exit_dialog_titile", "string", getPackageName());
            builder.setMessage(getResources().getString(resId));
            resId = getResources().getIdentifier("lebian_hint", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));
            resId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                    SharedPreferences gisp = getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    gisp.edit().remove("started").apply();
                    gisp.edit().remove("runningGameId").commit();
                    getSharedPreferences("excl_lb_lbmain", Context.MODE_PRIVATE).edit().remove("prestart").commit();
                    GameUtil.getIntance().killGameProcesses(kxqp);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            resId = getResources().getIdentifier("lebian_exit_dialog_no", "string", getPackageName());
            builder.setNegativeButton(getResources().getString(resId), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    exitDialog = null;
                }
            });
            exitDialog = builder.create();
        }

        if (!exitDialog.isShowing() && !isFinishing()) {
            exitDialog.show();
        }
    }

    /**
     * The message shows the required size in megabytes, for example 52,428,800 bytes as 50.0, and
     * names SD or phone storage depending on hasExternalStorage; the button finishes the host.
     */
    private void showNotEnoughSpaceDialog(long requiredSize) {
        if (notEnoughSpaceDialog == null) {
            boolean hasSD = GameUtil.getIntance().hasExternalStorage();
            AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
            int resId = getResources().getIdentifier("lebian_not_enought_space", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));

            int resIdReq = getResources().getIdentifier("lebian_storage_space_requirement", "string", getPackageName());
            int resIdSd = getResources().getIdentifier("lebian_storage_sd", "string", getPackageName());
            int resIdPhone = getResources().getIdentifier("lebian_storage_phone", "string", getPackageName());

            String body = String.format(getResources().getString(resIdReq), (float)requiredSize / 1024.0 / 1024.0, hasSD ? getResources().getString(resIdSd) : getResources().getString(resIdPhone));
            builder.setMessage(body);
            resId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            notEnoughSpaceDialog = builder.create();
        }

        if (!notEnoughSpaceDialog.isShowing() && !isFinishing()) {
            notEnoughSpaceDialog.show();
        }
    }

    /**
     * The dialog cannot be cancelled, and the search key is swallowed so it cannot bypass the
     * choice. For forceUpdate "0" a checkbox stores spaceError in excl_lb_prompt, which onResume
     * reads to skip this check next time. OK finishes the host for forceUpdate "1" and otherwise
     * starts the game 50 ms later.
     */
    private void showNotEnoughSpaceErrorDialog(long requiredSize, final String forceUpdate) {
        if (notEnoughSpaceErrorDialog == null) {
            int resId;
            String packageName = getPackageName();
            CustomDialog.Builder builder = new CustomDialog.Builder(kxqp);
            resId = getResources().getIdentifier("lebian_not_enought_space", "string", packageName);
            builder.setTitle(getResources().getString(resId));
            resId = getResources().getIdentifier("lebian_space_not_enough_error", "string", packageName);
            builder.setMessage(getResources().getString(resId));
            if (forceUpdate.equals("0")) {
                resId = getResources().getIdentifier("lebian_next_no_prompt", "string", packageName);
                builder.setCheckBox(getResources().getString(resId), false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("spaceError", isChecked).commit();
                    }
                });
            }
            resId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", packageName);
            builder.setPositiveButton(getResources().getString(resId), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (forceUpdate.equals("1")) {
                        finish();
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                        handler.sendMessageDelayed(msg, 50);
                    }
                }
            });
            notEnoughSpaceErrorDialog = builder.create();
            notEnoughSpaceErrorDialog.setCancelable(false);
            notEnoughSpaceErrorDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
        }

        if (!notEnoughSpaceErrorDialog.isShowing() && !isFinishing()) {
            notEnoughSpaceErrorDialog.show();
        }
    }

    /**
     * Offers to install the downloaded package through the system installer. The file path is
     * rebuilt from getDownLoadApkPath and the url's last segment, the same pair downLoadNewApk
     * sent to the download service. For a forced update, BACK and the negative button finish the
     * host; otherwise cancel starts the game 50 ms later.
     */
    private void showInstallDialog(final String type, final String version, final String url, int size, final boolean isNeedUpdate, final String md5) {
        String packageName = getPackageName();
        AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
        int resId = getResources().getIdentifier("lebian_update_available_force_update_hint", "string", packageName);
        int resId2 = getResources().getIdentifier("lebian_update_available_update_hint", "string", packageName);
        builder.setMessage(isNeedUpdate ? getResources().getString(resId) : getResources().getString(resId2));
        resId = getResources().getIdentifier("lebian_update_available", "string", packageName);
        builder.setTitle(getResources().getString(resId));
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && isNeedUpdate) {
                    finish();
                }
                return false;
            }
        });
        resId = getResources().getIdentifier("lebian_button_ok", "string", packageName);
        builder.setPositiveButton(getResources().getString(resId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // getDownLoadApkPath is evaluated again at this moment, so the path depends on the
                // free space now rather than at download time.
                File file = new File(getDownLoadApkPath() + File.separator + getApkName(url));
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        if (isNeedUpdate) {
            resId = getResources().getIdentifier("lebian_quit_game", "string", packageName);
            builder.setNegativeButton(getResources().getString(resId), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            resId = getResources().getIdentifier("lebian_button_cancel", "string", packageName);
            builder.setNegativeButton(getResources().getString(resId), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Message msg = handler.obtainMessage();
                    msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                    handler.sendMessageDelayed(msg, 50);
                }
            });
        }
        // The dialog is created and shown only while the host is not finishing, since showing a
        // dialog on a finishing activity can fail.
        if (!isFinishing()) {
            Dialog installDialog = builder.create();
            installDialog.setCanceledOnTouchOutside(false);
            installDialog.show();
        }
    }

    /**
     * A fresh dialog is built on each call after cancelling the previous one; enabling the network
     * opens wireless settings in a new task and finishes the host, and quitting just finishes it.
     */
    private void showNoNetworkDialog() {
        if (networkWarning != null) networkWarning.cancel();

        int resId;
        String packageName = getPackageName();
        resId = getResources().getIdentifier("lebian_network_error", "string", packageName);
        int resId2 = getResources().getIdentifier("lebian_enable_internet_access", "string", packageName);
        int resId3 = getResources().getIdentifier("lebian_enable_now", "string", packageName);
        int resId4 = getResources().getIdentifier("lebian_quit_game", "string", packageName);
        networkWarning = new AlertDialog.Builder(kxqp)
        .setTitle(getResources().getString(resId))
        .setMessage(getResources().getString(resId2))
        .setPositiveButton(getResources().getString(resId3), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
        )
        .setNegativeButton(getResources().getString(resId4), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();

            }
        }
        )
        .create();
        networkWarning.show();
    }

	/**
	 * Built once, so a later call with another title or body shows the text of the first call; OK
	 * finishes the host.
	 */
	private void showErrorQuitDialog(String title, String body) {
		if (errorQuitDialog == null) {
			String packageName = getPackageName();
			AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
            builder.setTitle(title);
            builder.setMessage(body);
            int resId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", packageName);
            builder.setPositiveButton(getResources().getString(resId), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            errorQuitDialog = builder.create();
        }
		
		if (!errorQuitDialog.isShowing() && !isFinishing()) {
			errorQuitDialog.show();
		}
	}

    /**
     * Reuses a file already present when possible. A finished, verified apk goes to the install
     * dialog and a finished file that fails verification is deleted; a download still running is
     * requested again, with a progress dialog for a forced update. Otherwise the status store is
     * cleared, and zip, main or small updates start at once while larger ones ask first unless the
     * user opted out.
     */
    private void showDownLoadDialog(final String type, final String version, final String url, int size, final boolean isNeedUpdate,
                                    final String md5) {
        String packageName = getPackageName();
        this.isNeedUpdate = isNeedUpdate;
        // excl_lb_kxqp holds the download status under apkDownloadStatusOpen; it is read in
        // multi-process mode because the download side writes it from another process.
        String downloadApkStatus = getSharedPreferences("excl_lb_kxqp", Context.MODE_MULTI_PROCESS).getString("apkDownloadStatusOpen", "");
        String filePath = getDownLoadApkPath() + File.separator + getApkName(url);

        File file = new File(getDownLoadApkPath() + File.separator + getApkName(url));

        if (file.exists()) {
            if (downloadApkStatus.equals("finished")) {
                // checkApkIsOk is true only for an apk-type file, so a finished zip or main update
                // that arrives here is deleted and fetched again.
                if (checkApkIsOk(type, filePath, md5, version)) {
                    if(type.equals("apk")){
                        showInstallDialog(type, version, url, size, isNeedUpdate, md5);
                    }
                    return;
                } else {
                    file.delete();
                }
            } else if (downloadApkStatus.equals("downloading")) {
                downLoadNewApk(url, md5, type, version);
                if (isNeedUpdate) {
                    if (downloadProgress == null || !downloadProgress.isShowing()) {
                        int resId = getResources().getIdentifier("lebian_downloading_new_ver", "string", packageName);
                        int resId2 = getResources().getIdentifier("lebian_please_wait", "string", packageName);
                        downloadProgress = ProgressDialog.show(kxqp, getResources().getString(resId), getResources().getString(resId2),
                                false, false);
                    }
                }
                return;
            }
        }
        getSharedPreferences("excl_lb_kxqp", Context.MODE_MULTI_PROCESS).edit().clear().commit();

        // 1048576 bytes is 1 MiB, so for example an apk of 900,000 bytes downloads without a
        // prompt while one of 2,000,000 bytes asks first.
        if (type.equals("zip") || type.equals("main") || size < 1048576) {//zip、main 或小于1M的更新直接下载
            downLoadNewApk(url, md5, type, version);
        } else {
            // The sdkUpdate opt-out in excl_lb_prompt skips the download and goes straight to the
            // game 50 ms later.
            boolean updatePrompt = getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("sdkUpdate", false);
            if (updatePrompt) {
                Message msg = handler.obtainMessage();
                msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                handler.sendMessageDelayed(msg, 50);
            } else {
                CustomDialog.Builder builder = new CustomDialog.Builder(kxqp);
                int resId = getResources().getIdentifier("lebian_update_available_force_update_hint_size", "string", packageName);
                int resId2 = getResources().getIdentifier("lebian_update_available_update_hint_size", "string", packageName);
                // Both hints are formatted with the size in megabytes, for example 10,485,760
                // bytes as 10.0.
                String forceHint = String.format(getResources().getString(resId), (float)size / 1024.0 / 1024.0);
                String noneForceHint = String.format(getResources().getString(resId2), (float)size / 1024.0 / 1024.0);
                builder.setMessage(isNeedUpdate ? forceHint : noneForceHint);
                resId = getResources().getIdentifier("lebian_update_available", "string", packageName);
                builder.setTitle(getResources().getString(resId));
                // Only an optional update offers the no-prompt checkbox, which writes sdkUpdate as
                // it is toggled.
                if (!isNeedUpdate) {
                    resId = getResources().getIdentifier("lebian_next_no_prompt", "string", packageName);
                    builder.setCheckBox(getResources().getString(resId), false, new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", isChecked).commit();
                        }
                    });
                }
                resId = getResources().getIdentifier("lebian_button_ok", "string", packageName);
                builder.setPositiveButton(getResources().getString(resId), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        downLoadNewApk(url, md5, type, version);
                        // Accepting a download resets the opt-out, so a checkbox ticked and then
                        // overridden by OK does not skip later prompts.
                        getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", false).commit();
                    }
                });
                if (isNeedUpdate) {
                    resId = getResources().getIdentifier("lebian_quit_game", "string", packageName);
                    builder.setNegativeButton(getResources().getString(resId), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();

                        }
                    });
                } else {
                    resId = getResources().getIdentifier("lebian_button_cancel", "string", packageName);
                    builder.setNegativeButton(getResources().getString(resId), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Message msg = handler.obtainMessage();
                            msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                            handler.sendMessageDelayed(msg, 50);
                        }
                    });
                }
                Dialog dialog = builder.create();

                // For a forced update BACK finishes the host; the listener returns false, so the
                // dialog still handles the key as well.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && isNeedUpdate) {
                            finish();
                        }
                        return false;
                    }
                });
                dialog.show();
            }
        }


    }

    /**
     * Binds the apkverchk service on the application context, so the binding is not tied to this
     * host Activity. The static connection makes repeated bind requests in one process bind only
     * once.
     */
    private void bindBG() {
        if(mDownloadSrvConn == null){
            mDownloadSrvConn = new ServiceConnection() {

                public void onServiceConnected(ComponentName name, IBinder service) {
                    ids = IDownloadComponent.Stub.asInterface(service);
                    Log.d(TAG, "onServiceConnected: ids = " + ids);
                }

                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected: ids = " + ids);
                    ids = null;
                }

            };
            Intent downloadsrvintent = new Intent("com.galtenor.open.action.apkverchk");
            downloadsrvintent.setPackage(getPackageName());
            getApplicationContext().bindService(downloadsrvintent, mDownloadSrvConn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only after the service has connected, then clears both statics so a later request
     * binds again.
     */
    private void unbindBG() {
        if (mDownloadSrvConn != null && ids != null) {
            getApplicationContext().unbindService(mDownloadSrvConn);
            mDownloadSrvConn = null;
            ids = null;
        }
    }

    /**
     * Shows a non-cancelable progress dialog and asks the apkverchk service to fetch the url into
     * getDownLoadApkPath under the url's last segment, with md5, type and version; the finished
     * broadcast is read back with the same extra keys. A numeric file name then removes older
     * files: for 12.apk, files numbered up to 11 are deleted.
     */
    private void downLoadNewApk(String url, String md5, String type, String version) {
        int resId;
        String packageName = getPackageName();
        resId = getResources().getIdentifier("lebian_downloading_new_ver", "string", packageName);
        int resId2 = getResources().getIdentifier("lebian_please_wait", "string", packageName);
        downloadProgress = ProgressDialog.show(kxqp, getResources().getString(resId), getResources().getString(resId2),
                false, false);
        Intent intent = new Intent("com.galtenor.open.action.apkverchk");
        intent.setPackage(getPackageName());
        String apkName = getApkName(url);
        intent.putExtra("filename", apkName);
        intent.putExtra("filepath", getDownLoadApkPath());
        intent.putExtra("urlpath", url);
        intent.putExtra("md5", md5);
        intent.putExtra("type", type);
        intent.putExtra("version", version);
        startService(intent);
        // A non-numeric name makes parseInt throw; the exception is caught and no old files are
        // removed.
        String ver = apkName.replace(".apk", "");
        try {
            int versionNum = Integer.parseInt(ver);
            checkOldApkAndDeleteByName(String.valueOf(versionNum - 1));
        } catch(NumberFormatException e) {
        }
    }


    private String getDownLoadApkPath() {
        String path = GameJNI.getExternalStorageDirectory();
        // The shift turns bytes into whole MiB, rounding down, so external storage is chosen only
        // from 21 MiB: 22,020,096 free bytes gives 21 and selects the card, while 21,000,000 gives
        // 20 and falls back to internal storage.
        if (GameUtil.getFreeSpace(path) >> 20 > 20) {// free space I definitely need is bigger than 20M
            return new StringBuffer(path).append(File.separator).append(".").append(getPackageName()).append(File.separator).append("apk").toString();
        } else {
            return new StringBuffer("/data/data/").append(getPackageName()).append(File.separator).append("apk").toString();
        }
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none.
     */
    private String getApkName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Cleans both the internal and the external app folders, after removing update files at or
     * below the current version name.
     */
    private void checkOldApkAndDelete() {
        checkOldApkAndDeleteByName(GameUtil.getVersionName(kxqp));
        cleanOldDirectory("data/data/" + getPackageName() + File.separator);
        String path = GameJNI.getExternalStorageDirectory();
        cleanOldDirectory(new StringBuffer(path).append(File.separator).append(".").append(getPackageName()).append(File.separator).toString());
    }

    /**
     * File.delete reports failure through a return value that is ignored here, and it removes only
     * files and empty directories, so a non-empty directory stays.
     */
    public void delFile(String filepath) throws Exception {
        File f = new File(filepath);
        f.delete();
    }

    /**
     * Tries nine legacy directory names plus game_res/zh under the given root; a failure on one
     * entry does not stop the others.
     */
    private void cleanOldDirectory(String path) {
        String[] oldDirectory = {"config", "downloading", "head", "icons", "lobby", "resource", "shared", "sound", "store"};
        for (int i = 0; i < oldDirectory.length; i++) {
            String OldDir = path + oldDirectory[i];
            try {
                delFile(OldDir);
            } catch(Exception e) {
            }
        }
        String OldDir = path + "game_res" + File.separator + "zh";
        try {
            delFile(OldDir);
        } catch(Exception e) {
        }
    }
    /**
     * Only files ending in .apk with a purely numeric name are compared; for versionName 12,
     * 11.apk and 12.apk are deleted, 13.apk is kept and beta.apk is skipped. A non-numeric
     * versionName makes every comparison throw, so nothing is deleted.
     */
    private void checkOldApkAndDeleteByName(final String versionName) {
        String apkPath = getDownLoadApkPath();
        File path = new File(apkPath);
        if (path.exists() && path.isDirectory()) {
            File[] fileList = path.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".apk");
                }

            });
            if (fileList.length > 0) {
                for (File file : fileList) {
                    String version = file.getName().replace(".apk", "");
                    try {
                        int versionNum = Integer.parseInt(version);
                        if (versionNum <= Integer.parseInt(versionName)) {
                            file.delete();
                        }
                    } catch(NumberFormatException e) {
                    }
                }
            }
        }
    }

    /**
     * True only when the md5 is empty or matches the file, the type is apk, a version is given,
     * and that version is numerically greater than the installed version code; for example version
     * 13 against code 12 passes, while 12 against 12 fails. Any exception, such as a non-numeric
     * version, gives false.
     */
    private boolean checkApkIsOk(String type, String file, String md5, String version) {
        boolean checkAgain = true;
        try {
            Log.d(TAG, "file:" + file + "md5=" + md5 + ", filemd5=" + GameUtil.getIntance().computeFileMd5(file));
            if (checkAgain && (md5 == null || md5.length() <= 0 || md5.equals(GameUtil.getIntance().computeFileMd5(file)))) {
                if (version == null || (type != null && !type.equals("apk"))) {
                    checkAgain = false;
                } else {
                    int v = Integer.parseInt(version);
                    checkAgain = v > Integer.parseInt(GameUtil.getVersionCode(kxqp));
                }
            } else {
                if (checkAgain) {
                    Log.d(TAG, "md5 mismatch " + file);
                }
                checkAgain = false;
            }

        } catch(Exception e) {
            checkAgain = false;
        }
        return checkAgain;
    }

    /**
     * Reusing one Toast replaces the text of a tip still on screen instead of queueing another.
     */
    public void showTips(String str) {
        if (toast == null) {
            toast = Toast.makeText(kxqp, str, Toast.LENGTH_SHORT);
        } else {
            toast.setText(str);
        }
        toast.show();
    }

    /**
     * Starts NextChapter, sleeps 800 ms on the calling thread, then broadcasts the download
     * request with the detail, the download type and the main-activity class name from metadata.
     * The sleep blocks whatever thread calls this, so calling it on the UI thread freezes the
     * screen for that time.
     */
    private void switchToDload(GameDetail detail) {
        // Start NextChapter
        Intent nextChapterIntent = new Intent(kxqp, NextChapter.class);
        startActivity(nextChapterIntent);
        // 等待splash显示出来
        try {
            Thread.sleep(800);
        } catch(Exception e) {
        }
        // 以下开始convey过程
        String className = getMainActivityName();
        String action = getPackageName() + ".action.NextChapter.Download";
        Intent bri = new Intent(action);
        bri.putExtra("detail", detail);
        bri.putExtra("dlType", "download");
        bri.putExtra("mainActivity", className);
        sendBroadcast(bri);
    }

    /**
     * Same sequence as switchToDload but with NEW_TASK, both the local and remote details, the
     * update type and no main-activity name.
     */
    private void switchToUpdate(GameDetail local, GameDetail remote) {
        // Start NextChapter
        Intent nextChapterIntent = new Intent(kxqp, NextChapter.class);
        nextChapterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextChapterIntent);
        // 等待splash显示出来
        try {
            Thread.sleep(800);
        } catch(Exception e) {
        }
        // 以下开始convey过程
        String action = getPackageName() + ".action.NextChapter.Download";
        Intent bri = new Intent(action);
        bri.putExtra("detail", remote);
        bri.putExtra("localDetail", local);
        bri.putExtra("dlType", "update");
        sendBroadcast(bri);

    }

    /**
     * Looks up a launcher favorite whose title equals the trimmed app name. The query authority
     * comes from a provider guarded by the launcher's READ_SETTINGS permission; a null cursor or
     * no row gives false, and any exception counts as a shortcut being present.
     */
    public boolean isAddShortCut() {
        boolean isHave = false;
        String url = "content://";
        try {
            //Permission Denial: reading  requires com.android.launcher.permission.READ_SETTINGS
            url += getAuthorityFromPermission(kxqp, "com.android.launcher.permission.READ_SETTINGS");
            url += "/favorites?notify=true";
            ContentResolver resolver = getContentResolver();
            int resId = getResources().getIdentifier("lebian_app_name", "string", getPackageName());
            Cursor cursor = resolver.query(Uri.parse(url), new String[] {"title", "iconResource"}, "title=?", new String[] {getString(resId).trim()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "isAddShortCut 1");
                cursor.close();
                isHave = true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                isHave = false;
            }
        } catch(Exception e) {
            Log.d(TAG, "isAddShortCut 2");
            isHave = true;
        }
        return isHave;
    }

    /**
     * Returns the authority of the first provider, across installed packages in package-manager
     * order, whose read or write permission equals the given one; null when none does or the
     * permission is null.
     */
    private String getAuthorityFromPermission(Context context, String permission) {
        if (permission == null)
            return null;
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packInfos != null) {
            for (PackageInfo info : packInfos) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo provider: providers) {
                        if (permission.equals(provider.readPermission))
                            return provider.authority;
                        if (permission.equals(provider.writePermission))
                            return provider.authority;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Worker run under extractSync, used after an update is skipped or fails. Unlike onResume it
     * only copies the package file to external storage: the config, the original file and the
     * stored resExtracted stay as they are, and the new savePath lives only in this in-memory
     * detail. It then waits for overlay assets and launches the game, or the main activity when
     * the package file is missing.
     */
    public void startGame() {
        final VersionManager vm = VersionManager.getInstance();
        vm.setContext(kxqp);
        new Thread() {
            public void run() {
                synchronized (GameUtil.extractSync) {
                    try {
                        vm.convey(GameConfig.DEF_GAMEID);

                        SharedPreferences sharedPreferences = getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        String resExtracted = sharedPreferences.getString("resExtracted", null);
                        String filename = sharedPreferences.getString("components", null);
                        long sdFree = 0;
                        GameUtil util = GameUtil.getIntance();
                        String cfgPath = null;
                        GameDetail detail = null;
                        if (resExtracted != null && filename != null) {
                            cfgPath = resExtracted + "3rd/config/" + filename;
                            detail = vm.parseLocalConfig(cfgPath);
                        }
                        if (util.hasExternalStorage()) {
                            String path = GameJNI.getExternalStorageDirectory();
                            sdFree = GameUtil.getFreeSpace(path);
                        }
                        if (resExtracted != null && resExtracted.startsWith("/data") && sdFree > 0 && detail != null && detail.savePath != null) {
                            File f = new File(detail.savePath);
                            Log.d(TAG, "detail.savePath=" + detail.savePath + " exists=" + f.exists() + " f.len=" + f.length() + " sdFree=" + sdFree);
                            if (f.exists() && f.length() + 1024 < sdFree) {
                                String pkgName = getPackageName();
                                StringBuffer resExtPathSb = new StringBuffer(GameJNI.getExternalStorageDirectory()).append(File.separator).append(".").append(pkgName).append(File.separator).append("game_res/");
                                String resExtPath = resExtPathSb.toString();
                                try {
                                    String targetCfg = resExtPath + "3rd/config/" + filename;
                                    String targetApk = resExtPath + "3rd/jar/" + detail.savePath.substring(detail.savePath.lastIndexOf('/') + 1);
                                    new File(targetApk).getParentFile().mkdirs();
                                    util.copyFile(f, new File(targetApk));
                                    detail.savePath = targetApk;
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        int uflag = 0;
                        if (GameJNI.checkWifiState()) {
                            uflag |= 2;
                        }
                        synchronized(GameUtil.overlaySync) {
                            if (enableOverlay && util.isAssetsing()) {
                                GameUtil.overlaySync.wait();
                            }
                        }
                        SharedPreferences updatePref = getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        int version = updatePref.getInt("version", -1);
                        int level = updatePref.getInt("level", -1);
                        boolean haveUpdate = false;
                        if (detail != null && new File(detail.savePath).exists()) {
                            if (!haveUpdate) {
                                Log.d(TAG, "start third party Game");
                                startGame(detail.savePath);
                            }
                        } else {
                            if (!haveUpdate) {
                                Log.d(TAG, "start mainActivity");
                                startMainActivity();
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    //for backward compatible
    public void startGame(Intent intent) {
        // Reads the path from the extra.apk.path extra; a missing extra passes null to
        // startGame(String).
        String path = intent.getStringExtra("extra.apk.path");
        startGame(path);
    }

    /**
     * Without the SDK the main activity opens instead. Otherwise the download-complete
     * notification is cancelled, game processes are killed unless the last onDestroy prestarted
     * one, and the prestart flag is consumed. mSuccessCallback is scheduled 60,000 ms later; if
     * the host is destroyed first, onDestroy removes it and the crash test keeps success unset.
     */
    public void startGame(String path) {
        Log.d(TAG, "startGame path:" + path);
        if (!GameSdk.sdkExists(kxqp)) {
            Log.d(TAG, "startGame sdk not exists");
            startMainActivity();
        } else {
            NotificationManager mn = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mn.cancel(DownloadComponentService.DOWNLOAD_COMPLETE_NOTE_ID);
            if (!getSharedPreferences("excl_lb_lbmain", Context.MODE_PRIVATE).getBoolean("prestart", false)) {
                Log.d(TAG, "not prestarted previously");
                GameUtil.getIntance().killGameProcesses(kxqp);
            }
            getSharedPreferences("excl_lb_lbmain", Context.MODE_PRIVATE).edit().remove("prestart").commit();
            handler.removeCallbacks(mSuccessCallback);
            handler.postDelayed(mSuccessCallback, 60 * 1000);
            GameUtil.getIntance().startApp(gameSdk, path, GameUtil.getIntance().getParam(path), true);
            // The runningGameId written here is the one onCreate and onDestroy remove again.
            getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit().putString("runningGameId", GameConfig.DEF_GAMEID).commit();
        }
    }

    /**
     * Starts the app without launch parameters; it does nothing inside the VM or without the SDK.
     */
    public void startGame(String path, boolean hasActivity) {
        Log.d(TAG, "startGame2 path:" + path);
        if (!runOnVm && GameSdk.sdkExists(kxqp)) {
            GameUtil.getIntance().startApp(gameSdk, path, null, hasActivity);
        } else {
            Log.d(TAG, "startGame2 OnVm:" + runOnVm);
        }
    }

    /**
     * State of the loading animation: views bound by showLoadingProgress, the bar maximum used to
     * scale percentages, the current percentage iCount, and the run time in seconds.
     */
    private TextView firstText = null;
    private ProgressBar firstProgressBar = null;
    private int totalFirstProgress = 300;
    private int iCount = 0;
    private int FIRST_READY_TIME = 30;

    /**
     * Created once per instance; showLoadingProgress does nothing once it is set, and
     * handleMessage reads isInterrupted on it, so it must exist before progress messages arrive.
     */
    private Thread mProgressThread = null;
    private boolean stopProgress = false;

    /**
     * Sets the loading layout and starts a thread that, every 200 ms for FIRST_READY_TIME seconds,
     * advances iCount through three phases (0-50, 50-80, 80-100) and posts a changed value as
     * MSG_FIRST_START_PROGRESS. A second call on the same instance does nothing.
     */
    private void showLoadingProgress(boolean firstTime) {
        if (mProgressThread == null) {
            Drawable background = getBackGroundDrawable();
            if (background != null) {
                getWindow().setBackgroundDrawable(background);
            }
            String packageName = getPackageName();
            int resId = getResources().getIdentifier("lebian_first_start", "layout", packageName);
            int resId2 = getResources().getIdentifier("lebian_text_first", "id", packageName);
            int resId3 = getResources().getIdentifier(firstTime ? "lebian_first_time_start" : "lebian_loading_pls_wait", "string", packageName);
            FIRST_READY_TIME = firstTime ? 8 : 5;
            int resId4 = getResources().getIdentifier("lebian_firstProgressBar", "id", packageName);
            setContentView(resId);
            firstText = (TextView)findViewById(resId2);
            firstText.setText(resId3);
            firstProgressBar = (ProgressBar)findViewById(resId4);
            totalFirstProgress = firstProgressBar.getMax();
            mProgressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int lastProgress = 0;
                        // For a 5-second run the loop makes 26 ticks (i from 0 to 25), about 5.2
                        // s.
                        for (int i = 0; i <= FIRST_READY_TIME * 1000 / 200; i++) {
                            Thread.sleep(200);
                            if (stopProgress) {
                                return;
                            }
                            // times is the tick count of one phase; for 5 s it is about 8.33.
                            // Phase one gives 6 percent per tick, so i 9 yields 54, and phase two
                            // adds 3.6 per tick past 8.33, reaching 81 at i 17. Phase three adds
                            // 2.4 per tick past 16.67 and yields 100 at i 25.
                            float times = 1000.0f * FIRST_READY_TIME / 600;
                            if (iCount < 50) {//0~50%
                                iCount = (int)((50.0f / times) * i);
                            } else if (iCount < 80) {//50~80%
                                iCount = (int)((30.0f / times) * (i - times)) + 50;
                            } else {//80~100%
                                iCount = (int)((20.0f / times) * (i - 2 * times)) + 80;
                            }
                            // Messages are sent only on a change and only while the bar is on
                            // screen, so a hidden bar stops updates without ending the thread.
                            if (lastProgress != iCount && firstProgressBar != null && firstProgressBar.getVisibility() == View.VISIBLE && firstProgressBar.isShown()) {
                                lastProgress = iCount;
                                Message msg = handler.obtainMessage();
                                msg.what = GameConfig.MSG_FIRST_START_PROGRESS;
                                msg.arg1 = iCount;
                                handler.sendMessage(msg);
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mProgressThread.start();
        }
    }

    /**
     * gameSdk is set only in the full branch of onCreate, so this is reached only after that
     * branch has run; the states used are 1 on a fresh creation, 2 on a later resume, 3 on pause
     * and 4 on destroy.
     */
    private void notifyState(int state) {
        gameSdk.notifyState(state);
    }

    /**
     * Reads mainActivity from the host activity's metadata; missing metadata or any lookup failure
     * is logged and gives null, in which case the launch intent gets no explicit component.
     */
    private String getMainActivityName() {
        String className = null;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(kxqp.getComponentName(), PackageManager.GET_META_DATA);
            className = info.metaData.getString("mainActivity");
        } catch(Exception e) {
            Log.d(TAG, "getMainActivityName e:" + e);
        }
        return className;
    }

    /**
     * Launches at once when the prestart service is ready; otherwise defers to whichever comes
     * first, the service connection or mWaitRemote 3 s later.
     */
    private void startMainActivity() {
        if (remoteReady) {
            startMainActivity(null);
        } else {
            needStartMain = true;
            handler.postDelayed(mWaitRemote, 3000);
        }
    }

    /**
     * A null intent is replaced by one copying the host launch intent's action, data string and
     * scheme, aimed at the metadata main activity. An intent with both wx extras is reused with
     * CLEAR_TOP, SINGLE_TOP and NEW_TASK, aimed at the main activity named in KXQP's metadata.
     * Other intents start unchanged. Failures are only logged.
     */
    private void startMainActivity(Intent intent) {
        try {
            String className = null;
            if (intent == null) {
                intent = new Intent();
                action = kxqp.getIntent().getAction();
                String scheme = kxqp.getIntent().getScheme();
                String uri = kxqp.getIntent().getDataString();
                if (!"null".equals(scheme)) {
                    LogUtil.v("getDataString :" + kxqp.getIntent().getDataString());
                    intent.putExtra("uri", uri);
                    intent.putExtra("scheme", scheme);
                }
                intent.setAction(action);
                className = getMainActivityName();
            } else {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("wx_token") && extras.containsKey("wx_callback")) {
                    // backward compatible
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ActivityInfo info = getPackageManager().getActivityInfo(new ComponentName(getPackageName(), "com.galtenor.open.KXQP"), PackageManager.GET_META_DATA);
                        if (info != null) {
                            className = info.metaData.getString("mainActivity");
                        }
                    } catch(PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (className != null) {
                Log.d(TAG, "startMainActivity className:" + className);
                ComponentName cn = new ComponentName(getPackageName(), className);
                intent.setComponent(cn);
            }

            startActivity(intent);
            // Recorded only after startActivity returns, so a launch that throws leaves
            // runningGameId as it was.
            getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("runningGameId", GameConfig.DEF_GAMEID).commit();
        } catch(Exception e) {
            Log.d(TAG, "startMainActivity e:" + e);
        }
    }

    // 微信客户端做callback之后用于区分是否返回到原来的游戏。
    private boolean startedByWx() {
        // Both wx_token and wx_callback must be present; either one alone does not count.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        return (extras != null && extras.containsKey("wx_token") && extras.containsKey("wx_callback"));
    }

    /**
     * Marks the screen paused for the next resume and strips the loading views and background so
     * the host turns transparent.
     */
    private final Runnable mPauseCallback = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "PauseCallback kxqp=" + kxqp);
            mStatePaused = true;
            if (firstText != null) {
                firstText.setVisibility(View.GONE);
            }
            if (firstProgressBar != null) {
                firstProgressBar.setVisibility(View.GONE);
            }
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    };

    /**
     * Marks the crash test as passed in excl_lb_crash, which makes onResume's tryApk true on every
     * later launch.
     */
    private final Runnable mSuccessCallback = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mSuccessCallback:  kxqp=" + kxqp);
            SharedPreferences sp = getSharedPreferences("excl_lb_crash", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            sp.edit().putBoolean("success", true).commit();
        }
    };

    /**
     * Runs when the prestart service has not connected within 3 s. It drops the pending request,
     * kills orphaned processes of this package, and launches the main activity only if the top
     * activity is com.galtenor.open.KXQP, so a host already covered by another screen is left
     * alone.
     */
    private final Runnable mWaitRemote = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mWaitRemote kxqp=" + kxqp);
            needStartMain = false;
            chkProcess(kxqp);
            String top = GameUtil.getTopActivity(kxqp);
            Log.d(TAG, "mWaitRemote top:" + top);
            if (top.equals("com.galtenor.open.KXQP")) {
                startMainActivity(null);
            }
        }
    };
    /**
     * Used by the PrestartService binding made in onCreate.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "PrestartService disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "PrestartService ready");
            remoteReady = true;
            if (needStartMain) {
                handler.removeCallbacks(mWaitRemote);
                needStartMain = false;
                startMainActivity(null);
            }
            IPrestart prestart = IPrestart.Stub.asInterface(service);
            try {
                prestart.empty();
            } catch(Exception e) {
                Log.d(TAG, "LBNOTE prestart.empty()");
            }
            try {
                kxqp.unbindService(this);
            } catch(Exception e) {
                Log.d(TAG, "LBIGNORE unbindService");
            }
        }
    };

    /**
     * Serves the bindreq and unbindreq actions prefixed by the package name, registered without a
     * permission in onCreate.
     */
    private BroadcastReceiver bgReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(getPackageName() + ".action.bindreq")) {
                bindBG();
            } else if (action.equals(getPackageName() + ".action.unbindreq")) {
                unbindBG();
            }
        }

    };

    /**
     * Handles the three download broadcasts. finished hides the dialogs and, unless the game is
     * running, verifies the file: a passing apk shows the install dialog, a failure clears the
     * status store, deletes the file and offers a retry. error shows the tip and finishes for a
     * forced update, and progress is relayed through the handler.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.galtenor.open.download.finished")) {
                if (downloadProgress != null && downloadProgress.isShowing()) {
                    downloadProgress.hide();
                }
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.hide();
                }
                // While the default game runs, a finished download is neither verified nor offered
                // for install.
                if (!vm.gameRunning(GameConfig.DEF_GAMEID)) {
                    String fileName = intent.getStringExtra("filepath") + File.separator + intent.getStringExtra("filename");
                    String url = intent.getStringExtra("urlpath");
                    String md5 = intent.getStringExtra("md5");
                    String type = intent.getStringExtra("type");
                    String version = intent.getStringExtra("version");
                    if (checkApkIsOk(type, fileName, md5, version)) {

						Log.d(TAG, "fileName=" + fileName + ",isNeedUpdate=" + isNeedUpdate+", type = " + type);
                        if(type.equals("apk")){	
							showInstallDialog(type, version, url, 0, isNeedUpdate, md5);
						}
                    } else {
                        getSharedPreferences("excl_lb_kxqp", Context.MODE_MULTI_PROCESS).edit().clear().commit();
                        new File(fileName).delete();
                        String packageName = getPackageName();
                        AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
                        int resId = getResources().getIdentifier("lebian_ds_error_dload_failed", "string", packageName);
                        builder.setTitle(getResources().getString(resId));
                        resId = getResources().getIdentifier("lebian_do_you_want_to_retry", "string", packageName);
                        builder.setMessage(getResources().getString(resId));
                        resId = getResources().getIdentifier("lebian_button_ok", "string", packageName);
                        // Retry repeats the same download; downLoadNewApk already shows a progress
                        // dialog.
                        builder.setPositiveButton(getResources().getString(resId), new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downLoadNewApk(url, md5, type, version);
                                if (isNeedUpdate) {
                                    if (downloadProgress == null || !downloadProgress.isShowing()) {
                                        int resIdTemp = getResources().getIdentifier("lebian_downloading", "string", getPackageName());
                                        int resIdTemp2 = getResources().getIdentifier("lebian_please_wait", "string", getPackageName());
                                        downloadProgress = ProgressDialog.show(kxqp, getResources().getString(resIdTemp), getResources().getString(resIdTemp2),
                                                false, false);
                                    }
                                }
                            }
                        });
                        resId = getResources().getIdentifier("lebian_button_cancel", "string", packageName);
                        builder.setNegativeButton(getResources().getString(resId),
                                new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (isNeedUpdate) {
                                    finish();
                                }
                            }
                        });
                        builder.create().show();
                    }
                }
            } else if (action.equals("com.galtenor.open.download.error")) {
                // The error text comes from the broadcast's error extra and is shown through
                // GameJNI.
                GameJNI.onShowTips(intent.getStringExtra("error"));
                if (isNeedUpdate) {
                    finish();
                }
            } else if (action.equals("com.galtenor.open.download.progress")) {
                // Relayed as MSG_UPDATE_PROGRESS so the progress dialog is changed on the
                // handler's thread, not on the receiver's.
                int progress = intent.getIntExtra("progress", 0);
                Log.d(TAG, "DownloadCompleteReceiver progress=" + progress);
                Message msg = handler.obtainMessage();
                msg.what = GameConfig.MSG_UPDATE_PROGRESS;
                msg.arg1 = progress;
                handler.sendMessage(msg);
            }
        }

    };

    /**
     * These private wrappers let the code above call Activity methods without a qualifier; each
     * forwards to kxqp, so all of them throw NullPointerException until setActivity has run.
     */
    private Resources getResources() {
        return kxqp.getResources();
    }

    private String getPackageName() {
        return kxqp.getPackageName();
    }

    /**
     * Callers choose the mode themselves: multi-process on API 11 and later for stores shared
     * across processes, private for the prompt, crash-gate and lbmain stores.
     */
    private SharedPreferences getSharedPreferences(String name, int mode) {
        return kxqp.getSharedPreferences(name, mode);
    }

    private void finish() {
        kxqp.finish();
    }

    private Window getWindow() {
        return kxqp.getWindow();
    }

    private boolean isFinishing() {
        return kxqp.isFinishing();
    }

    private PackageManager getPackageManager() {
        return kxqp.getPackageManager();
    }

    private ContentResolver getContentResolver() {
        return kxqp.getContentResolver();
    }

    private void sendBroadcast(Intent intent) {
        kxqp.sendBroadcast(intent);
    }

    private void startService(Intent intent) {
        kxqp.startService(intent);
    }

    /**
     * Every launch from this class adds NO_ANIMATION and overrides the transition with no
     * animation, so switching from the launcher screen is instant.
     */
    private void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        kxqp.startActivity(intent);
        kxqp.overridePendingTransition(0, 0);
    }

    private Intent getIntent() {
        return kxqp.getIntent();
    }

    private ApplicationInfo getApplicationInfo() {
        return kxqp.getApplicationInfo();
    }

    private Context getApplicationContext() {
        return kxqp.getApplicationContext();
    }

    private void registerReceiver(BroadcastReceiver br, IntentFilter filter) {
        kxqp.registerReceiver(br, filter);
    }

    private void unregisterReceiver(BroadcastReceiver br) {
        kxqp.unregisterReceiver(br);
    }

    private Object getSystemService(String name) {
        return kxqp.getSystemService(name);
    }

    private final String getString(int resId) {
        return kxqp.getString(resId);
    }

    private void setContentView(int resId) {
        kxqp.setContentView(resId);
    }

    private View findViewById(int id) {
        return kxqp.findViewById(id);
    }

    /**
     * No file descriptors are written, so the contents mask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the two flags under the keys the Parcel constructor reads; the keys must stay in step
     * with it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("started", started);
        bundle.putBoolean("mStateSaved", mStateSaved);
        Log.d(TAG, "writeToParcel started=" + started + ", mStateSaved=" + mStateSaved);
        dest.writeBundle(bundle);
    }

    /**
     * Picks the external app folder <ext>/.<pkg>/ when the card has at least 20,766,720 bytes
     * free, otherwise /data/data/<pkg>/gameplugins/<pkg>/; for example 30,000,000 free bytes
     * select the card and 10,000,000 do not. The result is never null.
     */
    private StringBuffer getExtPath() {
        StringBuffer resExtPath = null;
        long sdFree = 0;
        if (GameUtil.getIntance().hasExternalStorage()) {
            String path = GameJNI.getExternalStorageDirectory();
            sdFree = GameUtil.getFreeSpace(path);
        }
        if (sdFree >= 20766720L) {
            resExtPath = new StringBuffer(GameJNI.getExternalStorageDirectory()).append(File.separator).append(".").append(getPackageName()).append(File.separator);
        }
        if (resExtPath == null) {
            resExtPath = new StringBuffer("/data/data/").append(getPackageName()).append("/gameplugins/");
            resExtPath.append(getPackageName());
            resExtPath.append("/");
        }
        return resExtPath;
    }
    /**
     * Set once by onCreate and read by every later lifecycle method to choose between the
     * pass-through and the normal paths.
     */
    private boolean runOnVm = false;
    private boolean backFromWx = false;
    private boolean thirdCrashed = false;
    private GameSdk gameSdk;

    /**
     * Looks up a drawable by name in the host package; getIdentifier returns 0 when it is absent,
     * which yields null and leaves the window background unchanged.
     */
    public Drawable getBackGroundDrawable() {
        Drawable background = null;
        int resId = getResources().getIdentifier("lebian_main_background_normal", "drawable", getPackageName());
        if (resId == 0) {
            background = null;
        } else {
            background = getResources().getDrawable(resId);
        }
        return background;
    }

    /**
     * False as declared; it gates the overlay extraction in onCreate and the waits on overlaySync
     * in both worker threads.
     */
    private boolean enableOverlay = false;
    // kill orphaned processes of this package (parent pid 1) listed by "ps"
    private void chkProcess(Context context){
        // Runs the ps command and reads the header row starting with USER to find the PID and PPID
        // columns; both stay 0 if no such row appears. Rows whose last column is exactly the
        // package name (so :suffix processes are excluded) and whose parent pid is 1 are killed.
        try {
            Process proc = Runtime.getRuntime().exec("ps");
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            String[] cmd;
            int colPID = 0;
            int colPPID = 0;
            String packageName = context.getPackageName();
            while ((line = br.readLine()) != null) {
                if (line.startsWith("USER")) {
                    String[] header = line.split("\\s+");
                    for(int i = 0; i < header.length; i++) {
                        if (header[i].equals("PID")) {
                            colPID = i;
                        } else if (header[i].equals("PPID")) {
                            colPPID = i;
                        }
                    }
                    break;
                }
            }
            while((line = br.readLine()) != null) {
                if (line.endsWith(packageName)) {
                    cmd = line.split("\\s+");
                    if (cmd[colPPID].equals("1") && cmd[cmd.length - 1].equals(packageName)) {
                        Log.d(TAG, "found pid=" + cmd[colPID] + ", name=" + packageName);
                        android.os.Process.killProcess(Integer.parseInt(cmd[colPID]));
                        // After each kill, remoteRunningPid is polled up to 6 times, sleeping 50
                        // ms while a remote process is still alive, so one kill waits at most
                        // about 300 ms.
                        int retry = 1;
                        int remotePid;
                        do {
                            remotePid = GameUtil.getIntance().remoteRunningPid();
                            if (remotePid > 0) {
                                Log.d(TAG, "waiting remote " + remotePid + " exit retry=" + retry);
                                Thread.sleep(50);
                            }
                        }while(remotePid > 0 && ++retry <= 6);
                    }
                }
            }
            br.close();
            proc.destroy();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
