/*
 * Lets the user edit the API, H5, socket, port and report server addresses, loading them from
 * SharedPreferences with WebUrlConfig defaults and writing them back to both WebUrlConfig's static
 * fields and the preferences. Four lists share one index order (0 API, 1 H5, 2 socket, 3 port, 4
 * report): preference keys, EditTexts, values loaded at start, and values last read from the
 * fields. Both header buttons first call getAllArgs, which refreshes the last-read values and sets
 * isRejected when any field is blank; saving or leaving goes ahead only when nothing was rejected.
 */
package com.renledex.xiangshui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.List;

public class ServiceHostChangeActivity extends BaseActivity {

    /**
     * Preference keys, index-aligned with etLists and both value lists.
     */
    private List<String> keyList;
    private List<EditText> etLists;
    /**
     * Values shown when the screen opened; isModify compares against them to detect edits.
     */
    private List<String> initEtStrLists;
    /**
     * Trimmed field text from the latest getAllArgs pass; empty until the first one.
     */
    private List<String> lastEtStrLists;

    @InjectView(R.id.et_api_str)
    EditText mEtApiStr;
    @InjectView(R.id.et_h5_str)
    EditText mEtH5Str;
    @InjectView(R.id.et_socket_str)
    EditText mEtSocketStr;
    @InjectView(R.id.et_port_str)
    EditText mEtPortStr;
    @InjectView(R.id.et_report_host_str)
    EditText mEtReportStr;

