/*
 * The first create call makes one Volley request queue, and every later call returns that same
 * queue, ignoring its context.
 */
package com.brasalia.mjq.lib.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * MApiRequest 的请求队列
 */
public class MApiService {
	private static RequestQueue queue;

	public static RequestQueue create(Context context) {
		if (queue == null) {
			queue = Volley.newRequestQueue(context);
		}
		return queue;
	}
}
