/*
 * Mutable holder pairing a device, a channel and a command type; the constructor and setters store
 * the values as given, null included, with no checks.
 */
package com.belretec.somfy.view.components;

import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;

public class SceneChannelAdapterView {

	private Device device;
	private Channel channel;
	private CommandType cmdType;
	
	public SceneChannelAdapterView(Device device, Channel channel,CommandType cmdType) {
		this.device = device;
		this.channel = channel; 
		this.cmdType = cmdType; 
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	
	public CommandType getCommandType(){
		return this.cmdType; 
	}
	
	public void setCommandType(CommandType cmd){
		this.cmdType = cmd; 
	}
}
