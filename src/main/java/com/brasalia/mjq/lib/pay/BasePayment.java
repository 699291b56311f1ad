/*
 * Payment that does no setup work at either init stage.
 */
package com.brasalia.mjq.lib.pay;

public class BasePayment extends Payment {

	@Override
	public void initInApplication() {
	}

	@Override
	public void initInActivity() {
	}

}
