/*
 * Lets the user edit one socket scene, chosen by the int passed under EXTRA_TYPE (104 or 105). The
 * user picks a monitor device from a radio group and, for every socket device, whether the scene
 * opens it, closes it or waits on it. Each of those choices is a check box in one of three
 * wrapping columns. init works in a fixed order (views, intent, data snapshots, check boxes, then
 * listeners), so building the boxes fires no change callbacks. Every check-box change rewrites
 * this scene's entries in the shared User.sceneConfigSocketList, and leaving compares that list
 * and the monitor device with copies taken in initData. Saving runs a chain of AsyncTasks (scene
 * upload, socket selection upload, then optionally the name), while discarding restores the copies
 * into the shared User state.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.NoEmojiEditText;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigSocket;
import com.renledex.xiangshui.scenes.bean.SceneDevice;
import com.renledex.xiangshui.scenes.bean.SceneSocketSelect;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.AutoLineLayout;
import com.renledex.xiangshui.scenes.view.MyScrollView;
import com.renledex.xiangshui.scenes.view.RadioGroupEx;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className: SelectSceneActivity
 * @description: 选择场景页面
 */

public class SelectSceneActivity extends BaseActivity  {

        /**
         * Intent extra key for the scene type; initUi builds the columns only for the values 104
         * and 105.
         */
        public static String EXTRA_TYPE = "extra_type";

        /**
         * Base ids for the three columns of generated check boxes: a column's none box gets the
         * base itself, and the socket at 1-based position i in smartSockets gets base + i. With
         * three sockets the open column uses 1001 to 1004, the close column 2001 to 2004 and the
         * wait column 3001 to 3004. The ranges stay apart while fewer than 1000 sockets are
         * listed.
         */
        public static final int SOCKET_OPEN_ID = 1001;  //打开插座的id
        public static final int SOCKET_CLOSE_ID = 2001;  //关闭插座id
        public static final int SOCKET_WAITE_ID = 3001;  //等待插座id
        /**
         * Colours and sizes read once in findView: textColor for normal labels, checkColor for
         * checked ones, and unClickColor for boxes disabled because their socket is already taken
         * in another column.
         */
        private int textColor;
        private int checkColor;
        private int unClickColor;
        private int textSize;
        private int drawablePadding;

        /**
         * Wrapping containers for the open, close and wait columns, each holding its none box
         * first and then one box per socket.
         */
        private AutoLineLayout autoLineLayoutOpen;
        private AutoLineLayout autoLineLayoutClose;
        private AutoLineLayout autoLineLayoutWait;

        private TextView mTvSceneExplain;
        private TextView mTvTitle;
        private TextView mTvHeadTitle;
        private HeaderView mHeaderView;
        private NoEmojiEditText mEtSceneName;
        private MyScrollView mScrollView;
        private RadioGroupEx rgMonitorDevice;

        /**
         * Layout measures derived from the screen size in findView and reused for every generated
         * button.
         */
        private int iconWidth;
        private int space;
        private int viewWidth;
        /**
         * Devices of type 28, sorted by creation date. The list position fixes each socket's
         * check-box ids and its device role, so the order must stay the same while the screen is
         * open.
         */
        private List<Device> smartSockets = new ArrayList<>();

        /**
         * sceneDeviceList is rebuilt by setConfigInfo for the scene upload; sceneSocketSelectList
         * is rebuilt by setSocketSelectConfig for the selection upload.
         */
        private List<SceneDevice> sceneDeviceList = new ArrayList<>();
        private List<SceneSocketSelect> sceneSocketSelectList = new ArrayList<>();
        /**
         * Copy of the shared socket configuration taken on entry; recoverInit restores it and
         * isModifyConfig compares against it.
         */
        private List<SceneConfigSocket> cloneSceneConfigSocketList;
        /**
         * Scene objects loaded for 104 and 105, with copies taken on entry; only the pair matching
         * sceneType is edited, uploaded and restored.
         */
        private SceneBase socketSceneBaseSleep;
        private SceneBase cloneSocketSceneBaseSleep;
        private SceneBase socketSceneBaseGetUp;
        private SceneBase cloneSocketSceneBaseGet;
        /**
         * monitorDevice follows the radio group selection; initMonitorDevice is its entry-time
         * copy, compared by device type in isModifyConfig.
         */
        private Device monitorDevice;
        private Device initMonitorDevice;
        /**
         * Scene 100; the radio group listener changes or removes its monitor device in place.
         */
        private SceneBase sceneBase;

        private int sceneType;
        /**
         * Set on any press of the name field, whether or not the text then changes, and makes
         * checkBeforeExit upload the name.
         */
        private boolean isEditScenName;

        /**
         * Operation codes stored in SceneConfigSocket and SceneSocketSelect entries;
         * initNoDeviceUI compares against the same values written as the literals 1, 0 and 2.
         */
        public static final int OPERATION_OPEN = 1;   //操作打开
        public static final int OPERATION_CLOSE = 0;  //操作关闭
        public static final int OPERATION_WAITE = 2;  //操作等待

        /**
         * Radio button ids walked by updateMonitorButtonStatus and setConfigInfo;
         * getMonitorItemView returns null for any id not present in the group, so only buttons
         * actually added are touched.
         */
        private int[] radioButtonIds = {
                R.id.rb_monitor_none,
                R.id.rb_monitor_reston,
                R.id.rb_monitor_pillow,
                R.id.rb_monitor_sleepdot,
                R.id.rb_monitor_sleepdot2,
                R.id.rb_monitor_phone,
                R.id.rb_monitor_z400,
                R.id.rb_monitor_m500_600,
                R.id.rb_monitor_z500_600
        };

        /**
         * initData must fill smartSockets before initUi builds one box per socket. All three
         * columns must exist before initUnClickSocketView and initEvent look boxes up by id across
         * columns. Listeners come last so the setChecked calls made while building do not reach
         * the handler that rewrites the shared configuration.
         */
        @Override
        public void init(Bundle savedInstanceState) {
            setContentView(R.layout.activity_sleep_scene);
            findView();
            initIntent();
            initData();
            initUi();
            initEvent();
        }

        private void findView() {
            mTvSceneExplain = (TextView) findViewById(R.id.tv_scene_title);
            mScrollView = (MyScrollView) findViewById(R.id.scene_scrollView);
            mTvHeadTitle = (TextView) findViewById(R.id.tv_head_title);
            mTvTitle = (TextView) findViewById(R.id.tv_title);
            rgMonitorDevice = (RadioGroupEx) findViewById(R.id.rg_sleep_scene_device);
            autoLineLayoutOpen = (AutoLineLayout) findViewById(R.id.auto_line_layout_open_power);
            autoLineLayoutClose = (AutoLineLayout) findViewById(R.id.auto_line_layout_close_power);
            autoLineLayoutWait = (AutoLineLayout) findViewById(R.id.auto_line_layout_wait);
            mEtSceneName = (NoEmojiEditText) findViewById(R.id.et_scene_name);
            mHeaderView = (HeaderView) findViewById(R.id.head);

            // Sizes come from the first value of the window size array. iconWidth is 20% of it,
            // space is 5.6% of it divided by the scale, and viewWidth splits it, less 15 dp, into
            // four columns. For 1080 with scale 3 and dp2px(15) giving 45: iconWidth 216, space 20
            // (20.16 truncated), viewWidth 258 (1035 / 4).
            float scaleDensity = SleepaceApplication.getScale();
            int[] wandh = SleepaceApplication.getWindowsWandH(this);
            iconWidth = (int)(wandh[0]*0.2);
            space = (int) (wandh[0]*0.056/scaleDensity);
            viewWidth = (wandh[0]-DensityUtil.dp2px(15))/4;
            textColor = getResources().getColor(R.color.COLOR_3);
            checkColor = getResources().getColor(R.color.COLOR_2);
            unClickColor = getResources().getColor(R.color.COLOR_4);
            textSize = getResources().getDimensionPixelSize(R.dimen.Title_5);
            drawablePadding = getResources().getDimensionPixelSize(R.dimen.dp8);
        }

