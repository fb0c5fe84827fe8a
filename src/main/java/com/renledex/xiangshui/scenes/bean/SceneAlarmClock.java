/*
 * Holds one alarm for a scene device or for the phone, writes it into a ByteBuffer record in the
 * device's field order, and checks against the current clock whether it is ringing or may ring.
 * Every alarm moment is rebuilt on each call as today's date with startHour and startMinute, moved
 * earlier by smartOffset minutes when smartFlag is 1. One-time alarms (weekday 0) keep their next
 * ring timestamp and a rings-today flag in SharedPreferences keyed by seqid, so seqid must be set
 * before those calls. The update time is cached in seconds, mirrored in the application
 * preferences, and written last by fillBuffer.
 */
package com.renledex.xiangshui.scenes.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

/**
 * 对应着的nox,闹钟数据
 */
public class SceneAlarmClock extends BaseBean {

    /**
     * 0x0c equals 12, the same value volum starts with.
     */
    public static final byte DEFAULT_VOLUME = 0x0c;//默认音量
    public static final short DEFAULT_MUSIC_ID = 2;//默认音乐ID
    public static final int FLAG_DISABLE = 0;
    public static final int FLAG_ENABLE = 1;
    /**
     * Prefix of the boolean preference key; seqid is appended, so each alarm gets its own key.
     */
    public static final String KEY_ONECE_ALRM_TAG = "once_alarm_today";

    public long seqid;// 闹钟唯一id
    /**
     * Compared with FLAG_DISABLE and FLAG_ENABLE values; initPhoneDefaultAlarm sets it to 1.
     */
    public int flag;// 标记有效无效  0X00 无效 0X01 有效
    public int isOpen;// 闹钟是否打开
    public int startHour;// 闹钟启动时小时
    /**
     * Bit 0 is Monday through bit 6 Sunday; 0 means a one-time alarm, which is the test
     * isOnceAlarm and isValidForOnceAlarm use.
     */
    public int weekday;// 重复标记每位表示是否周一到周日启动  重复为1,不重复为0,低位到高位,例如周二和周日就是:0x42
    public int startMinute;// 闹钟启动时分钟
    public int sceneId;
    public String deviceId;
    public short deviceType;
    public long userId;// 用户ID
    public int cycle;// 循环标志
    /**
     * Snooze count: isAlarmCanRingNow allows a repeat ring lazy × 90 seconds after ringDate, so 9
     * gives 810 s.
     */
    public int lazy;// 赖床
    public int volum = 12;// 音量(无符号)
    public int lightIntensity;// 灯光强度(无符号)
    public INoxManager.AromatherapySpeed aromatherapySpeed = INoxManager.AromatherapySpeed.FAST;// 香薰速度
    public int oscillatorFlag;// 摇头机(无符号)
    public int musicType;//铃声类型
    public int musicSeqid;// 音乐ID
    public int musicChannel = 0;//音乐通道
    public Music.MusicFrom musicFrom;//音乐来源
    public Music.MusicFromConfig musicFromConfig;//音乐来源设置
    public int smartFlag;// 智能
    /**
     * Minutes subtracted from the start time when smartFlag is 1, giving the smart wake moment of
     * getSmartOffsetTime.
     */
    public int smartOffset;// 偏移时间(无符号)
    public int musicPlayType;
    /**
     * In-memory copy of the last value setOnceAlarmToday stored; isOnceAlarmToday reads the
     * preference instead.
     */
    private boolean onceAlarmToday;
    public Date createDate;//创建时间
    private Date updateDate;
    /**
     * Seconds since the epoch; 0 means not yet known, which makes getUpdateTime fall back to the
     * application preferences.
     */
    private int updateTime;//数据同步的更新时间，单位秒
    /**
     * When the alarm last rang; the ring checks treat null, or a time before today's smart offset
     * moment, as not rung today.
     */
    public Date ringDate;


    public SceneAlarmClock() {

    }

    public SceneAlarmClock(SceneAlarmClock clock) {
        copy(clock);
    }

    public INoxManager.AromatherapySpeed getAromatherapySpeed() {
        return aromatherapySpeed;
    }

