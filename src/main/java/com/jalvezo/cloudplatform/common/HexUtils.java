/*
 * Formats numbers and dotted IPv4 strings as zero-padded hexadecimal text.
 */
package com.jalvezo.cloudplatform.common;

public class HexUtils {

    public static String encodeHex (int n) {
        StringBuffer s1 = new StringBuffer(2);
        // Keeps only the low byte, so -1 and 255 both give "ff" and 5 gives "05". The output stays
        // lower case.
        n = n & 0xff;
        if (n < 16) {
            s1.append("0"); // ensure at least 2 digits
        }
        s1.append(Long.toString(n, 16));
        return s1.toString();
    }

    //转换成16进制
    public static String int2Hex(int value, int length) {
        String result = Integer.toHexString(value);
        int len = length - result.length();
        // Pads on the left up to length but never cuts: int2Hex(26, 3) gives "01A", while
        // int2Hex(4096, 3) stays "1000".
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                result = "0" + result;
            }
        }
        result = result.toUpperCase();
        return result;
    }

    //转换成16进制
    public static String long2Hex(Long value, int length) {
        String result = Long.toHexString(value);
        int len = length - result.length();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                result = "0" + result;
            }
        }
        result = result.toUpperCase();
        return result;
    }

    //ip 转成16进制
    public static String ip2Hex(String ip){
        String result = "";
        ip = ip.replace(".","-");
        String[] ips = ip.split("-");
        for (String item:ips) {
            int a = Integer.parseInt(item);
            result += int2Hex(a,2);
        }
        result = result.toUpperCase();
        return result;
    }

}
