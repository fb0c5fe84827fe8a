/*
 * Builds RestonPackets with fill and reads them back with check, parse and RestonPacketHead.parse.
 * The cases are a history query round trip, an unknown message type, a flipped body byte, a
 * too-short buffer and a damaged or truncated head.
 */
package com.renledex.xiangshui.devicemanager.ble.reston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import com.renledex.xiangshui.devicemanager.ble.DataPacket;

/** RestOn packets: 8-byte head guarded by CRC-8, body, CRC32 over the whole packet. */
public class RestonPacketTest {

    /** What RestonManager.queryHistoryRange sends: a history query request. */
    private static byte[] historyQuery(byte headSn, short bodySn) {
        RestonPacket p = new RestonPacket();
        // Body type 9 has its own sequence number and carries a query of type 1 for times 1000 to
        // 2000.
        p.msg = new RestonPacket.RestonPacketBody((byte) 9, bodySn,
                new RestonPacket.MsgHistoryQueryRequest((byte) 1, new RestonPacket.HistoryQuery(1000, 2000)));
        p.fill((byte) 2, headSn);
        return Arrays.copyOf(p.buffer.array(), p.buffer.limit());
    }

    /**
     * Big-endian is already ByteBuffer's default order, so this only states it.
     */
    private static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
    }

    @Test
    public void aBuiltPacketIsReadBackByTheSameCode() {
        byte[] bytes = historyQuery((byte) 5, (short) 7);
        RestonPacket read = new RestonPacket();
        assertTrue(read.check(wrap(bytes)));
        assertTrue(read.parse(wrap(bytes)));
        RestonPacket.RestonPacketHead head = (RestonPacket.RestonPacketHead) read.head;
        // The head's length counts the entire packet, head and CRC included.
        assertEquals(bytes.length, head.length);
        assertEquals(2, head.type);
        assertEquals(5, head.senquence);
        assertEquals(9, read.msg.type);
        assertEquals(7, ((RestonPacket.RestonPacketBody) read.msg).senquence);
        RestonPacket.MsgHistoryQueryRequest req = (RestonPacket.MsgHistoryQueryRequest) read.msg.content;
        assertEquals(1, req.type);
        assertEquals(1000, ((RestonPacket.HistoryQuery) req.queryMsg).startTime);
        assertEquals(2000, ((RestonPacket.HistoryQuery) req.queryMsg).endTime);
    }

    @Test
    public void aPacketOfAnUnknownMessageTypeIsNotParsed() {
        RestonPacket p = new RestonPacket();
        p.msg = new RestonPacket.RestonPacketBody((byte) 99, (short) 1, new DataPacket.BasePacket());
        p.fill((byte) 3, (byte) 1);
        byte[] bytes = Arrays.copyOf(p.buffer.array(), p.buffer.limit());
        // Framing and CRC do not depend on the message type, so check passes while parse rejects
        // type 99.
        assertTrue(new RestonPacket().check(wrap(bytes)));
        assertFalse(new RestonPacket().parse(wrap(bytes)));
    }

    @Test
    public void aChangedByteFailsTheCrc32() {
        byte[] bytes = historyQuery((byte) 1, (short) 1);
        // SIZE + 4 lands inside the body, away from the head's own CRC-8, so it is the CRC32 that
        // must catch the change.
        bytes[RestonPacket.RestonPacketHead.SIZE + 4] ^= 0x01;
        assertFalse(new RestonPacket().check(wrap(bytes)));
        // Three zero bytes are shorter than a head.
        assertFalse(new RestonPacket().check(wrap(new byte[3])));
    }

    @Test
    public void theHeadIsAcceptedOnlyWithItsCrc8AndSize() {
        byte[] bytes = historyQuery((byte) 3, (short) 3);
        byte[] head = Arrays.copyOf(bytes, RestonPacket.RestonPacketHead.SIZE);
        assertTrue(new RestonPacket.RestonPacketHead().parse(head));
        // One flipped bit inside the head breaks its CRC-8.
        head[2] ^= 0x10;
        assertFalse(new RestonPacket.RestonPacketHead().parse(head));
        // Seven bytes are one short of the head size.
        assertFalse(new RestonPacket.RestonPacketHead().parse(Arrays.copyOf(bytes, 7)));
    }
}
