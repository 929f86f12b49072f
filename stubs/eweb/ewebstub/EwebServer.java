/*
 * Stand-in for the building's eWEB server, for tests and tries only: it is NOT the real server.
 * It serves over HTTPS, bound to 127.0.0.1, the part of /enteliweb/api that the app calls,
 * answering from a small state (rooms in the server's wire format, users, the APPS licence switch;
 * see eweb-state.json) and changing that state on PUT. Sessions live in memory; the session id
 * travels in the enteliWebID cookie.
 *
 * Transport: a minimal HTTP/1.1 loop (one request per connection, "Connection: close") on a JDK
 * SSLServerSocket rather than com.sun.net.httpserver.HttpsServer, because that server rewrites
 * header names ("Set-Cookie" goes out as "Set-cookie") and the app looks for the cookie with a
 * case-sensitive headerName.contains("Set-Cookie").
 */
package ewebstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class EwebServer {
    private static final String API = "/enteliweb/api";
    private static final String NOT_AUTHENTICATED = "QERR_CLASS_SECURITY::QERR_CODE_NOT_AUTHENTICATED";
    private static final String INVALID_CREDENTIALS = "QERR_CLASS_SECURITY::QERR_CODE_INVALID_CREDENTIALS";
    private static final String LOCKED_OUT = "QERR_CLASS_SECURITY::QERR_CODE_ACCOUNT_LOCKED_OUT";
    /** Control points a PUT may write; the others (units, ranges, state texts, state) are read-only. */
    private static final Set<String> WRITABLE =
            Set.of("on", "off", "dimmer", "position", "angle", "fan", "temp sp", "offset");

    private final JSONObject rooms;                  // {"$base":"List", key: room, ...}
    private final JSONArray users;                   // [{name, password, googleEmail, locked}]
    private boolean appsLicence;
    private final Map<String, String> sessions = new HashMap<>(); // id -> signed-in user, "" if none
    private final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    private ExecutorService executor;              // runs the accept loop and one task per connection

    public EwebServer(String stateJson) {
        try {
            JSONObject state = new JSONObject(stateJson);
            rooms = state.getJSONObject("rooms");
            users = state.getJSONArray("users");
            appsLicence = state.optBoolean("appsLicence", true);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad eWEB stand-in state: " + e.getMessage(), e);
        }
    }

    public static EwebServer fromFile(String path) {
        try {
            return new EwebServer(Files.readString(Path.of(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void start(int port, String keyStorePath, String keyStorePassword) {
        if (server != null) throw new IllegalStateException("already started");
        try {
            char[] pw = keyStorePassword.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStorePath)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up HTTPS: " + e, e);
        }
        executor = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "eweb-stub"); t.setDaemon(true); return t; });
        ServerSocket listening = server;
        ExecutorService workers = executor;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket c = listening.accept();
                    workers.execute(() -> serve(c));
                } catch (IOException | RejectedExecutionException e) {
                    if (listening.isClosed() || workers.isShutdown()) return;
                }
            }
        });
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException ignored) { }
        executor.shutdownNow();
        server = null;
    }

    /** The live stored room object (its {"value":...} leaves change on PUT), or null. */
    public synchronized JSONObject getRoom(String roomId) {
        for (JSONObject room : roomList()) if (roomId.equals(val(room, "id"))) return room;
        return null;
    }

    public synchronized void setAppsLicence(boolean present) { appsLicence = present; }

    public synchronized void dropSessions() { sessions.clear(); }

    public synchronized boolean isSignedIn(String sessionId) {
        String user = sessions.get(sessionId);
        return user != null && !user.isEmpty();
    }

    /** Each request as "METHOD path?query" (path and query %-decoded, '+' left as is), in order. */
    public synchronized List<String> requestLog() { return new ArrayList<>(log); }

    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: EwebServer <port> <state.json> <keystore.p12> <password>");
            System.exit(2);
        }
        EwebServer s = fromFile(args[1]);
        s.start(Integer.parseInt(args[0]), args[2], args[3]);
        System.out.println(s.getPort());
        try { Thread.currentThread().join(); } catch (InterruptedException ignored) { }   // serve until killed
    }

    // ---------------------------------------------------------------- request handling

    private static final class Answer {
        final int status; final String body; String cookie;
        Answer(int status, String body) { this.status = status; this.body = body; }
    }

    /** Reads one request from the connection, answers it and closes the connection. */
    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();                  // lower-case names
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.merge(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim(), (x, y) -> x + "; " + y);
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Answer a;
            try {
                URI uri = new URI(requestLine[1]);
                synchronized (this) {
                    log.add(requestLine[0] + " " + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getQuery()));
                }
                a = route(requestLine[0], uri, headers, new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                a = error(400, "bad request: " + e);
            }
            byte[] out = a.body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(a.status).append(' ').append(reason(a.status))
                    .append("\r\nContent-Type: application/json\r\nContent-Length: ").append(out.length)
                    .append("\r\nConnection: close\r\n");
            if (a.cookie != null) {
                head.append("Set-Cookie: enteliWebID=").append(a.cookie).append("; path=/enteliweb; secure; HttpOnly\r\n");
            }
            OutputStream os = c.getOutputStream();
            os.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (Exception ignored) {
            // broken or timed-out connection, failed handshake: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) throw new IOException("connection closed");
            if (ch != '\r') b.write(ch);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Internal Server Error";
        }
    }

    private synchronized Answer route(String method, URI uri, Map<String, String> headers, String body) throws Exception {
        String raw = uri.getRawPath();
        if (!raw.equals(API) && !raw.startsWith(API + "/")) return error(404, "not found");
        if (!appsLicence) return error(400, "The server has no APPS license");
        List<String> seg = new ArrayList<>();
        for (String s : raw.substring(API.length()).split("/", -1)) seg.add(dec(s));
        seg.remove(0);                                              // before the first '/'
        boolean trailingSlash = seg.size() > 1 && seg.get(seg.size() - 1).isEmpty();
        if (trailingSlash) seg.remove(seg.size() - 1);
        Map<String, List<String>> q = params(uri.getRawQuery());
        String session = cookie(headers.get("cookie"));
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";

        if (first.equals("auth") && n == 2) {
            if (!method.equals("GET")) return error(405, "method not allowed");
            switch (seg.get(1)) {
                case "appuserlogin": return appUserLogin(q, session);
                case "basiclogin": return basicLogin(headers.get("authorization"));
                case "logout": if (session != null) sessions.remove(session); return new Answer(200, "{}");
                default: return error(404, "not found");
            }
        }
        if (!first.equals("rooms")) return error(404, "not found");
        if (n > 2 && !(n == 3 && seg.get(2).equals("currentactivity"))
                && !((n == 5 || n == 6) && seg.get(2).equals("components") && seg.get(4).equals("controlpoints"))) {
            return error(404, "not found");
        }
        if (!method.equals(n <= 2 ? "GET" : "PUT")) return error(405, "method not allowed");
        if (session == null || !isSignedIn(session)) return error(401, NOT_AUTHENTICATED);
        if (n == 1) return listRooms(q.getOrDefault("beacon[]", List.of()));
        JSONObject room = getRoom(seg.get(1));
        if (n == 2) return room == null ? error(404, "unknown room " + seg.get(1)) : new Answer(200, room.toString());
        if (room == null) return error(200, "unknown room " + seg.get(1));
        JSONObject in;
        try { in = new JSONObject(body); } catch (Exception e) { return error(200, "body is not a JSON object"); }
        if (n == 3) return setActivity(room, in);
        return setPoints(room, seg.get(3), n == 6 ? seg.get(5) : "", in);
    }

    private Answer appUserLogin(Map<String, List<String>> q, String session) {
        String idType = first(q, "idType");
        if (idType == null || idType.isEmpty()) {
            Answer a = new Answer(200, "{\"errorText\":\"QERR_CLASS_COMMUNICATION::QERR_CODE_REJECT_MISSING_PARAMETER\"}");
            a.cookie = newSession("");
            return a;
        }
        if (session == null || !sessions.containsKey(session)) return error(401, NOT_AUTHENTICATED);
        if (!idType.equals("gmail")) return error(401, INVALID_CREDENTIALS);
        String email = first(q, "userID");
        for (JSONObject u : userList()) {
            if (email != null && email.equalsIgnoreCase(u.optString("googleEmail"))) {
                if (u.optBoolean("locked")) return error(401, LOCKED_OUT);
                sessions.put(session, email);
                return csrf();
            }
        }
        return error(401, INVALID_CREDENTIALS);
    }

    private Answer basicLogin(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return error(401, NOT_AUTHENTICATED);
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return error(401, INVALID_CREDENTIALS);
        }
        int colon = pair.indexOf(':');
        String name = colon < 0 ? pair : pair.substring(0, colon);
        String password = colon < 0 ? "" : pair.substring(colon + 1);
        for (JSONObject u : userList()) {
            if (!name.isEmpty() && name.equals(u.optString("name"))) {
                if (u.optBoolean("locked")) return error(401, LOCKED_OUT);
                if (!u.has("password") || !password.equals(u.optString("password"))) break;
                Answer a = csrf();
                a.cookie = newSession(name);
                return a;
            }
        }
        return error(401, INVALID_CREDENTIALS);
    }

    private Answer listRooms(List<String> beaconParams) throws Exception {
        List<String> macs = new ArrayList<>();
        for (String p : beaconParams) {
            try { macs.add(new JSONObject(p).getString("id")); } catch (Exception ignored) { }
        }
        JSONObject out = new JSONObject();
        out.put("$base", "List");
        for (Iterator<String> it = rooms.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject room = rooms.optJSONObject(key);
            if (room == null) continue;
            for (JSONObject hub : items(room.optJSONObject("deviceHubs"))) {
                String mac = val(hub, "beacondId");
                if (macs.stream().anyMatch(m -> m.equalsIgnoreCase(mac))) { out.put(key, room); break; }
            }
        }
        return new Answer(200, out.toString());
    }

    private Answer setActivity(JSONObject room, JSONObject in) throws Exception {
        String id = in.optString("value", "");
        for (JSONObject act : items(room.optJSONObject("activities"))) {
            if (!id.isEmpty() && id.equals(val(act, "id"))) {
                JSONObject cur = room.optJSONObject("currentActivity");
                if (cur == null) { cur = new JSONObject().put("$base", "String"); room.put("currentActivity", cur); }
                cur.put("value", id);
                return new Answer(200, "{\"error\":\"-1\"}");
            }
        }
        return error(200, "unknown activity " + id);
    }

    /** Writes one point (point != "") from {"value":..}, or named points from a Composition body. */
    private Answer setPoints(JSONObject room, String componentId, String point, JSONObject in) throws Exception {
        JSONObject comp = null;
        for (JSONObject c : items(room.optJSONObject("components"))) if (componentId.equals(val(c, "id"))) comp = c;
        if (comp == null) return error(200, "unknown component " + componentId);
        JSONObject cps = comp.optJSONObject("controlPoints");
        if (cps == null) return error(200, "component " + componentId + " has no control points");
        Map<String, String> writes = new LinkedHashMap<>();
        if (!point.isEmpty()) {
            if (!in.has("value")) return error(200, "no value in body");
            writes.put(point, in.getString("value"));
        } else {
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.equals("$base")) continue;
                JSONObject v = in.optJSONObject(k);
                if (v == null || !v.has("value")) return error(200, "point " + k + " has no value");
                writes.put(k, v.getString("value"));
            }
            if (writes.isEmpty()) return error(200, "no control point in body");
        }
        for (Map.Entry<String, String> w : writes.entrySet()) {
            String problem = check(cps, w.getKey(), w.getValue());
            if (problem != null) return error(200, problem);
        }
        for (Map.Entry<String, String> w : writes.entrySet()) {
            String k = w.getKey(), v = w.getValue();
            cps.getJSONObject(k).put("value", v);
            if (v.equals("active") && (k.equals("on") || k.equals("off"))) {   // a light switch
                setIfPresent(cps, "state", k.equals("on") ? "active" : "inactive");
                setIfPresent(cps, k.equals("on") ? "off" : "on", "inactive");
            }
        }
        return new Answer(200, "{\"error\":\"-1\"}");
    }

    /** Why writing value to point is refused, or null when it is fine. */
    private static String check(JSONObject cps, String point, String value) {
        if (!WRITABLE.contains(point) || cps.optJSONObject(point) == null) return "unknown control point " + point;
        switch (point) {
            case "on": case "off":
                return value.equals("active") || value.equals("inactive") ? null : "bad " + point + " value " + value;
            case "fan":
                for (JSONObject t : items(cps.optJSONObject("stateTexts"))) if (value.equals(t.optString("value"))) return null;
                return "fan has no state " + value;
            default:
                double d;
                try { d = Double.parseDouble(value); } catch (NumberFormatException e) { return "not a number: " + value; }
                boolean sp = point.equals("temp sp") || point.equals("offset");
                double min = sp ? limit(cps, "minRef", "minVal", Double.NEGATIVE_INFINITY) : 0;
                double max = sp ? limit(cps, "maxRef", "maxVal", Double.POSITIVE_INFINITY) : 100;
                return d >= min && d <= max ? null : point + " " + value + " out of range " + min + ".." + max;
        }
    }

    private static double limit(JSONObject cps, String ref, String val, double none) {
        for (String k : new String[] {ref, val}) {
            JSONObject o = cps.optJSONObject(k);
            if (o != null) try { return Double.parseDouble(o.optString("value")); } catch (NumberFormatException ignored) { }
        }
        return none;
    }

    // ---------------------------------------------------------------- helpers

    private String newSession(String user) {
        String id = token(16);
        sessions.put(id, user);
        return id;
    }

    private Answer csrf() {
        return new Answer(200, new JSONObject(Map.of("_csrfToken", token(12))).toString());
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Answer error(int status, String value) {
        JSONObject o = new JSONObject();
        try { o.put("error", "1").put("value", value); } catch (Exception ignored) { }
        return new Answer(status, o.toString());
    }

    private static void setIfPresent(JSONObject cps, String point, String value) throws Exception {
        JSONObject o = cps.optJSONObject(point);
        if (o != null) o.put("value", value);
    }

    /** The value of obj[key].value as a string ("" when absent). */
    private static String val(JSONObject obj, String key) {
        JSONObject o = obj.optJSONObject(key);
        return o == null ? "" : o.optString("value", "");
    }

    /** The entries of a {"$base":"List", ...} object that are objects. */
    private static List<JSONObject> items(JSONObject list) {
        List<JSONObject> out = new ArrayList<>();
        if (list == null) return out;
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            JSONObject o = list.optJSONObject(it.next());
            if (o != null) out.add(o);
        }
        return out;
    }

    private List<JSONObject> roomList() { return items(rooms); }

    private List<JSONObject> userList() {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) if (users.optJSONObject(i) != null) out.add(users.optJSONObject(i));
        return out;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static Map<String, List<String>> params(String rawQuery) {
        Map<String, List<String>> out = new HashMap<>();
        if (rawQuery == null) return out;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = dec(eq < 0 ? part : part.substring(0, eq)), v = eq < 0 ? "" : dec(part.substring(eq + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> l = q.get(key);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String t = c.trim();
            if (t.startsWith("enteliWebID=")) return t.substring("enteliWebID=".length());
        }
        return null;
    }
}
