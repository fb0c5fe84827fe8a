/*
 * Shows one page of a device tutorial: a picture, a tip text and, for one device type, a title.
 * The page is chosen by an index and a device type that newInstance stores as fragment arguments.
 * onCreate reads those arguments and swaps the default picture and tip arrays for per-type ones.
 * For types 23 and 24 it also builds a list of animation frame arrays, one per page. initView then
 * reads every array at the same index. For types 23 and 24, DialogUtil plays frame animations on
 * the view fields: page 0 starts one when its view is built, and setStart and setReset start and
 * stop one later.
 */
package com.renledex.xiangshui.devices.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.MyAnimation;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.List;

public class Nox2IntroductionFragment extends BaseFragment {
    public static final String ARGUMENT = "argument";
    public static final String DEVICETYPE = "deviceType";
    /**
     * These defaults are the Nox2 arrays. Any device type not matched in onCreate, including 0
     * when no arguments were given, keeps them.
     */
    private int[] mImageIds = {R.drawable.device_pic_nox2_usetutorial_page1, R.drawable.device_pic_nox2_usetutorial_page2, R.drawable.device_pic_nox2_usetutorial_page3, R.drawable.device_pic_nox2_usetutorial_page4, R.drawable.device_pic_nox2_usetutorial_page5};
    private int[] mTvTipsIds = {R.string.nox2_intr_01, R.string.nox2_intr_02, R.string.nox2_intr_03, R.string.nox2_intr_04, R.string.nox2_intr_05};

