/*
 * Turns a platform heartbeat response for one device into a bean: parse reads statusCode and
 * statusMessage, copies the device's address, port, mac and timestamps only when the code is 200,
 * and records the status in a myResult.
 */
package com.jalvezo.cloudplatform.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHbData extends Entity {

	private String localIP;
	private String index;
	private String remoteIP;
	private int remotePort;
	private String mac;
	private Long hbDate;
	private Long serverDate;
	private myResult result;

	public DeviceHbData() {

	}


	/**
	 * A null input returns an empty bean whose result stays null. Each field is read with a strict
	 * getter, so a missing or mistyped key throws JSONException, which is printed and swallowed;
	 * fields set before that point remain, and result is set only if every read succeeded.
	 */
	public static DeviceHbData parse(JSONObject jObject) {
		DeviceHbData deviceHbData = new DeviceHbData();
		if (jObject == null) {
			return deviceHbData;
		}
		myResult result=new myResult();
		
		try {
			Integer statusCode = jObject.getInt("statusCode");
			String statusMessage = jObject.getString("statusMessage");
			// Any other code, such as 404, leaves all data fields at their defaults but still
			// records the status.
			if (statusCode == 200) {
				deviceHbData.setIndex(jObject.getString("index"));
				deviceHbData.setRemoteIP(jObject.getString("remoteIP"));
				deviceHbData.setHbDate(jObject.getLong("hbDate"));
				deviceHbData.setRemotePort(jObject.getInt("remotePort"));
				deviceHbData.setMac(jObject.getString("mac"));
				deviceHbData.setLocalIP(jObject.getString("localIP"));
				deviceHbData.setServerDate(jObject.getLong("serverDate"));
			}
			result.setStatusCode(statusCode);
			result.setStatusMessage(statusMessage);
			deviceHbData.setResult(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return deviceHbData;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public void setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public Long getHbDate() {
		return hbDate;
	}

	public void setHbDate(Long hbDate) {
		this.hbDate = hbDate;
	}
	
	public Long getServerDate() {
		return serverDate;
	}

	public void setServerDate(Long serverDate) {
		this.serverDate = serverDate;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public myResult getResult() {
		return result;
	}

	public void setResult(myResult result) {
		this.result = result;
	}

	
	

}
