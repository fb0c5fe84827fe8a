/*
 * Carries one album or scene record as sixteen fields, with getters, setters and a toString and
 * nothing more. Unlike the other beans in this package it does not extend BaseBean.
 */
package com.renledex.xiangshui.devices.bean;

public class RecordListBean {
    /**
     * The fields are package-private, so code in this package can read or write them directly,
     * skipping the accessors.
     */
    String albumId;
    String albumName;
    int channelId;
    int defaultAlbumStatus;
    String description;
    /**
     * A short, unlike the int fields around it, so callers holding an int must cast before calling
     * setDeviceType. Values outside -32768 to 32767 would wrap.
     */
    short deviceType;
    String icon;
    String indexPic;
    String lang;
    /**
     * Holds all music ids in one String. Nothing here splits or checks it.
     */
    String musicIds;
    String pic;
    String playPic;
    int sceneId;
    int selectedAlbumStatus;
    int seq;
    int type;

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getDefaultAlbumStatus() {
        return defaultAlbumStatus;
    }

    public void setDefaultAlbumStatus(int defaultAlbumStatus) {
        this.defaultAlbumStatus = defaultAlbumStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public short getDeviceType() {
        return deviceType;
    }

    /**
     * No range check is made. The value is stored as given.
     */
    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIndexPic() {
        return indexPic;
    }

    public void setIndexPic(String indexPic) {
        this.indexPic = indexPic;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getMusicIds() {
        return musicIds;
    }

    public void setMusicIds(String musicIds) {
        this.musicIds = musicIds;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPlayPic() {
        return playPic;
    }

    public void setPlayPic(String playPic) {
        this.playPic = playPic;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public int getSelectedAlbumStatus() {
        return selectedAlbumStatus;
    }

    public void setSelectedAlbumStatus(int selectedAlbumStatus) {
        this.selectedAlbumStatus = selectedAlbumStatus;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // String fields are printed inside single quotes and numbers bare, so a null string shows
        // as 'null'. Example: albumId null and seq 3 print albumId='null' and seq=3.
        return "RecordListBean{" +
                "albumId='" + albumId + '\'' +
                ", albumName='" + albumName + '\'' +
                ", channelId=" + channelId +
                ", defaultAlbumStatus=" + defaultAlbumStatus +
                ", description='" + description + '\'' +
                ", deviceType=" + deviceType +
                ", icon='" + icon + '\'' +
                ", indexPic='" + indexPic + '\'' +
                ", lang='" + lang + '\'' +
                ", musicIds='" + musicIds + '\'' +
                ", pic='" + pic + '\'' +
                ", playPic='" + playPic + '\'' +
                ", sceneId=" + sceneId +
                ", selectedAlbumStatus=" + selectedAlbumStatus +
                ", seq=" + seq +
                ", type=" + type +
                '}';
    }
}
