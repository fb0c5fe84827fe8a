package com.renledex.xiangshui.common.bean;

/**
 * 上传时区的返回
 */
public class TimeZoneUploadResultBean extends ResultCommon {
}