    public void setAromatherapySpeed(INoxManager.AromatherapySpeed aromatherapySpeed) {
        this.aromatherapySpeed = aromatherapySpeed;
    }

    /**
     * 是否是当天有效的一次性闹钟
     *
     * @return
     */
    public boolean isValidForOnceAlarm(SharedPreferences preferences) {
        // True only for a one-time alarm whose timestamp stored by saveOnceAlarmTime lies in the
        // future; a missing key reads as 0 and yields false.
        boolean isValid = false;
        //判断是否是一次性闹钟（星期字段全部为0，代表没有重复,是一次性闹钟）
        if (weekday == 0) {
            //判断闹钟时间是否已经过了？（判断当前时间是否小于闹钟存储的时间戳）

            Calendar calendar1 = Calendar.getInstance();
            //当前时间
            long currentTimeInMillis = calendar1.getTimeInMillis();
            //闹钟存储的时间戳
            long alarmTimeInMillis = Long.parseLong(preferences.getLong("" + seqid, 0) + "");

            if (currentTimeInMillis < alarmTimeInMillis) {

                isValid = true;
            }
        }
        return isValid;
    }

    public boolean isOnceAlarmToday(SharedPreferences preferences) {
        return preferences.getBoolean(KEY_ONECE_ALRM_TAG + seqid, false);
    }

    /**
     * 保存闹钟今天是否已执行过标志
     *
     * @param isTodayActive
     * @param preferences
     */
    public void setOnceAlarmToday(boolean isTodayActive, SharedPreferences preferences) {
        // Updates the field and the preference together so both hold the same flag.
        onceAlarmToday = isTodayActive;

        SharedPreferences.Editor ed = preferences.edit();

        ed.putBoolean(KEY_ONECE_ALRM_TAG + seqid, isTodayActive);

        // commit writes synchronously, so a read made right after this call already sees the new
        // value.
        ed.commit();
    }


    public void clearOnceAlarmTodayTag(SharedPreferences preferences) {

        SharedPreferences.Editor ed = preferences.edit();

        // Removes only the rings-today flag; the timestamp under the plain seqid key stays.
        ed.remove(KEY_ONECE_ALRM_TAG + seqid);

        ed.commit();
    }


    //判断是否是一次性闹钟
    public boolean isOnceAlarm() {

        if (weekday == 0) {

            return true;
        }
        return false;
    }


    public void saveOnceAlarmTime(SharedPreferences preferences) {

        Calendar c = Calendar.getInstance();

        // With no update time known, the current moment becomes the reference and is kept in
        // updateDate, which also changes what fillBuffer writes later.
        if (updateDate == null) {
            updateDate = SleepUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss");
        }
        c.setTime(updateDate);

        // Today's date at the alarm hour and minute, with seconds and milliseconds taken from now.
        Calendar alarmCalendar = getStartCalendar();
        LogUtil.e(TAG, "saveOnceTime================== alarmCalendar.before(updateTime):" + alarmCalendar.before(c));

        //闹钟时间在更新时间之前
        if (alarmCalendar.before(c)) {
            //闹钟时间+1天
            alarmCalendar.add(Calendar.DATE, 1);
            setOnceAlarmToday(false, preferences);

        } else {

            setOnceAlarmToday(true, preferences);

        }
        //存储闹钟时间
        SharedPreferences.Editor editor = preferences.edit();
        // The timestamp key is just the seqid as text, the one isValidForOnceAlarm reads.
        editor.putLong(seqid + "", alarmCalendar.getTimeInMillis());
        editor.commit();
    }

    /**
     * 根据闹钟小时、分钟创建Calendar对象
     */
    public Calendar getStartCalendar() {
        // Only hour and minute change, so seconds and milliseconds of the current moment remain
        // and two calls can differ by those.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        return calendar;
    }

    //判断今天的闹钟时间是否已过
    private boolean isPastAlarm() {
        // Negative means today's alarm minute already lies behind now; because seconds come from
        // now, during the alarm minute itself the difference is about zero.
        return getStartCalendar().getTimeInMillis() - System.currentTimeMillis() < 0;
    }

