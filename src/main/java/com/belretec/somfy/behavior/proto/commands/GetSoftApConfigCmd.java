package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.model.IDeviceAccessData;

public class GetSoftApConfigCmd extends ArrayCommand {
	public GetSoftApConfigCmd() {
		super(null, 3, new IBinarySerializable[] {});
	}

	public GetSoftApConfigCmd(IDeviceAccessData deviceAccessData) {
		super(deviceAccessData, 3, new IBinarySerializable[] {});
	}
}
