/*
 * Shows a swipeable usage guide for a device. The launching intent's extras set the return mode
 * and a device type. The type picks a set of pictures and one Nox2IntroductionFragment per page,
 * and a ViewPager pages through those fragments. When there is more than one page, a row of grey
 * dots is built and GuidePageListener slides a separate indicator across it, using the dot spacing
 * measured after layout. Leaving through the header, the back key or a swipe past the last page
 * either just finishes or returns to MainActivity's tab 1, depending on the mode.
 */
package com.renledex.xiangshui.devices.activitys;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.fragments.Nox2IntroductionFragment;
import com.renledex.xiangshui.splash.activities.RegisterActivity;
import com.renledex.xiangshui.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class Nox2IntroduceActivity extends BaseActivity {

    /**
     * Intent extra key holding EXTRA_FROM_BIND or EXTRA_FROM_DETAIL; initData treats a missing
     * extra as EXTRA_FROM_BIND.
     */
    public static final String EXTRA_FROM = "from";
    public static final int EXTRA_FROM_BIND = 0;
    public static final int EXTRA_FROM_DETAIL = 1;

    /**
     * Default pictures; initData replaces them for every recognised device type, so only an
     * unrecognised type keeps these five.
     */
    private int[] mImageIds = new int[]{R.drawable.nox2_guide_1, R.drawable.nox2_guide_2, R.drawable.nox2_guide_3,R.drawable.nox2_guide_4,R.drawable.nox2_guide_5};
    private ViewPager vpGuide;
    private LinearLayout llPointGroup;
    private View viewBluePoint;
    /**
     * Filled by initViews with one ImageView per picture; stays null when initViews is skipped for
     * device type 3.
     */
    private ArrayList<ImageView> mImageViewList;
    private Button btnStart;
    private TextView mTvTitle;
    /**
     * Pixel distance between the left edges of two neighbouring dots, measured once after layout;
     * it stays 0 before that or with a single picture, and then the indicator does not move.
     */
    private int mPointWidth;
    /**
     * One fragment per page, filled in initData; the adapter hands out these same instances, and
     * GuidePageListener calls setReset and setStart on them.
     */
    private List<Nox2IntroductionFragment> mList = new ArrayList<>();
    /**
     * -1 until initData copies the launch mode from the intent.
     */
    private int JUMP_IN_WAY = -1;
    /**
     * Read from the "deviceType" extra, 2 when the extra is absent.
     */
    private short deviceType;
    /**
     * Counts onPageScrolled callbacks on the last page in bind mode; the second one leaves the
     * guide.
     */
    private int coutn = 0;

    @Override
    public void init(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_introduce);
        findView();
        initData();
        findViewById(R.id.iv_bind_back).setOnClickListener(this);
        findViewById(R.id.tv_left_title).setOnClickListener(this);
        // Reads JUMP_IN_WAY, so it must come after initData.
        LeftTitleShow(JUMP_IN_WAY);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //jump to the register page
                Nox2IntroduceActivity.this.startActivity(new Intent(Nox2IntroduceActivity.this, RegisterActivity.class));
                // Finishing here keeps the guide out of the back stack behind the register screen.
                Nox2IntroduceActivity.this.finish();
            }
        });

        // Type 3 has a single picture, so no image views or dots are built and the indicator is
        // hidden.
        if (deviceType != 3) {
            initViews();
        }else {
            viewBluePoint.setVisibility(View.GONE);
        }

        // Also hides the indicator for the other single-page types (6, 8, Z56) and for
        // unrecognised types, which add no fragments; with fewer than two pages it has nothing to
        // travel over.
        if (mList != null && mList.size() < 2) {
            viewBluePoint.setVisibility(View.GONE);
        }

        // getFragmentManager returns the framework manager that the v13 FragmentStatePagerAdapter
        // works with, matching the android.app.Fragment pages.
        vpGuide.setAdapter(new ViewPagerAdapter(getFragmentManager()));

        vpGuide.setOnPageChangeListener(new GuidePageListener());
    }

    private void findView() {
        vpGuide = (ViewPager) findViewById(R.id.vp_guide);
        llPointGroup = (LinearLayout) findViewById(R.id.ll_point_group);
        viewBluePoint = findViewById(R.id.view_blue_point);
        btnStart = (Button) findViewById(R.id.btn_start);
        btnStart.setVisibility(View.GONE);
        mTvTitle = (TextView) findViewById(R.id.header_tv_title);
        // A smaller title size is used when LanguageUtil reports neither isChiness nor isEnglish.
        if(!LanguageUtil.isChiness() && !LanguageUtil.isEnglish()){
            mTvTitle.setTextSize(19);
        }
    }

    /**
     * Bind mode shows the text title and hides the back icon; every other mode shows the icon
     * instead.
     */
    private void LeftTitleShow(int jumpInWay) {
        if (jumpInWay == EXTRA_FROM_BIND) {
            findViewById(R.id.iv_bind_back).setVisibility(View.GONE);
            findViewById(R.id.tv_left_title).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_bind_back).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_left_title).setVisibility(View.GONE);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        JUMP_IN_WAY = intent.getIntExtra(EXTRA_FROM, EXTRA_FROM_BIND);
        // Each branch sets the pictures and adds one fragment per page with its index, so the two
        // lists have the same length: five pages for 11 and 12, four for 23, three for 2, 18 and
        // 24, and one for 3, 6, 8 and Z56 types. Any other type adds no fragments, so the pager is
        // empty.
        deviceType = intent.getShortExtra("deviceType", (short) 2);
        if(deviceType == 11 || deviceType == 12){
            mImageIds = new int[]{R.drawable.device_pic_nox2_usetutorial_page1, R.drawable.device_pic_nox2_usetutorial_page2,
                    R.drawable.device_pic_nox2_usetutorial_page3, R.drawable.device_pic_nox2_usetutorial_page4,R.drawable.device_pic_nox2_usetutorial_page5};
            mList.add(Nox2IntroductionFragment.newInstance(0,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(1,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(2,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(3,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(4,deviceType));
        }else if (deviceType == 2) {
            mImageIds = new int[]{R.drawable.device_pic_nox_usetutorial_page1, R.drawable.device_pic_nox_usetutorial_page2,
                    R.drawable.device_pic_nox_usetutorial_page3};
            mList.add(Nox2IntroductionFragment.newInstance(0,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(1,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(2,deviceType));
        }else if (deviceType == 3) {
            mImageIds = new int[]{R.drawable.device_pic_install_xiangshuipillow};
            mList.add(Nox2IntroductionFragment.newInstance(0,deviceType));
        } else if (deviceType == 18) {
            mImageIds = new int[]{R.drawable.device_pic_yanzhao_monitor, R.drawable.device_pic_yanzhao_music,
                    R.drawable.device_pic_yanzhao_report};
            mList.add(Nox2IntroductionFragment.newInstance(0,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(1,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(2,deviceType));
        }else if (deviceType == 23) {
            mImageIds = new int[]{R.drawable.device_pic_nox2_usetutorial_page1, R.drawable.device_pic_nox2_usetutorial_page2,
                    R.drawable.device_pic_nox2_usetutorial_page3, R.drawable.device_pic_nox2_usetutorial_page4};
            mList.add(Nox2IntroductionFragment.newInstance(0,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(1,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(2,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(3,deviceType));
        }else if (deviceType == 24) {
            mImageIds = new int[]{R.drawable.device_pic_nox2_usetutorial_page1, R.drawable.device_pic_nox2_usetutorial_page2,
                    R.drawable.device_pic_nox2_usetutorial_page3};
            mList.add(Nox2IntroductionFragment.newInstance(0,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(1,deviceType));
            mList.add(Nox2IntroductionFragment.newInstance(2,deviceType));
        } else if (deviceType == 6 ||deviceType == 8) {
            mImageIds = new int[]{R.drawable.pic_addmattress};
            mList.add(Nox2IntroductionFragment.newInstance(0,deviceType));
        } else if (DeviceType.isZ56(deviceType)) {
            mImageIds = new int[]{R.drawable.pic_addmattress};
            mList.add(Nox2IntroductionFragment.newInstance(0,deviceType));
        }
    }

    /**
     * Builds an ImageView per picture for GuideAdapter and, when there is more than one page, one
     * square 5dp dot per picture in llPointGroup; it then waits for layout to measure the dot
     * spacing.
     */
    private void initViews() {
        mImageViewList = new ArrayList<>();

        for (int i = 0; i < mImageIds.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(mImageIds[i]);

            mImageViewList.add(imageView);
        }
        // At a density of 2 each dot is 10 by 10 px.
        float density = getResources().getDisplayMetrics().density;
        //init point bar
        if(mList.size() > 1) {
            for (int i = 0; i < mImageIds.length; i++) {
                View view = new View(this);
                view.setBackgroundResource(R.drawable.discovery_icon_page_nochoice);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        (int) (5 * density), (int) (5 * density)
                );
                if (i > 0) {
                    params.leftMargin = 30;//every point after the first gets a 30px left margin
                }
                view.setLayoutParams(params);
                llPointGroup.addView(view);
            }
        }

        // Child positions are known only after layout, hence the layout listener; it removes
        // itself on the first call, so the spacing is measured once.
        llPointGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                llPointGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //calculate the distance of two point
                if (mImageIds.length > 1) {
                    // This is one dot's width plus the 30 px margin: at density 2, 10 + 30 = 40
                    // px.
                    mPointWidth = llPointGroup.getChildAt(1).getLeft() - llPointGroup.getChildAt(0).getLeft();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both header controls act alike: in detail mode they only finish. Any other mode, bind
        // included, restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which drops the activities
        // above it, and asks for tab 1.
        switch (v.getId()) {
            case R.id.iv_bind_back:
            case R.id.tv_left_title:
                if (JUMP_IN_WAY == EXTRA_FROM_DETAIL) {
                    finish();
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("tab", 1);
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike onClick, only bind mode goes to MainActivity here; every other mode just
        // finishes. False is returned for every key, even after back has been handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (JUMP_IN_WAY == EXTRA_FROM_BIND) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("tab", 1);
                startActivity(intent);
            }
            finish();
        }
        return false;
    }

    /**
     * Hands out the prebuilt fragments from mList instead of creating new ones, and reports as
     * many pages as mList holds.
     */
    private  class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }

    /**
     * moves the indicator point while paging
     */
    class GuidePageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i1) {
             //x=(mPointWidth*Positionoffset)+ i*mPointWidth
            int leftMargin = (int) (mPointWidth * v) + mPointWidth * i;
            // With mPointWidth 40, page 1 scrolled halfway (v = 0.5) gives 20 + 40 = 60 px. The
            // cast requires viewBluePoint to sit in a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewBluePoint
                    .getLayoutParams();
            params.leftMargin = leftMargin;
            viewBluePoint.setLayoutParams(params);
            // In bind mode each callback on the last picture index raises coutn, and the second
            // one opens MainActivity at tab 1 and finishes. A callback for any other page resets
            // the count.
            if(JUMP_IN_WAY == EXTRA_FROM_BIND){
                //going past the last page returns to the main screen
                if ((i == mImageIds.length - 1)) {
                        coutn++;
                        if(coutn == 2){
                            Intent intent = new Intent(Nox2IntroduceActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("tab", 1);
                            Nox2IntroduceActivity.this.startActivity(intent);
                            Nox2IntroduceActivity.this.finish();
                        }
                }else{
                    coutn = 0;
                }
            }
        }

        @Override
        public void onPageSelected(int i) {
            // Calls setReset on every fragment except the selected one, then setStart on the
            // selected one.
            for(int j = 0; j < mList.size(); j++){
                if(i != j){
                    ((Nox2IntroductionFragment)mList.get(j)).setReset();
                }
            }
            ((Nox2IntroductionFragment)mList.get(i)).setStart();

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }


    /**
     * Pages over the ImageViews from initViews, so it needs mImageViewList, which is never built
     * for type 3.
     */
    class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImageIds.length;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is returned as the page key, which isViewFromObject matches by
            // identity and destroyItem removes.
            container.addView(mImageViewList.get(position));

            return mImageViewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }


    }

}
