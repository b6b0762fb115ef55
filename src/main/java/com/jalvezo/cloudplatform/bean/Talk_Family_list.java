package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

public class Talk_Family_list extends Entity {
	private List<Talk_Family> list = new ArrayList<Talk_Family>();

	public Talk_Family_list() {
	}

	public List<Talk_Family> getList() {
		return list;
	}
}
