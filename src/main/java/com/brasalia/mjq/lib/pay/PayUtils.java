/*
 * Tells whether a pay sign needs an SDK: 0, 101 and 111 return false, and every other value
 * returns true.
 */
package com.brasalia.mjq.lib.pay;

public class PayUtils {
    public static final int PAY_SIGN_ZERO_FEE = 0;
    public static final int PAY_SIGN_TENPAY_MOBILE = 101;
    public static final int PAY_SIGN_MCC = 111;
    public static boolean isSDKWithPaySign(final int mPaySign) {
    	
    	if(mPaySign == PAY_SIGN_ZERO_FEE || mPaySign == PAY_SIGN_TENPAY_MOBILE || mPaySign == PAY_SIGN_MCC) {
    		return false;
    	}
    	
    	return true;
    }
}
