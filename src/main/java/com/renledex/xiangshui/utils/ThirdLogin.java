/*
 * Signs the user in through a third-party platform and then loads their account data. onPreExe can
 * show a blocking loading dialog. doInBackground posts the platform credentials and, on status 0,
 * spreads the response across GlobalInfo and several SharedPreferences. It then makes further
 * synchronous requests: device list, composite info, sleep reminder config, descriptions, user
 * info. onPostExecute queues a runnable on mHandler that dismisses the dialog, then either records
 * the login and navigates through goWhere or shows errMsg. The fields errMsg, status and go2Where
 * are written during the background step and read in the result step.
 */
package com.renledex.xiangshui.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.db.ParseDescription;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.SexSelectActivity;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 第三方平台登陆
 */
public class ThirdLogin extends BaseTask<Void, Void, Boolean> {
	/** Tag */
	private String TAG = getClass().getSimpleName();

	/**
	 * Either the dialog passed to the constructor or, when showLoadingDialog is set, a new one
	 * created in onPreExe; onCancel and the result step dismiss whichever one is held at that
	 * time.
	 */
	public LoadingDialog loadingDialog;
	public boolean showLoadingDialog;//是否显示加载框
	public Handler mHandler;
	public SharedPreferences loginPref;
	/**
	 * Sent as the "uid" parameter, saved by saveThirdLoginSp, and after a successful login copied
	 * into GlobalInfo.user.password.
	 */
	String uid;
	/**
	 * Only used when thirdPlatform is 100, both in the request and in saveThirdLoginSp.
	 */
	String openId;
	String nickName;
	public ArrayList<User> members;
	public MusicComparator musicComparator;
	public BaseNetActivity baseNetActivity;
	long startTime;
	long endTime;
	/**
	 * Platform code sent to the server; the codes 100, 103 and 105 choose which keys
	 * saveThirdLoginSp writes and whether goWhere may switch to the sex selection screen.
	 */
	public int thirdPlatform;
	/**
	 * Set from the server "msg" when the login status is non-zero; if it is still empty after a
	 * failure, the result step falls back to R.string.login_fail.
	 */
	String errMsg;
	/**
	 * Destination after success: 1 opens MainActivity, 3 opens SexSelectActivity, and any other
	 * value leaves the current screen; goWhere never overrides a value of 4.
	 */
	public int go2Where = 1;
	/**
	 * Holds the status of the last parsed login response and stays -1 if no response was parsed.
	 */
	int status = -1;
		
	public ThirdLogin(BaseNetActivity baseNetActivity,String uid,String openId,String nickName,LoadingDialog dialog,
			SharedPreferences loginPref,ArrayList<User> members, int go2Where, MusicComparator musicComparator,
			Handler mHandler, boolean showLoadingDialog, int thirdPlatform) {
		super(baseNetActivity);
		this.uid = uid;
		this.openId = openId;
		this.nickName = nickName;
		loadingDialog = dialog;
		this.baseNetActivity = baseNetActivity;
		this.loginPref = loginPref;
		this.members = members;
		this.go2Where = go2Where;
		this.musicComparator = musicComparator;
		this.mHandler = mHandler;
		this.showLoadingDialog = showLoadingDialog;
		this.thirdPlatform = thirdPlatform;
		LogUtil.e(TAG, "===uid==:" + "==go2Where==:" + go2Where + "==members==:" + members);
	}
	
	@Override
	public void onCancel() {
		super.onCancel();
		loadingDialog.dismiss();
	}

