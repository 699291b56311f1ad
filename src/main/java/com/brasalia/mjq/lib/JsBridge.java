/*
 * Static entry points that the game's JavaScript calls through the cocos2d-x bridge, each of which
 * logs and hands off to AudioManager, LogingManager, ZennonoSdk or the GameInfo singleton. The js*
 * methods carry results back the other way. Each one URL-encodes the text fields of a Result,
 * builds a JSON object, and then evaluates a named JS function with that JSON as its argument on
 * the GL thread of Global.mainActivity. Shared state is static: the share listener,
 * Global.SERVER_PAY and the GameInfo fields that login reads and writes.
 */
package com.brasalia.mjq.lib;

import android.content.pm.ActivityInfo;

import com.brasalia.mjq.lib.audio.AudioFunc;
import com.brasalia.mjq.lib.audio.AudioManager;
import com.brasalia.mjq.lib.model.GameInfo;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.sdk.ZennonoSdk;
import com.brasalia.mjq.lib.third.LogingManager;
import com.brasalia.mjq.lib.util.LogUtil;
import com.brasalia.mjq.lib.util.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Js接口封装
 */
public class JsBridge {
	/**
	 * The record calls return the AudioManager singleton's status code unchanged; this class gives
	 * the value no meaning of its own.
	 */
	public static int startRecord()
	{
    LogUtil.v("js call startRecord()");
		return AudioManager.getInstance().startRecord();
	}

	public static int stopRecord()
	{
    LogUtil.v("js call stopRecord()");
		return AudioManager.getInstance().stopRecord();
	}

	public static int cancelRecord()
	{
    LogUtil.v("js call cancelRecord()");
		return AudioManager.getInstance().cancelRecord();
	}
	public static void playRecord(String uniqueid, String callbackInfo)
	{
    LogUtil.v("js call playRecord()," + "uniqueid=" + uniqueid + ",callbackInfo=" + callbackInfo);
		// callbackInfo is opaque here; the download and playback callbacks below send a
		// callbackInfo field back to JS.
		AudioManager.getInstance().play(uniqueid, callbackInfo);
	}
	//第三方登录
	public static void thirdLogin(int type)
	{
    LogUtil.v("js call thirdLogin()::"+type);
		LogingManager.instance().thirdLogin(type);
	}
  //第三方退出
  public static void thirdExitApp(int type)
  {
    LogUtil.v("js call thirdExitApp()："+type);
    LogingManager.instance().thirdExitApp(type);
  }
  //第三方切换账号
  public static void thirdChangeAccount(int type)
  {
    LogUtil.v("js call thirdChangeAccount()："+type);
    LogingManager.instance().thirdChangeAccount(type);
  }
  //模拟登录
	public static void mocksLogin()
	{
    LogUtil.v("js call mocksLogin()");
		LogingManager.instance().mocksLogin();
	}
	//js登录成功后回调，通知游戏登录成功
	public static void noticeLogined(String uid,String token)
	{
    LogUtil.v("js call noticeLogined()" + "uid=" + uid);
		GameInfo g = GameInfo.instance();
		// These values are stored in the GameInfo singleton, but jsLoginCallback does not read uid
		// or token from it; it reads only the sp codes.
		g.userid = uid;
		g.token = token;
	}
	//支付
	public static void pay(int shopid, int price, int count,int payType)
	{
    LogUtil.v("js call pay()...." + payType);

		// Every order result goes to jsPayCallback whatever the success flag is; the flag is only
		// logged, and JS tells outcomes apart by code.
		ZennonoSdk.instance().pay(shopid, price, count, payType,
				new ZennonoSdk.PayListener() {

					@Override
					public void onOrderComplete(boolean success, Result res) {
            LogUtil.v("js call pay() onOrderComplete...." + res + "..." + success);
              jsPayCallback(res);
					}

				});
	}
	//设置服务器地址
	public static void setServerUrl(String url)
	{
    LogUtil.v("js call setServerUrl() " + url);
	}
	//js设置 支付回调接口
	public static void setServerPayUrl(String url) {
    LogUtil.d("js call setServerPayUrl()" + url);
		// The pay URL is a process-wide static, and each call replaces the earlier value.
		Global.SERVER_PAY = url;
	}
	// 分享结果通知
    public static int ShareNotify(int code) {
        // With no listener set, the code is dropped; the return value is 0 in either case.
        if (mListener != null) {
            mListener.Success(code);
        }
        return 0;
    }
    private static OnShareListener mListener;


