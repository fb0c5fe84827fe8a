/*
 * Holds the string keys that link each device kind to its name entries. The SAW, SAB, pillow and
 * restonz4 kinds each have a NAME1/NAME2 pair of keys, while each remaining kind has a single key.
 * Only constants are declared, so the class holds no state.
 */
package com.renledex.xiangshui.utils;

/**
 * 功能：关联设备deviceType和名字
 */

public class WebConstantKeys {

    /**
     * 简约sab版本/1001.2版本 固件版本信息处理
     */
    public static final String DEVICE_SAW_NAME1="sa1001_name1";

    public static final String DEVICE_SAW_NAME2="sa1001_name2";

    /**
     * 圆点sab版本/1001.2版本 固件版本信息处理
     */
    public static final String DEVICE_SAB_NAME1="sa1001_2_name1";

    public static final String DEVICE_SAB_NAME2="sa1001_2_name2";

    /**
     * 智能枕头/睡眠哥而版本/R2版本
     */
    public static final String DEVICE_PILLOW_NAME1="pillow_name1";

    public static final String DEVICE_PILLOW_NAME2="pillow_name2";

    /**
     * 新型枕头/小贝版本
     */
    public static final String DEVICE_RESTONZ4_NAME1="restonz4_name1";

    public static final String DEVICE_RESTONZ4_NAME2="restonz4_name2";

    /**
     * 新型枕头/火星人版本
     */
    public static final String DEVICE_RESTON_Z5="reston_z5";

    /**
     * 新型枕头/火星人/定制版本
     */
    public static final String DEVICE_RESTON_Z6="reston_z6";

    /**
     * 小头盔版本
     */
    public static final String DEVICE_HEAD_PHONE_NAME="headphone_name";


    /**
     * 曼联睡眠服
     */
    public static final String DEVICE_SLEEP_DOT_NAME="sleepdot_pname";
    public static final String DEVICE_SLEEP_DOT2_NAME="device_sleepdot2";

}
