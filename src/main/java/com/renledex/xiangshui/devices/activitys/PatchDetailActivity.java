/*
 * Shows details for a bound patch device passed in as a serialized Device extra, opens its use
 * guide, and unbinds it after the user confirms in a dialog at the bottom of the screen. init
 * wires listeners before initData reads the device; this works because the listeners read device
 * only when tapped. UnBindTask posts the unbind request, reloads the device list, caches it for
 * the user and deletes the local monitor settings for that device type. On success it removes the
 * device from GlobalInfo.user and finishes; on failure it shows a tip.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 贴片详情界面
 *
 */
public class PatchDetailActivity extends BaseActivity {
    private HeaderView mHeadView;
    private SettingItem mDeviceName;
    private SettingItem mDeviceModel;
    private TextView mTvDelete;
    private SettingItem mDeviceUseGuide;
    private Device device;
    private JSONObject jsonDevices;
    /**
     * Server message shown on failure; empty or null means the generic unbind-failure text is
     * used.
     */
    private String errMsg;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_patch_detail);
        findView();
        initUi();
        initEvent();
        initData();
    }

    private void findView() {
        mHeadView = (HeaderView) findViewById(R.id.header);
        mTvDelete = (TextView) findViewById(R.id.patch_tv_delete);
        mDeviceName = (SettingItem) findViewById(R.id.device_name);
        mDeviceModel = (SettingItem) findViewById(R.id.device_model);
        mDeviceUseGuide = (SettingItem) findViewById(R.id.device_use_guide);
    }

    private void initUi() {
        mHeadView.setTitle(getString(R.string.headphone_name));
        mDeviceName.setSubTitle(getString(R.string.headphone_name));
        mDeviceModel.setSubTitle("SH401");
    }

    private void initData() {
        // Expects the intent to carry extras with a Device under "extra_device".
        device = (Device) getIntent().getExtras().getSerializable("extra_device");
        LogUtil.e(TAG, "=========device=======:" + device);
    }

    private void initEvent() {
        mHeadView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        mTvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDevice();
            }
        });
        mDeviceUseGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PatchDetailActivity.this,Nox2IntroduceActivity.class);
                // Passes "from" as 1 together with the device type to the introduction screen.
                intent.putExtra("from",1);
                intent.putExtra("deviceType",device.deviceType);
                startActivity(intent);
            }
        });
    }

    //删除设备
    private void deleteDevice() {
        final CommonDialog dialog = new CommonDialog(this, R.style.DateDialog,
                R.layout.dialog_view_account_exit, 1f);
        Window window = dialog.getWindow();
        // Anchors the confirmation dialog at the bottom of the window.
        window.setGravity(Gravity.BOTTOM);
        // 设置弹出窗口的动画
        window.setWindowAnimations(R.style.common_dialog_style);
        dialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View view) {
                view.findViewById(R.id.dialog_exit_confirm).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes the dialog before starting the task, so the loading
                                // indicator is not shown under it.
                                dialog.dismiss();
                                new UnBindTask().execute();
                            }
                        });

                view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                // Relabels the same confirm view that the unbind listener above is attached to.
                TextView confirmText = (TextView) view.findViewById(R.id.dialog_exit_confirm);
                confirmText.setText(getString(R.string.delete_device));

            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {

    }

    class UnBindTask extends AsyncTask<Void,Void,Boolean>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try{
                HashMap<String, Object> map = new HashMap<>();
                // The type goes out as a decimal string, e.g. a short 5 becomes "5".
                map.put("deviceType", (int) device.deviceType + "");
                map.put("deviceId", device.deviceId);


                String unBindRes = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, map);
                LogUtil.e(TAG, "=====unBindRes====" + unBindRes);
                if (unBindRes != null) {
                    JSONObject jsonBind = new JSONObject(unBindRes);
                    // Success needs three things: unbind status 0, list status 0 and a "data"
                    // array present; any other outcome returns false.
                    if (jsonBind.optInt("status") == 0) {

                        // Sends the unbind parameters along with the device-list request.
                        String deviceRes = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, map);
                        LogUtil.e(TAG,"=======deviceRes=======:"+deviceRes);
                        if (deviceRes != null) {
                            jsonDevices = new JSONObject(deviceRes);
                            if (jsonDevices.optInt("status") == 0) {
                                JSONArray deviceListArr = jsonDevices.optJSONArray("data");
                                if (deviceListArr != null) {
                                    String deviceInfo = deviceListArr.toString();
                                    // Replaces this user's cached device list, then reparses it so
                                    // in-memory device data matches the server.
                                    SPUtils.saveWithUserId("deviceInfo",
                                            deviceInfo);

                                    JsonParser.parseDeviceInfo(deviceInfo,false);
                                    //删除本地保存的配置信息
                                    AutoStartHelper.deleteMonitorConfigLocal(device.deviceType);
                                    return true;
                                }
                            }
                        }
                    }
                }else if (jsonDevices != null) {
                    errMsg = jsonDevices.optString("msg");
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Hides the loading indicator on both the success and the failure path.
            hideLoading();
            if (result) {
                //更新用户信息
                GlobalInfo.user.deleteDevice(device);
                finish();
            }else {
                if(TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }
}
