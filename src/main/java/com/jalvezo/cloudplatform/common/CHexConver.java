package com.jalvezo.cloudplatform.common;

/**
 * 十六进制字符串与字节的转换
 */
public class CHexConver {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节转十六进制字符串(无分隔)
	 */
	public static String byte2HexStr(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节
	 */
	public static byte[] hexStr2Bytes(String src) {
		byte[] ret = new byte[src.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	/**
	 * 密钥字符串按ASCII转字节(32个字符即AES-256密钥)
	 */
	public static byte[] str2Bytes(String src) {
		byte[] ret = new byte[src.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) src.charAt(i);
		}
		return ret;
	}
}
