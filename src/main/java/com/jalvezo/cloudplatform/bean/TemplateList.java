/*
 * Turns a server JSON reply into a list of screen templates, each holding display fields, an
 * optional parsed equipment and a list of positioned components. parse is the only entry point: it
 * reads statusCode, and only on 200 walks the "temps" array and, for each template, its
 * "templateComponentList" array, building Template and TemplateComponent objects that it stores
 * through setTemplateList.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @ClassName: TemplateList
 * @Description: 获取模板列表接口
 *
 */
public class TemplateList extends Entity{
	//设备id
	private Long equipmentID;
	
	/**
	 * Starts empty, so a caller always gets a list even when parse finds no data or fails.
	 */
	private List<Template> templateList=new ArrayList<Template>();

	public Long getEquipmentID() {
		return equipmentID;
	}

	public void setEquipmentID(Long equipmentID) {
		this.equipmentID = equipmentID;
	}

	public List<Template> getTemplateList() {
		return templateList;
	}

	public void setTemplateList(List<Template> templateList) {
		this.templateList = templateList;
	}
	
	/**
	 * Fills the list all or nothing: the parsed list is stored only after every template is read.
	 * A JSONException from any required key ("statusCode", "temps", "templateComponentList" or a
	 * component's "id") is caught and printed, and the result keeps its empty list. Other keys are
	 * read with opt calls and fall back to defaults instead of failing. equipmentID is never set
	 * here. Example: statusCode 200 with two templates of three components each gives two
	 * Templates holding three components apiece.
	 */
	public static TemplateList parse(JSONObject json){
		TemplateList result=new TemplateList();
		try{
			int statusCode=json.getInt("statusCode");
			if(statusCode==200){
				List<Template> list=new ArrayList<Template>();
				JSONArray templist=json.getJSONArray("temps");
				for(int i=0;i<templist.length();i++){
					JSONObject jsontemplate=templist.getJSONObject(i);
					Template template=new Template();
					template.setName(jsontemplate.optString("name"));
					template.setBg(jsontemplate.optString("bg"));
					template.setHeightScale(jsontemplate.optDouble("heightScale"));
					JSONObject j1=jsontemplate.optJSONObject("equipment");
					// Equipment is parsed only when the key holds an object; otherwise the
					// template keeps no equipment.
					if(j1!=null)
					template.setEquipment(Equipment.parseJ(j1));
					List<TemplateComponent> ll=new ArrayList<TemplateComponent>();
					JSONArray jsonArray=jsontemplate.getJSONArray("templateComponentList");
					for(int j=0;j<jsonArray.length();j++){
						TemplateComponent templateComponent=new TemplateComponent();
						JSONObject json2=jsonArray.getJSONObject(j);
						templateComponent.setId(json2.getLong("id"));
						// The JSON key "background" feeds setBtnico, not a field named after it.
						templateComponent.setBtnico(json2.optString("background"));
						templateComponent.setBgNormal(json2.optString("bgNormal"));
						templateComponent.setBgPress(json2.optString("bgPress"));
						templateComponent.setLayoutX(json2.optDouble("layoutX"));
						templateComponent.setLayoutY(json2.optDouble("layoutY"));
						templateComponent.setHeightScale(json2.optDouble("heightScale"));
						templateComponent.setWidthScale(json2.optDouble("widthScale"));
						templateComponent.setIndex(json2.optInt("index"));
					if(json2.optString("type")!=null){
						
						// Matching is exact and case-sensitive; a missing or unknown name matches
						// none of the branches, and this method leaves the component's type unset.
						String typeString=json2.optString("type");
						if(typeString.equals("Button"))
						{
							templateComponent.setCType(TemplateComponent.C_Type.Button);
						}
						if(typeString.equals("Color"))
						{
							templateComponent.setCType(TemplateComponent.C_Type.Color);
						}
						if(typeString.equals("Text"))
						{
							templateComponent.setCType(TemplateComponent.C_Type.Text);
						}
						if(typeString.equals("Input"))
						{
							templateComponent.setCType(TemplateComponent.C_Type.Input);
						}
						if(typeString.equals("ProgressBar"))
						{
							templateComponent.setCType(TemplateComponent.C_Type.ProgressBar);
						}
						if(typeString.equals("Btn"))
						{
							templateComponent.setCType(TemplateComponent.C_Type.Btn);
						}
					}
						templateComponent.setCommand(json2.optString("command"));
						ll.add(templateComponent);
					}
					template.setTemplateComponentList(ll);
					list.add(template);
				}
				result.setTemplateList(list);
			}
		}catch (JSONException e){
	         e.printStackTrace();
	        }
		return result;
	}
	
	
}
