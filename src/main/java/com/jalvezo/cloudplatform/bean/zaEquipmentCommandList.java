/*
 * Turns a server reply into a list of zaEquipmentCommand, calling zaEquipmentCommand.parseJ once
 * for each element of the list array, in array order.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zaEquipmentCommandList implements Serializable {
	private List<zaEquipmentCommand> list = new ArrayList<zaEquipmentCommand>();
	
	public static zaEquipmentCommandList parse(JSONObject jobj){
		// Stays null unless statusCode reads as 200, so callers get null, not an empty list, for
		// any other status or a missing statusCode.
		zaEquipmentCommandList ecl = null;
		zaEquipmentCommand ec;
		try {
			if(jobj.getInt("statusCode") == 200){
				ecl = new zaEquipmentCommandList();
				JSONArray jarr = jobj.getJSONArray("list");
				for(int i=0; i<jarr.length(); i++){
					ec = zaEquipmentCommand.parseJ(jarr.getJSONObject(i));
					ecl.getList().add(ec);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ecl;
	}
	
	public List<zaEquipmentCommand> getList() {
		return list;
	}

	public void setList(List<zaEquipmentCommand> list) {
		this.list = list;
	}
	
}