    private short deviceType;
    /**
     * Must be below the length of every array read for the type. Type 23 has 8 images but 4 tips
     * and 4 frame lists, so only pages 0 to 3 work. Type 24 allows pages 0 to 2.
     */
    private int index;
    private SelectableRoundedImageView mIv;
    private TextView mTv;
    MyAnimation animation;
    private TextView mTvTitile;
    private ImageView ivReplay;
    private RelativeLayout rlContainer;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. It is
     * passed to every animation started here.
     */
    private Handler handler = new Handler();
    /**
     * Built only for type 23; sabPics only for type 24. In every other case both stay null.
     */
    private List<int[]> sawPics;
    private List<int[]> sabPics;
    /**
     * Assigned only for type 18, which is also the only type whose title is shown.
     */
    private int[] mTvTitleIds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // Without arguments, index and deviceType keep their default of 0.
        if (arg != null) {
            index = arg.getInt(ARGUMENT);
            deviceType = arg.getShort(DEVICETYPE);
        }
        // Type 11 reassigns the same content as the defaults. Type 12 differs only in its fourth
        // tip string.
        if (deviceType == 11) {
            mImageIds = new int[]{R.drawable.device_pic_nox2_usetutorial_page1, R.drawable.device_pic_nox2_usetutorial_page2, R.drawable.device_pic_nox2_usetutorial_page3, R.drawable.device_pic_nox2_usetutorial_page4, R.drawable.device_pic_nox2_usetutorial_page5};
            mTvTipsIds = new int[]{R.string.nox2_intr_01, R.string.nox2_intr_02, R.string.nox2_intr_03, R.string.nox2_intr_04, R.string.nox2_intr_05};
        } else if (deviceType == 2) {
            mImageIds = new int[]{R.drawable.device_pic_nox_usetutorial_page1, R.drawable.device_pic_nox_usetutorial_page2, R.drawable.device_pic_nox_usetutorial_page3};
            mTvTipsIds = new int[]{R.string.nox_guide1, R.string.nox_guide2, R.string.nox_guide3};
        } else if (deviceType == 12) {
            mImageIds = new int[]{R.drawable.device_pic_nox2_usetutorial_page1, R.drawable.device_pic_nox2_usetutorial_page2, R.drawable.device_pic_nox2_usetutorial_page3, R.drawable.device_pic_nox2_usetutorial_page4, R.drawable.device_pic_nox2_usetutorial_page5};
            mTvTipsIds = new int[]{R.string.nox2_intr_01, R.string.nox2_intr_02, R.string.nox2_intr_03, R.string.nox2w_intr_01, R.string.nox2_intr_05};
        } else if (deviceType == 3) {
            mImageIds = new int[]{R.drawable.device_pic_install_xiangshuipillow};
            mTvTipsIds = new int[]{R.string.pillow_install_detail};
        } else if (deviceType == 18) {
            // Here titles, pictures and tips each have three entries, so pages 0 to 2 are valid.
            mTvTitleIds = new int[]{R.string.hp_title_sleepaid, R.string.sleep_monitor, R.string.hp_title_report};
            mImageIds = new int[]{R.drawable.device_pic_yanzhao_music, R.drawable.device_pic_yanzhao_monitor, R.drawable.device_pic_yanzhao_report};
            mTvTipsIds = new int[]{R.string.hp_intr1, R.string.hp_intr2, R.string.phone_control_3};
        } else if (deviceType == 23) {
            mImageIds = new int[]{R.drawable.aroma_sa1001_guide_pat_pic1, R.drawable.aroma_sa1001_guide_pat_pic2, R.drawable.aroma_sa1001_guide_pat_pic3, R.drawable.aroma_sa1001_guide_pat_pic4, R.drawable.aroma_sa1001_guide_pat_pic5, R.drawable.aroma_sa1001_guide_pat_pic6, R.drawable.aroma_sa1001_guide_pat_pic7, R.drawable.aroma_sa1001_guide_pat_pic8};
            mTvTipsIds = new int[]{R.string.sa_guide_detaila1, R.string.sa_guide_detaila2, R.string.sa_guide_detaila3, R.string.sa_guide_detaila4};
        } else if (deviceType == 24) {
            mImageIds = new int[]{R.drawable.aroma_sa1001_2_pat1, R.drawable.aroma_sa1001_2_pat2, R.drawable.aroma_sa1001_2_pat3, R.drawable.aroma_sa1001_2_pat4, R.drawable.aroma_sa1001_2_pat5, R.drawable.aroma_sa1001_2_pat6, R.drawable.aroma_sa1001_2_pat7, R.drawable.aroma_sa1001_2_pat8};
            mTvTipsIds = new int[]{R.string.sa_guide_detailb1, R.string.sa_guide_detaila3, R.string.sa_guide_detaila4};
        } else if (deviceType == 6 || deviceType == 8) {
            mImageIds = new int[]{R.drawable.pic_addmattress};
            mTvTipsIds = new int[]{R.string.use_description};
        } else if (deviceType == 26 || deviceType == 27) {
            mImageIds = new int[]{R.drawable.pic_install_reston_tutorial_z500};
            mTvTipsIds = new int[]{R.string.install_restonz6_tips};
        }
        // The order of the adds sets which frames each page plays. For type 23, page 0 plays
        // saMain, 1 saSleepMain, 2 saControl and 3 saAlarmDetail.
        if (deviceType == 23) {
            sawPics = new ArrayList<>();
            sawPics.add(saMain);
            sawPics.add(saSleepMain);
            sawPics.add(saControl);
            sawPics.add(saAlarmDetail);
        } else if (deviceType == 24) {
            sabPics = new ArrayList<>();
            sabPics.add(sabMain);
            sabPics.add(sabControl);
            sabPics.add(sabAlarmDetail);
        }


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_ attributes from XML are not applied to a
        // container.
        View view = inflater.inflate(R.layout.view_nox2_introduction, null);
        initView(view);
        return view;
    }


    private void initView(View view) {
        mIv = (SelectableRoundedImageView) view.findViewById(R.id.iv_pic);
        mTv = (TextView) view.findViewById(R.id.tv_tips);
        mTvTitile = (TextView) view.findViewById(R.id.tv_title);
        ivReplay = (ImageView) view.findViewById(R.id.iv_replay);
        rlContainer = (RelativeLayout) view.findViewById(R.id.rl_black_container);
        // Runs after onCreate has chosen the arrays for the type, so the page shows the per-type
        // picture.
        mIv.setImageResource(mImageIds[index]);
        // For the four types tested next, this plain text is replaced straight away by a formatted
        // version.
        mTv.setText(getString(mTvTipsIds[index]));
        // these tips take the device name as a format argument
        if (deviceType == 6 || deviceType == 8 || deviceType == 26 || deviceType == 27) {
            mTv.setText(getString(mTvTipsIds[index], SleepUtil.getDeviceTypeName(deviceType)));
        }
        // Only page 0 plays its animation as soon as its view exists. Other pages of types 23 and
        // 24 stay still until setStart is called.
        if (index == 0) {
            if (deviceType == 23) {
                animation = DialogUtil.functionShowAnimation(deviceType, getActivity(), mIv, rlContainer, ivReplay, sawPics.get(index), handler, true);
            } else if (deviceType == 24) {
                animation = DialogUtil.functionShowAnimation(deviceType, getActivity(), mIv, rlContainer, ivReplay, sabPics.get(index), handler, true);
            }
        }
        if (deviceType == 18) {
            mTvTitile.setVisibility(View.VISIBLE);
            // For example, index 1 shows R.string.sleep_monitor.
            mTvTitile.setText(getString(mTvTitleIds[index]));
        } else {
            mTvTitile.setVisibility(View.GONE);
        }

    }


    /**
     * The values travel as fragment arguments, which Android restores when it recreates the
     * fragment, so onCreate can read them again.
     */
    public static Nox2IntroductionFragment newInstance(int index, short deviceType) {
        Nox2IntroductionFragment nox2IntroductionFragment = new Nox2IntroductionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT, index);
        bundle.putShort(DEVICETYPE, deviceType);
        nox2IntroductionFragment.setArguments(bundle);
        return nox2IntroductionFragment;
    }

    /**
     * animation is only ever assigned for types 23 and 24, hence the null check. This stops
     * whatever animation was last started from this fragment.
     */
    public void setReset() {
        if (animation != null)
            animation.setSopt();

    }

    /**
     * Reads mIv, rlContainer and ivReplay, so it must run after onCreateView. For types other than
     * 23 and 24 it does nothing.
     */
    public void setStart() {
        if (deviceType == 23) {
            animation = DialogUtil.functionShowAnimation(deviceType, getActivity(), mIv, rlContainer, ivReplay, sawPics.get(index), handler, true);
        } else if (deviceType == 24) {
            animation = DialogUtil.functionShowAnimation(deviceType, getActivity(), mIv, rlContainer, ivReplay, sabPics.get(index), handler, true);
        }
    }

    /**
     * Instance field initializers run when the fragment is constructed, before onCreate, so these
     * arrays are ready when the frame lists are built. This array holds the same pictures as type
     * 23's mImageIds.
     */
    int saControl[] = {R.drawable.aroma_sa1001_guide_pat_pic1, R.drawable.aroma_sa1001_guide_pat_pic2, R.drawable.aroma_sa1001_guide_pat_pic3, R.drawable.aroma_sa1001_guide_pat_pic4, R.drawable.aroma_sa1001_guide_pat_pic5, R.drawable.aroma_sa1001_guide_pat_pic6, R.drawable.aroma_sa1001_guide_pat_pic7, R.drawable.aroma_sa1001_guide_pat_pic8};
    int saMain[] = {
            R.drawable.aroma_sa1001_guide_sleep_pic1, R.drawable.aroma_sa1001_guide_sleep_pic2,
            R.drawable.aroma_sa1001_guide_sleep_pic3, R.drawable.aroma_sa1001_guide_sleep_pic4,
            R.drawable.aroma_sa1001_guide_sleep_pic5, R.drawable.aroma_sa1001_guide_sleep_pic6,
            R.drawable.aroma_sa1001_guide_sleep_pic7,R.drawable.aroma_sa1001_guide_sleep_pic8
    };
    int saSleepMain[] = {
            R.drawable.aroma_sa1001_guide_voice_pic1, R.drawable.aroma_sa1001_guide_voice_pic2,
            R.drawable.aroma_sa1001_guide_voice_pic3, R.drawable.aroma_sa1001_guide_voice_pic4,
            R.drawable.aroma_sa1001_guide_voice_pic5, R.drawable.aroma_sa1001_guide_voice_pic6,
            R.drawable.aroma_sa1001_guide_voice_pic7, R.drawable.aroma_sa1001_guide_voice_pic8
    };
    int saAlarmDetail[] = {
            R.drawable.aroma_sa1001_guide_alarm_pic1, R.drawable.aroma_sa1001_guide_alarm_pic2,
            R.drawable.aroma_sa1001_guide_alarm_pic3, R.drawable.aroma_sa1001_guide_alarm_pic4,
            R.drawable.aroma_sa1001_guide_alarm_pic5, R.drawable.aroma_sa1001_guide_alarm_pic6,
            R.drawable.aroma_sa1001_guide_alarm_pic7, R.drawable.aroma_sa1001_guide_alarm_pic8,
            R.drawable.aroma_sa1001_guide_alarm_pic9, R.drawable.aroma_sa1001_guide_alarm_pic10,
            R.drawable.aroma_sa1001_guide_alarm_pic11
    };

    /**
     * The three type 24 frame arrays. sabControl holds the same pictures as type 24's mImageIds.
     */
    int sabMain[] = {R.drawable.aroma_sa1001_2_sleep1, R.drawable.aroma_sa1001_2_sleep2, R.drawable.aroma_sa1001_2_sleep3, R.drawable.aroma_sa1001_2_sleep4, R.drawable.aroma_sa1001_2_sleep5, R.drawable.aroma_sa1001_2_sleep6, R.drawable.aroma_sa1001_2_sleep7, R.drawable.aroma_sa1001_2_sleep8};
    int sabControl[] = {R.drawable.aroma_sa1001_2_pat1, R.drawable.aroma_sa1001_2_pat2, R.drawable.aroma_sa1001_2_pat3, R.drawable.aroma_sa1001_2_pat4, R.drawable.aroma_sa1001_2_pat5, R.drawable.aroma_sa1001_2_pat6, R.drawable.aroma_sa1001_2_pat7, R.drawable.aroma_sa1001_2_pat8};
    int sabAlarmDetail[] = {R.drawable.aroma_sa1001_2_alarm1, R.drawable.aroma_sa1001_2_alarm2, R.drawable.aroma_sa1001_2_alarm3, R.drawable.aroma_sa1001_2_alarm4, R.drawable.aroma_sa1001_2_alarm5, R.drawable.aroma_sa1001_2_alarm6, R.drawable.aroma_sa1001_2_alarm7, R.drawable.aroma_sa1001_2_alarm8, R.drawable.aroma_sa1001_2_alarm9};
}
