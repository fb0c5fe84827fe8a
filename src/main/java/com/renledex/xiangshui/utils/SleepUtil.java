/*
 * Gathers static helpers for an Android sleep app: locale checks, numeric and bit conversions,
 * device-type lookups for names, icons and kinds, lamp colour control through INoxManager,
 * status-bar and wheel-picker setup, pop-up banners, WebViewActivity launches and CPU architecture
 * probes. The largest path is CommonLoginMethod, which posts the login and then chains synchronous
 * requests, parsing their results into the GlobalInfo statics and into the application's
 * SharedPreferences or per-user SPUtils keys. Several helpers share that storage as writer and
 * reader. reSaveDescURL fills the cache that getDescUrl reads, and saveWebTextInfos fills the one
 * that getTextByKey reads. The name and URL lookups fall back to bundled resources while those
 * caches are empty. The colour methods write bytes into the NoxLight they are given, changing it
 * in place, before handing it to the manager.
 */
package com.renledex.xiangshui.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.ParseDescription;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLightingSceneConfig;
import com.renledex.xiangshui.devicemanager.socket.smartsocket.SmartSocketTimer;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.util.ReportGraphsUtils;
import com.renledex.xiangshui.reports.view.graphview.GraphView.GraphViewData;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.InterpretationURLBean;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except the private initWheelView, which needs an instance; the only
 * fields are constants.
 */
public class SleepUtil {
	
	private final static String TAG = "SleepUtil";

	/**
	 * Literal tokens that appNamePlaceHolder and singleAppNamePlaceHolder replace with app_name.
	 * String.replace treats them as plain text, so the brackets and percent signs need no
	 * escaping. Neither token contains the other.
	 */
	private static final String APP_NAME_PLACE_HOLDER = "[%%Sleepace%%]";
	private static final String SINGLEAPP_NAME_PLACE_HOLDER = "[%Sleepace%]";

	public static final int SLEEP_POINT = 1;
	public static final int AWAKE_POINT = 2;

	/**
	 * Light-mode ids that setColor dispatches on: COLORFULE_LIGHT goes to the hue wheel,
	 * SINGLE_LIGHT to the white level and SLEEP_HELP_LIGHT to the red/orange ramp.
	 */
	public static final int SINGLE_LIGHT = 10;
	public static final int SLEEP_HELP_LIGHT = 80;
	public static final int COLORFULE_LIGHT = 99;

	public static final int MSG_WORK_MODE = 4;
	public static final int MSG_LIGHT_ONOFF = 6;

	public static final int CONN_NO_JUMP = 1;
	public static final int CONN_PURE_TXT = 2;
	public static final int CONN_APP_TITLE = 3;
	public static final int CONN_USE_APP_BACK_TITLE = 4;
	public static final int CONN_HOLD = 5;
	public static final int CONN_OUTSIDE_LINK = 6;

	/**
	 * Status ids understood by setView. Each non-connected value swaps a layout into the
	 * container, while STATUS_DEVICE_CONNECTED hides it. Values 4 and 6 have no constant and fall
	 * to setView's default branch.
	 */
	public static final int STATUS_DEVICE_CONNECTED = 0;
	public static final int STATUS_DEVICE_DISCONNECTED = 1;
	public static final int STATUS_DEVICE_CONNECTING = 2;
	public static final int STATUS_DEVICE_BLE_UNCONNECT = 3;
	public static final int STATUS_WIFI_UNCONNECT = 5;
	public static final int STATUS_DEVICE_NET_UNCONNECT = 7;
	public static final int STATUS_VERSION_UPDATE = 8;
	public static final int STATUS_NO_CONNECT_SERVER = 9;
	public static final int STATUS_SOCKET_NO_CONNECT = 10;

	/**
	 * Compares the default locale's language and country with Locale.CHINA (zh, CN), so zh_TW or a
	 * bare zh locale gives false.
	 */
	public static boolean isSimpleChinese(){
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		
		boolean isSChina = (lang != null && lang.equals(Locale.CHINA.getLanguage())) && (country != null && country.equals(Locale.CHINA.getCountry()));
		
		return isSChina;
	}
	
    public static String getLanguage() {
        return LanguageUtil.getLanguage(SleepaceApplication.getInstance());
    }
    
	/**
	 * Reads the locale from the context's resource configuration, which can differ from the
	 * Locale.getDefault() that isSimpleChinese uses.
	 */
	public static String getCountry(Context context){
		return context.getResources().getConfiguration().locale.getCountry();
	}
	
	/**
	 * Joins each user's getJsonString() output into JSON array text by hand. A null or empty list
	 * yields an empty string rather than "[]", so callers must read "" as no users. Two users give
	 * "[a,b]" with no trailing comma, because the separator is skipped after the last index.
	 */
	public static String getUsersJsonArrayString(ArrayList<User> users){
		StringBuilder builder = new StringBuilder();
		
		int size = users == null ? 0 : users.size();
		
		if(size > 0){
			builder.append("[");
			for(int i = 0 ; i < size; i++){
				User u = users.get(i);
				builder.append(u.getJsonString());
				if(i < size - 1){
					builder.append(",");
				}
			}
			builder.append("]");
		}
		
		return builder.toString();
	}
	
	/**
	 * Stores the raw music text per user and slot under userid + "local_music_" + index; for
	 * example user 42, slot 3 gives "42local_music_3". commit() writes synchronously before
	 * returning.
	 */
	public static void putLocalSleepMusic(int index, String msg, long userid){
		SleepaceApplication.getInstance().mSp.edit().putString(userid + "local_music_" + index, msg).commit();
	}
	
	/**
	 * Reads what putLocalSleepMusic stored, using the same key scheme. A missing entry reaches
	 * JsonParser as an empty string.
	 */
	public static ArrayList<SleepMusic> getLocalSleepMusic(int index, byte id, long userid){
		String msg = SleepaceApplication.getInstance().mSp.getString(userid + "local_music_" + index, "");
		return JsonParser.parseSleepMusic(id, msg);
	}
	
