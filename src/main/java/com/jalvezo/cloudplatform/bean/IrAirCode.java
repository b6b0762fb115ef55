/*
 * Builds an uppercase hex command frame from the stored fields. The frame is the prefix 3001, a
 * two-byte code, seven one-byte fields, a length byte, the code payload, the FF terminator and a
 * checksum byte. The nine-argument setCommand stores every field and then rebuilds the frame. The
 * single-field setters do not rebuild it, so call setCommand() after them, or getCommand keeps
 * returning the old frame.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;

public class IrAirCode implements Serializable{
	private int code;
	private int temp;
	private int fan;
	private int handFan;
	private int autoFan;
	private int OnOff;
	private int keyName;
	private int mode;
	/**
	 * Recomputed from IrCodes on every setCommand(), so a value given to setLen is overwritten at
	 * the next rebuild.
	 */
	private int len;
	private String IrCodes;

	private String command;
	public String getCommand() {
		return command;
	}
	public void setCommand(int code, int temp, int fan, int handFan, int autoFan, int OnOff, int keyName, int mode,
						   String IrCodes){
		this.code = code;
		this.temp = temp;
		this.fan = fan;
		this.handFan = handFan;
		this.autoFan = autoFan;
		this.OnOff = OnOff;
		this.keyName = keyName;
		this.mode = mode;
		this.IrCodes = IrCodes;
		setCommand();
	}
	/**
	 * Expects code to be 0–65535 and each one-byte field 0–255, so each keeps exactly four or two
	 * hex digits. Otherwise the byte pairs read by the checksum loop shift.
	 */
	public void setCommand() {
		command = "3001" ;//cmd

		command+=String.format("%04X",code);//code
		command+=String.format("%02X",temp);//temp
		command+=String.format("%02X",fan);//fan
		command+=String.format("%02X",handFan);//handfan
		command+=String.format("%02X",autoFan);//autofan
		command+=String.format("%02X",OnOff);//onoff
		command+=String.format("%02X",keyName);//keyname
		command+=String.format("%02X",mode);//mode

		// IrCodes is comma-separated: the first item is a hex count and the rest are hex payload
		// chunks. A null or non-hex first item throws.
		String[] counts=IrCodes.split(",");
		// Example: "02,AB,CD" gives len 0x02+1 = 3, written as "03", and then appends "ABCD".
		len = Integer.valueOf(counts[0],16)+1;
		command+=String.format("%02X",len);//len
		for(int i = 1;i<counts.length;i++){
			command+=counts[i];//codes
		}
		command+="FF";//end
		int count=0;
		// Adds every byte of the frame so far, read as two-character hex pairs. Any odd-length
		// payload chunk leaves a trailing single character, and substring then throws.
		for(int i=0;i<command.length();i+=2){
			count+=Integer.valueOf(command.substring(i,i+2),16);
		}
		// Keeps only the low byte of the sum; a total of 0x1A3 appends "A3".
		command+=String.format("%02X",count%256);//count
	}
	public int getCode() {
		return code;
	}
	public int getTemp() {
		return temp;
	}
	public int getFan() {
		return fan;
	}
	public int getHandFan() {
		return handFan;
	}
	public int getAutoFan() {
		return autoFan;
	}
	public int getOnOff() {
		return OnOff;
	}
	public int getKeyName() {
		return keyName;
	}
	public int getMode() {
		return mode;
	}
	public String getIrCodes() {
		return IrCodes;
	}
	/**
	 * None of these setters call setCommand(), so the command string is not updated until it is
	 * rebuilt.
	 */
	public void setCode(int code) {
		this.code = code;
	}
	public void setTemp(int temp) {
		this.temp = temp;
	}
	public void setFan(int fan) {
		this.fan = fan;
	}
	public void setHandFan(int handFan) {
		this.handFan = handFan;
	}
	public void setAutoFan(int autoFan) {
		this.autoFan = autoFan;
	}
	public void setOnOff(int onOff) {
		OnOff = onOff;
	}
	public void setKeyName(int keyName) {
		this.keyName = keyName;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setLen(int len) {
		this.len = len;
	}
	public void setIrCodes(String irCodes) {
		IrCodes = irCodes;
	}
}
