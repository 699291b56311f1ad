/*
 * Base for payment methods. A subclass is given a context, initialized at application and activity
 * level, and stores in pay the callback that onComplete reports to. The lifecycle hooks do nothing
 * by default.
 */
package com.brasalia.mjq.lib.pay;

import android.content.Context;

import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.util.LogUtil;

/**
 * 支付方式的基类，由 PaymentService 按签名类型创建和驱动
 */
public abstract class Payment {
	protected Context context;
	private PaymentCallback paymentCallback;

	public Payment() {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public abstract void initInApplication();

	public abstract void initInActivity();

	public void pay(String orderNo, PayParams p, PaymentCallback paymentCallback) {
		// This only stores the callback. A subclass that overrides pay without calling super
		// leaves onComplete with no callback, or with the one from an earlier order.
		this.paymentCallback = paymentCallback;
	}

	/** hands the result of the order to the callback given to pay */
	public void onComplete(String orderNo, Result r) {
		LogUtil.d("pay complete orderNo=" + orderNo + " " + r);
		if (paymentCallback != null) {
			paymentCallback.onComplete(r);
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void exit() {
	}

	public interface PaymentCallback {
		void onComplete(Result r);
	}
}