	@Override
	protected void onPreExe() {
		startTime = System.currentTimeMillis();
		// If the activity is gone, no dialog is built and the constructor's dialog stays in
		// loadingDialog.
		if (!ActivityUtil.isActivityAlive(baseNetActivity)) {
			return;
		}
		if (showLoadingDialog) {
			loadingDialog = new LoadingDialog(baseNetActivity);
			loadingDialog.setMessage(R.string.loding);
			// Not cancelable and not closable by touch, so the dialog stays up until the result
			// step or onCancel dismisses it.
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		// The same map is passed again to SleepUtil.getUserAd after the login succeeds.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		params.put("thirdPlatform", "" + thirdPlatform);
		if (thirdPlatform == 100) {
			// For platform 100 the openId is wrapped in a JSON text, e.g. openId abc gives
			// {"openId":"abc"}.
			params.put("otherInfo", "{\"openId\":\"" + openId + "\"}");
		}
		params.put("nickname", nickName);
		LogUtil.e(TAG, "===第三方平台thirdPlatform==:" + thirdPlatform + "====用户昵称==："+nickName);
		String loginRes = null;
		try {
			int i = 0;			
			// At most two login requests are made. Every pass either returns or reaches the
			// continue at the serverInfo check. For example, if parseServerInfo fails on both
			// passes, i reaches 2, the loop exits, and the method returns false at the end.
			while (i < 2) {			
				i++;
				loginRes = NetUtils.post(WebUrlConfig.URL_THIRD_PART_LOGIN, params, false);
				LogUtil.e(TAG, "===第三方登录返回数据loginRes===:" + loginRes);
				// An empty response skips straight to the return false below it, so it is not
				// retried.
				if (!TextUtils.isEmpty(loginRes)) {
					JSONObject root = new JSONObject(loginRes);										
					status = root.optInt("status");
					if (status == 0) {  
						// Credentials are saved before the rest of the data is parsed, so they
						// stay stored even if a later step fails.
						saveThirdLoginSp();
						JSONObject dataJson = root.optJSONObject("data");
						JsonParser.parseVersionInfoData(dataJson);
						// optJSONObject gives null when "data" is absent, so this call would throw
						// and the outer catch would return false.
						int unReadMessage = dataJson.optInt("unReadMessage");
						int unReadFriendRequest = dataJson.optInt("unReadFriendRequest");
						GlobalInfo.isFirstLogin = dataJson.optBoolean("firstLogin");
						JSONObject systemJson = dataJson.optJSONObject("system");
						String sleepSystem = systemJson.optString("sleepSystem");
						String chunyu = systemJson.optString("chunyu3.0");
						systemJson.optString("wenjuan");
						String describe = systemJson.optString("describe");;
						String smplan = systemJson.optString("smplan");
						String xmly = systemJson.optString("xmly");
						// 存储系统信息
						SharedPreferences.Editor edit = loginPref.edit();
						// loginPref receives the whole "system" object. The same editor is reused
						// below for "userInfo" and "platforms".
						edit.putString("system", systemJson.toString());
						edit.commit();
						// GlobalInfo.logFlag changes only when the key is present and its text is
						// "true" or "false" in any case; other text leaves it as it was.
						if (!dataJson.isNull("logFlag")) {
							String logFlag = dataJson.optString("logFlag").toLowerCase();
							if (logFlag.equals("true"))
								GlobalInfo.logFlag = true;
							else if (logFlag.equals("false"))
								GlobalInfo.logFlag = false;
						}
						SleepUtil.SetGlobalInfos(sleepSystem, chunyu, smplan, xmly);
						GlobalInfo.mHaveNewFriendRequest = unReadFriendRequest>0 ? true : false;
						GlobalInfo.mUnReadMessage = unReadMessage;
						// The stored description version defaults to
						// ParseDescription.getInfo("version"). When the server value differs, the
						// description URLs are re-saved and the new version is stored.
						if (!describe.equals(SleepaceApplication.getInstance().mSp.getString("newest_desc_version", ParseDescription.getInfo("version")))) {
							SleepUtil.reSaveDescURL();
							SleepaceApplication.getInstance().mSp.edit().putString("newest_desc_version", describe).commit();
						}
						try{
							JSONObject serverInfosJsonObject = dataJson.getJSONObject("serverInfo");
							if(!JsonParser.parseServerInfo(serverInfosJsonObject)){
								// A failed serverInfo parse restarts the whole login request. An
								// exception here, such as a missing "serverInfo", is only printed,
								// and processing goes on.
								continue;	
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						// 获取建议评论更新
						try{
						JSONObject systemJSONObject = dataJson
								.optJSONObject("system");
						if (systemJSONObject != null) {
							// getString throws if the key is missing, and parseInt throws on
							// non-numeric text; either way the catch skips the comment download
							// without failing the login.
							String version = systemJSONObject
									.getString("adviceCommentVersion");
							if (!TextUtils.isEmpty(version)) {
								int adviceVersion = Integer.parseInt(version);
									AnalysisServerImpi analysisServerImpi = new AnalysisServerImpi();
									analysisServerImpi
											.DownCommentDataFromServer(adviceVersion);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						JSONObject userJson = dataJson.optJSONObject("user");
						// 存储个人信息
						edit.putString("userInfo", userJson.toString());
						edit.commit();						
						// 解析个人信息
						User loginUser = JsonParser.parseUserInfo(userJson);
						GlobalInfo.setCurrentUser(loginUser);
						
						JSONObject userExtJson = dataJson.optJSONObject("userExt");
						// Defaults to 1 without "userExt". Otherwise the value is cut to a byte,
						// so e.g. 300 becomes 44.
						int tempType = userExtJson == null ? 1 : (byte) userExtJson.optInt("temperatureType");
						SPUtils.saveWithUserId("the_temperature_unit", tempType);
						// 存储"我的朋友"信息
						JSONArray friendsArray = dataJson.optJSONArray("friends");
						int friendsLen = friendsArray == null ? 0 : friendsArray.length();
						// An empty or missing friends array leaves any previously saved "friends"
						// value untouched.
						if (friendsLen > 0) {
							SPUtils.saveWithUserId("friends", friendsArray.toString());
						}
						JSONArray platformJsonArray = dataJson.optJSONArray("thirdPlatform");
						// 解析以及使用的第三方平台信息
						int len = platformJsonArray == null ? 0 : platformJsonArray.length();
						for (int j = 0; j < len; j++) {
							JSONObject platformJson = platformJsonArray.getJSONObject(j);
							User.ThirdPlatform platform = JsonParser.parsePlatform(platformJson);
							// Each server platform is appended to the list held by
							// GlobalInfo.user.
							GlobalInfo.user.platforms.add(platform);
							LogUtil.e(TAG, "===第三方登录返回的平台信息===："+platform);
						}
						if (len > 0) {
							edit.putString("platforms", platformJsonArray.toString());
							edit.commit();
						}
						// 获取个人的设备列表
						String deviceStr = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, (Map<String, Object>) null, false);
						// Always false here, so parseDeviceInfo is always called with false.
						boolean isFirstPlay = false;
						if (deviceStr != null) {
							JSONObject jsonObject;
							jsonObject = new JSONObject(deviceStr);
							int devicestatus = jsonObject.optInt("status");
							if(devicestatus == 0){
								JSONArray array = jsonObject.optJSONArray("data");
								// Reset so that a success response without a "data" array stores
								// an empty string rather than the raw response.
								deviceStr = "";
								if (array != null) {
									deviceStr = array.toString();
								}
								SPUtils.saveWithUserId("deviceInfo", deviceStr);							
								JsonParser.parseDeviceInfo(deviceStr, isFirstPlay);
								int deviceSize = GlobalInfo.user.getDevices().size();
								for (int i1 = 0; i1 < deviceSize; i1++) {
									Device device = GlobalInfo.user.getDevices().get(i1);
									// Device types 2, 11 and 12 are cast to Nox. Each one triggers
									// its own synchronous request for its light config, which is
									// stored per device id, or "" when the request returns null.
									switch (device.deviceType) {
									case 2:
									case 11:
									case 12:
										Map<String, Object> paramsTemp = new HashMap<String, Object>();
										paramsTemp.put("deviceId", device.deviceId);
										String data = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, paramsTemp);
										LogUtil.log(TAG + " bind ok device:" + device + ",config:" + data);
										((Nox) device).smallLight = JsonParser.parseNoxLightConfig(data);
										SPUtils.saveWithUserId(device.deviceId + "_key_small_light_config", data != null ? data : "");
										break;
									default:
										break;
									}
								}							
								// Gesture settings are fetched only when the device list request
								// returned status 0.
								LoginUtils.getGestureSetting();
							}
						}
						// Runs whether or not the device list succeeded, and receives userExtJson
						// even when it is null.
						JsonParser.parseNoxInfo(userExtJson);

						// 获取app推荐设备列表信息复合接口
						String compositeStr = NetUtils.post(WebUrlConfig.URL_COMPOSITE, (Map<String, Object>) null);
						if (!SceneUtils.parseCompositeInfo(compositeStr)) {
							// Login fails here even though most state has already been saved.
							// errMsg is not set, so the default failure text is shown.
							return false;
						}
						
						// 从服务器获取用户上传的昨晚报告设置界面的配置信息
						String config = NetUtils.post(WebUrlConfig.URL_GET_SLEEP_CONFIG, (Map<String, Object>) null, false);
						if (!TextUtils.isEmpty(config)) {
							JSONObject json = new JSONObject(config);
							int stau = json.optInt("status");
							if (stau == 0) {
								json = json.optJSONObject("data");
								JSONObject remindJson = json.optJSONObject("remind");
								if (remindJson != null) {
									GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(remindJson);
									// A weekday value above 0 means a repeating reminder, which is
									// always scheduled.
									if (GlobalInfo.sleepConfig.sleepRemind.getWeekday() > 0) {// 根据星期重复提醒设置闹钟
										SleepRemindHelper.setRemind(baseNetActivity, GlobalInfo.sleepConfig.sleepRemind);
									} else {
										Calendar calendar = Calendar.getInstance();
										calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.sleepConfig.sleepRemind.startHour);
										calendar.set(Calendar.MINUTE, GlobalInfo.sleepConfig.sleepRemind.startMinute);
										// The calendar keeps today's date and the current seconds.
										// For example, at 22:30 with a 22:00 start, no alarm is
										// set, but the config is still saved locally below.
										if (calendar.getTimeInMillis() >= System.currentTimeMillis()) {// 如果开始提醒的时间大于当前时间，设置闹钟
											SleepRemindHelper.setRemind(baseNetActivity, GlobalInfo.sleepConfig.sleepRemind);
										}
									}
									SleepRemindHelper.saveConfig2Local(GlobalInfo.sleepConfig.sleepRemind);//数据同步到本地
								}
							}
						}
						Map<String, Object> map = new HashMap<String, Object>();
						// The full response is cached under "url_interpretation" only when it
						// holds a non-empty "descriptions" array.
						map.put("channelId", "10900");
						String mDescribUrl = NetUtils.post(WebUrlConfig.URL_DESCRIPTION, map, false);
						LogUtil.e(TAG, "------"+"WebUrlConfig.URL_DESCRIPTION"+"--------" + "mDescribUrl:  " + mDescribUrl);
						if (!TextUtils.isEmpty(mDescribUrl)) {
							JSONObject json = new JSONObject(mDescribUrl);
							// This local shadows the field status, so the field keeps the login
							// response status.
							int status = json.optInt("status");
							if (status == 0) {
								JSONObject descsData = (JSONObject) json.opt("data");
								if (descsData != null) {
									JSONArray descs = descsData.optJSONArray("descriptions");
									if (descs != null && descs.length() > 0) {
										SleepaceApplication.getInstance().mSp.edit().putString("url_interpretation", mDescribUrl).commit();	
									}
								}
							}
						}
						// 获取用户广告
						SleepUtil.getUserAd(params);
						
						//从服务器获取闹钟
						SleepUtil.getAllSaxTimingList();
						
						// 设置当前记录中的MemberId
						SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
						// 设置当前用户的性别
						SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
						
						HistoryDataServer dloadUserData = new HistoryDataServer();
						// Downloads demo data synchronously, then stores the user's history size
						// in the activity's count field.
						dloadUserData.downloadDemoDataSync(GlobalInfo.user.getUserId()); 			
						((BaseNetActivity)baseNetActivity).count = dloadUserData.getHistorySize(GlobalInfo.user.getUserId());
						
						String deviceVersionCode = systemJson.optString("deviceListVersion");
						SharedPreferences mSp = SleepaceApplication.getInstance().mSp;
						SharedPreferences.Editor edit2 = mSp.edit();
						String localDeviceVersionCode = mSp.getString("device_version_code" + LanguageUtil.getLanguage(baseNetActivity), "");
						// The raw login response is saved per language on every login. The device
						// list is re-parsed only when "deviceListVersion" differs from the stored
						// one, and the new version is then stored.
						edit2.putString("server_infos" + LanguageUtil.getLanguage(baseNetActivity), loginRes).commit();
						if (!localDeviceVersionCode.equals(deviceVersionCode)) {
							JsonParser.parseSelectDevicesInfos(loginRes);
							edit2.putString("device_version_code" + LanguageUtil.getLanguage(baseNetActivity), deviceVersionCode).commit();
						}
						// 获取web显示文本信息
						String textInfosJson = NetUtils.post(WebUrlConfig.URL_ACTIVITY_TXT_INFOS, (Map<String, Object>) null);
						SleepUtil.saveWebTextInfos(textInfosJson);
						// 获取Last论坛是否回复信息
						SleepUtil.getLastReprotSummery();

						// 判断最后一次登陆时用户的时区是否变化并且重新设置
						SleepaceApplication.getInstance().checkTimezone();
						
						String userJson3 = NetUtils.post(WebUrlConfig.URL_EDIT_USER_INFOS, (Map<String,Object>)null);
						// Reads the sleep and wake times from the user info response into per-user
						// preferences.
						parseTimeTableTime(userJson3);
						
						if(GlobalInfo.isNeedUpdateCountryCode){
							SleepUtil.parseUpdateCountry();
						}

						// Reached only after every step above has run without an exception or an
						// early return.
						return true;
					}
					errMsg = root.optString("msg");
				} 
				// A non-zero status ends the loop on its first pass, so only the serverInfo case
				// retries.
				return false;
			}
		} catch (Exception e) {
			// Any exception, such as bad JSON or a missing object, makes the login fail. errMsg
			// may then be empty, which triggers the default text.
			e.printStackTrace();
		}
		return false;
	}

	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		endTime = System.currentTimeMillis();
		// Queued on mHandler with no delay; the runnable checks again that the activity is alive
		// before touching the UI.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (!ActivityUtil.isActivityAlive(baseNetActivity)){
					return;
				}
				if (showLoadingDialog)
					loadingDialog.dismiss();
				if (result) {
					// The uid is stored as the password only when the parsed user has a non-zero
					// id.
					if (GlobalInfo.user.getUserId() != 0) {
						GlobalInfo.user.password = uid;
					}
					// Records the login type and platform in loginPref, using two separate editors
					// that each commit.
					loginPref.edit().putInt("THIRD_PART_LOGIN_KEY", 3).commit();
					loginPref.edit().putInt("third_login_type", thirdPlatform).commit();
					StatisticsLog statisticsLog = new StatisticsLog();
					statisticsLog.upStatisticsLog2Server();
					//如有小广告，跳转goWhere()留在广告部分处理后处理
					if (!SPUtils.getWithUserId("weixin_login_ad", false)) {
						goWhere();			
					}
				} else {// 登录失败
					String account = loginPref.getString("account", "");
					String password = loginPref.getString("password", "");
					// Covers failures that never set a server message, such as exceptions and the
					// composite step.
					if(TextUtils.isEmpty(errMsg)){
						errMsg = baseNetActivity.getString(R.string.login_fail);
					}
					DialogUtil.showTips(baseNetActivity, errMsg);
				}
			}
		}, 0);
	}

	/** 保存第三方登陆的信息 */
	private void saveThirdLoginSp() {
		// Platforms 100, 105 and 103 each write to their own keys in the application preferences.
		// Any other code writes nothing.
		if (thirdPlatform == 100) {
			SharedPreferences.Editor edit = SleepaceApplication.getInstance().mSp.edit();
			edit.putString(KEY_THIRD_LOGIN_UID, uid);
			edit.putString(KEY_THIRD_LOGIN_OPENID, openId);
			edit.putString(KEY_THIRD_LOGIN_NICK_NAME, nickName);
			edit.commit();
		} else if (thirdPlatform == 105) {
			SharedPreferences.Editor edit = SleepaceApplication.getInstance().mSp.edit();
			edit.putString(KEY_GOOGLE_LOGIN_UID, uid);
			edit.putString(KEY_GOOGLE_LOGIN_NICK_NAME, nickName);
			edit.commit();			
		} else if (thirdPlatform == 103) {
			SharedPreferences.Editor edit = SleepaceApplication.getInstance().mSp.edit();
			edit.putString(KEY_FACE_BOOK_LOGIN_UID, uid);
			edit.putString(KEY_FACE_BOOK_LOGIN_NAME, nickName);
			edit.commit();			
		}
	}
	
	/** 第三方登录的常量 */
	public static final String KEY_THIRD_LOGIN_UID = "third_login_uid";
	public static final String KEY_THIRD_LOGIN_NICK_NAME = "third_login_nickname";
	public static final String KEY_THIRD_LOGIN_OPENID = "third_login_openId";	
	/**
	 * These keys are written to SleepaceApplication's mSp, not to loginPref.
	 */
	public static final String KEY_GOOGLE_LOGIN_UID = "google_login_uid";
	public static final String KEY_GOOGLE_LOGIN_NICK_NAME = "google_login_name";
	public static final String KEY_FACE_BOOK_LOGIN_UID = "facebook_login_uid";
	public static final String KEY_FACE_BOOK_LOGIN_NAME = "facebook_login_name";

	private void goWhere() {
		// A first login on platform 100, 103 or 105 forces the sex selection screen unless
		// go2Where is 4. For example, go2Where 1 with platform 103 and firstLogin true becomes 3.
		if ((thirdPlatform == 100 || thirdPlatform == 103
				|| thirdPlatform == 105) && go2Where != 4
				&& GlobalInfo.isFirstLogin) {
			go2Where = 3;			
		}
		// Copied into a final local so the runnable sees the value chosen at this moment.
		final int where = go2Where;
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (where == 1) {
					Intent intent = new Intent(baseNetActivity, MainActivity.class);
					baseNetActivity.startActivity(intent);
					// The login activity is finished and also removed from the application's
					// activity stack.
					baseNetActivity.finish();
					SleepaceApplication.getInstance().popActivity(baseNetActivity);
				} else if (where == 3) {
					Intent intent = new Intent(baseNetActivity, SexSelectActivity.class);
					intent.putExtra("extra_from", "RegisterActivity");
					baseNetActivity.startActivity(intent);
					baseNetActivity.finish();
					SleepaceApplication.getInstance().popActivity(baseNetActivity);
				}
			}
		}, 0);
	}
	
	/**
	 * 从服务器返回的用户信息中解析出作息时间
	 * @param json 从服务器获取的用户信息
	 */
	private static void parseTimeTableTime(String json) {
		// An empty or null response leaves the stored times unchanged.
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			JSONObject response = new JSONObject(json);
			int status = response.optInt("status");			
			if (status == 0) {
				if (!response.isNull("data")) {
					response = response.getJSONObject("data");
					// Keys whose value is JSON null are treated as absent.
					String startTime  = response.isNull("sleepTime") ? null : response.optString("sleepTime");
					String finishTime = response.isNull("wakeupTime")? null : response.optString("wakeupTime");
					if (!TextUtils.isEmpty(startTime)) {
						// "23:30" gives hour 23 and minute 30, and "23" gives minute 0. "23:30:00"
						// splits into three parts, so its minute is 0. Non-numeric text throws
						// into the catch, and the wake time is then skipped too.
						String[] mins = startTime.split(":");
						int hour = Integer.parseInt(startTime.split(":")[0]);
						int min = Integer.parseInt(mins.length == 2 ? startTime.split(":")[1] : "0");
						SPUtils.saveWithUserId("time_table_start_time_hour", hour);
						SPUtils.saveWithUserId("time_table_start_Time_min", min);
					}
					if (!TextUtils.isEmpty(finishTime)) {
						int hour = Integer.parseInt(finishTime.split(":")[0]);
						String[] mins = finishTime.split(":");
						int min = Integer.parseInt(mins.length == 2 ? finishTime.split(":")[1] : "0");
						SPUtils.saveWithUserId("time_table_finish_Time_hour", hour);
						SPUtils.saveWithUserId("time_table_finish_Time_min", min);
					}
				}
			} else {
				// A non-zero status shows the server message, using the application as context.
				DialogUtil.showTips(SleepaceApplication.getInstance(), response.optString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logTemp("   getUserTimeTable  Exception          "+e);
		}
	}

	
}
