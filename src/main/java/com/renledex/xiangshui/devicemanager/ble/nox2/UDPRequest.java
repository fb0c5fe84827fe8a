/*
 * Holds a scan request: func defaults to "scan" and param carries the device name given to the
 * constructor. Both can be replaced through the setters.
 */
package com.renledex.xiangshui.devicemanager.ble.nox2;

//{"func":"scan","param":{"devname":"Nox-22"}}
public class UDPRequest {
    private String func = "scan";
    private Param param = new Param();
    public UDPRequest(String name){
        // Hyphens are stripped from the name, so "Nox-22" is stored as "Nox22". A null name throws
        // NullPointerException here.
        param.devname = name.replace("-", "");
    }
    public Param getParam() {
        return param;
    }

    public void setParam(Param param) {
        this.param = param;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }


    class Param {
        String devname;
    }

}
