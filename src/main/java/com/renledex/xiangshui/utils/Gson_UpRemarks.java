package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.common.bean.RemarkBean;

import java.util.List;

public class Gson_UpRemarks {
    /*
    上传备注：{"memberId":..., "remarkList":[RemarkBean...]}
    单条报告的备注（Gson_downRemarks 的 data）：
    {"reportId":14540536968051075,
    "remarksDreaming":"123456789",
    "remarksGetUp":"987654321",
    "remarksMind":"favjnakd;",
    "remarksSport":"aaaa",
    "remarksWeather":"rianksmk;",
    "remarksOthers":"bbbb",
    "createTime":1453270176000}*/

    private List<RemarkBean> remarkList;

    public void setRemarkList(List<RemarkBean> remarkList) {
        this.remarkList = remarkList;
    }

    public static class Remarks {
        private long reportId;
        private String remarksDreaming;
        private String remarksGetUp;
        private String remarksMind;
        private String remarksSport;
        private String remarksWeather;
        private String remarksOthers;
        private long createTime;
    }
}
