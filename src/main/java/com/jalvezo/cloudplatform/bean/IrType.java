/*
 * One infrared type record with identify, name and displayindex, plus the id from Entity. parse
 * reads "Code" as JSON text and parses that text again to reach the fields.
 */
package com.jalvezo.cloudplatform.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class IrType extends Entity{
	private int identify;
	private String name;
	private int displayindex;
	public int getIdentify() {
		return identify;
	}
	public void setIdentify(int identify) {
		this.identify = identify;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDisplayindex() {
		return displayindex;
	}
	public void setDisplayindex(int displayindex) {
		this.displayindex = displayindex;
	}
	public IrType(){
		super();
	}
	/**
	 * Returns an object in every case; on a non-200 status or a JSONException, fields not yet set
	 * keep their defaults.
	 */
	public static IrType parse(JSONObject json){
		IrType irType=new IrType();
		try {
			Integer statusCode=json.getInt("statusCode");
			if(statusCode==200){
			String Code = json.getString("Code");
			JSONObject temp = new JSONObject(Code);
			irType.setId(temp.getLong("id"));
			irType.setIdentify(temp.getInt("identify"));
			// displayindex arrives as a string. A non-numeric value throws NumberFormatException,
			// which is not caught here.
			irType.setDisplayindex(Integer.valueOf(temp.getString("displayindex")));
			irType.setName(temp.getString("name"));
		  }
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return irType;
	}
}
