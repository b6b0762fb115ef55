package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 对讲小区
 */
public class Talk_Community extends Entity {
	private String cityCode;
	private String cityName;
	private String communityCode;
	private String communityName;
	private String countryCode;
	private String countryName;
	private String voiceServerIp;
	private int voiceServerPort;

	public String getCityCode() { return cityCode; }

	public void setCityCode(String cityCode) { this.cityCode = cityCode; }

	public String getCityName() { return cityName; }

	public void setCityName(String cityName) { this.cityName = cityName; }

	public String getCommunityCode() { return communityCode; }

	public void setCommunityCode(String communityCode) { this.communityCode = communityCode; }

	public String getCommunityName() { return communityName; }

	public void setCommunityName(String communityName) { this.communityName = communityName; }

	public String getCountryCode() { return countryCode; }

	public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

	public String getCountryName() { return countryName; }

	public void setCountryName(String countryName) { this.countryName = countryName; }

	public String getVoiceServerIp() { return voiceServerIp; }

	public void setVoiceServerIp(String voiceServerIp) { this.voiceServerIp = voiceServerIp; }

	public int getVoiceServerPort() { return voiceServerPort; }

	public void setVoiceServerPort(int voiceServerPort) { this.voiceServerPort = voiceServerPort; }

	public static Talk_Community parseJ(JSONObject json) {
		Talk_Community c = new Talk_Community();
		if (json == null) return c;
		c.setId(json.optLong("id"));
		c.setCityCode(json.optString("cityCode"));
		c.setCityName(json.optString("cityName"));
		c.setCommunityCode(json.optString("communityCode"));
		c.setCommunityName(json.optString("communityName"));
		c.setCountryCode(json.optString("countryCode"));
		c.setCountryName(json.optString("countryName"));
		c.setVoiceServerIp(json.optString("voiceServerIp"));
		c.setVoiceServerPort(json.optInt("voiceServerPort"));
		return c;
	}
}
