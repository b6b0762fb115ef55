/*
 * Builds a short hex command: 3000, the index byte, one byte taken from src, the last four
 * characters of src, then a checksum byte.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;

public class IrOtherCode implements Serializable{
	private String command;
	public String getCommand() {
		return command;
	}
	/**
	 * Needs index 0–255 and src at least len*2+2 characters long, and at least 4. Example: index
	 * 5, len 1 and src "0A1B2C3D" give "3000051B2C3D", whose byte sum 185 appends "B9".
	 */
	public void setCommand(int index,int len, String src){
		String indexStr = String.format("%02X",index);
		String num = src.substring(len*2,len*2+2);
		String code = src.substring(src.length()-4,src.length());
		command = "3000"+indexStr+num+code;
		int count=0;
		for(int i=0;i<command.length();i+=2){
			count+=Integer.valueOf(command.substring(i,i+2),16);
		}
		command +=String.format("%02X",count%256);
	}

}
