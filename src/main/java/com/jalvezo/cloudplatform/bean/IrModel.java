/*
 * Data record for one infrared model, with its id held by Entity. IrModelList.parse fills every
 * field except displayindex, so instances built there keep displayindex at 0.
 */
package com.jalvezo.cloudplatform.bean;

public class IrModel extends Entity{
	private int identify_type;
	private String name;
	private String name_remark;
	/**
	 * Stored separately from code_index; no code here checks that the count matches the contents
	 * of code_index.
	 */
	private int code_count;
	private String code_index;
	private int displayindex;
	public void setIdentify_type(int identify_type) {
		this.identify_type = identify_type;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setName_remark(String name_remark) {
		this.name_remark = name_remark;
	}
	public void setCode_count(int code_count) {
		this.code_count = code_count;
	}
	public void setCode_index(String code_index) {
		this.code_index = code_index;
	}
	public void setDisplayindex(int displayindex) {
		this.displayindex = displayindex;
	}
	public int getIdentify_type() {
		return identify_type;
	}
	public String getName() {
		return name;
	}
	public String getName_remark() {
		return name_remark;
	}
	public int getCode_count() {
		return code_count;
	}
	public String getCode_index() {
		return code_index;
	}
	public int getDisplayindex() {
		return displayindex;
	}
}
