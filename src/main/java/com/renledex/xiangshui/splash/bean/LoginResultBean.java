/*
 * Models the login and register reply, whose data part holds the user profile, the system switches
 * and the server address. The classes only hold fields filled from JSON and expose getters, with
 * no setters. Field names double as JSON keys, so renaming a field breaks the mapping unless an
 * annotation keeps the key.
 */
package com.renledex.xiangshui.splash.bean;

import com.google.gson.annotations.SerializedName;
import com.renledex.xiangshui.common.bean.ResultCommonData;

/**
 * 登录、注册接口的返回
 */
public class LoginResultBean extends ResultCommonData<LoginResultBean.DataBean> {

    /**
     * Any part missing from the reply stays null, so callers must check each getter before use.
     */
    public static class DataBean {
        private UserInfo user;
        private SystemInfo system;
        private ServerInfo serverInfo;

        public UserInfo getUser() {
            return user;
        }

        public SystemInfo getSystem() {
            return system;
        }

        public ServerInfo getServerInfo() {
            return serverInfo;
        }
    }

    /**
     * 用户信息
     */
    public static class UserInfo {
        /**
         * RegisterUtils.parseUserInfos turns this object back into JSON with Gson and parses it
         * again. These field names are therefore also the keys that JsonParser.parseUserInfo reads
         * and that end up stored.
         */
        private int userId;
        private String email;
        private String nickname;
        private int gender;
        private int height;
        private int weight;
        private String birthday;
        private String mobile;
        private String avatar;

        public int getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        public String getNickname() {
            return nickname;
        }

        public int getGender() {
            return gender;
        }

        public int getHeight() {
            return height;
        }

        public int getWeight() {
            return weight;
        }

        public String getBirthday() {
            return birthday;
        }

        public String getMobile() {
            return mobile;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    /**
     * 系统开关，整体存入配置"system"
     */
    public static class SystemInfo {
        private String sleepSystem;// 系统监测开关
        /**
         * The JSON key "chunyu3.0" is not a legal Java name, so the annotation maps it onto this
         * field.
         */
        @SerializedName("chunyu3.0")
        private String chunyu;
        private String smplan;
        private String xmly;

        public String getSleepSystem() {
            return sleepSystem;
        }

        public String getChunyu() {
            return chunyu;
        }

        public String getSmplan() {
            return smplan;
        }

        public String getXmly() {
            return xmly;
        }
    }

    /**
     * 用户数据所在的服务器
     */
    public static class ServerInfo {
        private String api;

        public String getApi() {
            return api;
        }
    }
}
