package com.jalvezo.cloudplatform.bean;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AirKiss配网: 把WIFI名、密码和一个随机字符编码为一串UDP包的长度，设备从包长中取出它们，
 * 连上网络后回复随机字符。
 * 包长的含义: 引导码1,2,3,4；魔码(高4位0-3): 数据长度和WIFI名的CRC8；前缀码(高4位4-7): 密码长度和它的CRC8；
 * 数据段: 每4字节一段，段头为0x80|CRC8(段号和数据)的低7位、0x80|段号，数据字节为0x100|字节。
 * 数据为 密码+随机字符+WIFI名。
 */
public class AirKissEncoder {
	private final char randomChar;
	private final int[] encodedData;

	public AirKissEncoder(String ssid, String password) {
		randomChar = (char) (new Random().nextInt(0x7F - 0x21) + 0x21);
		byte[] s, p;
		try {
			s = ssid.getBytes("UTF-8");
			p = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		byte[] data = new byte[p.length + 1 + s.length];
		System.arraycopy(p, 0, data, 0, p.length);
		data[p.length] = (byte) randomChar;
		System.arraycopy(s, 0, data, p.length + 1, s.length);

		List<Integer> out = new ArrayList<Integer>();
		for (int round = 0; round < 5; round++) {
			for (int i = 0; i < 5; i++) {
				for (int g = 1; g <= 4; g++) out.add(g);
			}
			int crc = crc8(s, s.length);
			add(out, 0x00, data.length, crc);
			int pwdCrc = crc8(new byte[]{(byte) p.length}, 1);
			add(out, 0x40, p.length, pwdCrc);
			for (int k = 0; k * 4 < data.length; k++) {
				int n = Math.min(4, data.length - k * 4);
				byte[] chunk = new byte[n + 1];
				chunk[0] = (byte) k;
				System.arraycopy(data, k * 4, chunk, 1, n);
				out.add(0x80 | (crc8(chunk, chunk.length) & 0x7F));
				out.add(0x80 | k);
				for (int j = 0; j < n; j++) out.add(0x100 | (data[k * 4 + j] & 0xFF));
			}
		}
		encodedData = new int[out.size()];
		for (int i = 0; i < encodedData.length; i++) encodedData[i] = out.get(i);
	}

	/** Four lengths: the high nibbles base, base+0x10, base+0x20, base+0x30 carry value and crc a nibble each. */
	private static void add(List<Integer> out, int base, int value, int crc) {
		out.add(base | (value >> 4 & 0xF));
		out.add(base + 0x10 | (value & 0xF));
		out.add(base + 0x20 | (crc >> 4 & 0xF));
		out.add(base + 0x30 | (crc & 0xF));
	}

	/** CRC-8 (polynomial 0x31, initial 0). */
	public static int crc8(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int b = 0; b < 8; b++) crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x31) & 0xFF : crc << 1 & 0xFF;
		}
		return crc;
	}

	public char getRandomChar() {
		return randomChar;
	}

	public int[] getEncodedData() {
		return encodedData;
	}
}
