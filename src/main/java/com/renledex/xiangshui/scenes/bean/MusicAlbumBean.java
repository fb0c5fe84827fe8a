/*
 * Read-only model of an album-list response. Its data holds a total count and a list of albums.
 * Each album carries names, three image strings, a play mode, an added status and a list of music
 * entries with id, name, download path, size, checksum and duration. There are no setters or
 * constructors, so values arrive only through reflective JSON mapping. Any field absent from the
 * input keeps Java's default of null or 0.
 */
package com.renledex.xiangshui.scenes.bean;

import java.util.List;

/**
 * 场景的音乐专辑列表，每个专辑带它的音乐
 */
public class MusicAlbumBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Reported separately from recordList, so it is not derived from the list's size.
         */
        private int recordCount;// 专辑总数
        private List<RecordListBean> recordList;

        public int getRecordCount() {
            return recordCount;
        }

        public List<RecordListBean> getRecordList() {
            return recordList;
        }

        /**
         * 专辑
         */
        public static class RecordListBean {
            /**
             * The album id is a string here, so SceneUtils.isSleepaceAlbum converts its numeric id
             * to text before comparing.
             */
            private String albumId;
            private String albumName;
            private String description;
            private String pic;// 列表图片
            private String indexPic;// 首页图片
            private String playPic;// 播放页背景
            /**
             * An absent field reads as 0, which is the phone-play case.
             */
            private int playMode;// 0手机播放，其他设备播放
            private int selectedAlbumStatus;// 1已添加至音乐库
            /**
             * This is null when the input has no localMusic key, so check it before iterating.
             */
            private List<LocalMusicBean> localMusic;

            public String getAlbumId() {
                return albumId;
            }

            public String getAlbumName() {
                return albumName;
            }

            public String getDescription() {
                return description;
            }

            public String getPic() {
                return pic;
            }

            public String getIndexPic() {
                return indexPic;
            }

            public String getPlayPic() {
                return playPic;
            }

            public int getPlayMode() {
                return playMode;
            }

            public int getSelectedAlbumStatus() {
                return selectedAlbumStatus;
            }

            public List<LocalMusicBean> getLocalMusic() {
                return localMusic;
            }

            /**
             * 专辑中的音乐
             */
            public static class LocalMusicBean {
                private int seqid;// 音乐id
                private String name;
                private String filePath;// 下载地址
                private int size;
                private int crc32;
                private int isInit;
                private String musicDescribe;
                private int duration;

                public int getSeqid() {
                    return seqid;
                }

                public String getName() {
                    return name;
                }

                public String getFilePath() {
                    return filePath;
                }

                public int getSize() {
                    return size;
                }

                public int getCrc32() {
                    return crc32;
                }

                public int getIsInit() {
                    return isInit;
                }

                public String getMusicDescribe() {
                    return musicDescribe;
                }

                public int getDuration() {
                    return duration;
                }
            }
        }
    }
}