	/**
	 * Reuses the caller's list. It is cleared first, so its old contents are lost even when msg is
	 * empty or invalid JSON, and both of those cases leave it empty. Entries pass through optInt,
	 * so non-numeric items become 0, and the short cast keeps only the low 16 bits: 70000 becomes
	 * 4464.
	 */
	public static List<Short> parseShortArray(String msg, List<Short> array){
		array.clear();
		JSONArray jsonArray = null;
		
		try{
			if(!TextUtils.isEmpty(msg)){
				jsonArray = new JSONArray(msg);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		int length = jsonArray == null ? 0 : jsonArray.length();
		
		for(int index = 0 ; index < length; index++){
			array.add((short) jsonArray.optInt(index));
		}
		
		return array;
	}
	
    /**
     * True when any of up to 100 running tasks has both its top and base activity in this package.
     * getRunningTasks is deprecated from API 21 and from then on reports only the caller's own
     * tasks, so the scan then covers this app alone.
     */
    public static boolean isAppRunning(Context context) {  
        String MY_PKG_NAME = context.getPackageName();  
        boolean isAppRunning = false;  
        // 获取Activity管理者  
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);  
        for (ActivityManager.RunningTaskInfo info : list) {  
            if (info.topActivity.getPackageName().equals(MY_PKG_NAME) && info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {  
                isAppRunning = true;  
                break;  
            }  
        }  
        return isAppRunning;  
    }
    
    /**
     * A narrowing cast keeps only the low bits of each int, so 300 becomes 44 as a byte. The
     * output length always equals the input length.
     */
    public static byte[] int2ByteArray(int[] data){
    	byte[] tmp = new byte[data.length];
    	
    	for(int i = 0; i < tmp.length; i++){
    		tmp[i] = (byte)data[i];
    	}
    	
    	return tmp;
    }
    
    /**
     * Same per-element narrowing to 16 bits: 70000 becomes 4464.
     */
    public static short[] int2ShortArray(int[] data){
    	short[] tmp = new short[data.length];
    	
    	for(int i = 0; i < tmp.length; i++){
    		tmp[i] = (short)data[i];
    	}
    	
    	return tmp;
    }
    
    public static char[] int2CharArray(int[] data){
    	char[] tmp = new char[data.length];
    	
    	for(int i = 0; i < tmp.length; i++){
    		tmp[i] = (char)data[i];
    	}
    	
    	return tmp;
    }
    
    /**
     * Wraps an HTML fragment in a body whose inline style sets text colour, opacity and pixel font
     * size. The colour is Integer.toHexString with its first two characters removed, so an 8-digit
     * ARGB value such as 0xFF336699 loses its alpha and gives #336699. alpha is a 0–100
     * percentage: 80 yields opacity 0.8.
     */
    public static String getWebViewContent(String str, int fontSzie, int color, int alpha){
    	String colorStr = "#"+ Integer.toHexString(color).substring(2);
    	String head = "<html><head></head><body style=\"text-align:justify;color:" + colorStr + ";opacity:" + alpha / 100.0f + ";font-family:sans-serif-light;font-size:" + fontSzie +"px;\">";
		str = head + str + "</body></html>";
		return str;
    }
    
    /**
     * Same wrapping with a fixed 18px font size, loaded directly into the WebView as UTF-8 HTML.
     */
    public static void setWebviewContent(String str, int color, int alpha, WebView webView){
    	String colorStr = "#"+ Integer.toHexString(color).substring(2);
    	String head = "<html><head></head><body style=\"text-align:justify;color:" + colorStr + ";opacity:" + alpha / 100.0f + ";font-family:sans-serif-light;font-size:18px;\">";
		str = head + str + "</body></html>";
		webView.loadDataWithBaseURL("", str, "text/html", "utf-8", "");
    }
    
	/**
	 * Applies each key→value pair with a literal String.replace, in the map's iteration order. If
	 * one value contains another key, the result depends on that order. A null map returns str
	 * unchanged.
	 */
	public static String setReplaceStr(String str, Map<String, String> map) {
		if(map != null){
			Iterator<String> iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				str = str.replace(key, map.get(key));
			}
		}
		return str;
	}
	
	/**
	 * 获取设置的温度单位
	 * @return
	 */
	public static int getTempUnit(){
		// Per-user unit code that CommonLoginMethod stores from the server's temperatureType; 1 is
		// returned when nothing has been saved for the current user.
		return (Integer) SPUtils.getWithUserId("the_temperature_unit", 1);
	}
    
    /**
     * Converts Celsius to Fahrenheit and rounds half-up to one decimal: 36.6 → 97.88 → 97.9. The
     * BigDecimal is built from the float's exact binary value, so a tie is judged on that value
     * rather than on the printed digits.
     */
    public static float eTempC2eTempF(float eTempC){
	   float eTempF = (eTempC * 1.8f) + 32;  
	   return new BigDecimal(eTempF).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
	}
    
    /**
     * Picks an axis top at least one full step above the data: integer-divide the span above start
     * by space, then add two steps. With value 47, start 0 and space 10 this is (4 + 2) × 10 = 60.
     * The guard only fires when value lies more than one step below start; for example value −30
     * first gives −10, which becomes start + space = 10.
     */
    public static int getGraphMaxValue(int value, int start, int space){
    	int axValue = start + (((value - start)/space) + 2) * space; 
		if((axValue - start) < space){
			axValue = start + space;
		}
    	return axValue;
    }
    
    /**
     * Rounds max up to the next multiple of space, moving a full step even when max already is a
     * multiple: with space 10, both 35 and 30 give 40. Any max below space becomes space itself.
     */
    public static int getGraphMaxValueCanMax(int max, int space){
    	if(max >= space){
			max = max + (space - max%space);
		}else{
			max = space;
		}
    	return max;
    }

	
	/**
	 * 生成1 - max之间的随机数
	 * @param max
	 * @return
	 */
	public static int GetRandom(int max){
		// Math.random() lies in [0,1), so the truncated product is 0..max−1 and the +1 shifts it
		// to 1..max inclusive; max 6 gives 1–6.
		return (int) (Math.random() * max) + 1;
	}
	
	/**
	 * 获取版本号
	 * @return  当前应用的版本号
	 */

	public static int getVerCode(Context context) {
		// -1 marks a failed package lookup.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}
	
	public static String getVerName(Context context) {
		// Null, not an empty string, marks a failed lookup.
		String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	/**
	 * 判断今天
	 * 
	 * @param time 要判断的时间戳(秒)
	 * @return 0 今天
	 *          -1 昨天
	 *          -2 前天
	 *          -3 前面或者未来
	 */
	public static int getDay(int time){
		//当前的秒数
		Calendar c1 = Calendar.getInstance();
		// Works in whole seconds held in ints: now, today's midnight, and the midnights one and
		// two days earlier. "Today" runs from midnight up to now, so a future timestamp falls
		// through to -3. Example at 10:00: a time of 23:00 yesterday is ≥ mill2 and < mill1, so it
		// returns -1.
		int time1 = (int) (c1.getTimeInMillis() / 1000);

		//今天一开始的秒数
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		int mill1 = (int) (c1.getTimeInMillis() / 1000);

		//昨天一开始的时间戳
		int mill2 = mill1 - 24*60*60;
		
		//前天一开始的时间戳
		int mill3 = mill2 - 24*60*60;
		
		if(time >= mill1 && time <= time1){
			return 0;
		}else if(time >= mill2 && time < mill1){
			return -1;
		}else if(time >= mill3 && time < mill2){
			return -2;
		}else{
			return -3;
		}
		
	}
	
	
	/**
	 * Scans from the start and returns the first point whose x is at least the target: with xs 10,
	 * 20, 30 and x = 15 it returns the point at 20. Null comes back for a null or empty array,
	 * when the first x is already past the target, or when every x is below it.
	 */
	public static GraphViewData findNear(GraphViewData[] datas, int x){
		if(datas == null){
			return null;
		}
		if(datas.length == 0){
			return null;
		}
		if(datas[0].getX() > x){
			return null;
		}
		
		for(int i = 0; i < datas.length; i++){
			if(datas[i].getX() >= x){
				return datas[i];
			}
		}
		
		return null;
		
	}
	
	/**
	 * Same search, with one difference. When the found point shares its x with any entry of others
	 * and a next point exists, the next point is returned instead. Example: xs 10, 20, 30, x = 15
	 * and others holding x 20 gives the point at 30. A clashing point that is last is still
	 * returned.
	 */
	public static GraphViewData findNear(GraphViewData[] datas, int x, List<GraphViewData> others){
		if(datas == null){
			return null;
		}
		if(datas.length == 0){
			return null;
		}
		if(datas[0].getX() > x){
			return null;
		}
		
		for(int i = 0; i < datas.length; i++){
			if(datas[i].getX() >= x){
				if(others != null){
					for(GraphViewData data : others){
						if(data.getX() == datas[i].getX()){
							if(i + 1 < datas.length){
								return datas[i + 1];
							}
						}
					}
				}
				return datas[i];
			}
		}
		
		return null;
		
	}

	/**
	 * 得到睡眠等级
	 *
	 * @param score
	 * 1 差 2 一般 3 好 4 极佳
	 * @return
	 */
	public static String getStrLevel(Context context, int score){
		// Maps the score through getSleepLevel to a localised word. getSleepLevel always returns
		// one of the four levels, so the empty default is never reached.
		String str = "";
		int level = getSleepLevel(score);
		switch (level) {
			case BAD:
				str = context.getString(R.string.BAD);
				break;
			case GENEAL:
				str = context.getString(R.string.GENERAL);
				break;
			case GOOD:
				str = context.getString(R.string.GOOD);
				break;
			case SUPPER:
				str = context.getString(R.string.SUPERB);
				break;
			default:
				break;
		}
		return str;
	}

	/**
	 * 得到睡眠等级
	 *
	 * @param score
	 * 1 差 2 一般 3 好 4 极佳
	 * @return
	 */
	public static int getColorLevel(Context context, int score) {
		// Same level mapping, to colour resources; the bad colour doubles as the fallback.
		// Example: score 85 → GOOD → monthring_good.
		int color  ;
		int level = getSleepLevel(score);
		switch (level) {
			case BAD:
				color = context.getResources().getColor(R.color.monthring_bad) ;
				break;
			case GENEAL:
				color =context.getResources().getColor(R.color.monthring_general) ;
				break;
			case GOOD:
				color = context.getResources().getColor(R.color.monthring_good);
				break;
			case SUPPER:
				color = context.getResources().getColor(R.color.monthring_super) ;
				break;
			default:
				color = context.getResources().getColor(R.color.monthring_bad) ;
				break;
		}
		return color;
	}
	
	/**
	 * Pillow data types get their own leave-count labels; every other type keeps the bed label.
	 */
	public static int getLeaveDeviceCountLabelRes(ReportGraphsUtils.DataType dataType){
		int labelRes = R.string.label_leaveBedTimes;
		switch (dataType) {
		case DATA_PILLOW:
			labelRes = R.string.leave_pillow_count;
			break;
		case DATA_PILLOW_AND_OTHER:
			labelRes = R.string.report_pillow_bed;
			break;
		default:
			break;
		}
		return labelRes;
	}

	/**
	 * Levels returned by getSleepLevel and matched by getStrLevel and getColorLevel.
	 */
	public static final int BAD = 1;
	public static final int GENEAL = 2;
	public static final int GOOD = 3;
	public static final int SUPPER = 4;
	/**
	 * Sleep-stage codes 0–3. LIGHTSleep shares the value 1 with BAD, so the two groups cannot be
	 * told apart in one switch.
	 */
	public static final int WAKE = 0;
	public static final int LIGHTSleep = 1;
	public static final int REMSleep = 2;
	public static final int DeepSleep = 3;


	/**
	 * 沉浸式状态栏
	 * @param activity
	 */
	public static void setStatus(Activity activity){
		// Adds FLAG_TRANSLUCENT_STATUS to the current window attributes so that content draws
		// under the status bar. The OR keeps any flags already set.
		Window window = activity.getWindow();
		WindowManager.LayoutParams localLayoutParams = window.getAttributes();
		localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		window.setAttributes(localLayoutParams);
	}

	/**
	 * Reads the status bar height through reflection on the platform's internal dimension class.
	 * Any failure is printed and leaves 0.
	 */
	public static int getStatusHei(Activity activity){
		int statusHeight=0;
		try {
			Class<?> localClass = Class.forName("com.android.internal.R$dimen");
			Object localObject = localClass.newInstance();
			int i = Integer.parseInt(localClass.getField("status_bar_height").get(localObject).toString());
			statusHeight = activity.getResources().getDimensionPixelSize(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}

	/**
	 * 获取状态栏高度
	 * @param context
	 * @return
	 */
	public static int getStatusBarHeight(Context context){
		// Looks up the public framework dimen by name. A resource id of 0 means it was not found,
		// so 0 is returned and callers such as initAfterSetContentView add no padding.
		int statusBarHeight = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	/**
	 * 沉浸式状态栏toolbar适配
	 * @param activity
	 * @param view 作用于toolbar根布局view，顶部padding设为状态栏高度
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void initAfterSetContentView(Activity activity, View view) {
		// A null activity does nothing. A null view still gets the translucent flag, but no
		// padding. The padding call sets left, right and bottom to 0, replacing any padding the
		// view had.
		if (activity == null) {
			return;
		}
		// 4.4以上的系统开启沉浸式
		if (Build.VERSION.SDK_INT >= 19) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		if (view == null) {
			return;
		}
		view.setPadding(0, getStatusBarHeight(activity), 0, 0);
	}

	/**
	 * Keeps one bean per summary day, the one with the longest duration; on a tie the earlier bean
	 * stays. A replaced bean is removed and the winner appended, so the order can change: A1(5),
	 * B(3), A2(8) yields [B, A2]. list.remove matches through DataBean.equals.
	 */
	public static List<DataBean> selectMonthResults(List<DataBean> beans){
		int size = beans == null ? 0 : beans.size();
		List<DataBean> list = new ArrayList<DataBean>(size);
		//day
		Map<Object, DataBean> map = new HashMap<>();

		for(int index = 0 ; index < size; index++){
			DataBean bean = beans.get(index);

			if(!map.containsKey(bean.getSumm().getDay())){
				list.add(bean);
				map.put(bean.getSumm().getDay(), bean);
			}else{
				DataBean bean2 = map.get(bean.getSumm().getDay());
				if(bean.getSumm().getDuration() > bean2.getSumm().getDuration()){
					list.remove(bean2);
					list.add(bean);
					map.put(bean.getSumm().getDay(), bean);
				}
			}
		}

		return list;
	}
	/**
	 * 是否是当前月份
	 * @param year
	 * @param month  1 - 12
	 * @return
	 */
	public static boolean isCurrentMonth(int year, int month){

		// Compares against the calendar that TimeUtill supplies. month is 1–12, so Calendar.MONTH
		// (0–11) is shifted by one before the comparison.
		Calendar calendar = TimeUtill.getCalendar(-100f);

		int year2 = calendar.get(Calendar.YEAR);
		int month2 = calendar.get(Calendar.MONTH) + 1;
		
		boolean ft = (year == year2) && (month == month2);
        return ft;
	}

	/** 
     * 判断应用是否处于前台工作状态 
     *  
     * @return true 处于前台工作状态 
     */  
  
    public static boolean isAppForeground(Context context){  
  
        // Asks only for the single most recent task and returns true when its top activity belongs
        // to this package. The getRunningTasks limits noted at isAppRunning apply here too.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);  
        if (tasks != null && tasks.size() > 0) {  
            ComponentName cn = tasks.get(0).topActivity;  
            if (cn.getPackageName().equals(context.getPackageName())) {  
                return true;  
            }  
        }  
        return false;  
    } 
	
	/**
	 * Sets brightness for this window only, not the system setting. relValue uses the system 0–255
	 * scale, so 128 becomes about 0.502.
	 */
	public static void setScreenBrightness(Activity activity, int relValue){
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();  
        lp.screenBrightness = relValue / 255.0f ;  
        activity.getWindow().setAttributes(lp);	
	}

	/**
	 * 获取闹钟每周重复的Byte值
	 * @param booleans
	 * @return
	 */
	public static byte getWeekRepeat(byte[] booleans){
		// Builds an 8-bit binary string: a leading 0, then days 6 down to 0, so booleans[0] lands
		// in bit 0. Each element must be 0 or 1, because its decimal digits are appended as text.
		// Example: {1,0,0,0,0,0,1} → "01000001" → 65. The leading 0 keeps the result within Byte's
		// range.
		StringBuilder builder = new StringBuilder();
		builder.append("0");
		for(int i = 6; i >= 0; i--){
			builder.append(booleans[i]);
		}
		return Byte.valueOf(builder.toString(), 2);
	}

	/**
	 * 获取当前闹钟设置星期几的Boolean
	 * @param weekRepeat
	 * @return
	 */
	public static byte[] getWeekRepeat(byte weekRepeat){
		// Inverse of the array form: bit i of the value becomes days[i]. The binary text is
		// left-padded with zeros to seven digits, so 5 → "101" → "0000101". For 65 → "1000001",
		// days[0] and days[6] are 1. Only the last seven digits are read, so for a negative byte,
		// whose text has 32 digits, the array holds its low seven bits.
		String str = Integer.toBinaryString(weekRepeat);
		int size = 7 - str.length();

		if(size > 0){
			String where = "%0" + size + "d";
			String s = String.format(where, 0);
			str = s + str;
		}
		byte[] days = new byte[7];
		for(int i = 0; i < days.length; i++){
			days[i] = Byte.valueOf(String.valueOf(str.charAt(str.length() - 1 - i)));
		}

		return days;
	}


	/**
	 * Exact match of the upper-cased Build.MODEL against one fixed model string.
	 */
	public static boolean isHTC_M8St(){
		String manufacturer = android.os.Build.MODEL.toUpperCase();
		if(manufacturer.equals("HTC M8ST")){
			return true;
		}
		return false;
	}

	/**
	 * check the music is downloaded
	 * @param dir
	 * @param music
	 * @return
	 */
	public static boolean isMusicDownload(short dir, SleepMusic music){
		// Ids 1 and 2 count as available without any file. Any other track counts as downloaded
		// only when a file named by its id exists in Constants.MUSIC_DIR and its byte length
		// equals music.size, so a partial download reads as missing.
		if(music.id == 1 || music.id == 2){
			return true;
		}
		File path = new File(Constants.MUSIC_DIR, music.id + "");

		if(path.exists() && path.length() == music.size){
			return true;
		}

		return false;
	}

	/**
	 * Samsung note3
	 * @return
	 */
	public static boolean isSamsungNote3(){
		// The brand is matched by a case-insensitive substring test, the model by a prefix test on
		// the upper-cased Build.MODEL.
		String manufacturer = android.os.Build.BRAND;
		String model = android.os.Build.MODEL.toUpperCase();

		if((manufacturer.toLowerCase().indexOf("samsung") != -1)
				&& (model.startsWith("SM-N9"))){
			return true;
		}

		return false;
	}

	/**
	 * get icon of device by device type
	 * @param type
	 */
	public static int[] getDeviceIconByType(short type){
		// Returns a two-element array of drawable ids. Several types use the same drawable twice,
		// and any unlisted type gets the default pair declared here. Each case builds a fresh
		// array, so callers may modify it.
		int[] iconArr = {R.drawable.device_icon_reston, R.drawable.device_icon_reston};

		switch (type) {
			//手机
			case -1:{
				int[] icons = {R.drawable.device_icon_phone, R.drawable.device_icon_phone_dis};
				iconArr = icons;
			}
			break;
			case 1:
			case 9:
				int[] icons = {R.drawable.device_icon_reston,R.drawable.device_icon_reston};
				iconArr = icons;
				break;
			case 20000:
				int[] icons2 = {R.drawable.device_icon_notwant, R.drawable.device_icon_notwant};
				iconArr = icons2;
				break;
			case 2:
				int[] icons3 = {R.drawable.device_icon_nox,R.drawable.device_icon_nox_dis};
				iconArr = icons3;
				break;
			case 3:
				int[] icons4 = {R.drawable.device_icon_xiangshuipillow,R.drawable.device_icon_xiangshuipillow_dis};
				iconArr = icons4;
				break;
			case 10:
				int[] icons5 = {R.drawable.device_icon_dot,R.drawable.device_icon_dot};
				iconArr = icons5;
				break;
			case 11:
				int[] icons6 = {R.drawable.device_icon_nox2,R.drawable.device_icon_nox2_dis2};
				iconArr = icons6;
				break;
			case 12: //nox2w
				int[] icons7 = {R.drawable.device_icon_nox2_wifi,R.drawable.device_icon_nox2_wifi_sel};
				iconArr = icons7;
				break;
			case 16:
			case 17:
				int[] icons9 = {R.drawable.device_icon_dot2,R.drawable.device_icon_dot2_dis};
				iconArr = icons9;
				break;
			case 18:
				int[] icons10 = {R.drawable.device_icon_yinyueyanzhao,R.drawable.device_icon_yinyueyanzhao_dis};
				iconArr = icons10;
				break;
			case 22:
				int[] icons11 = {R.drawable.device_icon_reston_z400t,R.drawable.device_icon_reston_z400t};
				iconArr = icons11;
				break;
			case 23:
				int[] icon12 = {R.drawable.device_icon_aroma_light,R.drawable.device_icon_aroma_light_dis};
				iconArr = icon12;
				break;

			case 24:
				int[] icon13 = {R.drawable.device_icon_aroma_light_sa1001_2,R.drawable.device_icon_aroma_light_sa1001_2_dis};
				iconArr = icon13;
				break;

			default:
				break;
		}		
		return iconArr;
	}
	
	/**
	 * get device name by device type
	 * @param type
	 */
	public static String getDeviceTypeName(int type){
		// Several types prefer server-supplied text from getTextByKey and fall back to the bundled
		// string when that text is empty, for example before any text has been cached. Unlisted
		// types return null, so callers must handle a missing name.
		String tmp = null;
		switch (type) {
			//手机
			case -1:
				tmp = SleepaceApplication.getInstance().getString(R.string.phone_name);
				break;
			case 1:
			case 9:
			case 10:
				String dorType = getTextByKey("sleepdot_pname");
				if (!TextUtils.isEmpty(dorType)){
					tmp = dorType;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.sleepdot_pname);
				}
				break;
			case 3:
				String pillowType = getTextByKey("pillow_name1");
				if (!TextUtils.isEmpty(pillowType)){
					tmp = pillowType;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.pillow_name1);
				}
				break;
			case 2:
				tmp = SleepaceApplication.getInstance().getString(R.string.nox);
				break;
			case 23:
				String roma_five = getTextByKey("sa1001_name1");
				if(!TextUtils.isEmpty(roma_five)){
					tmp = roma_five;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.sa1001_name1);
				}
				break;
			case 24:
				String sa1002 = getTextByKey("sa1001_2_name1");
				if(!TextUtils.isEmpty(sa1002)){
					tmp = sa1002;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.sa1001_2_name1);
				}
				break;
			case 6:
				tmp = SleepaceApplication.getInstance().getString(R.string.smart_mattress_name);
				break;
			case 8:
				tmp = SleepaceApplication.getInstance().getString(R.string.smart_mattress_name);
				break;
			case 11:
				tmp = SleepaceApplication.getInstance().getString(R.string.nox2);
				break;
			case 12:
				tmp = SleepaceApplication.getInstance().getString(R.string.nox2w_pname);
				break;
			case 16:
			case 17:
				String atType = getTextByKey("device_sleepdot2");
				if (!TextUtils.isEmpty(atType)){
					tmp = atType;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.device_sleepdot2);
				}
				break;
			case 18:
				String heatType = getTextByKey("headphone_name");
				if (!TextUtils.isEmpty(heatType)){
					tmp = heatType;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.headphone_name);
				}
				break;
			case 22:
				String typeZ = getTextByKey("restonz4_name1");
				if (!TextUtils.isEmpty(typeZ)){
					tmp = typeZ;
				}else {
					tmp =  SleepaceApplication.getInstance().getString(R.string.restonz4_name1);
				}
				break;
			case 26:
				String sleept_z5 = getTextByKey("reston_z5");
				if (!TextUtils.isEmpty(sleept_z5)){
					tmp = sleept_z5;
				}else {
					tmp =  SleepaceApplication.getInstance().getString(R.string.reston_z5);
				}
				break;
			case 27:
				String t_z6 = getTextByKey("reston_z6");
				if (!TextUtils.isEmpty(t_z6)){
					tmp = t_z6;
				}else {
					tmp =  SleepaceApplication.getInstance().getString(R.string.reston_z6);
				}
				break;
			case 28:
				tmp = SleepaceApplication.getInstance().getString(R.string.socket_name);
				break;
			default:
				break;
		}
		return tmp;
	}

