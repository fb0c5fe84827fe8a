/*
 * Orders SleepMusic ascending by id. Explicit comparisons are used instead of subtraction, so
 * extreme ids cannot overflow; equal ids give 0.
 */
package com.renledex.xiangshui.common.comparator;

import com.renledex.xiangshui.common.bean.SleepMusic;

import java.util.Comparator;

public class MusicComparator implements Comparator<SleepMusic> {
    @Override
    public int compare(SleepMusic music1, SleepMusic music2) {
        if(music1.id > music2.id){
            return 1;
        }else if(music1.id < music2.id){
            return -1;
        }else{
            return 0;
        }
    }
}
