/*
 * Acts as an infrared remote control screen for one child device, picking a TV, set-top box,
 * network box, projector, fan or DVD layout from the device's ssid. On start it loads the device
 * and its parent by MAC, reads the IR settings from the device's config JSON, and checks the
 * parent's reachability with heartbeat requests. Handler replies arrive in onMsg by request code
 * and chain onward: a gateway heartbeat leads to a device heartbeat, a fetched code leads to a
 * server config upload, and a successful upload leads to a local save. A key tap turns the stored
 * code string into a 10-byte frame and sends it encrypted over UDP, directly, through a gateway or
 * through the cloud relay.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.IrType;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.bean.xwhBase64;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.common.xwhWifiManage;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IrPanel extends xwhActivity {
	/**
	 * Intent extra "id" (default 0); used to look up this device and later to record its link
	 * state in the application.
	 */
	long id;

	private MemberEquipmentDetails me;
	private EquipmentDetails ed;
	/**
	 * Parent device details, refreshed after each accepted heartbeat; its index and random key
	 * every encrypted command and reply, and its IPs and remote port are the forward targets.
	 */
	private EquipmentDetails f_ed;
	@BindView(id = R.id.equipment_net_t)
	private TextView equipment_net_t;
	@BindView(id = R.id.equipment_net_s)
	private ImageView equipment_net_s;
	@BindView(id = R.id.tvInfo)
	private TextView tvInfo;
	@BindView(id = R.id.equipmentTV)
	private TextView tvTitle;
	@BindView(id = R.id.btn_Config)
	private Button btn_config;
	/**
	 * Set from the ssid to 2..7; selects both the key range accepted in onClick and the row of
	 * keyCodeMappings used for the log text.
	 */
	private int identifyType = 2;

	/**
	 * These entries are read by key from the config JSON; cases 4 and 11 rebuild the whole config
	 * from their values, so both lists need any key added here.
	 */
	private EquipmentConfigJson irCon;
	private EquipmentConfigJson irInterval;
	private EquipmentConfigJson irModel;
	private EquipmentConfigJson irIndex;
	private EquipmentConfigJson irCode;
	private EquipmentConfigJson irCodeIndex;
	private EquipmentConfigJson irCodeCurrectIndex;

	private MemberEquipmentDetails f_me;

	private String deviceTypeNames[] = { "未知", "空调", "电视", "电视机顶盒", "网络机顶盒", "投影机", "电风扇", "影碟机" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		id = getIntent().getLongExtra("id", 0);
		me = application.getMemberEquipment(id);
		ed = me.getEquipmentDetails();
		f_ed = application.getEquipmentDetails_byMac(ed.getParentMac()).getEquipmentDetails();

		// The checks are independent, so only an exact ssid match sets the layout and type.
		if (ed.getEquipment().getSsid().equals("IRTV")) {
			identifyType = 2;
			setContentView(R.layout.activity_ir_tv);
		}
		if (ed.getEquipment().getSsid().equals("IRSTB")) {
			identifyType = 3;
			setContentView(R.layout.activity_ir_tvbox);
		}
		if (ed.getEquipment().getSsid().equals("IRNETBOX")) {
			identifyType = 4;
			setContentView(R.layout.activity_ir_netbox);
		}
		if (ed.getEquipment().getSsid().equals("IRDLP")) {
			identifyType = 5;
			setContentView(R.layout.activity_ir_projector);
		}
		if (ed.getEquipment().getSsid().equals("IRFAN")) {
			identifyType = 6;
			setContentView(R.layout.activity_ir_fan);
		}
		if (ed.getEquipment().getSsid().equals("IRDVD")) {
			identifyType = 7;
			setContentView(R.layout.activity_ir_dvd);
		}
		EquipmentConfigJson.fromJson(ed.getConfigJson());

		irCon = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCon");
		irInterval = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irInterval");
		irModel = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irModel");
		irIndex = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irIndex");
		irCode = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCode");
		irCodeIndex = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCodeIndex");
		irCodeCurrectIndex = EquipmentConfigJson.getConfig(ed.getConfigJson(), "irCodeCurrectIndex");

		// Binding runs after setContentView, because the annotated views are looked up in the
		// layout just set; UpdataUI and getStatus need them.
		AnnotateUtil.initBindView(this);

		if (application.isXWH()) {
			tvInfo.setVisibility(View.VISIBLE);
		} else {
			tvInfo.setVisibility(View.INVISIBLE);
		}

		UpdataUI();
		getStatus();
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);

		// Request codes used in this class: 0 gateway heartbeat, 1 and 2 device heartbeats, 4 code
		// fetch, 10 UDP replies, 11 config upload; arg1 == 1 marks success.
		switch (msg.what) {
		case 0:
			// Gateway reply chooses the device heartbeat: success tries getHB_L answering as 1,
			// failure goes to getHB_Y answering as 2.
			if (msg.arg1 == 1) {
				application.getHB_L(f_ed, handle, 1);
			} else {
				application.getHB_Y(f_ed, handle, 2);
			}
			break;
		case 1:
			if (msg.arg1 == 1) {
				// When setHB accepts the data, the parent is re-read so f_ed carries fresh index
				// and random before the "13" command is built with them; link state 1 is stored.
				DeviceHbData hbData = DeviceHbData.parse((JSONObject) msg.obj);
				if (application.setHB(hbData, 1)) {
					f_me = application.getEquipmentDetails_byMac(ed.getParentMac());
					f_ed = f_me.getEquipmentDetails();

					equipment_net_t.setText("设备连接正常");
					application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(1);
					equipment_net_s.setImageResource(R.drawable.ky_net_on);
					sendML(xwhCommon.makeAes256Command("13", "0", "", true, f_ed.getIndex(), f_ed.getRandom()));
				}
			} else {
				// A failed first heartbeat falls back to the second path, so a device reachable
				// only that way still connects.
				application.getHB_Y(f_ed, handle, 2);
			}
			break;
		case 2:
			if (msg.arg1 == 1) {
				JSONObject hbObject = null;
				// A reply object that is not a JSONObject leaves hbObject null and the case does
				// nothing.
				try {
					hbObject = (JSONObject) msg.obj;
				} catch (Exception e) {
				}
				if (hbObject != null) {
					DeviceHbData hbData = DeviceHbData.parse(hbObject);
					if (application.setHB(hbData, 2)) {
						f_me = application.getEquipmentDetails_byMac(ed.getParentMac());
						f_ed = f_me.getEquipmentDetails();

						equipment_net_t.setText("设备连接正常");
						application.getMemberEquipment(id).getEquipmentDetails().setIsLinked(2);
						equipment_net_s.setImageResource(R.drawable.ky_net_on);
						sendML(xwhCommon.makeAes256Command("13", "0", "", true, f_ed.getIndex(), f_ed.getRandom()));
					} else {
						// Both a rejected heartbeat and a failed request end in the offline
						// dialog.
						showNetErr();
					}
				}
			} else {
				showNetErr();
			}
			break;
		case 4:
			if (msg.arg1 == 1) {
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					// The reply needs a "Code" object with "index" and "code"; a missing key
					// throws, the catch below logs it, and no upload is sent.
					jsonObject = jsonObject.getJSONObject("Code");

					ArrayList<EquipmentConfigJson> list = new ArrayList<EquipmentConfigJson>();

					EquipmentConfigJson ec0 = new EquipmentConfigJson("次数", "irCon", "1", irCon.getValue(),
							"input", "");
					// The interval is always written as "3", not the stored irInterval value.
					EquipmentConfigJson ec1 = new EquipmentConfigJson("间隔", "irInterval", "1", "3",
							"input", "");
					EquipmentConfigJson ec2 = new EquipmentConfigJson("品牌序号", "irModel", "1", irModel.getValue(), "input",
							"");
					String curIndex = jsonObject.getString("index");
					irIndex.setValue(curIndex);
					EquipmentConfigJson ec3 = new EquipmentConfigJson("代码序号", "irIndex", "1", curIndex, "input",
							"");
					EquipmentConfigJson ec4 = new EquipmentConfigJson("代码", "irCode", "1", jsonObject.getString("code"),
							"input", "");
					irCode.setValue(jsonObject.getString("code"));
					EquipmentConfigJson ec5 = new EquipmentConfigJson("序号数组", "irCodeIndex", "1", irCodeIndex.getValue(),
							"input", "");
					// Finds the fetched index in the comma list; e.g. list "5,12,30" and index
					// "12" gives position 1. With no match c stays 0 and irCodeCurrectIndex keeps
					// its old value.
					int c = 0;
					String[] codeArray = irCodeIndex.getValue().split(",");
					for (int i = 0; i < codeArray.length; i++) {
						if (codeArray[i].equals(curIndex)) {
							irCodeCurrectIndex.setValue(String.valueOf(i));
							c = i;
							break;
						}
					}

					EquipmentConfigJson ec6 = new EquipmentConfigJson("当前序号", "irCodeCurrectIndex", "1", String.valueOf(c),
							"input", "");

					EquipmentConfigJson ec7 = new EquipmentConfigJson("遥控样式", "irControl", "1", "1", "input",
							"");

					// ec4 is added before ec2; case 11 uses the same order so both writes give the
					// same JSON layout.
					list.add(ec0);
					list.add(ec1);
					list.add(ec4);
					list.add(ec2);
					list.add(ec3);
					list.add(ec5);
					list.add(ec6);
					list.add(ec7);

					String json_config = EquipmentConfigJson.toJsonArray(list);
					// The local config changes before the server answers; it is saved to storage
					// only in case 11.
					ed.setConfigJson(json_config);

					// The config is Base64-encoded for the upload, whose result comes back as
					// request code 11.
					json_config = xwhBase64.encode(json_config.getBytes());
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("id", ed.getId());
					params.put("config", json_config);

					xwhApi.PostJson("http://www.iot-vendor.example/app/ed/updateDeviceConfigJson.do", params,
							null, 11, handle);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 10:
			if (msg.arg1 == 1) {
				String res = (String) msg.obj;

				// Replies are decrypted with the parent's index and random; only those starting
				// with "341" or "130" are logged, others are ignored.
				res = xwhCommon.resolveAes256Command(res, f_ed.getIndex(), f_ed.getRandom());

				if (res.startsWith("341")) {
					tvInfo.append("\n返回:" + res);
				}
				if (res.startsWith("130")) {
					tvInfo.append("\n读温度返回:" + res);
				}
			} else {
				tvInfo.append("\n发送失败");
			}
			break;
		case 11:
			if (msg.arg1 == 1) {
				// Runs after the server accepts the upload; it rebuilds the list from the field
				// values set in case 4, persists it and refreshes the title.
				ArrayList<EquipmentConfigJson> list = new ArrayList<EquipmentConfigJson>();

				EquipmentConfigJson ec0 = new EquipmentConfigJson("次数", "irCon", "1", irCon.getValue(),
						"input", "");
				EquipmentConfigJson ec1 = new EquipmentConfigJson("间隔", "irInterval", "1", "3", "input",
						"");
				EquipmentConfigJson ec2 = new EquipmentConfigJson("品牌序号", "irModel", "1", irModel.getValue(), "input",
						"");
				EquipmentConfigJson ec3 = new EquipmentConfigJson("代码序号", "irIndex", "1", irIndex.getValue(), "input",
						"");
				EquipmentConfigJson ec4 = new EquipmentConfigJson("代码", "irCode", "1", irCode.getValue(), "input",
						"");
				EquipmentConfigJson ec5 = new EquipmentConfigJson("序号数组", "irCodeIndex", "1", irCodeIndex.getValue(),
						"input", "");
				EquipmentConfigJson ec6 = new EquipmentConfigJson("当前序号", "irCodeCurrectIndex", "1",
						irCodeCurrectIndex.getValue(), "input", "");

				EquipmentConfigJson ec7 = new EquipmentConfigJson("遥控样式", "irControl", "1", "1", "input",
						"");

				list.add(ec0);
				list.add(ec1);
				list.add(ec4);
				list.add(ec2);
				list.add(ec3);
				list.add(ec5);
				list.add(ec6);
				list.add(ec7);

				String json_config = EquipmentConfigJson.toJsonArray(list);

				EquipmentConfigJson.fromJson(json_config);
				ed.setConfigJson(json_config);
				application.saveMemberEquipmentDetailsList();
				UpdataUI();
			}
			break;
		}
	}

	private void UpdataUI() {
		// The title shows the device name with the current position in the code list.
		tvTitle.setText(me.getName() + "(" + irCodeCurrectIndex.getValue() + ")");
	}

	private void showNetErr() {
		equipment_net_t.setText("设备不在线");
		equipment_net_s.setImageResource(R.drawable.ky_net_off);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示：");
		builder.setMessage("设备不在线！");
		builder.setNegativeButton("确定", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.create().show();
	}

	/**
	 * Indexed by identifyType; rows 0 and 1 are empty and rows 2..7 hold 25, 23, 23, 22, 22 and 19
	 * key labels, the same bounds onClick checks before sendCmd reads a row.
	 */
	private String[][][] keyCodeMappings = { {}, {},
			{ { "0", "vol-" }, { "1", "ch+" }, { "2", "MENU" }, { "3", "ch-" }, { "4", "vol+" }, { "5", "power" },
					{ "6", "静音" }, { "7", "1" }, { "8", "2" }, { "9", "3" }, { "10", "4" }, { "11", "5" }, { "12", "6" },
					{ "13", "7" }, { "14", "8" }, { "15", "9" }, { "16", "-/--" }, { "17", "0" }, { "18", "AV/TV" },
					{ "19", "返回" }, { "20", "确定" }, { "21", "上" }, { "22", "左" }, { "23", "右" }, { "24", "下" } },
			{ { "0", "待机" }, { "1", "1" }, { "2", "2" }, { "3", "3" }, { "4", "4" }, { "5", "5" }, { "6", "6" },
					{ "7", "7" }, { "8", "8" }, { "9", "9" }, { "10", "导视" }, { "11", "0" }, { "12", "返回" }, { "13", "上" },
					{ "14", "左" }, { "15", "确定" }, { "16", "右" }, { "17", "下" }, { "18", "音量+" }, { "19", "音量-" },
					{ "20", "频道+" }, { "21", "频道-" }, { "22", "菜单" } },
			{ { "0", "电源" }, { "1", "静音" }, { "2", "音量+" }, { "3", "音量-" }, { "4", "频道+（主页）" }, { "5", "频道-（菜单）" },
					{ "6", "上" }, { "7", "左" }, { "8", "OK" }, { "9", "右" }, { "10", "下" }, { "11", "播放/暂停" },
					{ "12", "1" }, { "13", "2" }, { "14", "3" }, { "15", "4" }, { "16", "5" }, { "17", "6" },
					{ "18", "7" }, { "19", "8" }, { "20", "9" }, { "21", "0" }, { "22", "返回" } },
			{ { "0", "开机" }, { "1", "关机" }, { "2", "电脑" }, { "3", "视频" }, { "4", "信号源" }, { "5", "变焦+" },
					{ "6", "变焦-" }, { "7", "画面+" }, { "8", "画面-" }, { "9", "菜单" }, { "10", "确认" }, { "11", "上" },
					{ "12", "左" }, { "13", "右" }, { "14", "下" }, { "15", "退出" }, { "16", "音量+" }, { "17", "音量-" },
					{ "18", "静音" }, { "19", "自动" }, { "20", "暂停" }, { "21", "亮度" } },
			{ { "0", "开关" }, { "1", "开/风速" }, { "2", "摇头" }, { "3", "风类(模式)" }, { "4", "定时" }, { "5", "灯光" },
					{ "6", "负离子" }, { "7", "1" }, { "8", "2" }, { "9", "3" }, { "10", "4" }, { "11", "5" },
					{ "12", "6" }, { "13", "7" }, { "14", "8" }, { "15", "9" }, { "16", "睡眠" }, { "17", "制冷" },
					{ "18", "风量" }, { "19", "低速" }, { "20", "中速" }, { "21", "高速" } },
			{ { "0", "左" }, { "1", "上" }, { "2", "OK" }, { "3", "下" }, { "4", "右" }, { "5", "电源" },
					{ "6", "静音" }, { "7", "快倒" }, { "8", "播放" }, { "9", "快进" }, { "10", "上一曲" }, { "11", "停止" },
					{ "12", "下一曲" }, { "13", "制式" }, { "14", "暂停" }, { "15", "标题" }, { "16", "开关仓" },
					{ "17", "菜单" }, { "18", "返回" } } };

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btn_config) {
			// Each item becomes "position/total , code"; e.g. "5,12" shows "0/2 , 5" and "1/2 ,
			// 12", and the tapped position goes to reGetIrcode.
			String[] codeArray = irCodeIndex.getValue().split(",");
			for (int i = 0; i < codeArray.length; i++) {
				codeArray[i] = String.valueOf(i) + "/" + String.valueOf(codeArray.length) + " , " + codeArray[i];
			}
			android.app.AlertDialog.Builder listDialog = new android.app.AlertDialog.Builder(this);
			listDialog.setTitle("请选择代码序列,总数量:" + codeArray.length);
			listDialog.setItems(codeArray, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					reGetIrcode(which);
					return;
				}
			});
			listDialog.show();
			return;
		}

		// Key buttons carry their key index as a numeric tag; a missing or non-numeric tag is
		// ignored.
		String keyValue = (String) v.getTag();
		if (keyValue == null || !application.isNumeric(keyValue)) {
			return;
		}
		int keyIndex = Integer.valueOf(keyValue);
		// Each range equals the label row length for that type, keeping keyCodeMappings lookups in
		// sendCmd inside the row.
		if (identifyType == 2 && keyIndex >= 0 && keyIndex < 25) {
			sendCmd(keyIndex);
		}
		if (identifyType == 3 && keyIndex >= 0 && keyIndex < 23) {
			sendCmd(keyIndex);
		}
		if (identifyType == 4 && keyIndex >= 0 && keyIndex < 23) {
			sendCmd(keyIndex);
		}
		if (identifyType == 5 && keyIndex >= 0 && keyIndex < 22) {
			sendCmd(keyIndex);
		}
		if (identifyType == 6 && keyIndex >= 0 && keyIndex < 22) {
			sendCmd(keyIndex);
		}
		if (identifyType == 7 && keyIndex >= 0 && keyIndex < 19) {
			sendCmd(keyIndex);
		}
	}

	private void reGetIrcode(int which) {
		int deviceType = 0;
		// Takes the identify of the last IrType whose name equals the equipment name; with no
		// match it stays 0.
		for (IrType irType : application.irTypeList.getIrTypeList()) {
			if (irType.getName().equals(ed.getEquipment().getName())) {
				deviceType = irType.getIdentify();
			}
		}
		// The chosen list position maps back to the code index stored there; the reply arrives as
		// request code 4.
		getIrCode(deviceType, Integer.valueOf(irCodeIndex.getValue().split(",")[which]), handle, 4);
	}

	private void getIrCode(int deviceType, int index, Handler mHandler, int what) {
		// The anonymous map initializer reads deviceType and index, which works because neither
		// parameter is reassigned.
		xwhApi.GetJson(StringUtils.makeURL("http://www.iot-vendor.example/app/ir/getCode.do", new HashMap<String, Object>() {
			{
				put("identifyType", deviceType);
				put("codeIndex", index);
			}
		}), what, mHandler);
	}

	public void sendCmd(int index) {
		final String CmdCode = "11";
		// The code is a comma list of hex bytes: entry 0 goes to d[2], entries 2k+1 and 2k+2 hold
		// key k, and the last four entries are copied to d[5..8]. E.g. key 3 reads arr[7] and
		// arr[8].
		String code = irCode.getValue();
		String[] arr = code.split(",");

		int d[] = new int[10];
		// Every frame starts with 0x30, 0x00.
		d[0] = 0x30;
		d[1] = 0x00;
		d[2] = Integer.valueOf(arr[0], 16);
		d[3] = Integer.valueOf(arr[index * 2 + 1], 16);
		d[4] = Integer.valueOf(arr[index * 2 + 2], 16);
		d[5] = Integer.valueOf(arr[arr.length - 4], 16);
		d[6] = Integer.valueOf(arr[arr.length - 3], 16);
		d[7] = Integer.valueOf(arr[arr.length - 2], 16);
		d[8] = Integer.valueOf(arr[arr.length - 1], 16);
		// last byte is the sum of the preceding bytes
		d[9] = 0;
		for (int i = 0; i < d.length - 1; i++) {
			d[9] += d[i];
		}

		String strIR = CmdCode;
		for (int i = 0; i < d.length; i++) {
			// The sum can exceed a byte, so only its low byte is written; e.g. 0x30+0x80+0xF0 =
			// 0x1A0 gives "A0". Each byte adds two hex digits after the "11" prefix.
			strIR = strIR + String.format("%02X", d[i] & 0xff);
		}
		tvInfo.setText(String.format("发送 键值%s(%s)", keyCodeMappings[identifyType][index][0],
				keyCodeMappings[identifyType][index][1]));
		// The frame goes out as command "34" with sub-code "1", encrypted with the parent's index
		// and random.
		sendML(xwhCommon.makeAes256Command("34", "1", strIR, true, f_ed.getIndex(), f_ed.getRandom()));
	}

	private void sendML(String cmd) {
		String bssid = null;
		// The BSSID is only read while Wi-Fi is connected; otherwise the direct route is skipped.
		if (application.isWifiConnected()) {
			WifiInfo wi = new xwhWifiManage(this).wifiManager.getConnectionInfo();
			if (wi != null) {
				bssid = wi.getBSSID();
			}
		}

		// Direct send to the device's IP on port 50007 when the phone is on the access point the
		// device is bound to and the device is linked.
		if (bssid != null && bssid.equals(ed.getBindAddress()) && ed.isLinked() > 0) {
			xwhApi.UDPSend(ed.getIp(), 50007, cmd, 10, handle);
			return;
		}

		// Link state 1 with a gateway forwards through the gateway on port 8888 to the parent's
		// IP; any other positive state forwards through the cloud IP to the parent's remote IP.
		// With state 0 nothing is sent and no reply arrives.
		if (ed.isLinked() == 1 && xwhApplication.getPgateway() != null) {
			xwhApi.UDPSend(xwhApplication.getPgateway().getEquipmentDetails().getIp(), 8888,
					"forward&" + f_ed.getIp() + "&" + f_ed.getRemotePort() + "&" + cmd, 10, handle);
		} else if (ed.isLinked() > 0) {
			xwhApi.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888,
					"forward&" + f_ed.getRemoteIP() + "&" + f_ed.getRemotePort() + "&" + cmd, 10, handle);
		}
	}

	private void getStatus() {
		// With a gateway and link state 1 the gateway heartbeat runs first (request code 0);
		// otherwise the device heartbeat runs (code 2), whose failure shows the offline dialog.
		if (xwhApplication.getPgateway() != null && ed.isLinked() == 1) {
			application.getGatewayHB(handle, 0);
		} else {
			application.getHB_Y(f_ed, handle, 2);
		}
	}
}
