/*
 * Shows this device's intercom family and opens calling screens from it. getMe posts the notice
 * identifier of the enabled push server to findfamily with reply code 1. On success onMsg parses
 * the family into application.family, saves it, refreshes the three labels and requests unit and
 * special family lists with codes 2 and 4. A 404 reply stores an empty family instead, which
 * InitTalkInfo shows as unregistered and onClick treats as no family. The add button appears only
 * when some enabled server has a channel id, and a successful registration result calls getMe
 * again.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.bean.Talk_Family;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class xwhActivity3 extends xwhActivity implements View.OnLongClickListener {

	@BindView(id = R.id.talk_cell)
	private TextView talk_cell;
	@BindView(id = R.id.talk_room)
	private TextView talk_room;
	@BindView(id = R.id.talk_no)
	private TextView talk_no;
	@BindView(id = R.id.talk_call, click = true)
	private Button talk_call;
	@BindView(id = R.id.img_ico, click = true)
	private ImageView talklogo;

	@BindView(id = R.id.img_Log, longclick = true)
	private ImageView img_Log;
	@BindView(id = R.id.img_icon, longclick = true)
	private ImageView img_icon;
	@BindView(click = true, id = R.id.callCenter)
	private Button callCenter;
	@BindView(click = true, id = R.id.lookUnit)
	private Button lookUnit;
	@BindView(click = true, id = R.id.main_add)
	private Button main_add;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay3);
		AnnotateUtil.initBindView(this);
		talklogo.setOnLongClickListener(this);
		getMe();
		InitTalkInfo();
		// && binds tighter than ||, so the button shows when at least one server is both enabled
		// and has a non-empty channel id.
		if (xwhApplication.getInstant().getConfig().server1
				&& !TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId1)
				|| xwhApplication.getInstant().getConfig().server2
				&& !TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId2)
				|| xwhApplication.getInstant().getConfig().server3
				&& !TextUtils.isEmpty(xwhApplication.getInstant().getConfig().channelId3))
			main_add.setVisibility(View.VISIBLE);
		else
			main_add.setVisibility(View.INVISIBLE);
	}

	public void refresh() {
		getMe();
	}

	private void InitTalkInfo() {
		// Id 0 is the same state the 404 branch stores, so both a missing family and a forgotten
		// one show the unregistered text.
		if (application.family != null && application.family.getId() != 0) {
			talk_cell.setText(application.family.getCommunity()
					.getCommunityName());
			// A family code of 0 puts the unit name in the room label and leaves the number label
			// blank.
			if (application.family.getFamilyCode() != 0) {
				talk_room.setText(application.family.getFamilyName());
				talk_no.setText(String.valueOf(application.family
						.getFamilyCode()));
			} else {
				talk_room.setText(application.family.getUnitName());
				talk_no.setText("");
			}
		} else {
			talk_cell.setText("未注册可视对讲功能");
			talk_room.setText("");
			talk_no.setText("");
		}
	}

	@Override
	public void onMsg(Message msg) {
		// When msg.obj is null, the status reads below are skipped and msgs stays null.
		JSONObject msgs = (JSONObject) msg.obj;
		if (msg.obj != null) {
			try {
				// These reads discard their values; a missing field only prints a stack trace, and
				// handling continues.
				msgs.getString("statusMessage");
				msgs.getInt("statusCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		switch (msg.what) {
		case 1:
			if (msg.arg1 == 1) {
				try {
					// A reply without an "object" field ends in the catch below, leaving the
					// stored family unchanged.
					JSONObject obj = msgs.getJSONObject("object");
					application.family = Talk_Family.parseJ(obj);
					application.saveFamily();
					InitTalkInfo();
					getUnit();
					getSpecial();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// only the cloud's answer that this identifier has no family (404) forgets it
				if (msgs != null && msgs.optInt("statusCode") == 404) {
					application.family = new Talk_Family();
					application.saveFamily();
					InitTalkInfo();
				}
			}
			break;
		case 2:
			break;
		default:
			break;
		}
	}

	private void restartApplication() {
		Intent intent = getPackageManager()
				.getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == main_add) {
			TalkReg();
		}

		// Every button except main_add reads the family's community and codes, so all of them wait
		// for a registered family; main_add is handled before this check.
		if (application.family == null
				|| application.family.getId() == 0)
			return;
		// lookUnit passes the family's building and unit codes with family code 0, while
		// callCenter passes 0 for all three codes, leaving only the community id set.
		if (v == lookUnit) {
			Intent intent = new Intent(this, Talk_out.class);
			intent.putExtra("community", application.family.getCommunity()
					.getId());
			intent.putExtra("buildingCode",
					application.family.getBuildingCode());
			intent.putExtra("unitCode", application.family.getUnitCode());
			intent.putExtra("familyCode", 0);
			startActivity(intent);
		}
		if (v == callCenter) {
			Intent intent = new Intent(this, Talk_out.class);
			intent.putExtra("community", application.family.getCommunity()
					.getId());
			intent.putExtra("buildingCode", 0L);
			intent.putExtra("unitCode", 0L);
			intent.putExtra("familyCode", 0);
			startActivity(intent);
		}
		if (v == talk_call) {
			Intent intent = new Intent(this, Talk_Dial.class);
			startActivity(intent);
		}
	}

	private void getMe() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Each enabled server overwrites the same key, so the last enabled one in the order 1, 2,
		// 3 wins. With server1 and server3 on, channelId3 is sent; with none enabled the map is
		// empty.
		if (xwhApplication.getInstant().getConfig().server1)
			map.put("noticeIdentifier", xwhApplication.getInstant().getConfig().channelId1);
		if (xwhApplication.getInstant().getConfig().server2)
			map.put("noticeIdentifier", xwhApplication.getInstant().getConfig().channelId2);
		if (xwhApplication.getInstant().getConfig().server3)
			map.put("noticeIdentifier", xwhApplication.getInstant().getConfig().channelId3);
		xwhApi.PostJson(
				"http://www.service.example/app/communitycommunicate/findfamily.do",
				map, null, 1, handle);
	}

	private void getUnit() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("communityId", application.family.getCommunity().getId());
		map.put("buildingCode", application.family.getBuildingCode());
		map.put("unitCode", application.family.getUnitCode());
		xwhApi.GetJson(
				StringUtils
						.makeURL(
								"http://www.service.example/app/communitycommunicate/getunitfamilies.do",
								map), 2, handle);
	}

	private void getBuild() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("communityId", application.family.getCommunity().getId());
		map.put("buildingCode", application.family.getBuildingCode());
		xwhApi.GetJson(
				StringUtils
						.makeURL(
								"http://www.service.example/app/communitycommunicate/getbuildfamilies.do",
								map), 3, handle);
	}

	private void getSpecial() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("communityId", application.family.getCommunity().getId());
		xwhApi.GetJson(
				StringUtils
						.makeURL(
								"http://www.service.example/app/communitycommunicate/getspecialfamilies.do",
								map), 4, handle);
	}

	@Override
	public boolean onLongClick(View v) {
		// Opens the family's QR code screen only when a non-empty verification code is stored;
		// otherwise the long press fetches the family again through getMe.
		if (v == talklogo) {
			if (application.family != null && application.family.getVerificationCode() != null
					&& application.family.getVerificationCode().length() > 0) {
				Intent qr = new Intent(this, MyFamilyQrcode.class);
				qr.putExtra("code", application.family.getVerificationCode());
				qr.putExtra("pass",
						application.family.getVerificationPassWord());
				startActivity(qr);
			} else
				getMe();
		}
		if (v == img_Log) {
			application.isXWH();
		}
		if (v == img_icon) {
			if (application.isXWH())
				startActivity(new Intent(this, Activity_Family.class));
		}
		// Returning false leaves the long press unconsumed, so a click listener on the same view
		// may also fire when the finger lifts.
		return false;
	}

	private void TalkReg() {
		Intent intent = new Intent(this, TalkRegister.class);
		// Request code 101 links the registration screen's result to onActivityResult below.
		startActivityForResult(intent, 101);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101) {
			// Only a confirmed registration fetches the family again; a cancelled screen leaves
			// the labels as they were.
			if (resultCode == RESULT_OK) {
				getMe();
			}
		}
	}
}
