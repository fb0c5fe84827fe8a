/*
 * Data for one device entry: display name, image URL and covered type codes.
 */
package com.renledex.xiangshui.common.bean;

import java.util.ArrayList;

/**
 * 添加设备页面中一个分类下的设备
 */
public class DeviceListBean extends BaseBean {

    public String name;
    public String imageUrl;
    /** 该设备包含的设备类型 */
    public ArrayList<Integer> deviceTypeList;
}
