/*
 * Singleton that builds xUtils request parameters for the server API. It adds game and channel
 * fields to the caller's JSON, AES-encrypts it with Base64, and wraps it in a JSON body with a
 * timestamp, a format, an MD5 sign and, for non-login calls, the session token. The sign covers
 * only the format, the timestamp and the secret, not the encrypted data. The returned
 * RequestParams carry that JSON as an application/json string body for HttpUtils.send.
 */
package com.brasalia.mjq.lib.net;

import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.brasalia.mjq.lib.model.GameInfo;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.util.AESUtil;
import com.brasalia.mjq.lib.util.MD5;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MApiXutilRequest {
	/**
	 * Created on the first getInsance call and reused after that.
	 */
	private static MApiXutilRequest mApiXutilRequest;
	private HttpUtils mHttpUtils = new HttpUtils();
	
	private MApiXutilRequest(){}
	public static MApiXutilRequest getInsance(){
		if(mApiXutilRequest == null){
			mApiXutilRequest = new MApiXutilRequest();
		}
		return mApiXutilRequest;
	}
	
	public RequestParams newLogin(JSONObject json, boolean isLogin){
		
		GameInfo g = GameInfo.instance();
		// Unix time in seconds; the sign and the op field both use this one reading, so they
		// always match.
		long op = System.currentTimeMillis() / 1000;
		String format = "json";
		
		MD5 md5 = new MD5();
		// The keys go in alphabetical order with no separators; with op 100 the hashed text is
		// format=jsonop=100secret=<secret>.
		String sign = "format=" + format + "op=" + op + "secret=" + Global.SECRET;
		sign = md5.getHash(sign, "MD5");
		
		try {
			json.put("gid", "" + g.gid);
			json.put("cid", "" + g.channelid);
			json.put("sid", "" + g.subchannelid);
			json.put("ver", "" + g.versionName);
			json.put("os", "1");
			json.put("pkg", Global.mainActivity.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("MApiXutilRequest>>>>", "newLogin json...:" + json.toString());
		
		String reqData;
		try {
			reqData = AESUtil.encryptWithBase64(json.toString().getBytes("utf-8"), Global.AESKEY);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		JSONObject newData = new JSONObject();
		
		try {
			
			// A login call has no token yet, so the token is added only when isLogin is false.
			if(!isLogin){
				newData.put("token", g.token);
			}
			newData.put("op", op);
			newData.put("format", format);
			newData.put("sign", sign);
			newData.put("data", reqData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.e("MApiXutilRequest >>>>", "newLogin newData...:" + newData.toString());
		
		RequestParams params = new RequestParams();
		
		try {
			// The body is the raw JSON text in UTF-8, not form fields.
			params.setBodyEntity(new StringEntity(newData.toString(), "UTF-8"));
			Log.e("", "newData.toString() :"+ newData.toString());
			params.setContentType("application/json");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		return params;
		
	}
}
