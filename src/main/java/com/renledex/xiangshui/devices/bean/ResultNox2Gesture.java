/*
 * Binds ResultCommonData's type parameter to Nox2Gesture, giving a concrete, non-generic result
 * type.
 */
package com.renledex.xiangshui.devices.bean;

import com.renledex.xiangshui.common.bean.ResultCommonData;

public class ResultNox2Gesture extends ResultCommonData<Nox2Gesture> {
}
