/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices). The app's
 * device managers reach the Wi-Fi devices through a socket server at WebUrlConfig.SOCKET_ADRESS:SOCKET_PORT; neither
 * the server nor the devices can be had, so this plain replacement listens on 127.0.0.1 and answers as they would:
 *
 * - server port (setting, default WebUrlConfig.SOCKET_PORT; below 32768, as the app reads the port of the address
 *   answer as a signed short): SocketFrame frames of NoxManager, WifiMattressManager,
 *   Z6Manager and SmartSocketManager: the server address request (0x0404, answered with this same address), sign-in
 *   by session id (0x0205, the web API session NetUtils.SID) or by user id and password (0x0200), then each request
 *   and notice answered by the addressed device from the state it keeps (DeviceState), and what a device reports by
 *   itself pushed to the phone: real-time and raw data, online notices, switch status, collection state, download,
 *   upload and upgrade progress. Heartbeats are answered. A frame that cannot be read, a request before sign-in or for a
 *   device that is not bound gets the status FAIL (0x0100), which every manager reads as failure.
 * - device port (setting, default 56789, the port the app dials for a Nox2W or aroma lamp on the local network; -1 for
 *   none):
 *   Nox2Packet packets of Nox2WManager and NoxSAWManager, answered by the user's bound Nox2W on the Nox2W's address
 *   (setting, default 127.0.0.1) and by the user's bound Wi-Fi aroma lamp on the lamp's address (setting, default
 *   127.0.0.2; where that loopback address cannot be had, both answer on the first, the Nox2W first). The app finds a
 *   lamp at its cached address (preference nox2_temp_ip, kept per device type) or by a multicast query, which is not
 *   answered here: the cached address is to be set to the lamp's address. A lamp set up over Bluetooth that joins a
 *   network is online on its address here (lampJoined), reports it as its own and takes sign-in until it is bound.
 * - setup port (setting, default 65532, the port the app dials on a device's own access point; -1 for none): a Z6 or smart socket in set-up mode (its own access point), which
 *   answers the set-up requests (server address, device info, MAC, SSID, Wi-Fi) without sign-in; once given a Wi-Fi
 *   it is on the network and answers on the server port until it is bound.
 * - Nox set-up (setNoxSetup(address, id), none by default): a Nox that took the Wi-Fi by one-key set-up (the
 *   smartconfig stand-in answers from that address) or whose access point the phone joined, on that address and port
 *   65533 (NoxSetupConnection); once let go it is online on the server port until it is bound.
 *
 * The devices that exist are those bound on the web API stand-in (standin.webapi): the WebApiServer of this process,
 * or the state folder it saves to. Stored records of a night go to the web API in the session of their user.
 *
 * Start: java -cp <classes>:<gson jar> standin.socket.SocketStandIn --webapi-state DIR [--port N] [--device-port N]
 *        [--setup-port N] [--nox2w-host IP] [--aroma-lamp-host IP] [--webapi-url URL]
 * (or the system properties standin.socket.port / .devicePort / .setupPort / .nox2wHost / .aromaLampHost /
 * .webapiUrl and standin.webapi.state);
 * in tests: new SocketStandIn(port, webApiServer).start() ... stop().
 */
package standin.socket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import standin.webapi.WebApiServer;

public class SocketStandIn {

    public static final String PORT_PROPERTY = "standin.socket.port";
    public static final String DEVICE_PORT_PROPERTY = "standin.socket.devicePort";
    public static final String SETUP_PORT_PROPERTY = "standin.socket.setupPort";
    public static final String WEBAPI_URL_PROPERTY = "standin.socket.webapiUrl";
    public static final String NOX2W_HOST_PROPERTY = "standin.socket.nox2wHost";
    public static final String AROMA_LAMP_HOST_PROPERTY = "standin.socket.aromaLampHost";
    /** the web API stand-in's own setting for its state folder */
    public static final String WEBAPI_STATE_PROPERTY = "standin.webapi.state";
    /** the port the app dials for a Nox2W or Wi-Fi aroma lamp (Nox2WManager) */
    public static final int DEFAULT_DEVICE_PORT = 56789;
    /** the port the app dials for a Z6 or smart socket in set-up mode (Z6Manager, SmartSocketManager) */
    public static final int DEFAULT_SETUP_PORT = 65532;

    static final int NOX = 2;
    static final int NOX2W = 12;
    static final int NOXSA_W = 23;
    static final int Z6 = 27;
    static final int SMART_SOCKET = 28;

    private final String host = "127.0.0.1";
    private final int requestedPort;
    private int devicePort;
    private int setupPort;
    private String nox2wHost;
    private String aromaLampHost;
    private final Directory directory;
    private final WebApiServer webApi;
    private String webApiUrl;

    private final Map<String, DeviceState> devices = new ConcurrentHashMap<>();
    /** devices given a Wi-Fi in set-up mode and not bound yet: id, type */
    private final Map<String, Integer> provisioned = new ConcurrentHashMap<>();
    /** the last web API session each user signed in with here */
    private final Map<Integer, String> sessions = new ConcurrentHashMap<>();
    final List<Object> connections = new CopyOnWriteArrayList<>();
    /** the device in set-up mode as set by setSetupDevice, else made up from a serial number */
    private String setupDeviceId;
    private int setupDeviceType;
    private final String setupSerial;
    private volatile long realtimeMillis = 1000;
    /** the Nox in set-up mode: its address (null: none) and id */
    private String noxSetupHost;
    private String noxSetupId;

    /** the stand-ins running in this process, which a device given a server address comes online on */
    private static final List<SocketStandIn> RUNNING = new CopyOnWriteArrayList<>();

    private final List<ServerSocket> listeners = new ArrayList<>();
    private ScheduledExecutorService timer;
    private volatile boolean running;
    private int boundPort;
    private int boundDevicePort;
    private int boundSetupPort;

    /** On the port of the setting (default WebUrlConfig.SOCKET_PORT), devices from the web API stand-in given */
    public SocketStandIn(WebApiServer webApi) {
        this(defaultPort(), webApi);
    }

    /**
     * @param port   server port on 127.0.0.1 (below 32768 for the app's address request; 0: any free port, see getPort())
     * @param webApi the web API stand-in of this process, which keeps the accounts, sessions and bound devices
     */
    public SocketStandIn(int port, WebApiServer webApi) {
        this(port, new Directory(webApi), webApi);
    }

    /**
     * @param port               server port on 127.0.0.1 (below 32768 for the app's address request)
     * @param webApiStateFolder the state folder of a web API stand-in running elsewhere (its webapi-state.json)
     */
    public SocketStandIn(int port, File webApiStateFolder) {
        this(port, new Directory(webApiStateFolder), null);
    }

    private SocketStandIn(int port, Directory directory, WebApiServer webApi) {
        this.requestedPort = port;
        this.directory = directory;
        this.webApi = webApi;
        this.devicePort = intSetting(DEVICE_PORT_PROPERTY, DEFAULT_DEVICE_PORT);
        this.setupPort = intSetting(SETUP_PORT_PROPERTY, DEFAULT_SETUP_PORT);
        this.nox2wHost = stringSetting(NOX2W_HOST_PROPERTY, "127.0.0.1");
        this.aromaLampHost = stringSetting(AROMA_LAMP_HOST_PROPERTY, "127.0.0.2");
        String url = System.getProperty(WEBAPI_URL_PROPERTY);
        this.webApiUrl = url != null && url.trim().length() > 0 ? url.trim() : null;
        this.setupSerial = String.format("%08d", new Random().nextInt(100000000));
    }

    /* ---------------- settings ---------------- */

    /** Port for the Nox2W and aroma lamp (default 56789, the port the app dials; 0 any free port, -1 none) */
    public SocketStandIn setDevicePort(int port) {
        this.devicePort = port;
        return this;
    }

    /** Loopback addresses the Nox2W and the Wi-Fi aroma lamp answer on (defaults 127.0.0.1 and 127.0.0.2) */
    public SocketStandIn setLampHosts(String nox2w, String aromaLamp) {
        this.nox2wHost = nox2w;
        this.aromaLampHost = aromaLamp;
        return this;
    }

    /** Port of a device in set-up mode (default 65532, the port the app dials; 0 any free port, -1 none) */
    public SocketStandIn setSetupPort(int port) {
        this.setupPort = port;
        return this;
    }

    /** Address of the web API the stored records go to (default: the web API stand-in given, else WebUrlConfig) */
    public SocketStandIn setWebApiUrl(String url) {
        this.webApiUrl = url;
        return this;
    }

    /** The device in set-up mode: its id (13 characters as the makers' ids; null: made up) and type (27 Z6, 28 socket) */
    public SocketStandIn setSetupDevice(String deviceId, int deviceType) {
        this.setupDeviceId = deviceId;
        this.setupDeviceType = deviceType;
        return this;
    }

    /**
     * A Nox in set-up mode on address:65533 (an address not ending in ".1", e.g. 127.0.0.3, the one the smartconfig
     * stand-in answers from); id null: made up
     */
    public SocketStandIn setNoxSetup(String address, String deviceId) {
        this.noxSetupHost = address;
        this.noxSetupId = deviceId != null ? deviceId : "NOXSTD" + setupSerial.substring(1);
        return this;
    }

    /** The same, with the Nox's firmware version name ("3.09"; by default 1.10) */
    public SocketStandIn setNoxSetup(String address, String deviceId, String versionName) {
        setNoxSetup(address, deviceId);
        state(noxSetupId, NOX).setVersionName(versionName);
        return this;
    }

    /** How often real-time data is sent while the phone watches it (default a second) */
    public SocketStandIn setRealtimeInterval(long millis) {
        this.realtimeMillis = Math.max(50, millis);
        return this;
    }

    /* ---------------- start and stop ---------------- */

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        running = true;
        try {
            listenAll();
        } catch (IOException e) {
            stop();
            throw e;
        }
        RUNNING.add(this);
        System.out.println("[socket] listening on " + host + ":" + boundPort
                + (boundDevicePort > 0 ? ", Nox2W on " + nox2wHost + ":" + boundDevicePort + ", aroma lamp on "
                + aromaLampHost + ":" + boundDevicePort : "")
                + (boundSetupPort > 0 ? ", set-up on " + boundSetupPort : "") + "; devices from the " + directory);
    }

    private void listenAll() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        ServerSocket server = listen(address, requestedPort);
        boundPort = server.getLocalPort();
        accept(server, "server");
        if (devicePort >= 0) {
            ServerSocket s = listen(InetAddress.getByName(nox2wHost), devicePort);
            boundDevicePort = s.getLocalPort();
            accept(s, "device");
            if (!aromaLampHost.equals(nox2wHost)) {
                try {
                    accept(listen(InetAddress.getByName(aromaLampHost), boundDevicePort), "device");
                } catch (IOException e) {
                    System.err.println("[socket] the aroma lamp answers on " + nox2wHost + " (" + aromaLampHost + ": " + e + ")");
                    aromaLampHost = nox2wHost;
                }
            }
        }
        if (setupPort >= 0) {
            ServerSocket s = listen(address, setupPort);
            boundSetupPort = s.getLocalPort();
            accept(s, "setup");
        }
        if (noxSetupHost != null) {
            accept(listen(InetAddress.getByName(noxSetupHost), 65533), "noxsetup");
        }
        timer = Executors.newScheduledThreadPool(2, daemon("socket-standin-timer"));
        timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                realtimeTick();
            }
        }, realtimeMillis, realtimeMillis, TimeUnit.MILLISECONDS);
        timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                clockTick();
            }
        }, 5, 15, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        RUNNING.remove(this);
        for (ServerSocket s : listeners) {
            try {
                s.close();
            } catch (IOException e) {
                // closing
            }
        }
        listeners.clear();
        for (Object c : connections) {
            if (c instanceof FrameConnection) {
                ((FrameConnection) c).close();
            } else if (c instanceof Nox2Connection) {
                ((Nox2Connection) c).close();
            } else if (c instanceof NoxSetupConnection) {
                ((NoxSetupConnection) c).close();
            }
        }
        connections.clear();
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        boundPort = boundDevicePort = boundSetupPort = 0;
    }

    /** The server port listened on */
    public int getPort() {
        return boundPort != 0 ? boundPort : requestedPort;
    }

    /** The port the Nox2W and aroma lamp answer on */
    public int getDevicePort() {
        return boundDevicePort != 0 ? boundDevicePort : devicePort;
    }

    /** The port of the device in set-up mode */
    public int getSetupPort() {
        return boundSetupPort != 0 ? boundSetupPort : setupPort;
    }

    public String getHost() {
        return host;
    }

    /** The address a lamp of this type (12 Nox2W, 23 Wi-Fi aroma lamp) answers on, for the app's cached address */
    public String getLampHost(int deviceType) {
        return deviceType == NOXSA_W ? aromaLampHost : nox2wHost;
    }

    private ServerSocket listen(InetAddress address, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        listeners.add(s);
        return s;
    }

    private void accept(final ServerSocket server, final String kind) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && !server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        s.setTcpNoDelay(true);
                        Object c = "noxsetup".equals(kind) ? new NoxSetupConnection(SocketStandIn.this, s,
                                state(noxSetupId, NOX))
                                : "device".equals(kind) ? new Nox2Connection(SocketStandIn.this, s)
                                : new FrameConnection(SocketStandIn.this, s, "setup".equals(kind));
                        connections.add(c);
                        Thread reader = new Thread((Runnable) c, "socket-standin-" + kind);
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        if (running) {
                            System.err.println("[socket] accept: " + e);
                        }
                    }
                }
            }
        }, "socket-standin-accept-" + kind);
        t.setDaemon(true);
        t.start();
    }

    void closed(Object connection) {
        connections.remove(connection);
    }

    /** Runs something a device does a little later (progress reports) */
    void later(Runnable r, long millis) {
        ScheduledExecutorService t = timer;
        if (t != null && !t.isShutdown()) {
            t.schedule(r, millis, TimeUnit.MILLISECONDS);
        }
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    /* ---------------- devices ---------------- */

    Directory directory() {
        return directory;
    }

    /** The state of a device, made when first asked for */
    DeviceState state(String deviceId, int deviceType) {
        DeviceState s = devices.get(deviceId);
        if (s == null) {
            s = new DeviceState(deviceId, deviceType);
            DeviceState old = devices.putIfAbsent(deviceId, s);
            if (old != null) {
                s = old;
            }
        }
        if (deviceType > 0) {
            s.deviceType = deviceType;
        }
        return s;
    }

    /** A device bound to this user, or given a Wi-Fi in set-up mode and not bound yet; null if neither */
    DeviceState known(int userId, String deviceId) {
        if (deviceId == null || deviceId.length() == 0) {
            return null;
        }
        for (Directory.Bound b : directory.devicesOf(userId)) {
            if (b.deviceId.equals(deviceId)) {
                DeviceState s = state(deviceId, b.deviceType);
                synchronized (s) {
                    if (!s.bindingRead) {
                        s.bindingRead = true;
                        s.setVersionName(b.version);
                        s.leftRight = b.leftRight;
                    }
                }
                return s;
            }
        }
        Integer type = provisioned.get(deviceId);
        return type == null ? null : state(deviceId, type);
    }

    /** A device of this user by its channel (the hash of its id the phone puts in the frame); null if none */
    DeviceState byChannel(int userId, int channel) {
        if (channel == 0) {
            return null;
        }
        for (Directory.Bound b : directory.devicesOf(userId)) {
            if (b.deviceId.hashCode() == channel) {
                return known(userId, b.deviceId);
            }
        }
        for (Map.Entry<String, Integer> e : provisioned.entrySet()) {
            if (e.getKey().hashCode() == channel) {
                return state(e.getKey(), e.getValue());
            }
        }
        return null;
    }

    /** The user's bound device of one of the types, first bound first; null if none */
    Directory.Bound boundOfType(int userId, int... types) {
        for (Directory.Bound b : directory.devicesOf(userId)) {
            for (int t : types) {
                if (b.deviceType == t) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * The device in set-up mode: the one set by setSetupDevice, else a made-up device of the type the phone's frames
     * say it sets up (a Z6 or a smart socket)
     */
    DeviceState setupDevice(int typeOfPhone) {
        if (setupDeviceId != null) {
            return state(setupDeviceId, setupDeviceType);
        }
        return state((typeOfPhone == SMART_SOCKET ? "SS" : "Z6") + "STD" + setupSerial, typeOfPhone);
    }

    /** A device given a Wi-Fi in set-up mode is on the network under its id */
    void provisioned(DeviceState s) {
        provisioned.put(s.deviceId, s.deviceType);
    }

    /**
     * A Wi-Fi device set up by other means (a mattress over Bluetooth) joined the network named and dials the server
     * address it was given: it is online on the stand-in of this process listening there, under its id, until it is
     * bound. False if none listens on that host and port.
     */
    public static boolean deviceJoined(String serverHost, int serverPort, String deviceId, int deviceType, String ssid) {
        for (SocketStandIn s : RUNNING) {
            if (s.running && s.getPort() == serverPort && s.host.equals(serverHost)) {
                DeviceState d = s.state(deviceId, deviceType);
                d.ssid = ssid;
                d.wifiStatus = 2;
                d.online = true;
                s.provisioned(d);
                s.cameOnline(d);
                return true;
            }
        }
        return false;
    }

    /**
     * A Nox2W or Wi-Fi aroma lamp set up over Bluetooth joined the network named: it is online on the lamp address of
     * the stand-in of this process that has a device port, under its id, until it is bound. Returns that address
     * ("ip:port", as the lamp reports it); null if no stand-in has a device port.
     */
    public static String lampJoined(String deviceId, int deviceType, String ssid) {
        for (SocketStandIn s : RUNNING) {
            if (s.running && s.boundDevicePort > 0) {
                DeviceState d = s.state(deviceId, deviceType);
                d.ssid = ssid;
                d.wifiStatus = 2;
                d.online = true;
                s.provisioned(d);
                return s.getLampHost(deviceType) + ":" + s.boundDevicePort;
            }
        }
        return null;
    }

    /** A lamp of the type set up and not bound yet; null if none */
    DeviceState setUpLamp(int deviceType) {
        List<String> bound = new ArrayList<>();
        for (Directory.Bound b : directory.all()) {
            bound.add(b.deviceId);
        }
        for (Map.Entry<String, Integer> e : provisioned.entrySet()) {
            if (e.getValue() == deviceType && !bound.contains(e.getKey())) {
                return state(e.getKey(), deviceType);
            }
        }
        return null;
    }

    /** A device came online: the phones that addressed it are told */
    void cameOnline(DeviceState d) {
        for (Object c : connections) {
            if (c instanceof FrameConnection) {
                ((FrameConnection) c).onlineChanged(d);
            }
        }
    }

    private static final String[] ALARM_FIELDS = {"isOpen", "hour", "minute", "weekday", "smartFlag", "smartOffset",
            "cycle", "lazy", "volum", "lightIntensity", "oscillatorFlag", "musicFrom"};

    /**
     * The server keeps the alarms a phone sets on a Nox for its user, where the web API lists them with the user's
     * other alarms (scene/alarm/add, update and delete in the user's session); a new alarm (seqid 0) is kept on the
     * Nox under the id the web API gives it
     */
    void keepAlarms(int userId, DeviceState d, byte cmd, List<Long> seqids) {
        for (long seqid : seqids) {
            if (cmd == 4) {
                webApiPost(userId, "/pro/config/scene/alarm/delete", "seqid=" + seqid);
                continue;
            }
            int[] a = d.alarms.get(seqid);
            if (a == null || cmd < 2) {
                continue;
            }
            StringBuilder p = new StringBuilder("deviceId=" + d.deviceId + "&deviceType=" + d.deviceType);
            for (int i = 0; i < ALARM_FIELDS.length && i < a.length; i++) {
                p.append('&').append(ALARM_FIELDS[i]).append('=').append(a[i]);
            }
            if (seqid != 0) {
                webApiPost(userId, "/pro/config/scene/alarm/update", p + "&seqid=" + seqid);
                continue;
            }
            JsonObject added = webApiPost(userId, "/pro/config/scene/alarm/add", p.toString());
            if (added != null && added.has("seqid")) {
                d.alarms.remove(0L);
                d.alarms.put(added.get("seqid").getAsLong(), a);
            }
        }
    }

    /** A form post to the web API in the session the user last signed in with here; its data, null if refused */
    private JsonObject webApiPost(int userId, String path, String form) {
        String sid = sessions.get(userId);
        if (sid == null) {
            return null;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(webApiUrl() + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setRequestProperty("Cookie", "JSESSIONID=" + sid);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject answer = new JsonParser().parse(in).getAsJsonObject();
                JsonElement data = answer.get("data");
                return answer.get("status").getAsInt() == 0 && data != null && data.isJsonObject()
                        ? data.getAsJsonObject() : answer.get("status").getAsInt() == 0 ? new JsonObject() : null;
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[socket] " + path + " failed: " + e);
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    void signedIn(int userId, String sid) {
        if (sid != null && sid.length() > 0) {
            sessions.put(userId, sid);
        }
    }

    /* ---------------- stored records ---------------- */

    /** Keeps a record on the device and sends it to the web API in the session of the user, if one is known */
    boolean store(int userId, DeviceState device, JsonObject record) {
        JsonArray list = new JsonArray();
        list.add(record);
        return NightRecord.upload(webApiUrl(), sessions.get(userId), list);
    }

    /** Sends the records a device keeps from startTime to endTime (seconds) to the web API again */
    boolean uploadRecords(int userId, DeviceState device, int startTime, int endTime) {
        JsonArray list = new JsonArray();
        synchronized (device) {
            for (JsonObject r : device.records) {
                int t = r.getAsJsonObject("summary").get("startTime").getAsInt();
                if (t >= startTime && t <= endTime) {
                    list.add(r);
                }
            }
        }
        return list.size() == 0 || NightRecord.upload(webApiUrl(), sessions.get(userId), list);
    }

    /**
     * The firmware the web API offers for a device type, as the server sends it to a device it upgrades: the file of
     * the newest version (device/version/newest) if that version is the one asked for (hundredths); null if none
     */
    byte[] firmware(int deviceType, int version) {
        try {
            JsonObject v = com.google.gson.JsonParser.parseString(new String(fetch(webApiUrl()
                    + "/pro/device/version/newest?deviceType=" + deviceType), "UTF-8")).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonObject("deviceVersion");
            if (v == null || Math.round(Float.parseFloat(v.get("devVer").getAsString()) * 100) != version) {
                return null;
            }
            String url = v.get("url").getAsString();
            return fetch(url.startsWith("/") ? webApiUrl() + url : url);
        } catch (IOException | RuntimeException e) {
            System.err.println("[socket] no firmware " + deviceType + " " + version + ": " + e);
            return null;
        }
    }

    private static byte[] fetch(String url) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try (java.io.InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    private String webApiUrl() {
        if (webApiUrl != null) {
            return webApiUrl;
        }
        if (webApi != null) {
            return "http://127.0.0.1:" + webApi.getPort();
        }
        return WebUrlConfig.SERVER_HOST_CHINA;
    }

    /**
     * Makes up a stored record of minutes from startTime (seconds) on a bound device, as the device keeps them after a
     * night, and sends it to the web API in the session its user last signed in with here. Returns whether the web
     * API took it (false also when the device is not bound or no session of its user is known).
     */
    public boolean recordNight(String deviceId, int startTime, int minutes) {
        for (Directory.Bound b : directory.all()) {
            if (b.deviceId.equals(deviceId)) {
                DeviceState s = known(b.userId, deviceId);
                JsonObject rec = NightRecord.make(b.userId, deviceId, s.deviceType, startTime, minutes);
                synchronized (s) {
                    s.records.add(rec);
                }
                return store(b.userId, s, rec);
            }
        }
        return false;
    }

    /** Powers a device on or off: off, it is offline and its requests fail */
    public void setOnline(String deviceId, boolean online) {
        DeviceState s = devices.get(deviceId);
        if (s == null) {
            s = state(deviceId, 0);
        }
        s.online = online;
    }

    /** What a device keeps (light, music, aroma, alarms, auto-start, collection, switch, Wi-Fi ...), null if unknown */
    public Map<String, Object> describe(String deviceId) {
        DeviceState s = devices.get(deviceId);
        return s == null ? null : s.describe();
    }

    /* ---------------- what devices do by themselves ---------------- */

    private void realtimeTick() {
        for (Object c : connections) {
            try {
                if (c instanceof FrameConnection) {
                    ((FrameConnection) c).tick();
                } else if (c instanceof Nox2Connection) {
                    ((Nox2Connection) c).tick();
                }
            } catch (RuntimeException e) {
                System.err.println("[socket] " + e);
            }
        }
    }

    /** Smart socket timers, auto-start of monitors, alarms and the end of a clock sleep, at their minute */
    private void clockTick() {
        Calendar now = Calendar.getInstance();
        int seconds = (int) (now.getTimeInMillis() / 1000);
        for (DeviceState d : devices.values()) {
            synchronized (d) {
                Iterator<Map.Entry<Integer, int[]>> it = d.timers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, int[]> e = it.next();
                    int[] t = e.getValue();
                    if (t[0] == 1 && d.due("timer" + e.getKey(), t[2], t[3], t[4], now)) {
                        d.switchOn = t[1] == 2 ? !d.switchOn : t[1] == 1;
                        if (t[4] == 0) {
                            t[0] = 0;
                        }
                        for (Object c : connections) {
                            if (c instanceof FrameConnection) {
                                ((FrameConnection) c).switchChanged(d);
                            }
                        }
                    }
                }
                int[] a = d.autoStart;
                if (a != null && a[0] == 1 && !d.collecting && d.due("autostart", a[1], a[2], a[3], now)) {
                    d.startCollect(seconds);
                    for (Object c : connections) {
                        if (c instanceof FrameConnection) {
                            ((FrameConnection) c).collectChanged(d);
                        }
                    }
                }
                for (Map.Entry<Long, int[]> e : d.alarms.entrySet()) {
                    int[] al = e.getValue();
                    if (al[0] == 1 && d.due("alarm" + e.getKey(), al[1], al[2], al[3], now)) {
                        d.alarmRingingUntil = System.currentTimeMillis() + 60000;
                    }
                }
            }
        }
    }

    /* ---------------- settings and main ---------------- */

    static int defaultPort() {
        return intSetting(PORT_PROPERTY, WebUrlConfig.SOCKET_PORT);
    }

    private static String stringSetting(String name, String def) {
        String v = System.getProperty(name);
        return v != null && v.trim().length() > 0 ? v.trim() : def;
    }

    private static int intSetting(String name, int def) {
        String v = System.getProperty(name);
        return v != null && v.trim().matches("-?\\d+") ? Integer.parseInt(v.trim()) : def;
    }

    public static void main(String[] args) throws Exception {
        int port = defaultPort();
        Integer devicePort = null;
        Integer setupPort = null;
        String state = System.getProperty(WEBAPI_STATE_PROPERTY);
        String url = null;
        String nox2w = null;
        String aromaLamp = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (("--port".equals(a) || "-p".equals(a)) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--device-port".equals(a) && i + 1 < args.length) {
                devicePort = Integer.parseInt(args[++i]);
            } else if ("--setup-port".equals(a) && i + 1 < args.length) {
                setupPort = Integer.parseInt(args[++i]);
            } else if ("--webapi-state".equals(a) && i + 1 < args.length) {
                state = args[++i];
            } else if ("--webapi-url".equals(a) && i + 1 < args.length) {
                url = args[++i];
            } else if ("--nox2w-host".equals(a) && i + 1 < args.length) {
                nox2w = args[++i];
            } else if ("--aroma-lamp-host".equals(a) && i + 1 < args.length) {
                aromaLamp = args[++i];
            } else {
                System.err.println("usage: SocketStandIn --webapi-state DIR [--port N] [--device-port N] [--setup-port N]"
                        + " [--nox2w-host IP] [--aroma-lamp-host IP] [--webapi-url URL]");
                System.exit(2);
            }
        }
        if (state == null || state.trim().length() == 0) {
            System.err.println("[socket] the web API stand-in's state folder is needed (--webapi-state DIR,"
                    + " the folder it was started with: --state DIR)");
            System.exit(2);
        }
        final SocketStandIn s = new SocketStandIn(port, new File(state.trim()));
        if (devicePort != null) {
            s.setDevicePort(devicePort);
        }
        if (setupPort != null) {
            s.setSetupPort(setupPort);
        }
        if (url != null) {
            s.setWebApiUrl(url);
        }
        if (nox2w != null || aromaLamp != null) {
            s.setLampHosts(nox2w != null ? nox2w : s.nox2wHost, aromaLamp != null ? aromaLamp : s.aromaLampHost);
        }
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                s.stop();
            }
        });
        Thread.currentThread().join();
    }
}
