/*
 * Receives YSDK callbacks for login, user relations, crash reporting and payment, and turns each
 * result into a call on YSDKMgr or YSDKPayment. Login notifications always end in
 * YSDKMgr.letUserLogin, whatever the flag. Payment notifications become one of three codes passed
 * to YSDKPayment.showPayResult: 0 for success, 1 for cancel, 2 for failure or unknown. Toasts and
 * results rely on Global.mainActivity and the YSDKMgr and YSDKPayment singletons already being set
 * up.
 */
package com.brasalia.mjq.lib.third;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Toast;

import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.pay.YSDKPayment;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YSDKCallback implements UserListener, BuglyListener, PayListener {

	private static final String	YSDK_TAG	= "YSDKCallback";

	public YSDKCallback() {
	}

	@Override
	public void OnLoginNotify(final UserLoginRet ret) {

		//登录回调信息：
		Log.d(YSDK_TAG, "UserLoginRet" + ret.flag);
		// Every branch, including flag 0 and default, calls letUserLogin; the flags differ only in
		// whether a toast is shown first. Flags 1001 to 1005, 2000 to 2004 and 3101 show a
		// message, while 0, 3100 and any other flag stay silent.
		switch (ret.flag) {
			case 0:
				YSDKMgr.instance().letUserLogin();

				break;

			case 1004:
				Toast.makeText(Global.mainActivity, "手机未安装手Q，请安装后重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();

				break;

			case 1005:
				Toast.makeText(Global.mainActivity, "手机手Q版本太低，请升级后重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 1001:
				Toast.makeText(Global.mainActivity, "用户取消授权，请重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 1002:
				Toast.makeText(Global.mainActivity, "QQ登录失败，请重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 1003:
				Toast.makeText(Global.mainActivity, "QQ登录异常，请重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 2000:
				Toast.makeText(Global.mainActivity, "手机未安装微信，请安装后重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 2001:
				Toast.makeText(Global.mainActivity, "手机微信版本太低，请升级后重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 2002:
				Toast.makeText(Global.mainActivity, "用户取消授权，请重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 2003:
				Toast.makeText(Global.mainActivity, "用户拒绝了授权，请重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 2004:
				Toast.makeText(Global.mainActivity, "微信登录失败，请重试", Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;

			case 3100:
				YSDKMgr.instance().letUserLogin();
				break;

			case 3101:
				Toast.makeText(Global.mainActivity,"您的账号没有进行实名认证，请实名认证后重试",Toast.LENGTH_LONG).show();
				YSDKMgr.instance().letUserLogin();
				break;
			default:
				YSDKMgr.instance().letUserLogin();
				break;
		}
	}

	@Override
	public void OnWakeupNotify(WakeupRet ret) {
	}

	@Override
	public void OnRelationNotify(final UserRelationRet relationRet) {
		// The string built here is only logged; the data that matters to the game goes through
		// queryUserInfoResult.
		String result = "";
		result += ("flag:" + relationRet.flag + "\n");
		result += ("msg:" + relationRet.msg + "\n");
		result += ("platform:" + relationRet.platform + "\n");

		// Only the first person in the list is passed on. A null or empty list is only logged, so
		// queryUserInfoResult is never called for it.
		if (relationRet.persons != null && relationRet.persons.size() > 0) {
			PersonInfo personInfo = relationRet.persons.firstElement();

			String nick_name = "nick_name: " + personInfo.nickName + "\n";
			String open_id = "open_id: " + personInfo.openId + "\n";
			String userId = "userId: " + personInfo.userId + "\n";
			String gender = "gender: " + personInfo.gender + "\n";
			String pictureSmall = "picture_small: " + personInfo.pictureSmall + "\n";
			String pictureMiddle = "picture_middle: " + personInfo.pictureMiddle + "\n";
			String pictureLarge = "picture_large: " + personInfo.pictureLarge + "\n";
			String province = "provice: " + personInfo.province + "\n";
			String city = "city: " + personInfo.city + "\n";
			String country = "country: " + personInfo.country + "\n";

			result += "UserInfoResponse json: \n" + nick_name +
					open_id +
					userId +
					gender +
					pictureSmall +
					pictureMiddle +
					pictureLarge +
					province +city +country;

			YSDKMgr.instance().queryUserInfoResult(personInfo);
		} else {
			result += "relationRet.persons is bad";
		}

		Log.d(YSDK_TAG, "-->OnRelationNotify:" + result);
	}


	/**
	 * 增加错误日志记录--通知
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public String OnCrashExtMessageNotify() {
		// The timestamp uses the device's default time zone and locale, since no zone is set on
		// the formatter.
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = formatter.format(now);
		return "new Upload extra crashing message for bugly on " + time;
	}

	/**
	 * 增加错误的附加数据--通知
	 */
	@Override
	public byte[] OnCrashExtDataNotify() {
		// Returns null, so no extra binary data is attached to crash reports.
		return null;
	}

	/**
	 * 支付结果回调
	 */

	@Override
	public void OnPayNotify(PayRet ret) {
		Log.d(YSDK_TAG, "-->OnPayNotify:" + ret.toString());

		// A zero ret means the call completed, and the outcome is read from payState; a nonzero
		// ret means the outcome is read from flag.
		if (0 == ret.ret) {
			switch (ret.payState) {
				//支付成功
				case 0:
					YSDKPayment.instance().showPayResult(0);


					Log.d(YSDK_TAG, "-->PAYSTATE_PAYSUCC:"
							+ "用户支付成功，支付金额" + ret.realSaveNum
							+ ";使用渠道：" + ret.payChannel
							+ ";发货状态：" + ret.provideState
							+ ";业务类型：" + ret.extendInfo
							+ ";" + "建议查询余额："
							+ ret.toString());

					break;

				//支付取消
				case 1:
					YSDKPayment.instance().showPayResult(1);
					Log.d(YSDK_TAG, "-->PAYSTATE_PAYCANCEL:" + "用户取消支付：" + ret.toString());
					break;

				//支付异常
				case 2:
					YSDKPayment.instance().showPayResult(2);
					Log.d(YSDK_TAG, "-->PAYSTATE_PAYERROR:" + "支付异常" + ret.toString());
					break;

				//未知状态
				case -1:
					YSDKPayment.instance().showPayResult(2);
					Log.d(YSDK_TAG, "-->PAYSTATE_PAYUNKOWN:" + "用户支付结果未知，建议查询余额：" + ret.toString());
					break;

				default:
					break;
			}

		} else {

			// In this branch only flag 4001 maps to cancel (1). Every other flag, including an
			// expired login (3100) and the default case, is reported as failure (2).
			switch (ret.flag) {

				//内部错误
				case -1:
					YSDKPayment.instance().showPayResult(2);
					Log.d(YSDK_TAG, "-->Error:" + "支付异常" + ret.toString());
					break;

				//用户支付取消
				case 4001:
					YSDKPayment.instance().showPayResult(1);
					Log.d(YSDK_TAG, "-->Pay_User_Cancle:" + "用户取消支付：" + ret.toString());
					break;

				//参数错误
				case 4002:
					YSDKPayment.instance().showPayResult(2);
					Log.d(YSDK_TAG, "-->Pay_Param_Error:" + "支付失败，参数错误" + ret.toString());
					break;

				//登录态失效
				case 3100:
					YSDKPayment.instance().showPayResult(2);
					Log.d(YSDK_TAG, "-->Login_TokenInvalid:" + "登录态过期，请重新登录：" + ret.toString());
					break;
				default:
					YSDKPayment.instance().showPayResult(2);
					Log.d(YSDK_TAG, "-->Error:" + "支付异常" + ret.toString());
					break;
			}
		}
	}
}
