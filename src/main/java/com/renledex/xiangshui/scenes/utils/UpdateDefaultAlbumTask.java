/*
 * Sends the chosen album ID to the server as the default for scene 100 on a background thread,
 * along with that scene's sleep helper device type from SceneUtils. The task reports true only
 * when the server answers with JSON whose status is 0. A null response, a parse error or any other
 * exception gives false.
 */
package com.renledex.xiangshui.scenes.utils;

import android.os.AsyncTask;

import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateDefaultAlbumTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = UpdateDefaultAlbumTask.class.getSimpleName();

    private long selectedAlbumId;

    public UpdateDefaultAlbumTask(long selectedAlbumId) {
        this.selectedAlbumId = selectedAlbumId;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {

            Map<String, Object> map = new HashMap<>();
            map.put("selectedAlbumId", selectedAlbumId);
            // The same scene ID 100 is used for the scene field and for the device type lookup, so
            // both must change together.
            map.put("sceneId", 100);
            map.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));
            String resp = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_UPDATE_SELECTED_ALBUM, map, true);

            LogUtil.log(TAG + " update default album args:" + map + ",res:" + resp);
            if (resp != null) {
                JSONObject respJson = new JSONObject(resp);
                // optInt returns 0 when status is absent or not a number, so such a reply also
                // counts as success.
                if (respJson.optInt("status") == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
