/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): a Nox2W or
 * Wi-Fi aroma lamp on the local network, as Nox2WManager and NoxSAWManager reach it through SocketHelper. It speaks
 * ble/nox2 Nox2Packet packets: head(7: version type count index sequence deviceType(2)) msgType(1) content CRC32(4)
 * tail 0x245F402D; a request (type 2) gets a response (type 3) with the same sequence and message type whose content
 * starts with a result code (0 success, 1 failure) and goes on as Nox2Packet's response classes read it. A heartbeat
 * (type 1, message 0) gets an acknowledgement (type 0). The lamp is the signed-in user's bound Nox2W or aroma lamp, or
 * one set up over Bluetooth and not bound yet.
 */
package standin.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import static standin.socket.SocketFrames.concat;
import static standin.socket.SocketFrames.fixed;
import static standin.socket.SocketFrames.shortBytes;
import static standin.socket.SocketFrames.string;

final class Nox2Connection implements Runnable {

    static final int TAIL = 0x245F402D;
    private static final int HEAD = 7;

    /* message types (Nox2Packet.PacketMsgType) */
    private static final byte REALTIME_DATA = 0x07;
    private static final byte TIME_SYNC = 0x10;
    private static final byte DEVICE_VER = 0x12;
    private static final byte RECOVERY = 0x13;
    private static final byte LOGIN = 0x20;
    private static final byte SCENE_CFG = 0x21;
    private static final byte SCENE_DELETE = 0x22;
    private static final byte ALARM_CFG = 0x23;
    private static final byte WIFI_CONFIG = 0x25;
    private static final byte LIGHT_NIGHT = 0x26;
    private static final byte GESTURE_SET = 0x27;
    private static final byte GESTURE_ALBUM_LIST = 0x28;
    private static final byte MUSIC_OUTPUT_TYPE = 0x29;
    private static final byte GESTURE_LIGHT_LIST = 0x2A;
    private static final byte LIGHT_SOUND_TUTORIAL = 0x2B;
    private static final byte BUTTON_FUNCTION = 0x2C;
    private static final byte AROMATHERAPY_TIMER = 0x2D;
    private static final byte NET_SET = 0x2E;
    private static final byte LIGHT_CTRL = 0x30;
    private static final byte PREVIEW = 0x31;
    private static final byte SLEEP_AID = 0x33;
    private static final byte MUSIC_CTRL = 0x34;
    private static final byte MUSIC_LIST = 0x35;
    private static final byte MUSIC_PLAY_STATE = 0x36;
    private static final byte AROMATHERAPY = 0x37;
    private static final byte ONE_KEY = 0x38;
    private static final byte ALARM_CTRL = 0x39;
    private static final byte COLLECT_CTRL = 0x3A;
    private static final byte REALDATA_CTRL = 0x3B;
    private static final byte POWER = 0x40;
    private static final byte WORK_MODE = 0x41;
    private static final byte COLLECT_STATUS = 0x42;
    private static final byte WIFI_STATUS = 0x43;
    private static final byte LOG_GET = 0x44;
    private static final byte WIFI_IP = 0x4E;
    private static final byte UPDATE_FIRMWARE = 0x51;
    private static final byte UPDATE_STATUS = 0x52;
    private static final byte UPDATE_SUMMARY = 0x53;
    private static final byte UPDATE_DETAIL = 0x54;

    private static final byte OK = 0;
    private static final byte FAILED = 1;
    /** monitoring devices a lamp may host (RestOn Z1/Z2/Z4, pillow, SleepDot) */
    private static final int[] HOSTED = {1, 9, 22, 3, 10, 16, 17};

    private final SocketStandIn server;
    private final Socket socket;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private volatile boolean open = true;
    private volatile Integer userId;
    private volatile DeviceState lamp;
    private volatile boolean watching;
    private byte sequence;

