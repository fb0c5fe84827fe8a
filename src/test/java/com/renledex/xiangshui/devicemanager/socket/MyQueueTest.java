package com.renledex.xiangshui.devicemanager.socket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The window SocketFrame.createFrames looks for frame ends in: a ring of bytes whose ends wrap round. */
public class MyQueueTest {

    @Test
    public void aQueueEmptiedAfterItsEndWrappedReadsAsEmpty() {
        MyQueue queue = new MyQueue(4);
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 3; i++) {
                queue.write((byte) i);
            }
            for (int i = 0; i < 3; i++) {
                queue.read();
            }
        }
        assertEquals(0xffff, queue.read());
    }
}
