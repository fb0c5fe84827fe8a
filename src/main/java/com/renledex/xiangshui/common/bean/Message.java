/*
 * A message record stored by ORMLite in table "message". Its primary key is an id supplied by the
 * caller, not a generated one. All fifteen fields take part in equals and in hashCode, in the same
 * order. Two Messages are therefore equal only when every field matches, and equal objects always
 * hash alike. toString lists the same fields but labels id as seqid.
 */
package com.renledex.xiangshui.common.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "message")
public class Message extends BaseBean {

    public static final String TBNAME = "message";

    @DatabaseField
    private int classification;//分类

    @DatabaseField
    private String content;//内容

    @DatabaseField
    private int contentStatus;//是否存在方案类型内容

    @DatabaseField
    private String createTime;//创建时间

    @DatabaseField
    private int crowd;//适用人群

    @DatabaseField
    private String description;//消息描述

    /**
     * id = true makes this a primary key that ORMLite does not generate. The value passed to setId
     * is what gets stored, so two rows with the same id cannot both be inserted.
     */
    @DatabaseField(id = true)
    private int id;//主键id

    @DatabaseField
    private int mechanism;//消息来源机构

    @DatabaseField
    private String pic;//配图

    @DatabaseField
    private int status;//信息状态

    @DatabaseField
    private String title;//标题

    @DatabaseField
    private int type;//消息类型

    @DatabaseField
    private String updateTime;//更新时间

    @DatabaseField
    private String url;//外部链接

    @DatabaseField
    private int userId;//用户id

    @Override
    public int hashCode() {
        // Starts from 1 and multiplies by 31 before adding each field, and a null string adds 0.
        // For example, with classification 2 the first step gives 31 * 1 + 2 = 33.
        final int prime = 31;
        int result = 1;
        result = prime * result + classification;
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        result = prime * result + contentStatus;
        result = prime * result + ((createTime == null) ? 0 : createTime.hashCode());
        result = prime * result + crowd;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + id;
        result = prime * result + mechanism;
        result = prime * result + ((pic == null) ? 0 : pic.hashCode());
        result = prime * result + status;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + type;
        result = prime * result + ((updateTime == null) ? 0 : updateTime.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result + userId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Checks identity first, then null, then exact class. Because getClass is used and not
        // instanceof, an instance of a subclass is never equal to a plain Message.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Message other = (Message) obj;
        // Returns false at the first field that differs. For strings, two nulls count as equal,
        // while null against non-null does not.
        if (classification != other.classification)
            return false;
        if (content == null) {
            if (other.content != null)
                return false;
        } else if (!content.equals(other.content))
            return false;
        if (contentStatus != other.contentStatus)
            return false;
        if (createTime == null) {
            if (other.createTime != null)
                return false;
        } else if (!createTime.equals(other.createTime))
            return false;
        if (crowd != other.crowd)
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        // The key is only one of the compared fields, so two Messages with the same id but
        // different content are not equal.
        if (id != other.id)
            return false;
        if (mechanism != other.mechanism)
            return false;
        if (pic == null) {
            if (other.pic != null)
                return false;
        } else if (!pic.equals(other.pic))
            return false;
        if (status != other.status)
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (type != other.type)
            return false;
        if (updateTime == null) {
            if (other.updateTime != null)
                return false;
        } else if (!updateTime.equals(other.updateTime))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        if (userId != other.userId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists every field, with id printed as seqid.
        return "Message [classification=" + classification + ", content=" + content + ", contentStatus="
                + contentStatus + ", createTime=" + createTime + ", crowd=" + crowd + ", description=" + description
                + ", seqid=" + id + ", mechanism=" + mechanism + ", pic=" + pic + ", status=" + status + ", title="
                + title + ", type=" + type + ", updateTime=" + updateTime + ", url=" + url + ", userId=" + userId + "]";
    }

    public int getClassification() {
        return classification;
    }

    /**
     * Every setter changes a field that hashCode uses. Do not modify a Message while it sits in a
     * HashSet or serves as a HashMap key, or lookups will miss it.
     */
    public void setClassification(int classification) {
        this.classification = classification;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(int contentStatus) {
        this.contentStatus = contentStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getCrowd() {
        return crowd;
    }

    public void setCrowd(int crowd) {
        this.crowd = crowd;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    /**
     * Also changes which row ORMLite treats as this message on later updates or deletes.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getMechanism() {
        return mechanism;
    }

    public void setMechanism(int mechanism) {
        this.mechanism = mechanism;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
