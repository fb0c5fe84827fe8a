/*
 * Holds the current and newest firmware version data for one device type: version codes and names,
 * semicolon-separated extension strings, update text, file URL, CRCs and length. getExtUpdateType
 * compares the extension strings part by part. The hasNewVersion overloads compare version codes;
 * the three-argument one posts to the server, hands the reply to JsonParser.parseVersionInfo, then
 * reads newVerCode back from the record GlobalInfo holds for that device type. clear resets the
 * fields to "unknown" values.
 */
package com.renledex.xiangshui.common.bean;

import android.text.TextUtils;

import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  设备版本信息
 */

public class VersionInfo extends BaseBean {

    public float newVerCode;
    public String newVerName;
    public String newExt;
    public String curExt;
    public String updateInfo;
    public int updateType;
    public String fileUrl;
    public long crcBin; //bin文件CRC
    public long crcDes; //desc文件CRC
    public float  curVerCode;
    public String curVerName;
    public int fileLen;
    public short deviceType;

    //1，小版本号的第2、3段都相同；2，第2段不同；3，第3段不同，或小版本号为空、格式错误
    public byte getExtUpdateType() {
        // Each string must split on ";" into exactly three parts. Part 2 is checked before part 1,
        // and part 0 is never compared. For example, "a;b;c" against "a;x;c" gives 2, "a;b;c"
        // against "a;x;d" gives 3, and "z;b;c" against "a;b;c" gives 1.
        if(TextUtils.isEmpty(newExt) || TextUtils.isEmpty(curExt)){
            LogUtil.logE(TAG +"   小版本号是空的，当前小版本："+curExt+"   最新小版本："+newExt+"默认返回3");
            return  3;
        }

        String tempNewExt[] = newExt.split(";");
        String tempCurExt[] = curExt.split(";");
        if(tempNewExt.length==3 && tempCurExt.length==3){
            if(!tempNewExt[2].equals(tempCurExt[2])){
                return 3;
            }else{
                if(!tempNewExt[1].equals(tempCurExt[1])){
                    return 2;
                }else{
                    return 1;
                }
            }

        }else{
            LogUtil.logE(TAG +"   小版本号格式错误，当前小版本："+curExt+"   最新小版本："+newExt);
            return 3;
        }
    }

    public VersionInfo() {
    }

    public VersionInfo(short deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Sets both codes to 0, so hasNewVersion() is false until curVerCode is set again. updateType
     * and deviceType become -1. newExt, curExt and fileLen keep their values.
     */
    public void clear() {
        curVerCode = 0.0f;
        curVerName= null;
        newVerCode = 0.0f;
        newVerName= null;
        updateInfo = null;
        fileUrl = null;
        updateType = -1;
        crcBin = 0;
        crcDes = 0;
        deviceType = -1;
    }

    /**
     * True only when a current code is known (above 0) and the new code is strictly greater. For
     * example, 1.2 against 1.3 gives true, while 0 against 1.3 gives false.
     */
    public boolean hasNewVersion(){
        if(curVerCode > 0 && newVerCode > curVerCode){
            return true;
        }
        return false;
    }

    public boolean hasNewVersion(float curVersionCode) {
        if (curVersionCode > 0 && newVerCode > curVersionCode) {
            return true;
        }
        return false;
    }

    public int hasNewVersion(String deviceId,int deviceType, float curVersionCode) {
        // Rejects callers on a thread named "main", because the post below blocks until the server
        // answers.
        if(Thread.currentThread().getName().equals("main"))
        {
            throw new RuntimeException("这个方法涉及请求网络，只能在子线程内调用");
        }
        String jsonData;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("deviceId",deviceId);
        params.put("deviceType",deviceType);
        try{
            // No response returns -1 and leaves newVerCode unchanged.
            if((jsonData= NetUtils.post(WebUrlConfig.URL_GET_DEVICE_NEW_VERSION, params))==null)
                return -1;
            JSONObject jObject = new JSONObject(jsonData);
            int resultCode = jObject.optInt("status");
            // 操作成功
            if (resultCode == 0) {
                JSONObject data = jObject.optJSONObject("data");
                JSONObject versionObj = data.optJSONObject("deviceVersion");
                JsonParser.parseVersionInfo(versionObj);
                // The parse result is not used directly; the new code comes from the VersionInfo
                // that GlobalInfo keeps for this device type.
                newVerCode = GlobalInfo.getDeviceVersion((short) deviceType).newVerCode;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        // Returns 1 for a newer version and 0 for none, including when curVersionCode is 0 or
        // below. JSON errors returned -1 above.
        if(curVersionCode > 0 && newVerCode > curVersionCode){
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public String toString() {
        return "curV:" + curVerCode + ",newV:" + newVerCode + ",uT:" + updateType
                + ",dT:" + deviceType + ",fileLen:" + fileLen + ",fileUrl:" + fileUrl;
    }

}
