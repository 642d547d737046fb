// Stand-in for the app's backend server (can't be had here): small in-memory working replacement.
// HTTP plumbing (loopback only), request parsing, sessions, seed loading, routing and images.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    /** Seed data, loaded from seed.json and then mutated in place by the handlers. */
    final M db;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Part> uploads = new HashMap<>();
    private long seq = 100000;
    private long tick = 1000;
    final long started = now();
    final Api api = new Api(this);
    final Shop shop = new Shop(this);
    final Pages pages = new Pages(this);
    private final HttpServer http;
    private final ServerSocket front;
    private final ExecutorService pool;
    private final Map<Integer, byte[]> pngCache = new ConcurrentHashMap<>();

    static final class Session {
        String token, uuid;
        M user;
        final Set<String> seen = new HashSet<>();
    }

    static final class Part {
        String name, filename, type;
        byte[] data;
    }

    /** One request: collapsed path, merged query + body fields (duplicates kept), uploaded files. */
    static final class Req {
        String method, path, base;
        final Map<String, List<String>> f = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        String get(String k) { List<String> v = f.get(k); return v == null || v.isEmpty() ? "" : v.get(0); }

        boolean has(String k) { String v = get(k); return !v.isEmpty() && !v.equals("null"); }

        void add(String k, String v) { f.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }

        Part file(String name) {
            for (Part p : files) if (p.name.equals(name)) return p;
            return null;
        }
    }

    static final class Resp {
        int code = 200;
        String type;
        byte[] body;
        String location;

        Resp(String type, byte[] body) { this.type = type; this.body = body; }
    }

    /** Thrown by handlers to answer early, e.g. "Access Denied" for an unknown token. */
    static final class Deny extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final M body;

        Deny(M body) { super(null, null, false, false); this.body = body; }
    }

    private StubServer(int port) throws IOException {
        db = loadSeed();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!front.isClosed()) {
                try { Socket c = front.accept(); pool.execute(() -> relay(c)); } catch (IOException e) { if (front.isClosed()) return; }
            }
        }, "stubserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The JDK HttpServer rejects request targets that start with "//", which is exactly what the app
     * sends ("<base>/" + "/v2_xxx"). So the public port is a tiny loopback relay: it collapses repeated
     * slashes in the request line, makes the exchange single-request (Connection: close) and pipes it
     * to the HttpServer on an internal loopback port.
     */
    private void relay(Socket c) {
        try (c; Socket b = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            BufferedInputStream in = new BufferedInputStream(c.getInputStream());
            StringBuilder h = new StringBuilder();
            for (int x; (x = in.read()) >= 0; ) {
                h.append((char) x);
                if (x == '\n' && h.length() >= 4 && h.indexOf("\r\n\r\n", h.length() - 4) >= 0) break;
                if (h.length() > 65536) return;
            }
            String[] lines = h.toString().split("\r\n");
            String[] rl = lines[0].split(" ");
            if (rl.length != 3) return;
            int q = rl[1].indexOf('?');
            rl[1] = (q < 0 ? rl[1] : rl[1].substring(0, q)).replaceAll("/{2,}", "/") + (q < 0 ? "" : rl[1].substring(q));
            StringBuilder out = new StringBuilder(String.join(" ", rl)).append("\r\n");
            for (int i = 1; i < lines.length; i++)
                if (!lines[i].isEmpty() && !lines[i].toLowerCase().startsWith("connection:")) out.append(lines[i]).append("\r\n");
            OutputStream bo = b.getOutputStream();
            bo.write(out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            bo.flush();
            pool.execute(() -> { try { in.transferTo(bo); } catch (IOException ignored) { } });
            b.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) { }
    }

    public static StubServer start(int port) throws IOException { return new StubServer(port); }

    public int port() { return front.getLocalPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** For tests: sets a server setting of seed.json "settings" (e.g. force_upgrade = "Y"). */
    public void setSetting(String key, String value) { synchronized (this) { db.m("settings").put(key, value); } }

    /** For tests: sets a field of a seed card (e.g. card 2 "price" = 20 for a paid card). */
    public void setCardField(String cardId, String key, Object value) { synchronized (this) { card(cardId).put(key, value); } }

    public void stop() {
        try { front.close(); } catch (IOException ignored) { }
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed

    private static final Set<String> TIME_KEYS = new HashSet<>(Arrays.asList(
            "created", "at", "ts", "begin", "expire", "start", "end", "live_begin", "updated", "update_date", "used", "received"));

    private M loadSeed() throws IOException {
        String text = null;
        String prop = System.getProperty("stubserver.seed");
        if (prop != null && !prop.isEmpty()) text = Files.readString(Paths.get(prop));
        if (text == null) {
            try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json")) {
                if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (text == null) {
            Path p = Paths.get("stubs/server/seed.json");
            if (!Files.exists(p)) throw new IOException("seed.json not found (set -Dstubserver.seed)");
            text = Files.readString(p);
        }
        M m = (M) Json.parse(text);
        relativeTimes(m);
        return m;
    }

    /** Seed times below 1e9 in magnitude (except 0 = none) are offsets in seconds from server start. */
    private void relativeTimes(Object o) {
        if (o instanceof M) {
            for (Map.Entry<String, Object> e : ((M) o).entrySet()) {
                Object v = e.getValue();
                if (TIME_KEYS.contains(e.getKey()) && v instanceof Long && (Long) v != 0 && Math.abs((Long) v) < 1_000_000_000L)
                    e.setValue(started + (Long) v);
                else relativeTimes(v);
            }
        } else if (o instanceof List) for (Object x : (List<?>) o) relativeTimes(x);
    }

    // ---------------------------------------------------------------- shared helpers

    static long now() { return System.currentTimeMillis() / 1000; }

    synchronized long nextId() { return ++seq; }

    synchronized long nextTick() { return ++tick; }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** "OL42", "42", "OL000042" → 42; anything else → -1. */
    static int num(String id) {
        String d = id == null ? "" : id.trim().replaceFirst("^OL", "");
        try { return Integer.parseInt(d); } catch (NumberFormatException e) { return -1; }
    }

    List<M> list(String k) { return db.maps(k); }

    M find(String list, String key, Object value) {
        for (M m : list(list)) if (m.s(key).equals(String.valueOf(value))) return m;
        return null;
    }

    M card(String id) { return find("cards", "id", num(id)); }

    M user(String uid) { return find("users", "uid", uid); }

    /** The user's active subscription to a card, or null. */
    M sub(M user, M card) {
        if (user == null || card == null) return null;
        for (M s : list("subscriptions"))
            if (s.s("uid").equals(user.s("uid")) && s.i("card") == card.i("id") && !s.yes("deleted") && s.s("status").equals("Y")) return s;
        return null;
    }

    String fullName(M u) { return (u.s("fname") + " " + u.s("lname")).trim(); }

    /** The session user, null without a token; an unknown token gets "Access Denied". */
    M optUser(Req r) {
        String t = r.get("token");
        if (t.isEmpty() || t.equals("null")) return null;
        Session s = sessions.get(t);
        if (s == null) throw new Deny(M.of("code", 401, "msg", "Access Denied", "result", "Fail"));
        return s.user;
    }

    M needUser(Req r) {
        M u = optUser(r);
        if (u == null) throw new Deny(M.of("code", 403, "msg", "Please log in first", "result", "Fail"));
        return u;
    }

    Session session(Req r) { return sessions.get(r.get("token")); }

    Session login(M user, String uuid) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.user = user;
        s.uuid = uuid;
        sessions.put(s.token, s);
        return s;
    }

    /** Stores an uploaded image, returning its relative path (served back by the image route). */
    String saveUpload(Part p) {
        if (p == null || p.data == null || p.data.length == 0) return "";
        String path = "uploads/" + nextId() + ".jpg";
        uploads.put(path.substring(8), p);
        return path;
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = parse(ex);
            synchronized (this) {
                try { resp = route(r); } catch (Deny d) { resp = json(d.body); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(M.of("code", 500, "msg", "Server error: " + e, "result", "Fail"));
        }
        if (resp.location != null) ex.getResponseHeaders().set("Location", resp.location);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.getResponseHeaders().set("Connection", "close"); // one request per relayed connection
        ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(resp.body); }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        r.base = baseUrl();
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.toLowerCase().startsWith("multipart/")) multipart(r, body, ct);
        else if (body.length > 0) form(r, new String(body, StandardCharsets.UTF_8));
        return r;
    }

    private static void form(Req r, String q) {
        if (q == null || q.isEmpty()) return;
        // FORGOT_PASSWORD_URL yields "...&locale=xx?uuid=...": treat a stray "?" like "&".
        for (String kv : q.replace('?', '&').split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try {
                r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) { r.add(k, v); }
        }
    }

    /** multipart/form-data; duplicate parts are kept (the app sends two "image" parts per file). */
    private static void multipart(Req r, byte[] b, String ct) {
        int bi = ct.indexOf("boundary=");
        if (bi < 0) return;
        String bnd = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + bnd).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0 || hdrEnd > next) break;
            String headers = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            Part p = new Part();
            for (String h : headers.split("\r\n")) {
                String lh = h.toLowerCase();
                if (lh.startsWith("content-disposition")) {
                    p.name = attr(h, "name");
                    p.filename = attr(h, "filename");
                } else if (lh.startsWith("content-type")) p.type = h.substring(h.indexOf(':') + 1).trim();
            }
            if (p.name != null) {
                boolean isFile = p.filename != null || (p.type != null && !p.type.startsWith("text/"));
                if (!isFile) r.add(p.name, new String(data, StandardCharsets.UTF_8));
                else {
                    p.data = data;
                    boolean dup = false;
                    for (Part o : r.files) dup |= o.name.equals(p.name) && Arrays.equals(o.data, data);
                    if (!dup) r.files.add(p);
                }
            }
            pos = next;
        }
    }

    private static String attr(String h, String a) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + a + "=\"([^\"]*)\"").matcher(h);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Resp route(Req r) throws IOException {
        String path = r.path.startsWith("/") ? r.path.substring(1) : r.path;
        String[] seg = path.isEmpty() ? new String[0] : path.split("/");
        String last = seg.length == 0 ? "" : seg[seg.length - 1];
        if (last.startsWith("v2_") || last.startsWith("v3_")) return json(api.call(last, r));
        int h = path.indexOf("api/helpdesk/");
        if (h >= 0) return json(shop.helpdesk(path.substring(h + 13), r));
        int bk = path.indexOf("api/booking/");
        if (bk >= 0) return json(shop.booking(path.substring(bk + 12), r));
        if (path.endsWith("walletapp/walletapp_sync/post_android")) return text(shop.photoSync(r));
        if (path.contains("mapsearch/json/search")) return json(shop.mapSearch(r));
        if (path.endsWith("clientjson")) return json(pages.clientJson(r));
        if (path.contains("linepay/return")) return json(shop.payReturn(r));
        if (isImage(path)) return image(path);
        return pages.page(path, seg, r);
    }

    private static boolean isImage(String p) {
        String l = p.toLowerCase();
        return l.contains("client/getcardimg") || l.contains("client/getphotocardimg") || l.contains("client/getappimg")
                || l.startsWith("images/") || l.startsWith("uploads/") || l.contains("/images/") || l.contains("/uploads/")
                || l.matches(".*\\.(png|jpe?g|gif|webp)$") || l.equals("favicon.ico");
    }

    /** Uploaded images are served back; every other image path gets a generated solid-colour PNG. */
    private Resp image(String path) throws IOException {
        String lastSeg = path.substring(path.lastIndexOf('/') + 1);
        Part up = path.contains("uploads/") ? uploads.get(lastSeg) : null;
        if (up == null && path.contains("getphotocardimg/")) up = shop.photoImage(path.split("getphotocardimg/")[1].split("/")[0]);
        if (up != null) return new Resp(up.type != null && up.type.startsWith("image/") ? up.type.replace("jpg", "jpeg") : "image/jpeg", up.data);
        // The colour follows the card and the kind of image (crop is cut from full); a size or version after them is left out.
        String key = path.replace("getcardimg/OL", "getcardimg/").replaceAll("/(crop|full)(/.*)?$", "/full").replaceAll("/(icon|cover|marker)(/.*)?$", "/$1");
        int rgb = Color.HSBtoRGB(((key.hashCode() * 0x9E3779B9) >>> 16) / 65536f, 0.45f, 0.85f); // spreads near keys over the hues
        byte[] png = pngCache.computeIfAbsent(rgb, c -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(c));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
            return out.toByteArray();
        });
        return new Resp("image/png", png);
    }

    static Resp json(Object o) { return new Resp("application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }

    static Resp text(String s) { return new Resp("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    static Resp html(String title, String body) {
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:16px}input,textarea{display:block;width:100%;margin:4px 0 10px}</style>"
                + "</head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
        return new Resp("text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    /** A page that leads to a custom-scheme URL (link + script), which the app's WebView intercepts. */
    static Resp finish(String title, String url) {
        return html(title, "<p>Done.</p><p><a id=\"next\" href=\"" + esc(url) + "\">Continue</a></p>"
                + "<script>window.location.href=" + Json.write(url) + ";</script>");
    }
}
