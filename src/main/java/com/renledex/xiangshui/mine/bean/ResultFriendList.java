/*
 * Friend list response typed on the common result wrapper, whose DataBean payload exposes the
 * friends as a list of User objects.
 */
package com.renledex.xiangshui.mine.bean;

import com.renledex.xiangshui.common.bean.ResultCommonData;
import com.renledex.xiangshui.common.bean.User;

import java.util.List;

/**
 * 好友列表的返回
 */
public class ResultFriendList extends ResultCommonData<ResultFriendList.DataBean> {

    public static class DataBean {
        private List<User> friends;

        public List<User> getFriends() {
            return friends;
        }
    }
}
