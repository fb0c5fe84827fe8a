/*
 * Defines the request packets for the aromatherapy device, each built with its settings and
 * written out by fillBuffer into a caller-supplied ByteBuffer. NetSetReq, LightNightReq and
 * AromatherapyTimerReq start with a fixed byte before their payload. OneKeyPerationReq and
 * SleepAidOperationReq pack flags into their leading bytes instead. Several payloads vary in
 * length with the command or with which optional values are null, so the caller's buffer must be
 * large enough for the longest case.
 */
package com.renledex.xiangshui.devicemanager.ble.noxsa;

import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.List;

public class NoxSAWPacket extends Nox2Packet {


    /*************************************************************************
     * 设置服务器地址
     *************************************************************************/
    public static class NetSetReq extends DataPacket.BasePacket {
        public INoxManager.ServerNetType type;               /* 0x01,设置TCP地址；0x02,设置http地址 */
        public String ip;                                 /* 蓝牙设置的服务器的IP */
        public short port;                                  /* 蓝牙设置的服务器的端口号 */
        public String httpHost;                             /* http的服务器的地址 */

        /**
         * Every argument is stored as given. A null type, ip or httpHost fails only later, when
         * fillBuffer reads it.
         */
        public NetSetReq(INoxManager.ServerNetType type, String ip, short port, String httpHost) {
            this.type = type;
            this.ip = ip;
            this.port = port;
            this.httpHost = httpHost;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put((byte) 0x01);
            buffer.put(type.value);
            // The ip and httpHost strings pass through to32Bytes and to64Bytes, so the widths of
            // these two fields depend on those helpers.
            buffer.put(ByteUtils.to32Bytes(ByteUtils.str2Byte(ip)));
            buffer.putShort(port);
            buffer.put(ByteUtils.to64Bytes(ByteUtils.str2Byte(httpHost)));
            return buffer;
        }
    }
    /*************************************************************************
     * 香氛机夜灯模式
     *************************************************************************/
    public static class LightNightReq extends DataPacket.BasePacket {

        NoxLight light;

        /**
         * Rejecting a null light here lets fillBuffer read it without checks.
         */
        public LightNightReq(NoxLight light) {
            if (light == null) {
                throw new RuntimeException("LightNightReq 灯光参数为空，无法初始化");
            }
            this.light = light;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put((byte) 0x01);
            buffer.put(light.brightness);
            buffer.put(light.r);
            buffer.put(light.g);
            buffer.put(light.b);
            buffer.put(light.w);
            // The light's continue time is written as a 2-byte short after the five colour and
            // brightness bytes.
            buffer.putShort(light.getContinueTime());
            return buffer;
        }
    }
    /*************************************************************************
     * 一键操作
     *************************************************************************/
    public static class OneKeyPerationReq extends DataPacket.BasePacket {

        boolean isStart;
        INoxManager.SleepAidCtrlMode mode;
        INoxManager.AromatherapySpeed speed;
        NoxLight light;

        public OneKeyPerationReq(boolean isStart, INoxManager.SleepAidCtrlMode mode, INoxManager.AromatherapySpeed speed, NoxLight light) {
            this.isStart = isStart;
            this.mode = mode;
            this.speed = speed;
            this.light = light;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // The first byte packs the start flag into bit 0 and mode.value into the upper nibble.
            // With isStart true and mode.value 2, this gives 1 | 0x20 = 0x21. The shift binds
            // tighter than the OR, and a null mode throws.
            byte startStopMode = (byte) (isStart?1:0);
            buffer.put((byte)(startStopMode | (mode.value) << 4));
            // Stop requests, or start requests missing a speed or light, send only that one packed
            // byte.
            if (!isStart || speed == null || light == null) return buffer;
            buffer.put(speed.value);
            buffer.put(light.brightness);
            // The light appends its own mode fields after the speed and brightness bytes.
            light.fillLightMode(buffer);
            return buffer;
        }
    }

    /*************************************************************************
     * 雾化定时器
     *************************************************************************/
    public static class AromatherapyTimerReq extends DataPacket.BasePacket {

        /**
         * Chooses which payload fillBuffer writes after the header bytes.
         */
        public INoxManager.AromatherapyTimeCmd cmd;                            /* 定时器设置指令 */
        /**
         * List commands use every entry, single-timer commands read only the first entry's seqId,
         * and any other command ignores the list.
         */
        public List<AromathrapyTimer> timers;                                 /* 定时器数据 */

        public AromatherapyTimerReq(INoxManager.AromatherapyTimeCmd cmd, List<AromathrapyTimer> timers) {
            this.cmd = cmd;
            this.timers = timers;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // The cast yields the value 1, written as the parameter count.
            buffer.put((byte) 0x0001);            /* 参数个数 */
            buffer.put(cmd.value);
            // With two timers this writes 1 + 1 + 1 + 2 × 15 = 33 bytes. The count is cast to a
            // byte, so a list of 256 timers is sent as a count of 0.
            if (cmd == INoxManager.AromatherapyTimeCmd.ADD_LIST || cmd == INoxManager.AromatherapyTimeCmd.UPDATE_LIST) {
                if (timers == null || timers.size() == 0) {
                    throw new RuntimeException("指令" + cmd + "要求timers参数必须传入至少一个数据");
                }
                buffer.put((byte) timers.size());
                for(AromathrapyTimer timer : timers){
                    timer.fillbuffer(buffer);
                }
            } else if (cmd == INoxManager.AromatherapyTimeCmd.DELETE_ONE || cmd == INoxManager.AromatherapyTimeCmd.ENABLE_ONE || cmd == INoxManager.AromatherapyTimeCmd.DISABLE_ONE) {
                if (timers == null || timers.size() <= 0) {
                    throw new RuntimeException("指令" + cmd + "要求timers参数必须传入一个数据");
                }
                buffer.putLong(timers.get(0).seqId);
            }
            // Any other command produces just the two header bytes.
            return buffer;
        }
    }

  /*************************************************************************
   * 智能助眠
      *************************************************************************/
    public static class SleepAidOperationReq extends DataPacket.BasePacket {

        public byte operation;
        public byte lightControl;
        public byte musicControl;
        public INoxManager.AromatherapySpeed speed;

        public SleepAidOperationReq() {
        }

        public SleepAidOperationReq(byte operation, byte lightControl, byte musicControl, INoxManager.AromatherapySpeed speed) {
            this.operation = operation;
            this.lightControl = lightControl;
            this.musicControl = musicControl;
            this.speed = speed;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // The caller must pack the operation byte; no bits are assembled here.
            buffer.put(operation);     /* 遵守协议格式，一个字节，bit4-5表示用户停止的方式， bit 0-1表示用户开始的方式 */
            buffer.put(lightControl);
            buffer.put(musicControl);
            // The speed byte is optional, so the packet is 3 bytes without a speed and 4 bytes
            // with one.
            if (speed != null) {
                buffer.put(speed.value);
            }
            return buffer;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            return buffer;
        }

    }

}
