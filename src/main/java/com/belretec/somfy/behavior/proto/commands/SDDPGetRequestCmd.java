/*
 * Builds a request with opcode 28676 and no payload fields, using the superclass form without a
 * log message or tag.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.model.IDeviceAccessData;

public class SDDPGetRequestCmd extends ArrayCommand {

	public SDDPGetRequestCmd(IDeviceAccessData wRTS) {
		super(
				wRTS,
				28676,
				new IBinarySerializable[]{
				});
	}

}
