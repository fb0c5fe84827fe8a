/*
 * Builds the device choices for a sleep scene in three stages: monitor, sleep helper and wake-up
 * alarm. Each stage starts from the device types the caller has, plus PHONE and NULL, which are
 * always added. Each stage looks up the types allowed for the earlier choices in a private rule
 * table enum, intersects them with what is available through a hash set, and restores a fixed
 * order with sortDevices using each type's order field. Further checks tell whether a chosen
 * combination can start or breaks the tables. Converters map Device records and numeric type codes
 * to DeviceType, with codes 1 and 9 both mapping to RESTON.
 */
package com.renledex.xiangshui.scenes.utils;

import android.util.Log;

import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择设备的工具类
 */
public class SelectDeviceTool {

    private static final String TAG = "SelectDeviceTool";

    /**
     * 选择监测设备
     */
    public static DeviceType[] selectSleepMonitorDevices(DeviceType[] devices) {
        // An empty or null input still yields PHONE and NULL, since addNullAndPhoneDevice adds
        // both.
        if (devices == null || devices.length == 0) {
            devices = new DeviceType[0];
        }
        /**
         * 手机一直是出现的，添加手机到设备列表
         */
        devices = addNullAndPhoneDevice(devices);

        List<DeviceType> list = new ArrayList<>();
        // Null entries, such as those deviceToDeviceType returns for unknown codes, are skipped
        // here.
        for (DeviceType dt : devices) {
            if (dt == null) {
                continue;
            }
            // Only types flagged as monitors get through: RESTON, MILKY and PHONE. NULL is dropped
            // here because its flag is false.
            if (dt.isMonitor) {
                list.add(dt);
            }
        }
        // NULL is added back exactly once so the result always offers a no-monitor choice, and
        // sorting puts it first because its order is 0. Example: input {MILKY} gives [NULL, MILKY,
        // PHONE].
        list.add(DeviceType.NULL);
        return sortDevices(list.toArray(new DeviceType[0]));
    }

    /**
     * 选择辅助入睡设备
     */
    public static DeviceType[] selectSleepHelperDevices(DeviceType[] devices, DeviceType monitorDevice) {
        devices = addNullAndPhoneDevice(devices);

        devices = devices.clone();
        DeviceType[] sleepHelperDevices;
        // A monitor that is not among the available types falls back to the NULL row of the table.
        // Example: available {RESTON} with monitor RESTON gives allowed {NULL, NOX1, PHONE}, which
        // intersected with {RESTON, PHONE, NULL} and sorted is [NULL, PHONE].
        if (monitorDevice != null && containsDevices(devices, monitorDevice)) {
            sleepHelperDevices = SelectSleepHelperConditon.getDeviceTypes(monitorDevice);
        } else {
            sleepHelperDevices = SelectSleepHelperConditon.getDeviceTypes(DeviceType.NULL);
        }
        // interArr returns elements in hash-set order, so sortDevices is needed to get a stable
        // order.
        sleepHelperDevices = interArr(sleepHelperDevices, devices);
        return sortDevices(sleepHelperDevices);
    }

    /**
     * 选择唤醒设备
     */
    public static DeviceType[] selectSleepWakuporDevices(DeviceType[] devices, DeviceType monitorDevice, DeviceType sleepHelpDevice) {
        devices = addNullAndPhoneDevice(devices);

        devices = devices.clone();

        // Choices that are null or not currently available are treated as NULL so the table lookup
        // still matches a row. Example: monitor PHONE with helper NOX1 but no NOX1 present uses
        // the PHONE/NULL row, whose alarms {PHONE, NOX1, NOX2, NULL} are then cut down to the
        // available types.
        if (monitorDevice == null || !containsDevices(devices, monitorDevice)) {
            monitorDevice = DeviceType.NULL;
        }
        if (sleepHelpDevice == null || !containsDevices(devices, sleepHelpDevice)) {
            sleepHelpDevice = DeviceType.NULL;
        }

        // For a NULL monitor and a NULL helper two rows match and their lists are merged, giving
        // {PHONE, NULL} before the intersection.
        DeviceType[] sleepWakupDevices = SelectSleepWakuporConditon.getDeviceTypes(monitorDevice, sleepHelpDevice);
        sleepWakupDevices = interArr(sleepWakupDevices, devices);
        return sortDevices(sleepWakupDevices);
    }

