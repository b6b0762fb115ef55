/*
 * Turns a server reply into a list of zaEquipmentTriggerCondition, calling its parseJ once for
 * each element of the list array, in array order.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zaEquipmentTriggerConditionList implements Serializable {

	List<zaEquipmentTriggerCondition> list = new ArrayList<zaEquipmentTriggerCondition>();

	public static zaEquipmentTriggerConditionList parse(JSONObject jobj) {
		// Stays null unless statusCode reads as 200, so a failed or missing status gives callers
		// null. After that, an error inside the loop keeps the conditions already added.
		zaEquipmentTriggerConditionList ecl = null;
		zaEquipmentTriggerCondition ec;
		try {
			if (jobj.getInt("statusCode") == 200) {
				ecl = new zaEquipmentTriggerConditionList();
				JSONArray jarr = jobj.getJSONArray("list");
				for (int i = 0; i < jarr.length(); i++) {
					ec = zaEquipmentTriggerCondition
							.parseJ(jarr.getJSONObject(i));
					ecl.getList().add(ec);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ecl;
	}

	public List<zaEquipmentTriggerCondition> getList() {
		return list;
	}

	public void setList(List<zaEquipmentTriggerCondition> list) {
		this.list = list;
	}

}
