/*
 * ORMLite entity for a report note, stored in the remark table; memberId together with startTime
 * ties it to one report. The selected system items are held twice: systemRemark is the persisted
 * JSON array text, while sysRemarks is an in-memory array with no column. This class does not
 * convert between them, so callers must keep the two in step. state records whether the row still
 * has to be uploaded.
 */
package com.renledex.xiangshui.common.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

/**
 * 睡眠报告的备注：睡前感受、自定义备注和选中的系统备注项
 */
@DatabaseTable(tableName = RemarkBean.TNAME)
public class RemarkBean extends BaseBean {
    public static final String TNAME = "remark";

    /**
     * ORMLite assigns this on insert; it stays 0 on objects that have not been saved.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /** 用户ID */
    @DatabaseField
    private int memberId;
    /** 报告开始时间，对应的报告 */
    @DatabaseField
    private int startTime;
    /** 睡前感受等级 */
    @DatabaseField
    private int level;
    /** 自定义备注 */
    @DatabaseField
    private String remark;
    /** 选中的系统备注项，json数组 */
    @DatabaseField
    private String systemRemark;
    /** 同步状态：1未上传，0已上传 */
    @DatabaseField
    private int state;
    /** 选中的系统备注项 */
    private String[] sysRemarks;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSystemRemark() {
        return systemRemark;
    }

    public void setSystemRemark(String systemRemark) {
        this.systemRemark = systemRemark;
    }

    /**
     * Set to 1 after a local change and to 0 once the server has accepted the note.
     */
    public void setState(int state) {
        this.state = state;
    }

    public String[] getSysRemarks() {
        return sysRemarks;
    }

    public void setSysRemarks(String[] sysRemarks) {
        this.sysRemarks = sysRemarks;
    }

    @Override
    public String toString() {
        return "RemarkBean [id=" + id + ", memberId=" + memberId + ", startTime=" + startTime + ", level=" + level
                + ", remark=" + remark + ", systemRemark=" + systemRemark + ", state=" + state + ", sysRemarks="
                + Arrays.toString(sysRemarks) + "]";
    }
}
