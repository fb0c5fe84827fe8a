/*
 * Keeps the advice dictionary JSON and its version in a private preferences file named
 * "AdviceCommentDao". The JSON is stored under a key equal to that file name. getComment seeds the
 * store from the bundled asset through ReadAssetAdvice whenever it is empty.
 */
package com.renledex.xiangshui.common.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.LogUtil;

public class AdviceCommentDao {
    private final String Name = "AdviceCommentDao";
    private final String VersionName = "Version";
    private SharedPreferences sharedP;

    public AdviceCommentDao(){
        sharedP = SleepaceApplication.getInstance().getSharedPreferences(Name, Context.MODE_PRIVATE);
    }

    public int getVersion(){
        // Defaults to 0 when nothing has been stored, which is also the version ReadAssetAdvice
        // writes.
        return sharedP.getInt(VersionName,0);
    }

    public void setComment(String json,int version){
        SharedPreferences.Editor edit = sharedP.edit();
        edit.putString(Name,json);
        edit.putInt(VersionName,version);
        // commit() writes synchronously, so the read-back in getComment right after readAdvice
        // sees the new value.
        edit.commit();
    }

    public String getComment(){
        String json = sharedP.getString(Name,"");
        if(TextUtils.isEmpty(json)) {
            LogUtil.logTemp( "    SharePrefrence里面的建议字典是空的，从预置内初始化" );
            // readAdvice writes through its own AdviceCommentDao, so the value is re-read here. If
            // the asset could not be read, it stored "" and this method returns "".
            ReadAssetAdvice.readAdvice();
           json = sharedP.getString(Name,"");
        }
        return json;
    }
}
