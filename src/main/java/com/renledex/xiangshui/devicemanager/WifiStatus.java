/*
 * Maps Wi-Fi connection states to integer codes 0–2 and back; value2Status turns any unknown code
 * into DISCONNECTED.
 */
package com.renledex.xiangshui.devicemanager;

public enum WifiStatus {
    // 把所有枚举常量都定义在最前面
    CONNECTED(2), CONNECTING(1), DISCONNECTED(0);

    /**
     * Numeric code given to each constant; value2Status is its inverse.
     */
    int value;

    private WifiStatus(int value) {
        this.value = value;
    }


    public static WifiStatus value2Status(int value){
        switch (value){
            case 0:
                return DISCONNECTED;
            case 1:
                return CONNECTING;
            case 2:
                return CONNECTED;
            default:
                return DISCONNECTED;
        }
    }

}
