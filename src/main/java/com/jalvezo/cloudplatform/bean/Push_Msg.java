package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 对讲呼叫的推送内容: {title, description, custom_content:{ip, port, msgSrc, roomId, talkId}}
 */
public class Push_Msg {
	private String title;
	private String description;
	private Custom custom_content;

	public String getTitle() { return title; }

	public String getDescription() { return description; }

	public Custom getCustom_content() { return custom_content; }

	/** 语音服务器地址、呼叫方标识、房间和对方用户 */
	public static class Custom {
		private String ip;
		private int port;
		private String msgSrc;
		private int roomId;
		private int talkId;

		public String getIp() { return ip; }

		public int getPort() { return port; }

		public String getMsgSrc() { return msgSrc; }

		public int getRoomId() { return roomId; }

		public int getTalkId() { return talkId; }
	}

	public static Push_Msg parse(JSONObject json) {
		Push_Msg m = new Push_Msg();
		m.title = json.optString("title");
		m.description = json.optString("description");
		JSONObject c = json.optJSONObject("custom_content");
		if (c != null) {
			m.custom_content = new Custom();
			m.custom_content.ip = c.optString("ip");
			m.custom_content.port = c.optInt("port");
			m.custom_content.msgSrc = c.optString("msgSrc");
			m.custom_content.roomId = c.optInt("roomId");
			m.custom_content.talkId = c.optInt("talkId");
		}
		return m;
	}
}
