/*
 * Holds a decoded device notification, filled field by field by parseApiFpFwuDeviceNotifyIndType.
 * The nested terminal id and range objects are created up front so the parser can assign into
 * them. deviceId stays null until parsed, and toString prints one field per line.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import com.belretec.somfy.model.DeviceID;

import java.util.Arrays;

public class ApiFpFwuDeviceNotifyIndType
{
	public  int                 commandType;/*uint16*/
	public byte present;/*uint8*/
	public  FwuTerminalIdType  fwuTerminalIdType = new FwuTerminalIdType();
	
	public  DeviceID              deviceId;/*uint8[(4)]*/
	/**
	 * This is a long so the parser's masked uint32 keeps values above 2147483647 positive.
	 */
	public  long               targetData;/*uint32*/
	public  byte						 fwuMode;/*uint8*/
	/**
	 * The parser reads exactly this array's length, five bytes, from the buffer.
	 */
	public  byte[/*(5)*/]              linkDate = new byte[5];
	public  ApiFwuRangeType    range = new ApiFwuRangeType();
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("commandType=").append(this.commandType).append("\n");
		sb.append("present=").append(this.present).append("\n");
		sb.append("fwuTerminalIdType= ").append(this.fwuTerminalIdType).append("\n");
		sb.append("deviceId=").append(this.deviceId).append("\n");
		sb.append("targetData=").append(this.targetData).append("\n");
		sb.append("fwuMode=").append(this.fwuMode).append("\n");
		sb.append("linkDate=").append(Arrays.toString(this.linkDate)).append("\n");
		sb.append("range=").append(this.range);
		return sb.toString();
	}
	
}
