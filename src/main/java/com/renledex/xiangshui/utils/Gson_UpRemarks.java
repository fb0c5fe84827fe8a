/*
 * Gson data holders for uploading and downloading remarks. The outer class carries the list of
 * remarks to send, and the nested Remarks class is one downloaded page with its records, the
 * requested page number and the total page count.
 */
package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.common.bean.RemarkBean;

import java.util.List;

public class Gson_UpRemarks {
    /*
    上传备注：{"memberId":..., "remarkList":[RemarkBean...]}
    */

    private List<RemarkBean> remarkList;

    public void setRemarkList(List<RemarkBean> remarkList) {
        this.remarkList = remarkList;
    }

    /** 下载备注的一页（Gson_downRemarks 的 data）：{"recordList":[RemarkBean...],"targetPage":1,"totalPages":3} */
    public static class Remarks {
        private List<RemarkBean> recordList;
        private int targetPage;
        private int totalPages;

        public List<RemarkBean> getRecordList() {
            return recordList;
        }

        public int getTargetPage() {
            return targetPage;
        }

        public int getTotalPages() {
            return totalPages;
        }
    }
}
