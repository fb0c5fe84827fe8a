/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): one phone
 * connection speaking SocketFrame frames (NoxManager, WifiMattressManager, Z6Manager, SmartSocketManager), on the
 * server port or, in set-up mode, on the port of a device's own access point. Each request (type 2) gets a response
 * (type 3) and each notice (type 1, 0x0100) an acknowledgement (type 0) with the same serial and message type, whose
 * content starts with the status (0 success, 0x0100 FAIL) followed by what the manager's parseRespone reads.
 */
package standin.socket;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import standin.socket.SocketFrames.Frame;

import static standin.socket.SocketFrames.FAIL;
import static standin.socket.SocketFrames.MSG_NOTICE;
import static standin.socket.SocketFrames.SUCCESS;
import static standin.socket.SocketFrames.TYPE_ACK;
import static standin.socket.SocketFrames.TYPE_POST;
import static standin.socket.SocketFrames.TYPE_REQUEST;
import static standin.socket.SocketFrames.TYPE_RESPONSE;
import static standin.socket.SocketFrames.concat;
import static standin.socket.SocketFrames.fixed;
import static standin.socket.SocketFrames.id14;
import static standin.socket.SocketFrames.intBytes;
import static standin.socket.SocketFrames.shortBytes;
import static standin.socket.SocketFrames.string;

final class FrameConnection implements Runnable {

    /* message types (SocketFrame and the managers) */
    private static final short LOGIN_BY_USER = 0x0200;
    private static final short DEVICE_ID_VERSION = 0x0202;
    private static final short LOGIN = 0x0205;
    private static final short DEVICE_INFO = 0x0206;
    private static final short SAVE_HELPER_CONFIG = 0x0302;
    private static final short SET_TIMERS = 0x0311;
    private static final short TIMER_QUERY = 0x0312;
    private static final short SET_AUTOSTART = 0x0322;
    private static final short CLOCK_SLEEP = 0x0326;
    private static final short LIGHT_NIGHT = 0x032D;
    private static final short MUSIC_LIST = 0x032F;
    private static final short SCENE_CONFIG = 0x0331;
    private static final short ALARM = 0x0333;
    private static final short WIFI_CONFIG = 0x03A0;
    private static final short WIFI_SSID = 0x03A1;
    private static final short SERVER_ADDRESS = 0x03A2;
    private static final short MAC = 0x03A7;
    private static final short ONLINE = 0x0401;
    private static final short COLLECT_STATE = 0x0402;
    private static final short SOCKET_ADDRESS = 0x0404;
    private static final short POWER = 0x0405;
    private static final short ENVIRONMENT = 0x0407;
    private static final short SWITCH_STATUS = 0x0408;
    private static final short WORK_MODE = 0x0414;
    private static final short WIFI_STATE = 0x04A0;
    private static final short REALDATA = 0x0500;
    private static final short RAWDATA = 0x0506;
    private static final short REALDATA_Z = 0x0600;

    /* notice types (first two bytes of a 0x0100 notice) */
    private static final short N_VIEW_REALDATA = 0x0007;
    private static final short N_STOP_VIEW_REALDATA = 0x0008;
    private static final short N_START_COLLECT = 0x0009;
    private static final short N_STOP_COLLECT = 0x000A;
    private static final short N_VIEW_RAW = 0x000F;
    private static final short N_STOP_VIEW_RAW = 0x0010;
    private static final short N_FIRMWARE = 0x0020;
    private static final short N_UPGRADE_STATE = 0x0021;
    private static final short N_HAD_SLEEPDATA = 0x0022;
    private static final short N_VOLUME = 0x0031;
    private static final short N_PLAY_MUSIC = 0x0032;
    private static final short N_STOP_MUSIC = 0x0033;
    private static final short N_HELPER_ACTION = 0x0037;
    private static final short N_PREVIEW_START = 0x0038;
    private static final short N_PREVIEW_STOP = 0x0039;
    private static final short N_SET_COLOR = 0x003A;
    private static final short N_DEVICE_NETWORK = 0x0042;
    private static final short N_DOWNLOAD_MUSIC = 0x0044;
    private static final short N_DOWNLOAD_STATE = 0x0045;
    private static final short N_UPLOAD_STATE = 0x0050;
    private static final short N_ALARM_CONTROL = 0x0053;
    private static final short N_LIGHT_CONTROL = 0x0052;
    private static final short N_MUSIC_CONTROL = 0x0054;
    private static final short N_SWITCH_ON = 0x1005;
    private static final short N_SWITCH_OFF = 0x1006;
    private static final short N_TIMER = 0x1007;

