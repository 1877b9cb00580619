/*
 * Holds a device name, parallel per-channel name and type arrays, and a timestamp.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ProtoConstants;

import java.util.Arrays;

public class ChannelDataVO {
	public String deviceName;
	
	/**
	 * Array length is FIELD_CHANNEL_COUNT at construction time; names start null and types 0.
	 */
	public String[] channelNames = new String[ProtoConstants.FIELD_CHANNEL_COUNT];
	
	public int[] channelTypes = new int[ProtoConstants.FIELD_CHANNEL_COUNT];
	
	public int lastTs;

	@Override
	public String toString() {
		return "ChannelDataVO [deviceName=" + deviceName + ", channelNames=" + Arrays.toString(channelNames)
				+ ", channelTypes=" + Arrays.toString(channelTypes) + ", lastTs=" + lastTs + "]";
	}
}
