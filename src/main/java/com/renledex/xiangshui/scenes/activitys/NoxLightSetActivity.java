/*
 * Shows a light-settings screen with a color wheel, a gradient view, four data views and four tab
 * buttons whose checked states persist in preferences. init loads four booleans stored under keys
 * "light_nox_set_" plus 0 to 3 into status, applies them to the tabs in list order, then registers
 * click and wheel listeners. When the wheel selection changes, the pixel at a fixed point of the
 * wheel's drawing cache is posted through a Handler and becomes the gradient's new center color.
 * Clicking a tab clears every stored state, toggles that tab against its view's current check, and
 * commits all writes at once.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.scenes.view.CombinationView;
import com.renledex.xiangshui.scenes.view.DynamicDataView;
import com.renledex.xiangshui.scenes.view.GradientView;
import com.renledex.xiangshui.scenes.view.WheelMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * @description Nox 灯光设置
 */
public class NoxLightSetActivity extends BaseActivity implements GradientView.OnColorChangedListener, WheelMenu.WheelChangeListener {
    private WheelMenu mWheelMenu;
    private GradientView mGradientView;
    private LinearLayout mTopContainer;
    private CombinationView mWhiteLight;    // 白光
    private CombinationView mColorful;      // 彩光
    private CombinationView mMore;          // 更多
    private CombinationView mSet;           // 设置
    private ImageView mIvMore;
    private DynamicDataView mTemperature;   // 温度
    private DynamicDataView mHumidity;      // 湿度
    private DynamicDataView mNoise;         // 噪音
    private DynamicDataView mBrightness;    // 亮度
    /**
     * One flag per tab, indexed in the same order as mViewList: white light 0, colorful 1, more 2,
     * set 3. The index is also the suffix of the tab's preference key.
     */
    private boolean[] status = new boolean[4];

    private final String NOX_LIGHT_SET_FUNCTION = "light_nox_set_";

    /**
     * A new editor is created on each click and shared with clearStatus, so clearStatus must only
     * run after onClick has set it.
     */
    private SharedPreferences.Editor editor;
    private List<CombinationView> mViewList = new ArrayList<CombinationView>();

