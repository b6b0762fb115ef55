/*
 * Serializable set of device capability flags and counts, plus three display strings. Every field
 * is a primitive or a String, so Java serialization needs no other types for it. Each setter
 * stores its value as given, and no setter checks or updates another field.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;

public class KyProperty  implements Serializable  {
	private String IosStoryBoardName;
	private String IosIco;
	/**
	 * Held as a plain String; nothing in this class compiles or applies it as a pattern.
	 */
	private String RegexMatch;
	
	/**
	 * Boolean flags default to false and counts to 0 until their setters are called.
	 */
	private boolean IsWiFi;
	/**
	 * The two counts are independent ints, and no setter checks them for sign or range.
	 */
	private int SwitchRelayCount;
	private int SwitchVirtualCount;
	private boolean Is485;
	private boolean Is315; 
	private boolean IsHaoLiShi;
	/**
	 * Set on its own; setIsHaoLiShi and setHaoLiShiId do not touch each other, so the id and the
	 * flag can disagree.
	 */
	private long HaoLiShiId;
	private boolean IsTemp;
	private boolean IsBrightness;
	private boolean IsIrSend;
	private boolean IsIrStudy;
	private boolean IsCurtain;
	private boolean IsSwitch;
	
	public String getIosStoryBoardName() {
		return IosStoryBoardName;
	}

	public void setIosStoryBoardName(String iosStoryBoardName) {
		IosStoryBoardName = iosStoryBoardName;
	}

	public String getIosIco() {
		return IosIco;
	}

	public void setIosIco(String iosIco) {
		IosIco = iosIco;
	}

	public String getRegexMatch() {
		return RegexMatch;
	}

	public void setRegexMatch(String regexMatch) {
		RegexMatch = regexMatch;
	}

	public boolean isWiFi() {
		return IsWiFi;
	}

	public void setIsWiFi(boolean isWiFi) {
		IsWiFi = isWiFi;
	}

	public int getSwitchRelayCount() {
		return SwitchRelayCount;
	}

	public void setSwitchRelayCount(int switchRelayCount) {
		SwitchRelayCount = switchRelayCount;
	}

	public int getSwitchVirtualCount() {
		return SwitchVirtualCount;
	}

	public void setSwitchVirtualCount(int switchVirtualCount) {
		SwitchVirtualCount = switchVirtualCount;
	}
	public boolean is485() {
		return Is485;
	}

	public void setIs485(boolean is485) {
		Is485 = is485;
	}

	public boolean is315() {
		return Is315;
	}

	public void setIs315(boolean is315) {
		Is315 = is315;
	}

	public boolean isHaoLiShi() {
		return IsHaoLiShi;
	}

	public void setIsHaoLiShi(boolean isHaoLiShi) {
		IsHaoLiShi = isHaoLiShi;
	}

	public long getHaoLiShiId() {
		return HaoLiShiId;
	}

	public void setHaoLiShiId(long haoLiShiId) {
		HaoLiShiId = haoLiShiId;
	}

	public boolean isTemp() {
		return IsTemp;
	}

	public void setIsTemp(boolean isTemp) {
		IsTemp = isTemp;
	}

	public boolean isBrightness() {
		return IsBrightness;
	}

	public void setIsBrightness(boolean isBrightness) {
		IsBrightness = isBrightness;
	}

	public boolean isIrSend() {
		return IsIrSend;
	}

	public void setIsIrSend(boolean isIrSend) {
		IsIrSend = isIrSend;
	}

	public boolean isIrStudy() {
		return IsIrStudy;
	}

	public void setIsIrStudy(boolean isIrStudy) {
		IsIrStudy = isIrStudy;
	}

	public boolean isCurtain() {
		return IsCurtain;
	}

	public void setIsCurtain(boolean isCurtain) {
		IsCurtain = isCurtain;
	}

	public boolean isSwitch() {
		return IsSwitch;
	}

	public void setIsSwitch(boolean isSwitch) {
		IsSwitch = isSwitch;
	}

}
