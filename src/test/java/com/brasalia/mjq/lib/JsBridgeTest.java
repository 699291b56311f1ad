/*
 * Drives JsBridge against a fake game server inside a Robolectric-hosted game activity and checks
 * the JSON that each JavaScript callback receives. Each test starts a new server and host,
 * launches past the video and points the pay url at the server; afterwards the login and the paid
 * flag are reset and the server is closed. Where a callback repeats, tests count its evalString
 * calls to tell the new result from the earlier one.
 */
package com.brasalia.mjq.lib;

import static engine.EngineLog.calls;
import static engine.EngineLog.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import com.brasalia.mjq.lib.model.GameInfo;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.third.LogingManager;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import host.Host;
import server.GameServer;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The SDK as the game's JavaScript calls it, inside the game activity. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private GameServer server;
    private Host host;

    @Before
    public void startGame() throws Exception {
        server = new GameServer();
        host = new Host();
        host.launch();
        host.runPastVideo();
        JsBridge.setServerPayUrl(server.url());
    }

    @After
    public void stop() {
        // Reset here so a login or paid flag from one test does not carry into the next.
        YSDKApi.logout();
        YSDKApi.setPaidForTest(false);
        server.close();
    }

    /**
     * Advances the host until script returns a result for the named function, within a limit of
     * 60,000, then returns that result.
     */
    private JSONObject await(String function) {
        host.runUntil(() -> script(function) != null, 60_000);
        return script(function);
    }

    private JSONObject login() throws Exception {
        JsBridge.mocksLogin();
        return await("weixinloginCallback");
    }

    @Test
    public void ysdkLoginReachesServerOnceAndCallsBackUidAndToken() throws Exception {
        JsBridge.thirdLogin(95);
        JSONObject wx = await("weixinloginCallback");
        assertEquals(0, wx.getInt("code"));
        // The login reaches the server exactly once, and the callback carries the token GameInfo
        // now holds.
        assertEquals(1, Collections.frequency(server.calls, "wxlogin"));
        assertEquals(GameInfo.instance().token, wx.getString("token"));

        JsBridge.thirdLogin(94);
        host.runUntil(() -> calls("evalString weixinloginCallback(").size() == 2, 60_000);
        // The extra second lets any further server call arrive before the count of two is checked;
        // the second login must also bring a new token.
        host.run(1000);
        JSONObject qq = script("weixinloginCallback");
        assertEquals(2, Collections.frequency(server.calls, "wxlogin"));
        assertNotEquals(wx.getString("token"), qq.getString("token"));
    }

    @Test
    public void mocksLoginAndNoticeLogined() throws Exception {
        JSONObject res = login();
        assertEquals(0, res.getInt("code"));
        assertTrue(GameInfo.instance().isLogined);
        JsBridge.noticeLogined("77", "tk");
        assertEquals("77", GameInfo.instance().userid);
        assertEquals("tk", GameInfo.instance().token);
    }

    @Test
    public void checkNetAndLoginWithoutNetwork() throws Exception {
        assertEquals(1, JsBridge.checkNet());
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network checkNet reports 0, and a login callback with code 1002 is
        // expected before the test makes any login call.
        assertEquals(0, JsBridge.checkNet());
        assertEquals(1002, await("weixinloginCallback").getInt("code"));
        JsBridge.thirdLogin(95);
        host.runUntil(() -> calls("evalString weixinloginCallback(").size() == 2, 60_000);
        // A login made offline also gets 1002, and no wxlogin call reaches the server.
        assertEquals(1002, script("weixinloginCallback").getInt("code"));
        assertFalse(server.calls.contains("wxlogin"));
    }

    @Test
    public void payIsUnpaidUnlessBillingSaysPaid() throws Exception {
        JsBridge.thirdLogin(95);
        await("weixinloginCallback");
        JsBridge.pay(3, 600, 1, 302);
        JSONObject unpaid = await("payCallback");
        // Without billing confirmation the server is asked, but the result is 1008.
        assertEquals(1008, unpaid.getInt("code"));
        assertTrue(server.calls.contains("wxpay"));

        YSDKApi.setPaidForTest(true);
        JsBridge.pay(3, 600, 1, 302);
        // Waiting for a second evalString call separates the new result, code 0, from the earlier
        // 1008.
        host.runUntil(() -> calls("evalString payCallback(").size() == 2, 60_000);
        assertEquals(0, script("payCallback").getInt("code"));
    }

    @Test
    public void payWithAnUnknownTokenStopsAtTheServer() throws Exception {
        login();
        JsBridge.noticeLogined("1", "not-a-token");
        JsBridge.pay(3, 600, 1, 302);
        host.runUntil(() -> server.calls.contains("wxpay"), 60_000);
        // Two more seconds after the server's wxpay call must pass with no payCallback at all.
        host.run(2000);
        assertNull(script("payCallback"));
    }

    @Test
    public void serverFailureOrAReplyWithoutDataGivesAFailedLogin() throws Exception {
        server.failing = true;
        JsBridge.mocksLogin();
        // A failing server gives code 51 and leaves the user logged out; so does a working server
        // given a login reply without data.
        assertEquals(51, await("weixinloginCallback").getInt("code"));
        assertFalse(GameInfo.instance().isLogined);

        server.failing = false;
        LogingManager.instance().loginGame(new JSONObject(), "profile");
        host.runUntil(() -> calls("evalString weixinloginCallback(").size() == 2, 60_000);
        assertEquals(51, script("weixinloginCallback").getInt("code"));
        assertFalse(GameInfo.instance().isLogined);
    }

    @Test
    public void recordUploadPlayAndCancel() throws Exception {
        login();
        // Stopping before starting gives 203, and starting twice gives 202 on the second call.
        assertEquals(203, JsBridge.stopRecord());
        assertEquals(0, JsBridge.startRecord());
        assertEquals(202, JsBridge.startRecord());
        host.run(500);
        assertEquals(0, JsBridge.stopRecord());
        JSONObject up = await("uploadSoundCallback");
        assertEquals(0, up.getInt("code"));
        String uniqueid = up.getString("uniqueid");

        // The callbackInfo given to playRecord comes back in the download and finish callbacks,
        // and the uniqueid from the upload in the prepared callback.
        JsBridge.playRecord(uniqueid, "seat2");
        assertEquals("seat2", await("downLoadSoundCallback").getString("callbackInfo"));
        assertEquals(uniqueid, await("preparedPlaySoundCallback").getString("uniqueid"));
        JSONObject done = await("playSoundFinishCallback");
        assertEquals(0, done.getInt("code"));
        assertEquals("seat2", done.getString("callbackInfo"));

        // a stop before any audio fails, and the next recording starts
        assertEquals(0, JsBridge.startRecord());
        assertEquals(51, JsBridge.stopRecord());
        assertEquals(0, JsBridge.startRecord());
        host.run(100);
        assertEquals(0, JsBridge.cancelRecord());
        assertEquals(0, await("cancelRecordCallback").getInt("code"));
        // A cancelled recording leaves no file behind; the folder may be missing or empty.
        File[] left = new File(host.app.getFilesDir(), "audio").listFiles();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void recordingFailsWhenItsFileCannotBeWritten() throws Exception {
        File audio = new File(host.app.getFilesDir(), "audio");
        com.brasalia.mjq.lib.audio.FileManager.init(host.app);
        // init runs first so that deleteAll clears whatever it left at the audio path, letting
        // createNewFile put a plain file where the folder should be.
        deleteAll(audio);
        assertTrue(audio.createNewFile());
        // With a plain file in the folder's place recording fails with 51; once it is gone,
        // recording starts again.
        assertEquals(51, JsBridge.startRecord());
        audio.delete();
        assertEquals(0, JsBridge.startRecord());
        host.run(100);
        assertEquals(0, JsBridge.cancelRecord());
    }

    /**
     * Deletes children before their folder; listFiles gives null for a plain or missing file,
     * which ends the recursion.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    @Test
    public void changeAccountExitAndOrientation() throws Exception {
        JsBridge.thirdLogin(95);
        await("weixinloginCallback");
        JsBridge.thirdChangeAccount(95);
        UserLoginRet record = new UserLoginRet();
        YSDKApi.getLoginRecord(record);
        // After the account change the login record's ret is expected to be nonzero.
        assertNotEquals(0, record.ret);

        // 1 requests portrait and 0 landscape.
        JsBridge.changeOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Global.mainActivity.getRequestedOrientation());
        JsBridge.changeOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Global.mainActivity.getRequestedOrientation());

        JsBridge.thirdExitApp(95);
        host.run(200);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        // Exit only asks: the activity keeps running until the dialog's positive button is
        // pressed.
        assertFalse(Global.mainActivity.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertTrue(Global.mainActivity.isFinishing());
    }
}
