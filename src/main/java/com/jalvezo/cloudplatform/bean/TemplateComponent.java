package com.jalvezo.cloudplatform.bean;

/**
 * 模板上的一个控件(按键、文字等)
 */
public class TemplateComponent extends Entity {
	public enum C_Type {
		Button, Color, Text, Input, ProgressBar, Btn
	}

	private C_Type cType;
	private String btnico;
	private String bgNormal;
	private String bgPress;
	private String command;
	private String label;
	private int index;
	private double layoutX;
	private double layoutY;
	private double widthScale;
	private double heightScale;

	public C_Type getCType() { return cType; }

	public void setCType(C_Type cType) { this.cType = cType; }

	public String getBtnico() { return btnico; }

	public void setBtnico(String btnico) { this.btnico = btnico; }

	public String getBgNormal() { return bgNormal; }

	public void setBgNormal(String bgNormal) { this.bgNormal = bgNormal; }

	public String getBgPress() { return bgPress; }

	public void setBgPress(String bgPress) { this.bgPress = bgPress; }

	public String getCommand() { return command; }

	public void setCommand(String command) { this.command = command; }

	public String getLabel() { return label; }

	public void setLabel(String label) { this.label = label; }

	public int getIndex() { return index; }

	public void setIndex(int index) { this.index = index; }

	public double getLayoutX() { return layoutX; }

	public void setLayoutX(double layoutX) { this.layoutX = layoutX; }

	public double getLayoutY() { return layoutY; }

	public void setLayoutY(double layoutY) { this.layoutY = layoutY; }

	public double getWidthScale() { return widthScale; }

	public void setWidthScale(double widthScale) { this.widthScale = widthScale; }

	public double getHeightScale() { return heightScale; }

	public void setHeightScale(double heightScale) { this.heightScale = heightScale; }
}