    /**
     * 按设备协议的顺序把闹钟数据写入ByteBuffer
     *
     * @param buffer 存放数据的对象
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        // Fixed head: 8-byte seqid then ten single bytes; each int is cast to a byte, so only its
        // low 8 bits reach the buffer.
        buffer.putLong(seqid);
        buffer.put((byte) isOpen);
        buffer.put((byte) smartFlag);
        buffer.put((byte) smartOffset);
        buffer.put((byte) startHour);
        buffer.put((byte) startMinute);
        buffer.put((byte) weekday);
        buffer.put((byte) cycle);
        buffer.put((byte) lazy);
        buffer.put((byte) volum);
        buffer.put((byte) lightIntensity);
        // Device types 23 and 24 get one extra field, so the record is longer for them; the phone
        // alarm (type -1) omits it.
        if (deviceType == 23 || deviceType == 24) {
            //香薰设备写入香薰速度
            buffer.put(aromatherapySpeed.value);
        }

        buffer.put((byte) oscillatorFlag);

        // musicFrom and musicFromConfig must be set first, as initNullAlarm and
        // initPhoneDefaultAlarm do; the config writes its own variable-length part.
        buffer.put(musicFrom.value);// 音乐来源
        musicFromConfig.fillBuffer(buffer);//由于长度不一样， 所以外部不能写长度，因为类里面对应方法长度不一样

        buffer.put((byte) 0);

        //写入改变该条闹钟的时间
        if (updateDate != null) {
            buffer.putInt(getUpdateTime());
        } else if (seqid == 0) {
            buffer.putInt(0);
        } else {
            buffer.putInt(TimeUtill.getCurrentTimeInt());
        }
        return buffer;
    }

    /**
     * 判断指定闹钟是否执行中,必须往前倒1分钟以内
     */
    public boolean isAlarmRunningNow() {
        // While scene status is off, no alarm counts as running.
        if (!GlobalInfo.getSceneStatus()) {
            return false;
        }
        boolean result = false;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.SECOND, 0);
        long alarmMillis = calendar.getTimeInMillis();
        long nowTime = System.currentTimeMillis();
        // Only an alarm that has not rung since today's smart offset moment qualifies.
        if (ringDate == null || ringDate.getTime() < getSmartOffsetTime()) {
            if (smartFlag == 1) {
                // Example: 07:30 with smartFlag 1 and smartOffset 20 is running from 07:10:00
                // until one minute after 07:30; with smartFlag 0 the window starts at 07:30. The
                // end bound keeps the current milliseconds because MILLISECOND is not cleared.
                if (nowTime >= getSmartOffsetTime() && nowTime <= alarmMillis + 60 * 1000) {
                    result = true;
                }
            } else {
                if (nowTime >= alarmMillis && nowTime <= alarmMillis + 60 * 1000) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 判断指定闹钟是否可以执行
     */
    public boolean isAlarmCanRingNow() {
        if (!GlobalInfo.getSceneStatus()) {
            return false;
        }
        boolean result = false;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.SECOND, 0);
        long alarmMillis = calendar.getTimeInMillis();
        long nowTime = System.currentTimeMillis();
        // First ring: within one minute after the start time, whatever smartFlag is; the smart
        // lead time only decides whether ringDate counts as today's.
        if (ringDate == null || ringDate.getTime() < getSmartOffsetTime()) {
            if (nowTime >= alarmMillis && nowTime <= alarmMillis + 60 * 1000) {
                result = true;
            }
        } else if (lazy > 0 && nowTime > ringDate.getTime() + lazy * 90 * 1000) {
            result = true;
        }
        LogUtil.logTemp(TAG + "---ringDate:" + ringDate + "---nowTime:" + nowTime + "----alarmMillis:" +
            alarmMillis + "result:" + result);
        return result;
    }

    //判断当前星期几是否在闹钟的启用日期里
    public boolean isCurWeekDayEnable(int curWeekDay) {
        boolean result = false;
        // Day numbers count from Sunday as 1, so Sunday maps to 8 and then to bit 6, and 2
        // (Monday) maps to bit 0.
        curWeekDay = curWeekDay == 1 ? 7 + curWeekDay : curWeekDay;//星期天为第一天
        curWeekDay = curWeekDay - 2;//位移值
        // Example: weekday 0x42 with curWeekDay 3 shifts by 1 and finds bit 1 set, so the result
        // is true.
        int curDay = (weekday >> curWeekDay & 1);
        if (curDay == 1) result = true;
        return result;
    }


    /**
     * 返回智能偏移那一刻的时间戳
     *
     * @return
     */
    public long getSmartOffsetTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        if (smartFlag == 1) {
            // Calendar.add carries across midnight: a 00:10 alarm with a 20-minute offset gives
            // 23:50 of the previous day.
            calendar.add(Calendar.MINUTE, -smartOffset);
        }
        // Seconds and milliseconds are zeroed so the result is an exact minute, unlike
        // getStartCalendar.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Sets up an empty alarm slot: silent, local music id 0, aroma off, and no update date, so
     * fillBuffer writes 0 for the time when seqid is 0.
     */
    public void initNullAlarm() {
        volum = 0;
        musicFrom = Music.MusicFrom.LOCAL;
        musicFromConfig = new Music.MusicFromConfigLocalOther(0);
        updateDate = null;
        aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
    }


    /**
     * 获取clock时间对应的long值
     *
     * @return
     */
    public long getClockTime() {
        // The calendar comes from TimeUtill.getCalendar; only hour and minute are replaced here.
        Calendar calendar = TimeUtill.getCalendar(-100.0F);
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        return calendar.getTimeInMillis();
    }

    /**
     * 將保存的選擇周的int值轉換成含7個int值的數組,在UI中判斷鬧鐘重複的一周中的哪幾天
     *
     * @return
     */
    public int[] getWeekRepeat() {
        int[] weekRepeat = new int[7];
        for (int i = 0; i < weekRepeat.length; i++) {

            // Index 0 is bit 0 (Monday) up to index 6 (Sunday); 0x42 gives [0,1,0,0,0,0,1].
            weekRepeat[i] = (weekday >> i) & 1;
        }
        return weekRepeat;
    }

    //對應byte[]獲得一周哪天鬧鐘重複
    public int getWeekday(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            // The inverse of getWeekRepeat when each byte is 0 or 1: {0,1,0,0,0,0,1} gives 0x42.
            value |= (bytes[i] << i);
        }
        return value;
    }

