/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * a RestOn bed monitor (Z1, Z2, Z4, and the pillow P1, which speaks the same protocol). Its packets, big-endian:
 * 0x12 0xEF, length(2, whole packet), version(1)=0, type(1: 0 ack, 1 notice, 2 request, 3 response), sequence(1),
 * CRC-8 of those 7 bytes (polynomial 0x07, initial and final value inverted), then, except in an ack, message type(1)
 * and message sequence(2); the content; CRC32 of everything before it(4). A request is answered by a response and a
 * notice by an ack, both with the request's sequence; an ack's content is a result code. The device keeps who logged
 * in, the time zone, sampling (monitoring) on or off, the sleep reminder, alarms and device settings written to it,
 * its versions and battery, and its stored nights; while the phone views real-time data it sends a point a second
 * (breath, heart, status, status value, sleep and wake flags; a Z4 also temperature and humidity), raw data
 * likewise. A monitoring session of a minute or more is stored as a night when sampling stops.
 */
package standin.ble;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.CRC32;

/**
 * Bytes from the phone pass through receive, which cuts out whole packets, then handle, which acks
 * notices and answers requests through request and its helpers. Timers started by notices send
 * real-time and raw points as notices of their own. sendPacket and sendAck frame every outgoing
 * packet: head fills the first eight bytes and crc32 closes the packet. State written by requests
 * is read back by the public getters, the alarms and config maps under this object's lock.
 */
public class RestonStandIn extends BleStandIn {

    // message types
    private static final int LOGIN = 0;
    private static final int LOGOUT = 1;
    private static final int NOTICE = 6;
    private static final int REALTIME_UP = 7;
    private static final int HISTORY_QUERY = 9;
    private static final int HISTORY_DOWN = 11;
    private static final int CONFIG_SET = 16;
    private static final int CONFIG_GET = 17;
    private static final int VERSION = 20;
    private static final int UPDATE = 21;
    private static final int SET_SAMPLING = 25;
    private static final int GET_SAMPLING = 26;
    private static final int PRODUCT_INFO = 27;
    private static final int POWER = 28;
    private static final int RAW_UP = 29;
    private static final int SET_SLEEP_REMIND = 30;
    private static final int ALARM = 32;
    private static final int ENVIRONMENT = 34;

    // result codes (RestonPacket.ErrType)
    private static final byte OK = 0;
    private static final byte INVALID_TYPE = 1;
    private static final byte PARAMETER = 2;
    private static final byte DEVICE_ID = 8;
    private static final byte NOT_LOGIN = 10;
    private static final byte INVALID_DATA = 11;
    private static final byte UPDATE_HW = 12;

    /** Records of a stored night in one history response */
    private static final int HISTORY_PAGE = 100;
    /** Raw samples a second, sent in pieces of RAW_PIECE */
    private static final int RAW_RATE = 50;
    private static final int RAW_PIECE = 10;
    /** After this long monitoring with someone in bed the device reports falling asleep */
    private static final int SLEEP_ONSET_S = 20 * 60;

    /**
     * Bytes received but not yet framed: receive keeps only a tail that may still start or
     * complete a packet, and onLinkDown empties it.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /**
     * Seeded from the base class's random; each real-time point and each raw piece advances it.
     */
    private final Vitals vitals;
    /**
     * Each timer is non-null only while it runs; the start methods cancel the previous timer
     * first, so at most one of each kind is scheduled.
     */
    private ScheduledFuture<?> realTimer;
    private ScheduledFuture<?> rawTimer;
    /**
     * Running count of raw samples sent, written at the head of each raw piece; stopRaw does not
     * reset it, so a new raw view continues the count.
     */
    private int rawIndex;
    /**
     * Packet sequence for packets the device starts itself; as a byte it wraps from 127 to -128,
     * which is the same bit pattern as 0x80 on the wire.
     */
    private byte sequence;
    /**
     * Message sequence of the device's own notices, raised once per real-time point or raw piece
     * and wrapping as a short.
     */
    private short messageSequence;

