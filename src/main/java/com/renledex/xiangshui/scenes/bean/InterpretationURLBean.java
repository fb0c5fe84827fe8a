/*
 * Holds a response whose data object carries a list of descriptions, each pairing a type string
 * with a content string. Only getters exist, so the fields can only be filled reflectively, the
 * way a JSON parser does.
 */
package com.renledex.xiangshui.scenes.bean;

import java.util.List;

/**
 * 各项说明的链接（按类型）
 */
public class InterpretationURLBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<DescriptionsBean> descriptions;

        public List<DescriptionsBean> getDescriptions() {
            return descriptions;
        }

        public static class DescriptionsBean {
            private String type;// 说明类型
            private String content;// 说明链接

            public String getType() {
                return type;
            }

            public String getContent() {
                return content;
            }
        }
    }
}
