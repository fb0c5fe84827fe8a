/*
 * Adds a typed data payload to the common status and msg reply.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 带数据的服务器返回：{"status":0,"msg":"","data":{...}}
 */
public class ResultCommonData<T> extends ResultCommon {

    private T data;

    public T getData() {
        return data;
    }
}
