/*
 * Adds light and aroma settings to the base sleep-aid config, and converts the stored intensity
 * and comma-separated colour into a NoxLight.
 */
package com.renledex.xiangshui.scenes.bean;

import android.text.TextUtils;

import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

/**
 * Nox类助眠设备的配置：在助眠配置之外还有灯光和香薰
 */
public class SceneConfigNox extends SceneConfigBase {
    private int lightIntensity;// 亮度
    /**
     * Expected as three comma-separated integers; anything else leaves the light's colour at the
     * NoxLight defaults.
     */
    private String lightRGB;// 颜色 "r,g,b"
    private int aromaFlag;// 香薰开关
    private int aromaSpeed;// 香薰速度

    public void setLightIntensity(int lightIntensity) {
        this.lightIntensity = lightIntensity;
    }

    public void setLightRGB(String lightRGB) {
        this.lightRGB = lightRGB;
    }

    public void setAromaFlag(int aromaFlag) {
        this.aromaFlag = aromaFlag;
    }

    public void setAromaSpeed(int aromaSpeed) {
        this.aromaSpeed = aromaSpeed;
    }

    /**
     * @return 配置中的灯光
     */
    public NoxLight getNoxLight() {
        NoxLight light = new NoxLight();
        // The narrowing cast keeps only the low 8 bits, so 300 becomes 44.
        light.brightness = (byte) lightIntensity;
        if (!TextUtils.isEmpty(lightRGB)) {
            String[] colors = lightRGB.split(",");
            if (colors.length == 3) {
                // trim allows spaces after the commas. A non-number throws NumberFormatException
                // out of this method, and & 0xFF maps 256 to 0.
                light.r = (byte) (Integer.parseInt(colors[0].trim()) & 0xFF);
                light.g = (byte) (Integer.parseInt(colors[1].trim()) & 0xFF);
                light.b = (byte) (Integer.parseInt(colors[2].trim()) & 0xFF);
            }
        }
        return light;
    }

    @Override
    public String toString() {
        return super.toString() + "{lightIntensity=" + lightIntensity + ", lightRGB=" + lightRGB + ", aromaFlag="
                + aromaFlag + ", aromaSpeed=" + aromaSpeed + "}";
    }
}
