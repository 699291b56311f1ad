// Stand-in for the game's server (not here): a small HTTP server on a loopback port that answers
// what the SDK sends, computed from the request. It opens MApiXutilRequest's envelope (token, op,
// format, sign, data = Base64 of AES of the JSON) with the secrets in Global, and answers plain
// JSON {status, statusnote, data}: status 0 is success.
package server;

import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.third.YSDKMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class GameServer implements Closeable {
    private final HttpServer http;
    private final AtomicInteger sequence = new AtomicInteger(1000);
    private final Map<String, String> uidByThirdId = new ConcurrentHashMap<>();
    private final Map<String, String> uidByToken = new ConcurrentHashMap<>();
    private final Map<String, String> sounds = new ConcurrentHashMap<>();
    /** The path of each request, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** While set, every request gets HTTP 500. */
    public volatile boolean failing;

    public GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL that the game hands to JsBridge.setServerPayUrl. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        calls.add(path);
        byte[] body = readAll(ex.getRequestBody());
        if (failing) {
            send(ex, 500, "{\"status\":500,\"statusnote\":\"server failure\"}");
            return;
        }
        JSONObject answer;
        try {
            switch (path) {
                case "wxlogin": answer = wxlogin(open(new String(body, StandardCharsets.UTF_8))); break;
                case "wxpay": answer = wxpay(open(new String(body, StandardCharsets.UTF_8))); break;
                case "soundup": answer = soundup(open(new String(body, StandardCharsets.UTF_8))); break;
                case "sounddown": answer = sounddown(query(ex.getRequestURI().getRawQuery())); break;
                case "updavatar": answer = updavatar(ex.getRequestHeaders().getFirst("Content-Type"), body); break;
                default: send(ex, 404, "{\"status\":404,\"statusnote\":\"no such call\"}"); return;
            }
        } catch (Exception e) {
            answer = status(1003, "bad request: " + e);
        }
        send(ex, 200, answer.toString());
    }

    private JSONObject wxlogin(Envelope env) throws Exception {
        JSONObject info = env.data.has("info") ? env.data.getJSONObject("info") : env.data.getJSONObject("wxinfo");
        String thirdId = info.has("third_id") ? info.getString("third_id") : info.optString("unionid", info.optString("openid"));
        String uid = uidByThirdId.computeIfAbsent(info.optString("third_party") + "/" + thirdId, k -> String.valueOf(sequence.incrementAndGet()));
        String token = UUID.randomUUID().toString().replace("-", "");
        uidByToken.put(token, uid);
        return ok(new JSONObject().put("uid", uid).put("token", token));
    }

    private JSONObject wxpay(Envelope env) throws Exception {
        String uid = uidByToken.get(env.token);
        if (uid == null) return status(1001, "token invalid");
        String orderno = "QPW" + uid + "-" + sequence.incrementAndGet();
        JSONObject content = new JSONObject()
                .put("zoneId", "1")
                .put("ysdkExt", orderno + "|" + env.data.getInt("shopid") + "x" + env.data.getInt("shopcount"))
                .put("goodsTokenUrl", url() + "goods?orderno=" + orderno);
        return ok(new JSONObject().put("orderno", orderno).put("signtype", YSDKMgr.PAY_TYPE).put("content", content));
    }

    private JSONObject soundup(Envelope env) throws Exception {
        if (!uidByToken.containsKey(env.token)) return status(1001, "token invalid");
        String uniqueid = "snd" + sequence.incrementAndGet();
        sounds.put(uniqueid, env.data.getString("soundfile"));
        return ok(new JSONObject().put("uniqueid", uniqueid));
    }

    private JSONObject sounddown(Map<String, String> q) throws Exception {
        if (!md5("format=" + q.get("format") + "op=" + q.get("op") + "secret=" + Global.SECRET).equals(q.get("sign"))) {
            return status(1003, "bad sign");
        }
        if (!uidByToken.containsKey(q.get("token"))) return status(1001, "token invalid");
        String sound = sounds.get(q.get("uniqueid"));
        if (sound == null) return status(1004, "no such sound");
        return ok(new JSONObject().put("soundfile", sound));
    }

    /** The avatar upload of PostAsyncTask: multipart with the envelope in postdata and the image in upload. */
    private JSONObject updavatar(String contentType, byte[] body) throws Exception {
        Map<String, byte[]> parts = multipart(contentType, body);
        String postdata = URLDecoder.decode(new String(parts.get("postdata"), StandardCharsets.UTF_8), "UTF-8");
        Envelope env = open(postdata);
        String uid = uidByToken.get(env.token);
        if (uid == null) return status(1001, "token invalid");
        return ok(url() + "avatar/" + uid + ".jpg");
    }

    private static final class Envelope {
        String token;
        JSONObject data;
    }

    private Envelope open(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        String sign = md5("format=" + o.getString("format") + "op=" + o.getLong("op") + "secret=" + Global.SECRET);
        if (!sign.equals(o.getString("sign"))) throw new IllegalArgumentException("bad sign");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Global.AESKEY.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(o.getString("data")));
        Envelope env = new Envelope();
        env.token = o.optString("token", null);
        env.data = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        return env;
    }

    private static JSONObject ok(Object data) throws Exception {
        return status(0, "ok").put("data", data);
    }

    private static JSONObject status(int status, String note) {
        try {
            return new JSONObject().put("status", status).put("statusnote", note);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String n = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(head + 4, part.length() - 2);
            parts.put(n, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
