package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;

/**
 * 平台返回的状态
 */
public class myResult implements Serializable {
	private Integer statusCode;
	private String statusMessage;

	public myResult() {
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
