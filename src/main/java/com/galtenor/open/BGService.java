/*
 * Runs a background service that turns start intents into messages handled on its own
 * HandlerThread, and shuts itself down once it is idle. onStartCommand maps each action to a
 * message code, or acts on it directly. SVCHandler sends each code to a download helper, a
 * domain-check thread, an update-prompt timer or a home launch. Busy state lives in a static
 * counter and a static set of scheduled-message keys: work adds to one of them before it starts
 * and removes from it when done. Whenever both become empty, an unbind broadcast is scheduled
 * after 5 seconds and a process kill check after 10 seconds; each fires only if nothing became
 * busy meanwhile.
 */
package com.galtenor.open;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BGService extends Service implements BusyManager {

	private static final String TAG = "BGService";
	private static final boolean DEBUG = true;
	public static final String ACT_NEW_VERSION = "com.galtenor.open.action.fw";
	public static final String ACT_BACKUP_DOMAIN_CHK = "com.galtenor.open.action.dmchk";

	public static final int TYPE_FW_DEFAULT = 0;
	public static final int TYPE_FW_DLOK = 1;

	/**
	 * Message codes for SVCHandler; codes 3 and 4 are the idle-shutdown timers and are never
	 * counted as busy.
	 */
	private static final int MSG_DLOAD_COMP_SERVICE = 1;
	private static final int MSG_DLOAD_SERVICE = 2;
	private static final int MSG_DELAY_CHECK_KILL = 3;
	private static final int MSG_DELAY_UNBIND = 4;
	private static final int MSG_BACKUP_DOMAIN_CHECK = 5;
	private static final int MSG_SHOW_FLOAT_WINDOWN = 6;
	private static final int MSG_DELAY_START_MAIN = 7;

	private ConnectivityManager mConnectMgr;
	private DataStateReceiver mNetworkStateReceiver;
	private int mShakeRetry = 0;
	private boolean mWaitingConnection = false;
	private SVCHandler mSVCHandler;
	private Looper mSVCLooper;
	private Context mContext;
	private DownloadComponentService dloadCompSvc;
	private DownloadService dloadSvc;
	private IBinder mDownloadHelper = new DownloadHelper();
	/**
	 * busyCount counts work in flight and busyMsg holds one key per pending scheduled message;
	 * both are static, so every instance shares them, and isBusy is true while either is
	 * non-empty.
	 */
	private static int busyCount = 0;
	private static Set<String> busyMsg = new HashSet<String>();
	public static int GENERIC_TYPE_PKGADDED = 1;
	private GameSdk gameSdk;

	/**
	 * Schedules a delayed internal message; messages other than the unbind
	 * and kill checks are tracked as busy until they are handled.
	 */
	private void scheduleImplMsg(Context ctx, int nMsg, int time) {

		if (DEBUG)
			Log.i(TAG, "scheduleImplMsg nMsg=" + nMsg + ", time = " + time);
		// The idle timers are left out because counting them as busy would keep isBusy true, so
		// they could never find the service idle.
		if (nMsg != MSG_DELAY_CHECK_KILL && nMsg != MSG_DELAY_UNBIND) {
			addMsg(this, nMsg);
		}
		// Dropping any pending message with the same code restarts its delay, so each new idle
		// moment pushes the kill check back instead of stacking checks.
		mSVCHandler.removeMessages(nMsg);
		Message msg = mSVCHandler.obtainMessage(nMsg);
		// arg2 of 1 marks a scheduled message, which tells handleMessage to release it with
		// removeMsg rather than remove.
		msg.arg2 = 1;
		mSVCHandler.sendMessageDelayed(msg, time);
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate###");
		mConnectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		HandlerThread ht = new HandlerThread("BGService");
		ht.start();
		mSVCLooper = ht.getLooper();
		mSVCHandler = new SVCHandler(mSVCLooper);
		mContext = getApplicationContext();

		VersionManager.getInstance().setContext(mContext);
		dloadSvc = new DownloadService(this, mContext);
		dloadCompSvc = new DownloadComponentService(this, mContext);

		gameSdk = GameSdk.getInstance();
		gameSdk.sdkInit(getApplicationContext());
		VersionManager.getInstance().rmConveyingFlag();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The outer add/remove pair holds the service busy while the intent is dispatched.
		// handleMsg adds its own count, so for a handled action the count goes 1, then 2, back to
		// 1 at the end of this method, and to 0 when SVCHandler finishes, which arms the idle
		// timers.
		add(this);
		if (intent == null || intent.getAction() == null) {
			remove(BGService.this);
		} else {
			String ac = intent.getAction();
			String pkgName = mContext.getPackageName();
			if (DEBUG)
				Log.d(TAG, "onStartCommand action=" + ac);
			// A bind-request broadcast is sent for every non-null action, before the action is
			// dispatched.
			Intent it = new Intent(pkgName + ".action.bindreq");
			sendBroadcast(it);
			if (intent.getAction().equals("com.galtenor.open.action.gameverchk")) {

				handleMsg(MSG_DLOAD_COMP_SERVICE, startId, intent);
			} else if (intent.getAction().equals("com.galtenor.open.action.apkverchk")) {

				handleMsg(MSG_DLOAD_SERVICE, startId, intent);
			} else if (intent.getAction().equals("com.galtenor.open.action.dmchk")) {
				handleMsg(MSG_BACKUP_DOMAIN_CHECK, startId, intent);
			} else if (intent.getAction().equals(ACT_NEW_VERSION)) {
				int type = intent.getIntExtra("type", TYPE_FW_DEFAULT);
				if (DEBUG)
					Log.d(TAG, "ACT_NEW_VERSION type=" + type);
				if (type == TYPE_FW_DEFAULT) {
					handleMsg(MSG_SHOW_FLOAT_WINDOWN, startId, intent);
					// Saved in a static field so that RefreshTask can read the update details when
					// it shows the prompt.
					upateIntent = new Intent(intent);
				} else if (type == TYPE_FW_DLOK) {
					SharedPreferences sprf;
					// On API 11 and above the mode value 4 is Context.MODE_MULTI_PROCESS, so
					// writes made to these preferences by other processes are reloaded.
					int version = 4;
					if (Build.VERSION.SDK_INT >= 11) {
						sprf = getSharedPreferences("excl_lb_gameInfo", version);
					} else {
						sprf = getSharedPreferences("excl_lb_gameInfo", Context.MODE_PRIVATE);
					}
					// This type queues no message: it clears the running game id, conveys the
					// default game, kills other processes and relaunches this app's launch
					// activity cleared to the top.
					sprf.edit().remove("runningGameId").commit();
					VersionManager.getInstance().convey(GameConfig.DEF_GAMEID);
					GameUtil.getIntance().killThirdProcesses();
					Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
			remove(BGService.this);
		}
		return Service.START_STICKY;
	}

	/**
	 * Queues the intent as the payload of a message for the service thread; arg2 of 0 means the
	 * add made here is undone by remove in handleMessage after the work finishes.
	 */
	private void handleMsg(int msg, int startId, Intent intent) {
		add(BGService.this);
		if (DEBUG)
			Log.d(TAG, "handleMsg msg=" + msg);
		Message m = mSVCHandler.obtainMessage(msg, intent);
		m.arg1 = startId;
		m.arg2 = 0;
		mSVCHandler.sendMessage(m);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy###");
		unregisterDataStateListener();
		// Quitting the looper ends the handler thread, so pending messages, including the idle
		// timers, never run.
		mSVCLooper.quit();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void unregisterDataStateListener() {
		if (mNetworkStateReceiver != null) {
			unregisterReceiver(mNetworkStateReceiver);
			mNetworkStateReceiver = null;
		}
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return mDownloadHelper;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Binder returned from onBind; its only interface method does nothing, so binding carries no
	 * calls.
	 */
	public class DownloadHelper extends IDownloadComponent.Stub {
		public BGService getService() {
			return BGService.this;
		}

		@Override
		public void empty() {
		}
	}

	private final class SVCHandler extends Handler {
		public SVCHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the HandlerThread, so the two download handlers run one at a time and off
			// the main thread.
			switch (msg.what) {
			case MSG_DLOAD_SERVICE:
				dloadSvc.onHandleIntent((Intent) msg.obj);
				break;
			case MSG_DLOAD_COMP_SERVICE:
				dloadCompSvc.onHandleIntent((Intent) msg.obj);
				break;
			case MSG_DELAY_CHECK_KILL:
				// Checked again when the timer fires: any work added during the 10-second delay
				// cancels this shutdown.
				if (!isBusy()) {
					Log.d(TAG, "nothing to do, quit");
					BGService.this.stopSelf();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				break;
			case MSG_DELAY_UNBIND:
				if (!isBusy()) {
					if (DEBUG)
						Log.d(TAG, "send unbind req");
					String pkgName = getPackageName();
					Intent it = new Intent(pkgName + ".action.unbindreq");
					sendBroadcast(it);
				}
				break;
			case MSG_BACKUP_DOMAIN_CHECK:
				checkDomain();
				break;
			case MSG_SHOW_FLOAT_WINDOWN:
				// At most one polling timer exists at a time; add(timer) keeps the service busy
				// until RefreshTask cancels the timer and calls remove(timer).
				if (timer == null) {
					finished = false;
					timer = new Timer();
					add(timer);
					timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
				}
				break;
			case MSG_DELAY_START_MAIN:
				if(DEBUG){
					Log.d(TAG, "start main");
				}
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setPackage(getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				break;
			default:
				break;
			}
			if (DEBUG)
				Log.d(TAG, "handle msg finished, msg=" + msg.what);
			// Releases the busy entry taken for this message: removeMsg for scheduled messages
			// (arg2 1), remove for those queued by handleMsg (arg2 0).
			if (msg.what != MSG_DELAY_CHECK_KILL && msg.what != MSG_DELAY_UNBIND) {
				if (msg.arg2 == 1) {
					removeMsg(BGService.this, msg.what);
				} else {
					remove(BGService.this);
				}
			}

		}
	}

	@Override
	public synchronized void add(Object o) {
		busyCount++;
		if (DEBUG)
			Log.d(TAG, "add o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyMsg.size()));
	}
	
	@Override
	public synchronized void addMsg(Object o, int msg) {
		String key = o.getClass().getName() + String.valueOf(msg);
		busyMsg.add(key);
		if (DEBUG)
			Log.d(TAG, "add msg=" + key + ", busyCount=" + (busyCount + busyMsg.size()));
	}

	@Override
	public synchronized void removeMsg(Object o, int msg) {
		String key = o.getClass().getName() + String.valueOf(msg);
		if (busyMsg.contains(key)) {
			busyMsg.remove(key);
			if (DEBUG)
				Log.d(TAG, "remove msg=" + key + ", busyCount=" + (busyCount + busyMsg.size()));
			if (!isBusy()) {
				scheduleImplMsg(BGService.this, MSG_DELAY_UNBIND, 5 * 1000);
				scheduleImplMsg(BGService.this, MSG_DELAY_CHECK_KILL, 10 * 1000);
			}
		}
	}

	@Override
	public synchronized void remove(Object o) {
		busyCount--;
		if (DEBUG)
			Log.d(TAG, "remove o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyMsg.size()));
		// When the last piece of work ends, both idle timers are armed again, replacing any
		// pending ones.
		if (!isBusy()) {
			scheduleImplMsg(BGService.this, MSG_DELAY_UNBIND, 5 * 1000);
			scheduleImplMsg(BGService.this, MSG_DELAY_CHECK_KILL, 10 * 1000);
		}
	}

	@Override
	public boolean isBusy() {
		return busyCount > 0 || !busyMsg.isEmpty();
	}

	/**
	 * Runs the spare-domain query on its own thread with 60-second connect and read timeouts, and
	 * holds a busy count for the thread's whole run so the idle shutdown cannot fire mid-query.
	 */
	private void checkDomain() {
		new Thread() {
			@Override
			public void run() {
				Log.d(TAG, "checkDomain entered @" + this);
				add(this);
				HttpParams params = new BasicHttpParams();
				int timeout = 60 * 1000;
				// Set the timeout in milliseconds until a connection is
				// established.
				HttpConnectionParams.setConnectionTimeout(params, timeout);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(params, timeout);

				VersionManager.getInstance().querySpareDomain(params);
				remove(this);
			}
		}.start();
	}
	
	private class DataStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "DataStateReceiver intent=" + intent.getAction());
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Synchronizes on mConnectMgr because notifyAll needs its monitor; threads waiting
				// on it wake once the active network is connected.
				synchronized (mConnectMgr) {
					boolean connected = false;
					ConnectivityManager mgr = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetInfo = mgr.getActiveNetworkInfo();

					if (activeNetInfo != null) {
						connected = activeNetInfo.isConnected();
					}

					if (connected) {
						mConnectMgr.notifyAll();
						mWaitingConnection = false;
					}
				}
			}
		}
	}

	private Timer timer;
	private static Intent upateIntent;
	private Handler handler = new Handler();
	/**
	 * finished is static and is set once the prompt is queued; this stops further polling until
	 * the posted Runnable resets it.
	 */
	private static boolean finished = false;

	/**
	 * Polls every 500 ms on the Timer thread. It stops without a prompt when finished is set or
	 * the top activity is a NextChapter or prompt screen, and it keeps waiting while KXQP is on
	 * top. Otherwise, once the app is in the foreground and update details are saved, it cancels
	 * itself and posts the prompt.
	 */
	class RefreshTask extends TimerTask {

		@Override
		public void run() {
			String topActivity = GameUtil.getTopActivity(mContext);
			Log.d(TAG, "finished = " + finished);
			if (finished || (topActivity != null && (topActivity.contains("NextChapter") || topActivity.equals("com.galtenor.open.PromptActivity")))) {
				if (timer != null) {
					remove(timer);
					timer.cancel();
					timer = null;
				}
				return;
			}
			if (GameUtil.isForwardground(mContext) && upateIntent != null) {
				Log.d(TAG, "topActivity = " + topActivity);

				if (topActivity != null && topActivity.equals("com.galtenor.open.KXQP")) {
					return;
				}

				finished = true;
				if (timer != null) {
					remove(timer);
					timer.cancel();
					timer = null;
				}
				// show the update prompt after a short delay
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						GameDetail gd = (GameDetail) upateIntent.getSerializableExtra("detail");
										
						boolean dataConnection = upateIntent.getBooleanExtra("dataConnection", false);
						Intent it = new Intent(mContext, PromptActivity.class);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("detail", gd);
						it.putExtra("dataConnection", dataConnection);
										
						startActivity(it);
						finished = false;
						
					}
				}, 3000);
			}
		}

	}

}
