/*
 * One infrared code record with an index, an identify_type and a code string, plus the id
 * inherited from Entity. parse fills it from a response in which "Code" holds JSON text rather
 * than a nested object.
 */
package com.jalvezo.cloudplatform.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class IrCode extends Entity{
    private int index;
    private int identify_type;
	private String code;
	
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIdentify_type() {
		return identify_type;
	}

	public void setIdentify_type(int identify_type) {
		this.identify_type = identify_type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * Returns an object in every case: for a non-200 status, or after a JSONException, fields not
	 * yet reached keep their defaults (0, or null for code).
	 */
	public static IrCode parse(JSONObject json){
		IrCode irCode=new IrCode();
		try {
			Integer statusCode=json.getInt("statusCode");
			if(statusCode==200){
			String Code = json.getString("Code");
			// The "Code" value is a string, so it is parsed a second time to reach the record's
			// fields.
			JSONObject temp = new JSONObject(Code);
			 irCode.setId(temp.getLong("id"));
			 irCode.setIdentify_type(temp.getInt("identify_type"));
             // The index arrives as a string. A non-numeric value throws NumberFormatException,
             // which the JSONException catch does not handle, so it reaches the caller.
             irCode.setIndex(Integer.valueOf(temp.getString("index")));
			 irCode.setCode(temp.getString("code"));
		  }
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return irCode;
	}
}
