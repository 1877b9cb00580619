/*
 * Holds an update indication decoded by parseApiFpFwuUpdateIndType. That parser sets commandType
 * to a fixed value and reads the other fields, 24 bytes, in declaration order. The nested objects
 * exist up front so the parser writes into them, while DeviceId stays null until parsed. toString
 * prints one field per line.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import com.belretec.somfy.model.DeviceID;

import java.util.Arrays;

public class ApiFpFwuUpdateIndType
{
	
	/*
	 * 	
typedef struct ApiFpFwuUpdateIndType
{

   uint16				commandType;

   FwuTerminalIdType	DeviceNr;

   DeviceIdType			DeviceId;

   uint32               TargetData;

   uint8                FwuMode;				

   uint8                LinkDate[5];			

   ApiFwuRangeType      Range;					

} ApiFpFwuUpdateIndType;

	 */
	
	public  int            commandType;/*uint16*/
	public  FwuTerminalIdType  DeviceNr = new FwuTerminalIdType();
	public  DeviceID             DeviceId;/*DeviceIdType*/
	/**
	 * After the parser's mask this long holds the uint32 unsigned, so 0xFFFFFFFF is 4294967295
	 * rather than -1.
	 */
	public  long TargetData;/*uint32*/
	
	public byte FwuMode;/*uint8*/   /*ApiFwuModeType*/
	
	/**
	 * The parser reads exactly five bytes into this array; a different length changes how much it
	 * consumes.
	 */
	public  byte[/*(5)*/]       LinkDate= new byte[5];/*uint8[(5)]*/
	public  ApiFwuRangeType Range = new ApiFwuRangeType();
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("commandType=").append(this.commandType).append("\n");
		sb.append("DeviceNr=").append(DeviceNr).append("\n");
		sb.append("DeviceId=").append(DeviceId).append("\n");
		sb.append("TargetData=").append(this.TargetData).append("\n");
		sb.append("FwuMode=").append(this.FwuMode).append("\n");
		sb.append("LinkDate=").append(Arrays.toString(this.LinkDate)).append("\n");
		sb.append("Range=").append(this.Range);
		return sb.toString();
	}
	
}
