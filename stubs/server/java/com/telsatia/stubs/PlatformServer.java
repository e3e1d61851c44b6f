/*
 * Stand-in for the game's platform web service: NOT the real server, only a small loopback
 * program that answers what this library's client (ws/request/WSRequestFactory, YGJSLibrary)
 * asks, computed from what it was sent, so the library can run and be tested here.
 *
 * Service calls are <prefix>/<service>/<action> (prefix "/platform/", or "/" for
 * track/track.php); params come as the URL query (GET) or as multipart/form-data parts (POST,
 * file parts kept apart); the caller is the player named by the "yoink_token" param
 * ("<yid>|fb|<random>" or "<yid>|em|<random>"). Refusals answer HTTP 600 with
 * {"error":{"code":<code>}}. Any other GET path is a plain file under <data>/files/ (or one given
 * by putFile); "x.zip" with no such file is the folder "x" zipped on the fly. Data files
 * (<data>/*.json) may hold "{base}" (this server's http(s)://127.0.0.1:<port>) and "{appid}"
 * (the request's appid param).
 *
 * Plain http on 127.0.0.1: the app's Preferences point at it with hostname "127.0.0.1",
 * enableSSL(false) and port getPort().
 */
package com.telsatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

    /** Error codes of refusals (body {"error":{"code":n}}, status 600). */
    public static final int ERR_NOT_SIGNED_IN = 1, ERR_BAD_LOGIN = 2, ERR_EMAIL_TAKEN = 3,
            ERR_BAD_PARAMS = 4, ERR_NOT_FOUND = 5;

    private static final String PREFIX = "/platform/", JSON = "application/json";
    private static final Pattern TOKEN = Pattern.compile("^(\\d+)\\|(fb|em)\\|\\w+$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int mRequestedPort;
    private final File mDataDir;
    private HttpServer mServer;

    // what the app asked
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<Map<String, String>>> mParams = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> mFiles = new ConcurrentHashMap<>();
    private final Map<String, Integer> mAnswered = new ConcurrentHashMap<>();
    private final Map<String, Integer> mRefusals = new ConcurrentHashMap<>();
    private final Map<String, String> mDataOverrides = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mPutFiles = new ConcurrentHashMap<>();

    // state: players and scores ("<appid>:<lbid>" -> yid -> {score, earned seconds})
    private static class User {
        final int yid;
        String fbId, email, password;
        final JSONObject profile = new JSONObject();
        User(int yid) { this.yid = yid; }
    }
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Map<Integer, long[]>> mScores = new LinkedHashMap<>();
    private int mNextYid = 1;
    private int mNextPostId = 1;

    /** Thrown by an answer to refuse the request with status 600. */
    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Refusal(int code) { super(null, null, false, false); this.code = code; }
    }

    public PlatformServer(int port) { this(port, defaultDataDir()); }

    public PlatformServer(int port, File dataDir) {
        mRequestedPort = port; mDataDir = dataDir;
    }

    /** System property platform.stub.data, else stubs/server/data (from the project folder). */
    private static File defaultDataDir() {
        return new File(System.getProperty("platform.stub.data", "stubs/server/data"));
    }

    public synchronized void start() throws IOException {
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), mRequestedPort);
        mServer = HttpServer.create(addr, 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() { return mServer.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public synchronized void stop() { if (mServer != null) { mServer.stop(0); mServer = null; } }

    // ---- for tests ------------------------------------------------------------------------

    /** The next request of serviceAction ("leaderboards/add", or a file path) answers 600. */
    public void refuseNext(String serviceAction, int errorCode) { mRefusals.put(serviceAction, errorCode); }

    /** "service/action" (or the path, for files) of every request so far, in order. */
    public List<String> getRequests() { synchronized (mRequests) { return new ArrayList<>(mRequests); } }

    /** Params of the last request of serviceAction, or null. */
    public Map<String, String> lastParams(String serviceAction) {
        List<Map<String, String>> all = paramsOf(serviceAction);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Params of every request of serviceAction, in order. */
    public List<Map<String, String>> paramsOf(String serviceAction) {
        List<Map<String, String>> all = mParams.get(serviceAction);
        if (all == null) return new ArrayList<>();
        synchronized (all) { return new ArrayList<>(all); }
    }

    /** File parts (part name -> bytes) of the last multipart request of serviceAction, or null. */
    public Map<String, byte[]> lastFiles(String serviceAction) { return mFiles.get(serviceAction); }

    /** Waits until at least count requests of serviceAction have been answered. */
    public boolean await(String serviceAction, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (mAnswered.getOrDefault(serviceAction, 0) < count) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** True when every request recorded so far has been answered. */
    public boolean allAnswered() {
        int answered = 0;
        for (int n : mAnswered.values()) answered += n;
        return answered >= mRequests.size();
    }

    public void clearRequests() { mRequests.clear(); mParams.clear(); mFiles.clear(); mAnswered.clear(); }

    /** Serves json instead of the data file of that name ("app_config.json", "feeds.json", ...). */
    public void setData(String fileName, String json) { mDataOverrides.put(fileName, json); }

    /** Serves data at the plain-file path (e.g. "/packages/game.zip"), before the files folder. */
    public void putFile(String path, byte[] data) { mPutFiles.put(path, data); }

    // ---- HTTP -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (type.startsWith("multipart/") && b.find()) parseMultipart(body, b.group(1), params, files);
                else parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length())
                    : path.equals("/track/track.php") ? "track/track.php" : null;
            String key = name != null ? name : path;
            record(key, params, files);
            try {
                Integer refusal = mRefusals.remove(key);
                if (refusal != null) throw new Refusal(refusal);
                if (name == null) serveFile(ex, path);
                else {
                    String answer;
                    synchronized (this) {   // a param that is not the JSON asked for: refused
                        try { answer = answer(name, params); } catch (JSONException e) { throw new Refusal(ERR_BAD_PARAMS); }
                    }
                    send(ex, 200, answer, JSON);
                }
            } catch (Refusal r) {
                send(ex, 600, "{\"error\":{\"code\":" + r.code + "}}", JSON);
            }
            mAnswered.merge(key, 1, Integer::sum);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}", JSON);
        } finally {
            ex.close();
        }
    }

    private void record(String key, Map<String, String> params, Map<String, byte[]> files) {
        mRequests.add(key);
        mParams.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(params);
        if (!files.isEmpty()) mFiles.put(key, files);
        StringBuilder line = new StringBuilder("server: ").append(key);
        for (Map.Entry<String, String> e : params.entrySet()) {
            String v = e.getValue();
            line.append(' ').append(e.getKey()).append('=').append(v.length() > 60 ? v.substring(0, 57) + "..." : v);
        }
        for (Map.Entry<String, byte[]> e : files.entrySet())
            line.append(" file:").append(e.getKey()).append('(').append(e.getValue().length).append(" bytes)");
        System.out.println(line);
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    // The client's URIs leave "+" as it is: it is a plus, not a space.
    private static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        String[] parts = all.split(Pattern.quote("--" + boundary));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("--")) break;
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head), content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher n = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(headers);
            if (!n.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) files.put(n.group(1), bytes);
            else params.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data = mPutFiles.get(path);
        File root = new File(mDataDir, "files").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (data == null && file.toPath().startsWith(root.toPath())) {
            if (file.isFile()) data = Files.readAllBytes(file.toPath());
            else if (path.endsWith(".zip")) {
                File dir = new File(file.getPath().substring(0, file.getPath().length() - 4));
                if (dir.isDirectory()) data = zip(dir);
            }
        }
        if (data == null) { send(ex, 404, "not found", "text/plain"); return; }
        String p = path.toLowerCase();
        String type = p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") ? "image/jpeg"
                : p.endsWith(".html") ? "text/html" : p.endsWith(".json") ? "application/json"
                : p.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        send(ex, 200, data, type);
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) walk.sorted()::iterator) {
                if (!Files.isRegularFile(f)) continue;
                zip.putNextEntry(new ZipEntry(dir.toPath().relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- the service ----------------------------------------------------------------------

    private String answer(String name, Map<String, String> p) throws Exception {
        switch (name) {
            case "app/play":
                return ok().toString();
            case "app/getConfig":
                return new JSONObject(data("app_config.json", p)).toString();
            case "app/getCrossSell": {
                JSONObject profile = new JSONObject(data("crosssell.json", p)).optJSONObject(p.getOrDefault("appid", ""));
                if (profile == null) throw new Refusal(ERR_NOT_FOUND);
                return profile.toString();
            }
            case "feeds/listBefore": {
                JSONArray feeds = new JSONArray(data("feeds.json", p)), out = new JSONArray();
                int count = intParam(p, "count", feeds.length());
                for (int i = 0; i < feeds.length() && i < count; i++) out.put(feeds.get(i));
                return out.toString();
            }
            case "notifications/latest":
                return new JSONArray(data("notifications.json", p)).toString();
            case "track/track.php": {
                JSONArray logs;
                try { logs = new JSONArray(p.getOrDefault("data", "")); }
                catch (JSONException e) { throw new Refusal(ERR_BAD_PARAMS); }
                return ok().put("count", logs.length()).toString();
            }
            case "login/facebook": {
                String fbToken = dataParam(p).optString("fbtoken", "");
                if (fbToken.isEmpty()) throw new Refusal(ERR_BAD_PARAMS);
                // The Facebook user is the token less a trailing "-<n>" (the stand-in SDK's
                // sign-in counter), so each sign-in of one device's user finds the same player.
                String fbId = fbToken.replaceFirst("-\\d+$", "");
                User u = mUsers.values().stream().filter(x -> fbId.equals(x.fbId)).findFirst().orElse(null);
                if (u == null) { u = newUser(); u.fbId = fbId; }
                return new JSONObject().put("yuser", userJson(u, token(u, "fb"))).toString();
            }
            case "login/email": {
                JSONObject form = dataParam(p).optJSONObject("email_form");
                String email = form == null ? "" : form.optString("email", "").trim().toLowerCase();
                String password = form == null ? "" : form.optString("password", "");
                if (email.isEmpty()) throw new Refusal(ERR_BAD_PARAMS);
                User u = mUsers.values().stream().filter(x -> email.equals(x.email)).findFirst().orElse(null);
                if (form.optBoolean("register")) {
                    if (u != null) throw new Refusal(ERR_EMAIL_TAKEN);
                    u = newUser(); u.email = email; u.password = password;
                } else if (u == null || !password.equals(u.password)) {
                    throw new Refusal(ERR_BAD_LOGIN);
                }
                return new JSONObject().put("yuser", userJson(u, token(u, "em"))).toString();
            }
            case "user/update": {
                User u = caller(p, true);
                JSONObject data = dataParam(p);
                JSONArray names = data.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String k = names.getString(i);
                    if (!k.equals("yid") && !k.equals("yoink_token")) u.profile.put(k, data.get(k));
                }
                return new JSONObject().put("yuser", userJson(u, p.get("yoink_token"))).toString();
            }
            case "user/view": {
                String yid = p.getOrDefault("yid", "me");
                User me = caller(p, false);
                User u = "me".equals(yid) ? caller(p, true) : mUsers.get(intParam(p, "yid", 0));
                if (u == null) throw new Refusal(ERR_NOT_FOUND);
                return new JSONObject().put("yuser", userJson(u, u == me ? p.get("yoink_token") : null)).toString();
            }
            case "facebook/post": {
                User u = caller(p, true);
                dataParam(p);
                return ok().put("post_id", u.yid + "_" + mNextPostId++).toString();
            }
            case "leaderboards/add": {
                User u = caller(p, true);
                String app = p.getOrDefault("appid", "0");
                JSONArray submitted;
                try { submitted = new JSONArray(p.getOrDefault("score", "")); }
                catch (JSONException e) { throw new Refusal(ERR_BAD_PARAMS); }
                JSONArray out = new JSONArray();
                for (int i = 0; i < submitted.length(); i++) {
                    JSONObject s = submitted.getJSONObject(i);
                    int lbid = s.getInt("lbid");
                    long score = s.getLong("score");
                    long time = s.optLong("earned_timestamp", System.currentTimeMillis() / 1000);
                    Map<Integer, long[]> board = mScores.computeIfAbsent(app + ":" + lbid, k -> new LinkedHashMap<>());
                    long[] kept = board.get(u.yid);
                    if (kept == null || score > kept[0]) board.put(u.yid, new long[] {score, time});
                    out.put(ranked(app, lbid).stream().filter(r -> r.optInt("yid") == u.yid).findFirst().get());
                }
                return out.toString();
            }
            case "leaderboards/friends": {
                // No friend graph here: the friends of a player are all who scored on that board.
                String app = p.getOrDefault("appid", "0");
                List<JSONObject> rows = ranked(app, intParam(p, "lbid", 0));
                int offset = Math.max(0, intParam(p, "offset", 0)), count = intParam(p, "count", rows.size());
                User me = intParam(p, "yid", 0) > 0 ? mUsers.get(intParam(p, "yid", 0)) : caller(p, false);
                JSONArray out = new JSONArray();
                boolean meIn = false;
                for (int i = offset; i < rows.size() && i < offset + count; i++) {
                    out.put(rows.get(i));
                    meIn |= me != null && rows.get(i).optInt("yid") == me.yid;
                }
                // the caller's own row is always in the answer, after the page when outside it
                for (JSONObject r : rows) if (!meIn && me != null && r.optInt("yid") == me.yid) out.put(r);
                return out.toString();
            }
            case "leaderboards/globalAllTopOne": {
                String app = p.getOrDefault("appid", "0");
                JSONArray out = new JSONArray();
                for (String board : mScores.keySet()) {
                    if (!board.startsWith(app + ":")) continue;
                    List<JSONObject> rows = ranked(app, Integer.parseInt(board.substring(app.length() + 1)));
                    if (!rows.isEmpty()) out.put(rows.get(0));
                }
                return out.toString();
            }
            default:
                throw new Refusal(ERR_NOT_FOUND);
        }
    }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("result", "ok"); }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        try { return Integer.parseInt(p.get(key).trim()); } catch (Exception e) { return fallback; }
    }

    private static JSONObject dataParam(Map<String, String> p) throws Refusal {
        try { return new JSONObject(p.getOrDefault("data", "")); }
        catch (JSONException e) { throw new Refusal(ERR_BAD_PARAMS); }
    }

    private String data(String fileName, Map<String, String> p) throws IOException {
        String text = mDataOverrides.get(fileName);
        if (text == null) text = new String(Files.readAllBytes(new File(mDataDir, fileName).toPath()), StandardCharsets.UTF_8);
        return text.replace("{base}", getBaseUrl()).replace("{appid}", String.valueOf(intParam(p, "appid", 0)));
    }

    private User newUser() { User u = new User(mNextYid++); mUsers.put(u.yid, u); return u; }

    private static String token(User u, String kind) {
        return u.yid + "|" + kind + "|" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    /** The player named by the yoink_token param (the token carries the yid), or a refusal. */
    private User caller(Map<String, String> p, boolean required) throws Refusal {
        Matcher m = TOKEN.matcher(p.getOrDefault("yoink_token", ""));
        if (!m.matches()) {
            if (required) throw new Refusal(ERR_NOT_SIGNED_IN);
            return null;
        }
        int yid = Integer.parseInt(m.group(1));
        mNextYid = Math.max(mNextYid, yid + 1);
        return mUsers.computeIfAbsent(yid, User::new);
    }

    private static JSONObject userJson(User u, String token) throws JSONException {
        JSONObject o = new JSONObject(u.profile.toString());
        o.put("yid", u.yid);
        if (token != null) o.put("yoink_token", token);
        return o;
    }

    /** Rows of one board, best first: score (desc), then earlier, then lower yid. */
    private List<JSONObject> ranked(String app, int lbid) throws JSONException {
        Map<Integer, long[]> board = mScores.getOrDefault(app + ":" + lbid, Collections.emptyMap());
        List<Map.Entry<Integer, long[]>> entries = new ArrayList<>(board.entrySet());
        entries.sort((a, b) -> a.getValue()[0] != b.getValue()[0] ? Long.compare(b.getValue()[0], a.getValue()[0])
                : a.getValue()[1] != b.getValue()[1] ? Long.compare(a.getValue()[1], b.getValue()[1])
                : Integer.compare(a.getKey(), b.getKey()));
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<Integer, long[]> e : entries) {
            JSONObject user = mUsers.get(e.getKey()).profile, row = new JSONObject().put("yid", e.getKey());
            for (String k : new String[] {"display_name", "first_name", "last_name", "gender", "pic1", "pic2"})
                if (user.has(k)) row.put(k, user.get(k));
            row.put("lbid", lbid).put("score", e.getValue()[0]).put("earned_date", e.getValue()[1])
                    .put("global_rank", rows.size() + 1).put("friend_rank", rows.size() + 1);
            rows.add(row);
        }
        return rows;
    }

    /** Starts a server on args[0] (0 or none: a free port) and prints its port. */
    public static void main(String[] args) throws Exception {
        int port = 0;
        if (args.length > 0) port = Integer.parseInt(args[0]);
        PlatformServer server = new PlatformServer(port);
        server.start();
        System.out.println("server: port " + server.getPort() + " (" + server.getBaseUrl() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }
}
