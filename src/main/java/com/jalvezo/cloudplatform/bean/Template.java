package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备面板模板
 */
public class Template extends Entity {
	private String name;
	private String bg;
	private double heightScale;
	private Equipment equipment;
	private List<TemplateComponent> templateComponentList = new ArrayList<TemplateComponent>();

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getBg() { return bg; }

	public void setBg(String bg) { this.bg = bg; }

	public double getHeightScale() { return heightScale; }

	public void setHeightScale(double heightScale) { this.heightScale = heightScale; }

	public Equipment getEquipment() { return equipment; }

	public void setEquipment(Equipment equipment) { this.equipment = equipment; }

	public List<TemplateComponent> getTemplateComponentList() { return templateComponentList; }

	public void setTemplateComponentList(List<TemplateComponent> templateComponentList) { this.templateComponentList = templateComponentList; }
}
