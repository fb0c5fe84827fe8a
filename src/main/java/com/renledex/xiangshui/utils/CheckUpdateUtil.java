/*
 * Decides whether to offer a firmware upgrade for one of the user's devices, and runs a background
 * request that refreshes the app's version data and passes device version data to JsonParser.
 * checkUpdate(BaseActivity, short) first applies shared gates: scene status, network, and the
 * GlobalInfo.mClickedCloseUpdate flag. It then reads the version the user chose to ignore from the
 * activity's SharedPreferences and dispatches by device type to updateNoxPro, updateNoxPro2 or an
 * inline BLE branch. Every branch that shows an UpgradeDialog sets mClickedCloseUpdate, so later
 * calls stop at the gate. The dialog's listener either starts an upgrade activity with request
 * code 1015 or saves the newest version code so that version is skipped from then on.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.UpgradeDialog;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.manager.WifiMattressManager;
import com.renledex.xiangshui.devicemanager.manager.Z6Manager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdateUtil
{
    /**
     * Besides tagging log lines, this string is also the monitor object that the mattress
     * collect-status callback and the waiting thread synchronize on.
     */
    private static final String TAG = "CheckUpdateUtil";

    /**
     * Collect status from the most recent mattress query; -1 means no successful result, and it is
     * reset to -1 before each query.
     */
    private static byte mattressCollStatus = -1;
    /**
     * Set to true by the collect-status callback while holding the TAG lock; the wait loop in
     * updateNoxPro spins on it, so a notify that lands before the wait starts is not lost.
     */
    private static boolean mattressCollStatusGot;

    /**
     * Runs CheckUpdateTask on the application instance and reports the outcome through cb: 0 on
     * success, 256 on failure or cancel.
     */
    public static void checkUpdate(SleepCallBack cb, Context context) {

        SleepaceApplication sApp = SleepaceApplication.getInstance();
        new CheckUpdateTask(cb, sApp).execute();
    }


    /**
     * Returns true only when an upgrade dialog was shown or, for the type 8 mattress, an upgrade
     * activity was started directly; every gate that rejects returns false without UI.
     */
    public static boolean checkUpdate(final BaseActivity context, short deviceType) {
        boolean isNeedUpdate = false;
        if (GlobalInfo.getSceneStatus()) {
            return false;
        }
        if (!NetUtils.isNetworkConnected(context)){
            return false;
        }
        if (GlobalInfo.mClickedCloseUpdate) {
            return false;
        }

        final Device device = GlobalInfo.user.getDevice(deviceType);
        VersionInfo vInfo = GlobalInfo.getDeviceVersion(deviceType);
        // Key is the user id string followed by the device type, e.g. user 42 and type 2 give
        // "422"; the default 0 means no version has been ignored yet.
        float ignoredVerCode = context.mSp.getFloat("" + GlobalInfo.user.getUserId() + deviceType, 0);
        // Order matters: a type matching Nox1, mattress or Z6 goes to updateNoxPro even if it is
        // also a BLE device, and types 12 and 23 go to updateNoxPro2 before the BLE test.
        if (DeviceType.isNox1(deviceType) || DeviceType.isMattress(deviceType) || DeviceType.isZ6(deviceType)) {
            isNeedUpdate = updateNoxPro(vInfo, ignoredVerCode, context, device);
        } else if (deviceType == 12
                || deviceType == 23) {
            isNeedUpdate = updateNoxPro2(vInfo, ignoredVerCode, context, device);
        } else if (DeviceType.isBleDevice(deviceType)) {
            if (!BluetoothUtil.isBluetoothEnabled()){
                return false;
            }
            // Exact float comparison against the ignored code: with ignored 3.0 a new version 3.0
            // is skipped, but 4.0 proceeds to the dialog.
            if (!vInfo.hasNewVersion() || vInfo.newVerCode == ignoredVerCode) {
                isNeedUpdate = false;
            } else if (SceneUtils.hasNox()
                    && SceneUtils.getMonitorDeviceType(100) == deviceType){
                // No dialog for a BLE device that is the monitor device in scene 100 while a Nox
                // is in the scene.
                return false;
            } else {

                UpgradeDialog.OperationListener o = new UpgradeDialog.OperationListener() {
                    @Override
                    public void onUpgrade() {
                        Intent i0 = new Intent(context, UpgradeActivity.class);
                        i0.putExtra("device", device);
                        context.startActivityForResult(i0, 1015);
                    }

                    @Override
                    public void onIgnor() {
                        // Saves newVerCode as read from GlobalInfo at the moment of the tap, under
                        // the same key read above, so the next check compares against it.
                        context.mSp.edit().putFloat("" + GlobalInfo.user.getUserId() + deviceType,
                                GlobalInfo.getDeviceVersion(deviceType).newVerCode).commit();
                    }

                    @Override
                    public void onClose() {

                    }
                };
                UpgradeDialog dlg = new UpgradeDialog(context, deviceType);
                dlg.setOperationListener(o);
                dlg.show();
                // Once set, the gate near the top of this method blocks any further prompt for the
                // rest of the session.
                GlobalInfo.mClickedCloseUpdate = true;
                isNeedUpdate = true;
            }
        }
        return isNeedUpdate;
    }

    /**
     * Handles types 12 and 23: shows a dialog when a new, non-ignored version exists, unless the
     * device is in scene 100 and that scene's monitor device also has an upgrade pending.
     */
    public static boolean updateNoxPro2(VersionInfo vInfo, float ignoredVerCode, final BaseActivity context
    , final Device device) {
        boolean isNeedUpdate = false;

        if (!vInfo.hasNewVersion() || vInfo.newVerCode == ignoredVerCode) {
            isNeedUpdate = false;
        } else
        {
            // The cast requires DeviceManager.getManager to return a Nox2WManager for this device,
            // otherwise it throws ClassCastException; here the manager only feeds the log line.
            Nox2WManager manager = (Nox2WManager) DeviceManager.getManager(context, device);
            LogUtil.log(TAG + " checkUpdateNox nox isConnect:" + manager.isConnected());
            // In the scene case, a pending upgrade on the monitor device wins: if one is found,
            // this method returns false and no dialog appears for this device.
            if (SceneUtils.hasDevice(100, device.deviceType)) {
                Device monitorDevice = null;
                short devicetype = SceneUtils.getMonitorDeviceType(100);
                if (devicetype == 1 || devicetype == 9
                        || devicetype == 10 || devicetype == 16) {
                    VersionInfo bleVInfo = GlobalInfo.getDeviceVersion(devicetype);
                    // Types 1 and 9 count as blocking when they have a new version and scene
                    // status is off; types 10 and 16 count when they have a new version and are
                    // out of monitor range. Any other type never blocks.
                    if (devicetype == 1 || devicetype == 9) {
                        if (bleVInfo.hasNewVersion() && !GlobalInfo.getSceneStatus()) {
                            monitorDevice = GlobalInfo.user.getDevice(devicetype);
                        }
                    } else if (devicetype == 10 || devicetype == 16) {
                        if (bleVInfo.hasNewVersion() && !SceneUtils.isInMoniteRange(null)) {
                            monitorDevice = GlobalInfo.user.getDevice(devicetype);
                        }
                    }
                }
                if (monitorDevice != null ){
                    return false;
                }
                isNeedUpdate = true;
                UpgradeDialog.OperationListener o = new UpgradeDialog.OperationListener() {
                    @Override
                    public void onUpgrade() {
                        Intent intent = new Intent(context, Nox2WUpgradeActivity.class);
                        intent.putExtra("extra_device", device);
                        // Only the scene branch adds "extra_from"; the non-scene listener below
                        // starts the same activity without it.
                        intent.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
                        context.startActivityForResult(intent, 1015);
                    }

                    @Override
                    public void onIgnor() {
                        context.mSp.edit().putFloat("" + GlobalInfo.user.getUserId() + device.deviceType,
                                GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
                    }

                    @Override
                    public void onClose() {

                    }
                };

                UpgradeDialog dlg = new UpgradeDialog(context, device.deviceType);
                dlg.setOperationListener(o);
                dlg.show();
                GlobalInfo.mClickedCloseUpdate = true;
            }else {
                // noxpro2 未添加到情景模式。
                isNeedUpdate = true;
                UpgradeDialog.OperationListener o = new UpgradeDialog.OperationListener() {
                    @Override
                    public void onUpgrade() {
                        Intent intent = new Intent(context, Nox2WUpgradeActivity.class);
                        intent.putExtra("extra_device", device);
                        context.startActivityForResult(intent, 1015);
                    }

                    @Override
                    public void onIgnor() {
                        context.mSp.edit().putFloat("" + GlobalInfo.user.getUserId() + device.deviceType,
                                GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
                    }

                    @Override
                    public void onClose() {

                    }
                };

                UpgradeDialog dlg = new UpgradeDialog(context, device.deviceType);
                dlg.setOperationListener(o);
                dlg.show();
                GlobalInfo.mClickedCloseUpdate = true;
            }
        }

        return isNeedUpdate;
    }

    /**
     * Handles Nox, Z6 and mattress devices; each sub-branch needs the device connected and online
     * before showing a dialog, and Z6 and mattress also need no monitor device working.
     */
    public static boolean updateNoxPro(VersionInfo vInfo, float ignoredVerCode, final BaseActivity context
    , final Device device) {
        boolean isNeedUpdate = false;

        if (!vInfo.hasNewVersion() || vInfo.newVerCode == ignoredVerCode) {
            isNeedUpdate = false;
        } else {

            if (DeviceType.isNox(device.deviceType)) {
                // The cast to NoxManager, like the Z6 and mattress casts below, throws if
                // getManager returns another manager type.
                NoxManager manager = (NoxManager) DeviceManager.getManager(context, device);

                LogUtil.log(TAG + " checkUpdateNox nox isConnect:" + manager.isConnected()
                        + ",noxOnlie:" + manager.isNoxOnline() +",bleOnline:"+manager.isBleOnline());

                // Both the connection and the Nox online state must hold; being BLE-online alone
                // does not allow a prompt.
                if (!manager.isConnected() || !manager.isNoxOnline() ){
                    return false;
                }

                isNeedUpdate = true;
                // Unlike updateNoxPro2, a monitor device with a pending upgrade does not suppress
                // the dialog here; it is attached to the upgrade intent as "bleDevice" so both are
                // handled together.
                if (SceneUtils.hasDevice(100, device.deviceType)) {
                    Device monitorDevice = null;
                    short devicetype = SceneUtils.getMonitorDeviceType(100);
                    VersionInfo bleVInfo = GlobalInfo.getDeviceVersion(devicetype);
                    LogUtil.log(TAG + " updateNoxPro bleVer:" + bleVInfo+",inRange:"+SceneUtils.isInMoniteRange(null)+",bleOnline:"+manager.isBleOnline());

                    // Reston needs a new version, scene status off and the Nox's BLE link online;
                    // SleepDot needs a new version, no monitor range and BLE online. Other types
                    // leave monitorDevice null.
                    if (DeviceType.isReston(devicetype)) {
                        if (bleVInfo.hasNewVersion() && !GlobalInfo.getSceneStatus()) {
                            if (manager.isBleOnline()){
                                monitorDevice = GlobalInfo.user.getDevice(devicetype);
                            }
                        }
                    } else if (DeviceType.isSleepDot(devicetype)){// 这里需要判断，是否在监测蓝牙设备范围内
                        if (bleVInfo.hasNewVersion() && !SceneUtils.isInMoniteRange(null) ) {
                            if (manager.isBleOnline()) {
                                monitorDevice = GlobalInfo.user.getDevice(devicetype);
                            }
                        }
                    }

                    if (monitorDevice != null){
                        manager.isBleOnline();
                    }
                    // The anonymous listener can only capture effectively final locals, hence this
                    // final copy of monitorDevice.
                    final Device bleDeviceF = monitorDevice;
                    UpgradeDialog.OperationListener o = new UpgradeDialog.OperationListener() {
                        @Override
                        public void onUpgrade() {
                            Intent i0 = new Intent(context, NoxUpgradeActivity.class);
                            if (bleDeviceF != null) {
                                i0.putExtra("bleDevice", bleDeviceF);
                            }
                            i0.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
                            i0.putExtra("device", device);
                            context.startActivityForResult(i0, 1015);
                        }

                        @Override
                        public void onIgnor() {
                            context.mSp.edit().putFloat("" + GlobalInfo.user.getUserId() + device.deviceType,
                                    GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
                        }

                        @Override
                        public void onClose() {

                        }
                    };

                    UpgradeDialog dlg = new UpgradeDialog(context, device.deviceType);
                    dlg.setOperationListener(o);
                    dlg.show();
                    GlobalInfo.mClickedCloseUpdate = true;
                }else {
                    UpgradeDialog.OperationListener o = new UpgradeDialog.OperationListener() {
                        @Override
                        public void onUpgrade() {
                            Intent i0 = new Intent(context, NoxUpgradeActivity.class);
                            i0.putExtra("device", device);
                            context.startActivityForResult(i0, 1015);
                        }

                        @Override
                        public void onIgnor() {
                            context.mSp.edit().putFloat("" + GlobalInfo.user.getUserId() + device.deviceType,
                                    GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
                        }

                        @Override
                        public void onClose() {

                        }
                    };

                    UpgradeDialog dlg = new UpgradeDialog(context, device.deviceType);
                    dlg.setOperationListener(o);
                    dlg.show();
                    GlobalInfo.mClickedCloseUpdate = true;
                }
            } else if (DeviceType.isZ6(device.deviceType)){
                Z6Manager manager = (Z6Manager) DeviceManager.getManager(context, device);
                LogUtil.log(TAG + " checkUpdateZ6 isConnect:" + manager.isConnected()
                        + ",Onlie:" + manager.isOnLine()
                        +",working:"+GlobalInfo.isMonitorDeviceWorking+",dType:"+device.deviceType);
                // Z6 is not prompted while a monitor device is working, even when connected and
                // online.
                if (!manager.isConnected() || !manager.isOnLine() || GlobalInfo.isMonitorDeviceWorking){
                    return false;
                }
                isNeedUpdate = true;
                UpgradeDialog.OperationListener o = new UpgradeDialog.OperationListener() {
                    @Override
                    public void onUpgrade() {
                        Intent intent = new Intent(context, NoxUpgradeActivity.class);
                        intent.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
                        intent.putExtra("device", device);
                        context.startActivityForResult(intent, 1015);
                    }

                    @Override
                    public void onIgnor() {
                        context.mSp.edit().putFloat("" + GlobalInfo.user.getUserId() + device.deviceType,
                                GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
                    }

                    @Override
                    public void onClose() {

                    }
                };

                UpgradeDialog dlg = new UpgradeDialog(context, device.deviceType);
                dlg.setOperationListener(o);
                dlg.show();
                GlobalInfo.mClickedCloseUpdate = true;
            } else {
                WifiMattressManager manager = (WifiMattressManager) DeviceManager.getManager(context, device);
                LogUtil.log(TAG + " checkUpdateMattress isConnect:" + manager.isConnected()
                        + ",Onlie:" + manager.isOnLine()
                        + ",working:" + GlobalInfo.isMonitorDeviceWorking + ",dType:" + device.deviceType+",upgrading:"+GlobalInfo.DEVICE_UPGRADING);
                // Same connection, online and working gate for every mattress type before the type
                // 8 collect-status check.
                if (!manager.isConnected() || !manager.isOnLine() || GlobalInfo.isMonitorDeviceWorking) {
                    return false;
                }

                // Type 8 resets the shared status fields before each check, so a result from an
                // earlier call cannot be reused.
                if (device.deviceType == 8 ){
                    mattressCollStatus = -1;
                    mattressCollStatusGot = false;
                    // When an upgrade is already in progress, the activity is opened with
                    // upgrade=false and no dialog, and the method reports true.
                    if (GlobalInfo.DEVICE_UPGRADING){
                        Intent intent = new Intent(context, NoxUpgradeActivity.class);
                        intent.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
                        intent.putExtra("device", device);
                        intent.putExtra("upgrade",false);
                        context.startActivityForResult(intent, 1015);
                        return true;
                    } else {
                        // The loading indicator stays up until the status arrives and is hidden
                        // below; the query asks about side 1 - device.portLeftRight, so port 0
                        // queries 1 and port 1 queries 0.
                        context.showLoading();
                        // blocks until the collect-status callback arrives
                        manager.getCollectStatus((byte) (1 - device.portLeftRight), new BaseCallback() {
                            @Override
                            public void onDataCallback(CallbackData result) {
                                // Only callbacks of type 10002 release the waiter; other callback
                                // types are ignored and the thread keeps waiting.
                                if (result.getType() == 10002) {
                                    // On failure the status stays -1, but the flag is still set
                                    // below, so the wait ends and the dialog is shown.
                                    if (result.isSuccess()) {
                                        // The result must be a Byte; the cast and unboxing throw
                                        // otherwise.
                                        mattressCollStatus = (Byte) result.getResult();
                                    }
                                    // Setting the flag and notifying under the same lock as the
                                    // waiter means the waiter either sees the flag before waiting
                                    // or is woken by this notify.
                                    synchronized (TAG) {
                                        mattressCollStatusGot = true;
                                        TAG.notify();
                                    }
                                }
                            }

                            @Override
                            public void onStateChange(IDeviceManager manager, String sn, CONNECTION_STATE state) {

                            }
                        });
                        synchronized (TAG) {
                            try {
                                // Rechecking the flag in a loop covers spurious wakeups and the
                                // case where the callback already ran, in which it does not wait
                                // at all.
                                while (!mattressCollStatusGot) {
                                    TAG.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        LogUtil.log(TAG + " checkUpdateMattress collS:" + mattressCollStatus);
                        context.hideLoading();
                        // Only status 0x01 suppresses the prompt; -1 or any other value falls
                        // through to the dialog.
                        if (mattressCollStatus == 0x01) {
                            return false;
                        }
                    }
                } else if (GlobalInfo.isMonitorDeviceWorking){
                    return false;
                }

                isNeedUpdate = true;
                UpgradeDialog.OperationListener o = new UpgradeDialog.OperationListener() {
                    @Override
                    public void onUpgrade() {
                        Intent i0 = new Intent(context, NoxUpgradeActivity.class);
                        i0.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
                        i0.putExtra("device", device);
                        context.startActivityForResult(i0, 1015);
                    }

                    @Override
                    public void onIgnor() {
                        context.mSp.edit().putFloat("" + GlobalInfo.user.getUserId() + device.deviceType,
                                GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
                    }

                    @Override
                    public void onClose() {

                    }
                };

                UpgradeDialog dlg = new UpgradeDialog(context, device.deviceType);
                dlg.setOperationListener(o);
                dlg.show();
                GlobalInfo.mClickedCloseUpdate = true;
            }
        }
        return isNeedUpdate;
    }

    //some device dont need to update.
    public static boolean showUpdateTips(short deviceType) {
        // True when a new version exists, unless the device is scene 100's monitor device and the
        // sleep-help device is 2 or 12. Example: monitor equals deviceType and sleep-help is 12
        // gives false; sleep-help 5 gives true.
        VersionInfo vInfo = GlobalInfo.getDeviceVersion(deviceType);
        if (vInfo.hasNewVersion()) {
            return SceneUtils.getMonitorDeviceType(100) != deviceType
                    || (SceneUtils.getSleepHelpDeviceType(100) != 2 && SceneUtils.
                    getSleepHelpDeviceType(100) != 12);
        } else {
            return false;
        }
    }


    /**
     * Same rule as showUpdateTips, except the second condition tests the alarm device type against
     * 2 instead of the sleep-help device against 12.
     */
    public static boolean hasNewVersion(short deviceType) {
        VersionInfo vInfo = GlobalInfo.getDeviceVersion(deviceType);
        if (vInfo.hasNewVersion()) {
            return SceneUtils.getMonitorDeviceType(100) != deviceType
                    || (SceneUtils.getSleepHelpDeviceType(100) != 2 && SceneUtils.
                    getAlarmDeviceType(100) != 2);
        } else {
            return false;
        }
    }

    /**
     * Compares only when the device reports a positive version code: device 10 and server 12 give
     * true, device 12 and server 12 give false, and device 0 always gives false.
     */
    public static boolean hasNewSocketVersion(Device device, short deviceType) {
        VersionInfo newVersion = GlobalInfo.getDeviceVersion(deviceType);
        if (device.versionCode > 0){
            return newVersion.newVerCode > device.versionCode;
        }
        return false;
    }

    /**
     * Background request for the latest app version and device firmware versions; the result
     * reaches the SleepCallBack on completion or cancel.
     */
    private final static class CheckUpdateTask extends BaseTask<Void, Void, Boolean>//检测是否有app更新
    {
        private SleepCallBack cb;

        CheckUpdateTask(SleepCallBack cb, Context context) {
            super(context);
            this.cb = cb;
        }

        @Override
        protected void onPreExe() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean b = true;
            // Without network it returns false at once and no request is sent; onPostExecute then
            // reports 256.
            if (!NetUtils.isNetworkConnected(SleepaceApplication.getInstance())) {
                return false;
            }
            HashMap<String, Object> reqParams = new HashMap<String, Object>();
            // When no language has been assigned yet, restartAppWhenLanguageChange runs first,
            // before the language for the request is read.
            if (TextUtils.isEmpty(LanguageUtil.languageAssign)){
                LanguageUtil.restartAppWhenLanguageChange(SleepaceApplication.getInstance());
            }
            String tempLan = LanguageUtil.getLanguage(SleepaceApplication.getInstance());
            reqParams.put("lang", tempLan);
            reqParams.put("platform", "1");
            // curVerCode is truncated to an int, so 25.0 is sent as "25".
            reqParams.put("appVer", String.valueOf((int) GlobalInfo.appVerInfo.curVerCode));
            reqParams.put("status", String.valueOf(0x03));
            reqParams.put("channelId","10900");

            try {
                String res = NetUtils.post(WebUrlConfig.URL_CHECK_UPDATE, reqParams, false);
                LogUtil.e(TAG,"-------doInBackground--------res:  "+res);
                // A null response, a status other than 0, or any exception while parsing all give
                // false.
                if (res != null) {
                    JSONObject jsonObj = new JSONObject(res);
                    int resultCode = jsonObj.optInt("status");
                    if (resultCode == 0) {
                        // If "data" is missing, dataObj is null and the next line throws; the
                        // catch turns that into a false result.
                        JSONObject dataObj = jsonObj.optJSONObject("data");
                        JSONObject appJsonObject = dataObj.optJSONObject("newestApp");
                        // Without "newestApp", the earlier app version fields in
                        // GlobalInfo.appVerInfo are kept, but updateType below is still
                        // overwritten.
                        if (appJsonObject != null) {
                            GlobalInfo.appVerInfo.newVerCode = appJsonObject.optInt("appVerCode");
                            GlobalInfo.appVerInfo.newVerName = appJsonObject.optString("appVerName");
                            GlobalInfo.appVerInfo.updateInfo = appJsonObject.optString("descr");
                            GlobalInfo.appVerInfo.fileUrl = appJsonObject.optString("url");
                            GlobalInfo.appVerInfo.fileLen = appJsonObject.optInt("fileLen");
                        }
                        GlobalInfo.appVerInfo.updateType = dataObj.optInt("upgradeType");
                        JSONArray versionJsonArray = dataObj.optJSONArray("deviceVersions");
                        int verLen = versionJsonArray != null ? versionJsonArray.length() : 0;
                        // The array is passed on even when absent, in which case it is null.
                        JsonParser.parseVersionInfoArray(versionJsonArray);//储存设备版本信息
                    } else {
                        b = false;
                    }
                } else {
                    b = false;
                }
            } catch (Exception e) {
                b = false;
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (cb != null) {
                // Success is reported as 0 and failure as 256, always with an empty message.
                cb.sleepCallBack(result ? 0 : 256, "");
            }
        }

        @Override
        public void onCancel() {
            // Cancelling reports the same 256 code as failure, so callers cannot tell the two
            // apart.
            super.onCancel();
            if (cb != null) {
                cb.sleepCallBack(256, "");
            }
        }
    }
}
