/*
 * Turns a server reply into a list of zaEquipmentOnTimeTask, calling zaEquipmentOnTimeTask.parseJ
 * once for each element of the list array, in array order.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zaEquipmentOnTimeTaskList implements Serializable {
	List<zaEquipmentOnTimeTask> list = new ArrayList<zaEquipmentOnTimeTask>();

	public static zaEquipmentOnTimeTaskList parse(JSONObject jobj) {
		// Built before the status check, so a non-200 or missing statusCode yields an empty list,
		// not null. A NumberFormatException from parseJ is not caught here and leaves this method.
		zaEquipmentOnTimeTaskList sl = new zaEquipmentOnTimeTaskList();
		zaEquipmentOnTimeTask s;
		try {
			if (jobj.getInt("statusCode") == 200) {
				JSONArray arr = jobj.getJSONArray("list");
				for (int i = 0; i < arr.length(); i++) {
					s = zaEquipmentOnTimeTask.parseJ(arr.getJSONObject(i));
					sl.getList().add(s);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sl;
	}

	public List<zaEquipmentOnTimeTask> getList() {
		return list;
	}

	public void setList(List<zaEquipmentOnTimeTask> list) {
		this.list = list;
	}

}
