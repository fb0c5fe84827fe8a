package com.renledex.xiangshui.scenes.bean;

/**
 * 手机作为助眠设备时的配置
 */
public class SceneConfigMobile extends SceneConfigBase {
}
