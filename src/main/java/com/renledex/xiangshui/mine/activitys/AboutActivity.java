/*
 * Builds the About screen from GlobalInfo.appVerInfo: a label with the current version name, an
 * update entry whose subtitle and clickability depend on comparing newVerCode with curVerCode, and
 * a terms-of-use entry whose title has the app name filled in. onClick opens UpgradeActivity when
 * a newer code exists, opens WebViewActivity on the terms URL, or passes the crash log directory
 * to CrashHandler.deleteAllFiles. init must call ButterKnife.inject before it touches any injected
 * field.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.utils.CrashHandler;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;

import java.io.File;

public class AboutActivity extends BaseActivity {
    @InjectView(R.id.about_tv_app_version)
    TextView tv_app_version;
    @InjectView(R.id.about_item_update)
    SettingItem item_update;
    @InjectView(R.id.about_item_terms)
    SettingItem si_term_of_user;
    @InjectView(R.id.clear_data)
    Button mBtnClearData;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_about);
        ButterKnife.inject(this);
        // This text is set before the null check, and the branches below overwrite it unless the
        // package lookup throws.
        tv_app_version.setText(getString(R.string.cur_app_version, GlobalInfo.appVerInfo.curVerName));
        // When no version name is stored globally, the name is read from the installed package
        // instead.
        if (GlobalInfo.appVerInfo.curVerName == null) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                tv_app_version.setText(getString(R.string.cur_app_version, info.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            tv_app_version.setText(getString(R.string.cur_app_version, GlobalInfo.appVerInfo.curVerName));
        }
        // For example, newVerCode 12 against curVerCode 10 shows the update subtitle with
        // newVerName and enables clicks, while equal codes fall to the newest-version branch.
        if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
            item_update.setSubTitle(getString(R.string.update_to, GlobalInfo.appVerInfo.newVerName));
            item_update.setClickable(true);
        } else {
            item_update.setAccessory(0);
            item_update.setSubTitle(getString(R.string.newest_version));
            item_update.setAccessory(0);
            item_update.setClickable(false);
        }

        String terms = getString(R.string.sleepace_terms_of_use);
        // The raw string goes through SleepUtil.appNamePlaceHolder before it is used, and onClick
        // repeats this step for the web page title.
        terms = SleepUtil.appNamePlaceHolder(this, terms);
        si_term_of_user.setTitle(terms);
    }

    @Override
    @OnClick({R.id.about_item_update, R.id.about_item_terms, R.id.clear_data})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_item_update:
                // The same comparison as in init guards the upgrade screen, so a click that
                // arrives here with no newer code does nothing.
                if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    intent.putExtra("from", "login1");
                    startActivity(intent);
                }
                break;
            case R.id.about_item_terms:
                String url = SleepUtil.getDescUrl("terms");
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("extra_show", false);
                // extra_from carries this screen's TAG alongside the display flags set around it.
                intent.putExtra("extra_from", TAG);
                intent.putExtra("extra_need_host", false);
                String title = getString(R.string.sleepace_terms_of_use);
                title = SleepUtil.appNamePlaceHolder(this, title);
                intent.putExtra("extra_title", title);
                if (SleepUtil.isSimpleChinese()) {
                    intent.putExtra("extra_url", url);
                } else {
                    intent.putExtra("extra_url", url);
                }

                startActivity(intent);
                break;

            case R.id.clear_data:
                // In this branch, clearing data means passing the crash log directory to
                // CrashHandler.deleteAllFiles; nothing else is removed.
                File file = new File(CrashHandler.LOG_DIR);
                CrashHandler.deleteAllFiles(file);
                break;
        }
    }

}
