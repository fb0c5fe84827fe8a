/*
 * Sleep scene whose fillBuffer appends the sleep-aid block after SceneConfig's bytes; the
 * constructor fixes sceneId at 100. isSleepAidConfigEquals compares only the sleep-aid part, while
 * equals also requires matching scene fields and aroma speed.
 */
package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.nio.ByteBuffer;

/**
 * 睡眠场景的助眠配置：助眠音乐、灯光、香薰、助眠时长和智能停止
 */
public class SleepSceneConfig extends SceneConfig {

    /** 助眠音乐 */
    public Music music;
    /** 助眠时长，单位分钟 */
    public byte sleepAidCountTime;
    /** 智能停止：1为检测到入睡后停止助眠 */
    public byte sleepAidSmartFlag;
    /** 香薰速度 */
    public INoxManager.AromatherapySpeed aromatherapySpeed;

    public SleepSceneConfig() {
        sceneId = 100;
    }

    /**
     * 助眠相关配置（时长、智能停止、音乐）是否相同
     */
    public boolean isSleepAidConfigEquals(SleepSceneConfig config) {
        // A null config never matches.
        if (config == null) {
            return false;
        }
        // Music is compared through Music.equals, so a different volume or music switch alone does
        // not count as a change.
        return sleepAidCountTime == config.sleepAidCountTime
                && sleepAidSmartFlag == config.sleepAidSmartFlag
                && (music == null ? config.music == null : music.equals(config.music));
    }

    /**
     * 场景公共部分，之后：助眠时长(1) 智能停止(1) 香薰速度(1) 音乐开关(1) 音量(1) 音乐来源(1) 音乐来源配置
     */
    @Override
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        // The base header must come first so the sleep-aid fields follow it in the order listed
        // above.
        super.fillBuffer(buffer);
        buffer.put(sleepAidCountTime);
        buffer.put(sleepAidSmartFlag);
        // A null speed is sent as CLOSE's value.
        buffer.put(aromatherapySpeed == null ? INoxManager.AromatherapySpeed.CLOSE.value : aromatherapySpeed.value);
        // All three must be set to write the music block. For example, music with musicFrom set
        // but no config falls through to the single zero byte.
        if (music != null && music.musicFrom != null && music.musicFromConfig != null) {
            buffer.put(music.musicOpenFlag);
            buffer.put(music.voloume);
            buffer.put(music.musicFrom.value);
            music.musicFromConfig.fillBuffer(buffer);
        } else {
            // One zero byte takes the music switch position, meaning off, and no volume, source or
            // config follows.
            buffer.put((byte) 0);
        }
        return buffer;
    }

    @Override
    public boolean equals(Object obj) {
        // Both the subclass check and SceneConfig.equals must pass before the sleep-aid fields are
        // compared.
        if (!(obj instanceof SleepSceneConfig) || !super.equals(obj)) {
            return false;
        }
        SleepSceneConfig c = (SleepSceneConfig) obj;
        return isSleepAidConfigEquals(c) && aromatherapySpeed == c.aromatherapySpeed;
    }

    @Override
    public int hashCode() {
        // Extends the base hash with sleepAidCountTime. For example, base 3100 and 30 minutes give
        // 3100 x 31 + 30 = 96130.
        return super.hashCode() * 31 + sleepAidCountTime;
    }

    @Override
    public String toString() {
        return "SleepSceneConfig{" + super.toString() +
                ",music=" + music +
                ",sleepAidCountTime=" + sleepAidCountTime +
                ",sleepAidSmartFlag=" + sleepAidSmartFlag +
                ",aromatherapySpeed=" + aromatherapySpeed +
                '}';
    }
}
