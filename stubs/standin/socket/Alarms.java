/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): the alarms
 * a lamp keeps, as SceneAlarmClock.fillBuffer writes them: seqid(8) isOpen smartFlag smartOffset hour minute weekday
 * cycle lazy volume lightIntensity [aroma speed, aroma lamps] oscillator musicFrom, the music source config (its
 * length depends on the source), 0, update time(4). Commands as the managers send them: 1 clear, 2 enable, 3 disable,
 * 4 delete, 5 add, 6 update, 7 reset.
 */
package standin.socket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class Alarms {

    private static final int FIXED = 8 + 10;

    private Alarms() {
    }

    /**
     * Nox over the server: command(1) count(1) alarms; enable, disable and delete name one alarm in the list.
     * Returns the seqids of the alarms the command named
     */
    static List<Long> apply(DeviceState d, byte cmd, int count, byte[] c, int offset, boolean aroma) {
        ByteBuffer in = ByteBuffer.wrap(c);
        in.position(offset);
        List<Long> named = new ArrayList<>();
        if (cmd == 1) {
            d.alarms.clear();
        } else if (cmd >= 2 && cmd <= 4) {
            if (in.remaining() >= 8) {
                named.add(in.getLong(in.position()));
                seq(d, cmd, in.getLong());
            }
        } else {
            named.addAll(list(d, cmd, count, in, aroma));
        }
        return named;
    }

    /** Nox2W and aroma lamp: command(1), then seqid(8) for enable, disable and delete, else count(1) alarms */
    static void applyNox2(DeviceState d, byte[] c, boolean aroma) {
        if (c.length == 0) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(c);
        byte cmd = in.get();
        if (cmd == 1) {
            d.alarms.clear();
        } else if (cmd >= 2 && cmd <= 4) {
            if (in.remaining() >= 8) {
                seq(d, cmd, in.getLong());
            }
        } else if (in.hasRemaining()) {
            list(d, cmd, in.get() & 0xFF, in, aroma);
        }
    }

    private static void seq(DeviceState d, byte cmd, long seqid) {
        int[] a = d.alarms.get(seqid);
        if (cmd == 4) {
            d.alarms.remove(seqid);
        } else if (a != null) {
            a[0] = cmd == 2 ? 1 : 0;
        }
    }

    private static List<Long> list(DeviceState d, byte cmd, int count, ByteBuffer in, boolean aroma) {
        List<Long> named = new ArrayList<>();
        if (cmd == 7) {
            d.alarms.clear();
        }
        for (int i = 0; i < count && in.remaining() >= FIXED + (aroma ? 1 : 0) + 2; i++) {
            int start = in.position();
            long seqid = in.getLong();
            int isOpen = in.get();
            int smartFlag = in.get();
            int smartOffset = in.get();
            int hour = in.get();
            int minute = in.get();
            int weekday = in.get() & 0xFF;
            int cycle = in.get();
            int lazy = in.get();
            int volume = in.get();
            int light = in.get();
            if (aroma) {
                in.get();
            }
            int oscillator = in.get();
            int from = in.get();
            d.alarms.put(seqid, new int[]{isOpen, hour, minute, weekday, smartFlag, smartOffset, cycle, lazy, volume,
                    light, oscillator, from});
            named.add(seqid);
            if (i + 1 < count && !skipConfig(in, from)) {
                break;
            }
            if (in.position() <= start) {
                break;
            }
        }
        return named;
    }

    /** Moves past a source config, the 0 and the update time; false when the next alarm cannot be found */
    private static boolean skipConfig(ByteBuffer in, int from) {
        int at = in.position();
        int[] lengths;
        if (from == 0) {
            lengths = new int[]{2, 3};
        } else if (in.remaining() >= 10) {
            int n = in.get(at + 9) & 0xFF;
            lengths = new int[]{10 + (from == 1 ? 3 : 2) * n};
        } else {
            return false;
        }
        for (int len : lengths) {
            int next = at + len + 5;
            if (next + FIXED <= in.limit() && plausible(in, next)) {
                in.position(next);
                return true;
            }
        }
        return false;
    }

    private static boolean plausible(ByteBuffer in, int at) {
        int isOpen = in.get(at + 8);
        int hour = in.get(at + 11);
        int minute = in.get(at + 12);
        return (isOpen == 0 || isOpen == 1) && hour >= 0 && hour < 24 && minute >= 0 && minute < 60;
    }
}