    /**
     * 判断是否能够开始
     *
     */
    public static boolean startSceneAvailble(DeviceType monitorDevice, DeviceType sleepHelpDevice, DeviceType wakupDevice) {
        // Nulls become NULL because the table compares its own constants with equals, so a null
        // argument would match no row and the result would be false.
        if (monitorDevice == null) {
            monitorDevice = DeviceType.NULL;
        }
        if (sleepHelpDevice == null) {
            sleepHelpDevice = DeviceType.NULL;
        }
        if (wakupDevice == null) {
            wakupDevice = DeviceType.NULL;
        }
        return SelectSleepWakuporConditon.startAvailble(monitorDevice, sleepHelpDevice, wakupDevice);
    }

    /**
     * 取两个数组的交集
     */
    private static DeviceType[] interArr(DeviceType[] dts, DeviceType[] devices) {
        // Keeps each element of devices that also appears in dts. Duplicates collapse because both
        // sides are sets, and the output order is whatever the hash set gives.
        Set<DeviceType> set = new HashSet<>();
        Set<DeviceType> set2 = new HashSet<>();
        for (DeviceType dt : dts) {
            set.add(dt);
        }
        for (DeviceType dt : devices) {
            if (set.contains(dt)) {
                set2.add(dt);
            }
        }
        return set2.toArray(new DeviceType[0]);
    }

    /**
     * 对设备集合进行排序
     */
    public static DeviceType[] sortDevices(DeviceType[] dts) {
        if (dts == null) {
            return new DeviceType[0];
        }
        // Sorts the order values, then for each sorted value scans the input for the type with
        // that order. Example: {PHONE(5), NULL(0), RESTON(1)} gives orders [0, 1, 5] and the
        // result [NULL, RESTON, PHONE].
        int[] orders = new int[dts.length];
        for (int i = 0; i < orders.length; i++) {
            DeviceType dt = dts[i];
            orders[i] = dt.order;
        }
        Arrays.sort(orders);
        DeviceType[] result = new DeviceType[orders.length];
        for (int i = 0; i < orders.length; i++) {
            int order = orders[i];
            for (DeviceType dt : dts) {
                // The scan relies on each order value belonging to one type. The constants have
                // distinct orders 0 to 5, so the last match is also the only match.
                if (dt.order == order) {
                    result[i] = dt;
                }
            }
        }
        return result;
    }

    private static DeviceType[] addNullAndPhoneDevice(DeviceType[] devices) {
        if (devices == null) {
            devices = new DeviceType[0];
        }
        // The set removes duplicates, so PHONE and NULL appear once even if the caller already
        // passed them. It also loses the input order.
        Set<DeviceType> dts = new HashSet<>();
        for (DeviceType type : devices) {
            dts.add(type);
        }
        dts.add(DeviceType.PHONE);
        dts.add(DeviceType.NULL);
        return dts.toArray(new DeviceType[0]);
    }

