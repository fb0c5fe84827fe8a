/*
 * Extra fields of a push notification: its type and the page to open when it is tapped.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 推送通知的附加字段
 */
public class PushMessage extends BaseBean {

    private String type;// 推送类型
    private String page;// 点击后打开的页面，"2"为消息中心

    public String getType() {
        return type;
    }

    public String getPage() {
        return page;
    }
}
