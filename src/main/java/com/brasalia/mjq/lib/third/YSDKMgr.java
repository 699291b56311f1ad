/*
 * Connects the game to the YSDK platform for QQ and WeChat sign-in and a confirm-to-exit dialog,
 * through one lazily created shared instance. initInApplication must run first, because it
 * registers YSDKCallback as the user and Bugly listener. Login stores the chosen party in static
 * curr_party, and letUserLogin and queryUserInfo later read it to pick the platform. The login
 * record's tokens and then the queried openid are gathered in the public parameters object, and
 * queryUserInfoResult hands the profile to LogingManager.
 */
package com.brasalia.mjq.lib.third;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.brasalia.mjq.lib.JsBridge;
import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.util.SystemUtil;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 腾讯平台集成
 *
 */
public class YSDKMgr {


    public static final int THIRD_PARTY_YSDK_QQ = 94;
    public static final int THIRD_PARTY_YSDK_WX = 95;
    public static final int PAY_TYPE = 302;
    /**
     * Collects openkey, pf, pfkey, loginType and openid across the login steps. put replaces an
     * earlier value under the same key, so a later login overwrites the previous one's fields.
     */
    public JSONObject parameters = new JSONObject();
    private AlertDialog.Builder builder;
    private static final String YSDK_TAG = "YSDKMgr";
    /**
     * Party code from the last Login call that had network. It is 0 until then, and in that case
     * queryUserInfo issues no query.
     */
    private static int curr_party = 0;


    private static YSDKMgr instance;
    public static YSDKMgr instance() {
        if (instance == null) {
            instance = new YSDKMgr();
        }
        return instance;
    }



    public void initInApplication(Activity activity){

        YSDKApi.onCreate(activity);
        YSDKApi.handleIntent(activity.getIntent());
        // 设置用户回调
        YSDKApi.setUserListener(new YSDKCallback());
        // 设置Bugly
        YSDKApi.setBuglyListener(new YSDKCallback());




    }

    public void Login(int party){

        // With no network nothing reaches YSDK: the JS side gets result code 1002 with null data,
        // and curr_party keeps its old value.
        if(!SystemUtil.checkNet(Global.mainActivity))
        {
            Result result = new Result(1002);
            JsBridge.jsLoginCallback(result, null, null);
            return;
        }


        curr_party = party;
        // Any party other than the two YSDK codes is stored but starts no login.
        if(curr_party == THIRD_PARTY_YSDK_QQ){

            YSDKApi.login(ePlatform.QQ);
        }
        else if(curr_party == THIRD_PARTY_YSDK_WX){

            YSDKApi.login(ePlatform.WX);
        }

    }

    //让用户登录
    public void letUserLogin() {

        UserLoginRet ret = new UserLoginRet();

        YSDKApi.getLoginRecord(ret);

        // A nonzero ret means there is no usable login record, so the session is logged out
        // instead of querying user info.
        if (ret.ret != 0)
        {
            // 获取登录记录失败，登出
            YSDKApi.logout();

        }
        else
        {

            try {
                parameters.put("openkey", ret.getPayToken());
                parameters.put("pf", ret.pf);
                parameters.put("pfkey", ret.pf_key);
                parameters.put("loginType", ret.platform);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            this.queryUserInfo();

        }
    }

    // 调用查询用户信息接口
    private void queryUserInfo() {
        if(curr_party == THIRD_PARTY_YSDK_QQ){

            YSDKApi.queryUserInfo(ePlatform.QQ);
        }
        else if(curr_party == THIRD_PARTY_YSDK_WX){

            YSDKApi.queryUserInfo(ePlatform.WX);
        }
    };

    public void queryUserInfoResult(PersonInfo personInfo){

        // Gender maps to 1 only for "男"; any other value, including an empty one, gives 2.
        int sex = personInfo.gender.equals("男") ? 1 : 2;

        try {
            parameters.put("openid", personInfo.openId);
            LogingManager.instance().postLoginData(personInfo.nickName, sex, personInfo.openId, curr_party,
                    personInfo.pictureSmall);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void exitApp(){

        // The dialog is built and shown on the UI thread, as Android requires for views.
        Global.mainActivity.runOnUiThread(new Runnable() {

            @Override

            public void run() {

                Log.d("YSDKMgr", "-->exitApp:");

                builder=new AlertDialog.Builder(Global.mainActivity)
                        .setTitle("您确定退出游戏？");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Log.d("YSDKMgr", "-->exitApp: onClick");

                        // Finishing the activity and then killing the process ends the app
                        // entirely instead of leaving it in the background.
                        Global.mainActivity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Log.d("YSDKMgr", "-->exitApp: setNegativeButton");

                    }
                });
                builder.show();










            }
        });

    }

    public void changeAccount(){

        YSDKApi.logout();

    }




}
