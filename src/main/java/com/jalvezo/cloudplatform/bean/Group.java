package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 设备分组
 */
public class Group extends Entity {
	private String name;

	public Group() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static Group parseJ(JSONObject json) {
		if (json == null || !json.has("id")) return null;
		Group group = new Group();
		group.setId(json.optLong("id"));
		group.setName(json.optString("name"));
		return group;
	}
}
