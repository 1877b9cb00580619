/*
 * Holds a completion indication: a fixed command type set by the parser and the 4-byte PrvContext.
 * toString prints both on two lines.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class ApiFpFwuCompleteIndType
{

	public  int         commandType;/*uint16*/
    public  int         PrvContext;/*uint32*/
    
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("commandType=").append(this.commandType).append("\n");
		sb.append("PrvContext=").append(this.PrvContext);
		return sb.toString();
	
	}
}
