/*
 * Serves as the single entry point the game calls for setup, login, payment and lifecycle events,
 * passing each on to payment, network, audio and third-party helpers. Setup must run in order:
 * attachBaseContext stores the application context and creates GameInfo. initInApplication then
 * reads that context and GameInfo's pay map to register payment channels. initInActivity swaps in
 * the Cocos activity as context and prepares PayTask and YSDK. login posts third-party user info
 * to the server, fills GameInfo with the returned uid and token, removes forbidden payment
 * channels and reports through a LoginListener.
 */
package com.brasalia.mjq.lib.sdk;

import android.app.Application;
import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.audio.AudioFunc;
import com.brasalia.mjq.lib.audio.AudioManager;
import com.brasalia.mjq.lib.model.GameInfo;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.net.MApiService;
import com.brasalia.mjq.lib.net.MApiXutilRequest;
import com.brasalia.mjq.lib.pay.PayParams;
import com.brasalia.mjq.lib.pay.PayTask;
import com.brasalia.mjq.lib.pay.PaymentService;
import com.brasalia.mjq.lib.third.LogingManager;
import com.brasalia.mjq.lib.third.YSDKMgr;
import com.brasalia.mjq.lib.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK入口类
 */
public class ZennonoSdk {

    /**
     * Lazily created singleton; protected so a subclass can construct it and store itself here
     * before instance() is first called.
     */
    protected static ZennonoSdk instance;

    /**
     * Integer sign types that name payment channels; they are the same kind of int key that
     * GameInfo's pay map and PaymentService.add/remove use.
     */
    public static final int PAY_SIGN_MOBILE = 0;
    public static final int PAY_SIGN_ALIPAY = 1;
    public static final int PAY_SIGN_TELECOM = 101;
    public static final int PAY_SIGN_MOBILE_SDK = 103;
    public static final int PAY_SIGN_UNICOM_UNIPAY = 107;
    public static final int PAY_SIGN_UNICOM_SMS = 111;
    public static final int PAY_SIGN_TELECOM_EGAME = 37;

    public static final int PAY_SIGN_WX_SDK = 147;
    public static final int PAY_SIGN_GE_REN_FU = 200;

    public static final int PAY_SIGN_STRONG_MOBILE_MM = 134;
    
    protected ZennonoSdk(){

    }

    public static ZennonoSdk instance(){
        if (instance == null){
            instance = new ZennonoSdk();
        }
        return instance;
    }

    /**
     * Holds the application context after attachBaseContext, then the Cocos activity after
     * initInActivity.
     */
    private Context context;
    private HttpUtils mHttpUtils = new HttpUtils();

    /**  在Application的onCreate()执行 */
    public void initInApplication(Context application){
        LogUtil.init();
        LogUtil.d("ZennonoSdk initInApplication()");
        PaymentService ps = PaymentService.create(context);
        // Copies every entry of GameInfo's pay map into PaymentService, keyed by sign type and
        // valued by a class simple name. Registration must finish before ps.initInApplication
        // starts the channels.
        for(int i=0;i<GameInfo.instance().getPayMap().size();i++){
            int signtype = GameInfo.instance().getPayMap().keyAt(i);
            String simpleName = GameInfo.instance().getPayMap().valueAt(i);
            ps.add(signtype, simpleName);
            LogUtil.v(signtype+simpleName);
        }
        ps.initInApplication();
        MApiService.create(context);
        // Audio uses the Application passed in rather than the stored context field.
        AudioManager.create(application, AudioFunc.AUDIO_ENCODE_TYPE_AMR);
    }

    /**  在cocos父activity的onCreate()执行 */
    public void initInActivity(Cocos2dxActivity context){
        LogUtil.d("ZennonoSdk initInActivity()");
        this.context=context;
        Global.mainActivity=context;        
        PaymentService ps = PaymentService.instance();
        ps.setContext(context);
        PayTask.create(context);        
        YSDKMgr.instance().initInApplication(context);
    }

    /**  在Application的attachBaseContext()执行 */
    public void attachBaseContext(Application application){
        this.context = application;
        GameInfo.create(application);
        GameInfo.instance().getPayMap().get(PAY_SIGN_STRONG_MOBILE_MM);
    }