    /**
     * Rule table from a monitor type to the sleep helper types allowed with it. RESTON and MILKY
     * exclude NOX2, PHONE and NULL allow NOX1, NOX2 and PHONE, and every row allows NULL.
     */
    private enum SelectSleepHelperConditon {
        /**
         * 手机监测
         */
        _PHONE(DeviceType.PHONE, new DeviceType[] {DeviceType.NULL, DeviceType.NOX1, DeviceType.NOX2, DeviceType.PHONE}),
        /**
         * 手环监测
         */
        _RESTON(DeviceType.RESTON, new DeviceType[] {DeviceType.NULL, DeviceType.NOX1, DeviceType.PHONE}),
        /**
         * 雪花监测
         */
        _MILKY(DeviceType.MILKY, new DeviceType[] {DeviceType.NULL, DeviceType.NOX1, DeviceType.PHONE}),
        /**
         * NULL监测
         */
        _NULL(DeviceType.NULL, new DeviceType[] {DeviceType.NULL, DeviceType.NOX1, DeviceType.NOX2, DeviceType.PHONE}),
        ;
        private DeviceType key;
        private DeviceType[] value;
        SelectSleepHelperConditon(DeviceType key, DeviceType[] value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the first row whose key equals the given type, handing back the row's own array,
         * so callers must not write to it. An unlisted type such as NOX1, or null, gets an empty
         * array.
         */
        public static DeviceType[] getDeviceTypes(DeviceType deviceType) {
            DeviceType[] values = new DeviceType[0];
            for(SelectSleepHelperConditon cond : SelectSleepHelperConditon.values()) {
                if (cond.key.equals(deviceType)) {
                    values = cond.value;
                    break;
                }
            }
            return values;
        }
    }

    /**
     * Rule table keyed by the pair of monitor and helper types, listing the alarm types allowed
     * for that pair and whether the scene may start with them. A set helper leaves only itself and
     * NULL as alarms, while a NULL helper allows a wider list.
     */
    private enum  SelectSleepWakuporConditon {
        _PHONE_PHONE(DeviceType.PHONE, DeviceType.PHONE, new DeviceType[] {DeviceType.PHONE, DeviceType.NULL}, true),
        _PHONE_NOX1(DeviceType.PHONE, DeviceType.NOX1, new DeviceType[] {DeviceType.NOX1, DeviceType.NULL}, true),
        _PHONE_NOX2(DeviceType.PHONE, DeviceType.NOX2, new DeviceType[] {DeviceType.NOX2, DeviceType.NULL}, true),
        _PHONE_NULL(DeviceType.PHONE, DeviceType.NULL, new DeviceType[] {DeviceType.PHONE, DeviceType.NOX1, DeviceType.NOX2, DeviceType.NULL}, true),
        /**
         * 手环监测
         */
        _REST_PHONE(DeviceType.RESTON, DeviceType.PHONE, new DeviceType[] {DeviceType.PHONE, DeviceType.NULL}, true),
        _RESTON_NOX1(DeviceType.RESTON, DeviceType.NOX1, new DeviceType[] {DeviceType.NOX1, DeviceType.NULL}, true),
        _RESTON_NULL(DeviceType.RESTON, DeviceType.NULL, new DeviceType[] {DeviceType.PHONE, DeviceType.NOX1, DeviceType.NULL}, true),

        /**
         * 雪花监测
         */
        _MILKY_PHONE(DeviceType.MILKY, DeviceType.PHONE, new DeviceType[] {DeviceType.PHONE, DeviceType.NULL}, true),
        _MILKY_NOX1(DeviceType.MILKY, DeviceType.NOX1, new DeviceType[] {DeviceType.NOX1, DeviceType.NULL}, true),
        _MILKY_NULL(DeviceType.MILKY, DeviceType.NULL, new DeviceType[] {DeviceType.PHONE, DeviceType.NOX1, DeviceType.NULL}, true),

