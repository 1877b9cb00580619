/*
 * Request for soft access point settings, CMD_SMF_SAP_SETTINGS_GET, with no arguments; one
 * constructor passes null access data to the base class, the other passes the given access data.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

public class GetSoftApConfigCmd extends ArrayCommand {
	public GetSoftApConfigCmd() {
		super(null, ProtoConstants.CMD_SMF_SAP_SETTINGS_GET, new IBinarySerializable[] {});
	}

	public GetSoftApConfigCmd(IDeviceAccessData deviceAccessData) {
		super(deviceAccessData, ProtoConstants.CMD_SMF_SAP_SETTINGS_GET, new IBinarySerializable[] {});
	}
}