        private void initIntent() {
            // Falls back to 0 when the extra is missing, in which case initUi builds no column.
            sceneType = getIntent().getIntExtra(EXTRA_TYPE,0);
        }

        private void initData() {
            // Current monitor device, looked up by the monitor type recorded for scene 100.
            monitorDevice = GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100));
            //初始化监测设备类型
            initMonitorDevice = BeanUtil.cloneTo(monitorDevice);
            //初始化场景配置
            sceneBase = SceneUtils.getScene(100);
            // Copies of both socket scenes and of the shared socket list are taken before any
            // editing. Later handlers edit the shared objects in place, and recoverInit needs
            // these copies to put back the entry state.
            socketSceneBaseSleep = SceneUtils.getScene(104);
            cloneSocketSceneBaseSleep = BeanUtil.cloneTo(socketSceneBaseSleep);
            socketSceneBaseGetUp = SceneUtils.getScene(105);
            cloneSocketSceneBaseGet = BeanUtil.cloneTo(socketSceneBaseGetUp);
            //服务器返回当前场景配置,进行克隆本地配置
            cloneSceneConfigSocketList = BeanUtil.cloneTo(User.sceneConfigSocketList);
            LogUtil.e(TAG,"===socketSceneBase睡觉场景==:"+socketSceneBaseSleep+"==起夜场景socketSceneBaseGetUp==："+socketSceneBaseGetUp+"===睡眠场景==:"+sceneBase);
            // Cleared first so the list holds only the current type 28 devices.
            smartSockets.clear();
            List<Device> socketList = GlobalInfo.user.getDevices((short) 28);
            // Ascending creation date gives a stable order: for example, the third oldest socket
            // always gets ids 1004, 2004 and 3004 and the role socket_03 in setConfigInfo.
            Collections.sort(socketList, new Comparator<Device>() {
                @Override
                public int compare(Device o1, Device o2) {
                    return o1.createDate.compareTo(o2.createDate);
                }
            });
            smartSockets.addAll(socketList);
            LogUtil.e(TAG,"==绑定插座个数=="+"："+smartSockets.size());

        }

        private void initUi() {
            // Both scene types build the same screen; sceneType only changes the texts and which
            // stored entries pre-check the boxes. The three columns are built before
            // initUnClickSocketView because it reads boxes from all of them.
            switch(sceneType){
                case 104:
                    initSleepSceneName(sceneType);
                    initMonitorDevice(sceneType);
                    initOpenSocket(sceneType);
                    initCloseSocket(sceneType);
                    initWaitSocket(sceneType);
                    initUnClickSocketView();
                    break;
                case 105:
                    initSleepSceneName(sceneType);
                    initMonitorDevice(sceneType);
                    initOpenSocket(sceneType);
                    initCloseSocket(sceneType);
                    initWaitSocket(sceneType);
                    initUnClickSocketView();
                    break;
            }
        }

    /**
     * 初始化不可点击插座
     */
    private void initUnClickSocketView() {
            // An unchecked socket box is disabled and greyed when its socket is already checked in
            // one of the other two columns, so each socket starts selected in at most one column.
            // For example, socket 2 pre-checked under close leaves boxes 1003 and 3003 disabled.
            // The loops start at 1, so none boxes are never disabled here.
            for(int i=1; i<=smartSockets.size(); i++){
                if(!((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).isChecked() && !isNoOneCheckOpenSocket(i)){
                    ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setEnabled(false);
                    ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setTextColor(unClickColor);
                }
            }
            for(int j=1; j<=smartSockets.size(); j++){
                if(!((CheckBox)findViewById(j+ SOCKET_CLOSE_ID)).isChecked() && !isNoOneCheckCloseSocket(j)){
                    ((CheckBox)findViewById(j+ SOCKET_CLOSE_ID)).setEnabled(false);
                    ((CheckBox)findViewById(j+ SOCKET_CLOSE_ID)).setTextColor(unClickColor);
                }
            }
            for(int k=1; k<=smartSockets.size(); k++){
                if(!((CheckBox)findViewById(k+ SOCKET_WAITE_ID)).isChecked() && !isNoOneCheckWaitSocket(k)){
                    ((CheckBox)findViewById(k+ SOCKET_WAITE_ID)).setEnabled(false);
                    ((CheckBox)findViewById(k+ SOCKET_WAITE_ID)).setTextColor(unClickColor);
                }
            }
        }

    /**
     * Picks the trigger text by scene type and fills the name field from the per-user name stored
     * by EditSceneNameTask. A stored name gets a length limit of 16. Without one, the default name
     * gets the tap-to-edit suffix and the limit grows by the suffix length, so 18 characters of
     * name still fit: a 6-character suffix gives a limit of 24.
     */
    private void initSleepSceneName(int sceneType) {
            if(sceneType==104){
                mTvSceneExplain.setText(getString(R.string.scene_fall_asleep_trigger));
                String name = SPUtils.getWithUserId("key_socket_scene_name_"+sceneType,"");
                LogUtil.e(TAG,"===获取场景名称=="+"："+name);
                if(!TextUtils.isEmpty(name)){
                    mTvTitle.setText(getString(R.string.scene_set));
                    mEtSceneName.setText(name);
                    mEtSceneName.setTextLimit(16);
                }else{
                    String edit = "("+getString(R.string.tap_edit)+")";
                    mEtSceneName.setTextLimit(18+edit.length());
                    mTvTitle.setText(getString(R.string.scene_set));
                    mEtSceneName.setText(getString(R.string.scene_fall_asleep)+"("+getString(R.string.tap_edit)+")");
                }
            }else if(sceneType==105){
                mTvSceneExplain.setText(getString(R.string.scene_left_bed_trigger));
                String name = SPUtils.getWithUserId("key_socket_scene_name_"+sceneType,"");
                LogUtil.e(TAG,"===获取场景名称=="+"："+name);
                if(!TextUtils.isEmpty(name)){
                    mTvTitle.setText(getString(R.string.scene_set));
                    mEtSceneName.setText(name);
                    mEtSceneName.setTextLimit(16);
                }else{
                    String edit = "("+getString(R.string.tap_edit)+")";
                    mEtSceneName.setTextLimit(18+edit.length());
                    mTvTitle.setText(getString(R.string.scene_set));
                    mEtSceneName.setText(getString(R.string.scene_left_bed)+"("+getString(R.string.tap_edit)+")");
                }

            }
        }

        /**
         * Builds the wait column: the none box first (id 3001), then one box per socket. A socket
         * box starts checked when the shared list holds an entry with the same device id, the wait
         * operation and this scene. Labels come from the per-user stored socket names, with an
         * empty string when none is stored.
         */
        private void initWaitSocket(int sceneType) {
            initNoDeviceUI(SOCKET_WAITE_ID, sceneType);
            for (int i = 1; i <= smartSockets.size(); i++) {
                // An empty bitmap drawable replaces the standard check mark, leaving the top
                // drawable as the box's only icon.
                Drawable nothing = new BitmapDrawable((Bitmap)null);
                CheckBox checkBox = new CheckBox(this);
                checkBox.setLines(2);
                checkBox.setEllipsize(TextUtils.TruncateAt.END);
                checkBox.setPadding(space, 0, 0, 0);
                checkBox.setButtonDrawable(nothing);
                checkBox.setCompoundDrawablePadding(drawablePadding);
                checkBox.setChecked(false);
                checkBox.setWidth(viewWidth);
                //判断是否已有配置信息
                for (int k = 0; k < User.sceneConfigSocketList.size(); k++) {
                    String socketId = User.sceneConfigSocketList.get(k).getDeviceId();
                    int operaion = User.sceneConfigSocketList.get(k).getOperation();
                    int sceneId = User.sceneConfigSocketList.get(k).getSceneId();
                    if (smartSockets.get(i - 1).deviceId.equals(socketId) && operaion == OPERATION_WAITE && sceneId==sceneType) {
                        checkBox.setChecked(true);
                    }
                }
                checkBox.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.cb_device_socket), null, null);
                checkBox.setId(i+SOCKET_WAITE_ID);
                checkBox.setText(mSp.getString("key_socket_device_name_"+GlobalInfo.user.getUserId()+"_"+smartSockets.get(i - 1).deviceId, ""));
                // Checked labels use checkColor and others textColor; initUnClickSocketView may
                // later override this with unClickColor.
                checkBox.setTextColor(checkBox.isChecked() ? checkColor : textColor);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                checkBox.setGravity(Gravity.CENTER_HORIZONTAL);
                autoLineLayoutWait.addView(checkBox);
            }
        }

        /**
         * Same construction as initWaitSocket for the close column, with ids from 2001 and
         * pre-checking from entries that have the close operation for this scene.
         */
        private void initCloseSocket(int sceneType) {
            initNoDeviceUI(SOCKET_CLOSE_ID, sceneType);
            for (int i = 1; i <= smartSockets.size(); i++) {
                Drawable nothing = new BitmapDrawable((Bitmap)null);
                CheckBox checkBox = new CheckBox(this);
                checkBox.setLines(2);
                checkBox.setEllipsize(TextUtils.TruncateAt.END);
                checkBox.setPadding(space, 0, 0, 0);
                checkBox.setButtonDrawable(nothing);
                checkBox.setCompoundDrawablePadding(drawablePadding);
                checkBox.setChecked(false);
                checkBox.setWidth(viewWidth);
                //判断是否已有配置信息
                for (int k = 0; k < User.sceneConfigSocketList.size(); k++) {
                    String socketId = User.sceneConfigSocketList.get(k).getDeviceId();
                    int operaion = User.sceneConfigSocketList.get(k).getOperation();
                    int sceneId = User.sceneConfigSocketList.get(k).getSceneId();
                    if (smartSockets.get(i - 1).deviceId.equals(socketId) && operaion == OPERATION_CLOSE && sceneId==sceneType) {
                        checkBox.setChecked(true);
                    }
                }
                checkBox.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.cb_device_socket), null, null);
                checkBox.setId(i+ SOCKET_CLOSE_ID);
                checkBox.setText(mSp.getString("key_socket_device_name_"+GlobalInfo.user.getUserId()+"_"+smartSockets.get(i - 1).deviceId, ""));
                checkBox.setTextColor(checkBox.isChecked() ? checkColor : textColor);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                checkBox.setGravity(Gravity.CENTER_HORIZONTAL);
                autoLineLayoutClose.addView(checkBox);
            }
        }

        /**
         * Same construction as initWaitSocket for the open column, with ids from 1001 and
         * pre-checking from entries that have the open operation for this scene.
         */
        private void initOpenSocket(int sceneType) {
            initNoDeviceUI(SOCKET_OPEN_ID, sceneType);
            for (int i = 1; i <= smartSockets.size(); i++) {
                Drawable nothing = new BitmapDrawable((Bitmap)null);
                CheckBox checkBox = new CheckBox(this);
                checkBox.setLines(2);
                checkBox.setEllipsize(TextUtils.TruncateAt.END);
                checkBox.setPadding(space, 0, 0, 0);
                checkBox.setButtonDrawable(nothing);
                checkBox.setCompoundDrawablePadding(drawablePadding);
                checkBox.setChecked(false);
                checkBox.setWidth(viewWidth);
                //判断是否已有配置信息
                for (int k = 0; k < User.sceneConfigSocketList.size(); k++) {
                    String socketId = User.sceneConfigSocketList.get(k).getDeviceId();
                    int operation = User.sceneConfigSocketList.get(k).getOperation();
                    int sceneId = User.sceneConfigSocketList.get(k).getSceneId();
                    if (smartSockets.get(i - 1).deviceId.equals(socketId) && operation == OPERATION_OPEN && sceneType == sceneId) {
                        checkBox.setChecked(true);
                    }
                }
                checkBox.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.cb_device_socket), null, null);
                checkBox.setId(i+ SOCKET_OPEN_ID);
                // The key combines the user id and the device id, so names are stored per user and
                // per socket.
                String deviceName = mSp.getString("key_socket_device_name_"+GlobalInfo.user.getUserId()+"_"+smartSockets.get(i - 1).deviceId, "");
                LogUtil.e(TAG,"===设备名称=="+"："+deviceName);
                checkBox.setText(deviceName);
                checkBox.setTextColor(checkBox.isChecked() ? checkColor : textColor);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                checkBox.setGravity(Gravity.CENTER_HORIZONTAL);
                autoLineLayoutOpen.addView(checkBox);
            }
        }
  /*
    初始化 - 无设备
     */

        private void initNoDeviceUI(int cbId, int sceneType) {
            // Builds a column's none box under the column's base id. It starts checked and is
            // unchecked as soon as the shared list holds any entry for this scene with the
            // column's operation, whatever the device. For example, one close entry for scene 104
            // leaves the close none box unchecked. Each column builder calls this before adding
            // sockets, so the none box is first in its column.
            Drawable nothing = new BitmapDrawable((Bitmap)null);
            CheckBox checkBoxNone = new CheckBox(this);
            checkBoxNone.setPadding(space, 0, 0, 0);
            checkBoxNone.setButtonDrawable(nothing);
            checkBoxNone.setCompoundDrawablePadding(drawablePadding);
            checkBoxNone.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.cb_device_no_socket), null, null);
            checkBoxNone.setId(cbId);
            checkBoxNone.setText(getString(R.string.none));
            checkBoxNone.setChecked(true);
            checkBoxNone.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            checkBoxNone.setGravity(Gravity.CENTER_HORIZONTAL);
            checkBoxNone.setWidth(viewWidth);
            // cbId selects the column; a value other than the three base ids builds the box but
            // adds it nowhere.
            if (cbId == SOCKET_OPEN_ID) {
                for (int k = 0; k < User.sceneConfigSocketList.size(); k++) {
                    int operation = User.sceneConfigSocketList.get(k).getOperation();
                    int sceneId = User.sceneConfigSocketList.get(k).getSceneId();
                    if (operation == 1 && sceneType==sceneId) {
                        checkBoxNone.setChecked(false);
                    }
                }
                if (checkBoxNone.isChecked()) {
                    checkBoxNone.setTextColor(checkColor);
                } else {
                    checkBoxNone.setTextColor(textColor);
                }
                autoLineLayoutOpen.addView(checkBoxNone);
            } else if (cbId == SOCKET_CLOSE_ID) {
                for (int k = 0; k < User.sceneConfigSocketList.size(); k++) {
                    int operation = User.sceneConfigSocketList.get(k).getOperation();
                    int sceneId = User.sceneConfigSocketList.get(k).getSceneId();
                    if (operation == 0 && sceneType==sceneId) {
                        checkBoxNone.setChecked(false);
                    }
                }
                if (checkBoxNone.isChecked()) {
                    checkBoxNone.setTextColor(checkColor);
                } else {
                    checkBoxNone.setTextColor(textColor);
                }
                autoLineLayoutClose.addView(checkBoxNone);
            } else if (cbId == SOCKET_WAITE_ID) {
                for (int k = 0; k < User.sceneConfigSocketList.size(); k++) {
                    int operation = User.sceneConfigSocketList.get(k).getOperation();
                    int sceneId = User.sceneConfigSocketList.get(k).getSceneId();
                    if (operation == 2 && sceneType==sceneId) {
                        checkBoxNone.setChecked(false);
                    }
                }
                if (checkBoxNone.isChecked()) {
                    checkBoxNone.setTextColor(checkColor);
                } else {
                    checkBoxNone.setTextColor(textColor);
                }
                autoLineLayoutWait.addView(checkBoxNone);
            }
        }

        /**
         * Adds one radio button for the device of type 26 or 27, preferring 26 when the user has
         * both, under the z500_600 id. It then marks the button matching the current monitor
         * device.
         */
        private void initMonitorDevice(int sceneType) {
            RadioGroup.LayoutParams rbLp = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            rbLp.width = iconWidth;
            rbLp.leftMargin = space;
//          添加z500和未配对z500
            if (GlobalInfo.user.hasDevice((short) 26) || GlobalInfo.user.hasDevice((short) 27)) {
                int deviceType;
                if(GlobalInfo.user.hasDevice((short) 26)){
                    deviceType = 26;
                }else{
                    deviceType = 27;
                }
            RadioButton rbZ500 = createRadioButton(R.id.rb_monitor_z500_600,
                    getResources().getDrawable(R.drawable.rb_monitordevice_z500), drawablePadding, textColor, textSize,
                    SleepUtil.getDeviceTypeName(deviceType));
            rgMonitorDevice.addView(rbZ500, rbLp);
        }
        // Invisible placeholders with id 0 pad the group to four children so the visible buttons
        // keep their column positions; with one child present, three placeholders are added.
        int vCount = rgMonitorDevice.getChildCount();
        // 如果不够，空位补全，保持view对齐格式
        while (vCount < 4) {
            RadioButton rbDummy = createRadioButton(0,
                    getResources().getDrawable(R.drawable.rb_monitordevice_phone), drawablePadding, textColor, textSize, "");
            rbDummy.setVisibility(View.INVISIBLE);
            rgMonitorDevice.addView(rbDummy, rbLp);
            vCount++;
        }

            // Needs monitorDevice to be non-null, as looked up in initData.
            updateMonitorButtonStatus(monitorDevice.deviceType);
    }

    /**
     * Builds a monitor choice with the given top icon and no check mark. A newly created
     * RadioButton is unchecked, so the label takes the given textColor here, and
     * updateMonitorButtonStatus recolours it after selection.
     */
    private RadioButton createRadioButton(int id, Drawable compoundTop, int drawablePadding, int textColor, int textSize, String text) {
        Drawable nothing = new BitmapDrawable((Bitmap)null);
        RadioButton rbDummy = new RadioButton(this);
        rbDummy.setButtonDrawable(nothing);
        rbDummy.setCompoundDrawablesWithIntrinsicBounds(null, compoundTop, null, null);
        rbDummy.setCompoundDrawablePadding(drawablePadding);
        rbDummy.setId(id);
        rbDummy.setText(text);
        if (rbDummy.isChecked()) {
            rbDummy.setText(checkColor);
        } else {
            rbDummy.setTextColor(textColor);
        }
        rbDummy.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rbDummy.setGravity(Gravity.CENTER_HORIZONTAL);
        return rbDummy;
    }

    /**
     * The loops start at 0 so the none boxes (base id + 0) get the same listener as the socket
     * boxes.
     */
    private void initEvent() {
            rgMonitorDevice.setOnCheckedChangeListener(onCheckedChangeListener);
            mHeaderView.setRightListener(rightListener);
            mHeaderView.setLeftListener(leftListener);
            for(int i = 0; i<=smartSockets.size(); i++){
                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setOnCheckedChangeListener(onCheckBoxChangeListener);
                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setOnCheckedChangeListener(onCheckBoxChangeListener);
                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setOnCheckedChangeListener(onCheckBoxChangeListener);
            }
            // The header title appears once the page has scrolled past the height of the in-page
            // title and hides again above it; both scene types show the same text.
            mScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
                @Override
                public void onScroll(int scrollY) {
                    if (scrollY >= mTvTitle.getHeight()) {
                        mTvHeadTitle.setVisibility(View.VISIBLE);
                        if(sceneType == 104){
                            mTvHeadTitle.setText(getString(R.string.scene_set));
                        }else {
                            mTvHeadTitle.setText(getString(R.string.scene_set));
                        }
                    } else {
                        mTvHeadTitle.setVisibility(View.GONE);
                    }
                }
            });
            // On a press, a default name still carrying the tap-to-edit suffix is replaced by the
            // plain default name, ready to edit. Any press marks the name as edited. Returning
            // false lets the field handle the touch normally.
            mEtSceneName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                        if(sceneType == 104){
                            if(mEtSceneName.getText().toString().contains("("+getString(R.string.tap_edit)+")")){
                                mEtSceneName.setText(getString(R.string.scene_fall_asleep));
                            }
                            isEditScenName = true;
                        }else{
                            if(mEtSceneName.getText().toString().contains("("+getString(R.string.tap_edit)+")")){
                                mEtSceneName.setText(getString(R.string.scene_left_bed));
                            }
                            isEditScenName = true;
                        }

                    }
                    return false;
                }
            });
        }

        /**
         * Back discards edits without asking: recoverInit puts the entry copies back into the
         * shared state before the default key handling runs.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            //返回键时恢复初始配置
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                recoverInit();
            }
            return super.onKeyDown(keyCode, event);
        }

    /**
     * 插座复选框选中状态监听
     */
    private CompoundButton.OnCheckedChangeListener onCheckBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // Enforces two rules per column: the none box and the socket boxes exclude each other, and
        // a socket is checked in at most one column. CompoundButton calls the listener only on a
        // real change, so the setChecked calls inside re-enter this method for the boxes they
        // flip. Each pass ends by rewriting this scene's entries in the shared list from the
        // boxes.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Index 0 stands for the none boxes and 1 to n for the sockets; the loop keeps running
            // after a match, but later indices no longer match buttonView.
            for(int i =0; i<=smartSockets.size(); i++){
                if(i==0){
                    // Checking none clears every socket in that column. Afterwards, each socket
                    // box in that column that is free in the other two columns is enabled again
                    // with the normal colour.
                    if(buttonView.getId()==SOCKET_OPEN_ID){
                        setNoButtonCheckedChanged(buttonView,isChecked,SOCKET_OPEN_ID);
                        if (isChecked) {
                            for(int j = 1;j<=smartSockets.size();j++){
                                if(isNoOneCheckOpenSocket(j)){
                                    ((CheckBox)findViewById(j+ SOCKET_OPEN_ID)).setEnabled(true);
                                    ((CheckBox)findViewById(j+ SOCKET_OPEN_ID)).setTextColor(textColor);
                                }
                            }
                        }

                    }else if(buttonView.getId()==SOCKET_CLOSE_ID){
                        setNoButtonCheckedChanged(buttonView,isChecked,SOCKET_CLOSE_ID);
                        if (isChecked) {
                            for(int j = 1;j<=smartSockets.size();j++){
                                if(isNoOneCheckCloseSocket(j)){
                                    ((CheckBox)findViewById(j+ SOCKET_CLOSE_ID)).setEnabled(true);
                                    ((CheckBox)findViewById(j+ SOCKET_CLOSE_ID)).setTextColor(textColor);
                                }
                            }
                        }
                    }else if(buttonView.getId()==SOCKET_WAITE_ID){
                        setNoButtonCheckedChanged(buttonView,isChecked,SOCKET_WAITE_ID);
                        if (isChecked) {
                            for(int j = 1;j<=smartSockets.size();j++){
                                if(isNoOneCheckWaitSocket(j)){
                                    ((CheckBox)findViewById(j+ SOCKET_WAITE_ID)).setEnabled(true);
                                    ((CheckBox)findViewById(j+ SOCKET_WAITE_ID)).setTextColor(textColor);
                                }
                            }
                        }

                    }
                }else{
                    // Checking a socket keeps it only if that socket is free in the other two
                    // columns; otherwise it is unchecked again. When kept, the socket's boxes in
                    // the other columns are disabled and the column's none box is unchecked. For
                    // example, checking 1002 while 2002 is checked reverts 1002.
                    if(buttonView.getId()==i+SOCKET_OPEN_ID){
                        if (isChecked) {
                            buttonView.setTextColor(isNoOneCheckOpenSocket(i) ? checkColor : textColor);
                            buttonView.setChecked(isNoOneCheckOpenSocket(i));
                            if(isNoOneCheckOpenSocket(i)){
                                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setEnabled(false);
                                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setTextColor(unClickColor);
                                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setEnabled(false);
                                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setTextColor(unClickColor);
                            }
                            if(buttonView.isChecked()){
                                LogUtil.e(TAG,"===状态无置为false==");
                                ((CheckBox)findViewById(SOCKET_OPEN_ID)).setChecked(false);
                                ((CheckBox)findViewById(SOCKET_OPEN_ID)).setTextColor(textColor);
                            }
                        }else{
                            // Unchecking goes through setButtonCheckChanged, which checks the box
                            // again when it was the column's last socket and none is off, so a
                            // column never ends with nothing selected. Only if the box really
                            // stays unchecked are the socket's other columns enabled again.
                            setButtonCheckChanged(buttonView, SOCKET_OPEN_ID);
                            if(!buttonView.isChecked()){
                                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setEnabled(true);
                                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setTextColor(textColor);
                                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setEnabled(true);
                                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setTextColor(textColor);
                            }
                        }
                    }else if(buttonView.getId()==i+SOCKET_CLOSE_ID){
                        // Same handling for the close column, with open and wait as the other
                        // columns.
                        if (isChecked) {
                            buttonView.setTextColor(isNoOneCheckCloseSocket(i) ? checkColor : textColor);
                            buttonView.setChecked(isNoOneCheckCloseSocket(i));
                            if(isNoOneCheckCloseSocket(i)){
                                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setEnabled(false);
                                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setTextColor(unClickColor);
                                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setEnabled(false);
                                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setTextColor(unClickColor);
                            }
                            if(buttonView.isChecked()){
                                ((CheckBox)findViewById(SOCKET_CLOSE_ID)).setChecked(false);
                                ((CheckBox)findViewById(SOCKET_CLOSE_ID)).setTextColor(textColor);
                            }
                        }else{
                            setButtonCheckChanged(buttonView,SOCKET_CLOSE_ID);
                            if(!buttonView.isChecked()){
                                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setEnabled(true);
                                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setTextColor(textColor);
                                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setEnabled(true);
                                ((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).setTextColor(textColor);
                            }
                        }
                    }else if(buttonView.getId()==i+SOCKET_WAITE_ID){
                        // Same handling for the wait column, with open and close as the other
                        // columns.
                        if (isChecked) {
                            buttonView.setTextColor(isNoOneCheckWaitSocket(i) ? checkColor : textColor);
                            buttonView.setChecked(isNoOneCheckWaitSocket(i));
                            if(isNoOneCheckWaitSocket(i)){
                                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setEnabled(false);
                                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setTextColor(unClickColor);
                                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setEnabled(false);
                                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setTextColor(unClickColor);
                            }
                            if(buttonView.isChecked()){
                                ((CheckBox)findViewById(SOCKET_WAITE_ID)).setChecked(false);
                                ((CheckBox)findViewById(SOCKET_WAITE_ID)).setTextColor(textColor);
                            }
                        }else{
                            setButtonCheckChanged(buttonView, SOCKET_WAITE_ID);
                            if(!buttonView.isChecked()){
                                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setEnabled(true);
                                ((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).setTextColor(textColor);
                                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setEnabled(true);
                                ((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).setTextColor(textColor);
                            }
                        }

                    }

                }
            }

            // Runs at the end of every callback, including re-entrant ones, so the shared list
            // follows the boxes after each change.
            initSocketSelectLocal(sceneType);

        }
    };

    /**
     * Only a child matching checkedId that is now checked changes the monitor device, which is
     * looked up from the type given by getDeviceTypeByCheckedId. Type 20000 removes the monitor
     * device from scene 100, and any other type sets it there. The buttons are then recoloured.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton monitorItemView = getMonitorItemView(checkedId);
            if (monitorItemView != null && monitorItemView.isChecked()) {
                short deviceType = getDeviceTypeByCheckedId(checkedId);
                Device device = GlobalInfo.user.getDevice(deviceType);
                monitorDevice = device;
                if(monitorDevice.deviceType != 20000){
                    sceneBase.changeMonitorDevice(monitorDevice.deviceId,monitorDevice.deviceType);//更改设备
                }else{
                    sceneBase.removeMonitorDevice();
                }
                updateMonitorButtonStatus(monitorDevice.deviceType);
            }
    }
    };

    /**
     * The right header button saves without asking; the left one asks first when there are
     * changes, as decided in checkBeforeExit.
     */
    private HeaderView.onClickRightListener rightListener = new HeaderView.onClickRightListener() {
        @Override
        public void onRightClick(View v) {
            checkBeforeExit(false);
        }
    };

    private HeaderView.onClickLeftListener leftListener = new HeaderView.onClickLeftListener() {
        @Override
        public void onLeftClick(View v) {
            checkBeforeExit(true);
        }
    };


   /*
   双向按钮选择器
    */


    /**
     * "无"复选框选中状态变化处理
     *
     * @param cb        复选框
     * @param isChecked 选中
     * @param id        开关id
     */
    private void setNoButtonCheckedChanged(CompoundButton cb, boolean isChecked, int id) {
        // Checking none unchecks each socket box of the column. Each box that was checked fires
        // its own callback, which leaves it unchecked because none is already on, and re-enables
        // its other columns. Unchecking none holds only while some socket is checked; otherwise
        // initNoButtonOnlyOneSelect turns none back on.
        cb.setChecked(isChecked);
        if (isChecked) {
            for (int i = 1; i <= smartSockets.size(); i++) {
                CheckBox checkBox = (CheckBox) findViewById(id + i);
                checkBox.setChecked(false);
            }
            cb.setChecked(true);
            cb.setTextColor(checkColor);
        } else {
                //如果所有的插座都没有选中那么'无'选中
                initNoButtonOnlyOneSelect(cb, id);
        }

    }

    /**
     * 判断是否无按钮是否要设置为唯一选择
     *
     * @param cb 复选框
     * @param id id
     */
    private void initNoButtonOnlyOneSelect(CompoundButton cb, int id) {
        // The counter actually counts checked sockets in the column, and none ends checked only
        // when that count is zero. For example, two checked sockets leave none unchecked in the
        // normal colour.
        int unCheckedCount = 0;
        for (int i = 1; i <= smartSockets.size(); i++) {
            CheckBox checkBox = (CheckBox) findViewById(id + i);
            if (checkBox.isChecked()) {
                ++unCheckedCount;
            }
        }
        if (unCheckedCount == 0) {
            cb.setChecked(true);
            cb.setTextColor(checkColor);
        } else {
            cb.setChecked(false);
            cb.setTextColor(textColor);
        }
    }

    private void setButtonCheckChanged(CompoundButton cb, int id) {
        // cb is the socket box that was just unchecked, and the counter counts the column's
        // sockets still checked. When that count is zero and the column's none box (id + 0) is
        // off, cb is checked again; otherwise it stays unchecked in the normal colour. For
        // example, unchecking 1002 while 1001 and every other open socket are off re-checks 1002.
        int unCheckedButtonCount = 0;
        for (int i = 1; i <= smartSockets.size(); i++) {
            CheckBox checkBox = (CheckBox) findViewById(id + i);
            if (checkBox.isChecked()) {
                ++unCheckedButtonCount;
            }
        }
        if (unCheckedButtonCount == 0 && (!((CheckBox) findViewById(id + 0)).isChecked())) {
            cb.setChecked(true);
            cb.setTextColor(checkColor);
        } else {
            cb.setChecked(false);
            cb.setTextColor(textColor);
        }
    }


    /**
     * 该插座的打开、关闭都未选中
     */
    private boolean isNoOneCheckWaitSocket(int index) {
        // True when the socket at this 1-based index is checked in neither the open nor the close
        // column, so it may be checked under wait.
        return !((CheckBox) findViewById(index + SOCKET_OPEN_ID)).isChecked() && !((CheckBox) findViewById(index + SOCKET_CLOSE_ID)).isChecked();
    }

    /**
     * True when the socket at this 1-based index is checked in neither the close nor the wait
     * column, so it may be checked under open.
     */
    private boolean isNoOneCheckOpenSocket(int index) {
        return !((CheckBox) findViewById(index + SOCKET_CLOSE_ID)).isChecked() && !((CheckBox) findViewById(index + SOCKET_WAITE_ID)).isChecked();
    }

    /**
     * True when the socket at this 1-based index is checked in neither the open nor the wait
     * column, so it may be checked under close.
     */
    private boolean isNoOneCheckCloseSocket(int index) {
        return !((CheckBox) findViewById(index + SOCKET_OPEN_ID)).isChecked() && !((CheckBox) findViewById(index + SOCKET_WAITE_ID)).isChecked();
    }

    private short getDeviceTypeByCheckedId(int checkedId) {
        // Maps only the z500_600 button, to 26 when the user has a type 26 device and otherwise to
        // 27; every other id gives -1.
        short deviceType = -1;
        if (checkedId == R.id.rb_monitor_z500_600) {
            deviceType = GlobalInfo.user.hasDevice((short) 26) ? (short) 26 : (short) 27;
        }
        return deviceType;
    }

    private RadioButton getMonitorItemView(int checkedId) {
        // Linear search of the group's children by id, returning null when no child has that id;
        // placeholders carry id 0.
        int count = rgMonitorDevice.getChildCount();
        for (int k = 0; k < count; k++) {
            RadioButton monitorItemView = (RadioButton) rgMonitorDevice.getChildAt(k);
            if (monitorItemView.getId() == checkedId) {
                return monitorItemView;
            }
        }
        return null;
    }

    private void updateMonitorButtonStatus(short deviceType) {
        // Checks and highlights the button whose mapped type equals deviceType and gives the rest
        // the normal colour. Nothing is unchecked here; checking one button makes the RadioGroup
        // uncheck the others.
        for (int i = 0; i < radioButtonIds.length; i++) {
            RadioButton monitorItemView = getMonitorItemView(radioButtonIds[i]);
            if (monitorItemView != null) {
                int monitorDeviceType = getDeviceTypeByCheckedId(radioButtonIds[i]);
                if (monitorDeviceType == deviceType) {
                    monitorItemView.setChecked(true);
                    monitorItemView.setTextColor(getResources().getColor(R.color.COLOR_2));
                } else {
                    monitorItemView.setTextColor(getResources().getColor(R.color.COLOR_3));
                }
            }
        }
    }

    //退出前检查是否有修改设备，询问是否保存
    private void checkBeforeExit(boolean leftClick) {
        // Handles four cases. With nothing changed, the screen closes. Socket or monitor changes,
        // with or without a name edit, go to saveConfig, whose task chain also uploads the name
        // when it was edited. A name-only edit uploads just the name, after a dialog when leaving
        // by the left button. When offline, this returns and the screen stays open.
        LogUtil.e(TAG,"==isModifyConfig=="+":"+isModifyConfig()+"===isEditSceneName=="+":"+isEditScenName);
        if(!isModifyConfig()&&!isEditScenName){
            finish();
        }else if(isEditScenName && isModifyConfig()){
            saveConfig(leftClick);
        }else if(isEditScenName && !isModifyConfig()){
            if (!NetUtils.isNetworkConnected(mContext)) {
                return;
            }
            if(leftClick){
                // No save closes the screen; Save runs EditSceneNameTask, which closes the screen
                // only when the upload succeeds.
                DialogUtil.showSaveAndNetDialog(this,getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                    @Override
                    public void leftButton(CommonDialog dialog) {
                        super.leftButton(dialog);
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void rightButton(CommonDialog dialog) {
                        super.rightButton(dialog);
                        dialog.dismiss();
                        new EditSceneNameTask().execute();
                    }

                    @Override
                    public void onConfirm() {
                    }
                });
            }else{
                new EditSceneNameTask().execute();
            }
        }else if(!isEditScenName && isModifyConfig()){
            saveConfig(leftClick);
        }

    }

    /**
     * Does nothing when offline. From the left button, a dialog offers discarding, which restores
     * the entry copies before closing, or saving; the right button and retries save at once.
     * Saving starts with ConfigSocketTask, which on success starts ConfigSocketSelectTask, which
     * in turn starts EditSceneNameTask if the name was edited.
     */
    private void saveConfig(boolean leftClick) {
        if (!NetUtils.isNetworkConnected(mContext)) {
            return;
        }
        if(leftClick){
            DialogUtil.showSaveAndNetDialog(this,getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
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
                    new ConfigSocketTask().execute();
                }

                @Override
                public void onConfirm() {
                }
            });
        }else{
            new ConfigSocketTask().execute();
        }

    }

    /**
     * 初始化本地保存的插座选择配置
     */
    private void initSocketSelectLocal(int sceneId){
        // Removes every shared entry of this scene through the iterator, then appends fresh
        // entries built from the boxes. Entries of the other scene keep their order, so this
        // scene's entries move to the end of the list. Other scene ids change nothing.
        if(sceneId == 104){
            Iterator<SceneConfigSocket> it = User.sceneConfigSocketList.iterator();
            while(it.hasNext()){
                if (it.next().getSceneId()==104){
                    it.remove();
                }
            }
            setLocalSceneConfig(sceneId);

        }else if(sceneId == 105){
            Iterator<SceneConfigSocket> it = User.sceneConfigSocketList.iterator();
            while(it.hasNext()){
                if (it.next().getSceneId()==105){
                    it.remove();
                }
            }
            setLocalSceneConfig(sceneId);
        }
    }
    private void setLocalSceneConfig(int sceneId) {
        // Adds one entry per checked socket box, carrying the column's operation, this scene, the
        // socket's type and id, the current user and sub id 0. none boxes produce no entry, so a
        // column with only none checked contributes nothing.
        for(int i=1; i<=smartSockets.size(); i++){
            if(((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).isChecked()){
                SceneConfigSocket sceneConfigSocket = new SceneConfigSocket();
                sceneConfigSocket.setOperation(OPERATION_OPEN);
                sceneConfigSocket.setSceneId(sceneId);
                sceneConfigSocket.setDeviceType(smartSockets.get(i-1).deviceType);
                sceneConfigSocket.setDeviceId(smartSockets.get(i-1).deviceId);
                sceneConfigSocket.setUserId(GlobalInfo.user.getUserId());
                sceneConfigSocket.setSceneSubId(0);
                User.sceneConfigSocketList.add(sceneConfigSocket);
            }
            if(((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).isChecked()){
                SceneConfigSocket sceneConfigSocket = new SceneConfigSocket();
                sceneConfigSocket.setOperation(OPERATION_CLOSE);
                sceneConfigSocket.setSceneId(sceneId);
                sceneConfigSocket.setDeviceType(smartSockets.get(i-1).deviceType);
                sceneConfigSocket.setDeviceId(smartSockets.get(i-1).deviceId);
                sceneConfigSocket.setUserId(GlobalInfo.user.getUserId());
                sceneConfigSocket.setSceneSubId(0);
                User.sceneConfigSocketList.add(sceneConfigSocket);
            }
            if(((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).isChecked()){
                SceneConfigSocket sceneConfigSocket = new SceneConfigSocket();
                sceneConfigSocket.setOperation(OPERATION_WAITE);
                sceneConfigSocket.setSceneId(sceneId);
                sceneConfigSocket.setDeviceType(smartSockets.get(i-1).deviceType);
                sceneConfigSocket.setDeviceId(smartSockets.get(i-1).deviceId);
                sceneConfigSocket.setUserId(GlobalInfo.user.getUserId());
                sceneConfigSocket.setSceneSubId(0);
                User.sceneConfigSocketList.add(sceneConfigSocket);
            }
        }
}

    /**
     * 保存插座选择配置
     */
    private void setSocketSelectConfig() {
            // Rebuilds the upload list from the socket boxes the same way setLocalSceneConfig
            // does, with scene id, device id, device type and operation. With only none boxes
            // checked, the list is empty.
            sceneSocketSelectList.clear();
            for(int i=1; i<=smartSockets.size(); i++){
                if(((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).isChecked()){
                    SceneSocketSelect sceneSocketSelect = new SceneSocketSelect();
                    sceneSocketSelect.setSceneId(sceneType);
                    sceneSocketSelect.setDeviceId(smartSockets.get(i-1).deviceId);
                    sceneSocketSelect.setDeviceType(smartSockets.get(i-1).deviceType);
                    sceneSocketSelect.setOperation(OPERATION_OPEN);
                    sceneSocketSelectList.add(sceneSocketSelect);
                }
                if(((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).isChecked()){
                    SceneSocketSelect sceneSocketSelect = new SceneSocketSelect();
                    sceneSocketSelect.setSceneId(sceneType);
                    sceneSocketSelect.setDeviceId(smartSockets.get(i-1).deviceId);
                    sceneSocketSelect.setDeviceType(smartSockets.get(i-1).deviceType);
                    sceneSocketSelect.setOperation(OPERATION_CLOSE);
                    sceneSocketSelectList.add(sceneSocketSelect);
                }
                if(((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).isChecked()){
                    SceneSocketSelect sceneSocketSelect = new SceneSocketSelect();
                    sceneSocketSelect.setSceneId(sceneType);
                    sceneSocketSelect.setDeviceId(smartSockets.get(i-1).deviceId);
                    sceneSocketSelect.setDeviceType(smartSockets.get(i-1).deviceType);
                    sceneSocketSelect.setOperation(OPERATION_WAITE);
                    sceneSocketSelectList.add(sceneSocketSelect);
                }

            }
    }

    /**
     * Second step of saving; the selection list is built on the UI thread in onPreExecute before
     * the background upload reads it.
     */
    private class ConfigSocketSelectTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setSocketSelectConfig();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                String json = SceneUtils.toJson(sceneSocketSelectList);
                LogUtil.e(TAG,"==sceneSocketSelectList选中的列表=="+":"+ sceneSocketSelectList+"===toJson转换=="+":"+json);
                // The selections go as one JSON string under configs. Status 0 in the reply counts
                // as success; any other status, an empty reply or a JSON parse error gives false.
                map.put("configs", json);
                String SocketRes = NetUtils.post(WebUrlConfig.URL_SCENE_SOCKET_MULTI, map);
                LogUtil.e(TAG, "===SocketRes==:"+ SocketRes);
                if (!TextUtils.isEmpty(SocketRes)) {
                    JSONObject jsonObject = new JSONObject(SocketRes);
                    int staus = jsonObject.optInt("status");
                    if (staus == 0) {
                        // On success the shared list is rewritten from the boxes once more,
                        // matching what was sent.
                        initSocketSelectLocal(sceneType);
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // After success, the name upload follows if the name was edited, and that task closes
            // the screen; otherwise loading is hidden and the screen closes here. Failure offers a
            // retry of the whole chain.
            if(success){
                if(isEditScenName){
                    new EditSceneNameTask().execute();
                }else{
                    hideLoading();
                    finish();
                }

            }else{
                hideLoading();
                saveFailBecauseNetwork(success);
            }
        }
    }

    /**
     * Replaces this scene's entry in User.scenes with the edited scene object: entries with the
     * matching scene id are removed by index and the edited object is appended.
     */
    private void initSocketScene() {
        if(sceneType == 104){
            for (int i=0;i<User.scenes.size();i++){
                if (User.scenes.get(i).getSceneId()==104){
                    User.scenes.remove(i);
                }
            }
            User.scenes.add(socketSceneBaseSleep);
        }else if(sceneType == 105){
            for (int i=0;i<User.scenes.size();i++){
                if (User.scenes.get(i).getSceneId()==105){
                    User.scenes.remove(i);
                }
            }
            User.scenes.add(socketSceneBaseGetUp);
        }
    }

    private void setConfigInfo() {
        // Builds the device list for the scene upload: one socket entry per socket checked in any
        // column, then a monitor entry when a monitor button maps to the current monitor type. The
        // monitor entry carries scene id 100 rather than this scene's id. The list and the monitor
        // type are then stored into the edited scene object.
        sceneDeviceList.clear();
        for(int i=1; i<=smartSockets.size(); i++){
            if(((CheckBox)findViewById(i+ SOCKET_OPEN_ID)).isChecked()||((CheckBox)findViewById(i+ SOCKET_CLOSE_ID)).isChecked()
                    ||((CheckBox)findViewById(i+ SOCKET_WAITE_ID)).isChecked() ) {
                SceneDevice sceneDevice = new SceneDevice();
                sceneDevice.setDeviceId(smartSockets.get(i - 1).deviceId);
                sceneDevice.setDeviceType((short) 28);
                sceneDevice.setSceneId(sceneType);
                sceneDevice.setUserId(GlobalInfo.user.getUserId());
                // Roles are numbered by list position with two digits below 10: position 3 gives
                // socket_03 and position 12 gives socket_12.
                if(i < 10){
                    sceneDevice.setDeviceRole("socket_0"+i);
                }else{
                    sceneDevice.setDeviceRole("socket_"+i);
                }
                sceneDevice.setSceneSubId(0);
                sceneDeviceList.add(sceneDevice);
            }
        }
        // No monitor entry is added when no button maps to the current monitor type, for example
        // when the user has no type 26 or 27 device and so no such button was added.
        for (int i = 0; i < radioButtonIds.length; i++) {
            RadioButton monitorItemView = getMonitorItemView(radioButtonIds[i]);
            if (monitorItemView != null) {
                int monitorDeviceType = getDeviceTypeByCheckedId(radioButtonIds[i]);
                if (monitorDeviceType == monitorDevice.deviceType) {
                    SceneDevice sceneDevice = new SceneDevice();
                    sceneDevice.setDeviceId(monitorDevice.deviceId);
                    sceneDevice.setDeviceType(monitorDevice.deviceType);
                    sceneDevice.setSceneSubId(0);
                    sceneDevice.setDeviceRole("monitor");
                    sceneDevice.setSceneId(100);
                    sceneDevice.setUserId(GlobalInfo.user.getUserId());
                    sceneDeviceList.add(sceneDevice);
                }
            }
        }
        if(sceneType==104){
            socketSceneBaseSleep.setDevices(sceneDeviceList);
            socketSceneBaseSleep.setMonitorDeviceType(monitorDevice.deviceType);
            socketSceneBaseSleep.setSceneId(sceneType);

        }else if(sceneType==105){
            socketSceneBaseGetUp.setDevices(sceneDeviceList);
            socketSceneBaseGetUp.setMonitorDeviceType(monitorDevice.deviceType);
            socketSceneBaseGetUp.setSceneId(sceneType);
        }


    }

    /**
     * First step of saving. On the UI thread it builds the scene's device list and shows the
     * loading indicator. It then uploads the scene JSON under scene and, on status 0, puts the
     * edited scene into User.scenes.
     */
    private class ConfigSocketTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //设置插座的设备信息
            setConfigInfo();
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                LogUtil.e(TAG,"====设备列表=="+"："+ String.valueOf(sceneDeviceList)+"=== 解析入睡场景=="+":"+SceneUtils.toJson(socketSceneBaseSleep)+"==解析起夜场景=="+":"+SceneUtils.toJson(socketSceneBaseGetUp));
                // Only the scene matching sceneType is sent; for any other type the map stays
                // empty.
                if(sceneType==104){
                    map.put("scene", SceneUtils.toJson(socketSceneBaseSleep));
                }else if(sceneType==105){
                    map.put("scene", SceneUtils.toJson(socketSceneBaseGetUp));
                }

                String resSocket = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, map);
                LogUtil.e(TAG, "===上传场景配置信息=="+ "："+resSocket);
                if (!TextUtils.isEmpty(resSocket)) {
                    JSONObject jsonObject = new JSONObject(resSocket);
                    int staus = jsonObject.optInt("status");
                    if (staus == 0) {
                        initSocketScene();
                        return true;
                    }
                }
            } catch (Exception e) {
                // Every exception during the upload or the parsing ends in the false result below.
                LogUtil.e(TAG, "json erro");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Success starts the socket selection upload with loading still shown; failure hides
            // it and offers a retry.
            if(success){
                //场景请求成功，进行插座场景请求。
                new ConfigSocketSelectTask().execute();
            }else{
                hideLoading();
                saveFailBecauseNetwork(success);
            }
        }
    }

    /**
     * Uploads the name for this scene, reading the text in onPreExecute on the UI thread. On
     * status 0, the name is stored under the per-user key read by initSleepSceneName and the
     * screen closes. On failure the loading indicator is hidden and the screen stays open with no
     * dialog.
     */
    private class EditSceneNameTask extends AsyncTask<Void, Void, Boolean>{

        private String editName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            editName = mEtSceneName.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("sceneId", String.valueOf(sceneType));
                map.put("nickname",editName);
                String resSocket = NetUtils.post(WebUrlConfig.URL_SOCKET_SCENE_NAME, map);
                if (!TextUtils.isEmpty(resSocket)) {
                    JSONObject jsonObject = new JSONObject(resSocket);
                    int staus = jsonObject.optInt("status");
                    if (staus == 0) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if(success){
                SPUtils.saveWithUserId("key_socket_scene_name_"+sceneType,editName);
                hideLoading();
                finish();
            }else{
                hideLoading();
            }

        }
    }


    /**
     * Called only after a failed upload, so success is false, and retry calls saveConfig(false),
     * which restarts the chain from ConfigSocketTask without the confirmation dialog. Try next
     * time restores the entry copies and closes.
     */
    private void saveFailBecauseNetwork(final boolean success) {
        DialogUtil.showSaveAndNetDialog(mContext,getString(R.string.net_failed_try_layter),
                getString(R.string.try_next_time), getString(R.string.retry),new DialogUtil.AlertDialogListener() {
            @Override
            public void onConfirm() {
            }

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
                saveConfig(success);
            }
        });
    }

    /**
     * Puts the entry-time copy of the current scene back into User.scenes, removing entries with
     * the matching scene id by index first. It then replaces the whole shared socket list with its
     * entry copy.
     */
    private void recoverInit() {
        LogUtil.e(TAG, "===重置插座场景配置信息==");
        if(sceneType==104){
            for (int i=0;i<User.scenes.size();i++){
                if (User.scenes.get(i).getSceneId()==104){
                    User.scenes.remove(i);
                }
            }
            User.scenes.add(cloneSocketSceneBaseSleep);
        }else if(sceneType==105){
            for (int i=0;i<User.scenes.size();i++){
                if (User.scenes.get(i).getSceneId()==105){
                    User.scenes.remove(i);
                }
            }
            User.scenes.add(cloneSocketSceneBaseGet);
        }
        User.sceneConfigSocketList.clear();
        User.sceneConfigSocketList.addAll(cloneSceneConfigSocketList);
    }

    /**
     * Reports a change when the monitor type differs or the list sizes differ. Otherwise it
     * reports one when, at a position holding an entry of this scene, the device id or operation
     * differs from the copy at that position. Positions rather than contents are compared, so
     * reordered entries count as a change. For example, copy [104 A, 105 B] against [105 B, 104 A]
     * compares position 1 and reports a change.
     */
    private boolean isModifyConfig(){
        if (monitorDevice.deviceType != initMonitorDevice.deviceType) {
            return true;
        }
        LogUtil.e(TAG,"===cloneSceneConfigSocketList=="+":"+ cloneSceneConfigSocketList.size()+"====User.sceneConfigSocketList.size()=="+":"+ User.sceneConfigSocketList.size());
        if (cloneSceneConfigSocketList.size()!= User.sceneConfigSocketList.size() ) {
            return true;
        }else{
            for(int i = 0; i< cloneSceneConfigSocketList.size(); i++){
                String oldSocketId = cloneSceneConfigSocketList.get(i).getDeviceId();
                String newSocketId = User.sceneConfigSocketList.get(i).getDeviceId();
                int oldOperation = cloneSceneConfigSocketList.get(i).getOperation();
                int newOperation = User.sceneConfigSocketList.get(i).getOperation();
                int newSceneId = User.sceneConfigSocketList.get(i).getSceneId();
                if(newSceneId==sceneType){
                    if(!oldSocketId.equals(newSocketId)||(oldSocketId.equals(newSocketId)&& oldOperation != newOperation)){
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Does nothing; this screen's clicks are handled by the listeners set in initEvent.
     */
    @Override
    public void onClick(View v) {

    }
}
