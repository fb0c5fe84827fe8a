/*
 * Base class for all device managers. It holds the managed device, its connection state and an
 * ordered registry of callbacks, each with a sender tag. getManager maps a device type number to a
 * manager from that manager's getInstance and sets the device on it; getCentralManager does the
 * same for a whole scene. Subclasses report through dataCallback and onStateChangeCallBack, which
 * fill in missing sender and device fields and deliver to a snapshot of the registry. It also has
 * helpers for reading BLE scan data, mapping a device id prefix to a type, and keeping scene
 * alarms on the server and in local storage.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.devicemanager.utils.BleDeviceNameUtil;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理基类：所管理的设备、连接状态、注册的回调，以及按设备取管理类
 */
public abstract class DeviceManager implements IDeviceManager {

    /**
     * 与设备的连接方式：TCP（经服务器或局域网）或蓝牙
     */
    public enum ConnectType {
        /**
         * Values available for mConnectType; the base class itself never reads them.
         */
        TCP,
        BLE
    }

    /**
     * 设备调用在此线程池中执行
     */
    public static final ExecutorService sTheadExecutor = Executors.newCachedThreadPool();

    /**
     * Subclass simple name by default; subclasses may assign another value in their constructor.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * Set from the application object, not from the context passed to getManager.
     */
    protected Context mContext;
    /**
     * 管理的设备
     */
    protected Device device;
    /**
     * 最近注册回调的调用者标识，回调数据中带回
     */
    protected String sender = "";
    public ConnectType mConnectType;
    /**
     * Changed by onStateChangeCallBack; every manager starts disconnected.
     */
    public CONNECTION_STATE mConnectionState = CONNECTION_STATE.DISCONNECT;
    /**
     * 是否已登录设备
     */
    protected boolean mIsLogin;
    /**
     * 分包发送时每包之间的间隔，单位毫秒
     */
    protected int mSendDuration = 20;
    /**
     * 连接上服务器后是否需要登录
     */
    private boolean mNeedLogin = true;

    /**
     * 注册的回调及其调用者标识
     */
    protected final Map<BaseCallback, String> mCallbacks = new LinkedHashMap<>();

    /**
     * Every manager holds the application context, so it outlives any activity passed in.
     */
    protected DeviceManager() {
        mContext = SleepaceApplication.getInstance();
    }

    /**
     * 按设备类型取对应的设备管理类，并设置其管理的设备；未知类型返回 null
     */
    public static DeviceManager getManager(Context context, Device device) {
        // A null device gives a null manager, which CentralManager treats as an empty role.
        if (device == null) {
            return null;
        }
        DeviceManager manager;
        // Some types share a manager, for example 1 and 9 both go to RestonManager, and 10 and 16
        // to SleepDotManager.
        switch (device.deviceType) {
            case -1: manager = AppManager.getInstance(context); break;
            case 1: case 9: manager = RestonManager.getInstance(context); break;
            case 22: manager = RestonZ4Manager.getInstance(context); break;
            case 3: manager = PillowManager.getInstance(context); break;
            case 10: case 16: manager = SleepDotManager.getInstance(context); break;
            case 17: manager = SleepDot502TManager.getInstance(context); break;
            case 2: manager = NoxManager.getInstance(context); break;
            case 11: manager = Nox2BManager.getInstance(context); break;
            case 12: manager = Nox2WManager.getInstance(context); break;
            case 23: manager = NoxSAWManager.getInstance(context); break;
            case 24: manager = NoxSABManager.getInstance(context); break;
            case 6: case 8: manager = WifiMattressManager.getInstance(context); break;
            case 26: case 27: manager = Z6Manager.getInstance(context); break;
            case 28: manager = SmartSocketManager.getInstance(context); break;
            default:
                // Unknown types are logged and return null without setting a device anywhere.
                LogUtil.log("DeviceManager getManager unknown deviceType:" + device.deviceType);
                return null;
        }
        // If getInstance hands back a shared instance, this replaces the device it was managing
        // before.
        manager.setDevice(device);
        return manager;
    }

    /**
     * 取场景的中心管理类，由助眠、监测、闹钟设备组成
     */
    public static CentralManager getCentralManager(Context context, Device sleepAidDevice, Device monitorDevice, Device alarmDevice) {
        // Every call resets the scene's devices on the single central instance.
        CentralManager manager = CentralManager.getInstance(context);
        manager.setDevices(sleepAidDevice, monitorDevice, alarmDevice);
        return manager;
    }

    /**
     * 是否是有效的 Nox 设备名
     */
    public static boolean checkNox(String deviceName) {
        // Case-insensitive, and leading spaces are trimmed: "  NOX-1" gives true, while null or ""
        // gives false.
        return !TextUtils.isEmpty(deviceName) && deviceName.trim().toLowerCase().startsWith("nox");
    }

