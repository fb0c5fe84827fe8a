package com.renledex.xiangshui.scenes.bean;

/**
 * 睡眠场景（sceneId 100）：监测设备、助眠设备和闹钟设备
 */
public class SceneSleep extends SceneBase {
}
