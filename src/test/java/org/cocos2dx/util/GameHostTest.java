/*
 * Tests the game host's engine services under Robolectric, with a real loopback TCP server and a
 * WebServer. They cover sockets opened through Util, packet framing, keep-alives and Java
 * listeners, then saved logins, the forced APK update and image download. Packets carry their
 * whole length in the first two bytes, little-endian, ahead of a 12-byte header. Socket work runs
 * on other threads, so await polls the engine log with real sleeps. Each test gets a new TCP
 * server, WebServer and Host, and stop closes both servers.
 */
package org.cocos2dx.util;

import static engine.EngineLog.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.valvatix.tcp.net.NetPrivateListener;
import com.valvatix.tcp.net.NetSocketManager;
import com.valvatix.tcp.net.NetSocketPak;
import com.valvatix.tcp.util.TDataOutputStream;
import com.zennono.accountInfo.AccountItem2;
import com.zennono.accountInfo.LoginInfoManager2;

import host.Host;
import server.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The engine services of the game host: its socket, saved logins, forced update and images. */
@RunWith(RobolectricTestRunner.class)
public class GameHostTest {
    /**
     * The loopback address as text, the same address tcpServer is bound to below.
     */
    private static final String LOCAL = InetAddress.getLoopbackAddress().getHostAddress();
    private Host host;
    private WebServer web;
    private ServerSocket tcpServer;

    @Before
    public void start() throws Exception {
        web = new WebServer();
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        tcpServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        host = new Host();
        host.launch();
        host.runPastVideo();
    }

    @After
    public void stop() throws Exception {
        web.close();
        tcpServer.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 2400 × 25 ms = 60 s of wall time, then checks once more, so a timeout fails
        // with "not reached".
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue("not reached", done.getAsBoolean());
    }

    /** A packet of this whole length: the length in bytes 0-1, little-endian, then a body of marks. */
    private static byte[] packet(int length, int mark) {
        // Length 300 gives p[0] = 300 & 0xFF = 44 and p[1] = 1. Bytes 2 to 11 stay zero and the
        // marks start at byte 12; a length above 65535 does not fit the two bytes.
        byte[] p = new byte[length];
        p[0] = (byte) length;
        p[1] = (byte) (length >> 8);
        for (int i = 12; i < length; i++) p[i] = (byte) mark;
        return p;
    }

    private Socket connect(int sid) throws Exception {
        // Counted first, so a reconnect on a sid that already connected waits for a new entry, not
        // the old one.
        int before = calls("nativeConnected(" + sid + ", true)").size();
        assertEquals(0, Util.connect(sid, LOCAL, tcpServer.getLocalPort()));
        // Blocks until the game's socket reaches the server; connect returning 0 only means the
        // attempt started.
        Socket peer = tcpServer.accept();
        await(() -> calls("nativeConnected(" + sid + ", true)").size() > before);
        return peer;
    }

    @Test
    public void socketReadsPacketsSendsAndCloses() throws Exception {
        int sid = Util.createSocket();
        Socket peer = connect(sid);
        OutputStream toGame = peer.getOutputStream();
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(packet(20, 1));
        two.write(packet(300, 2));
        // Both packets go in one write, so the game must split them by their lengths into two
        // reads.
        toGame.write(two.toByteArray());
        toGame.flush();
        await(() -> calls("nativeRead(" + sid).size() == 2);
        assertEquals("nativeRead(" + sid + ", 20 bytes, 20)", calls("nativeRead(").get(0));
        assertEquals("nativeRead(" + sid + ", 300 bytes, 300)", calls("nativeRead(").get(1));

        byte[] out = packet(16, 7);
        assertEquals(16, Util.send(sid, out));
        byte[] got = new byte[16];
        InputStream fromGame = peer.getInputStream();
        // A read may return fewer bytes than asked for, so it loops until all 16 bytes are in.
        for (int n = 0; n < 16; ) n += fromGame.read(got, n, 16 - n);
        assertArrayEquals(out, got);

        Util.close(sid, 1);
        // A close the engine asks for is logged at once, as nativeClose(sid, 0).
        assertEquals(1, calls("nativeClose(" + sid + ", 0)").size());
        peer.close();

        // the same sid connects again and reads; the server hanging up is a disconnect
        peer = connect(sid);
        peer.getOutputStream().write(packet(24, 8));
        await(() -> calls("nativeRead(" + sid).size() == 3);
        peer.close();
        // The server hanging up is logged as nativeClose(sid, 3).
        await(() -> !calls("nativeClose(" + sid + ", 3)").isEmpty());
    }

