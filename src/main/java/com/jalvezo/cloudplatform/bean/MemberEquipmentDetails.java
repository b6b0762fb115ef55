package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 用户名下的设备: 用户给的名称、所在分组和设备详情
 */
public class MemberEquipmentDetails extends Entity {
	private String name;
	private Group group;
	private EquipmentDetails equipmentDetails;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public EquipmentDetails getEquipmentDetails() {
		return equipmentDetails;
	}

	public void setEquipmentDetails(EquipmentDetails equipmentDetails) {
		this.equipmentDetails = equipmentDetails;
	}

	@Override
	public String toString() {
		return name;
	}

	public static MemberEquipmentDetails parseJ(JSONObject json) {
		if (json == null) return null;
		MemberEquipmentDetails med = new MemberEquipmentDetails();
		med.setId(json.optLong("id"));
		med.setName(json.optString("name"));
		med.setGroup(Group.parseJ(json.optJSONObject("group")));
		JSONObject ed = json.optJSONObject("equipmentDetails");
		if (ed != null) med.setEquipmentDetails(EquipmentDetails.parseJ(ed));
		return med;
	}
}
