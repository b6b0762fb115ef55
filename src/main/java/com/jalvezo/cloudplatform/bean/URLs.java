/*
 * Holds the client's fixed server addresses: a scheme and host are joined into one base, and every
 * endpoint constant is that base plus a fixed path, so all requests share one host. Each is a
 * compile-time constant built only from other constants, so the compiler copies the strings into
 * every class that uses them; changing HOST or a path means those classes must be rebuilt too.
 * Alongside the constants sit three plain instance fields with accessors. Three private static
 * helpers pull an id or a key out of a URL string and turn a bare address into an http one.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** 
 * @ClassName: URLs
 * @Description: 服务地址配置
 *
 */
public class URLs implements Serializable {
	
	
	
	/**网关地址*/
	public static final String GW_HOST0="203.0.113.1";
	public static final String GW_HOST1="255.255.255.255";
	/**服务器地址 */
	public static final String HOST = "www.smarthome.example";
	public static final String HTTP = "http://";
	/**
	 * Always plain http, so every endpoint below shares that scheme; formatURL also prefixes HTTP.
	 */
	public static final String BASE_URL = HTTP + HOST;
	
									
	/**
	 * Appending an empty string keeps the value equal to BASE_URL; every endpoint joins onto this
	 * constant, so a path prefix shared by all of them would go here.
	 */
	public static final String URL_API_HOST = BASE_URL + "";
	/**
	 * Used by parseObjId to cut an id at the next path separator.
	 */
	private final static String URL_SPLITTER = "/";
	/**
	 * Each path already starts with a slash, so it joins the base directly with no separator
	 * added.
	 */
	public static final String GROUP_DEL=URL_API_HOST+"/app/group/delete.do";
	
	public static final String GROUP_EDIT=URL_API_HOST+"/app/group/edit.do";
	
	public static final String GROUP_DETAIL=URL_API_HOST+"/app/group/detail.do";
	
	public static final String ME_ADD=URL_API_HOST+"/app/me/add.do";
	
	public static final String ME_EDIT=URL_API_HOST+"/app/me/rName.do";
	
	public static final String ME_DELETE=URL_API_HOST+"/app/me/delete.do";
	
	public static final String ME_DETAILS=URL_API_HOST+"/app/me/info.do";
	
	public static final String MEMBER_LOGO=URL_API_HOST+"/app/member/logo.do";
	
	public static final String MEMBER_EDIT_PERSONALITY_SIGN=URL_API_HOST+"/app/member/personalitySign.do";
	
	public static final String MEMBER_SEX=URL_API_HOST+"/app/member/sex.do";
	
	public static final String MEMBER_EDIT_PASS=URL_API_HOST+"/app/member/editPass.do";
	
	public static final String MEMBER_INFO=URL_API_HOST+"/app/member/info.do";
	
	public static final String GROUP_LIST=URL_API_HOST+"/app/group/list.do";
	
	public static final String GROUP_ADD=URL_API_HOST+"/app/group/add.do";
	
	public static final String ME_LIST=URL_API_HOST+"/app/me/list.do";
	
	public static final String HISTORY_GETLIST_PREV=URL_API_HOST+"/app/member/prevhistory.do";
	
	public static final String HISTORY_GETLIST_NEXT=URL_API_HOST+"/app/member/nexthistory.do";
	
	public static final String EQUIPMENT_ADD_CHILD_DEVICE_JSON=URL_API_HOST+"/app/ed/addChildDeviceJson.do";
	
	/**
	 * This constant and the one below point to different paths, childDeviceJson and listsub, both
	 * under /app/equipment.
	 */
	public static final String EQUIPMENT_CHILD_LIST1=URL_API_HOST+"/app/equipment/childDeviceJson.do";
	
	public static final String EQUIPMENT_CHILD_LIST=URL_API_HOST+"/app/equipment/listsub.do";
	
	public static final String EQUIPMENT_DETAILS_FROM_MAC=URL_API_HOST+"/app/ed/info.do";
	
