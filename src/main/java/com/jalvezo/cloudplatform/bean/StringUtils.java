package com.jalvezo.cloudplatform.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtils {
	/**
	 * 拼接GET地址: url?k1=v1&k2=v2 (UTF-8编码)
	 */
	public static String makeURL(String p_url, Map<String, ?> params) {
		StringBuilder url = new StringBuilder(p_url);
		if (params == null || params.isEmpty()) return url.toString();
		url.append(p_url.indexOf('?') < 0 ? '?' : '&');
		try {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				url.append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8")).append('&');
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return url.substring(0, url.length() - 1);
	}

	public static String[] getList(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 手机号码: 1开头的11位数字
	 */
	public static boolean isMobileNO_XWH(String mobiles) {
		return mobiles != null && mobiles.matches("1\\d{10}");
	}

	/**
	 * 密码: 6到20位字母、数字或符号
	 */
	public static boolean isPass(String pass) {
		return pass != null && pass.matches("\\S{6,20}");
	}

	/**
	 * 32位十六进制MD5
	 */
	public static String toMD5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
