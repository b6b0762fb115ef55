/*
 * Guides the user to a camera-account token for a phone number, binding the number first when the
 * service reports it unbound, and then queues the camera for upload. Each request runs on a
 * background thread through call, which records in step which request is outstanding. The reply
 * reaches onMsg through handle, and onMsg picks the next request from step and msg.what, where 0
 * means success. The queued entry carries the serial number, phone and token as config fields.
 */
package com.lorreno.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.ui.xwhActivity;
import com.lorreno.business.util.OpenApiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加乐橙摄像机: 用手机号取用户令牌(未绑定时先用短信验证码绑定)，再输入摄像机序列号放入待上传队列
 */
public class LeChengAddActivity extends xwhActivity implements View.OnClickListener {
	static final String APP_ID = "cloudplatform";
	static final String APP_KEY = "cloudplatform-openapi-key";

	@BindView(id = R.id.ed_phone)
	private EditText ed_phone;
	@BindView(id = R.id.ed_sms)
	private EditText ed_sms;
	@BindView(click = true, id = R.id.btn_GetSms)
	private Button btn_GetSms;
	@BindView(click = true, id = R.id.btnValidate)
	private Button btnValidate;
	@BindView(id = R.id.lay_a)
	private LinearLayout lay_a;
	@BindView(id = R.id.editDID)
	private EditText editDID;
	@BindView(id = R.id.editName)
	private EditText editName;
	@BindView(click = true, id = R.id.btnAdd)
	private Button btnAdd;

	private static final int TOKEN = 1, BIND_SMS = 2, BIND = 3, BIND_NO_SMS = 4;
	/**
	 * Tells onMsg which request the next reply belongs to. call sets it before starting the
	 * thread, so it is already in place when the reply arrives.
	 */
	private int step;
	private String phone, userToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_lecheng);
		AnnotateUtil.initBindView(this);
	}

	private String host() {
		return application.getConfig().lechengHost;
	}

	/** OpenApiHelper blocks, so each call runs on its own thread; its reply comes back through handle. */
	private void call(final int next, final Runnable request) {
		step = next;
		new Thread(request).start();
	}

	private void getToken() {
		call(TOKEN, new Runnable() {
			public void run() {
				OpenApiHelper.getUserToken(host(), phone, APP_ID, APP_KEY, handle);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btn_GetSms) {
			phone = ed_phone.getText().toString().trim();
			// Only the length is checked before a token is requested.
			if (phone.length() != 11) {
				ed_phone.setError("请输入有效的手机号码!");
				return;
			}
			getToken();
		}
		if (v == btnValidate) {
			final String code = ed_sms.getText().toString().trim();
			call(BIND, new Runnable() {
				public void run() {
					OpenApiHelper.userBind(host(), phone, APP_ID, APP_KEY, code, handle);
				}
			});
		}
		if (v == btnAdd) {
			String sn = editDID.getText().toString().trim();
			if (TextUtils.isEmpty(sn)) {
				editDID.setError("请输入摄像机序列号");
				return;
			}
			List<EquipmentConfigJson> config = new ArrayList<EquipmentConfigJson>();
			config.add(new EquipmentConfigJson("序列号", "sn", "1", sn, "input", ""));
			config.add(new EquipmentConfigJson("用户", "loginname", "1", phone, "input", ""));
			config.add(new EquipmentConfigJson("令牌", "loginpwd", "1", userToken, "input", ""));
			String name = editName.getText().toString().trim();
			// Queued as type 2, with the serial number in the MAC slot and IPCAM as SSID. An empty
			// name falls back to 摄像机. The queue is saved before the screen closes.
			application.saveEdToLocal(2, TextUtils.isEmpty(name) ? "摄像机" : name, sn, "IPCAM", "", "", EquipmentConfigJson.toJsonArray(config));
			finish();
		}
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		String text = String.valueOf(msg.obj);
		switch (step) {
			case TOKEN:
				// Success carries the token in obj and shows the add section; what 1 means the
				// number is not bound yet.
				if (msg.what == 0) {
					userToken = text;
					lay_a.setVisibility(View.VISIBLE);
				} else if (msg.what == 1) {
					//手机号未绑定: 先用短信验证码绑定
					call(BIND_SMS, new Runnable() {
						public void run() {
							OpenApiHelper.userBindSms(host(), phone, APP_ID, APP_KEY, handle);
						}
					});
				} else {
					application.showMsg(this, "获取令牌失败", text, 2);
				}
				break;
			case BIND_SMS:
				if (msg.what == 0) {
					// The SMS was sent, so the code field and the validate button appear; pressing
					// the button starts BIND.
					ed_sms.setVisibility(View.VISIBLE);
					btnValidate.setVisibility(View.VISIBLE);
				} else {
					//发不了短信时直接绑定
					call(BIND_NO_SMS, new Runnable() {
						public void run() {
							OpenApiHelper.userBindNoSms(host(), phone, APP_ID, APP_KEY, handle);
						}
					});
				}
				break;
			case BIND:
			case BIND_NO_SMS:
				// After either kind of binding the token is requested again, which leads back to
				// the TOKEN case.
				if (msg.what == 0) getToken();
				else application.showMsg(this, "绑定失败", text, 2);
				break;
		}
	}
}
