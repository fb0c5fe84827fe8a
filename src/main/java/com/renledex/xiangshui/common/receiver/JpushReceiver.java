/*
 * Handles JPush broadcasts by action. Registration IDs, custom messages, rich-push callbacks and
 * connection changes are only logged. A received notification whose JSON extra names page "2" is
 * rebroadcast as BROCAST_GET_NEW_MESSAGE. An opened notification starts the app through
 * getStartAppIntent, with the message's type and page attached. printBundle formats every extra
 * for the log line written at the start.
 */
package com.renledex.xiangshui.common.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renledex.xiangshui.common.bean.PushMessage;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushReceiver extends BaseReceiver {
	private static final String TAG = "JPush";
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// The extras are dumped on every call, before the action is checked.
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
						
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			String s = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Gson gson = new Gson();
			PushMessage msg = null;
			try {
				// On malformed JSON msg stays null. A null or empty extra also makes Gson return
				// null, so page is null and no broadcast goes out.
				msg = gson.fromJson(s, PushMessage.class);
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "Get message extra JSON error!");
			}
			String page = msg == null ? null : msg.getPage();
			if ("2".equals(page)) {
				context.sendBroadcast(new Intent("BROCAST_GET_NEW_MESSAGE"));
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			String s = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Gson gson = new Gson();
			PushMessage msg = gson.fromJson(s, PushMessage.class);
			// Picks MainActivity or SplashActivity by the base class rules; the new-task flag it
			// sets lets the activity start from this receiver's context.
			Intent it = getStartAppIntent(context);
			// When no message can be parsed, only the origin extra is added.
			if (msg != null) {
				it.putExtra("extra_type", msg.getType());
				it.putExtra("extra_page", msg.getPage());
			}
			it.putExtra("extra_from", JpushReceiver.class.getSimpleName());
			context.startActivity(it);

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}
	
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// Known keys are read with their real types; any other key uses getString, which
			// returns null for values that are not strings.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				// An empty JSON extra is logged and left out of the output.
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}
				
				try {
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it =  json.keys();

					// Adds one line per JSON field; for example, an extra of {"page":"2"} adds
					// "key:<extra key>, value: [page - 2]".
					while (it.hasNext()) {
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" + 
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// Invalid JSON is logged and that key is dropped, while the remaining keys
					// still print.
					Log.e(TAG, "Get message extra JSON error!");
				}
				
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
}