    Nox2Connection(SocketStandIn server, Socket socket) {
        this.server = server;
        this.socket = socket;
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                write();
            }
        }, "socket-standin-lamp-writer");
        writer.setDaemon(true);
        writer.start();
    }

    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[2048];
            int n;
            while (open && (n = in.read(buf)) >= 0) {
                for (int i = 0; i < n; i++) {
                    pending.write(buf[i]);
                    int size = pending.size();
                    if (size >= 4 && buf[i] == SocketFrames.END[3]) {
                        byte[] p = pending.toByteArray();
                        if (ByteBuffer.wrap(p, size - 4, 4).getInt() == TAIL) {
                            pending.reset();
                            packet(p);
                        }
                    }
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
        if (lamp != null && lamp.upgradeProgress == 100) {
            lamp.upgradeProgress = -1;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // closing
        }
        outbox.offer(new byte[0]);
        server.closed(this);
    }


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
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    /** A packet: head(7) msgType(1) content CRC32(4) tail(4) */
    private void send(byte type, byte seq, byte msgType, byte[] content) {
        DeviceState d = lamp;
        ByteBuffer out = ByteBuffer.allocate(HEAD + 1 + content.length + 8);
        out.put((byte) 0);
        out.put(type);
        out.put((byte) 1);
        out.put((byte) 0);
        out.put(seq);
        out.putShort((short) (d == null ? 0 : d.deviceType));
        out.put(msgType);
        out.put(content);
        CRC32 crc = new CRC32();
        crc.update(out.array(), 0, out.position());
        out.putInt((int) crc.getValue());
        out.putInt(TAIL);
        if (open) {
            outbox.offer(out.array());
        }
    }

    private void respond(byte seq, byte msgType, byte code, byte[]... data) {
        send((byte) 3, seq, msgType, concat(new byte[]{code}, concat(data)));
    }

    private void packet(byte[] p) {
        boolean ok = p.length >= HEAD + 1 + 8;
        if (ok) {
            CRC32 crc = new CRC32();
            crc.update(p, 0, p.length - 8);
            ok = (int) crc.getValue() == ByteBuffer.wrap(p, p.length - 8, 4).getInt();
        }
        if (!ok) {
            if (p.length >= HEAD + 1 && p[1] == 2) {
                respond(p[4], p[HEAD], FAILED);
            }
            return;
        }
        byte type = p[1];
        byte seq = p[4];
        byte msgType = p[HEAD];
        byte[] c = Arrays.copyOfRange(p, HEAD + 1, p.length - 8);
        if (type == 1) {
            // heartbeat or a notice of the phone: acknowledged
            send((byte) 0, seq, msgType, new byte[]{OK});
        } else if (type == 2) {
            try {
                request(seq, msgType, c);
            } catch (RuntimeException e) {
                System.err.println("[socket] lamp cannot answer 0x" + Integer.toHexString(msgType & 0xFF) + ": " + e);
                respond(seq, msgType, FAILED);
            }
        }
    }

    private void request(byte seq, byte msgType, byte[] c) {
        if (msgType == LOGIN) {
            login(seq, c);
            return;
        }
        DeviceState d = lamp;
        if (d == null || !d.online) {
            respond(seq, msgType, FAILED);
            return;
        }
        synchronized (d) {
            lampRequest(d, seq, msgType, c);
        }
    }

    /**
     * Sign-in with the user id(4) language(1) time zone(4): the lamp is the user's bound Nox2W or Wi-Fi aroma lamp, or
     * one set up and not bound yet (the phone signs in before it binds it)
     */
    private void login(byte seq, byte[] c) {
        if (c.length < 4) {
            respond(seq, LOGIN, FAILED);
            return;
        }
        int uid = ByteBuffer.wrap(c).getInt();
        // the lamp whose address the phone dialled, else the user's other Wi-Fi lamp
        String local = socket.getLocalAddress().getHostAddress();
        int preferred = local.equals(server.getLampHost(SocketStandIn.NOXSA_W))
                && !local.equals(server.getLampHost(SocketStandIn.NOX2W)) ? SocketStandIn.NOXSA_W : SocketStandIn.NOX2W;
        int other = preferred == SocketStandIn.NOX2W ? SocketStandIn.NOXSA_W : SocketStandIn.NOX2W;
        DeviceState d = null;
        for (int type : new int[]{preferred, other}) {
            Directory.Bound chosen = server.boundOfType(uid, type);
            if (d == null) {
                d = chosen != null ? server.known(uid, chosen.deviceId) : server.setUpLamp(type);
            }
        }
        if (d == null || !d.online) {
            respond(seq, LOGIN, FAILED);
            return;
        }
        userId = uid;
        lamp = d;
        respond(seq, LOGIN, OK);
    }

    /** The monitor the lamp hosts: the user's bound RestOn, pillow or SleepDot; null if none */
    private DeviceState hosted() {
        Integer uid = userId;
        Directory.Bound b = uid == null ? null : server.boundOfType(uid, HOSTED);
        return b == null ? null : server.known(uid, b.deviceId);
    }

    private boolean aromaLamp(DeviceState d) {
        return d.deviceType == SocketStandIn.NOXSA_W || d.deviceType == 24;
    }

    private void lampRequest(DeviceState d, byte seq, byte t, byte[] c) {
        ByteBuffer in = ByteBuffer.wrap(c);
        switch (t) {
            case TIME_SYNC:
            case PREVIEW:
            case MUSIC_LIST:
            case GESTURE_LIGHT_LIST:
            case UPDATE_SUMMARY:
            case UPDATE_DETAIL:
                if (t == MUSIC_LIST) {
                    d.musicList = c;
                } else if (t == GESTURE_LIGHT_LIST) {
                    d.gestureLights = c;
                }
                respond(seq, t, OK);
                return;
            case DEVICE_VER:
                respond(seq, t, OK, shortBytes(d.version));
                return;
            case RECOVERY:
                d.alarms.clear();
                d.sceneConfigs.clear();
                d.aromaTimers.clear();
                d.lightFlag = 0;
                d.musicState = 0;
                d.aromaSpeed = 0;
                d.sleepAidStatus = 0;
                respond(seq, t, OK);
                return;
            case SCENE_CFG:
                if (c.length < 8) {
                    break;
                }
                d.sceneConfigs.put(in.getLong(0), c);
                respond(seq, t, OK);
                return;
            case SCENE_DELETE:
                if (c.length < 8) {
                    break;
                }
                d.sceneConfigs.remove(in.getLong(0));
                respond(seq, t, OK);
                return;
            case ALARM_CFG:
                Alarms.applyNox2(d, c, aromaLamp(d));
                respond(seq, t, OK);
                return;
            case WIFI_CONFIG:
                d.ssid = string(c, 0, 33);
                respond(seq, t, OK);
                return;
            case LIGHT_NIGHT:
                if (aromaLamp(d) && c.length >= 8) {
                    // 1, brightness, R G B W, minutes(2)
                    d.nightLight = new int[]{c[0], c[1], 1, c[2] & 0xFF, c[3] & 0xFF, c[4] & 0xFF, c[5] & 0xFF, 0, 0,
                            in.getShort(6)};
                } else if (c.length >= 12) {
                    // flag brightness mode R G B W start-hour start-minute minutes(2)
                    d.nightLight = new int[]{c[0], c[1], c[2], c[3] & 0xFF, c[4] & 0xFF, c[5] & 0xFF, c[6] & 0xFF, c[7],
                            c[8], in.getShort(9)};
                } else {
                    break;
                }
                respond(seq, t, OK);
                return;
            case GESTURE_SET:
                d.gestures = c;
                respond(seq, t, OK);
                return;
            case GESTURE_ALBUM_LIST:
                if (c.length == 0) {
                    // read: count(1) albums [source(1) id(4)]
                    ByteBuffer out = ByteBuffer.allocate(1 + 5 * d.gestureAlbums.size());
                    out.put((byte) d.gestureAlbums.size());
                    for (int[] a : d.gestureAlbums) {
                        out.put((byte) a[0]);
                        out.putInt(a[1]);
                    }
                    respond(seq, t, OK, out.array());
                    return;
                }
                d.gestureAlbums.clear();
                int n = c[0] & 0xFF;
                for (int i = 0; i < n && 1 + 5 * i + 5 <= c.length; i++) {
                    d.gestureAlbums.add(new int[]{c[1 + 5 * i], in.getInt(2 + 5 * i)});
                }
                respond(seq, t, OK);
                return;
            case MUSIC_OUTPUT_TYPE:
                if (c.length == 0) {
                    respond(seq, t, OK, new byte[]{d.musicOutput});
                    return;
                }
                d.musicOutput = c[0];
                respond(seq, t, OK);
                return;
            case LIGHT_SOUND_TUTORIAL:
                d.tutorialUrl = string(c, 0, 64);
                respond(seq, t, OK);
                return;
            case BUTTON_FUNCTION:
                if (c.length < 3) {
                    break;
                }
                d.buttons = new boolean[]{c[0] == 1, c[1] == 1, c[2] == 1};
                respond(seq, t, OK);
                return;
            case AROMATHERAPY_TIMER:
                if (!aromaTimers(d, c)) {
                    break;
                }
                respond(seq, t, OK);
                return;
            case NET_SET:
                // 1, net type(1), IP(32), port(2), HTTP host(64)
                if (c.length < 36) {
                    break;
                }
                d.serverHost = string(c, 2, 32);
                d.serverPort = in.getShort(34) & 0xFFFF;
                d.httpHost = string(c, 36, 64);
                respond(seq, t, OK);
                return;
            case LIGHT_CTRL:
                // operation(1: 0 off, 1 on, 2 brightness, 3 colour) control mode(1) brightness(1) mode R G B W
                if (c.length < 8) {
                    break;
                }
                if (c[0] == 0) {
                    d.lightFlag = 0;
                } else {
                    if (c[0] == 1) {
                        d.lightFlag = 1;
                    }
                    d.brightness = c[2];
                    if (c[0] != 2) {
                        d.lightMode = c[3];
                        d.r = c[4];
                        d.g = c[5];
                        d.b = c[6];
                        d.w = c[7];
                    }
                }
                respond(seq, t, OK);
                return;
            case SLEEP_AID:
                // operation(1) light(1) music(1) [aroma speed(1), 0xFF keeps it]
                if (c.length < 3) {
                    break;
                }
                FrameConnection.sleepAid(d, (byte) (c[0] & 0x0F), c[1], c[2]);
                if (c.length > 3 && c[3] != (byte) 0xFF) {
                    d.aromaSpeed = d.sleepAidStatus == 1 ? c[3] : 0;
                }
                respond(seq, t, OK);
                return;
            case MUSIC_CTRL:
                if (c.length < 1) {
                    break;
                }
                FrameConnection.music(d, c, 0);
                respond(seq, t, OK);
                return;
            case MUSIC_PLAY_STATE:
                respond(seq, t, OK, d.musicPlayState());
                return;
            case AROMATHERAPY:
                // start(bit 0) and control mode(bits 4-5), speed(1)
                if (c.length < 2) {
                    break;
                }
                d.aromaSpeed = (c[0] & 1) == 1 ? c[1] : 0;
                respond(seq, t, OK);
                return;
            case ONE_KEY:
                // start(bit 0) and control mode(bits 4-5) [speed(1) brightness(1) mode R G B W]
                if (c.length < 1) {
                    break;
                }
                if ((c[0] & 1) == 1 && c.length >= 8) {
                    d.aromaSpeed = c[1];
                    d.lightFlag = 1;
                    d.brightness = c[2];
                    d.lightMode = c[3];
                    d.r = c[4];
                    d.g = c[5];
                    d.b = c[6];
                    d.w = c[7];
                } else {
                    d.aromaSpeed = 0;
                    d.lightFlag = 0;
                }
                respond(seq, t, OK);
                return;
            case ALARM_CTRL:
                // operation(1: 1 start, 0 stop, 2 preview, 3 stop preview) seqid(8)
                if (c.length < 1) {
                    break;
                }
                d.alarmStatus = (byte) (c[0] == 1 || c[0] == 2 ? 1 : 0);
                d.alarmRingingUntil = c[0] == 1 ? System.currentTimeMillis() + 60000
                        : c[0] == 2 ? System.currentTimeMillis() + 10000 : 0;
                respond(seq, t, OK);
                return;
            case COLLECT_CTRL: {
                DeviceState m = hosted();
                if (m == null || c.length < 1) {
                    break;
                }
                int now = (int) (System.currentTimeMillis() / 1000);
                if (c[0] == 1) {
                    m.startCollect(now);
                } else {
                    final com.google.gson.JsonObject rec = m.stopCollect(userId, now);
                    if (rec != null) {
                        final int uid = userId;
                        final DeviceState monitor = m;
                        server.later(new Runnable() {
                            @Override
                            public void run() {
                                server.store(uid, monitor, rec);
                            }
                        }, 10);
                    }
                }
                respond(seq, t, OK);
                return;
            }
            case REALDATA_CTRL:
                // 0 watch, 1 stop, 2 raw data, 3 stop raw data
                if (c.length < 1 || hosted() == null) {
                    break;
                }
                if (c[0] == 0 || c[0] == 1) {
                    watching = c[0] == 0;
                }
                respond(seq, t, OK);
                return;
            case POWER: {
                DeviceState m = hosted();
                if (m == null) {
                    break;
                }
                respond(seq, t, OK, new byte[]{m.battery});
                return;
            }
            case COLLECT_STATUS: {
                DeviceState m = hosted();
                if (m == null) {
                    break;
                }
                respond(seq, t, OK, new byte[]{(byte) (m.collecting ? 1 : 0)});
                return;
            }
            case WORK_MODE:
                respond(seq, t, OK, d.workMode(aromaLamp(d)));
                return;
            case WIFI_STATUS:
                respond(seq, t, OK, new byte[]{d.wifiStatus});
                return;
            case LOG_GET: {
                byte[] log = ("standin lamp " + d.deviceId + " v" + d.version / 100f + " light=" + d.lightFlag
                        + " music=" + d.musicState + " aroma=" + d.aromaSpeed + " alarms=" + d.alarms.size())
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8);
                respond(seq, t, OK, shortBytes(log.length), log);
                return;
            }
            case WIFI_IP:
                respond(seq, t, OK, fixed(socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort(), 32));
                return;
            case UPDATE_FIRMWARE:
                // current version(2) new version(2, the manager's "hardware version") type(1) address(128): the lamp
                // fetches and installs it
                respond(seq, t, OK);
                upgrade(d, c.length >= 4 ? ByteBuffer.wrap(c).getShort(2) : d.version);
                return;
            case UPDATE_STATUS: {
                int p = d.upgradeProgress;
                respond(seq, t, OK, new byte[]{(byte) (p >= 0 ? 1 : 0), (byte) (p >= 0 ? p : 100)});
                return;
            }
            default:
                break;
        }
        respond(seq, t, FAILED);
    }

    /**
     * Aroma timers: parameter count(1) command(1: 1 add list, 2 update list, 3 delete, 4 enable, 5 disable), then
     * count(1) timers [seqId(8) enable hour minute weekday minutes(2) speed] or seqId(8)
     */
    private static boolean aromaTimers(DeviceState d, byte[] c) {
        if (c.length < 2) {
            return false;
        }
        ByteBuffer in = ByteBuffer.wrap(c);
        in.position(2);
        byte cmd = c[1];
        if (cmd == 1 || cmd == 2) {
            if (!in.hasRemaining()) {
                return false;
            }
            int n = in.get() & 0xFF;
            for (int i = 0; i < n && in.remaining() >= 15; i++) {
                long seqId = in.getLong();
                d.aromaTimers.put(seqId, new int[]{in.get(), in.get(), in.get(), in.get() & 0xFF, in.getShort(), in.get()});
            }
            return true;
        }
        if (in.remaining() < 8) {
            return false;
        }
        long seqId = in.getLong();
        if (cmd == 3) {
            d.aromaTimers.remove(seqId);
        } else {
            int[] timer = d.aromaTimers.get(seqId);
            if (timer != null) {
                timer[0] = cmd == 4 ? 1 : 0;
            }
        }
        return true;
    }

    /**
     * The lamp fetches the web API's firmware of the version (none: it stays idle and the phone times out) and installs
     * it: progress over two seconds, read with UPDATE_STATUS; at 100 it runs the new version and reports 100 until the
     * phone lets go of it to wait for its restart
     */
    private void upgrade(final DeviceState d, final int version) {
        final byte[] firmware = server.firmware(d.deviceType, version);
        if (firmware == null) {
            return;
        }
        for (int step = 0; step <= 5; step++) {
            final int progress = step * 20;
            server.later(new Runnable() {
                @Override
                public void run() {
                    if (progress == 100) {
                        d.firmwareLength = firmware.length;
                        d.version = version;
                    }
                    d.upgradeProgress = progress;
                }
            }, step * 500L);
        }
    }

    /** Real-time data of the hosted monitor while the phone watches it: result(1) count(1) record */
    void tick() {
        if (!open || !watching || lamp == null || !lamp.online) {
            return;
        }
        DeviceState m = hosted();
        if (m == null || !m.online) {
            return;
        }
        int[] p = m.point();
        byte seq;
        synchronized (this) {
            seq = sequence++;
        }
        send((byte) 1, seq, REALTIME_DATA, new byte[]{OK, 1, (byte) p[1], (byte) p[0], (byte) p[2], (byte) p[4], 0});
    }
}