    @Test
    public void refusedConnectTellsTheEngine() throws Exception {
        int port = tcpServer.getLocalPort();
        // Closing the server first makes the connect be refused.
        tcpServer.close();
        int sid = Util.createSocket();
        Util.connect(sid, LOCAL, port);
        await(() -> !calls("nativeConnected(" + sid + ", false)").isEmpty());

        // once the server is up, the same sid connects
        tcpServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        connect(sid).close();
    }

    @Test
    public void anIdleConnectionSendsKeepAlives() throws Exception {
        int sid = Util.createSocket();
        Socket peer = connect(sid);
        peer.getOutputStream().write(packet(20, 1));
        // Bounds the wait, so a game that never sends the keep-alive makes the read time out
        // instead of hanging.
        peer.setSoTimeout(30_000);
        byte[] got = new byte[12];
        InputStream fromGame = peer.getInputStream();
        for (int n = 0; n < 12; ) n += fromGame.read(got, n, 12 - n);
        // After one packet and a pause, the game sends a header-only packet of length 12 with
        // bytes 8 to 10 set to 11, 0, 1.
        assertArrayEquals(new byte[] {12, 0, 0, 0, 0, 0, 0, 0, 11, 0, 1, 0}, got);
        Util.close(sid, 0);
        peer.close();
    }

    @Test
    public void aPacketSplitAcrossWritesArrivesWhole() throws Exception {
        int sid = Util.createSocket();
        Socket peer = connect(sid);
        byte[] p = packet(64, 3);
        peer.getOutputStream().write(p, 0, 5);
        peer.getOutputStream().flush();
        // The pause makes the first 5 bytes arrive alone, so the reader must hold a partial packet
        // until the other 59 of its 64 bytes come.
        Thread.sleep(100);
        peer.getOutputStream().write(p, 5, 59);
        peer.getOutputStream().flush();
        await(() -> !calls("nativeRead(" + sid).isEmpty());
        assertEquals("nativeRead(" + sid + ", 64 bytes, 64)", calls("nativeRead(").get(0));
        Util.close(sid, 0);
        peer.close();
    }

    @Test
    public void aLengthBelowTheHeaderDropsTheConnection() throws Exception {
        int sid = Util.createSocket();
        Socket peer = connect(sid);
        byte[] bad = packet(12, 0);
        // A length of 8 is shorter than the 12-byte header, so the connection is closed before any
        // read reaches the engine.
        bad[0] = 8;
        peer.getOutputStream().write(bad);
        peer.getOutputStream().flush();
        await(() -> !calls("nativeClose(" + sid + ", 3)").isEmpty());
        assertTrue(calls("nativeRead(").isEmpty());
        peer.close();
    }

    @Test
    public void aJavaListenerTakesItsPacket() throws Exception {
        final byte[][] taken = new byte[1][];
        NetPrivateListener listener = new NetPrivateListener() {
            public boolean isParse(NetSocketPak pak) {
                // Takes only packets whose byte 8 is 9; the rest go on to the engine.
                return pak.getBufferByte()[8] == 9;
            }

            public void doReceive(NetSocketPak pak) {
                taken[0] = pak.getBufferByte();
            }

            public boolean isOnlyOneRun() {
                return false;
            }

            public void free() {
            }
        };
        NetSocketManager.getInstance().addPrivateListener(listener);
        try {
            int sid = Util.createSocket();
            Socket peer = connect(sid);
            byte[] mine = packet(14, 4);
            mine[8] = 9;
            peer.getOutputStream().write(mine);
            peer.getOutputStream().write(packet(13, 5));
            peer.getOutputStream().flush();
            await(() -> !calls("nativeRead(" + sid).isEmpty());
            // The marked 14-byte packet went to the listener only, so the engine's first read is
            // the 13-byte one.
            assertArrayEquals(mine, taken[0]);
            assertEquals("nativeRead(" + sid + ", 13 bytes, 13)", calls("nativeRead(").get(0));
            Util.close(sid, 0);
            peer.close();
        } finally {
            // The manager is reached through getInstance, so the listener is removed even if an
            // assertion fails, keeping it out of later tests.
            NetSocketManager.getInstance().removePrivateListener(listener);
        }
    }