        /**
         * NULL监测
         */
        _NULL_PHONE(DeviceType.NULL, DeviceType.PHONE, new DeviceType[] {DeviceType.PHONE, DeviceType.NULL}, true),
        _NULL_NOX1(DeviceType.NULL, DeviceType.NOX1, new DeviceType[] {DeviceType.NOX1, DeviceType.NULL}, true),
        _NULL_NOX2(DeviceType.NULL, DeviceType.NOX2, new DeviceType[] {DeviceType.NOX2, DeviceType.NULL}, true),
        _NULL_NULL(DeviceType.NULL, DeviceType.NULL, new DeviceType[] {DeviceType.PHONE}, true),
        /**
         * This row shares its key pair with the one above, so startAvailble reaches it only for a
         * NULL alarm and then returns false: a scene with no monitor, helper or alarm cannot
         * start.
         */
        _NULL_NULL_CAN_NOT_START(DeviceType.NULL, DeviceType.NULL, new DeviceType[] {DeviceType.NULL}, false),
        ;
        private DeviceType monitorDevice;
        private DeviceType sleepHelperDevice;
        private DeviceType[] alarmDevices;
        private boolean canStart;
        SelectSleepWakuporConditon(DeviceType monitorDevice, DeviceType sleepHelperDevice, DeviceType[] alarmDevices, boolean canStart) {
            this.monitorDevice = monitorDevice;
            this.sleepHelperDevice = sleepHelperDevice;
            this.alarmDevices = alarmDevices;
            this.canStart = canStart;
        }

        /**
         * 返回闹钟设备列表
         *
         * @param monitorDevice 监测设备
         * @param sleepHelperDevice 睡眠辅助设备
         */
        public static DeviceType[] getDeviceTypes(DeviceType monitorDevice, DeviceType sleepHelperDevice) {
            // Gathers the alarm lists of every matching row, not just the first. Pairs with no
            // row, such as RESTON with NOX2, give an empty array.
            List<DeviceType> list = new ArrayList<>();
            for (SelectSleepWakuporConditon selectSleepWakuporConditon : SelectSleepWakuporConditon.values()) {
                if (selectSleepWakuporConditon.monitorDevice.equals(monitorDevice) && selectSleepWakuporConditon.sleepHelperDevice.equals(sleepHelperDevice)) {
                    list.addAll(Arrays.asList(selectSleepWakuporConditon.alarmDevices));
                }
            }
            return list.toArray(new DeviceType[0]);
        }

