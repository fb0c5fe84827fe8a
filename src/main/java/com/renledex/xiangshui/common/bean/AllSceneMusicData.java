/*
 * Public-field bean for one music scene: its album, channel, device type, music ids held as a
 * single string, several image URLs and play flags. Apart from toString, no method acts on the
 * data.
 */
package com.renledex.xiangshui.common.bean;

import com.renledex.xiangshui.devicemanager.Music;

public class AllSceneMusicData extends BaseBean {
    public long seqId;//场景自增id
    public long albumId;//专辑id
    public String albumName;//专辑名称
    public int channelId;//对应渠道id
    public short deviceType;//设备类型
    /**
     * isInit starts at 1 and playWay at PHONE; every other number defaults to 0, needPlay to false
     * and strings to null.
     */
    public int isInit = 1;
    public int defaultAlbumStatus;
    public int selectedAlbumStatus;
    public boolean needPlay;
    public Music.PlayWay playWay = Music.PlayWay.PHONE;//该场景归类
    public String musicIds;//对应音乐id
    public String indexPageImgUrl;
    public String indexPageIconUrl;
    public String playerPageBgUrl;
    public String listPageImgUrl;
    public String description;

    @Override
    public String toString() {
        // Labels itself SceneItem and leaves out the image URLs, description and the inherited
        // TAG.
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
