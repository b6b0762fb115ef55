/*
 * Turns a server reply into a list of zaEquipmentLinkage, calling zaEquipmentLinkage.parseJ once
 * for each element of the list array, in array order.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备联动列表
 * 
 */
public class zaEquipmentLinkageList implements Serializable {
	List<zaEquipmentLinkage> list = new ArrayList<zaEquipmentLinkage>();

	public static zaEquipmentLinkageList parse(JSONObject jobj) {
		// Created before the status check, so a status other than 200, or a missing statusCode,
		// gives an empty list rather than null. An error partway through keeps the items already
		// added.
		zaEquipmentLinkageList sl = new zaEquipmentLinkageList();
		zaEquipmentLinkage s;
		try {
			if (jobj.getInt("statusCode") == 200) {
				JSONArray arr = jobj.getJSONArray("list");
				for (int i = 0; i < arr.length(); i++) {
					s = zaEquipmentLinkage.parseJ(arr.getJSONObject(i));
					sl.getList().add(s);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sl;
	}

	public List<zaEquipmentLinkage> getList() {
		return list;
	}

	public void setList(List<zaEquipmentLinkage> list) {
		this.list = list;
	}

}
