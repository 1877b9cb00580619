/*
 * Configuration request: the CMD_SMF_CONFIG_GET command with one byte, the section number, where
 * the CFG_SECTION_* values in ConfigSerializer select all sections, channels, scenes or timed
 * events.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

public class GetConfigCmd extends ArrayCommand {
	public GetConfigCmd(IDeviceAccessData deviceAccessData, int cfgSectionNum) {
		super(deviceAccessData, ProtoConstants.CMD_SMF_CONFIG_GET, new IBinarySerializable[] { new ByteBinSerializable(cfgSectionNum) });
	}
}
