/*
 * An EditText that blocks emoji input, caps text length, reports each new length and moves the
 * cursor to the end on focus. One TextWatcher does the work. beforeTextChanged saves the current
 * text. If the changed text matches the emoji pattern, onTextChanged shows a toast and restores
 * that saved text. The resetText flag handles the watcher re-entering during that restore.
 * afterTextChanged trims any text beyond textLimit and then notifies the length listener. The
 * static containsEmoji is a separate check that works on characters.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renledex.xiangshui.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoEmojiEditText extends EditText {

    OnTextLengthChangeListener mTextLengthChangeListener;
    /**
     * Integer.MAX_VALUE means no length cap.
     */
    private int textLimit = Integer.MAX_VALUE;
    
    public int getTextLimit() {
		return textLimit;
	}

	public void setTextLimit(int textLimit) {
		this.textLimit = textLimit;
	}

    private Context mContext;// 上下文引用
	// 表情符
	Pattern mEmojiPattern = Pattern
			.compile(
                    "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	
	private int cursorPos;// 光标位置

	private String inputAfterText;// 变化前的字符串

	private boolean resetText;

	public NoEmojiEditText(Context context) {
		super(context);
		mContext = context;
		initEditText();
	}

	public NoEmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initEditText();
	}

	public NoEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initEditText();
	}

	public void setOnTextLengthChangeListener(OnTextLengthChangeListener l) {
		this.mTextLengthChangeListener = l;
	}

	/**
	 * 初始化edittext 控件
	 */
	private void initEditText() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// When the text is restored, setText runs this watcher again. The nested
				// beforeTextChanged skips its snapshot because the flag is set, and the nested
				// onTextChanged clears the flag.
				if (!resetText) {
					Matcher emojiMatcher = mEmojiPattern.matcher(s);
					if (emojiMatcher.find()) {
						resetText = true;
						Toast.makeText(mContext,R.string.no_support_emoji,Toast.LENGTH_SHORT).show();
						NoEmojiEditText.this
								.setText(inputAfterText);
						CharSequence text = NoEmojiEditText.this.getText();
						if (text instanceof Spannable) {
							Spannable spanText = (Spannable) text;
							// The cursor is placed at the end of the restored text, not where the
							// rejected input was.
							Selection.setSelection(spanText, text.length());
						}
					}
				} else {
					resetText = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				if (!resetText) {
					cursorPos = NoEmojiEditText.this.getSelectionEnd();
					inputAfterText = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: with a limit of 10 and 14 pasted characters, indices 10 to 14 are
				// deleted, leaving 10 characters with the cursor at the end.
				if(length() > textLimit) {
					s.delete(textLimit, s.length());
					setSelection(length());
				}
				// Reports the length after trimming, so the value never exceeds textLimit.
				if (mTextLengthChangeListener != null)
					mTextLengthChangeListener.afterTextChange(s.length());
			}
		});
		setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					NoEmojiEditText.this.setSelection(NoEmojiEditText.this.getText().length());
				}
			}
		});
	}

    /**
     * Returns true at the first character outside the accepted ranges. An empty string returns
     * false. For "a😀", the high surrogate 0xD83D lies outside both 0x20–0xD7FF and 0xE000–0xFFFD,
     * so the result is true.
     */
    public static boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isEmojiCharacter(codePoint)) { // 如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for characters accepted as plain text. A char never exceeds 0xFFFF, so the last
     * range can never match, and every surrogate half is reported as not accepted.
     */
    private static boolean isEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA)
                || (codePoint == 0xD)
                || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
                || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

	public interface OnTextLengthChangeListener {
		void afterTextChange(int newTextLength);
	}
}
