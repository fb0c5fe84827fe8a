/*
 * Describes one piece of music to play and how its source is encoded for a device. The encoding is
 * a MusicFrom byte plus a MusicFromConfig subclass whose fillBuffer writes that source's bytes
 * into a caller-supplied ByteBuffer. Album configs write their header and then delegate to each
 * single's fillBuffer. equals and hashCode use only source, purpose and config, so volume,
 * position and display fields never make two Music objects differ.
 */
package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.common.bean.SleepMusic;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放的音乐：来源、来源配置（单曲或专辑）、类型、音量和播放方式
 */
public class Music implements Serializable {

    /**
     * 音乐来源
     */
    public enum MusicFrom {
        LOCAL((byte) 0),            //设备或手机本地的音乐
        SLEEPACE_ALBUM((byte) 1),   //享睡专辑
        CUSTOMIZED_LOCAL((byte) 2); //用户自定义专辑

        public final byte value;

        MusicFrom(byte value) {
            this.value = value;
        }

        /**
         * Linear search over the three constants. Any unknown byte falls back to LOCAL rather than
         * failing.
         */
        public static MusicFrom value2From(byte value) {
            for (MusicFrom from : values()) {
                if (from.value == value) {
                    return from;
                }
            }
            return LOCAL;
        }
    }

    /**
     * 音乐用途
     */
    public enum MusicType {
        SLEEP_HELPER((byte) 0), //助眠
        ALARM((byte) 1),        //闹钟
        SCENE((byte) 2);        //场景（助眠和闹钟）

        public final byte value;

        MusicType(byte value) {
            this.value = value;
        }
    }

    /**
     * 助眠音乐在哪里播放
     */
    public enum PlayWay {
        PHONE,
        DEVICE
    }

    /**
     * Nox2W 音乐外放方式
     */
    public enum MusicOutputType {
        BLUETOOTH((byte) 0),
        WIFI((byte) 1);

        public final byte value;

        MusicOutputType(byte value) {
            this.value = value;
        }

        public static MusicOutputType value2Type(byte value) {
            // Only byte 1 maps to WIFI; 0 and every other value give BLUETOOTH.
            return value == WIFI.value ? WIFI : BLUETOOTH;
        }
    }

    /**
     * 手势切换专辑列表的来源
     */
    public enum GestureAlbumListType {
        APP_INIT
    }

    /**
     * 音乐来源配置，按设备协议写入自己的内容（长度随类型不同）
     */
    public static abstract class MusicFromConfig implements Serializable {
        /**
         * Shared by all subclasses, but each fillBuffer writes it at a different width: 2 bytes
         * for singles and local music, 4 for albums.
         */
        public int id;

        public abstract ByteBuffer fillBuffer(ByteBuffer buffer);

        @Override
        public boolean equals(Object o) {
            // Two configs are equal when they are the same subclass with the same id, so two
            // albums with one id but different current tracks compare equal.
            return o != null && o.getClass() == getClass() && ((MusicFromConfig) o).id == id;
        }

        @Override
        public int hashCode() {
            // Uses id alone, which stays consistent with equals because equal configs share an id.
            return id;
        }
    }

    /**
     * 本地音乐（默认音乐、闹钟铃声）
     */
    public static class MusicFromConfigLocalOther extends MusicFromConfig {

        public MusicFromConfigLocalOther(int id) {
            this.id = id;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Two bytes. id is cast to short, so only its low 16 bits are written; for example, id
            // 5 becomes 00 05 in the buffer's byte order.
            buffer.putShort((short) id);
            return buffer;
        }

        @Override
        public String toString() {
            return "MusicFromConfigLocalOther{id=" + id + "}";
        }
    }

    /**
     * 享睡单曲
     */
    public static class MusicFromConfigSleepaceSingle extends MusicFromConfig {

        public enum MusicFromConfigSleepaceSingleType {
            LOCAL((byte) 0);

            public final byte value;

            MusicFromConfigSleepaceSingleType(byte value) {
                this.value = value;
            }
        }

        public MusicFromConfigSleepaceSingleType type;

        public MusicFromConfigSleepaceSingle(MusicFromConfigSleepaceSingleType type, int id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Three bytes: the type byte, then the id as a short.
            buffer.put(type.value);
            buffer.putShort((short) id);
            return buffer;
        }

        @Override
        public String toString() {
            return "MusicFromConfigSleepaceSingle{type=" + type + ",id=" + id + "}";
        }
    }

    /**
     * 自定义专辑中的单曲
     */
    public static class MusicFromConfigCustomizedAlbumSingle extends MusicFromConfig {

        public MusicFromConfigCustomizedAlbumSingle(int id) {
            this.id = id;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Same two-byte layout as MusicFromConfigLocalOther.
            buffer.putShort((short) id);
            return buffer;
        }

        @Override
        public String toString() {
            return "MusicFromConfigCustomizedAlbumSingle{id=" + id + "}";
        }
    }

    /**
     * 专辑
     */
    public static class MusicFromConfigAlbum extends MusicFromConfig {

        public enum MusicFromConfigAlbumPlayMode {
            SEQUENCE((byte) 0), //顺序循环
            SINGLE((byte) 1);   //单曲循环

            public final byte value;

            MusicFromConfigAlbumPlayMode(byte value) {
                this.value = value;
            }
        }

