package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 厂商
 */
public class Factory extends Entity {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static Factory parseJ(JSONObject json) {
		if (json == null) return null;
		Factory factory = new Factory();
		factory.setId(json.optLong("id"));
		factory.setName(json.optString("name"));
		return factory;
	}
}
