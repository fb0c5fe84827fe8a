/*
 * Stand-in for the app's own web API server (not the maker's server). The app's server is not part of the project,
 * so this small working replacement answers the paths the app calls (utils.configs.WebUrlConfig and the few paths
 * its callers name themselves) on 127.0.0.1, keeping what it is sent in memory (and, when a state directory is set,
 * in a JSON file there) and computing every answer from that. Plain content a real server holds (albums, tracks,
 * versions, region codes, ads, H5 pages) is read from the data directory (stubs/standin/webapi/data by default).
 *
 * Start: java -cp <classes>:<gson jar> standin.webapi.WebApiServer [--port N] [--data DIR] [--state DIR]
 * (or the system properties standin.webapi.port / .data / .state); tests use new WebApiServer(port).start()/stop().
 * Verification codes are "sent" the way an SMS gateway would: printed on System.out and kept; lastCodeFor(account)
 * returns the last one. Sessions are the JSESSIONID cookie NetUtils keeps (or a sid parameter, as the H5 pages send).
 * HTTP/1.1 is spoken over a plain ServerSocket, one request per connection, on daemon threads (a test JVM can end
 * without stop()), header names going out as written ("Set-Cookie", "Content-Type").
 */
package standin.webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class WebApiServer {

    /** System property: port to listen on (default: the port of WebUrlConfig's default host) */
    public static final String PORT_PROPERTY = "standin.webapi.port";
    /** System property: directory of the content files (default stubs/standin/webapi/data) */
    public static final String DATA_PROPERTY = "standin.webapi.data";
    /** System property: directory where the kept state is saved (default: none, memory only) */
    public static final String STATE_PROPERTY = "standin.webapi.state";
    public static final String DEFAULT_DATA_DIR = "stubs/standin/webapi/data";

    /* Status codes of the answers ("status" field); 0 is success. */
    static final int OK = 0;
    static final int ERR_PARAM = 1001;
    static final int ERR_NOT_SIGNED_IN = 2001;
    static final int ERR_NO_ACCOUNT = 2003;
    static final int ERR_ACCOUNT_USED = 2009;
    static final int ERR_CODE = 2011;
    static final int ERR_PASSWORD = 2017;
    static final int ERR_NOT_FRIEND = 2025;
    static final int ERR_DEVICE_NOT_BOUND = 3001;
    static final int ERR_NOT_FOUND = 3005;

    /** Flags of a route */
    static final int SIGNED_IN = 0, OPEN = 1, WRITES = 2;

    interface Route {
        Answer handle(Request r) throws Exception;
    }

    private static final class Entry {
        final Route route;
        final int flags;

        Entry(Route route, int flags) {
            this.route = route;
            this.flags = flags;
        }
    }

    private final int requestedPort;
    private final Content content;
    private final Store store;
    private final Map<String, Entry> routes = new HashMap<>();
    private final Map<String, Entry> prefixRoutes = new LinkedHashMap<>();
    private ServerSocket socket;
    private ExecutorService executor;
    private volatile int boundPort;

    public WebApiServer() {
        this(defaultPort());
    }

    public WebApiServer(int port) {
        this(port, dataDirSetting(), stateDirSetting());
    }

    /**
     * @param port     port on 127.0.0.1 (0: any free port, see getPort())
     * @param dataDir  content files
     * @param stateDir where the kept state is saved and read back at start, null for memory only
     */
    public WebApiServer(int port, File dataDir, File stateDir) {
        this.requestedPort = port;
        this.content = new Content(dataDir);
        this.store = new Store(stateDir);
        new AccountApi(this, store, content).register();
        new DeviceApi(this, store, content).register();
        new SceneApi(this, store, content).register();
        new MusicApi(this, store, content).register();
        new SleepDataApi(this, store, content).register();
        new SocialApi(this, store, content).register();
        new OtherApi(this, store, content).register();
    }

    void on(String path, int flags, Route route) {
        routes.put(path, new Entry(route, flags));
    }

    void onPrefix(String prefix, int flags, Route route) {
        prefixRoutes.put(prefix, new Entry(route, flags));
    }

    public synchronized void start() throws IOException {
        if (socket != null) {
            return;
        }
        store.load();
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        boundPort = socket.getLocalPort();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "webapi-standin");
                t.setDaemon(true);
                return t;
            }
        });
        final ServerSocket listening = socket;
        final ExecutorService workers = executor;
        Thread accept = new Thread("webapi-standin-accept") {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket c = listening.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(c);
                            }
                        });
                    } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                        if (listening.isClosed()) {
                            return;
                        }
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        System.out.println("[webapi] listening on http://127.0.0.1:" + boundPort);
    }

    public synchronized void stop() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        socket = null;
        executor = null;
        boundPort = 0;
        synchronized (store) {
            store.save();
        }
    }

    /** The port listened on (the requested one, or the one picked when 0 was requested) */
    public int getPort() {
        int p = boundPort;
        return p != 0 ? p : requestedPort;
    }

    /**
     * The last verification code "sent" to an account (phone number with or without "+86 ", or e-mail), null if none
     */
    public String lastCodeFor(String account) {
        synchronized (store) {
            Store.Code c = store.codes.get(Store.accountKey(account));
            return c == null ? null : c.code;
        }
    }

    /** The user a session id (the JSESSIONID cookie value, NetUtils.SID) belongs to, null if none */
    public Integer userIdForSession(String sid) {
        synchronized (store) {
            Store.Account a = store.sessionUser(sid);
            return a == null ? null : a.userId;
        }
    }

    /** Whether the account userId exists and has this password (for the socket stand-in's sign-in by password) */
    public boolean passwordMatches(int userId, String password) {
        synchronized (store) {
            Store.Account a = store.accounts.get(userId);
            return a != null && a.password.length() > 0 && a.password.equals(password);
        }
    }

    /**
     * The devices bound to users (for the socket stand-in):
     * [{userId, deviceId, deviceType, deviceName, deviceVersion, macAddr, leftRight, wifiName}]
     */
    public JsonArray boundDevices() {
        synchronized (store) {
            JsonArray list = new JsonArray();
            for (Store.Binding b : store.bindings) {
                list.add(obj("userId", b.userId, "deviceId", b.deviceId, "deviceType", b.deviceType, "deviceName", b.deviceName,
                        "deviceVersion", b.deviceVersion, "macAddr", b.macAddr, "leftRight", b.leftRight, "wifiName", b.wifiName));
            }
            return list;
        }
    }

    /** The statistics logs (other/statistics/log) or, if trace, the trace logs (log-op.do) kept so far: [{log|op, ...}] */
    public JsonArray logs(boolean trace) {
        synchronized (store) {
            JsonArray list = new JsonArray();
            for (JsonObject o : trace ? store.traceLogs : store.statisticsLogs) {
                list.add(o.deepCopy());
            }
            return list;
        }
    }

    /* ---------------- request handling ---------------- */

    private void serve(Socket c) {
        try {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            Request r;
            try {
                r = Request.read(in, out, getPort());
            } catch (IOException e) {
                return;
            }
            if (r == null) {
                return;
            }
            Answer answer = dispatch(r);
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(answer.code).append(answer.code == 200 ? " OK" : answer.code == 404 ? " Not Found" : " Error")
                    .append("\r\nContent-Type: ").append(answer.contentType)
                    .append("\r\nContent-Length: ").append(answer.body.length);
            for (String cookie : answer.cookies) {
                head.append("\r\nSet-Cookie: ").append(cookie);
            }
            head.append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equalsIgnoreCase(r.method)) {
                out.write(answer.body);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                c.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    private Answer dispatch(Request r) {
        try {
            String path = r.path;
            Entry e = routes.get(path);
            if (e == null) {
                String best = null;
                for (Map.Entry<String, Entry> p : prefixRoutes.entrySet()) {
                    if (path.startsWith(p.getKey()) && (best == null || p.getKey().length() > best.length())) {
                        best = p.getKey();
                        e = p.getValue();
                    }
                }
            }
            if (e == null) {
                return Answer.notFound(path);
            }
            synchronized (store) {
                r.sid = r.sessionId();
                r.user = store.sessionUser(r.sid);
                if ((e.flags & OPEN) == 0 && r.user == null) {
                    return Answer.error(ERR_NOT_SIGNED_IN, "not signed in");
                }
                Answer answer = e.route.handle(r);
                if ((e.flags & WRITES) != 0) {
                    store.save();
                }
                return answer;
            }
        } catch (Exception err) {
            err.printStackTrace();
            return Answer.error(ERR_PARAM, "bad request: " + err);
        }
    }

    /* ---------------- settings and main ---------------- */

    static int defaultPort() {
        String p = System.getProperty(PORT_PROPERTY);
        if (p != null && p.trim().length() > 0) {
            return Integer.parseInt(p.trim());
        }
        try {
            int port = new URL(WebUrlConfig.SERVER_HOST_CHINA).getPort();
            return port > 0 ? port : 80;
        } catch (IOException e) {
            return 8080;
        }
    }

    static File dataDirSetting() {
        String d = System.getProperty(DATA_PROPERTY);
        return new File(d != null && d.trim().length() > 0 ? d.trim() : DEFAULT_DATA_DIR);
    }

    static File stateDirSetting() {
        String d = System.getProperty(STATE_PROPERTY);
        return d != null && d.trim().length() > 0 ? new File(d.trim()) : null;
    }

    public static void main(String[] args) throws Exception {
        int port = defaultPort();
        File data = dataDirSetting();
        File state = stateDirSetting();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (("--port".equals(a) || "-p".equals(a)) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--data".equals(a) && i + 1 < args.length) {
                data = new File(args[++i]);
            } else if ("--state".equals(a) && i + 1 < args.length) {
                state = new File(args[++i]);
            } else if (a.matches("\\d+")) {
                port = Integer.parseInt(a);
            } else {
                System.err.println("usage: WebApiServer [--port N] [--data DIR] [--state DIR]");
                System.exit(2);
            }
        }
        final WebApiServer s = new WebApiServer(port, data, state);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                s.stop();
            }
        });
        Thread.currentThread().join();
    }

    /* ---------------- JSON helpers ---------------- */

    /** JSON object from key, value pairs (values: JsonElement, String, Number, Boolean or null) */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], value(kv[i + 1]));
        }
        return o;
    }

    static JsonElement value(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return 0;
        }
        try {
            return (long) Double.parseDouble(e.getAsString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** A parameter as JSON: whole numbers and decimals as numbers, the rest as strings */
    static JsonElement paramValue(String s) {
        if (s.matches("-?\\d{1,18}") && !(s.length() > 1 && s.startsWith("0")) && !s.startsWith("-0")) {
            return new JsonPrimitive(Long.parseLong(s));
        }
        if (s.matches("-?\\d+\\.\\d+")) {
            return new JsonPrimitive(Double.parseDouble(s));
        }
        return new JsonPrimitive(s);
    }

    /* ---------------- request ---------------- */

    /** A request: path, parameters of the query string and the form (url-encoded or multipart), files, cookies */
    static final class Request {
        String path;
        String method;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        /** http://host:port as the client addressed us */
        String baseUrl;
        String sid;
        Store.Account user;

        /** Reads one request; null if the connection closed before one came */
        static Request read(InputStream in, OutputStream out, int port) throws IOException {
            String line = readLine(in);
            while (line != null && line.length() == 0) {
                line = readLine(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                throw new IOException("bad request line: " + line);
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    String k = h.substring(0, colon).trim();
                    String v = h.substring(colon + 1).trim();
                    headers.put(k, headers.containsKey(k) && "Cookie".equalsIgnoreCase(k) ? headers.get(k) + "; " + v : v);
                }
            }
            Request r = new Request();
            r.method = parts[0];
            String target = parts[1];
            int qm = target.indexOf('?');
            String p = qm < 0 ? target : target.substring(0, qm);
            r.path = decode(p.replace("+", "%2B")).replaceAll("/{2,}", "/");
            String host = headers.get("Host");
            r.baseUrl = "http://" + (host != null && host.length() > 0 ? host : "127.0.0.1:" + port);
            if (qm >= 0) {
                r.parseForm(target.substring(qm + 1));
            }
            String cookie = headers.get("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        r.cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
                body = readChunked(in);
            } else if (headers.containsKey("Content-Length")) {
                body = readFully(in, Integer.parseInt(headers.get("Content-Length").trim()));
            } else {
                body = new byte[0];
            }
            String type = headers.get("Content-Type");
            if (body.length > 0) {
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    r.parseMultipart(body, type);
                } else {
                    r.parseForm(new String(body, StandardCharsets.UTF_8));
                }
            }
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\n') {
                    break;
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        private static byte[] readFully(InputStream in, int n) throws IOException {
            byte[] b = new byte[n];
            int off = 0;
            while (off < n) {
                int k = in.read(b, off, n - off);
                if (k < 0) {
                    throw new IOException("body cut short");
                }
                off += k;
            }
            return b;
        }

        private static byte[] readChunked(InputStream in) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new IOException("body cut short");
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && t.length() > 0; t = readLine(in)) {
                        // trailers
                    }
                    return bos.toByteArray();
                }
                bos.write(readFully(in, n));
                readLine(in);
            }
        }

        private static String decode(String s) throws UnsupportedEncodingException {
            return URLDecoder.decode(s, "UTF-8");
        }

        private void parseForm(String form) throws UnsupportedEncodingException {
            for (String pair : form.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.put(k, v);
            }
        }

        private void parseMultipart(byte[] body, String type) {
            String boundary = null;
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.startsWith("boundary=")) {
                    boundary = part.substring("boundary=".length()).replace("\"", "");
                }
            }
            if (boundary == null) {
                return;
            }
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the boundary
                int next = indexOf(body, delim, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2; // CRLF before the next boundary
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                String name = headerValue(headers, "name");
                String fileName = headerValue(headers, "filename");
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, data);
                        fileNames.put(name, fileName);
                    } else {
                        params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String headerValue(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /** The session id: the JSESSIONID cookie, else a sid parameter */
        String sessionId() {
            String c = cookies.get("JSESSIONID");
            if (c != null && c.length() > 0) {
                return c;
            }
            String s = params.get("sid");
            return s == null || s.length() == 0 ? null : s;
        }

        boolean has(String name) {
            String v = params.get(name);
            return v != null && v.length() > 0;
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        long longParam(String name, long def) {
            String v = param(name);
            if (v.length() == 0) {
                return def;
            }
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int intParam(String name, int def) {
            return (int) longParam(name, def);
        }

        /** A JSON parameter (object or array), null if absent or not JSON */
        JsonElement jsonParam(String name) {
            String v = param(name);
            if (v.length() == 0) {
                return null;
            }
            try {
                return com.google.gson.JsonParser.parseString(v);
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** Content addresses in data files are paths (/file/..., /h5/...): make them full addresses for the client */
        JsonElement absolute(JsonElement e) {
            if (e == null) {
                return JsonNull.INSTANCE;
            }
            if (e.isJsonObject()) {
                JsonObject o = new JsonObject();
                for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                    if (!en.getKey().startsWith("_")) {
                        o.add(en.getKey(), absolute(en.getValue()));
                    }
                }
                return o;
            }
            if (e.isJsonArray()) {
                JsonArray a = new JsonArray();
                for (JsonElement x : e.getAsJsonArray()) {
                    a.add(absolute(x));
                }
                return a;
            }
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String s = e.getAsString();
                if (s.startsWith("/file/") || s.startsWith("/h5/") || s.startsWith("/report/")) {
                    return new JsonPrimitive(baseUrl + s);
                }
            }
            return e;
        }

        String absolute(String path) {
            return path == null || path.length() == 0 || path.startsWith("http") ? (path == null ? "" : path) : baseUrl + path;
        }
    }

    /* ---------------- answer ---------------- */

    static final class Answer {
        int code = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] body;
        final List<String> cookies = new ArrayList<>();

        static Answer json(JsonObject o) {
            Answer a = new Answer();
            a.body = o.toString().getBytes(StandardCharsets.UTF_8);
            return a;
        }

        static Answer ok() {
            return json(obj("status", OK, "msg", ""));
        }

        static Answer ok(JsonElement data) {
            return json(obj("status", OK, "msg", "", "data", data));
        }

        static Answer error(int status, String msg) {
            return json(obj("status", status, "msg", msg));
        }

        static Answer bytes(byte[] body, String type) {
            Answer a = new Answer();
            a.body = body;
            a.contentType = type;
            return a;
        }

        static Answer html(String html) {
            return bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
        }

        static Answer notFound(String path) {
            Answer a = json(obj("status", 404, "msg", "no such path: " + path));
            a.code = 404;
            return a;
        }

        Answer withCookie(String cookie) {
            cookies.add(cookie);
            return this;
        }
    }
}
