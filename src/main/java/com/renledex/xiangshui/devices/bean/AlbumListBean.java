/*
 * Maps an album-list response in which data wraps the record list. A part missing from the
 * response stays null, so check getData before calling getRecordList.
 */
package com.renledex.xiangshui.devices.bean;

import java.util.ArrayList;

/**
 * 设备可选的音乐专辑列表
 */
public class AlbumListBean {
    private AlbumListData data;

    public AlbumListData getData() {
        return data;
    }

    public static class AlbumListData {
        private ArrayList<RecordListBean> recordList;

        public ArrayList<RecordListBean> getRecordList() {
            return recordList;
        }
    }
}
