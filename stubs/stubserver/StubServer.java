// A stand-in for the app's backend servers (HTTP API, object storage, message relay), written from the
// app's callers (src/main/java): the routes are the paths that http/HttpUrl.kt names, their fields what the callers read.
//
// Transport: an HTTP proxy on localhost. `CONNECT <api host>:443` is answered 200 and the same socket
// becomes a TLS server socket serving HTTP/1.1 (keep-alive); other hosts get 403. Plain HTTP requests to
// the proxy port are served as API calls too (debugging). A few paths are plain HTML pages on the API host
// (html(...): e-sign, certification, banners). A second listener serves object storage.
//
// Keystores (made at build time; the JVM under test uses https.proxyHost=localhost,
// https.proxyPort=<proxyPort()>, javax.net.ssl.trustStore=target/stub-trust.p12, trustStorePassword=changeit):
//   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost
//           -ext SAN=dns:localhost,dns:api.moduim.com,dns:napi.duomiv.com
//           -storetype PKCS12 -keystore target/stub-tls.p12 -storepass changeit -keypass changeit
//   keytool -exportcert -rfc -alias stub -storetype PKCS12 -keystore target/stub-tls.p12 -storepass changeit
//           -file target/stub-cert.pem
//   keytool -importcert -noprompt -alias stub -file target/stub-cert.pem
//           -storetype PKCS12 -keystore target/stub-trust.p12 -storepass changeit
// The keystore path comes from system property stubserver.keystore (default target/stub-tls.p12).
//
// Storage (plain HTTP, path style): PUT /{bucket}/{key} stores the body (200, ETag = md5 hex);
// GET /{bucket}/{key} returns it (404 if none); DELETE /{bucket}/{key} removes it (204);
// GET /{bucket}/?prefix=P lists the keys under P as text/plain UTF-8: one full key per line, sorted,
// each line ending in "\n" (an empty body when none). Buckets: usr, sys, app.
package stubserver;