	public static final String EQUIPMENT_ADD_CHILD_DEVICE=URL_API_HOST+"/app/ed/addChildDevice.do";
	
	/**
	 * This and EQUIPMENT_TEMPLATE_LIST_XWH resolve to the same path, so either name reaches the
	 * same endpoint.
	 */
	public static final String EQUIPMENT_TEMPLATE_LISTX=URL_API_HOST+"/app/temp/listx.do";
	
	public static final String EQUIPMENT_TEMPLATE_LIST=URL_API_HOST+"/app/temp/list.do";
	
	public static final String EQUIPMENT_TEMPLATE_LIST_XWH=URL_API_HOST+"/app/temp/listx.do";
	
	public static final String EQUIPMENT_LIST=URL_API_HOST+"/app/equipment/list.do";
	
	public static final String EQUIPMENT_HB_FROM_MAC=URL_API_HOST+"/app/ed/hb.do";
	
	/**
	 * The ED_ group uses /app/ed/ paths, except ED_ON_OFF, which sits under /app/md/.
	 */
	public static final String ED_ASS=URL_API_HOST+"/app/ed/ass.do";
	public static final String ED_COMMAND_LIST=URL_API_HOST+"/app/ed/listCommand.do";
	public static final String ED_COMMAND_CREATE=URL_API_HOST+"/app/ed/createCommand.do";
	public static final String ED_COMMAND_UPDATE=URL_API_HOST+"/app/ed/updateCommand.do";
	public static final String ED_COMMAND_DELETE=URL_API_HOST+"/app/ed/deleteCommand.do";
	public static final String ED_ON_OFF=URL_API_HOST+"/app/md/on_off.do";
	
	public static final String ME_COMMAND=URL_API_HOST+"/app/me/command.do";
	
	public static final String ME_ADD_THIRD_PARTY=URL_API_HOST+"/app/me/add_third_party.do";
	
	public static final String ME_CHANGE_GROUP=URL_API_HOST+"/app/me/change_group.do";
	
	/**
	 * Unlike its neighbours, this path has no folder segment between /app and the page name.
	 */
	public static final String GROUP_ICON_LIB_LIST=URL_API_HOST+"/app/groupIconLib_list.do";
	
	public static final String DEVICE_CONFIGURE_OPTION_LIST=URL_API_HOST+"/app/device_configure_option/list.do";
	
	public static final String DEVICE_CONFIGURE_OPTION_UPDATE=URL_API_HOST+"/app/device_configure_option/update.do";
	
	public static final String LOAD_DEVICE_UN_INIT_OPTION=URL_API_HOST+"/app/device_configure_option/load_uninit.do";
	
	public static final String MALL=URL_API_HOST+"/app/mall.do";
	
	public static final String CONFIGURE_OPTION_LIST=URL_API_HOST+"/app/configure_option/list.do";
	
	public static final String FACTORY_LIST=URL_API_HOST+"/app/factory/list.do";
	
	public static final String UPDATE_CONFIGJSON=URL_API_HOST+"/app/ed/updateDeviceConfigJson.do";
	
	public static final String UPDATE_DEVICECONFIGJSON=URL_API_HOST+"/app/ed/updateDeviceConfig.do";
	
	public static final String IRCODES_LIST=URL_API_HOST+"/app/ir/getCode.do";
	
	public static final String IRMODEL_LIST=URL_API_HOST+"/app/ir/getModel.do";
	
	public static final String IRTYPE_LIST=URL_API_HOST+"/app/ir/getType.do";
	
	/**
	 * Linkages, timed tasks and scenes all share the /app/linkageoperate/ folder; only the file
	 * name picks the operation.
	 */
	public static final String LINKAGE_LIST=URL_API_HOST+"/app/linkageoperate/listLinkage.do";
	
	public static final String LINKAGE_GETLIST=URL_API_HOST+"/app/linkageoperate/listGatewayByLinkageContent.do";
	
