package com.jalvezo.cloudplatform.common;

/**
 * 保存过的WIFI网络和密码
 */
public class xwhWifiInfo {
	public String Ssid = "";
	public String Password = "";
}
