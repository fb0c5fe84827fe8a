/*
 * Lets the user set the Nox2 white light by turning a color wheel, sending each change to the
 * device and saving it. Each drag starts a new SendWhiteColorTask thread in onBegin, and
 * onSelectionChange queues wheel angles. The thread drains the queue every 50 ms, adds each angle
 * to the stored base angle, sends the color through SleepUtil.setColor and writes the resulting r,
 * g, b, w and angle to SharedPreferences. onStop ends the thread and sends one last value. The
 * light config comes from the parent fragment, so setParent must be called before onCreateView.
 */
package com.renledex.xiangshui.control.fragment.nox2;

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

/**
 * Nox2手动控制时的白光调节页面
 */
public class Nox2WhiteFragment extends ControlSettingBaseFragment implements View.OnClickListener {

    @InjectView(R.id.wm_white_color_wheel)
    WheelMenu mWhiteWm;

    /**
     * Shared with the parent fragment; it is passed to SleepUtil.setColor, and its r, g, b, w are
     * saved right after.
     */
    public NoxLight whiteLightConfig;

    private Nox2Fragment parentFragment;

    public void setParent(Nox2Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_control_nox_white, null);
        // Binding must happen before initUI, which configures mWhiteWm.
        ButterKnife.inject(this, v);
        initData();
        initUI();
        return v;
    }

    private void initUI() {
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(-1);
        animation.setInterpolator(new LinearInterpolator());
        // Restores the last saved wheel angle for this device type, 0 if none; every later drag
        // offset is added to this base.
        angle = mSp.getFloat(VALUE_COLOR_R + (int) getDevice().deviceType, 0f);
        Log.e(TAG, "取出angle===================" + angle);
        mWhiteWm.setDivCount(360);
        mWhiteWm.setWheelImage(R.drawable.device_yellow_white_circle);
        mWhiteWm.setRotation(angle);
        mWhiteWm.setWheelChangeListener(whiteWmChangeListner);
    }

    private float angle;

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initData() {
        // This one editor is used for all saves, both by the sending thread and by stopTask.
        editor = mSp.edit();
        initWhiteColorLightConfig();
    }

    private void initWhiteColorLightConfig() {
        // If setParent was not called, whiteLightConfig stays null.
        if (parentFragment == null) {
            return;
        }
        whiteLightConfig = parentFragment.whiteLightConfig;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    SharedPreferences.Editor editor;

    private RotateAnimation animation;

    /**
     * Last angle sent by stopTask; moves of about one degree or less relative to it are not
     * queued.
     */
    private float preColorAngle = 0;

    private WheelMenu.WheelChangeListener whiteWmChangeListner = new WheelMenu.WheelChangeListener() {

        private SendWhiteColorTask sendWhiteColorTask;

        @Override
        public void onSelectionChange(int position, float wheelAngle, Point offset) {
            // Compares the whole-degree difference of the magnitudes: from 0, a wheelAngle of 1.5
            // gives 1 and is skipped, while 2.5 gives 2 and is queued as 2.
            if (Math.abs((int) (Math.abs(preColorAngle) - Math.abs(wheelAngle))) > 1) {
                sendWhiteColorTask.addValue((int) wheelAngle);
            }
            Log.e(TAG, "onSelectionChange==================" + wheelAngle);
        }

        @Override
        public void onBegin() {
            Log.e(TAG, "onBegin==================");
            // A fresh thread is needed for each drag, since a Thread cannot be started twice.
            sendWhiteColorTask = new SendWhiteColorTask();
            sendWhiteColorTask.start();//creates a new thread to send
        }

        @Override
        public void onStop(int position, float wheelAngle, Point offset) {
            Log.e(TAG, "onStop===================" + wheelAngle);
            sendWhiteColorTask.stopTask((int) wheelAngle);
        }

    };


    class SendWhiteColorTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        boolean sendOver = false;
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // Waits briefly, then opens the light with the current config unless the drag has
            // already ended.
            SystemClock.sleep(100);
            if (!sendOver) {
                noxManager.lightOpen(whiteLightConfig);
            }

            while (!sendOver) {
                SystemClock.sleep(50);
                // sendOver is checked again after each wait and after polling, so a stop during
                // the cycle sends nothing more.
                if (sendOver) {
                    break;
                }
                Integer integer = values.poll();
                if (integer == null) {
                    continue;
                }
                if (sendOver) {
                    break;
                }
                // Held so that a send and save here cannot interleave with the final send in
                // stopTask.
                synchronized (mLock) {
                    // Example: base 350 plus 20 gives 370, so rotate is 10. Base 10 plus -30 gives
                    // -20; Java's % keeps the sign, so rotate is -20 while the saved angle is 340.
                    float newAngle = angle + integer;
                    float rotate = newAngle % 360;
                    SleepUtil.setColor(rotate, 10, noxManager, whiteLightConfig);
                    editor.putInt(VALUE_COLOR_RED + (int) getDevice().deviceType, whiteLightConfig.r);
                    editor.putInt(VALUE_COLOR_GREEN + (int) getDevice().deviceType, whiteLightConfig.g);
                    editor.putInt(VALUE_COLOR_BLUE + (int) getDevice().deviceType, whiteLightConfig.b);
                    editor.putInt(VALUE_COLOR_W + (int) getDevice().deviceType, whiteLightConfig.w);
                    editor.putFloat(VALUE_COLOR_R + (int) getDevice().deviceType, (newAngle + 360) % 360);
                    editor.commit();
                }
            }
        }

        public void stopTask(int wheelAngle) {
            // Makes run exit at its next check; the lock then waits for any send in progress to
            // finish.
            sendOver = true;
            synchronized (mLock) {
                // If the thread has already drained the queue, nothing final is sent.
                Integer poll = values.poll();
                if (poll == null) {
                    return;
                }
                // The offset is compared with the base angle; when they are equal, no send or save
                // happens.
                if (wheelAngle != angle) {
                    float newAngle = angle + wheelAngle;
                    preColorAngle = wheelAngle;
                    float rotate = newAngle % 360;
                    SleepUtil.setColor(rotate, 10, noxManager, whiteLightConfig);
                    editor.putInt(VALUE_COLOR_RED + (int) getDevice().deviceType, whiteLightConfig.r);
                    editor.putInt(VALUE_COLOR_GREEN + (int) getDevice().deviceType, whiteLightConfig.g);
                    editor.putInt(VALUE_COLOR_BLUE + (int) getDevice().deviceType, whiteLightConfig.b);
                    editor.putInt(VALUE_COLOR_W + (int) getDevice().deviceType, whiteLightConfig.w);
                    // Saves rotate itself rather than the +360 form used in run.
                    editor.putFloat(VALUE_COLOR_R + (int) getDevice().deviceType, rotate);
                    editor.commit();
                }
            }

        }

        public void addValue(int value) {
            values.offer(value);
        }
    }

    /**
     * Preference keys; each has the device type appended as an int, so each device type keeps
     * separate values.
     */
    public static final String VALUE_COLOR_RED = "white_color_red";
    public static final String VALUE_COLOR_GREEN = "white_color_green";
    public static final String VALUE_COLOR_BLUE = "white_color_blue";
    public static final String VALUE_COLOR_W = "white_color_w";
    public static final String VALUE_COLOR_R = "white_color_r";
}
