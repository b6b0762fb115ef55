/*
 * Holds one gateway linkage entry: this device's serial number, the target device's serial number,
 * filter, send and check command text, enabled weekdays, and a daily time window with a run count.
 * parseJ fills it by turning the JSON object back into text and letting Gson set each field whose
 * name matches a key; no setters are called.
 */
package com.jalvezo.cloudplatform.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;

import org.json.JSONObject;

public class zaGatewayLinkageContent implements Serializable{
	
	private String serialNumber; // 序列号。 本设备的序列号
	private String targetSerialNumber; // 目标序列号。联动的另一台设备的序列号。
	private String filterCondition; // 采集条件。
	private String sendCommand; // 发送指令。
	private String checkCommand; // 检查指令。
	private String weekEnable; // 允许启动。
	private int todayStartSec; // 开始时刻。当日从00:00:00开始到此时刻的间隔秒  例：23:00:00 =3600*23 = 82800
	private int todayEndSec; // 结束时刻。当日从00:00:00开始到此时刻的间隔秒
	private int todayLinkageCount; // 一天中联动多少次
	
	public static zaGatewayLinkageContent parseJ(JSONObject jobj){
		// Builds a new Gson instance on every call, registering UtilDateSerializer and
		// UtilDateDeserializer for Date values with the long date style.
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.registerTypeAdapter(Date.class, new UtilDateSerializer()).setDateFormat(java.text.DateFormat.LONG);
		gsonb.registerTypeAdapter(Date.class, new UtilDateDeserializer()).setDateFormat(java.text.DateFormat.LONG);
		Gson gson = gsonb.create();
		Type type = new TypeToken<zaGatewayLinkageContent>(){}.getType();
		// Keys with no matching field are ignored, and fields with no key keep their default 0 or
		// null. Gson's own parse errors are unchecked and not caught here.
		return gson.fromJson(jobj.toString(), type);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getTargetSerialNumber() {
		return targetSerialNumber;
	}

	public void setTargetSerialNumber(String targetSerialNumber) {
		this.targetSerialNumber = targetSerialNumber;
	}

	public String getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getSendCommand() {
		return sendCommand;
	}

	public void setSendCommand(String sendCommand) {
		this.sendCommand = sendCommand;
	}

	public String getCheckCommand() {
		return checkCommand;
	}

	public void setCheckCommand(String checkCommand) {
		this.checkCommand = checkCommand;
	}

	public String getWeekEnable() {
		return weekEnable;
	}

	public void setWeekEnable(String weekEnable) {
		this.weekEnable = weekEnable;
	}

	public int getTodayStartSec() {
		return todayStartSec;
	}

	public void setTodayStartSec(int todayStartSec) {
		this.todayStartSec = todayStartSec;
	}

	public int getTodayEndSec() {
		return todayEndSec;
	}

	public void setTodayEndSec(int todayEndSec) {
		this.todayEndSec = todayEndSec;
	}

	public int getTodayLinkageCount() {
		return todayLinkageCount;
	}
	
	public void setTodayLinkageCount(int todayLinkageCount) {
		this.todayLinkageCount = todayLinkageCount;
	}
}
