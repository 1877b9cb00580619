/*
 * Groups scene, event and channel data with a section id and error code; toString prints only
 * errCode, sectionId and the flag.
 */
package com.belretec.somfy.behavior.proto.commands;

public class ConfigDataVO {
	
	public ScenesDataVO sceneData;
	
	public EventsDataVO eventData;
	
	public ChannelDataVO channelData;
	
	public byte sectionId;
	
	public byte errCode;
	
	public boolean isFromIApiInfoCommand = false;

	@Override
	public String toString() {
		return "errCode="+errCode+" sectionId="+sectionId +" isFromIApiInfoCommand : " +isFromIApiInfoCommand;
	}

}
