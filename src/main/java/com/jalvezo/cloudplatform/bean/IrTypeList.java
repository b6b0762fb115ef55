/*
 * Builds a list of IrType objects from the "List" array of a status-200 response, reading each
 * element's fields directly rather than through IrType.parse.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrTypeList extends Entity{
	/**
	 * Package-private, so classes in this package can read or replace the list without the
	 * accessors.
	 */
	List<IrType> irTypeList = new ArrayList<IrType>();
	public List<IrType> getIrTypeList() {
		return irTypeList;
	}
	public void setIrTypeList(List<IrType> irTypeList) {
		this.irTypeList = irTypeList;
	}
	/**
	 * Returns an instance in every case. A JSONException in any element discards every entry,
	 * since the list is only set after the loop finishes.
	 */
	public static IrTypeList parse(JSONObject json){
		IrTypeList irTypeList2=new IrTypeList();
		try {
			Integer statusCode=json.getInt("statusCode");
			List<IrType> list = new ArrayList<IrType>();
			if(statusCode==200){
			JSONArray temps = json.getJSONArray("List");
			for(int i=0;i<temps.length();i++){
				JSONObject temp = temps.getJSONObject(i);
				IrType irType=new IrType();
				irType.setId(temp.getLong("id"));
				irType.setIdentify(temp.getInt("identify"));
				// A non-numeric displayindex throws NumberFormatException, which the catch does
				// not handle.
				irType.setDisplayindex(Integer.valueOf(temp.getString("displayindex")));
				irType.setName(temp.getString("name"));
				list.add(irType);
			}
			irTypeList2.setIrTypeList(list);
		  }
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return irTypeList2;
	}
}