    // what the device keeps
    private final byte hwMajor = 1;
    private final byte hwMinor = 0;
    /**
     * Volatile because a finished update writes it while the test thread may read it through
     * getVersion.
     */
    private volatile byte swMajor = 1;
    private volatile byte swMinor = 26;
    /**
     * Guards every request except LOGIN; LOGOUT and onLinkDown clear it.
     */
    private volatile boolean loggedIn;
    private volatile int memberId;
    private volatile boolean sampling;
    /**
     * Seconds from now() when sampling was switched on; used for the stored night's length and for
     * the sleep onset.
     */
    private volatile int samplingStart;
    /**
     * Makes the sleep flag go out only once in each sampling session.
     */
    private volatile boolean sleepReported;
    private volatile boolean inBed = true;
    /** Sleep reminder: flag, hour, minute, weekdays */
    private volatile byte[] sleepRemind = new byte[4];
    /** Alarms by sequence id: open, smart offset, hour, minute, weekdays */
    private final Map<Long, byte[]> alarms = new LinkedHashMap<>();
    /** Device settings by type (RestonPacket.DeviceConfigType), e.g. 0xF0 the real-time interval in seconds */
    private final Map<Byte, Integer> config = new LinkedHashMap<>();
    /**
     * Update state: updateVersion is non-null only between an accepted summary and the piece that
     * completes it, and updateReceived is the offset the next piece must start at.
     */
    private int updateLength;
    private int updateReceived;
    private int updateCount;
    private byte[] updateVersion;

    /**
     * The four default settings are what CONFIG_GET reads back until CONFIG_SET overwrites them;
     * 0xF0 at 1 makes real-time points come every second.
     */
    RestonStandIn(BleDevices.Kind kind, String id, String address) {
        super(kind, id, address);
        vitals = new Vitals(random.nextLong());
        config.put((byte) 0x00, 8);
        config.put((byte) 0x01, 3);
        config.put((byte) 0x02, 6);
        config.put((byte) 0xF0, 1);
        madeUpNights(Night.STOP_BY_APP);
    }

    // ---------------------------------------------------------------- state for tests and the start

