/*
 * ORMLite entity that keeps the raw history JSON of a member whenever storing server history
 * failed, so it can be processed again later.
 */
package com.renledex.xiangshui.common.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 服务器历史数据入库出错时保存的原始数据，稍后重新处理
 */
@DatabaseTable(tableName = UpHistorysErr.TNAME)
public class UpHistorysErr extends BaseBean {
    public static final String TNAME = "UpHistorysErr";

    /**
     * Generated by ORMLite on insert; stays 0 for objects that are not yet saved.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /** 用户ID */
    @DatabaseField
    private int memberId;
    /** 历史数据json */
    @DatabaseField
    private String historyJson;

    public int getId() {
        return id;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getHistoryJson() {
        return historyJson;
    }

    public void setHistoryJson(String historyJson) {
        this.historyJson = historyJson;
    }
}
