/*
 * Result object passed to BaseCallback.onDataCallback. A caller fills in type, status, result and
 * the source device through setters, or uses the two factories for the common not-supported and
 * timeout replies. The sender is carried back unchanged so the receiver can match a reply to its
 * request. isSuccess compares only status; errorCode and result play no part in it.
 */
package com.renledex.xiangshui.devicemanager;

/**
 * 设备调用的回调数据：调用类型、结果状态、结果内容及发起者
 */
public class CallbackData {

    /** 成功 */
    public static final int STATUS_SUCCESS = 0;
    /** 超时 */
    public static final int STATUS_TIMEOUT = 1;
    /** 未连接 */
    public static final int STATUS_DISCONNECT = 2;
    /** 失败 */
    public static final int STATUS_FAILED = 3;
    /** 设备不支持该功能 */
    public static final int STATUS_NOT_SUPPORT = 4;

    /** 调用者标识，回调时原样带回 */
    private String sender;
    /** 调用类型（消息类型） */
    private int type;
    /** 通知类型 */
    private int notifyType;
    /** 结果状态，0表示成功 */
    private int status = STATUS_FAILED;
    /** 设备返回的错误码 */
    private int errorCode;
    /** 结果内容 */
    private Object result;
    /** 数据来源设备类型 */
    private short deviceType;
    /** 数据来源设备ID */
    private String deviceId;

    /**
     * A fresh instance reports STATUS_FAILED until setStatus is called, so an unfilled reply reads
     * as a failure rather than a success.
     */
    public CallbackData() {
    }

    /**
     * 设备不支持该功能时的回调数据
     */
    public static CallbackData noSupportData(String sender, int type) {
        // Only sender, type and status are set; result stays null and errorCode stays 0.
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(type);
        cd.setStatus(STATUS_NOT_SUPPORT);
        return cd;
    }

    /**
     * 超时的回调数据
     */
    public static CallbackData timeOutData(String sender, int type) {
        // Same shape as noSupportData, except the status is STATUS_TIMEOUT.
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(type);
        cd.setStatus(STATUS_TIMEOUT);
        return cd;
    }

    /**
     * True only for status 0. Timeout, disconnect, not-supported and the default failed status all
     * give false.
     */
    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "CallbackData{" +
                "sender=" + sender +
                ", type=" + type +
                ", notifyType=" + notifyType +
                ", status=" + status +
                ", errorCode=" + errorCode +
                ", deviceType=" + deviceType +
                ", deviceId=" + deviceId +
                ", result=" + result +
                '}';
    }
}