	/**
	 * 没有版本之分
	 * @param type
	 * @return
	 */
	public static String getProductName(int type){
		// Delegates with subtype 0; the subtype only matters for type 12.
		return getProductName(type, 0);
	}

	/**
	 * 获取全名
	 * @param type
	 */
	public static String getProductName(int type, int subtype){
		// Full product names; as in getDeviceTypeName, some types prefer server text. For type 12,
		// subtype 3 selects the alternative string and any other subtype the default. Unlisted
		// types return null.
		String tmp = null;
		switch (type) {
			//手机
			case -1:
				tmp = SleepaceApplication.getInstance().getString(R.string.phone_name);
				break;
			case 1:
			case 9:
				tmp = SleepaceApplication.getInstance().getString(R.string.reston_pname);
				break;
			case 3:
				String big = getTextByKey("pillow_name2");
				if (!TextUtils.isEmpty(big)){
					tmp = big;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.pillow_name1);
				}
				break;
			case 6:					
				tmp = SleepaceApplication.getInstance().getString(R.string.smart_mattress_name);
				break;
			case 8:
				tmp = SleepaceApplication.getInstance().getString(R.string.smart_mattress_name);
				break;
			case 2:
				tmp = SleepaceApplication.getInstance().getString(R.string.nox_pname);
				break;
			case 10:
				String monitor = getTextByKey("sleepdot_pname");
				if (!TextUtils.isEmpty(monitor)){
					tmp = monitor;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.sleepdot_pname);
				}
				break;
			case 11:
				tmp = SleepaceApplication.getInstance().getString(R.string.nox2_pname);
				break;
			case 12:
				if(subtype == 3){
					tmp = SleepaceApplication.getInstance().getString(R.string.noxw_pname2);
				}else{
					tmp = SleepaceApplication.getInstance().getString(R.string.nox2w_pname);
				}
				break;
			case 16:
			case 17:
				String c2 = getTextByKey("device_sleepdot2");
				if (!TextUtils.isEmpty(c2)){
					tmp = c2;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.device_sleepdot2);
				}
				break;
			case 18:
				String f = getTextByKey("headphone_name");
				if (!TextUtils.isEmpty(f)){
					tmp = f;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.headphone_name);
				}
				break;
			case 22:
				String message = getTextByKey("restonz4_name2");
				if(!TextUtils.isEmpty(message)){
					tmp = message;
				}else {
					tmp = SleepaceApplication.getInstance().getString(R.string.restonz4_name2);
				}
				break;
			case 23:
				String text = getTextByKey("sa1001_name2");
				if(!TextUtils.isEmpty(text)){
					tmp = text;
				}else {
					tmp =  SleepaceApplication.getInstance().getString(R.string.sa1001_name2);
				}
				break;

			case 24:
				String finnm = getTextByKey("sa1001_2_name2");
				if(!TextUtils.isEmpty(finnm)){
					tmp = finnm;
				}else {
					tmp =  SleepaceApplication.getInstance().getString(R.string.sa1001_2_name2);
				}
				break;
			case 26:
				String z5 = getTextByKey("reston_z5");
				if(!TextUtils.isEmpty(z5)){
					tmp = z5;
				}else {
					tmp =  SleepaceApplication.getInstance().getString(R.string.reston_z5);
				}
				break;
			case 27:
				String z6 = getTextByKey("reston_z6");
				if(!TextUtils.isEmpty(z6)){
					tmp = z6;
				}else {
					tmp =  SleepaceApplication.getInstance().getString(R.string.reston_z6);
				}
				break;
			default:
				break;
		}
		return tmp;
	}
    

    /**
     * 解析监护仪返回
     * @param code
     */
    public static String parseResultCode(short code){
    	// Translates a device response code into user-facing text. 254 is checked before the
    	// switch. 0–15 and -1 have entries, and code 7 yields an empty string. Anything else gets
    	// a readable fallback carrying the number: 99 → "Unknown Err!code:99".
    	String str = "";
    	Resources resources = SleepaceApplication.getInstance().getResources();
    	if(code == 254){
			str = resources.getString(R.string.nox1_connect_fail);
		}else{
	        switch (code) {
	        case 0:
	        	str = resources.getString(R.string.Ack_notice_Success);
	        	break;
	        case 1:
	        	str = resources.getString(R.string.Ack_notice_ServerWrong);
	        	break;
	        case 2:
	        	str = resources.getString(R.string.Ack_notice_NoLogin);
	        	break;
	        case 3:
	        	str = resources.getString(R.string.Ack_notice_LightNoBind);
	        	break;
	        case 4:
	        	str = StringUtil.stringNameReplace(R.string.Ack_notice_RestOnNoBind,100);
	        	break;
	        case 5:
	        	str = StringUtil.stringNameReplace(R.string.Ack_notice_RestOnBinded,100);
	        	break;
	        case 6:
	        	str = resources.getString(R.string.Ack_notice_LightNoLine);
	        	break;
	        case 7:
	        	break;
	        case 8:
	        	str = StringUtil.stringNameReplace(R.string.Ack_notice_RestOnNoLine,100);
	        	break;
	        case 9:
	        	str = resources.getString(R.string.Ack_notice_RequestDataNoExit);
	        	break;
	        case 10:
	        	str = resources.getString(R.string.Ack_notice_NoPermission);
	        	break;
	        case 11:
	        	str = resources.getString(R.string.ActionIsFail);
	        	break;
	        case 12:
	        	str = StringUtil.stringNameReplace(R.string.RestOnNotFind,100);
	        	break;
	        case 13:
	        	str = StringUtil.stringNameReplace(R.string.RestOnNotFind,100);
	        	break;
	        case 14:
	        	str = resources.getString(R.string.BLEBusing);
	        	break;
	        case 15:
	        	str = resources.getString(R.string.DeviceIsUpdating);
	        	break;
	        case -1:
	        	str = resources.getString(R.string.Requst_timeOut);
	        	break;
	        default:
	        	str = "Unknown Err!code:" + code;
	        	break;
	        }
		}
        return str;
    }


	
	/**
	 * 是否是监护仪
	 * @param dir
	 * @return
	 */
	public static boolean isMonitorDevice(short dir){
		// Type codes counted as monitors. isSamLight and isSleepHelpDevice use their own lists,
		// and types 23 and 24 appear in both of those.
		return dir == 1 || dir == 9
				|| dir == 10 || dir == 22 || dir == 16 || dir == 17
				|| dir == 3 || dir == 8 || dir == 6 || dir == 27 || dir == 26;
	}
    
	public static boolean isSamLight(short dir){
		return dir == 24 || dir == 23;
	}
    
    //是否是助眠音灯设备
	public static boolean isSleepHelpDevice(short dir){
		return dir == 24 || dir == 23
				|| dir == 11 || dir == 12 || dir == 2;
	}
    
	/**
	 * 获取谷歌nexus6
	 * @return
	 */
	public static boolean isGoogleNexus6(){
		// Exact, case-sensitive comparisons of Build.BRAND and Build.MODEL with fixed strings; the
		// device checks below follow the same pattern.
		boolean tmp = android.os.Build.BRAND.equals("google") && android.os.Build.MODEL.equals("Nexus 6");
		return tmp;
	}
	
	public static boolean isHuaWeiSTFAL00(){
		boolean tmp = android.os.Build.BRAND.equals("HONOR") && android.os.Build.MODEL.equals("STF-AL00");
		return tmp;
	}
	
	public static boolean isHuaWeiEVAAL00(){
		boolean tmp = android.os.Build.BRAND.equals("HUAWEI") && android.os.Build.MODEL.equals("EVA-AL00");
		return tmp;
	}
    
	public static boolean isMeizuM1(){
		boolean tmp = android.os.Build.BRAND.equals("Meizu") && android.os.Build.MODEL.equals("m1");
		return tmp;
	}
			
	public static boolean isSamsungSMC5000(){
		boolean tmp = android.os.Build.BRAND.equals("samsung") && android.os.Build.MODEL.equals("SM-C5000");
		return tmp;
	}
    
    /**
     * Reads the description JSON that reSaveDescURL cached under url_interpretation and returns
     * the content for the matching type. The loop does not stop at a hit, so with duplicate types
     * the last one wins, and a null type never matches. When nothing matches or nothing is cached,
     * ParseDescription.getInfo(type) supplies the fallback.
     */
    public static String getDescUrl(String type){
    	String content = "";
    	String jsonStr = SleepaceApplication.getInstance().mSp.getString("url_interpretation",null);
		LogUtil.saveLog("mDescUrls.log",TAG +" getDescUrl:"+jsonStr);

		if(jsonStr != null){
			InterpretationURLBean interpretationURLBean = new Gson().fromJson(jsonStr, InterpretationURLBean.class);
			if(interpretationURLBean != null){
				List<InterpretationURLBean.DataBean.DescriptionsBean> descriptions =interpretationURLBean.getData().getDescriptions();
				if(descriptions != null && descriptions.size()>0){
					for (int i = 0; i < descriptions.size(); i++) {
						InterpretationURLBean.DataBean.DescriptionsBean descriptionsBean = descriptions.get(i);
						if(descriptionsBean != null){
							String type1 = descriptionsBean.getType();
							boolean isEqual = true;
							if(type == null){
								isEqual = false;
							}
							isEqual = isEqual & type1.equals(type);
							if(isEqual){
								content = descriptionsBean.getContent();
							}
						}
					}
				}
			}
		}
		if (TextUtils.isEmpty(content)){
			content = ParseDescription.getInfo(type);
		}
    	return content;
    }
    		        
    /**
     * 是否需要禁用
     * @return
     */
    public static boolean needDisableOthers(){
    	//取消其他监护仪的接入
    	boolean tmp = false;
    	// Returns the negation of isGoogleNexus6(): true on every device except that one brand and
    	// model pair.
    	boolean tmp2 = isGoogleNexus6();
    	if(!tmp2){
    		tmp = true;
    	}
    	return tmp;
    }
      
    /**
     * Reads the system brightness setting on its 0–255 scale. A missing setting returns 0, which
     * cannot be told apart from a real 0.
     */
    public static int getScreenBrightness(Context context){
    	ContentResolver mContentResolver = context.getContentResolver();
    	int relValue = 0;
    	try {
			relValue = android.provider.Settings.System.getInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		}
    	
    	return relValue;
    }
    
	/**
	 * Dispatches a slider value to one of three colour mappings by light-mode id; any other id
	 * sends nothing to the device.
	 */
	public static void setColor(float progress, int id, INoxManager manager, NoxLight light){
		switch (id) {
		case COLORFULE_LIGHT:
			setColorfulLight(progress, manager, light);
			break;
		case SINGLE_LIGHT:
			setSingleLightness(progress, manager, light);
			break;
		case SLEEP_HELP_LIGHT:
			setSleepHelpColorLight(progress, manager, light);
			break;
		}
	}
	
	/**
	 * Maps a hue angle of 0–360 onto six 60° segments, ramping one channel while the others sit at
	 * full or zero. The step 255/60 is int arithmetic, i.e. 4, so each ramp tops out at 240.
	 * Example: 30 → r full, g 120, b 0; 90 → r = 255 − 120 = 135, which reads as −121 in a signed
	 * byte. Full is written as −1, the byte for 0xFF. Values outside 0–360 change nothing before
	 * the light is sent.
	 */
	public static void setColorfulLight(float value, INoxManager manager, NoxLight light){
		int distance = (int) (255 / 60);
		//红
		if(value <= 60){
			//r
			light.r = -1;
			//g
			light.g = (byte) (distance * value);
			//b
			light.b = 0;
		}else if(value > 60 && value <= 120){
			//r
			light.r = (byte) (255 - (int) (distance * (value - 60)));	
			//g
			light.g = -1;
			//b
			light.b = 0;
		}else if(value > 120 && value <= 180){
			//r
			light.r = 0;	
			//g
			light.g = -1;
			//b
			light.b = (byte) (distance * (value - 120));
		}else if(value > 180 && value <= 240){
			//r
			light.r = 0;	
			//g
			light.g = (byte) (255 - (int) (distance * (value - 180)));
			//b
			light.b = -1;
		}else if(value > 240 && value <= 300){
			//r
			light.r = (byte) (distance * (value - 240));	
			//g
			light.g = 0;
			//b
			light.b = -1;
		}else if(value > 300 && value <= 360){
			//r
			light.r = -1;	
			//g
			light.g = 0;
			//b
			light.b = (byte) (255 - (int) (distance * (value - 300)));
		}
		manager.lightColorSet(light);
		
	}
	
	/**
	 * Produces a red/orange tint: red full, blue and white 0, green taken from distance. Distance
	 * falls from 120 at 0 to 0 at 180, then rises back to 120 at 360, so 90 and 270 both give
	 * green 60.
	 */
	public static void setSleepHelpColorLight(float value, INoxManager manager, NoxLight light){
		
		int r = 0; int g = 0; int b = 0;
		
		int bl = 120;
		int distance = 0;
		if(value < 180.0f){
			distance = bl - (int)(value * bl / 180.0f);
		}else{
			distance = (int)((value - 180.0f) * bl / 180.0f);
		}
		//红
		//r
		r = (byte) 255;
		//g
		g = (byte) distance;	
		//b
		b = 0;
		
    	light.r = (byte) r;
    	light.g = (byte) g;
    	light.b = (byte) b;
    	light.w = (byte) 0;
		manager.lightColorSet(light);
	}
	
    /**
     * Negative values are mirrored first. Below 180, distance ≈ value × 256 / 180 and white is 257
     * − distance: 90 gives distance 128 and white 129. Distance 0 or 1 sends a fixed preset colour
     * instead. From 180 upward, distance restarts from 0 and is used directly as white, e.g. 270 →
     * 128. Exactly 256 (value 360) sends the same preset.
     */
    public static void setSingleLightness(float value, INoxManager manager, NoxLight light){
    	if(value < 0) {
    		value = 0 - value;
    	}

		if(value < 180.0f){
			int distance = (int) (value / (180.0f / 256));
			if(distance == 0 || distance == 1){
				light.r = (byte) -101;
				light.g = (byte) 32;
				light.b = (byte) 93;
				light.w = (byte) (255);
				manager.lightColorSet(light);
			}else{
				light.r = (byte) 255;
				light.g = (byte) 100;
				light.b = (byte)0;
				light.w = (byte) (256 - distance + 1);
				manager.lightColorSet(light);
			}
		}else{
			int distance = (int) ((value - 180.0f) / (180.0f / 256));
			if(distance == 256){
				light.r = (byte) -101;
				light.g = (byte) 32;
				light.b = (byte) 93;
				light.w = (byte) (255);
				manager.lightColorSet(light);
			}else{
				light.r = (byte) 255;
				light.g = (byte) 100;
				light.b = (byte)0;
				light.w = (byte) (distance);
				manager.lightColorSet(light);
			}
		}
		
    }

    /**
     * Fills a cyclic numeric wheel from the given values, starting at index 0, and wires up the
     * listener. The text size and cyclic flag match those used in initWheelView.
     */
    public static void SetWheelView(WheelView view, int[] values, OnItemSelectedListener listener){
    	view.setAdapter(new NumericWheelAdapter( values, 0));
		view.setTextSize(20f);
		view.setCyclic(true);
		view.setOnItemSelectedListener(listener);
    }
    
    /**
     * Removes each stored device whose deviceId matches from the per-user deviceInfo JSON array,
     * then writes the array back. The method is synchronized on the class, so concurrent deletions
     * do not interleave their read-modify-write. The in-memory device list in GlobalInfo.user is
     * cleared when stored data exists and is not rebuilt here. When the stored text is empty,
     * nothing happens.
     */
    public static synchronized void deletDeviceFromLocal(Device mDevice) {
        if (mDevice == null) {
            return;
        }
        String jsonData = SPUtils.getWithUserId("deviceInfo", "");
        
        try {
        	JSONArray array = null;
        	if(!TextUtils.isEmpty(jsonData)){
        		GlobalInfo.user.clearDevice();
        		array = new JSONArray(jsonData);
        		for(int index = 0; index < array.length(); index++){
        			JSONObject object = array.getJSONObject(index);
        			if(mDevice.deviceId.equals(object.optString("deviceId"))){
						// JSONArray.remove exists only from API 19. On older releases the element
						// is removed from the array's private values list through reflection.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							array.remove(index);
						}else{
							Field field2=array.getClass().getDeclaredField("values");

							field2.setAccessible(true);

							List<Object> values=(List<Object>) field2.get(array);
							if( index < values.size()){
								values.remove(index);
							}else{
								return;
							}
						}
        			}
        		}
        		SPUtils.saveWithUserId("deviceInfo", array.toString());
        	}

		} catch (Exception e) {
			LogUtil.e(TAG,"===json error==:"+e.toString());
            e.printStackTrace();
		}
    }
    /**
	 * 存储闪屏，登录，版本更新接口返回的全局变量
	 */
	public static void SetGlobalInfos(String sleepSystem, String chunyu,String paizhao,String xmly) {
		// Only the exact lowercase string "true" turns a switch on; null, "TRUE" or "1" all turn
		// it off. The paizhao value is stored as GlobalInfo.smplan.
		boolean bsleepSystem = "true".equals(sleepSystem);// 判断开关
		boolean bchunyu = "true".equals(chunyu);
		boolean bpaizhao = "true".equals(paizhao);
		boolean bxmly = "true".equals(xmly);
		
		GlobalInfo.sleepSystem = bsleepSystem;
		GlobalInfo.chunyu = bchunyu;
		GlobalInfo.smplan = bpaizhao;
		GlobalInfo.setXmly(bxmly);	
	}
	
	/**
	 * Performs a blocking login, then a chain of synchronous requests that fill GlobalInfo and
	 * shared preferences with account, device, scene, reminder and description data. Returns true
	 * only after the whole chain has run. False means one of: a non-zero login status (loginArgs
	 * then holds the server msg), an empty response, a failed composite scene parse, or an
	 * exception escaping a step. Each request returns its body directly, so the calling thread
	 * waits for all of them.
	 */
	public static Boolean CommonLoginMethod(LoginActivity.LoginArgs loginArgs, Integer RequestOrigin, Activity mActivity,
			ArrayList<User> userArray, int UserCount2, Handler mLoginHandler, int msg_err_code) {
		
		SharedPreferences sp = SleepaceApplication.getInstance().mSp;
		SharedPreferences.Editor editor = sp.edit();
		String versionCode = sp.getString("device_version_code" + LanguageUtil.getLanguageFromAssign(mActivity), "");
		String clsName = mActivity.getClass().getSimpleName();
		
		HashMap<String, Object> args = new HashMap<String, Object>();

		// Numbers accepted by checkPhoneNumber get the "+86 " prefix once; the contains test stops
		// a repeat call from adding it twice. loginArgs itself is changed, so the saved account
		// later carries the prefix.
		if(CheckInvalidUtils.checkPhoneNumber(loginArgs.getAccount()) && !loginArgs.getAccount().contains("+86 ")){
			loginArgs.setAccount("+86 " + loginArgs.getAccount());
		}
		args.put("username", loginArgs.getAccount());
		args.put("password", loginArgs.getPassword());
		// newestMsgId and deviceListVersion tell the server what the client already holds. Before
		// the first successful login the stored version is empty and is sent as "".
		args.put("newestMsgId", sp.getInt("sp_key_newest_msg_id", 0) + "");
		args.put("deviceListVersion", versionCode);
		// A second attempt runs only when parseServerInfo rejects the serverInfo block (the
		// continue below). Every other path returns or reaches the break, so the request is sent
		// at most twice.
		int i = 0;
		while (i < 2) {

			try {
				String result = NetUtils.post(WebUrlConfig.URL_LOGIN, args, false);
				if (!TextUtils.isEmpty(result)) {
					JSONObject jsonObject = new JSONObject(result);
					int statusCode = jsonObject.optInt("status");
					// The status is stored on loginArgs for every parsed response, so callers can
					// read it after both success and failure.
					loginArgs.setStatus(statusCode);
						/***** 从登录接口返回解析 ******/
					if (statusCode == 0) {

						JSONObject dataObject = jsonObject.optJSONObject("data");
						//主页面菜单需要的推送
						int unReadMessage = dataObject.optInt("unReadMessage");
						//朋友请求
						int unReadFriendRequest = dataObject.optInt("unReadFriendRequest");
						
						JsonParser.parseVersionInfoData(dataObject);

						JSONObject system = dataObject.optJSONObject("system");
						String sleepSystem = system.optString("sleepSystem");// 系统监测开关
						String chunyu = system.optString("chunyu3.0");
						String wenjuan = system.optString("wenjuan");
						String describe = system.optString("describe");
						String paizhao = system.optString("smplan");
						String xmly = system.optString("xmly");
						
						// logFlag changes only when the field is present and reads true or false
						// in any letter case; any other value keeps the previous flag.
						if(!dataObject.isNull("logFlag")){
							String logFlag = dataObject.optString("logFlag").toLowerCase();
							if(logFlag.equals("true")){
								GlobalInfo.logFlag = true;
							}else if(logFlag.equals("false")){
								GlobalInfo.logFlag = false;
							}
						}
						
						// 判断服务端设备列表是否发生更新
						String valueInfo_new = system
								.optString("deviceListVersion");
						// Reads the version saved by earlier logins. Only when the server's
						// deviceListVersion differs (e.g. stored "3" vs server "4") is the device
						// catalogue reparsed and the new version saved.
						String versionInfo = sp.getString("device_version_code" + LanguageUtil.getLanguageFromAssign(mActivity), "");

						// 保存服务端返回数据
						editor.putString("server_infos" + LanguageUtil.getLanguageFromAssign(mActivity), result).commit();
						if (!versionInfo.equals(valueInfo_new)) {
							JsonParser.parseSelectDevicesInfos(result);// 解析登陆等成功失败信息
							editor.putString("device_version_code" + LanguageUtil.getLanguageFromAssign(mActivity), valueInfo_new).commit();
						}

						// 更新版本信息启动检验开关等
						SetGlobalInfos(sleepSystem, chunyu, paizhao, xmly);
						// 是否有新的朋友请求
						GlobalInfo.mHaveNewFriendRequest = unReadFriendRequest > 0 ? true : false;
						GlobalInfo.mUnReadMessage = unReadMessage;
						
						// The cached description version defaults to the bundled one, so a fresh
						// install compares the server's describe value with the packaged file.
						String version = sp.getString("newest_desc_version", ParseDescription.getInfo("version"));
						String newLanguage = LanguageUtil.getLanguage(mActivity);
						String preLanguage = sp.getString("prelanguage", newLanguage);
						// prelanguage is updated before the comparison below, so each language
						// switch is acted on once. reSaveDescURL can run twice in one login when
						// both the language and the describe version changed.
						sp.edit().putString("prelanguage", newLanguage).commit();
						LogUtil.log(clsName + " common login preLan:" + preLanguage + ",curLan:" + newLanguage + ",desc:" + describe + ",local:" + version);
						if(!preLanguage.equals(newLanguage)){
							//修改本地对应语言介绍
							reSaveDescURL();
						}
						
						if(!describe.equals(version)){
							//修改本地对应语言介绍
							reSaveDescURL();
						}

						// Account, password and the raw system object are saved together in one
						// commit.
						SharedPreferences.Editor accountEditor = sp.edit();
						accountEditor.putString("account", loginArgs.getAccount());
						accountEditor.putString("password", loginArgs.getPassword());
						accountEditor.putString("system", system.toString());
						accountEditor.commit();

						// 判断服务端是否有数据，没有则重新登录
						try {
							// A false result from parseServerInfo counts as missing server data
							// and restarts the loop for another login. An exception here is only
							// printed, and the login carries on.
							if (!JsonParser.parseServerInfo(dataObject.getJSONObject("serverInfo"))) {
								i++;
								continue;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// adviceCommentVersion triggers a comment download only when it parses as
						// an int. A missing key or non-numeric text is caught and skipped.
						try {
							JSONObject systemObject = dataObject.optJSONObject("system");
							if (systemObject != null) {
								String adviceCommentVersion = systemObject.getString("adviceCommentVersion");
								if (!TextUtils.isEmpty(adviceCommentVersion)) {
									int commentVersion = Integer.parseInt(adviceCommentVersion);
									new AnalysisServerImpi().DownCommentDataFromServer(commentVersion);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						/*****
						 * 返回user信息 存入sp；
						 *****/
						JSONObject userObject = dataObject
								.optJSONObject("user");
						SharedPreferences.Editor userEditor = sp.edit();
						userEditor.putString("userInfo",
								userObject.toString());
						userEditor.commit();
						// The password from loginArgs is set on the parsed user before it becomes
						// the current user.
						User user = JsonParser.parseUserInfo(userObject);
						user.password = loginArgs.getPassword();
						GlobalInfo.setCurrentUser(user);
						JSONObject userExt = dataObject
								.optJSONObject("userExt");
						//设置温度单位
						int temUnit = (byte) (userExt == null ? 1 : userExt.optInt("temperatureType"));
						SPUtils.saveWithUserId("the_temperature_unit", temUnit);

						//身高体重单位
						if(userExt != null){
							GlobalInfo.user.heightType = userExt.optInt("heightType");
							GlobalInfo.user.weightType = userExt.optInt("weightType");
						}

						JSONArray friendArray = dataObject.optJSONArray("friends");
						SPUtils.saveWithUserId("friends", friendArray.toString());

						/*****
						 * 第三方平台user信息 存入sp, GlobalInfo;
						 *****/
						JSONArray platforms = dataObject
								.optJSONArray("thirdPlatform");
						int length = platforms == null ? 0 : platforms.length();
						// Platforms are rebuilt from scratch on each login. The raw array is
						// cached only when it has entries, so an empty list leaves any earlier
						// cached copy in place.
						GlobalInfo.user.platforms.clear();
						for (int pos = 0; pos < length; pos++) {
							JSONObject platformObject = platforms
									.getJSONObject(pos);
							User.ThirdPlatform platform = JsonParser.parsePlatform(platformObject);
							GlobalInfo.user.platforms.add(platform);
						}
						
						//第三方平台存储
						if(length > 0){
							sp.edit().putString("platforms", platforms.toString()).commit();
						}
						
						//请求设备信息
						String deviceinfoRes = NetUtils.post("/pro/account/device/info", null, false);
						LogUtil.log(clsName + " login deviceRes:" + deviceinfoRes);
						
						if(deviceinfoRes != null){
							JSONObject deviceJson = new JSONObject(deviceinfoRes);
							int deviceStatus = deviceJson.optInt("status");
							if(deviceStatus == 0){
								JSONArray array = deviceJson.optJSONArray("data");
								String jsonStr = "";
								if(array != null){
									jsonStr = array.toString();
								}
								SPUtils.saveWithUserId("deviceInfo", jsonStr);
								JsonParser.parseDeviceInfo(jsonStr, false);
								
								int deviceCount = GlobalInfo.user.getDeviceCount();
								
								for(int index = 0; index < deviceCount; index++){
									Device device = (Device) GlobalInfo.user.getDevices().get(index);
									// Per-type follow-up requests. Types 6, 8, 26 and 27 fetch
									// their auto-start config for scene 100, each inside its own
									// try so that one failure does not stop the loop. Types 2, 11
									// and 12 fetch their small night-light config, cast the device
									// to Nox and cache the raw text, or an empty string when the
									// request returned null.
									switch (device.deviceType) {
									case 6:
									case 8:
									case 26:
									case 27:
										try {
											HashMap<String, Object > map = new HashMap<String, Object>();
											map.put("sceneId", 100);
											map.put("deviceId", device.deviceId);
											map.put("deviceType", device.deviceType);
											
											String autoRes = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, map);
											LogUtil.e(clsName, "登陆获取自动监测参数:" + autoRes);
											if(!TextUtils.isEmpty(autoRes)){
												JSONObject dataJson = new JSONObject(autoRes);
												int s = dataJson.optInt("status");
												if(s == 0){
													JSONObject configJson = dataJson.optJSONObject("data").optJSONObject("config");
													if(configJson != null){
														AutoStartHelper.monitorConfigInitLocal(JsonParser.parseAutoStart(configJson));
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case 2:
									case 11:
									case 12:
										//配置小灯信息
			        					HashMap<String, Object> smallHashMap = new HashMap<String, Object>();
			        					smallHashMap.put("deviceId", device.deviceId);
			        					String smallLightResult = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, smallHashMap);

			        					((Nox) device).smallLight = JsonParser.parseNoxLightConfig(smallLightResult);

			        					//保存小灯信息
			        					if(smallLightResult == null){
			        						smallLightResult = "";
			        					}
			        					SPUtils.saveWithUserId(device.deviceId + "_key_small_light_config", smallLightResult);
		    							break;
									default:
										break;
									}
								}
								LoginUtils.getGestureSetting();
							}
						}
						JsonParser.parseNoxInfo(userExt);
						
						// A failed composite parse ends the login with false, after all earlier
						// data has already been stored.
						String compositeRes = NetUtils.post(WebUrlConfig.URL_COMPOSITE, null);
						
						boolean parseComposite = SceneUtils.parseCompositeInfo(compositeRes);
						
						if(!parseComposite){
							return false;
						}

						//获取睡眠提醒设置
						String timeRes = NetUtils.post(WebUrlConfig.URL_GET_SLEEP_CONFIG, null, false);
						if(!TextUtils.isEmpty(timeRes)){
							JSONObject timeJson = new JSONObject(timeRes);
							if(timeJson.optInt("status") == 0){
								JSONObject remindJson = timeJson.optJSONObject("data").optJSONObject("remind");
								if(remindJson != null){
									GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(remindJson);
									// A reminder with any weekday set is always scheduled. A
									// one-off reminder is scheduled only if today's start time has
									// not yet passed: 22:00 is set at 21:00 but not at 23:00. The
									// config is saved locally in both cases.
									if(GlobalInfo.sleepConfig.sleepRemind.getWeekday() > 0){
										SleepRemindHelper.setRemind(mActivity, GlobalInfo.sleepConfig.sleepRemind);
									}else{
										Calendar calendar = Calendar.getInstance();
										calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.sleepConfig.sleepRemind.startHour);
										calendar.set(Calendar.MINUTE, GlobalInfo.sleepConfig.sleepRemind.startMinute);
										if(calendar.getTimeInMillis() >= System.currentTimeMillis()){
											SleepRemindHelper.setRemind(mActivity, GlobalInfo.sleepConfig.sleepRemind);
										}
									}
									SleepRemindHelper.saveConfig2Local(GlobalInfo.sleepConfig.sleepRemind);
								}
							}
						}

						// getUserAd clears the map it receives, so the login args, password
						// included, are emptied here; nothing later in this method reads them.
						getUserAd(args);
						getAllSaxTimingList();
						SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
						SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
						HistoryDataServer server = new HistoryDataServer();
						server.downloadDemoDataSync(GlobalInfo.user.getUserId());
						// Reports the downloaded history count to the caller's handler as message
						// 6002, with the count in arg1.
						mLoginHandler.obtainMessage(6002, server.getHistorySize(GlobalInfo.user.getUserId()), 0).sendToTarget();
						saveWebTextInfos(NetUtils.post(WebUrlConfig.URL_ACTIVITY_TXT_INFOS, null));
						// A type 23 device also loads its centre-button settings, which
						// parseSetInfos stores under keys suffixed with that type.
						if(GlobalInfo.user.hasNOXSAW()){
							Device device = GlobalInfo.user.getDevice((short) 23);
							HashMap<String, Object> settingMap = new HashMap<String, Object>();
							settingMap.put("deviceId", device.deviceId);
							settingMap.put("deviceType", device.deviceType);
							parseSetInfos(NetUtils.post("/pro/config/device/setting/info/v2", settingMap), device.deviceType);
						}
						getLastReprotSummery();
						SleepaceApplication.getInstance().checkTimezone();
						parseTimeTableTime(NetUtils.post(WebUrlConfig.URL_EDIT_USER_INFOS, null));
						// The country code is pushed only while the flag is set;
						// parseUpdateCountry clears it after a successful reply.
						if(GlobalInfo.isNeedUpdateCountryCode){
							parseUpdateCountry();
						}

						return true;
					}else{
						//状态不是成功  
						loginArgs.setErrMsg(jsonObject.optString("msg"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			// Reached after a non-zero status, an empty response or a caught exception; ends the
			// loop without a retry.
			break;
		}
		
		return false;
	}

	public static void parseUpdateCountry(){
		// Sends the stored key_country_code. The flag is cleared only on status 0, so any failure
		// leaves it set and the next login tries again. Parse errors are ignored.
		HashMap<String, Object> params= new HashMap<String, Object>();
		params.put("countryCode", SPUtils.get("key_country_code", ""));
		String result = NetUtils.post(WebUrlConfig.URL_UPDATE_COUNTRY_CODE, params);
		if(!TextUtils.isEmpty(result)){
			try {
				JSONObject jsonObject = new JSONObject(result);
				int statusCode = jsonObject.optInt("status");
				if(statusCode == 0){
					GlobalInfo.isNeedUpdateCountryCode = false;
				}
			}catch (Exception e){

			}
		}
	}
      
    /**
	 * 获取记录的睡眠时间安排
	 *
	 */
	private static void parseTimeTableTime(String result){
		// Reads sleep and wake times as "H:M" or a bare "H" and stores hour and minute per user:
		// "23:30" → 23 and 30, "7" → 7 and 0. A non-zero status shows the server message as a tip.
		// A non-numeric part throws and is logged, which leaves that entry and any later one
		// unsaved.
		if(TextUtils.isEmpty(result)){
			return;
		}

		try{
			JSONObject jsonObject = new JSONObject(result);
			int statusCode = jsonObject.optInt("status");
			if(statusCode == 0){
				if(!jsonObject.isNull("data")) {
					JSONObject jsonObject1 = jsonObject.getJSONObject("data");
					String sleepTime = null, wakeupTime = null;
					if (!jsonObject1.isNull("sleepTime")) {
						sleepTime = jsonObject1.optString("sleepTime");
					}
					if (!jsonObject1.isNull("wakeupTime")) {
						wakeupTime = jsonObject1.optString("wakeupTime");
					}

					if (!TextUtils.isEmpty(sleepTime)) {
						int min = 0;
						String[] parts = sleepTime.split(":");
						int hour = Integer.parseInt(sleepTime.split(":")[0]);
						if (parts.length == 2) {//有分钟值，否则就是0
							min = Integer.parseInt(sleepTime.split(":")[1]);
						}
						SPUtils.saveWithUserId("time_table_start_time_hour", hour);
						SPUtils.saveWithUserId("time_table_start_Time_min", min);
					}

					if (!TextUtils.isEmpty(wakeupTime)) {
						int hour = Integer.parseInt(wakeupTime.split(":")[0]);
						int min = 0;
						String[] parts = wakeupTime.split(":");
						if (parts.length == 2) {//有分钟值，否则就是0
							min = Integer.parseInt(wakeupTime.split(":")[1]);
						}

						SPUtils.saveWithUserId("time_table_finish_Time_hour", hour);
						SPUtils.saveWithUserId("time_table_finish_Time_min", min);
					}
				}
			}else{
				DialogUtil.showTips(SleepaceApplication.getInstance(), jsonObject.optString("msg"));
			}
		} catch (Exception e){
			e.printStackTrace();
			LogUtil.logTemp(TAG + "   getUserTimeTable  Exception          " + e);
		}
	}


	public static void getLastReprotSummery(){
		// Stores the originStartTime of the latest report for the current member id. Absent data
		// or a non-zero status stores nothing, and a missing field is saved as 0 by optInt.
		String result = NetUtils.post(WebUrlConfig.URL_GET_LAST_SUMMERY, null);
		if(!TextUtils.isEmpty(result)){
			try {
				JSONObject json = new JSONObject(result);
				if(json.optInt("status") == 0){
					if(!json.isNull("data")){
						JSONObject jsonObject = json.getJSONObject("data");
						int originStartTime = jsonObject.optInt("originStartTime");
						int userId = SleepaceApplication.getInstance().getCurrentUserMemberID();
						new SleepDataRemarkDao().saveSleepData(originStartTime, userId);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public static void getAllSaxTimingList() {
		// Fetches aroma timer lists for whichever of types 24 and 23 are present, skipping any
		// type that already has a cached list. A response is cached only when it parses to a
		// non-empty list, so a type with no timers is requested again on the next call.
		List<Short> types = new ArrayList<>();
		if(SceneUtils.hasNoxSab()){
			types.add((short) 24);
		}
		if(SceneUtils.hasNoxSaw()){
			types.add((short) 23);
		}
		for (int i =0; i < types.size(); i++) {
			if (!TextUtils.isEmpty(SPUtils.getWithUserId("key_aroma_timing_open_list" + types.get(i), ""))) {
				continue;
			}
			Device device = SceneUtils.getDevice(types.get(i));
			HashMap<String ,Object> map = new HashMap<>();
			map.put("deviceType", device.deviceType);
			map.put("deviceId", device.deviceId);
			String timerRes = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, map);
			if (TextUtils.isEmpty(timerRes)) {
				continue;
			}
			List list = JsonParser.parseAromathrapyTimer(timerRes);
			if (list != null && list.size() > 0){
				SPUtils.saveWithUserId("key_aroma_timing_open_list" + types.get(i), timerRes);
			}
		}
	}

	/**
	 * Stores the centre-button settings under per-user keys suffixed with the deviceType argument,
	 * not the type found in the response. settingValue is reduced by substring search to three
	 * flags in the order light, music, aroma, e.g. "light,aroma" → "true,false,true,". An empty
	 * value gives "false,false,false", which has no trailing comma.
	 */
	public static void parseSetInfos(String res, short deviceType) {
		if (TextUtils.isEmpty(res))
			return;
		String deviceIdString = "";
		long seqId = 0;
		String settingItem = "";
		String settingValue = "";
		try {
			JSONObject jsonData = new JSONObject(res);
			if(!jsonData.isNull("data")){
				JSONObject dataJson = jsonData.optJSONObject("data");
				if(!dataJson.isNull("centerButton")){
					JSONObject centerButton = dataJson.optJSONObject("centerButton");
					if(!centerButton.isNull("deviceId")){
						deviceIdString = centerButton.optString("deviceId");
					}
					int deviceType1 = 0;
					if(!centerButton.isNull("deviceType")){
						deviceType1 = centerButton.optInt("deviceType");
					}
					
					if(!centerButton.isNull("seqid")){
						seqId = centerButton.optLong("seqid");
					}
					
					if(!centerButton.isNull("settingItem")){
						settingItem = centerButton.optString("settingItem");
					}
					
					if(!centerButton.isNull("settingValue")){
						settingValue = centerButton.optString("settingValue");
					}
					
					int userId = 0;
					if(!centerButton.isNull("userId")){
						userId = centerButton.optInt("userId");
					}
					StringBuilder builder = new StringBuilder();
					if(!TextUtils.isEmpty(settingValue)){
						//解析flag,是一个数组
						if (settingValue.contains(",")) {
							builder.append(settingValue.contains("light") + ",");
							builder.append(settingValue.contains("music") + ",");
							builder.append(settingValue.contains("aroma") + ",");
						} else {
							builder.append(settingValue.contains("light") + ",");
							builder.append(settingValue.contains("music") + ",");
							builder.append(settingValue.contains("aroma") + ",");
						}
					}else{
						builder.append("false,false,false");
					}
					SPUtils.saveWithUserId("key_center_key_value"+deviceType, builder.toString());
					SPUtils.saveWithUserId("key_center_key_deviceid"+deviceType, deviceIdString);
					SPUtils.saveWithUserId("key_center_key_device_type"+deviceType, deviceType1);
					SPUtils.saveWithUserId("key_center_key_seqid"+deviceType, seqId);
					SPUtils.saveWithUserId("key_center_key_setting_item"+deviceType, settingItem);
					SPUtils.saveWithUserId("key_center_key_user_id"+deviceType, userId);
				}else{
					LogUtil.d("没有值----------settingValue空的");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static void getUserAd(Map<String, Object> params) {
		// The passed map is cleared and refilled with the fixed size parameter. The body is cached
		// under user_ad only when it parses and reports status 0.
		params.clear();
		params.put("size","720x1000" );
		String result = NetUtils.get(WebUrlConfig.URL_GET_USER_AD, params, false);
		if(!TextUtils.isEmpty(result)){
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(jsonObject != null && jsonObject.optInt("status") == 0){
				SleepaceApplication.getInstance().mSp.edit().putString("user_ad", result).commit();
			}
		}
	}


	public static void reSaveDescURL(){
		// Downloads the interpretation descriptions for a fixed channel. The whole body is cached
		// only when data.descriptions is non-empty, together with data.version and the
		// netURL_2_native flag. getDescUrl reads this cache, and CommonLoginMethod compares the
		// saved version with the server's describe value. A failed or empty reply leaves the old
		// cache.
		LogUtil.eThrowable(TAG,"读取本地描述信息");
		try {
			Map<String, Object> map = new HashMap<>();
			map.put("channelId", "10900");
			String bodyData = NetUtils.post(WebUrlConfig.URL_DESCRIPTION, map, false);
			if (!TextUtils.isEmpty(bodyData)) {

				JSONObject object = new JSONObject(bodyData);
				int out = object.optInt("status");
				if (out == 0) {
					JSONObject data = (JSONObject) object.opt("data");
					if(data !=null) {
						JSONArray descriptionss = data.optJSONArray("descriptions");
						if(descriptionss != null && descriptionss.length() > 0) {
							SleepaceApplication.getInstance().mSp.edit().putString("url_interpretation", bodyData).commit();
							String version = (String) data.opt("version");
							SleepaceApplication.getInstance().mSp.edit().putString("newest_desc_version", version).commit();
							SleepaceApplication.getInstance().mSp.edit().putBoolean( // 是否获取到了文件
									"netURL_2_native", true).commit();
						}
					}
				}
			}
		} catch (JSONException e) {				
			e.printStackTrace();
		}				
		
	}
	/**
	 * Builds a WebViewActivity intent. Status 3 and 6 set the show extra to false; status 4 sets
	 * it to true and also passes status 4. Status 6 additionally turns off the describe-url and
	 * host lookups. Nothing starts when url is empty. requestCode 0 uses startActivity; any other
	 * value uses startActivityForResult.
	 */
	public static void checkContentStatus(Activity activity,String url,int contentStatus,int requestCode,String title,int link_type,String tutorialId){
		Intent intent_web = new Intent(activity, WebViewActivity.class);
		switch (contentStatus) { // 公告状态
			case 3:
				intent_web.putExtra("extra_show", false);
				break;
			case 4:
				intent_web.putExtra("extra_show", true);
				intent_web.putExtra("extra_contentStatus", 4);
				break;
			case 6: //内置
				intent_web.putExtra("extra_show", false);
				break;
			default:
				break;
		}

		if (title !=null && !TextUtils.isEmpty(title)) {
			intent_web.putExtra("extra_title", title);
		}
		intent_web.putExtra("extra_link_type",link_type);//设置link展示类型
		intent_web.putExtra("extra_url", url);
		intent_web.putExtra("extra_tutorial_id",tutorialId);
		if(contentStatus == 6){
			//本地native展示，不需要去获取url地址
			intent_web.putExtra("extra_describe_url",false);
			intent_web.putExtra("extra_need_host",false);
		}else{
			intent_web.putExtra("extra_describe_url",true);
		}

		if(!TextUtils.isEmpty(url)) {
			if(requestCode != 0){
				activity.startActivityForResult(intent_web,requestCode);
			}else {
				activity.startActivity(intent_web);
			}
		}

	}

	/**
	 * Variant without link type or tutorial id that always passes the given status; when a
	 * requestCode is set, the status extra is overwritten with 4 just before launch.
	 */
	public static void checkContentStatus(Activity activity,String url,int contentStatus,int requestCode,String title){
		Intent intent_web = new Intent(activity, WebViewActivity.class);
		switch (contentStatus) { // 公告状态
			case 3:
				intent_web.putExtra("extra_show", false);
				break;
			case 4:
				intent_web.putExtra("extra_show", true);
				break;
			case 6: //内置
				intent_web.putExtra("extra_show", false);
				break;
			default:
				break;
		}

		if (title !=null && !TextUtils.isEmpty(title)) {
			intent_web.putExtra("extra_title", title);
		}
		intent_web.putExtra("extra_contentStatus", contentStatus);
		intent_web.putExtra("extra_url", url);
		if(contentStatus == 6){
			//本地native展示，不需要去获取url地址
			intent_web.putExtra("extra_describe_url",false);
			intent_web.putExtra("extra_need_host",false);
		}else{
			intent_web.putExtra("extra_describe_url",true);
		}


		if(!TextUtils.isEmpty(url)) {
			if(requestCode != 0){
				intent_web.putExtra("extra_contentStatus", 4);
				activity.startActivityForResult(intent_web,requestCode);
			}else {
				activity.startActivity(intent_web);
			}
		}

	}
	/**
	 * 判断CPU是否为x86架构
	 * @return
	 */
	public static boolean checkIfCPUx86(){
		//x86模拟器
		String ABI = getSystemProperty("ro.product.cpu.abi", "arm");
		// getSystemProperty queries with an empty default, so an absent property yields "" and
		// therefore false. The "arm" default applies only when the reflective call fails.
		if (ABI.contains("x86")) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否为32位CPU
	 * @param context
	 * @return
	 */
	public static boolean isCPU32(Context context) {
		// Any one of three separate signs of a 64-bit system makes the answer false: a non-empty
		// 64-bit ABI list, an aarch64 marker in /proc/cpuinfo, or a 64-bit libc. Only when all
		// three checks fail is the CPU reported as 32-bit.
		if (getSystemProperty(CPU_ARCHITECTURE_KEY_64, "").length() > 0) {
			return false;
		}
		if (isCPUInfo64()) {
			return false;
		}
		if (isLibc64()) {
			return false;
		}
		return true;
	}

	private static boolean isCPUInfo64() {
		// Reads only the first line of /proc/cpuinfo and looks for "arch64", which also matches
		// "aarch64". Read errors are swallowed and count as not 64-bit. The finally block closes
		// the streams even on the early return.
		boolean bRet = false;
		FileInputStream fis = null;
		BufferedReader br = null;
		File file = new File(PROC_CPU_INFO_PATH);
		if (null != file && file.exists()) {
			try {
				fis = new FileInputStream(file);
				br = new BufferedReader(new InputStreamReader(fis), 512);
				String line = br.readLine();
				if (line != null && line.length() > 0) {
					if (line.toLowerCase(Locale.US).contains("arch64")) {
						return true;
					}
				}
			} catch (Throwable e) {
			} finally {
				if (null != br) {
					try {
						br.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (null != fis) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bRet;
	}

	private static boolean isLibc64() {
		// Checks the ELF class byte of libc in the 32-bit system library folder, then in the
		// 64-bit one. ELFCLASS64 (2) in either file means 64-bit.
		File file = new File(SYSTEM_LIB_C_PATH);
		if (null != file && file.exists()) {
			byte[] buf = readELFHeadrIndentArray(file);
			if (null != buf && buf[EI_CLASS] == ELFCLASS64) {
				return true;
			}
		}
		file = new File(SYSTEM_LIB_C_PATH_64);
		if (null != file && file.exists()) {
			byte[] buf = readELFHeadrIndentArray(file);
			if (null != buf && buf[EI_CLASS] == ELFCLASS64) {
				return true;
			}
		}
		return false;
	}

	private static byte[] readELFHeadrIndentArray(File file) {
		// Returns the 16 identification bytes at the start of an ELF file. Returns null if the
		// file is missing or unreadable, or if a single read returns fewer bytes.
		if (null == file || !file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			if (null != in) {
				//e_ident[EI_NIDENT] ELF Identification bytes(EI_NIDENT == 16)
				byte[] e_ident_indey = new byte[16];
				int nRes = in.read(e_ident_indey, 0, e_ident_indey.length);
				if (nRes == e_ident_indey.length) {
					return e_ident_indey;
				}
			}
		} catch (Throwable e) {
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private static String getSystemProperty(String propName, String defaultVal) {
		// android.os.SystemProperties is not public API, so it is reached through reflection. The
		// call passes an empty default, so defaultVal is returned only when reflection or the
		// invocation throws.
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method getMethod = systemProperties.getMethod("get", new Class<?>[] { String.class, String.class });
			return (String) getMethod.invoke(systemProperties, new Object[] { propName, "" });
		} catch (Exception e) {
			LogUtil.log("getSystemProperty fail------------");
		}
		return defaultVal;
	}

	private static final String CPU_ARCHITECTURE_KEY_64 = "ro.product.cpu.abilist64";
	private static final String PROC_CPU_INFO_PATH = "/proc/cpuinfo";
	private static final String SYSTEM_LIB_C_PATH = "/system/lib/libc.so";
	private static final String SYSTEM_LIB_C_PATH_64 = "/system/lib64/libc.so";
	/**
	 * EI_CLASS is the index of the class byte in the ELF identification bytes; the ELF standard
	 * defines 1 for 32-bit and 2 for 64-bit objects.
	 */
	private static final int EI_CLASS = 4;//File class
	private static final int ELFCLASS32 = 1;//32bit objects
	private static final int ELFCLASS64 = 2;//64bit objects

	public static void checkNoxStatus(final Activity context,final int status){
		// Posts to the UI thread, so it can be called from worker threads. Codes 4, 5 and 8 format
		// their message with the device name string. Codes 12 and 13 open the connect-failure
		// dialog for the monitor of scene 100. Codes without a case, including 0, show nothing.
		context.runOnUiThread(new Runnable() {      
		    @Override      
		    public void run() {
		    	switch (status) {
				case 1:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.Ack_notice_ServerWrong),
							context.getString(R.string.confirm));

					break;
				case 2:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.Ack_notice_NoLogin),
							context.getString(R.string.confirm));
					break;
				case 3:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.Ack_notice_LightNoBind),
							context.getString(R.string.confirm));
					break;
				case 6:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.Ack_notice_LightNoLine),
							context.getString(R.string.confirm));
					break;
				case 7:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.tips_app_offline),
							context.getString(R.string.confirm));
				break;
				case 4:
					String msg1 = String.format(context.getString(R.string.Ack_notice_RestOnNoBind), context.getString(R.string.reston));
					DialogUtil.showWarningTips(context,
						msg1,
						context.getString(R.string.confirm));
				break;
				case 5:
					String msg2 = String.format(context.getString(R.string.Ack_notice_RestOnBinded), context.getString(R.string.reston));
					DialogUtil.showWarningTips(context,
							msg2,
							context.getString(R.string.confirm));
				break;
				case 8:
					String msg3 = String.format(context.getString(R.string.Ack_notice_RestOnNoLine), context.getString(R.string.reston));
					DialogUtil.showWarningTips(context,
						msg3,
						context.getString(R.string.confirm));
				break;
				case 10:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.Ack_notice_NoPermission),
							context.getString(R.string.confirm));
					break;
				case 11:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.ActionIsFail),
							context.getString(R.string.confirm));
					break;
				case 12:
				case 13:
					DialogUtil.showConnectFailDialg(SceneUtils.getMonitorDeviceType(100), context);
					break;
				case 14:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.BLEBusing),
							context.getString(R.string.confirm));
					break;
				case 15:
					DialogUtil.showWarningTips(context,
							context.getString(R.string.tips_updating_load),
							context.getString(R.string.confirm));
					break;
				default:
					break;
				}
		    }
		});
		
	}
	
	public static Date getCurrentTime(String Pattern){
		// Formats the current time with the pattern and parses it back, so fields absent from the
		// pattern are reset. With "HH:mm" at 14:05 the result is 14:05 on 1 January 1970 in the
		// default zone. A pattern that cannot parse its own output returns null.
		SimpleDateFormat dateFormat= new SimpleDateFormat(Pattern);  
		String timeStr = dateFormat.format(new Date());
		Date currentDate = null;
		try {
			currentDate = dateFormat.parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return currentDate;
	}

	  public static void MeasureIv(Context context,ImageView imageView, int resId)
	  {
	    // Stretches the image view to the screen width and scales its height by the drawable's
	    // aspect ratio: a 1000×500 bitmap on a 1080-pixel screen gives 500 × 1080 / 1000.5 ≈ 539.
	    // The bitmap is decoded in full just to read its size.
	    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
	    int height = bmp.getHeight();
	    int width = bmp.getWidth();
	    // "window" is the value of Context.WINDOW_SERVICE.
	    WindowManager wm = (WindowManager)context.getSystemService("window");
	    int screenWidthMetrics = wm.getDefaultDisplay().getWidth();
	    ViewGroup.LayoutParams lp =  imageView.getLayoutParams();
	    lp.width = screenWidthMetrics;
	    lp.height = ((int)(height * (screenWidthMetrics / (width + 0.5))));
	 
	    imageView.setLayoutParams(lp);
	  }

	  public static void ScrollAPM(int hour,int minute,int apm,WheelView apm_wv,changeTime changeTime){
	  	// Handles eight fixed hour/minute/apm combinations by selecting an AM/PM wheel item and
	  	// telling the listener: item 0 is reported as AM (true), item 1 as PM (false). For hour
	  	// 11, and for hour 12 with minute 11 or 23, the apm value is flipped. For hour 1, and for
	  	// hour 12 with minute 1 or 13, it is kept. Any other combination changes nothing.
	  	if ((hour == 11) && ((minute == 12) || (minute == 0)) && (apm == 1)){
			  apm_wv.setCurrentItem(0);
			  changeTime.changeTime(true);
		  }else if ((hour == 11) && ((minute == 12) || (minute == 0)) && (apm == 0)){
			  apm_wv.setCurrentItem(1);
			  changeTime.changeTime(false);
		  } else if ((hour == 1) && ((minute == 12) || (minute == 0)) && (apm == 0)){
			  apm_wv.setCurrentItem(0);
			  changeTime.changeTime(true);
		  } else if ((hour == 1) && ((minute == 12) || (minute == 0)) && (apm == 1)){
			  apm_wv.setCurrentItem(1);
			  changeTime.changeTime(false);
		  }else if ((hour == 12) && ((minute == 1) || (minute == 13)) && (apm == 0)){
			  apm_wv.setCurrentItem(0);
			  changeTime.changeTime(true);
		  } else if ((hour == 12) && ((minute == 1) || (minute == 13)) && (apm == 1)){
			  apm_wv.setCurrentItem(1);
			  changeTime.changeTime(false);
		  } else if ((hour == 12) && ((minute == 11) || (minute == 23)) && (apm == 0)){
			  apm_wv.setCurrentItem(1);
			  changeTime.changeTime(false);
		  } else if ((hour == 12) && ((minute == 11) || (minute == 23)) && (apm == 1)){
			  apm_wv.setCurrentItem(0);
			  changeTime.changeTime(true);
		  }
	  }


	public static void moveToTarget(final WheelView hour_wv, final WheelView min_wv,final WheelView apm_wv,boolean isEndTimeSelector,
									OnItemSelectedListener hourLis,OnItemSelectedListener minLis,OnItemSelectedListener apmLis){
		// Re-applies each wheel's current item and fires its listener, so the listeners see the
		// settled values. For a start-time selector the hour moves back one item, and the AM/PM
		// wheel becomes item 0 only when it reads 10000, otherwise item 1. The end-time selector
		// keeps its hour and leaves the AM/PM wheel alone.
		if (min_wv != null) {
			min_wv.setCurrentItem((min_wv.getCurrentItem()));
			minLis.onItemSelected(min_wv.getCurrentItem());
			min_wv.clearAnimation();
		}
		if (hour_wv != null) {
			hour_wv.clearAnimation();
			if (isEndTimeSelector) {
				hour_wv.setCurrentItem(hour_wv.getCurrentItem());
			}else {
				hour_wv.setCurrentItem(hour_wv.getCurrentItem() - 1);
			}
			hourLis.onItemSelected((hour_wv.getCurrentItem()));
		}
		if (apm_wv != null) {
		if (!isEndTimeSelector) {
			if(apm_wv.getCurrentItem() == 10000){
				apm_wv.setCurrentItem(0);
			}else{
				apm_wv.setCurrentItem(1);
			}
			apmLis.onItemSelected((apm_wv.getCurrentItem()));
			apm_wv.clearAnimation();
		}
	 }
	}

	private void initWheelView( WheelView hour_wv,WheelView min_wv, WheelView apm_wv,boolean isEndTimeSelector,
							   OnItemSelectedListener hourLis,OnItemSelectedListener minLis,OnItemSelectedListener apmLis){
		// Sets the minute and AM/PM adapters and each wheel's rate; the hour wheel keeps whatever
		// adapter it already has. In 24-hour mode the AM/PM wheel is hidden; in 12-hour mode it is
		// shown and non-cyclic.
		final int[] mAPMs = SleepaceApplication.getInstance().getAPM();
		boolean is24 = TimeUtill.HourIs24();

		hour_wv.setTextSize(20f);
		hour_wv.setCyclic(true);
		hour_wv.setOnItemSelectedListener(hourLis);
		min_wv.setAdapter(new NumericWheelAdapter( 0, 59));
		min_wv.setTextSize(20f);
		min_wv.setCyclic(true);
		min_wv.setOnItemSelectedListener(minLis);
		apm_wv.setAdapter(new NumericWheelAdapter( mAPMs, 0));
		apm_wv.setTextSize(20f);
		apm_wv.setCyclic(false);
		apm_wv.setOnItemSelectedListener(apmLis);

		if(is24){
		 	hour_wv.setRate(1.25f);
			min_wv.setRate(0.5f);
			apm_wv.setVisibility(View.GONE);
		}else{
			hour_wv.setRate(1.5f);
			min_wv.setRate(1.0f);
			apm_wv.setRate(0.5f);
			apm_wv.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Told whether the AM/PM wheel now shows AM (true) or PM (false), as decided in ScrollAPM.
	 */
	public interface  changeTime{
		public void changeTime(boolean isAm);
	}

	/**
	 * Receives each freshly inflated status view before it is added, so the caller can bind its
	 * text and clicks.
	 */
	public  interface ConnectStatusListener{
		void ConnectStataus(View view);
	}
	/**
	 * 设置SOCKET 更新状态view
	 * @param activity
	 * @param flView
	 * @param id
	 * @param connectStatusListener
	 */
	public static void setView(Activity activity, FrameLayout flView, int id, ConnectStatusListener connectStatusListener){
		// Replaces the container's content with the layout for the status id, handing the view to
		// the listener first. The container is made visible up front, so every non-connected case
		// shows it. STATUS_DEVICE_CONNECTED hides it, and an unknown id leaves the old content
		// visible. Several statuses share one layout and differ only in what the listener does.
		if (flView == null)return;

		flView.setVisibility(View.VISIBLE);
		switch (id){
			case SleepUtil.STATUS_SOCKET_NO_CONNECT :
				flView.removeAllViews();
				View viewSocket_no_connect = activity.getLayoutInflater().inflate(R.layout.view_socket_unconnect , null);
				connectStatusListener.ConnectStataus(viewSocket_no_connect);
				flView.addView(viewSocket_no_connect);
				flView.setVisibility(View.VISIBLE);
				break;
			case SleepUtil.STATUS_NO_CONNECT_SERVER:
				flView.removeAllViews();
				View viewServerUnconnect = activity.getLayoutInflater().inflate(R.layout.view_socket_unconnect , null);
				connectStatusListener.ConnectStataus(viewServerUnconnect);
				flView.addView(viewServerUnconnect);
				flView.setVisibility(View.VISIBLE);
				break;
			case SleepUtil.STATUS_VERSION_UPDATE:
				flView.removeAllViews();
				View viewUpdate = activity.getLayoutInflater().inflate(R.layout.view_socket_update , null);
				connectStatusListener.ConnectStataus(viewUpdate);
				flView.addView(viewUpdate);
				flView.setVisibility(View.VISIBLE);
				break;
			case SleepUtil.STATUS_DEVICE_NET_UNCONNECT:
				flView.removeAllViews();
				View view7 = activity.getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect ,null);
				connectStatusListener.ConnectStataus(view7);
				flView.addView(view7);
				break;
			case SleepUtil.STATUS_WIFI_UNCONNECT:
				flView.removeAllViews();
				View view5 = activity.getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
				connectStatusListener.ConnectStataus(view5);
				flView.addView(view5);
				break;
			case SleepUtil.STATUS_DEVICE_BLE_UNCONNECT:
				flView.removeAllViews();
				View view3 = activity.getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
				connectStatusListener.ConnectStataus(view3);
				flView.addView(view3);
				break;
			case SleepUtil.STATUS_DEVICE_CONNECTING:
				flView.removeAllViews();
				View view2 = activity.getLayoutInflater().inflate(R.layout.view_loading ,null);
				connectStatusListener.ConnectStataus(view2);
				flView.addView(view2);
				flView.setVisibility(View.VISIBLE);
				break;
			case SleepUtil.STATUS_DEVICE_DISCONNECTED:
				flView.removeAllViews();
				View view1 = activity.getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect,null);
				connectStatusListener.ConnectStataus(view1);
				flView.addView(view1);
				flView.setVisibility(View.VISIBLE);
				break;
			case SleepUtil.STATUS_DEVICE_CONNECTED:
				flView.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	public static String getViewIdStr(int id){  
		// Finds the field name for a view id by reflection over R.id, checking fields one by one.
		// Returns null when no field matches or a read fails.
		Class<R.id> cls = R.id.class;    
		Field[] fields = cls.getFields();     
		try{

			for(Field field : fields){
				if(field.getInt(null) == id){
					return field.getName();
				}
			}

		}catch(Exception e){         
		}      
		return null;   
	}


	public static NoxLightingSceneConfig ParseSmallLightData(String response) {
		// Returns null for empty input or any parse error, including a lightRGB with fewer than
		// three comma-separated parts. A non-zero status or a missing nightLight still returns a
		// config holding a fresh, unset light. Colour parts are cast to signed bytes, so
		// "255,128,0" → −1, −128, 0. The numeric fields are likewise truncated to bytes.
		if(!TextUtils.isEmpty(response)) {
			NoxLightingSceneConfig nlsc  = new NoxLightingSceneConfig();
			nlsc.smallNightLight = new NoxLight();
			try {
				JSONObject responseJson = new JSONObject(response);
				int status = responseJson.optInt("status");
				if (status == 0) {
					JSONObject dataJson = responseJson.optJSONObject("data");
					if (dataJson != null) {
						JSONObject nightLightJson = dataJson.optJSONObject("nightLight");
						if (nightLightJson != null) {
							int startHour = nightLightJson.optInt("startHour");
							int startMinute = nightLightJson.optInt("startMinute");

							int endHour = nightLightJson.optInt("endHour");
							int endMinute = nightLightJson.optInt("endMinute");

							int lightIntensity = nightLightJson.optInt("lightIntensity");//亮度
							int nightLightFlag = nightLightJson.optInt("nightLightFlag");//常亮开关
							int lightW = nightLightJson.optInt("lightW");//冷白灯,暖灯

							int userId = nightLightJson.optInt("userId");
							int seqId = nightLightJson.optInt("seqId");
							String deviceId = nightLightJson.optString("deviceId");

							String rgb = nightLightJson.optString("lightRGB");
							String[] rgbs = rgb.split(",");

							nlsc.smallNightLight.startHour = (byte) startHour;
							nlsc.smallNightLight.startMinute = (byte) startMinute;

							nlsc.smallNightLight.endHour = (byte) endHour;
							nlsc.smallNightLight.endMinute = (byte) endMinute;

							nlsc.smallNightLight.brightness = (byte) lightIntensity;
							nlsc.smallNightLight.lightFlag = (byte) nightLightFlag;
							nlsc.smallNightLight.w = (byte) lightW;

							if (rgbs != null) {
								byte r = (byte) Integer.parseInt(rgb.split(",")[0]);
								byte g = (byte) Integer.parseInt(rgb.split(",")[1]);
								byte b = (byte) Integer.parseInt(rgb.split(",")[2]);
								nlsc.smallNightLight.r = r;
								nlsc.smallNightLight.g = g;
								nlsc.smallNightLight.b = b;
							}


							nlsc.seqId = seqId;

						}
					}
				}
			return nlsc;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static void showPop(Context context,String msg,WARM_BG_COLOR color , View showView){
		// Shows a full-width banner below showView, green for COLOR_GREEN and red otherwise, and
		// dismisses it after 3000 ms. The Handler binds to the calling thread's looper, so this
		// must run on a thread that has one, normally the UI thread.
		View contentView = LayoutInflater.from(context).inflate(R.layout.pop_warms, null);
		RelativeLayout rl_container = (RelativeLayout) contentView.findViewById(R.id.rl_container);
		if (color == WARM_BG_COLOR.COLOR_GREEN){
			rl_container.setBackgroundColor(context.getResources().getColor(R.color.green));
		}else{
			rl_container.setBackgroundColor(context.getResources().getColor(R.color.red));
		}

		TextView tv_warm_tips = (TextView) contentView.findViewById(R.id.tv_warm_tips);

		tv_warm_tips.setText(msg);

		final PopupWindow popupWindow = new PopupWindow(contentView , RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		popupWindow.setAnimationStyle(R.style.anim);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.setOutsideTouchable(false);

		int popupWidth = popupWindow.getWidth();

		popupWindow.showAsDropDown(showView, (showView.getWidth() - popupWidth)/2, 0);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				popupWindow.dismiss();
			}
		}, 3000);
	}

	/**
	 * Banner colours for showPop; any value other than COLOR_GREEN is drawn red.
	 */
	public enum WARM_BG_COLOR{
		COLOR_RED,COLOR_GREEN

	} ;

	/**
	 * 获取闹钟时间范围
	 * @param SleepRemindSet
	 * @return
	 */
	public static String getAlarmRange(SceneAlarmClock SleepRemindSet){
		// Formats the alarm time. When smartFlag is 1 it also prefixes a start time smartOffset
		// minutes earlier, as "start~end". Example: alarm 07:30 with offset 20 gives 450 − 20 =
		// 430 minutes, so "07:10~07:30" in 24-hour mode; in 12-hour mode the start reads "7:10AM".
		if (SleepRemindSet !=null){
			boolean weekRepeat = SleepRemindSet.smartFlag == 1;
			String end = "";//结束
			if(TimeUtill.HourIs24()){//24
				end = StringUtil.DF_2.format(SleepRemindSet.startHour) + ":" + StringUtil.DF_2.format(SleepRemindSet.startMinute);
			}else{
				int hour = TimeUtill.getHour12(SleepRemindSet.startHour);
				end = hour  + ":" + StringUtil.DF_2.format(SleepRemindSet.startMinute) + (TimeUtill.isAM(SleepRemindSet.startHour, SleepRemindSet.startMinute) ? "AM" : "PM");
			}

			int total = SleepRemindSet.startHour * 60 + SleepRemindSet.startMinute - SleepRemindSet.smartOffset;
			int startHour_ = total / 60 ;
			int startMinu = total % 60 ;

			String startTime1 = StringUtil.DF_2.format(startHour_);
			String startTime2 = StringUtil.DF_2.format(startMinu);
			LogUtil.e(TAG,"===startHour_开始时间==:"+startTime1
			+ "===startMinu开始分钟==:"+startTime2);

			String fontAM;
			String hourStr;
			// A start that falls before midnight wraps into hour 23: 00:10 with offset 30 gives
			// −20, then 40, shown as 23:40 or 11:40PM.
			if (total < 0){
				//跨到前一天
				total = total + 60;
				startTime2 = "" + total;
				fontAM = "PM";
				hourStr = "11";
				startHour_ = 23;
			}else {
				// Converts a 24-hour start to 12-hour text: 13 → 1 PM, 12 → 12 PM, and 0 → 12 AM
				// when the clock is in 12-hour mode.
				int hourValue = Integer.valueOf(startTime1);
				if (hourValue > 12) {//24时 ->12时
					hourStr = hourValue % 12 + "";
					fontAM = "PM";
				} else if (hourValue == 12) {
					hourStr = 12 + "";
					fontAM = "PM";
				} else {
					String hour12 = hourValue % 12 + "";
					hourStr = !TimeUtill.HourIs24() && hourValue == 0 ? "12" : hour12;
					fontAM = "AM";
				}

			}

			String end2 = !TimeUtill.HourIs24() ? hourStr + ":" + startTime2 + fontAM
					: (startHour_ < 10 ? "0" + startHour_ : startHour_ + "") + ":" + startTime2;
			return weekRepeat ?  end2 + "~" + end : end;
		}
		return "";
	}



	/**
	 * 获取闹钟结束时间
	 * @param SleepRemindSet
	 * @return
	 */
	public static String getAlarmEndTime(SceneAlarmClock SleepRemindSet){
		// Formats only the alarm time. In 12-hour mode an hour above 12 becomes PM with hour % 12,
		// and 12 stays PM: 18:05 → "6:05PM".
		if (SleepRemindSet !=null){
			String startTime1 = StringUtil.DF_2.format(SleepRemindSet.startHour);
			String startTime2 = StringUtil.DF_2.format(SleepRemindSet.startMinute);

			String fontAM = "";
			String hour = "";

				if (Integer.valueOf(startTime1) > 12) {//24时 ->12时
					hour = Integer.valueOf(startTime1)%12 + "";
					fontAM = "PM";
				} else if (Integer.valueOf(startTime1) == 12) {
					hour = 12 + "";
					fontAM = "PM";
				} else {
					hour = Integer.valueOf(startTime1)%12 + "";
					fontAM = "AM";
				}

			String end2 = TimeUtill.HourIs24() ? StringUtil.DF_2.format(SleepRemindSet.startHour) + ":" + StringUtil.DF_2.format(SleepRemindSet.startMinute)
					:hour + ":" + startTime2 + fontAM;
			return end2;
		}
		return "";
	}

	/**
	 * 弹出warms辅助view
	 * @param msg
	 * @param color
	 */
	public static void showPop(Activity ctx,String msg,WARM_BG_COLOR color){
		// Returns at once if the activity is no longer alive. The banner is placed at the decor
		// view's screen position. The dismiss posted for 3000 ms later checks again, so an
		// activity that finished in the meantime is not touched.
		if (!ActivityUtil.isActivityAlive(ctx)){return;};
		View contentView = LayoutInflater.from(ctx).inflate(R.layout.pop_warms, null);
		RelativeLayout rl_container = (RelativeLayout) contentView.findViewById(R.id.rl_container);
		if (color == WARM_BG_COLOR.COLOR_GREEN){
			rl_container.setBackgroundColor(ctx.getResources().getColor(R.color.green));
		}else{
			rl_container.setBackgroundColor(ctx.getResources().getColor(R.color.red));
		}

		TextView tv_warm_tips = (TextView) contentView.findViewById(R.id.tv_warm_tips);

		tv_warm_tips.setText(msg);

		View rootView =  ctx.getWindow().getDecorView(); //获取当前Activity最外层的View


		final PopupWindow popupWindow = new PopupWindow(contentView , RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		int location[]=new int[2];
		rootView.getLocationOnScreen(location);
		popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0], location[1]-popupWindow.getHeight());
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!ActivityUtil.isActivityAlive(ctx)){ return;}
				popupWindow.dismiss();
				
			}
		}, 3000);
	}

	/**
	 * 压缩图片
	 */
	public static Bitmap compressImage(Bitmap bitmap) {
		// Re-encodes the bitmap as JPEG, lowering quality by 10 from 100 until the output is at
		// most 100 KB or quality reaches 0, then decodes the result into a new bitmap. The KB test
		// uses integer division, so up to 103,423 bytes pass. Quality 0 is kept even if the output
		// is still large, so at most eleven encodes run. The input bitmap is left as it was.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		while ( baos.toByteArray().length / 1024>100 && options > 0) {	//循环判断如果压缩后图片是否大于100kb,大于继续压缩                
			baos.reset();//重置baos即清空baos      
			options -= 10;//每次都减少10 
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中              
		}           
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中               
		Bitmap bitmap1 = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片        
		return bitmap1;       
	}       

  public static void deviceConnFailReasonH5(Activity ctx, short deviceType){
	  // Opens the connect-failure help page for types 1, 9, 10, 16, 11, 2 and 12, taking the
	  // address from getDescUrl. Any other type still starts the activity, but without an
	  // extra_url.
	  Intent intent = new Intent(ctx, WebViewActivity.class);
	  intent.putExtra("extra_describe_url",true);
	  if (deviceType == 1
			  || deviceType == 9){
		  intent.putExtra("extra_url",SleepUtil.getDescUrl("reston_connect_fail"));
	  }
	  if (deviceType == 10){
		  intent.putExtra("extra_url",SleepUtil.getDescUrl("sleepdot_connect_fail"));
	  }
	  if (deviceType == 16){
		  intent.putExtra("extra_url",SleepUtil.getDescUrl("sleepdot2_connect_fail"));
	  }
	  if (deviceType == 11){
		  intent.putExtra("extra_url",SleepUtil.getDescUrl("nox2_connect_fail"));
	  }
	  if (deviceType == 2){
		  intent.putExtra("extra_url",SleepUtil.getDescUrl("nox_connect_fail"));
	  }
	  if (deviceType == 12){
		  intent.putExtra("extra_url",SleepUtil.getDescUrl("nox2w_connect_fail"));
	  }

	  intent.putExtra("extra_need_host",false);
	  intent.putExtra("extra_show",false);
	  ctx.startActivity(intent);
  }

	
	public static String getProcessName(Context cxt, int pid) {      
		// Looks the pid up among running app processes; null when the list is unavailable or no
		// entry matches.
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);      
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();     
		if (runningApps == null) {           
			return null;       
		}        
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {           
			if (procInfo.pid == pid) {       
				return procInfo.processName;    
			}       
		}       
		return null;    
	}

	/**
	 * Caches the server text bundle that getTextByKey reads; an empty response keeps the previous
	 * cache.
	 */
	public static void saveWebTextInfos(String response){
		if(!TextUtils.isEmpty(response)){
			SleepaceApplication.getInstance().mSp.edit()
					.putString("web_txt_infos", response).commit();
		}
	}

	public static String getTextByKey(String key){
			// Looks the key up in the cached text bundle under data.copyinfo.<language>.<key>. For
			// zh-cn, zh-tw and en-us the hyphen in the assigned language becomes an underscore, so
			// key reston_z5 in en-us reads copyinfo.en_us.reston_z5. A missing level, a status
			// other than 0, or a parse error returns "", which callers treat as a signal to use
			// the bundled string.
			if (!TextUtils.isEmpty(key)) {
				String messageFromServer = SleepaceApplication.getInstance().mSp.getString("web_txt_infos", "");
				LogUtil.logTemp("getTextByKey====获取到的服务端key====" + messageFromServer);
				if (!TextUtils.isEmpty(messageFromServer)) {
					try {
						String languageFromAssign = LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
						if(languageFromAssign.equals("zh-cn")){
							languageFromAssign = "zh_cn";
						}else if(languageFromAssign.equals("zh-tw")){
							languageFromAssign = "zh_tw";
						}else if(languageFromAssign.equals("en-us")){
							languageFromAssign = "en_us";
						}
						JSONObject textJsonObj = new JSONObject(messageFromServer);
						int status = textJsonObj.optInt("status");
						if (status == 0) {
							JSONObject data = textJsonObj.optJSONObject("data");
							if(!data.isNull("version")){
								String version = data.optString("version");//更新时间
							}
							JSONObject evalinfo= data.optJSONObject("copyinfo");
							if(evalinfo != null && !evalinfo.isNull(languageFromAssign)){
								JSONObject evaljson = evalinfo.optJSONObject(languageFromAssign);
								if(evaljson!= null && !evaljson.isNull(key)){
									String evaltext=  evaljson.optString(key);
									return evaltext;
								}
							}
						}
					}catch (Exception e){
						LogUtil.log(TAG + " getTextByKey Exception:" + e.toString());
					}
				}
			}
		return "";
	}


	/*******
	 * 设置首页新手引导完成标记
	 ********/
	public static void setNoxGuideSp(Device device, SharedPreferences sp){
		// Records the device in the static HomeFragment.bindDevice and marks that type's home
		// guide as done; the device must be non-null.
		LogUtil.e(TAG,"===设置Nox Sp==");
		HomeFragment.bindDevice =device;
		sp.edit().putBoolean("key_home_guide_" + HomeFragment.bindDevice.deviceType, true).commit();
	}

	/*************************
	 * 外界控制
	 * 初始化新手引导展示Dialog
	 *
	 * @param device
	 */
	public static void initGuideDialogSp(Device device){
		// Resets the guide flag of four screens for the device type, so each guide shows again.
		// Each put is committed separately.
		if (device != null) {
			LogUtil.e(TAG,"初始化新手引导");
			SleepaceApplication.getInstance().mSp.edit().putBoolean("MainActivity" + "key_nox_guide" + device.deviceType, false).commit();
			SleepaceApplication.getInstance().mSp.edit().putBoolean("SleepActivity" + "key_nox_guide" + device.deviceType, false).commit();
			SleepaceApplication.getInstance().mSp.edit().putBoolean("ClockListActivity" + "key_nox_guide" + device.deviceType, false).commit();
			SleepaceApplication.getInstance().mSp.edit().putBoolean("DevicesControlCenterActivity" + "key_nox_guide" + device.deviceType, false).commit();
		}
	}

	/**
	 * 获取手机内网IP地址
	 * @return
	 */
	public static String getLocalIpAddress() {

		// Returns the first non-loopback IPv4 address in interface enumeration order, which may
		// belong to any active interface. Returns "0" when none is found or enumeration fails.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "0";
	}

	/**
	 * 保存定时列表到本地
	 *
	 * @param device
	 * @param s1
	 */
	public static void updateLocalTimerList(Device device, List<SmartSocketTimer> s1){
		// Serialises the timers with Gson and stores them under the deviceType followed by the
		// deviceId: type 28 with id "abc" gives the key "28abc".
		Gson gson = new Gson();
		String timerListString = gson.toJson(s1);
		SPUtils.save(device.deviceType + device.deviceId, timerListString);
	}

	/**
	 * 将空格全部去除
	 *
	 * @param text
	 * @return
	 */
	public static String removeAllBlankSpace(String text) {
		// Removes only the ordinary space character; tabs and other whitespace stay, and null is
		// returned as null.
		return (text != null) ? text.replaceAll(" ", "") : text;
	}

	/**
	 * 将[%%Sleepace%%]字符串替换为app_name
	 *
	 * @param text
	 */
	public static String appNamePlaceHolder(Context ctx, String text) {
		// Replaces every occurrence of the double-percent token with app_name; null text becomes
		// "".
		String appName = ctx.getResources().getString(R.string.app_name);
		return (text != null) ? text.replace(APP_NAME_PLACE_HOLDER, appName) : "";
	}

	/**
	 * 将[%Sleepace%]字符串替换为app_name
	 *
	 * @param text
	 */
	public static String singleAppNamePlaceHolder(Context ctx, String text) {
		// Same for the single-percent token. The two tokens differ and neither contains the other,
		// so each method leaves the other's token in place.
		String appName = ctx.getResources().getString(R.string.app_name);
		return (text != null) ? text.replace(SINGLEAPP_NAME_PLACE_HOLDER, appName) : "";
	}

	/**
	 * 对比结果
	 * @param reston
	 * @param nox
	 * @param thres
	 * @return
	 */
	public static byte compareReault(int reston, int nox, float thres){
		// If either count is 0, the result is just the sign of reston − nox. Otherwise a
		// difference counts only when it reaches reston × thres, truncated to int. With reston 100
		// and thres 0.1 the margin is 10, so nox 115 gives −1, nox 85 gives 1, and nox 105 gives
		// 0.
		int value = (int) (reston * thres);
		if(reston == 0 || nox == 0){
			if(reston > nox){
				return 1;
			}else if(reston < nox){
				return -1;
			}else{
				return 0;
			}
		}

		if(nox > reston){ // nox比reston大
			if((nox - reston) >= value){
				return -1;
			}
		}else if(nox < reston){ // nox比reston小
			if(reston - nox >= value){
				return 1;
			}
		}
		return 0;
	}
	

	//闹钟
	public static int getClockDeviceIcon(short dir){
		// Alarm icon per device type. The phone (−1) has its own icon, and unlisted types keep the
		// mobile index icon set first.
		int icon = R.drawable.index_icon_alarm_mobile;
		switch (dir) {
		case -1: //手机
			icon = R.drawable.icon_alarm_mobile;
			break;
		case 2:
			icon = R.drawable.index_icon_alarm_nox;
			break;
		case 11:
			icon = R.drawable.index_icon_alarm_nox2;
			break;
		case 12:
			icon = R.drawable.index_icon_alarm_nox2_wifi;
			break;
		case 24:
			icon = R.drawable.index_icon_alarm_aroma_light_sa1001_2;
			break;
		case 23:
			icon = R.drawable.index_icon_alarm_aroma_light;
			break;
		default:
			break;
		}
		return icon;
	}
	/**
	 * 获取离床次数文案
	 * @return
	 */
	public static int getLeaveDeviceCountLabelRes(){
		// Same label the data-type overload uses as its default.
		return R.string.label_leaveBedTimes;
	}

	public static int getSelectDeviceIconByType(short deviceType){
		// Returns 0 for unlisted types, and 0 is never a valid resource id, so callers must check
		// for it before use.
		int iconRes =0;
		switch (deviceType){
			case 22:
				iconRes = R.drawable.device_pic_add_reston_z400;
				break;
			case 26:
				iconRes = R.drawable.pic_adddevice_reston_z400;
				break;
			case 27:
				iconRes = R.drawable.pic_adddevice_reston_z400;
				break;
			case 1:
				iconRes = R.drawable.device_pic_add_reston;
				break;
			case 9:
				iconRes = R.drawable.device_pic_add_reston;
				break;
			case 10:
				iconRes = R.drawable.device_pic_add_dot;
				break;
			case 16:
			case 17:
				iconRes = R.drawable.device_pic_add_dot2;
				break;
			case 18:
				iconRes = R.drawable.device_pic_add_yanzhao;
				break;
			case 2:
				iconRes = R.drawable.device_pic_add_nox1;
				break;
			case 11:
				iconRes = R.drawable.device_pic_add_nox2_music;
				break;
			case 12:
				iconRes = R.drawable.device_pic_add_nox2_ertong;
				break;
			case 6:
				iconRes = R.drawable.pic_adddevice_mattress;
				break;
			case 3:
				iconRes = R.drawable.device_pic_add_pillow_yimian;
				break;
			case 8:
				iconRes = R.drawable.pic_adddevice_mattress;
				break;
			case 24:
				iconRes = R.drawable.device_pic_add_aroma_sa1001_2;
				break;
			case 23:
				iconRes = R.drawable.device_pic_add_aroma_sa1001;
				break;
			default:
				break;
		}
		return iconRes;
	}


	/**
	 * 得到睡眠等级
	 *
	 * @param score
	 * 1 差 2 一般 3 好 4 极佳
	 * @return
	 */
	public static int getSleepLevel(int score){
		// The thresholds are inclusive lower bounds: 90 and above SUPPER, 80–89 GOOD, 60–79
		// GENEAL, below 60 BAD. For example 60 → GENEAL and 59 → BAD.
		if(score >= 90){//极佳
			return SUPPER;
		}else if(score >= 80){//好
			return GOOD;
		}else if(score >= 60){//一般
			return GENEAL;
		}else{//差
			return BAD;
		}
	}

	public static boolean judgeNight(int startTime){
		// True when startTime is at least 3 × 60 × 60 = 10800; 10799 gives false.
		boolean isNight = startTime >= 3 * 60 * 60;
		return isNight;
	}


}
