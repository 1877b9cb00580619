/*
 * Device log request: the CMD_SMF_LOG_GET command with an empty argument array, sent with the
 * given device access data.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

public class GetLogCmd extends ArrayCommand {
	public GetLogCmd(IDeviceAccessData deviceAccessData) {
		super(deviceAccessData, ProtoConstants.CMD_SMF_LOG_GET, new IBinarySerializable[] { });
	}
}
