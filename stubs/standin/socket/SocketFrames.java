/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): the frame
 * layout of devicemanager.socket.SocketFrame, written out in plain Java so the stand-in reads and writes exactly what
 * the phone's SocketManager writes and reads:
 * version(1) from(1) channel(4) type(1) frameCount(2) frameNum(2) serial(2) [0xC350(2) deviceType(2)] msgType(2)
 * content CRC32(4, over everything before it) end "$_@-"(4); big-endian. Message status = first two content bytes.
 */
package standin.socket;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

final class SocketFrames {

    static final byte TYPE_ACK = 0;
    static final byte TYPE_POST = 1;
    static final byte TYPE_REQUEST = 2;
    static final byte TYPE_RESPONSE = 3;

    static final short SPECIAL = (short) 0xC350;
    static final short SUCCESS = 0x0000;
    /** SocketFrame.FAIL: the status every manager reads as failure */
    static final short FAIL = 0x0100;
    static final short MSG_NOTICE = 0x0100;
    static final byte[] END = {'$', '_', '@', '-'};

    /** Content bytes per frame: a whole frame stays below the 1024 bytes the phone reads at a time */
    private static final int MAX_CONTENT = 900;
    private static final int HEAD = 15;

    private SocketFrames() {
    }

    /** One frame (or the frames of one message put together) */
    static final class Frame {
        byte version;
        byte from;
        int gallery;
        byte type;
        short frameCount = 1;
        short frameNum;
        short serial;
        boolean special;
        short deviceType;
        short msgType;
        byte[] content = new byte[0];

        short status() {
            return content.length >= 2 ? ByteBuffer.wrap(content).getShort() : 0;
        }

        @Override
        public String toString() {
            return "{type:" + type + ",serial:" + serial + ",msgType:0x" + Integer.toHexString(msgType & 0xFFFF)
                    + ",gallery:" + gallery + ",len:" + content.length + "}";
        }
    }

    /** Reads a frame written by SocketFrame.frame2Byte (with CRC and end mark), null when too short */
    static Frame decode(byte[] b) {
        if (b.length < HEAD + 8) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(b);
        Frame f = new Frame();
        f.version = in.get();
        f.from = in.get();
        f.gallery = in.getInt();
        f.type = in.get();
        f.frameCount = in.getShort();
        f.frameNum = in.getShort();
        f.serial = in.getShort();
        short s = in.getShort();
        int start = HEAD;
        if (s == SPECIAL) {
            if (b.length < HEAD + 4 + 8) {
                return null;
            }
            f.special = true;
            f.deviceType = in.getShort();
            f.msgType = in.getShort();
            start = HEAD + 4;
        } else {
            f.msgType = s;
        }
        f.content = Arrays.copyOfRange(b, start, b.length - 8);
        return f;
    }

    /** Whether the CRC32 before the end mark matches the bytes before it */
    static boolean crcOk(byte[] b) {
        if (b.length < 9) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(b, 0, b.length - 8);
        return (int) crc.getValue() == ByteBuffer.wrap(b, b.length - 8, 4).getInt();
    }

    /**
     * The frames of one message. Content is cut every MAX_CONTENT bytes and inside any end mark it holds, so no frame
     * carries the end mark before its own end (the phone cuts its stream at every end mark).
     */
    static List<byte[]> encode(byte type, short msgType, short serial, int gallery, boolean special, short deviceType,
                               byte[] content) {
        List<byte[]> chunks = new ArrayList<>();
        int begin = 0;
        for (int i = 0; i < content.length; i++) {
            boolean mark = i + 3 < content.length && content[i] == END[0] && content[i + 1] == END[1]
                    && content[i + 2] == END[2] && content[i + 3] == END[3];
            if (mark) {
                chunks.add(Arrays.copyOfRange(content, begin, i + 3));
                begin = i + 3;
            } else if (i + 1 - begin >= MAX_CONTENT) {
                chunks.add(Arrays.copyOfRange(content, begin, i + 1));
                begin = i + 1;
            }
        }
        if (begin < content.length || chunks.isEmpty()) {
            chunks.add(Arrays.copyOfRange(content, begin, content.length));
        }
        List<byte[]> frames = new ArrayList<>();
        for (int n = 0; n < chunks.size(); n++) {
            byte[] c = chunks.get(n);
            ByteBuffer out = ByteBuffer.allocate(HEAD + 4 + c.length + 8);
            out.put((byte) 0);
            out.put((byte) 0);
            out.putInt(gallery);
            out.put(type);
            out.putShort((short) chunks.size());
            out.putShort((short) n);
            out.putShort(serial);
            if (special) {
                out.putShort(SPECIAL);
                out.putShort(deviceType);
            }
            out.putShort(msgType);
            out.put(c);
            CRC32 crc = new CRC32();
            crc.update(out.array(), 0, out.position());
            out.putInt((int) crc.getValue());
            out.put(END);
            frames.add(Arrays.copyOf(out.array(), out.position()));
        }
        return frames;
    }

    /** Cuts a byte stream into frames at the end mark */
    static final class Splitter {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        List<byte[]> feed(byte[] data, int len) {
            List<byte[]> out = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                pending.write(data[i]);
                byte[] p = null;
                if (pending.size() >= 4 && data[i] == END[3]) {
                    p = pending.toByteArray();
                    int n = p.length;
                    if (p[n - 4] != END[0] || p[n - 3] != END[1] || p[n - 2] != END[2]) {
                        p = null;
                    }
                }
                if (p != null) {
                    out.add(p);
                    pending.reset();
                }
            }
            return out;
        }
    }

    /** Puts the frames of a message sent in several frames together (by serial) */
    static final class Assembler {
        private Frame partial;

        /** The whole message once its last frame is in, else null */
        Frame add(Frame f) {
            if (f.frameCount <= 1) {
                partial = null;
                return f;
            }
            if (f.frameNum == 0 || partial == null || partial.serial != f.serial) {
                partial = f;
            } else {
                byte[] c = Arrays.copyOf(partial.content, partial.content.length + f.content.length);
                System.arraycopy(f.content, 0, c, partial.content.length, f.content.length);
                partial.content = c;
                partial.frameNum = f.frameNum;
            }
            if (partial.frameNum + 1 >= partial.frameCount) {
                Frame done = partial;
                partial = null;
                return done;
            }
            return null;
        }
    }

    /* ---------------- content helpers ---------------- */

    /** A device id as the phone writes it: ASCII, cut or padded with zeros to 14 bytes */
    static byte[] id14(String id) {
        return fixed(id, 14);
    }

    static byte[] fixed(String s, int len) {
        byte[] out = new byte[len];
        if (s != null) {
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            System.arraycopy(b, 0, out, 0, Math.min(b.length, len));
        }
        return out;
    }

    /** A zero-padded string field, without its padding */
    static String string(byte[] b, int offset, int len) {
        if (offset >= b.length) {
            return "";
        }
        int end = Math.min(b.length, offset + len);
        int n = offset;
        while (n < end && b[n] != 0) {
            n++;
        }
        return new String(b, offset, n - offset, java.nio.charset.StandardCharsets.UTF_8).trim();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] shortBytes(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    static byte[] intBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
