package com.renledex.xiangshui.splash.bean;

import com.renledex.xiangshui.common.bean.ResultCommon;

/**
 * 校验验证码的返回
 */
public class RegisterResultBean extends ResultCommon {
}
