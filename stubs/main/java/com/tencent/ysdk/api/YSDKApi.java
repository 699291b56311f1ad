// Stand-in for Tencent YSDK (sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's entry points. Sign-in always succeeds, for a local identity per platform made once and kept; its
 * answers come on the main looper, as the SDK's do. Billing answers unpaid, unless a test's own
 * call to {@link #setPaidForTest} says otherwise.
 */
public final class YSDKApi {
    private static final String TAG = "YSDK";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static UserListener userListener;
    private static BuglyListener buglyListener;
    private static ePlatform signedIn;
    private static final Map<ePlatform, String> openIds = new HashMap<ePlatform, String>();
    private static boolean paid;

    private YSDKApi() {
    }

    /** For a test only: makes the next purchases paid (true) or unpaid (false, the default). */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
        buglyListener = listener;
    }

    /**
     * Unlike YSDK, which opens QQ or WeChat sign-in, this stub signs in at once, with no app or
     * network, as an id made once per platform for the process.
     */
    public static void login(final ePlatform platform) {
        Log.i(TAG, "login " + platform);
        signedIn = platform;
        final UserLoginRet ret = new UserLoginRet();
        getLoginRecord(ret);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (userListener != null) userListener.OnLoginNotify(ret);
            }
        });
    }

    /** Fills the record of the signed-in platform; ret and flag stay -1 when nobody is signed in. */
    public static int getLoginRecord(UserLoginRet ret) {
        if (signedIn != null) {
            ret.ret = 0;
            ret.flag = 0;
            ret.platform = signedIn.ordinal() + 1;
            ret.open_id = identity(signedIn);
            ret.pf = signedIn.name().toLowerCase() + "-local";
            ret.pf_key = Integer.toHexString(ret.open_id.hashCode());
            ret.pay_token = UUID.nameUUIDFromBytes(ret.open_id.getBytes()).toString();
        }
        return ret.flag;
    }

    public static void logout() {
        Log.i(TAG, "logout " + signedIn);
        signedIn = null;
    }

    public static void queryUserInfo(final ePlatform platform) {
        final UserRelationRet ret = new UserRelationRet();
        ret.platform = platform.ordinal() + 1;
        if (platform == signedIn) {
            PersonInfo person = new PersonInfo();
            person.openId = identity(platform);
            person.userId = person.openId;
            person.nickName = "玩家" + person.openId.substring(0, 6);
            person.gender = "男";
            person.pictureSmall = "http://avatar.example/" + person.openId + ".png";
            person.pictureMiddle = person.pictureSmall;
            person.pictureLarge = person.pictureSmall;
            ret.flag = 0;
            ret.msg = "success";
            ret.persons.add(person);
        } else {
            ret.flag = 3100;
            ret.msg = "not signed in on " + platform;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (userListener != null) userListener.OnRelationNotify(ret);
            }
        });
    }

    /**
     * Unlike YSDK, which opens its payment screen, this stub answers at once with no screen or
     * charge. It ignores appResData and answers paid only after setPaidForTest(true) while signed
     * in.
     */
    public static void buyGoods(String zoneId, String goodsTokenUrl, byte[] appResData, String ysdkExt,
            final PayListener listener) {
        Log.i(TAG, "buyGoods zoneId=" + zoneId + " goodsTokenUrl=" + goodsTokenUrl + " ext=" + ysdkExt);
        final PayRet ret = new PayRet();
        if (paid && signedIn != null) {
            ret.ret = 0;
            ret.flag = 0;
            ret.payState = 0;
            ret.msg = "paid";
        } else {
            ret.ret = 1;
            ret.flag = -1;
            ret.msg = "no payment made";
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.OnPayNotify(ret);
            }
        });
    }

    private static String identity(ePlatform platform) {
        String openId = openIds.get(platform);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            openIds.put(platform, openId);
        }
        return openId;
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate " + activity.getClass().getSimpleName());
    }

    public static void handleIntent(Intent intent) {
        Log.i(TAG, "handleIntent " + intent);
    }

    /**
     * These hooks do nothing in this stub, while YSDK needs them called from the game's activity.
     */
    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
