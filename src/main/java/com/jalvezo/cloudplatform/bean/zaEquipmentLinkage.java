/*
 * Holds one linkage rule read from JSON: a name, begin and end times, the allowed weekdays as
 * text, a daily run count, a run interval, an enable flag, a trigger condition id, the ids of its
 * scenes and a remark. parseJ builds a fresh object from one JSON object, and
 * zaEquipmentLinkageList calls it for each list element. The trigger condition and scenes are held
 * only as ids; this class keeps no references to those objects.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class zaEquipmentLinkage extends Entity {
	private String name;// 名称
	private int beginTime;// 开始运行时间
	private int endTime;// 结束运行时间
	private String enableWeek;// 允许运行的星期
	private int count;// 在每天运行多少次
	private int runInterval;// 触发间隔（秒）
	private boolean enable;// 是否启用
	private long equipmentTriggerConditionId;// 设备触发条件ID
	/**
	 * Starts empty on each new object. parseJ appends to it, so ids keep the order they have in
	 * the JSON text, and duplicates are kept.
	 */
	private List<Long> equipmentSceneIds = new ArrayList<Long>();// 设备情景模式ID
	private String remark;// 备注

	/**
	 * Fields are filled in order until the first missing or mistyped key. Only JSONException is
	 * caught, so a scene id that is not a number throws NumberFormatException out of this method.
	 */
	public static zaEquipmentLinkage parseJ(JSONObject jobj) {
		zaEquipmentLinkage linkage = new zaEquipmentLinkage();
		try {
			// The id goes into the inherited Entity field through setId.
			linkage.setId(jobj.getLong("id"));
			linkage.setName(jobj.getString("name"));
			linkage.setBeginTime(jobj.getInt("beginTime"));
			linkage.setEndTime(jobj.getInt("endTime"));
			linkage.setEnableWeek(jobj.getString("enableWeek"));
			linkage.setCount(jobj.getInt("count"));
			linkage.setRunInterval(jobj.getInt("runInterval"));
			linkage.setEnable(jobj.getBoolean("enable"));
			linkage.setEquipmentTriggerConditionId(jobj
					.getInt("equipmentTriggerConditionId"));
			// Expects bracketed comma-separated text: "[3,7]" or "[3, 7]" gives 3 and 7; "[]" gives
			// none.
			String[] equipmentSceneIds = jobj.getString("equipmentSceneIds")
					.replace("[", "").replace("]", "").split(",");
			for (String s : equipmentSceneIds) {
				// Pieces that are blank after trimming are skipped, so "[3,,7]" becomes "3,,7",
				// splits into "3", "" and "7", and adds 3 then 7.
				if (s.trim().length() > 0) linkage.getEquipmentSceneIds().add(Long.parseLong(s.trim()));
			}
			// The remark is read last, so any earlier failure leaves it null.
			linkage.setRemark(jobj.getString("remark"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return linkage;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public String getEnableWeek() {
		return enableWeek;
	}

	public void setEnableWeek(String enableWeek) {
		this.enableWeek = enableWeek;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getRunInterval() {
		return runInterval;
	}

	public void setRunInterval(int runInterval) {
		this.runInterval = runInterval;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public long getEquipmentTriggerConditionId() {
		return equipmentTriggerConditionId;
	}

	public void setEquipmentTriggerConditionId(long equipmentTriggerConditionId) {
		this.equipmentTriggerConditionId = equipmentTriggerConditionId;
	}

	public List<Long> getEquipmentSceneIds() {
		return equipmentSceneIds;
	}

	public void setEquipmentSceneIds(List<Long> equipmentSceneIds) {
		this.equipmentSceneIds = equipmentSceneIds;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
