/*
 * Registry of Payment handlers keyed by an int sign type. add builds a handler by reflection from
 * a simple class name in this package, gives it the current Context and stores it; pay sends an
 * order to the handler for its sign type. The lifecycle methods pass init, resume, pause, stop,
 * exit and context changes on to every registered handler. create must run before instance.
 */
package com.brasalia.mjq.lib.pay;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.brasalia.mjq.lib.util.LogUtil;

public class PaymentService{
	
	/**
	 * Added in front of simple names, so the name YSDKPayment loads
	 * com.brasalia.mjq.lib.pay.YSDKPayment.
	 */
	private static final String CLSS_NAME_PREFIX = "com.brasalia.mjq.lib.pay.";
	
	/**
	 * SparseArray keeps its keys sorted, so the valueAt loops visit handlers in ascending
	 * sign-type order.
	 */
	SparseArray<Payment> payments = new SparseArray<Payment>(10);
	
	private Context context;
	
	private static PaymentService instance;

    private PaymentService(Context context){
        this.context = context;
    }

    public static PaymentService instance() {
        if (instance == null) {
            throw new RuntimeException("instance is null!You must calll create() to init!");
        }
        return instance;
    }
    
    public static PaymentService create(Context context) {
        instance = new PaymentService(context);
        return instance;
    }
    
    /**
     * The class needs a public no-argument constructor. Any exception, including a class that is
     * not a Payment, is logged and null is returned.
     */
    private <T extends Payment> T createPayment(String clssName) {
		
		Payment payment = null;
		
		try {
			
			payment = (Payment) Class.forName(clssName).newInstance();
			payment.setContext(context);
			return (T) payment;
			
		} catch (Exception e) {
            LogUtil.e(e);
        }
		
		return null;
	}
	
	public PaymentService add(int signType, String simpleName) {
		// An empty or null name is ignored; adding a sign type again replaces its handler.
		if ( !TextUtils.isEmpty(simpleName)) {
			payments.put(signType, createPayment(CLSS_NAME_PREFIX + simpleName));
		}
		return this;
	}

	public PaymentService remove(int signType) {
		payments.remove(signType);
		return this;
	}
    
    public void initInApplication() {
		for ( int i = 0; i < payments.size(); i++) {
			Payment p = payments.valueAt(i);
			p.initInApplication();
		}
	}

    public void initInActivity() {
		for ( int i = 0; i < payments.size(); i++) {
			Payment p = payments.valueAt(i);
			p.initInActivity();
		}
	}
    
    public void pay(int signType, String orderNo, PayParams p, Payment.PaymentCallback paymentCallback){
    	Payment payment = payments.get(signType);
    	// A handler must be registered for signType before this call.
    	payment.pay(orderNo, p, paymentCallback);
    }

	/**
	 * The new Context goes to every registered handler as well, and add gives it to handlers
	 * created later.
	 */
	public void setContext(Context context) {
		this.context = context;
		for ( int i = 0; i < payments.size(); i++) {
			Payment p = payments.valueAt(i);
			p.setContext(context);
		}
	}

	public void onStop() {
		for ( int i = 0; i < payments.size(); i++) {
			Payment p = payments.valueAt(i);
			p.onStop();
		}
	}

	public void exit() {
		for ( int i = 0; i < payments.size(); i++) {
			Payment p = payments.valueAt(i);
			p.exit();
		}
	}

	public void onResume() {
		for ( int i = 0; i < payments.size(); i++) {
			Payment p = payments.valueAt(i);
			p.onResume();
		}
	}

	public void onPause() {
		for ( int i = 0; i < payments.size(); i++) {
			Payment p = payments.valueAt(i);
			p.onPause();
		}
	}

}
