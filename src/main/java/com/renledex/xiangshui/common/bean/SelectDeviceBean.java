/*
 * One category on the add-device page: its id, channel, language, name and the DeviceListBean
 * entries listed under it.
 */
package com.renledex.xiangshui.common.bean;

import java.util.ArrayList;

/**
 * 添加设备页面中的设备分类
 */
public class SelectDeviceBean extends BaseBean {

    public int categoryId;
    public String channelId;
    public String lang;
    public String name;
    public ArrayList<DeviceListBean> deviceList;

    public ArrayList<DeviceListBean> getDeviceList() {
        return deviceList;
    }
}