    /**
     * Never asks the user; it always reports false to the listener at once.
     */
    public void exit(ExitListener exitListener) {
        exitListener.onExit(false);
    }

    public void thirdLogin() {
        LogingManager.instance().login();
    }


    /**
     * Wraps the user info under the key infoType, such as "wxinfo" or "info", so the server can
     * tell which source sent it. The listener is called once on either path.
     */
    public void login(JSONObject wxinfo,final String infoType, final LoginListener loginListener) {
        JSONObject data = new JSONObject();
        try {
            data.put(infoType,wxinfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = MApiXutilRequest.getInsance().newLogin(data,true);
        // Same URL that is sent below; it is built here only for the log line.
        String str = Global.SERVER_PAY+"wxlogin";
        LogUtil.d("login params :"+str+"..."+params);
        // On failure loginListener gets a failed result (code 51).
        mHttpUtils.send(HttpRequest.HttpMethod.POST,Global.SERVER_PAY+"wxlogin",params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException exception, String message) {
                LogUtil.d("HttpException :"+exception+", arg1 :"+message);
                loginListener.onComplete(false,new Result(51),null,null);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result=responseInfo.result;
                LogUtil.d("onSuccess result:"+responseInfo.result);
                try {
                    JSONObject jsonO = new JSONObject(result);
                    // Throws if "data" or "uid"/"token" is missing. The catch then reports a
                    // failed login to the listener, and isLogined is not set.
                    JSONObject data = jsonO.getJSONObject("data");
                    GameInfo g = GameInfo.instance();
                    g.userid = data.getString("uid");
                    g.token = data.getString("token");
                    // When myspcode is present, spcode must be present too; otherwise getString
                    // throws and the login is reported as failed.
                    if(data.has("myspcode")){
                        g.mySpCode=data.getString("myspcode");
                        g.SpCode=data.getString("spcode");
                    }
                    g.isLogined=true;
                    PaymentService ps = PaymentService.instance();
                    // Forbidden channels from the server are removed before ps.initInActivity, so
                    // that step runs on the payment set without them.
                    for(Integer sdk:g.forbiddenSdk){
                        ps.remove(sdk);
                    }
                    ps.initInActivity();
                    // Result code 1 marks a successful login for the listener.
                    Result r= new Result(1);
                    loginListener.onComplete(true,r,g.userid,g.token);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginListener.onComplete(false,new Result(51),null,null);
                }
            }
        });
    }
    /**
     * 支付
     * @param shopid	商品id
     * @param price	商品价格
     * @param count	商品数量
     * @param payType	支付方式
     * @param listener	支付回调
     */
    public void pay(int shopid, int price, int count, int payType, PayListener listener) {
        GameInfo g = GameInfo.instance();
        PayParams p = new PayParams();
        p.shopid=shopid;
        p.price=price;
        p.count=count;        
        p.payType=payType;
        PayTask.instance().pay(p,listener,false);
    }

    /**
     * 注销
     * @param listener 注销回调
     */
    public void logout(LogoutListener listener) {
        GameInfo g = GameInfo.instance();
        // Not logged in (no successful login since startup): fails at once with result code 1001.
        if(!g.isLogined){
            Result r= new Result(1001);
            listener.onComplete(false,r);
        }else {
            Map<String, String> beSignForm = new HashMap<String, String>();
            beSignForm.put("token",g.token);
            beSignForm.put("userid",g.userid);
            beSignForm.put("ext", "");
            beSignForm.put("format", "json");
        }
    }

    public interface LoginListener {
        public void onComplete(boolean complete,Result result,String userid,String token);
    }

    public interface PayListener {
        public void onOrderComplete(boolean complete,Result result);
    }
    public interface LogoutListener {
        public void onComplete(boolean complete,Result result);
    }

    public interface ActionListener{
        public void onComplete(boolean complete,Result result,String msg);
    }

    public interface ExitListener{
        public void onExit(boolean isexit);
    }

    /**
     * Exit, resume and pause only forward to PaymentService, which must already exist from
     * initInApplication.
     */
    public void exit(){
        PaymentService ps = PaymentService.instance();
        ps.exit();
    }

    public void onResume(){
        PaymentService ps = PaymentService.instance();
        ps.onResume();
    }

    public void onPause(){
        PaymentService ps = PaymentService.instance();
        ps.onPause();
    }

}
