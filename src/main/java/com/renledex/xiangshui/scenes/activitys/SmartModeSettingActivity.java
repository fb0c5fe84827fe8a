/*
 * Lets the user choose, for scene 100, one monitoring device and one sleep-aid device from those
 * the current user owns, and saves that choice to the sleep-aid device and the server. The choices
 * appear as two rows of icon radio buttons. initData loads the current devices and scene and
 * captures starting copies, which isModified compares against and recoverInit restores from. A
 * shared onCheckedChangeListener edits sceneBase and the two device fields as buttons change.
 * Leaving through the header or the back key goes through checkBeforeExit, which either finishes,
 * asks first, or calls saveConfig. saveConfig pushes a SleepSceneConfig either to a nox device
 * (connecting first if needed, with baseCallback resuming the flow) or to AppManager, and
 * ConfigTask then posts the scene to the server and, on success, cleans up and finishes.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * TAG, mContext, mHeaderView, showLoading and hideLoading are not declared here and come from
 * BaseActivity, whose init override serves as this screen's entry point.
 */
public class SmartModeSettingActivity extends BaseActivity {
    /**
     * Both rows get their buttons added in code by initMonitorDevice and initSleepHelperDevice,
     * and buttons are later found by id through getMonitorItemView and getSleepHelperItemView.
     */
    private RadioGroup rgMonitorDevice;
    private RadioGroup rgSleepHelperDevice;

