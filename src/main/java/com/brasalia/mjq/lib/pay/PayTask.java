/*
 * Runs a purchase in two steps. pay posts the item, count, pay type and user token to the server's
 * wxpay endpoint through MApiXutilRequest, then builds a ResOrder from the sign type, order number
 * and content in the reply. dispatchSDKPurchase hands that order to the Payment that
 * PaymentService holds for the sign type and reports to the listener: result code 2 means success,
 * and any other code means failure. create must run before instance is called.
 */
package com.brasalia.mjq.lib.pay;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.model.GameInfo;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.model.response.ResOrder;
import com.brasalia.mjq.lib.net.MApiXutilRequest;
import com.brasalia.mjq.lib.sdk.ZennonoSdk;
import com.brasalia.mjq.lib.third.YSDKMgr;
import com.brasalia.mjq.lib.util.Base64;
import com.brasalia.mjq.lib.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTask {

	private static PayTask instance;
	private Context context;
	
    private Map<Integer, ZennonoSdk.PayListener> payListeners = new HashMap<Integer, ZennonoSdk.PayListener>();
    
    private HttpUtils mHttpUtils = new HttpUtils();
    
	private PayTask(Context context){
		this.context = context;
	}
	
	/**
	 * This throws instead of creating the instance on demand, because building one needs a
	 * Context.
	 */
	public static PayTask instance() {
		if (instance == null) {
			throw new RuntimeException("instance is null!You must calll create() to init!");
		}
		return instance;
	}
	
	/**
	 * Each call replaces the previous instance.
	 */
	public static PayTask create(Context context) {
		instance = new 	PayTask(context);
		instance.init();
		return instance;
	}
	
	private void init(){
	
	}
	
	
	/**
	 * Sends the order request without waiting for the reply; the listener is reached only through
	 * dispatchSDKPurchase, after a reply that parses.
	 */
	public void pay(final PayParams p, final ZennonoSdk.PayListener listener, boolean isRetry) {
		
			int shopid = p.shopid;
			int price = p.price;
			int count = p.count;
			int payType = p.payType;
			
			GameInfo g = GameInfo.instance();
			JSONObject data = new JSONObject();
			try {
				data.put("uid", g.userid);
				data.put("shopid", shopid);
				data.put("shopcount", count);
				data.put("token", g.token);
				data.put("pay_type", payType);
				// YSDK pay also sends the parameters kept by YSDKMgr.
				if (payType == YSDKMgr.PAY_TYPE) {
					data.put("parameters", YSDKMgr.instance().parameters);
				}
			} catch (JSONException e) {
				LogUtil.e(e);
			}
			
			Log.e("pay pqh", "..." + g.userid + ".." + Global.SERVER_PAY );
			// Passing isLogin false makes the wrapper include the session token.
			RequestParams params = MApiXutilRequest.getInsance().newLogin(data, false);
			mHttpUtils.send(HttpRequest.HttpMethod.POST,Global.SERVER_PAY+"wxpay", params,new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException exception, String message) {
					LogUtil.d("HttpException :" + exception + ", arg1 :" + message);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					Log.e("", "onSuccess result:" + responseInfo.result);
					try {
						// The reply must hold a data object with a content object, an int signtype
						// and a string orderno. If any of these is missing, the JSONException is
						// printed and no payment starts.
						JSONObject data = new JSONObject(result).getJSONObject("data");
						JSONObject content = data.getJSONObject("content");
						
						p.order = new ResOrder();
						p.order.data = new ResOrder.Payinfo();
						// The content is kept as raw text, and the chosen Payment parses it later.
						p.order.data.contentRaw = content.toString();
						// The signtype picks which registered Payment handles the order in
						// PaymentService.
						p.order.data.signtype = data.getInt("signtype");
						p.order.data.orderno = data.getString("orderno");
						LogUtil.d("content :" + content);
						
						dispatchSDKPurchase(p, listener);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

	}
	
	
    /**
     * When isbin is true, msg is Base64-decoded and sent as binary data to port 0; otherwise it is
     * sent as plain text. Only the sent intent is passed, so delivery is not reported.
     */
    private void sendSms(boolean isbin, String phonenum, String msg, PendingIntent sendIntent) {
        if (isbin) {
            SmsManager.getDefault().sendDataMessage(phonenum, null, (short) 0, Base64.decode(msg), sendIntent, null);
        } else {
            SmsManager.getDefault().sendTextMessage(phonenum, null, msg, sendIntent, null);
        }
    }   
    
    
    
    private void handleOrderFailed(Result r, ZennonoSdk.PayListener listener) {
        listener.onOrderComplete(false, r);
    }
    
    
	 /**
	  * PaymentService must already be created and hold a Payment for this sign type.
	  */
	 public void dispatchSDKPurchase(final PayParams p, final ZennonoSdk.PayListener listener) {
	        PaymentService.instance().pay(p.order.data.signtype,
	        		p.order.data.orderno,
	        		p,
	                new Payment.PaymentCallback() {
	                    @Override
	                    public void onComplete(Result r) {
	                        // Code 2 is the success code; YSDKPayment sets it when YSDK reports 0.
	                        if (r.getCode() == 2) {
	                            listener.onOrderComplete(true, r);
	                        } else {
	                            handleOrderFailed(r, listener);
	                        }
	                    }
	                });
	    }
}
