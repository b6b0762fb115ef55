package com.jalvezo.cloudplatform.bean;

import android.util.Base64;

/**
 * 上传配置用的Base64编码(不换行)
 */
public class xwhBase64 {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
