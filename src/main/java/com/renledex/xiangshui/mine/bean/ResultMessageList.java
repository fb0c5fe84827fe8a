/*
 * Paged message list response typed on the common result wrapper; each page's DataBean gives that
 * page's messages plus the offset the caller passes to fetch the following page.
 */
package com.renledex.xiangshui.mine.bean;

import com.renledex.xiangshui.common.bean.Message;
import com.renledex.xiangshui.common.bean.ResultCommonData;

import java.util.List;

/**
 * 消息列表的返回（分页）
 */
public class ResultMessageList extends ResultCommonData<ResultMessageList.DataBean> {

    public static class DataBean {
        private int offset;// 下一页的位移
        private List<Message> list;

        public int getOffset() {
            return offset;
        }

        public List<Message> getList() {
            return list;
        }
    }
}
