package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Byte order of the packets: the socket frames and the managers' messages mix ByteUtils with ByteBuffer's
 * default (big-endian) putShort/getShort, so ByteUtils is big-endian; the Nox Wi-Fi set-up messages
 * carry the port low byte first (StringUtil.int2byte / byteArray2int).
 */
public class ByteOrderTest {

    @Test
    public void byteUtilsWritesWhatByteBufferWrites() {
        // 4101 is 0x1005, so both sides give {0x10, 0x05}, high byte first.
        assertArrayEquals(ByteBuffer.allocate(2).putShort((short) 4101).array(), ByteUtils.short2byte((short) 4101));
        assertArrayEquals(ByteBuffer.allocate(4).putInt(0x01020304).array(), ByteUtils.int2byte(0x01020304));
    }

    @Test
    public void byteUtilsReadsWhatByteBufferWrites() {
        ByteBuffer bb = ByteBuffer.allocate(9);
        // Layout: byte at 0, short at 1–2, int at 3–6, short at 7–8, 9 bytes in all. 0xc350
        // (50000) is -15536 as a short.
        bb.put((byte) 7).putShort((short) 0xc350).putInt(-2).putShort((short) 930);
        byte[] b = bb.array();
        assertEquals((short) 0xc350, ByteUtils.byte2short(b, 1));
        assertEquals(-2, ByteUtils.byte2Int(b, 3));
        assertEquals(930, ByteUtils.byte2short(b, 7));
    }

    @Test
    public void fixedFieldsArePaddedWithZerosOrCut() {
        // The 4 bytes of "SN42" are kept in place and bytes 4–13 are zero.
        byte[] id = ByteUtils.to14Bytes("SN42".getBytes());
        assertEquals(14, id.length);
        assertEquals('4', id[2]);
        assertEquals(0, id[13]);
        assertEquals(32, ByteUtils.to32Bytes(ByteUtils.str2Byte("127.0.0.1")).length);
        // Sixteen bytes in, only the first 14 kept.
        assertArrayEquals("0123456789ABCD".getBytes(), ByteUtils.to14Bytes("0123456789ABCDEF".getBytes()));
        assertNull(ByteUtils.str2Byte(null));
    }

    @Test
    public void noxSetUpPortIsLowByteFirstAndReadsBack() {
        byte[] data = new byte[41];
        // 8090 is 0x1F9A, so byte 38 holds 0x9A and byte 39 holds 0x1F.
        System.arraycopy(StringUtil.int2byte(8090), 0, data, 38, 2);   // as setNoxAddress writes it
        assertEquals((byte) (8090 & 0xff), data[38]);
        // Bytes 2–3 stay zero, so reading back gives 8090 only if the first byte is the low one.
        byte[] portB = new byte[4];
        System.arraycopy(data, 38, portB, 0, 2);                         // as the reply is read
        assertEquals(8090, StringUtil.byteArray2int(portB));
    }

    @Test
    public void wifiAddressesAreLowByteFirst() {
        // The low byte 0x7f (127) becomes the first octet.
        assertEquals("127.0.0.1", StringUtil.int2IP(0x0100007f));
        // 200 does not fit a signed byte; (byte) 200 is -56.
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 200}, StringUtil.ip2ByteArray1("1.2.3.200"));
    }
}