    public String getSelectDay(Context context) {
        StringBuilder sb = new StringBuilder();
        Resources r = context.getResources();
        String[] weekArr = r.getStringArray(R.array.arr_week);
        int[] weekRepeat = getWeekRepeat();

        int selCount = 0;
        // Names are appended in array order, each followed by the separator; the branches below
        // may replace the whole text.
        for (int i = 0; i < 7; i++) {
            if (weekRepeat[i] == 1) {
                selCount++;
                sb.append(weekArr[i]).append("、");
            }
        }

        if (selCount == 7) {

            sb.delete(0, sb.length());
            sb.append(r.getString(R.string.evertyday));

        } else if (selCount == 5 && weekRepeat[5] == 0 && weekRepeat[6] == 0) {

            sb.delete(0, sb.length());
            sb.append(r.getString(R.string.weekday));

        } else if (selCount == 2 && weekRepeat[5] == 1 && weekRepeat[6] == 1) {

            sb.delete(0, sb.length());

            sb.append(r.getString(R.string.weekend));

        } else if (selCount > 0) {

            // Any other non-empty choice keeps the names and drops only the trailing separator;
            // 0x05 gives the first and third names joined by one separator.
            int index = sb.lastIndexOf("、");

            if (index != -1) {

                sb.deleteCharAt(index);
            }
        } else {

            sb.delete(0, sb.length());
            sb.append(r.getString(R.string.only_once));
        }

        return sb.toString();
    }

