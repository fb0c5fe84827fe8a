/*
 * Keeps per-member sync state in the SharedPreferences file "SleepDataRemark". It stores a
 * download mark that only grows and a '+'-joined string of lost start times, plus a phone time
 * zone and a time format shared by all members. Member keys are a prefix followed directly by the
 * member id, so the SleepData prefix also matches SleepDataLost keys. clearFriendSleepData uses
 * that overlap to drop other members' entries of both kinds at once.
 */
package com.renledex.xiangshui.common.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.Map;

public class SleepDataRemarkDao {
    private static final String TAG = "SleepDataRemarkDao";
    private final String Name = "SleepDataRemark";
    private final String SleepData = "SleepData";
    private final String SleepDataLost = "SleepDataLost";
    private SharedPreferences sf;

    public SleepDataRemarkDao() {
        sf = SleepaceApplication.getInstance().getSharedPreferences(Name, Context.MODE_PRIVATE);
    }

    public void clearData() {
        SharedPreferences.Editor editor = sf.edit();
        editor.clear();
        editor.commit();
    }

    public void saveSleepData(int startTime, int memberId) {
        LogUtil.logE("下载数据时间戳保存 :" + startTime);
        // The stored mark is one past the given start time. Saving 1000 stores 1001, and a later
        // call with 999 (becoming 1000) is ignored because 1001 >= 1000.
        startTime += 1;
        int i = getSleepData(memberId);
        if (i >= startTime) return;
        Editor editor = this.sf.edit();
        editor.putInt(SleepData + memberId, startTime);
        editor.commit();
    }

    public void clearFriendSleepData(int memberId) {
        Map<String, ?> allValue = sf.getAll();
        ArrayList<String> temp = new ArrayList<>();
        for (String key : allValue.keySet()) {
            // Removes every SleepData or SleepDataLost key of another member, and keeps only this
            // member's two keys. "SleepData12" does not equal "SleepData1", so for member 1 it is
            // removed.
            if (key.startsWith(SleepData) && !key.equals(SleepData + memberId) && !key.equals(SleepDataLost + memberId)) {
                temp.add(key);
            }
        }
        // Keys are gathered first and then removed through one editor with a single commit,
        // instead of changing the map returned by getAll.
        SharedPreferences.Editor editor = sf.edit();
        for (String key : temp) {
            editor.remove(key);
        }
        editor.commit();
    }

    public int getSleepData(int memberId) {
        return sf.getInt(SleepData + memberId, 0);
    }

    public void saveSleepDataLost(int startTime, int memberId) {
        String lost = getSleepDataLost(memberId);
        // This is a substring test on the joined string. An empty entry saving 100 becomes "+100",
        // but if "+1234" is stored, saving 123 is skipped because "123" already appears.
        if (lost.contains("" + startTime)) {
            return;
        } else {
            lost = lost + "+" + startTime;
            Editor editor = this.sf.edit();
            editor.putString(this.SleepDataLost + memberId, lost);
            editor.commit();
        }
    }

    public void deleteSleepDataLost(int startTime, int memberId) {
        String lost = getSleepDataLost(memberId);
        if (lost.contains("" + startTime)) {
            // Every occurrence of the digits is replaced by a plus sign, even inside longer
            // numbers. Deleting 100 from "+100+200" gives "+++200", and deleting 20 from "+1200"
            // gives "+12+0".
            lost = lost.replace(startTime + "", "+");
            Editor editor = this.sf.edit();
            editor.putString(this.SleepDataLost + memberId, lost);
            editor.commit();
        }
    }

    public String getSleepDataLost(int memberId) {
        return this.sf.getString(this.SleepDataLost + memberId, "");
    }

    /**
     * Mode 1 saves and mode 2 deletes a lost time; both return "". Mode 3 returns the stored
     * string. Any other value does nothing and returns "".
     */
    public String SleepDataLost(int method, int startTime, int memberId) {
        switch (method) {
            case 1:
                saveSleepDataLost(startTime, memberId);
                break;
            case 2:
                deleteSleepDataLost(startTime, memberId);
                break;
            case 3:
                return getSleepDataLost(memberId);
        }
        return "";
    }

    public void setPhoneTimeZone(float s) {
        SharedPreferences.Editor editor = sf.edit();
        editor.putFloat("TIMEZONE1", s);
        editor.commit();
    }

    public float getPhoneTimeZone() {
        // Returns -100 when no time zone has been saved.
        return sf.getFloat("TIMEZONE1", -100);
    }

    public void setTimeFormat(int s) {
        SharedPreferences.Editor editor = sf.edit();
        editor.putInt("TimeFormat", s);
        editor.commit();
    }

    public int getTimeFormt() {
        // Returns 0 when no format has been saved.
        return sf.getInt("TimeFormat", 0);
    }

}
