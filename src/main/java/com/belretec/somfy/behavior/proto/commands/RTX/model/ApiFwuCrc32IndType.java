/*
 * Holds a CRC indication: device number, context, address and a list of sizes. CrcSizesCount keeps
 * the raw signed byte, while CrcSizes holds one unsigned 16-bit value per entry. So a count byte
 * of 0xFF reads back as -1 here but yields 255 entries.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import java.util.Arrays;

public class ApiFwuCrc32IndType
{
	
	public  int         commandType;/*uint16*/
	public  FwuTerminalIdType           DeviceNr = new FwuTerminalIdType();   
	public  int                PrvContext;/*uint32*/
	public  int                Address;/*uint32*/
	public  byte/*uint8*/                 CrcSizesCount;
	/**
	 * This is null until the parser sets it; Arrays.toString then prints "null".
	 */
	public  int [/*(1)*/]                CrcSizes;/*uint16[(1)]*/
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("commandType=").append(this.commandType).append("FwuTerminalIdType=").append(DeviceNr).append("PrvContext=").append(this.PrvContext).append("Address=").append(this.Address).append("CrcSizesCount=").append(this.CrcSizesCount).append("CrcSizes=").append(Arrays.toString(this.CrcSizes));
		return sb.toString();
	
	}
}
