/*
 * Lets the user pick a white tone by rotating a wheel, sending each tone to the device and saving
 * it, along with the wheel angle, in shared preferences per device type. The angle saved last time
 * is read when the view is created. It both rotates the wheel and serves as the base that each
 * drag angle is added to. The light settings come from the parent fragment, so setParent must be
 * called before the view is created, or whiteLightConfig stays null. Each drag starts a
 * SendWhiteColorTask that drains queued angles every 50 ms until onStop ends it.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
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
import com.renledex.xiangshui.scenes.view.WheelMenu;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class Nox1WhiteFragment extends ControlSettingBaseFragment implements View.OnClickListener {

    @InjectView(R.id.wm_white_color_wheel)
    WheelMenu mWhiteWm;
    private RotateAnimation animation;
    /**
     * Base angle loaded in initData; drags add to it but never change it, so it holds the value
     * from view creation.
     */
    private float angle;
    public NoxLight whiteLightConfig;
    /**
     * Set only by stopTask, so moves within a drag are filtered against the previous gesture's
     * final angle.
     */
    private float preColorAngle = 0;
    SharedPreferences.Editor editor;
    /**
     * Key prefixes with the device type number appended, so each type keeps its own values; the R
     * key holds the saved wheel angle as a float.
     */
    public static final String VALUE_COLOR_RED = "nox1_white_color_red";
    public static final String VALUE_COLOR_GREEN = "nox1_white_color_green";
    public static final String VALUE_COLOR_BLUE = "nox1_white_color_blue";
    public static final String VALUE_COLOR_W = "nox1_white_color_w";
    public static final String VALUE_COLOR_R = "nox1_white_color_r";
    private NoxFragment parentFragment;

    public void setParent(NoxFragment parent) {
        parentFragment = parent;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_control_nox_white,null);
        // Injection comes first because initUI configures mWhiteWm, and initData precedes initUI
        // because the wheel rotation uses the loaded angle.
        ButterKnife.inject(this,rootView);
        initData();
        initUI();
        return rootView;
    }

    private void initUI() {
        animation = new RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        // 360 divisions give one wheel step per degree.
        mWhiteWm.setDivCount(360);
        mWhiteWm.setWheelImage(R.drawable.device_yellow_white_circle);
        mWhiteWm.setWheelChangeListener(whiteWmChangeListner);
        mWhiteWm.setRotation(angle);
    }

    private void initData() {
        initWhiteColorLightConfig();
        // Defaults to 0 when no angle was saved for this device type.
        angle = mSp.getFloat(VALUE_COLOR_R + (int) mDevice.deviceType, 0F);
        editor = mSp.edit();
    }

    /**
     * 设备白色模式灯光配置
     */
    private void initWhiteColorLightConfig() {
        if (parentFragment != null) {
            whiteLightConfig = parentFragment.whiteLightConfig;
        }
    }

    private WheelMenu.WheelChangeListener whiteWmChangeListner = new WheelMenu.WheelChangeListener() {
        // Replaced on each onBegin, so one thread serves one gesture.
        private SendWhiteColorTask sendWhiteColorTask;

        @Override
        public void onSelectionChange(int selectedIndex, float angle, Point ponit) {
            // Queues a move only when its truncated difference from preColorAngle is above one
            // degree, e.g. from 10, a move to 12 is queued but a move to 11.5 is not. onBegin must
            // have run first.
            if (Math.abs((int) (Math.abs(preColorAngle) - Math.abs(angle))) > 1) {
                sendWhiteColorTask.addValue((int) angle);
            }
        }

        @Override
        public void onBegin() {
            Log.e(TAG, "onBegin==================");
            sendWhiteColorTask = new SendWhiteColorTask();
            sendWhiteColorTask.start();
        }

        @Override
        public void onStop(int selectedIndex, float angle, Point ponit) {
            Log.e(TAG, "onStop===================");
            // The thread ends its loop and may apply this final angle.
            sendWhiteColorTask.stopTask((int) angle);
        }
    };


    /**
     * 连接设备
     */
    private void ConnectDevice() {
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
        // Sets mWhiteWm to null; nothing may use it afterwards.
        ButterKnife.reset(this);
    }

    class SendWhiteColorTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();  //所有转动的点
        boolean sendOver = false;
        /**
         * Serializes the loop's color update with stopTask's final write so the two never
         * interleave.
         */
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // Waits 100 ms, then sends the current config once unless the gesture has already
            // ended.
            SystemClock.sleep(100);
            if (!sendOver) {
                noxManager.lightOpen(whiteLightConfig);
            }
            while (!sendOver) {
                // Takes one queued angle per 50 ms tick, so moves are replayed in order.
                SystemClock.sleep(50);
                if (sendOver) {
                    break;
                }
                Integer value = values.poll();
                if (value != null && !sendOver) {
                    synchronized (mLock) {
                        int anInt = value;
                        // Base 350 plus drag 30 gives 380, so the hue is 380 % 360 = 20 and the
                        // saved angle is (380 + 360) % 360 = 20. The +360 keeps sums down to -360
                        // in range, e.g. -30 is saved as 330.
                        float a = angle + anInt;
                        SleepUtil.setColor(a % 360, 10, noxManager, whiteLightConfig);
                        editor.putInt(VALUE_COLOR_RED + (int) mDevice.deviceType, whiteLightConfig.r);
                        editor.putInt(VALUE_COLOR_GREEN + (int) mDevice.deviceType, whiteLightConfig.g);
                        editor.putInt(VALUE_COLOR_BLUE + (int) mDevice.deviceType, whiteLightConfig.b);
                        editor.putInt(VALUE_COLOR_W + (int) mDevice.deviceType, whiteLightConfig.w);
                        editor.putFloat(VALUE_COLOR_R + (int) mDevice.deviceType, (a + 360) % 360);//保存当前指针角度
                        editor.commit();
                    }
                }
            }
        }

        public void stopTask(int MaxHeight) {
            sendOver = true;
            synchronized (mLock) {
                // Takes one queued angle only to test the queue; when the queue is empty, the
                // final angle is not applied.
                Integer poll = values.poll();
                if (poll == null) {
                    return;
                }
                float anInt = MaxHeight;

                // The update is skipped when the final drag equals the base angle. Otherwise, the
                // drag is recorded in preColorAngle for the next gesture's filter.
                if (anInt != angle) {
                    float a = angle + anInt;
                    preColorAngle = anInt;
                    float b = a % 360;
                    SleepUtil.setColor(b, 10, noxManager, whiteLightConfig);
                    editor.putInt(VALUE_COLOR_RED + (int) mDevice.deviceType, whiteLightConfig.r);
                    editor.putInt(VALUE_COLOR_GREEN + (int) mDevice.deviceType, whiteLightConfig.g);
                    editor.putInt(VALUE_COLOR_BLUE + (int) mDevice.deviceType, whiteLightConfig.b);
                    editor.putInt(VALUE_COLOR_W + (int) mDevice.deviceType, whiteLightConfig.w);
                    editor.putFloat(VALUE_COLOR_R + (int) mDevice.deviceType, b);//保存当前指针角度
                    editor.commit();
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
