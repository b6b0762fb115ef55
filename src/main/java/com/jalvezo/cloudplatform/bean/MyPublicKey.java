package com.jalvezo.cloudplatform.bean;

import org.json.JSONObject;

/**
 * 平台的RSA公钥(十六进制的模和指数)，fn为公钥编号
 */
public class MyPublicKey extends Entity {
	private String modulus;
	private String exponent;
	private String fn;

	public String getModulus() {
		return modulus;
	}

	public String getExponent() {
		return exponent;
	}

	public String getFn() {
		return fn;
	}

	public static MyPublicKey parse(JSONObject json) {
		MyPublicKey key = new MyPublicKey();
		key.modulus = json.optString("modulus");
		key.exponent = json.optString("exponent");
		key.fn = json.optString("fn");
		return key;
	}
}
