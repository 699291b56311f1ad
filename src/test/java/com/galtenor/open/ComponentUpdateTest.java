/*
 * Runs the game-component update path end to end under Robolectric, each test against a fresh Host
 * app and a local UpdateServer whose domain is stored as the spare domain before anything starts.
 * An update is started from a launch, a DownloadComponentService intent or a broadcast. Outcomes
 * are read from the jar written under the external-storage game_res tree, from broadcasts caught
 * by the receiver set up in setUp, and from notifications, logs and the server's recorded calls,
 * queries, ranges and statistics. Every wait goes through Host.run or Host.runUntil, and await
 * gives each condition a limit of 60_000.
 */
package com.galtenor.open;

import static engine.EngineLog.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.galtenor.open.platform.NextChapter;

import host.Host;
import io.sigpipe.jbsdiff.Diff;
import server.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** Updates of the game component, each tried from its start: the launcher, BGService or a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ComponentUpdateTest {
    /**
     * Game id shared by install(), the server offers and componentIntent; the poker setup uses
     * 30000 so its component is unrelated to this offer.
     */
    private static final String GID = "20000";
    private Host host;
    private UpdateServer server;
    /**
     * Root of the extracted resources; the jar, config and ready/ paths are resolved against it,
     * and install() stores it with a trailing slash as resExtracted.
     */
    private File res;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        host = new Host();
        server = new UpdateServer();
        // Storing the server's domain as spareDomainOpen before the app starts sends the app's
        // requests to the local server; spareDomainAndUserIdAreFetchedAndKept removes it to
        // exercise the domain lookup.
        prefs("excl_lb_domain").edit().putString("spareDomainOpen", server.domain()).commit();
        res = new File(Environment.getExternalStorageDirectory(), "." + host.app.getPackageName() + "/game_res/");
        // Registered before any test starts an update, so early progress, updateInfo and error
        // broadcasts are already collected; the error action carries the package name as a prefix,
        // the same form sent() is later asked about.
        listen(DownloadComponentService.PROGRESS_INTENT, "com.galtenor.open.action.updateInfo",
                host.app.getPackageName() + DownloadComponentService.ERROR_INTENT);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private SharedPreferences prefs(String name) {
        return host.app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    /**
     * A fixed seed gives the same content on every run and distinct seeds give distinct versions:
     * seed 2 is always the offered v2, while seeds 1, 3, 4 and 5 make other builds.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Components are saved beside this path with a .dload suffix while downloading, as
     * componentIntent's SAVEPATH shows.
     */
    private File jar() {
        return new File(res, "3rd/jar/mahjong.jar");
    }

    private byte[] installed() throws Exception {
        // Throws while the jar is missing; installedOrNull wraps this for polling conditions.
        return Files.readAllBytes(jar().toPath());
    }

    /** The component as the launcher keeps it once installed. */
    private void install(byte[] component) throws Exception {
        jar().getParentFile().mkdirs();
        Files.write(jar().toPath(), component);
        // The size passed is component.length, so the config agrees with the jar just written.
        GameDetail detail = new GameDetail(GID, "mahjong", "mahjong", "", jar().getPath(), null, component.length, "1", "1", "1", "0");
        VersionManager.getInstance().setContext(host.app);
        VersionManager.getInstance().generateCfgFile(new File(res, "3rd/config/mahjong.cfg").getPath(), detail, false);
        // resExtracted ends with a slash and components names the cfg file written under
        // res/3rd/config, stored together with the game id.
        prefs("excl_lb_extractInfo").edit().putString("resExtracted", res.getPath() + "/")
                .putString("components", "mahjong.cfg").putString("gid", GID).commit();
    }

    private void wifi() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network; the Wi-Fi tests reach the download without clicking
        // any prompt, while the launch tests without it answer PromptActivity first.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void check(String extra) {
        // Starts DownloadComponentService with one boolean extra; tests pass START_QUERY or
        // QUERY_UPDATE to choose the kind of check.
        host.app.startService(new Intent(DownloadComponentService.ACTION_DLOADCOMP)
                .setPackage(host.app.getPackageName()).putExtra(extra, true));
    }

    /**
     * Copy-on-write so sent() can stream over the list while the receiver keeps adding to it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private boolean sent(String action, String extra, Object value) {
        // Compares through String.valueOf, so an int extra of 90 matches the argument 90; any
        // matching broadcast so far counts, not only the latest, e.g. a PROGRESS of -2 sent once
        // stays found after later progress.
        return received.stream().anyMatch(i -> action.equals(i.getAction())
                && String.valueOf(value).equals(String.valueOf(i.getExtras().get(extra))));
    }

    private boolean gameStarted(File jar) {
        // Matches the GameSdk log line starting with startApp followed by the jar path, so it also
        // checks which file was started.
        return ShadowLog.getLogsForTag("GameSdk").stream().anyMatch(l -> l.msg.startsWith("startApp " + jar.getPath()));
    }

    private void await(BooleanSupplier done) {
        host.runUntil(done, 60_000);
    }

    private FloatWindowView prompt() throws Exception {
        // Waits for both PromptActivity on top and a showing window, then reads mWindow by
        // reflection; get(null) works because the field is static.
        await(() -> host.top() instanceof PromptActivity && LBWindowManager.isWindowShowing());
        Field f = LBWindowManager.class.getDeclaredField("mWindow");
        f.setAccessible(true);
        return (FloatWindowView) f.get(null);
    }

    private void click(View root, String id) {
        // The id is resolved by name at runtime, and the host runs briefly after the click so its
        // effects are processed before the caller asserts.
        root.findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName())).performClick();
        host.run(100);
    }

    @Test
    public void promptYesDownloadsOnTheNextChapterAndGoesOnToTheGame() throws Exception {
        byte[] v2 = bytes(300_000, 2);
        // The false argument marks the offer as not forced (aRefusedForcedUpdateQuitsTheGame
        // passes true), and the digest given is v2's real md5.
        server.offerComponent(GID, "mahjong", v2, "2", false, 0, UpdateServer.md5(v2));
        host.launch();
        // Answering yes must pass through NextChapter before the game starts on the downloaded v2,
        // with a PROGRESS of 90 broadcast on the way.
        click(prompt(), "lebian_positiveButton");
        await(() -> host.top() instanceof NextChapter);
        await(() -> gameStarted(jar()));
        assertArrayEquals(v2, installed());
        assertTrue(sent(DownloadComponentService.PROGRESS_INTENT, DownloadComponentService.PROGRESS, 90));
    }

    @Test
    public void promptNoClosesIt() throws Exception {
        byte[] v2 = bytes(1000, 2);
        server.offerComponent(GID, "mahjong", v2, "2", false, 0, UpdateServer.md5(v2));
        host.launch();
        FloatWindowView window = prompt();
        // Captured before the click, since after it the prompt may no longer be on top.
        PromptActivity prompt = (PromptActivity) host.top();
        click(window, "lebian_negativeButton");
        assertTrue(prompt.isFinishing());
        // Running on shows nothing starts late: NextChapter never appears and no jar is written.
        host.run(4000);
        assertFalse(host.top() instanceof NextChapter);
        assertFalse(jar().exists());
    }

    @Test
    public void aRefusedForcedUpdateQuitsTheGame() throws Exception {
        byte[] v2 = bytes(1000, 2);
        server.offerComponent(GID, "mahjong", v2, "2", true, 0, UpdateServer.md5(v2));
        host.launch();
        click(prompt(), "lebian_negativeButton");
        // Refusing a forced offer leaves no way into the game, so the test expects this process to
        // have been killed.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void wifiDownloadIsCheckedNotifiedAndInstalledByConvey() throws Exception {
        byte[] v1 = bytes(2000, 1);
        byte[] v2 = bytes(200_000, 2);
        // v1 is installed before launch; with Wi-Fi and F_UPGRADE_NOTIFICATION the download
        // happens in the background and ends in the DOWNLOAD_COMPLETE_NOTE_ID notification.
        install(v1);
        wifi();
        server.offerComponent(GID, "mahjong", v2, "2", false, VersionManager.F_UPGRADE_NOTIFICATION, UpdateServer.md5(v2));
        host.launch();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> Shadows.shadowOf(nm).getNotification(DownloadComponentService.DOWNLOAD_COMPLETE_NOTE_ID) != null);
        Notification done = Shadows.shadowOf(nm).getNotification(DownloadComponentService.DOWNLOAD_COMPLETE_NOTE_ID);
        assertEquals("下载完成，进入游戏", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the game runs the old version, so the new one waits in ready/ for convey
        assertArrayEquals(v1, installed());
        assertArrayEquals(v2, Files.readAllBytes(new File(res, "3rd/ready/jar/mahjong.jar").toPath()));
        // Sending the notification's content intent must start the game on v2, taken from ready/
        // into jar/.
        done.contentIntent.send();
        await(() -> gameStarted(jar()) && Arrays.equals(v2, installedOrNull()));
        // action=2 is awaited because statistics may arrive after the game starts; action=1 and an
        // action=3 entry with progress 20 must then be present too.
        await(() -> server.statistics.stream().anyMatch(s -> s.startsWith("action=2")));
        assertTrue(server.statistics.stream().anyMatch(s -> s.startsWith("action=1")));
        assertTrue(server.statistics.stream().anyMatch(s -> s.startsWith("action=3") && s.contains("\"progress\":20")));
    }

    /**
     * Gives null while the jar is missing or unreadable; Arrays.equals is false for a null
     * argument, so await conditions can poll through it.
     */
    private byte[] installedOrNull() {
        try {
            return installed();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a version-2 mahjong download from /game/mahjong-2.jar on the local domain, not
     * forced, saved to the jar path plus .dload; dmd5 is chosen by the caller while NMD5 is always
     * the real digest of the component.
     */
    private Intent componentIntent(byte[] component, String dmd5) {
        String url = "http://" + server.domain() + "/game/mahjong-2.jar";
        return new Intent(DownloadComponentService.ACTION_DLOADCOMP).setPackage(host.app.getPackageName())
                .putExtra(DownloadComponentService.GAMEID, GID).putExtra(DownloadComponentService.GAMELIB, "mahjong")
                .putExtra(DownloadComponentService.GAMENAME, "mahjong").putExtra(DownloadComponentService.VERSION, "2")
                .putExtra(DownloadComponentService.LEVEL, "1").putExtra(DownloadComponentService.FORCEUPDATE, "0")
                .putExtra(DownloadComponentService.URL, url).putExtra(DownloadComponentService.DMD5, dmd5)
                .putExtra(DownloadComponentService.NMD5, UpdateServer.md5(component))
                .putExtra(DownloadComponentService.SAVEPATH, jar().getPath() + ".dload");
    }

    @Test
    public void pauseAndResumeFromTheNotificationResumeWithRange() throws Exception {
        byte[] v2 = bytes(600_000, 2);
        server.offerComponent(GID, "mahjong", v2, "2", false, 0, UpdateServer.md5(v2));
        // At 200 000 bytes per second the 600 000-byte download takes about three seconds, leaving
        // time to pause once more than 100 000 bytes are in the .dload file.
        server.bytesPerSecond = 200_000;
        Intent download = componentIntent(v2, UpdateServer.md5(v2));
        host.app.startService(download);
        await(() -> new File(jar().getPath() + ".dload").length() > 100_000);
        // FLAG_NO_CREATE returns only a PendingIntent the app already made for an equal intent
        // with request code 1, so each send() fires that one: the first pauses, awaited as
        // PROGRESS -2, the second resumes.
        Intent filter = new Intent(download);
        PendingIntent.getService(host.app, 1, filter, PendingIntent.FLAG_NO_CREATE).send();
        await(() -> sent(DownloadComponentService.PROGRESS_INTENT, DownloadComponentService.PROGRESS, -2));
        host.run(1000);
        // Read after a further wait so the file has stopped growing; the resumed request must ask
        // for a Range starting at exactly this length, e.g. bytes=150000 when 150 000 bytes were
        // kept.
        long paused = new File(jar().getPath() + ".dload").length();
        assertTrue(paused > 0 && paused < v2.length);
        PendingIntent.getService(host.app, 1, filter, PendingIntent.FLAG_NO_CREATE).send();
        await(() -> jar().exists());
        assertArrayEquals(v2, installed());
        assertTrue(server.ranges.toString(), server.ranges.stream().anyMatch(r -> r.startsWith("bytes=" + paused)));
    }

    @Test
    public void aWrongMd5ReportsTheErrorBroadcast() throws Exception {
        byte[] v2 = bytes(5000, 2);
        // another game installed here is not this offer's old version
        File poker = new File(res, "3rd/jar/poker.jar");
        poker.getParentFile().mkdirs();
        Files.write(poker.toPath(), bytes(100, 5));
        VersionManager.getInstance().setContext(host.app);
        VersionManager.getInstance().generateCfgFile(new File(res, "3rd/config/poker.cfg").getPath(),
                new GameDetail("30000", "poker", "poker", "", poker.getPath(), null, 100, "1", "1", "1", "0"), false);
        wifi();
        // This digest differs from v2's, so the downloaded file fails its check; no mahjong jar
        // may appear and poker.jar must still exist.
        server.offerComponent(GID, "mahjong", v2, "2", false, 0, "0123456789abcdef0123456789abcdef");
        check(DownloadComponentService.START_QUERY);
        String error = host.app.getPackageName() + DownloadComponentService.ERROR_INTENT;
        await(() -> sent(error, DownloadComponentService.ERROR, "下载的文件校验失败"));
        assertFalse(jar().exists());
        assertTrue(poker.exists());
    }

    private static byte[] diff(byte[] from, byte[] to) throws Exception {
        // Builds a jbsdiff patch that turns from into to; offerPatch serves it as
        // game/mahjong-2.patch.
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(from, to, patch);
        return patch.toByteArray();
    }

    @Test
    public void aPatchAgainstTheInstalledComponentProducesTheNewOne() throws Exception {
        byte[] v1 = bytes(50_000, 1);
        byte[] v2 = v1.clone();
        // v2 differs from v1 only in bytes 1000 to 2999, and v1 is exactly what is installed, so
        // the patch applies.
        Arrays.fill(v2, 1000, 3000, (byte) 9);
        install(v1);
        wifi();
        server.offerPatch(GID, "mahjong", v1, diff(v1, v2), v2, "2", 0);
        check(DownloadComponentService.START_QUERY);
        await(() -> Arrays.equals(v2, installedOrNull()));
        // One upgradeByPatch call in the engine log plus the .patch fetch on the server show the
        // patch path was taken.
        assertEquals(1, calls("upgradeByPatch(").size());
        assertTrue(server.calls.contains("game/mahjong-2.patch"));
    }

    @Test
    public void aPatchOnAWrongOriginalIsRefusedForTheWholeComponent() throws Exception {
        byte[] v1 = bytes(50_000, 1);
        byte[] v2 = bytes(50_000, 2);
        // The installed jar comes from seed 3 while the patch is built against seed 1, so it is
        // not the patch's original: the whole v2 must arrive with no upgradeByPatch call and no
        // .patch fetch.
        install(bytes(50_000, 3));
        wifi();
        server.offerPatch(GID, "mahjong", v1, diff(v1, v2), v2, "2", 0);
        check(DownloadComponentService.START_QUERY);
        await(() -> Arrays.equals(v2, installedOrNull()));
        assertTrue(calls("upgradeByPatch(").isEmpty());
        assertFalse(server.calls.contains("game/mahjong-2.patch"));
        // The repeated query is recognised by carrying uflag= without md5=.
        assertTrue(server.queries.stream().anyMatch(q -> q.contains("uflag=") && !q.contains("md5=")));

        // a server that offers only the patch is asked once more, not again and again
        server.patchesOnly = true;
        server.calls.clear();
        check(DownloadComponentService.START_QUERY);
        // With only patches on offer, one check yields two picksdkgame.php calls, the first query
        // and the retry; running on a further 2000 shows no third.
        await(() -> server.calls.stream().filter("picksdkgame.php"::equals).count() == 2);
        host.run(2000);
        assertEquals(2, server.calls.stream().filter("picksdkgame.php"::equals).count());
    }

    @Test
    public void broadcastsLeadToChecks() throws Exception {
        server.offerComponent(GID, "mahjong", bytes(10, 2), "2", false, 0, "00");
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A connectivity change does not query at once: no picksdkgame.php call arrives within
        // 9000, yet one arrives later.
        host.run(9000);
        assertFalse(server.calls.contains("picksdkgame.php"));
        await(() -> server.calls.contains("picksdkgame.php"));

        server.calls.clear();
        host.app.sendBroadcast(new Intent("com.galtenor.open.action.queryUpdate"));
        await(() -> server.calls.contains("picksdkgame.php"));
        // Waits for BGService to finish that check before the appstate step begins.
        await(() -> !host.service(BGService.class).isBusy());

        // The installed jar (seed 3) and a ready/ copy (seed 4) whose config says version 2 are
        // set up; the appstate broadcast with state 2 and the ready path must leave the ready
        // bytes in jar/.
        install(bytes(100, 3));
        byte[] ready = bytes(100, 4);
        File readyJar = new File(res, "3rd/ready/jar/mahjong.jar");
        readyJar.getParentFile().mkdirs();
        Files.write(readyJar.toPath(), ready);
        GameDetail detail = new GameDetail(GID, "mahjong", "mahjong", "", readyJar.getPath(), null, 100, "2", "1", "1", "0");
        VersionManager.getInstance().generateCfgFile(new File(res, "3rd/ready/config/mahjong.cfg").getPath(), detail, false);
        host.app.sendBroadcast(new Intent("com.galtenor.open.action.appstate").putExtra("state", 2).putExtra("apk", readyJar.getPath()));
        await(() -> Arrays.equals(ready, installedOrNull()));
    }

    @Test
    public void spareDomainAndUserIdAreFetchedAndKept() throws Exception {
        // Without a stored domain the app asks the server on port 80 via getdomain.php, and that
        // server's domain must end up stored as spareDomainOpen.
        prefs("excl_lb_domain").edit().remove("spareDomainOpen").commit();
        try (UpdateServer dns = new UpdateServer(80)) {
            host.app.startService(new Intent(BGService.ACT_BACKUP_DOMAIN_CHK).setPackage(host.app.getPackageName()));
            await(() -> dns.domain().equals(prefs("excl_lb_domain").getString("spareDomainOpen", "")));
            assertTrue(dns.calls.contains("getdomain.php"));
        }
        prefs("excl_lb_domain").edit().putString("spareDomainOpen", server.domain()).commit();
        check(DownloadComponentService.QUERY_UPDATE);
        await(() -> server.calls.contains("picksdkgame.php"));
        // The first query finds no uid, so gensdkuser.php is called and the uid kept in
        // excl_lb_userInfo; the second query sends that uid without another gensdkuser.php call.
        String uid = prefs("excl_lb_userInfo").getString("uid", null);
        assertTrue(server.calls.contains("gensdkuser.php"));
        server.calls.clear();
        check(DownloadComponentService.QUERY_UPDATE);
        await(() -> server.calls.contains("picksdkgame.php"));
        assertFalse(server.calls.contains("gensdkuser.php"));
        assertTrue(server.queries.stream().anyMatch(q -> q.contains("uid=" + uid)));
    }

    @Test
    public void anUploadRequestSendsTheInstalledApkFromTheOffsetAsked() throws Exception {
        // The server asks for the installed APK from byte 100, so the upload must equal the APK
        // file without its first 100 bytes, and the first statistic records the full length and
        // md5.
        server.askUpload(100);
        check(DownloadComponentService.QUERY_UPDATE);
        await(() -> server.uploaded() != null);
        byte[] apk = Files.readAllBytes(new File(host.app.getPackageResourcePath()).toPath());
        assertArrayEquals(Arrays.copyOfRange(apk, 100, apk.length), server.uploaded());
        assertTrue(server.statistics.get(0).startsWith("upload len=" + apk.length + ";md5=" + UpdateServer.md5(apk)));
    }

    @Test
    public void aServerErrorIsReported() throws Exception {
        server.failing = true;
        check(DownloadComponentService.QUERY_UPDATE);
        // The failure is seen as a result of -1 on the updateInfo broadcast.
        await(() -> sent("com.galtenor.open.action.updateInfo", "result", -1));
        assertFalse(jar().exists());
    }

    @Test
    public void tooLittleSpaceIsSavedForTheLauncher() throws Exception {
        // 1L << 50 bytes is 1 125 899 906 842 624, more than the device offers, so the app stores
        // spaceError 1, that size and forceUpdate "1" in excl_lb_downloadError.
        server.declaredSize = 1L << 50;
        server.offerComponent(GID, "mahjong", bytes(10, 2), "2", true, 0, "00");
        check(DownloadComponentService.QUERY_UPDATE);
        await(() -> "1".equals(prefs("excl_lb_downloadError").getString("forceUpdate", "")));
        assertEquals(1, prefs("excl_lb_downloadError").getInt("spaceError", 0));
        assertEquals(1L << 50, prefs("excl_lb_downloadError").getLong("size", 0));
    }
}
