/*
 * Response for the registration check, typed on the common result wrapper; its DataBean payload
 * holds only the exist flag.
 */
package com.renledex.xiangshui.mine.bean;

import com.renledex.xiangshui.common.bean.ResultCommonData;

/**
 * 绑定账号前检查账号是否已注册的返回
 */
public class ResultAccountExist extends ResultCommonData<ResultAccountExist.DataBean> {

    public static class DataBean {
        private boolean exist;// 是否已注册

        public boolean isExist() {
            return exist;
        }
    }
}
