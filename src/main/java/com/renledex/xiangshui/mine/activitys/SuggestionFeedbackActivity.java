/*
 * Collects a feedback message and a contact (a phone number or an email address) and posts them to
 * the feedback URL. init binds the views and caps both lengths. It keeps submit disabled until the
 * message has text and prefills the contact with the user's mobile, falling back to email. submit
 * validates the input and sends request code 1004, which onHttpCallback handles. finish() is
 * guarded by mNoNeedCheck, so a non-empty draft asks for confirmation before the screen closes.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.HttpResult;
import com.renledex.xiangshui.common.views.NoEmojiEditText;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.CheckInvalidUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 意见反馈
 * 
 */
public class SuggestionFeedbackActivity extends BaseNetActivity {

	@InjectView(R.id.suggestion_feedback_et_suggestion)
	NoEmojiEditText et_suggestion;

	@InjectView(R.id.suggestion_feedback_et_contact)
	NoEmojiEditText et_contact;

	@InjectView(R.id.suggestion_feedback_tv_count)
	TextView tv_count;

	@InjectView(R.id.bt_submit)
	Button bt_submit;

	/**
	 * Maximum length of the message; the counter shows how many characters remain.
	 */
	private static final int SUGGESSTION_TEXT_LIMIT = 2500;

	/**
	 * Set to true right before each deliberate close, so the overridden finish reaches
	 * super.finish instead of prompting again.
	 */
	private boolean mNoNeedCheck;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mine_suggestion_feedback);
		ButterKnife.inject(this);
		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
		// The contact is capped at 64 characters.
		et_contact.setTextLimit(64);
		et_suggestion.setTextLimit(SUGGESSTION_TEXT_LIMIT);
		// Submit starts disabled because the message is empty; the length listener turns it back
		// on for any non-zero length.
		bt_submit.setClickable(false);
		bt_submit.setEnabled(false);
		et_suggestion.setOnTextLengthChangeListener(new NoEmojiEditText.OnTextLengthChangeListener() {
			@Override
			public void afterTextChange(int length) {
				bt_submit.setClickable(length != 0);
				bt_submit.setEnabled(length != 0);
				// For example, a 40-character message shows 2460.
				tv_count.setText("" + (SUGGESSTION_TEXT_LIMIT - length));
			}
		});
		if (!TextUtils.isEmpty(GlobalInfo.user.getMobile())) {
			et_contact.setText(GlobalInfo.user.getMobile());
		} else {
			if (!TextUtils.isEmpty(GlobalInfo.user.getEmail())) {
				et_contact.setText(GlobalInfo.user.getEmail());
			}
		}
	}

	/**
	 * 意见反馈
	 */
	private void submit() {
		// 反馈
		String suggestion = et_suggestion.getText().toString().trim();
		// 联系方式
		String contact = et_contact.getText().toString().trim();
		// Checks run in this order: contact present, contact valid as an email or a phone number,
		// message present. The first failure shows a toast and returns without sending a request.
		if (TextUtils.isEmpty(contact)) {
			Toast.makeText(this, R.string.contact_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!StringUtil.validateEmail(contact) && !CheckInvalidUtils.checkPhoneNumber(contact)) {
			Toast.makeText(this, R.string.contact_error, Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(suggestion)) {
			Toast.makeText(this, R.string.feedback_msg_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("lang", SleepUtil.getLanguage());
		// The contact is sent under the "email" key even when it is a phone number.
		params.put("email", contact);
		params.put("message", suggestion);
		showLoading();
		// 1004 is the request code matched in onHttpCallback, which also hides the loader shown
		// just above.
		NetUtils.executPost(mContext, 1004, WebUrlConfig.URL_FEEDBACK, params,
				HttpResult.class, false);
	}

	@Override
	public void onClick(View view) {

	}
	
	/**
	 * Only a trimmed, non-empty message triggers the dialog; a whitespace-only draft closes at
	 * once. The left button exits, and the right one dismisses the dialog so editing can continue.
	 */
	private void checkBeforeExit() {
		if (!TextUtils.isEmpty(et_suggestion.getText().toString().trim())) {
			DialogBean dialogBean = new DialogBean();
			dialogBean.setBtnLeftName(getString(R.string.exit));
			dialogBean.setBtnRightName(getString(R.string.continu_edit));
			dialogBean.setTitle(getString(R.string.sure_exit));
			dialogBean.setContent(getString(R.string.tips_feedback));
			DialogUtil.showUnifiedDialog(mContext, dialogBean, new UnifiedButtonListender() {
				@Override
				public void leftButton(CommonDialog dialog) {
					mNoNeedCheck = true;
					finish();
				}

				@Override
				public void rightButton(CommonDialog dialog) {

				}
			});
		} else {
			mNoNeedCheck = true;
			finish();
		}
	}

	@Override
	public void finish() {
		if (!mNoNeedCheck) {
			checkBeforeExit();
		} else {
			super.finish();
		}
	}

	/**
	 * For code 1004 the loader is hidden in every case. Status 0 shows success and closes without
	 * the draft prompt. Any other status shows the server's message or a fallback text, and a null
	 * result is only logged.
	 */
	@Override
	public void onHttpCallback(int requestCode, final BaseBean baseBean) {
		switch (requestCode) {
		case 1004:
			hideLoading();
			HttpResult resultTemp = (HttpResult) baseBean;
			if (resultTemp != null) {
				if (resultTemp.getStatus() == 0) {// 成功
					DialogUtil.showTips(mContext, R.string.feedback_success, 1500);
					mNoNeedCheck = true;
					finish();
				} else {
					String msg = resultTemp.getMsg();
					if (TextUtils.isEmpty(msg)) {
						msg = getString(R.string.feedback_fail);
					}
					DialogUtil.showTips(mContext, msg);
				}
			} else {
				LogUtil.logE("服务器返回是空的，请求码：" + requestCode);
			}
			break;

		default:
			break;
		}
	}

}