        /**
         * 判断能否开始
         *
         * @param monitorDevice 监测设备
         * @param sleepHelperDevice 睡眠辅助设备
         * @param alarmDevice 闹钟设备
         */
        public static boolean startAvailble(DeviceType monitorDevice, DeviceType sleepHelperDevice, DeviceType alarmDevice) {
            // Returns the canStart flag of the first matching row whose list holds the alarm, and
            // any combination not in the table returns false. Example: NULL, NULL, PHONE returns
            // true from the first NULL row, while NULL, NULL, NULL skips that row and returns
            // false from the second.
            for (SelectSleepWakuporConditon selectSleepWakuporConditon : SelectSleepWakuporConditon.values()) {
                if (selectSleepWakuporConditon.monitorDevice.equals(monitorDevice) && selectSleepWakuporConditon.sleepHelperDevice.equals(sleepHelperDevice)) {
                    for (DeviceType dt : selectSleepWakuporConditon.alarmDevices) {
                        if (dt.equals(alarmDevice)) {
                            return selectSleepWakuporConditon.canStart;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Rule table from a helper type to the alarm types that go with it. A set helper allows only
     * itself or NULL as alarm, while no helper allows all four.
     */
    private enum SleepHelperAndAlarmConflictConditoion {
        /**
         * 手机辅助入睡
         */
        _PHONE(DeviceType.PHONE, new DeviceType[] {DeviceType.NULL, DeviceType.PHONE}),
        /**
         * NOX1辅助入睡
         */
        _NOX1(DeviceType.NOX1, new DeviceType[] {DeviceType.NULL, DeviceType.NOX1}),
        /**
         * NOX2辅助入睡
         */
        _NOX2(DeviceType.NOX2, new DeviceType[] {DeviceType.NULL, DeviceType.NOX2}),
        /**
         * 无辅助入睡设备
         */
        _NULL(DeviceType.NULL, new DeviceType[] {DeviceType.NULL, DeviceType.PHONE, DeviceType.NOX2, DeviceType.NOX1}),
        ;
        private DeviceType sleepHelerDevice;
        private DeviceType[] alarmDevices;
        SleepHelperAndAlarmConflictConditoion(DeviceType sleepHelerDevice, DeviceType[] alarmDevices) {
            this.sleepHelerDevice = sleepHelerDevice;
            this.alarmDevices = alarmDevices;

        }

        /**
         * Same first-match lookup as the other tables, returning the row's own array. An unlisted
         * helper such as RESTON or MILKY gets an empty array.
         */
        public static DeviceType[] getDeviceTypes(DeviceType sleepHelerDevice) {
            Log.e(TAG, "getDeviceTypes================== sleepHelerDevice = " + sleepHelerDevice);
            DeviceType[] values = new DeviceType[0];
            for(SleepHelperAndAlarmConflictConditoion cond : SleepHelperAndAlarmConflictConditoion.values()) {
                Log.e(TAG, "getDeviceTypes================== conditon.sleepHelerDevice = " + cond.sleepHelerDevice);
                if (cond.sleepHelerDevice.equals(sleepHelerDevice)) {
                    values = cond.alarmDevices;
                    break;
                }
            }
            return values;
        }
    }

    /**
     * Plain membership test: wrapping the single type in a list makes containsAll true exactly
     * when devices1 holds an element equal to dt.
     */
    private static boolean containsDevices(DeviceType[] devices1, DeviceType dt) {
        List<DeviceType> list = new ArrayList<>();
        Collections.addAll(list, devices1);
        List<DeviceType> list1 = new ArrayList<>();
        Collections.addAll(list1, dt);
        return  list.containsAll(list1);
    }


    /**
     * 判断睡眠辅助设备和闹钟设备是否有关联
     */
    public static boolean judgeSleepHelperAndAlarmConflict(DeviceType sleepHelperDevice, DeviceType alarmDevice) {
        Log.e(TAG, "judgeSleepHelperAndAlarmConflict============== alarmDevice = " + alarmDevice);

        // The result is true when the alarm is not allowed for the helper. Example: helper NOX1
        // with alarm PHONE looks up {NULL, NOX1}, which lacks PHONE, so the result is true. A
        // helper with no row gives an empty list and so true for any alarm.
        DeviceType[] deviceTypes = SleepHelperAndAlarmConflictConditoion.getDeviceTypes(sleepHelperDevice);
        for (DeviceType deviceType : deviceTypes) {
            Log.e(TAG, "judgeSleepHelperAndAlarmConflict============== deviceType = " + deviceType);
        }

        return !containsDevices(deviceTypes, alarmDevice);
    }

    public static boolean judeMotionAndSleepHelperOrAlarmConfig(DeviceType mointorDeviceType, DeviceType sleepHelperDeviceType, DeviceType alarmDeviceType) {
        DeviceType[] sleepHelperDevices = SelectSleepHelperConditon.getDeviceTypes(mointorDeviceType);
        DeviceType[] alarmDevices = SleepHelperAndAlarmConflictConditoion.getDeviceTypes(sleepHelperDeviceType);

        // True when either step breaks a table: the helper is not allowed for the monitor, or the
        // alarm is not allowed for the helper. Example: monitor MILKY with helper NOX2 is true,
        // since MILKY allows only NULL, NOX1 and PHONE. A null or unlisted monitor gets an empty
        // list, so the result is true.
        return !containsDevices(sleepHelperDevices, sleepHelperDeviceType) || !containsDevices(alarmDevices, alarmDeviceType);// 闹钟与辅助入睡有关联
    }

    /**
     * 根据devicetype 从currentdevice 列表中找到对应的设备列表
     */
    public static ArrayList<Device> selectDevicesByDeviceTypes(DeviceType[] deviceTypes, ArrayList<Device> deviceList) {
        ArrayList<Device> selectDeviceList = new ArrayList<>();
        // Types drive the outer loop, so the result is grouped in the order of deviceTypes. A
        // device is added once for each matching type entry, so repeated types repeat devices.
        for (DeviceType deviceType : deviceTypes) {
            for (Device device : deviceList) {
                // RESTON stands for both device codes 1 and 9, so it is matched on those codes
                // rather than through its single typeId.
                if (deviceType.typeId == DeviceType.RESTON.typeId) {
                    if (device.deviceType == 1 || device.deviceType == 9) {//RESTON包含设备类型1和9
                        selectDeviceList.add(device);
                    }
                } else {
                    if (deviceType.typeId == device.deviceType) {
                        selectDeviceList.add(device);
                    }
                }
            }
        }
        return selectDeviceList;
    }

    /**
     * 将Device转换为DeviceType
     */
    public static DeviceType[] devicesToDeviceTypes(ArrayList<Device> deviceList) {
        ArrayList<DeviceType> deviceTypes = new ArrayList<>();

        for (Device d : deviceList) {
            // A device with an unknown code yields null, which stays in the array.
            // selectSleepMonitorDevices skips such entries.
            DeviceType dt = deviceToDeviceType(d);

            deviceTypes.add(dt);
        }
        return deviceTypes.toArray(new DeviceType[0]);
    }

    /**
     * 将device转换为deviceType
     */
    public static DeviceType deviceToDeviceType(Device device) {
        // Codes 1 and 9 are checked first because only code 1 is stored in RESTON's typeId. Other
        // codes take the first constant with an equal typeId, and an unmatched code returns null.
        if (device.deviceType == 1 || device.deviceType == 9) {//RESTON包含设备类型1和9
            return DeviceType.RESTON;
        } else {
            for (DeviceType d : DeviceType.values()) {
                if (device.deviceType == d.typeId) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * 将设备类型编号转换为DeviceType
     */
    public static DeviceType deviceTypeToDeviceType(int deviceType) {
        // Same mapping as deviceToDeviceType, applied to a raw code: 9 returns RESTON, 20000
        // returns NULL, and an unknown code returns null.
        if (deviceType == 1 || deviceType == 9) {//RESTON包含设备类型1和9
            return DeviceType.RESTON;
        } else {
            for (DeviceType d : DeviceType.values()) {
                if (deviceType == d.typeId) {
                    return d;
                }
            }
        }
        return null;
    }

    private static boolean containsDevices(short[] devices1, short deviceType) {
        // A null or empty list contains nothing, so the result is false.
        if(devices1 == null || devices1.length == 0) {
            return false;
        }

        for(short d : devices1) {
            if(d == deviceType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short-code variant of the helper check, true when the helper code is not in the monitor's
     * allowed list. Example: monitor 1 with helper 11 looks up {2, -1}, which lacks 11, so the
     * result is true. An unlisted monitor code gets an empty list, so the result is true for any
     * helper.
     */
    public static boolean judeMotionAndSleepHelperConfig(short mointorDeviceType, short sleepHelperDeviceType) {
        // 睡眠辅助入睡只跟监测设备相关，跟闹钟无关
        short[] sleepHelperDevices = NewSelectSleepHelperConditon .getDeviceTypes(mointorDeviceType);
        LogUtil.eThrowable(TAG, "judeMotionAndSleepHelperConfig=================== sleepHelperType:" +sleepHelperDeviceType +
                "mointorDeviceType:" + mointorDeviceType + "sleepHelperDevices.size" + sleepHelperDevices.length);
        return !containsDevices(sleepHelperDevices, sleepHelperDeviceType);
    }

    /**
     * Short-code rule table from a monitor device code to the helper codes allowed with it. Codes
     * -1, 2, 11 and 20000 equal the typeIds of PHONE, NOX1, NOX2 and NULL, and every row allows
     * -1. Codes 1 and 9 need separate rows because this table has no RESTON grouping.
     */
    private enum NewSelectSleepHelperConditon {
        /**
         * 手机监测
         */
        _PHONE((short)-1, new short[] {2, 11, 12, 23, 24, -1}),
        /**
         * 手环监测
         */
        _RESTON1((short) 1, new short[] {2, -1}),
        _RESTON2((short) 9, new short[] {2, -1}),
        /**
         * 枕头
         */
        _PILLOW((short) 3, new short[] {-1}),

        _Z4((short)22, new short[] {-1}),



        /**
         * 雪花监测
         */
        _MILKY((short)10, new short[] {2, -1}),
        _MILKY2((short)16, new short[] {2, -1}),
        _MILKY2T((short)17, new short[] {2, -1}),

        _M500((short)6, new short[] {-1}),
        _M600((short)8, new short[] {-1}),

        _Z500((short)26, new short[] {-1}),
        _Z600((short)27, new short[] {-1}),

        /**
         * NULL监测
         */
        _NULL((short)(20000), new short[] {2, 12, 11, 23, 24, -1}),
        ;
        private short key;                                 // 监测设备

        private short[] value;                         // 是否可以辅助入睡设备列表
        NewSelectSleepHelperConditon(short key, short[] value) {
            this.key = key;
            this.value = value;
        }

        /**
         * The first row with an equal key wins, and its own array is returned, so callers must not
         * modify it.
         */
        public static short[] getDeviceTypes(short deviceType) {
            short[] values = new short[0];
            for(NewSelectSleepHelperConditon cond : NewSelectSleepHelperConditon .values()) {
                if (cond.key == deviceType) {
                    values = cond.value;
                    break;
                }
            }
            return values;
        }
    }

    /**
     * Device kinds used by the object-based tables. typeId matches the numeric device codes, order
     * fixes the sequence in sortDevices with NULL first and PHONE last, and the three flags mark
     * the roles a type may fill. isMonitor drives selectSleepMonitorDevices.
     */
    public enum DeviceType {
        RESTON(1, "RESTON", "", 1, true, false, false), // 手环
        MILKY(10, "BUTTON", "", 2, true, false, false),
        NOX2(11, "NOX2", "", 4, false, true, true),
        NOX1(2, "NOX", "", 3, false, true, true),
        PHONE(-1, "PHONE", "", 5, true, true, true),
        NULL(20000, "NULL", "", 0, false, false, false),
        ;
        private int typeId;
        private String name;
        private String langKey;
        private int order;
        private boolean isMonitor;
        private boolean isHelper;
        private boolean isWakupor;

        private DeviceType(int typeId, String name, String langKey, int order, boolean isMonitor, boolean isHelper, boolean isWakupor) {
            this.typeId = typeId;
            this.name = name;
            this.langKey = langKey;
            this.order = order;
            this.isMonitor = isMonitor;
            this.isHelper = isHelper;
            this.isWakupor = isWakupor;
        }

        public int getTypeId() {
            return typeId;
        }

        /**
         * Setters change the shared enum constant for the whole process, so changing order or
         * typeId alters sortDevices and the code lookups for every caller.
         */
        public void setTypeId(int typeId) {
            this.typeId = typeId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLangKey() {
            return langKey;
        }

        public void setLangKey(String langKey) {
            this.langKey = langKey;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public boolean isMonitor() {
            return isMonitor;
        }

        public void setMonitor(boolean monitor) {
            isMonitor = monitor;
        }

        public boolean isHelper() {
            return isHelper;
        }

        public void setHelper(boolean helper) {
            isHelper = helper;
        }

        public boolean isWakupor() {
            return isWakupor;
        }

        public void setWakupor(boolean wakupor) {
            isWakupor = wakupor;
        }

        @Override
        public String toString() {
            return "DeviceType{" +
                    "typeId=" + typeId +
                    ", name='" + name + '\'' +
                    ", langKey='" + langKey + '\'' +
                    ", order=" + order +
                    ", isMonitor=" + isMonitor +
                    ", isHelper=" + isHelper +
                    ", isWakupor=" + isWakupor +
                    '}';
        }
    }
}
