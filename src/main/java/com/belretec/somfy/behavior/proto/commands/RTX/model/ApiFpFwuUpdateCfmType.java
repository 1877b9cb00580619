/*
 * Holds the update confirmation part of an update request: the command type and device number,
 * both decoded unsigned into 0..65535, and a signed status byte. DeviceNr is created up front so
 * the parser assigns into it.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class ApiFpFwuUpdateCfmType
{

	/*
	 * 	
	typedef struct ApiFpFwuUpdateCfmType
	{
	
	   uint16              commandType;
	
	   FwuTerminalIdType   DeviceNr;
	
	   uint8               Status;
	
	} ApiFpFwuUpdateCfmType;

	 */
	
	public  int        commandType;/*uint16*/
	public  FwuTerminalIdType   DeviceNr = new FwuTerminalIdType();
	public  byte                Status;
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("commandType=").append(this.commandType).append("\n");
		sb.append("DeviceNr=").append(DeviceNr).append("\n");
		sb.append("Status=").append(this.Status);
		return sb.toString();
	}

	
}
