/*
 * Shows and removes the single update prompt as a system overlay window, keeping it in static
 * fields so at most one exists until it is removed. createLBWindow registers the context with the
 * BusyManager before showing and undoes that if adding the view fails; removeLBWindow removes the
 * view and unregisters. The layout params are computed once and reused for later windows.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

public class LBWindowManager {
	
	private final static String TAG = "LBWM";

	private static WindowManager mWindowManager;
	private static FloatWindowView mWindow;
	private static WindowManager.LayoutParams mWindowParams;
	private static ActivityManager mActivityManager;
	private static boolean mFinished = false;
	private static BusyManager mBm;
	
	public static void createLBWindow(final Context context, GameDetail detail, boolean dataConn, BusyManager bm) {
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		// A second call while a prompt is showing does nothing, even with a different detail.
		if (mWindow == null) {
			mBm = bm;
			bm.add(context);
			
			Log.d(TAG, "createLBWindow dataConn = " + dataConn + ", detail.forceUpdate = " + detail.forceUpdate);
			
			mWindow = new FloatWindowView(context, detail, dataConn);
			if (mWindowParams == null) {
				mWindowParams = new WindowManager.LayoutParams();
				// Centres horizontally: a 1080-pixel screen and an 800-pixel view give x = 540 -
				// 400 = 140. A MATCH_PARENT width of -1 yields -1 / 2 = 0 in integer division, so
				// x = 540.
				mWindowParams.x = screenWidth / 2 - FloatWindowView.viewWidth / 2; // 设置好悬浮窗的位置
				// A non-positive height such as WRAP_CONTENT falls back to two fifths of the
				// screen: 1920 gives 768 and y = 960 - 384 = 576.
				int dlgH = FloatWindowView.viewHeight > 0 ? FloatWindowView.viewHeight : screenHeight * 2 / 5;
				mWindowParams.y = screenHeight / 2 - dlgH / 2;
				mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 设置好悬浮窗的PHONE类型
				mWindowParams.format = PixelFormat.RGBA_8888;
				// Not focusable and not touch-modal, so key input stays with the app underneath
				// and touches outside the dialog pass through to it.
				mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		        mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		        mWindowParams.width = FloatWindowView.viewWidth;
		        mWindowParams.height = FloatWindowView.viewHeight;
			}
			try {
				windowManager.addView(mWindow, mWindowParams);
			} catch (RuntimeException e) {
				// not shown, e.g. without the overlay permission: nothing is left to remove
				e.printStackTrace();
				mWindow = null;
				bm.remove(context);
			}
		}
	}

	
	/**
	 * Uses the BusyManager saved by createLBWindow; it is a no-op when no window is showing.
	 */
	public static void removeLBWindow(Context context) {
    	Log.d(TAG, "removeLBWindow context = " + context + "," + "mWindow = " + mWindow);
		if (mWindow != null) {
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(mWindow);
			mWindow = null;
			mBm.remove(context);
		}
	}
	
    public static boolean isWindowShowing() {
		return mWindow != null;
	}
    
    public static boolean isFinished() {
		return FloatWindowView.isFinished();
    }
    
    public static void clearStatus() {
    	FloatWindowView.setFinished(false);
    }
    
	/**
	 * Caches the service from the first context passed in; later contexts reuse it.
	 */
	private static WindowManager getWindowManager(Context context) {
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		}
		return mWindowManager;
	}
	
	private static ActivityManager getActivityManager(Context context) {
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
		}
		return mActivityManager;
	}
}
