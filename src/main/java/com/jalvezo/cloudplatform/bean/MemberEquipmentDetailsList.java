package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberEquipmentDetailsList extends Entity {
	private List<MemberEquipmentDetails> mes = new ArrayList<MemberEquipmentDetails>();

	public List<MemberEquipmentDetails> getMes() {
		return mes;
	}

	public void setMes(List<MemberEquipmentDetails> mes) {
		this.mes = mes;
	}

	/**
	 * 解析 me/list 的返回，失败时为空列表
	 */
	public static MemberEquipmentDetailsList parse(JSONObject json) {
		MemberEquipmentDetailsList list = new MemberEquipmentDetailsList();
		try {
			if (json.getInt("statusCode") == 200) {
				JSONArray array = json.getJSONArray("mes");
				for (int i = 0; i < array.length(); i++) {
					MemberEquipmentDetails med = MemberEquipmentDetails.parseJ(array.getJSONObject(i));
					if (med != null) list.getMes().add(med);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
