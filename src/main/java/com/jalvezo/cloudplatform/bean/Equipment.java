/*
 * Holds one device type as described by the platform and builds it from JSON. parseJ fills the
 * plain fields, then, when the property field carries a JSON string, parses that string into a
 * KyProperty held in prop. The id field is inherited from Entity, and the constructors set only id
 * and, optionally, name, leaving everything else at defaults until setters or parseJ fill it.
 */
package com.jalvezo.cloudplatform.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class Equipment extends Entity {
	static final long serialVersionUID = -6589200820995504927L;
	private String name;
	private String icon;
	private long factoryId;
	private String iconSmall;
	private String iconBig;
	private String ssid;
	private String wifiPass;
	private String firmwareName;
	private String firmwareUrl;
	private int firmwareVersion;
	private String firmwareLog;
	private Long parentId;// 父节点ID（如有）
	private String parentName;
	private Integer nodeFlag;
	private int port;
	private String equipmentAdapter;
	private String configJson;
	private String property;
	/**
	 * Structured form of the property string; it stays null unless parseJ read every property key.
	 */
	private KyProperty prop;
	

	public String getIconBig() {
		return iconBig;
	}

	public void setIconBig(String iconBig) {
		this.iconBig = iconBig;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public Equipment() {
	}
	

	public Equipment(long Id, String Name) {
		this.id = Id;
		this.name = Name;
	}

	public Equipment(long Id) {
		this.id = Id;
	}

	/**
	 * The display text is the name alone, so an instance built with only an id returns null here.
	 */
	@Override
	public String toString() {
		return name;
	}

	

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public long getFactoryId() {
		return factoryId;
	}

	public void setFactoryId(long factoryId) {
		this.factoryId = factoryId;
	}

	public String getIconSmall() {
		return iconSmall;
	}

	public void setIconSmall(String iconSmall) {
		this.iconSmall = iconSmall;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getWifiPass() {
		return wifiPass;
	}

	public void setWifiPass(String wifiPass) {
		this.wifiPass = wifiPass;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEquipmentAdapter() {
		return equipmentAdapter;
	}

	public void setEquipmentAdapter(String equipmentAdapter) {
		this.equipmentAdapter = equipmentAdapter;
	}

	public String getFirmwareName() {
		return firmwareName;
	}

	public void setFirmwareName(String firmwareName) {
		this.firmwareName = firmwareName;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getFirmwareLog() {
		return firmwareLog;
	}

	public void setFirmwareLog(String firmwareLog) {
		this.firmwareLog = firmwareLog;
	}

	public String getFirmwareUrl() {
		return firmwareUrl;
	}

	public void setFirmwareUrl(String firmwareUrl) {
		this.firmwareUrl = firmwareUrl;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public Integer getNodeFlag() {
		return nodeFlag;
	}

	public void setNodeFlag(Integer nodeFlag) {
		this.nodeFlag = nodeFlag;
	}

	public String getConfigJson() {
		return configJson;
	}

	public void setConfigJson(String configJson) {
		this.configJson = configJson;
	}
	

	public KyProperty getProp() {
		return prop;
	}

	public void setProp(KyProperty prop) {
		this.prop = prop;
	}

	/**
	 * 解析平台JSON，把JSONObject转为本地Bean对象
	 */
	public static Equipment parseJ(JSONObject jObject) {
		// Keys read with get* are required: a missing one throws JSONException, which the outer
		// catch prints, so the caller gets an Equipment filled only up to that key. Keys read with
		// opt* are optional and default to 0 or an empty string, so parentId comes back as 0,
		// never null, when absent.
		Equipment equipment = new Equipment();

		try {
			equipment.setId(jObject.getLong("id"));
			equipment.setName(jObject.getString("name"));
			equipment.setSsid(jObject.getString("ssid"));
			equipment.setWifiPass(jObject.getString("wifiPass"));
			equipment.setIconBig(jObject.getString("iconBig"));
			equipment.setIconSmall(jObject.getString("iconSmall"));
			equipment.setIcon(jObject.getString("icon"));
			// port is optional and defaults to 0, even though the fields around it are required.
			equipment.setPort(jObject.optInt("port"));
			equipment.setEquipmentAdapter(jObject.getString("equipmentAdapter"));
			equipment.setFirmwareLog(jObject.getString("firmwareLog"));
			equipment.setFirmwareName(jObject.getString("firmwareName"));
			// firmwareVersion must be numeric; a non-numeric value throws and ends parsing here,
			// leaving firmwareUrl and every later field unset.
			equipment.setFirmwareVersion(jObject.getInt("firmwareVersion"));
			equipment.setFirmwareUrl(jObject.getString("firmwareUrl"));
			equipment.setConfigJson(jObject.optString("configJson"));
			equipment.setNodeFlag(jObject.optInt("nodeFlag"));
			equipment.setParentId(jObject.optLong("parentId"));
			equipment.setParentName(jObject.optString("parentName"));
			equipment.setProperty(jObject.getString("property"));
			//如果property不为空，就处理property
			if(equipment.getProperty() != null&&!equipment.getProperty().equals("null")&&!equipment.getProperty().equals("")){
				// Text that is not valid JSON throws here and reaches the outer catch, not the
				// inner one.
				JSONObject property = new JSONObject(equipment.getProperty());
				KyProperty myproperty = new KyProperty();
				// Every property key is required; a single missing or mistyped key drops the whole
				// KyProperty, because setProp runs only after all sixteen reads succeed.
				try {
					myproperty.setIosStoryBoardName(property.getString("IosStoryBoardName"));
					myproperty.setIosIco(property.getString("IosIco"));
					myproperty.setRegexMatch(property.getString("RegexMatch"));
					myproperty.setIsWiFi(property.getBoolean("IsWiFi"));
					myproperty.setSwitchRelayCount(property.getInt("SwitchRelayCount"));
					myproperty.setSwitchVirtualCount(property.getInt("SwitchVirtualCount"));
					myproperty.setIs485(property.getBoolean("Is485"));
					myproperty.setIs315(property.getBoolean("Is315"));
					myproperty.setIsHaoLiShi(property.getBoolean("IsHaoLiShi"));
					myproperty.setHaoLiShiId(property.getLong("HaoLiShiId"));
					myproperty.setIsTemp(property.getBoolean("IsTemp"));
					myproperty.setIsBrightness(property.getBoolean("IsBrightness"));
					myproperty.setIsIrSend(property.getBoolean("IsIrSend"));
					myproperty.setIsIrStudy(property.getBoolean("IsIrStudy"));
					myproperty.setIsCurtain(property.getBoolean("IsCurtain"));
					myproperty.setIsSwitch(property.getBoolean("IsSwitch"));
					equipment.setProp(myproperty);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
				

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return equipment;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	}
