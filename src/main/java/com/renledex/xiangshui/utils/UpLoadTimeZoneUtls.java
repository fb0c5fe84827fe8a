/*
 * Sends the phone's time zone to the server only when it differs from the value last stored in the
 * local database. The new value is stored first and then posted through NetUtils.executPost under
 * request code 3, with no extra parameters.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;

import com.renledex.xiangshui.common.bean.TimeZoneUploadResultBean;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;

/**
 * 功能：上传时区
 */
public class UpLoadTimeZoneUtls {
    private static final String TAG = "UpLoadTimeZoneUtls";
    /**
     * 上传时区记录码
     */
    public static final int UPLOAD_TIME_ZONE_REQUEST_CODE = 3;
    /**
     * 上传时区的url
     */
    public static final String UPLOAD_TIME_ZONE_URL = "/pro/account/timezone";


    /**
     * 上传手机当前时区到服务器
     * @param context
     */
    public void uploadTimeZone(Context context) {
        //从数据库获取上传时区
        SleepDataRemarkDao dao = new SleepDataRemarkDao();
        if (dao.getPhoneTimeZone() != TimeUtill.getTimeZone()) {
            //更新手机时区到数据库
            dao.setPhoneTimeZone(TimeUtill.getTimeZone());

            //上传手机时区到服务器
            NetUtils.executPost(context, UPLOAD_TIME_ZONE_REQUEST_CODE, UPLOAD_TIME_ZONE_URL, null, TimeZoneUploadResultBean.class, false);
        }


    }
}
