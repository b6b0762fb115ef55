/*
 * Manages the commands of one piece of equipment, whose id arrives in the intent extra "id". All
 * server calls go through xwhApi.PostJson and come back to onMsg with a code in what: 1 for the
 * list request, 2 for create, update and delete. A successful list replaces commands and rebuilds
 * the ListView from it. Any successful change triggers a fresh list request, so after an edit the
 * screen shows the server's state.
 */
package com.jalvezo.cloudplatform.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.bean.URLs;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommand;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommandList;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 设备的命令管理: 列出设备(extra id为设备详情id)的命令，添加、修改、删除
 */
public class CommandPanel extends xwhActivity implements View.OnClickListener {
	@BindView(click = true, id = R.id.btnMenu)
	private Button btnMenu;
	@BindView(id = R.id.lvList)
	private ListView lvList;
	private long edId;
	private zaEquipmentCommandList commands = new zaEquipmentCommandList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		AnnotateUtil.initBindView(this);
		// Defaults to 0 if the caller passes no id.
		edId = getIntent().getLongExtra("id", 0);
		lvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				xwhShowAlert.showList(CommandPanel.this, "命令操作", new String[]{"修改命令", "删除命令"}, "取消", new xwhShowAlert.OnAlertSelectId() {
					@Override
					public void onClick(int which) {
						// position indexes commands.getList() because the adapter in onMsg is
						// built from that list in the same order.
						zaEquipmentCommand command = commands.getList().get(position);
						if (which == 0) edit(command);
						if (which == 1) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", command.getCommandId());
							xwhApi.PostJson(URLs.ED_COMMAND_DELETE, map, null, 2, handle);
						}
					}
				}, null);
				// Returning true consumes the long press, so no ordinary item click follows.
				return true;
			}
		});
		getCommands();
	}

	private void getCommands() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("edId", edId);
		xwhApi.PostJson(URLs.ED_COMMAND_LIST, map, null, 1, handle);
	}

	/**
	 * 输入命令名称和命令值，command为null时添加
	 */
	private void edit(final zaEquipmentCommand command) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(this);
		name.setHint("命令名称");
		final EditText value = new EditText(this);
		value.setHint("命令值");
		// When editing, both fields start with the current values. An empty input is still sent as
		// it is.
		if (command != null) {
			name.setText(command.getCommandName());
			value.setText(command.getCommandValue());
		}
		layout.addView(name);
		layout.addView(value);
		new AlertDialog.Builder(this).setTitle(command == null ? "添加命令" : "修改命令").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("commandName", name.getText().toString());
						map.put("commandValue", value.getText().toString());
						// A new command is tied to the equipment by edId. An existing one is
						// addressed by its own command id.
						if (command == null) {
							map.put("edId", edId);
							xwhApi.PostJson(URLs.ED_COMMAND_CREATE, map, null, 2, handle);
						} else {
							map.put("id", command.getCommandId());
							xwhApi.PostJson(URLs.ED_COMMAND_UPDATE, map, null, 2, handle);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onMsg(Message msg) {
		super.onMsg(msg);
		JSONObject json = (JSONObject) msg.obj;
		// arg1 other than 1 means failure: the server's statusMessage is shown, and neither the
		// list nor the commands field changes.
		if (msg.arg1 != 1) {
			application.showMsg(this, "命令管理", json.optString("statusMessage"), 2);
			return;
		}
		if (msg.what == 1) {
			commands = zaEquipmentCommandList.parse(json);
			List<String> names = new ArrayList<String>();
			for (zaEquipmentCommand c : commands.getList()) {
				names.add(c.getCommandName() + "  " + c.getCommandValue());
			}
			lvList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		}
		// Code 2 only follows create, update or delete, so a success reloads the list to show the
		// change.
		if (msg.what == 2) getCommands();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// btnMenu opens the dialog with null, which takes the create branch.
		if (v == btnMenu) edit(null);
	}
}
