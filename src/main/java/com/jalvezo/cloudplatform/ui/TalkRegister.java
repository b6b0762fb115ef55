/*
 * Registration screen: the user types or scans a verification code and password, and the button
 * posts them with a push-service channel. The reply (code 1) saves the returned family data, sets
 * RESULT_OK and broadcasts UPDATE_TALK. Scanning opens CaptureActivity with request code 111 and
 * fills the fields from the decoded text.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.karics.library.zxing.android.CaptureActivity;
import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.Talk_Family;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkRegister extends xwhActivity {
    /**
     * Extra keys under which the scan result carries the decoded text and the image.
     */
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";

    @BindView(click=true,id = R.id.btn_Reg)
	private Button btn_Reg;
    
    @BindView(id = R.id.ed_user)
    private EditText ed_user;
    @BindView(id = R.id.ed_pass)
    private EditText ed_pass;
    
    @BindView(id = R.id.qrCodeImage)
    private ImageView qrCodeImage;

	@BindView(click=true,id = R.id.btn_scan)
	private Button btn_scan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_register);
		AnnotateUtil.initBindView(this);
		
		// Registration is disabled only when all three push servers are enabled and none of them
		// has a channel id; any other mix leaves the button usable.
		if(xwhApplication.getInstant().getConfig().server1&&TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId1)){
			if(xwhApplication.getInstant().getConfig().server2&&TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId2)){
				if(xwhApplication.getInstant().getConfig().server3&&TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId3)){
					btn_Reg.setText("绑定失败");
					btn_Reg.setEnabled(false);
				}
				
			}
		}
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		// json is read before the switch and may be null on failure, which the failure branch
		// checks.
		JSONObject json = (JSONObject)msg.obj;
		switch (msg.what) {
		case 1://注册
		{
			if(msg.arg1==1)
			{
				application.showMsg(this, "注册", "成功",0);
				// On success, the family comes from the reply's "object" member and is saved
				// before listeners are told through UPDATE_TALK.
				application.family=Talk_Family.parseJ(json.optJSONObject("object"));
				application.saveFamily();
				setResult(RESULT_OK);
				sendBroadcast(new Intent("UPDATE_TALK"));
				btn_Reg.setText("注册成功");
			}
			else{
				try {
					// A reply without statusMessage throws JSONException, which is only printed;
					// the button still shows the failure.
					application.showMsg(this, "注册失败", json==null?"注册失败":json.getString("statusMessage"), 2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				btn_Reg.setText("注册失败");
			}
		}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v==btn_Reg){
		    Map<String, Object> req = new HashMap<String, Object>();
			req.put("verificationCode", ed_user.getText().toString());
			req.put("verificationPassWord", ed_pass.getText().toString());
			req.put("os", "android");
			req.put("equipmentType", 2);
			
			// Later checks overwrite earlier ones, so the last enabled server wins: with server1
			// and server3 both on, "ali" is sent with channelId3. With none enabled, no push
			// fields are sent.
			if(xwhApplication.getInstant().getConfig().server1){
				req.put("pushServiceType", "xg");
				req.put("noticeIdentifier", xwhApplication.getInstant().getConfig().channelId1);
			}
			if(xwhApplication.getInstant().getConfig().server2){
				req.put("pushServiceType", "baidu");
				req.put("noticeIdentifier", xwhApplication.getInstant().getConfig().channelId2);
			}
			if(xwhApplication.getInstant().getConfig().server3){
				req.put("pushServiceType", "ali");
				req.put("noticeIdentifier", xwhApplication.getInstant().getConfig().channelId3);
			}
			// The reply arrives in onMsg as code 1.
			xwhApi.PostJson("https://www.cloudplatform.example/app/communitycommunicate/register.do", req, null, 1, handle);
		}

		if (v == btn_scan) {
			Intent intent = new Intent(this,CaptureActivity.class);
			startActivityForResult(intent, 111);
		}

	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理扫描结果（在界面上显示）
		if (requestCode == 111) {
			if (resultCode == RESULT_OK) {
				if (null != data) {
					try {
						String content = data.getStringExtra(DECODED_CONTENT_KEY);
						Bitmap bitmap = data.getParcelableExtra(DECODED_BITMAP_KEY);

						// A 42-character code splits into a 38-character user part and a
						// 4-character password; other lengths go wholly into the user field. A
						// missing content extra throws at length() and is swallowed, leaving the
						// fields unchanged.
						if(content.length()==42){
							ed_user.setText(content.substring(0,38));
							ed_pass.setText(content.substring(38));
						}else{
							ed_user.setText(content);
						}
						qrCodeImage.setImageBitmap(bitmap);
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
