/*
 * Starts the launcher activity KXQP against a local UpdateServer and checks what the player meets:
 * the game activity DDZ, exit and low-space dialogs, the APK update offer with its download, md5
 * check and install screen, and the process watching that kills the app. Dialogs are found by
 * text: awaitDialog polls the latest ShadowDialog until its view tree contains a string resolved
 * from the app's resources, and click presses the AlertDialog positive button or a clickable
 * TextView with that label. Each test builds a new Host and server, with the server's domain
 * stored first so requests reach it.
 */
package com.galtenor.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brasalia.game.ddz.DDZ;

import host.Host;
import server.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The launcher and the app's own update, each tried from the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Host host;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        host = new Host();
        server = new UpdateServer();
        prefs("excl_lb_domain").edit().putString("spareDomainOpen", server.domain()).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private android.content.SharedPreferences prefs(String name) {
        return host.app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    private Dialog awaitDialog(String text) {
        // The latest dialog is re-read on each poll, so a dialog replaced by a newer one is
        // followed; whatever dialog is latest at the end is returned.
        host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
        }, 60_000);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean shows(View v, String text) {
        // Depth-first search of the view tree; contains() lets a fragment of a longer message
        // match.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private String text(String name) {
        // Resolving by resource name keeps the expected texts the same as what the app shows.
        return host.app.getString(host.app.getResources().getIdentifier(name, "string", host.app.getPackageName()));
    }

    private void click(Dialog d, String label) {
        // The positive button is used when its label matches exactly; otherwise the view tree is
        // searched for the label.
        View button = d instanceof AlertDialog && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && label.equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())
                ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) : find(d.getWindow().getDecorView(), label);
        button.performClick();
        host.run(100);
    }

    private static View find(View v, String label) {
        // Unlike shows, this needs an exact label and isClickable, so a title with the same words
        // is passed over.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.isClickable()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void startBringsUpTheGameAndBackAsksBeforeExit() {
        KXQP launcher = (KXQP) host.launch();
        host.runUntil(() -> host.top() instanceof DDZ, 60_000);
        // once PrestartService is connected, not after the 3 s fallback
        assertTrue(ShadowLog.getLogsForTag("KXQP").stream().noneMatch(l -> l.msg.startsWith("mWaitRemote")));
        // Back must open the exit dialog rather than finish; only its yes button finishes the
        // launcher and kills the process.
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = awaitDialog(text("lebian_exit_dialog_titile"));
        assertFalse(launcher.isFinishing());
        click(exit, text("lebian_exit_dialog_yes"));
        assertTrue(launcher.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void tooLittleSpaceSavedAsAnErrorShowsTheLowSpaceDialog() {
        // These keys match what ComponentUpdateTest's space test stores; on launch they must bring
        // the low-space dialog and keep DDZ from starting.
        prefs("excl_lb_downloadError").edit().putInt("spaceError", 1).putLong("size", Long.MAX_VALUE / 4)
                .putString("forceUpdate", "1").commit();
        KXQP launcher = (KXQP) host.launch();
        Dialog low = awaitDialog(text("lebian_space_not_enough_error"));
        assertFalse(host.top() instanceof DDZ);
        click(low, text("lebian_exit_dialog_yes"));
        assertTrue(launcher.isFinishing());
    }

    private byte[] apk() {
        // 1 200 000 bytes; the offer text formats apk.length / 1024f / 1024f, about 1.14, with the
        // resource's own pattern.
        byte[] apk = new byte[1_200_000];
        Arrays.fill(apk, (byte) 7);
        return apk;
    }

    @Test
    public void offeredUpdateDownloadsChecksAndOpensTheInstallScreen() {
        byte[] apk = apk();
        server.offerApk(apk, "2", false, UpdateServer.md5(apk));
        host.launch();
        Dialog offer = awaitDialog(String.format(text("lebian_update_available_update_hint_size"), apk.length / 1024f / 1024f));
        click(offer, text("lebian_button_ok"));
        Dialog install = awaitDialog(text("lebian_update_available_update_hint"));
        // The install dialog comes after the download, and the DownloadService log must show
        // publishProgress on the way.
        assertTrue(ShadowLog.getLogsForTag("DownloadService").stream().anyMatch(l -> l.msg.contains("publishProgress")));
        click(install, text("lebian_button_ok"));
        // host.external holds intents sent outside the app; the last must be the package-archive
        // type for a file of the full APK length.
        Intent intent = host.external.get(host.external.size() - 1);
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(apk.length, new File(intent.getData().getPath()).length());
    }

    @Test
    public void aPartDownloadedEarlierIsDownloadedAgainWhenTheServerIgnoresRanges() throws Exception {
        byte[] apk = apk();
        server.offerApk(apk, "2", false, UpdateServer.md5(apk));
        // The server ignores Range, so the 1000 bytes already in apk/2.apk must not stay as a
        // prefix: the file must equal the APK, not 1000 bytes plus the whole body.
        server.noRanges = true;
        File part = new File(Environment.getExternalStorageDirectory(), "." + host.app.getPackageName() + "/apk/2.apk");
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(apk, 0, 1000);
        }
        host.launch();
        click(awaitDialog(text("lebian_update_available")), text("lebian_button_ok"));
        awaitDialog(text("lebian_update_available_update_hint"));
        assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void aWrongMd5OffersARetry() {
        byte[] apk = apk();
        // A digest not matching the APK leads to the retry dialog, and no install intent is sent.
        server.offerApk(apk, "2", false, "0123456789abcdef0123456789abcdef");
        host.launch();
        click(awaitDialog(text("lebian_update_available")), text("lebian_button_ok"));
        awaitDialog(text("lebian_do_you_want_to_retry"));
        assertFalse(host.external.stream().anyMatch(i -> "application/vnd.android.package-archive".equals(i.getType())));
    }

    @Test
    public void aForcedUpdateExitsOnCancel() {
        byte[] apk = apk();
        // A forced offer shows the force-update text with a quit button; quitting finishes the
        // launcher without DDZ.
        server.offerApk(apk, "3", true, UpdateServer.md5(apk));
        KXQP launcher = (KXQP) host.launch();
        Dialog offer = awaitDialog(String.format(text("lebian_update_available_force_update_hint_size"), apk.length / 1024f / 1024f));
        click(offer, text("lebian_quit_game"));
        assertTrue(launcher.isFinishing());
        assertFalse(host.top() instanceof DDZ);
    }

    @Test
    public void aFailedDownloadTellsThePlayer() throws Exception {
        byte[] apk = apk();
        server.offerApk(apk, "2", false, UpdateServer.md5(apk));
        host.launch();
        Dialog offer = awaitDialog(text("lebian_update_available"));
        // Failing starts only after the offer is shown, so just the download fails and the player
        // gets the failure toast.
        server.failing = true;
        click(offer, text("lebian_button_ok"));
        host.runUntil(() -> text("lebian_ds_error_dload_failed").equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 60_000);
    }

    @Test
    public void aCachedOfferOfThisVersionIsDroppedAndTheGameStarts() {
        // A cached offer for version 1 is cleared on launch and the game starts without a
        // chksdkupdate.php call.
        prefs("excl_lb_updateInfo").edit().putString("updateInfoOpen",
                "type=apk;force=false;url=http://x/1.apk;version=1;size=5;md5=00;").commit();
        host.launch();
        host.runUntil(() -> host.top() instanceof DDZ, 60_000);
        assertEquals("", prefs("excl_lb_updateInfo").getString("updateInfoOpen", ""));
        assertFalse(server.calls.contains("chksdkupdate.php"));
    }

    /** The app's download process runs beside this one, as pid 4242. */
    private void downloadProcessRuns() {
        ActivityManager.RunningAppProcessInfo download = new ActivityManager.RunningAppProcessInfo(
                host.app.getPackageName() + ":download", 4242, null);
        // The uid is set to this app's so the process counts as one of the app's own.
        download.uid = android.os.Process.myUid();
        Shadows.shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(download));
    }

    @Test
    public void deletingTheWatchedFileKillsTheProcesses() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "." + host.app.getPackageName());
        File watched = new File(root, "game_res");
        watched.mkdirs();
        downloadProcessRuns();
        host.launch();
        host.runUntil(() -> host.top() instanceof DDZ, 60_000);
        // Deleting game_res after startup must kill the download process 4242 and this process as
        // well.
        host.run(500);
        deleteAll(watched);
        host.runUntil(() -> ShadowProcess.wasKilled(4242), 60_000);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aLiveDownloadProcessIsWaitedForBeforeTheGameStarts() throws Exception {
        // While the conveying marker exists and a download process runs, the game is held back;
        // after 2000 DDZ is still absent, and deleting the marker lets it start.
        File conveying = new File(Environment.getExternalStorageDirectory(), "." + host.app.getPackageName() + "/game_res/conveying");
        conveying.getParentFile().mkdirs();
        assertTrue(conveying.createNewFile());
        downloadProcessRuns();
        host.launch();
        host.run(2000);
        assertTrue(conveying.exists());
        assertFalse(host.top() instanceof DDZ);
        assertTrue(conveying.delete());
        host.runUntil(() -> host.top() instanceof DDZ, 60_000);
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file, ending the recursion; each delete is asserted so
        // a leftover fails the test at once.
        if (children != null) for (File c : children) deleteAll(c);
        assertTrue(f.delete());
    }

    @Test
    public void anInstalledComponentIsHandedToTheGameRuntime() throws Exception {
        File res = new File(Environment.getExternalStorageDirectory(), "." + host.app.getPackageName() + "/game_res/");
        File jar = new File(res, "3rd/jar/mahjong.jar");
        jar.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(jar)) {
            out.write(new byte[100]);
        }
        // Config and extraction preferences are written the way ComponentUpdateTest.install writes
        // them; on launch GameSdk must log startApp for this jar, and DDZ must not come to the
        // top.
        GameDetail detail = new GameDetail("20000", "mahjong", "mahjong", "", jar.getPath(), null, 100, "5", "1", "1", "0");
        VersionManager.getInstance().setContext(host.app);
        VersionManager.getInstance().generateCfgFile(new File(res, "3rd/config/mahjong.cfg").getPath(), detail, false);
        prefs("excl_lb_extractInfo").edit().putString("resExtracted", res.getPath() + "/")
                .putString("components", "mahjong.cfg").putString("gid", "20000").commit();
        host.launch();
        host.runUntil(() -> ShadowLog.getLogsForTag("GameSdk").stream().anyMatch(l -> l.msg.startsWith("startApp " + jar.getPath())), 60_000);
        assertFalse(host.top() instanceof DDZ);
    }
}
