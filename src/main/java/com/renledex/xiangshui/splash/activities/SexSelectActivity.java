/*
 * Lets the user pick a gender with two image toggles and a birth year and month on two wheels,
 * then sends them to the account edit endpoint and moves on according to mFrom. The confirm button
 * and the back key both lead to saveUserInfo, which validates through checkUserInfo and hands the
 * arguments to SaveUserInfoTask. That task updates GlobalInfo on a background thread and calls
 * goWhere when it succeeds. goWhere either opens TimeTableActivity or just finishes.
 * mSelectedIndex and mSexChanged are shared by the click handlers, the back-key dialog and the
 * task, and select keeps them in step with the two images.
 */
package com.renledex.xiangshui.splash.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件描述: 性别选取中间页面
 */
public class SexSelectActivity extends BaseNetActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; it stays true for 3000 ms after the first back
	 * press handled by exitBy2Click.
	 */
	private static Boolean isExit = false;
	// 男性女性选框
	private ImageView mIVSelectMan, mIVSelectWoman;
	private WheelView wv_first, wv_second;
	private Button mSexConfirm;
	private SharedPreferences loginPref;
	public static final String URL_EDIT_USERINFO = "/pro/account/user/edit";
	// 当前选中的性别索引
	private int mSelectedIndex = 1, mInitSelectedIndex = 1;
	private LoadingDialog loadingDialog;
	/**
	 * True when the current selection differs from the gender loaded in onCreate; cleared after a
	 * successful save.
	 */
	private boolean mSexChanged;
	private TextView mTvTitle;
	/**
	 * Default age used to position the year wheel when the screen opens.
	 */
	private final static int DEFAULT_YEAROLD = 25;
	int mNowYear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sex_select);
		loginPref = getSharedPreferences("user", Context.MODE_PRIVATE);
		// Both indexes start from the logged-in user's gender, so the select call below leaves
		// mSexChanged false until the user taps the other image.
		mInitSelectedIndex = mSelectedIndex = GlobalInfo.user.gender;
		mIVSelectMan = (ImageView) findViewById(R.id.sex_select_man);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		// A smaller title size is used for every language other than Chinese and English.
		if (!(LanguageUtil.isChiness() || LanguageUtil.isEnglish())) {
			mTvTitle.setTextSize(19.0f);
		}
		mIVSelectWoman = (ImageView) findViewById(R.id.sex_select_female);
		wv_first = (WheelView) findViewById(R.id.userinfo_sb_wv_first);
		wv_second = (WheelView) findViewById(R.id.userinfo_sb_wv_second);
		wv_first.setItemNum(5);
		wv_second.setItemNum(5);
		mSexConfirm = (Button) findViewById(R.id.sex_select_bt_confirm);
		// Must run after both image views are looked up, because select sets their images.
		select(mSelectedIndex);
		initWheelView();
		initListener();

	}

	/**
	 * 年龄滚轮----wheelView
	 */
	private void initWheelView() {
		wv_first.setType(0);
		wv_second.setType(1);
		wv_first.setVisibility(View.VISIBLE);
		wv_second.setVisibility(View.VISIBLE);

		Calendar c = Calendar.getInstance();
		// mNowYear is set here before any wheel callback or year arithmetic reads it.
		mNowYear = c.get(Calendar.YEAR);
		c.set(Calendar.YEAR,mNowYear-DEFAULT_YEAROLD);
		int month = c.get(Calendar.MONTH);
		c.get(Calendar.DAY_OF_MONTH);
		// 最近100年的年份
		int[] iArr = new int[100];
		// Index i holds mNowYear - 99 + i, so index 0 is 99 years ago and index 99 is the current
		// year.
		for (int i = 0; i < iArr.length; i++) {
			iArr[i] = mNowYear -99  + i;
		}
		NumericWheelAdapter numericYearWheelAdapter1 = new NumericWheelAdapter(iArr, 0);
		wv_first.setAdapter(numericYearWheelAdapter1);
		NumericWheelAdapter numericMonthWheelAdapter = new NumericWheelAdapter(1, 12);
		wv_second.setAdapter(numericMonthWheelAdapter);
		// The month wheel wraps from the last month back to the first.
		wv_second.setCyclic(true);
		// The Calendar year was set to mNowYear - 25, so the index is (mNowYear - 25) + 99 -
		// mNowYear = 74, and iArr[74] = mNowYear - 25.
		wv_first.setCurrentItem(c.get(Calendar.YEAR)+99-mNowYear);
		// Starts at the current Calendar.MONTH value, which is zero-based.
		wv_second.setCurrentItem(month);
	}

	private void initListener() {
		mSexConfirm.setOnClickListener(this);
		mIVSelectMan.setOnClickListener(this);
		mIVSelectWoman.setOnClickListener(this);
		wv_first.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(int index) {
				SetAgeYear(index);
			}
		});
	}
	/**
	 * 根据年份，设置UI显示“岁”
	 * 
	 * @param year
	 */
	private void SetAgeYear(int year) {
		int curAge = 0;
		// Subtracts the wheel index passed in from mNowYear and only logs the result; nothing on
		// screen changes.
		curAge = mNowYear - year;
		LogUtil.e(TAG, "===curAge==:" + curAge);
	}

	@Override
	public void init(Bundle savedInstanceState) {

	}

	@Override
	public void onHttpCallback(int requestCode, BaseBean resposeBean) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sex_select_man:
			select(1);
			break;
		case R.id.sex_select_female:
			select(2);
			break;
		case R.id.sex_select_bt_confirm:
			// With no network the save is not attempted at all, and no validation dialog appears.
			if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
				Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
				return;
			}
			saveUserInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置选中的性别：1为男，2为女，其他为未选
	 */
	private void select(int seletedIndex) {
		mSelectedIndex = seletedIndex;
		// Compared against the initial value on every call, so tapping back to the original gender
		// clears the flag again.
		mSexChanged = mInitSelectedIndex != seletedIndex;
		if (seletedIndex == 1) {
			mIVSelectMan.setImageResource(R.drawable.icon_head_man_sel);
			mIVSelectWoman.setImageResource(R.drawable.icon_head_woman_nor);
		} else if (seletedIndex == 2) {
			mIVSelectMan.setImageResource(R.drawable.icon_head_man_nor);
			mIVSelectWoman.setImageResource(R.drawable.icon_head_woman_sel);
		} else {
			// Any other value, such as 0 for an unset gender, shows both images unselected.
			mIVSelectMan.setImageResource(R.drawable.icon_head_man_nor);
			mIVSelectWoman.setImageResource(R.drawable.icon_head_woman_nor);
		}
	}

	/**
	 * 保存用户的信息到云服务器上去
	 */
	private void saveUserInfo() {
		boolean canSave = checkUserInfo();
		if (!canSave) {
			return;
		}
		uploadUserInfo();
	}

	private void uploadUserInfo() {
		HashMap<String, Object> args = new HashMap<String, Object>();
		// Recomputed here so the decision below uses the latest selection.
		mSexChanged = mInitSelectedIndex != mSelectedIndex;
		// The registration flow always sends gender and birthday, even when unchanged. In any
		// other flow nothing is sent unless the gender changed, so a birthday change alone never
		// triggers an upload.
		if (mSexChanged || mFrom.equals("RegisterActivity")) {

			args.put("gender", String.valueOf(mSelectedIndex));
			// Builds "<year wheel item>-<month wheel item as two digits>-01"; for example, month
			// item 3 becomes "03", and the day is always 01.
			args.put("birthday",  (wv_first.getCurrentItem()) + "-" + String.format("%02d", (wv_second.getCurrentItem())) + "-" + String.format("%02d", (1)));
		}
		if (args.size() > 0) {
			new SaveUserInfoTask(this, args).execute();
		} else {
			// Nothing to send, so navigation happens without a request.
			goWhere();
		}

	}

	private void goWhere() {
		Log.e(TAG, "goWhere================== mFrom = " + mFrom);
		if ("RegisterActivity".equals(mFrom)) {
			// 后台获取并缓存场景banner
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Runs on its own thread and is not awaited: the activity opens
						// TimeTableActivity and finishes right away. The reply is cached in mSp
						// under "value_banner" only when its status is 0.
						String res = NetUtils.post(WebUrlConfig.SCENE_BANNER, null, false);
						if (!TextUtils.isEmpty(res)) {
							JSONObject obj = new JSONObject(res);
							if (obj.optInt("status") == 0) {
								mSp.edit().putString("value_banner", res).commit();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}).start();
			Intent intent = new Intent(mContext, TimeTableActivity.class);
			intent.putExtra("from", mFrom);
			startActivity4I(intent);

			finish();
		} else if ("PasswordSetActivity".equals(mFrom)) {
			Intent intent = new Intent(mContext, TimeTableActivity.class);
			intent.putExtra("from", mFrom);
			startActivity4I(intent);
			finish();
		} else if ("login".equals(mFrom)) {
			// A login origin, like any unknown origin, simply closes this screen.
			finish();
		} else {
			finish();
		}

	}

	class SaveUserInfoTask extends BaseTask<Void, Void, Boolean> {

		private HashMap<String, Object> args;
		private MusicComparator musicComparator = new MusicComparator();

		SaveUserInfoTask(Context context, HashMap<String, Object> args) {
			super(context);
			this.args = args;
		}

		@Override
		protected void onPreExe() {
			// The dialog is created once and reused by later saves.
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(mContext);
				loadingDialog.setMessage(R.string.waiting);
				loadingDialog.show();
			} else {
				loadingDialog.setMessage(R.string.waiting);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs off the UI thread; a null reply, a non-zero status or a JSONException all
				// end with false.
				String res = NetUtils.post(URL_EDIT_USERINFO, args, false);
				LogUtil.log(TAG + " edit res:" + res);
				if (res != null) {
					JSONObject obj = new JSONObject(res);
					if (obj.optInt("status") == 0) {
						JSONObject data = obj.optJSONObject("data");
						User user = JsonParser.parseUserInfo(data);
						// The password is copied from the previous global user before that user is
						// replaced, so the new User keeps it.
						user.password = GlobalInfo.user.password;
						GlobalInfo.setCurrentUser(user);
						if ("RegisterActivity".equals(mFrom)) {
							// From registration, the account, password and raw user data are
							// written to the "user" preferences. This happens before data is
							// reused for the sleep config response below.
							SharedPreferences.Editor editor = loginPref.edit();
							editor.putString("account", GlobalInfo.user.email);
							editor.putString("password", GlobalInfo.user.password);
							editor.putString("userInfo", data.toString());
							editor.commit();
						}
						if ("RegisterActivity".equals(mFrom)) {
							// A failed or empty sleep config reply does not fail the task; the
							// sleep remind is replaced only when "remind" is present.
							String sleepConfigRes = NetUtils.post(WebUrlConfig.URL_GET_SLEEP_CONFIG, null, false);
							LogUtil.log(TAG + " sleepConfig get res:" + sleepConfigRes);
							if (!TextUtils.isEmpty(sleepConfigRes)) {
								JSONObject json = new JSONObject(sleepConfigRes);
								if (json.optInt("status") == 0) {
									data = json.optJSONObject("data");
									JSONObject remind = data.optJSONObject("remind");
									if (remind != null) {
										GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(remind);
									}
								}
							}

						}
						// The web text infos are fetched and saved on every successful save,
						// whatever the origin.
						String webInfo = NetUtils.post(WebUrlConfig.URL_ACTIVITY_TXT_INFOS, null);
						SleepUtil.saveWebTextInfos(webInfo);
						return true;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// loadingDialog is non-null here because onPreExe created it before the background
			// work.
			loadingDialog.dismiss();
			if (result) {
				// Clearing the flag means saveUserInfo(listener) no longer treats the selection as
				// unsaved.
				mSexChanged = false;
				String toastInfo = getString(R.string.save_data_success);
				if ("RegisterActivity".equals(mFrom)) {
					toastInfo = String.format(getString(R.string.welcome_sleepace), getString(R.string.app_name));
				}
				Toast.makeText(SexSelectActivity.this, toastInfo, Toast.LENGTH_SHORT).show();
				goWhere();
			} else {
				DialogUtil.showTips(SexSelectActivity.this, getString(R.string.net_failed_try_layter));
			}
		}

	}

	/**
	 * 双击两次退出
	 */
	private void exitBy2Click() {
		// The first press arms the flag, and a Timer thread resets it after 3000 ms. A second
		// press inside that window pops every activity held by mApp.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, getString(R.string.once_more_exit_app), Toast.LENGTH_SHORT).show();
			// 3秒后重置退出标志
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					isExit = false;
				}
			}, 3000);
		} else {
			// 结束程序
			mApp.popAllActivity();
			overridePendingTransition(R.anim.mydialog_anim_in, R.anim.mydialog_anim_out);
			System.gc();
		}
	}

	/**
	 * 检查用户信息
	 */
	private boolean checkUserInfo() {
		boolean flag = true;
		// Only 0 counts as a missing gender; any other index passes.
		if (mSelectedIndex == 0) {
			DialogUtil.showTips(this, R.string.userinfo_sex_empty);
			flag = false;
		}
		return flag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "onKeyDown=========== mFrom = " + mFrom);
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// From registration, back never saves and only goes through the double-press exit.
			if ("RegisterActivity".equals(mFrom)) {
				exitBy2Click();// 双击退出
			} else {
				// When the account has no gender yet and none was chosen, a tip is shown and the
				// screen stays open.
				if (GlobalInfo.user.gender == 0) {
					boolean canSave = checkUserInfo();
					if (!canSave) {
						return true;
					}
				}
				saveUserInfo(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goWhere();

					}
				});
			}
			// The back key is consumed in every branch, so the default finish never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 保存
	 * 
	 * @param cancelListener
	 *            当用户不保存时，接着干的事情
	 */
	private void saveUserInfo(final View.OnClickListener cancelListener) {
		// The prompt appears only when the selection is unsaved or the account gender is still 0;
		// otherwise the screen leaves directly. Cancel runs cancelListener (goWhere from
		// onKeyDown) without saving. OK runs the normal save path, which may still stop at the
		// checkUserInfo tip.
		if (mSexChanged || GlobalInfo.user.gender == 0) {
			final Dialog myCustomDialog = new Dialog(this, R.style.myDialog);
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_common_defaultlayout, null);
			((TextView) view.findViewById(R.id.tv_title)).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.tv_content)).setText(R.string.confirm_save_data);
			TextView tv_close = (TextView) view.findViewById(R.id.tv_close);
			tv_close.setText(R.string.cancel);
			tv_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					myCustomDialog.dismiss();
					if (cancelListener != null) {
						cancelListener.onClick(v);
					}
				}
			});
			TextView tv_ok = (TextView) view.findViewById(R.id.tv_ok);
			tv_ok.setText(R.string.ok);
			tv_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					myCustomDialog.dismiss();
					saveUserInfo();
				}
			});
			myCustomDialog.setContentView(view);
			myCustomDialog.show();
		} else {
			goWhere();
		}
	}

}
