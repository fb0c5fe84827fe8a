/*
 * Shown in place of a report when none exists. On creation it writes a week or month key into the
 * parent's report date and picks the sync prompt by monitor type. Tapping the score bar asks the
 * ReportFragment to sync, passing a callback that stores an error URL for showErrorWebView.
 * Tapping the no-report text opens a help page chosen by device type. setmReportFragment has to be
 * called before the score bar can be tapped.
 */
package com.renledex.xiangshui.reports.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.interfs.IReportData;
import com.renledex.xiangshui.devicemanager.manager.SleepDotManager;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 没有报告的时候显示的view
 */
public class SyncReportFragment extends BaseFragment {
    @InjectView(R.id.tv_sync)
    TextView tvSync;
    @InjectView(R.id.sb_score)
    ScoreBar sbScore;
    @InjectView(R.id.tv_no_report)
    TextView tvNoReport;

    /**
     * Set only through setmReportFragment and used to start the sync.
     */
    private ReportFragment mReportFragment;

    private String mSyncErrorUrl;//同步数据失败的说明URL

    /**
     * Created on the first score-bar tap and reused for every later sync.
     */
    private SyncCallback mSycnCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_user_no_report, null);
        ButterKnife.inject(this, result);
        initUI();
        return result;
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        // Precondition: the parent fragment implements IReportData; any other parent makes this
        // cast throw ClassCastException.
        IReportData data = (IReportData) getParentFragment();
        Calendar calendar = TimeUtill.getCalendar(-100.0F);
        float timeZone = TimeUtill.getTimeZone();
        switch (data.getReportType()) {
            case 2:// 周报告
                // The week key is weekYear*100+week, so week 7 ends in 07. The week-based year is
                // used because the week's year can differ from the calendar year near the year
                // boundary.
                data.setReportDate(((GregorianCalendar) calendar).getWeekYear() * 100 + calendar.get(Calendar.WEEK_OF_YEAR), timeZone);
                break;
            case 3:// 月报告
                // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, and the key is
                // year*100+month.
                data.setReportDate(calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1, timeZone);
                break;
            // Other report types leave the parent's report date unchanged.
            default:

                break;
        }
        // SleepDot monitors get a different prompt text and title dimension.
        if (SceneUtils.getCenteralManager(mActivity, 100).getMonitorManager() instanceof SleepDotManager) {
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels.
            tvSync.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.Title_2));
            tvSync.setText(R.string.tips_sync_button_report);
        } else {
            tvSync.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.Title_1));
            tvSync.setText(R.string.sync_report);
        }
        //增加为什么没有报告描述文字
        tvNoReport.setText(R.string.why_no_report);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    @OnClick({R.id.sb_score, R.id.tv_no_report})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sb_score:
                if (mSycnCallback == null) {
                    mSycnCallback = new SyncCallback() {
                        @Override
                        public void onSyncError(String syncErrorUrl) {
                            // On a sync error this restores the why-no-report text and keeps the
                            // URL for showErrorWebView.
                            tvNoReport.setText(R.string.why_no_report);
                            mSyncErrorUrl = syncErrorUrl;

                        }

                    };
                }

                mReportFragment.syncData(mSycnCallback);

                break;
            case R.id.tv_no_report:
                // Every path below replaces this empty key before it is used.
                String descUrl = "";
                try {
                    // Any exception in the lookups or the cast falls through to the catch block,
                    // which uses the generic key.
                    SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
                    short deviceType = SceneUtils.getMonitorDeviceType(100);
                    // A type of -1 selects the app help key instead of a device key.
                    if (deviceType != -1) {
                        switch (deviceType) {
                            // Some types share keys: 1 and 9 map to the reston key, and 16 and 17
                            // map to sleepdot2. Unlisted types get the generic key.
                            case 1:
                                descUrl = "reston_no_report";
                                break;
                            case 3:
                                descUrl = "pillow_no_report";
                                break;
                            case 22:
                                descUrl = "restonz4_no_report";
                                break;
                            case 10:
                                descUrl = "sleepdot_no_report";
                                break;
                            case 9:
                                descUrl = "reston_no_report";
                                break;
                            case 16:
                                descUrl = "sleepdot2_no_report";
                                break;
                            case 17:
                                descUrl = "sleepdot2_no_report";
                                break;
                            default:
                                descUrl = "non_no_report";
                                break;
                        }
                    } else {
                        descUrl = "app_no_report";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    descUrl = "non_no_report";
                }
                // SleepUtil.getDescUrl turns the key into the address that the web view opens.
                startWebviewActivity(SleepUtil.getDescUrl(descUrl), false, false);
                break;
        }
    }

    /**
     * Does nothing until a sync error has stored a URL. The URL is never cleared, so repeated
     * calls reopen the same page.
     */
    public void showErrorWebView() {
        if (mSyncErrorUrl == null)
            return;
        startWebviewActivity(mSyncErrorUrl, true);
    }

    /**
     * Implemented by the anonymous class in onClick and handed to ReportFragment.syncData.
     */
    interface SyncCallback {
        void onSyncError(String syncErrorUrl);
    }


    public void setmReportFragment(ReportFragment mReportFragment) {
        this.mReportFragment = mReportFragment;
    }
}
