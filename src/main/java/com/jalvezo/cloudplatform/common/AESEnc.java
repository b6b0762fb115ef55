/*
 * Encrypts and decrypts text as separate 16-byte AES/CBC blocks without padding and exchanges them
 * as hex strings. groupAes pads the text with '0' characters through fillStr, encrypts each block
 * through encrypt and joins the upper-case hex. groupDecrypt and groupDecrypt1 undo this 32 hex
 * characters at a time. encrypt and decrypt build the same IV on every call, so a block made by
 * one decrypts with the other.
 */
package com.jalvezo.cloudplatform.common;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEnc
{
    //定义 加密算法
    private final String KEY_ALGORITHM = "AES";
    private String mode = "AES/CBC/NoPadding";

    private byte[] key;
    private SecretKey aesKey;

    /**
     * 以256位随机数为密码
     */
    public AESEnc()
    {
        // Only this constructor sets key, so getKey returns null on an instance built from a
        // supplied key.
        key = generateAesKey();
        aesKey = new SecretKeySpec(key, KEY_ALGORITHM);
    }

    /**
     * 以指定密钥作为密码
     * actionKey: 密码
     */
    public AESEnc(byte[] actionKey)
    {
        aesKey = new SecretKeySpec(actionKey, KEY_ALGORITHM);
    }


    public static String groupAes(byte[] key,String plainText){
        //逢16字节分段加密
        byte[] fillstr = fillStr(plainText).getBytes();
        AESEnc aes = new AESEnc(key);
        String result = "";
        // fillStr has already made the byte length a multiple of 16, so the integer division
        // covers every byte. For example, 20 bytes pad to 32, which gives two blocks and 64 hex
        // characters.
        for (int i = 0,index = 0; i < fillstr.length/16; i++) {
            index = i*16;
            byte[] encrypted = new byte[0];
            try {
                encrypted = aes.encrypt(Arrays.copyOfRange(fillstr, index, index+16));
            } catch (Exception e) {
                e.printStackTrace();
            }
            result += CHexConver.byte2HexStr(encrypted);
        }
        result=result.toUpperCase();
        return result;
    }

    public static String groupDecrypt(byte[] key, String encryptedText) {

        //按32位 分段解密
        String result = "";
        AESEnc aes = new AESEnc(key);
        // Each 16-byte block is 32 hex characters. Trailing characters that do not fill a whole
        // block are ignored, and a block whose decryption throws adds nothing to result.
        for (int i = 0,index = 0;i<encryptedText.length()/32;i++) {
            index = i*32;
            String block = encryptedText.substring(index,index+32);
            byte[] decrypted = new byte[0];

            try {
                decrypted = aes.decrypt(CHexConver.hexStr2Bytes(block));
                // Each block is turned into a String on its own, so the returned text still
                // contains the '$' length prefix and the '0' padding.
                result += new String(decrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String groupDecrypt1(byte[] key, String encryptedText) {

        //按32位 分段解密
        String result = "";
        AESEnc aes = new AESEnc(key);
        // 先把所有内容都存进去 按字节数组
        byte[] bts = new byte[encryptedText.length() /2];
        // bts holds two hex characters per byte. A block that fails to decrypt leaves its 16 bytes
        // at zero.
        for (int i = 0;i<encryptedText.length()/32;i++) {
            String block = encryptedText.substring(i * 32, (i + 1) * 32);
            byte[] decrypted = new byte[0];
            try {
                decrypted = aes.decrypt(CHexConver.hexStr2Bytes(block));
                for(int j=0;j<16;j++)
                {
                    bts[i*16+j] = decrypted[j];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 首4个字节是长度
        byte a[] = new byte[4];
        a[0] = bts[0];
        a[1] = bts[1];
        a[2] = bts[2];
        a[3] = bts[3];
        String len = new String(a);
        // Three hex digits after the first byte give the total length, counting these four header
        // bytes. A header of "$00A" gives 10, so bytes 4 to 9 are kept and the padding is dropped.
        // All bytes are decoded in one go, so a multi-byte character split across two blocks stays
        // whole.
        int length = Integer.valueOf(len.substring(1, 4), 16);

        // 获取实际的数据内容
        byte d[] = new byte[length-4];
        for(int i = 4; i < length; i++)
        {
            d[i-4] = bts[i];
        }
        // 转换成字符串
        result = new String(d);

        return result;
    }

    //加密填充 当字符串字节数不是16的整数倍时，填充字符0，直到16的整数倍
    public static String fillStr(String plainText) {
        //加密时数据字节数需要为16的整数倍
        int length = plainText.getBytes().length;
        // Counts bytes, not characters, because the cipher works on bytes. Each appended '0' adds
        // one byte, so 20 bytes get 12 zeros and reach 32.
        int number = length%16;
        if(number!=0){  //如果字符串长度能整除16，则无需再填充
            for(int i=0;i<16-number;i++){
                plainText += "0";
            }
        }
        return plainText;
    }


    private byte[] generateAesKey()
    {
        //实例化
        KeyGenerator kgen = null;
        try {
            kgen = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //设置密钥长度
        kgen.init(256);

        //生成密钥
        SecretKey skey = kgen.generateKey();

        return skey.getEncoded();
    }

    // 加密
    public byte[] encrypt(byte[] in) throws Exception
    {
        byte[] ptx;
        try
        {
            // With NoPadding, in must already be a multiple of 16 bytes, or doFinal throws.
            Cipher cipher = Cipher.getInstance(mode);
            byte[] iv = new byte[]{
                    0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F
            };
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
            ptx = cipher.doFinal(in);
        }
        catch (Exception e)
        {
            throw e;
        }
        return ptx;
    }

    // 解密
    public byte[] decrypt(byte[] in) throws Exception
    {
        byte[] ptx;
        try
        {
            Cipher cipher = Cipher.getInstance(mode);
            byte[] iv = new byte[]{
                    0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F
            };
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
            ptx = cipher.doFinal(in);
        }
        catch (Exception e)
        {
            throw e;
        }
        return ptx;
    }

    public byte[] getKey() {
        return this.key;
    }


}
