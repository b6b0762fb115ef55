package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 对讲住户(小区-楼栋-单元-房号)，id为0表示未注册
 */
public class Talk_Family extends Entity {
	private Talk_Community community = new Talk_Community();
	private Long buildingCode = 0L;
	private String buildingName;
	private Long unitCode = 0L;
	private String unitName;
	private Long familyCode = 0L;
	private String familyName;
	private String verificationCode;
	private String verificationPassWord;

	public Talk_Family() {
	}

	public Talk_Community getCommunity() { return community; }

	public void setCommunity(Talk_Community community) { this.community = community; }

	public Long getBuildingCode() { return buildingCode; }

	public void setBuildingCode(Long buildingCode) { this.buildingCode = buildingCode; }

	public String getBuildingName() { return buildingName; }

	public void setBuildingName(String buildingName) { this.buildingName = buildingName; }

	public Long getUnitCode() { return unitCode; }

	public void setUnitCode(Long unitCode) { this.unitCode = unitCode; }

	public String getUnitName() { return unitName; }

	public void setUnitName(String unitName) { this.unitName = unitName; }

	public Long getFamilyCode() { return familyCode; }

	public void setFamilyCode(Long familyCode) { this.familyCode = familyCode; }

	public String getFamilyName() { return familyName; }

	public void setFamilyName(String familyName) { this.familyName = familyName; }

	public String getVerificationCode() { return verificationCode; }

	public void setVerificationCode(String verificationCode) { this.verificationCode = verificationCode; }

	public String getVerificationPassWord() { return verificationPassWord; }

	public void setVerificationPassWord(String verificationPassWord) { this.verificationPassWord = verificationPassWord; }

	public static Talk_Family parseJ(JSONObject json) {
		Talk_Family f = new Talk_Family();
		if (json == null) return f;
		f.setId(json.optLong("id"));
		f.setBuildingCode(json.optLong("buildingCode"));
		f.setBuildingName(json.optString("buildingName"));
		f.setUnitCode(json.optLong("unitCode"));
		f.setUnitName(json.optString("unitName"));
		f.setFamilyCode(json.optLong("familyCode"));
		f.setFamilyName(json.optString("familyName"));
		f.setVerificationCode(json.optString("verificationCode"));
		f.setVerificationPassWord(json.optString("verificationPassWord"));
		f.setCommunity(Talk_Community.parseJ(json.optJSONObject("community")));
		return f;
	}
}
