/*
 * Drives the colour and white level of a Nox light from a rotating colour wheel and a gradient
 * view. Wheel and height callbacks mostly just queue values. Two worker threads,
 * SendColorControlTask and WhiteValueControlTask, drain those queues on fixed sleeps, so bursts of
 * touch events become a throttled stream of lightOpen calls. Angle changes are posted back through
 * myHander, so changeColor updates the view on the handler's thread. Both paths change the shared
 * colorfulLightConfig, which comes from the parent through setParent before onCreateView, and both
 * save r, g, b and w into SharedPreferences keyed by device type.
 */
package com.renledex.xiangshui.control.fragment.nox2;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.GradientView;
import com.renledex.xiangshui.scenes.view.WheelMenu;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class Nox2ColorfulFragment extends ControlSettingBaseFragment implements GradientView.OnColorChangedListener, View.OnClickListener, WheelMenu.WheelChangeListener {
    private static final int STATUS_CONNECTED = 1;
    private static final int STATUS_DISCONNECTED = 2;
    private static final int STATUS_CONNECTING = 3;
    private static final int STATUS_BLE_UNCONNECT = 4;
    private static final int STATUS_WIFI_UNCONNECT = 9;
    @InjectView(R.id.nox_gv)
    GradientView noxGv;
    @InjectView(R.id.wm_nox_color_wheel)
    WheelMenu wmColorful;
    private float scale; // 屏幕密度
    /**
     * x and y hold the saved circle position of the gradient view; initData restores them and
     * initUI passes them to noxGv.setCircleLocation.
     */
    int x;
    int y;
    public NoxLight colorfulLightConfig;
    private Nox2Fragment parentFragment;
    /**
     * Last angle handed to sendColor, not necessarily the last one posted. It starts at the wheel
     * angle restored in initUI, and sendColor and SendColorControlTask.stopTask compare against
     * it.
     */
    private float preColorAngle = 0.0f;
    /**
     * The only message type myHander handles; its obj is the Float angle from sendColor.
     */
    private static final int MSG_SEND_ANGLE = 5;
    private static final int MSG_WORK_MODE = 6;
    private static final int MSG_CHECKBOX_CHANGED = 7;
    private static final int MSG_LIGHT_ONOFF = 8;
    /**
     * Created once in initData from mSp, and used for commits by both the callbacks and
     * WhiteValueControlTask.
     */
    SharedPreferences.Editor editor;
    private int color_r, color_g, color_b, color_w;
    /**
     * Key prefixes; the device type is appended, e.g. deviceType 3 gives colorful_color_red3, so
     * each device type keeps its own colour.
     */
    public static final String VALUE_COLOR_RED = "colorful_color_red";
    public static final String VALUE_COLOR_GREEN = "colorful_color_green";
    public static final String VALUE_COLOR_BLUE = "colorful_color_blue";
    public static final String VALUE_COLOR_W = "colorful_color_w";

    /**
     * Wheel rotation derived from the light's colour in initUI; changeColor adds it as an offset
     * to every reported angle.
     */
    private float angle;
    private RotateAnimation animation;
    private int lastProgress;


    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so
     * changeColor, which touches noxGv, runs there and not on SendColorControlTask's thread.
     */
    private Handler myHander = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_SEND_ANGLE) {
                float angle = (Float) msg.obj;
                changeColor(angle);
            }
        }
    };

    public void setParent(Nox2Fragment parent) {
        this.parentFragment = parent;
    }

    /**
     * Adds the offset before wrapping: a reported 300 with an offset of 90 gives (int) 390 % 360 =
     * 30. After SleepUtil.setColor, r, g and b are read back from the config. The & 0xff turns a
     * signed byte such as -56 into 200 before Color.rgb is built.
     */
    private void changeColor(float angle) {
        SleepUtil.setColor((int) (angle + this.angle)%360, 99, noxManager, colorfulLightConfig);
        int newColor = Color.rgb(colorfulLightConfig.r & 0xff, colorfulLightConfig.g
                & 0xff, colorfulLightConfig.b & 0xff);
        noxGv.setNewCenterColor(newColor);
        editor.putInt(VALUE_COLOR_RED + (int) getDevice().deviceType, colorfulLightConfig.r);
        editor.putInt(VALUE_COLOR_GREEN + (int) getDevice().deviceType, colorfulLightConfig.g);
        editor.putInt(VALUE_COLOR_BLUE + (int) getDevice().deviceType, colorfulLightConfig.b);
        editor.commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_control_nox_colorful, null);
        ButterKnife.inject(this, view);
        // initData must run before initUI, because initUI reads colorfulLightConfig for both the
        // angle and the centre colour.
        initData();
        initUI();
        return view;
    }

    private void initUI() {
        // One full turn about the view centre every 200 ms, repeated without end (a repeat count
        // of -1) at constant speed.
        animation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200L);
        animation.setRepeatCount(-1);
        animation.setInterpolator(new LinearInterpolator());

        angle = SceneUtils.getAngle(colorfulLightConfig, 1);
        preColorAngle=angle;
        wmColorful.setDivCount(360);
        wmColorful.setWheelImage(R.drawable.device_colorful_circle);
        wmColorful.setSelected(true);
        wmColorful.setRotation(angle);
        wmColorful.setWheelChangeListener(this);

        // The rate is half the screen density, e.g. 1.5 on a density-3 screen.
        noxGv.setCenterRadusRate(scale / 2);
        noxGv.setOnColorChangedListener(this);
        int newColor = Color.rgb(colorfulLightConfig.r & 0xff, colorfulLightConfig.g
                & 0xff, colorfulLightConfig.b & 0xff);
        noxGv.setNewCenterColor(newColor);
        noxGv.setCircleLocation(x, y);

    }

    private void initData() {
    	// Connection is requested before any other setup, ahead of the first lightOpen from the
    	// gesture callbacks.
    	ConnectDevice();
        editor = mSp.edit();
        scale = getResources().getDisplayMetrics().density;
        // Defaults when nothing is saved: x = 100 * density and y = (int)(287.58 + 5 * density),
        // so at density 2 the point is (200, 297).
        x = mSp.getInt(TAG + "circle_point_x", (int) (200* 0.5 * scale));
        y = mSp.getInt(TAG + "circle_point_y", (int) (287.580 + 5 * scale));
        initColorfulConfig();

    }

    private void initColorfulConfig() {
        // Without an earlier setParent call, colorfulLightConfig stays unset here.
        if (parentFragment != null) {
            colorfulLightConfig = parentFragment.colorfulLightConfig;
        }

    }


    @Override
    public void onColorChanged(int[] location) {

        mSp.edit().putInt(TAG + "circle_point_x", location[0]).commit();
        mSp.edit().putInt(TAG + "circle_point_y", location[1]).commit();
    }

    WhiteValueControlTask wControlTask;

    @Override
    public void onBeginGetHeight(float y) {
        Log.e(TAG, "onBeginGetHeight=========== y:" + y);

        wControlTask = new WhiteValueControlTask();
        wControlTask.start();
        wControlTask.addValue((int) y);
        preW = (int) y;
    }

    @Override
    public void onEndGetHeight(float y) {
        // The task sends the final height only if it differs from the w already in the config;
        // preW then goes back to 0.
        Log.e(TAG, "onEndGetHeight=========== y:" + y);
        wControlTask.stopTask((int) y);
        preW = 0;
    }

    private int preW;

    @Override
    public void getHeight(float y) {
        // Reloads r, g and b from preferences (defaults 255, 100, 0) into the shared config, so
        // white sends carry the last saved colour.
        Log.e(TAG, "getHeight=========== y:" + y);
        color_r = mSp.getInt(VALUE_COLOR_RED + (int) getDevice().deviceType, 255);
        color_g = mSp.getInt(VALUE_COLOR_GREEN + (int) getDevice().deviceType, 100);
        color_b = mSp.getInt(VALUE_COLOR_BLUE + (int) getDevice().deviceType, 0);
        color_w = mSp.getInt(VALUE_COLOR_W + (int) getDevice().deviceType, 64);

        colorfulLightConfig.r = (byte) color_r;
        colorfulLightConfig.g = (byte) color_g;
        colorfulLightConfig.b = (byte) color_b;

        Log.e(TAG, "getHeight=========== Math.abs(preW - y):" + Math.abs(preW - y));
        // preW is set only at gesture start, so the test measures from the starting height: from
        // 40, a height of 44 is not queued but 46 is.
        if (Math.abs(preW - y) > 5) {

            wControlTask.addValue((int) y);

        }
        // Saves whatever w the config holds now, which the worker thread may not yet have set to
        // y.
        editor.putInt(VALUE_COLOR_W + (int) getDevice().deviceType, colorfulLightConfig.w).commit();

    }

    @Override
    public void onSelectionChange(int position, float angle, Point location) {

        // Only queues the angle; the colour task turns it into a send on its next 50 ms tick.
        ColorTask.addValue((int) angle);
    }

    private SendColorControlTask ColorTask;

    private void sendColor(float angle) {
        if (angle < 0) {
            // Negative angles wrap into range: -30 becomes -30 % 360 + 360 = 330.
            angle = angle % 360 + 360;
        }
        // Posts only when the whole-degree gap between magnitudes is over 1. From 10, an angle of
        // 11.5 gives (int) -1.5 = -1 and is skipped, while 12 is posted. preColorAngle is updated
        // either way.
        if (Math.abs((int) (Math.abs(preColorAngle) - Math.abs(angle))) > 1) {
            myHander.obtainMessage(MSG_SEND_ANGLE, angle).sendToTarget();
        }

        preColorAngle = angle;
    }

    @Override
    public void onBegin() {
        // A new colour task for each wheel gesture. The light is switched on with the current
        // config at once, without waiting for the task's first tick.
        ColorTask = new SendColorControlTask();
        ColorTask.start();
        noxManager.lightOpen(colorfulLightConfig);

    }


    @Override
    public void onStop(int position, float angle, Point location) {

        // The final angle is sent only when it differs from preColorAngle.
        ColorTask.stopTask((int) angle);
    }


    public void ConnectDevice() {
        noxManager.connectDevice();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected views so none are held after the layout is destroyed.
        ButterKnife.reset(this);
    }

    /*
     * 发送白光值(w)控制任务
     */
    public class WhiteValueControlTask extends Thread {
        /**
         * Filled by the height callbacks and drained by run; the blocking queue passes values
         * between the two threads.
         */
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        /**
         * Set by stopTask to end the loop; run checks it after each sleep and again before
         * applying a value.
         */
        boolean sendOver = false;
        /**
         * Guards applying a value, so run and stopTask never update w and call lightOpen at the
         * same time.
         */
        byte[] mLock = new byte[0];

        public void run() {
            // Waits 200 ms and sends the config once unless already stopped. It then applies at
            // most one queued value every 200 ms, so a backlog of five values takes about a
            // second.
            SystemClock.sleep(200);
            if (!sendOver)
                noxManager.lightOpen(colorfulLightConfig);
            while (!sendOver) {
                SystemClock.sleep(200);
                if (sendOver) {
                    break;
                }
                Integer p = values.poll();
                if (p != null) {
                    if (sendOver) {
                        break;
                    }
                    synchronized (mLock) {
                        int progress = p;
                        // The byte cast keeps the low eight bits, so a height of 200 is stored as
                        // -56.
                        colorfulLightConfig.w = (byte) progress;
                        editor.putInt(VALUE_COLOR_W + (int) getDevice().deviceType, colorfulLightConfig.w).commit();
                        noxManager.lightOpen(colorfulLightConfig);
                    }


                }
            }
        }

        public void stopTask(int progress) {
            // Setting sendOver first stops run from taking more values. The final value is applied
            // under mLock, after any send already in progress.
            sendOver = true;
            synchronized (mLock) {
                if (colorfulLightConfig.w != progress) {
                    colorfulLightConfig.w = (byte) progress;
                    editor.putInt(VALUE_COLOR_W + (int) getDevice().deviceType, colorfulLightConfig.w).commit();
                    noxManager.lightOpen(colorfulLightConfig);

                }

            }
        }

        public void addValue(int i) {
            values.offer(i);
        }
    }

    /*
     * 发送色环角度控制任务
     */
    public class SendColorControlTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        /**
         * Same scheme as the white task but faster: the first poll comes after 150 ms, then one
         * queued angle every 50 ms, each passed to sendColor.
         */
        public void run() {
            SystemClock.sleep(100);
            while (!sendOver) {
                SystemClock.sleep(50);
                if (sendOver) {
                    break;
                }
                Integer p = values.poll();
                if (p != null) {
                    if (sendOver) {
                        break;
                    }
                    synchronized (mLock) {
                        int progress = p;
                        sendColor(progress);
                    }


                }
            }
        }

        public void stopTask(int progress) {
            sendOver = true;
            synchronized (mLock) {
                // Compares against the last angle sendColor saw, so releasing at that same angle
                // sends nothing more.
                if (preColorAngle != progress) {
                    sendColor(progress);

                }

            }
        }

        public void addValue(int i) {
            values.offer(i);
        }
    }
}