    public synchronized boolean isSampling() {
        return sampling;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getVersion() {
        // The minor part is padded to two digits, so 1 and 26 give "1.26" and 0 and 5 give "0.05".
        return swMajor + "." + String.format("%02d", swMinor);
    }

    /** The firmware the device runs, e.g. 0, 90 for 0.90 */
    public void setVersion(int major, int minor) {
        swMajor = (byte) major;
        swMinor = (byte) minor;
    }

    /** Sleep reminder as written: flag, hour, minute, weekdays */
    public byte[] getSleepRemind() {
        // Returns a copy, so a caller changing the array does not change what the device keeps.
        return sleepRemind.clone();
    }

    public synchronized Map<Long, byte[]> getAlarms() {
        return new LinkedHashMap<>(alarms);
    }

    public synchronized Map<Byte, Integer> getConfig() {
        return new LinkedHashMap<>(config);
    }

    /** Someone lies on the bed (the default) or not */
    public void setInBed(boolean inBed) {
        this.inBed = inBed;
    }

    // ---------------------------------------------------------------- framing

    @Override
    void receive(byte[] data) {
        // New bytes are appended to what earlier calls left over, and the whole buffer is scanned
        // from the start.
        incoming.write(data, 0, data.length);
        byte[] all = incoming.toByteArray();
        int pos = 0;
        while (true) {
            int start = -1;
            // A head candidate needs the two magic bytes and, at offset 7, the CRC-8 of the seven
            // bytes before it, so at least 8 bytes are needed to test a start.
            for (int i = pos; i + 8 <= all.length; i++) {
                if (all[i] == 0x12 && all[i + 1] == (byte) 0xEF && crc8(all, i, 7) == all[i + 7]) {
                    start = i;
                    break;
                }
            }
            if (start < 0) {
                // With no head found, only the last 7 bytes (or those from pos, if pos is later)
                // are kept, since a head may begin there and finish with the next data; for
                // example, 20 bytes with no head keep bytes 13 to 19.
                pos = Math.max(pos, all.length - 7);
                break;
            }
            int length = ((all[start + 2] & 0xFF) << 8) | (all[start + 3] & 0xFF);
            // Thirteen bytes is the smallest packet, an ack: an 8-byte head, a result code and the
            // CRC32. A shorter length marks a false head, so the search resumes one byte later.
            if (length < 13) {
                pos = start + 1;
                continue;
            }
            // The packet is not complete yet, so bytes from its start are kept and the loop waits
            // for more data.
            if (start + length > all.length) {
                pos = start;
                break;
            }
            byte[] packet = Arrays.copyOfRange(all, start, start + length);
            pos = start + length;
            CRC32 crc = new CRC32();
            crc.update(packet, 0, length - 4);
            // A packet whose CRC32 does not match is dropped without a reply, and scanning
            // continues after it.
            if ((int) crc.getValue() == ByteBuffer.wrap(packet, length - 4, 4).getInt()) {
                handle(packet);
            }
        }
        // Keeps only the unconsumed bytes from pos on, for the next call.
        incoming.reset();
        incoming.write(all, pos, all.length - pos);
    }

    private void handle(byte[] packet) {
        // Type and sequence are read from the head; an ack from the phone needs no answer.
        int type = packet[5];
        byte seq = packet[6];
        if (type == 0) {
            return;
        }
        // The content runs from byte 8 to just before the CRC32, and slice makes its positions
        // start at 0. Its first three bytes are the message type and message sequence.
        ByteBuffer in = ByteBuffer.wrap(packet, 8, packet.length - 12).slice();
        int msg = in.get() & 0xFF;
        short msgSeq = in.getShort();
        // Only the NOTICE message is acted on, but every notice gets an OK ack carrying its packet
        // sequence.
        if (type == 1) {
            if (msg == NOTICE) {
                notice(in);
            }
            sendAck(seq, OK);
        } else if (type == 2) {
            ByteBuffer out = ByteBuffer.allocate(4096);
            try {
                request(msg, in, out);
            } catch (RuntimeException e) {
                out.clear();
                out.put(PARAMETER);
            }
            out.flip();
            byte[] content = new byte[out.remaining()];
            out.get(content);
            // The response repeats the request's sequence, message type and message sequence.
            sendPacket(3, seq, msg, msgSeq, content);
        }
    }

    // ---------------------------------------------------------------- requests

    private void request(int msg, ByteBuffer in, ByteBuffer out) {
        // Without a login, every message but LOGIN gets NOT_LOGIN alone.
        if (msg != LOGIN && !loggedIn) {
            out.put(NOT_LOGIN);
            return;
        }
        switch (msg) {
            case LOGIN:
                login(in, out);
                break;
            case LOGOUT:
                loggedIn = false;
                // Logging out answers OK and the device's time; sampling and timers keep running.
                out.put(OK).putInt(now());
                break;
            case HISTORY_QUERY:
                historyQuery(in, out);
                break;
            case HISTORY_DOWN:
                historyDown(in, out);
                break;
            // Content is a count, then pairs of type(1) and value(4). A repeated type overwrites
            // the earlier value, and restartRealTime applies a new interval only if real-time data
            // is already running.
            case CONFIG_SET: {
                int count = in.get() & 0xFF;
                synchronized (this) {
                    for (int i = 0; i < count; i++) {
                        config.put(in.get(), in.getInt());
                    }
                }
                out.put(OK);
                restartRealTime();
                break;
            }
            case CONFIG_GET: {
                // Empty content gives OK with a count of 0; a type never set reads back as 0.
                int count = in.hasRemaining() ? in.get() & 0xFF : 0;
                out.put(OK).put((byte) count);
                for (int i = 0; i < count; i++) {
                    byte t = in.get();
                    Integer v;
                    synchronized (this) {
                        v = config.get(t);
                    }
                    out.put(t).putInt(v == null ? 0 : v);
                }
                break;
            }
            case VERSION:
                out.put(OK).put(hwMajor).put(hwMinor).put(swMajor).put(swMinor);
                break;
            case UPDATE:
                update(in, out);
                break;
            case SET_SAMPLING: {
                // A 4-byte field before the flag is skipped; any flag other than 1 stops sampling.
                in.getInt();
                setSampling(in.get() == 1);
                out.put(OK);
                break;
            }
            case GET_SAMPLING:
                out.put(OK).put((byte) (sampling ? 1 : 0));
                break;
            // The production time is a fixed base plus the id's hash modulo 40000000 seconds, so
            // each id gets the same time on every call, within about 463 days of the base. The id
            // is cut or zero-padded to 13 bytes.
            case PRODUCT_INFO:
                // hardware kind, model, hardware version, production date, then the 13-byte id
                out.put(OK).put((byte) 1).put((byte) kind.deviceType).put(hwMajor).put(hwMinor)
                        .putInt(1483228800 + Math.floorMod(id.hashCode(), 40000000))
                        .put(Arrays.copyOf(id.getBytes(StandardCharsets.US_ASCII), 13));
                break;
            case POWER:
                // Charging and battery are the base class's fields.
                out.put(OK).put((byte) (charging ? 1 : 0)).put((byte) battery);
                break;
            case SET_SLEEP_REMIND:
                // A reminder shorter than 4 bytes is ignored, yet the answer is still OK. A new
                // array replaces the old one, so a getter sees either the whole old reminder or
                // the whole new one.
                if (in.remaining() >= 4) {
                    byte[] remind = new byte[4];
                    in.get(remind);
                    sleepRemind = remind;
                }
                out.put(OK);
                break;
            case ALARM:
                // Answered OK whatever the command, including unknown ones.
                alarms(in);
                out.put(OK);
                break;
            case ENVIRONMENT:
                // Only a Z4 answers. It gives the last minute's temperature and humidity of the
                // newest stored night, or 24 and 50 when there is no night or the night has no
                // minutes.
                if (kind == BleDevices.Kind.RESTON_Z4) {
                    Night latest = nights.isEmpty() ? null : nights.get(nights.size() - 1);
                    int t = latest == null || latest.minutes == 0 ? 24 : latest.temperature[latest.minutes - 1];
                    int h = latest == null || latest.minutes == 0 ? 50 : latest.humidity[latest.minutes - 1];
                    out.put(OK).putShort((short) t).putShort((short) h);
                } else {
                    out.put(INVALID_TYPE);
                }
                break;
            default:
                out.put(INVALID_TYPE);
                break;
        }
    }

    /** Login: id(13) time(4) a description of the values that follow (member id, time zone) and the values */
    private void login(ByteBuffer in, ByteBuffer out) {
        byte[] given = new byte[13];
        in.get(given);
        in.getInt();
        // The given id must equal the device id in ASCII, zero-padded to 13 bytes; a 10-character
        // id must be followed by three zero bytes.
        if (!Arrays.equals(given, Arrays.copyOf(id.getBytes(StandardCharsets.US_ASCII), 13))) {
            out.put(DEVICE_ID);
            return;
        }
        int count = in.get() & 0xFF;
        // Descriptors are pairs of type and length, and the values follow in the same order.
        byte[][] desc = new byte[count][2];
        for (int i = 0; i < count; i++) {
            desc[i][0] = in.get();
            desc[i][1] = in.get();
        }
        int member = 0;
        for (int i = 0; i < count; i++) {
            switch (desc[i][0]) {
                // Member id (type 2) and time zone (type 3) are read as 4-byte ints whatever
                // length their descriptor states; other values are skipped by their stated length.
                case 2:
                    member = in.getInt();
                    break;
                case 3:
                    timezone = in.getInt();
                    break;
                default:
                    in.position(in.position() + (desc[i][1] & 0xFF));
                    break;
            }
        }
        // A missing or non-positive member id gives PARAMETER and leaves the login state
        // unchanged, though a time zone in the same request has already been written.
        if (member <= 0) {
            out.put(PARAMETER);
            return;
        }
        memberId = member;
        loggedIn = true;
        out.put(OK).putInt(now());
    }

    private void historyQuery(ByteBuffer in, ByteBuffer out) {
        byte type = in.get();
        int from = in.getInt();
        int to = in.getInt();
        int count = 0;
        int first = 0;
        int last = 0;
        ByteBuffer items = ByteBuffer.allocate(4096);
        for (Night n : nights) {
            // The range includes both ends. Type 0 lists each matching night as start(4), step(2),
            // minutes(4) and stop mode(1); type 1 gives one summary of the count and the first and
            // last matching start in list order.
            if (n.startTime >= from && n.startTime <= to) {
                if (count == 0) {
                    first = n.startTime;
                }
                last = n.startTime;
                count++;
                items.putInt(n.startTime).putShort((short) n.timeStep).putInt(n.minutes).put(n.stopMode);
            }
        }
        if (type == 0) {
            out.put(OK).put(type).putShort((short) count);
            items.flip();
            out.put(items);
        } else if (type == 1) {
            out.put(OK).put(type).putShort((short) 1).putInt(count).putInt(first).putInt(last);
        } else {
            out.put(PARAMETER);
        }
    }

    /** A page of a stored night from the given index, with the fields asked for */
    private void historyDown(ByteBuffer in, ByteBuffer out) {
        int start = in.getInt();
        int index = in.getInt();
        // The requested count is read as an unsigned 16-bit value.
        int wanted = in.getShort() & 0xFFFF;
        int fields = in.get() & 0xFF;
        byte[][] desc = new byte[fields][2];
        for (int i = 0; i < fields; i++) {
            desc[i][0] = in.get();
            desc[i][1] = in.get();
        }
        Night night = null;
        // If several nights share the start time, the last one in the list is used.
        for (Night n : nights) {
            if (n.startTime == start) {
                night = n;
            }
        }
        // An index equal to the night's length is accepted and gives a page of 0 points.
        if (night == null || index < 0 || index > night.minutes) {
            out.put(INVALID_DATA);
            return;
        }
        // For example, a 480-minute night asked from index 450 for 200 points gives min(100,
        // min(200, 30)) = 30 points.
        int count = Math.min(HISTORY_PAGE, Math.min(wanted, night.minutes - index));
        // The descriptors are echoed so the reader knows the width and order of each point's
        // values.
        out.put(OK).putInt(start).putInt(index).putShort((short) count).put((byte) fields);
        for (byte[] d : desc) {
            out.put(d[0]).put(d[1]);
        }
        for (int m = index; m < index + count; m++) {
            for (byte[] d : desc) {
                // Each value is written in the width its descriptor asks for.
                put(out, d[1], pointField(night, m, d[0]));
            }
        }
    }

    private static int pointField(Night n, int m, int type) {
        switch (type) {
            case 0:
                return n.breath[m];
            case 1:
                return n.heart[m];
            case 2:
                return n.status[m];
            case 3:
                return n.statusValue[m];
            case 16:
                return n.temperature[m];
            case 17:
                return n.humidity[m];
            // Unknown field types read as 0; m must lie within the night's arrays.
            default:
                return 0;
        }
    }

    private static void put(ByteBuffer out, int len, int value) {
        // Values are cut to the width by casts; widths other than 1, 2 or 4 write nothing.
        if (len == 1) {
            out.put((byte) value);
        } else if (len == 2) {
            out.putShort((short) value);
        } else if (len == 4) {
            out.putInt(value);
        }
    }

    /**
     * Firmware: a summary (the model the firmware is for, as the first two characters of the device's name, e.g. 'Z'
     * '2'; its version, length, checksums), then pieces (offset, length, bytes)
     */
    private void update(ByteBuffer in, ByteBuffer out) {
        // Step 0 is the summary; any other step is a piece.
        byte step = in.get();
        if (step == 0) {
            byte model = in.get();
            byte model2 = in.get();
            byte[] sw = {in.get(), in.get()};
            updateLength = in.getInt();
            // The first two bytes must match the first two characters of the device id, or the
            // answer is UPDATE_HW and no update is started.
            if (model != (byte) id.charAt(0) || model2 != (byte) id.charAt(1)) {
                out.put(UPDATE_HW);
                return;
            }
            updateVersion = sw;
            updateReceived = 0;
            updateCount = 0;
            out.put(OK).putShort((short) 1);
        } else {
            int offset = in.getInt();
            int length = in.getShort() & 0xFFFF;
            // Pieces must arrive in order with no gaps or repeats, each starting exactly where the
            // last ended, and only after an accepted summary. Their bytes are counted but not
            // kept.
            if (updateVersion == null || offset != updateReceived || length > in.remaining()) {
                out.put(PARAMETER);
                return;
            }
            updateReceived += length;
            updateCount++;
            // The answer carries the running count of accepted pieces, 1 for the first.
            out.put(OK).putShort((short) updateCount);
            // For example, a length of 1000 sent as pieces of 512 and 488 switches the version
            // after the second piece; clearing updateVersion makes later pieces fail until a new
            // summary.
            if (updateReceived >= updateLength) {
                swMajor = updateVersion[0];
                swMinor = updateVersion[1];
                updateVersion = null;
            }
        }
    }

    /** Alarms: command, then ids (enable, stop, delete) or a count and the alarms (add, update, reset) */
    private synchronized void alarms(ByteBuffer in) {
        byte cmd = in.get();
        switch (cmd) {
            // Command 1 clears all alarms. Commands 2 and 3 set the open byte of each listed id to
            // 1 or 0, command 4 removes each listed id, and unknown ids are skipped.
            case 1:
                alarms.clear();
                break;
            case 2:
            case 3:
            case 4:
                // Ids are 8 bytes each; a trailing piece shorter than 8 bytes is ignored.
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
                // Each alarm record is 17 bytes: an 8-byte id, the five kept bytes and 4 skipped
                // bytes. Reading stops early if fewer bytes remain. Add and update both put, so an
                // existing id is replaced.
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

    // ---------------------------------------------------------------- monitoring and real-time data

    private synchronized void setSampling(boolean on) {
        // Switching on while already on keeps the first start time; switching off while off does
        // nothing.
        if (on && !sampling) {
            sampling = true;
            samplingStart = now();
            sleepReported = false;
        } else if (!on && sampling) {
            sampling = false;
            // Whole minutes only: 150 seconds store a 2-minute night, while 59 seconds store
            // nothing.
            int minutes = (now() - samplingStart) / 60;
            if (minutes >= 1) {
                store(Night.madeUp(random.nextLong(), samplingStart, minutes, Night.STOP_BY_APP));
            }
        }
    }

    /** Notices of the phone: view real-time data or raw data, or not; clear a status */
    private void notice(ByteBuffer in) {
        // Each entry is a type and one further byte that is skipped: 0 and 1 start and stop
        // real-time data, 2 and 3 start and stop raw data.
        int count = in.get() & 0xFF;
        for (int i = 0; i < count; i++) {
            byte type = in.get();
            in.get();
            switch (type) {
                case 0:
                    startRealTime();
                    break;
                case 1:
                    stopRealTime();
                    break;
                case 2:
                    startRaw();
                    break;
                case 3:
                    stopRaw();
                    break;
                default:
                    break;
            }
        }
    }

    private void startRealTime() {
        // Stopping first keeps at most one real-time timer running.
        stopRealTime();
        Integer interval;
        synchronized (this) {
            interval = config.get((byte) 0xF0);
        }
        // The interval is setting 0xF0 in seconds, at least 1: a missing value or 0 gives 1000 ms,
        // and 5 gives 5000 ms.
        realTimer = every(1000L * Math.max(1, interval == null ? 1 : interval), this::sendRealTime);
    }

    private void restartRealTime() {
        // Restarts only a running timer, so a CONFIG_SET alone never starts real-time data.
        if (realTimer != null) {
            startRealTime();
        }
    }

    private void stopRealTime() {
        if (realTimer != null) {
            // cancel(false) lets a send already in progress finish.
            realTimer.cancel(false);
            realTimer = null;
        }
    }

    private void startRaw() {
        stopRaw();
        // Pieces of 10 samples every 1000 * 10 / 50 = 200 ms make 50 samples a second.
        rawTimer = every(1000L * RAW_PIECE / RAW_RATE, this::sendRaw);
    }

    private void stopRaw() {
        if (rawTimer != null) {
            rawTimer.cancel(false);
            rawTimer = null;
        }
    }

    @Override
    void onLinkDown() {
        // A dropped link stops both streams, logs out and discards partial bytes; sampling,
        // settings and stored nights remain.
        stopRealTime();
        stopRaw();
        loggedIn = false;
        incoming.reset();
    }

    private void sendRealTime() {
        vitals.next(inBed);
        int sleepFlag = 0;
        // The sleep flag is 1 on the first point at least 1200 seconds after sampling began with
        // someone in bed, and 0 on every other point.
        if (sampling && inBed && !sleepReported && now() - samplingStart >= SLEEP_ONSET_S) {
            sleepReported = true;
            sleepFlag = 1;
        }
        boolean env = kind == BleDevices.Kind.RESTON_Z4;
        ByteBuffer out = ByteBuffer.allocate(64);
        // The device's time, then two short fields of 0 and 1.
        out.putInt(now()).putShort((short) 0).putShort((short) 1);
        // A field count of 6, or 8 on a Z4, then type and length pairs. Types 0, 1, 2, 3, 5 and 6
        // are one byte each; a Z4 adds 16 and 17 at two bytes each.
        out.put((byte) (env ? 8 : 6));
        out.put((byte) 0).put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 2).put((byte) 1)
                .put((byte) 3).put((byte) 1).put((byte) 5).put((byte) 1).put((byte) 6).put((byte) 1);
        if (env) {
            out.put((byte) 16).put((byte) 2).put((byte) 17).put((byte) 2);
        }
        // Values follow in descriptor order: breath, heart, status, status value, the sleep flag
        // and a fixed 0.
        out.put((byte) vitals.breathRate).put((byte) vitals.heartRate).put((byte) vitals.status)
                .put((byte) vitals.statusValue).put((byte) sleepFlag).put((byte) 0);
        if (env) {
            // A Z4 always reports 24 and 50 here, unlike the ENVIRONMENT request.
            out.putShort((short) 24).putShort((short) 50);
        }
        out.flip();
        byte[] content = new byte[out.remaining()];
        out.get(content);
        // Sent as a notice; the phone's ack is ignored by handle.
        sendPacket(1, nextSequence(), REALTIME_UP, messageSequence++, content);
    }

    private void sendRaw() {
        int[] values = vitals.raw(RAW_PIECE, RAW_RATE, inBed);
        ByteBuffer out = ByteBuffer.allocate(8 + 2 * values.length);
        // Header: the running sample index, a zero short, and the sample count.
        out.putInt(rawIndex).putShort((short) 0).putShort((short) values.length);
        for (int v : values) {
            out.putShort((short) v);
        }
        rawIndex += values.length;
        // The buffer is sized exactly to the header plus 2 bytes a sample, so the whole array is
        // the content; 10 samples make 28 bytes.
        sendPacket(1, nextSequence(), RAW_UP, messageSequence++, out.array());
    }

    // ---------------------------------------------------------------- writing packets

    private byte nextSequence() {
        // Post-increment: returns the current value, then advances it.
        return sequence++;
    }

    private void sendAck(byte seq, byte code) {
        // An ack is 13 bytes: the head, the result code at byte 8 and the CRC32. It carries no
        // message type or message sequence.
        byte[] packet = new byte[13];
        head(packet, 0, seq);
        packet[8] = code;
        crc32(packet);
        send(packet);
    }

    private void sendPacket(int type, byte seq, int msg, short msgSeq, byte[] content) {
        byte[] packet = new byte[8 + 3 + content.length + 4];
        head(packet, type, seq);
        // The message type and message sequence follow the head, then the content, leaving the
        // last 4 bytes for the CRC32.
        ByteBuffer b = ByteBuffer.wrap(packet, 8, packet.length - 8);
        b.put((byte) msg).putShort(msgSeq).put(content);
        crc32(packet);
        send(packet);
    }

    private static void head(byte[] packet, int type, byte seq) {
        packet[0] = 0x12;
        packet[1] = (byte) 0xEF;
        // The length comes from the array, so the caller must size the array before calling head.
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        packet[4] = 0;
        packet[5] = (byte) type;
        packet[6] = seq;
        // The CRC-8 is computed after bytes 0 to 6 are set, so it has to be the last step of the
        // head.
        packet[7] = crc8(packet, 0, 7);
    }

    private static void crc32(byte[] packet) {
        CRC32 crc = new CRC32();
        // Covers every byte but the last four, so it must run after the whole packet is filled.
        crc.update(packet, 0, packet.length - 4);
        ByteBuffer.wrap(packet, packet.length - 4, 4).putInt((int) crc.getValue());
    }

    /** CRC-8, polynomial x^8+x^2+x+1, most significant bit first, initial value and result inverted */
    static byte crc8(byte[] data, int from, int len) {
        // Starts from 0xFF, so for a length of 0 the loop is skipped and the result is ~0xFF,
        // which is 0x00.
        int crc = 0xFF;
        for (int i = from; i < from + len; i++) {
            // Each byte is XORed into the register, then shifted out bit by bit, XORing with 0x07
            // whenever the top bit was set.
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        // The final complement; also used by receive to check a head.
        return (byte) (~crc & 0xFF);
    }
}
