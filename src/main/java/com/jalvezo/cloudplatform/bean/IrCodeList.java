/*
 * Wraps a list of IrCode objects. Unlike IrCode.parse, parse here reads "Code" as a nested JSON
 * object and builds at most one entry from it.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IrCodeList extends Entity{
	/**
	 * Package-private, so classes in this package can reach the list without the getter.
	 */
	List<IrCode> irCodeList=new ArrayList<IrCode>();

	public List<IrCode> getIrCodeList() {
		return irCodeList;
	}

	public void setIrCodeList(List<IrCode> irCodeList) {
		this.irCodeList = irCodeList;
	}

	public static IrCodeList parse(JSONObject json){
		IrCodeList irCodeList2=new IrCodeList();
		try {
			Integer statusCode=json.getInt("statusCode");
			List<IrCode> list = new ArrayList<IrCode>();
			if(statusCode==200){
			JSONObject temp = json.getJSONObject("Code");
			if(temp!=null){
				IrCode irCode=new IrCode();
				irCode.setId(temp.getLong("id"));
				irCode.setIdentify_type(temp.getInt("identify_type"));
                // A non-numeric index throws NumberFormatException, which escapes the
                // JSONException catch.
                irCode.setIndex(Integer.valueOf(temp.getString("index")));
			    irCode.setCode(temp.getString("code"));
				list.add(irCode);
			  }
			// Runs only for status 200; otherwise the initial empty list stays.
			irCodeList2.setIrCodeList(list);
		  }
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return irCodeList2;
	}
}