    private Bitmap mBitmap;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nox_lightset);
        for (int i = 0; i < status.length; i++) {
            status[i] = mSp.getBoolean(NOX_LIGHT_SET_FUNCTION + i, false);
        }
        mWheelMenu = (WheelMenu) findViewById(R.id.wheelMenu);
        mWheelMenu.setDivCount(360);
        mWheelMenu.setWheelImage(R.drawable.device_colorful_circle);

        mGradientView = (GradientView) findViewById(R.id.lightset_gv);
        mGradientView.setOnColorChangedListener(this);
        mWheelMenu.setWheelChangeListener(this);

        mTopContainer = (LinearLayout) findViewById(R.id.lightset_ll_topdata);
        mTemperature = (DynamicDataView) findViewById(R.id.ddv_temperature);
        mHumidity = (DynamicDataView) findViewById(R.id.ddv_humidity);
        mNoise = (DynamicDataView) findViewById(R.id.ddv_noise);
        mBrightness = (DynamicDataView) findViewById(R.id.ddv_brightness);

        mIvMore = (ImageView) findViewById(R.id.iv_4_more);

        mWhiteLight = (CombinationView) findViewById(R.id.cv_white_light);
        mColorful = (CombinationView) findViewById(R.id.cv_colorful);
        mMore = (CombinationView) findViewById(R.id.cv_more);
        mSet = (CombinationView) findViewById(R.id.cv_set);

        mViewList.add(mWhiteLight);
        mViewList.add(mColorful);
        mViewList.add(mMore);
        mViewList.add(mSet);

        mWhiteLight.setImageRes(R.drawable.device_tab_btn_white_nor, R.drawable.device_tab_btn_white_pre);
        mColorful.setImageRes(R.drawable.device_tab_btn_colorful_nor, R.drawable.device_tab_btn_colorful_pre);
        mMore.setImageRes(R.drawable.device_tab_btn_more_nor, R.drawable.device_tab_btn_more_pre);
        mSet.setImageRes(R.drawable.device_tab_btn_setting_nor, R.drawable.device_tab_btn_setting_pre);

        // Relies on status and mViewList both having four entries in matching order. For example,
        // a saved true under key suffix 1 shows the colorful tab as checked.
        for (int i = 0; i < mViewList.size(); i++) {
            mViewList.get(i).setViewChecked(status[i]);
        }
        initEvent();

    }

    private void initEvent() {
        mIvMore.setOnClickListener(this);

        mWhiteLight.setOnClickListener(this);
        mColorful.setOnClickListener(this);
        mMore.setOnClickListener(this);
        mSet.setOnClickListener(this);
    }

    @Override
    public void onSelectionChange(int selectedIndex, float cumulatedAngle, Point centerTemp) {
        int[] location = new int[2];
        mWheelMenu.getLocationOnScreen(location);
        mWheelMenu.buildDrawingCache();
        mBitmap = mWheelMenu.getDrawingCache();
        // getPixel throws for coordinates outside the bitmap, so a cache narrower than 621 px or
        // shorter than 101 px returns early. A 600-px-wide cache, for example, leaves the center
        // color unchanged.
        if (mBitmap == null || mBitmap.getWidth() <= 620 || mBitmap.getHeight() <= 100) {
            return;
        }
        // 取色轮上固定位置的颜色作为中心色
        int color = mBitmap.getPixel(620, 100);
        // The color int travels as the message's what code.
        myHander.sendEmptyMessage(color);
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so handleMessage
     * runs on that thread's looper and updates the gradient view there.
     */
    private Handler myHander = new Handler() {
        public void handleMessage(Message msg) {
            mGradientView.setNewCenterColor(msg.what);
        }
    };

    /**
     * These listener callbacks are required by the implemented interfaces and do nothing here.
     */
    @Override
    public void getHeight(float f) {

    }

    @Override
    public void onColorChanged(int[] color) {

    }

    @Override
    public void onStop(int selectedIndex, float cumulatedAngle, Point centerTemp) {

    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onBeginGetHeight(float f) {

    }

    @Override
    public void onEndGetHeight(float y) {

    }

    @Override
    public void onClick(View v) {
        // clearStatus writes through this editor, so it must exist before any case runs.
        editor = mSp.edit();
        switch (v.getId()) {
            case R.id.cv_white_light:
                // The toggle reads the view's check state rather than status, because clearStatus
                // has just zeroed status. Example: with white checked, a click clears all four
                // flags, then status[0] = !true = false, leaving every tab off. With white
                // unchecked, it becomes the only checked tab.
                clearStatus();
                status[0] = !mWhiteLight.isCheced();
                editor.putBoolean(NOX_LIGHT_SET_FUNCTION + 0, status[0]);
                mWhiteLight.setViewChecked(status[0]);
                mColorful.setViewChecked(false);
                mMore.setViewChecked(false);
                mSet.setViewChecked(false);
                break;
            case R.id.cv_colorful:
                clearStatus();
                status[1] = !mColorful.isCheced();
                editor.putBoolean(NOX_LIGHT_SET_FUNCTION + 1, status[1]);
                mColorful.setViewChecked(status[1]);
                mWhiteLight.setViewChecked(false);
                mMore.setViewChecked(false);
                mSet.setViewChecked(false);
                break;
            case R.id.cv_more:
                clearStatus();
                status[2] = !mMore.isCheced();
                editor.putBoolean(NOX_LIGHT_SET_FUNCTION + 2, status[2]);
                mMore.setViewChecked(status[2]);
                mColorful.setViewChecked(false);
                mWhiteLight.setViewChecked(false);
                mSet.setViewChecked(false);
                break;
            case R.id.cv_set:
                clearStatus();
                status[3] = !mSet.isCheced();
                editor.putBoolean(NOX_LIGHT_SET_FUNCTION + 3, status[3]);
                mSet.setViewChecked(status[3]);
                mColorful.setViewChecked(false);
                mMore.setViewChecked(false);
                mWhiteLight.setViewChecked(false);
                break;
        }
        // commit writes the cleared flags and the new one together and blocks until they are
        // stored.
        editor.commit();
    }

    /**
     * Resets all four flags and queues false for each key. The caller's later putBoolean for the
     * clicked tab overrides that key before commit.
     */
    private void clearStatus() {
        for (int i = 0; i < status.length; i++) {
            status[i] = false;
            editor.putBoolean(NOX_LIGHT_SET_FUNCTION + i, false);
        }
    }
}
