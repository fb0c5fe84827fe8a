/*
 * Shows a friend's sleep reports as swipeable pages by day, week or month, and lets the user page
 * through them, jump to a date, switch the report type and open the friend's detail. init reads
 * the friend from the intent, points the application's current member and sex at that friend, and
 * calls changeReport. changeReport loads data on a background thread and posts it to handler,
 * which builds a DayAdapter or WeekOrMonthAdapter and selects a page. onPageSelected then updates
 * the date label, the arrows and the visible fragment. The shared reportType decides which posted
 * results are kept, and goBack points the application back at the signed-in user before finishing.
 */
package com.renledex.xiangshui.reports.activitys;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.interfs.IReportData;
import com.renledex.xiangshui.common.server.WeekServer;
import com.renledex.xiangshui.common.views.CustomViewPager;
import com.renledex.xiangshui.mine.activitys.FriendDetailActivity;
import com.renledex.xiangshui.reports.fragments.BaseReportFragment;
import com.renledex.xiangshui.reports.fragments.DayNightReportFragment;
import com.renledex.xiangshui.reports.fragments.DaySmallReportFragment;
import com.renledex.xiangshui.reports.fragments.MonthReportFragment;
import com.renledex.xiangshui.reports.fragments.NoReportFragment;
import com.renledex.xiangshui.reports.fragments.WeekReportFragment;
import com.renledex.xiangshui.reports.view.DateDialog;
import com.renledex.xiangshui.reports.view.ReportTypeDialog;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.List;

public class FriendReportActivity extends BaseActivity implements IReportData {

    /**
     * Intent key for the serializable User being viewed; init dereferences it with no null check,
     * so the starting intent must carry it.
     */
    public static final String EXTRA_USER="extra_user";

    private User mUser;
    /**
     * 1 is day, 2 is week and 3 is month; -1 means nothing is loaded yet, so the first
     * changeReport call always proceeds.
     */
    private int reportType=-1;
    /**
     * Start time of the day page to land on when day data arrives; a value of 0 or less means the
     * latest page. Switching to week or month clears it.
     */
    private int starttime;
    private DateDialog dateDialog;
    /**
     * Day summaries in page order; the handler replaces it on the main thread when a day load
     * arrives.
     */
    private List<Summary> summs;
    /**
     * Start times of the week or month periods, one per page.
     */
    private List<Integer> list;
    private FragmentStatePagerAdapter adapter;
    private ReportTypeDialog reportTypeDialog;
    /**
     * Start of the visible day page minus 6*3600 seconds, given to DateDialog as its start; only
     * day pages update it.
     */
    private int curVisibleReportStarttime;

    @InjectView(R.id.report_header)
    RelativeLayout headerView;

    @InjectView(R.id.iv_back)
    ImageView ivBack;
    @InjectView(R.id.tv_title)
    TextView tvTitle;
    @InjectView(R.id.iv_more)
    ImageView ivMore;
    @InjectView(R.id.iv_calendar)
    ImageView ivCalendar;
    @InjectView(R.id.iv_pre)
    ImageView ivPre;
    @InjectView(R.id.tv_date)
    TextView tvDate;
    @InjectView(R.id.iv_next)
    ImageView ivNext;
    @InjectView(R.id.viewpage)
    CustomViewPager viewPager;

    /**
     * Routes the dialog's pick into changeReport, which ignores a pick equal to the current type.
     */
    private ReportTypeDialog.ReportTypeChangedListener reportTypeChangedListener =new ReportTypeDialog.ReportTypeChangedListener() {
        @Override
        public void onTypeChanged(int type) {
            changeReport(type);
        }
    };

