/*
 * Builds the device-type list from a platform response, keeping at most one Equipment per ssid.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentList extends Entity {

	private List<Equipment> equipmentList = new ArrayList<Equipment>();

	public EquipmentList() {

	}

	/**
	 * 解析平台JSON，把JSONObject转为本地Bean对象
	 */
	public static EquipmentList parse(JSONObject jObject) {
		EquipmentList  equipmentList = new EquipmentList();

		try {
			Integer statusCode = jObject.getInt("statusCode");
			List<Equipment> equipments=new ArrayList<Equipment>();
			// A code other than 200, or a JSONException partway through, leaves the initial empty
			// list, since the new list is stored only after the whole array is read.
			if (statusCode == 200) {
				JSONArray jArray = jObject.getJSONArray("equipmentList");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject object2=jArray.getJSONObject(i);
					Equipment instance = Equipment.parseJ(object2);
					// The first entry with a given ssid wins: ssids "A", "B", "A" keep the first
					// two entries.
					if (!has(equipments,instance.getSsid())){
						equipments.add(instance);
					}
				}
				equipmentList.setEquipmentList(equipments);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return equipmentList;
	}
	
	/**
	 * Linear scan over the entries kept so far, so the filter costs quadratic time in the array
	 * length.
	 */
	private static boolean has(List<Equipment> equipments, String ssid) {
		for (Equipment equipment : equipments) {
			if (equipment.getSsid().equals(ssid)) {
				return true;
			}
		}
		return false;
	}

	public List<Equipment> getEquipmentList() {
		return equipmentList;
	}

	private void setEquipmentList(List<Equipment> equipmentList) {
		this.equipmentList = equipmentList;
	}

}
