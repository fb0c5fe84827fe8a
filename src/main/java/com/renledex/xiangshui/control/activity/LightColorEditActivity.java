/*
 * Lets the user edit five light colours, each with a small circle in the bottom row and a gradient
 * view plus colour wheel above it, and previews every change live on the device through
 * INoxManager. Startup reads stored gesture info, or per-circle preferences when there is none,
 * and builds one NoxLight per circle in mapList. Wheel drags feed SendColorControlTask and height
 * drags feed WhiteValueControlTask; these background threads poll queued values and push them to
 * the device, and myHandler redraws the views on the main thread. Saving sends the list with
 * gestureLightListSet; a successful type 7007 data callback then posts each changed colour to the
 * server, and the screen closes when the count of successful replies reaches the number of posts.
 */
package com.renledex.xiangshui.control.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.control.view.SmallCircleView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.GradientView;
import com.renledex.xiangshui.scenes.view.WheelMenu;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Acts as the listener for all five gradient views and all five wheel menus, so no callback tells
 * which circle fired; every handler works on mCurrentCircle instead.
 */
public class LightColorEditActivity extends BaseNetActivity implements GradientView.OnColorChangedListener, WheelMenu.WheelChangeListener {
    @InjectView(R.id.lightset_gv_01)
    GradientView lightsetGv01;
    @InjectView(R.id.lightset_gv_02)
    GradientView lightsetGv02;
    @InjectView(R.id.lightset_gv_03)
    GradientView lightsetGv03;
    @InjectView(R.id.lightset_gv_04)
    GradientView lightsetGv04;
    @InjectView(R.id.lightset_gv_05)
    GradientView lightsetGv05;
    /**
     * Base hue angle of each circle's starting colour, set by initBottomView from
     * SceneUtils.getAngle. initViews rotates the wheel by it, and sendColor adds it to every drag
     * angle.
     */
    private float angle_01;
    private float angle_02;
    private float angle_03;
    private float angle_04;
    private float angle_05;
    @InjectView(R.id.lightset_rl_container_01)
    RelativeLayout lightsetRlContainer01;
    @InjectView(R.id.lightset_rl_container_02)
    RelativeLayout lightsetRlContainer02;
    @InjectView(R.id.lightset_rl_container_03)
    RelativeLayout lightsetRlContainer03;
    @InjectView(R.id.lightset_rl_container_04)
    RelativeLayout lightsetRlContainer04;
    @InjectView(R.id.lightset_rl_container_05)
    RelativeLayout lightsetRlContainer05;
    @InjectView(R.id.wheelMenu_01)
    WheelMenu wheelMenu01;
    @InjectView(R.id.wheelMenu_02)
    WheelMenu wheelMenu02;
    @InjectView(R.id.wheelMenu_03)
    WheelMenu wheelMenu03;
    @InjectView(R.id.wheelMenu_04)
    WheelMenu wheelMenu04;
    @InjectView(R.id.wheelMenu_05)
    WheelMenu wheelMenu05;
    @InjectView(R.id.scv_color_1)
    SmallCircleView scvColor1;
    @InjectView(R.id.scv_color_2)
    SmallCircleView scvColor2;
    @InjectView(R.id.scv_color_3)
    SmallCircleView scvColor3;
    @InjectView(R.id.scv_color_4)
    SmallCircleView scvColor4;
    @InjectView(R.id.scv_color_5)
    SmallCircleView scvColor5;
    @InjectView(R.id.lightset_top_set)
    FrameLayout mStatusContainer;

    /**
     * Rebuilt by saveConfig in circle order from mapList, then stored as JSON and sent to the
     * device in one call.
     */
    private List<NoxLight> lights;
    private Device mDevice;
    private INoxManager noxManager;
    /**
     * Screen density. It scales the gradient centre radius and the default small-dot positions, so
     * that a value such as 200 becomes 200 * scale pixels.
     */
    float scale;
    /**
     * Holds the current light of each circle and is the only record of its colour. getHeight and
     * setCenterGvColor change the entries in place, and saveConfig and getColorValue read them.
     */
    private Map<SMALLCIRCLETYPE, NoxLight> mapList;
    /**
     * Server items for the five colours, reordered by getColorInfos to match list and colors, so
     * that index i in save2Net always refers to the same circle.
     */
    private List<Nox2GestureItem> colorsGestureList;
    /**
     * One shared editor over mSp. Each batch of puts takes effect only at the following commit.
     */
    private SharedPreferences.Editor editor;
    /**
     * Parsed gesture info. save2Net writes the new colour strings into it, and each successful
     * reply stores it back under the device type.
     */
    Nox2Gesture mData;
    /**
     * Number of update posts sent by save2Net; onHttpCallback compares netCount against it.
     */
    private int size = 0;
    /**
     * Setting item name for each index, sorted in the same order as list.
     */
    private String[] colors = new String[5];
    /**
     * One "r,g,b,w" string array per circle in sorted order. When it has any entries,
     * initBottomView reads colours from it instead of from preferences.
     */
    private List<String[]> list = new ArrayList<>();
    /**
     * Collects the lights in the order initBottomView builds them.
     */
    private List<NoxLight> initMapList;
    private WhiteValueControlTask wControlTask;
    private SendColorControlTask ColorTask;
    /**
     * Key suffixes that are prefixed with the circle enum name, so the red key of circle one reads
     * SMALL_TYPE_FIRSTlight_color_edit_red.
     */
    public final static String VALUE_COLOR_R="light_color_edit_roate";
    public final static String VALUE_COLOR_RED="light_color_edit_red";
    public final static String VALUE_COLOR_GREEN="light_color_edit_green";
    public final static String VALUE_COLOR_BLUE="light_color_edit_blue";
    public final static String VALUE_COLOR_W="light_color_edit_w";
    /**
     * The light being previewed. smallColor2Main points it at the selected circle's object in
     * mapList, so a write to it, such as w in WhiteValueControlTask, changes that map entry too.
     */
    public NoxLight colorfulLightConfig = new NoxLight();

    /**
     * The only message myHandler handles; it redraws the current circle from colorfulLightConfig.
     */
    private final static int MSG_SET_COLOR = 0;

    /**
     * One flag per circle index, set when that circle's hue or white value changes. The flags
     * decide isModify and which items save2Net posts; selecting a circle alone never sets one.
     */
    private boolean[] colorChagned = {false, false, false, false, false};


    /**
     * The five circles in display order. Each ordinal matches the index used by types, mRlList,
     * list, colors and getColorValue.
     */
    public enum SMALLCIRCLETYPE {
        SMALL_TYPE_FIRST,
        SMALL_TYPE_SECEND,
        SMALL_TYPE_THIRD,
        SMALL_TYPE_FOURTH,
        SMALL_TYPE_LAST
    }

    //存储五个小亮点中心的位置
    private final static String KEY_CURRENT_CIRCLE_CURRENT_X = "circle_point_current_x";
    /**
     * Every key is prefixed with the circle name and TAG. CURRENT holds the last touched dot
     * position, and PRE holds the position captured when the circle was last shown, which a
     * discard writes back over CURRENT.
     */
    private final static String KEY_CURRENT_CIRCLE_CURRENT_Y = "circle_point_current_y";
    private final static String KEY_CURRENT_CIRCLE_PRE_X = "circle_point_pre_x";
    private final static String KEY_CURRENT_CIRCLE_PRE_Y = "circle_point_pre_y";