import com.google.gson.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class StubServer {
    static final Set<String> HOSTS = new HashSet<>(Arrays.asList("api.moduim.com", "napi.duomiv.com", "localhost"));
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One request: its parameters (all strings), the signed-in user, and extra top-level envelope fields. */
    static final class Req {
        final Map<String, String> p; State.User me; String host; final Map<String, Object> top = new LinkedHashMap<>();
        Req(Map<String, String> p) { this.p = p; }
        String s(String k) { String v = p.get(k); return v == null || v.equals("null") ? "" : v; }
        int i(String k, int def) { try { return (int) Double.parseDouble(s(k).trim()); } catch (Exception e) { return def; } }
        JsonElement json(String k) { try { JsonElement e = JsonParser.parseString(s(k)); return e == null ? JsonNull.INSTANCE : e; } catch (Exception e) { return JsonNull.INSTANCE; } }
        int page() { return Math.max(1, i("page", 1)); }
        /** The address of the page at [path] on the API host this request came to. */
        String pageUrl(String path) { return "https://" + host + path; }
    }
    interface H { Object run(Req r) throws Exception; }
    /** Thrown by handlers: a non-zero code with its hint (and optional data). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code; final Object data;
        Fail(int code, String hint, Object data) { super(hint); this.code = code; this.data = data; }
    }
    static Fail fail(String hint) { return new Fail(1, hint, null); }
    static <T> List<T> page(List<T> all, Req r) {
        int from = (r.page() - 1) * 10;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + 10)));
    }

    final State st = new State();
    final Map<String, H> routes = new HashMap<>();
    final Set<String> open = new HashSet<>(), pages = new HashSet<>();
    final Map<String, ConcurrentSkipListMap<String, byte[]>> buckets = new ConcurrentHashMap<>();
    KmsgRelay relay;
    private ServerSocket proxySock, storageSock;
    private int kmsgPort;
    private SSLSocketFactory tls;

    void on(String path, H h) { routes.put(path, h); }
    void open(String path, H h) { routes.put(path, h); open.add(path); }
    /** A plain HTML page on the API host, no sign-in: the handler gives the body's HTML. */
    void html(String path, H h) { open(path, h); pages.add(path); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    StubServer() {
        ApiAccount.register(this);
        ApiSocial.register(this);
        ApiLive.register(this);
        for (String b : new String[]{"usr", "sys", "app"}) buckets.put(b, new ConcurrentSkipListMap<String, byte[]>());
        seed();
    }

    // ---------------------------------------------------------------- entry points

    private static StubServer shared;

    public static synchronized StubServer shared() {
        if (shared == null) {
            StubServer s = new StubServer();
            try { s.start(0, 0); } catch (Exception e) { throw new IllegalStateException("stub server did not start", e); }
            shared = s;
        }
        return shared;
    }

    public int proxyPort() { return proxySock.getLocalPort(); }
    public int storagePort() { return storageSock.getLocalPort(); }
    public int kmsgPort() { return kmsgPort; }

    /** The SMS code last "sent" to this phone, or null. */
    public static String lastSmsCode(String phone) { return shared().st.smsCodes.get(phone); }

    /** Whether the relay still keeps this message for uid, awaiting its delivery receipt (read-only). */
    public static boolean awaitsReceipt(int uid, String msgId) { return shared().relay.holds(uid, msgId); }

    /** Marks a recharge/VIP order paid (what a payment callback would do): credits agaric or VIP once. */
    public static boolean confirmPaid(String orderId) {
        StubServer s = shared();
        synchronized (s.st) { return ApiAccount.paid(s, orderId); }
    }

    /** Lets the challenge of a user expire, so the next /login/userLogin answers -11 with a fresh one. */
    public static void expireChallenge(int uid) {
        StubServer s = shared();
        synchronized (s.st) { State.User u = s.st.user(uid); if (u != null) u.challnExpiry = 0; }
    }

    /** Disables an account (what the operators' console does): its next login is refused. */
    public static void disableUser(int uid) {
        StubServer s = shared();
        synchronized (s.st) { State.User u = s.st.user(uid); if (u != null) u.status = 0; }
    }

    /** Makes a user an admin of the public room (what the backend's staff do): user type 2 as the app reads it, and the room's admin list. */
    public static void makeRoomAdmin(int uid) {
        StubServer s = shared();
        synchronized (s.st) { State.User u = s.st.user(uid); if (u != null) { u.type = 2; s.st.rooms.get(State.PUBLIC_ROOM).admins.add(uid); } }
    }

    /** Pushes a warning to a user (the staff's alert console, message 104): its text, and the seconds before it can be closed. */
    public static void alertUser(int uid, String content, int countDown) {
        StubServer s = shared();
        synchronized (s.st) { s.push(uid, s.message(104, "sys", String.valueOf(uid), State.map("content", content, "click", countDown))); }
    }

    /** The staff's verdict on a user's voice room under review (the review console): 1 approved, 3 rejected. */
    public static void reviewRoom(int ownerUid, int status) {
        StubServer s = shared();
        synchronized (s.st) { for (State.Room r : s.st.rooms.values()) if (r.owner == ownerUid && r.status == 0) r.status = status; }
    }

    /** Publishes a new app build (the release console): its index, the lowest index still allowed, its download url. */
    public static void publishVersion(int lastIndex, int validIndex, String url) {
        StubServer s = shared();
        synchronized (s.st) { s.lastVersionIndex = lastIndex; s.validVersionIndex = validIndex; s.lastVersionUrl = url; }
    }
    int lastVersionIndex, validVersionIndex; String lastVersionUrl = "";

    /** Publishes a home popup (the operations console): type 1 opens recharge package chargeId of that money, type 2 the page jumpUrl; its image goes to storage as images/popup_<id>.png. */
    public static void publishPopup(int type, int chargeId, int money, String jumpUrl) {
        StubServer s = shared();
        synchronized (s.st) {
            int id = s.popups.size() + 1;
            s.buckets.get("sys").put("images/popup_" + id + ".png", POPUP);
            s.popups.add(State.map("id", id, "type", type, "money", money, "imgUrl", "popup_" + id, "extra", State.map("chargeId", chargeId, "jumpUrl", jumpUrl, "money", money)));
        }
    }
    final List<Object> popups = new ArrayList<>();

    /** Pushes the resource refresh (message type 5) to the users online: their apps reload the popups and the sys resources. */
    public static void pushResourceRefresh() {
        StubServer s = shared();
        synchronized (s.st) { s.pushRoom(s.st.users.keySet(), s.message(5, "sys", "", State.map())); }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        s.start(Integer.getInteger("stubserver.proxyPort", 0), Integer.getInteger("stubserver.storagePort", 0));
        synchronized (StubServer.class) { shared = s; }
        System.out.println("proxy port " + s.proxyPort() + ", storage port " + s.storagePort() + ", kmsg port " + s.kmsgPort());
        Thread.currentThread().join(); // the listener threads are daemons
    }

    void start(int proxyPort, int storagePort) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-tls.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        relay = new KmsgRelay(new KmsgRelay.Auth() {
            public boolean check(int uid, String token) { return token != null && token.equals(st.tokens.get(uid)); }
        });
        kmsgPort = relay.start();
        InetAddress lo = InetAddress.getByName("localhost");
        proxySock = new ServerSocket(proxyPort, 50, lo);
        storageSock = new ServerSocket(storagePort, 50, lo);
        acceptLoop(proxySock, true);
        acceptLoop(storageSock, false);
    }

    private void acceptLoop(final ServerSocket ss, final boolean api) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket c = ss.accept();
                    Thread w = new Thread(() -> { try { serve(c, api); } catch (Exception ignored) { } finally { try { c.close(); } catch (IOException ignored) { } } }, "stub-conn");
                    w.setDaemon(true); w.start();
                } catch (IOException e) { if (ss.isClosed()) return; }
            }
        }, api ? "stub-proxy" : "stub-storage");
        t.setDaemon(true); t.start();
    }

    // ---------------------------------------------------------------- HTTP

    static final class Http { String method, path, query = ""; Map<String, String> headers = new HashMap<>(); byte[] body = new byte[0]; }

    private void serve(Socket c, boolean api) throws IOException {
        c.setSoTimeout(120_000);
        InputStream in = new BufferedInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        if (api) {
            in.mark(16);
            byte[] head = new byte[8]; int n = 0;
            while (n < 8) { int b = in.read(); if (b < 0) return; head[n++] = (byte) b; }
            in.reset();
            if (new String(head, StandardCharsets.US_ASCII).equals("CONNECT ")) {
                Http h = read(in);
                if (h == null) return;
                String host = h.path.contains(":") ? h.path.substring(0, h.path.lastIndexOf(':')) : h.path;
                if (!HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush(); return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket s = (SSLSocket) tls.createSocket(c, "localhost", c.getPort(), true);
                s.setUseClientMode(false);
                s.startHandshake();
                in = new BufferedInputStream(s.getInputStream());
                out = s.getOutputStream();
            }
        }
        while (true) {
            Http h = read(in);
            if (h == null) return;
            byte[][] resp = new byte[1][]; String[] type = {"application/json; charset=utf-8"};
            int status = api ? 200 : storage(h, resp, type);
            if (api) resp[0] = api(h).getBytes(StandardCharsets.UTF_8);
            if (api && pages.contains(h.path)) type[0] = "text/html; charset=utf-8";
            String reason = status == 200 ? "OK" : status == 204 ? "No Content" : status == 404 ? "Not Found" : "Bad Request";
            StringBuilder hd = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
            byte[] body = resp[0] == null ? new byte[0] : resp[0];
            if (!api && status == 200 && h.method.equals("PUT")) hd.append("ETag: \"").append(md5(h.body).toUpperCase(Locale.ROOT)).append("\"\r\n");
            hd.append("Content-Type: ").append(type[0]).append("\r\nContent-Length: ").append(body.length).append("\r\n");
            boolean close = "close".equalsIgnoreCase(h.headers.get("connection"));
            hd.append(close ? "Connection: close\r\n\r\n" : "\r\n");
            out.write(hd.toString().getBytes(StandardCharsets.UTF_8));
            if (!h.method.equals("HEAD")) out.write(body);
            out.flush();
            if (close) return;
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); int c;
        while ((c = in.read()) >= 0) { if (c == '\n') break; if (c != '\r') b.write(c); }
        if (c < 0 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Http read(InputStream in) throws IOException {
        String first = line(in);
        while (first != null && first.isEmpty()) first = line(in);
        if (first == null) return null;
        String[] parts = first.split(" ");
        if (parts.length < 2) return null;
        Http h = new Http(); h.method = parts[0];
        String target = parts[1];
        if (target.startsWith("http://") || target.startsWith("https://")) { int i = target.indexOf('/', target.indexOf("//") + 2); target = i < 0 ? "/" : target.substring(i); }
        int q = target.indexOf('?');
        h.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) h.query = target.substring(q + 1);
        for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
            int i = l.indexOf(':'); if (i > 0) h.headers.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
        }
        if (h.method.equals("CONNECT")) return h;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(h.headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) copy(in, body, size);
            for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) { }
        } else if (h.headers.containsKey("content-length")) copy(in, body, Integer.parseInt(h.headers.get("content-length")));
        h.body = body.toByteArray();
        return h;
    }

    private static void copy(InputStream in, OutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) { int r = in.read(buf, 0, Math.min(buf.length, n)); if (r < 0) throw new EOFException(); out.write(buf, 0, r); n -= r; }
    }

    // ---------------------------------------------------------------- API dispatch and envelope

    String api(Http h) {
        Map<String, String> p = new LinkedHashMap<>();
        form(h.query, p);
        String ct = h.headers.containsKey("content-type") ? h.headers.get("content-type") : "";
        String body = new String(h.body, StandardCharsets.UTF_8);
        try {
            if (ct.contains("multipart/")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), p);
            else if (body.trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    p.put(e.getKey(), v.isJsonNull() ? "null" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } else form(body, p);
        } catch (Exception e) { return envelope(1, "参数错误", null, null); }
        H handler = routes.get(h.path);
        if (handler == null) return envelope(404, "接口不存在", null, null);
        Req r = new Req(p); r.host = h.headers.get("host");
        synchronized (st) {
            if (!open.contains(h.path)) {
                State.User me = st.user(r.i("uid", 0));
                if (me == null || me.token == null || !me.token.equals(r.s("token"))) return envelope(4000, "登录已失效，请重新登录", null, null);
                if (me.status == 0) return envelope(4001, "账号已禁用", null, null);
                checkSign(h.headers.get("sign"), p, me.token, h.path);
                r.me = me;
            }
            try {
                Object data = handler.run(r);
                if (pages.contains(h.path)) return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + data + "</body></html>";
                return envelope(0, "操作成功", data == null ? new LinkedHashMap<String, Object>() : data, r.top);
            } catch (Fail f) {
                return envelope(f.code, f.getMessage(), f.data, r.top);
            } catch (Exception e) {
                e.printStackTrace();
                return envelope(1, "服务器错误", null, null);
            }
        }
    }

    static String envelope(int code, String hint, Object data, Map<String, Object> top) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (top != null) { m.putAll(top); if (code == 0 && top.get("hint") instanceof String) hint = (String) top.get("hint"); }
        m.put("code", code); m.put("hint", hint); m.put("msg", hint);
        if (data != null) m.put("data", data);
        return GSON.toJson(m);
    }

    /** sign = md5(token + "k=v&..." sorted by key, token left out); a mismatch is only logged. */
    private static void checkSign(String sign, Map<String, String> p, String token, String path) {
        if (sign == null) return;
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
            if (!e.getKey().equals("token")) b.append(b.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        if (!md5((token + b).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(sign)) System.err.println("stubserver: sign mismatch on " + path);
    }

    static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            try {
                if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (UnsupportedEncodingException ignored) { }
        }
    }

    private static void multipart(String body, String boundary, Map<String, String> p) {
        for (String part : body.split("--" + boundary)) {
            int hEnd = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
            if (hEnd < 0 || n < 0 || n > hEnd) continue;
            String name = part.substring(n + 6, part.indexOf('"', n + 6));
            String v = part.substring(hEnd + 4);
            p.put(name, v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v);
        }
    }

    // ---------------------------------------------------------------- message pushes (server.md 4.2)

    /** A server-made message {id, type, ts, from, to, data}. */
    JsonObject message(int type, String from, String to, Map<String, Object> data) {
        JsonObject m = new JsonObject();
        m.addProperty("id", st.msgId()); m.addProperty("type", type); m.addProperty("ts", State.now());
        m.addProperty("from", from); m.addProperty("to", to); m.add("data", GSON.toJsonTree(data));
        return m;
    }
    void push(int uid, JsonObject msg) { if (relay != null) relay.push(uid, msg.toString()); }
    void pushRoom(Collection<Integer> uids, JsonObject msg) { if (relay != null) relay.pushRoom(new ArrayList<>(uids), msg.toString()); }
    boolean online(int uid) { return relay != null && relay.online(uid); }

    // ---------------------------------------------------------------- object storage

    private int storage(Http h, byte[][] resp, String[] type) {
        String path;
        try { path = URLDecoder.decode(h.path.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return 400; }
        int slash = path.indexOf('/', 1);
        String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash), key = slash < 0 ? "" : path.substring(slash + 1);
        ConcurrentSkipListMap<String, byte[]> b = buckets.get(bucket);
        if (b == null) return 404;
        if (key.isEmpty() && h.method.equals("GET")) {
            Map<String, String> q = new HashMap<>(); form(h.query, q);
            String prefix = q.containsKey("prefix") ? q.get("prefix") : "";
            StringBuilder s = new StringBuilder();
            for (String k : b.keySet()) if (k.startsWith(prefix)) s.append(k).append('\n');
            resp[0] = s.toString().getBytes(StandardCharsets.UTF_8); type[0] = "text/plain; charset=utf-8";
            return 200;
        }
        if (key.isEmpty()) return 400;
        switch (h.method) {
            case "PUT": b.put(key, h.body); return 200;
            case "DELETE": b.remove(key); return 204;
            case "GET": case "HEAD":
                byte[] v = b.get(key);
                if (v == null) return 404;
                resp[0] = v; type[0] = key.endsWith(".png") ? "image/png" : "application/octet-stream";
                return 200;
            default: return 400;
        }
    }

    /** A plain picture of one colour, w x h, as PNG bytes. */
    static byte[] png(int w, int h, int rgb) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        Arrays.fill(row, rgb);
        for (int y = 0; y < h; y++) image.setRGB(0, y, w, 1, row, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { javax.imageio.ImageIO.write(image, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /** The seeded pictures, one plain picture a kind, each in its own colour: the banner wide, the popup upright, the rest square. */
    static final byte[] BANNER = png(640, 240, 0x3D8BE8), POPUP = png(300, 400, 0xE8A33D), GIFT = png(96, 96, 0xE84D8A),
            EMOTION = png(96, 96, 0xF2C94C), CHARGE = png(96, 96, 0x4CAF50), CHARGE_DETAIL = png(96, 96, 0x2E7D32),
            VIP = png(96, 96, 0x9B59B6), VIP_DETAIL = png(96, 96, 0x6A1B9A), GOODS = png(96, 96, 0x1ABC9C), SMARTCALL = png(96, 96, 0x607D8B);

    /** The sys resources the app lists (ResourceController, OSSConfig): gifts, emotions, music, recharge, mall, banners, images. */
    private void seed() {
        Map<String, byte[]> sys = buckets.get("sys");
        for (Object[] g : State.GIFTS) {
            String nn = String.format("%02d", (Integer) g[0]);
            sys.put("gift/gift_" + nn + ".png", GIFT);
            sys.put("gift/gift_" + nn + ".svga", "svga placeholder".getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 1; i <= State.EMOTIONS; i++) sys.put(String.format("emotion/emotion_%02d.png", i), EMOTION);
        sys.put("music/ring_incoming.mp3", new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
        sys.put("music/ring_waiting.mp3", new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
        for (int[] c : State.CHARGES) { sys.put("recharge/charge_" + c[0] + ".png", CHARGE); sys.put("recharge/charge_detail_" + c[0] + ".png", CHARGE_DETAIL); }
        for (int[] v : State.VIPS) { sys.put("recharge/vip_" + v[0] + ".png", VIP); sys.put("recharge/vip_detail_" + v[0] + ".png", VIP_DETAIL); }
        for (Object[] s : State.SHOP) sys.put("mall/goods_" + s[0] + ".png", GOODS);
        sys.put("banner/banner_1.png", BANNER);
        sys.put("banner/banner_2.png", BANNER);
        sys.put("images/popup_1.png", POPUP);
        sys.put("images/smartcall_bg.png", SMARTCALL);
    }
}