    @Test
    public void savedLoginsGoToTheEngine() throws Exception {
        GameUtilJni.StartGetOldUserData();
        // With no saved file, the engine gets an empty list.
        assertEquals("SendUserData(UserMsgList[])", calls("SendUserData(").get(0));

        AccountItem2.UserMsgList saved = new AccountItem2.UserMsgList();
        for (int i = 1; i <= 2; i++) {
            AccountItem2 a = new AccountItem2();
            a.userId = 1000 + i;
            a.account = "玩家" + i;
            a.token = "t" + i;
            a.loginType = 95;
            a.lastLoginTime = 1700000000L + i;
            saved.list.add(a);
        }
        TDataOutputStream out = new TDataOutputStream();
        saved.writeToStream(out);
        // Writes the two accounts in the stream format LoginInfoManager2 reads, under its file
        // name in the app's files folder.
        try (FileOutputStream f = new FileOutputStream(new File(host.app.getFilesDir(), LoginInfoManager2.FILE_NAME))) {
            f.write(out.toByteArray());
        }
        GameUtilJni.StartGetOldUserData();
        String sent = calls("SendUserData(").get(1);
        assertTrue(sent, sent.contains("userId=1001, account=玩家1, loginType=95, lastLoginTime=1700000001"));
        assertTrue(sent, sent.contains("userId=1002, account=玩家2"));
    }

    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Test
    public void forcedUpdateDownloadsChecksAndInstalls() throws Exception {
        byte[] apk = new byte[150_000];
        apk[0] = 'P';
        String url = web.put("/apk/qpw-2.apk", apk);
        GameUtilJni.strongUpdateClient(url, md5(apk));
        host.runUntil(() -> !host.external.isEmpty(), 60_000);
        Intent install = host.external.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/apk/qpw-2.apk"));
        // The file the install intent points to has the served MD5; FileMDFive gives it in
        // lowercase.
        assertEquals(md5(apk).toLowerCase(), FileMDFive.getFileMD5(new File(install.getData().getPath())));

        GameUtilJni.strongUpdateClient(url, "ffffffffffffffffffffffffffffffff");
        host.runUntil(() -> !calls("installMsg(").isEmpty(), 60_000);
        // A digest that doesn't match tells the engine through installMsg and sends no second
        // install.
        assertEquals(1, host.external.size());

        GameUtilJni.strongUpdateClient(web.url("/apk/missing.apk"), md5(apk));
        // A missing APK also ends in installMsg, with still only the first install sent.
        host.runUntil(() -> calls("installMsg(").size() == 2, 60_000);
        assertEquals(1, host.external.size());
    }

    @Test
    public void cancellingTheForcedUpdateTellsTheEngine() throws Exception {
        GameUtilJni.strongUpdateClient(web.put("/apk/qpw-3.apk", new byte[10]), "00");
        host.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the update dialog cancels it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertEquals(1, calls("CancelForceUpdate()").size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void imageDownloadStoresTheImageOrReportsTheFailure() throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String url = web.put("/head/7.png", png.toByteArray());
        GameUtilJni.DownloadImage(url);
        await(() -> !calls("onDownloadSucc(").isEmpty());
        // The regex takes the stored file's path out of onDownloadSucc(path).
        String path = calls("onDownloadSucc(").get(0).replaceAll("onDownloadSucc\\((.*)\\)", "$1");
        assertEquals(png.size(), new File(path).length());

        String missing = web.url("/head/none.png");
        GameUtilJni.DownloadImage(missing);
        // A failed image download is reported as onHttpDWResult(0, -1, url).
        await(() -> !calls("onHttpDWResult(0, -1, " + missing).isEmpty());
    }
}
