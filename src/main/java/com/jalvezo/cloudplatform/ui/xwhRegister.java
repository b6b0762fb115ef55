/*
 * Runs a three-step phone registration on one screen. Requesting a code posts the encrypted phone
 * number (reply 2), disables the button and starts a timer that sends countdown messages (code 1);
 * a successful reply's status message is kept as generatedUuid and reveals the validate button.
 * Validating posts the encrypted six-digit code with that id (reply 3); success stores the status
 * message as uuid and reveals the password panel. Setting the password posts it with uuid (reply
 * 4), and success returns phone and password to the caller. A receiver registered in onCreate and
 * removed in onDestroy can fill in the code from an SMS and trigger validation.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.RSA;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class xwhRegister extends xwhActivity implements View.OnClickListener {

	@BindView(click = true, id = R.id.btn_Back)
	private Button btn_Back;
	@BindView(click = true, id = R.id.btn_GetSms)
	private Button btn_GetSms;
	@BindView(id = R.id.ed_phone)
	private EditText ed_phone;
	@BindView(id = R.id.ed_sms)
	private EditText ed_sms;
	@BindView(id = R.id.ed_Pass1)
	private EditText ed_Pass1;
	@BindView(id = R.id.ed_Pass2)
	private EditText ed_Pass2;
	@BindView(click = true, id = R.id.btnValidate)
	private Button btnValidate;
	@BindView(click = true, id = R.id.btn_SetPwd)
	private Button btn_SetPwd;
	@BindView(click = true, id = R.id.rl_reset)
	private RelativeLayout rl_reset;
	private Timer timer;
	private MessageReceiver messageReceiver;
	/**
	 * Both stay null until replies 2 and 3 set them, and each is sent with the request of the
	 * following step.
	 */
	private String generatedUuid, uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		AnnotateUtil.initBindView(this);
		IntentFilter filter = new IntentFilter();
		// SYSTEM_HIGH_PRIORITY puts this receiver ahead of normal-priority receivers of the
		// ordered SMS broadcast.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		messageReceiver = new MessageReceiver();
		registerReceiver(messageReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (messageReceiver != null)
			unregisterReceiver(messageReceiver);
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		JSONObject json;
		String message = "";
		// Message 1 carries an Integer from the countdown rather than JSON, so the status text is
		// read only for the other codes.
		if (msg.what != 1) {
			try {
				json = (JSONObject) msg.obj;
				if (json != null)
					message = json.getString("statusMessage");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		switch (msg.what) {
		case 1:
			int secondsLeft = (Integer) msg.obj;
			// Ticks arrive once a second starting one second in, carrying 60 down to 0. At 0 the
			// timer is cancelled and the button is enabled again, about 61 seconds after the
			// request.
			if (secondsLeft <= 0) {
				timer.cancel();
				btn_GetSms.setText("获取短信验证码");
				btn_GetSms.setEnabled(true);
			} else {
				String str = "距离再次发送:" + String.valueOf(secondsLeft) + "秒";
				btn_GetSms.setText(str);
			}
			break;
		case 2:
			if (msg.arg1 == 1) {
				// The server's status message is kept as the id of this code request and sent back
				// when validating.
				generatedUuid = message;
				btnValidate.setVisibility(View.VISIBLE);
				application.showMsg(this, "提交成功",
						"短信将在1分钟内发出\n请查收并填入短信验证码\nUUID=" + message,
						0);
			} else {
				application.showMsg(this, "验证码发送失败", message,
						2);
			}
			break;
		case 3:
			if (msg.arg1 == 1) {
				uuid = message;
				rl_reset.setVisibility(View.VISIBLE);
			}
			break;
		case 4:
			if (msg.arg1 == 1) {
				Intent intent = new Intent();
				intent.putExtra("phone", ed_phone.getText().toString());
				intent.putExtra("pass", ed_Pass1.getText().toString());
				setResult(RESULT_OK, intent);
				application.showMsg(this, "注册成功", message,
						0);
				// The result is set first, so the caller receives phone and password; the delayed
				// finish keeps the success dialog visible for three seconds.
				handle.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 3000);
			} else {
				application.showMsg(this, "注册失败", message, 2);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btn_Back) {
			finish();
			return;
		}
		if (v == btn_GetSms) {
			String phone = ed_phone.getText().toString();
			if (!StringUtils.isMobileNO_XWH(phone)) {
				ed_phone.requestFocus();
				ed_phone.setError("请输入有效的手机号码!");
				return;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			// The phone number, the code and the password are each RSA-encrypted with
			// application.publicKey before posting.
			map.put("phone", RSA.encrypt(application.publicKey, phone));
			xwhApi.PostJson(
					"http://www.service.example/app/sms_validate_code.do", map,
					null, 2, handle);
			btn_GetSms.setEnabled(false);
			timer = new Timer();
			// counts down the seconds until another code may be requested
			TimerTask task = new TimerTask() {
				int i = 60;

				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					// i is post-decremented, so the first message carries 60 and the next one 59.
					msg.obj = Integer.valueOf(this.i--);
					handle.sendMessage(msg);
				}
			};
			timer.schedule(task, 1000L, 1000L);
		}
		if (v == btnValidate) {
			String code = ed_sms.getText().toString();
			// Only the length is checked here, not whether the characters are digits.
			if (code.length() != 6) {
				ed_sms.setError("请输入6位验证码!");
				return;
			}
			code = RSA.encrypt(application.publicKey, code);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("code", code);
			map.put("generatedUuid", generatedUuid);
			xwhApi.PostJson(
					"http://www.service.example/app/commons/validate_sms_code.do",
					map, null, 3, handle);
		}
		if (v == btn_SetPwd) {
			String p1 = ed_Pass1.getText().toString();
			String p2 = ed_Pass2.getText().toString();
			// Both fields must pass isPass before they are compared, so the mismatch error appears
			// only when each is valid on its own.
			if (!StringUtils.isPass(p1)) {
				ed_Pass1.setError("无效密码!");
				return;
			}
			if (!StringUtils.isPass(p2)) {
				ed_Pass2.setError("无效密码!");
				return;
			}
			if (!p1.equals(p2)) {
				ed_Pass2.setError("2次输入密码不同!");
				return;
			}
			p1 = RSA.encrypt(application.publicKey, p1);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("uuid", uuid);
			map.put("pass", p1);
			xwhApi.PostJson(
					"http://www.service.example/app/register.do", map,
					null, 4, handle);
		}
	}

	// fills in the verification code from an incoming SMS and submits it
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras == null)
				return;
			Object pdus = extras.get("pdus");
			if (pdus == null)
				return;
			// The pdus extra holds one raw PDU per part of a multipart SMS; each is decoded, and
			// the bodies are joined in order.
			SmsMessage[] smsMessages = new SmsMessage[((Object[]) pdus).length];

			for (int i = 0; i < smsMessages.length; i++) {
				smsMessages[i] = SmsMessage
						.createFromPdu((byte[]) ((Object[]) pdus)[i]);
			}
			// The sender address is only printed; the match below relies on the body alone.
			String address = smsMessages[0].getOriginatingAddress();
			String str = "";
			int length = smsMessages.length;
			for (int j = 0; j < length; j++) {
				str = str + smsMessages[j].getMessageBody();
			}
			System.out.println("address: " + address);
			if (!TextUtils.isEmpty(str))
				if ((str.length() > 13) && (str.startsWith("【示例平台】"))) {
					Pattern p = Pattern.compile("[^0-9]");
					Matcher m = p.matcher(str);
					ed_sms.setText(m.replaceAll("").trim());
					// Calling onClick directly reuses the six-character check, so a body with
					// extra digits gets the length error instead of being sent.
					onClick(btnValidate);
				}
		}
	}

}
