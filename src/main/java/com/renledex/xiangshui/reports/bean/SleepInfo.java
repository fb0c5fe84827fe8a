/*
 * Represents one segment of a sleep record that has a single sleep level and signal status,
 * bounded by begin and end timestamps in seconds. It turns that segment into arc angles for a
 * circular chart. his2SleepInfos builds the segments from a Detail's per-sample sleep state array
 * by merging runs of equal states. dispose must run before getBeginAngle or getEndAngle are read,
 * because it fills both the sweep angle and the start angle those methods return.
 */
package com.renledex.xiangshui.reports.bean;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 睡眠状态信息bean
 * 
 */
public class SleepInfo {

    private static final String TAG = "SleepInfo";
    public static final String TABLENAME = "sleepinfo";
    private int id;
    private int startTime;// 开始睡觉的时间戳-KEY （单位秒）
    private int beginTime;// 该睡眠状态段的开始时间戳
    /** 睡眠状态级别 */
    private int level;
    private int endTime;//该睡眠状态段的结束时间戳
    private float beginAngle; //起始角度

    private float angle;//角度
    
    private int status;//信号状态
    
    private int memberId;
    
	/** 处理数据，计算角度与起始角度 **/
    public void dispose(boolean isHistory, float timezone, int dstSavings){
    	// 保证算好 角度
    	getAngleUtil(isHistory);
    	// 保证算好 起始角度
    	beginAngle = getStartAngle(isHistory, timezone, dstSavings);
    }
    
    /** 
     * 转换成角度
     * */
    private int Time2Angle(int time, boolean isHistory, float timezone, int dstSavings) {
        Calendar sdd = TimeUtill.getCalendar((int)timezone);
        sdd.clear();
        // The timestamp in seconds is turned into milliseconds and shifted by the zone's DST
        // amount before the hour and minute are read.
        sdd.setTimeInMillis(TimeUtill.second2Millis(time) + TimeUtill.getDst(timezone));
        sdd.set(Calendar.DST_OFFSET, dstSavings);
        int num1 = sdd.get(Calendar.HOUR_OF_DAY); //24小时制
        int num2 = sdd.get(Calendar.MINUTE);
        int angle = 0;
        if (isHistory) {//历史360
            // History mode spans 24 hours over 360 degrees, which is 4 minutes per degree, and
            // integer division truncates. For example, 23:59 gives 1439 / 4 = 359.
            angle = (num1 * 60 + num2) / 4;	
        } else {//实时720  
        	// Real-time mode folds hours into a 12-hour dial at 2 minutes per degree. For example,
        	// 14:30 becomes 2:30, giving 150 / 2 = 75.
        	if(num1 >= 12) {
        		num1 -= 12;
        	}
            angle = (num1 * 60 + num2) / 2;
        }
        return angle;
    }
	
    /**
     * 获得角度
     */
    public void getAngleUtil(boolean isHistory) {
    	int twoHour = 60 * 2;
    	// The duration in seconds divided by 120 gives degrees at 2 minutes per degree, and
    	// history halves that to match Time2Angle. For example, 3600 s gives 30, or 15 in history
    	// mode. Segments shorter than 120 s get 0.
    	int anlg = ((endTime - beginTime) / twoHour);
    	if(isHistory){
    		angle = anlg / 2;
    	}else{
    		angle = anlg;
    	}
    }
    
    /**
     * 获得开始角度
     */
    public float getStartAngle(boolean isHistory, float timezone, int dstSavings) {
    	// The clock angle is shifted by -90 degrees. For example, 06:00 in history mode gives 90 -
    	// 90 = 0.
    	int staAngle = Time2Angle(beginTime, isHistory, timezone, dstSavings) - 90;
        return (float)staAngle;
    }
    
    /**
     * 结束角度
     */
    public float getEndAngle() {
        // Before dispose has run, both terms are still 0.
        return beginAngle + getAngle();
    }
    
    /** 获得 以分钟为单位的时长 **/
    public int getSleepTime() {
    	return (endTime - beginTime) / 60;
    }
    
    public float getBeginAngle() {
		return beginAngle;
	}

	public void setBeginAngle(float beginAngle) {
		this.beginAngle = beginAngle;
	}
	
	public void setAngle(float angle) {
		this.angle = angle;
	}

    public float getAngle() {
        return angle;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	/**
	 * 对应历史数据与实时数据， 转化成 sleepInfo
	 */
	public static List<SleepInfo> his2SleepInfos(Detail historyDetail, int minute2Second, int startTime) {
		try {
	        // Starting at -1 makes the first sample open a segment, as long as no state value is
	        // -1.
	        byte beginSleepState = -1; //检测到的一次检测值状态
	        SleepInfo sleepInfo = null;

	        List<SleepInfo> sleepInfos = new ArrayList<SleepInfo>();
	        // The Detail's status array is read with the same index, so it must be at least as
	        // long as the sleep state array.
	        for (int i = 0; i < historyDetail.getSleepState().length; i++) {
	            //检测到不同的点结束,或在最后一个位置，也认为是睡眠结束的位置
	            if (historyDetail.getSleepState()[i] != beginSleepState || i == historyDetail.getSleepState().length - 1) {
	                // 说明之前存在状态，需要封装到sleepInfos
	                if (sleepInfo != null) {
	                    // 判断此点数据在最后一位，则需要额外+1个间隔
	                    if (i == historyDetail.getSleepState().length - 1){
	                        // At the last sample the end is pushed one interval further so that
	                        // this sample's span is counted. For example, states [1,1,2,2] with
	                        // start 1000 and step 60 give segments 1000–1120 and 1120–1240.
	                        sleepInfo.setEndTime(startTime + ((i + 1) * minute2Second));
	                    } else {
	                        sleepInfo.setEndTime(startTime + (i * minute2Second));
	                    }
	                    sleepInfos.add(sleepInfo);
	                }
	                // 画开始结束的点
	                if (i != historyDetail.getSleepState().length - 1) {
	                    // No new segment is opened at the last index, so an array with a single
	                    // sample yields an empty list.
	                    sleepInfo = new SleepInfo();
	                    sleepInfo.setStartTime(startTime); //开始睡觉的时间戳,KEY
	                    sleepInfo.setBeginTime(startTime + (i * minute2Second));
	                    sleepInfo.setLevel(historyDetail.getSleepState()[i]); //睡眠级别        		
	                    sleepInfo.setStatus(historyDetail.getStatus()[i]); //信号状态	
	                    beginSleepState = historyDetail.getSleepState()[i]; 
	                }
	            }
	        }
            return sleepInfos;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, such as a null Detail or null arrays, is printed and makes the method
		// return null instead of a list.
		return null;
    }
	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
}
