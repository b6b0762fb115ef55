/*
 * Holds one device command parsed from a JSON object: model id, command id, name, value, two
 * encoding orders, remark, type, an optional property object and reply-match text. The static
 * parseJ builds it, and zaEquipmentCommandList and zaEquipmentScene call parseJ once for each
 * element of their command arrays. The checked flag is not read from JSON and stays false until
 * setChecked is called.
 */
package com.jalvezo.cloudplatform.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备命令
 *
 */
public class zaEquipmentCommand extends Entity {

	private long equipmentDetailsId; // 设备型号ID
	private long commandId; // id
	private String commandName; // 命令名称
	private String commandValue; // 命令值
	private int orderValue; // 指令编码顺序
	
	private int userOrderValue; // 用户编码顺序
	/**
	 * Marked transient, so default Java serialization and Gson's default settings leave it out; it
	 * is null whenever the JSON gave no usable property object.
	 */
	private transient JSONObject commandProperty; // 指令属性
	private String commandReplyMatch; // 回复匹配
	
	private String remark;// 备注
	private int commandType; // 指令类型
	
	private boolean isChecked; // 中间变量，是否选中了。
	
	/**
	 * Reads keys in a fixed order and stops at the first one that is missing or of the wrong type.
	 * The JSONException is printed, not thrown, and the partly filled object is returned, so later
	 * fields keep 0, null or false.
	 */
	public static zaEquipmentCommand parseJ(JSONObject jobj) {
		zaEquipmentCommand eq = new zaEquipmentCommand();
		try {
			eq.setEquipmentDetailsId(jobj.getInt("equipmentDetailsId"));
			eq.setCommandId(jobj.getInt("commandId"));
			eq.setCommandName(jobj.getString("commandName"));
			eq.setCommandValue(jobj.getString("commandValue"));
			eq.setOrderValue(jobj.getInt("orderValue"));
			eq.setRemark(jobj.getString("remark"));
			eq.setCommandType(jobj.getInt("commandType"));
			
			eq.setUserOrderValue(jobj.getInt("userOrderValue"));
			// The property is read as an object only when its text form is non-empty and not the
			// word null; otherwise commandProperty stays null and parsing goes on to
			// commandReplyMatch.
			String s = jobj.getString("commandProperty");
			if(s != null && (!s.equals("")) && (!s.equals("null"))){
				eq.setCommandProperty(jobj.getJSONObject("commandProperty"));
			}
			eq.setCommandReplyMatch(jobj.getString("commandReplyMatch"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return eq;
	}
	
	public long getEquipmentDetailsId() {
		return equipmentDetailsId;
	}

	public void setEquipmentDetailsId(long equipmentDetailsId) {
		this.equipmentDetailsId = equipmentDetailsId;
	}

	public long getCommandId() {
		return commandId;
	}

	public void setCommandId(long commandId) {
		this.commandId = commandId;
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

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
