/*
 * Mutable holder for infrared control state. It has only plain getters and setters, and none of
 * them checks a range or updates another field. It is not Serializable, unlike IrAirCode.
 */
package com.jalvezo.cloudplatform.bean;

public class IrAirConfig {
	private int irControl;//红外遥控状态
	/**
	 * Stored as a String, while the current position in irCodeCurrectIndex is an int; no code here
	 * keeps the two consistent.
	 */
	private String irCodeIndex;//红外学习顺序
	private int irCodeCurrectIndex;//红外当前索引
	private int irCon;//红外连接序号
	private int irInterval;//红外间隔
	private String irCode;//红外码
	private int irModel;//红外模式
	/**
	 * Has no relation in code to irCodeCurrectIndex or irCon; each is set on its own.
	 */
	private int irIndex;

	public int getIrCon() {
		return irCon;
	}

	public void setIrCon(int irCon) {
		this.irCon = irCon;
	}

	public int getIrInterval() {
		return irInterval;
	}

	public void setIrInterval(int irInterval) {
		this.irInterval = irInterval;
	}

	public int getIrModel() {
		return irModel;
	}

	public void setIrModel(int irModel) {
		this.irModel = irModel;
	}

	public int getIrIndex() {
		return irIndex;
	}

	public void setIrIndex(int irIndex) {
		this.irIndex = irIndex;
	}

	public String getIrCode() {
		return irCode;
	}

	public void setIrCode(String irCode) {
		this.irCode = irCode;
	}

	public String getIrCodeIndex() {
		return irCodeIndex;
	}

	public void setIrCodeIndex(String irCodeIndex) {
		this.irCodeIndex = irCodeIndex;
	}

	public int getIrCodeCurrectIndex() {
		return irCodeCurrectIndex;
	}

	public void setIrCodeCurrectIndex(int irCodeCurrectIndex) {
		this.irCodeCurrectIndex = irCodeCurrectIndex;
	}

	public int getIrControl() {
		return irControl;
	}

	public void setIrControl(int irControl) {
		this.irControl = irControl;
	}
}
