/*
 * Pairs incoming reply frames with sent requests by message serial number. addSendPack marks a
 * serial as pending, offer keeps an incoming frame in this map only while its serial is pending,
 * and peek hands that reply out once. All three methods lock on the instance, so a sending thread
 * and a receiving thread can share it.
 */
package com.renledex.xiangshui.devicemanager.socket;

import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息队列：明确指定序列号的消息是否有过回复。
 *
 */

public class FrameBlockingQueue extends HashMap<Short, SocketFrame> {

    /**
     * 保存请求的序列号
     */
    private ArrayList<String> mSendPackHeadSeq = new ArrayList<>();

    private String owner;

    public FrameBlockingQueue(String owner){
        this.owner = owner;
    }

    public synchronized void addSendPack(SocketFrame packBean) {
        if (packBean == null) {
            return;
        }
        LogUtil.logTemp(owner + " 发送消息类型：0x" + Integer.toHexString(packBean.getMsgType()) + "  序列号：" + packBean.getSerailNo());

        // Pending serials are held as decimal strings, e.g. serial 7 as "7", and a serial that is
        // already pending is not added a second time.
        String head = "" + packBean.getSerailNo();
        if (!mSendPackHeadSeq.contains(head)) {
            mSendPackHeadSeq.add(head);
        }
    }

    public synchronized boolean offer(SocketFrame frame) {
        String head = "" + frame.getSerailNo();

        LogUtil.logTemp(owner + " 收到消息类型：0x" + Integer.toHexString(frame.getMsgType()) + "  序列号：" + frame.getSerailNo() + "帧类型:" + frame.getType());

        // A frame whose serial is not pending is dropped. Removing the serial means a later reply
        // with the same serial is dropped too.
        if (mSendPackHeadSeq.contains(head)) {//说明有回复
            put(frame.getSerailNo(), frame);
            mSendPackHeadSeq.remove(head);
        }
        return false;
    }

    /**
     * The reply is removed as it is returned, so a repeat call for the same serial gets null.
     */
    public synchronized SocketFrame peek(short searilNo) {
        SocketFrame packBean;
        packBean = get(searilNo);
        if(packBean != null) {
            remove(searilNo);
        }
        return packBean;
    }
}
