/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * a Nox2 sleep-aid lamp with its speaker (N2), the aroma lamp (SAB, with a diffuser), and the Bluetooth side of
 * their Wi-Fi models (N2W, SAW), which are set up over Bluetooth. Packets as the SleepDot's: version(1)=0, type(1),
 * packet count(1), index(1), sequence(1), model(2), message type(1), content, CRC32(4), tail 0x245F402D, big-endian;
 * a request is answered by a response of its sequence and message type, starting with a result code. The lamp keeps
 * the user, time zone, light (on, brightness, mode, colour), night light, music (playing, use, source, volume, album
 * or song id), sleep aid, alarms, scene configuration, gestures and their lists, the centre key, aroma and aroma
 * timers, the server and tutorial addresses and (Wi-Fi models) the Wi-Fi it was given. It also hosts a monitor: it
 * starts and stops its collection and, while the phone views real-time data, sends its points (breath, heart,
 * status, sleep and wake flags) every second.
 */
package standin.ble;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class Nox2StandIn extends BleStandIn {

    // message types (Nox2Packet.PacketMsgType)
    private static final int HEARTBEAT = 0x00;
    private static final int REALTIME_DATA = 0x07;
    private static final int TIME_SYNC = 0x10;
    private static final int DEVICE_VER = 0x12;
    private static final int RECOVERY = 0x13;
    private static final int LOGIN = 0x20;
    private static final int SCENE_CFG = 0x21;
    private static final int SCENE_DELETE = 0x22;
    private static final int ALARM_CFG = 0x23;
    private static final int WIFI_CONFIG = 0x25;
    private static final int LIGHT_NIGHT = 0x26;
    private static final int GESTURE_SET = 0x27;
    private static final int GESTURE_ALBUM_LIST = 0x28;
    private static final int MUSIC_OUTPUT_TYPE = 0x29;
    private static final int GESTURE_LIGHT_LIST = 0x2A;
    private static final int LIGHT_SOUND_TUTORIAL = 0x2B;
    private static final int BUTTON_FUNCTION = 0x2C;
    private static final int AROMATHERAPY_TIMER = 0x2D;
    private static final int NET_SET = 0x2E;
    private static final int LIGHT_CTRL = 0x30;
    private static final int PREVIEW = 0x31;
    private static final int SLEEP_AID = 0x33;
    private static final int MUSIC_CTRL = 0x34;
    private static final int MUSIC_LIST = 0x35;
    private static final int MUSIC_PLAY_STATE = 0x36;
    private static final int AROMATHERAPY = 0x37;
    private static final int ONE_KEY = 0x38;
    private static final int ALARM_CTRL = 0x39;
    private static final int COLLECT_CTRL = 0x3A;
    private static final int REALDATA_CTRL = 0x3B;
    private static final int POWER = 0x40;
    private static final int WORK_MODE = 0x41;
    private static final int COLLECT_STATUS = 0x42;
    private static final int WIFI_STATUS = 0x43;
    private static final int LOG_GET = 0x44;
    private static final int WIFI_IP = 0x4E;
    private static final int UPDATE_FIRMWARE = 0x51;
    private static final int UPDATE_STATUS = 0x52;
    private static final int UPDATE_SUMMARY = 0x53;
    private static final int UPDATE_DETAIL = 0x54;

    private static final byte OK = 0;
    private static final byte BAD_TYPE = 1;
    private static final byte BAD_PARAM = 2;
    private static final byte NOT_LOGIN = 3;

    /** Wi-Fi states: off, joining, joined */
    private static final byte WIFI_OFF = 0;
    private static final byte WIFI_JOINING = 1;
    private static final byte WIFI_JOINED = 2;
    private static final int WIFI_JOIN_MS = 2000;

    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final Vitals vitals;
    private final boolean aroma;
    private final boolean wifi;
    private ScheduledFuture<?> realTimer;
    private byte sequence;
    private final StringBuilder log = new StringBuilder();

    // what the lamp keeps
    private final short model;
    private volatile short version = 102;
    private volatile boolean loggedIn;
    private volatile int userId;
    private volatile byte language;
    /** Light: on, brightness, mode, r, g, b, w */
    private final byte[] light = {0, 50, 0, 0, 0, 0, (byte) 255};
    private volatile byte[] nightLight = new byte[0];
    /** Music: playing (0 stopped, 1 playing, 2 paused), use, source, volume, id, started (seconds) */
    private volatile byte musicState;
    private volatile byte musicType;
    private volatile byte musicFrom;
    private volatile byte musicVolume = 8;
    private volatile int musicId;
    private volatile int musicStarted;
    private volatile byte musicOutput = 1;
    private volatile byte sleepAid;
    private volatile byte aromaSpeed;
    private volatile byte alarmRinging;
    private volatile long sceneId;
    private volatile byte sceneRunning;
    private volatile byte[] sceneConfig = new byte[0];
    /** Alarms by sequence id: open, hour, minute, weekdays */
    private final Map<Long, byte[]> alarms = new LinkedHashMap<>();
    /** Other settings as written, by message type: gestures, their lists, centre key, aroma timers, addresses */
    private final Map<Integer, byte[]> settings = new LinkedHashMap<>();
    private volatile byte[] gestureAlbums = {0};
    private volatile String wifiSsid = "";
    private volatile String wifiPassword = "";
    private volatile byte wifiState = WIFI_OFF;
    private volatile String lanAddress = "";
    private volatile boolean monitorCollecting;
    private volatile int monitorBattery = 78;
    private volatile boolean inBed = true;

    Nox2StandIn(BleDevices.Kind kind, String id, String address) {
        super(kind, id, address);
        model = kind.deviceType;
        aroma = kind == BleDevices.Kind.NOXSA_B || kind == BleDevices.Kind.NOXSA_W;
        wifi = kind == BleDevices.Kind.NOX2_W || kind == BleDevices.Kind.NOXSA_W;
        vitals = new Vitals(random.nextLong());
    }

    // ---------------------------------------------------------------- state for tests and the start

    public int getUserId() {
        return userId;
    }

    public String getVersion() {
        return String.format("%d.%02d", version / 100, version % 100);
    }

    /** The firmware the lamp runs, as "1.02" */
    public void setVersion(String v) {
        // It is rounded to hundredths: "1.05" gives 105, and "1.5" gives 150, shown as "1.50".
        version = (short) Math.round(Float.parseFloat(v) * 100);
    }

    /** Light: on, brightness, mode, r, g, b, w */
    public synchronized byte[] getLight() {
        // A copy is taken under the same lock the light's writers hold.
        return light.clone();
    }

    /** The sleep scene's configuration as last written (SleepSceneConfig's bytes) */
    public byte[] getSceneConfig() {
        return sceneConfig.clone();
    }

    public boolean isMusicPlaying() {
        return musicState == 1;
    }

    public int getMusicId() {
        return musicId;
    }

    public int getMusicVolume() {
        return musicVolume;
    }

    public boolean isSleepAidRunning() {
        return sleepAid == 1;
    }

    public int getAromaSpeed() {
        return aromaSpeed;
    }

    public synchronized Map<Long, byte[]> getAlarms() {
        return new LinkedHashMap<>(alarms);
    }

    /** A setting as written, by its message type (Nox2Packet.PacketMsgType); null if never written */
    public synchronized byte[] getSetting(int messageType) {
        byte[] v = settings.get(messageType);
        return v == null ? null : v.clone();
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    /** Where a Wi-Fi model is reached on the network once joined ("ip:port"), as the device reports it */
    public void setLanAddress(String ipPort) {
        lanAddress = ipPort == null ? "" : ipPort;
    }

    public boolean isMonitorCollecting() {
        return monitorCollecting;
    }

    /** Someone lies on the hosted monitor (the default) or not */
    public void setInBed(boolean inBed) {
        this.inBed = inBed;
    }

    // ---------------------------------------------------------------- framing

    @Override
    void receive(byte[] data) {
        for (byte b : data) {
            incoming.write(b);
            byte[] all = incoming.toByteArray();
            int n = all.length;
            // A packet ends where the last four bytes read are the tail, so bytes gather one at a
            // time until then.
            if (n < 4 || ByteBuffer.wrap(all, n - 4, 4).getInt() != SleepDotStandIn.TAIL) {
                continue;
            }
            // The buffer is emptied at every tail, so a short or corrupt packet is dropped without
            // an answer and the next one starts clean.
            incoming.reset();
            // Anything shorter than the header (7), message type (1), CRC and tail (8) cannot hold
            // a packet.
            if (n < 7 + 1 + 8) {
                continue;
            }
            CRC32 crc = new CRC32();
            // The CRC covers everything before itself: header, message type and content.
            crc.update(all, 0, n - 8);
            if ((int) crc.getValue() != ByteBuffer.wrap(all, n - 8, 4).getInt()) {
                continue;
            }
            handle(all);
        }
    }

    private void handle(byte[] packet) {
        int type = packet[1];
        byte seq = packet[4];
        int msg = packet[7] & 0xFF;
        // The content lies between the message type and the CRC; slice makes its positions start
        // at 0.
        ByteBuffer in = ByteBuffer.wrap(packet, 8, packet.length - 16).slice();
        // Type 1 is acknowledged with a type 0 packet holding only OK, and type 2 is a request
        // answered with type 3; any other type gets nothing.
        if (type == 1) {
            sendPacket(0, seq, msg, new byte[]{OK});
            return;
        }
        if (type != 2) {
            return;
        }
        // 1024 bytes holds every response; the largest, LOG_GET, is at most 515.
        ByteBuffer out = ByteBuffer.allocate(1024);
        try {
            request(msg, in, out);
        } catch (RuntimeException e) {
            out.clear();
            out.put(BAD_PARAM);
        }
        out.flip();
        byte[] content = new byte[out.remaining()];
        out.get(content);
        sendPacket(3, seq, msg, content);
    }

    // ---------------------------------------------------------------- requests

    private void request(int msg, ByteBuffer in, ByteBuffer out) {
        // Before login only login, heartbeat, the version and the Wi-Fi set-up answer, and a
        // dropped link logs out again.
        if (msg != LOGIN && msg != HEARTBEAT && msg != DEVICE_VER && msg != WIFI_CONFIG && msg != WIFI_STATUS
                && msg != WIFI_IP && !loggedIn) {
            out.put(NOT_LOGIN);
            return;
        }
        switch (msg) {
            case HEARTBEAT:
            case PREVIEW:
            case SCENE_DELETE:
            case MUSIC_LIST:
                out.put(OK);
                break;
            case LOGIN: {
                // Login is user id (4 bytes, above zero), language (1), then time zone (4).
                int user = in.getInt();
                if (user <= 0) {
                    out.put(BAD_PARAM);
                    break;
                }
                userId = user;
                language = in.get();
                timezone = in.getInt();
                loggedIn = true;
                log("login user " + user);
                out.put(OK);
                break;
            }
            case TIME_SYNC:
                // The first int is skipped; only the time zone is kept.
                in.getInt();
                timezone = in.getInt();
                out.put(OK);
                break;
            case DEVICE_VER:
                // The version goes out as hundreds: 102 is "1.02".
                out.put(OK).putShort(version);
                break;
            case RECOVERY:
                recover();
                out.put(OK);
                break;
            case SCENE_CFG:
                sceneConfig = rest(in);
                out.put(OK);
                break;
            case ALARM_CFG:
                alarms(in);
                out.put(OK);
                break;
            case WIFI_CONFIG:
                if (!wifi) {
                    out.put(BAD_TYPE);
                    break;
                }
                // SSID and password arrive as fixed fields of 33 and 64 bytes.
                joinWifi(text(in, 33), text(in, 64));
                out.put(OK);
                break;
            case WIFI_STATUS:
                if (!wifi) {
                    out.put(BAD_TYPE);
                    break;
                }
                out.put(OK).put(wifiState);
                break;
            case WIFI_IP:
                if (!wifi) {
                    out.put(BAD_TYPE);
                    break;
                }
                // Until joined the answer is only BAD_PARAM; after that comes the address as
                // ASCII, cut or zero-padded to 32 bytes.
                out.put(wifiState == WIFI_JOINED ? OK : BAD_PARAM);
                if (wifiState == WIFI_JOINED) {
                    out.put(Arrays.copyOf(lanAddress.getBytes(StandardCharsets.US_ASCII), 32));
                }
                break;
            case LIGHT_NIGHT:
                nightLight = rest(in);
                out.put(OK);
                break;
            case GESTURE_ALBUM_LIST:
                // Content sets the list and empty content reads it back; MUSIC_OUTPUT_TYPE below
                // does the same for Wi-Fi models.
                if (in.hasRemaining()) {
                    gestureAlbums = rest(in);
                    out.put(OK);
                } else {
                    out.put(OK).put(gestureAlbums);
                }
                break;
            case MUSIC_OUTPUT_TYPE:
                if (!wifi) {
                    out.put(BAD_TYPE);
                } else if (in.hasRemaining()) {
                    musicOutput = in.get();
                    out.put(OK);
                } else {
                    out.put(OK).put(musicOutput);
                }
                break;
            case GESTURE_SET:
            case GESTURE_LIGHT_LIST:
            case LIGHT_SOUND_TUTORIAL:
            case NET_SET:
                // These are stored as written and never read here, only returned by getSetting.
                setting(msg, rest(in));
                out.put(OK);
                break;
            case BUTTON_FUNCTION:
            case AROMATHERAPY_TIMER:
                if (!aroma) {
                    out.put(BAD_TYPE);
                    break;
                }
                setting(msg, rest(in));
                out.put(OK);
                break;
            case LIGHT_CTRL:
                lightControl(in);
                out.put(OK);
                break;
            case SLEEP_AID:
                sleepAid(in);
                out.put(OK);
                break;
            case MUSIC_CTRL:
                music(in);
                out.put(OK);
                break;
            case MUSIC_PLAY_STATE:
                out.put(OK).put(musicState).put(musicType).put(musicFrom).put(musicVolume).putInt(musicId)
                        .putInt(musicState == 0 ? 0 : now() - musicStarted);
                break;
            case AROMATHERAPY:
                if (!aroma) {
                    out.put(BAD_TYPE);
                    break;
                }
                aromatherapy(in);
                out.put(OK);
                break;
            case ONE_KEY:
                if (!aroma) {
                    out.put(BAD_TYPE);
                    break;
                }
                oneKey(in);
                out.put(OK);
                break;
            case ALARM_CTRL: {
                byte op = in.get();
                // 1 rings and any other value stops.
                alarmRinging = (byte) (op == 1 ? 1 : 0);
                out.put(OK);
                break;
            }
            case COLLECT_CTRL:
                monitorCollecting = in.get() == 1;
                out.put(OK);
                break;
            case REALDATA_CTRL: {
                byte op = in.get();
                // 0 starts the one-second stream and 1 stops it; other values change nothing but
                // still get OK.
                if (op == 0) {
                    startRealTime();
                } else if (op == 1) {
                    stopRealTime();
                }
                out.put(OK);
                break;
            }
            case POWER:
                out.put(OK).put((byte) monitorBattery);
                break;
            case COLLECT_STATUS:
                out.put(OK).put((byte) (monitorCollecting ? 1 : 0));
                break;
            case WORK_MODE:
                workMode(out);
                break;
            case LOG_GET: {
                byte[] text = log.toString().getBytes(StandardCharsets.UTF_8);
                // Only the last 512 bytes go out, after a two-byte length.
                text = Arrays.copyOfRange(text, Math.max(0, text.length - 512), text.length);
                out.put(OK).putShort((short) text.length).put(text);
                break;
            }
            case UPDATE_SUMMARY:
            case UPDATE_DETAIL:
            case UPDATE_FIRMWARE:
                out.put(OK);
                break;
            case UPDATE_STATUS:
                out.put(OK).put((byte) 0).put((byte) 100);
                break;
            default:
                out.put(BAD_TYPE);
                break;
        }
    }

    private synchronized void setting(int msg, byte[] value) {
        settings.put(msg, value);
    }

    /** Light control: operation (0 off, 1 on, 2 brightness, 3 colour), control mode, brightness, mode, r, g, b, w */
    private synchronized void lightControl(ByteBuffer in) {
        // All eight bytes are read before acting, so a short request fails as BAD_PARAM even to
        // switch off; the control mode byte is ignored.
        byte op = in.get();
        in.get();
        byte brightness = in.get();
        byte[] mode = new byte[5];
        in.get(mode);
        // Off keeps brightness and colour for the next on.
        if (op == 0) {
            light[0] = 0;
            return;
        }
        if (op == 1) {
            light[0] = 1;
        }
        // Every operation but off sets brightness; only on and colour (1, 3) set mode and colours,
        // and only on switches the light on.
        light[1] = brightness;
        if (op == 1 || op == 3) {
            System.arraycopy(mode, 0, light, 2, 5);
        }
    }

    /** Sleep aid: operation (0 start, 1 stop, 2 pause, 3 resume), light, music[, aroma speed] */
    private synchronized void sleepAid(ByteBuffer in) {
        byte op = in.get();
        byte lightOn = in.get();
        byte musicOn = in.get();
        // 0xFF, or no fourth byte, keeps the current aroma speed.
        byte speed = in.hasRemaining() ? in.get() : (byte) 0xFF;
        // Start and resume run the sleep aid; every other value (stop, pause, unknown) ends it and
        // puts the light off.
        if (op == 0 || op == 3) {
            sleepAid = 1;
            if (lightOn == 1) {
                light[0] = 1;
            }
            if (musicOn == 1) {
                musicState = 1;
                musicStarted = now();
            }
            if (aroma && speed != (byte) 0xFF) {
                aromaSpeed = speed;
            }
        } else {
            sleepAid = 0;
            light[0] = 0;
            // Music stops or pauses only when it is playing, and the aroma stops only on stop (1).
            if (musicState == 1) {
                musicState = (byte) (op == 2 ? 2 : 0);
            }
            if (aroma && op == 1) {
                aromaSpeed = 0;
            }
        }
    }

    /** Music: operation, use, source, volume, loop, then the source's configuration (song or album id first) */
    private void music(ByteBuffer in) {
        byte op = in.get();
        byte type = in.get();
        byte from = in.get();
        byte volume = in.get();
        // The loop byte is read and ignored.
        in.get();
        switch (op) {
            case 0:
                musicState = 0;
                break;
            case 1:
                musicState = 1;
                musicType = type;
                musicFrom = from;
                musicVolume = volume;
                // A source-0 song has a 2-byte id and other sources a 4-byte one; with fewer than
                // two bytes left the last id stays.
                if (in.remaining() >= 2) {
                    musicId = from == 0 ? in.getShort() & 0xFFFF : in.remaining() >= 4 ? in.getInt() : 0;
                }
                musicStarted = now();
                log("play " + musicId);
                break;
            case 2:
                if (musicState == 1) {
                    musicState = 2;
                }
                break;
            case 3:
                musicVolume = volume;
                break;
            // 5 and 6 step the id up or down, never below 0, and play it; 4 and unknown values are
            // ignored.
            case 5:
            case 6:
                musicState = 1;
                musicId = Math.max(0, musicId + (op == 5 ? 1 : -1));
                musicStarted = now();
                break;
            default:
                break;
        }
    }

    /** Aroma: start flag (bit 0) and control mode (bits 4-5), speed */
    private void aromatherapy(ByteBuffer in) {
        byte flags = in.get();
        byte speed = in.hasRemaining() ? in.get() : 0;
        // With bit 0 set it runs at the given speed, where 0xFF keeps the current one and a
        // missing byte means 0; with bit 0 clear it stops. The control mode bits are ignored.
        aromaSpeed = (flags & 1) == 1 ? speed == (byte) 0xFF ? aromaSpeed : speed : 0;
    }

    /** One key: start flag and mode, then speed, brightness, light mode; or only the flag to stop */
    private synchronized void oneKey(ByteBuffer in) {
        byte flags = in.get();
        if ((flags & 1) == 1) {
            // With fewer than seven bytes the light comes on with its last brightness and colour,
            // and the aroma keeps its speed.
            if (in.remaining() >= 7) {
                byte speed = in.get();
                aromaSpeed = speed == (byte) 0xFF ? aromaSpeed : speed;
                light[1] = in.get();
                in.get(light, 2, 5);
            }
            light[0] = 1;
        } else {
            light[0] = 0;
            aromaSpeed = 0;
        }
    }

    /** Work mode: scene running and id, sleep aid, leaving, alarm, light on, brightness, light mode[, aroma] */
    private synchronized void workMode(ByteBuffer out) {
        // The answer is 20 bytes, 21 with the aroma speed; the leaving flag is always 0.
        out.put(OK).put(sceneRunning).putLong(sceneId).put(sleepAid).put((byte) 0).put(alarmRinging)
                .put(light[0]).put(light[1]).put(light, 2, 5);
        if (aroma) {
            out.put(aromaSpeed);
        }
    }

    /** Alarms: command, then an id (enable, stop, delete) or a count and the alarms (add, update, reset) */
    private synchronized void alarms(ByteBuffer in) {
        byte cmd = in.get();
        switch (cmd) {
            case 1:
                alarms.clear();
                break;
            case 2:
            case 3:
            case 4: {
                // Enable (2) and disable (3) change only a known id; deleting an unknown one (4)
                // changes nothing.
                long seq = in.getLong();
                byte[] a = alarms.get(seq);
                if (cmd == 4) {
                    alarms.remove(seq);
                } else if (a != null) {
                    a[0] = (byte) (cmd == 2 ? 1 : 0);
                }
                break;
            }
            case 5:
            case 6:
            case 7: {
                // Reset (7) replaces all alarms, while add (5) and update (6) keep the others.
                if (cmd == 7) {
                    alarms.clear();
                }
                int count = in.get() & 0xFF;
                if (count > 0) {
                    // an alarm: id(8) open(1) smart(1) smart offset(1) hour(1) minute(1) weekdays(1) ..., then
                    // music of a length of its own; the first is read, the others are counted
                    long seq = in.getLong();
                    byte open = in.get();
                    in.get();
                    in.get();
                    byte hour = in.get();
                    byte minute = in.get();
                    byte week = in.get();
                    alarms.put(seq, new byte[]{open, hour, minute, week});
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Login, user, volume, song id, light mode and colour, gesture albums, music output and LAN
     * address all survive this.
     */
    private synchronized void recover() {
        alarms.clear();
        settings.clear();
        light[0] = 0;
        light[1] = 50;
        nightLight = new byte[0];
        sceneConfig = new byte[0];
        musicState = 0;
        sleepAid = 0;
        aromaSpeed = 0;
        wifiSsid = "";
        wifiPassword = "";
        // A join still pending finds the SSID changed and does not complete.
        wifiState = WIFI_OFF;
    }

    /**
     * Joins any network with a name two seconds after being told; then it is online on the socket stand-in's lamp
     * address, which it reports as its LAN address unless one was set
     */
    private void joinWifi(String ssid, String password) {
        wifiSsid = ssid;
        wifiPassword = password;
        // An empty SSID switches Wi-Fi off at once; any other name joins.
        wifiState = ssid.isEmpty() ? WIFI_OFF : WIFI_JOINING;
        if (!ssid.isEmpty()) {
            radio.schedule(() -> {
                // A later configuration with another name, or a recovery, makes this pending join
                // do nothing.
                if (ssid.equals(wifiSsid)) {
                    String at = standin.socket.SocketStandIn.lampJoined(id, model, ssid);
                    // An address set by setLanAddress wins, and a null answer leaves the address
                    // as it was.
                    if (lanAddress.isEmpty() && at != null) {
                        lanAddress = at;
                    }
                    wifiState = WIFI_JOINED;
                }
            }, WIFI_JOIN_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static byte[] rest(ByteBuffer in) {
        byte[] b = new byte[in.remaining()];
        in.get(b);
        return b;
    }

    private static String text(ByteBuffer in, int len) {
        byte[] b = new byte[len];
        in.get(b);
        int n = 0;
        // This stops at the first zero byte, but all len bytes are consumed either way so the next
        // field lines up.
        while (n < len && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    private void log(String line) {
        // Past 4096 characters the oldest 2048 go, so the log stays between about 2048 and 4096
        // characters.
        if (log.length() > 4096) {
            log.delete(0, 2048);
        }
        log.append(now()).append(' ').append(line).append('\n');
    }

    // ---------------------------------------------------------------- a file pushed over classic Bluetooth

    /** The file last pushed to the lamp (its firmware), null if none */
    private volatile byte[] pushed;

    public byte[] getPushedFile() {
        return pushed == null ? null : pushed.clone();
    }

    /**
     * The phone opened the object push service of the paired lamp (RfcommShadow): OBEX as ObexUtil sends it, on a
     * thread of the socket's own. A request is opcode(1), length(2), then headers (a connect has version, flags and
     * packet size first); a final request (opcode's high bit) is answered success, the others continue. Body and
     * end-of-body headers make the file; at its end the lamp closes the socket and runs it.
     */
    void acceptPush(org.robolectric.shadows.ShadowBluetoothSocket socket) {
        // Reading blocks until the phone ends the transfer, so it runs on its own daemon thread,
        // which does not keep the JVM alive.
        Thread t = new Thread(() -> push(new java.io.DataInputStream(socket.getOutputStreamSink()),
                socket.getInputStreamFeeder()), "standin-obex-" + id);
        t.setDaemon(true);
        t.start();
    }

    private void push(java.io.DataInputStream in, java.io.OutputStream out) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try {
            boolean end = false;
            while (!end) {
                int op = in.readUnsignedByte();
                // The length field counts the 3-byte request header itself.
                byte[] p = new byte[in.readUnsignedShort() - 3];
                in.readFully(p);
                end = op == 0x81;
                // A connect (0x80) has version, flags and packet size (4 bytes) before its
                // headers.
                for (int i = op == 0x80 ? 4 : 0; i < p.length; ) {
                    int hi = p[i] & 0xFF;
                    // Header ids go by their two top bits: 3 is a 4-byte value (5 bytes in all), 2
                    // is a 1-byte value (2 in all), and 0 or 1 is a two-byte length that counts
                    // the id and itself.
                    int len = hi >> 6 == 3 ? 5 : hi >> 6 == 2 ? 2 : (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF;
                    // Body (0x48) and end-of-body (0x49) carry the file after their 3-byte header,
                    // and an end-of-body ends the transfer.
                    if (hi == 0x48 || hi == 0x49) {
                        file.write(p, i + 3, len - 3);
                    }
                    end |= hi == 0x49;
                    i += len;
                }
                // A connect is answered success with version 0x10, flags 0 and the phone's own
                // maximum packet size; any other request gets success (0xA0) when final and
                // continue (0x90) otherwise.
                out.write(op == 0x80 ? new byte[]{(byte) 0xA0, 0, 7, 0x10, 0, p[2], p[3]}
                        : new byte[]{(byte) (op >= 0x80 ? 0xA0 : 0x90), 0, 3});
                out.flush();
            }
            out.close();
        } catch (java.io.IOException e) {
            return;
        }
        pushed = file.toByteArray();
        // Install runs half a second after the socket is closed.
        radio.schedule(this::install, 500, TimeUnit.MILLISECONDS);
    }

    /** Runs the file pushed if it is this model's firmware (its header: "type=<model> version=<x.y>"): restarts */
    private void install() {
        // Only the first 64 bytes are searched. Any other file leaves the lamp as it was, though
        // getPushedFile still returns it.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("type=" + model + " version=([0-9.]+)")
                .matcher(new String(pushed, 0, Math.min(pushed.length, 64), StandardCharsets.US_ASCII));
        if (m.find()) {
            setVersion(m.group(1));
            log("firmware " + getVersion());
            // Dropping the link stands for the restart, so the next connection sees the new
            // version.
            dropLink();
        }
    }

    // ---------------------------------------------------------------- the hosted monitor's real-time data

    private void startRealTime() {
        // Stopping first keeps repeated starts from running two timers.
        stopRealTime();
        realTimer = every(1000, this::sendRealTime);
    }

    private void stopRealTime() {
        if (realTimer != null) {
            realTimer.cancel(false);
            realTimer = null;
        }
    }

    private void sendRealTime() {
        vitals.next(inBed);
        ByteBuffer b = ByteBuffer.allocate(7);
        // The seven bytes are OK, 1, breath, heart and status, then the sleep and wake flags, both
        // 0.
        b.put(OK).put((byte) 1).put((byte) vitals.breathRate).put((byte) vitals.heartRate).put((byte) vitals.status)
                .put((byte) 0).put((byte) 0);
        // It is sent as type 1 with the lamp's own sequence counter, which cycles through 256
        // values.
        sendPacket(1, sequence++, REALTIME_DATA, b.array());
    }

    @Override
    void onLinkDown() {
        // A dropped link stops the stream, needs a new login and discards a half-received packet.
        stopRealTime();
        loggedIn = false;
        incoming.reset();
    }

    // ---------------------------------------------------------------- writing packets

    private void sendPacket(int type, byte seq, int msg, byte[] content) {
        ByteBuffer b = ByteBuffer.allocate(7 + 1 + content.length + 8);
        // Every packet goes out alone: version 0, count 1, index 0, then the model from the device
        // kind.
        b.put((byte) 0).put((byte) type).put((byte) 1).put((byte) 0).put(seq).putShort(model).put((byte) msg)
                .put(content);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 0, b.position());
        b.putInt((int) crc.getValue()).putInt(SleepDotStandIn.TAIL);
        send(b.array());
    }
}
