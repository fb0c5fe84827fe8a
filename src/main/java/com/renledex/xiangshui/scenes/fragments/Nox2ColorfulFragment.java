/*
 * Lets the user pick a light colour on a rotating colour wheel and previews it in a gradient box.
 * When the wheel reports a selection change, its drawing cache is sampled at one fixed pixel, and
 * the colour travels in a Message to a Handler, which sets it as the gradient view's centre
 * colour. The other wheel and gradient callbacks are left empty.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devices.fragments.NoxSettingBaseFragment;
import com.renledex.xiangshui.scenes.view.GradientView;
import com.renledex.xiangshui.scenes.view.WheelMenu;

public class Nox2ColorfulFragment extends NoxSettingBaseFragment implements WheelMenu.WheelChangeListener,GradientView.OnColorChangedListener{

    @InjectView(R.id.lightset_top_set)
    FrameLayout mFrameLayout;
    @InjectView(R.id.wm_nox2_color_wheel)
    WheelMenu mColorfulWm;
    @InjectView(R.id.iv_volume)
    ImageView mIvNoLight;
    @InjectView(R.id.iv_brightness)
    ImageView mIvBrightness;
    @InjectView(R.id.sb_brightness_progress)
    SeekBar mSeekBar;

    private GradientView mGradientView;     //渐变框
    private Bitmap mBitmap;

    /**
     * Bundle key and message code that link onSelectionChange to myHander; both sides must use the
     * same pair.
     */
    private static final String TRANSLATE_COLOR = "key_out_ring_color";
    private static final int OUTSIDE_COLOR = 9;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nox2_colorful_set, null);
        ButterKnife.inject(this, view);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        // Divides the wheel into 360 steps.
        mColorfulWm.setDivCount(360);
        mColorfulWm.setWheelImage(R.drawable.device_colorful_circle);
        mColorfulWm.setWheelChangeListener(this);
        // Looked up by hand rather than injected, so ButterKnife.reset leaves it set.
        mGradientView = (GradientView)view. findViewById(R.id.nox2_lightset_gv);
        mGradientView.setOnColorChangedListener(this);
    }
    @Override
    public void onBegin() {

    }

    @Override
    public void onColorChanged(int[] colors)  {

    }
    @Override
    public void onStop(int position, float angle, Point pointDlt) {

    }

    /** 色轮选择变化时取固定点的颜色，交给渐变框显示 */
    @Override
    public void onSelectionChange(int position, float angle, Point pointDlt) {
        int location[] = new int[2];
        mColorfulWm.getLocationOnScreen(location);
        // The cache is a bitmap of the wheel as it is drawn now, so the fixed sample point picks
        // up whatever colour has turned under it.
        mColorfulWm.buildDrawingCache();
        mBitmap = mColorfulWm.getDrawingCache();
        // getPixel at (620, 100) needs a bitmap wider than 620 and taller than 100 pixels; a
        // smaller or missing cache skips the update and leaves the previous colour.
        if (mBitmap == null || mBitmap.getWidth() <= 620 || mBitmap.getHeight() <= 100) {
            return;
        }
        int pixel = mBitmap.getPixel(620, 100);

        // The colour goes through the Handler instead of straight to the gradient view.
        Message msg = new Message();
        msg.what = OUTSIDE_COLOR;
        Bundle bundlle = new Bundle();
        bundlle.putInt(TRANSLATE_COLOR, pixel);
        msg.setData(bundlle);
        myHander.sendMessage(msg);
    }
    @Override
    public void onBeginGetHeight(float Xheight) {
    }
    @Override
    public void getHeight(float XLengh) {
    }
    @Override
    public void onEndGetHeight(float Xheight) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    //处理Message
    private Handler myHander = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if ( msg.what == OUTSIDE_COLOR){
                Bundle bundle = msg.getData();
                int color = bundle.getInt(TRANSLATE_COLOR);
                mGradientView.setNewCenterColor(color);
            }
        }
    };

}
