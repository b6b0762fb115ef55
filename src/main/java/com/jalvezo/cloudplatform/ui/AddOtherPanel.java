/*
 * Adds a sub-device of the kind named by the "type" extra by pairing it with a forwarding device
 * the member already has. onCreate fills one spinner with matching sub-devices labelled "ssid
 * name" and another with eligible member devices labelled "id name". Choosing a sub-device parses
 * its configuration entries and shows them for editing via message 0. The OK button checks every
 * field, resolves the chosen member device to its equipment-details id, saves the record through
 * saveEdToLocal and closes.
 */
package com.jalvezo.cloudplatform.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.EquipmentConfigListAdapter;
import com.jalvezo.cloudplatform.bean.Equipment;
import com.jalvezo.cloudplatform.bean.EquipmentConfigJson;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.xwhApplication;

import java.util.ArrayList;
import java.util.List;

public class AddOtherPanel extends xwhActivity {
	@BindView(id = R.id.tvName)
	private TextView tvTitle;

	@BindView(id = R.id.spinner2)
	private Spinner deviceSpinner;

	@BindView(id = R.id.spinner3)
	private Spinner targetSpinner;

	@BindView(id = R.id.ed_Name)
	private EditText ed_Name;

	@BindView(id = R.id.listView)
	private ListView listView;

	@BindView(id = R.id.btnOK, click = true)
	private Button btnOK;

	/**
	 * Backs the sub-device spinner; the text before the first space is the ssid, which later
	 * look-ups split out, so they rely on an ssid holding no space.
	 */
	private List<String> deviceLabels = new ArrayList<String>();
	/**
	 * Backs the forwarding-device spinner; the text before the first space is the member equipment
	 * id, parsed back with Long.valueOf in onClick.
	 */
	private List<String> memberDeviceLabels = new ArrayList<String>();
	/**
	 * An empty string means nothing is chosen; onClick checks both selections against "".
	 */
	private String selectedDevice = "";
	private String selectedTarget = "";

