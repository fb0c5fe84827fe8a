/*
 * A callback that is handed one chosen DialogUtil.LocationType.
 */
package com.renledex.xiangshui.common.views;

import com.renledex.xiangshui.utils.DialogUtil;

public interface P2DeviceLocationListener {

	public void choosedLocation(DialogUtil.LocationType type);
}
