package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

public class Talk_Community_List extends Entity {
	private List<Talk_Community> list = new ArrayList<Talk_Community>();

	public Talk_Community_List() {
	}

	public List<Talk_Community> getList() {
		return list;
	}
}
