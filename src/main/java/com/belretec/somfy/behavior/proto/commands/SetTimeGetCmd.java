package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.model.IDeviceAccessData;

/**
 * Command 1024 carries no payload fields.
 */
public class SetTimeGetCmd extends ArrayCommand {

	public SetTimeGetCmd(IDeviceAccessData dev) {
		super(dev, 1024, new IBinarySerializable[0]);
	}
}
