package com.jalvezo.cloudplatform.bean;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * 用平台公钥加密(RSA/PKCS1)，返回十六进制密文
 */
public class RSA {
	public static String encrypt(MyPublicKey key, String text) {
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(key.getModulus(), 16), new BigInteger(key.getExponent(), 16)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			StringBuilder sb = new StringBuilder();
			for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException("RSA加密失败", e);
		}
	}
}