    @Override
    public synchronized void registCallBack(BaseCallback callback, String sender) {
        // A null callback is ignored and the sender stays as it is.
        if (callback == null) {
            return;
        }
        // Registering the same callback again updates its tag but keeps its original place in
        // delivery order.
        mCallbacks.put(callback, sender);
        this.sender = sender;
    }

    @Override
    public synchronized void unRegistCallBack(BaseCallback callback) {
        // Removing a callback that is not registered is harmless, but the sender is still
        // recomputed.
        mCallbacks.remove(callback);
        // Ends with the tag of the last remaining entry in registration order. With A("x") and
        // B("y"), removing B gives "x"; removing both gives "".
        String last = "";
        for (String s : mCallbacks.values()) {
            last = s;
        }
        this.sender = last;
    }

    /**
     * Copies the entries under the lock so delivery can run while callbacks register or
     * unregister.
     */
    private synchronized List<Map.Entry<BaseCallback, String>> callbacks() {
        return new ArrayList<>(mCallbacks.entrySet());
    }

    /**
     * 把数据回调给所有注册的回调
     */
    protected void dataCallback(CallbackData cd) {
        // Null data are dropped without notifying anyone.
        if (cd == null) {
            return;
        }
        // Only missing fields are filled in, so data that already carry a sender, type or id keep
        // them; a device type of 0 counts as missing.
        if (cd.getSender() == null) {
            cd.setSender(sender);
        }
        if (cd.getDeviceType() == 0) {
            cd.setDeviceType(getDeviceType());
        }
        if (cd.getDeviceId() == null && device != null) {
            cd.setDeviceId(device.deviceId);
        }
        // One object goes to every callback in registration order, so a change made by one
        // callback is seen by the ones after it.
        for (Map.Entry<BaseCallback, String> entry : callbacks()) {
            entry.getKey().onDataCallback(cd);
        }
    }

    /**
     * 回调一个成功的结果
     */
    protected void successCallback(int type, Object result) {
        // Builds a success record with this manager's current sender and hands it to dataCallback,
        // which adds the device fields.
        CallbackData cd = new CallbackData();
        cd.setSender(sender);
        cd.setType(type);
        cd.setStatus(CallbackData.STATUS_SUCCESS);
        cd.setResult(result);
        dataCallback(cd);
    }

    /**
     * 回调设备不支持
     */
    protected void noSupport(int callbackType) {
        // The unsupported-operation record is built for this request type and sent to every
        // subscriber.
        dataCallback(CallbackData.noSupportData(sender, callbackType));
    }

    /**
     * 回调同步调用的结果，返回是否成功
     */
    protected boolean dataCallbackIsSuccess(CallbackData cd) {
        // Subscribers are notified before the caller learns the outcome.
        dataCallback(cd);
        return cd.isSuccess();
    }

    /**
     * 实时数据中入睡或清醒的记录以 10001 回调
     */
    protected void sleepWakeCallback(RealTimeBean bean) {
        // Only records where either flag equals 1 are forwarded, always as type 10001; a null bean
        // throws.
        if (bean.getSleepFlag() == 1 || bean.getWakeFlag() == 1) {
            successCallback(10001, bean);
        }
    }