    /**
     * Assigned only when saveConfig takes the nox path; baseCallback compares incoming managers
     * against it, and onDestroy unregisters the callback through it.
     */
    private INoxManager noxManager;
    /**
     * Current selections: the listener and recoverInit reassign them, and isModified, saveConfig
     * and ConfigTask read their deviceType.
     */
    private Device monitorDevice;
    private Device sleepHelperDevice;
    private SceneBase sceneBase;
    /**
     * Pixel sizes derived from the window width in initData, shared by the layout params of both
     * rows.
     */
    private int iconWidth;
    private int space;
    /**
     * Starting values captured in initData through BeanUtil.cloneTo before any edit; isModified
     * compares types against them and recoverInit assigns them back.
     */
    private Device initMonitorDevice;
    private Device initSleepHelperDevice;
    private SceneBase initSceneBase;
    /**
     * True while a save waits for the nox device to connect; onStateChange clears it and either
     * resumes saveConfig on CONNECTED or reports failure on DISCONNECT.
     */
    private boolean connectedConfigScene;
    private boolean connectedDeleteScene;
    /**
     * The order matters: data must load before the groups are found, and the groups must be found
     * before listeners attach. Because listeners are attached before initUI, the initial
     * setChecked calls made there also run onCheckedChangeListener.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_smartmodesetting);
        ButterKnife.inject(this);
        initData();
        findView();
        initListener();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // noxManager stays null unless saveConfig reached the nox path, so there is nothing to
        // unregister otherwise.
        if (noxManager != null) {
            noxManager.unRegistCallBack(baseCallback);
        }
    }

    private void initData() {
        // Both lookups use the device types SceneUtils reports for scene 100 and must return
        // non-null devices, because deviceType is read straight from both in the log below and in
        // initUI.
        monitorDevice = GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100));
        sleepHelperDevice = GlobalInfo.user.getDevice(SceneUtils.getSleepHelpDeviceType(100));
        initMonitorDevice = BeanUtil.cloneTo(monitorDevice);
        initSleepHelperDevice = BeanUtil.cloneTo(sleepHelperDevice);
        sceneBase = SceneUtils.getScene(100);
        initSceneBase = BeanUtil.cloneTo(sceneBase);
        LogUtil.log(TAG + " initData monitorDeviceType:" + monitorDevice.deviceType + ",sleepHelperDeviceType:" + sleepHelperDevice.deviceType + "SceneUtils.getMonitorDeviceType(SceneUtils.SLEEP_SCENE_ID):" + SceneUtils.getMonitorDeviceType(100));
        float density = SleepaceApplication.getScale();
        double width = SleepaceApplication.getWindowsWandH(this)[0];
        // Example: a 1080-pixel-wide window with density 3 gives iconWidth 216 and space
        // (int)(1080 * 0.056 / 3) = 20; only space is divided by density.
        iconWidth = (int) (width * 0.2);
        space = (int) (width * 0.056/density);
    }

    public void findView() {
        rgMonitorDevice = (RadioGroup) findViewById(R.id.rg_sleep_monitor_device);
        rgSleepHelperDevice = (RadioGroup) findViewById(R.id.rg_sleep_helper_device);
    }

    public void initListener() {
        rgMonitorDevice.setOnCheckedChangeListener(onCheckedChangeListener);
        rgSleepHelperDevice.setOnCheckedChangeListener(onCheckedChangeListener);
        mHeaderView.setRightListener(rightListener);
        mHeaderView.setLeftListener(leftListener);

    }

    public void initUI() {
        initMonitorDevice();
        initSleepHelperDevice();
    }

    private void initMonitorDevice() {
        int textColor = getResources().getColor(R.color.COLOR_3);
        int textSize = getResources().getDimensionPixelSize(R.dimen.Title_5);
        int margin = getResources().getDimensionPixelSize(R.dimen.dp8);

        // One LayoutParams object is reused for every button in this row, so all share iconWidth
        // and the left margin space.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width = iconWidth;
        layoutParams.leftMargin = space;
        // Types 1 and 9 share one button labelled with the name of type 9;
        // getDeviceTypeByCheckedId maps it back to 1 when the user has that type, otherwise to 9.
        if (GlobalInfo.user.hasDevice((short) 1) || GlobalInfo.user.hasDevice((short) 9)) {
            Drawable restonDrawable = getResources().getDrawable(R.drawable.rb_monitordevice_reston);
            RadioButton restonRb = createRadioButton(R.id.rb_monitor_reston, restonDrawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(9));
            rgMonitorDevice.addView(restonRb, layoutParams);
        }
        if (GlobalInfo.user.hasDevice((short) 3)) {
            Drawable pillowDrawable = getResources().getDrawable(R.drawable.rb_monitordevice_pillow);
            RadioButton pillowRb = createRadioButton(R.id.rb_monitor_pillow, pillowDrawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(3));
            rgMonitorDevice.addView(pillowRb, layoutParams);
        }
        if (GlobalInfo.user.hasDevice((short) 22)) {
            Drawable z400rawable = getResources().getDrawable(R.drawable.rb_monitordevice_z400);
            RadioButton pillowRb = createRadioButton(R.id.rb_monitor_z400, z400rawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(22));
            rgMonitorDevice.addView(pillowRb, layoutParams);
        }
        // The label uses type 26 when the user has it and 27 otherwise, the same preference
        // getDeviceTypeByCheckedId applies to this button.
        if (GlobalInfo.user.hasDevice((short) 26) || GlobalInfo.user.hasDevice((short) 27)) {
            int type = GlobalInfo.user.hasDevice((short) 26) ? 26 : 27;
            Drawable pillowDrawable = getResources().getDrawable(R.drawable.rb_monitordevice_z500);
            RadioButton sleepDotrb = createRadioButton(R.id.rb_monitor_z500_600, pillowDrawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(type));
            rgMonitorDevice.addView(sleepDotrb, layoutParams);
        }
        // Types 6 and 8 share a button whose label is always the name of type 6, while the mapped
        // type prefers 6 and falls back to 8.
        if (GlobalInfo.user.hasDevice((short) 6) || GlobalInfo.user.hasDevice((short) 8)) {
            Drawable pillowDrawable = getResources().getDrawable(R.drawable.rb_monitordevice_m500);
            RadioButton rb = createRadioButton(R.id.rb_monitor_m500_600, pillowDrawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(6));
            rgMonitorDevice.addView(rb, layoutParams);
        }
        // The label is always the name of type 17, but the mapped type prefers 16 when the user
        // owns it.
        if (GlobalInfo.user.hasDevice((short) 16) || GlobalInfo.user.hasDevice((short) 17)) {
            Drawable sleepDot2Drawable = getResources().getDrawable(R.drawable.rb_monitordevice_sleepdot2);
            RadioButton sleepDotrb2 = createRadioButton(R.id.rb_monitor_sleepdot2, sleepDot2Drawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(17));
            rgMonitorDevice.addView(sleepDotrb2, layoutParams);
        }
        if (GlobalInfo.user.hasDevice((short) 10)) {
            Drawable sleepDotDrawable = getResources().getDrawable(R.drawable.rb_monitordevice_sleepdot);
            RadioButton sleepDotrb = createRadioButton(R.id.rb_monitor_sleepdot, sleepDotDrawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(10));
            rgMonitorDevice.addView(sleepDotrb, layoutParams);
        }

        // The phone button is added unconditionally, so the row always holds at least one real
        // choice; its id maps to type -1.
        Drawable phoneDrawable = getResources().getDrawable(R.drawable.rb_monitordevice_phone);
        RadioButton meet = createRadioButton(R.id.rb_monitor_phone, phoneDrawable, margin, textColor, textSize, getString(R.string.phone_name));
        rgMonitorDevice.addView(meet, layoutParams);

        // Pads the row to four children with invisible id-0 buttons, which still take up space, so
        // a short row keeps the same slot widths. A row already at four or more gets none.
        // Example: reston plus phone makes two children, so two fillers are added.
        for (int i = rgMonitorDevice.getChildCount();i < 4; i++) {
            RadioButton rb = createRadioButton(0, getResources().getDrawable(R.drawable.rb_monitordevice_phone), margin, textColor, textSize, "");
            rb.setVisibility(View.INVISIBLE);
            rgMonitorDevice.addView(rb, layoutParams);
        }
        // Checks the button whose mapped type equals the current monitor type; if no button maps
        // to it, none is checked.
        updateMonitorButtonStatus(monitorDevice.deviceType);
    }

    private void initSleepHelperDevice() {
        // The +1 counts the phone button that is always added below. With fewer than four buttons,
        // the icon-to-text padding is fragment_margin instead of dp8; width and left margin are
        // the same in both branches.
        int sleepHelperDeviceCount = SceneUtils.getAllSleepHelperDevices().size() + 1;
        int textColor = getResources().getColor(R.color.COLOR_3);
        int textSize = getResources().getDimensionPixelSize(R.dimen.Title_5);
        int margin = getResources().getDimensionPixelSize(R.dimen.dp8);
        LogUtil.d("sleepHelperDeviceCount======="+sleepHelperDeviceCount);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        if (sleepHelperDeviceCount < 4) {
            layoutParams.width = iconWidth;
            layoutParams.leftMargin = space;
            margin = getResources().getDimensionPixelSize(R.dimen.fragment_margin);
        }else{
            layoutParams.width = iconWidth;
            layoutParams.leftMargin = space;
            margin = getResources().getDimensionPixelSize(R.dimen.dp8);
        }
        // Unlike the monitor row, each sleep-aid type gets its own button, gated by the matching
        // has check on the user.
        if (GlobalInfo.user.hasNox2W()) {
            Drawable drawable = getResources().getDrawable(R.drawable.rb_sleephelperdevice_nox2w);
            RadioButton rb = createRadioButton(R.id.rb_sleephelper_nox2w, drawable, margin, textColor, textSize, getString(R.string.nox2w_pname));
            rgSleepHelperDevice.addView(rb, layoutParams);
        }
        LogUtil.log(TAG + " initSleepHelperDevice hasNox1:" + GlobalInfo.user.hasNox1());
        if (GlobalInfo.user.hasNox1()) {
            Drawable noxDrawable = getResources().getDrawable(R.drawable.rb_sleephelperdevice_nox1);
            RadioButton noxRadioButton = createRadioButton(R.id.rb_sleephelper_nox1, noxDrawable, margin, textColor, textSize, getString(R.string.nox));
            rgSleepHelperDevice.addView(noxRadioButton, layoutParams);
        }
        if (GlobalInfo.user.hasNox2()) {
            Drawable nox2Drawable = getResources().getDrawable(R.drawable.rb_sleephelperdevice_nox2);
            RadioButton nox2RadioButton = createRadioButton(R.id.rb_sleephelper_nox2, nox2Drawable, margin, textColor, textSize, getString(R.string.nox2));
            rgSleepHelperDevice.addView(nox2RadioButton, layoutParams);
        }
        if (GlobalInfo.user.hasNOXSAW()) {
            Drawable noxsawDrawable = getResources().getDrawable(R.drawable.rb_sleephelperdevice_noxsaw);
            RadioButton noxRadioButton = createRadioButton(R.id.rb_sleephelper_nox_saw, noxsawDrawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(23));
            rgSleepHelperDevice.addView(noxRadioButton, layoutParams);
        }
        if (GlobalInfo.user.hasNOXSAB()) {
            Drawable noxsabDrawable = getResources().getDrawable(R.drawable.rb_sleephelperdevice_noxsab);
            RadioButton noxRadioButton = createRadioButton(R.id.rb_sleephelper_nox_sab, noxsabDrawable, margin, textColor, textSize, SleepUtil.getDeviceTypeName(24));
            rgSleepHelperDevice.addView(noxRadioButton, layoutParams);
        }
        Drawable phoneDrawable = getResources().getDrawable(R.drawable.rb_monitordevice_phone);
        RadioButton phoneRadioButton = createRadioButton(R.id.rb_sleephelper_phone, phoneDrawable, margin, textColor, textSize, getString(R.string.phone_name));
        rgSleepHelperDevice.addView(phoneRadioButton, layoutParams);
        // Same four-slot padding with invisible id-0 buttons as the monitor row.
        for (int i = rgSleepHelperDevice.getChildCount(); i < 4; i++) {
            RadioButton rb = createRadioButton(0, getResources().getDrawable(R.drawable.rb_monitordevice_phone), margin, textColor, textSize, "");
            rb.setVisibility(View.INVISIBLE);
            rgSleepHelperDevice.addView(rb, layoutParams);
        }
        // Passes the monitor type so that sleep-aid buttons the pairing check rejects start out
        // disabled.
        updateSleepHelpButtonStatus(monitorDevice.deviceType, sleepHelperDevice.deviceType);
    }

    /**
     * Builds one icon-over-text choice. The empty bitmap drawable replaces the standard radio
     * indicator, the given drawable sits on top with margin as padding to the text, and textSize
     * is applied as raw pixels because callers pass getDimensionPixelSize values.
     */
    private RadioButton createRadioButton(int id, Drawable drawable, int margin, int textColor, int textSize,String text) {
        Drawable buttonDrawable = new BitmapDrawable((Bitmap) null);
        RadioButton radioButton = new RadioButton(this);
        radioButton.setButtonDrawable(buttonDrawable);
        radioButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        radioButton.setCompoundDrawablePadding(margin);
        radioButton.setId(id);
        radioButton.setText(text);
        radioButton.setTextColor(textColor);
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        radioButton.setGravity(Gravity.CENTER_HORIZONTAL);
        return radioButton;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Maps a button id back to a device type. Both phone ids and any id without a case, such as
     * the id-0 fillers, give -1, and rb_monitor_none gives 20000, which the listener treats as
     * removing the monitor. For paired buttons the result depends on which of the two types the
     * user owns.
     */
    private short getDeviceTypeByCheckedId(int checkedId) {
        short deviceType = (short) -1;
        switch (checkedId) {
            case R.id.rb_monitor_none:
                deviceType = 20000;
                break;
            case R.id.rb_monitor_reston:
                deviceType = (short) (GlobalInfo.user.hasDevice((short) 1) ? 1 : 9);
                break;
            case R.id.rb_monitor_pillow:
                deviceType = 3;
                break;
            case R.id.rb_monitor_sleepdot:
                deviceType = 10;
                break;
            case R.id.rb_monitor_sleepdot2:
                deviceType = (short) (GlobalInfo.user.hasDevice((short) 16) ? 16 : 17);
                break;
            case R.id.rb_sleephelper_nox1:
                deviceType = 2;
                break;

            case R.id.rb_sleephelper_nox2:
                deviceType = 11;
                break;

            case R.id.rb_sleephelper_nox2w:
                deviceType = 12;
                break;
            case R.id.rb_sleephelper_nox_saw:
                deviceType = 23;
                break;
            case R.id.rb_sleephelper_nox_sab:
                deviceType = 24;
                break;
            case R.id.rb_monitor_phone:
                break;
            case R.id.rb_monitor_m500_600:
                deviceType = (short) (GlobalInfo.user.hasDevice((short) 6) ? 6 : 8);
                break;
            case R.id.rb_monitor_z400:
                deviceType = 22;
                break;
            case R.id.rb_monitor_z500_600:
                deviceType = (short) (GlobalInfo.user.hasDevice((short) 26) ? 26 : 27);
                break;
        }
        return deviceType;
    }


    /**
     * Walks every known monitor id, skipping ids missing from the row. It checks the button whose
     * mapped type equals monitorDeviceType and colours it COLOR_2, and colours the rest COLOR_3;
     * unchecking the others is left to the RadioGroup's single-selection behaviour.
     */
    private void updateMonitorButtonStatus(short monitorDeviceType) {
        int[] ids = {R.id.rb_monitor_none, R.id.rb_monitor_reston, R.id.rb_monitor_pillow,
                        R.id.rb_monitor_sleepdot,R.id.rb_monitor_sleepdot2, R.id.rb_monitor_phone, R.id.rb_monitor_z400, R.id.rb_monitor_m500_600, R.id.rb_monitor_z500_600};
        for (int i = 0; i < ids.length; i++) {
            RadioButton rb_monitorView = getMonitorItemView(ids[i]);
            if (rb_monitorView != null) {
                if (getDeviceTypeByCheckedId(ids[i]) == monitorDeviceType) {
                    rb_monitorView.setChecked(true);
                    rb_monitorView.setTextColor(getResources().getColor(R.color.COLOR_2));
                }else{
                    rb_monitorView.setTextColor(getResources().getColor(R.color.COLOR_3));
                }
            }
        }
    }

    /**
     * deviceTypes runs parallel to ids, giving each sleep-aid button's type, with -1 for phone.
     * That array feeds the pairing check, while the checked state still uses
     * getDeviceTypeByCheckedId.
     */
    private void updateSleepHelpButtonStatus(short monitorDeviceType, short sleepHelpDeviceType) {
        int[] ids = {R.id.rb_sleephelper_nox1, R.id.rb_sleephelper_nox2, R.id.rb_sleephelper_nox2w, R.id.rb_sleephelper_nox_saw, R.id.rb_sleephelper_nox_sab, R.id.rb_sleephelper_phone};
        short[] deviceTypes = {2, 11, 12, 23, 24, -1};
        for (int i = 0; i < ids.length; i++) {
            RadioButton rb_sleephelperView = getSleepHelperItemView(ids[i]);
            short type = deviceTypes[i];
            if (rb_sleephelperView != null) {
                // A true result for this monitor/sleep-aid pair disables the button. The text
                // colour is then decided only by whether the button is the current selection,
                // COLOR_2 if so and COLOR_3 if not.
                if (SelectDeviceTool.judeMotionAndSleepHelperConfig(monitorDeviceType, type)) {
                    rb_sleephelperView.setEnabled(false);
                } else {
                    rb_sleephelperView.setEnabled(true);
                    rb_sleephelperView.setTextColor(getResources().getColor(R.color.COLOR_2));
                }
                if (getDeviceTypeByCheckedId(ids[i]) == sleepHelpDeviceType) {
                    rb_sleephelperView.setChecked(true);
                    rb_sleephelperView.setTextColor(getResources().getColor(R.color.COLOR_2));
                }else{
                    rb_sleephelperView.setTextColor(getResources().getColor(R.color.COLOR_3));
                }
            }
        }
    }

    /**
     * Shared by both rows, which it tells apart by comparing group; it acts only when the reported
     * button exists in that row and is checked.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            LogUtil.e(TAG,"====monitorRadioButton onCheckedChangeListener==");
            if (group == rgMonitorDevice) { //监护设备
                RadioButton rb = getMonitorItemView(checkedId);
                if (rb != null && rb.isChecked()) {
                    // Looked up before anything changes so the dialog's accept path can apply it
                    // later; that path skips the change when the lookup is null.
                    final Device tempMonitorDevice= GlobalInfo.user.getDevice(getDeviceTypeByCheckedId(checkedId));
                    // Tests the newly picked monitor type against the current sleep-aid type. On a
                    // true result nothing is applied until the user answers the dialog.
                    if (SelectDeviceTool.judeMotionAndSleepHelperConfig(getDeviceTypeByCheckedId(checkedId), sleepHelperDevice.deviceType)) {
                        DialogBean dialogBean = new DialogBean();
                        dialogBean.setTitle(getString(R.string.choose_sure));
                        dialogBean.setContent(getString(R.string.monitor_confilic_with_sleep_help_tips_content));
                        dialogBean.setBtnLeftName(getString(R.string.yes));
                        dialogBean.setBtnRightName(getString(R.string.no));
                        DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {
                            @Override
                            public void leftButton(CommonDialog dialog) {
                                // Accepting applies the new monitor and replaces the sleep-aid
                                // device with the user's phone device, so the rejected pairing is
                                // not kept. Type 20000 removes the monitor from the scene instead
                                // of setting one.
                                if (sceneBase != null && tempMonitorDevice != null) {
                                    monitorDevice = tempMonitorDevice;
                                    sleepHelperDevice = GlobalInfo.user.phoneDevice;
                                    if(monitorDevice.deviceType!=20000) {
                                        sceneBase.changeMonitorDevice(monitorDevice.deviceId, monitorDevice.deviceType);
                                    }else{
                                        sceneBase.removeMonitorDevice();
                                    }
                                    sceneBase.changeSleepAidDevice(sleepHelperDevice.deviceId, sleepHelperDevice.deviceType);
                                    updateMonitorButtonStatus(monitorDevice.deviceType);
                                    updateSleepHelpButtonStatus(monitorDevice.deviceType, sleepHelperDevice.deviceType);
                                }
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                // Declining leaves the fields as they were and re-checks the
                                // buttons for the current devices, undoing the tap on screen.
                                updateMonitorButtonStatus(monitorDevice.deviceType);
                                updateSleepHelpButtonStatus(monitorDevice.deviceType, sleepHelperDevice.deviceType);
                            }
                        });
                    } else {
                        // With no flagged pairing the change applies at once, under the same 20000
                        // rule. Refreshing the sleep-aid row re-evaluates which helpers the new
                        // monitor disables.
                        monitorDevice = tempMonitorDevice;
                        if(monitorDevice.deviceType!=20000) {
                            sceneBase.changeMonitorDevice(monitorDevice.deviceId, monitorDevice.deviceType);
                        }else{
                            sceneBase.removeMonitorDevice();
                        }
                        updateMonitorButtonStatus(monitorDevice.deviceType);
                        updateSleepHelpButtonStatus(monitorDevice.deviceType, sleepHelperDevice.deviceType);
                    }
                }
            } else if (group == rgSleepHelperDevice) { // 助眠设备
                RadioButton rb = getSleepHelperItemView(checkedId);
                if (rb != null && rb.isChecked()) {
                    // The chosen device becomes both the sleep-aid device and the alarm device of
                    // the scene.
                    sleepHelperDevice = GlobalInfo.user.getDevice(getDeviceTypeByCheckedId(checkedId));
                    sceneBase.changeSleepAidDevice(sleepHelperDevice.deviceId, sleepHelperDevice.deviceType);
                    sceneBase.changeAlarmDevice(sleepHelperDevice.deviceId, sleepHelperDevice.deviceType);
                    updateSleepHelpButtonStatus(monitorDevice.deviceType, sleepHelperDevice.deviceType);
                    // Set after updateSleepHelpButtonStatus, which would otherwise leave COLOR_2
                    // on it, so the tapped button ends in COLOR_6.
                    rb.setTextColor(getResources().getColor(R.color.COLOR_6));
                }
            }
        }
    };


    /**
     * The left header button and the back key ask before saving, while the right header button
     * calls checkBeforeExit(false) and saves without asking.
     */
    private HeaderView.onClickLeftListener leftListener = new HeaderView.onClickLeftListener() {
        @Override
        public void onLeftClick(View view) {
            checkBeforeExit(true);
        }
    };

    private HeaderView.onClickRightListener rightListener = new HeaderView.onClickRightListener() {
        @Override
        public void onRightClick(View v) {
            checkBeforeExit(false);
        }
    };

    /**
     * Only device types are compared, so picking another device and then switching back counts as
     * unchanged. Example: starting monitor 3, pick 10, then 3 again gives false, and leaving just
     * closes the screen.
     */
    private boolean isModified() {
        boolean flag = monitorDevice.deviceType != initMonitorDevice.deviceType;
        flag = flag || sleepHelperDevice.deviceType != initSleepHelperDevice.deviceType;
        return flag;
    }

    /**
     * Unchanged settings finish with nothing saved. With isSave true, a dialog offers discarding
     * (restore the starting scene devices, then finish) or saving; with isSave false, saveConfig
     * runs at once.
     */
    private void checkBeforeExit(boolean isSave) {
        if (!isModified()) {
            finish();
        } else if (isSave) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    dialog.dismiss();
                    recoverInit();
                    finish();
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    dialog.dismiss();
                    saveConfig();
                }

                @Override
                public void onConfirm() {
                }
            });
        } else {
            saveConfig();
        }
    }

    /**
     * Used when there is no network and after a failed ConfigTask: the left choice restores the
     * starting values and closes, and the right one reruns saveConfig from its first check.
     */
    private void saveFailBecauseNetwork() {
        DialogUtil.showSaveAndNetDialog(mContext,
                getString(R.string.net_failed_try_layter),
                getString(R.string.try_next_time),
                getString(R.string.retry), new DialogUtil.AlertDialogListener() {
            @Override
            public void leftButton(CommonDialog dialog) {
                super.leftButton(dialog);
                dialog.dismiss();
                recoverInit();
                finish();
            }

            @Override
            public void rightButton(CommonDialog dialog) {
                super.rightButton(dialog);
                dialog.dismiss();
                // 重新发送更新配置
                saveConfig();
            }

            @Override
            public void onConfirm() {
            }
        });
    }

    /**
     * 保存到设备
     */
    private void saveConfig() {
        // While GlobalInfo.getSceneStatus() is true, the save is refused with an alert and nothing
        // is sent.
        if (GlobalInfo.getSceneStatus()) {
            DialogBean dialogBean = new DialogBean();
            dialogBean.setContent(getString(R.string.device_change_remind2));
            dialogBean.setTitle(getString(R.string.save_data_fail));
            DialogUtil.showAlertDialog(SmartModeSettingActivity.this, dialogBean, null);
            return;
        }
        // Without a network, the failure dialog appears and a failure statistic is logged before
        // any device is contacted.
        if (!NetUtils.isNetworkConnected(mContext)) {
            saveFailBecauseNetwork();
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 6, StatisticsLog.getSleepHelpDeviceType(),getString(R.string.smart_mode_build_fail2));
            return;
        }
        // Types 11 and 24 need Bluetooth. If it is off, the system enable prompt starts with
        // request code 2457 and this save attempt stops there.
        if (sleepHelperDevice.deviceType == 11 || sleepHelperDevice.deviceType == 24) {
            if (!BluetoothUtil.isBluetoothEnabled()) { //蓝牙未开启，提示开启
                Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(mIntent, 2457);
                return;
            }
        }
        // For types 12 and 23, a true result from Nox2WManager.checkNoxWSsid stops the save here.
        if (sleepHelperDevice.deviceType == 12 || sleepHelperDevice.deviceType == 23) {
            if (Nox2WManager.checkNoxWSsid(mContext, sleepHelperDevice.deviceType)) {
                return;
            }
        }
        // Loading stays up until ConfigTask finishes, a connect or scene-config failure is
        // reported, or configFail runs.
        showLoading(R.string.waiting);
        // On the nox path, the manager for the sleep-aid device is fetched and baseCallback
        // registered, so results arrive through onStateChange and onDataCallback.
        if (DeviceType.isNox(sleepHelperDevice.deviceType)) {
            noxManager = (INoxManager) DeviceManager.getManager(mContext, sleepHelperDevice);
            noxManager.registCallBack(baseCallback, TAG);
            LogUtil.log(TAG + " saveConfig connS:" + noxManager.getConnectionState());
            // When connected, type 12 syncs the device in Nox2WConfigTask before the server save.
            // Other nox types send the SleepSceneConfig and wait for onDataCallback's result
            // before ConfigTask runs.
            if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) { //设备已连接，直接设置
                if (sleepHelperDevice.deviceType == 12) { //nox2w，先同步配置设备再保存场景
                    new Nox2WConfigTask().execute();
                } else {
                    SleepSceneConfig config = SceneUtils.getSleepSceneConfig(sleepHelperDevice.deviceType, monitorDevice.deviceType);
                    noxManager.sceneConfigSet(config);
                }
            } else {
                // When not connected, the flag makes onStateChange call saveConfig again on
                // CONNECTED; that second call repeats every check above and then takes the
                // connected branch.
                noxManager.connectDevice(); //设备未连接，先连接
                connectedConfigScene = true;
            }
        } else {
            //非nox设备
            SleepSceneConfig config = SceneUtils.getSleepSceneConfig(sleepHelperDevice.deviceType, monitorDevice.deviceType);
            // Without a nox device, the config is applied through AppManager and the server update
            // starts right away.
            AppManager.getInstance(mContext).resetSleepAidConfig(config, true);
            new ConfigTask().execute();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handled like the left header button, so pressing it goes through
        // the unsaved-changes check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Points the device fields back at the captured starting devices and sets the scene's monitor
     * and sleep-aid entries from initSceneBase; the discard paths call it just before finish().
     */
    private void recoverInit() {
        monitorDevice = initMonitorDevice;
        sleepHelperDevice = initSleepHelperDevice;
        sceneBase.changeMonitorDevice(initSceneBase.getMonitorDeviceId(), initSceneBase.getMonitorDeviceType());
        sceneBase.changeSleepAidDevice(initSceneBase.getSleepAidDeviceId(), initSceneBase.getSleepAidDeviceType());
    }

    /**
     * Runs the blocking configDeviceAfterBindSync off the UI thread. Since doInBackground always
     * returns true, ConfigTask then always starts.
     */
    private class Nox2WConfigTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            noxManager.configDeviceAfterBindSync();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            new ConfigTask().execute();
        }
    }

    /**
     * Sends sceneBase as JSON to the scene-update URL, then fetches scene info. It returns true
     * only when the update response is non-empty and its status is 0, after reloading local scenes
     * from the fetched info. An empty response, any other status, or any exception, including JSON
     * parsing, gives false.
     */
    private class ConfigTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("scene", SceneUtils.toJson(sceneBase));
                String result = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, map);
                // Requested before the update result is checked, so it is fetched whatever the
                // outcome, but it is parsed only on success.
                String sceneInfo = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
                LogUtil.log(TAG + " after save sceneInfo:" + sceneInfo);
                if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optInt("status") == 0) { //服务器保存成功，解析场景信息并初始化本地场景
                            SceneUtils.parseSceneInfos(sceneInfo);
                            SceneUtils.sceneInitLocal(User.scenes);
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 6, StatisticsLog.getSleepHelpDeviceType(),getString(R.string.smart_mode_build_success));
                            return true;
                        } else {
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 6, StatisticsLog.getSleepHelpDeviceType(),getString(R.string.smart_mode_build_fail3));
                        }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            LogUtil.log(TAG + " onPostExecute res:" + aBoolean);
            // On success the caller gets RESULT_OK before any cleanup, and the screen finishes
            // after cleanup.
            if (aBoolean) {
                setResult(RESULT_OK);
                if (monitorDevice != null && monitorDevice instanceof BleDevice) {
                    if (sleepHelperDevice.deviceType == 2) {  // 监测设备为蓝牙设备且助眠设备是nox1时断开
                        IDeviceManager iDeviceManager = DeviceManager.getManager(mContext, monitorDevice);
                        iDeviceManager.disconnect();
                    }
                }
                // Runs only when the sleep-aid type changed. The old nox device gets
                // sceneDelete(100) if it is still connected and is left alone otherwise, the home
                // screen is told by broadcast, and if the old type was -1 any music AppManager is
                // playing is stopped.
                if(initSleepHelperDevice.deviceType != sleepHelperDevice.deviceType) { //单独下发删除场景指令
                    if (DeviceType.isNox(initSleepHelperDevice.deviceType)) {
                        INoxManager manager = (INoxManager) DeviceManager.getManager(mContext, initSleepHelperDevice);
                        LogUtil.log(TAG + " delete scene connS:" + manager.getConnectionState());
                        if(manager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                            manager.sceneDelete(100);
                        }
                    }
                    Intent homeFragmentChangedIntent = new Intent("action_home_fragment_album_list_changed");
                    sendBroadcast(homeFragmentChangedIntent);
                    if(initSleepHelperDevice.deviceType == -1) {
                        AppManager appManager = AppManager.getInstance(mContext);
                        if (appManager.musicIsPlaying(null)) {
                            appManager.musicStop(null, false);
                        }
                    }
                }
                // Cleared on every successful save, just before loading is hidden and the screen
                // closes.
                SleepMusic.downedIdList.clear();
                hideLoading();
                finish();
            } else {
                // Any false result, whatever its cause, hides loading and offers a retry through
                // saveFailBecauseNetwork.
                configFail();
            }
        }
    }

    private void configFail() {
        hideLoading();
        saveFailBecauseNetwork();
    }

    /**
     * Linear search over the row's children by id. It returns null for ids never added, which is
     * how the update methods skip buttons for devices the user lacks.
     */
    private RadioButton getMonitorItemView(int id) {
        int count = rgMonitorDevice.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton rb = (RadioButton) rgMonitorDevice.getChildAt(i);
            if (rb.getId() == id) {
                return rb;
            }
        }
        return null;
    }

    /**
     * Same lookup as getMonitorItemView, over the sleep-aid row.
     */
    private RadioButton getSleepHelperItemView(int id) {
        int count = rgSleepHelperDevice.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton rb = (RadioButton) rgSleepHelperDevice.getChildAt(i);
            if (rb.getId() == id) {
                return rb;
            }
        }
        return null;
    }

    private BaseCallback baseCallback = new BaseCallback() {
        @Override
        public void onStateChange(final IDeviceManager manager, String tag, final CONNECTION_STATE state) {
            // Each callback returns early once the activity is no longer alive and posts its work
            // to the UI thread, where dialogs and AsyncTask.execute belong.
            if (!ActivityUtil.isActivityAlive(mContext)) {
                return;
            }
            LogUtil.log(TAG + " onStateChange===============" + " manager:" + manager + "state:" + state + "sender:" + tag);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTION_STATE.CONNECTED) { //连接成功
                        // Only the manager this screen saves through, and only while a
                        // connect-then-save is pending, triggers saveConfig again. The flag is
                        // cleared first so a repeated CONNECTED does not save twice.
                        if(manager == noxManager && connectedConfigScene) { //保存场景配置
                            connectedConfigScene = false;
                            saveConfig();
                        }
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        // Logged on every DISCONNECT, even when no save is pending.
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 6, StatisticsLog.getSleepHelpDeviceType(),getString(R.string.smart_mode_build_fail4));

                        if (connectedConfigScene && manager == noxManager) { //保存配置，场景配置失败
                            connectedConfigScene = false;
                            hideLoading();
                            DialogUtil.showConnectFailDialg(sleepHelperDevice.deviceType, mContext);
                        }
                    }
                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            if (!ActivityUtil.isActivityAlive(mContext)) {
                return;
            }
            LogUtil.log(TAG + " cd:" + callbackData);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Acts on callback type 6012 only for sleep-aid types other than 12, since
                    // type 12 reaches ConfigTask through Nox2WConfigTask instead. Success
                    // continues to the server save; failure ends loading and shows the
                    // connect-failure dialog.
                    if (callbackData.getType() == 6012 && sleepHelperDevice.deviceType != 12) { //场景配置结果
                        if (callbackData.isSuccess()) {
                            new ConfigTask().execute();
                        } else {
                            hideLoading();
                            DialogUtil.showConnectFailDialg(sleepHelperDevice.deviceType, mContext);
                        }
                    }
                }
            });
        }
    };
}
