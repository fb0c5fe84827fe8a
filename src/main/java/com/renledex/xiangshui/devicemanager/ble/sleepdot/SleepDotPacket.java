/*
 * Encodes and decodes the binary frames exchanged with a BLE device. An outgoing frame is built by
 * fill, which writes a 7-byte SleepDotPacketHead and then a SleepDotPacketBody: one message-type
 * byte followed by a BasePacket request. It then appends a CRC32 over all preceding bytes and a
 * fixed 4-byte tail, and cuts the limit to the written length. An incoming frame is verified by
 * check, which recomputes that CRC, and decoded by parse, which reads the head and then lets the
 * body pick a response class from the head type and the message-type byte. All multi-byte fields
 * are big-endian, and each nested class reads or writes its fields in a fixed order that must
 * match the device layout.
 */
package com.renledex.xiangshui.devicemanager.ble.sleepdot;

import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.TimeUtill;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class SleepDotPacket extends DataPacket {
    /**
     * Response codes read into rspCode by the response parsers. Every parser except the
     * environment one reads its payload only when rspCode equals SLEEPDOT_ERR_CODE_OK, so any
     * other code leaves the payload fields at their previous values.
     */
    public static class ErrType {
        public static final byte SLEEPDOT_ERR_CODE_OK        =   0;
        public static final byte SLEEPDOT_ERR_TYPE           =   1;     //错误的消息类型
        public static final byte SLEEPDOT_ERR_PARAM          =   2;     //参数错误
        public static final byte SLEEPDOT_ERR_NOTLOGIN       =   3;     //未登录
        public static final byte SLEEPDOT_ERR_NODATA         =   4;     //无数据
        public static final byte SLEEPDOT_ERR_MODEL          =   5;     //型号错误
        public static final byte SLEEPDOT_ERR_UPDATE_CHECK   =   6;     //升级合法性失败
        public static final byte SLEEPDOT_ERR_DEV_INFO       =   7;     //设备信息错误
        public static final byte SLEEPDOT_ERR_UNKNOWN        =  -1;     //未知错误
    }
    /**
     * Message-type byte written as the first body byte after the head.
     * SleepDotPacketBody.parseBuffer switches on it to choose a response class, and any type not
     * listed in that switch (heartbeat, time sync, alarm, update and others) falls back to
     * BaseRspPack.
     */
    public static class PacketMsgType {
        public static final byte SLEEPDOT_MSG_TYPE_HEARTBEAT                   = 0x00;  // 心跳包
        public static final byte SLEEPDOT_MSG_TYPE_TIME_SYNC                    = 0x10;  // 同步时间
        public static final byte SLEEPDOT_MSG_TYPE_DEVICE_INFO                  = 0x11;  // 获取设备信息
        public static final byte SLEEPDOT_MSG_TYPE_DEVICE_VER                   = 0x12;  // 获取设备版本

        public static final byte SLEEPDOT_MSG_TYPE_COLLECT_STATUS_CHANGE        = 0x30;  // 采集状态改变
        public static final byte SLEEPDOT_MSG_TYPE_SLEEP_CFG                    = 0x21;  // 设置睡动参数
        public static final byte SLEEPDOT_MSG_TYPE_LOGIN                        = 0x20;  // 登录 App登录设备。
        public static final byte SLEEPDOT_MSG_TYPE_SET_ALARM_CFG                = 0x23;  //设置闹钟

        public static final byte SLEEPDOT_MSG_TYPE_BATTARY_QUERY                = 0x40;  // 电池电量查询
        public static final byte SLEEPDOT_MSG_TYPE_SLEEPSTATE_QUERY             = 0x41;  // 睡觉状态查询
        public static final byte SLEEPDOT_MSG_TYPE_COLLECTSTATE_QUERY           = 0x42;  // 采集状态查询
        public static final byte SLEEPDOT_MSG_TYPE_ENVIRONMENT_QUERY            = 0x43;  //环境状态查询

        public static final byte SLEEPDOT_MSG_TYPE_HISTORY_SUMM_DATA            = 0x50;  //睡动历史数据请求
        public static final byte SLEEPDOT_MSG_TYPE_HISTORY_DETAIL_DATA          = 0x51;  //睡动历史数据详情请求
        public static final byte SLEEPDOT_MSG_TYPE_UPDATE_SUMM_DATA             = 0x52;  //设备升级相关信息
        public static final byte SLEEPDOT_MSG_TYPE_UPDATE_DETAIL_DATA           = 0x53;  //+0x52 配合下载原始数据
    }

    public static class ParamType {
        public static final byte SLEEPDOT_PARAM_COLLECT_STOP                    = 0;     //停止采集
        public static final byte SLEEPDOT_PARAM_COLLECT_START                   = 1;     //开始采集
    }

    /**
     * SLEEPDOT_MSG_TYPE_TIME_SYNC
     */
    public static class SleepDotSetTimeSyncReq extends BasePacket{
        public int ulTimestamp;    //时间戳
        public int nTimezone;     //时区
        public byte btSpecial;  //暂不设置
        public int nSpecialOfs; //暂不设置

        public SleepDotSetTimeSyncReq() {
            super();
        }

        public SleepDotSetTimeSyncReq(int ulTimestamp, int nTimezone,byte btSpecial,int nSpecialOfs) {
            super();
            this.ulTimestamp = ulTimestamp;
            this.nTimezone = nTimezone;
            this.btSpecial = btSpecial;
            this.nSpecialOfs = nSpecialOfs;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Writes 13 bytes in this order: timestamp (4), timezone (4), special flag (1),
            // special offset (4). The no-argument constructor leaves all four at zero.
            buffer.putInt(ulTimestamp);
            buffer.putInt(nTimezone);
            buffer.put(btSpecial);
            buffer.putInt(nSpecialOfs);
            return buffer;
        }
    }

    /**
     * 登录使用用户配置信息
     */
    public static class SleepDotSetUserCfgReq extends BasePacket {
        /**
         * Defaults to 1 for both constructors, so the mode byte is 1 unless a caller changes the
         * field.
         */
        public byte btCfgMode = 1;  //配置方式 0:默认 1:自定义
        public int ulUserId;        //UserId
        public SleepDotSetUserCfgReq() {}
        public SleepDotSetUserCfgReq(int ulUserId) {
            super();
            this.ulUserId = ulUserId;
        }
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Writes 5 bytes: the mode byte followed by the 4-byte user id.
            buffer.put(btCfgMode);
            buffer.putInt(ulUserId);
            return buffer;
        }
    }

    /**
     * Seven day flags packed into one byte, bit 0 for Monday through bit 6 for Sunday. Bit 7 is
     * ignored by parse and never set by getByte.
     */
    public static class WeekBase {
        public boolean bMON = false;
        public boolean bTUE = false;
        public boolean bWED = false;
        public boolean bTHU = false;
        public boolean bFRI = false;
        public boolean bSTA = false;
        public boolean bSUN = false;

        /**
         * Overwrites every flag, so a reused instance keeps no days from an earlier byte. Example:
         * 0x11 sets only bMON (bit 0) and bFRI (bit 4).
         */
        public WeekBase parse(byte bt) {
            //                 bMON   bTUE   bWED   bTHU   bFRI   bSTA   bSUN
            //Bit             0       1       2       3       4       5      6
            bMON = ((bt &0x1)!= 0) ? true : false;
            bTUE = ((bt &0x2)!= 0) ? true : false;
            bWED = ((bt &0x4)!= 0) ? true : false;
            bTHU = ((bt &0x8)!= 0) ? true : false;
            bFRI = ((bt &0x10)!= 0) ? true : false;
            bSTA = ((bt &0x20)!= 0) ? true : false;
            bSUN = ((bt &0x40)!= 0) ? true : false;

            return this;
        }

        /**
         * Inverse of parse. With bMON and bFRI set, the result is 1 | 16 = 17 (0x11), so
         * parse(getByte()) restores the same flags.
         */
        public byte  getByte() {
            byte bt = 0;
            bt |= (bMON) ? 1:0;
            bt |= (bTUE) ? 2:0;
            bt |= (bWED) ? 4:0;
            bt |= (bTHU) ? 8:0;
            bt |= (bFRI) ? 16:0;
            bt |= (bSTA) ? 32:0;
            bt |= (bSUN) ? 64:0;

            return  bt;
        }

        @Override
        public String toString() {
            // Seven comma-separated 0/1 digits in Monday-to-Sunday order, e.g. "1,0,0,0,1,0,0" for
            // Monday and Friday.
            return "" + ((bMON) ? "1" : "0") + "," +
                    ((bTUE) ? "1" : "0") + "," +
                    ((bWED) ? "1" : "0") + "," +
                    ((bTHU) ? "1" : "0") + "," +
                    ((bFRI) ? "1" : "0") + "," +
                    ((bSTA) ? "1" : "0") + "," +
                    ((bSUN) ? "1" : "0");
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_SLEEP_CFG
     */
    public static class SleepCfg extends BasePacket {
        public byte btHour;     //时
        public byte btMin;      //分
        public short usCount;   //闹铃次数
        public WeekBase xWeek;  //重复闹铃周

        public SleepCfg() {}

        public SleepCfg(byte btHour, byte btMin, short usCount, WeekBase xWeek) {
            this.btHour = btHour;
            this.btMin = btMin;
            this.usCount = usCount;
            this.xWeek = xWeek;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Reads 5 bytes: hour, minute, a big-endian 2-byte count, then the week byte, which is
            // decoded into a fresh WeekBase.
            this.btHour = buffer.get();
            this.btMin = buffer.get();
            this.usCount = buffer.getShort();
            this.xWeek = new WeekBase();
            this.xWeek.parse(buffer.get());
            return buffer;
        }

        /**
         * Writes the same 5-byte layout that parseBuffer reads. xWeek must be non-null because its
         * byte is taken unconditionally.
         */
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(btHour);
            buffer.put(btMin);
            buffer.putShort(usCount);
            buffer.put(xWeek.getByte());
            return buffer;
        }
    }

    public static class SleepDotSetSleepCfgReq extends BasePacket { //配置方式 0:默认 1:自定义
        public byte btCfgMode = 1;
        public SleepCfg xCfg;

        public SleepDotSetSleepCfgReq() {}
        public SleepDotSetSleepCfgReq(SleepCfg xCfg) {
            this.xCfg = xCfg;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Writes 6 bytes: the mode byte followed by the 5-byte SleepCfg. xCfg must be set
            // before this is called.
            buffer.put(btCfgMode);
            xCfg.fillBuffer(buffer);
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_SET_ALARM_CFG
     */
    public static class SleepDotSetAlarmCfgReq extends BasePacket{
        /**
         * Values for the cmd byte. fillBuffer chooses the per-alarm layout from this value.
         */
        public static class CMD {
            public static final byte INVALIDATE = 0;
            public static final byte CLEAR = 1;
            public static final byte ENABLE = 2;
            public static final byte STOP = 3;
            public static final byte DELETE = 4;
            public static final byte ADD = 5;
            public static final byte UPDATE = 6;
            public static final byte RESET = 7;
        }
        public byte btCfgMode = 1;  //配置方式 0:默认 1:自定义
        public byte cmd;
        public List<SceneAlarmClock> alarms;

        public SleepDotSetAlarmCfgReq(byte cmd, List<SceneAlarmClock> alarms) {
            super();
            this.cmd = cmd;
            this.alarms = alarms;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // After the mode and cmd bytes, the layout depends on cmd. ENABLE, STOP and DELETE
            // append only each alarm's 8-byte seqid. ADD, UPDATE and RESET append one count byte
            // and then 17 bytes per alarm. INVALIDATE, CLEAR and unknown commands append nothing
            // after cmd. Example: two alarms with ADD give 2 + 1 + 34 = 37 bytes.
            buffer.put(btCfgMode);
            buffer.put(cmd);
            for (int i = 0; i < alarms.size() ; i++) {
                SceneAlarmClock alarm = alarms.get(i);
                switch (cmd) {
                case CMD.ENABLE:
                case CMD.STOP:
                case CMD.DELETE:
                    buffer.putLong(alarm.seqid);
                    break;
                case CMD.ADD:
                case CMD.UPDATE:
                case CMD.RESET:
                    // The count byte is written only on the first pass, so it appears once ahead
                    // of all entries. An empty list writes no count byte at all, and a list of 256
                    // alarms is sent as count 0 because of the byte cast.
                    if (i == 0) {
                        buffer.put((byte)alarms.size());
                    }
                    buffer.putLong(alarm.seqid);
                    // isOpen, smartOffset, hour and minute are each cut to their low 8 bits by the
                    // byte casts.
                    buffer.put((byte)alarm.isOpen);
                    buffer.put((byte)alarm.smartOffset);
                    buffer.put((byte)alarm.startHour);
                    buffer.put((byte)alarm.startMinute);
                    // An open alarm with no repeat days is sent with weekday 0xff instead of 0. A
                    // closed alarm with weekday 0 still sends 0.
                    if (alarm.isOpen == 1 && alarm.weekday == 0){
                        buffer.put((byte)0xff);
                    }else {
                        buffer.put((byte)alarm.weekday);
                    }
                    // Each entry ends with the 4-byte value of TimeUtill.getCurrentTimeInt(),
                    // called again for every entry.
                    buffer.putInt((int)(TimeUtill.getCurrentTimeInt()));
                    break;
                default:
                    break;
                }
            }
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_COLLECT_STATUS_CHANGE
     */
    public static class SleepDotCollectStatusChangeReq extends BasePacket {
        /**
         * SIZE matches the single status byte handled by parseBuffer and fillBuffer.
         */
        public static final int SIZE = 1;
        /**
         * Package-private with no constructor argument, so outside this package the field is set
         * only through parseBuffer.
         */
        byte status;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            this.status = buffer.get();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(status);
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_HISTORY_SUMM_DATA
     */
    public static class SleepDotHistoryQueryReq extends BasePacket { //原始数据
        /**
         * SIZE is the two 4-byte times, read and written in start-then-end order.
         */
        public static final int SIZE = 8;
        public int startTime;
        public int endTime;

        public SleepDotHistoryQueryReq() {}

        public SleepDotHistoryQueryReq(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            startTime = buffer.getInt();
            endTime = buffer.getInt();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(startTime);
            buffer.putInt(endTime);
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_HISTORY_SUMM_DATA
     */
    public static class SleepDotHistoryQueryRsp extends BaseRspPack{
        public short count;
        public BasePacket[] responseMsg;

        @Override
        public String toString() {
            return "SleepDotHistoryQueryRsp [rspCode=" + rspCode + ", count=" + count + ", responseMsg="
                    + Arrays.toString(this.responseMsg) + "]";
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Reads the response code. On success it then reads an unsigned count byte and that
            // many 8-byte SleepDotHistorySummary records.
            rspCode = buffer.get();
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                // Masking with 0xff turns a count byte of 0xC8 into 200 rather than -56. The count
                // therefore lies in 0..255, and the check below only catches zero.
                count = (short)(buffer.get() & 0xff);
                if (count <= 0) {
                    responseMsg = null;
                } else {
                    // The first parse allocates count records. If responseMsg is already filled by
                    // an earlier call, the array is reused and its non-null entries are re-parsed
                    // in place, so the new count byte does not change how many records are read.
                    if (responseMsg == null) {
                        responseMsg = new SleepDotHistorySummary[count & 0xffff];
                        for (int i = 0;i < responseMsg.length ; i++) {
                            responseMsg[i] = new SleepDotHistorySummary();
                            responseMsg[i].parseBuffer(buffer);
                        }
                    } else {
                        for (int i = 0;i < responseMsg.length ; i++) {
                            if (responseMsg[i] != null) {
                                responseMsg[i].parseBuffer(buffer);
                            }
                        }
                    }
                }
            }
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_HISTORY_SUMM_DATA
     */
    public static class SleepDotHistorySummary extends BasePacket { //原始数据
        public int startTime;
        public byte timeStep;       //数据间隔
        public short recordCount;   //数据条数
        public byte stopMode;       //停止采集方法

        @Override
        public String toString() {
            return "SleepDotHistorySummary [startTime=" + startTime + ", timeStep=" + timeStep + ", recordCount="
                    + recordCount + ", stopMode=" + stopMode + "]";
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Reads 8 bytes: a 4-byte start time, a 1-byte step, a 2-byte record count and a
            // 1-byte stop mode. fillBuffer writes the same order.
            startTime = buffer.getInt();
            timeStep = buffer.get();
            recordCount = buffer.getShort();
            stopMode = buffer.get();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(startTime);
            buffer.put(timeStep);
            buffer.putShort(recordCount);
            buffer.put(stopMode);
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_HISTORY_DETAIL_DATA REQ
     */
    public static class SleepDotHistoryDetailQueryReq extends BasePacket { //原始数据
        /**
         * SIZE is 4 + 2 + 1 bytes for start time, offset and count.
         */
        public static final int SIZE = 7;
        public int startTime;   //以<<8即256秒为单位
        public short offset;    //偏移量
        public byte count;      //包的数目

        public SleepDotHistoryDetailQueryReq() {}

        public SleepDotHistoryDetailQueryReq(int startTime, short offset, byte count) {
            this.startTime = startTime;
            this.offset = offset;
            this.count = count;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Field order matches fillBuffer, so a request round-trips through these two methods.
            startTime = buffer.getInt();
            offset = buffer.getShort();
            count = buffer.get();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(startTime);
            buffer.putShort(offset);
            buffer.put(count);
            return buffer;
        }
    }


    /**
     * SLEEPDOT_MSG_TYPE_HISTORY_DETAIL_DATA
     */
    public static class SleepDotHistoryDetailQueryRsp extends BaseRspPack{
        /**
         * Taken from the frame head at construction. It decides which record class, and so which
         * record size, parseBuffer uses.
         */
        private short deviceType;   //设备类型
        public short count;
        public BasePacket[] responseMsg;
        public ByteBuffer buffer;

        public SleepDotHistoryDetailQueryRsp(short model) {
            this.deviceType = model;
        }

        @Override
        public String toString() {
            return "SleepDotHistoryDetailQueryRsp{" +
                    "count=" + count +
                    ", deviceType=" + deviceType +
                    '}';
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Keeps a reference to the frame buffer itself, not a copy, so later changes to that
            // buffer are visible through this field.
            this.buffer = buffer;
            rspCode = buffer.get();
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                count = (short)(buffer.get() & 0xff);
                if (count <= 0) {
                    responseMsg = null;
                } else {
                    // Each record is 5 bytes for SleepDotHistoryDetail and 7 bytes for
                    // SleepDot502THistoryDetail. For example, a count of 10 consumes 50 or 70
                    // bytes after the count byte.
                    if (responseMsg == null) {
                        // device type 17 carries temperature and humidity in each record
                        if (deviceType == 17) {
                            responseMsg = new SleepDot502THistoryDetail[count & 0xffff];
                        } else {
                            responseMsg = new SleepDotHistoryDetail[count & 0xffff];
                        }
                        for (int i = 0;i < responseMsg.length ; i++) {
                            if (deviceType == 17) {
                                responseMsg[i] = new SleepDot502THistoryDetail();
                            } else {
                                responseMsg[i] = new SleepDotHistoryDetail();
                            }
                            responseMsg[i].parseBuffer(buffer);
                        }
                    } else {
                        // Same reuse rule as the summary response: the earlier array's length, not
                        // the new count, sets how many records are read.
                        for (int i = 0;i < responseMsg.length ; i++) {
                            if (responseMsg[i] != null) {
                                responseMsg[i].parseBuffer(buffer);
                            }
                        }
                    }
                }
            }
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_HISTORY_DETAIL_DATA
     */
    public static class SleepDotHistoryDetail extends BasePacket { //原始数据
        /**
         * Read with getChar, so both features are unsigned 16-bit values in 0..65535.
         */
        public char feature1;
        public char feature2;
        public byte statusFlag;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // The record's own 5 bytes are two 2-byte features and one status byte. The return
            // value comes from BasePacket.parseBuffer.
            feature1 = buffer.getChar();
            feature2 = buffer.getChar();
            statusFlag = buffer.get();
            return super.parseBuffer(buffer);
        }
    }

    /**
     * BT-W502T一次性返回多个
     */
    public static class SleepDot502THistoryDetail extends SleepDotHistoryDetail { //原始数据
        public byte eTem;      //温度
        public byte eHumidity; //湿度

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Reads the base record fields first, then one temperature byte and one humidity byte.
            // The order must match the device record layout.
            super.parseBuffer(buffer);
            eTem = buffer.get();
            eHumidity = buffer.get();
            return buffer;
        }
    }

    public static class SleepDotUpdateSummary extends UpdateSummary {
        public short usVerCode; //版本号

        public SleepDotUpdateSummary() {}
        public SleepDotUpdateSummary(short usVerCode, int length, int desCrc32, int binCrc32) {
            super(length,desCrc32,binCrc32);
            this.usVerCode = usVerCode;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // 14-byte layout: a 2-byte version code followed by the length and two CRC32 values of
            // 4 bytes each. fillBuffer writes the same order.
            usVerCode = buffer.getShort();
            length = buffer.getInt();
            desCrc32 = buffer.getInt();
            binCrc32 = buffer.getInt();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putShort(usVerCode);
            buffer.putInt(length);
            buffer.putInt(desCrc32);
            buffer.putInt(binCrc32);
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_BATTARY_QUERY RSP  查询电量
     */
    public static class SleepDotStatusRsp extends BaseRspPack {    //电量
        public byte status;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // On success reads one status byte. On any other code, status keeps its previous
            // value.
            rspCode = buffer.get();
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                status = buffer.get();
            }
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_LOGIN RSP
     */
    public static class SleepDotUserCfgRsp extends BaseRspPack {
        public byte btCfgMode;
        public int ulUserId;    //返回使用这个ID，这个ID需要保存，用于下次更新参数
        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                btCfgMode = buffer.get();
                // The user id follows only when the returned mode is 0. For any other mode nothing
                // more is read, and ulUserId keeps its previous value.
                if (btCfgMode == 0) {
                    ulUserId = buffer.getInt();
                }
            }
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_COLLECTSTATE_QUERY RSP
     */
    public static class SleepDotCollectStatusRsp extends BaseRspPack {   //采集状态
        public byte status;
        public int startTime;       //timestamp
        public int countTime;       //seconds

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                // On success reads 7 bytes: status, a 4-byte start time and a 2-byte duration.
                status = buffer.get();
                startTime = buffer.getInt();
                // The duration is an unsigned 2-byte value widened to int, so 0xFFFF reads as
                // 65535 seconds rather than -1.
                countTime = buffer.getShort() & 0xffff;
            }
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_SLEEPSTATE_QUERY RSP
     */
    public static class SleepDotSleepStatusRsp extends BaseRspPack { //睡觉状态
        public byte sleepStatus;
        public byte wakeupStatus;
        /**
         * The frame head type, passed in by SleepDotPacketBody. It tells parseBuffer whether a
         * response-code byte precedes the payload.
         */
        private byte packType;

        public SleepDotSleepStatusRsp(byte packType) {
            this.packType = packType;
        }

        @Override
        public String toString() {
            return "SleepDotSleepStatusRsp{" +
                    "sleepStatus=" + sleepStatus +
                    ", wakeupStatus=" + wakeupStatus +
                    '}';
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // packets of head type 1 carry no response code
            if (this.packType != 1) {
                rspCode = buffer.get();
            }
            // When the code byte was skipped, this test uses whatever rspCode already held.
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                sleepStatus = buffer.get();
                wakeupStatus = buffer.get();
            }
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_ENVIRONMENT_QUERY RSP
     */
    public static class SleepDotEnvironmentDataRsp extends EnvironmentDataRsp {
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Unlike the other responses, this reads both values whatever the response code is.
            rspCode = buffer.get();
            eTemperature = buffer.getShort();
            // Humidity is integer-divided by 100, so a raw 4567 becomes 45. Temperature is kept as
            // the raw signed short.
            eHumidity = buffer.getShort() / 100;
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_SLEEP_CFG RSP
     */
    public static class SleepDotSleepCfgRsp extends BaseRspPack {
        public byte btCfgMode;
        public SleepCfg xCfg;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                btCfgMode = buffer.get();
                // As in the login reply, the SleepCfg body follows only when the mode is 0.
                // Otherwise xCfg keeps its previous value.
                if (btCfgMode == 0) {
                    xCfg = new SleepCfg();
                    xCfg.parseBuffer(buffer);
                }
            }
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_DEVICE_VER
     */
    public static class SleepDotGetDevVerInfoRsp extends BaseRspPack { //获取设备版本信息返回包
        public short usVerCode;
        public String deviceVersion;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                usVerCode = buffer.getShort();
                // Formats the code as major.minor with a two-digit minor: 123 becomes "1.23" and
                // 105 becomes "1.05". The code is read as a signed short.
                deviceVersion = String.format("%d.%02d",usVerCode / 100, usVerCode % 100);
            }
            return buffer;
        }

        @Override
        public String toString() {
            return super.toString() + ",ver:" + deviceVersion;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_DEVICE_INFO 设备信息
     */
    public static class DeviceInfo extends BasePacket {
        /**
         * Both arrays are fixed at 14 bytes, and that length sets how many bytes parseBuffer reads
         * into each.
         */
        public byte[] xDeviceName = new byte[14];// 蓝牙广播名称
        public byte[] xDeviceId = new byte[14];  // 当前采用SN字段
        public short usModel;           //产品型号
        public short usVerCode;         // 固件版本
        public short usFactoryVerCode;  // 出厂固件版本
        public int ulFactoryTime;       // 生产日期
        public short usFactoryID;       //出厂ID
        public short usCoopId;          //CoopID

        public DeviceInfo() {}

        public DeviceInfo(byte[] xDeviceName,byte[] xDeviceId,short usModel,short usVerCode,short usFactoryVerCode, int ulFactoryTime,short usFactoryID,short usCoopId) {
            // Arrays passed in are stored as given, and fillBuffer writes their full length.
            // Arrays that are not 14 bytes therefore shift every later field in the output.
            this.xDeviceName = xDeviceName;
            this.xDeviceId = xDeviceId;
            this.usModel = usModel;
            this.usVerCode = usVerCode;
            this.usFactoryVerCode = usFactoryVerCode;
            this.ulFactoryTime = ulFactoryTime;
            this.usFactoryID = usFactoryID;
            this.usCoopId = usCoopId;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            // Reads 42 bytes: two 14-byte arrays, three shorts, one 4-byte int and two more
            // shorts.
            buffer.get(xDeviceName);
            buffer.get(xDeviceId);
            usModel = buffer.getShort();
            usVerCode = buffer.getShort();
            usFactoryVerCode = buffer.getShort();
            ulFactoryTime = buffer.getInt();
            usFactoryID = buffer.getShort();
            usCoopId = buffer.getShort();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(xDeviceName);
            buffer.put(xDeviceId);
            buffer.putShort(usModel);
            buffer.putShort(usVerCode);
            buffer.putShort(usFactoryVerCode);
            buffer.putInt(ulFactoryTime);
            buffer.putShort(usFactoryID);
            buffer.putShort(usCoopId);
            return buffer;
        }
    }

    /**
     * SLEEPDOT_MSG_TYPE_DEVICE_INFO RSP
     */
    public static class SleepDotDeviceInfoRsp extends BaseRspPack { //获取设备信息返回包
        public String deviceId;
        public DeviceInfo xDeviceInfo;// 设备基本信息

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            rspCode = buffer.get();
            if (rspCode == ErrType.SLEEPDOT_ERR_CODE_OK) {
                xDeviceInfo = new DeviceInfo();
                xDeviceInfo.parseBuffer(buffer);
                // Builds the id with the platform default charset. trim then strips leading and
                // trailing characters up to space, NUL padding included.
                deviceId = new String(xDeviceInfo.xDeviceId).trim();
            }
            return buffer;
        }
    }

    /**
     * Model codes. MD_MODEL_BLE_B100 is written as deviceType in each head set up by
     * SleepDotPacketHead.init.
     */
    public static class ModelType {
        public static final short MD_MODEL_BLE_RESTON     = 0x01;
        public static final short MD_MODEL_NOX            = 0x02;
        public static final short MD_MODEL_BLE_SP         = 0x03;
        public static final short MD_MODEL_BLE_MAT_ONE    = 0x05;
        public static final short MD_MODEL_WIFI_MAT_ONE   = 0x06;
        public static final short MD_MODEL_BLE_MAT_TWO    = 0x07;
        public static final short MD_MODEL_WIFI_MAT_TWO   = 0x08;
        public static final short MD_MODEL_BLE_RESTON2    = 0x09;
        public static final short MD_MODEL_BLE_B100    = 0x0a;
    }

    /**
     * Packet Body
     */
    public static class SleepDotPacketBody extends DataPacket.PacketBody {
        public SleepDotPacketBody() {
            super();
        }
        public SleepDotPacketBody(byte type, BasePacket content) {
            super(type,content);
        }
        @Override
        public ByteBuffer parseBuffer(PacketHead head, ByteBuffer buffer) {
            // Reads the message-type byte that follows the 7-byte head, then picks the content
            // class from the head type. Type 0 gives a generic BaseRspPack, 1 or 3 dispatch on the
            // message type, and any other head type ends parsing with null.
            type = buffer.get();
            if (head.type == 0) {
                content = new BaseRspPack();
            } else if (head.type == 3 || head.type == 1) {
                switch (type) {
                case PacketMsgType.SLEEPDOT_MSG_TYPE_HISTORY_DETAIL_DATA:
                    content = new SleepDotHistoryDetailQueryRsp(head.deviceType);
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_HISTORY_SUMM_DATA:
                    content = new SleepDotHistoryQueryRsp();
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_COLLECTSTATE_QUERY:
                    content = new SleepDotCollectStatusRsp();
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_SLEEPSTATE_QUERY:
                    // The sleep-state reply receives the head type so it knows whether a
                    // response-code byte is present.
                    content = new SleepDotSleepStatusRsp(head.type);
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_BATTARY_QUERY:
                    content = new SleepDotStatusRsp();
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_ENVIRONMENT_QUERY:
                    content = new SleepDotEnvironmentDataRsp();
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_LOGIN:
                    content = new SleepDotUserCfgRsp();
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_DEVICE_INFO:
                    content = new SleepDotDeviceInfoRsp();
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_DEVICE_VER:
                    content = new SleepDotGetDevVerInfoRsp();
                    break;
                case PacketMsgType.SLEEPDOT_MSG_TYPE_SLEEP_CFG:
                    content = new SleepDotSleepCfgRsp();
                    break;
                default:
                    content = new BaseRspPack();
                    break;
                }
            } else {
                return null;
            }

            // Any exception while reading the content, such as reading past the buffer limit,
            // becomes a null return, which SleepDotPacket.parse reports as false.
            try {
                content.parseBuffer(buffer);
            } catch (Exception e) {
                return null;
            }
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(PacketHead head,ByteBuffer buffer) {
            // Writes the type byte and then the content, so content must already be set, for
            // example through the two-argument constructor.
            buffer.put(type);
            content.fillBuffer(buffer);
            return buffer;
        }
    }

    /**
     * Packet Head
     */
    public static class SleepDotPacketHead extends DataPacket.PacketHead {
        public SleepDotPacketHead() {
            super();
        }

        public SleepDotPacketHead(byte type, byte senquence) {
            super();
            init(type,senquence);
        }

        /**
         * Sets up an outgoing frame as a single part (count 1, index 0) with version 0, the
         * caller's type and sequence, and the B100 model code.
         */
        public void init(byte type, byte senquence) {
            this.version = 0x00;
            this.type = type;
            this.btCount = 0x01;
            this.btIndex = 0x00;
            this.senquence = senquence;
            this.deviceType = ModelType.MD_MODEL_BLE_B100;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            ((Buffer) buffer).position(0);
            // The position(0) above is called through Buffer so that it binds to
            // Buffer.position(int), which every Java runtime has, rather than the newer ByteBuffer
            // override. Parsing always starts at offset 0 whatever the current position is, and it
            // ends at offset 7, where the body begins.
            this.version = buffer.get();
            this.type = buffer.get();
            this.btCount = buffer.get();
            this.btIndex = buffer.get();
            this.senquence = buffer.get();
            this.deviceType = buffer.getShort();
            return buffer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            ((Buffer) buffer).position(0);
            // Writes 0 in the version slot instead of the version field. The head is 7 bytes:
            // version, type, count, index, sequence and a 2-byte device type.
            buffer.put((byte) 0);
            buffer.put(this.type);
            buffer.put(this.btCount);
            buffer.put(this.btIndex);
            buffer.put(this.senquence);
            buffer.putShort(this.deviceType);

            return buffer;
        }
    }

    public SleepDotPacket() {
        // 1024 bytes caps the largest frame fill can build. Writing beyond it throws
        // BufferOverflowException.
        this.buffer = ByteBuffer.allocate(1024);
        this.buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public SleepDotPacket(int size) {
        this.buffer = ByteBuffer.allocate(size);
        this.buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public boolean check() {
        return check(this.buffer);
    }

    @Override
    public boolean check(ByteBuffer buffer) {
        // Expects an array-backed buffer with the frame starting at array index 0 and the limit at
        // the frame end, as fill leaves it. Example: for a 20-byte frame, bytes 0..11 are hashed
        // and compared with the int stored at 12..15, and bytes 16..19 are the tail. A limit below
        // 8 gives a negative length.
        if (buffer != null) {
            // CRC32 over everything before the checksum and the 4-byte tail
            CRC32 crc = new CRC32();
            crc.update(buffer.array(), 0, buffer.limit() - 8);
            int value = (int)(crc.getValue() & 0xffffffff);
            if (value == buffer.getInt(buffer.limit()-8)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean parse(ByteBuffer buffer) {
        // A null buffer is reported as a failed parse.
        if (buffer != null) {
            return this.parseBuffer(buffer) != null;
        }
        return false;
    }

    @Override
    public ByteBuffer parseBuffer(ByteBuffer buffer) {
        // Each call replaces head and msg with fresh objects, so nothing from an earlier frame
        // carries over.
        head = new SleepDotPacketHead();
        msg = new SleepDotPacketBody();

        head.parseBuffer(buffer);
        if (null == msg.parseBuffer(head,buffer)) {
            return null;
        }
        crc32 = buffer.getInt(buffer.limit() - 4);
        return buffer;
    }

    @Override
    public boolean fill(byte type, byte senquence) {
        // Only the head is rebuilt here, so msg must already hold the body to send.
        head = new SleepDotPacketHead(type, senquence);

        ((Buffer) buffer).position(0);
        // fillBuffer resets the position and writes the head and body, leaving the position at the
        // end of the body.
        fillBuffer(buffer);
        CRC32 crc = new CRC32();
        // The CRC covers every byte from offset 0 to the end of the body. check recomputes over
        // the same range, since limit minus 8 points at where the CRC is stored.
        crc.update(buffer.array(), 0, buffer.position());
        crc32 = (int)(crc.getValue() & 0xffffffff);
        // The CRC is written big-endian right after the body and is followed by four fixed tail
        // bytes. The limit is then cut to the written length, so limit() gives the frame size for
        // sending and for check.
        buffer.putInt(crc32);
        /*
         * The Tail
         */
        buffer.put(new byte [] {0x24,0x5f,0x40,0x2d});
        ((Buffer) buffer).limit(buffer.position());

        // Always returns true. A frame larger than the buffer fails with an exception before
        // reaching this point.
        return true;
    }

    @Override
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        ((Buffer) buffer).position(0);
        // The head's own fillBuffer also rewinds to 0, so the head always starts the frame. The
        // body is then written directly after the 7 head bytes.
        head.fillBuffer(buffer);
        msg.fillBuffer(head,buffer);
        return buffer;
    }
}
