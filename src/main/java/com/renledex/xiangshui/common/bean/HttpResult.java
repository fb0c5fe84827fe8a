/*
 * Reads an upload reply into the inherited status and msg; a parse failure returns null instead of
 * throwing.
 */
package com.renledex.xiangshui.common.bean;

import com.google.gson.Gson;

/**
 * 上传数据后服务器的返回：{"status":0,"msg":""}
 */
public class HttpResult extends ResultCommon {

    /**
     * @return 解析失败时返回null
     */
    public static HttpResult parse(String src) {
        try {
            return new Gson().fromJson(src, HttpResult.class);
        } catch (Exception e) {
            return null;
        }
    }
}
