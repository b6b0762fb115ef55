package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;

/**
 * 所有Bean的基类
 */
public class Entity implements Serializable {
	protected long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
