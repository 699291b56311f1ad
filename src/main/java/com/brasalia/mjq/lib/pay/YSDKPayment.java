/*
 * Payment handler for YSDK purchases. pay reads zoneId, ysdkExt and goodsTokenUrl from the order
 * content the server sent, encodes the diamond shop icon as PNG and starts YSDKApi.buyGoods. The
 * outcome arrives later through showPayResult, which maps the YSDK code onto the shared Result and
 * reports it through onComplete. The constructor stores itself as the static instance, so instance
 * works only after PaymentService has created one by reflection.
 */
package com.brasalia.mjq.lib.pay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brasalia.mjq.lib.R;
import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.third.YSDKCallback;
import com.tencent.ysdk.api.YSDKApi;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class YSDKPayment extends Payment {

	private static YSDKPayment instance;
	private static final String TAG = "YSDKPayment";
	
	public YSDKPayment() {
		super();
		instance = this;
	}

	public static YSDKPayment instance() {
        if (instance == null) {
            throw new RuntimeException("instance is null!You must calll create() to init!");
        }
        return instance;
    }
	
	@Override
	public void initInApplication() {
	}

	@Override
	public void initInActivity() {
	}

	/**
	 * One Result is shared by pay and showPayResult, and it carries the order number from pay to
	 * the later callback.
	 */
	Result r = new Result();
	@Override
	public void pay(String orderNo, PayParams p, PaymentCallback paymentCallback) {
		super.pay(orderNo, p, paymentCallback);
		r.setOrderno(orderNo);
		try {
			JSONObject data = new JSONObject(p.order.data.contentRaw);
			String zoneId = data.getString("zoneId");
			String ysdkExt = data.getString("ysdkExt");
			String goodsTokenUrl = data.getString("goodsTokenUrl");
			
				Bitmap bmp = BitmapFactory.decodeResource(Global.mainActivity.getResources(), R.drawable.poker_shop_item_diamonds);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The PNG format is lossless, so the quality value of 100 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] appResData = baos.toByteArray();
				Log.d(TAG, "-->YSDKPayment PAYPARAMS:" + zoneId+"..."+goodsTokenUrl+"..."+ysdkExt);
				YSDKApi.buyGoods(zoneId, goodsTokenUrl, appResData, ysdkExt, new YSDKCallback());
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// maps the YSDK pay result code to the internal result code
	public void showPayResult(int code) {
		// Code 0 becomes 2, the success code PayTask checks for; 1 becomes 1010 and 2 becomes
		// 1008. Any other code leaves the previous code in r.
		if(code == 0){
			r.setCode(2);
		}else if(code == 1){
			r.setCode(1010);
		}else if(code == 2){
			r.setCode(1008);
		}
		onComplete(r.getOrderno(), r);
	}

}
