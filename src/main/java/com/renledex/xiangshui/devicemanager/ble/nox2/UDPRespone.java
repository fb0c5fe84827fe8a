/*
 * Read-only holder for a reply made of a result code, a message and a nested info object with an
 * IP string. Nothing in the shown code assigns the fields, and getters and toString only expose
 * them.
 */
package com.renledex.xiangshui.devicemanager.ble.nox2;

//{"ret":0,"msg":"","info":{"ip":"192.168.1.20"}}
/**
 * Nox2W 对组播查询（UDPRequest）的回复，ret 为0时 info 中是设备的IP
 */
public class UDPRespone {
    /**
     * Starts at -1, so a reply that never sets the code cannot be mistaken for a success code of
     * 0.
     */
    private int ret = -1;
    private String msg;
    private Info info;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public Info getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // Info prints through its own toString, and a missing info prints as "null".
        return "UDPRespone{ret=" + ret + ", msg=" + msg + ", info=" + info + "}";
    }

    public class Info {
        private String ip;

        public String getIp() {
            return ip;
        }

        @Override
        public String toString() {
            return "Info{ip=" + ip + "}";
        }
    }
}
