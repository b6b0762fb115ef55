/*
 * Runs the password reset as three server round trips, each returning to onMsg under its own what
 * code: 2 sends the SMS, 3 checks the code and 4 sets the new password. Code 1 carries countdown
 * ticks from the timer. Each step stores or reveals what the next one needs: generatedUuid and the
 * validate button after step 2, uuid and the reset panel after step 3. On success the phone and
 * plain password are returned with RESULT_OK and the screen closes.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.RSA;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.bean.URLs;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 找回密码: 手机号 -> 短信验证码 -> 新密码，成功后把手机号和密码交回登录页
 */
public class FindPassword extends xwhActivity implements View.OnClickListener {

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
	@BindView(id = R.id.rl_reset)
	private RelativeLayout rl_reset;
	private Timer timer;
	private String generatedUuid, uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		AnnotateUtil.initBindView(this);
		btn_SetPwd.setText("重设密码");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so the timer thread posts no more ticks after the screen is gone.
		if (timer != null) timer.cancel();
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		// Code 1 carries an Integer, not a JSONObject, so no status message is read for it.
		String message = msg.what == 1 || msg.obj == null ? "" : ((JSONObject) msg.obj).optString("statusMessage");
		switch (msg.what) {
		case 1:
			int secondsLeft = (Integer) msg.obj;
			if (secondsLeft <= 0) {
				// Ticks run 60, 59 ... 1, one second apart, starting one second after the press.
				// The tick with 0 stops the timer and re-enables the button.
				timer.cancel();
				btn_GetSms.setText("获取短信验证码");
				btn_GetSms.setEnabled(true);
			} else {
				btn_GetSms.setText("距离再次发送:" + secondsLeft + "秒");
			}
			break;
		case 2:
			if (msg.arg1 == 1) {
				generatedUuid = message;
				btnValidate.setVisibility(View.VISIBLE);
				application.showMsg(this, "提交成功", "短信将在1分钟内发出\n请查收并填入短信验证码", 0);
			} else {
				application.showMsg(this, "验证码发送失败", message, 2);
			}
			break;
		case 3:
			if (msg.arg1 == 1) {
				uuid = message;
				rl_reset.setVisibility(View.VISIBLE);
			} else {
				application.showMsg(this, "验证失败", message, 2);
			}
			break;
		case 4:
			if (msg.arg1 == 1) {
				Intent intent = new Intent();
				intent.putExtra("phone", ed_phone.getText().toString());
				intent.putExtra("pass", ed_Pass1.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			} else {
				application.showMsg(this, "重设密码失败", message, 2);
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
		Map<String, Object> map = new HashMap<String, Object>();
		if (v == btn_GetSms) {
			String phone = ed_phone.getText().toString();
			if (!StringUtils.isMobileNO_XWH(phone)) {
				ed_phone.setError("请输入有效的手机号码!");
				return;
			}
			map.put("phone", RSA.encrypt(application.getPublicKey(), phone));
			xwhApi.PostJson(URLs.FIND_PASS, map, null, 2, handle);
			// The button is disabled and the countdown starts as soon as the request is sent,
			// whatever the reply.
			btn_GetSms.setEnabled(false);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				int i = 60;

				@Override
				public void run() {
					// This runs on the timer thread, so the count is posted through handle and
					// shown on the UI thread. i-- sends the current value before lowering it.
					handle.sendMessage(handle.obtainMessage(1, i--));
				}
			}, 1000L, 1000L);
		}
		if (v == btnValidate) {
			String code = ed_sms.getText().toString();
			if (code.length() != 6) {
				ed_sms.setError("请输入6位验证码!");
				return;
			}
			map.put("code", RSA.encrypt(application.getPublicKey(), code));
			// Sends the id from the SMS step along with the code. It is null if no SMS step has
			// succeeded.
			map.put("generatedUuid", generatedUuid);
			xwhApi.PostJson(URLs.VALIDATE_SMS_CODE, map, null, 3, handle);
		}
		if (v == btn_SetPwd) {
			String p1 = ed_Pass1.getText().toString();
			if (!StringUtils.isPass(p1)) {
				ed_Pass1.setError("无效密码!");
				return;
			}
			// Both entries must match exactly, after p1 has passed StringUtils.isPass.
			if (!p1.equals(ed_Pass2.getText().toString())) {
				ed_Pass2.setError("2次输入密码不同!");
				return;
			}
			map.put("uuid", uuid);
			map.put("pass", RSA.encrypt(application.getPublicKey(), p1));
			xwhApi.PostJson(URLs.R_SET_PASS, map, null, 4, handle);
		}
	}
}
