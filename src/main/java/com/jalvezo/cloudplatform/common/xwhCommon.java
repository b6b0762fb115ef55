/*
 * Builds and parses the hex text frames sent to and from devices. A frame starts with the FFFFFFFF
 * marker and a length field. Unless the key id is FFFF, the body gets a '$' length prefix, may be
 * AES-encrypted with a key chosen by getKey, and the frame ends with a digest. The resolve methods
 * undo these steps, so they need the same key id and key list the sender used.
 */
package com.jalvezo.cloudplatform.common;

import android.text.TextUtils;

import com.jalvezo.cloudplatform.bean.StringUtils;

public class xwhCommon {
    //组装命令
    public static String makeAes256Command(String equipType,String equipId, String body, boolean Encrypted, String encodingKeyId, String aesKeys){
        if (TextUtils.isEmpty(encodingKeyId)){
            encodingKeyId = "0000";
        }
        String result = "";
        if(encodingKeyId.equals("FFFF")){
            // In the FFFF form nothing is encrypted, and the 3-digit length counts characters.
            // resolveAes256Command gets back equipType, equipId and body whole only when the two
            // ids together are three characters long.
            int bodyLength = body.length() + 3; //3:(equipType equipId的总长度)
            String bodyLengths =HexUtils.int2Hex(bodyLength,3);
            result = "FFFFFFFF" + bodyLengths + equipType + equipId + body;
        }else{
            int Length = body.getBytes().length + 4+3; //增加4位字节 加密前的长度(字节数) 3:(equipType equipId的总长度)
            String lengths =HexUtils.int2Hex(Length,3);
            String encryptFlag = "0";
            //添加字节长度
            body = "$" + lengths + equipType + equipId + body;
            if(Encrypted){ //需要加密
                byte[] keys = getKey(encodingKeyId, aesKeys);
                encryptFlag = "1"+encodingKeyId;
                body = AESEnc.groupAes(keys,body);
            }
            result = encryptFlag + body;
            // 12 covers the FFFFFFFF marker plus this 4-digit field, and 32 is counted for the
            // digest added below. For example, body "ABC" with ids "1" and "23", unencrypted,
            // gives result "0$00A123ABC". That is 11 characters, so the field is 55, written
            // "0037".
            int frameLength = (result.length()+12+32);
            String frameLengthHex = HexUtils.int2Hex(frameLength,  4);
            String frame = frameLengthHex + result;
            frame = "FFFFFFFF" +frame;

            // The digest is taken before toUpperCase, so it covers the frame exactly as it was put
            // together.
            String md5 = StringUtils.toMD5(frame);
            result = frame + md5;
            result = result.toUpperCase();
        }
        return result;

    }
    
    //组装命令
    public static String makeAes256Command(String body, boolean Encrypted, String encodingKeyId, String aesKeys){
        if (TextUtils.isEmpty(encodingKeyId)){
            encodingKeyId = "0000";
        }
        String result = "";
        if(encodingKeyId.equals("FFFF")){
            int bodyLength = body.length();
            String bodyLengths =HexUtils.int2Hex(bodyLength,3);
            result = "FFFFFFFF" + bodyLengths + body;
        }else{
            // Same layout as the overload above but without equipType and equipId, so the length
            // covers only the '$' prefix and the body.
            int Length = body.getBytes().length + 4; //增加4位字节 加密前的长度(字节数)
            String lengths =HexUtils.int2Hex(Length,3);
            String encryptFlag = "0";
            //添加字节长度
            body = "$" + lengths + body;
            if(Encrypted){ //需要加密
                byte[] keys = getKey(encodingKeyId, aesKeys);
                encryptFlag = "1"+encodingKeyId;
                body = AESEnc.groupAes(keys,body);
            }
            result = encryptFlag + body;
            int frameLength = (result.length()+12+32);
            String frameLengthHex = HexUtils.int2Hex(frameLength,  4);
            String frame = frameLengthHex + result;
            frame = "FFFFFFFF" +frame;
            String md5 = StringUtils.toMD5(frame);
            result = frame + md5;
            result = result.toUpperCase();
        }
        return result;

    }

    //获取加密密钥
    public static byte[] getKey(String encodingKeyId, String aesKeys)
    {
        // An id that is not exactly four characters falls back to the default id. 143 is 16
        // segments of 8 characters plus 15 commas, the only list length accepted.
        if(encodingKeyId == null || encodingKeyId.equals("") || encodingKeyId.length() != 4)
        {
            encodingKeyId = "0000";
        }
        if(aesKeys == null || (aesKeys.equals("")) || aesKeys.length() != 143){
            aesKeys = "12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678,12345678";
        }
        // Key Id 的每一位十六进制数作为索引，从密钥列表中取出4段拼接成密钥
        String tmp1 = encodingKeyId.substring(0, 1);
        String tmp2 = encodingKeyId.substring(1, 2);
        String tmp3 = encodingKeyId.substring(2, 3);
        String tmp4 = encodingKeyId.substring(3, 4);
        String[] keyList = aesKeys.split(",");
        // Each hex digit of the id picks one of 16 segments, so id "1A2B" joins segments 1, 10, 2
        // and 11. A digit that is not hex throws NumberFormatException.
        String keyStr = keyList[Integer.parseInt(tmp1, 16)] + keyList[Integer.parseInt(tmp2, 16)]
                + keyList[Integer.parseInt(tmp3, 16)] + keyList[Integer.parseInt(tmp4, 16)];
        return CHexConver.str2Bytes(keyStr);
    }

    //解析加密数据
    public static String resolveAes256Command(String message, String encodingKeyId, String aesKeys){
        if (TextUtils.isEmpty(message)){
            return "";
        }
        if (TextUtils.isEmpty(encodingKeyId)){
            encodingKeyId = "0000";
        }
        String resultStr = "";
        if(encodingKeyId.equals("FFFF")){
            // Reads the 3-digit length right after the 8-character marker and returns that many
            // characters after it. This is the reverse of the FFFF branch of makeAes256Command.
            int Length = Integer.valueOf(message.substring(8,11),16);
            resultStr = message.substring(11,Length+11);
        }else {
            // Skips 17 characters (8 for the marker, 4 for the frame length, 1 for the '1' flag
            // and 4 for the key id) and drops the 32-character digest, so this branch expects an
            // encrypted frame.
            String newStr = message.substring(17, message.length() - 32);
            resultStr = AESEnc.groupDecrypt(getKey(encodingKeyId, aesKeys), newStr);
            if (resultStr.startsWith("$")) {
                int Length = Integer.valueOf(resultStr.substring(1, 4), 16);
                // The length includes the 4-character prefix, so substring(4, Length) keeps the
                // ids and body and drops the padding. For example, "$00A123ABC000000" gives
                // "123ABC".
                resultStr = resultStr.substring(4, Length);
            }
        }
        return resultStr;
    }
    //解析加密数据
    public static String resolveAes256Command1(String message, String encodingKeyId, String aesKeys){
        if (TextUtils.isEmpty(message)){
            return "";
        }
        if (TextUtils.isEmpty(encodingKeyId)){
            encodingKeyId = "0000";
        }
        // Uses the same offsets as resolveAes256Command, but groupDecrypt1 joins the decrypted
        // bytes before decoding them and reads the length prefix itself.
        String newStr = message.substring(17, message.length()-32);
        return AESEnc.groupDecrypt1(getKey(encodingKeyId, aesKeys), newStr);
    }
}