	public static final String LINKAGE_CREATE=URL_API_HOST+"/app/linkageoperate/createLinkage.do";
	
	public static final String LINKAGE_CREATE_CMD=URL_API_HOST+"/app/linkageoperate/createLinkageByEquipmentCommand.do";
	
	public static final String LINKAGE_EDIT=URL_API_HOST+"/app/linkageoperate/editLinkage.do";
	
	public static final String LINKAGE_DELETE=URL_API_HOST+"/app/linkageoperate/deleteLinkage.do";
	
	public static final String LINKAGE_CON_LIST=URL_API_HOST+"/app/linkageoperate/listDeviceConditionByMember.do";
	
	public static final String COMMAND_LIST=URL_API_HOST+"/app/linkageoperate/listCommandByMember.do";
	
	public static final String CHECK_LIST=URL_API_HOST+"/app/linkageoperate/checkEquipmentCompleter.do";
	
	public static final String CONVERT_LINKAGE=URL_API_HOST+"/app/linkageoperate/convertEquipmentLinkage.do";
	
	public static final String ONTIMETASK_LIST=URL_API_HOST+"/app/linkageoperate/listOnTimeTask.do";
	
	public static final String ONTIMETASK_GETLIST=URL_API_HOST+"/app/linkageoperate/listGatewayByOnTimeTask.do";
	
	public static final String ONTIMETASK_CREATE=URL_API_HOST+"/app/linkageoperate/createOnTimeTask.do";
	
	public static final String ONTIMETASK_CREATE_CMD=URL_API_HOST+"/app/linkageoperate/createOnTimeTaskByEquipmentCommand.do";
	
	public static final String ONTIMETASK_EDIT=URL_API_HOST+"/app/linkageoperate/editOnTimeTask.do";
	
	public static final String ONTIMETASK_DELETE=URL_API_HOST+"/app/linkageoperate/deleteOnTimeTask.do";
	
	public static final String SCENE_LIST=URL_API_HOST+"/app/linkageoperate/listScene.do";
	
	public static final String SCENE_CREATE=URL_API_HOST+"/app/linkageoperate/createscene.do";
	
	public static final String SCENE_EDIT=URL_API_HOST+"/app/linkageoperate/editscene.do";
	
	public static final String SCENE_EDITINDEX=URL_API_HOST+"/app/linkageoperate/editsceneindex.do";
	
	public static final String SCENE_DELETE=URL_API_HOST+"/app/linkageoperate/deletescene.do";
	
	public static final String SCENE_DOACTION=URL_API_HOST+"/app/linkageoperate/actionScene.do";
	
	public static final String FEEDBACK=URL_API_HOST+"/app/feedback/add.do";
	
	public static final String ABOUT_US=URL_API_HOST+"/app/about_us.do";
	/**
	 * All TALK_ endpoints live under /app/communitycommunicate/.
	 */
	public static final String TALK_FINDFAMILY=URL_API_HOST+"/app/communitycommunicate/findfamily.do";
	public static final String TALK_REGISTER=URL_API_HOST+"/app/communitycommunicate/register.do";
	public static final String TALK_REQUEST=URL_API_HOST+"/app/communitycommunicate/talkrequest.do";
	public static final String TALK_GETBUILDFAMILY=URL_API_HOST+"/app/communitycommunicate/getbuildfamilies.do";
	public static final String TALK_GETUNITFAMILY=URL_API_HOST+"/app/communitycommunicate/getunitfamilies.do";
	public static final String TALK_GETSPECIALFAMILY=URL_API_HOST+"/app/communitycommunicate/getspecialfamilies.do";
	
	public static final String MEMBER_DEVICE_VIEW=URL_API_HOST+"/app/me/view.do";
	
	public static final String IP_CAMERA_LIST=URL_API_HOST+"/app/camera/list.do";
	
	public static final String ME_SHARE_CONTROL=URL_API_HOST+"/app/me/share_control.do";
	
