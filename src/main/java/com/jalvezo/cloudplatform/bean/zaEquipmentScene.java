/*
 * Holds one scene parsed from JSON: its id, name, icon text and the commands it contains, each
 * built by zaEquipmentCommand.parseJ in array order. zaEquipmentSceneList calls parseJ for each
 * scene in a reply.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备情景模式
 *
 */
public class zaEquipmentScene extends Entity {
	private List<zaEquipmentCommand> equipmentCommand = new ArrayList<zaEquipmentCommand>();
	private String name; // 情景模式名称
	private String ico;// 手机图标
	/**
	 * Not read by parseJ; stays false until setChecked is called.
	 */
	boolean Checked;
	
	public static zaEquipmentScene parseJ(JSONObject jobj){
		zaEquipmentScene es= new zaEquipmentScene();
		try {
			es.setId(jobj.getLong("id"));
			es.setName(jobj.getString("name"));
			es.setIco(jobj.getString("ico"));
			
			JSONArray arr = jobj.getJSONArray("equipmentCommand");
			// Each command catches its own JSON errors, so a bad command still adds a partly
			// filled entry. Only a missing equipmentCommand array or a non-object element ends
			// this loop early.
			for(int i = 0;i<arr.length();i++){
				zaEquipmentCommand ec = zaEquipmentCommand.parseJ(arr.getJSONObject(i));
				es.getEquipmentCommand().add(ec);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return es;
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<zaEquipmentCommand> getEquipmentCommand() {
		return equipmentCommand;
	}

	public void setEquipmentCommand(List<zaEquipmentCommand> equipmentCommand) {
		this.equipmentCommand = equipmentCommand;
	}

	public String getIco() {
		return ico;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public boolean isChecked() {
		return Checked;
	}

	public void setChecked(boolean checked) {
		Checked = checked;
	}

}
