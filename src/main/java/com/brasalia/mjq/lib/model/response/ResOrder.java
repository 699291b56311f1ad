package com.brasalia.mjq.lib.model.response;

import java.io.Serializable;

/**
 * 下单应答
 */
public class ResOrder extends ResponseData {
	public Payinfo data;

	public static class Payinfo implements Serializable {
		/** the order's content for the payment SDK, as JSON */
		public String contentRaw;
		/**
		 * The sign type, the same key as GameInfo's payMap.
		 */
		public int signtype;
		public String orderno;
	}
}
