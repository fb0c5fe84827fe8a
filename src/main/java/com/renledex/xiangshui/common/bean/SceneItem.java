/*
 * Holds the settings for one scene: the album it uses, the image URLs for the list, home and
 * player pages, the device type, and how playback is routed. A new item starts with isInit set to
 * 1 and playWay set to Music.PlayWay.PHONE. toString prints the ids, statuses, flags and musicIds,
 * but no image URLs and no description.
 */
package com.renledex.xiangshui.common.bean;

import com.renledex.xiangshui.devicemanager.Music;

public class SceneItem extends BaseBean {

    public long seqId;// 数据库主键
    public long albumId; // 专辑id
    public String albumName;// 专辑名
    public int isInit = 1;// 是否为推荐的专辑
    public int defaultAlbumStatus;// 播放时获取的专辑歌曲状态
    public int selectedAlbumStatus;// 设置场景时默认选择的专辑歌曲状态

    public int channelId;// 场景序号
    public String listPageImgUrl;// 列表页图片
    public String indexPageImgUrl;// 首页图片
    public String indexPageIconUrl;// 首页图标
    public String playerPageBgUrl;// 播放页背景
    /**
     * All of the scene's track ids kept in one string, not as a list.
     */
    public String musicIds;
    public short deviceType;// 设备类型
    public String description;// 场景描述
    public boolean needPlay;// 是否需要播放
    public Music.PlayWay playWay = Music.PlayWay.PHONE;

    @Override
    public String toString() {
        return "SceneItem{" +
                "seqId=" + seqId +
                ", albumId=" + albumId +
                ", albumName='" + albumName + '\'' +
                ", channelId=" + channelId +
                ", deviceType=" + deviceType +
                ", isInit=" + isInit +
                ", defaultAlbumStatus=" + defaultAlbumStatus +
                ", selectedAlbumStatus=" + selectedAlbumStatus +
                ", needPlay=" + needPlay +
                ", playWay=" + playWay +
                ", musicIds=" + musicIds +
                '}';
    }
}