    /**
     * 設置相關屬性數據
     *
     * @param alarm
     */
    public void copy(SceneAlarmClock alarm) {
        // musicChannel, musicPlayType, ringDate and the cached update seconds are not taken over;
        // the dates and musicFromConfig are shared as the same objects rather than duplicated.
        this.seqid = alarm.getSeqid();
        this.flag = alarm.flag;
        this.startHour = alarm.getHour();
        this.startMinute = alarm.getMinute();
        this.weekday = alarm.getWeekday();
        this.sceneId = alarm.getSceneId();
        this.deviceId = alarm.getDeviceId();
        this.deviceType = alarm.getDeviceType();
        this.userId = alarm.getUserId();
        this.cycle = alarm.getCycle();
        this.lazy = alarm.getLazy();
        this.volum = alarm.getVolum();
        this.lightIntensity = alarm.getLightIntensity();

        this.aromatherapySpeed = alarm.getAromatherapySpeed();
        this.oscillatorFlag = alarm.getOscillatorFlag();

        this.musicSeqid = alarm.getMusicSeqid();

        this.isOpen = alarm.getIsOpen();
        this.smartFlag = alarm.getSmartFlag();
        this.smartOffset = alarm.getSmartOffset();
        this.updateDate = alarm.getUpdateDate();
        this.createDate = alarm.getCreateDate();
        this.musicType = alarm.musicType;
        this.musicFrom = alarm.musicFrom;
        this.musicFromConfig = alarm.musicFromConfig;
    }

    public void setSeqid(long seqid) {
        this.seqid = seqid;
    }

