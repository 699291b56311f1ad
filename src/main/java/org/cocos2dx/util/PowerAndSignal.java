/*
 * Watches battery, connectivity and signal strength while registered, copies each reading into
 * AppConfig and reports it to the engine through updateSystemEvent. m_activity must be set before
 * telPhontLisntener registers the receiver and the phone listener; unregister_telPhontLisntener
 * undoes both.
 */
package org.cocos2dx.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.valvatix.common.utils.DeviceHelper;
import com.valvatix.game.AppConfig;

/**
 * 监听电量、信号强度和网络类型，记入 AppConfig 并通知引擎（1 电量，2 信号，3 网络类型）
 */
public class PowerAndSignal {
	public Activity m_activity;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is the connectivity change, the only other action registered.
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// The level is scaled to a percent: level 45 of scale 50 gives 90, and a scale of
				// 0 or below leaves the raw level.
				int power = scale > 0 ? level * 100 / scale : level;
				AppConfig.phonePower = power;
				GameUtilJni.mELevel = power;
				GameUtilJni.updatePhonePower(power);
				GameUtilJni.updateSystemEvent(1, power);
			} else {
				// Type stays 0 when there is no connection; otherwise it is DeviceHelper.netType
				// after GetNetSta is called.
				int type = 0;
				if (Util.isNetworkConnected(context)) {
					DeviceHelper.GetNetSta();
					type = DeviceHelper.netType;
				}
				AppConfig.phoneApnType = type;
				GameUtilJni.updateSystemEvent(3, type);
			}
		}
	};

	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			AppConfig.phoneSignal = signalStrength.getLevel();
			GameUtilJni.updateSystemEvent(2, AppConfig.phoneSignal);
		}
	};

	public void telPhontLisntener() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The battery action is sticky, so registering delivers the current level at once.
		m_activity.registerReceiver(receiver, filter);
		TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public void unregister_telPhontLisntener() {
		m_activity.unregisterReceiver(receiver);
		TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}
}
