/*
 * Base shape of server replies. isSuccess is true only when status is 0, and subclasses add
 * payloads while sharing toString.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 服务器通用返回：{"status":0,"msg":""}，status为0表示成功
 */
public class ResultCommon extends BaseBean {

    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return status == 0;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so an HttpResult prints as HttpResult{status=1, msg=...}.
        return getClass().getSimpleName() + "{status=" + status + ", msg=" + msg + "}";
    }
}
