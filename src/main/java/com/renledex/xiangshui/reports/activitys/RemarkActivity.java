/*
 * Shows a screen for tagging one sleep record with a feeling level, free text and predefined cause
 * tags, then stores and uploads that remark. init builds the cause tags from localized labels,
 * lays them out as rows of up to three, and starts DBThread to load any saved remark for the
 * record's start time. DBThread replaces lastBean and posts UPDATEREMARK, and the handler then
 * restores the selected tags, text and level on the UI thread. Tag taps come back through onClick
 * using the row position stored on each view. The header's right button calls saveRemark, whose
 * upload result returns to the same handler as SAVERESULT.
 */
package com.renledex.xiangshui.reports.activitys;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.RemarkBean;
import com.renledex.xiangshui.common.db.RemarkBeanDao;
import com.renledex.xiangshui.common.db.RemarkTimePreference;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.RemarkUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemarkActivity extends BaseActivity {

    /**
     * Intent extra key holding the record's start time as an int; init falls back to 0 when it is
     * absent.
     */
    public static final String StartTime = "StartTime";
    private SeekBar sb_feels;
    private TextView tv_feels;
    /**
     * Keeps the label under the seek bar in step with the bar, whether the user drags it or
     * setProgress is called from showDataView.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeLis = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setTvFeels(progress);
        }
    };
    private EditText feelings;
    /**
     * Starts as a bean holding only the start time, and DBThread later swaps in the stored record;
     * saveRemark copies its start time into the new bean.
     */
    private RemarkBean lastBean;
    /**
     * Baseline feeling level; the save check compares it with the bar's current progress to tell
     * whether the user changed it.
     */
    private int level = 70;

    /**
     * Maps a progress value to one of four labels: above 75 is SUPERB, 51 to 75 GOOD, 26 to 50
     * GENERAL, and 25 or less BAD, so 70 gives GOOD.
     */
    private void setTvFeels(int leve) {

        if (leve > 75) {
            tv_feels.setText(getResources().getString(R.string.SUPERB));
        } else if (leve > 50) {
            tv_feels.setText(getResources().getString(R.string.GOOD));
        } else if (leve > 25) {
            tv_feels.setText(getResources().getString(R.string.GENERAL));
        } else {
            tv_feels.setText(getResources().getString(R.string.BAD));
        }
    }

    /**
     * Handler message codes; the SAVERESULT case reads msg.obj as a Boolean upload result, and
     * BACK closes the screen.
     */
    public static final byte SAVERESULT = 0;
    public static final byte BACK = 3;

    private ListView listview;

    private RemakAdapter remarkAdapter;
    private List<RemarkRes> remarks = null;

    /**
     * Parses a JSON object of tag code to label into beans, then packs them greedily into rows by
     * measured text width at 18sp against the screen width minus 90dp. If parsing fails, only the
     * beans read before the error are used.
     */
    private List<RemarkRes> getList(String sheared) {
        List<RemarkResBean> list = new ArrayList<RemarkResBean>();

        try {
            JSONObject jsonObject = new JSONObject(sheared);
            Iterator<String> infoit = jsonObject.keys();

            while (infoit.hasNext()) {
                RemarkResBean bean = new RemarkResBean();
                bean.name = infoit.next();
                bean.res = jsonObject.getString(bean.name);
                // The AuntCame tag is dropped when the current user's sex value is 1, so that user
                // never sees it and it never appears in the rows.
                if (bean.name.equals("AuntCame")) {
                    if (SleepaceApplication.getInstance()
                            .getCurrentUserSex() == 1) {
                        continue;
                    }
                }
                list.add(bean);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<RemarkRes> result = new ArrayList<RemarkRes>();
        Paint paint = new Paint();
        paint.setTextSize(DensityUtil.sp2px(this, 18));
        int width = ActivityUtil.getScreenWidth(this)
                - DensityUtil.dip2px(this, 90);
        // The loop index is advanced inside the body whenever a following label joins the row, so
        // each label lands in exactly one row. Example with a width of 900px and labels measuring
        // 300, 400 and 250: 300+400=700 fits, so it becomes str2; 700+250=950 does not, so the
        // third label starts the next row.
        for (int i = 0; i <= list.size() - 1; i++) {
            String strs = list.get(i).res;
            float textWidth = paint.measureText(strs);
            RemarkRes remarkRes = new RemarkRes();
            remarkRes.str1 = list.get(i);
            // When this label is the last one, the else branch adds it as a one-label row and
            // returns at once.
            if (i + 1 <= list.size() - 1) {
                textWidth = textWidth
                        + paint.measureText(list.get(i + 1).res);
                if (textWidth < width) {
                    remarkRes.str2 = list.get(i + 1);
                    i++;
                }
                // The running width still includes the second label even when it did not fit, so a
                // third label can only be added if the second was.
                if (i < list.size() - 1) {
                    textWidth = textWidth
                            + paint.measureText(list.get(i + 1).res);
                    if (textWidth < width) {
                        remarkRes.str3 = list.get(i + 1);
                        i++;
                    }
                }
                result.add(remarkRes);
            } else {
                result.add(remarkRes);
                return result;

            }
        }

        return result;
    }

    /**
     * Each tag view carries its row position as its tag, set in getView, and the view id picks
     * which of the row's three flags to flip; the refresh then recolors the tag.
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        switch (v.getId()) {
            case R.id.tv_item_remark_txt1:
                remarks.get(position).isWrited1 = !remarks.get(position).isWrited1;
                break;
            case R.id.tv_item_remark_txt2:
                remarks.get(position).isWrited2 = !remarks.get(position).isWrited2;
                break;
            case R.id.tv_item_remark_txt3:
                remarks.get(position).isWrited3 = !remarks.get(position).isWrited3;
                break;
        }
        remarkAdapter.notifyDataSetChanged();
    }

    /**
     * 查询上一次的备注信息并填充在界面上，如果没有则将备注信息设置为空
     */
    private void showDataView(RemarkBean lastBean) {
        // A missing record or missing remark text clears both the text box and every tag
        // selection.
        if (lastBean == null || lastBean.getRemark() == null) {
            feelings.setText("");
            clearRemarks(true);
        } else {
            String temp = lastBean.getRemark();
            String str = toURLDecoded(temp);
            feelings.setText(str);
            // The seek bar's tag is a once-only flag set to false in init, so the stored level is
            // applied to the bar only the first time saved data arrives. Updating level as well
            // makes that stored value the baseline for the save check.
            boolean initFeels = Boolean.valueOf(sb_feels.getTag().toString());
            LogUtil.log(TAG + " showDataView initFeels:" + initFeels + ",level:" + lastBean.getLevel());
            if (!initFeels) {
                sb_feels.setTag(true);
                level = lastBean.getLevel();
                sb_feels.setProgress(level);
            }
        }
    }

    /**
     * Resets the selection flags on every row; analyRemarks passes false because its caller
     * refreshes the list itself right after.
     */
    private void clearRemarks(boolean needNotify) {
        for (int i = 0; i < remarks.size(); i++) {
            RemarkRes res = remarks.get(i);
            res.isWrited1 = false;
            res.isWrited2 = false;
            res.isWrited3 = false;
        }
        if (needNotify) {
            remarkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 分析已备注的系统备注信息，界面上相应字段置为已选状态
     */
    private void analyRemarks(String[] old) {
        // A null array means no saved tags, so all selections are cleared and the list is
        // refreshed here.
        if (old != null) {
            // 先清空，然后再根据old分析赋新值
            clearRemarks(false);
            // Each saved code is matched against all three slots of every row; codes with no
            // matching tag are ignored, and repeated codes only set the same flag again.
            for (String oldStr : old) {
                for (int i = 0; i < remarks.size(); i++) {
                    RemarkRes res = remarks.get(i);
                    if (oldStr.equals(res.str1.name)) {
                        res.isWrited1 = true;
                    }
                    if (res.str2 != null && oldStr.equals(res.str2.name)) {
                        res.isWrited2 = true;
                    }
                    if (res.str3 != null && oldStr.equals(res.str3.name)) {
                        res.isWrited3 = true;
                    }
                }
            }
        } else {
            clearRemarks(true);
        }
    }

    /**
     * Turns the text into bytes in the platform default charset and decodes those bytes as UTF-8;
     * it performs no URL escaping. Null or empty input and any exception all yield an empty
     * string.
     */
    public static String toURLEncoded(String str) {
        if (str == null || str.equals("")) {
            return "";
        }

        try {
            String result = new String(str.getBytes(), "UTF-8");
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Works exactly like toURLEncoded: platform-charset bytes are read back as UTF-8, and null,
     * empty input or an exception gives an empty string.
     */
    public static String toURLDecoded(String str) {
        if (str == null || str.equals("")) {
            return "";
        }
        try {

            String result = new String(str.getBytes(), "UTF-8");

            return result;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 保存到本地数据库并上传到服务器，无网络时只提示
     */
    private void saveRemark(int memberId) {
        // Without a network connection nothing is stored, not even locally; the user only sees a
        // tip.
        if (!NetUtils.isNetworkConnected(this)) {
            DialogUtil.showTips(this, R.string.net_failed_try_layter);
            return;
        }
        RemarkBean bean = new RemarkBean();
        bean.setStartTime(lastBean.getStartTime());
        bean.setLevel(sb_feels.getProgress());
        String re = feelings.getText().toString().trim();
        LogUtil.e(TAG, "------saveRemark------re: " + re);
        String result = toURLEncoded(re);
        LogUtil.e(TAG, "------saveRemark------result: " + result);
        bean.setRemark(result);
        // 组成选择好的系统备注项目code序列，以逗号分隔
        ArrayList<String> selectedRemarks = getSysRemark();
        String[] strs = new String[selectedRemarks.size()];
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < strs.length; i++) {
            strs[i] = selectedRemarks.get(i);
            if (!(i == 0)) {
                sb.append(",");
            }
            sb.append(strs[i]);
        }
        sb.append("]");
        bean.setSysRemarks(strs);
        bean.setSystemRemark(new Gson().toJson(strs));
        bean.setState(1);
        RemarkBeanDao dao = new RemarkBeanDao();
        // The bean is written to the local database before the upload is started, and util.up
        // receives the handler so its outcome can reach the SAVERESULT case.
        dao.insert(bean, memberId);
        util = new RemarkUtil();
        List<RemarkBean> lists = new ArrayList<RemarkBean>();
        lists.add(bean);
        util.up(lists, memberId, handler);
    }

    /**
     * Collects selected codes row by row, taking slot 1, then 2, then 3 within each row. It reads
     * str2 and str3 only when their flag is set, which onClick can only do for tag views that were
     * shown.
     */
    private ArrayList<String> getSysRemark() {
        ArrayList<String> selectedRemarks = new ArrayList<String>();
        for (int i = 0; i < remarks.size(); i++) {

            RemarkRes res = remarks.get(i);
            if (res.isWrited1) {
                selectedRemarks.add(res.str1.name);
            }
            if (res.isWrited2) {
                selectedRemarks.add(res.str2.name);
            }
            if (res.isWrited3) {
                selectedRemarks.add(res.str3.name);
            }

        }
        return selectedRemarks;

    }

    private RemarkUtil util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Going back closes the screen without saving.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {

            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {

            @Override
            public void onRightClick(View v) {
                // 没有任何修改时不保存
                if ((TextUtils.isEmpty(feelings.getText().toString().trim())
                        && !(level != sb_feels.getProgress())
                        && !(getSysRemark().size() > 0))) {
                } else {
                    saveRemark(SleepaceApplication.getInstance()
                            .getCurrentUserMemberID());
                }
            }
        });

    }

    @Override
    public void init(Bundle savedInstanceState) {

        setContentView(R.layout.fragment_remark);
        ButterKnife.inject(this);
        lastBean = new RemarkBean();
        // The record is identified by its int start time from the intent; loading and saving both
        // key on this value.
        lastBean.setStartTime(getIntent().getIntExtra(StartTime, 0));

        // Builds tag code to label JSON by concatenating localized strings; the codes are what get
        // stored, and the labels are only displayed.
        String json = "{\"tooMuchExericise\":\""
                + getString(R.string.cause_much_exericise)
                + "\"," + "\"coffeeDrinking\":\""
                + getString(R.string.cause_coffee) + "\","
                + "\"tiredAllDay\":\"" + getString(R.string.cause_tired) + "\","
                + "\"drinking\":\"" + getString(R.string.cause_drinking) + "\","
                + "\"sleepTooLate\":\"" + getString(R.string.cause_sleep_late)
                + "\"," + "\"tooNoise\":\"" + getString(R.string.cause_noise)
                + "\"," + "\"tooHot\":\"" + getString(R.string.cause_hot) + "\","
                + "\"tooCool\":\"" + getString(R.string.cause_cool) + "\","
                + "\"somethingInMinds\":\""
                + getString(R.string.cause_restless)
                + "\"," + "\"eatTooMuch\":\""
                + getString(R.string.cause_eat_much)
                + "\"," + "\"drinkTea\":\"" + getString(R.string.cause_tea) + "\","
                + "\"sick\":\"" + getString(R.string.cause_sick) + "\","
                + "\"AuntCame\":\"" + getString(R.string.cause_mm) + "\"}";

        remarks = getList(json);
        remarkAdapter = new RemakAdapter(remarks);

        listview = (ListView) findViewById(R.id.lv_remark);
        listview.setAdapter(remarkAdapter);
        // Gives the list an explicit height equal to the measured height of its rows plus 30dp.
        int listViewHeight = ActivityUtil.getListViewHeightBasedOnChildren(listview);
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = listViewHeight + DensityUtil.dip2px(this, 30);
        listview.setLayoutParams(params);

        feelings = (EditText) findViewById(R.id.et_remark_feel);
        tv_feels = (TextView) findViewById(R.id.tv_selectFeels);
        sb_feels = (SeekBar) findViewById(R.id.sb_feel);
        sb_feels.setOnSeekBarChangeListener(onSeekBarChangeLis);
        // Marks the stored level as not yet applied; showDataView parses this tag with
        // Boolean.valueOf.
        sb_feels.setTag(false);

        // The saved remark is read on a background thread; its results reach the views only
        // through the handler.
        new DBThread(lastBean.getStartTime()).start();

    }

    /**
     * One cause tag: name is the code saved in sysRemarks and matched in analyRemarks, and res is
     * the label shown and measured for layout.
     */
    public class RemarkResBean {
        String name;
        String res;

        @Override
        public String toString() {
            return "RemarkResBean{" +
                    "name='" + name + '\'' +
                    ", res='" + res + '\'' +
                    '}';
        }
    }

    /**
     * One list row of up to three tags, each with its own selection flag. getList always fills
     * str1, while str2 and str3 stay null when the row holds fewer labels.
     */
    class RemarkRes {
        public RemarkResBean str1;
        public boolean isWrited1;
        public RemarkResBean str2;
        public boolean isWrited2;
        public RemarkResBean str3;
        public boolean isWrited3;

        @Override
        public String toString() {
            return "RemarkRes{" +
                    "str1=" + str1 +
                    ", isWrited1=" + isWrited1 +
                    ", str2=" + str2 +
                    ", isWrited2=" + isWrited2 +
                    ", str3=" + str3 +
                    ", isWrited3=" + isWrited3 +
                    '}';
        }
    }

    class ViewHolder {
        TextView remarkText1;
        TextView remarkText2;
        TextView remarkText3;
    }

    /**
     * Renders each row, hides the second and third tag views when their slot is null, and colors
     * selected tags RealTime_Warn and the rest white_30.
     */
    class RemakAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<RemarkRes> beans;

        RemakAdapter(List<RemarkRes> list) {
            this.beans = list;
            inflater = LayoutInflater.from(RemarkActivity.this);
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row object; selection state is read from
            // the activity's list instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are reused, so every field is set again below, including visibility and
            // color, to avoid showing a previous row's state.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.item_remark_btn, null);
                holder = new ViewHolder();
                holder.remarkText1 = (TextView) convertView
                        .findViewById(R.id.tv_item_remark_txt1);
                holder.remarkText2 = (TextView) convertView
                        .findViewById(R.id.tv_item_remark_txt2);
                holder.remarkText3 = (TextView) convertView
                        .findViewById(R.id.tv_item_remark_txt3);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RemarkRes bean = beans.get(position);
            holder.remarkText1.setText(bean.str1.res);
            if (bean.isWrited1) {
                holder.remarkText1.setTextColor(getResources().getColor(
                        R.color.RealTime_Warn));
            } else {
                holder.remarkText1.setTextColor(getResources().getColor(
                        R.color.white_30));
            }
            if (bean.str2 == null) {
                holder.remarkText2.setVisibility(View.GONE);
            } else {
                holder.remarkText2.setVisibility(View.VISIBLE);
                holder.remarkText2.setText(bean.str2.res);
                if (bean.isWrited2) {
                    holder.remarkText2.setTextColor(getResources().getColor(
                            R.color.RealTime_Warn));
                } else {
                    holder.remarkText2.setTextColor(getResources().getColor(
                            R.color.white_30));
                }
            }
            if (bean.str3 == null) {
                holder.remarkText3.setVisibility(View.GONE);
            } else {
                holder.remarkText3.setVisibility(View.VISIBLE);
                holder.remarkText3.setText(bean.str3.res);
                if (bean.isWrited3) {
                    holder.remarkText3.setTextColor(getResources().getColor(
                            R.color.RealTime_Warn));
                } else {
                    holder.remarkText3.setTextColor(getResources().getColor(
                            R.color.white_30));
                }
            }

            // Every tag view is tagged with the row position again on each bind, because a reused
            // view may have belonged to another row.
            holder.remarkText1.setTag(position);
            holder.remarkText2.setTag(position);
            holder.remarkText3.setTag(position);
            holder.remarkText1.setOnClickListener(RemarkActivity.this);
            holder.remarkText2.setOnClickListener(RemarkActivity.this);
            holder.remarkText3.setOnClickListener(RemarkActivity.this);
            return convertView;
        }
    }

    /**
     * Message code DBThread sends once lastBean has been replaced with the stored record.
     */
    private final int UPDATEREMARK = 3001;
    /**
     * Created on the thread that builds the activity, so every case runs there and may touch the
     * views safely.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATEREMARK:
                    // Restores the selected tags first, then the text and level; showDataView also
                    // sets the seek bar, which updates the feeling label through the listener.
                    if (lastBean != null) {
                        analyRemarks(lastBean.getSysRemarks());
                        remarkAdapter.notifyDataSetChanged();
                        showDataView(lastBean);
                    }
                    break;
                case SAVERESULT:
                    boolean result = (Boolean) msg.obj;
                    // On success the start time is saved in the preferences under "RemarkTime" for
                    // the current member, and the screen closes 500ms later through BACK.
                    if (result) {
                        RemarkTimePreference preference = new RemarkTimePreference(
                                SleepaceApplication.getInstance());
                        preference.setInt("RemarkTime",
                                lastBean.getStartTime(), SleepaceApplication
                                        .getInstance().getCurrentUserMemberID());
                        sendEmptyMessageDelayed(BACK, 500);
                    } else {
                        DialogUtil.showTips(RemarkActivity.this,
                                R.string.save_data_fail);
                    }
                    break;
                case BACK:
                    finish();
                    break;

            }
        }

        ;
    };

    /**
     * Loads the stored remark for one start time off the main thread, then hands control back to
     * the UI thread through the handler.
     */
    private class DBThread extends Thread {

        private int beginTime;

        public DBThread(int startTime) {
            this.beginTime = startTime;
        }

        @Override
        public void run() {
            RemarkBeanDao dao = new RemarkBeanDao();
            // This replaces the lastBean field that was built in init, so later reads see the
            // database copy.
            lastBean = dao.queryByStartTime(beginTime);
            // 将JSON串转换成备注数组
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();

            List<String> lazy = gson.fromJson(lastBean.getSystemRemark(), type);
            // A null parse result becomes an empty array, so analyRemarks clears the selections
            // instead of taking its null branch.
            String[] selectedRemarks = (lazy == null) ? new String[0] : lazy
                    .toArray(new String[lazy.size()]);
            lastBean.setSysRemarks(selectedRemarks);
            LogUtil.log(TAG + " DBThread lastBean:" + lastBean);
            // Sent only after lastBean and its sysRemarks are set, so the handler reads complete
            // data.
            handler.sendEmptyMessage(UPDATEREMARK);
        }

    }

}