    /**
     * Index-aligned with mRlList, which is how showViewVisiable maps a circle type to its
     * container.
     */
    private SMALLCIRCLETYPE types[] = new SMALLCIRCLETYPE[]{SMALLCIRCLETYPE.SMALL_TYPE_FIRST,
            SMALLCIRCLETYPE.SMALL_TYPE_SECEND,
            SMALLCIRCLETYPE.SMALL_TYPE_THIRD,
            SMALLCIRCLETYPE.SMALL_TYPE_FOURTH,
            SMALLCIRCLETYPE.SMALL_TYPE_LAST
    };
    /**
     * The five circle containers in enum order, filled in initData after injection.
     */
    private List<RelativeLayout> mRlList = new ArrayList<>();

    /**
     * The circle every wheel, height and position callback applies to; it changes only in onClick.
     */
    private SMALLCIRCLETYPE mCurrentCircle = SMALLCIRCLETYPE.SMALL_TYPE_FIRST;
    /**
     * Set by user actions. Until it is true, smallColor2Main updates views only and sends nothing
     * to the device.
     */
    private boolean isChangedOrNot = false;
    /**
     * Each flag records that the circle's wheel image has already been set, so it is loaded only
     * on first display.
     */
    private boolean showView_01 = false;
    private boolean showView_02 = false;
    private boolean showView_03 = false;
    private boolean showView_04 = false;
    private boolean showView_05 = false;

