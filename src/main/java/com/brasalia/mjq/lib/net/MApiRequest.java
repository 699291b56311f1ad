/*
 * Builds a Volley POST request whose body is one form field wrapping an encrypted, signed command,
 * and parses the reply with Gson into the caller's response type. The constructor adds game and
 * channel fields to the caller's JSON, encrypts it with AES and Base64, signs the command plus
 * ciphertext, and stores the result in params, which getParams hands to Volley. On the way back,
 * parseNetworkResponse checks isSuccess: replies that fail it become an MApiError, so the error
 * listener gets them instead of the response listener.
 */
package com.brasalia.mjq.lib.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.brasalia.mjq.lib.model.GameInfo;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.model.response.ResponseData;
import com.brasalia.mjq.lib.util.AESUtil;
import com.brasalia.mjq.lib.util.LogUtil;
import com.brasalia.mjq.lib.util.MD5;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MApiRequest<T extends ResponseData> extends Request<T> {

	private Response.Listener<T> mListener = null;
	/**
	 * Form fields Volley sends; the constructor fills it with the single postdata entry.
	 */
	protected Map<String, String> params = new HashMap<String, String>();
	/**
	 * Gson needs this class to build T at runtime, because the generic type itself is not
	 * available then.
	 */
	private Class<T> mResponseClss;

	public MApiRequest(Class<T> responseClss, String url, JSONObject data, boolean isAddCommonHeader, String cmd, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		 
		super(Method.POST, url, errorListener);
		LogUtil.v(url);
		this.mResponseClss = responseClss;
		mListener = listener;
		setShouldCache(false);
		// Under Volley's DefaultRetryPolicy, the timeout starts at 3000 ms and grows by itself
		// times 1.0 on each of up to 2 retries, so the waits are 3000, 6000 and then 12000 ms.
		setRetryPolicy(new DefaultRetryPolicy(3000, 2, 1.0f));
		
		GameInfo g = GameInfo.instance();
		
		// These puts change the caller's JSONObject and overwrite any keys of the same name. A
		// JSONException here is only logged, and the request is still built.
		try {
			data.put("gid", "" + g.gid);
			data.put("cid", "" + g.channelid);
			data.put("sid", "" + g.subchannelid);
			data.put("ver", "" + g.versionName);
			data.put("os", "1");
			// Global.mainActivity must be set before any request is built.
			data.put("pkg", Global.mainActivity.getPackageName());
		} catch (JSONException e) {
			LogUtil.e(e);
		}
		
		LogUtil.v(data.toString());
		
		String reqData;
		try {
			// The AES input is the UTF-8 bytes of the JSON text; Java guarantees UTF-8, so the
			// rethrow is not expected to run.
			reqData = AESUtil.encryptWithBase64(data.toString().getBytes("utf-8"), Global.AESKEY);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		// sign = md5(cmd + encrypted data + shared secret)
		String signBefore = cmd + reqData + Global.SIGNSECRECT;
		MD5 md5 = new MD5();
		// Using Locale.ENGLISH keeps the lowercasing of the hex letters the same on every device
		// locale.
		String sign = md5.getMD5ofStr(signBefore).toLowerCase(Locale.ENGLISH);
		
		JSONObject postData = new JSONObject();

		try {
			postData.put("cmd", cmd);
			postData.put("data", reqData);
			postData.put("sign", sign);
		} catch (JSONException e) {
			LogUtil.e(e);
		}
		
		// Clearing the map first leaves postdata as the only field sent.
		params.clear();
		params.put("postdata", postData.toString());

	}

	public MApiRequest(Class<T> responseClss, String url, JSONObject data, String cmd, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(responseClss, url, data, true, cmd, listener, errorListener);
	}

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes this map into the POST body.
        return params;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

    	String parsed;
        try {
            // The reply is decoded with the charset named in Content-Type; HttpHeaderParser falls
            // back to ISO-8859-1 when none is given.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        
        LogUtil.v(parsed);
        Gson gson = new Gson();
        // The raw text is kept in rawJson so callers can read fields the response class does not
        // map.
        T resData = gson.fromJson(parsed, mResponseClss);
        resData.rawJson = parsed;
        
        Response<T> response1;
        if ( resData.isSuccess() ) {
        	response1 = Response.success(resData, HttpHeaderParser.parseCacheHeaders(response));
        } else {
        	MApiError e = new MApiError(resData);
        	LogUtil.e(e);
        	response1 = Response.error(e);
        }
        
        return response1;
    }
    
    /**
     * Sorts the keys in ascending order, joins them as key=value with no separator, appends
     * secret=<secret> and returns the lowercase MD5. For example, {b=2, a=1} with secret s hashes
     * the string a=1b=2secret=s.
     */
    protected String signature(Map<String, String> params, String secrect) {
    	
		List<String> keys = new ArrayList<String>();
		for (String key : params.keySet()) {
			keys.add(key);
		}
		Collections.sort(keys);

		StringBuffer bf = new StringBuffer();
		for (String key : keys) {
			bf.append(key + "=" + params.get(key));
		}
		bf.append("secret=" + secrect);
		
		String signBefore = bf.toString();

		MD5 md5 = new MD5();

		String signAfter = md5.getMD5ofStr(signBefore).toLowerCase(Locale.ENGLISH);
		LogUtil.d("signAfter=="+ signAfter);
		return signAfter;
    }
    
	
	/**
	 * Joins params as key=value pairs separated by &, with each value URL-encoded in UTF-8, in
	 * HashMap iteration order; an empty map gives an empty string.
	 */
	private String fomatParams() {
		
		StringBuilder strb = new StringBuilder();
		
		if ( params != null && params.size() > 0 ) {

			boolean isFirstParam = true;

			for ( String key : params.keySet()) {
                if ( isFirstParam ) {
                	isFirstParam = false;
                } else {
                	strb.append("&");
                }
                try {
					strb.append(key).append("=").append(URLEncoder.encode(params.get(key), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					LogUtil.e(e);
				}
			}
			
		}

		return strb.toString();
	}
}
