// Stand-in for the game's C++ engine (not here): a Robolectric shadow that receives
// GameUtilJni's native calls, writes each to the log under the engine's tag and returns the
// type's default.
package engine;

import com.valvatix.common.model.CSoftInfo;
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
    protected static void requestCSoftInfo(CSoftInfo pCSoftInfo) {
        Engine.call("requestCSoftInfo", pCSoftInfo);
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
    protected static void onInputBoxOkay(String text) {
        Engine.call("onInputBoxOkay", text);
    }

    @Implementation
    protected static void onInputChatMessage(String text) {
        Engine.call("onInputChatMessage", text);
    }

    @Implementation
    protected static void onKeyBackDown() {
        Engine.call("onKeyBackDown");
    }

    @Implementation
    protected static void SetThridLoginAT(String AT) {
        Engine.call("SetThridLoginAT", AT);
    }

    @Implementation
    protected static void SetThridLoginTag() {
        Engine.call("SetThridLoginTag");
    }

    @Implementation
    protected static void onSdcardOkay(int id, String status, String filepath) {
        Engine.call("onSdcardOkay", id, status, filepath);
    }

    @Implementation
    protected static void onUpdateUserData() {
        Engine.call("onUpdateUserData");
    }

    @Implementation
    protected static String GetUserToken() {
        Engine.call("GetUserToken");
        return null;
    }

    @Implementation
    protected static void onJsAlert(String msg) {
        Engine.call("onJsAlert", msg);
    }

    @Implementation
    protected static void testSendSMS(String strPNum, String strSMSCont) {
        Engine.call("testSendSMS", strPNum, strSMSCont);
    }

    @Implementation
    protected static void onSetMacAdd(String macadd) {
        Engine.call("onSetMacAdd", macadd);
    }

    @Implementation
    protected static void onClickAlertDialogButton(int dialogID, int buttonID) {
        Engine.call("onClickAlertDialogButton", dialogID, buttonID);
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
    protected static void closeRecommActWindow() {
        Engine.call("closeRecommActWindow");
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
    protected static void respScanTwoDmnCodeUrl(String url) {
        Engine.call("respScanTwoDmnCodeUrl", url);
    }

    @Implementation
    protected static void shareSucc() {
        Engine.call("shareSucc");
    }

    @Implementation
    protected static void test() {
        Engine.call("test");
    }

    @Implementation
    protected static void updatePhonePower(int power) {
        Engine.call("updatePhonePower", power);
    }

    @Implementation
    protected static void mmVideoBuyPro(int proID, int buyCount) {
        Engine.call("mmVideoBuyPro", proID, buyCount);
    }

    @Implementation
    protected static void screenshot() {
        Engine.call("screenshot");
    }

    @Implementation
    protected static void onPlatToGameEvent(int eventID) {
        Engine.call("onPlatToGameEvent", eventID);
    }

    @Implementation
    protected static void updateSystemEvent(int eventId, int value) {
        Engine.call("updateSystemEvent", eventId, value);
    }

    @Implementation
    protected static void onPlatPromptEvent(int eventID, int value1, int value2) {
        Engine.call("onPlatPromptEvent", eventID, value1, value2);
    }

    @Implementation
    protected static void onContactsSelected(String allContacts) {
        Engine.call("onContactsSelected", allContacts);
    }
}
