/*
 * Posts the given arguments to the device version endpoint on a background thread. When the
 * reply's status is 0, it stores the reply's data array as a JSON string under the per-user
 * deviceInfo key and parses it into device info.
 */
package com.renledex.xiangshui.utils;

import android.os.AsyncTask;

import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadDeviceVersionTask extends AsyncTask<Void, Void, Boolean> {

    private String TAG = UploadDeviceVersionTask.class.getSimpleName();
    private HashMap<String, Object> args;

    public  UploadDeviceVersionTask(HashMap<String, Object> args){
        this.args = args;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String response = NetUtils.post(WebUrlConfig.URL_UPLOAD_VERSION, args);
            LogUtil.log(TAG + " upload version res:" + response);
            if(response != null) {

                JSONObject json = new JSONObject(response);
                // optInt yields 0 when status is missing, so a reply without a status is handled
                // as success.
                int status = json.optInt("status");
                if(status == 0) {
                    String info = "";
                    JSONArray jsonArray = json.optJSONArray("data");
                    if(jsonArray != null) {
                        info = jsonArray.toString();
                    }
                    SPUtils.saveWithUserId("deviceInfo", info);
                    // A reply without a data array stores and parses an empty string.
                    JsonParser.parseDeviceInfo(info, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only an exception gives false; a null response or a nonzero status still returns
            // true.
            return false;
        }
        return true;
    }

}
