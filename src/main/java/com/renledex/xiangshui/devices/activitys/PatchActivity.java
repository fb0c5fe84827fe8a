/*
 * Shows a three-page swipeable guide for a patch device whose type comes from the launching
 * intent, with a row of grey dots and a separate dot that follows the pager as it scrolls, plus a
 * button that binds the device on the server. init calls findView, initUi, initData and initEvent
 * in that order, so every view exists before data or listeners touch it. BindPatchTask posts the
 * bind, then refreshes the cached device list. On success, goBack shows a result dialog;
 * dismissing it routes to the main screen and closes this activity. The dot spacing in mPointWidth
 * is measured once after layout and read by the scroll listener.
 */
package com.renledex.xiangshui.devices.activitys;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.fragments.Nox2IntroductionFragment;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 贴片添加绑定
 *
 */
public class PatchActivity extends BaseActivity {
    private HeaderView mHeaderView;
    private Button mKnownButonn;

    private List<Nox2IntroductionFragment> mList = new ArrayList<>();

    /**
     * Decides both the number of guide images and the number of indicator dots, so the two always
     * match.
     */
    private int[] mImageIds; // 图片id数组
    private ArrayList<ImageView> mImageViewList; // 图片对象数组
    private LinearLayout llPointGroup;// 圆点指示器
    private View viewBluePoint;
    /**
     * Pixel distance between the left edges of two neighbouring dots; stays 0 until the first
     * layout pass ends.
     */
    private int mPointWidth;// 圆点距离
    private ViewPager vpGuide;
    /**
     * Counts scroll callbacks while the pager is on the last page and is reset to 0 whenever
     * another page is current.
     */
    private int coutn = 0; // 在最后一页滑动的次数

    /**
     * Holds the last parsed device-list response from BindPatchTask and is written on its
     * background thread.
     */
    private JSONObject jsonDeviceList;
    private String errMsg;

