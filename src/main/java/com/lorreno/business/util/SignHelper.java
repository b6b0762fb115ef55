/*
 * Builds the signed system block for OpenApi requests. getSystem stamps the current time in
 * seconds and a 32-character hex nonce taken from a random UUID. It then has sign compute the MD5
 * of the sorted parameters followed by these values and the key.
 */
package com.lorreno.business.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * OpenApi请求的system段: 版本、appId、时间、随机数和签名。
 * 签名 = MD5(参数按名排序的"名:值"以逗号连接 + ",time:" + time + ",nonce:" + nonce + ",appSecret:" + key)，
 * 32位小写十六进制。例如 phone:13800000001,time:1700000000,nonce:abc,appSecret:xyz
 */
public class SignHelper {
    public static String getSystem(String params, String appId, String key, String ver) throws JSONException {
        long time = System.currentTimeMillis() / 1000;
        String nonce = UUID.randomUUID().toString().replace("-", "");
        JSONObject system = new JSONObject();
        system.put("ver", ver);
        system.put("appId", appId);
        system.put("time", time);
        system.put("nonce", nonce);
        system.put("sign", sign(new JSONObject(params), time, nonce, key));
        return system.toString();
    }

    public static String sign(JSONObject params, long time, String nonce, String key) throws JSONException {
        List<String> names = new ArrayList<String>();
        // Names are sorted in String order, which is case-sensitive, so uppercase names come
        // first. Values go through getString, so {"b":2,"a":"x"} gives "a:x,b:2,". An empty object
        // makes the text start at "time:".
        for (Iterator<String> it = params.keys(); it.hasNext(); ) names.add(it.next());
        Collections.sort(names);
        StringBuilder text = new StringBuilder();
        for (String name : names) text.append(name).append(':').append(params.getString(name)).append(',');
        text.append("time:").append(time).append(",nonce:").append(nonce).append(",appSecret:").append(key);
        try {
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff keeps each byte as two lowercase hex digits, which gives 32
            // characters for the 16-byte digest.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
