/*
 * Builds and checks Modbus RTU frames. getSendBuf turns a hex string into bytes through
 * HexString2Buf, which leaves two spare bytes at the end, and writes the CRC16 from alex_crc16
 * into them. checkBuf recomputes the CRC over a received frame and compares it with the frame's
 * last two bytes. getBufHexStr goes the other way, rendering bytes as uppercase hex.
 */
package com.jalvezo.cloudplatform.modbus;

/**
 * 校验的modbus代码
 */

public class CRC16M {
    //crc校验结果16进制对应表
    final static String HEXES = "0123456789ABCDEF";
    //modbus校验算法
    static int alex_crc16(byte[] data, int size){
        // Reflected CRC-16 as used by Modbus RTU: start 0xFFFF, polynomial 0xA001, low bit first.
        // Only the first size bytes are read, and size 0 returns 0xFFFF.
        int crc, tmp, short_c;
        crc = 0xffff;
        for(int i = 0; i < size; i++){
            // The mask keeps the byte unsigned (0..255). Without it, 0x80 would sign-extend to
            // -128 and corrupt the high bits of crc.
            short_c = 0x00ff & data[i];
            crc = crc ^ short_c;
            for(int j = 0; j < 8; j++){
                tmp = crc & 0x0001;
                if(0 != tmp){
                    // crc starts at 0xFFFF and is only XORed with values of 16 bits or fewer and
                    // shifted right, so it stays within 0 to 0xFFFF. The signed shift therefore
                    // never brings in a set sign bit.
                    crc = crc >> 1;
                    crc = crc ^ 0xA001;    //0xa001:多项式公式的倒写 x16+x15+x2+1
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }

    //将两个16进制字符合成一个字节
    private static byte uniteBytes(byte src0, byte src1){
        //将src0按0x+字母的格式的16进制转换为10进制，在左移4位
        //将src1按0x+字母的格式的16进制转换为10进制，相或结合
        byte b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
        // A character that is not a hex digit makes Byte.decode throw NumberFormatException. For
        // 'A', 10 << 4 = 160, which wraps to the byte -96 (0xA0) after the cast.
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
        // b0's low nibble is zero after the shift, so XOR acts as OR. For "A5": 0xA0 ^ 0x05 =
        // 0xA5.
        byte ret = (byte) (b0 ^ b1);
        return ret;
    }

    //将16进制字符串转换为字节数组，末尾留出两个字节
    public static byte[] HexString2Buf(String src){
        int len = src.length();
        // src must hold an even number of hex digits. The two extra trailing bytes are left zero
        // for the CRC.
        byte[] ret = new byte[len / 2 + 2];
        byte[] tmp = src.getBytes();
        for(int i = 0; i < len; i += 2){
            // Hex digits are read two characters at a time, so "0103" yields 0x01, 0x03 and then
            // the two zero CRC slots.
            ret[i / 2] = uniteBytes(tmp[i], tmp[i + 1]);
        }
        return ret;
    }

    public static byte[] getSendBuf(String src){
        byte[] ret = HexString2Buf(src);
        // For "010300000001" the array has 8 bytes and the CRC covers the first 6.
        int crc = alex_crc16(ret, ret.length - 2);
        // The CRC goes low byte first, then high byte.
        ret[ret.length - 2] = (byte) (crc & 0xff);
        ret[ret.length - 1] = (byte) ((crc & 0xff00) >> 8);
        return ret;
    }

    //转换16进制
    public static String getBufHexStr(byte[] buf){
        if(buf == null){
            return null;
        }
        char ch[] = new char[buf.length * 2];
        int index = 0;
        for(byte b : buf){
            // Two uppercase digits per byte, so the output is twice as long as buf. A null buf
            // returns null.
            ch[index++] = HEXES.charAt((b & 0xf0) >> 4);
            ch[index++] = HEXES.charAt(b & 0x0f);
        }
        return String.valueOf(ch);
    }


    public static boolean checkBuf(byte[] buf){
        // buf must hold at least two bytes. The CRC covers everything except the last two.
        int crc = alex_crc16(buf, (buf.length - 2));
        // The CRC is read as getSendBuf writes it: low byte first, then high byte.
        if((buf[buf.length - 2] == (byte) (crc & 0xff)) && (buf[buf.length - 1] == (byte) ((crc & 0xff00) >> 8))){
            return true;
        }
        return false;
    }

}