    /**
     * Although this is an instance method, it writes the static field, so there is one listener
     * per process and the latest one set wins.
     */
    public void setOnShareListener(final OnShareListener listener) {
        mListener = listener;
    }

    // 0为横屏，其他为竖屏
    public static void changeOrientation(int val){
        LogUtil.w("changeOrientation:"+val);
        // Only 0 selects landscape; any other value, including a negative one, selects portrait.
        if (val == 0){
            Global.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Global.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * js请求是否有网络
     */
    public static int checkNet(){
        int res = 1;
        // When offline, the JS login handler also receives code 1002 with null uid and token, and
        // the method returns 0; when online it returns 1 and sends nothing.
        if(!SystemUtil.checkNet(Global.mainActivity)) {
          Result rs = new Result(1002);
          jsLoginCallback(rs, null, null);
          res = 0;
        }
        return res;
    }

  //=====java call js====
  public static void jsLoginCallback(Result res, String uid, String token){
    // urlEncodeRes changes res in place, so passing the same Result through two callbacks would
    // encode its text twice.
    urlEncodeRes(res);
    JSONObject jobj=new JSONObject();
    try{
      //101视为登录成功，返回0
      jobj.put("code", res.getCode() == 101 ? 0:res.getCode());
      jobj.put("error", res.getError());
      jobj.putOpt("external", res.getExternal());
      // put with a null value leaves the key out, so the offline callback from checkNet carries no
      // uid or token keys at all.
      jobj.put("uid", uid);
      jobj.put("token", token);
      jobj.put("humanTip", res.getHumanTip());

      jobj.put("unionid", LogingManager.unionid);
      GameInfo g = GameInfo.instance();
      jobj.put("myspcode", g.mySpCode);
      jobj.put("spcode", g.SpCode);
    } catch (JSONException e) {
      LogUtil.e(e);
    }
    // The JSON string is built on the calling thread, and only the string is captured, so later
    // changes to res do not affect what JS receives.
    final String jsonStr = jobj.toString();
    LogUtil.d("jsLoginCallback() code=" + res.getCode() + ",uid=" + uid);

    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        // JSON object text is also a valid JS literal, so it can be placed directly between the
        // call's parentheses.
        Cocos2dxJavascriptJavaBridge.evalString("weixinloginCallback(" + jsonStr + ")");
      }
    });
  }

  //微信登出返回，给js打标记
  public static void jsLogoutCallback(){
    // Logout carries no payload; JS gets only the call itself.
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString("weixinlogoutCallback()");
      }
    });

  }

  //js取消录音回调
  public static void jsCancelRecordCallback(Result res){
    urlEncodeRes(res);
    JSONObject jobj=new JSONObject();
    try{
      jobj.put("code", res.getCode());
      jobj.put("error", res.getError());
      jobj.putOpt("external", res.getExternal());
      jobj.put("humanTip", res.getHumanTip());
    } catch (JSONException e ){
      LogUtil.e(e);
    }
    final String jsonStr = jobj.toString();
    LogUtil.d("jsCancelRecordCallback() " + jsonStr);
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString("cancelRecordCallback(" + jsonStr + ")");
      }
    });
  }

  //js上传音频回调
  public static void jsUploadSoundCallback(Result res, String uniqueid){
    urlEncodeRes(res);
    JSONObject jobj=new JSONObject();
    try{
      jobj.put("code", res.getCode());
      jobj.put("error", res.getError());
      // A null uniqueid leaves the key out of the object instead of sending JSON null.
      jobj.put("uniqueid", uniqueid);
      jobj.putOpt("external", res.getExternal());
      jobj.put("humanTip", res.getHumanTip());
    } catch (JSONException e ){
      LogUtil.e(e);
    }
    final String jsonStr = jobj.toString();
    LogUtil.d("jsUploadSoundCallback() " + jsonStr);
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString("uploadSoundCallback(" + jsonStr + ")");
      }
    });
  }

  //js下载音频回调
  public static void jsDownLoadedSoundCallback(Result res, String uniqueid, String callbackInfo){
    urlEncodeRes(res);
    JSONObject jobj=new JSONObject();
    try{
      jobj.put("code", res.getCode());
      jobj.put("error", res.getError());
      jobj.put("uniqueid", uniqueid);
      jobj.putOpt("external", res.getExternal());
      jobj.put("callbackInfo", callbackInfo);
      jobj.put("humanTip", res.getHumanTip());
    } catch (JSONException e ){
      LogUtil.e(e);
    }
    final String jsonStr = jobj.toString();
    LogUtil.d("jsDownLoadSoundCallback() " + jsonStr);
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString("downLoadSoundCallback(" + jsonStr + ")");
      }
    });

  }

  //js 音频播放准备完成回调
  public static void jsPreparedPlaySoundCallback(Result res, AudioFunc.AudioInfo audioInfo){
    urlEncodeRes(res);
    JSONObject jobj=new JSONObject();
    try{
      jobj.put("code", res.getCode());
      jobj.put("error", res.getError());
      // audioInfo must not be null; if it is, a NullPointerException escapes, because only
      // JSONException is caught.
      jobj.put("uniqueid", audioInfo.uniqueid);
      jobj.putOpt("external", res.getExternal());
      jobj.put("callbackInfo", audioInfo.callbackInfo);
      jobj.put("duration", audioInfo.duration);
      jobj.put("humanTip", res.getHumanTip());
    } catch (JSONException e ){
      LogUtil.e(e);
    }
    final String jsonStr = jobj.toString();
    LogUtil.d("jsPreparedPlaySoundCallback() " + jsonStr);
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString("preparedPlaySoundCallback(" + jsonStr + ")");
      }
    });

  }

  //js 音频播放完成回调
  public static void jsPlaySoundFinishCallback(Result res, AudioFunc.AudioInfo audioInfo){
    urlEncodeRes(res);
    JSONObject jobj=new JSONObject();
    try{
      jobj.put("code", res.getCode());
      jobj.put("error", res.getError());
      jobj.put("uniqueid", audioInfo.uniqueid);
      jobj.putOpt("external", res.getExternal());
      jobj.put("callbackInfo", audioInfo.callbackInfo);
      jobj.put("humanTip", res.getHumanTip());
    } catch (JSONException e ){
      LogUtil.e(e);
    }
    final String jsonStr = jobj.toString();
    LogUtil.d("jsPlaySoundFinishCallback() " + jsonStr);
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString("playSoundFinishCallback(" + jsonStr + ")");
      }
    });


  }
  //js 返回Mic声音大小
  public static void jsUpdateMicDb(float db){
    LogUtil.d("jsUpdateMicDb() db:" + db);
    // The copy is final so that the anonymous Runnable can capture it; a value of 12.5 evaluates
    // as updateMicDb(12.5).
    final float finalDb = db;
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString("updateMicDb(" + finalDb + ")");
      }
    });
  }

  /**
   * 微信分享回调
   * @param success
   */
  public static void jsShareCallback(boolean success) {
    LogUtil.d("jsShareCallback() success:" + success);
    final boolean _success = success;
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        // On success both functions run in this order; on failure only shareCallback(false) runs.
        if(_success) {
          Cocos2dxJavascriptJavaBridge.evalString("onWeichatShareCallBack('1')");
        }
        Cocos2dxJavascriptJavaBridge.evalString("shareCallback(" + _success + ")");
      }
    });
  }

  //js 支付回调，2视为支付成功，返回0
  public static void jsPayCallback(Result res){
    urlEncodeRes(res);
    JSONObject jobj=new JSONObject();
    try{
      // The pay SDK's code 2 becomes 0 for JS; every other code passes through unchanged, e.g. 5
      // stays 5.
      jobj.put("code", res.getCode() == 2 ? 0:res.getCode());
      jobj.put("error", res.getError());
      jobj.putOpt("external", res.getExternal());
      jobj.put("humanTip", res.getHumanTip());
    } catch (JSONException e ){
      LogUtil.e(e);
    }
    final String jsonStr = jobj.toString();
    LogUtil.d("jsPayCallback() " + jsonStr);
    Global.mainActivity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString("payCallback(" + jsonStr + ")");
      }
    });
  }

  //对返回给js的文本字段做url编码
  private static void urlEncodeRes(Result res){
    try{
      if(res.getError() != null){
        res.setError(URLEncoder.encode(res.getError(), "utf-8"));
      }
      if(res.getExternal() != null){
        res.setExternal(URLEncoder.encode(res.getExternal(), "utf-8"));
      }
      if(res.getHumanTip() != null){
        res.setHumanTip(URLEncoder.encode(res.getHumanTip(), "utf-8"));
      }
    } catch (UnsupportedEncodingException e){
      LogUtil.w(e);
    }
  }

  /**
   * Declared native, so its body lives in a library loaded through JNI rather than in Java.
   */
  public static native void meixinLoginSuccJson(String json);

  /**
   * ShareNotify passes its code to this listener.
   */
  public interface OnShareListener {
    void Success(int code);
  }
}
