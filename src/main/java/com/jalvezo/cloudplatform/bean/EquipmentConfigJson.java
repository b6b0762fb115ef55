package com.jalvezo.cloudplatform.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备配置项，configJson为它的JSON数组: [{"name","key","mode","value","type","range"}]
 */
public class EquipmentConfigJson implements Serializable {
	private String name;
	private String key;
	private String mode;
	private String value;
	private String type;
	private String range;

	public EquipmentConfigJson(String name, String key, String mode, String value, String type, String range) {
		this.name = name;
		this.key = key;
		this.mode = mode;
		this.value = value;
		this.type = type;
		this.range = range;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	public String getMode() {
		return mode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getRange() {
		return range;
	}

	/**
	 * 解析配置JSON数组，空的配置得到空列表
	 */
	public static List<EquipmentConfigJson> fromJson(String json) {
		if (TextUtils.isEmpty(json) || json.equals("null")) return new ArrayList<EquipmentConfigJson>();
		List<EquipmentConfigJson> list = new Gson().fromJson(json, new TypeToken<ArrayList<EquipmentConfigJson>>() {}.getType());
		return list == null ? new ArrayList<EquipmentConfigJson>() : list;
	}

	/**
	 * 按key取配置项，没有时返回null
	 */
	public static EquipmentConfigJson getConfig(String json, String key) {
		for (EquipmentConfigJson ecj : fromJson(json)) {
			if (key.equals(ecj.getKey())) return ecj;
		}
		return null;
	}

	public static String toJsonArray(List<EquipmentConfigJson> list) {
		return new Gson().toJson(list);
	}
}
