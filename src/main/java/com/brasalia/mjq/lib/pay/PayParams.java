/*
 * Serializable purchase request holding the item, price, count and pay type, plus the order that
 * is filled in after the server replies.
 */
package com.brasalia.mjq.lib.pay;

import com.brasalia.mjq.lib.model.response.ResOrder;

import java.io.Serializable;

public class PayParams implements Serializable {
	public int shopid;
	public int price;
	public int count;
	
	public int payType;
	public ResOrder order;
}
