/*
 * Stand-in for the Bluetooth devices (RestOn, SleepDot, Nox2 B, NoxSA B, mattress Bluetooth set-up), not the devices:
 * the Bluetooth side of the Wi-Fi mattress (M5, M6), used to set it up. Over Bluetooth it speaks the frames it speaks
 * to the socket server, big-endian: version(1) from(1) channel(4) type(1: 0 ack, 1 notice, 2 request, 3 response)
 * frame count(2) frame number(2) serial(2) [0xC350(2) device type(2)] message type(2) content CRC32(4, of everything
 * before it) end "$_@-"(4); a response has the request's serial and message type, and its content starts with a
 * status(2, 0 success). It answers: server address (0x03A2: host(32) port(2)), id and versions (0x0202), the Wi-Fi
 * it is on (0x03A1) and its state (0x04A0: 0 off, 1 joining, 2 joined), and the Wi-Fi to join (0x03A0: SSID(33),
 * then the password from byte 34); it joins any network with a name two seconds after being told, then dials the
 * server address it was given: it is online on the socket stand-in of this process listening there
 * (SocketStandIn.deviceJoined). The settings it was given can be read here.
 */
package standin.ble;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import standin.socket.SocketStandIn;

/**
 * incoming and parts are touched only on the radio thread, in receive and onLinkDown.
 */
public class MattressStandIn extends BleStandIn {

    private static final short SET_SERVER = 0x03A2;
    private static final short DEVICE_INFO = 0x0202;
    private static final short WIFI_SSID = 0x03A1;
    private static final short WIFI_CONFIG = 0x03A0;
    private static final short WIFI_STATE = 0x04A0;

    private static final short SUCCESS = 0x0000;
    private static final short FAIL = 0x0100;
    private static final short SPECIAL = (short) 0xC350;
    private static final byte[] END = {'$', '_', '@', '-'};

    private static final byte WIFI_OFF = 0;
    private static final byte WIFI_JOINING = 1;
    private static final byte WIFI_JOINED = 2;
    private static final int WIFI_JOIN_MS = 2000;

    /**
     * Bytes kept across writes, so one frame may arrive over several writes.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /** Content of a request split over frames, until its last frame */
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    // what the mattress keeps
    private volatile short hardware = 0x0102;
    private volatile short version = 156;
    private volatile String serverHost = "";
    private volatile int serverPort;
    private volatile String wifiSsid = "";
    private volatile String wifiPassword = "";
    private volatile byte wifiState = WIFI_OFF;

    MattressStandIn(BleDevices.Kind kind, String id, String address) {
        super(kind, id, address);
    }

    // ---------------------------------------------------------------- state for tests and the start

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    /** 0 off, 1 joining, 2 joined */
    public int getWifiState() {
        return wifiState;
    }

    public String getVersion() {
        // 156 is shown as "1.56".
        return String.format("%d.%02d", version / 100, version % 100);
    }

    // ---------------------------------------------------------------- framing

    @Override
    void receive(byte[] data) {
        for (byte b : data) {
            incoming.write(b);
            byte[] all = incoming.toByteArray();
            int n = all.length;
            if (n < 4 || !Arrays.equals(Arrays.copyOfRange(all, n - 4, n), END)) {
                continue;
            }
            // A frame ends at the first "$_@-" seen.
            incoming.reset();
            // 23 is the smallest frame: a 13-byte header, a 2-byte message type, then CRC and end
            // (8). Anything shorter is dropped without a reply.
            if (n < 15 + 8) {
                continue;
            }
            CRC32 crc = new CRC32();
            crc.update(all, 0, n - 8);
            // A frame whose CRC does not match is dropped without a reply.
            if ((int) crc.getValue() != ByteBuffer.wrap(all, n - 8, 4).getInt()) {
                continue;
            }
            frame(all);
        }
    }

    private void frame(byte[] f) {
        ByteBuffer b = ByteBuffer.wrap(f);
        // Skips version, from and channel (1 + 1 + 4 bytes).
        b.position(6);
        byte type = b.get();
        short count = b.getShort();
        short number = b.getShort();
        short serial = b.getShort();
        short deviceType = 0;
        short msg = b.getShort();
        boolean special = msg == SPECIAL;
        if (special) {
            deviceType = b.getShort();
            msg = b.getShort();
        }
        parts.write(f, b.position(), f.length - 8 - b.position());
        // Frame numbers count from 0, so content is collected until number count - 1. A count of 0
        // or 1 ends at the first frame.
        if (number + 1 < count) {
            return;
        }
        byte[] content = parts.toByteArray();
        parts.reset();
        // A notice gets an ack with a success status. A request gets a response. Acks and
        // responses are dropped, along with their collected content.
        if (type == 1) {
            reply((byte) 0, serial, special, deviceType, msg, ByteBuffer.allocate(2).putShort(SUCCESS).array());
        } else if (type == 2) {
            reply((byte) 3, serial, special, deviceType, msg, request(msg, ByteBuffer.wrap(content)));
        }
    }

