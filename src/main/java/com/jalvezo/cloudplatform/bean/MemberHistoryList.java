package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberHistoryList extends Entity {
	private List<MemberHistory> list = new ArrayList<MemberHistory>();

	public List<MemberHistory> getList() {
		return list;
	}

	/**
	 * 解析 nexthistory/prevhistory 的返回，失败时为空列表
	 */
	public static MemberHistoryList parse(JSONObject json) {
		MemberHistoryList historyList = new MemberHistoryList();
		try {
			if (json.getInt("statusCode") == 200) {
				JSONArray array = json.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					MemberHistory h = MemberHistory.parseJ(array.getJSONObject(i));
					if (h != null) historyList.getList().add(h);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return historyList;
	}
}
