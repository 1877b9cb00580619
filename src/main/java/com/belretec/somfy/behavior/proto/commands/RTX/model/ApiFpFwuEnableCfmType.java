/*
 * Holds the enable confirmation's command type and status byte. getSize reports the 2 + 1 = 3 wire
 * bytes of those fields.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class ApiFpFwuEnableCfmType
{
	public  int        commandType;/*uint16/2 byte */
	public byte    status;/*uint8/1 byte*/
	
	public static	int getSize()
    {
		return 3;
    }
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("commandType=").append(this.commandType).append("\n");
		sb.append("status=").append(this.status);
		return sb.toString();
	
	}
	
}
