/*
 * Base scene settings that serialize themselves for a device. fillBuffer writes a fixed 10-byte
 * header and, when a light is set, the light block after it. SleepSceneConfig extends this layout
 * by calling this method first.
 */
package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 下发给设备的场景配置
 */
public class SceneConfig implements Serializable {

    /** 场景ID，睡眠场景为100 */
    public long sceneId;
    /** 场景开关 */
    public byte enable = 1;
    /** 场景类型 */
    public byte sceneType;
    /** 服务器上该配置的序号 */
    public long seqId;
    /** 灯光配置 */
    public NoxLight light;

    /**
     * 场景ID(8) 开关(1) 类型(1) [亮度(1) 灯光模式 持续时间(2)]
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        buffer.putLong(sceneId);
        buffer.put(enable);
        buffer.put(sceneType);
        // Without a light nothing follows the header, so the total length depends on whether light
        // is null.
        if (light != null) {
            buffer.put(light.brightness);
            light.fillLightMode(buffer);
            buffer.putShort(light.getContinueTime());
        }
        return buffer;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SceneConfig)) {
            return false;
        }
        SceneConfig c = (SceneConfig) obj;
        // seqId is left out, so two configs that differ only in seqId still compare equal.
        return sceneId == c.sceneId && enable == c.enable && sceneType == c.sceneType
                && (light == null ? c.light == null : light.equals(c.light));
    }

    @Override
    public int hashCode() {
        // The cast applies to sceneId before the multiply; for example, sceneId 100 and type 0
        // give 3100. It uses only fields that equals also checks.
        return (int) sceneId * 31 + sceneType;
    }

    @Override
    public String toString() {
        return "sceneId=" + sceneId + ",enable=" + enable + ",sceneType=" + sceneType + ",seqId=" + seqId + ",light=" + light;
    }
}
