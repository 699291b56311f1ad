// Stand-in for the game's C++ engine (not here): a Robolectric shadow that receives
// GameUtilJni's native calls, writes each to the log under the engine's tag and returns the
// type's default.
package engine;

import com.zennono.accountInfo.AccountItem2;

import org.cocos2dx.util.GameUtilJni;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameUtilJni.class)
public class ShadowGameUtilJni {
    @Implementation
    protected static void PaymentSDKInitOK() {
        Engine.call("PaymentSDKInitOK");
    }

    @Implementation
    protected static void SendUserData(AccountItem2.UserMsgList pmsg) {
        Engine.call("SendUserData", pmsg);
    }

    @Implementation
    protected static void CancelForceUpdate() {
        Engine.call("CancelForceUpdate");
    }

    @Implementation
    protected static void onJsAlert(String msg) {
        Engine.call("onJsAlert", msg);
    }

    @Implementation
    protected static void onSetMacAdd(String macadd) {
        Engine.call("onSetMacAdd", macadd);
    }

    @Implementation
    protected static void openOrCloseSoftKeyBroad(int bOpen) {
        Engine.call("openOrCloseSoftKeyBroad", bOpen);
    }

    @Implementation
    protected static void WebStartRoomID(int RoomID) {
        Engine.call("WebStartRoomID", RoomID);
    }

    @Implementation
    protected static void closeWebDialog() {
        Engine.call("closeWebDialog");
    }

    @Implementation
    protected static void ZIPDownloadFailed() {
        Engine.call("ZIPDownloadFailed");
    }

    @Implementation
    protected static void updateZIPDownloadPre(int percent) {
        Engine.call("updateZIPDownloadPre", percent);
    }

    @Implementation
    protected static void onDownloadSucc(String filename) {
        Engine.call("onDownloadSucc", filename);
    }

    @Implementation
    protected static void HeadPicUpdateResult(String filename, String result) {
        Engine.call("HeadPicUpdateResult", filename, result);
    }

    @Implementation
    protected static void installMsg(String msg) {
        Engine.call("installMsg", msg);
    }

    @Implementation
    protected static void onHttpBack(int id, String data) {
        Engine.call("onHttpBack", id, data);
    }

    @Implementation
    protected static void onHttpDWPercent(int id, int len, int curr) {
        Engine.call("onHttpDWPercent", id, len, curr);
    }

    @Implementation
    protected static void onHttpDWResult(int id, int result, String url, String filename) {
        Engine.call("onHttpDWResult", id, result, url, filename);
    }

    @Implementation
    protected static void onHttpString(int id, int result, String data, int datalen) {
        Engine.call("onHttpString", id, result, data, datalen);
    }

    @Implementation
    protected static void updatePhonePower(int power) {
        Engine.call("updatePhonePower", power);
    }

    @Implementation
    protected static void updateSystemEvent(int eventId, int value) {
        Engine.call("updateSystemEvent", eventId, value);
    }
}