    private final SocketStandIn server;
    private final Socket socket;
    /** on the set-up port: the phone talks to one device in set-up mode, without sign-in */
    private final boolean setup;
    private final SocketFrames.Splitter splitter = new SocketFrames.Splitter();
    private final SocketFrames.Assembler assembler = new SocketFrames.Assembler();
    private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private volatile boolean open = true;
    private volatile Integer userId;
    private short serial;
    /** the device this phone last addressed: requests that name none are for it */
    private volatile String lastDevice;
    /** devices this phone has addressed: their reports go to it */
    private final Set<String> addressed = ConcurrentHashMap.newKeySet();
    /** monitors whose real-time data this phone watches, with their left/right number */
    private final Map<String, Integer> watching = new ConcurrentHashMap<>();
    private final Map<String, Integer> watchingRaw = new ConcurrentHashMap<>();

    FrameConnection(SocketStandIn server, Socket socket, boolean setup) {
        this.server = server;
        this.socket = socket;
        this.setup = setup;
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                write();
            }
        }, "socket-standin-writer");
        writer.setDaemon(true);
        writer.start();
    }

    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while (open && (n = in.read(buf)) >= 0) {
                for (byte[] raw : splitter.feed(buf, n)) {
                    receive(raw);
                }
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            close();
        }
    }

    void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            // closing
        }
        outbox.offer(new byte[0]);
        server.closed(this);
    }

    /** Frames go out one write each, a little apart: the phone finds a frame's end only within one read */
    private void write() {
        try {
            OutputStream out = socket.getOutputStream();
            while (open) {
                byte[] b = outbox.take();
                if (b.length == 0) {
                    break;
                }
                out.write(b);
                out.flush();
                Thread.sleep(15);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    private void send(List<byte[]> frames) {
        if (open) {
            outbox.addAll(frames);
        }
    }

    /* ---------------- frames in ---------------- */

    private void receive(byte[] raw) {
        if (!SocketFrames.crcOk(raw)) {
            unreadable(raw);
            return;
        }
        Frame f = SocketFrames.decode(raw);
        if (f == null) {
            unreadable(raw);
            return;
        }
        Frame whole = assembler.add(f);
        if (whole == null) {
            return;
        }
        try {
            handle(whole);
        } catch (RuntimeException e) {
            fail(whole, "cannot answer: " + e);
        }
    }

    /** A frame whose check fails: FAIL with the serial and message type its head shows, if it has a head */
    private void unreadable(byte[] raw) {
        if (raw.length < 15) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(raw);
        Frame f = new Frame();
        f.type = in.get(6);
        f.serial = in.getShort(11);
        short s = in.getShort(13);
        f.msgType = s == SocketFrames.SPECIAL && raw.length >= 19 ? in.getShort(17) : s;
        if (f.type == TYPE_REQUEST || f.type == TYPE_POST) {
            fail(f, "check sum does not match");
        }
    }

    private void handle(Frame f) {
        if (f.type == TYPE_ACK || f.type == TYPE_RESPONSE) {
            return;
        }
        if (f.type == TYPE_POST && f.msgType == 0) {
            // heartbeat
            send(SocketFrames.encode(TYPE_ACK, (short) 0, f.serial, 0, false, (short) 0, shortBytes(0)));
            return;
        }
        if (f.type == TYPE_REQUEST) {
            request(f);
        } else if (f.type == TYPE_POST && f.msgType == MSG_NOTICE && f.content.length >= 2) {
            notice(f);
        } else {
            fail(f, "not a request or notice");
        }
    }

    /* ---------------- answers and reports out ---------------- */

    /** FAIL, with the reason on the console for whoever runs the stand-in */
    private void fail(Frame f, String why) {
        System.err.println("[socket] FAIL " + f + ": " + why);
        reply(f, FAIL);
    }

    private void reply(Frame f, short status, byte[]... body) {
        replyOnChannel(f, f.gallery, status, body);
    }

    private void replyOnChannel(Frame f, int channel, short status, byte[]... body) {
        byte type = f.type == TYPE_POST ? TYPE_ACK : TYPE_RESPONSE;
        byte[] content = concat(shortBytes(status), concat(body));
        send(SocketFrames.encode(type, f.msgType, f.serial, channel, f.special, f.deviceType, content));
    }

    private synchronized short nextSerial() {
        serial++;
        if (serial < 0) {
            serial = 1;
        }
        return serial;
    }

    /** A report of the server or a device (type 1) */
    private void report(short msgType, String deviceId, byte[] content) {
        send(SocketFrames.encode(TYPE_POST, msgType, nextSerial(), deviceId.hashCode(), false, (short) 0, content));
    }

    /** A notice (0x0100): notice type(2) then the body */
    private void noticeOut(short noticeType, String deviceId, byte[] body) {
        report(MSG_NOTICE, deviceId, concat(shortBytes(noticeType), body));
    }

    /* ---------------- requests ---------------- */

    private void request(Frame f) {
        byte[] c = f.content;
        switch (f.msgType) {
            case SOCKET_ADDRESS:
                byte[] ip = socket.getLocalAddress().getAddress();
                reply(f, SUCCESS, ip.length == 4 ? ip : new byte[]{127, 0, 0, 1}, shortBytes(server.getPort()));
                return;
            case LOGIN:
                String sid = string(c, 1, c.length);
                signIn(f, sid.length() == 0 ? null : server.directory().userForSession(sid), sid);
                return;
            case LOGIN_BY_USER:
                if (c.length < 5) {
                    fail(f, "sign-in too short");
                    return;
                }
                int uid = ByteBuffer.wrap(c, 1, 4).getInt();
                String password = string(c, 5, c.length);
                signIn(f, server.directory().passwordMatches(uid, password) ? uid : null, null);
                return;
            case ONLINE:
                online(f);
                return;
            default:
                break;
        }
        DeviceState d = target(f, 0);
        if (d == null || !d.online || setup && !setupRequest(f.msgType)) {
            fail(f, userId == null && !setup ? "not signed in" : d == null ? "no such device bound" : !d.online
                    ? d.deviceId + " is offline" : "not asked of a device in set-up mode");
            return;
        }
        if (!setup) {
            addressed.add(d.deviceId);
        }
        synchronized (d) {
            deviceRequest(f, d, c);
        }
    }

    private static boolean setupRequest(short t) {
        return t == SERVER_ADDRESS || t == DEVICE_INFO || t == DEVICE_ID_VERSION || t == MAC || t == WIFI_SSID
                || t == WIFI_CONFIG || t == WIFI_STATE;
    }

    private void signIn(Frame f, Integer uid, String sid) {
        if (uid == null || setup) {
            fail(f, "sign-in refused");
            return;
        }
        userId = uid;
        server.signedIn(uid, sid);
        // the channel the phone keeps (SocketFrame.ChannelID): this user's
        replyOnChannel(f, uid, SUCCESS);
    }

    /** Online query: device id(14) type(2) -> status, device id(14), type(2), online(1); FAIL for an unknown device */
    private void online(Frame f) {
        String id = string(f.content, 0, 14);
        DeviceState d = userId == null ? null : server.known(userId, id);
        if (d == null) {
            fail(f, userId == null ? "not signed in" : id + " is not bound");
            return;
        }
        reply(f, SUCCESS, id14(id), shortBytes(d.deviceType), new byte[]{(byte) (d.online ? 1 : 0)});
    }

    /**
     * The device a frame is for: the one of its channel (the hash of the device id the phone attaches), else (and on a
     * smart socket's channel, when it names a known device) the id at idOffset in the content, else (no channel) the
     * device the phone last addressed; in set-up mode the device in set-up mode. Null when not signed in or not known.
     */
    private DeviceState target(Frame f, int idOffset) {
        if (setup) {
            return server.setupDevice((f.from >> 3 & 0x1F) == 4 ? SocketStandIn.Z6 : SocketStandIn.SMART_SOCKET);
        }
        Integer uid = userId;
        if (uid == null) {
            return null;
        }
        DeviceState d = server.byChannel(uid, f.gallery);
        if ((d == null || d.deviceType == SocketStandIn.SMART_SOCKET) && f.content.length >= idOffset + 14) {
            // a smart socket's messages go through one socket's connection and name the socket they are for
            DeviceState named = server.known(uid, string(f.content, idOffset, 14));
            d = named != null ? named : d;
        }
        if (d == null && f.gallery == 0 && lastDevice != null) {
            // asked without a channel or id (Wi-Fi state, device info, MAC): the device this phone talks to
            d = server.known(uid, lastDevice);
        }
        if (d != null) {
            lastDevice = d.deviceId;
        }
        return d;
    }

    /** A monitor named in the content (one a Nox hosts, or the device itself) */
    private DeviceState monitor(byte[] c, int offset, DeviceState d) {
        if (c.length >= offset + 14 && userId != null) {
            DeviceState m = server.known(userId, string(c, offset, 14));
            if (m != null) {
                return m;
            }
        }
        return d;
    }

    private void deviceRequest(Frame f, DeviceState d, byte[] c) {
        ByteBuffer in = ByteBuffer.wrap(c);
        switch (f.msgType) {
            case COLLECT_STATE: {
                DeviceState m = monitor(c, 0, d);
                if (d.deviceType == SocketStandIn.NOX) {
                    // Nox: device id(14) type(2) collecting(1)
                    reply(f, SUCCESS, id14(m.deviceId), shortBytes(m.deviceType), new byte[]{(byte) (m.collecting ? 1 : 0)});
                } else {
                    // device id(14) type(2) left/right(1) collecting(1) start(4)
                    byte lr = c.length > 16 ? c[16] : (byte) m.leftRight;
                    reply(f, SUCCESS, id14(m.deviceId), shortBytes(m.deviceType),
                            new byte[]{lr, (byte) (m.collecting ? 1 : 0)}, intBytes(m.collecting ? m.collectStart : 0));
                }
                return;
            }
            case POWER: {
                DeviceState m = monitor(c, 0, d);
                reply(f, SUCCESS, id14(m.deviceId), shortBytes(m.deviceType), new byte[]{m.battery});
                return;
            }
            case ENVIRONMENT:
                int minute = (int) (System.currentTimeMillis() / 60000);
                reply(f, SUCCESS, new byte[]{(byte) (24 + minute / 37 % 3), (byte) (48 + minute / 11 % 7)});
                return;
            case SWITCH_STATUS:
                reply(f, SUCCESS, d.switchStatus());
                return;
            case WORK_MODE:
                reply(f, SUCCESS, d.workMode(false));
                return;
            case WIFI_STATE:
                reply(f, SUCCESS, new byte[]{d.wifiStatus});
                return;
            case SAVE_HELPER_CONFIG:
            case SET_AUTOSTART:
                if (d.deviceType == SocketStandIn.NOX && c.length == 22) {
                    // monitor id(14) type(2) flag start-hour start-minute weekday end-hour end-minute
                    DeviceState m = monitor(c, 0, d);
                    m.autoStart = new int[]{c[16], c[17], c[18], c[19] & 0xFF, c[20], c[21]};
                } else if (c.length == 21) {
                    // device id(14) type(2) left/right flag start-hour start-minute weekday
                    DeviceState m = monitor(c, 0, d);
                    m.leftRight = c[16];
                    m.autoStart = new int[]{c[17], c[18], c[19], c[20] & 0xFF, -1, -1};
                } else if (c.length >= 24) {
                    d.sceneConfigs.put(in.getLong(16), java.util.Arrays.copyOfRange(c, 16, c.length));
                } else {
                    fail(f, "content too short");
                    return;
                }
                reply(f, SUCCESS);
                return;
            case CLOCK_SLEEP:
                if (c.length < 21) {
                    fail(f, "content too short");
                    return;
                }
                d.clockSleep = new int[]{c[16], c[17], c[18], c[19], c[20]};
                reply(f, SUCCESS);
                return;
            case LIGHT_NIGHT:
                if (c.length < 27) {
                    fail(f, "content too short");
                    return;
                }
                d.nightLight = new int[]{c[16], c[17], c[18], c[19] & 0xFF, c[20] & 0xFF, c[21] & 0xFF, c[22] & 0xFF,
                        c[23], c[24], in.getShort(25)};
                reply(f, SUCCESS);
                return;
            case MUSIC_LIST:
                d.musicList = java.util.Arrays.copyOfRange(c, Math.min(16, c.length), c.length);
                reply(f, SUCCESS);
                return;
            case SCENE_CONFIG:
                if (c.length < 24) {
                    fail(f, "content too short");
                    return;
                }
                long sceneId = in.getLong(16);
                if (c.length == 25 && c[24] == 0) {
                    d.sceneConfigs.remove(sceneId);
                } else {
                    d.sceneConfigs.put(sceneId, java.util.Arrays.copyOfRange(c, 16, c.length));
                }
                reply(f, SUCCESS);
                return;
            case ALARM:
                if (c.length < 18) {
                    fail(f, "content too short");
                    return;
                }
                List<Long> named = Alarms.apply(d, c[16], c[17] & 0xFF, c, 18,
                        d.deviceType == SocketStandIn.NOXSA_W || d.deviceType == 24);
                if (d.deviceType == 2 && userId != null) {
                    server.keepAlarms(userId, d, c[16], named);
                }
                reply(f, SUCCESS);
                return;
            case SET_TIMERS: {
                Map<Integer, int[]> set = timers(d, c);
                if (set == null) {
                    fail(f, "content too short");
                    return;
                }
                Map<Integer, int[]> kept = new LinkedHashMap<>();
                for (Map.Entry<Integer, int[]> e : set.entrySet()) {
                    int seqid = e.getKey();
                    if (seqid == 0) {
                        // a new timer (sequence id 0): the device gives it the next free id
                        seqid = 1;
                        for (int k : d.timers.keySet()) {
                            seqid = Math.max(seqid, k + 1);
                        }
                        for (int k : kept.keySet()) {
                            seqid = Math.max(seqid, k + 1);
                        }
                    }
                    kept.put(seqid, e.getValue());
                }
                d.timers.putAll(kept);
                reply(f, SUCCESS, d.timerList(kept));
                return;
            }
            case TIMER_QUERY:
                reply(f, SUCCESS, d.timerList(d.timers));
                return;
            case DEVICE_ID_VERSION:
                reply(f, SUCCESS, id14(d.deviceId), shortBytes(d.hardwareVersion), shortBytes(d.version));
                return;
            case DEVICE_INFO:
                reply(f, SUCCESS, id14(d.deviceId), id14(d.deviceId), shortBytes(d.deviceType), shortBytes(d.version));
                return;
            case WIFI_CONFIG:
                if (c.length < 34) {
                    fail(f, "content too short");
                    return;
                }
                d.ssid = string(c, 0, 33);
                d.wifiStatus = 2;
                if (setup) {
                    server.provisioned(d);
                }
                reply(f, SUCCESS);
                return;
            case WIFI_SSID:
                reply(f, SUCCESS, fixed(d.ssid, 33));
                return;
            case SERVER_ADDRESS:
                if (c.length < 34) {
                    fail(f, "content too short");
                    return;
                }
                d.serverHost = string(c, 0, 32);
                d.serverPort = in.getShort(32) & 0xFFFF;
                d.httpHost = string(c, 34, c.length);
                reply(f, SUCCESS);
                return;
            case MAC:
                reply(f, SUCCESS, d.mac);
                return;
            default:
                fail(f, "unknown request");
        }
    }

    /** Timers as TimersConfig writes them: device id (its own length) type(2) serial(1) count(1) timers(13 each) */
    private static Map<Integer, int[]> timers(DeviceState d, byte[] c) {
        int idLen = d.deviceId.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        for (int offset : new int[]{idLen, 14}) {
            if (c.length < offset + 4) {
                continue;
            }
            int count = c[offset + 3] & 0xFF;
            if (c.length != offset + 4 + 13 * count) {
                continue;
            }
            ByteBuffer in = ByteBuffer.wrap(c);
            in.position(offset + 4);
            Map<Integer, int[]> set = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                int seqid = in.getInt();
                set.put(seqid, new int[]{in.get(), in.get(), in.get(), in.get(), in.get() & 0xFF, in.getInt()});
            }
            return set;
        }
        return null;
    }

    /* ---------------- notices ---------------- */

    private void notice(Frame f) {
        byte[] c = f.content;
        short type = ByteBuffer.wrap(c).getShort();
        if (type == N_DEVICE_NETWORK) {
            attend(f);
            return;
        }
        DeviceState d = setup ? null : target(f, 2);
        if (d == null || !d.online) {
            fail(f, userId == null ? "not signed in" : d == null ? "no such device bound" : d.deviceId + " is offline");
            return;
        }
        addressed.add(d.deviceId);
        synchronized (d) {
            deviceNotice(f, type, d, c);
        }
    }

    /** The phone says a device is about to come online: device id(14) state(2); the server tells whether it is */
    private void attend(Frame f) {
        final String id = string(f.content, 2, 14);
        final DeviceState d = userId == null ? null : server.known(userId, id);
        if (d == null) {
            fail(f, userId == null ? "not signed in" : id + " is not known");
            return;
        }
        addressed.add(id);
        reply(f, SUCCESS);
        byte[] body = concat(id14(id), shortBytes(d.deviceType), new byte[]{(byte) (d.online ? 1 : 0)});
        if (d.deviceType == SocketStandIn.NOX) {
            noticeOut(N_DEVICE_NETWORK, id, body);
        } else {
            report(ONLINE, id, body);
        }
    }

    private void deviceNotice(Frame f, short type, final DeviceState d, byte[] c) {
        ByteBuffer in = ByteBuffer.wrap(c);
        int now = (int) (System.currentTimeMillis() / 1000);
        switch (type) {
            case N_LIGHT_CONTROL:
                // operation(1) flag(1) brightness(1) mode(1) R G B W
                if (c.length < 26) {
                    break;
                }
                if (c[18] == 0) {
                    d.lightFlag = 0;
                } else if (c[18] == 2) {
                    d.brightness = c[20];
                } else {
                    d.lightFlag = 1;
                    setLight(d, c, 20);
                }
                reply(f, SUCCESS);
                return;
            case N_SET_COLOR:
                // flag(1) brightness(1) mode(1) R G B W
                if (c.length < 25) {
                    break;
                }
                setLight(d, c, 19);
                reply(f, SUCCESS);
                return;
            case N_PREVIEW_START:
            case N_PREVIEW_STOP:
                reply(f, SUCCESS);
                return;
            case N_HELPER_ACTION:
                // operation(1: 0 start, 1 stop, 2 pause, 3 go on) light(1) music(1)
                if (c.length < 21) {
                    break;
                }
                sleepAid(d, c[18], c[19], c[20]);
                reply(f, SUCCESS);
                return;
            case N_PLAY_MUSIC:
            case N_STOP_MUSIC:
            case N_VOLUME:
            case N_MUSIC_CONTROL:
                if (c.length < 19) {
                    break;
                }
                music(d, c, 18);
                reply(f, SUCCESS);
                return;
            case N_DOWNLOAD_MUSIC:
                if (c.length < 20) {
                    break;
                }
                reply(f, SUCCESS);
                download(d, in.getShort(18) & 0xFFFF);
                return;
            case N_ALARM_CONTROL:
                // operation(1: 1 start, 0 stop, 2 preview, 3 stop preview) seqid(8)
                if (c.length < 19) {
                    break;
                }
                byte op = c[18];
                d.alarmStatus = (byte) (op == 1 || op == 2 ? 1 : 0);
                d.alarmRingingUntil = op == 1 ? System.currentTimeMillis() + 60000 : op == 2 ? System.currentTimeMillis() + 10000 : 0;
                reply(f, SUCCESS);
                return;
            case N_HAD_SLEEPDATA:
                // start(4) end(4): the device sends its records of that time to the server
                if (c.length < 26) {
                    break;
                }
                reply(f, SUCCESS);
                uploadHistory(d, in.getInt(18), in.getInt(22));
                return;
            case N_START_COLLECT: {
                DeviceState m = monitor(c, 2, d);
                if (c.length > 18) {
                    m.leftRight = c[18];
                }
                m.startCollect(now);
                reply(f, SUCCESS);
                collectReport(m);
                return;
            }
            case N_STOP_COLLECT: {
                final DeviceState m = monitor(c, 2, d);
                final JsonObject rec = m.stopCollect(userId, now);
                reply(f, SUCCESS);
                collectReport(m);
                if (rec != null) {
                    final int uid = userId;
                    server.later(new Runnable() {
                        @Override
                        public void run() {
                            server.store(uid, m, rec);
                        }
                    }, 10);
                }
                return;
            }
            case N_VIEW_REALDATA:
                watching.put(monitor(c, 2, d).deviceId, c.length > 18 ? (int) c[18] : 0);
                reply(f, SUCCESS);
                return;
            case N_STOP_VIEW_REALDATA:
                watching.remove(monitor(c, 2, d).deviceId);
                reply(f, SUCCESS);
                return;
            case N_VIEW_RAW:
                watchingRaw.put(monitor(c, 2, d).deviceId, c.length > 18 ? (int) c[18] : 0);
                reply(f, SUCCESS);
                return;
            case N_STOP_VIEW_RAW:
                watchingRaw.remove(monitor(c, 2, d).deviceId);
                reply(f, SUCCESS);
                return;
            case N_FIRMWARE:
                // device id (its own length) type(2) offset(1) version(2, hundredths): the server sends the firmware
                int at = 2 + d.deviceId.length() + 3;
                reply(f, SUCCESS);
                upgrade(d, c.length >= at + 2 ? ByteBuffer.wrap(c, at, 2).getShort() : d.version);
                return;
            case N_SWITCH_ON:
            case N_SWITCH_OFF:
                d.switchOn = type == N_SWITCH_ON;
                reply(f, SUCCESS);
                for (Object o : server.connections) {
                    if (o instanceof FrameConnection) {
                        ((FrameConnection) o).switchChanged(d);
                    }
                }
                return;
            case N_TIMER: {
                // device id (its own length) type(2) serial(1) seqid(4) what(1: -27 delete, -25 on, -26 off)
                int pos = 2 + d.deviceId.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + 3;
                if (c.length < pos + 5) {
                    break;
                }
                int seqid = in.getInt(pos);
                byte what = c[pos + 4];
                int[] t = d.timers.get(seqid);
                if (what == -27) {
                    d.timers.remove(seqid);
                } else if (t != null) {
                    t[0] = what == -25 ? 1 : 0;
                } else {
                    break;
                }
                reply(f, SUCCESS);
                return;
            }
            default:
                break;
        }
        fail(f, "unknown notice 0x" + Integer.toHexString(type & 0xFFFF) + " or content too short");
    }

    private static void setLight(DeviceState d, byte[] c, int brightnessAt) {
        d.brightness = c[brightnessAt];
        d.lightMode = c[brightnessAt + 1];
        d.r = c[brightnessAt + 2];
        d.g = c[brightnessAt + 3];
        d.b = c[brightnessAt + 4];
        d.w = c[brightnessAt + 5];
    }

    /** Sleep aid: 0 start, 1 stop, 2 pause, 3 go on; light and music follow when asked to */
    static void sleepAid(DeviceState d, byte op, byte light, byte music) {
        if (op == 0 || op == 3) {
            d.sleepAidStatus = 1;
            d.sleepAidLeave = 0;
            if (light == 1) {
                d.lightFlag = 1;
            }
            if (music == 1 && d.musicState != 1) {
                d.musicState = 1;
                d.musicStarted = System.currentTimeMillis();
            }
        } else if (op == 2) {
            d.sleepAidLeave = 1;
            if (d.musicState == 1) {
                d.musicState = 2;
            }
        } else {
            d.sleepAidStatus = 0;
            d.sleepAidLeave = 0;
            d.lightFlag = 0;
            d.musicState = 0;
        }
    }

    /**
     * Music: operation(1: 0 stop, 1 play, 2 pause, 3 volume, 4 play mode, 5 next, 6 previous) use(1) source(1)
     * volume(1) loop(1) source config (an album id(4) for an album, a music id(2) otherwise)
     */
    static void music(DeviceState d, byte[] c, int at) {
        byte op = c[at];
        boolean full = c.length >= at + 5;
        switch (op) {
            case 0:
                d.musicState = 0;
                break;
            case 1:
                d.musicState = 1;
                d.musicStarted = System.currentTimeMillis();
                if (full) {
                    d.musicType = c[at + 1];
                    d.musicFrom = c[at + 2];
                    d.volume = c[at + 3];
                    d.circle = c[at + 4];
                    ByteBuffer in = ByteBuffer.wrap(c);
                    if (d.musicFrom == 0 && c.length >= at + 7) {
                        d.musicId = in.getShort(at + 5) & 0xFFFF;
                    } else if (c.length >= at + 9) {
                        d.musicId = in.getInt(at + 5);
                    }
                }
                break;
            case 2:
                d.musicState = 2;
                break;
            case 3:
                if (full) {
                    d.volume = c[at + 3];
                }
                break;
            case 4:
                if (full) {
                    d.circle = c[at + 4];
                }
                break;
            default:
                d.musicState = 1;
                d.musicStarted = System.currentTimeMillis();
                break;
        }
    }

    /* ---------------- what devices report by themselves ---------------- */

    /** Real-time and raw data of the monitors this phone watches */
    void tick() {
        Integer uid = userId;
        if (!open || uid == null) {
            return;
        }
        for (Map.Entry<String, Integer> e : watching.entrySet()) {
            DeviceState m = server.known(uid, e.getKey());
            if (m == null || !m.online) {
                continue;
            }
            int[] p = m.point();
            // device id(14) type(2) left/right(1) count(1), records: breath heart status asleep awake
            byte[] content = concat(id14(m.deviceId), shortBytes(m.deviceType), new byte[]{e.getValue().byteValue(), 1,
                    (byte) p[1], (byte) p[0], (byte) p[2], (byte) p[4], 0});
            report(m.deviceType == 26 || m.deviceType == SocketStandIn.Z6 ? REALDATA_Z : REALDATA, m.deviceId, content);
        }
        for (Map.Entry<String, Integer> e : watchingRaw.entrySet()) {
            DeviceState m = server.known(uid, e.getKey());
            if (m == null || !m.online) {
                continue;
            }
            report(RAWDATA, m.deviceId, concat(id14(m.deviceId), shortBytes(m.deviceType),
                    new byte[]{e.getValue().byteValue()}, m.rawSamples()));
        }
    }

    /** A device came on or off the network: told as to an attend if the phone addressed it */
    void onlineChanged(DeviceState d) {
        if (open && userId != null && addressed.contains(d.deviceId)) {
            byte[] body = concat(id14(d.deviceId), shortBytes(d.deviceType), new byte[]{(byte) (d.online ? 1 : 0)});
            if (d.deviceType == SocketStandIn.NOX) {
                noticeOut(N_DEVICE_NETWORK, d.deviceId, body);
            } else {
                report(ONLINE, d.deviceId, body);
            }
        }
    }

    /** A smart socket switched: its status to the phone if it addressed it */
    void switchChanged(DeviceState d) {
        if (open && userId != null && addressed.contains(d.deviceId)) {
            report(SWITCH_STATUS, d.deviceId, d.switchStatus());
        }
    }

    /** A monitor started or stopped collecting: its state to the phone if it addressed the monitor itself */
    void collectChanged(DeviceState m) {
        if (open && userId != null && addressed.contains(m.deviceId)) {
            // device id(14) type(2) left/right(1) collecting(1) start(4)
            report(COLLECT_STATE, m.deviceId, concat(id14(m.deviceId), shortBytes(m.deviceType),
                    new byte[]{(byte) m.leftRight, (byte) (m.collecting ? 1 : 0)}, intBytes(m.collecting ? m.collectStart : 0)));
        }
    }

    private void collectReport(DeviceState m) {
        for (Object o : server.connections) {
            if (o instanceof FrameConnection) {
                ((FrameConnection) o).collectChanged(m);
            }
        }
    }

    /** Music download on a Nox: state(1: 0 downloading, 1 done) progress(1), a report each half second */
    private void download(final DeviceState d, final int musicId) {
        for (int step = 0; step <= 4; step++) {
            final int progress = step * 25;
            server.later(new Runnable() {
                @Override
                public void run() {
                    if (progress == 100) {
                        synchronized (d) {
                            if (!d.downloadedMusic.contains(musicId)) {
                                d.downloadedMusic.add(musicId);
                            }
                        }
                    }
                    noticeOut(N_DOWNLOAD_STATE, d.deviceId, concat(id14(d.deviceId), shortBytes(d.deviceType),
                            new byte[]{(byte) (progress == 100 ? 1 : 0), (byte) progress}));
                }
            }, 300 + step * 500L);
        }
    }

    /**
     * Firmware upgrade to a version: the web API's firmware of it is sent to the device (none: nothing happens, the
     * phone times out); state(1: 0 upgrading, 1 done: the new version is installed) progress(1), a report each half
     * second; then the device restarts and is online again
     */
    private void upgrade(final DeviceState d, final int version) {
        final byte[] firmware = server.firmware(d.deviceType, version);
        if (firmware == null) {
            return;
        }
        server.later(new Runnable() {
            @Override
            public void run() {
                server.cameOnline(d);
            }
        }, 3300);
        for (int step = 0; step <= 5; step++) {
            final int progress = step * 20;
            server.later(new Runnable() {
                @Override
                public void run() {
                    d.upgradeProgress = progress == 100 ? -1 : progress;
                    if (progress == 100) {
                        d.firmwareLength = firmware.length;
                        d.version = version;
                    }
                    noticeOut(N_UPGRADE_STATE, d.deviceId, concat(id14(d.deviceId), shortBytes(d.deviceType),
                            new byte[]{(byte) (progress == 100 ? 1 : 0), (byte) progress}));
                }
            }, 300 + step * 500L);
        }
    }

    /** A Nox sends its monitors' records of a time to the server: upload state 0 start, 1 uploading, 2 done */
    private void uploadHistory(final DeviceState nox, final int start, final int end) {
        final Integer uid = userId;
        server.later(new Runnable() {
            @Override
            public void run() {
                byte[] head = concat(id14(nox.deviceId), shortBytes(nox.deviceType));
                noticeOut(N_UPLOAD_STATE, nox.deviceId, concat(head, new byte[]{0}));
                noticeOut(N_UPLOAD_STATE, nox.deviceId, concat(head, new byte[]{1}));
                for (Directory.Bound b : server.directory().devicesOf(uid)) {
                    DeviceState m = server.known(uid, b.deviceId);
                    if (m != null) {
                        server.uploadRecords(uid, m, start, end);
                    }
                }
                noticeOut(N_UPLOAD_STATE, nox.deviceId, concat(head, new byte[]{2}));
            }
        }, 200);
    }
}
