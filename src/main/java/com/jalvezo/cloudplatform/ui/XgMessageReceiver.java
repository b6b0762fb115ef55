/*
 * Handles push SDK callbacks. Results of register, unregister and tag calls are logged, a shown
 * notification sends a list-update broadcast, and a click shows a toast and logs. A successful
 * registration saves the push token as channelId1 in the shared config, the value Talk_out sends
 * as srcIdentifier and matches remote user names against when server1 is on. Each incoming text
 * message opens a screen chosen from its content.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.jalvezo.cloudplatform.xwhApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信鸽推送接收类
 * 
 */
public class XgMessageReceiver extends XGPushBaseReceiver {
	public static final String LogTag = "TPushReceiver";

	/**
	 * A single broadcast Intent is reused for every shown notification and carries no extras.
	 */
	private Intent intent = new Intent("com.jalvezo.cloudplatform.activity.UPDATE_LISTVIEW");
// 通知展示
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
		// Returns early, without broadcasting, when either argument is null.
		if (context == null || notifiShowedRlt == null) {
			return;
		}
		context.sendBroadcast(intent);
		String text = "您有1条信鸽新消息, " + "通知被展示 ， " + notifiShowedRlt.toString();
		show(context, text);
	}

	// 反注册回调
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "信鸽反注册成功";
		} else {
			text = "信鸽反注册失败" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	// 标签回调
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"信鸽设置成功";
		} else {
			text = "\"" + tagName + "\"信鸽设置失败,错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	// 标签回调
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"信鸽删除成功";
		} else {
			text = "\"" + tagName + "\"信鸽删除失败,错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	// 通知点击回调 actionType=2为该消息被清除，actionType=0为该消息被点击
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";

		// Any action type other than 0 or 2 leaves text empty; the toast is shown either way.
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			text = "信鸽通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "信鸽通知被清除 :" + message;
		}
		Toast.makeText(context, "信鸽广播接收到通知被点击:" + message.toString(),
				Toast.LENGTH_SHORT).show();
		// str是json结构
		String str = message.getCustomContent();
		// Custom content is parsed only to log its "key" value; malformed JSON prints a stack
		// trace and nothing else happens.
		if (str != null && str.length() != 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(str);
				// 获取自定义key-value
				if (!jsonObject.isNull("key")) {
					String value = jsonObject.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		Log.d(LogTag, text);
		show(context, text);
	}

	// 注册回调
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = message + "信鸽注册成功";
			// 在这里拿token: 它就是信鸽的推送标识
			String token = message.getToken();
			// The token is written and saved only when errorCode is 0; a failed registration
			// leaves the stored channelId1 as it was.
			xwhApplication.getInstant().getConfig().channelId1 = token;
			xwhApplication.getInstant().saveConfig();

		} else {
			text = message + "信鸽注册失败，错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);
	}

	// 通知回调
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "信鸽收到消息:" + message.toString();
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(customContent);
				if (!jsonObject.isNull("key")) {
					// 获取自定义key-value
					String value = jsonObject.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		Log.d(LogTag, text);
		show(context, text);
		// 门铃和对讲呼叫的内容是带custom_content的JSON(门铃的有sn)，其余是报警文字
		Intent screen = new Intent(context, Alarm_in.class);
		// The content is parsed as JSON. A custom_content object holding "sn" opens IP_Bell as a
		// call, with the raw content passed along, so {"custom_content":{"sn":"x"}} goes there.
		// custom_content without "sn" opens Talk_in. Content with no custom_content, or content
		// that is not JSON, opens Alarm_in.
		try {
			JSONObject custom = new JSONObject(message.getContent()).optJSONObject("custom_content");
			if (custom != null && custom.has("sn"))
				screen = new Intent(context, IP_Bell.class).putExtra("isCall", true).putExtra("message", message.getContent());
			else if (custom != null)
				screen = new Intent(context, Talk_in.class);
		} catch (JSONException e) {
		}
		// FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity.
		// Every target gets the title, content and customContent extras.
		context.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("title", message.getTitle())
				.putExtra("content", message.getContent()).putExtra("customContent", customContent));
	}

	// 用于把消息显示到界面上，目前不做处理
	private void show(Context context, String text) {

	}
}