    private byte[] request(short msg, ByteBuffer in) {
        // 128 is enough: the largest reply is the 35 bytes of WIFI_SSID.
        ByteBuffer out = ByteBuffer.allocate(128);
        switch (msg) {
            case SET_SERVER: {
                // 32 bytes of host plus 2 bytes of port.
                if (in.remaining() < 34) {
                    out.putShort(FAIL);
                    break;
                }
                serverHost = text(in, 32);
                // Read unsigned, so 0xFFFF gives 65535.
                serverPort = in.getShort() & 0xFFFF;
                dialServer();
                out.putShort(SUCCESS);
                break;
            }
            case DEVICE_INFO:
                // The id is padded with zeros or cut to 14 bytes; a 13-character id gets one zero.
                out.putShort(SUCCESS).put(Arrays.copyOf(id.getBytes(StandardCharsets.US_ASCII), 14))
                        .putShort(hardware).putShort(version);
                break;
            case WIFI_SSID:
                out.putShort(SUCCESS).put(Arrays.copyOf(wifiSsid.getBytes(StandardCharsets.UTF_8), 33));
                break;
            case WIFI_CONFIG: {
                // 33 bytes of SSID, 1 byte skipped, then 65 bytes of password.
                if (in.remaining() < 99) {
                    out.putShort(FAIL);
                    break;
                }
                String ssid = text(in, 33);
                in.get();
                String password = text(in, 65);
                joinWifi(ssid, password);
                out.putShort(SUCCESS);
                break;
            }
            case WIFI_STATE:
                out.putShort(SUCCESS).put(wifiState);
                break;
            default:
                out.putShort(FAIL);
                break;
        }
        out.flip();
        byte[] content = new byte[out.remaining()];
        out.get(content);
        return content;
    }

    private void joinWifi(String ssid, String password) {
        wifiSsid = ssid;
        wifiPassword = password;
        wifiState = ssid.isEmpty() ? WIFI_OFF : WIFI_JOINING;
        if (!ssid.isEmpty()) {
            radio.schedule(() -> {
                // The join completes only if no other Wi-Fi was set within the two seconds.
                if (ssid.equals(wifiSsid)) {
                    wifiState = WIFI_JOINED;
                    dialServer();
                }
            }, WIFI_JOIN_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** On a network and given a server address: it comes online there */
    private void dialServer() {
        // Runs after either step, so server then Wi-Fi and Wi-Fi then server both come online.
        // SET_SERVER while already joined dials again.
        if (wifiState == WIFI_JOINED && serverPort > 0) {
            SocketStandIn.deviceJoined(serverHost, serverPort, id, kind.deviceType, wifiSsid);
        }
    }

    private static String text(ByteBuffer in, int len) {
        byte[] b = new byte[len];
        in.get(b);
        int n = 0;
        // Stops at the first zero, but all len bytes are consumed either way.
        while (n < len && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    @Override
    void onLinkDown() {
        // A half-received frame of a lost link does not carry over to the next one.
        incoming.reset();
        parts.reset();
    }

    // ---------------------------------------------------------------- writing frames

    private void reply(byte type, short serial, boolean special, short deviceType, short msg, byte[] content) {
        // 19 = 13 header bytes, 4 for the optional 0xC350 part and 2 for the message type. Without
        // the special part the buffer has 4 spare bytes, which copyOf trims.
        ByteBuffer b = ByteBuffer.allocate(19 + content.length + 8);
        // The from byte is 0x1A for M6 and 0x12 for M5. Channel is 0, with frame count 1 and
        // number 0, so every reply is a single frame.
        b.put((byte) 0).put((byte) ((kind == BleDevices.Kind.MATTRESS_M6 ? 3 : 2) << 3 | 0x02)).putInt(0).put(type)
                .putShort((short) 1).putShort((short) 0).putShort(serial);
        if (special) {
            b.putShort(SPECIAL).putShort(deviceType);
        }
        b.putShort(msg).put(content);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 0, b.position());
        b.putInt((int) crc.getValue()).put(END);
        send(Arrays.copyOf(b.array(), b.position()));
    }
}
