/*
 * Holds a block indication: a device number, a context, an address and a size. The three uint32
 * fields sit in signed int. toString joins all values on one line with no separators between them.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class ApiFpFwuGetBlockIndType
{
	
	public  int            commandType;/*uint16*/
	public  FwuTerminalIdType  DeviceNr = new FwuTerminalIdType();
	public  int             PrvContext;/*uint32*/
	public  int             Address;/*uint32*/
	public  int             Size;/*uint32*/
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("commandType=").append(this.commandType).append("FwuTerminalIdType=").append(DeviceNr).append("PrvContext=").append(this.PrvContext).append("Address=").append(this.Address).append("Size=").append(this.Size);
		
		return sb.toString();
	
	}
}
