package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 报警/事件记录
 */
public class MemberHistory extends Entity {
	private int type;
	private String content;
	private long createDate;

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public long getCreateDate() {
		return createDate;
	}

	public static MemberHistory parseJ(JSONObject json) {
		if (json == null) return null;
		MemberHistory h = new MemberHistory();
		h.setId(json.optLong("id"));
		h.type = json.optInt("type");
		h.content = json.optString("content");
		h.createDate = json.optLong("createDate");
		return h;
	}
}
