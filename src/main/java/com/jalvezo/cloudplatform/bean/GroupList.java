/*
 * Wraps a list of Group objects built from a server response whose status code is 200.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupList extends Entity{
	
	private List<Group> groupList=new ArrayList<Group>();
	
	
	
	public List<Group> getGroupList() {
		return groupList;
	}



	public void setGroupList(List<Group> groupList) {
		this.groupList = groupList;
	}



	/**
	 * Returns an instance in every case; if the status is not 200, or a JSONException occurs part
	 * way through, the empty list created with the object is kept and any groups parsed before the
	 * error are dropped.
	 */
	public static GroupList parse(JSONObject json){
		GroupList grouplist=new GroupList();
		try {
			Integer statusCode=json.getInt("statusCode");
			List<Group> list = new ArrayList<Group>();
			if(statusCode==200){
			JSONArray temps = json.getJSONArray("groupList");
			for(int i=0;i<temps.length();i++){
				Group group=Group.parseJ(temps.getJSONObject(i));
				// Entries for which Group.parseJ returns null are skipped rather than stored.
				if(group!=null){
					list.add(group);
				}
		   }
		  grouplist.setGroupList(list);
		
		  }
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return grouplist;
	}

}
