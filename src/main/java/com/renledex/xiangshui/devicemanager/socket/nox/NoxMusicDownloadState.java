/*
 * Bean carrying a device's id and type with a byte-sized download state and progress.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.common.bean.BaseBean;

public class NoxMusicDownloadState extends BaseBean {
    public String deviceId;
    public int deviceType;
    public byte state;
    public byte progress;
}