    /**
     * 回调连接状态给所有注册的回调；扫描的开始和停止不改变连接状态
     */
    protected void onStateChangeCallBack(CONNECTION_STATE state) {
        // Scan start and stop are forwarded to subscribers but do not overwrite the stored state,
        // so isConnected is unaffected.
        if (state != CONNECTION_STATE.SCANNING && state != CONNECTION_STATE.STOP_SCAN) {
            mConnectionState = state;
        }
        // Each callback gets its own registered tag, not the shared sender field.
        for (Map.Entry<BaseCallback, String> entry : callbacks()) {
            entry.getKey().onStateChange(this, entry.getValue(), state);
        }
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Without a device it reports 0, which dataCallback treats as missing.
     */
    @Override
    public short getDeviceType() {
        return device == null ? 0 : device.deviceType;
    }

    @Override
    public float getVersionCode() {
        return device == null ? 0 : device.versionCode;
    }

    public int getSendDuration() {
        return mSendDuration;
    }

    public void setSendDuration(int sendDuration) {
        this.mSendDuration = sendDuration;
    }

    @Override
    public CONNECTION_STATE getConnectionState() {
        return mConnectionState;
    }

    @Override
    public boolean isConnected() {
        return mConnectionState == CONNECTION_STATE.CONNECTED;
    }

    /**
     * The device is stored first, so the no-argument connectDevice works on it.
     */
    @Override
    public void connectDevice(Device device) {
        setDevice(device);
        connectDevice();
    }

    /**
     * 按指定方式连接设备
     */
    public void connectDevice(ConnectType type) {
        // The base ignores the type and uses the default connect.
        connectDevice();
    }

    /**
     * 连接指定地址的设备
     */
    public void connectDevice(String ip, int port) {
        // The base ignores the address and uses the default connect.
        connectDevice();
    }

    /**
     * 断开指定方式的连接
     */
    public void disconnect(ConnectType type) {
        // The base ignores the type and closes every connection.
        disconnect();
    }

    /**
     * The base marks itself logged in and reports success without talking to any device.
     */
    @Override
    public boolean login() {
        mIsLogin = true;
        return true;
    }

    /**
     * 连接上服务器后是否需要登录
     */
    protected boolean isNeedLogin() {
        return mNeedLogin;
    }

    /**
     * 设置连接上服务器后是否登录（绑定配网时直连设备不登录）
     */
    public void setNeedLogin(boolean needLogin) {
        this.mNeedLogin = needLogin;
    }

    /**
     * 调用成功且有结果
     */
    public boolean checkCallbackDataStatus(CallbackData cd) {
        // Null data, a failure status or a null result all give false.
        return cd != null && cd.isSuccess() && cd.getResult() != null;
    }

    /**
     * 获取环境数据，设备不支持时回调不支持
     */
    public void environmentDataGet() {
        // The base has no environment data and reports type 10011 as unsupported.
        noSupport(10011);
    }

    /**
     * 设备ID，补足14字节
     */
    protected byte[] getDeviceId14Bytes() {
        // A missing device or id turns into an empty byte array; getBytes uses the platform's
        // default charset.
        String id = device == null || device.deviceId == null ? "" : device.deviceId;
        return ByteUtils.to14Bytes(id.getBytes());
    }

    /**
     * 从蓝牙广播中取设备ID：设备以ID作为广播名称
     */
    protected String formatDeviceID(byte[] scanRecord) {
        // Without scan data there is no id.
        if (scanRecord == null) {
            return null;
        }
        // Field 0x09 is read first; field 0x08 is used only when that gives nothing.
        String name = BleDeviceNameUtil.getBleDeviceName(0x09, scanRecord);
        if (TextUtils.isEmpty(name)) {
            name = BleDeviceNameUtil.getBleDeviceName(0x08, scanRecord);
        }
        // Blank names give null; otherwise the name is trimmed.
        return TextUtils.isEmpty(name) ? null : name.trim();
    }

    /**
     * 设备ID的型号前缀与设备类型，长的前缀在前
     */
    private static final Object[][] ID_PREFIX_TYPES = {
            {"N2W", (short) 12}, {"N2", (short) 11},
            {"SAW", (short) 23}, {"SAB", (short) 24},
            {"B5T", (short) 17}, {"B5", (short) 16}, {"B1", (short) 10},
            {"Z1", (short) 1}, {"Z2", (short) 9}, {"Z4", (short) 22},
            {"Z5", (short) 26}, {"Z6", (short) 27},
            {"M5", (short) 6}, {"M6", (short) 8},
            {"P1", (short) 3},
    };

    /**
     * 由设备ID的型号前缀得到设备类型，未知型号返回0
     */
    protected short getDeviceTypeById(String deviceId) {
        // A null id gives 0, the same as an unknown prefix.
        if (deviceId == null) {
            return 0;
        }
        // Case-sensitive, first match wins, so the table order matters: "N2W01" gives 12 because
        // N2W comes before N2, and "B5T01" gives 17 while "B501" gives 16.
        for (Object[] prefixType : ID_PREFIX_TYPES) {
            if (deviceId.startsWith((String) prefixType[0])) {
                return (Short) prefixType[1];
            }
        }
        return 0;
    }

    /**
     * 由扫描到的蓝牙设备生成 BleDevice
     */
    protected BleDevice getBleDevice(BluetoothDevice bluetoothDevice, String deviceId, short deviceType) {
        BleDevice bleDevice = new BleDevice();
        bleDevice.deviceType = deviceType;
        bleDevice.deviceId = deviceId;
        // The device name is the id itself, matching formatDeviceID, which reads the id from the
        // broadcast name.
        bleDevice.deviceName = deviceId;
        // Both address fields take the same Bluetooth address.
        bleDevice.address = bluetoothDevice.getAddress();
        bleDevice.btAddress = bluetoothDevice.getAddress();
        bleDevice.modelName = SleepUtil.getProductName(deviceType);
        return bleDevice;
    }

    // ---------------------------------------------------------------- 场景闹钟（服务器与本地）

    /**
     * 从服务器取闹钟，返回该设备的闹钟；失败时返回本地保存的闹钟
     */
    protected static List<SceneAlarmClock> listOf(SceneAlarmClock alarm) {
        // Returns a new ArrayList holding just this alarm, so callers can still add to it.
        List<SceneAlarmClock> list = new ArrayList<>();
        list.add(alarm);
        return list;
    }

    /**
     * Reads the server list for scene 100 filtered to this manager's device type. If the fetch
     * fails, it returns the whole local list unfiltered.
     */
    protected List<SceneAlarmClock> alarmGetHttp() {
        if (SceneUtils.getClockInfos()) {
            return SceneUtils.getAlarmClocks(100, getDeviceType());
        }
        return AlarmUtils.alarmGetLocal();
    }

    /**
     * Fields shared by add and update, always for scene 100; add also sends aroma and music
     * source, and update also sends seqid.
     */
    private static HashMap<String, Object> alarmParams(SceneAlarmClock alarm) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sceneId", 100);
        params.put("deviceId", alarm.getDeviceId());
        params.put("deviceType", alarm.getDeviceType());
        params.put("hour", alarm.getHour());
        params.put("minute", alarm.getMinute());
        params.put("weekday", alarm.getWeekday());
        params.put("cycle", alarm.getCycle());
        params.put("lazy", alarm.getLazy());
        params.put("volum", alarm.getVolum());
        params.put("lightIntensity", alarm.getLightIntensity());
        params.put("oscillatorFlag", alarm.getOscillatorFlag());
        params.put("musicSeqid", alarm.getMusicSeqid());
        params.put("isOpen", alarm.getIsOpen());
        params.put("smartFlag", alarm.getSmartFlag());
        params.put("smartOffset", alarm.getSmartOffset());
        return params;
    }

