/*
 * Fills a SleepDot alarm-setting response and reads it back with check and parse, comparing head
 * type, sequence, device model, message type and result code. The second test shows that a changed
 * byte fails check.
 */
package com.renledex.xiangshui.devicemanager.ble.sleepdot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renledex.xiangshui.devicemanager.ble.DataPacket;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** SleepDot packets: 7-byte head, type, content, CRC32, tail "$_@-". */
public class SleepDotPacketTest {

    /** A response as the SleepDot sends it: result code of an alarm setting. */
    private static byte[] alarmResponse(byte sn, byte rspCode) {
        DataPacket.BaseRspPack rsp = new DataPacket.BaseRspPack();
        rsp.rspCode = rspCode;
        SleepDotPacket p = new SleepDotPacket();
        p.msg = new SleepDotPacket.SleepDotPacketBody(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_SET_ALARM_CFG, rsp);
        // fill takes only the head type and sequence; the body comes from msg.
        p.fill((byte) 3, sn);
        return Arrays.copyOf(p.buffer.array(), p.buffer.limit());
    }

    @Test
    public void aBuiltPacketIsReadBackByTheSameCode() {
        byte[] bytes = alarmResponse((byte) 9, (byte) 4);
        // The last four bytes, read as one big-endian int, must equal the fixed tail.
        assertEquals(0x245F402D, ByteBuffer.wrap(bytes).getInt(bytes.length - 4));
        SleepDotPacket read = new SleepDotPacket();
        assertTrue(read.check(ByteBuffer.wrap(bytes)));
        assertTrue(read.parse(ByteBuffer.wrap(bytes)));
        assertEquals(3, read.head.type);
        assertEquals(9, read.head.senquence);
        // fill is given no model, yet the head reads back as MD_MODEL_BLE_B100.
        assertEquals(SleepDotPacket.ModelType.MD_MODEL_BLE_B100, read.head.deviceType);
        assertEquals(SleepDotPacket.PacketMsgType.SLEEPDOT_MSG_TYPE_SET_ALARM_CFG, read.msg.type);
        assertEquals(4, ((DataPacket.BaseRspPack) read.msg.content).rspCode);
    }

    @Test
    public void aChangedByteFailsTheCrc32() {
        byte[] bytes = alarmResponse((byte) 1, (byte) 0);
        // Index 7 is the message type byte right after the 7-byte head.
        bytes[7] ^= 0x40;
        assertFalse(new SleepDotPacket().check(ByteBuffer.wrap(bytes)));
    }
}
