/*
 * Keeps per-member time marks and a last-sleep flag in a private SharedPreferences file. setInt
 * only ever raises a stored mark, so marks move forward.
 */
package com.renledex.xiangshui.common.db;

import android.content.Context;
import android.content.SharedPreferences;

public class RemarkTimePreference {
    public final String RemarkTime = "RemarkTime";
    private String name = "RemarkTimePreference";
    private SharedPreferences sp;

    private String LastSleepBegin = "LastSleepBegin";

    public RemarkTimePreference(Context context){
        sp = context.getSharedPreferences(name,Context.MODE_PRIVATE);
    }

    public void saveLastSleepState(boolean state) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(LastSleepBegin,state);
        editor.commit();
    }

    public boolean getLastSleepState() {
        // Defaults to true when the flag was never saved.
        return sp.getBoolean(LastSleepBegin, true);
    }

    public int getInt(String key, int memberId){
        // The key is the given key, an underscore and the member id, so RemarkTime with member 7
        // gives "RemarkTime_7". A missing entry reads as 0.
        return sp.getInt(key+"_"+memberId, 0);
    }

    public void setInt(String key,int time, int memberId){
        // Only a larger value is written. If 500 is stored, setInt with 400 keeps 500. On an empty
        // entry, a time of 0 or less writes nothing.
        if (time > getInt(key, memberId)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key+"_"+memberId,time);
            editor.commit();
        }
    }

    public void clearData() {
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }
}
