/*
 * Holds the reply to the account-exists request; its data carries one flag that is true when the
 * account is already registered.
 */
package com.renledex.xiangshui.splash.bean;

import com.renledex.xiangshui.common.bean.ResultCommonData;

/**
 * 检查账号是否已注册的返回
 */
public class CheckUserExistResultBean extends ResultCommonData<CheckUserExistResultBean.DataBean> {

    public static class DataBean {
        private boolean exist;// 是否已注册

        public boolean isExist() {
            return exist;
        }
    }
}
