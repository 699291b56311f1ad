/*
 * Singleton that starts third-party logins and turns their user info into a game login through
 * ZennonoSdk.login, then reports the outcome to the script side through JsBridge.jsLoginCallback.
 * A missing network connection short-circuits with result 1002 before any request is made.
 */
package com.brasalia.mjq.lib.third;

import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.brasalia.mjq.lib.JsBridge;
import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.sdk.ZennonoSdk;
import com.brasalia.mjq.lib.util.LogUtil;
import com.brasalia.mjq.lib.util.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that routes third-party logins and sends their user info to ZennonoSdk.login.
 */
public class LogingManager {

    public static final int THIRD_PARTY_WECHAT  = 45;
    public static final int THIRD_PARTY_QQ  = 90;

    /**
     * Shared static fields; this class never reads or writes them itself.
     */
    public static String unionid  = null;
    public static String access_token  = null;
    public static String openid  = null;
    public static boolean shareFlag  = true;

    private static LogingManager instance;
    public static LogingManager instance(){
        if(instance==null){
            instance = new LogingManager();
        }
        return instance;
    }
    private LogingManager(){

    }

    private int logincount = 0;

    private HttpUtils mHttpUtils = new HttpUtils();

    /**
     * Builds a fake WeChat-style profile and logs in with it, with no real third-party step. The
     * id falls in 10000..109999, for example 0.5 gives (int)(50000+10000) = 60000, and it is
     * reused as openid, nickname, unionid and access_token. The avatar index is 0..9.
     */
    public void mocksLogin(){
        if(!SystemUtil.checkNet(Global.mainActivity)){
            Result result=new Result(1002);
            JsBridge.jsLoginCallback(result, null, null);
        }else{
            JSONObject wxinfo = new JSONObject();
            int oid = (int) (Math.random()*100000+10000);
            int imgid = (int) (Math.random()*10);
            String imgurl = "http://img-host.example/static/head/"+imgid+".jpg";
            try {
                wxinfo.put("openid", oid+"");
                wxinfo.put("nickname", oid+"");
                wxinfo.put("sex", 1);
                wxinfo.put("province", "mocks");
                wxinfo.put("city", "mocks");
                wxinfo.put("country", "CN");
                wxinfo.put("headimgurl", imgurl);
                wxinfo.put("privilege", "");
                wxinfo.put("unionid", oid+"");
                wxinfo.put("access_token", oid+"");
            } catch (JSONException e) {
                LogUtil.e(e);
            }
            LogUtil.v("mocksLogin:"+wxinfo);
            loginGame(wxinfo,"wxinfo");
        }
    }

    /**
     * With no network it reports result 1002 to the script side and returns; with a network
     * connection it does nothing.
     */
    public void login() {

        if(!SystemUtil.checkNet(Global.mainActivity)){
            Result result=new Result(1002);
            JsBridge.jsLoginCallback(result, null, null);
            return;
        }
    }

    /**
     * Only the two YSDK types are forwarded; any other value, including THIRD_PARTY_WECHAT and
     * THIRD_PARTY_QQ, is silently dropped.
     */
    public void thirdLogin(int third_type){
        // Only the two YSDK types are sent to YSDK; every other type is ignored.
        if(third_type == YSDKMgr.THIRD_PARTY_YSDK_QQ || third_type == YSDKMgr.THIRD_PARTY_YSDK_WX){
            YSDKMgr.instance().Login(third_type);
        }

    }


    /**
     *退出游戏
     */
    public void thirdExitApp(int third_type){
        // third_type is only logged; exit and account change always go to YSDK, whatever type is
        // passed.
        Log.d("YSDKMgr", "-->thirdExitApp:"+third_type);
        YSDKMgr.instance().exitApp();

    }

    public void thirdChangeAccount(int third_type) {
        YSDKMgr.instance().changeAccount();

    }

    /**
     * Sends the info under the key "info", unlike mocksLogin, which uses "wxinfo". If a put
     * throws, no login request is sent.
     */
    public void postLoginData(String nickname, int sex, String third_id, int third_party,String avatar) {
        JSONObject info = new JSONObject();
        try {
            info.put("nickname",nickname);
            info.put("sex",sex);
            info.put("third_id",third_id);
            info.put("third_party",third_party);
            info.put("avatar",avatar);
            loginGame(info, "info");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loginGame(JSONObject wxinfo, final String infoType) {
        ZennonoSdk.instance().login(wxinfo,infoType,new ZennonoSdk.LoginListener() {
            @Override
            public void onComplete(boolean complete, Result result, String userid, String token) {
                // A successful login is reported as result 101, not as the 1 that ZennonoSdk
                // gives. A failure passes on ZennonoSdk's result unchanged, for example 51.
                JsBridge.jsLoginCallback(complete ? new Result(101) :result, userid, token);
            }
        });
    }

}