        /**
         * Defaults to sequence, so an album built by getMusicFromConfig plays in order unless this
         * is changed.
         */
        public MusicFromConfigAlbumPlayMode playMode = MusicFromConfigAlbumPlayMode.SEQUENCE;
        /** 当前播放的曲目在专辑中的位置 */
        public short curPosition;
        /** 当前播放的曲目ID */
        public int curMusicId;
        /** 享睡专辑的单曲 */
        public List<MusicFromConfigSleepaceSingle> list;
        /** 自定义专辑的单曲 */
        public List<MusicFromConfigCustomizedAlbumSingle> customizedAlbumSingleTypeList;

        public void setCurMusicId(int curMusicId) {
            this.curMusicId = curMusicId;
        }

        private List<? extends MusicFromConfig> singles() {
            // The customized list is used whenever it is non-null, even if empty; otherwise list
            // is used, which may itself be null.
            return customizedAlbumSingleTypeList != null ? customizedAlbumSingleTypeList : list;
        }

        /**
         * 专辑ID(4) 播放模式(1) 当前位置(2) 当前曲目(2) 曲目数(1) 各曲目
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // The header is 10 bytes. For example, an album with two sleepace singles writes 10 +
            // 2 x 3 = 16 bytes, while a null track list writes a count of 0 and nothing after it.
            buffer.putInt(id);
            buffer.put(playMode.value);
            buffer.putShort(curPosition);
            // curMusicId is truncated to a short, like the single ids.
            buffer.putShort((short) curMusicId);
            List<? extends MusicFromConfig> singles = singles();
            int count = singles == null ? 0 : singles.size();
            // The track count is written as a single byte ahead of the tracks.
            buffer.put((byte) count);
            for (int i = 0; i < count; i++) {
                singles.get(i).fillBuffer(buffer);
            }
            return buffer;
        }

        @Override
        public String toString() {
            return "MusicFromConfigAlbum{id=" + id + ",playMode=" + playMode + ",curPosition=" + curPosition
                    + ",curMusicId=" + curMusicId + "}";
        }
    }

    public MusicFrom musicFrom;
    public MusicFromConfig musicFromConfig;
    public MusicType musicType;
    public PlayWay playWay = PlayWay.PHONE;
    public GestureAlbumListType getstureAlbumListType;
    /** 音量，0-16 */
    public byte voloume;
    /** 是否循环 */
    public byte circle;
    /** 音乐开关，1为打开 */
    public byte musicOpenFlag;
    /** 播放位置 */
    public int playPostion;
    /** 播放进度，单位秒 */
    public int seek;
    /** 专辑曲目 */
    public List<SleepMusic> sleepMusicList = new ArrayList<>();
    public String albumName;
    public String description;
    public String albumImgUrl;
    public String trackImgUrl;
    /** 是否享睡的音乐 */
    public boolean isSleepaceMusic;
    /** 是否正在加载 */
    public boolean isLoading;

    public Music() {
    }

    /**
     * Copies every field, but musicFromConfig and the SleepMusic entries are the same objects as
     * in the source; only the list container is new. The source's sleepMusicList must be non-null,
     * or the ArrayList copy throws.
     */
    public Music(Music music) {
        this.musicFrom = music.musicFrom;
        this.musicFromConfig = music.musicFromConfig;
        this.musicType = music.musicType;
        this.playWay = music.playWay;
        this.getstureAlbumListType = music.getstureAlbumListType;
        this.voloume = music.voloume;
        this.circle = music.circle;
        this.musicOpenFlag = music.musicOpenFlag;
        this.playPostion = music.playPostion;
        this.seek = music.seek;
        this.sleepMusicList = new ArrayList<>(music.sleepMusicList);
        this.albumName = music.albumName;
        this.description = music.description;
        this.albumImgUrl = music.albumImgUrl;
        this.trackImgUrl = music.trackImgUrl;
        this.isSleepaceMusic = music.isSleepaceMusic;
        this.isLoading = music.isLoading;
    }

    /**
     * 按音乐来源生成来源配置：享睡专辑和自定义专辑为专辑，其余为本地音乐
     */
    public MusicFromConfig getMusicFromConfig(int id) {
        // Builds a new config and does not store it in musicFromConfig. The album branch sets id
        // directly because MusicFromConfigAlbum has only the default constructor, which leaves its
        // track lists null.
        MusicFromConfig config;
        // Both album sources yield an album. LOCAL and a null musicFrom yield a two-byte local
        // config.
        if (musicFrom == MusicFrom.SLEEPACE_ALBUM || musicFrom == MusicFrom.CUSTOMIZED_LOCAL) {
            config = new MusicFromConfigAlbum();
            config.id = id;
        } else {
            config = new MusicFromConfigLocalOther(id);
        }
        return config;
    }

    /**
     * 同一来源、同一配置、同一用途的音乐视为同一首
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Music)) {
            return false;
        }
        Music m = (Music) o;
        // Config equality is decided by MusicFromConfig.equals, so within the config only class
        // and id matter.
        return musicFrom == m.musicFrom && musicType == m.musicType
                && (musicFromConfig == null ? m.musicFromConfig == null : musicFromConfig.equals(m.musicFromConfig));
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals uses, combined with the usual 31
        // multiplier.
        int result = musicFrom != null ? musicFrom.hashCode() : 0;
        result = 31 * result + (musicType != null ? musicType.hashCode() : 0);
        result = 31 * result + (musicFromConfig != null ? musicFromConfig.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Music{" +
                "musicFrom=" + musicFrom +
                ", musicFromConfig=" + musicFromConfig +
                ", musicType=" + musicType +
                ", playWay=" + playWay +
                ", voloume=" + voloume +
                ", musicOpenFlag=" + musicOpenFlag +
                ", albumName=" + albumName +
                '}';
    }
}
