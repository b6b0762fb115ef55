/*
 * Turns a server reply into a list of zaGatewayLinkageContent by giving the text of its list value
 * to a plain Gson instance, so the date adapters in zaGatewayLinkageContent.parseJ are not used
 * here.
 */
package com.jalvezo.cloudplatform.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class zaGatewayLinkageContentList implements Serializable {

	List<zaGatewayLinkageContent> list = new ArrayList<zaGatewayLinkageContent>();
	
	public List<zaGatewayLinkageContent> getList() {
		return list;
	}

	public void setList(List<zaGatewayLinkageContent> list) {
		this.list = list;
	}

	public static zaGatewayLinkageContentList parse(JSONObject jobj){
		// Created before the status check, so a non-200 or missing statusCode returns an empty
		// list.
		zaGatewayLinkageContentList glcl = new zaGatewayLinkageContentList();
		try {
			if(jobj.getInt("statusCode")== 200){
				Gson gson = new GsonBuilder().create(); 
				Type listType = new TypeToken<List<zaGatewayLinkageContent>>(){}.getType();
				List<zaGatewayLinkageContent> list2 = gson.fromJson(jobj.getString("list"), listType);
				// Replaces the initial list outright rather than adding to it.
				glcl.list = list2;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return glcl;
	}
}
