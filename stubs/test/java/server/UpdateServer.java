// Stand-in for the update server of the launcher and of its game component (not here): an HTTP
// server on a loopback port that answers from what it is given. chksdkupdate.php offers the app's
// APK, picksdkgame.php the game component (whole, or a bsdiff patch against the original) or asks
// for the installed APK over TCP, the files are served with Range support, gensdkuser.php gives a
// uid per device, getdomain.php names this server as the spare domain and sdkstatistics.php keeps
// what it is sent. The app reaches it through the spare-domain setting (excl_lb_domain).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer implements Closeable {
    private final HttpServer http;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> uids = new ConcurrentHashMap<>();
    private String apkOffer = "";
    private String componentOffer = "";
    private String patchOffer = "";
    /** When above 0, the component offered says it is this large. */
    public volatile long declaredSize;
    /** When above 0, files are served at about this rate. */
    public volatile int bytesPerSecond;
    private ServerSocket uploadSocket;
    private volatile byte[] uploaded;
    /** The path of each request, in order, and its query. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<String> queries = new CopyOnWriteArrayList<>();
    /** The Range header of each file request that had one. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** What sdkstatistics.php was sent: "action=N " and the decoded data. */
    public final List<String> statistics = new CopyOnWriteArrayList<>();
    /** While set, every request gets HTTP 500. */
    public volatile boolean failing;
    /** While set, the patch is offered to every app, also to one that doesn't say what it holds. */
    public volatile boolean patchesOnly;
    /** While set, files are served whole, whatever Range is asked. */
    public volatile boolean noRanges;

    public UpdateServer() throws IOException {
        this(0);
    }

    public UpdateServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The host and port that the spare-domain setting holds. */
    public String domain() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String serve(String path, byte[] data) {
        files.put(path, data);
        return "http://" + domain() + path;
    }

    /** Offers this APK as the app's update (vmd5 is the md5 the app checks, normally the APK's own). */
    public void offerApk(byte[] apk, String version, boolean force, String vmd5) {
        String url = serve("/apk/" + version + ".apk", apk);
        apkOffer = "<info tp=\"apk\" flag=\"" + (force ? 1 : 0) + "\" source=\"" + url + "\" vcode=\"" + version
                + "\" vsize=\"" + apk.length + "\" vmd5=\"" + vmd5 + "\"/>";
    }

    /** Offers the whole component; dmd5 is the md5 the app checks, normally the component's own. */
    public void offerComponent(String gid, String glib, byte[] component, String version, boolean force, int flag,
            String dmd5) {
        String url = serve("/game/" + glib + "-" + version + ".jar", component);
        long size = declaredSize > 0 ? declaredSize : component.length;
        componentOffer = glist(gid, glib, url, size, version, force, flag, "0", "", md5(component), dmd5);
        patchOffer = componentOffer;
    }

    /**
     * Offers the component as a patch against the original, to an app that says what it holds (its
     * md5); an app that doesn't say gets the whole component.
     */
    public void offerPatch(String gid, String glib, byte[] original, byte[] patch, byte[] component, String version,
            int flag) {
        offerComponent(gid, glib, component, version, false, flag, md5(component));
        String url = serve("/game/" + glib + "-" + version + ".patch", patch);
        patchOffer = glist(gid, glib, url, patch.length, version, false, flag, "1", md5(original), md5(component), md5(patch));
    }

    private static String glist(String gid, String glib, String url, long size, String version, boolean force, int flag,
            String patch, String omd5, String nmd5, String dmd5) {
        return "<glist sid=\"1\" gid=\"" + gid + "\" glib=\"" + glib + "\" gname=\"" + glib + "\" gpath=\"" + url
                + "\" gsize=\"" + size + "\" gver=\"" + version + "\" patch=\"" + patch + "\" omd5=\"" + omd5
                + "\" nmd5=\"" + nmd5 + "\" dmd5=\"" + dmd5 + "\" flag=\"" + flag + "\" glvl=\"1\" gfup=\""
                + (force ? 1 : 0) + "\" mver=\"1\"/>";
    }

    /** The next picksdkgame.php asks for the installed APK from this offset, over TCP to this server. */
    public void askUpload(final long offset) throws IOException {
        uploadSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        componentOffer = "<glist umd5=\"\" us=\"" + InetAddress.getLoopbackAddress().getHostAddress() + "\" up=\""
                + uploadSocket.getLocalPort() + "\"/>";
        patchOffer = componentOffer;
        Thread t = new Thread(() -> {
            try (Socket s = uploadSocket.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) != -1 && c != '\n'; ) line.append((char) c);
                statistics.add("upload " + line.toString().trim());
                OutputStream out = s.getOutputStream();
                out.write(("offset=" + offset + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                uploaded = in.readAllBytes();
            } catch (IOException e) {
                statistics.add("upload failed " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public byte[] uploaded() {
        return uploaded;
    }

    @Override
    public void close() {
        http.stop(0);
        try {
            if (uploadSocket != null) uploadSocket.close();
        } catch (IOException ignored) {
            // closing
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        calls.add(path.substring(1));
        queries.add(String.valueOf(ex.getRequestURI().getRawQuery()));
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        ex.getRequestBody().readAllBytes();
        if (failing) {
            send(ex, 500, new byte[0], null);
            return;
        }
        switch (path) {
            case "/chksdkupdate.php":
                text(ex, apkOffer.isEmpty() ? "" : "<?xml version=\"1.0\" encoding=\"utf-8\"?><update>" + apkOffer + "</update>");
                return;
            case "/picksdkgame.php":
                String upflag = componentOffer.contains(" up=\"") ? "1" : "0";
                text(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack upflag=\"" + upflag + "\">"
                        + (q.containsKey("md5") || patchesOnly ? patchOffer : componentOffer) + "</listpack>");
                return;
            case "/gensdkuser.php":
                String device = new String(Base64.getMimeDecoder().decode(q.getOrDefault("data", "")), StandardCharsets.UTF_8);
                String uid = uids.computeIfAbsent(device, k -> String.valueOf(5000 + uids.size()));
                text(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?><info uid=\"" + uid + "\"/>");
                return;
            case "/getdomain.php":
                text(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?><domain><dlist dmname=\"" + domain() + "\"/></domain>");
                return;
            case "/sdkstatistics.php":
                statistics.add("action=" + q.get("action") + " "
                        + new String(Base64.getMimeDecoder().decode(q.getOrDefault("data", "")), StandardCharsets.UTF_8));
                text(ex, "ok");
                return;
            default:
                byte[] file = files.get(path);
                if (file == null) {
                    send(ex, 404, new byte[0], null);
                    return;
                }
                String range = ex.getRequestHeaders().getFirst("Range");
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                if (range != null && range.startsWith("bytes=") && !noRanges) {
                    ranges.add(range);
                    // Only the start of the range is read, so the reply always runs to the end of
                    // the file even when the header names an end, unlike an HTTP server following
                    // the Range standard, which sends just the bytes asked for.
                    int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                    if (from >= file.length) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                        send(ex, 416, new byte[0], null);
                        return;
                    }
                    byte[] part = java.util.Arrays.copyOfRange(file, from, file.length);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
                    sendFile(ex, 206, part);
                } else {
                    sendFile(ex, 200, file);
                }
        }
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, body.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendFile(HttpExchange ex, int code, byte[] body) throws IOException {
        int rate = bytesPerSecond;
        if (rate <= 0) {
            send(ex, code, body, null);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = 0; at < body.length; at += rate / 10) {
                out.write(body, at, Math.min(rate / 10, body.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException | IOException e) {
            // the app stopped reading
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
