/*
 * Runs on its own thread to send the phone's 12- or 24-hour setting to the server with a blocking
 * post, and on a status 0 reply stores whether the format is 24-hour.
 */
package com.renledex.xiangshui.splash.utils;

import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 上传手机的时间格式（12或24小时制），成功后记下当前格式
 */
public class TimeFormatTask extends Thread {

    private static final String TAG = TimeFormatTask.class.getSimpleName();

    private final int mTimeType;

    public TimeFormatTask(int timeType) {
        mTimeType = timeType;
    }

    @Override
    public void run() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("timeType", mTimeType);
        String result = NetUtils.post(WebUrlConfig.URL_EDIT_USER_EXT_INFO, params);
        LogUtil.log(TAG + " timeType:" + mTimeType + ",result:" + result);
        // An empty or null reply stores nothing and leaves the old flag in place.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            // optInt returns 0 when status is missing, so such a reply also counts as success. The
            // flag is true only for 24, so 12 stores false.
            if (new JSONObject(result).optInt("status") == 0) {
                SleepaceApplication.getInstance().mSp.edit().putBoolean("key_24hour_format", mTimeType == 24).commit();
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed, and no flag is written.
            e.printStackTrace();
        }
    }
}
