package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * Package-private fields only; unlike zaEquipmentCommand it has no parser or accessors.
 */
public class zaCommand extends Entity{
	
	EquipmentDetails equipmentDetails; // 型号
	Member member; // 用户
	
	String commandName; // 命令名称
	String commandValue; // 命令内容
	int orderValue; // 编码顺序
	String remark; // 备注（说明）
	int commandType; // 指令类型
	
	int userOrderValue; // 用户能编辑的编码顺序
	
	JSONObject commandProperty; // 属性设置
	
	String replyMatchValue;// 回复匹配内容
}
