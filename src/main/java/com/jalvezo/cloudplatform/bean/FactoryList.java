/*
 * Builds a list of Factory objects from a platform response, skipping entries for which
 * Factory.parseJ returns null.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FactoryList extends Entity {

	private ArrayList<Factory> factoryList = new ArrayList<Factory>();

	public FactoryList() {

	}

	/**
	 * 解析平台JSON，把JSONObject转为本地Bean对象
	 */
	public static FactoryList parse(JSONObject jObject) {
		FactoryList factoryList = new FactoryList();

		try {
			Integer statusCode = jObject.getInt("statusCode");
			ArrayList<Factory> factories=new ArrayList<Factory>();
			// A non-200 code or any JSONException keeps the initial empty list, because factories
			// is stored only after the loop completes.
			if (statusCode == 200) {
				JSONArray jArray = jObject.getJSONArray("factoryList");
				for (int i = 0; i < jArray.length(); i++) {
					Factory instance = Factory.parseJ(jArray.getJSONObject(i));
					if (instance!=null)
						factories.add(instance);
				}
				
				factoryList.setFactoryList(factories);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return factoryList;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller affect this object.
	 */
	public ArrayList<Factory> getFactoryList() {
		return factoryList;
	}

	public void setFactoryList(ArrayList<Factory> factoryList) {
		this.factoryList = factoryList;
	}

}
