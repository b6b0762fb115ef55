/*
 * Static AES helpers over raw byte arrays. Keys come either from a 256-bit key generated by the
 * "BC" provider or from a string's bytes, and toKey wraps them. encrypt and decrypt use ECB with
 * PKCS7 padding, so no IV is involved, and both sides must be given the same key bytes.
 */
package com.jalvezo.cloudplatform.common;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AES256Encryption {

    public static final String KEY_ALGORITHM = "AES";    //指定密钥所用算法类型
    public static final String CIPHER_ALGORITHM = "AES/ECB/PKCS7Padding";     //定义加密算法、加密模式，填充类型

    // 初始化密钥
    public static byte[] initKey() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM,"BC");
        kg.init(256);	//32 * 8
        SecretKey secretKey = kg.generateKey();
        return secretKey.getEncoded();	//获取密钥字节数组
    }

    public static byte[] initKey(String str) {
        // Uses the platform default charset. AES accepts only 16, 24 or 32 key bytes, so any other
        // length fails later in cipher init, not here.
        return str.getBytes();
    }

    //密钥转换
    public static Key toKey(byte[] key) throws Exception {
        return new SecretKeySpec(key, KEY_ALGORITHM);
    }

    //加密函数
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        Key k = toKey(key);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM,"BC");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        // PKCS7 always adds padding: 10 bytes in give 16 out, and 16 bytes in give 32 out.
        return cipher.doFinal(data);
    }

    //解密函数
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Key k = toKey(key);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(data);
    }
}
