/*
 * Wraps a two-byte device number, which the parsers decode unsigned into 0..65535.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class FwuTerminalIdType
{

	

    public int       deviceNr;/*uint16/2 byte */
    	
    @Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("deviceNr=").append(this.deviceNr);
		return sb.toString();
	
	}    
    
}