    public long getSeqid() {
        return seqid;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public void setHour(int startHour) {
        this.startHour = startHour;
    }

    public int getHour() {
        return startHour;
    }

    public void setMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getMinute() {
        return startMinute;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getCycle() {
        return cycle;
    }

    public void setLazy(int lazy) {
        this.lazy = lazy;
    }

    public int getLazy() {
        return lazy;
    }

    public void setVolum(int volum) {
        this.volum = volum;
    }

    public int getVolum() {
        return volum;
    }

    public void setLightIntensity(int lightIntensity) {
        this.lightIntensity = lightIntensity;
    }

    public int getLightIntensity() {
        return lightIntensity;
    }

    public void setOscillatorFlag(int oscillatorFlag) {
        this.oscillatorFlag = oscillatorFlag;
    }

    public int getOscillatorFlag() {
        return oscillatorFlag;
    }

    public void setMusicSeqid(int musicSeqid) {
        this.musicSeqid = musicSeqid;
    }

    public int getMusicSeqid() {
        return musicSeqid;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    public int getIsOpen() {
        return isOpen;
    }

    public void setSmartFlag(int smartFlag) {
        this.smartFlag = smartFlag;
    }

    public int getSmartFlag() {
        return smartFlag;
    }

    public void setSmartOffset(int smartOffset) {
        this.smartOffset = smartOffset;
    }

    public int getSmartOffset() {
        return smartOffset;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setUpdateDate(Date updateDate) {
        LogUtil.logE(TAG + "  设置闹钟升级时间：" + updateDate);
        this.updateDate = updateDate;
        //同时记下数据同步的修改时间
        updateTime = (int) (updateDate.getTime() / 1000);
        // The key includes seqid, so seqid must be set before this call for getUpdateTime to find
        // the value later.
        SleepaceApplication.getInstance().mSp.edit().putInt(SceneUtils.KEY_SP_NOX2_ALARM_TIME + seqid, updateTime).commit();
    }

    //返回 s 形式的
    public int getUpdateTime() {
        LogUtil.logE(TAG + "  获取闹钟更新时间：" + updateDate);
        // Order of sources: updateDate if set, otherwise the cached seconds, otherwise the saved
        // preference, otherwise 0.
        if (updateTime == 0) {
            updateTime = SleepaceApplication.getInstance().mSp.getInt(SceneUtils.KEY_SP_NOX2_ALARM_TIME + seqid, 0);
        }
        if (updateDate != null) {
            updateTime = (int) (updateDate.getTime() / 1000);
        }
        return updateTime;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }



    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * 手机本地设置闹钟
     */
    public void initPhoneDefaultAlarm() {
        // A phone-only alarm: 08:00, open, smart wake 20 minutes earlier (07:40), snooze 9,
        // default music 2; GlobalInfo.user must be set.
        setCreateDate(SleepUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
        setUserId(GlobalInfo.user.getUserId());
        setDeviceId("" + GlobalInfo.user.getUserId());
        // Type -1 matches neither aroma device type, so fillBuffer writes no aroma byte for it.
        setDeviceType((short) -1);
        setMusicSeqid(SceneAlarmClock.DEFAULT_MUSIC_ID);
        setSceneId(100);
        setLazy(9);
        musicFrom = Music.MusicFrom.LOCAL;
        musicFromConfig = new Music.MusicFromConfigLocalOther(DEFAULT_MUSIC_ID);
        flag = 1;
        startHour = 8;
        startMinute = 0;
        setIsOpen(1);
        setSmartFlag(1);
        setSmartOffset(20);
    }

    @Override
    public String toString() {
        return "SceneAlarmClock{" +
                "seqid=" + seqid +
                ", isOpen=" + isOpen +
                ", startHour=" + startHour +
                ", weekday=" + weekday +
                ", startMinute=" + startMinute +
                ", sceneId=" + sceneId +
                ", deviceId='" + deviceId + '\'' +
                ", deviceType=" + deviceType +
                ", userId=" + userId +
                ", cycle=" + cycle +
                ", lazy=" + lazy +
                ", volum=" + volum +
                ", lightIntensity=" + lightIntensity +
                ", oscillatorFlag=" + oscillatorFlag +
                ", musicType=" + musicType +
                ", musicSeqid=" + musicSeqid +
                ", musicFrom=" + musicFrom +
                ", musicFromConfig=" + musicFromConfig +
                ", isOpen=" + isOpen +
                ", smartFlag=" + smartFlag +
                ", smartOffset=" + smartOffset +
                ", onceAlarmToday=" + onceAlarmToday +
                ", createDate=" + createDate +
                ", updateDate=" + updateDate +
                ", updateTime=" + updateTime +
                ", musicChannel=" + musicChannel +
                ", musicFrom=" + musicFrom +
                ", ringDate=" + ringDate +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SceneAlarmClock baseBean = (SceneAlarmClock) o;

        // Compares identity, time, repeat and device settings plus aroma speed; music source,
        // dates, musicChannel and ringDate do not affect equality.
        if (seqid != baseBean.seqid) return false;
        if (flag != baseBean.flag) return false;
        if (startHour != baseBean.startHour) return false;
        if (weekday != baseBean.weekday) return false;
        if (startMinute != baseBean.startMinute) return false;
        if (sceneId != baseBean.sceneId) return false;
        if (deviceType != baseBean.deviceType) return false;
        if (userId != baseBean.userId) return false;
        if (cycle != baseBean.cycle) return false;
        if (lazy != baseBean.lazy) return false;
        if (volum != baseBean.volum) return false;
        if (lightIntensity != baseBean.lightIntensity) return false;
        if (oscillatorFlag != baseBean.oscillatorFlag) return false;
        if (musicType != baseBean.musicType) return false;
        if (musicSeqid != baseBean.musicSeqid) return false;
        if (isOpen != baseBean.isOpen) return false;
        if (smartFlag != baseBean.smartFlag) return false;
        if (smartOffset != baseBean.smartOffset) return false;
        if (lightIntensity != baseBean.lightIntensity) return false;
        if (aromatherapySpeed != baseBean.aromatherapySpeed) return false;
        return deviceId != null ? deviceId.equals(baseBean.deviceId) : baseBean.deviceId == null;

    }

    @Override
    public int hashCode() {
        // Built only from fields that equals also compares, so equal alarms always hash alike.
        int result = (int) (seqid ^ (seqid >>> 32));
        result = 31 * result + flag;
        result = 31 * result + startHour;
        result = 31 * result + weekday;
        result = 31 * result + startMinute;
        result = 31 * result + sceneId;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + deviceType;
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + cycle;
        result = 31 * result + lazy;
        result = 31 * result + volum;
        result = 31 * result + lightIntensity;
        result = 31 * result + oscillatorFlag;
        result = 31 * result + musicType;
        result = 31 * result + musicSeqid;
        result = 31 * result + isOpen;
        result = 31 * result + smartFlag;
        result = 31 * result + smartOffset;
        return result;
    }

}
