/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * a SleepDot pillow clip (B1; B5 and B5T of the second series, B5T with a temperature and humidity sensor). Its
 * packets, big-endian: version(1)=0, type(1: 0 ack, 1 notice, 2 request, 3 response), packet count(1), index(1),
 * sequence(1), model(2), message type(1), content, CRC32 of everything before it(4), tail 0x245F402D. A request is
 * answered by a response of the same sequence and message type whose content starts with a result code. The device
 * keeps the user and time zone it was given, the sleep configuration (the daily window in which it collects by
 * itself: start, minutes, weekdays), alarms, version, battery and its stored nights. It collects inside the window
 * and stores the night at the window's end, or when the app stops it; it reports falling asleep while collecting.
 */
package standin.ble;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class SleepDotStandIn extends BleStandIn {

    static final int TAIL = 0x245F402D;

    // message types
    private static final int HEARTBEAT = 0x00;
    private static final int TIME_SYNC = 0x10;
    private static final int DEVICE_INFO = 0x11;
    private static final int DEVICE_VER = 0x12;
    private static final int LOGIN = 0x20;
    private static final int SLEEP_CFG = 0x21;
    private static final int ALARM_CFG = 0x23;
    private static final int COLLECT_CHANGE = 0x30;
    private static final int BATTERY = 0x40;
    private static final int SLEEP_STATE = 0x41;
    private static final int COLLECT_STATE = 0x42;
    private static final int ENVIRONMENT = 0x43;
    private static final int HISTORY_SUMMARY = 0x50;
    private static final int HISTORY_DETAIL = 0x51;
    private static final int UPDATE_SUMMARY = 0x52;
    private static final int UPDATE_DETAIL = 0x53;

    // result codes (SleepDotPacket.ErrType)
    private static final byte OK = 0;
    private static final byte BAD_TYPE = 1;
    private static final byte BAD_PARAM = 2;
    private static final byte NOT_LOGIN = 3;
    private static final byte NO_DATA = 4;
    private static final byte UPDATE_CHECK = 6;

    /** Falling asleep is reported this long after collecting starts */
    private static final int SLEEP_ONSET_S = 20 * 60;
    /** How often the device looks at its clock for the collection window */
    private static final int CLOCK_MS = 15000;

    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private byte sequence;

    // what the device keeps
    private final short model;
    private volatile short version = 134;
    private volatile boolean loggedIn;
    private volatile int userId;
    /** Sleep configuration: start hour, minute, minutes, weekdays (bit 0 Monday .. bit 6 Sunday; none until set) */
    private volatile int cfgHour;
    private volatile int cfgMinute;
    private volatile int cfgMinutes;
    private volatile int cfgWeek;
    /** Alarms by sequence id: open, smart offset, hour, minute, weekdays */
    private final Map<Long, byte[]> alarms = new LinkedHashMap<>();
    private volatile boolean collecting;
    private volatile int collectStart;
    private volatile int collectWindow;
    /** Start of the window the app stopped collecting in (collection does not start again in it) */
    private volatile int stoppedWindow;
    private volatile byte sleepState;
    private volatile byte wakeState;
    private volatile boolean sleepReported;
    private int updateLength;
    private int updateReceived;
    private short updateVersion;

    SleepDotStandIn(BleDevices.Kind kind, String id, String address) {
        super(kind, id, address);
        model = kind.deviceType;
        madeUpNights(Night.STOP_BY_TIME);
        // The clock runs from creation, whether or not a phone is connected.
        every(CLOCK_MS, this::tick);
    }

    // ---------------------------------------------------------------- state for tests and the start

    public boolean isCollecting() {
        return collecting;
    }

    public int getUserId() {
        return userId;
    }

    public String getVersion() {
        // For example, 134 gives "1.34".
        return String.format("%d.%02d", version / 100, version % 100);
    }

    /** The collection window as written: start hour, minute, minutes, weekdays */
    public int[] getSleepConfig() {
        return new int[]{cfgHour, cfgMinute, cfgMinutes, cfgWeek};
    }

    public synchronized Map<Long, byte[]> getAlarms() {
        return new LinkedHashMap<>(alarms);
    }

    // ---------------------------------------------------------------- framing

    @Override
    void receive(byte[] data) {
        // Bytes are taken one at a time, and a packet ends where the last 4 buffered bytes equal
        // TAIL.
        for (byte b : data) {
            incoming.write(b);
            byte[] all = incoming.toByteArray();
            int n = all.length;
            if (n < 4 || ByteBuffer.wrap(all, n - 4, 4).getInt() != TAIL) {
                continue;
            }
            // The buffer is emptied at every tail, so a packet that is too short or has a bad
            // CRC32 is dropped whole.
            incoming.reset();
            // The shortest packet is 16 bytes: 7 header bytes, the message type, CRC32 and tail.
            if (n < 7 + 1 + 8) {
                continue;
            }
            CRC32 crc = new CRC32();
            // The CRC32 covers all but the last 8 bytes.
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
        // Only requests are answered. Acks, notices and responses from the phone are ignored.
        if (type != 2) {
            return;
        }
        // The content runs from byte 8 to just before the CRC32 and tail, which makes it 16 bytes
        // shorter than the packet.
        ByteBuffer in = ByteBuffer.wrap(packet, 8, packet.length - 16).slice();
        ByteBuffer out = ByteBuffer.allocate(2048);
        request(msg, in, out);
        out.flip();
        byte[] content = new byte[out.remaining()];
        out.get(content);
        sendPacket(3, seq, msg, content);
    }

    // ---------------------------------------------------------------- requests

    private void request(int msg, ByteBuffer in, ByteBuffer out) {
        // Heartbeat, login, device info and version work before login. Anything else answers
        // NOT_LOGIN.
        if (msg != LOGIN && msg != HEARTBEAT && msg != DEVICE_INFO && msg != DEVICE_VER && !loggedIn) {
            out.put(NOT_LOGIN);
            return;
        }
        switch (msg) {
            case HEARTBEAT:
                out.put(OK);
                break;
            case LOGIN: {
                // The first byte is read past, and the user id must be positive.
                in.get();
                int user = in.getInt();
                if (user <= 0) {
                    out.put(BAD_PARAM);
                    break;
                }
                userId = user;
                loggedIn = true;
                out.put(OK).put((byte) 0).putInt(userId);
                break;
            }
            case TIME_SYNC:
                // The time is read past. The time zone is kept as an offset in seconds, which
                // windowStart adds to UTC.
                in.getInt();
                timezone = in.getInt();
                out.put(OK);
                break;
            case DEVICE_INFO: {
                byte[] name = Arrays.copyOf(id.getBytes(StandardCharsets.US_ASCII), 14);
                out.put(OK).put(name).put(name).putShort(model).putShort(version).putShort((short) 100)
                        .putInt(1483228800 + Math.floorMod(id.hashCode(), 40000000)).putShort((short) 1)
                        .putShort((short) 0);
                break;
            }
            case DEVICE_VER:
                out.put(OK).putShort(version);
                break;
            case SLEEP_CFG: {
                in.get();
                cfgHour = in.get();
                cfgMinute = in.get();
                cfgMinutes = in.getShort() & 0xFFFF;
                // Only the 7 weekday bits are kept.
                cfgWeek = in.get() & 0x7F;
                // The window is checked at once, so a window already under way starts collecting
                // without waiting up to CLOCK_MS.
                tick();
                out.put(OK).put((byte) 0).put((byte) cfgHour).put((byte) cfgMinute).putShort((short) cfgMinutes)
                        .put((byte) cfgWeek);
                break;
            }
            case ALARM_CFG:
                in.get();
                alarms(in);
                out.put(OK);
                break;
            case COLLECT_CHANGE:
                // Empty content or 0 stops collecting as stopped by the app. Any other value
                // starts collecting outside any window.
                if (!in.hasRemaining() || in.get() == 0) {
                    stopCollecting(Night.STOP_BY_APP);
                } else {
                    startCollecting(0);
                }
                out.put(OK);
                break;
            case BATTERY:
                out.put(OK).put((byte) battery);
                break;
            case SLEEP_STATE:
                out.put(OK).put(sleepState).put(wakeState);
                break;
            case COLLECT_STATE:
                // Elapsed seconds are capped at 65535 to fit the unsigned 2-byte field. All values
                // are zero when not collecting.
                out.put(OK).put((byte) (collecting ? 1 : 0)).putInt(collecting ? collectStart : 0)
                        .putShort((short) (collecting ? Math.min(65535, now() - collectStart) : 0));
                break;
            case ENVIRONMENT:
                if (kind == BleDevices.Kind.SLEEPDOT2_T) {
                    Night latest = nights.isEmpty() ? null : nights.get(nights.size() - 1);
                    int t = latest == null || latest.minutes == 0 ? 24 : latest.temperature[latest.minutes - 1];
                    int h = latest == null || latest.minutes == 0 ? 50 : latest.humidity[latest.minutes - 1];
                    // Humidity is sent times 100, unlike the RestOn. With no night minute the
                    // values are 24 and 50. Only the B5T answers this message.
                    out.put(OK).putShort((short) t).putShort((short) (h * 100));
                } else {
                    out.put(BAD_TYPE);
                }
                break;
            case HISTORY_SUMMARY:
                historySummary(in, out);
                break;
            case HISTORY_DETAIL:
                historyDetail(in, out);
                break;
            case UPDATE_SUMMARY:
                // A new summary restarts the count of received bytes.
                updateVersion = in.getShort();
                updateLength = in.getInt();
                updateReceived = 0;
                out.put(OK);
                break;
            case UPDATE_DETAIL: {
                int offset = in.getInt();
                int length = in.getShort() & 0xFFFF;
                // An updateLength of 0 means no update is under way, so pieces before any summary
                // or after a finished update are refused. Pieces must come in order.
                if (updateLength == 0 || offset != updateReceived || length > in.remaining()) {
                    out.put(UPDATE_CHECK);
                    break;
                }
                updateReceived += length;
                // For example, a length of 1000 sent in pieces of 400 completes on the third
                // piece, and the version then switches.
                if (updateReceived >= updateLength) {
                    version = updateVersion;
                    updateLength = 0;
                }
                out.put(OK);
                break;
            }
            default:
                out.put(BAD_TYPE);
                break;
        }
    }

    private void historySummary(ByteBuffer in, ByteBuffer out) {
        int from = in.getInt();
        int to = in.getInt();
        int count = 0;
        // A count byte allows at most 255 nights, each 8 bytes: start(4), step(1), minutes(2),
        // stop mode(1).
        ByteBuffer items = ByteBuffer.allocate(8 * 255);
        for (Night n : nights) {
            if (n.startTime >= from && n.startTime <= to && count < 255) {
                items.putInt(n.startTime).put((byte) n.timeStep).putShort((short) n.minutes).put(n.stopMode);
                count++;
            }
        }
        items.flip();
        out.put(OK).put((byte) count).put(items);
    }

    /** Points of a stored night: start time, offset, count (at most 100 a request) */
    private void historyDetail(ByteBuffer in, ByteBuffer out) {
        int start = in.getInt();
        int offset = in.getShort() & 0xFFFF;
        int wanted = in.get() & 0xFF;
        Night night = null;
        // If two nights share a start time, the later one is used.
        for (Night n : nights) {
            if (n.startTime == start) {
                night = n;
            }
        }
        // The offset must lie inside the night.
        if (night == null || offset >= night.minutes) {
            out.put(NO_DATA);
            return;
        }
        // For example, a 130-minute night read from offset 100 with 50 wanted sends 30.
        int count = Math.min(Math.min(wanted, 100), night.minutes - offset);
        out.put(OK).put((byte) count);
        for (int m = offset; m < offset + count; m++) {
            // Each point is 5 bytes: two unsigned 2-byte features and an activity byte. Model 17
            // adds temperature and humidity, a byte each.
            out.putChar((char) night.feature1[m]).putChar((char) night.feature2[m]).put((byte) night.activity[m]);
            if (model == 17) {
                out.put((byte) night.temperature[m]).put((byte) night.humidity[m]);
            }
        }
    }

    /** Alarms: command, then ids (enable, stop, delete) or a count and the alarms (add, update, reset) */
    private synchronized void alarms(ByteBuffer in) {
        byte cmd = in.get();
        switch (cmd) {
            case 1:
                alarms.clear();
                break;
            case 2:
            case 3:
            case 4:
                while (in.remaining() >= 8) {
                    long seq = in.getLong();
                    byte[] a = alarms.get(seq);
                    if (cmd == 4) {
                        alarms.remove(seq);
                    } else if (a != null) {
                        a[0] = (byte) (cmd == 2 ? 1 : 0);
                    }
                }
                break;
            case 5:
            case 6:
            case 7: {
                if (cmd == 7) {
                    alarms.clear();
                }
                int count = in.hasRemaining() ? in.get() & 0xFF : 0;
                for (int i = 0; i < count && in.remaining() >= 17; i++) {
                    long seq = in.getLong();
                    byte[] a = new byte[5];
                    in.get(a);
                    in.getInt();
                    alarms.put(seq, a);
                }
                break;
            }
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- collecting

    /** The device's clock: collection starts inside the configured window and ends at its end */
    private void tick() {
        int now = now();
        int window = windowStart(now);
        // A window in which the app stopped collecting is not started again. Collection started by
        // the app (window 0) is never ended by the clock.
        if (!collecting && window != 0 && window != stoppedWindow) {
            startCollecting(window);
        } else if (collecting && collectWindow != 0 && now >= collectWindow + cfgMinutes * 60) {
            stopCollecting(Night.STOP_BY_TIME);
        }
        // Falling asleep is sent once per collection, as a notice the phone did not ask for.
        if (collecting && !sleepReported && now - collectStart >= SLEEP_ONSET_S) {
            sleepReported = true;
            sleepState = 1;
            sendPacket(1, sequence++, SLEEP_STATE, new byte[]{sleepState, wakeState});
        }
    }

    /** Start (seconds) of the configured window the time falls in, 0 if none */
    private int windowStart(int time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Today's and yesterday's windows are both tried in local time, so a window that crosses
        // midnight is still found after it. For example, 22:00 for 480 minutes, checked at 03:00
        // Tuesday, returns Monday's 22:00 if Monday is set.
        for (int back = 0; back <= 1; back++) {
            c.setTimeInMillis((time + (long) timezone) * 1000L);
            c.add(Calendar.DAY_OF_MONTH, -back);
            c.set(Calendar.HOUR_OF_DAY, cfgHour);
            c.set(Calendar.MINUTE, cfgMinute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Converts the local time back to seconds since the epoch.
            int start = (int) (c.getTimeInMillis() / 1000L - timezone);
            // Calendar counts Sunday as 1 up to Saturday as 7. (d + 5) % 7 maps Monday to 0 and
            // Sunday to 6, matching cfgWeek. The day tested is the window's start day.
            int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            if ((cfgWeek & (1 << day)) != 0 && time >= start && time < start + cfgMinutes * 60) {
                return start;
            }
        }
        return 0;
    }

    /** Starts collecting, in the window starting at window (0: started by the app) */
    private synchronized void startCollecting(int window) {
        // This does nothing while already collecting, so the first start's window and time stay.
        if (!collecting) {
            collecting = true;
            collectWindow = window;
            collectStart = now();
            sleepReported = false;
            sleepState = 0;
            wakeState = 0;
        }
    }

    private synchronized void stopCollecting(byte mode) {
        if (collecting) {
            collecting = false;
            // Stopping records the window collection ran in, or for app-started collection the
            // window the current time falls in (0 if none), so the clock does not restart it
            // there.
            stoppedWindow = collectWindow != 0 ? collectWindow : windowStart(now());
            // Only whole minutes count; under one minute stores nothing.
            int minutes = (now() - collectStart) / 60;
            if (minutes >= 1) {
                store(Night.madeUp(random.nextLong(), collectStart, minutes, mode));
            }
        }
    }

    /**
     * Collection, configuration and nights survive a lost link. Only the login and partial bytes
     * are dropped.
     */
    @Override
    void onLinkDown() {
        loggedIn = false;
        incoming.reset();
    }

    // ---------------------------------------------------------------- writing packets

    private void sendPacket(int type, byte seq, int msg, byte[] content) {
        // A packet count of 1 and index 0 mean every packet goes out whole. The CRC32 covers all
        // bytes before it, then the tail follows.
        ByteBuffer b = ByteBuffer.allocate(7 + 1 + content.length + 8);
        b.put((byte) 0).put((byte) type).put((byte) 1).put((byte) 0).put(seq).putShort(model).put((byte) msg)
                .put(content);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 0, b.position());
        b.putInt((int) crc.getValue()).putInt(TAIL);
        send(b.array());
    }
}
