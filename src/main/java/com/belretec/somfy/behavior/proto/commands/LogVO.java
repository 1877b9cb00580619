/*
 * Holds one decoded log reply: its error code and its text lines.
 */
package com.belretec.somfy.behavior.proto.commands;

public class LogVO {

	/**
	 * 0 - ok
	 */
	public byte errCode;
	
	public String logLines[];
	
}
