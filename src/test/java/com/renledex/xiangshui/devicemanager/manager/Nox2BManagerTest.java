/*
 * Feeds Nox2BManager, under Robolectric, packets it built itself, cut into 20-byte pieces and
 * passed through handleLeData. In these tests a packet with head type 3 is queued in
 * mReceiveDataPack for a pending request and raises no callback. A type 1 packet reaches the
 * registered callback with sender test and is not queued, and a packet with a changed content byte
 * reaches neither.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a Nox2 sends arrives in 20-byte Bluetooth pieces; the manager joins, checks and dispatches it. */
@RunWith(RobolectricTestRunner.class)
public class Nox2BManagerTest {

    private Nox2BManager manager;
    /**
     * Each test runs on a new instance, so this list starts empty every time.
     */
    private final List<CallbackData> received = new ArrayList<>();

    @Before
    public void setUp() {
        manager = new Nox2BManager(RuntimeEnvironment.getApplication());
        // The name test comes back as the sender of each callback; state changes are ignored.
        manager.registCallBack(new BaseCallback() {
            @Override
            public void onStateChange(IDeviceManager m, String sender, CONNECTION_STATE state) {
            }

            @Override
            public void onDataCallback(CallbackData cd) {
                received.add(cd);
            }
        }, "test");
    }

    private void receiveInPieces(byte[] bytes) {
        // A 45-byte packet would go as 20, 20 and 5 bytes.
        for (int i = 0; i < bytes.length; i += 20) {
            manager.handleLeData(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    private byte[] built(byte type, byte msgType, DataPacket.BasePacket content) {
        // buildDataPacket chooses the sequence number, so the test reads it from the bytes rather
        // than setting it.
        DataPacket p = manager.buildDataPacket(type, msgType, content);
        return Arrays.copyOf(p.buffer.array(), p.buffer.limit());
    }

    @Test
    public void aResponseBuiltByTheManagerReachesTheWaitingRequest() {
        DataPacket.BaseRspPack ack = new DataPacket.BaseRspPack();
        byte[] bytes = built((byte) 3, Nox2Packet.PacketMsgType.LIGHT_CTRL, ack);
        receiveInPieces(bytes);
        DataPacket read = manager.mReceiveDataPack.poll();
        assertNotNull(read);
        // Byte 4 of the head holds the sequence number.
        assertEquals(bytes[4], read.head.senquence);
        assertEquals(Nox2Packet.PacketMsgType.LIGHT_CTRL, read.msg.type);
        assertTrue(received.isEmpty());
    }

    @Test
    public void aPacketWithABadCrcIsDropped() {
        byte[] bytes = built((byte) 3, Nox2Packet.PacketMsgType.LIGHT_CTRL, new DataPacket.BaseRspPack());
        // Byte 8 is the first content byte after the head and the type, so the CRC32 check fails.
        bytes[8] ^= 0x01;
        receiveInPieces(bytes);
        assertNull(manager.mReceiveDataPack.poll());
    }

    @Test
    public void aReportOfTheDeviceIsCalledBackWithItsType() {
        DataPacket.BaseRspPack log = new DataPacket.BaseRspPack();
        log.rspCode = 1;
        receiveInPieces(built((byte) 1, Nox2Packet.PacketMsgType.LOG_GET, log));
        assertEquals(1, received.size());
        assertEquals(Nox2Packet.PacketMsgType.LOG_GET, received.get(0).getType());
        assertEquals("test", received.get(0).getSender());
        assertNull(manager.mReceiveDataPack.poll());
    }
}
