/*
 * Scene configuration that adds a small night light to the base scene and its main light. equals
 * requires the base fields to match and the night lights to be equal or both null, and fillBuffer
 * writes the night light after the main light.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.devicemanager.SceneConfig;

import java.nio.ByteBuffer;

public class NoxLightingSceneConfig extends SceneConfig {
    public NoxLight smallNightLight;//小夜灯

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof NoxLightingSceneConfig) {
            if (super.equals(obj)) {
                NoxLight other = ((NoxLightingSceneConfig) obj).smallNightLight;
                return other == null ? smallNightLight == null : other.equals(smallNightLight);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        String result = super.toString();
        return result + ",smallNightLight=" + smallNightLight;
    }

    @Override
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        // The layout is sceneId as a long, then enable and sceneType bytes. A null light writes
        // nothing, so the output length varies, and a buffer that is too small throws
        // BufferOverflowException.
        buffer.putLong(sceneId);
        buffer.put(enable);
        buffer.put(sceneType);
        //大灯
        if (light != null) {
            buffer.put(light.brightness);
            light.fillLightMode(buffer);
            buffer.putShort(light.getContinueTime());
        }
        //小夜灯
        if (smallNightLight != null) {
            // The night light writes its flag, brightness, mode, start hour and minute, then the
            // continue time as a short.
            buffer.put(smallNightLight.lightFlag);
            buffer.put(smallNightLight.brightness);
            smallNightLight.fillLightMode(buffer);
            buffer.put(smallNightLight.startHour);
            buffer.put(smallNightLight.startMinute);
            buffer.putShort(smallNightLight.getContinueTime());
        }
        return buffer;
    }
}
