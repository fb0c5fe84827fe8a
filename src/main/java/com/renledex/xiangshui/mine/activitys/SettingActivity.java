/*
 * Shows the settings screen: a keep-in-front switch, a Celsius/Fahrenheit choice, the app version
 * and update row, the terms page, and a cache row that shows and clears cached files. init binds
 * views and loads saved choices from preferences. Each change writes back to preferences; the unit
 * is also posted to the server and the switch change is announced by broadcast. Cache size is
 * measured on a worker thread on every resume and delivered to mHandler on the main thread.
 * ClearCacheTask wipes the current user's friend data and cache files, then reports the new size
 * through the same handler.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.FileUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.File;
import java.util.HashMap;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {

    /**
     * These fields are package-visible because the view injector assigns them directly.
     */
    @InjectView(R.id.setting_item_clear_cache)
    SettingItem mSiClearCache;// 清除缓存
    @InjectView(R.id.about_item_terms)
    SettingItem mSiUseTerm;// 使用条款
    @InjectView(R.id.setting_item_sb_activity_front)
    SlipButton mSbActivityFront;
    @InjectView(R.id.setting_rb_unit_c)
    RadioButton mRbUnitC;
    @InjectView(R.id.setting_rb_unit_f)
    RadioButton mRbUnitF;
    @InjectView(R.id.rl_tem_container)
    RelativeLayout mTemContainer;
    @InjectView(R.id.setting_rg_unit)
    RadioGroup mRgUnit;
    /**
     * 当前版本
     */
    @InjectView(R.id.about_tv_app_version)
    TextView tv_app_version;
    /**
     * 检查更新
     */
    @InjectView(R.id.about_item_update)
    SettingItem item_update;

    // 清除缓存
    private ClearCacheTask mClearCacheTask;
    //计算缓存大小
    private static final int WHAT_CACHE_FILE_SIZE = 20001;

    /**
     * Layout and view binding come first, because every later step reads the injected views.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_settings);
        ButterKnife.inject(this);

        // The stored keep-in-front flag, off when never saved, sets the switch's starting
        // position.
        boolean keepActivityFront = mSp.getBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, false);
        mSbActivityFront.setChecked(keepActivityFront);
        mSbActivityFront.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {

            @Override
            public void onCheckChanged(SlipButton sb, boolean checkedState) {
                // Only a real change from the stored value is saved and broadcast, so reapplying
                // the stored state, as done just above, causes no write.
                if (checkedState != mSp.getBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, false)) {
                    notifyKeepActivityChange(checkedState);
                }
            }
        });

        // The listener is attached before the saved unit is checked below. Checking a button
        // therefore runs it and applies the selected and unselected styles. Because the saved unit
        // then equals the new one, no server sync follows.
        mRgUnit.setOnCheckedChangeListener(onCheckedChangeListenerImpl);
        // 温度单位：1 摄氏度，2 华氏度
        int unit = SPUtils.getWithUserId("the_temperature_unit", 1).intValue();
        // Only 1 and 2 are handled; any other stored value leaves both buttons unchecked and
        // unstyled.
        if (unit == 1) {
            mRbUnitC.setChecked(true);
        } else if (unit == 2) {
            mRbUnitF.setChecked(true);
        }
        /**
         * 设置软件版本信息
         */
        tv_app_version.setText(getString(R.string.cur_app_version,GlobalInfo.appVerInfo.curVerName));
        // When no version name is held globally, the installed package's versionName is shown
        // instead. If that lookup fails, the text set just above stays.
        if(GlobalInfo.appVerInfo.curVerName==null){
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                tv_app_version.setText(getString(R.string.cur_app_version,packageInfo.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            tv_app_version.setText(getString(R.string.cur_app_version,GlobalInfo.appVerInfo.curVerName));
        }
        // An update is offered only when the newest known code is higher. For example, newVerCode
        // 12 over curVerCode 11 shows the new version's name and makes the row clickable, while
        // equal codes show the newest-version text and disable the row.
        if(GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode){
            item_update.setSubTitle(getString(R.string.update_to,GlobalInfo.appVerInfo.newVerName));
            item_update.setClickable(true);
        }else{
            item_update.setAccessory(0);
            item_update.setSubTitle(getString(R.string.newest_version));
            item_update.setAccessory(0);
            item_update.setClickable(false);
        }

        // The terms title passes through appNamePlaceHolder, the same way onClick builds the web
        // page title.
        String useTerm = getString(R.string.sleepace_terms_of_use);
        useTerm = SleepUtil.appNamePlaceHolder(this, useTerm);
        mSiUseTerm.setTitle(useTerm);
    }


    private void notifyKeepActivityChange(boolean checked) {
        // commit writes synchronously, so the flag is stored before the broadcast tells receivers
        // it changed.
        mSp.edit().putBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, checked).commit();
        Intent intent = new Intent("brocast_keep_activity_front_change");
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cache size is measured again on every resume, so it is current after returning from
        // other screens.
        getCacheFirSizeAsyn();
    }

    /**
     * This handler is created with no Looper argument while the activity is built on the main
     * thread, so handleMessage runs there. Worker threads can therefore send it cache sizes that
     * then update views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CACHE_FILE_SIZE:
                    mSiClearCache.setSubTitle(msg.obj.toString());
                    break;
            }
        }
    };


    /**
     * Walking the cache folders hits the file system, so each call runs it on a new thread and
     * hands the formatted result back through mHandler.
     */
    private void getCacheFirSizeAsyn(){
        new Thread(new Runnable() {

            @Override
            public void run() {
                String cacheSize = getCacheFirSize();
                mHandler.obtainMessage(WHAT_CACHE_FILE_SIZE,cacheSize).sendToTarget();
            }
        }).start();
    }

    /**
     * Adds up the sizes of every cache path that exists, skipping missing ones, and formats the
     * total with FileUtil.convertFileSize. For example, folders of 1,000 and 2,500 bytes give
     * 3,500 bytes before formatting.
     */
    private String getCacheFirSize() {
        int size=0;
        for (int i = 0; i < Constants.CACHE_PATHS.length; i++) {
            File fileDir = new File(Constants.CACHE_PATHS[i]);
            if(fileDir!=null && fileDir.exists()){
                long tmpSize = getFileSize(fileDir);
                LogUtil.logE(TAG+"文件夹："+Constants.CACHE_PATHS[i]+"   大小："+tmpSize);
                size+=tmpSize;
            }
            
        }
        String length = FileUtil.convertFileSize(size);
        return length;
    }

    /**
     * Recurses through subfolders, summing file lengths; a plain file returns its own length.
     * listFiles returns null when a folder can't be read, and the loop guard treats that as empty.
     */
    private long getFileSize(File path) {
        long size = 0;
        if (path.isDirectory()) {
            File[] fileList = path.listFiles();//获取文件列表
            for (int i = 0; fileList != null && i < fileList.length; i++) {
                File file = fileList[i];
                if (file.isDirectory()) {
                    size += getFileSize(file);//递归
                } else {
                    size += file.length();//累加
                }
            }
        } else {
            size +=path.length();
        }
        return size;
    }


    /**
     * Styles the checked side as selected and the other as unselected, then saves the unit per
     * user. It posts the unit to the server only when it differs from the value read before
     * saving.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListenerImpl = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // This is read before the switch below saves, so it holds the previous unit for the
            // comparison at the end.
            int unit = SPUtils.getWithUserId("the_temperature_unit",
                    1).intValue();
            int newUnit = 1;
            switch (checkedId) {
                case R.id.setting_rb_unit_c:
                    mRbUnitC.setBackground(getResources().getDrawable(
                            R.drawable.temprature_left_nor_shape));
                    mRbUnitF.setBackground(getResources().getDrawable(
                            R.drawable.temprature_right_shape));

                    mRbUnitC.setTextColor(getResources().getColor(R.color.COLOR_8));
                    mRbUnitF.setTextColor(getResources().getColor(R.color.COLOR_3));

                    newUnit = 1;
                    SPUtils.saveWithUserId("the_temperature_unit", 1);
                    break;
                case R.id.setting_rb_unit_f:
                    mRbUnitF.setBackground(getResources().getDrawable(
                            R.drawable.temprature_right_nor_shape));
                    mRbUnitC.setBackground(getResources().getDrawable(
                            R.drawable.temprature_left_shape));

                    mRbUnitC.setTextColor(getResources().getColor(R.color.COLOR_3));
                    mRbUnitF.setTextColor(getResources().getColor(R.color.COLOR_8));

                    newUnit = 2;
                    SPUtils.saveWithUserId("the_temperature_unit", 2);
                    break;
                default:
                    break;
            }

            // Example: with 1 stored, checking the Fahrenheit button gives unit 1 and newUnit 2,
            // so temperatureType 2 is posted. Re-checking the already saved button posts nothing.
            if (newUnit != unit) {
                LogUtil.eThrowable(TAG,"温度单位变化，同步到云端");
                //同步到服务器
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("temperatureType", newUnit);
                NetUtils.executPost(SettingActivity.this, WebUrlConfig.URL_EDIT_USER_EXT_INFO, params);
            }
        }
    };

    /**
     * One handler serves all five bound rows and picks its action by view id.
     */
    @Override
    @OnClick({R.id.setting_item_account, R.id.setting_item_activity_front, R.id.setting_item_clear_cache,
            R.id.about_item_terms, R.id.about_item_update})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_item_account:
                startActivity(AccountManagerActivity.class);
                break;
            // 后台不杀死APP
            case R.id.setting_item_activity_front:
                // Tapping the row sets the switch to the opposite of the stored flag; this case
                // itself writes nothing to preferences.
                boolean keepActivityFront = mSp.getBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, false);
                mSbActivityFront.setChecked(!keepActivityFront);
                break;
            case R.id.about_item_terms:
                String useTerms = SleepUtil.getDescUrl("terms");
                // WebViewActivity receives the terms address from getDescUrl, display flags, this
                // screen's TAG as origin, and a title with the app name filled in.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("extra_show", false);
                intent.putExtra("extra_from", TAG);
                intent.putExtra("extra_need_host", false);
                String title = getString(R.string.sleepace_terms_of_use);
                title = SleepUtil.appNamePlaceHolder(this, title);
                intent.putExtra("extra_title", title);
                if (SleepUtil.isSimpleChinese()) {
                    //如果是中文语言环境
                    intent.putExtra("extra_url", useTerms);
                } else {
                    //其他语言环境
                    intent.putExtra("extra_url", useTerms);
                }
                startActivity(intent);
                break;
            /**
             * 检测升级
             */

            case R.id.about_item_update:
                // This is the same comparison as in init; with no newer version known, the tap
                // opens nothing.
                if(GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode){
                    Intent intent1 = new Intent(mContext, UpgradeActivity.class);
                    intent1.putExtra("from", "login1");
                    startActivity(intent1);
                }


                break;
            // 清除缓存
            case R.id.setting_item_clear_cache:
                DialogUtil.showBottomOutAlertDialog(mContext, R.string.clear_cache_tips, R.string.clear_success, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The null check keeps a second task from starting while one is running;
                        // onPostExecute clears the field when the task finishes.
                        if (mClearCacheTask == null) {
                            mClearCacheTask = new ClearCacheTask(mContext);
                            mClearCacheTask.execute();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


    /**
     * 清理缓存数据
     */
    class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog mDialog;
        private Context mContext;

        public ClearCacheTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is built once per task and stays up until onPostExecute dismisses
            // it.
            if (mDialog == null) {
                mDialog = new LoadingDialog(mContext);
            }
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            SummaryDao summaryDao = new SummaryDao();
            DetailDao detailDao = new DetailDao();
            AnalysisDao analysisDao = new AnalysisDao();
            int userId = GlobalInfo.user.getUserId();
            // A user id of 0 makes the task return false without touching data or files, which
            // leads to the failure tip.
            if (userId != 0) {
                // 清空数据库
                summaryDao.deleteFriendData(userId);
                detailDao.deleteFriendData(userId);
                analysisDao.deleteFriendData(userId);


                new SleepDataRemarkDao().clearFriendSleepData(userId);

                // Cache folders are emptied only after the database rows for the user's friends
                // are removed.
                for (int i = 0; i < Constants.CACHE_PATHS.length; i++) {
                    File fileDir = new File(Constants.CACHE_PATHS[i]);
                    if(fileDir!=null && fileDir.exists()){
                        deleteFile(fileDir);
                    }
                }
                // The size is measured again after deletion and sent to mHandler, which updates
                // the row on the main thread.
                String cacheSize = getCacheFirSize();
                mHandler.obtainMessage(WHAT_CACHE_FILE_SIZE,cacheSize).sendToTarget();
                // 清空音乐列表数据
                SleepMusic.clearDownloadList();
                return true;
            } else {
                return false;
            }
        }

        /**
         * 删除目录下所有文件
         */
        public void deleteFile(File filePath) {
            // Only regular files are deleted. Folders, including the starting one, are kept, so
            // the cache paths still exist for the next size count. A path that is itself a plain
            // file is left alone.
            if (filePath.isDirectory()) {
                File[] files = filePath.listFiles();//获取文件列表
                for (int i = 0; files != null && i < files.length; i++) {
                    File file = files[i];
                    if (file.isDirectory()) {
                        deleteFile(file);//递归
                    } else if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the activity is gone, the method returns before dismissing the dialog, showing a
            // tip or clearing mClearCacheTask.
            if (!ActivityUtil.isActivityAlive(SettingActivity.this)) {
                return;
            }
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (result) {
                DialogUtil.showTips(mContext, getString(R.string.clear_success));
            } else {
                DialogUtil.showTips(mContext, getString(R.string.clear_failed));
            }
            // Clearing the field lets the next confirmation start a new task.
            mClearCacheTask = null;
        }
    }
}