    /**
     * 服务器返回的 data，status 不为0时返回 null
     */
    private static JSONObject postForData(String url, HashMap<String, Object> params) {
        // Posts the parameters synchronously on the calling thread, so this must not run on the
        // main thread.
        String result = NetUtils.post(url, params);
        // An empty response counts as failure.
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(result);
            // A missing status defaults to -1, so only an explicit 0 counts as success.
            if (json.optInt("status", -1) != 0) {
                return null;
            }
            JSONObject data = json.optJSONObject("data");
            // Success with no data object gives an empty object, so callers can use "not null" as
            // the success test; for example, {"status":0} gives {}.
            return data == null ? new JSONObject() : data;
        } catch (JSONException e) {
            // Malformed JSON is logged and treated as failure.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 添加闹钟到服务器，成功时返回服务器上的闹钟（带服务器分配的序号），失败时返回传入的闹钟
     */
    protected SceneAlarmClock alarmAddHttp(SceneAlarmClock alarm) {
        HashMap<String, Object> params = alarmParams(alarm);
        // A missing aroma speed is sent as 0.
        params.put("aromaFlag", alarm.aromatherapySpeed == null ? 0 : alarm.aromatherapySpeed.value);
        params.put("musicChannel", alarm.musicChannel);
        params.put("musicFrom", alarm.musicFrom);
        JSONObject data = postForData(WebUrlConfig.URL_SCENE_ALARM_ADD, params);
        // On failure the caller's own object comes back, so its seqid is unchanged.
        if (data == null) {
            return alarm;
        }
        // A copy is returned, leaving the caller's alarm as it was.
        SceneAlarmClock result = new SceneAlarmClock(alarm);
        // If data has no seqid, it becomes 0.
        result.seqid = data.optLong("seqid");
        return result;
    }

    protected boolean alarmAddLocal(SceneAlarmClock alarm) {
        // Reads the whole local list, appends the alarm with no duplicate check, and writes the
        // list back; the result is whatever alarmInitLocal returns.
        List<SceneAlarmClock> alarms = AlarmUtils.alarmGetLocal();
        alarms.add(alarm);
        return AlarmUtils.alarmInitLocal(alarms);
    }

    protected boolean alarmUpdateHttp(SceneAlarmClock alarm) {
        HashMap<String, Object> params = alarmParams(alarm);
        // The server finds the alarm to update by seqid.
        params.put("seqid", alarm.getSeqid());
        return postForData(WebUrlConfig.URL_SCENE_ALARM_UPDATE, params) != null;
    }

    /**
     * Only the seqid is sent; success means the server answered with status 0.
     */
    protected boolean alarmDeleteHttp(SceneAlarmClock alarm) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("seqid", alarm.getSeqid());
        return postForData(WebUrlConfig.URL_SCENE_ALARM_DEL, params) != null;
    }

    protected boolean alarmDeleteLocal(SceneAlarmClock alarm) {
        return AlarmUtils.alarmDeleteLocal(alarm);
    }
}
