package com.renledex.xiangshui.splash.bean;

import com.renledex.xiangshui.common.bean.ResultCommon;

/**
 * 获取验证码、设置密码的返回
 */
public class VerificationCodeResultBean extends ResultCommon {
}
