/*
 * Handshake request: CMD_SMF_HAND_SHAKE with the encryption key as its single argument, serialized
 * by IntBinSerializable; parseHandshakeResponse decodes the reply into a device id and a response
 * key.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

public class GetHandshakeCommand extends ArrayCommand {

	public GetHandshakeCommand(IDeviceAccessData deviceAccessData, long encryptionKey){
		super(deviceAccessData, ProtoConstants.CMD_SMF_HAND_SHAKE, new IBinarySerializable[]{new IntBinSerializable(encryptionKey)});
	}

}
