/*
 * Holds app-wide settings as public, mutable fields with built-in defaults: the signed-in member,
 * the group being viewed, vibration, sound and animation toggles, linkage and cloud addresses with
 * ports, a broadcast address for finding devices, login fields for other services, three server
 * switches with channel ids, and a gateway mode.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;

public class xwhConfig implements Serializable{
	public Member user=null;
	public String appUserAgent;
	public String appCookie;
	/**
	 * Seven days in milliseconds, 604800000, which fits within an int.
	 */
	public int CACHE_TIME = 7 * 24 * 60 * 60 * 1000;
	public long groupID=0;//当前查看的群组ID
	public boolean isVibrator=true;//震动
	public boolean isVoice=false;//声音
	public boolean isAnimation=true;//动画
	public boolean isShowName=false;
	public String linkageIP="203.0.113.2";
	public int linkagePort=50007;
	public String cloud_IP="203.0.113.1";
	public int cloud_linkagePort=50009;
	public String broadcastIP="255.255.255.255";//局域网广播地址(搜索设备)
	public String lechengHost="openapi.lecheng.example:443";//乐橙开放平台
	public String dbUser="root";//社区数据库(Activity_Family)
	public String dbPassword="DB_PASSWORD";
	public String talkUser="USER_PLACEHOLDER";//对讲语音服务器: 呼出(Talk_out)登录
	public String talkPassword="PASSWORD_PLACEHOLDER";
	public String talkInPassword="123456";//对讲语音服务器: 呼入(Talk_in)登录
	public boolean server1=false;
	public String channelId1="";
	
	public boolean server2=false;
	public String channelId2="";
	public boolean server3=true;
	public String channelId3="";
	public int GW_Mode=0;
	
	

}
