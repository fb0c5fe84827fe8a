/*
 * Decodes a Nox work-state packet from a ByteBuffer into scene, sleep-aid, alarm, light and
 * optional aroma-speed fields, and answers whether a given scene is running. parseWorkmode reads a
 * fixed 19-byte block in order. It builds a new NoxLight and hands that light's mode and RGBW
 * bytes to NoxLight.parseLightMode. It then reads one more byte only if the buffer still has any
 * left.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.nio.ByteBuffer;

/**
 * Nox 当前工作状态：运行的场景、助眠、闹钟、灯光和香薰
 */
public class NoxWorkMode extends BaseBean {
    /** 状态所属设备类型 */
    public short deviceType;
    /** 场景是否运行，1为运行 */
    public byte sceneStatus;
    /** 运行的场景ID */
    public long sceneId;
    /** 助眠状态 */
    public byte sleepAidStatus;
    /** 助眠中是否离开（暂停） */
    public byte sleepAidLeave;
    /** 闹钟状态 */
    public byte alarmStatus;
    /** 当前灯光 */
    public NoxLight light;
    /** 香薰速度，香薰灯才有 */
    public INoxManager.AromatherapySpeed aromatherapySpeed;

    /**
     * 场景状态(1) 场景ID(8) 助眠状态(1) 助眠离开(1) 闹钟状态(1)
     * 灯光开关(1) 亮度(1) 灯光模式(1) R G B W(4) [香薰速度(1)]
     */
    public NoxWorkMode parseWorkmode(ByteBuffer buffer) {
        sceneStatus = buffer.get();
        // getLong reads 8 bytes in the buffer's byte order, which is big-endian unless the caller
        // changed it.
        sceneId = buffer.getLong();
        sleepAidStatus = buffer.get();
        sleepAidLeave = buffer.get();
        alarmStatus = buffer.get();
        // Each parse replaces light with a new object, so references held to the previous light do
        // not see the new values.
        light = new NoxLight();
        light.lightFlag = buffer.get();
        light.brightness = buffer.get();
        light.parseLightMode(buffer);
        // The speed byte is present only for aroma lamps. When it is absent, aromatherapySpeed
        // keeps whatever it held before, which is null on a fresh object.
        if (buffer.hasRemaining()) {
            aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(buffer.get());
        }
        return this;
    }

    /**
     * 指定场景是否正在运行
     */
    public boolean isSceneRun(int sceneId) {
        // Both conditions must hold: status 1 means running, and the int argument is widened to
        // long before it is compared with the stored ID.
        return sceneStatus == 1 && this.sceneId == sceneId;
    }

    @Override
    public String toString() {
        return "NoxWorkMode{" +
                "deviceType=" + deviceType +
                ", sceneStatus=" + sceneStatus +
                ", sceneId=" + sceneId +
                ", sleepAidStatus=" + sleepAidStatus +
                ", sleepAidLeave=" + sleepAidLeave +
                ", alarmStatus=" + alarmStatus +
                ", light=" + light +
                ", aromatherapySpeed=" + aromatherapySpeed +
                '}';
    }
}
