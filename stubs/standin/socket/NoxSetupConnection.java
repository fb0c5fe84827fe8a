/*
 * Stand-in for the app's socket server and the Wi-Fi devices behind it (not the maker's server or devices): a Nox in
 * set-up mode, as NoxConfigurationActivity reaches it on port 65533 (NoxConfigurationActivity.PORT), at the address
 * it answered the one-key set-up from or at the gateway of its own access point. Packets: 0xAC 0x98, version(1),
 * length(1), 0(1), command(1), content, CRC8(1). On connection it tells its id(14) and name(14) and firmware version
 * (2, hundredths, little end first) in a 37-byte packet and is on the network under its id (not online yet); each
 * packet of the phone (1 Wi-Fi: ssid(32) at 6; 5 server address: address(32) at 6, port(2, little end first) at 38,
 * both kept) gets a 7-byte answer of the same command. When the
 * phone lets it go (closes the connection) it restarts and is online: the phones that watch it are told.
 * From firmware 2.83 on it sends, a second later (the phone reads each packet alone), a 47-byte packet with the server
 * address it has (32) at 6, its port (2, little end first) at 38 and its MAC (6) at 40; below 2.83 it sends nothing
 * else, which the app then does not ask for.
 */
package standin.socket;

import com.renledex.xiangshui.devicemanager.ble.CRC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import static standin.socket.SocketFrames.fixed;
import static standin.socket.SocketFrames.string;

final class NoxSetupConnection implements Runnable {

    private final SocketStandIn server;
    private final Socket socket;
    private final DeviceState nox;

    NoxSetupConnection(SocketStandIn server, Socket socket, DeviceState nox) {
        this.server = server;
        this.socket = socket;
        this.nox = nox;
    }

    @Override
    public void run() {
        try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            nox.online = false;
            server.provisioned(nox);
            byte[] info = new byte[37];
            System.arraycopy(fixed(nox.deviceId, 14), 0, info, 6, 14);
            System.arraycopy(fixed("Nox-" + nox.deviceId.substring(Math.max(0, nox.deviceId.length() - 4)), 14), 0,
                    info, 20, 14);
            info[34] = (byte) nox.version;
            info[35] = (byte) (nox.version >> 8);
            out.write(packet(info, (byte) 0));
            out.flush();
            if (nox.version >= 283) {
                Thread.sleep(1000);
                byte[] address = new byte[47];
                synchronized (nox) {
                    System.arraycopy(fixed(nox.serverHost, 32), 0, address, 6, 32);
                    address[38] = (byte) nox.serverPort;
                    address[39] = (byte) (nox.serverPort >> 8);
                }
                System.arraycopy(nox.mac, 0, address, 40, 6);
                out.write(packet(address, (byte) 0));
                out.flush();
            }
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) >= 0) {
                if (n < 7 || buf[0] != (byte) 0xAC || buf[1] != (byte) 0x98) {
                    continue;
                }
                if (buf[5] == 1) {
                    synchronized (nox) {
                        nox.ssid = string(buf, 6, 32);
                    }
                } else if (buf[5] == 5 && n >= 40) {
                    synchronized (nox) {
                        nox.serverHost = string(buf, 6, 32);
                        nox.serverPort = (buf[38] & 0xff) | (buf[39] & 0xff) << 8;
                    }
                }
                out.write(packet(new byte[7], buf[5]));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the phone went away
        } finally {
            close();
            nox.online = true;
            server.cameOnline(nox);
        }
    }

    private static byte[] packet(byte[] p, byte command) {
        p[0] = (byte) 0xAC;
        p[1] = (byte) 0x98;
        p[2] = 1;
        p[3] = (byte) (p.length - 6);
        p[5] = command;
        p[p.length - 1] = CRC.CRC8((byte) 0, p, p.length - 1);
        return p;
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing
        }
        server.closed(this);
    }
}
