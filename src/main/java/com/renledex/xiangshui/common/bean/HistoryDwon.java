/*
 * Model of a paged history download response; parse maps JSON onto data, which holds the record
 * count, page count and the records of the current page.
 */
package com.renledex.xiangshui.common.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * 从服务器下载的历史睡眠数据（分页）
 */
public class HistoryDwon {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int recordCount;// 总条数
        private int totalPages;// 总页数
        private List<HistoryDwon_Data_bean> recordList;

        public int getRecordCount() {
            return recordCount;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public List<HistoryDwon_Data_bean> getRecordList() {
            return recordList;
        }
    }

    /**
     * @return 解析失败时返回null
     */
    public static HistoryDwon parse(String src) {
        try {
            // Any exception while parsing, such as malformed JSON, is turned into null; a reply
            // without data still parses, with getData returning null.
            return new Gson().fromJson(src, HistoryDwon.class);
        } catch (Exception e) {
            return null;
        }
    }
}
