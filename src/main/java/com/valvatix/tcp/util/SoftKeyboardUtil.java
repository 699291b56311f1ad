/*
 * Reports the soft keyboard's height through a listener by checking the window's visible frame
 * after each layout pass.
 */
package com.valvatix.tcp.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘监听：键盘打开或关闭时报告其高度
 */
public class SoftKeyboardUtil {

	public interface OnSoftKeyboardChangeListener {
		void onSoftKeyBoardChange(int softKeybardHeight, boolean visible);
	}

	public static void observeSoftKeyboard(Activity activity, final OnSoftKeyboardChangeListener listener) {
		final View decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts at 0, so nothing is reported until the keyboard first covers part of the
			// window, and afterwards only changes are passed on.
			private int previousHeight = 0;

			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				// the part of the window that the keyboard covers
				int height = Math.max(0, decorView.getHeight() - rect.bottom);
				// Repeated layouts with the same height, such as 820 for a 1920-pixel view whose
				// visible frame ends at 1100, report nothing more; a return to 0 reports visible
				// false.
				if (height != previousHeight) {
					previousHeight = height;
					listener.onSoftKeyBoardChange(height, height > 0);
				}
			}
		});
	}
}