	public static final String LOGIN_VALIDATE_HTTP = URL_API_HOST + "/app/login_validate.do";

	/**
	 * This and REGPUSH_NEW_UNREG pair a register path with a logout path under /app/push; the
	 * third push address adds one more folder before register.do.
	 */
	public static final String REGPUSH_NEW=URL_API_HOST+"/app/push/register.do";
	
	public static final String REGPUSH_NEW_UNREG=URL_API_HOST+"/app/push/logout.do";
	
	public static final String REGPUSH_BAIDU=URL_API_HOST+"/app/push/baidu/register.do";
	
	public static final String R_SET_PASS=URL_API_HOST+"/app/rset_pass.do";
	
	public static final String FIND_PASS=URL_API_HOST+"/app/find_pass.do";
	
	public static final String SYSTEM_CHECK_LOGIN= URL_API_HOST + "/app/sys/check_login.do";
	
	public static final String UPDATE_VERSION= URL_API_HOST + "/app/version.do";

	/**
	 * The public-key and SMS-check endpoints sit under /app/commons/, while the SMS code request
	 * in REGISTER_SMS_VALIDATE_CODE sits directly under /app.
	 */
	public static final String COMMON_PUBLIC_KEY=URL_API_HOST+"/app/commons/public_key.do";

	public static final String REGISTER_HTTP = URL_API_HOST + "/app/register.do";
	
	public static final String REGISTER_SMS_VALIDATE_CODE=URL_API_HOST+"/app/sms_validate_code.do";
	
	public static final String VALIDATE_SMS_CODE=URL_API_HOST+"/app/commons/validate_sms_code.do";
	
	/**获取服务地址接口*/
	public static final String WEB_SERVICE = URL_API_HOST + "/app/service.do";

	/**
	 * Unlike the constants, these three are per-instance values defaulting to 0, 0 and an empty
	 * key; being non-transient, they are written out when the object is serialized.
	 */
	private int objId;
	private int objType;
	private String objKey = "";

	public int getObjId() {
		return objId;
	}

	public void setObjId(int objId) {
		this.objId = objId;
	}

	public String getObjKey() {
		return objKey;
	}

	public void setObjKey(String objKey) {
		this.objKey = objKey;
	}

	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}

	/**
	 * 根据ID获取字符串ID
	 * 
	 * @param idstr
	 * @param head
	 * @return
	 */
	private static final String parseObjId(String idstr, String head) {
		// Takes everything after the first match of head and cuts it at the next slash. Example:
		// idstr "/app/x/42/more" with head "/x/" gives index 4, then substring "42/more", then
		// result "42". If head is absent, indexOf returns -1, so the cut starts head.length() - 1
		// characters in.
		int start = idstr.indexOf(head);
		String tmp = idstr.substring(start + head.length());
		return (tmp.contains(URLs.URL_SPLITTER) ? tmp
				.split(URLs.URL_SPLITTER)[0] : tmp);
	}

	/**
	 * 根据ID获取字符串Key
	 * 
	 * @param keystr
	 * @param head
	 * @return
	 */
	private static final String parseObjKey(String keystr, String head) {
		// Decodes first, so percent-escaped characters, an escaped question mark included, are
		// already plain when the search runs; the one-argument decode uses the platform default
		// charset.
		keystr = URLDecoder.decode(keystr);
		int start = keystr.indexOf(head);
		String tmp = keystr.substring(start + head.length());
		// The question mark is escaped because split takes a regular expression. Example:
		// "/k/abc?x=1" with head "/k/" gives "abc?x=1", then "abc".
		return (tmp.contains("?") ? tmp.split("\\?")[0] : tmp);
	}

	/**
	 * URl规则匹配
	 * 
	 * @param url
	 * @return
	 */
	private static final String formatURL(String url) {
		// Addresses already carrying http or https come back untouched.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		} else {
			return HTTP + URLEncoder.encode(url);
		}
	}
}