	/**
	 * Set only when a sub-device is chosen, so it is non-null whenever selectedDevice is not
	 * empty; onClick reads the values back from the same objects handed to the list adapter.
	 */
	private List<EquipmentConfigJson> configJsons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_other);

		AnnotateUtil.initBindView(this);

		// A null type throws on the first equals; a type other than the four handled leaves both
		// spinners empty, so OK stops at the first check.
		String type = this.getIntent().getStringExtra("type");

		// device
		if (type.equals("HSL")) {
			for (Equipment e : this.application.equipmentListSub
					.getEquipmentList()) {
				if (e.getSsid().startsWith("HSL")) {
					deviceLabels.add(e.getSsid() + " " + e.getName());
				}
			}

			tvTitle.setText("添加智能门锁");

			// Door-lock sub-devices are offered only member devices whose properties report
			// isHaoLiShi; entries without properties are skipped.
			for (MemberEquipmentDetails de : xwhApplication.memberEquipmentDetailsList
					.getMes()) {
				if (de.getEquipmentDetails().getEquipment().getProp() != null) {
					if (de.getEquipmentDetails().getEquipment().getProp()
							.isHaoLiShi())
						memberDeviceLabels.add(de.getId() + " " + de.getName());
				}

			}
		}

		// device
		if (type.equals("RS485KK")) {
			for (Equipment e : this.application.equipmentListSub
					.getEquipmentList()) {
				if (e.getSsid().startsWith("RS485KK")) {
					deviceLabels.add(e.getSsid() + " " + e.getName());
				}
			}

			tvTitle.setText("添加智能空开");

			// For this kind, member devices lacking 485 support have their equipment name printed
			// to standard output; the other two RS485 kinds skip them silently.
			for (MemberEquipmentDetails de : xwhApplication.memberEquipmentDetailsList
					.getMes()) {
				if (de.getEquipmentDetails().getEquipment().getProp() != null
						&& de.getEquipmentDetails().getEquipment().getProp()
								.is485()) {
					memberDeviceLabels.add(de.getId() + " " + de.getName());
				} else {
					System.out.println(de.getEquipmentDetails().getEquipment()
							.getName());
				}

			}
		}

		// device
		if (type.equals("RS485WK")) {
			for (Equipment e : this.application.equipmentListSub
					.getEquipmentList()) {
				if (e.getSsid().startsWith("RS485WK")) {
					deviceLabels.add(e.getSsid() + " " + e.getName());
				}
			}

			tvTitle.setText("添加中央空调控制器");

			for (MemberEquipmentDetails de : xwhApplication.memberEquipmentDetailsList
					.getMes()) {
				if (de.getEquipmentDetails().getEquipment().getProp() != null) {
					if (de.getEquipmentDetails().getEquipment().getProp()
							.is485())
						memberDeviceLabels.add(de.getId() + " " + de.getName());
				}

			}
		}

		// device
		if (type.equals("RS485MUSIC")) {
			for (Equipment e : this.application.equipmentListSub
					.getEquipmentList()) {
				if (e.getSsid().startsWith("RS485MUSIC")) {
					deviceLabels.add(e.getSsid() + " " + e.getName());
				}
			}

			tvTitle.setText("添加背景音乐");

			for (MemberEquipmentDetails de : xwhApplication.memberEquipmentDetailsList
					.getMes()) {
				if (de.getEquipmentDetails().getEquipment().getProp() != null) {
					if (de.getEquipmentDetails().getEquipment().getProp()
							.is485())
						memberDeviceLabels.add(de.getId() + " " + de.getName());
				}

			}
		}

		// target
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, memberDeviceLabels);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		targetSpinner.setAdapter(adapter2);

		targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes memberDeviceLabels directly because the adapter was built over
				// that same list.
				selectedTarget = memberDeviceLabels.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedTarget = "";
			}
		});

		// device
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, deviceLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deviceSpinner.setAdapter(adapter);

		deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedDevice = deviceLabels.get(position);

				// Looks the device up by the ssid part of its label and parses its stored
				// configuration; the message 0 then makes onMsg show the entries.
				Equipment equipment = AddOtherPanel.this.application
						.getEquipment(deviceLabels.get(position).split(" ")[0]);

				configJsons = EquipmentConfigJson.fromJson(equipment
						.getConfigJson());
				xwhHandle.sendEmpty(0, handle);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedDevice = "";
			}
		});
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);

		switch (msg.what) {
		// A new adapter is built on each selection, so switching devices replaces the list and any
		// values typed for the previous device.
		case 0:// 加载配置
			EquipmentConfigListAdapter adapter = new EquipmentConfigListAdapter(
					this, configJsons);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == btnOK) {
			if (selectedDevice.equals("")) {
				this.application.showMsg(this, "请选择", "必须选择添加类型", 1);
				deviceSpinner.requestFocus();
				return;
			}

			{
				// Every configuration entry must have a non-empty value; the first empty one is
				// named in the message and stops the save.
				for (EquipmentConfigJson ecj : configJsons) {
					if (ecj.getValue() == null || ecj.getValue().length() == 0) {
						this.application.showMsg(this, "请输入", ecj.getName()
								+ "必须输入值", 1);
						return;
					}
				}
			}

			{
				if (selectedTarget.equals("")) {
					this.application.showMsg(this, "请选择", "必须选择转发设备", 1);
					targetSpinner.requestFocus();
					return;
				}
			}

			{
				if (ed_Name.getText().toString().equals("")) {
					this.application.showMsg(this, "请输入", "必须输入设备名称", 1);
					ed_Name.requestFocus();
					return;
				}
			}

			String name = ed_Name.getText().toString();
			String equipmentSsid = selectedDevice.split(" ")[0];
			// Parses the id part of the target label, e.g. "42 Hall" gives 42.
			long memberEquipmentId = Long.valueOf(selectedTarget.split(" ")[0]);

			String did = "";
			// Finds the chosen member device and takes its equipment-details id as did; if several
			// match the last wins, and with no match did stays empty.
			for (MemberEquipmentDetails de : xwhApplication.memberEquipmentDetailsList
					.getMes()) {
				if (de.getId() == memberEquipmentId) {
					did = String.valueOf(de.getEquipmentDetails().getId());
				}
			}

			String configJson = EquipmentConfigJson.toJsonArray(configJsons);

			// The record combines the name, ssid, did and configuration JSON, with 3 and the two
			// empty strings passed as fixed values.
			this.application.saveEdToLocal(3, name, "", equipmentSsid,
					did, "", configJson);

			// Closes without setting a result.
			finish();
		}
	}
}
