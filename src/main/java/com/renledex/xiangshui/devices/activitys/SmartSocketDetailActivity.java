/*
 * Settings screen for one smart socket, taken from the "extra_device" intent extra. onResume
 * rebuilds the rows from GlobalInfo and from per-user, per-device SharedPreferences entries,
 * including a nickname shown with a "(tap_edit)" suffix until it has been edited. Back and the
 * header's left button both go through saveDeviceName, which either finishes at once or uploads
 * the new nickname in a background task that finishes afterwards. Delete asks for confirmation and
 * then unbinds the device on the server; on success it clears the local records and returns to
 * MainActivity. The other rows open the FAQ page, the Wi-Fi change flow and the firmware update
 * screen.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.NoEmojiEditText;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.control.fragment.ControlFragment;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.scenes.view.MyScrollView;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartSocketDetailActivity extends BaseActivity {

    @InjectView(R.id.socket_setting_si_fireware_ver)
    SettingItem mSiFirewareVer;

    @InjectView(R.id.socket_setting_si_mac_address)
    SettingItem socket_setting_si_mac_address;

    @InjectView(R.id.socket_setting_si_device_id)
    SettingItem mSiDeviceId;

    @InjectView(R.id.socket_setting_tv_delete)
    TextView mTvDelete;

    @InjectView(R.id.socket_setting_si_questions)
    SettingItem mSiQuestions;

    @InjectView(R.id.et_scene_name)
    NoEmojiEditText mEtSocketName;

    @InjectView(R.id.socket_setting_switch_wifi)
    SettingItem mSiSwitchWifi;

    @InjectView(R.id.header)
    HeaderView mHeadView;

    /**
     * Version info for this device type. initUi refreshes it before initFireWareVersion reads it,
     * so it is only valid after the first onResume.
     */
    private VersionInfo ver;

    /**
     * 这个页面的设备
     */
    private Device device;

    /**
     * wifi 名称
     */
    private String wifiname;

    /**
     * device 类型
     */
    private short deviceType;

    /**
     * 服务器返回的错误消息
     */
    private String errMsg;

    @InjectView(R.id.scrollView_socket_detail)
    MyScrollView mScrollView;
    @InjectView(R.id.tv_head_title)
    TextView mTvHeadTitle;
    @InjectView(R.id.view_title_divider)
    View mViewDivider;
    /**
     * Saved nickname read from preferences in initUi; empty when none has been stored.
     */
    private String deviceName;
    /**
     * Preference flag that is true once a nickname has been saved (or the device unbound). It
     * decides whether the field shows the bare name or the name plus the edit suffix.
     */
    private boolean isEditName;
    /**
     * Snapshot of the field text taken in saveDeviceName; the rename task reads it on its
     * background thread.
     */
    private String editText;
    /**
     * Set to true on the first touch of the name field. Without a touch, saveDeviceName never
     * uploads.
     */
    private boolean isEditSocketName;


    /**
     * initIntent must run before anything that reads device. initUi is left to onResume, so the
     * rows refresh each time this screen returns from the update or Wi-Fi screens.
     */
    @Override
    public void init(Bundle bundle) {
        setContentView(R.layout.activity_device_socket_setting);
        ButterKnife.inject(this);
        initIntent();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initUi();
    }

    private void initEvent() {
        mTvDelete.setOnClickListener(this);
        mSiFirewareVer.setOnClickListener(this);
        mSiQuestions.setOnClickListener(this);
        mSiSwitchWifi.setOnClickListener(this);
        // On ACTION_DOWN, if the name has never been saved and the field still shows the suffix,
        // the suffix is dropped so the user edits the bare name. With an empty stored name the
        // text is left as it is. Returning false lets the EditText still handle the touch for
        // focus and cursor.
        mEtSocketName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtil.e(TAG,"===");
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    if(!isEditName &&  mEtSocketName.getText().toString().contains("(" + getString(R.string.tap_edit) + ")")
                            && !TextUtils.isEmpty(deviceName) ){
                        mEtSocketName.setText(deviceName);
                    }
                    isEditSocketName = true;
                }
                return false;
            }
        });
        // The header's left button saves the name the same way as the Back key.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                saveDeviceName();
            }
        });
        // The title appears once the content has scrolled by at least the title's own height. For
        // example, with a 48 px title, scrollY 50 shows it and scrollY 30 hides it along with the
        // divider.
        mScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                if(scrollY >= mTvHeadTitle.getHeight()){
                    mTvHeadTitle.setVisibility(View.VISIBLE);
                    mTvHeadTitle.setText(getString(R.string.more));
                    mViewDivider.setVisibility(View.VISIBLE);
                }else{
                    mTvHeadTitle.setVisibility(View.GONE);
                    mViewDivider.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Uploads only when the user touched the field and its text differs from the untouched
     * "name(suffix)" form; otherwise the screen just finishes. For example, if the stored name is
     * "Plug" and the field was never touched, no request is made. If it was touched and now reads
     * "Plug", the name is uploaded. If mEtSocketName is null, nothing happens and the screen stays
     * open.
     */
    private void saveDeviceName(){
        if(mEtSocketName!=null){
            editText = mEtSocketName.getText().toString();
            // device.deviceName is read here, so device must be set (see initIntent).
            LogUtil.e(TAG, "==editText==:" + editText + "===deviceName==:" + deviceName
                    + "===device.deviceName==:" + device.deviceName);
            if(!editText.equals(deviceName + "(" + getString(R.string.tap_edit) + ")")&&
                    isEditSocketName){
                new upDateDeviceName().execute();
            }else {
                finish();
            }
        }
    }

    /**
     * Fills every row from current state. The Wi-Fi name and version info are keyed by deviceType,
     * and the nickname and flag keys combine the user id with the device id.
     */
    private void initUi() {
        ver = GlobalInfo.getDeviceVersion(deviceType);
        wifiname = SPUtils.getWithUserId("wifi_name" + deviceType, "");
        // 初始化基本信息Ui
        mSiDeviceId.setSubTitle(device.deviceName);
        mSiDeviceId.setAccessory(0);// 设备名称 设置 右侧无标志

        socket_setting_si_mac_address.setSubTitle(device.address);
        socket_setting_si_mac_address.setAccessory(0);// 地址  设置 右侧无标志

        // Must follow the ver assignment above, because initFireWareVersion reads ver.
        initFireWareVersion();
        mSiSwitchWifi.setSubTitle(wifiname);
        deviceName = mSp.getString("key_socket_device_name_" + GlobalInfo.user.getUserId() + "_" + device.deviceId, "");
        isEditName = mSp.getBoolean("key_socket_edit_name_" + GlobalInfo.user.getUserId() + "_" + device.deviceId, false);
        String editSuffix = "(" + getString(R.string.tap_edit) + ")";
        // An edited name gets a 16-character limit. An unedited one gets 16 plus the suffix
        // length, so that the placeholder text fits; for example, a 6-character suffix gives a
        // limit of 22.
        if (isEditName) {
            mEtSocketName.setTextLimit(16);
        } else {
            mEtSocketName.setTextLimit(editSuffix.length() + 16);
        }
        // The bare name is shown only when a non-empty name is stored and the edited flag is set.
        // Otherwise the name plus the suffix is shown, which is just the suffix when no name is
        // stored.
        if (!TextUtils.isEmpty(deviceName) && isEditName) {
            mEtSocketName.setText(deviceName);
        } else {
            mEtSocketName.setText(deviceName + "(" + getString(R.string.tap_edit) + ")");
        }
    }

    /**
     * 初始化固件版本,是否是最新的
     */
    private void initFireWareVersion() {
        // The loop variable shadows the field. A matching entry from the user's device list
        // replaces the intent copy so that versionCode is current; if none matches, the intent
        // copy stays.
        for (Device device : GlobalInfo.user.getDevices()) {
            if (this.device.deviceId.equals(device.deviceId)) {
                this.device = device;
                break;
            }
        }
        LogUtil.e(TAG, "===最高版本信息==：" + ver.newVerCode + "==当前设备版本信息==：" + device.versionCode);
        // A versionCode of 0 or below is treated as not connected. For example, a device at 3 with
        // newVerCode 5 shows the update notice in COLOR_1, while a device at 5 shows "V" plus
        // ver.curVerName in COLOR_4.
        if (device.versionCode > 0 && ver.newVerCode > device.versionCode) {
            mSiFirewareVer.setSubTitle(getString(R.string.have_new_update));
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_1));
        } else {
            if (device.versionCode > 0) {
                mSiFirewareVer.setSubTitle("V" + ver.curVerName);
            } else {
                mSiFirewareVer.setSubTitle(String.format(getString(R.string.not_connect), getString(R.string.socket_name)));
            }
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_4));
        }
    }

    private void initIntent() {
        // device is read from the intent extra and assumed to be non-null; deviceType is cached
        // from it for the version and Wi-Fi lookups.
        device = (Device) getIntent().getSerializableExtra("extra_device");
        deviceType = device.deviceType;
    }


    @Override
    public void onClick(View v) {
        // Clicks on any other id are ignored.
        switch (v.getId()) {
            case R.id.socket_setting_tv_delete:
                deleteDevice();
                break;
            case R.id.socket_setting_si_questions:
                toQuestions();
                break;
            case R.id.socket_setting_switch_wifi:
                toChangeWifi();
                break;
            case R.id.socket_setting_si_fireware_ver:
                toUpdate();
                break;
        }
    }

    /**
     * 删除device
     */
    private void deleteDevice() {
        // Bottom-anchored confirmation dialog. Confirm dismisses it first and then either shows a
        // no-network toast or starts the unbind task.
        CommonDialog commonDialog = new CommonDialog(this,
                R.style.DateDialog, R.layout.dialog_view_account_exit, 1f);

        Window window = commonDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);

        commonDialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View v) {
                v.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (NetUtils.getNetworkType(mContext) == NetUtils.NetworkType.NETTYPE_NONET) {
                            Toast.makeText(mContext, mContext.getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                        } else {
                            new UnBindTask().execute();
                        }
                    }
                });
                v.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The tips string's app-name placeholder is filled by SleepUtil before it is shown
                // as the title, and the confirm button is relabelled as delete.
                String tips = getString(R.string.unbind_device_tips);
                String content = SleepUtil.appNamePlaceHolder(SmartSocketDetailActivity.this, tips);
                TextView tv = (TextView) v.findViewById(R.id.dialog_exit_title);
                tv.setText(content);
                TextView tvConfirm = (TextView) v.findViewById(R.id.dialog_exit_confirm);
                tvConfirm.setText(getString(R.string.delete_device));
            }
        });
        commonDialog.show();
    }

    private void toChangeWifi() {
        // Reopens the device-adding flow at step 2 in Wi-Fi-change mode, passing this device and
        // marking the request as coming from the socket detail screen.
        Intent intent = new Intent(mContext, AddBleDeviceActivity.class);
        intent.putExtra("device_type", deviceType);
        intent.putExtra("extra_device", device);
        intent.putExtra("extra_is_from_socket_detail", true);
        Bundle bundle = new Bundle();
        bundle.putInt("step", 2);
        bundle.putBoolean("extra_is_change_wifi", true);
        intent.putExtras(bundle);
        startActivity4I(intent);
    }

    private void toQuestions() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("extra_title", getString(R.string.common_problem));
        intent.putExtra("extra_url", SleepUtil.getDescUrl("pro_faqs"));
        intent.putExtra("extra_category", "socket");
        intent.putExtra("tab", "problem");
        intent.putExtra("extra_show", false);
        intent.putExtra("extra_need_host", false);
        startActivity4I(intent);
    }

    private void toUpdate() {
        // Version info is read fresh here rather than from ver. have_new_version and need_to_hide
        // both carry hasNewVersion().
        VersionInfo info = GlobalInfo.getDeviceVersion(deviceType);
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        intent.putExtra("from", "deviceDetail");
        intent.putExtra("device", device);
        intent.putExtra("current_version", device.versionCode);
        intent.putExtra("new_version", info.newVerCode);
        intent.putExtra("have_new_version", info.hasNewVersion());
        intent.putExtra("new_version_tips", info.updateInfo);
        intent.putExtra("need_to_hide", info.hasNewVersion());
        startActivity4I(intent);
    }

    /**
     * Unbinds the device on the server while a loading indicator is shown, then either cleans up
     * locally or shows an error.
     */
    private class UnBindTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Status 0 means success and zeroes the cached curVerCode for this device type. Any
            // other status stores the server's msg. A null response or a JSON error returns false
            // and leaves errMsg unchanged.
            try {
                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("deviceType", String.valueOf(device.deviceType));
                p.put("deviceId", device.deviceId);
                String res = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, p);
                LogUtil.e(TAG, " unbind res:" + res);
                if (res != null) {
                    JSONObject jo = new JSONObject(res);
                    if (jo.optInt("status") == 0) {
                        GlobalInfo.getDeviceVersion(device.deviceType).curVerCode = 0;
                        return true;
                    }
                    errMsg = jo.optString("msg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideLoading();
            // On success the stored nickname is cleared and the edited flag is set. The device and
            // its alarms are removed, the control device type is reset to -1, and MainActivity is
            // brought to the front on tab 3 with the activities above it cleared.
            if (result) {
                mSp.edit().putString("key_socket_device_name_" + GlobalInfo.user.getUserId()
                        + "_"+ device.deviceId, "").commit();
                mSp.edit().putBoolean("key_socket_edit_name_" + GlobalInfo.user.getUserId()
                        + "_" + device.deviceId, true).commit();
                GlobalInfo.user.deleteDevice(device);
                GlobalInfo.user.deleteAlarm(deviceType);
                SleepUtil.deletDeviceFromLocal(device);
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("tab", 3);
                intent.putExtra("extra_from", SmartSocketDetailActivity.class.getSimpleName());
                ControlFragment.setCurrentControlDeviceType((short)-1);
                startActivity(intent);
            } else {
                // If no server message is available, a generic unbind failure text is used.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(mContext,errMsg);
            }
        }
    }

    /**
     * Uploads the nickname, then closes the screen whether or not the upload succeeded.
     */
    private class upDateDeviceName extends AsyncTask<Void,Void,Boolean>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String,Object> p = new HashMap<String,Object>();
                p.put("deviceType", String.valueOf(device.deviceType));
                p.put("deviceId", device.deviceId);
                // An empty field falls back to the stored nickname. For example, if the user
                // clears the text, the old name "Plug" is sent again.
                if(!TextUtils.isEmpty(editText)){
                    p.put("nickName", editText);
                }else {
                    p.put("nickName", deviceName);
                }
                String res = NetUtils.post(WebUrlConfig.URL_UPDATE_DEVICE_INFO, p);
                LogUtil.e(TAG, "==上传设备名称返回状态==:" + res);
                if(res != null){
                    JSONObject jo = new JSONObject(res);
                    if(jo.optInt("status") == 0){
                        GlobalInfo.getDeviceVersion(device.deviceType).curVerCode = 0;
                        return true;
                    }
                    errMsg = jo.optString("msg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // If the activity is gone by the time the request returns, nothing is saved and finish
            // is skipped.
            if (!ActivityUtil.isActivityAlive(SmartSocketDetailActivity.this)) {
                return;
            }
            // On success the same name that was sent is stored and the edited flag is set, so the
            // next initUi shows the bare name.
            if (result) {
                if(!TextUtils.isEmpty(editText)){
                    mSp.edit().putString("key_socket_device_name_" + GlobalInfo.user.getUserId()
                            + "_" + device.deviceId, editText).commit();
                }else {
                    mSp.edit().putString("key_socket_device_name_" + GlobalInfo.user.getUserId()
                            + "_" + device.deviceId, deviceName).commit();
                }
                mSp.edit().putBoolean("key_socket_edit_name_" + GlobalInfo.user.getUserId()
                        + "_" + device.deviceId, true).commit();
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulls the bound views through the injector's reset.
        ButterKnife.reset(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, and saveDeviceName decides whether to finish now or after the upload.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveDeviceName();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