    /**
     * Puts back the down arrow on the title once the type dialog closes; opening the dialog swaps
     * in the up arrow.
     */
    private DialogInterface.OnDismissListener dismissListener=new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Drawable playerDrawable = getResources().getDrawable(R.drawable.report_nav_btn_dropdown);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, playerDrawable, null);
        }
    };

    /**
     * Linear search for the summary whose start time equals the picked one exactly; if none
     * matches, the page stays where it is.
     */
    private DateDialog.DateSelectListener dateSelectListener =new DateDialog.DateSelectListener() {
        @Override
        public void onDateSelected(int stime) {
            int size=null==summs?0:summs.size();
            for(int i=0;i<size;i++){
                Summary s=summs.get(i);
                if(s.getStartTime()==stime){
                    LogUtil.log(TAG+" select idx:"+i);
                    viewPager.setCurrentItem(i,true);
                    break;
                }
            }
        }

        @Override
        public void backToday() {
            // Targets the second to last page; for example 5 pages give index 3, and 1 page gives
            // -1, which is clamped to 0.
            int count=adapter.getCount()-2;
            count=count<0?0:count;
            viewPager.setCurrentItem(count,true);
        }
    };

    /**
     * Built with the default constructor during activity construction, so it runs on that thread's
     * looper, the one the UI uses. Only results whose arg1 equals the current reportType are
     * applied. For example, if the user switches to week before a day load finishes, the day
     * result (arg1 1) is dropped. The null check skips messages that arrive after reset.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 && msg.arg1 == reportType && viewPager != null) {
                if(reportType==1){
                    summs = (List<Summary>) msg.obj;
                    adapter = new DayAdapter(getFragmentManager());
                    // Removing before adding keeps exactly one registration of the listener across
                    // repeated loads.
                    viewPager.removeOnPageChangeListener(onPageChange);
                    viewPager.addOnPageChangeListener(onPageChange);
                    viewPager.setAdapter(adapter);

                    int count=adapter.getCount();
                    // Defaults to the last page, the newest entry, unless a start time was preset
                    // through setStarttime.
                    int idx=count-1;
                    if(starttime>0){
                        for(int i=0;i<count;i++){
                            Summary s=summs.get(i);
                            if(starttime==s.getStartTime()){
                                idx=i;
                                break;
                            }
                        }
                    }
                    viewPager.setCurrentItem(idx,true);
                    LogUtil.log(TAG+" handle day count:"+adapter.getCount()+",stime:"+starttime+",idx:"+idx);
                }else {
                    list = (List<Integer>) msg.obj;
                    adapter = new WeekOrMonthAdapter(getFragmentManager());
                    viewPager.removeOnPageChangeListener(onPageChange);
                    viewPager.addOnPageChangeListener(onPageChange);
                    viewPager.setAdapter(adapter);
                    // Week and month always open on their last page.
                    viewPager.setCurrentItem(adapter.getCount() - 1, true);
                    LogUtil.log(TAG+" handler weekOrMonth count:"+adapter.getCount());
                }
            }
        }
    };

    private ViewPager.OnPageChangeListener onPageChange =new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int pos) {
            // Arrows are updated for every page, including the single no-data page.
            updatePreNextIcon(pos,adapter.getCount());
            if(reportType==1){
                int size=null==summs?0:summs.size();
                if(size>0){
                    Summary s=summs.get(pos);
                    setReportDate(s.getStartTime(),s.getTimezone());
                    // instantiateItem returns the fragment already held for this position, so the
                    // title time goes to the page being shown. A fragment that is not yet added
                    // skips findData here.
                    BaseReportFragment fragment=(BaseReportFragment)adapter.instantiateItem(viewPager,pos);
                    fragment.setReportTitleTime(s.getStartTime(),s.getTimezone());
                    // For example, a start time of 100000 stores 78400.
                    curVisibleReportStarttime =s.getStartTime()-6*3600;
                    if(fragment.isAdded()) {
                        fragment.findData();
                    }
                    LogUtil.log(TAG + " onPageSelected pos:" + pos +",time:"+ s.getStartTime() +",frag:"+ fragment+",add:" + fragment.isAdded());
                }
            }else{
                int size=null==list?0:list.size();
                if(size>0){
                    int time=list.get(pos);
                    // Week and month pages pass timezone 0.
                    setReportDate(time,0);
                    BaseReportFragment fragment=(BaseReportFragment)adapter.instantiateItem(viewPager,pos);
                    fragment.setReportTitleTime(time,0);
                    if(fragment.isAdded()) {
                        fragment.findData();
                    }
                    LogUtil.log(TAG + " onpageSelect pos:" + pos +",time:"+ time +",frag:"+ fragment+",add:" + fragment.isAdded());
                }
            }
        }
        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Request code 1014 is matched in onActivityResult, which reads back the same extra_friend
     * key.
     */
    void toFriendDetail(){
        Intent intent=new Intent(this,FriendDetailActivity.class);
        intent.putExtra("extra_friend",mUser);
        startActivity4Result(intent,1014);
    }

    /**
     * The friend's member id is set before changeReport because both loaders query by the
     * application's current member id.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friend_report);
        ButterKnife.inject(this);

        Intent intent=getIntent();
        mUser=(User) intent.getSerializableExtra(EXTRA_USER);
        mApp.setCurrentUserMemberID(mUser.getUserId());
        mApp.setCurrentUserSex(mUser.gender);
        // A fresh instance has reportType -1 and opens the day report. Resetting it to -1 stops
        // changeReport from skipping a type that is already set; for example, 2 becomes type 2 and
        // is reloaded.
        int type=reportType==-1?1:reportType;
        reportType=-1;
        changeReport(type);
    }

    @Override
    @OnClick({R.id.iv_back, R.id.tv_title,R.id.iv_more
            ,R.id.iv_calendar,R.id.iv_pre,R.id.iv_next})
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                goBack();
                break;
            case R.id.tv_title:
                Drawable playerDrawable = getResources().getDrawable(R.drawable.report_nav_btn_dropup);
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, playerDrawable, null);
                // The type dialog is created once and anchored just below the header: the header's
                // top y in the window plus its height.
                if(reportTypeDialog==null){
                    int[] position = new int[2];
                    headerView.getLocationInWindow(position);
                    int y = position[1]+headerView.getHeight();
                    reportTypeDialog = new ReportTypeDialog(this,y);
                    reportTypeDialog.setReportTypeChangedListener(reportTypeChangedListener);
                    reportTypeDialog.setOnDismissListener(dismissListener);
                }
                reportTypeDialog.show(reportType);
                break;
            case R.id.iv_more:
                toFriendDetail();
                break;
            case R.id.iv_calendar: {
                // A new date dialog is created on each tap, placed at the pager's top and starting
                // at the visible day.
                int[] position = new int[2];
                viewPager.getLocationInWindow(position);
                dateDialog =new DateDialog(this,position[1],curVisibleReportStarttime);
                dateDialog.setDateSelectListener(dateSelectListener);
                dateDialog.show();
                break;
            }

            case R.id.iv_pre:
                LogUtil.log(TAG+" pre----------");
                if(adapter!=null){
                    // Stepping is bounded to valid pages; taps at either end do nothing, and so
                    // does any tap before the first adapter exists.
                    int idx=viewPager.getCurrentItem()-1;
                    if(idx>=0){
                        viewPager.setCurrentItem(idx,true);
                    }
                }
                break;

            case R.id.iv_next:
                LogUtil.log(TAG+" next----------");
                if(adapter!=null){
                    int count=adapter.getCount();
                    int idx=viewPager.getCurrentItem()+1;
                    if(idx<count){
                        viewPager.setCurrentItem(idx,true);
                    }
                }
                break;
        }
    }

    /**
     * Undoes what init set on the application by restoring the signed-in user's member id and sex.
     */
    private void goBack(){
        mApp.setCurrentUserMemberID(GlobalInfo.user.getUserId());
        mApp.setCurrentUserSex(GlobalInfo.user.gender);
        finish();
    }

    @Override
    public void changeReport(int type){
        // A call with the current type does nothing. The day case leaves starttime alone so that a
        // preset day is honored.
        if(reportType!=type){
            reportType=type;
            switch (type) {
                case 1:
                    setTitle(getString(R.string.ReportDayTitle));
                    ivCalendar.setVisibility(View.VISIBLE);
                    findDayData(SleepaceApplication.getInstance().getCurrentUserMemberID());
                    break;
                case 2:
                    starttime =0;//恢复为0,否则会一直停留在那个指定的天
                    setTitle(getString(R.string.ReportWeekTitle));
                    ivCalendar.setVisibility(View.GONE);
                    findWeekOrMonthData(SleepaceApplication.getInstance().getCurrentUserMemberID(),true);
                    break;
                case 3:
                    starttime =0;
                    setTitle(getString(R.string.ReportMonthTitle));
                    ivCalendar.setVisibility(View.GONE);
                    findWeekOrMonthData(SleepaceApplication.getInstance().getCurrentUserMemberID(),false);
                    break;

            }
        }
    }

    @Override
    public void setStarttime(int sTime){
        starttime =sTime;
        LogUtil.log(TAG+" setStarttime stime:"+ starttime);
    }

    //this is used for set text and "..."
    private void setTitle(String title){
        // The name falls back from remarkName to nickname to an empty string. It is cut to 12
        // characters, or 6 when checkChineseStr is true; for example, a 15-letter Latin name
        // becomes its first 12 letters plus "...".
        String remarkName=mUser.remarkName;
        if(TextUtils.isEmpty(remarkName)){remarkName=mUser.nickname;}
        if(null==remarkName){remarkName="";}
        int maxLength=12;
        boolean cnflag= StringUtil.checkChineseStr(remarkName);
        if(cnflag){maxLength/=2;}
        if(remarkName.length()>maxLength){
            remarkName=remarkName.substring(0,maxLength)+"...";
        }
        SpannableString spanText = new SpannableString(remarkName+"\n"+title);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        // Both spans start at the name's length, so they cover the newline and the title: smaller
        // at 0.6 and in white_50.
        spanText.setSpan(sizeSpan,remarkName.length(), spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foreSpan = new ForegroundColorSpan(getResources().getColor(R.color.white_50));
        spanText.setSpan(foreSpan,remarkName.length(), spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTitle.setText(spanText);
    }

    private void updatePreNextIcon(int current,int total){
        // The previous arrow only changes when there are at least 2 pages, so with a single page
        // it keeps its earlier visibility.
        if(total>1){
            if(current<=0){
                ivPre.setVisibility(View.INVISIBLE);
            }else{
                ivPre.setVisibility(View.VISIBLE);
            }
        }
        // For example, total 1 and current 0 hide the next arrow.
        if(current>=(total-1)){
            ivNext.setVisibility(View.INVISIBLE);
        }else if(current<total){
            ivNext.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setReportDate(int createDate,float timezone) {
        if(reportType==1){
            // Day dates shift back 6*3600 seconds before formatting with the timezone; week and
            // month ignore the timezone.
            tvDate.setText(TimeUtill.getDayDate(createDate-6*3600,timezone));
        }else if(reportType==2){
            tvDate.setText(TimeUtill.getWeekDate(this,createDate));
        }else if(reportType==3){
            tvDate.setText(TimeUtill.getMonthDate(this,createDate));
        }
    }

    @Override
    public int getReportType() {
        return reportType;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the bound views; late handler messages then see a null viewPager and are skipped.
        ButterKnife.reset(this);
        LogUtil.log(TAG+" onDestroyView------------");
    }

    private void findDayData(final int memberId){
        // The DAO query runs off the main thread, and the result is posted with what 1 and arg1 1.
        // A null result passes through, and the adapter treats it as no data.
        new Thread() {
            @Override
            public void run() {
                super.run();
                SummaryDao dao = new SummaryDao();
                // This local shadows the field; the field is only assigned in the handler.
                List<Summary> summs = dao.getAllSummary(memberId, false);
                int size=null==summs?0:summs.size();
                LogUtil.log(TAG + " findData memId:" + memberId + ",size:" + size);
                handler.obtainMessage(1, 1, 0, summs).sendToTarget();
            }
        }.start();
    }

    private void findWeekOrMonthData(final int memberId,final boolean isWeek){
        new Thread(){
            @Override
            public void run() {
                super.run();
                List<Integer> list= new WeekServer().queryExitDataOfDate(memberId, isWeek,false);
                // arg1 is 2 for week and 3 for month, matching reportType so the handler can drop
                // stale results.
                handler.obtainMessage(1, isWeek ? 2 : 3, 0, list).sendToTarget();
            };
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key behaves like the back icon and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.log(TAG+" onActivityResult req:"+ requestCode +",res:"+ resultCode +",data:"+data);
        // The detail screen's returned friend replaces mUser, and the title is rebuilt for the
        // current type; any type other than 1 or 2 gets the month title.
        if(requestCode==1014 && resultCode==Activity.RESULT_OK){
            mUser=(User) data.getSerializableExtra("extra_friend");
            String title=reportType==1?getString(R.string.ReportDayTitle):(reportType==2?getString(R.string.ReportWeekTitle):getString(R.string.ReportMonthTitle));
            setTitle(title);
        }
    }

    /**
     * One page per day summary, or a single NoReportFragment page when there are none. getItem
     * picks DayNightReportFragment when SleepUtil.judgeNight accepts the duration, otherwise
     * DaySmallReportFragment.
     */
    private class DayAdapter extends FragmentStatePagerAdapter{

        public DayAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj=super.instantiateItem(container, position);
            return obj;
        }

        @Override
        public Fragment getItem(int position) {
            if(isNoData()){
                updatePreNextIcon(position,getCount());
               return new NoReportFragment();
            }else{
                Summary summ=summs.get(position);
                BaseReportFragment fragment=SleepUtil.judgeNight(summ.getDuration())?new DayNightReportFragment():new DaySmallReportFragment();
                // With exactly one page, getItem itself sets the arrows, date and title time.
                if(getCount()==1){
                    updatePreNextIcon(position,getCount());
                    setReportDate(summ.getStartTime(),0);
                    fragment.setReportTitleTime(summ.getStartTime(),summ.getTimezone());
                }
                return fragment;
            }
        }

        /**获取fragment的数量，无数据时为1*/
        @Override
        public int getCount() {
            return isNoData()?1:summs.size();
        }

        private boolean isNoData(){
            return null==summs||summs.size()==0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the data set changes.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Pages are week or month fragments, chosen by reportType when each page is created, or a
     * single NoReportFragment page when the list is empty.
     */
    private class WeekOrMonthAdapter extends FragmentStatePagerAdapter{
        public WeekOrMonthAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(isNoData()){
                updatePreNextIcon(position,getCount());
                return new NoReportFragment();
            }else{
                    BaseReportFragment fragment;
                    if(reportType==2){
                        fragment=new WeekReportFragment();
                    }else{
                        fragment=new MonthReportFragment();
                    }
                    if(getCount()==1){
                        updatePreNextIcon(position,getCount());
                        // With one page, element 0 is the only start time.
                        int stime=list.get(0);
                        setReportDate(stime,0);
                        fragment.setReportTitleTime(stime,0);
                    }
                    return fragment;
            }
        }

        @Override
        public int getCount() {
            return isNoData()?1:list.size();
        }

        private boolean isNoData(){
            return null==list||list.size()==0;
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

}