    /**
     * Read from the "device_type" intent extra; it is -1 when the extra is absent.
     */
    private short deviceType;
    /**
     * Carries only deviceType here; it fills the bind request and is handed to the result dialog.
     */
    private Device device;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_patch);
        findView();
        initUi();
        initData();
        initEvent();
    }

    private void findView() {
        mHeaderView = (HeaderView) findViewById(R.id.head_view);
        mKnownButonn = (Button) findViewById(R.id.btn_i_know);
        vpGuide = (ViewPager) findViewById(R.id.vp_guide);
        llPointGroup = (LinearLayout)findViewById(R.id.ll_point_group);
        viewBluePoint = findViewById(R.id.view_blue_point);
    }

    private void initUi() {
        mHeaderView.setTitle(getString(R.string.use_guide));
    }

    private void initData() {
        // The cast is needed so the short overload of getShortExtra is used and the default is a
        // short.
        deviceType = getIntent().getShortExtra("device_type", (short) -1);
        device = new Device();
        device.deviceType = deviceType;

        mImageIds = new int[] {R.drawable.device_pic_yanzhao_music, R.drawable.device_pic_yanzhao_monitor, R.drawable.device_pic_yanzhao_report};

        // One fragment per page index 0 to 2, matching the three images; the adapter returns these
        // instances as they are.
        mList.add(Nox2IntroductionFragment.newInstance(0, deviceType));
        mList.add(Nox2IntroductionFragment.newInstance(1, deviceType));
        mList.add(Nox2IntroductionFragment.newInstance(2, deviceType));

        // The dots must exist before the adapter is set, because scroll callbacks move the moving
        // dot against their measured spacing.
        initView();
        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(getFragmentManager());
        vpGuide.setAdapter(vpAdapter); // 设置ViewPager的设配器
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch on the screen and asks the pager's parents not to intercept, so
        // horizontal swipes reach the pager.
        vpGuide.requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 初始化view
     */
    private void initView() {
        mImageViewList = new ArrayList<ImageView>();
        // 初始化引导页的3个页面
        for (int i = 0; i < mImageIds.length; i++) {
            ImageView view = new ImageView(this);
            view.setBackgroundResource(mImageIds[i]);// 通过设置背景,可以使图片平铺
            // 保存图片到集合中
            mImageViewList.add(view);
        }

        // 初始化圆点
        // px = dp * (dpi / 160) --> dp = px * 160 / dpi
        float dpi = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mImageIds.length; i++) {
            View point = new View(this);
            point.setBackgroundResource(R.drawable.discovery_icon_page_nochoice);
            // Dot side is 5 dp turned into pixels with the screen density, e.g. density 3.0 gives
            // a 15 px square.
            int width = (int) (dpi * 5);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            if (i > 0) {
                // The 30 is raw pixels, not dp, and applies to every dot but the first, so with
                // density 3.0 the dots' left edges are 15 + 30 = 45 px apart.
                params.leftMargin = 30;// 设置圆点间隔
            }
            point.setLayoutParams(params);// 设置圆点的大小
            llPointGroup.addView(point);// 将圆点添加给线性布局
        }

        // 获取视图树, 对layout结束事件进行监听
        llPointGroup.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 当layout执行结束后回调此方法
                        llPointGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Needs at least two dots and real positions, so it runs only after
                        // layout; the listener removes itself first so the spacing is measured
                        // once.
                        mPointWidth = llPointGroup.getChildAt(1).getLeft()
                                - llPointGroup.getChildAt(0).getLeft();
                    }
                });
    }

    private void initEvent() {
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        mKnownButonn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BindPatchTask().execute();
            }
        });

        // The moving dot's left margin becomes position times spacing plus the page offset times
        // spacing, e.g. spacing 45, page 1, offset 0.5 gives 22 + 45 = 67.
        vpGuide.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // 更新小蓝点距离
                int leftMargin = (int) (mPointWidth * v)
                        + i * mPointWidth;
                // 获取小蓝点的布局参数
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewBluePoint
                        .getLayoutParams();
                params.leftMargin = leftMargin;
                viewBluePoint.setLayoutParams(params);
                // Index 2 is the last of the three pages.
                if (i == mImageIds.length - 1) {// 滑动到了最后一个界面
                    coutn++;
                } else {
                    coutn = 0;// 重置计数
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * 弹出绑定结果对话框,关闭后跳转主页
     */
    private void goBack() {
        final BindResultDialog dialog = new BindResultDialog(mContext, device);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                dialog1.dismiss();
                // An unset preference counts as coming from the add-device list, which opens the
                // main screen on its control fragment; any other value opens the main screen
                // plainly.
                String fromPage = mSp.getString("add_device_from_key",
                        "add_device_from_add_device_list");
                if(fromPage.equals("add_device_from_add_device_list")){
                    BindResultDialog.goMainActivityControlFragment(PatchActivity.this, true);
                }else{
                    BindResultDialog.goMainActivity(PatchActivity.this);
                }
                finish();
            }
        });
        dialog.show();
    }

    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same fragment objects built in initData rather than creating new ones.
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }

    @Override
    public void onClick(View view) {

    }

    class BindPatchTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Only deviceType carries a value; the other fields are sent as empty strings.
                HashMap<String,Object> deviceMap = new HashMap<>();
                deviceMap.put("deviceId", "");
                deviceMap.put("deviceType", device.deviceType + "");
                deviceMap.put("deviceName", "");
                deviceMap.put("deviceVersion", "");
                deviceMap.put("macAddr", "");

                String bindRes = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, deviceMap);
                LogUtil.e(TAG, "=====bindRes======" + bindRes);
                // A null bind response goes to the else branch and returns false.
                if (bindRes != null) {
                    JSONObject jsonBind = new JSONObject(bindRes);
                    // Status 0 means the bind succeeded; from here the task returns true even if
                    // the device-list refresh that follows fails or returns a non-zero status.
                    if (jsonBind.optInt("status") == 0) {
                        JSONObject data = jsonBind.optJSONObject("data");
                        //更新版本信息
                        JsonParser.parseVersionInfoData(data);

                        // Reuses the bind parameters for the device-list request.
                        String deviceRes = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST,
                                deviceMap);
                        LogUtil.e(TAG, "=====deviceRes======" + deviceRes);
                        if (deviceRes != null) {
                            jsonDeviceList = new JSONObject(deviceRes);
                            if (jsonDeviceList.optInt("status") == 0) {
                                JSONArray deviceListArr = jsonDeviceList.optJSONArray("data");
                                // When the response has no "data" array, an empty string is cached
                                // for this user and parsed instead.
                                String deviceInfo = "";

                                if (deviceListArr != null) {
                                    deviceInfo = deviceListArr.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo",
                                        deviceInfo);

                                JsonParser.parseDeviceInfo(deviceInfo, false);
                            }
                        }
                        return true;
                    }
                }else {
                    errMsg = jsonDeviceList.optString("msg");
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The activity may have finished while the request ran, so no dialog is shown in that
            // case.
            if (!ActivityUtil.isActivityAlive(PatchActivity.this)) {
                return;
            }
            if (result) {
                hideLoading();
                goBack();
            }else {
                hideLoading();
                // Falls back to the generic bind-failure text when no server message was captured.
                if(TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.bind_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }
    }
}
