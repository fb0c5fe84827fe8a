/*
 * Write-only record of a smart socket chosen for a scene and the operation to apply to it. Values
 * are set one by one and read back only through toString or serialization.
 */
package com.renledex.xiangshui.scenes.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

/**
 * 入睡、起夜场景中选中的智能插座及其操作（打开、关闭、等待）
 */
public class SceneSocketSelect extends BaseBean {
    private int sceneId;
    private String deviceId;
    private short deviceType;
    /**
     * An int code for the operation; its values are not interpreted here.
     */
    private int operation;

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    @Override
    public String toString() {
        return "SceneSocketSelect{sceneId=" + sceneId + ", deviceId=" + deviceId + ", deviceType=" + deviceType
                + ", operation=" + operation + "}";
    }
}
