/*
 * Models the server's remarks response: a status code plus a data payload typed as
 * Gson_UpRemarks.Remarks. The parse method maps a JSON string onto it with Gson and returns null
 * instead of throwing when parsing fails.
 */
package com.renledex.xiangshui.utils;

import com.google.gson.Gson;

public class Gson_downRemarks {
    /*
    {status：200（成功）；
data：｛Remarks｝
{"status":200,"data":{
"reportId":14540536968051075,
"remarksDreaming":"123456789",
"remarksGetUp":"987654321",
"remarksMind":"favjnakd;",
"remarksSport":"aaaa",
"remarksWeather":"rianksmk;",
"remarksOthers":"bbbb",
"createTime":1453270176000}}*/

    private Gson_UpRemarks.Remarks data;
    private int status;


    public Gson_UpRemarks.Remarks getData() {
        return data;
    }

    public void setData(Gson_UpRemarks.Remarks data) {
        this.data = data;
    }

    /**
     * A new Gson is built on each call. Any exception while parsing becomes a null result, so
     * callers must check for null before calling getData.
     */
    public static Gson_downRemarks parse(String src){
        Gson gson = new Gson();
        try{
            return gson.fromJson(src,Gson_downRemarks.class);
        }catch (Exception e){
            return null;
        }

    }

}