    /**
     * Order matters: initData needs the injected views, initViews reads scale, the angles and
     * mapList from initData, and initManager comes last because its callback may update the status
     * views at once.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_light_color_edit);
        ButterKnife.inject(this);
        initData();
        initViews();
        initManager();
    }

    @Override
    protected void onResume() {
        // Registers the callback under TAG on each resume and onPause removes it, so device events
        // reach this screen only while it is in front.
        super.onResume();

        if (noxManager != null)
            noxManager.registCallBack(callBack, TAG);
    }

    /**
     * Gives every wheel 360 divisions and wires each gradient view and wheel to this activity,
     * then shows circle one as selected.
     */
    private void initViews() {
        //第一个
        wheelMenu01.setDivCount(360);
        wheelMenu01.setSelected(true);
        lightsetGv01.setCenterRadusRate(scale / 2);
        lightsetGv01.setOnColorChangedListener(this);
        wheelMenu01.setWheelChangeListener(this);


        //第二个
        wheelMenu02.setDivCount(360);
        wheelMenu02.setSelected(true);
        lightsetGv02.setCenterRadusRate(scale / 2);
        lightsetGv02.setOnColorChangedListener(this);
        wheelMenu02.setWheelChangeListener(this);

        //第三个
        wheelMenu03.setDivCount(360);
        wheelMenu03.setSelected(true);
        lightsetGv03.setCenterRadusRate(scale / 2);
        lightsetGv03.setOnColorChangedListener(this);
        wheelMenu03.setWheelChangeListener(this);
        //第四个
        wheelMenu04.setDivCount(360);
        wheelMenu04.setSelected(true);
        lightsetGv04.setCenterRadusRate(scale / 2);
        lightsetGv04.setOnColorChangedListener(this);
        wheelMenu04.setWheelChangeListener(this);
        //第五个
        wheelMenu05.setDivCount(360);
        wheelMenu05.setSelected(true);
        lightsetGv05.setCenterRadusRate(scale / 2);
        lightsetGv05.setOnColorChangedListener(this);
        wheelMenu05.setWheelChangeListener(this);

        // Starts each wheel turned to its circle's stored hue, so a drag continues from that
        // colour; sendColor adds the same base angle.
        wheelMenu01.setRotation(angle_01);
        wheelMenu02.setRotation(angle_02);
        wheelMenu03.setRotation(angle_03);
        wheelMenu04.setRotation(angle_04);
        wheelMenu05.setRotation(angle_05);

        // isChangedOrNot is still false here and noxManager is not yet created, so this only sets
        // up views.
        smallColor2Main(mCurrentCircle);
        scvColor1.CircleClick(true);
        scvColor2.CircleClick(false);
        scvColor3.CircleClick(false);
        scvColor4.CircleClick(false);
        scvColor5.CircleClick(false);

        // Save button: with any circle changed it starts saveConfig, whose callbacks later hide
        // the loading view; with nothing changed it ends the preview and closes.
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                showLoading();
                if (isModify()) {
                    saveConfig();
                } else {
                    if (noxManager != null) {
                        noxManager.preview((byte) 0, (byte) 0, (byte) 1);
                    }
                    finish();
                }
            }
        });
        // Cancel button behaves like the back key through goBack.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                showLoading();
                goBack();
            }
        });
    }

    /**
     * Must run after ButterKnife.inject, since mRlList stores the injected containers and
     * initBottomView writes to the small circle views.
     */
    private void initData() {
        // Takes the user's device of type 12. Later branches and preference keys also test or use
        // deviceType 12.
        mDevice = GlobalInfo.user.getDevice((short) 12);
        scale = this.getResources().getDisplayMetrics().density;
        mapList = new HashMap<>();
        initMapList = new ArrayList<>();
        lights = new ArrayList<>();
        editor = mSp.edit();
        mRlList.add(lightsetRlContainer01);
        mRlList.add(lightsetRlContainer02);
        mRlList.add(lightsetRlContainer03);
        mRlList.add(lightsetRlContainer04);
        mRlList.add(lightsetRlContainer05);

        //初始化5种颜色值
        getColorInfos();
        initBottomView(SMALLCIRCLETYPE.SMALL_TYPE_FIRST);
        initBottomView(SMALLCIRCLETYPE.SMALL_TYPE_SECEND);
        initBottomView(SMALLCIRCLETYPE.SMALL_TYPE_THIRD);
        initBottomView(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH);
        initBottomView(SMALLCIRCLETYPE.SMALL_TYPE_LAST);

        // colorfulLightConfig already points at circle one's light here, set by the first
        // initBottomView call, so this touches that object.
        colorfulLightConfig.brightness = 100;

        // Full turn around the view's centre every 200 ms, repeated with no end and at constant
        // speed; initConnecting starts it on the status spinner.
        animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
    }

    /**
     * Builds one circle's NoxLight, shows its colour in the bottom dot and records its base hue.
     * When list is empty, preferences give each channel with a default for that circle; a null
     * list entry falls back to red 255,0,0 with white 0.
     */
    private void initBottomView(SMALLCIRCLETYPE currentcircle) {
        switch (currentcircle) {
            case SMALL_TYPE_FIRST:
                int colorR1;
                int colorGreen1;
                int colorBlue1;
                int colorWhite1;
                NoxLight light01 = new NoxLight();
                if (list != null&&list.size()>0) {
                    String[] color = list.get(0);
                    if (color != null) {
                        // The entry is a split "r,g,b,w" string, so fields 0 to 3 parse as red,
                        // green, blue and white, for example "255,100,0,0".
                        colorR1 = Integer.valueOf(color[0]);
                        colorGreen1 = Integer.valueOf(color[1]);
                        colorBlue1 = Integer.valueOf(color[2]);
                        colorWhite1 = Integer.valueOf(color[3]);

                    } else {
                        colorWhite1 = 0;
                        colorBlue1 = colorGreen1 = 0;
                        colorR1 = 255;
                    }

                } else {
                    // Keys are the circle name plus a suffix, written by sendColor and getHeight;
                    // the defaults here give pure red 255,0,0 with white 0.
                    colorR1 =  mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_FIRST+VALUE_COLOR_RED, 255);
                    colorGreen1 =  mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_FIRST+VALUE_COLOR_GREEN, 0);
                    colorBlue1 =  mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_FIRST+VALUE_COLOR_BLUE, 0);
                    colorWhite1 =  mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_FIRST+VALUE_COLOR_W, 0);
                }

                // The byte cast keeps 0..255 as -128..127; for example 200 becomes -56, and
                // byteswitchint turns it back into 200.
                light01.r = (byte) colorR1;
                light01.g = (byte) colorGreen1;
                light01.b = (byte) colorBlue1;
                light01.w = (byte) colorWhite1;
                light01.brightness = 100;
                // Every circle is sent in LIGHT control mode with brightness 100.
                light01.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;

                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_FIRST, light01);

                //默认红色
                scvColor1.setNewCenterColor(Color.rgb(colorR1, colorGreen1, colorBlue1));
                // Base hue of this colour as computed by SceneUtils. initViews rotates wheelMenu01
                // by it and sendColor adds it to each drag angle.
                angle_01 = SceneUtils.getAngle(light01, 1);
                // Circle one is selected at startup, so the previewed light starts as its object.
                colorfulLightConfig=light01;
                initMapList.add(light01);
                break;
            case SMALL_TYPE_SECEND:
                int colorR2;
                int colorGreen2;
                int colorBlue2;
                int colorWhite2;
                NoxLight light02 = new NoxLight();
                if (list != null&&list.size()>0) {
                    String[] color = list.get(1);
                    if (color != null) {
                        colorR2 = Integer.valueOf(color[0]);
                        colorGreen2 = Integer.valueOf(color[1]);
                        colorBlue2 = Integer.valueOf(color[2]);
                        colorWhite2 = Integer.valueOf(color[3]);

                    } else {
                        colorWhite2 = 0;
                        colorBlue2 = colorGreen2 =  0;
                        colorR2 = 255;
                    }

                } else {
                    // Defaults for circle two are 255,100,0 with white 0.
                    colorR2 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_SECEND+VALUE_COLOR_RED, 255);
                    colorGreen2 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_SECEND+VALUE_COLOR_GREEN, 100);
                    colorBlue2 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_SECEND+VALUE_COLOR_BLUE, 0);
                    colorWhite2 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_SECEND+VALUE_COLOR_W, 0);
                }
                light02.r = (byte) colorR2;
                light02.g = (byte) colorGreen2;
                light02.b = (byte) colorBlue2;
                light02.w = (byte) colorWhite2;
                light02.brightness = 100;
                light02.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;

                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_SECEND, light02);
                scvColor2.setNewCenterColor(Color.rgb(colorR2, colorGreen2, colorBlue2));
                angle_02 = SceneUtils.getAngle(light02, 1);
                initMapList.add(light02);
                break;
            case SMALL_TYPE_THIRD:
                int colorR3;
                int colorGreen3;
                int colorBlue3;
                int colorWhite3;
                NoxLight light03 = new NoxLight();
                if (list != null&&list.size()>0) {
                    String[] color = list.get(2);
                    if (color != null) {
                        colorR3 = Integer.valueOf(color[0]);
                        colorGreen3 = Integer.valueOf(color[1]);
                        colorBlue3 = Integer.valueOf(color[2]);
                        colorWhite3 = Integer.valueOf(color[3]);

                    } else {
                        colorWhite3 = 0;
                        colorBlue3 = colorGreen3 =  0;
                        colorR3 = 255;
                    }

                } else {
                    // Defaults for circle three are 0,255,255 with white 0.
                    colorR3 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_THIRD+VALUE_COLOR_RED, 0);
                    colorGreen3 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_THIRD+VALUE_COLOR_GREEN, 255);
                    colorBlue3 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_THIRD+VALUE_COLOR_BLUE, 255);
                    colorWhite3 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_THIRD+VALUE_COLOR_W, 0);
                }
                light03.r = (byte) colorR3;
                light03.g = (byte) colorGreen3;
                light03.b = (byte) colorBlue3;
                light03.w = (byte) colorWhite3;
                light03.brightness = 100;
                light03.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;

                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_THIRD, light03);
                scvColor3.setNewCenterColor(Color.rgb(colorR3, colorGreen3, colorBlue3));
                angle_03 = SceneUtils.getAngle(light03, 1);
                initMapList.add(light03);
                break;
            case SMALL_TYPE_FOURTH:
                int colorR4;
                int colorGreen4;
                int colorBlue4;
                int colorWhite4;
                NoxLight light04 = new NoxLight();
                if (list != null&&list.size()>0) {
                    String[] color = list.get(3);
                    if (color != null) {
                        colorR4 = Integer.valueOf(color[0]);
                        colorGreen4 = Integer.valueOf(color[1]);
                        colorBlue4 = Integer.valueOf(color[2]);
                        colorWhite4 = Integer.valueOf(color[3]);

                    } else {
                        colorWhite4 = 0;
                        colorBlue4 =  0;
                        colorGreen4 = 0;
                        colorR4 = 255;
                    }

                } else {
                    // Defaults for circle four are 0,125,255 with white 0.
                    colorR4 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH+VALUE_COLOR_RED, 0);
                    colorGreen4 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH+VALUE_COLOR_GREEN, 125);
                    colorBlue4 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH+VALUE_COLOR_BLUE, 255);
                    colorWhite4 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH+VALUE_COLOR_W, 0);
                }
                light04.r = (byte) colorR4;
                light04.g = (byte) colorGreen4;
                light04.b = (byte) colorBlue4;
                light04.w = (byte) colorWhite4;
                light04.brightness = 100;
                light04.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;

                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH, light04);
                scvColor4.setNewCenterColor(Color.rgb(colorR4, colorGreen4, colorBlue4));
                angle_04 = SceneUtils.getAngle(light04, 1);
                initMapList.add(light04);
                break;
            case SMALL_TYPE_LAST:
                int colorR5;
                int colorGreen5;
                int colorBlue5;
                int colorWhite5;
                NoxLight light05 = new NoxLight();
                if (list != null&&list.size()>0) {
                    String[] color = list.get(4);
                    if (color != null) {
                        colorR5 = Integer.valueOf(color[0]);
                        colorGreen5 = Integer.valueOf(color[1]);
                        colorBlue5 = Integer.valueOf(color[2]);
                        colorWhite5 = Integer.valueOf(color[3]);

                    } else {
                        colorWhite5 = 0;
                        colorBlue5 =  0;
                        colorGreen5 = 0;
                        colorR5 = 255;
                    }

                } else {
                    // Defaults for circle five are 155,0,255 with white 0.
                    colorR5 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_LAST+VALUE_COLOR_RED, 155);
                    colorGreen5 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_LAST+VALUE_COLOR_GREEN, 0);
                    colorBlue5 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_LAST+VALUE_COLOR_BLUE, 255);
                    colorWhite5 = mSp.getInt(SMALLCIRCLETYPE.SMALL_TYPE_LAST+VALUE_COLOR_W, 0);
                }
                light05.r = (byte) colorR5;
                light05.g = (byte) colorGreen5;
                light05.b = (byte) colorBlue5;
                light05.w = (byte) colorWhite5;
                light05.brightness = 100;
                light05.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;

                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_LAST, light05);
                scvColor5.setNewCenterColor(Color.rgb(colorR5, colorGreen5, colorBlue5));
                angle_05 = SceneUtils.getAngle(light05, 1);
                initMapList.add(light05);
                break;
        }
    }

    /**
     * Selects a circle: sets isChangedOrNot so smallColor2Main sends the circle's light to the
     * device, then highlights only the clicked dot. colorChagned stays as it is, so switching
     * circles alone does not count as an edit.
     */
    @OnClick({R.id.scv_color_1, R.id.scv_color_2, R.id.scv_color_3, R.id.scv_color_4, R.id.scv_color_5})
    @Override
    public void onClick(View v) {
        isChangedOrNot = true;
        switch (v.getId()) {
            case R.id.scv_color_1:
                mCurrentCircle = SMALLCIRCLETYPE.SMALL_TYPE_FIRST;
                smallColor2Main(mCurrentCircle);
                scvColor1.CircleClick(true);
                scvColor2.CircleClick(false);
                scvColor3.CircleClick(false);
                scvColor4.CircleClick(false);
                scvColor5.CircleClick(false);
                break;
            case R.id.scv_color_2:
                mCurrentCircle = SMALLCIRCLETYPE.SMALL_TYPE_SECEND;
                smallColor2Main(mCurrentCircle);
                scvColor1.CircleClick(false);
                scvColor2.CircleClick(true);
                scvColor3.CircleClick(false);
                scvColor4.CircleClick(false);
                scvColor5.CircleClick(false);
                break;
            case R.id.scv_color_3:
                mCurrentCircle = SMALLCIRCLETYPE.SMALL_TYPE_THIRD;
                smallColor2Main(mCurrentCircle);
                scvColor1.CircleClick(false);
                scvColor2.CircleClick(false);
                scvColor3.CircleClick(true);
                scvColor4.CircleClick(false);
                scvColor5.CircleClick(false);
                break;
            case R.id.scv_color_4:
                mCurrentCircle = SMALLCIRCLETYPE.SMALL_TYPE_FOURTH;
                smallColor2Main(mCurrentCircle);
                scvColor1.CircleClick(false);
                scvColor2.CircleClick(false);
                scvColor3.CircleClick(false);
                scvColor4.CircleClick(true);
                scvColor5.CircleClick(false);
                break;
            case R.id.scv_color_5:
                mCurrentCircle = SMALLCIRCLETYPE.SMALL_TYPE_LAST;
                smallColor2Main(mCurrentCircle);
                scvColor1.CircleClick(false);
                scvColor2.CircleClick(false);
                scvColor3.CircleClick(false);
                scvColor4.CircleClick(false);
                scvColor5.CircleClick(true);
                break;

            default:
                break;
        }
    }

    /**
     * Shows only the chosen circle's container, makes that circle's light the previewed one, sends
     * it if the user has acted, sets the wheel image on first display, paints the gradient centre
     * and restores the dot position through initCircle.
     */
    private void smallColor2Main(SMALLCIRCLETYPE mType) {
        showViewVisiable(mType);

        NoxLight light = getCurrentNoxLight(mType);
        // Converts the signed bytes back to 0..255 before Color.rgb; a stored -1 becomes 255.
        int color = Color.rgb(byteswitchint(light.r), byteswitchint(light.g), byteswitchint(light.b));
        // Aliases the map entry instead of copying it, so later edits through colorfulLightConfig
        // land in mapList.
        colorfulLightConfig=light;

       if(isChangedOrNot) {
           if (noxManager != null) {
               noxManager.lightOpen(colorfulLightConfig);
           }
       }
        switch (mType) {
            case SMALL_TYPE_FIRST:
                // Loads the wheel image only the first time this circle is shown.
                if (!showView_01) {
                    wheelMenu01.setWheelImage(R.drawable.device_colorful_circle);
                    showView_01 = true;
                }
                lightsetGv01.setNewCenterColor(color);

                break;
            case SMALL_TYPE_SECEND:
                if (!showView_02) {
                    wheelMenu02.setWheelImage(R.drawable.device_colorful_circle);
                    showView_02 = true;
                }
                lightsetGv02.setNewCenterColor(color);
                break;
            case SMALL_TYPE_THIRD:
                if (!showView_03) {
                    wheelMenu03.setWheelImage(R.drawable.device_colorful_circle);
                    showView_03 = true;
                }
                lightsetGv03.setNewCenterColor(color);
                break;
            case SMALL_TYPE_FOURTH:
                if (!showView_04) {
                    wheelMenu04.setWheelImage(R.drawable.device_colorful_circle);
                    showView_04 = true;
                }
                lightsetGv04.setNewCenterColor(color);
                break;
            case SMALL_TYPE_LAST:
                if (!showView_05) {
                    wheelMenu05.setWheelImage(R.drawable.device_colorful_circle);
                    showView_05 = true;
                }
                lightsetGv05.setNewCenterColor(color);
                break;
        }
        // Runs after mCurrentCircle-based drawing because initCircle reads the position stored for
        // mCurrentCircle.
        initCircle();
    }

    /**
     * Restores the current circle's dot from its CURRENT keys and copies that position to the PRE
     * keys so a discard can return to it. With scale 2 and nothing stored, x = 200*2*0.5 = 200 and
     * y = 400 - 24 = 376.
     */
    private  void initCircle(){
        int x = mSp.getInt(mCurrentCircle + TAG + KEY_CURRENT_CIRCLE_CURRENT_X, (int) (200 * scale * 0.5));
        int y = mSp.getInt(mCurrentCircle + TAG + KEY_CURRENT_CIRCLE_CURRENT_Y, (int) (200 * scale - 24 * scale * 0.5));
        editor.putInt(mCurrentCircle + TAG + KEY_CURRENT_CIRCLE_PRE_X, x);
        editor.putInt(mCurrentCircle + TAG + KEY_CURRENT_CIRCLE_PRE_Y, y);
        editor.commit();
        switch (mCurrentCircle) {
            case SMALL_TYPE_FIRST:
                lightsetGv01.setCircleLocation(x, y);
                break;
            case SMALL_TYPE_SECEND:
                lightsetGv02.setCircleLocation(x, y);
                break;
            case SMALL_TYPE_THIRD:
                lightsetGv03.setCircleLocation(x, y);
                break;
            case SMALL_TYPE_FOURTH:
                lightsetGv04.setCircleLocation(x, y);
                break;
            case SMALL_TYPE_LAST:
                lightsetGv05.setCircleLocation(x, y);
                break;

        }
    }

    /**
     * Hides every container and then shows the one whose index matches mType, so exactly one stays
     * visible for any valid type.
     */
    private void showViewVisiable(SMALLCIRCLETYPE mType) {
        for (int i = 0; i < types.length; i++) {
            mRlList.get(i).setVisibility(View.GONE);
            if (mType == types[i]) {
                mRlList.get(i).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the manager for mDevice. When it is already connected, the callback's connected
     * branch is invoked directly, which starts the preview and sets the status bar; otherwise
     * ConnectDevice shows a status and starts connecting.
     */
    private void initManager() {
        noxManager = (INoxManager) DeviceManager.getManager(this, mDevice);
        if (noxManager != null) {
            if (noxManager.isConnected()) {
                callBack.onStateChange(noxManager, TAG, CONNECTION_STATE.CONNECTED);
            } else {
                ConnectDevice();
            }
        }
    }

    /**
     * For each index it first writes the current colour string into mData, then posts changed ones
     * with request id 1024, counting each post in size. A blank deviceId returns at once, so later
     * indexes are neither updated nor posted.
     */
    private void save2Net() {
        for (int i = 0; i < colorChagned.length; i++) {
            // mData.getColor() is the same list object as colorsGestureList after getColorInfos,
            // so index i here is in sorted circle order.
            if (mData != null)
                mData.getColor().get(i).setSettingValue(getColorValue(i));
            if (colorChagned[i]) {
                String settingItem = colors[i];
                String settingValue = getColorValue(i);
                HashMap<String, Object> params = new HashMap<>();
                if (colorsGestureList != null) {
                    int seqid = colorsGestureList.get(i).getSeqid();
                    String did = colorsGestureList.get(i).getDeviceId();
                    int type = colorsGestureList.get(i).getDeviceType();
                    if (TextUtils.isEmpty(did))
                        return;
                    params.put("seqid", seqid);
                    params.put("deviceId", did);
                    params.put("deviceType", type);
                    params.put("settingItem", settingItem);
                    params.put("settingValue", settingValue);
                    // Each reply comes back to onHttpCallback with request id 1024.
                    NetUtils.executPost(mContext, 1024, "/pro/config/device/setting/update", params, ResultCommon.class);
                    size++;
                }

            }
        }
    }

    /**
     * Formats a circle's light as unsigned "r,g,b,w"; bytes -1,100,0,0 give "255,100,0,0", the
     * same format initBottomView parses.
     */
    private String getColorValue(int index) {
        SMALLCIRCLETYPE mType = null;
        switch (index) {
            case 0:
                mType = SMALLCIRCLETYPE.SMALL_TYPE_FIRST;
                break;
            case 1:
                mType = SMALLCIRCLETYPE.SMALL_TYPE_SECEND;
                break;
            case 2:
                mType = SMALLCIRCLETYPE.SMALL_TYPE_THIRD;
                break;
            case 3:
                mType = SMALLCIRCLETYPE.SMALL_TYPE_FOURTH;
                break;
            case 4:
                mType = SMALLCIRCLETYPE.SMALL_TYPE_LAST;
                break;
        }
        NoxLight light = mapList.get(mType);
        return byteswitchint(light.r) + "," + byteswitchint(light.g) + "," + byteswitchint(light.b) + "," + byteswitchint(light.w);
    }

    /**
     * Maps a signed byte to 0..255: -56 gives 256 - 56 = 200, while 0..127 pass through unchanged.
     */
    private int byteswitchint(Byte data) {
        if (data < 0) {
            return 256 + data;
        } else {
            return data;
        }
    }

    /**
     * Offline, it offers to discard or retry. Online, for device type 12, it also requires the
     * current WiFi name to match the one stored under wifi_name12 and refuses mobile data. It then
     * sends all five lights to the device; the outcome arrives as a type 7007 data callback.
     */
    private void saveConfig() {
        if (!NetUtils.isNetworkConnected(mContext)) {
            DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter)
                    , getString(R.string.try_next_time), getString(R.string.retry)
                    , new DialogUtil.AlertDialogListener() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    dialog.dismiss();
                    // Discarding copies every circle's PRE position back over CURRENT, so dot
                    // moves made during this edit do not show next time.
                    for (int i = 0; i < types.length; i++) {
                        int x = mSp.getInt(types[i] + TAG + KEY_CURRENT_CIRCLE_PRE_X, (int) (200 * scale * 0.5));
                        int y = mSp.getInt(types[i] + TAG + KEY_CURRENT_CIRCLE_PRE_Y, (int) ( 24* scale));
                        editor.putInt(types[i] + TAG + KEY_CURRENT_CIRCLE_CURRENT_X,x);
                        editor.putInt(types[i] + TAG + KEY_CURRENT_CIRCLE_CURRENT_Y,y);

                    }
                    editor.commit();

                    finish();
                }

                @Override
                public void onConfirm() {

                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    dialog.dismiss();
                    // Retry runs the whole check again, so the dialog reappears while the network
                    // is still down.
                    saveConfig();
                }
            });
            return;
        }

        if (mDevice.deviceType == 12) {
            String lastWifiName = SPUtils.getWithUserId("wifi_name12", "");
            if (NetUtils.isWifiConnected(this)) {
                String wifiSSID = DialogUtil.getWifiSsid(this);
                // The save goes ahead only when the phone's WiFi name equals the stored one; a
                // mismatch stops here with a warning and hides the loading view.
                if (!wifiSSID.equals(lastWifiName)) {
                    hideLoading();
                    DialogUtil.showWarningTips(this, getString(R.string.noxw_different_wifi), getString(R.string.confirm));
                    return;
                }
            } else if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                hideLoading();
                DialogUtil.showNoWifiTips(this);
                return;
            }
        }

        // Maps index to circle type so lights is in circle order; with all five entries built,
        // mapList.size() is 5.
        lights.clear();
        for (int i = 0; i < mapList.size(); i++) {
            NoxLight light = null;
            switch (i) {
                case 0:
                    light = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_FIRST);
                    break;
                case 1:
                    light = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_SECEND);
                    break;
                case 2:
                    light = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_THIRD);
                    break;
                case 3:
                    light = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH);
                    break;
                case 4:
                    light = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_LAST);
                    break;
                default:
                    break;
            }
            lights.add(light);
        }

        // Keeps the full list as JSON under the user, independent of whether the device or server
        // steps succeed.
        SPUtils.saveWithUserId("key_nox2w_gesture_custom_color",new Gson().toJson(lights));
        if (noxManager != null)
            noxManager.gestureLightListSet(lights);

    }

    /**
     * For device type 12 it chooses a status view: on WiFi, by the manager's state; off WiFi, one
     * view when the phone's WiFi switch is off and the disconnected view otherwise. A connect is
     * then requested whenever a manager exists.
     */
    public void ConnectDevice() {
        if (mDevice.deviceType == 12) {
            //如果是手机WiFi连接
            if (NetUtils.isWifiConnected(this)) {
                if (noxManager != null) {
                    if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTING
                            || noxManager.getConnectionState() == CONNECTION_STATE.SCANNING) {
                        // Each code passed to SleepUtil.setView pairs with the helper that fills
                        // the inflated view; code 2 gets the spinning loader.
                        SleepUtil.setView(this, mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
                    } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        SleepUtil.setView(this, mStatusContainer, 0, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                            }
                        });
                    } else if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                        SleepUtil.setView(this, mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initDisConnectView(view);
                            }
                        });
                    }
                }
            } else if (!NetUtils.getPhoneWifiIconSwitch(this)) {
                SleepUtil.setView(this, mStatusContainer, 5, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initNetView(view);
                    }
                });
            }else {
                SleepUtil.setView(this, mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initDisConnectView(view);
                    }
                });
            }

        }
        if (noxManager != null)
            noxManager.connectDevice();
    }

    /**
     * Reads stored gesture info for this device type. If present, it splits each item's "r,g,b,w"
     * value into map by position, records the item names, sorts all of them by the number after
     * the first "r" in each name, and rebuilds list and colorsGestureList in that order.
     */
    private void getColorInfos() {
        String string;
        Gson gson = new Gson();
        string = SPUtils.getWithUserIdAndDeviceType(mDevice.deviceType, "sp_key_gesture_info", "");

        String[] colorValue;
        if (!TextUtils.isEmpty(string)) {
            mData = gson.fromJson(string, Nox2Gesture.class);
        }
        LogUtil.logTemp(TAG + "手势控制信息:" + string);

        if (mData != null) {
            HashMap<Integer, String[]> map = new HashMap<>();
            colorsGestureList = mData.getColor();
            if (colorsGestureList != null) {
                if (colorsGestureList.size() > 0)
                    for (int i = 0; i < colorsGestureList.size(); i++) {
                        // Each settingValue is split on commas, so "255,0,0,0" becomes four fields
                        // that initBottomView parses.
                        colorValue = colorsGestureList.get(i).getSettingValue().split(",");
                        map.put(i, colorValue);
                        colors[i] = colorsGestureList.get(i).getSettingItem();
                    }
            }

            // The sort key is the integer after the first "r" in each name; a name "r3" splits
            // into "" and "3", giving 3. All five names must be set and hold such a number.
            int[] temRs = new int[5];
            for (int i = 0; i < colors.length; i++) {
                String s = colors[i];
                String[] split = s.split("r");
                temRs[i] = Integer.parseInt(split[1]);
            }

            // Copies the items into an array so sort can move them together with keys, names and
            // colour values.
            Nox2GestureItem[] gestureItems = new Nox2GestureItem[5];
            for(int i=0;i<colorsGestureList.size();i++){
                gestureItems[i]=colorsGestureList.get(i);
            }
            sort(temRs, colors, map,gestureItems);
            // Clearing and refilling changes mData's own colour list as well, since both names
            // refer to one object.
            colorsGestureList.clear();
            for (int i = 0; i < map.size(); i++) {
                list.add(map.get(i));
                LogUtil.d("temRs       " + temRs[i]);
                LogUtil.d("colors       " + colors[i]);
                colorValue = map.get(i);
                LogUtil.d(i + "    0    " + colorValue[0]);
                LogUtil.d(i + "     1    " + colorValue[1]);
                LogUtil.d(i + "     2    " + colorValue[2]);
                LogUtil.d("*****************************");
                colorsGestureList.add(gestureItems[i]);
            }
        }
    }


    /**
     * Bubble sort that orders s ascending and moves c, m and gestureItems in the same swaps, so
     * one index keeps naming one colour. Keys {3,1,2} become {1,3,2} and then {1,2,3}; equal keys
     * never swap.
     */
    public void sort(int[] s, String[] c, Map<Integer, String[]> m,Nox2GestureItem gestureItems[]) {
        //外层循环
        for (int i = 0; i < s.length - 1; i++) {
            //内层循环
            for (int j = 0; j < s.length - 1 - i; j++) {
                //如果前边比后边大，则换位置
                if (s[j] > s[j + 1]) {
                    int temp = s[j];
                    s[j] = s[j + 1];
                    s[j + 1] = temp;

                    String temp1 = c[j];
                    c[j] = c[j + 1];
                    c[j + 1] = temp1;

                    // m is keyed by position, so swapping its values for keys j and j+1 mirrors
                    // the array swaps.
                    String[] ss1 = m.get(j);
                    String[] ss2 = m.get(j + 1);
                    m.put(j, ss2);
                    m.put(j + 1, ss1);

                    Nox2GestureItem temp2= gestureItems[j];
                    gestureItems[j] = gestureItems[j + 1];
                    gestureItems[j + 1] = temp2;

                }
            }
        }


    }

    /**
     * Stores the touched dot position as this circle's CURRENT position; the colour itself comes
     * from the wheel path.
     */
    @Override
    public void onColorChanged(final int[] x_y) {
        mSp.edit().putInt(mCurrentCircle + TAG + KEY_CURRENT_CIRCLE_CURRENT_X, x_y[0]).commit();
        mSp.edit().putInt(mCurrentCircle + TAG + KEY_CURRENT_CIRCLE_CURRENT_Y, x_y[1]).commit();


    }

    /**
     * Each height drag starts a new white task, after first sending the current light so the
     * device shows it before values arrive.
     */
    @Override
    public void onBeginGetHeight(float value) {
        if (noxManager != null) {
            noxManager.lightOpen(colorfulLightConfig);
        }


        wControlTask = new WhiteValueControlTask();
        wControlTask.start();
        wControlTask.addValue((int) value);


    }

    /**
     * Ends the drag's task and sends the final value if it differs from the last one sent.
     */
    @Override
    public void onEndGetHeight(float value) {
        wControlTask.stopTask((int) value);
    }

    /**
     * Queues the new white value, stores it under the circle's W key, marks the circle changed and
     * writes the value into its map light; for example 200 is stored as byte -56.
     */
    @Override
    public void getHeight(float value) {
        isChangedOrNot = true;
        wControlTask.addValue((int) value);
        editor.putInt(mCurrentCircle + VALUE_COLOR_W, (int) value).commit();
        switch (mCurrentCircle) {
            case SMALL_TYPE_FIRST:
                colorChagned[0] = true;
                NoxLight light_01 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_FIRST);
                light_01.r = colorfulLightConfig.r;
                light_01.g = colorfulLightConfig.g;
                light_01.b = colorfulLightConfig.b;
                light_01.w = (byte) value;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_FIRST, light_01);
                break;
            case SMALL_TYPE_SECEND:
                colorChagned[1] = true;
                NoxLight light_02 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_SECEND);
                light_02.r = colorfulLightConfig.r;
                light_02.g = colorfulLightConfig.g;
                light_02.b = colorfulLightConfig.b;
                light_02.w = (byte) value;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_SECEND, light_02);
                break;
            case SMALL_TYPE_THIRD:
                colorChagned[2] = true;
                NoxLight light_03 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_THIRD);
                light_03.r = colorfulLightConfig.r;
                light_03.g = colorfulLightConfig.g;
                light_03.b = colorfulLightConfig.b;
                light_03.w = (byte) value;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_THIRD, light_03);
                break;
            case SMALL_TYPE_FOURTH:
                colorChagned[3] = true;
                NoxLight light_04 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH);
                light_04.r = colorfulLightConfig.r;
                light_04.g = colorfulLightConfig.g;
                light_04.b = colorfulLightConfig.b;
                light_04.w = (byte) value;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH, light_04);
                break;
            case SMALL_TYPE_LAST:
                colorChagned[4] = true;
                NoxLight light_05 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_LAST);
                light_05.r = colorfulLightConfig.r;
                light_05.g = colorfulLightConfig.g;
                light_05.b = colorfulLightConfig.b;
                light_05.w = (byte) value;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_LAST, light_05);
                break;
        }
    }

    /**
     * Returns the map light for a circle type; it is the same object that smallColor2Main then
     * uses as colorfulLightConfig.
     */
    private NoxLight getCurrentNoxLight(SMALLCIRCLETYPE c) {
        NoxLight light_01 = null;
        switch (c) {
            case SMALL_TYPE_FIRST:
                light_01 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_FIRST);
                break;
            case SMALL_TYPE_SECEND:
                light_01 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_SECEND);
                break;
            case SMALL_TYPE_THIRD:
                light_01 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_THIRD);
                break;
            case SMALL_TYPE_FOURTH:
                light_01 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH);
                break;
            case SMALL_TYPE_LAST:
                light_01 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_LAST);
                break;
        }
        return light_01;
    }

    /**
     * Only queues the drag angle; the colour task thread turns it into a device command.
     */
    @Override
    public void onSelectionChange(int which, float angle, Point noxColor) {
        ColorTask.addValue((int) angle);
    }

    /**
     * Each wheel drag gets a new colour task, and the current light is sent first.
     */
    @Override
    public void onBegin() {

         ColorTask=new SendColorControlTask();
         ColorTask.start();

        if (noxManager != null) {
            noxManager.lightOpen(colorfulLightConfig);
        }
    }

    /**
     * The final angle goes through stopTask, which sends it unless it equals the last angle sent.
     */
    @Override
    public void onStop(int which, float angle, Point noxColor) {
        ColorTask.stopTask((int) angle);
    }

    /**
     * Last angle handled by sendColor, kept across drags and shared by the task thread and
     * stopTask.
     */
    private float preColorAngle = 0;
    /**
     * Runs on the colour task thread. Negative angles wrap, so -30 becomes 330. A command is sent
     * only when the truncated difference from the previous angle exceeds 1: from 10, an angle of
     * 11.5 is skipped and 12 is sent. The hue is (int)(base + angle) % 360, so base 300 and angle
     * 100 give 40.
     */
    private void sendColor(float angle) {
        if (angle < 0)
            angle = angle % 360 + 360;
        if (Math.abs((int) (Math.abs(preColorAngle) - Math.abs(angle))) > 1) {
            isChangedOrNot = true;
            SleepUtil.setColor((int) (getCurrentAngle(mCurrentCircle) + angle) % 360, 99, noxManager, colorfulLightConfig);
            // The redraw goes through myHandler because this method runs off the main thread.
            myHandler.sendEmptyMessage(MSG_SET_COLOR);

            // Stores the channels read from colorfulLightConfig after the SleepUtil.setColor call;
            // initBottomView reads these keys when no gesture data exists.
            editor.putInt(mCurrentCircle + VALUE_COLOR_RED, byteswitchint(colorfulLightConfig.r));
            editor.putInt(mCurrentCircle + VALUE_COLOR_GREEN, byteswitchint(colorfulLightConfig.g));
            editor.putInt(mCurrentCircle + VALUE_COLOR_BLUE, byteswitchint(colorfulLightConfig.b));
            editor.putInt(mCurrentCircle + VALUE_COLOR_W, byteswitchint(colorfulLightConfig.w));
            editor.commit();
        }
        preColorAngle = angle;
    }
    
    /**
     * Returns the stored base hue of a circle, or 0 for an unmatched type.
     */
    private float getCurrentAngle(SMALLCIRCLETYPE c){
        float angle=0;
        switch (c) {
            case SMALL_TYPE_FIRST:
                angle=angle_01;
                break;
            case SMALL_TYPE_SECEND:
                angle=angle_02;
                break;
            case SMALL_TYPE_THIRD:
                angle=angle_03;
                break;
            case SMALL_TYPE_FOURTH:
                angle=angle_04;
                break;
            case SMALL_TYPE_LAST:
                angle=angle_05;
                break;
        }
        return angle;
    }

    /**
     * Runs on the main thread through myHandler. Paints the previewed colour into the current
     * circle's gradient centre and bottom dot, copies it into its map light and marks the circle
     * changed.
     */
    private void setCenterGvColor() {
        int valueR = byteswitchint(colorfulLightConfig.r);
        int valueG = byteswitchint(colorfulLightConfig.g);
        int valueB = byteswitchint(colorfulLightConfig.b);

        int rgb = Color.rgb(valueR, valueG, valueB);
        switch (mCurrentCircle) {
            case SMALL_TYPE_FIRST:
                lightsetGv01.setNewCenterColor(rgb);
                break;
            case SMALL_TYPE_SECEND:
                lightsetGv02.setNewCenterColor(rgb);
                break;
            case SMALL_TYPE_THIRD:
                lightsetGv03.setNewCenterColor(rgb);
                break;
            case SMALL_TYPE_FOURTH:
                lightsetGv04.setNewCenterColor(rgb);
                break;
            case SMALL_TYPE_LAST:
                lightsetGv05.setNewCenterColor(rgb);
                break;
        }

        switch (mCurrentCircle) {
            case SMALL_TYPE_FIRST:
                scvColor1.setNewCenterColor(rgb);
                NoxLight light_01 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_FIRST);
                light_01.r = (byte) valueR;
                light_01.g = (byte) valueG;
                light_01.b = (byte) valueB;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_FIRST, light_01);
                colorChagned[0] = true;
                break;
            case SMALL_TYPE_SECEND:
                scvColor2.setNewCenterColor(rgb);
                NoxLight light_02 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_SECEND);
                light_02.r = (byte) valueR;
                light_02.g = (byte) valueG;
                light_02.b = (byte) valueB;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_SECEND, light_02);
                colorChagned[1] = true;
                break;
            case SMALL_TYPE_THIRD:
                scvColor3.setNewCenterColor(rgb);
                NoxLight light_03 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_THIRD);
                light_03.r = (byte) valueR;
                light_03.g = (byte) valueG;
                light_03.b = (byte) valueB;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_THIRD, light_03);
                colorChagned[2] = true;
                break;
            case SMALL_TYPE_FOURTH:
                scvColor4.setNewCenterColor(rgb);
                NoxLight light_04 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH);
                light_04.r = (byte) valueR;
                light_04.g = (byte) valueG;
                light_04.b = (byte) valueB;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_FOURTH, light_04);
                colorChagned[3] = true;
                break;
            case SMALL_TYPE_LAST:
                scvColor5.setNewCenterColor(rgb);
                NoxLight light_05 = mapList.get(SMALLCIRCLETYPE.SMALL_TYPE_LAST);
                light_05.r = (byte) valueR;
                light_05.g = (byte) valueG;
                light_05.b = (byte) valueB;
                mapList.put(SMALLCIRCLETYPE.SMALL_TYPE_LAST, light_05);
                colorChagned[4] = true;
                break;
        }
    }

    /**
     * Created while the activity is built on the main thread, so messages sent from the task
     * threads are handled there.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_COLOR:
                    setCenterGvColor();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles replies to the posts from save2Net. Each success raises netCount and stores mData;
     * when netCount reaches size, for example the second success of two posts, the preview ends
     * and the screen closes. A failure resets the count and ends the preview.
     */
    @Override
    protected void onHttpCallback(int requestId, BaseBean result) {
        if (requestId == 1024) {
            hideLoading();
            ResultCommon resultCommon = (ResultCommon) result;
            if (resultCommon != null) {
                if (resultCommon.getStatus() == 0) {
                    netCount++;
                    DialogUtil.showTips(mContext, getString(R.string.save_data_success));
                    if (netCount == size) {
                        if (noxManager != null) {
                            //结束预览
                            noxManager.preview((byte) 0, (byte) 1, (byte) 1);
                            // Closing happens only when a manager exists, together with ending the
                            // preview.
                            finish();
                        }
                    }
                    SPUtils.saveWithUserIdAndDeviceType(mDevice.deviceType, "sp_key_gesture_info", new Gson().toJson(mData));

                } else {
                    netCount = 0;
                    if (noxManager != null) {
                        noxManager.preview((byte) 0, (byte) 0, (byte) 1);
                    }
                    DialogUtil.showTips(mContext, resultCommon.getMsg());
                }
            }
        }
    }

    /**
     * Successful server replies counted toward size.
     */
    private int netCount = 0;

    /**
     * Sends the back key through goBack so unsaved edits trigger the save prompt.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With edits, it asks whether to save. Leaving without saving ends the preview, puts every
     * circle's PRE dot position back and closes; colour values already written to preferences by
     * sendColor and getHeight stay. Saving runs saveConfig. Without edits it just ends the preview
     * and closes.
     */
    private void goBack() {
        if (isModify()) {
            DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.content_modify_save)
                    , getString(R.string.no_save), getString(R.string.save)
                    , new DialogUtil.AlertDialogListener() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    dialog.dismiss();
                    if (noxManager != null) {
                        noxManager.preview((byte) 0, (byte) 0, (byte) 1);
                    }
                    for (int i = 0; i < types.length; i++) {
                        int x = mSp.getInt(types[i] + TAG + KEY_CURRENT_CIRCLE_PRE_X, (int) (200 * scale * 0.5));
                        int y = mSp.getInt(types[i] + TAG + KEY_CURRENT_CIRCLE_PRE_Y, (int) ( 24* scale));
                        editor.putInt(types[i] + TAG + KEY_CURRENT_CIRCLE_CURRENT_X,x);
                        editor.putInt(types[i] + TAG + KEY_CURRENT_CIRCLE_CURRENT_Y,y);

                    }
                    editor.commit();
                    finish();
                }

                @Override
                public void onConfirm() {

                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    dialog.dismiss();
                    saveConfig();
                }
            });
        } else {
            if (noxManager != null) {
                noxManager.preview((byte) 0, (byte) 0, (byte) 1);
            }
            finish();
        }
    }

    /**
     * True as soon as any circle flag is set; false when all five are false.
     */
    private boolean isModify() {
        boolean flag = false;
        for (int i = 0; i < colorChagned.length; i++) {
            if (colorChagned[i]) {
                return true;
            } else {
                flag = false;
            }
        }
        return flag;
    }


    private Animation animation;

    /**
     * Fills the connecting status view with the loading image, spun by the animation built in
     * initData.
     */
    public void initConnecting(final View rootView) {
        ImageView pb = (ImageView) rootView.findViewById(R.id.pb);
        pb.setImageResource(R.drawable.device_loading);
        pb.startAnimation(animation);
    }

    /**
     * Shows the disconnected status. The refresh icon retries ConnectDevice, and a tap elsewhere
     * on the bar opens the connect-failure help page in WebViewActivity.
     */
    private void initDisConnectView(final View rootView) {
        rootView.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView view = (TextView) rootView.findViewById(R.id.tv_connect_status);
        view.setText(String.format(getString(R.string.not_connect), getString(R.string.nox2w_pname)));
        ImageView ivShare = (ImageView) rootView.findViewById(R.id.iv_right_refresh);
        ivShare.setImageResource(R.drawable.device_btn_refresh_nor);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectDevice();
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LightColorEditActivity.this, WebViewActivity.class);
                intent.putExtra("extra_describe_url", true);
                intent.putExtra("extra_url", SleepUtil.getDescUrl("nox2w_connect_fail"));
                intent.putExtra("extra_need_host", false);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the WiFi-off status with neither the start button nor the refresh icon.
     */
    private void initNetView(final View rootView) {
        rootView.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView view = (TextView) rootView.findViewById(R.id.tv_connect_status);
        view.setText(R.string.wifi_off);
        ImageView ivShare = (ImageView) rootView.findViewById(R.id.iv_right_refresh);
        ivShare.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registration in onResume, so no callbacks arrive while paused.
        if (noxManager != null)
            noxManager.unRegistCallBack(callBack);
    }

    /**
     * Drops view bindings and references, then swaps in an empty layout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
         ButterKnife.reset(this);
        wheelMenu01 = null;
        lightsetGv01 = null;
        lightsetRlContainer01 = null;

        wheelMenu02 = null;
        lightsetGv02 = null;
        lightsetRlContainer02 = null;

        wheelMenu03 = null;
        lightsetGv03 = null;
        lightsetRlContainer03 = null;

        wheelMenu04 = null;
        lightsetGv04 = null;
        lightsetRlContainer04 = null;

        wheelMenu05 = null;
        lightsetGv05 = null;
        lightsetRlContainer05 = null;
        setContentView(R.layout.null_view);
        System.gc();
    }

    /**
     * onStateChange also runs directly from initManager. It moves to the UI thread and, for device
     * type 12, shows the status that matches the state and WiFi condition, as ConnectDevice does.
     */
    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String deviceID, final CONNECTION_STATE state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDevice.deviceType == 12) {
                        if (NetUtils.isWifiConnected(LightColorEditActivity.this)) {
                            if (state == CONNECTION_STATE.CONNECTING || state == CONNECTION_STATE.SCANNING) {
                                SleepUtil.setView(LightColorEditActivity.this, mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initConnecting(view);
                                    }
                                });
                            } else if (state == CONNECTION_STATE.CONNECTED) {
                                // Sent on every transition to connected, including the direct call
                                // from initManager.
                                if (noxManager != null) {
                                    //开始预览
                                    noxManager.preview((byte) 1, (byte) 0, (byte) 0);
                                }
                                SleepUtil.setView(LightColorEditActivity.this, mStatusContainer, 0, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                    }
                                });
                            } else if (state == CONNECTION_STATE.DISCONNECT) {
                                SleepUtil.setView(LightColorEditActivity.this, mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initDisConnectView(view);
                                    }
                                });
                            }
                        } else {
                            if (!NetUtils.getPhoneWifiIconSwitch(LightColorEditActivity.this)) {
                                SleepUtil.setView(LightColorEditActivity.this, mStatusContainer, 5, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initNetView(view);
                                    }
                                });
                            } else {
                                SleepUtil.setView(LightColorEditActivity.this, mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initDisConnectView(view);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }

        // Only events whose sender is TAG are handled. A successful type 7001 marks the previewed
        // light's lightFlag as 1. Type 7007 hides the loading view and on success starts save2Net;
        // on failure it offers to leave, ending the preview, or to retry saveConfig.
        @Override
        public void onDataCallback(final CallbackData data) {

            if (!data.getSender().equals(TAG))
                return;
            switch (data.getType()) {
                case 7001:
                    if (data.isSuccess()) {
                        colorfulLightConfig.lightFlag = 1;
                    }

                    break;
                case 7007:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });

                    if (data.isSuccess())
                        save2Net();
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtil.showSaveAndNetDialog(LightColorEditActivity.this
                                        , getString(R.string.sleep_scene_connect_noxw_fail)
                                        , getString(R.string.try_next_time), getString(R.string.retry)
                                        , new DialogUtil.AlertDialogListener() {
                                            @Override
                                            public void leftButton(CommonDialog dialog) {
                                                super.leftButton(dialog);
                                                finish();
                                                if (noxManager != null) {
                                                    noxManager.preview((byte) 0, (byte) 0, (byte) 1);
                                                }
                                            }

                                            @Override
                                            public void onConfirm() {

                                            }

                                            @Override
                                            public void rightButton(CommonDialog dialog) {
                                                super.rightButton(dialog);
                                                saveConfig();
                                            }
                                        });

                            }
                        });

                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Background sender for wheel drags. After 100 ms it wakes every 50 ms and sends at most one
     * queued angle per wake through sendColor. mLock keeps a loop send and the final send in
     * stopTask from running at the same time.
     */
    public class SendColorControlTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // The first 100 ms lets onBegin's lightOpen reach the device before any colour.
            SystemClock.sleep(100);
           while (!sendOver){
               SystemClock.sleep(50);
               if(sendOver)
                  break;
               Integer value = values.poll();
               if ( value!=null && !sendOver) {
                   synchronized (mLock) {
                       sendColor(value);
                   }
               }
           }
        }

        /**
         * Stops the loop, then sends the final angle under the lock unless it equals
         * preColorAngle; the int angle is compared with the float value.
         */
        public void stopTask(int value) {
            sendOver = true;
            synchronized (mLock) {
                if(preColorAngle!=value) {
                    sendColor(value);
                }
            }
        }

        public void addValue(int value) {
            values.offer(value);
        }
    }

    /**
     * Background sender for white drags. It sends the current light once, then polls with no
     * pause, writing each queued value into colorfulLightConfig.w, which is the current circle's
     * map light, and sending it.
     */
    public class WhiteValueControlTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {

            if (!sendOver)
                if (noxManager != null) {
                    noxManager.lightOpen(colorfulLightConfig);
                }
            while (true) {
                if (sendOver)
                    break;
                Integer value = values.poll();
                if (sendOver)
                    break;
                if (null != value && noxManager != null) {
                    synchronized (mLock) {
                        // Unboxes and then narrows, so 255 is stored as -1.
                        colorfulLightConfig.w = (byte) (int) value;
                        noxManager.lightOpen(colorfulLightConfig);
                    }
                }
            }
        }

        public void stopTask(int value) {
            sendOver = true;
            synchronized (mLock) {
                // Compares the signed byte with the int value, so any final value from 128 to 255,
                // for example 200 against -56, is always sent again.
                if (colorfulLightConfig.w != value)
                    if (noxManager != null) {
                        colorfulLightConfig.w = (byte) value;
                        noxManager.lightOpen(colorfulLightConfig);
                    }
            }
        }

        public void addValue(int value) {
            values.offer(value);
        }
    }

}
