/*
 * Round-trips Nox2Packet. Each test fills a packet through the same class the app uses, copies its
 * bytes and hands them to a fresh Nox2Packet, whose check tests the frame and whose parse decodes
 * head and content by message type. The cases are a work-mode response, an ack's result code, a
 * changed content byte, a changed tail, a frame missing its head, and a content too short for its
 * type.
 */
package com.renledex.xiangshui.devicemanager.ble.nox2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** Nox2 packets: 7-byte head, type, content, CRC32, tail; what the device sends starts with a result code. */
public class Nox2PacketTest {

    /** The work mode as a Nox2 reports it: result code, then the NoxWorkMode fields. */
    private static class WorkModeContent extends DataPacket.BasePacket {
        /**
         * The field order must match what parse reads for WORK_MODE; adding, dropping or
         * reordering a put shifts every later field.
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer b) {
            b.put((byte) 0);                                  // result code
            b.put((byte) 1).putLong(100);                     // scene running, scene id
            b.put((byte) 1).put((byte) 0).put((byte) 2);      // sleep aid, leave, alarm
            b.put((byte) 1).put((byte) 60);                   // light on, brightness
            b.put((byte) 1).put((byte) 10).put((byte) 20).put((byte) 30).put((byte) 40); // mode, r g b w
            b.put(INoxManager.AromatherapySpeed.FAST.value);
            return b;
        }
    }

    /**
     * Copying up to limit returns only the bytes fill wrote, leaving out any spare capacity of the
     * backing array.
     */
    private static byte[] packet(byte type, byte sn, byte msgType, DataPacket.BasePacket content) {
        Nox2Packet p = new Nox2Packet();
        p.msg = new Nox2Packet.Nox2PacketBody(msgType, content);
        // msg is assigned before fill, which serialises it together with the given head type and
        // sequence.
        p.fill(type, sn);
        return Arrays.copyOf(p.buffer.array(), p.buffer.limit());
    }

    @Test
    public void aBuiltPacketIsReadBackByTheSameCode() {
        byte[] bytes = packet((byte) 3, (byte) 12, Nox2Packet.PacketMsgType.WORK_MODE, new WorkModeContent());
        Nox2Packet read = new Nox2Packet();
        // check and parse each get their own wrap, so the position one advances does not affect
        // the other.
        assertTrue(read.check(ByteBuffer.wrap(bytes)));
        assertTrue(read.parse(ByteBuffer.wrap(bytes)));
        assertEquals(3, read.head.type);
        assertEquals(12, read.head.senquence);
        assertEquals(Nox2Packet.PacketMsgType.WORK_MODE, read.msg.type);
        Nox2Packet.WorkModeRsp rsp = (Nox2Packet.WorkModeRsp) read.msg.content;
        assertNotNull(rsp.workMode);
        // This holds because the content says a scene runs and its id is 100.
        assertTrue(rsp.workMode.isSceneRun(100));
        assertEquals(2, rsp.workMode.alarmStatus);
        assertEquals(60, rsp.workMode.light.brightness);
        assertEquals(30, rsp.workMode.light.b);
        assertEquals(INoxManager.AromatherapySpeed.FAST, rsp.workMode.aromatherapySpeed);
    }

    @Test
    public void anAckCarriesTheResultCode() {
        DataPacket.BaseRspPack ack = new DataPacket.BaseRspPack();
        ack.rspCode = 3;
        byte[] bytes = packet((byte) 0, (byte) 4, Nox2Packet.PacketMsgType.LIGHT_CTRL, ack);
        Nox2Packet read = new Nox2Packet();
        assertTrue(read.check(ByteBuffer.wrap(bytes)) && read.parse(ByteBuffer.wrap(bytes)));
        assertEquals(3, ((DataPacket.BaseRspPack) read.msg.content).rspCode);
    }

    @Test
    public void aBadCrcATailOrAShortFrameIsRefused() {
        byte[] bytes = packet((byte) 3, (byte) 1, Nox2Packet.PacketMsgType.WORK_MODE, new WorkModeContent());
        byte[] badCrc = bytes.clone();
        // Byte 9 follows the head, the type byte and the result code, so this alters the scene
        // flag and the CRC32 no longer matches.
        badCrc[9] ^= 0x01;
        assertFalse(new Nox2Packet().check(ByteBuffer.wrap(badCrc)));
        byte[] badTail = bytes.clone();
        badTail[bytes.length - 1] ^= 0x01;
        assertFalse(new Nox2Packet().check(ByteBuffer.wrap(badTail)));
        // The last 12 bytes keep the CRC and tail but have no head at the start.
        assertFalse(new Nox2Packet().check(ByteBuffer.wrap(Arrays.copyOfRange(bytes, bytes.length - 12, bytes.length))));
    }

    @Test
    public void aContentShorterThanItsTypeIsNotParsed() {
        // An empty content under WIFI_STATUS still frames and checks, but parse has no bytes for
        // that type's fields.
        byte[] bytes = packet((byte) 3, (byte) 2, Nox2Packet.PacketMsgType.WIFI_STATUS, new DataPacket.BasePacket());
        Nox2Packet read = new Nox2Packet();
        assertTrue(read.check(ByteBuffer.wrap(bytes)));
        assertFalse(read.parse(ByteBuffer.wrap(bytes)));
    }
}
