/*
 * Account search response typed on the common result wrapper, whose DataBean carries at most one
 * User for the searched account.
 */
package com.renledex.xiangshui.mine.bean;

import com.renledex.xiangshui.common.bean.ResultCommonData;
import com.renledex.xiangshui.common.bean.User;

/**
 * 按账号搜索用户的返回
 */
public class ResultFriendSearch extends ResultCommonData<ResultFriendSearch.DataBean> {

    public static class DataBean {
        private User userInfo;// 查到的用户，没有时为空

        public User getUserInfo() {
            return userInfo;
        }
    }
}
