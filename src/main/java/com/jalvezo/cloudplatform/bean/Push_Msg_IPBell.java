package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 门铃呼叫的推送内容: {custom_content:{sn}}，sn是门铃的UID
 */
public class Push_Msg_IPBell {
	private Custom custom_content;

	public Custom getCustom_content() { return custom_content; }

	public static class Custom {
		private String sn;

		public String getSn() { return sn; }
	}

	public static Push_Msg_IPBell parse(JSONObject json) {
		Push_Msg_IPBell m = new Push_Msg_IPBell();
		JSONObject c = json.optJSONObject("custom_content");
		if (c != null) {
			m.custom_content = new Custom();
			m.custom_content.sn = c.optString("sn");
		}
		return m;
	}
}
