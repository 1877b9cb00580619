/*
 * Asks the given device for its time by sending the time-get command with an empty payload.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

public class SetTimeGetCmd extends ArrayCommand {

	public SetTimeGetCmd(IDeviceAccessData dev) {
		super(dev, ProtoConstants.CMD_SMF_TIME_GET, new IBinarySerializable[0]);
	}
}
