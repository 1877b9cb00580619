/*
 * Holds the status indication part of an update request. Status starts as a one-byte array, and
 * the parser reads exactly its length, independent of StatusLength. toString prints those bytes as
 * a signed list.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import java.util.Arrays;

public class ApiFpFwuStatusIndType
{


	
	
	public  int      commandType;/*uint16*/
	public  FwuTerminalIdType  BusyDeviceNr = new FwuTerminalIdType();
	
	public  byte      StatusLength;/*uint8*/
	public byte[] Status = new byte[1]; /*uint8[(1)]*/
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("commandType=").append(this.commandType).append("\n");
		sb.append("FwuTerminalIdType=").append(BusyDeviceNr).append("\n");
		sb.append("StatusLength=").append(this.StatusLength).append("\n");
		sb.append("Status=").append(Arrays.toString(this.Status));
		return sb.toString();
	}
	
}
