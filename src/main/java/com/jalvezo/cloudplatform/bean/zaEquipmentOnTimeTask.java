/*
 * Holds one timed task read from JSON: a name, begin and end times, allowed weekdays as text, a
 * run interval, an enable flag, the ids of its scenes and a remark. parseJ builds it the same way
 * zaEquipmentLinkage.parseJ does, but without a daily count or trigger condition.
 * zaEquipmentOnTimeTaskList calls it for each list element.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class zaEquipmentOnTimeTask extends Entity {
	private String name;// 名称
	private int beginTime;// 开始运行时间
	private int endTime;// 结束运行时间
	private String enableWeek;// 允许运行的星期
	private int runInterval;// 触发间隔（秒）
	private boolean enable;// 是否启用
	private List<Long> equipmentSceneIds = new ArrayList<Long>();// 设备情景模式ID
	private String remark;// 备注

	/**
	 * Fields are filled in order until the first missing or mistyped key. Only JSONException is
	 * caught, so a scene id that is not a number throws NumberFormatException out of this method.
	 */
	public static zaEquipmentOnTimeTask parseJ(JSONObject jobj) {
		zaEquipmentOnTimeTask task = new zaEquipmentOnTimeTask();
		try {
			task.setId(jobj.getLong("id"));
			task.setName(jobj.getString("name"));
			task.setBeginTime(jobj.getInt("beginTime"));
			// endTime is the only optional key. When it is absent or not a number, optInt gives
			// 23*3600 + 59*60 = 86340, and parsing continues instead of stopping.
			task.setEndTime(jobj.optInt("endTime", 23 * 3600 + 59 * 60));
			task.setEnableWeek(jobj.getString("enableWeek"));
			task.setRunInterval(jobj.getInt("runInterval"));
			task.setEnable(jobj.getBoolean("enable"));
			// Expects text like "[3,7]" or "[3, 7]", giving 3 and 7; "[]" gives none.
			String[] equipmentSceneIds = jobj.getString("equipmentSceneIds")
					.replace("[", "").replace("]", "").split(",");
			for (String s : equipmentSceneIds) {
				// Blank pieces after trimming are skipped, so "[3,,7]" adds 3 then 7, in that
				// order.
				if (s.trim().length() > 0) task.getEquipmentSceneIds().add(Long.parseLong(s.trim()));
			}
			// Read last, so any earlier failure leaves the remark null.
			task.setRemark(jobj.getString("remark"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return task;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	public String getEnableWeek() {
		return enableWeek;
	}

	public void setEnableWeek(String enableWeek) {
		this.enableWeek = enableWeek;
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
