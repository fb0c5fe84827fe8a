/*
 * A plain public-field holder for one ad entry: id, sort order, image link and URL, status,
 * channel, content and content status, with a toString for logging.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 广告 Bean
 */
public class UserAdBean extends BaseBean {

    public long id;

    public int sortNum;

    public String imageHref;

    public String imageUrl;

    public int status;

    public String channelId;

    public String content;

    public int contentStatus;


    @Override
    public String toString() {
        // Prints all eight fields. The status and channelId entries are joined with no ", "
        // between them.
        return "UserAdBean{" +
                "status='" + status + '\'' +
                "channelId='" + channelId + '\'' +
                ", content='" + content + '\'' +
                ", contentStatus=" + contentStatus +
                ", id=" + id +
                ", imageHref='" + imageHref + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", sortNum=" + sortNum +
                '}';
    }
}
