/*
 * Holds one trigger condition parsed from JSON. It has the same command fields as
 * zaEquipmentCommand, but an Entity id in place of a command id. parseJ fills it key by key,
 * reading equipmentDetailsId last, and zaEquipmentTriggerConditionList calls it for each list
 * element.
 */
package com.jalvezo.cloudplatform.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备触发条件
 * 
 */
public class zaEquipmentTriggerCondition extends Entity {

	private long equipmentDetailsId; // 设备型号ID
	private String commandName; // 命令名称
	private String commandValue; // 命令值
	private int orderValue; // 指令编码顺序

	private int userOrderValue; // 用户编码顺序
	/**
	 * Transient, so default Java serialization leaves it out; null when the JSON gave no usable
	 * property object.
	 */
	private transient JSONObject commandProperty; // 指令属性
	private String commandReplyMatch; // 回复匹配

	private String remark;// 备注
	private int commandType; // 指令类型

	/**
	 * Not set by parseJ; false until setChecked is called.
	 */
	private boolean Checked; // 中间变量，是否选中了。

	/**
	 * 解析设备触发条件JSON
	 */
	public static zaEquipmentTriggerCondition parseJ(JSONObject jobj) {
		// Keys are read in a fixed order, and the first missing or mistyped one stops parsing. The
		// JSONException is printed and the partly filled object returned, with later fields left
		// at 0, null or false.
		zaEquipmentTriggerCondition eq = new zaEquipmentTriggerCondition();
		try {
			eq.setId(jobj.getLong("id"));
			eq.setCommandName(jobj.getString("commandName"));
			eq.setCommandValue(jobj.getString("commandValue"));
			eq.setOrderValue(jobj.getInt("orderValue"));
			eq.setRemark(jobj.getString("remark"));
			eq.setCommandType(jobj.getInt("commandType"));

			eq.setUserOrderValue(jobj.getInt("userOrderValue"));
			// Read as an object only when its text is non-empty and not the word null; otherwise
			// commandProperty stays null.
			String s = jobj.getString("commandProperty");
			if ((s != null) && (!s.equals("")) && (!s.equals("null"))) {
				eq.setCommandProperty(jobj.getJSONObject("commandProperty"));
			}
			eq.setCommandReplyMatch(jobj.getString("commandReplyMatch"));
			// Read last, so any earlier failure, including a bad commandProperty, leaves the model
			// id at 0.
			eq.setEquipmentDetailsId(jobj.getInt("equipmentDetailsId"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return eq;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandValue() {
		return commandValue;
	}

	public void setCommandValue(String commandValue) {
		this.commandValue = commandValue;
	}

	public int getOrderValue() {
		return orderValue;
	}

	public void setOrderValue(int orderValue) {
		this.orderValue = orderValue;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getCommandType() {
		return commandType;
	}

	public void setCommandType(int commandType) {
		this.commandType = commandType;
	}

	public int getUserOrderValue() {
		return userOrderValue;
	}

	public void setUserOrderValue(int userOrderValue) {
		this.userOrderValue = userOrderValue;
	}

	public JSONObject getCommandProperty() {
		return commandProperty;
	}

	public void setCommandProperty(JSONObject commandProperty) {
		this.commandProperty = commandProperty;
	}

	public String getCommandReplyMatch() {
		return commandReplyMatch;
	}

	public void setCommandReplyMatch(String commandReplyMatch) {
		this.commandReplyMatch = commandReplyMatch;
	}

	public long getEquipmentDetailsId() {
		return equipmentDetailsId;
	}

	public void setEquipmentDetailsId(long equipmentDetailsId) {
		this.equipmentDetailsId = equipmentDetailsId;
	}

	public boolean isChecked() {
		return Checked;
	}

	public void setChecked(boolean checked) {
		Checked = checked;
	}

}
