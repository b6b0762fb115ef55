/*
 * Turns the "List" array of a status-200 response into IrModel objects, one per array element, in
 * array order. Any other status leaves the list empty.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrModelList extends Entity{
	
	private List<IrModel> irModelList=new ArrayList<IrModel>();

	public List<IrModel> getIrModelList() {
		return irModelList;
	}
	/**
	 * Private, so only parse can replace the list; outside code can still change the list returned
	 * by the getter.
	 */
	private void setIrModelList(List<IrModel> irModelList) {
		this.irModelList = irModelList;
	}
	
	/**
	 * Returns an instance in every case. A JSONException from any element drops all entries,
	 * because the new list is only set after the loop finishes.
	 */
	public static IrModelList parse(JSONObject json){
		IrModelList irModelList=new IrModelList();
		try {
			Integer statusCode=json.getInt("statusCode");
			List<IrModel> list = new ArrayList<IrModel>();
			if(statusCode==200){
			JSONArray temps = json.getJSONArray("List");
			for(int i=0;i<temps.length();i++){
				JSONObject temp = temps.getJSONObject(i);
				IrModel irModel=new IrModel();
				irModel.setId(temp.getLong("id"));
				irModel.setIdentify_type(temp.getInt("identify_type"));
				// getString and getInt throw when a key is missing, so each element must carry
				// every key read here.
				irModel.setName(temp.getString("name"));
				irModel.setName_remark(temp.getString("name_remark"));
				irModel.setCode_count(temp.getInt("code_count"));
				irModel.setCode_index(temp.getString("code_index"));
				list.add(irModel);
				}
			irModelList.setIrModelList(list);
		  }
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return irModelList;
	}

}
