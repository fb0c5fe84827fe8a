/*
 * Lets the user pick a country from every ISO country code, listed by display name in the device
 * language and sorted with a locale collator. mCodes and the adapter's names share one order, so a
 * list position maps straight to a code. The row for the saved code, or else for the device
 * locale's country, starts checked. Confirm saves the checked code and the confirmed flag, then
 * returns RESULT_OK.
 */
package com.renledex.xiangshui.splash.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.SPUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 选择所在国家或地区（启动页首次进入时）。确认后保存国家码（ISO两位码，如 CN）到 key_country_code，
 * 并记下 key_is_confirm_country，返回 RESULT_OK。
 */
public class SelectCountryActivity extends BaseActivity {

    public static final String KEY_COUNTRY_CODE = "key_country_code";
    public static final String KEY_IS_CONFIRM_COUNTRY = "key_is_confirm_country";

    /**
     * Filled once by initCountries; its order must match the adapter rows.
     */
    private final List<String> mCodes = new ArrayList<>();
    private ListView mListView;
    private Button mBtnConfirm;

    @Override
    public void init(Bundle savedInstanceState) {
        // Must run before createView, which builds the row names from mCodes; the selection below
        // in turn needs the mListView that createView creates.
        initCountries();
        setContentView(createView());
        String code = SPUtils.get(KEY_COUNTRY_CODE, "");
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        // indexOf gives -1 when the code is empty or not an ISO code, for example a locale with no
        // country, and then no row is preselected.
        int index = mCodes.indexOf(code);
        if (index >= 0) {
            mListView.setItemChecked(index, true);
            mListView.setSelection(index);
        }
    }

    /**
     * 所有国家和地区，按当前语言的名称排序
     */
    private void initCountries() {
        Collections.addAll(mCodes, Locale.getISOCountries());
        // The collator sorts by the language's alphabet rules rather than by raw char values.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(mCodes, new Comparator<String>() {
            @Override
            public int compare(String c1, String c2) {
                return collator.compare(getCountryName(c1), getCountryName(c2));
            }
        });
    }

    private static String getCountryName(String code) {
        // An empty language with the code as country gives a locale whose display country is the
        // name, e.g. "DE" shown as Germany on an English device.
        return new Locale("", code).getDisplayCountry(Locale.getDefault());
    }

    /**
     * 界面：国家列表（单选），确认
     */
    private View createView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        List<String> names = new ArrayList<>();
        for (String code : mCodes) {
            names.add(getCountryName(code));
        }
        mListView = new ListView(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // A height of 0 with weight 1 lets the list fill all the space above the button.
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mBtnConfirm = new Button(this);
        mBtnConfirm.setText(R.string.confirm);
        mBtnConfirm.setOnClickListener(this);
        root.addView(mBtnConfirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnConfirm) {
            int index = mListView.getCheckedItemPosition();
            // With no row checked the position is -1, so the click does nothing and the screen
            // stays open.
            if (index < 0 || index >= mCodes.size()) {
                return;
            }
            SPUtils.save(KEY_COUNTRY_CODE, mCodes.get(index));
            SPUtils.save(KEY_IS_CONFIRM_COUNTRY, true);
            setResult(RESULT_OK);
            finish();
        }
    }
}
