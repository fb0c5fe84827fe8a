/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): what one
 * device keeps. A lamp (Nox, Nox2W, NoxSA): light on/off, colour and brightness, night light, scenes and sleep aid,
 * music and volume, aroma, alarms, button and gesture settings; a monitor (Wi-Fi mattress, Z6, a monitor a Nox hosts):
 * collecting or not since when, auto-start, its measurements and stored records; a smart socket: switch and timers;
 * every device: Wi-Fi, server address, firmware version. The managers set it with their requests and read it back.
 */
package standin.socket;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DeviceState {

    final String deviceId;
    volatile int deviceType;
    /** whether its version and left/right number were taken from its binding on the web API */
    boolean bindingRead;
    /** whether the device is powered and on the network (a setting of the stand-in; on by default) */
    volatile boolean online = true;

    /* ---------------- lamp ---------------- */
    byte lightFlag;
    byte brightness = 50;
    byte lightMode;
    byte r = (byte) 255;
    byte g = (byte) 160;
    byte b = 60;
    byte w;
    /** night light: flag, brightness, mode, r, g, b, w, start hour, start minute, minutes */
    int[] nightLight;
    byte sceneStatus;
    long sceneId;
    byte sleepAidStatus;
    byte sleepAidLeave;
    final Map<Long, byte[]> sceneConfigs = new LinkedHashMap<>();
    /** alarms by seqid: isOpen, hour, minute, weekday [smartFlag smartOffset cycle lazy volume light oscillator musicFrom] */
    final Map<Long, int[]> alarms = new LinkedHashMap<>();
    byte alarmStatus;
    long alarmRingingUntil;
    /** clock sleep: flag, start hour, start minute, end hour, end minute */
    int[] clockSleep;
    /** 0 stopped, 1 playing, 2 paused */
    byte musicState;
    byte musicType;
    byte musicFrom;
    byte volume = 8;
    byte circle;
    int musicId;
    long musicStarted;
    byte[] musicList;
    byte musicOutput = 1;
    final List<Integer> downloadedMusic = new ArrayList<>();
    /** aroma speed: 0 off, 1 slow, 2 middle, 3 fast */
    byte aromaSpeed;
    /** centre key starts: light, music, aroma */
    boolean[] buttons = {true, true, true};
    /** aroma timers by seqId: enable, hour, minute, weekday, minutes, speed */
    final Map<Long, int[]> aromaTimers = new LinkedHashMap<>();
    /** gestures, gesture albums (from, id), gesture lights, tutorial address: as last set */
    byte[] gestures;
    final List<int[]> gestureAlbums = new ArrayList<>();
    byte[] gestureLights;
    String tutorialUrl = "";

    /* ---------------- monitor ---------------- */
    volatile boolean collecting;
    volatile int collectStart;
    int leftRight;
    /** auto-start: flag, start hour, start minute, weekday, end hour, end minute */
    int[] autoStart;
    byte battery = 86;
    final List<JsonObject> records = new ArrayList<>();
    private final Vitals vitals;
    private long pointSecond = -1;
    private int[] point;
    private boolean asleepSent;
    private int rawIndex;

    /* ---------------- smart socket ---------------- */
    volatile boolean switchOn;
    /** timers by seqid: isOpen, operation, hour, minute, weekday, createOrUpdateTime */
    final Map<Integer, int[]> timers = new LinkedHashMap<>();

    /* ---------------- every device ---------------- */
    String ssid = "";
    String serverHost = "";
    int serverPort;
    String httpHost = "";
    /** 0 disconnected, 1 connecting, 2 connected */
    byte wifiStatus = 2;
    /** firmware version in hundredths */
    int version = 110;
    int hardwareVersion = 100;
    volatile int upgradeProgress = -1;
    /** size of the last firmware the server sent it */
    volatile int firmwareLength;
    final byte[] mac;
    final Map<String, Long> firedMinutes = new LinkedHashMap<>();

    DeviceState(String deviceId, int deviceType) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.vitals = new Vitals(deviceId.hashCode() ^ System.nanoTime());
        int h = deviceId.hashCode();
        mac = new byte[]{(byte) 0x5C, (byte) 0xCF, (byte) 0x7F, (byte) (h >> 16), (byte) (h >> 8), (byte) h};
    }

    /** Firmware version from a version name as the web API keeps it ("1.10"); ignored if not a number */
    void setVersionName(String name) {
        try {
            if (name != null && name.trim().length() > 0) {
                version = Math.round(Float.parseFloat(name.trim()) * 100);
            }
        } catch (NumberFormatException e) {
            // keeps its version
        }
    }

    /**
     * The measurement of this second: {heart, breath, status, movement, sleep flag}. The sleep flag is 1 once, when
     * a collection has gone on for ten minutes (the device sees the sleeper fall asleep).
     */
    synchronized int[] point() {
        long second = System.currentTimeMillis() / 1000;
        if (second != pointSecond) {
            int[] p = vitals.next(collecting && asleepSent ? Vitals.LIGHT : Vitals.WAKE);
            int sleep = 0;
            if (collecting && !asleepSent && second - collectStart >= 600) {
                asleepSent = true;
                sleep = 1;
            }
            point = new int[]{p[0], p[1], p[2], p[3], sleep};
            pointSecond = second;
        }
        return point;
    }

    synchronized void startCollect(int now) {
        collecting = true;
        collectStart = now;
        asleepSent = false;
    }

    /** Stops collecting; the record of the collection when it lasted ten minutes or more (as the device keeps), else null */
    synchronized JsonObject stopCollect(int userId, int now) {
        boolean was = collecting;
        collecting = false;
        int minutes = (now - collectStart) / 60;
        if (!was || minutes < 10) {
            return null;
        }
        JsonObject rec = NightRecord.make(userId, deviceId, deviceType, collectStart, minutes);
        records.add(rec);
        return rec;
    }

    /** Raw signal samples (25 a second, breath and heart wave on a 12-bit base line): index(4) offset(2) count(2) values */
    synchronized byte[] rawSamples() {
        int count = 25;
        ByteBuffer out = ByteBuffer.allocate(8 + count * 2);
        out.putInt(rawIndex);
        out.putShort((short) 0);
        out.putShort((short) count);
        int[] p = point();
        for (int i = 0; i < count; i++) {
            double t = (rawIndex + i) / 25.0;
            double v = 2048 + 600 * Math.sin(2 * Math.PI * t * p[1] / 60.0) + 80 * Math.sin(2 * Math.PI * t * p[0] / 60.0);
            out.putShort((short) Math.round(v));
        }
        rawIndex += count;
        return out.array();
    }

    /**
     * Work mode as NoxWorkMode.parseWorkmode reads it: scene status(1) scene id(8) sleep aid(1) leave(1) alarm(1)
     * light flag(1) brightness(1) mode(1) R G B W(4) [aroma speed(1), aroma lamps only]
     */
    byte[] workMode(boolean withAroma) {
        ByteBuffer out = ByteBuffer.allocate(20);
        out.put(sceneStatus);
        out.putLong(sceneId);
        out.put(sleepAidStatus);
        out.put(sleepAidLeave);
        out.put(System.currentTimeMillis() < alarmRingingUntil ? (byte) 1 : alarmStatus);
        out.put(lightFlag);
        out.put(brightness);
        out.put(lightMode);
        out.put(r);
        out.put(g);
        out.put(b);
        out.put(w);
        if (withAroma) {
            out.put(aromaSpeed);
        }
        byte[] a = new byte[out.position()];
        System.arraycopy(out.array(), 0, a, 0, a.length);
        return a;
    }

    /** The music as Nox2Packet.MusicPlayStateRsp reads it, after its result code */
    byte[] musicPlayState() {
        ByteBuffer out = ByteBuffer.allocate(12);
        out.put(musicState);
        out.put(musicType);
        out.put(musicFrom);
        out.put(volume);
        out.putInt(musicId);
        out.putInt(musicState == 1 ? (int) ((System.currentTimeMillis() - musicStarted) / 1000) : 0);
        return out.array();
    }

    /** Switch status as SwitchStatusQuery reads it: device id(14) type(2) serial(1) status(1) */
    byte[] switchStatus() {
        return SocketFrames.concat(SocketFrames.id14(deviceId), SocketFrames.shortBytes(deviceType),
                new byte[]{0, (byte) (switchOn ? 1 : 0)});
    }

    /** Timers as TimerQuery / TimersConfig read them: device id(14) type(2) serial(1) count(1) timers(13 each) */
    byte[] timerList(Map<Integer, int[]> list) {
        ByteBuffer out = ByteBuffer.allocate(18 + 13 * list.size());
        out.put(SocketFrames.id14(deviceId));
        out.putShort((short) deviceType);
        out.put((byte) 0);
        out.put((byte) list.size());
        for (Map.Entry<Integer, int[]> e : list.entrySet()) {
            int[] t = e.getValue();
            out.putInt(e.getKey());
            out.put((byte) t[0]);
            out.put((byte) t[1]);
            out.put((byte) t[2]);
            out.put((byte) t[3]);
            out.put((byte) t[4]);
            out.putInt(t[5]);
        }
        return out.array();
    }

    /** Whether a daily setting for hour:minute and weekday bits (bit 0 Monday .. bit 6 Sunday, 0 once) is due now */
    boolean due(String key, int hour, int minute, int weekday, Calendar now) {
        if (now.get(Calendar.HOUR_OF_DAY) != hour || now.get(Calendar.MINUTE) != minute) {
            return false;
        }
        int bit = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        if (weekday != 0 && (weekday >> bit & 1) == 0) {
            return false;
        }
        long stamp = now.getTimeInMillis() / 60000;
        Long last = firedMinutes.get(key);
        if (last != null && last == stamp) {
            return false;
        }
        firedMinutes.put(key, stamp);
        return true;
    }

    /** What a test or a person may want to look at: the state as name, value pairs */
    Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("deviceId", deviceId);
        m.put("deviceType", deviceType);
        m.put("online", online);
        m.put("lightOn", lightFlag == 1);
        m.put("brightness", (int) brightness);
        m.put("lightMode", (int) lightMode);
        m.put("rgbw", new int[]{r & 0xFF, g & 0xFF, b & 0xFF, w & 0xFF});
        m.put("nightLight", nightLight);
        m.put("sceneStatus", (int) sceneStatus);
        m.put("sceneId", sceneId);
        m.put("sleepAid", (int) sleepAidStatus);
        m.put("musicState", (int) musicState);
        m.put("musicId", musicId);
        m.put("volume", (int) volume);
        m.put("musicOutput", (int) musicOutput);
        m.put("gestures", gestures == null ? 0 : gestures[0] & 0xFF);
        m.put("aromaSpeed", (int) aromaSpeed);
        m.put("aromaTimers", aromaTimers.size());
        m.put("alarms", alarms.size());
        m.put("alarmStatus", (int) alarmStatus);
        m.put("clockSleep", clockSleep);
        m.put("autoStart", autoStart);
        m.put("collecting", collecting);
        m.put("collectStart", collectStart);
        m.put("records", records.size());
        m.put("switchOn", switchOn);
        m.put("timers", timers.size());
        m.put("ssid", ssid);
        m.put("wifiStatus", (int) wifiStatus);
        m.put("serverHost", serverHost);
        m.put("serverPort", serverPort);
        m.put("version", version / 100f);
        m.put("firmwareLength", firmwareLength);
        return m;
    }
}
