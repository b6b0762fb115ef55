/*
 * Turns a server reply into a list of zaEquipmentScene, calling zaEquipmentScene.parseJ once for
 * each element of the list array, in array order.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zaEquipmentSceneList implements Serializable {
	private List<zaEquipmentScene> list = new ArrayList<zaEquipmentScene>();

	public List<zaEquipmentScene> getList() {
		return list;
	}

	public void setList(List<zaEquipmentScene> list) {
		this.list = list;
	}
	
	public static zaEquipmentSceneList parse(JSONObject jobj) {
		// Made before the status check, so a non-200 or missing statusCode gives an empty list
		// rather than null.
		zaEquipmentSceneList sl = new zaEquipmentSceneList();
		zaEquipmentScene s;
		try {
			if(jobj.getInt("statusCode") == 200){
				JSONArray arr = jobj.getJSONArray("list");
				for (int i = 0; i < arr.length(); i++) {
					s = zaEquipmentScene.parseJ(arr.getJSONObject(i));
					sl.getList().add(s);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sl;
	}
	
	
}