    /**
     * Set by getEmptyStrTips on a blank field and cleared at the start of each getAllArgs pass.
     */
    private boolean isRejected = false;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_service_host_change);
        // Views must be injected before initData, which copies the field references into etLists;
        // otherwise that list would hold nulls.
        ButterKnife.inject(this);
        initData();
        initUI();
    }

    private void initData() {
        if (keyList == null) {
            keyList = new ArrayList<>();
            keyList.add("api_infos");
            keyList.add("h5_infos");
            keyList.add("socket_infos");
            keyList.add("port_infos");
            keyList.add("report_infos");
        }

        if (etLists == null) {
            etLists = new ArrayList<>();
            etLists.add(mEtApiStr);
            etLists.add(mEtH5Str);
            etLists.add(mEtSocketStr);
            etLists.add(mEtPortStr);
            etLists.add(mEtReportStr);
        }

        if (initEtStrLists == null) {
            initEtStrLists = new ArrayList<>();
            initEtStrLists.add(mSp.getString("api_infos", WebUrlConfig.SERVER_HOST_CHINA));
            initEtStrLists.add(mSp.getString("h5_infos", WebUrlConfig.HTIM5_WEB_CHINA));
            initEtStrLists.add(mSp.getString("socket_infos", WebUrlConfig.SOCKETADDRESS_CHINA));
            // SOCKET_PORT is numeric, so its default is turned into text to match the other stored
            // strings.
            initEtStrLists.add(mSp.getString("port_infos", WebUrlConfig.SOCKET_PORT + ""));
            initEtStrLists.add(mSp.getString("report_infos", WebUrlConfig.REPORT_BASE_URL));
        }

        if(lastEtStrLists == null){
            lastEtStrLists = new ArrayList<>();
        }

    }

    private void initUI() {
        initHeadSet();
        setEtStr();
    }

    private void setEtStr() {
        for (int i = 0; i < initEtStrLists.size(); i++) {
            etLists.get(i).setText(initEtStrLists.get(i));
        }
    }

    private void initHeadSet() {
        mHeaderView.setRightTextColor(getResources().getColor(R.color.deep_sleep));

        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                goBack();
            }
        });

        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View v) {
                saveConfig();
            }
        });
    }

    private void saveConfig() {
        getAllArgs();

        // A blank field has already shown its tip, so the screen stays open and nothing is stored.
        if(isRejected)
            return;

        /** 搜索IP */
        WebUrlConfig.SERVER_DISCOVERY_HOST = lastEtStrLists.get(0);
        // The API address (index 0) is used for both the discovery host and this host.
        WebUrlConfig.SERVER_HOST_CHINA = lastEtStrLists.get(0);

        /** H5地址 */
        WebUrlConfig.HTIM5_WEB_CHINA = lastEtStrLists.get(1);
        /** Socket服务器地址 */
        WebUrlConfig.SOCKETADDRESS_CHINA = lastEtStrLists.get(2);
        /** Socket服务器端口*/
        WebUrlConfig.SOCKET_PORT = Integer.parseInt(lastEtStrLists.get(3));
        /** 报告地址 */
        WebUrlConfig.REPORT_BASE_URL = lastEtStrLists.get(lastEtStrLists.size()-1);

        // The port text must be a decimal integer, or Integer.parseInt above throws
        // NumberFormatException. Each value is stored under its key, then commit writes them and
        // the apk_first_install flag in one synchronous step.
        SharedPreferences.Editor editor = mSp.edit();
        for (int i = 0; i < lastEtStrLists.size(); i++) {
            editor.putString(keyList.get(i), lastEtStrLists.get(i));
        }
        editor.putBoolean("apk_first_install", true).commit();

        finish();
    }

    private void goBack() {
        getAllArgs();

        if(isRejected)
            return;

        // Unchanged fields close at once; otherwise a dialog offers discard (left, finish without
        // storing) or save (right, saveConfig, which finishes only when no field is blank).
        if (isModify()) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void leftButton(CommonDialog builder) {
                    super.leftButton(builder);
                    builder.dismiss();
                    ServiceHostChangeActivity.this.finish();
                }

                @Override
                public void rightButton(CommonDialog builder) {
                    super.rightButton(builder);
                    builder.dismiss();
                    ServiceHostChangeActivity.this.saveConfig();
                }
            });
        } else {
            finish();
        }
    }

    private boolean isModify() {
        boolean isModify = false;
        // Loops over the last-read values, so with none read the result is false. Example: API
        // text changed from its loaded value makes index 0 differ, giving true at once.
        for (int i = 0; i < lastEtStrLists.size(); i++) {
            if (!initEtStrLists.get(i).equals(lastEtStrLists.get(i))) {
                isModify = true;
                break;
            }
        }
        return isModify;
    }

    /** 获取所有ip配置 */
    private void getAllArgs() {

        // When the activity is not alive nothing is reread, and lastEtStrLists and isRejected keep
        // their previous contents.
        if (!ActivityUtil.isActivityAlive(this))
            return;

        isRejected = false;
        lastEtStrLists.clear();

        if (etLists == null || etLists.size() <= 0)
            return;

        SharedPreferences.Editor editor = mSp.edit();

        for (int i = 0; i < etLists.size(); i++) {
            String etStr = etLists.get(i).getText().toString().trim();
            // Whitespace-only text trims to empty and is rejected; each blank field shows its own
            // tip, yet its value is still added so indexes stay aligned with keyList.
            if (TextUtils.isEmpty(etStr))
                getEmptyStrTips(i);
            lastEtStrLists.add(etStr);
            editor.putString(keyList.get(i), etStr);
        }
    }

    private void getEmptyStrTips(int index) {
        String emptyStrTip = "";
        // The index follows the shared list order, so 3 is the port field.
        switch (index){
            case 0:
                emptyStrTip = "API地址不能为空";
                break;
            case 1:
                emptyStrTip = "H5地址不能为空";
                break;
            case 2:
                emptyStrTip = "Socket地址不能为空";
                break;
            case 3:
                emptyStrTip = "Port地址不能为空";
                break;
            case 4:
                emptyStrTip = "报告地址不能为空";
                break;
        }

        DialogUtil.showTips(this, emptyStrTip);
        isRejected = true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulls the injected EditTexts once the activity is destroyed.
        ButterKnife.reset(this);
    }
}
