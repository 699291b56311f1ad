/*
 * Drives the game activity under Robolectric through the static GameUtilJni calls the engine
 * makes. Each result is checked through the engine log (calls), the shadows of Android services,
 * or the intents listed in host.external. Each test gets a new WebServer that serves bytes at
 * URLs, and a Host launched past the intro video with the DDZ activity on top; stop closes the
 * server. Downloads and HTTP requests answer later, so those tests wait on the engine log with
 * awaitEngine or host.runUntil before asserting. The helpers build stored zips, uppercase MD5
 * strings and JPEG files for the update and avatar tests.
 */
package com.valvatix.game;

import static engine.EngineLog.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.brasalia.game.ddz.DDZ;
import com.brasalia.media.MediaPlayerActivity;
import com.brasalia.mjq.lib.JsBridge;
import com.brasalia.publicpoker.qpw.R;
import com.valvatix.common.model.CSoftInfo;
import com.valvatix.common.utils.DeviceHelper;

import host.DeviceKeyboard;
import host.Host;
import server.GameServer;
import server.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.util.DownloadHelperAPK;
import org.cocos2dx.util.GameUtilJni;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The game activity and the services it gives the engine, each tried as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Every test reaches the app through this: top() gives the front activity, run and runUntil
     * let it work, and external lists the intents sent out.
     */
    private Host host;
    private WebServer web;
    /**
     * The front activity once the video is gone; the cast fails setup if any other screen is on
     * top.
     */
    private DDZ game;

    @Before
    public void start() throws Exception {
        web = new WebServer();
        host = new Host();
        host.launch();
        // Without this, top() could still be the video screen (MediaPlayerActivity), not the game.
        host.runPastVideo();
        game = (DDZ) host.top();
    }

    @After
    public void stop() {
        web.close();
    }

    /**
     * Waits up to 60 000 ms for any logged engine call that starts with prefix. A prefix such as
     * "onHttpBack(5" would also match "onHttpBack(50", so tests use ids that can't collide.
     */
    private void awaitEngine(String prefix) {
        host.runUntil(() -> !calls(prefix).isEmpty(), 60_000);
    }

    @Test
    public void startShowsTheGameThenTheVideoThatClosesByItself() {
        assertTrue(host.top() instanceof DDZ);
        assertNotNull(game.findViewById(R.id.mGLSurfaceView));
        // The include web view container stays hidden until a page is opened in it.
        assertEquals(View.GONE, game.findViewById(R.id.webView_rel).getVisibility());
    }

    @Test
    public void deviceNetworkAndChannelData() throws Exception {
        assertEquals("1001", GameUtilJni.mChannel());
        assertEquals("1", GameUtilJni.cChannel());
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        // Gives the broadcast time to be delivered before the value is read.
        host.run(100);
        // Level 30 on a scale of 60 gives 30 × 100 / 60 = 50 percent, stored for event 1 and
        // pushed to the engine as updateSystemEvent(1, 50).
        assertEquals(50, GameUtilJni.getSystemEvent(1));
        assertEquals(50, GameUtilJni.getPhonePower());
        assertFalse(calls("updateSystemEvent(1, 50)").isEmpty());

        // memory in MB, from the kB of /proc/meminfo
        long kb = Long.parseLong(Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).split("\\s+")[1]);
        // Reads the real /proc/meminfo of the machine running the test, so this needs a Linux
        // host; the integer division drops any fraction of a MB.
        assertEquals(kb / 1024, GameUtilJni.getmemory());

        // on Wi-Fi the SIM doesn't change the connection type; an unknown SIM on mobile data isn't Wi-Fi
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(tm).setSubscriberId("460011234567890");
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Called again after each change to the shadows, so it reads the network state set just
        // before.
        DeviceHelper.initialize(game);
        assertEquals(CSoftInfo.NETTYPE_WIFI, DeviceHelper.cSoftInfo.NetType);
        Shadows.shadowOf(tm).setSubscriberId("310260000000000");
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        DeviceHelper.initialize(game);
        assertNotEquals(CSoftInfo.NETTYPE_WIFI, DeviceHelper.cSoftInfo.NetType);
    }

    @Test
    public void ipConfigFileOnExternalStorageSetsTheConnection() throws Exception {
        // The config is a key=value file at the root of external storage, under the name
        // IP_CONFIG_FILE gives.
        File config = new File(Environment.getExternalStorageDirectory(), GameUtilJni.IP_CONFIG_FILE);
        try (FileOutputStream out = new FileOutputStream(config)) {
            out.write("isout=false\nip=127.0.0.1\nport=4567\nbindmac=true\nshejiaoip=127.0.0.1\nshejiaoport=4568\n".getBytes());
        }
        GameUtilJni.readIpPortFormConfig();
        // isout=false is returned as 0.
        assertEquals(0, GameUtilJni.GetIpconfigIsOutNet());
        assertEquals("127.0.0.1", GameUtilJni.GetIpconfigIP());
        assertEquals(4567, GameUtilJni.GetIpconfigPort());
        assertEquals(4568, GameUtilJni.GetSJIpconfigPort());
        // Deletes the file and sets isOuterNet back to true so later tests don't inherit the local
        // address.
        config.delete();
        GameUtilJni.isOuterNet = true;
    }

    @Test
    public void configPagesOverHttpAndTheirFailures() {
        // put serves the bytes and returns the full URL to them; url only builds one, so the paths
        // below are missing.
        String page = web.put("/cfg.xml", "<cfg v=\"1\"/>".getBytes());
        GameUtilJni.getConfigXmlByHttp(5, page);
        GameUtilJni.getConfigXmlWithId(page, 6);
        GameUtilJni.getConfigXmlByHttp(7, web.url("/missing.xml"));
        GameUtilJni.getConfigXmlWithId(web.url("/missing.xml"), 8);
        // Each id is awaited on its own, so the four answers may arrive in any order.
        awaitEngine("onHttpString(8");
        awaitEngine("onHttpBack(7");
        awaitEngine("onHttpString(6");
        awaitEngine("onHttpBack(5");
        assertEquals("onHttpBack(5, <cfg v=\"1\"/>)", calls("onHttpBack(5").get(0));
        // The string form carries a status, the body and its length: 0, and 12 characters for <cfg
        // v="1"/>.
        assertEquals("onHttpString(6, 0, <cfg v=\"1\"/>, 12)", calls("onHttpString(6").get(0));
        assertEquals("onHttpBack(7,  )", calls("onHttpBack(7").get(0));
        // A failed fetch reaches onHttpString as status -1, body INVALID_DATA, length 0.
        assertEquals("onHttpString(8, -1, INVALID_DATA, 0)", calls("onHttpString(8").get(0));

        // a malformed address still answers, as a failure
        GameUtilJni.getConfigXmlWithId("http://bad host/cfg.xml", 9);
        awaitEngine("onHttpString(9");
        assertEquals("onHttpString(9, -1, INVALID_DATA, 0)", calls("onHttpString(9").get(0));
    }

    @Test
    public void toastsVibrationCallsLinksAndClipboard() {
        GameUtilJni.showToast("牌局开始");
        // Toasts are posted to the main thread, so they show only once the host has run.
        host.run(100);
        assertEquals("牌局开始", ShadowToast.getTextOfLatestToast());
        GameUtilJni.sendToast("已复制");
        host.run(100);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        GameUtilJni.vibrate(300);
        // The shadow vibrator keeps the duration of the last vibration asked for.
        assertEquals(300, Shadows.shadowOf((android.os.Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        GameUtilJni.opencall("10086");
        GameUtilJni.OpenSysWeb("http://help.example/faq");
        host.run(100);
        // The intents are listed in the order sent: the dial first, then the browser view.
        assertEquals(Intent.ACTION_DIAL, host.external.get(0).getAction());
        assertEquals("tel:10086", host.external.get(0).getDataString());
        assertEquals("http://help.example/faq", host.external.get(1).getDataString());

        GameUtilJni.clearClipBoard("room 8888");
        // clearClipBoard with a string puts that string on the clipboard, as checkClipBoard
        // reading it back shows.
        assertEquals("room 8888", GameUtilJni.checkClipBoard());
    }

    @Test
    public void paymentInitInstallExitAndRestart() {
        GameUtilJni.InitPaymentSDK();
        host.run(100);
        // Exactly one init-done call, none repeated.
        assertEquals(1, calls("PaymentSDKInitOK").size());

        GameUtilJni.installApk("/sdcard/new.apk");
        host.run(100);
        Intent install = host.external.get(0);
        assertEquals("file:///sdcard/new.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        GameUtilJni.restartApp();
        // The restart brings the game back behind the video again, so the host runs past the video
        // first.
        host.runPastVideo();
        assertTrue(game.isFinishing());
        DDZ again = (DDZ) host.top();
        assertNotSame(game, again);

        GameUtilJni.exitApp();
        host.run(100);
        // exitApp finishes the new activity, not only the old one.
        assertTrue(again.isFinishing());
    }

    /**
     * Builds a one-entry zip in memory. Level 0 stores the bytes uncompressed, so 200 000 zero
     * bytes stay over 200 000 bytes long instead of shrinking, and the download is large enough to
     * report several progress steps.
     */
    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * Uppercase hex MD5. %02X keeps two digits per byte (0x0A gives "0A"), so the result is always
     * 32 characters.
     */
    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /**
     * Where an unzipped hot-update file lands: sd card path, HotDownloadName, then assets/ and the
     * entry name.
     */
    private File hotAssets(String name) {
        return new File(GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/assets/" + name);
    }

    @Test
    public void hotUpdateDownloadsChecksAndUnzips() throws Exception {
        byte[] zip = zip("script/main.js", new byte[200_000]);
        String url = web.put("/hot/v2.zip", zip);
        GameUtilJni.DownloadZIP(url, md5(zip), 0);
        awaitEngine("updateZIPDownloadPre(100)");
        // More than two progress calls, so the test sees progress reported in steps, not only the
        // final 100.
        assertTrue(calls("updateZIPDownloadPre(").size() > 2);
        assertEquals(200_000, hotAssets("script/main.js").length());

        // A digest that doesn't match ends with updateZIPDownloadPre(101) instead of 100.
        GameUtilJni.DownloadZIP(url, "0123456789abcdef0123456789abcdef", 0);
        awaitEngine("updateZIPDownloadPre(101)");

        // a package with the right digest that can't be unzipped is a failure, not 100 %
        byte[] notZip = "not a zip".getBytes();
        GameUtilJni.DownloadZIP(web.put("/hot/v4.zip", notZip), md5(notZip), 0);
        awaitEngine("ZIPDownloadFailed");
        // The only 100 is still the one from the first download, so the bad package never counts
        // as done.
        assertEquals(1, calls("updateZIPDownloadPre(100)").size());

        GameUtilJni.DownloadZIP(web.url("/hot/missing.zip"), md5(zip), 0);
        // Waits for a count of 2, since the bad package above already logged one failure.
        host.runUntil(() -> calls("ZIPDownloadFailed").size() == 2, 60_000);
    }

    @Test
    public void addOnPackageIsCheckedUnzippedOrReportedFailed() throws Exception {
        String dir = GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/download/";
        byte[] zip = zip("script/add.js", new byte[3000]);
        String url = web.put("/add/a.zip", zip);
        // ZIPMD5 is the static digest the add-on download is compared with, in lowercase hex.
        BaseActivity.ZIPMD5 = md5(zip).toLowerCase();
        DownloadHelperAPK.instance().httpDownload(url, dir, "sxmj_1.6.0_add.zip", true);
        awaitEngine("updateZIPDownloadPre(100)");
        assertEquals(3000, hotAssets("script/add.js").length());

        // Deleted first, so the false exists() below shows the bad digest unpacked nothing.
        hotAssets("script/add.js").delete();
        BaseActivity.ZIPMD5 = "0123456789abcdef0123456789abcdef";
        DownloadHelperAPK.instance().httpDownload(url, dir, "sxmj_1.6.0_add.zip", true);
        awaitEngine("updateZIPDownloadPre(101)");
        assertFalse(hotAssets("script/add.js").exists());

        byte[] notZip = "not a zip".getBytes();
        BaseActivity.ZIPMD5 = md5(notZip).toLowerCase();
        DownloadHelperAPK.instance().httpDownload(web.put("/add/b.zip", notZip), dir, "sxmj_1.6.0_add.zip", true);
        awaitEngine("ZIPDownloadFailed");
        DownloadHelperAPK.instance().httpDownload(web.url("/add/missing.zip"), dir, "sxmj_1.6.0_add.zip", true);
        host.runUntil(() -> calls("ZIPDownloadFailed").size() == 2, 60_000);
        // Of the four add-on downloads, only the first reached 100.
        assertEquals(1, calls("updateZIPDownloadPre(100)").size());
    }

    @Test
    public void quietHotUpdateIsUnzippedAtTheNextStart() throws Exception {
        byte[] zip = zip("res/table.png", new byte[5000]);
        // Mode 1 downloads the package into download/v3.zip but leaves it packed.
        GameUtilJni.DownloadZIP(web.put("/hot/v3.zip", zip), md5(zip), 1);
        host.runUntil(() -> new File(GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/download/v3.zip").exists(), 60_000);
        // Gives any unzip time to happen, so the two checks below show that none did.
        host.run(500);
        assertFalse(hotAssets("res/table.png").exists());
        assertTrue(calls("updateZIPDownloadPre(100)").isEmpty());
        game.finish();
        host.run(100);
        // A second Host launch starts the app again, and that start is what unpacks the saved
        // package.
        Host again = new Host();
        again.launch();
        // Either screen may be on top by then; by the time one is, the package must already be
        // unpacked.
        again.runUntil(() -> again.top() instanceof DDZ || again.top() instanceof MediaPlayerActivity, 60_000);
        assertEquals(5000, hotAssets("res/table.png").length());
    }

    @Test
    public void includeAndStageWebViews() throws Exception {
        // A zero position and size still loads the page into the stage container.
        GameUtilJni.createWinWebView("http://stage.example/a.html", 0, 0, 0, 0);
        host.run(100);
        ViewGroup stage = game.findViewById(R.id.winWebView_rel);
        WebView win = (WebView) stage.getChildAt(0);
        assertEquals("http://stage.example/a.html", Shadows.shadowOf(win).getLastLoadedUrl());
        // a stage page that finishes loading shows the stage view, not the include view
        Shadows.shadowOf(win).getWebChromeClient().onProgressChanged(win, 100);
        assertEquals(View.GONE, game.findViewById(R.id.webView_rel).getVisibility());
        GameUtilJni.setVisibleWinWebView(0);
        host.run(100);
        assertEquals(View.GONE, win.getVisibility());
        GameUtilJni.setVisibleWinWebView(1);
        host.run(100);
        assertEquals(View.VISIBLE, win.getVisibility());

        // A result whose callback does nothing; the test only needs to see what the engine is
        // told.
        JsResult result = new JsResult(r -> { });
        Shadows.shadowOf(win).getWebChromeClient().onJsAlert(win, "http://stage.example/a.html", "goto=shop", result);
        // The alert text goto=shop reaches the engine as onJsAlert(shop).
        assertEquals(1, calls("onJsAlert(shop)").size());
        GameUtilJni.removeWinWebView();
        host.run(100);
        assertEquals(0, stage.getChildCount());

        GameUtilJni.openIncludeWebView("http://news.example/1.html", 100, 50, 100, 50);
        host.run(100);
        WebView include = game.findViewById(R.id.webView);
        // a payment link that no app here takes leaves the game running
        Shadows.shadowOf(host.app).checkActivities(true);
        // True means the web view does not load the link itself.
        assertTrue(Shadows.shadowOf(include).getWebViewClient().shouldOverrideUrlLoading(include, "weixin://wap/pay?prepayid=1"));
        Shadows.shadowOf(host.app).checkActivities(false);
        assertEquals(View.VISIBLE, game.findViewById(R.id.webView_rel).getVisibility());
        assertEquals("http://news.example/1.html", Shadows.shadowOf(include).getLastLoadedUrl());
        Object android = Shadows.shadowOf(include).getJavascriptInterface("android");
        // Called by name and signature (int, String) through reflection, as the page's script
        // would call the object registered as "android".
        android.getClass().getMethod("callclient", int.class, String.class).invoke(android, 3, "wx");
        host.run(100);
        assertEquals(1, calls("evalString onWebShareCallback(3)").size());
        GameUtilJni.closeIncludeWebView();
        host.run(100);
        assertEquals(View.GONE, game.findViewById(R.id.webView_rel).getVisibility());
        // Closing also loads about:blank, so the old page no longer runs in the hidden view.
        assertEquals("about:blank", Shadows.shadowOf(include).getLastLoadedUrl());
    }

    @Test
    public void webDialogsOpenAndCloseTellingTheEngine() {
        GameUtilJni.openweb("http://act.example/event.html");
        host.run(100);
        // The most recent dialog, which openweb should just have shown.
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web.isShowing());
        WebView page = web.findViewById(R.id.dialog_webView);
        assertEquals("http://act.example/event.html", Shadows.shadowOf(page).getLastLoadedUrl());
        GameUtilJni.closeweb();
        host.run(100);
        assertFalse(web.isShowing());
        // Closing the dialog tells the engine once.
        assertEquals(1, calls("closeWebDialog()").size());

        GameUtilJni.openOnlineServer("http://kefu.example/chat");
        host.run(100);
        Dialog service = ShadowDialog.getLatestDialog();
        assertTrue(service.isShowing());
        assertEquals("http://kefu.example/chat",
                Shadows.shadowOf((WebView) service.findViewById(R.id.dialog_webView)).getLastLoadedUrl());
    }

    @Test
    public void avatarFromCameraGoesThroughCropToTheServer() throws Exception {
        try (GameServer server = new GameServer()) {
            // Uploads go to the local game server; the avatar steps start only once the engine has
            // the login callback.
            JsBridge.setServerPayUrl(server.url());
            JsBridge.mocksLogin();
            host.runUntil(() -> !calls("evalString weixinloginCallback(").isEmpty(), 60_000);

            GameUtilJni.GetUserHeadModify("xiangce");
            host.run(100);
            // "xiangce" asks for a picture pick.
            assertEquals(Intent.ACTION_PICK, host.external.get(0).getAction());

            // "zhaopian" opens the camera, with EXTRA_OUTPUT naming where the photo should be
            // written.
            GameUtilJni.GetUserHeadModify("zhaopian");
            host.run(100);
            Intent camera = host.external.get(1);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The test writes a JPEG where the camera would have, then reports RESULT_OK for
            // request code 1.
            writeJpeg(new File(photo.getPath()));
            game.onActivityResult(1, Activity.RESULT_OK, null);
            host.run(300);
            // A taken photo is sent on to crop, with its own output file.
            Intent crop = host.external.get(2);
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            writeJpeg(new File(cropped.getPath()));
            // The cropped result is what gets uploaded.
            game.onActivityResult(BaseActivity.CHOOSE_BIG_PICTURE, Activity.RESULT_OK, null);
            awaitEngine("HeadPicUpdateResult(");
            assertTrue(calls("HeadPicUpdateResult(").get(0).startsWith("HeadPicUpdateResult(ok, " + server.url() + "avatar/"));

            // an upload that can't reach the server tells the engine too
            int closed;
            // Binds a free port and closes it at once, so nothing listens there and the upload is
            // refused.
            try (ServerSocket free = new ServerSocket(0)) {
                closed = free.getLocalPort();
            }
            JsBridge.setServerPayUrl("http://127.0.0.1:" + closed + "/");
            game.onActivityResult(BaseActivity.CHOOSE_BIG_PICTURE, Activity.RESULT_OK, null);
            host.runUntil(() -> calls("HeadPicUpdateResult(").size() == 2, 60_000);
            assertTrue(calls("HeadPicUpdateResult(").get(1).startsWith("HeadPicUpdateResult(fail"));
        }
    }

    /**
     * Creates any missing parent folders of the output path, then writes a 64 × 64 bitmap as JPEG
     * at quality 90.
     */
    private static void writeJpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void keyboardVolumeBackAndRoomLinks() throws Exception {
        // The height DeviceKeyboard reports is read on each global layout; going from 300 to 0
        // sends one open report and one close report.
        DeviceKeyboard.height = 300;
        game.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        DeviceKeyboard.height = 0;
        game.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        host.run(100);
        assertEquals(1, calls("openOrCloseSoftKeyBroad(300)").size());
        assertEquals(1, calls("openOrCloseSoftKeyBroad(0)").size());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume down lowers the music stream by exactly one step.
        assertEquals(before - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        GameUtilJni.openIncludeWebView("http://news.example/2.html", 0, 0, 0, 0);
        host.run(100);
        // Back with the include view open closes it and tells the engine, instead of leaving the
        // game.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, game.findViewById(R.id.webView).getVisibility());
        assertEquals(1, calls("closeWebDialog()").size());

        host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sxmjq://enter?roomid=8123")));
        host.run(100);
        // A room link sent to the running game gives the engine the room id and keeps the same
        // activity on top.
        assertEquals(1, calls("WebStartRoomID(8123)").size());
        assertTrue(host.top() == game);

        // a room link that starts the game keeps its room for the engine
        new Host().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sxmjq://enter?roomid=4567")));
        // CGetWEBRoomID returns the room from the link, parsed as a number.
        assertEquals(4567, GameUtilJni.CGetWEBRoomID());
    }
}
