/*
 * Builds the CMD_SMF_AUTH_TOKEN_GET command for the given destination with an empty field array,
 * so no payload fields are added.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

public class RTXAuthTokenGetCmd extends ArrayCommand {

    public RTXAuthTokenGetCmd(IDeviceAccessData destination) {
        super(destination, ProtoConstants.CMD_SMF_AUTH_TOKEN_GET, new IBinarySerializable[0]);
    }
}
