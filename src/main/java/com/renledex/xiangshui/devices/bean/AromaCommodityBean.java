/*
 * Maps an aroma product-list response. data is a list of items, each with a name, an image URL and
 * link content, exposed only through getters. Any field missing from the source stays null.
 */
package com.renledex.xiangshui.devices.bean;

import java.util.List;

/**
 * 香薰商品列表
 */
public class AromaCommodityBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String name;// 商品名称
        private String imageUrl;// 商品图片
        private String content;// 商品链接

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getContent() {
            return content;
        }
    }
}
