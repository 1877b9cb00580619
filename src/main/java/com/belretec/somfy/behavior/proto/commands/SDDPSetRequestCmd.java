/*
 * Builds a request with opcode 28677 whose one-byte payload is 1 when isRtxV2 is true and 0
 * otherwise.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.model.IDeviceAccessData;

public class SDDPSetRequestCmd extends ArrayCommand {

	public SDDPSetRequestCmd(IDeviceAccessData wRTS, boolean isRtxV2) {
		super(
				wRTS,
				28677,
				new IBinarySerializable[]{
						new ByteBinSerializable(isRtxV2 ? (byte) 1 : (byte) 0)
				});
	}

}
