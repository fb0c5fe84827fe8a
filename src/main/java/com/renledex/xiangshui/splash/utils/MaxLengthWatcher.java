/*
 * A TextWatcher for one EditText that cuts the text back to maxLen characters whenever a change
 * makes it longer. It then restores the cursor, clamped to the new length, and shows the
 * maximum-password-length toast whatever maxLen is.
 */
package com.renledex.xiangshui.splash.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.renledex.xiangshui.R;

/**
 * 输入最大长度监听器
 *
 */
public class MaxLengthWatcher implements TextWatcher {

    private static final int TIPS_SHOW_TIME = 1500;//提示的显示时间
    public static final int PASSWORD_MAX_LENGTH = 16;//密码的最大长度

    private int maxLen = 0;// 最大长度
    private EditText editText = null;// 传入的EditText值

    /**
     * 最大输入长度
     *
     * @param maxLen 允许的最大长度
     * @param editText 被监听的输入框
     */
    public MaxLengthWatcher(int maxLen, EditText editText) {
        this.maxLen = maxLen;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 得到当前字符
        Editable editable = editText.getText();
        // 得到当前字符的长度
        int len = editable.length();

        // Calling setText below fires this watcher again, but the text is then exactly maxLen
        // long, so the second pass does nothing. Example with maxLen 16: pasting to 20 characters
        // with the cursor at 20 keeps the first 16 and moves the cursor to 16, while a cursor at 5
        // stays at 5.
        if (len > maxLen) {
            // 取出光标所在的位置
            int selEndIndex = Selection.getSelectionEnd(editable);
            // 取出字符串
            String str = editable.toString();
            //截取新的字符串
            String newStr = str.substring(0, maxLen);
            editText.setText(newStr);
            // The EditText may hold a new Editable after setText, so it is fetched again before
            // the selection is set.
            editable = editText.getText();

            // 取出新字符串的长度
            int newLen = editable.length();
            if (selEndIndex > newLen) {
                selEndIndex = editable.length();
            }
            Selection.setSelection(editable, selEndIndex);

            Toast.makeText(editText.getContext(), editText.getContext().getString(R.string.max_password_lenght), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
