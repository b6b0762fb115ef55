/*
 * Describes one concrete device installation and converts it to and from platform JSON. parseJ
 * reads a device record, tolerating absent keys except id, and hands the nested equipment object
 * to Equipment.parseJ; parse reads only the status of a list response into a myResult. toJson and
 * toJsonArray go the other way, using Gson to write a details object, or a list of
 * EquipmentConfigJson, as a JSON string.
 */
package com.jalvezo.cloudplatform.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentDetails extends Entity {

	private String index;
	private String sn;
	private String mac;
	private String random;
	private String ip;
	private int port;
	private int remotePort;
	private String remoteIP;
	private long lastHBDate;
	private long serverDate;
	private Date modifyDate;
	private String SSID;
	private String username;
	private String pass;
	private String bindAddress;
	private boolean initFlag;
	private int firmwareVersion;
	/**
	 * Starts as twelve '0' characters, so a fresh instance has a non-null twelve-character value
	 * before any setter runs.
	 */
	private String onOffStr="000000000000";
	private Equipment equipment;
	private myResult result;
	private Long parentId;// 父节点ID（如有）
	private String parentMac;// 父节点mac
	private int scanType;
	private int isLinked;
	private String configJson;

	public int getScanType() {
		return scanType;
	}

	public void setScanType(int scanType) {
		this.scanType = scanType;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public Equipment getEquipment() {
		return equipment;
	}

	public void setEquipment(Equipment equipment) {
		this.equipment = equipment;
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isInitFlag() {
		return initFlag;
	}

	public void setInitFlag(boolean initFlag) {
		this.initFlag = initFlag;
	}

	public String getSSID() {
		return SSID;
	}

	public void setSSID(String sSID) {
		SSID = sSID;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public myResult getResult() {
		return result;
	}

	public void setResult(myResult result) {
		this.result = result;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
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

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public long getLastHBDate() {
		return lastHBDate;
	}

	public void setLastHBDate(long lastHBDate) {
		this.lastHBDate = lastHBDate;
	}

	public long getServerDate() {
		return serverDate;
	}

	public void setServerDate(long serverDate) {
		this.serverDate = serverDate;
	}

	public String getOnOffStr() {
		return onOffStr;
	}

	public void setOnOffStr(String onOffStr) {
		this.onOffStr = onOffStr;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getParentMac() {
		return parentMac;
	}

	public void setParentMac(String parentMac) {
		this.parentMac = parentMac;
	}

	public String getConfigJson() {
		return configJson;
	}

	public void setConfigJson(String configJson) {
		this.configJson = configJson;
	}
	
	public int isLinked() {
		return isLinked;
	}

	public void setIsLinked(int isLinked) {
		this.isLinked = isLinked;
	}

	public EquipmentDetails() {

	}

	/**
	 * 解析平台JSON，把JSONObject转为本地Bean对象
	 */
	public static EquipmentDetails parse(JSONObject jObject) {
		// statusCode and statusMessage are required; if either is missing the exception skips the
		// status lines and the returned object has a null result.
		EquipmentDetails details = new EquipmentDetails();
		myResult result=new myResult();

		try {
			Integer statusCode = jObject.getInt("statusCode");
			String statusMessage = jObject.getString("statusMessage");
			// With a 200 code a groupList array must be present; otherwise the exception again
			// leaves result null.
			if (statusCode == 200) {
				JSONArray jArray = jObject.getJSONArray("groupList");
				for (int i = 0; i < jArray.length(); i++) {
					
				}
			}
			result.setStatusCode(statusCode);
			result.setStatusMessage(statusMessage);
			details.setResult(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return details;
	}


	/**
	 * 解析平台JSON，把JSONObject转为本地Bean对象
	 */
	public static EquipmentDetails parseJ(JSONObject jObject) {
		// Only id is read strictly, so a record missing it throws at once and comes back with just
		// defaults; every other key defaults to an empty string or 0 when absent.
		EquipmentDetails details = new EquipmentDetails();
		try {
			details.setId(jObject.getLong("id"));
			details.setSn(jObject.optString("sn"));
			details.setMac(jObject.optString("mac"));
			details.setRandom(jObject.optString("random"));
			details.setIp(jObject.optString("ip"));
			details.setPort(jObject.optInt("port"));
			details.setRemotePort(jObject.optInt("remotePort"));
			details.setRemoteIP(jObject.optString("remoteIP"));
			details.setBindAddress(jObject.optString("bindAddress"));
			// optLong yields 0 for a missing parentId, so callers see 0 rather than null for
			// devices without a parent.
			details.setParentId(jObject.optLong("parentId"));
			details.setParentMac(jObject.optString("parentMac"));
			details.setConfigJson(jObject.optString("configJson"));
			details.setFirmwareVersion(jObject.optInt("firmwareVersion"));

			// optJSONObject returns null when the key is absent or not an object, and then
			// equipment stays null instead of being parsed.
			JSONObject equipmentJson = jObject.optJSONObject("equipment");
			if (equipmentJson != null) {
				
				// Failures inside Equipment.parseJ are caught there, so a broken nested record
				// still yields a partially filled Equipment here.
				details.setEquipment(Equipment.parseJ(equipmentJson));
			}
		

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return details;
	}
	
	/**
	 * Uses a default Gson, so each EquipmentConfigJson is written field by field and the list
	 * becomes a JSON array string.
	 */
	public static String toJsonArray(List<EquipmentConfigJson> list){
		Gson gson = new GsonBuilder().create();
		String result = gson.toJson(list);
		return result;
	}
	
	public static String toJson(EquipmentDetails equipmentDetails){
		GsonBuilder gsonb = new GsonBuilder();
		// Registers adapters for java.util.Date so modifyDate goes through UtilDateSerializer and
		// UtilDateDeserializer rather than Gson's default date handling; setDateFormat takes the
		// LONG style constant from java.text.DateFormat.
		gsonb.registerTypeAdapter(Date.class, new UtilDateSerializer()).setDateFormat(DateFormat.LONG);
		gsonb.registerTypeAdapter(Date.class, new UtilDateDeserializer()).setDateFormat(DateFormat.LONG);
		Gson gson = gsonb.create();
		// The TypeToken gives Gson the declared EquipmentDetails type to serialize against.
		Type type = new TypeToken<EquipmentDetails>(){}.getType();
		String result = gson.toJson(equipmentDetails,type);
		return result;
	}

}
