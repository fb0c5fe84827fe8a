/*
 * Lets the user pick a light color by rotating a color wheel and set the white level by dragging
 * on a gradient view, sending each change to the device manager and saving it in shared
 * preferences per device type. The light settings live in one NoxLight, taken from the parent
 * fragment when setParent was called before the view is created. Each gesture starts a new worker
 * thread that drains queued angles or heights on a fixed tick. Wheel angles pass through
 * sendColor, which posts to myHander so that changeColor updates the view and preferences. A
 * gesture's begin callback must come before its change and end callbacks, which use the thread it
 * creates.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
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
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class Nox1ColorfulFragment extends ControlSettingBaseFragment implements GradientView.OnColorChangedListener, View.OnClickListener, WheelMenu.WheelChangeListener {
    /**
     * Key prefixes: the device type number is appended, so each device type keeps its own saved
     * red, green, blue and white values.
     */
    public static final String VALUE_COLOR_RED = "colorful_color_red";
    public static final String VALUE_COLOR_GREEN = "colorful_color_green";
    public static final String VALUE_COLOR_BLUE = "colorful_color_blue";
    public static final String VALUE_COLOR_W = "colorful_color_w";
    @InjectView(R.id.wm_nox_color_wheel)
    WheelMenu wmColorful;
    @InjectView(R.id.nox_gv)
    GradientView noxGv;
    private RotateAnimation animation;
    /**
     * Base wheel rotation, computed from the light config in initUI; changeColor adds each drag
     * angle to it to get the hue.
     */
    private float angle;
    private static final int STATUS_NET_UNCONNECT = 4;

    /**
     * Replaced by the parent's NoxLight in initColorfulConfig, so writes here also change the
     * parent's settings.
     */
    public NoxLight colorfulLightConfig = new NoxLight();
    private int lastProgress;
    /**
     * Last angle seen by sendColor, used to skip changes smaller than two degrees.
     */
    private float preColorAngle = 0f;
    private static final int MSG_SEND_ANGLE = 5;
    private int color_r;
    private int color_g;
    private int color_b;
    private int color_w;
    private float scale;
    /**
     * Saved circle position, restored in initData and handed to noxGv in initUI.
     */
    int x;//手指所在Ｘ坐标
    int y;    //手指所在y坐标
    /**
     * Created in initData and used by the UI thread and both worker threads for their preference
     * writes.
     */
    SharedPreferences.Editor editor;
    WhiteValueControlTask wControlTask;
    private SendColorControlTask ColorTask;
    private NoxFragment parentFragment;

    public void setParent(NoxFragment parent) {
        parentFragment = parent;
    }

    /**
     * Only MSG_SEND_ANGLE is handled, so changeColor runs on this handler's thread rather than on
     * the worker that queued the angle.
     */
    private Handler myHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_ANGLE:
                    float angle = (float) msg.obj;
                    changeColor(angle);
                    break;
            }
        }
    };

    private void changeColor(float angle) {
        // Angles that arrive once the fragment is no longer attached are dropped.
        if (!isAdded()) {
            return;
        }
        // The int cast applies to the sum before the modulo: a drag of 300.5 on a base of 90 gives
        // (int) 390.5 = 390, then hue 30. The next line reads r, g and b back from the config
        // passed to setColor.
        SleepUtil.setColor((int) (angle + Nox1ColorfulFragment.this.angle) % 360, 99, noxManager, colorfulLightConfig);
        // The channels are signed bytes, so & 0xff turns a stored -1 back into 255 before the
        // color is built.
        int color = Color.rgb(colorfulLightConfig.r & 0xff, colorfulLightConfig.g & 0xff, colorfulLightConfig.b & 0xff);
        noxGv.setNewCenterColor(color);
        // These keys are the ones getHeight reads, so a later white drag carries this color.
        editor.putInt(VALUE_COLOR_RED + (int) getDevice().deviceType, colorfulLightConfig.r);
        editor.putInt(VALUE_COLOR_GREEN + (int) getDevice().deviceType, colorfulLightConfig.g);
        editor.putInt(VALUE_COLOR_BLUE + (int) getDevice().deviceType, colorfulLightConfig.b);
        editor.commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_control_nox_colorful, null);
        // Views must be injected before initUI configures them, and initData must run first
        // because initUI reads x, y and the light config.
        ButterKnife.inject(this, rootView);

        initData();
        initUI();
        return rootView;
    }

    private void initUI() {
        // One full turn every 200 ms at a linear rate, repeating without end.
        animation = new RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        angle = SceneUtils.getAngle(colorfulLightConfig, 1);
        // 360 divisions give one wheel step per degree.
        wmColorful.setDivCount(360);
        wmColorful.setWheelImage(R.drawable.device_colorful_circle);
        wmColorful.setSelected(true);
        wmColorful.setRotation(angle);
        wmColorful.setWheelChangeListener(this);

        float scale = getResources().getDisplayMetrics().density;
        // The center radius rate is half the screen density, e.g. 1.5 at density 3.
        noxGv.setCenterRadusRate(scale / 2f);
        noxGv.setOnColorChangedListener(this);
        int color = Color.rgb(colorfulLightConfig.r & 0xff, colorfulLightConfig.g & 0xff, colorfulLightConfig.b & 0xff);
        noxGv.setNewCenterColor(color);
        noxGv.setCircleLocation(x, y);
    }

    private void initData() {
        editor = mSp.edit();
        scale = getResources().getDisplayMetrics().density;
        // The default x is 100 dp in pixels and the default y is 24 dp, e.g. 300 and 72 pixels at
        // density 3. The keys are prefixed with TAG.
        x = mSp.getInt(TAG + "circle_point_x", (int) (200f * scale * 0.5));//手指所在Ｘ坐标
        y = mSp.getInt(TAG + "circle_point_y", (int) (24f * scale));//默认位置在y为24dp的位置
        initColorfulConfig();
        if (!NetUtils.isNetworkConnected(getActivity())) {
            myHander.sendEmptyMessage(STATUS_NET_UNCONNECT);
        }
    }

    private void initColorfulConfig() {
        // Without a parent set before onCreateView, the fragment keeps its own new NoxLight.
        if (parentFragment != null) {
            colorfulLightConfig = parentFragment.colorfulLightConfig;
        }
    }

    @Override
    public void onColorChanged(int[] color) {
        // The listener's array carries the circle position as x, then y. Saving it lets initData
        // place the circle there next time.
        mSp.edit().putInt(TAG + "circle_point_x", color[0]).commit();
        mSp.edit().putInt(TAG + "circle_point_y", color[1]).commit();
    }

    @Override
    public void onBeginGetHeight(float y) {
        // Each vertical drag gets a new thread, and its first height is queued at once;
        // onEndGetHeight relies on this thread existing.
        wControlTask = new WhiteValueControlTask();
        wControlTask.start();
        wControlTask.addValue((int) y);
    }

    @Override
    public void onEndGetHeight(float y) {
        // stopTask ends the loop, then applies this final height.
        wControlTask.stopTask((int) y);
    }

    @Override
    public void getHeight(float y) {
        // Reloads the saved color, with defaults 255, 100 and 0, so each white command carries the
        // last chosen color. Values above 127 wrap to negative bytes in the casts below.
        color_r = mSp.getInt(Nox1ColorfulFragment.VALUE_COLOR_RED + (int) getDevice().deviceType, 255);
        color_g = mSp.getInt(Nox1ColorfulFragment.VALUE_COLOR_GREEN + (int) getDevice().deviceType, 100);
        color_b = mSp.getInt(Nox1ColorfulFragment.VALUE_COLOR_BLUE + (int) getDevice().deviceType, 0);
        color_w = mSp.getInt(Nox1ColorfulFragment.VALUE_COLOR_W + (int) getDevice().deviceType, 64);
        colorfulLightConfig.r = (byte) (color_r);
        colorfulLightConfig.g = (byte) (color_g);
        colorfulLightConfig.b = (byte) (color_b);
        wControlTask.addValue((int) y);
    }

    @Override
    public void onSelectionChange(int selectedIndex, float angle, Point ponit) {
        // ColorTask is created in onBegin, so the wheel must report onBegin before any selection
        // change.
        ColorTask.addValue((int) angle);
    }

    private void sendColor(float angle) {
        // Maps a negative angle into range, e.g. -30 becomes 360 + -30 = 330.
        if (angle < 0) {
            angle = 360f + angle % 360f;
        }
        // Posts only when the truncated difference is above one degree: from 10, a move to 11.5
        // gives 1 and is skipped, while a move to 12 gives 2 and is sent.
        if (Math.abs((int) (Math.abs(preColorAngle) - Math.abs(angle))) > 1) {
            myHander.obtainMessage(MSG_SEND_ANGLE, angle).sendToTarget();
        }
        // This is updated even when nothing was posted, so the next comparison is against this
        // angle.
        preColorAngle = angle;
    }

    @Override
    public void onBegin() {
        // Sends the current config before the color thread starts its 100 ms wait.
        noxManager.lightOpen(colorfulLightConfig);
        ColorTask = new SendColorControlTask();
        ColorTask.start();
    }

    @Override
    public void onStop(int selectedIndex, float angle, Point ponit) {
        ColorTask.stopTask((int) angle);
    }

    /**
     * 连接设备
     */
    public void ConnectDevice() {
        noxManager.connectDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for a connection each time the screen resumes while the manager reports none.
        if (!noxManager.isConnected()) {
            ConnectDevice();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the injected views to null, so code that runs later must not use noxGv or
        // wmColorful.
        ButterKnife.reset(this);
    }

    /**
     * 发送属性指令线程
     */
    public class WhiteValueControlTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();  //所有转动的点
        /**
         * Set by stopTask on the UI thread. The loop checks it again after each sleep, so no
         * queued value is applied once stopping has begun.
         */
        boolean sendOver = false;
        /**
         * Serializes the loop's white update with stopTask's final write so the two never
         * interleave.
         */
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // Waits 200 ms before the first command; if the drag ended in that time, the config is
            // not sent here.
            SystemClock.sleep(200);
            if (!sendOver) {
                noxManager.lightOpen(colorfulLightConfig);
            }
            while (!sendOver) {
                // Takes one value per 100 ms tick, so a fast drag queues up and is replayed in
                // order.
                SystemClock.sleep(100);
                if (sendOver) {
                    break;
                }
                Integer value = values.poll();
                if (value != null && !sendOver) {
                    synchronized (mLock) {
                        int anInt = value;
                        // Heights above 127 wrap when cast to a byte.
                        colorfulLightConfig.w = (byte) anInt;
                        editor.putInt(VALUE_COLOR_W + (int) getDevice().deviceType, colorfulLightConfig.w).commit();
                        noxManager.lightOpen(colorfulLightConfig);
                    }
                }
            }
        }

        public void stopTask(int MaxHeight) {
            sendOver = true;
            synchronized (mLock) {
                // The final height is written, saved and sent only when it differs from the
                // current white value.
                if (colorfulLightConfig.w != MaxHeight) {
                    colorfulLightConfig.w = (byte) MaxHeight;
                    editor.putInt(VALUE_COLOR_W + (int) getDevice().deviceType, colorfulLightConfig.w).commit();
                    noxManager.lightOpen(colorfulLightConfig);
                }
            }

        }

        /**
         * 添加要设置的属性值
         *
         * @param value 要设置的值
         */
        public void addValue(int value) {
            values.offer(value);
        }
    }

    /**
     * 发送属性指令线程
     */
    public class SendColorControlTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();  //所有转动的点
        /**
         * Set by stopTask; it is checked after every sleep so the loop exits within one tick.
         */
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // Waits 100 ms, then passes one queued angle per 50 ms tick to sendColor.
            SystemClock.sleep(100);
            while (!sendOver) {
                SystemClock.sleep(50);
                if (sendOver) {
                    break;
                }
                Integer value = values.poll();
                if (value != null && !sendOver) {
                    synchronized (mLock) {
                        int anInt = value;
                        sendColor(anInt);  //angle
                    }
                }
            }
        }

        public void stopTask(int MaxHeight) {
            sendOver = true;
            synchronized (mLock) {
                // Sends the final angle unless sendColor already recorded it; a stop at 120 after
                // a last change to 120 sends nothing.
                if (preColorAngle != MaxHeight) {
                    sendColor(MaxHeight);
                }
            }

        }

        /**
         * 添加要设置的属性值
         *
         * @param value 要设置的值
         */
        public void addValue(int value) {
            values.offer(value);
        }
    }
}
