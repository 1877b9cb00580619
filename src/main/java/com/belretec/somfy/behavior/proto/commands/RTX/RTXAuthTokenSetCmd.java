/*
 * Builds the CMD_SMF_AUTH_TOKEN_SET command for a destination with a single field that holds the
 * token.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteArrayBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

public class RTXAuthTokenSetCmd extends ArrayCommand {

    public RTXAuthTokenSetCmd(IDeviceAccessData destination, String token) {
        // The token is encoded with the platform default charset and wrapped with a fixed length
        // of 21; a null token throws before the command exists.
        super(destination, ProtoConstants.CMD_SMF_AUTH_TOKEN_SET, new IBinarySerializable[] {
                new ByteArrayBinSerializable(token.getBytes(), 21)
        });
    }

}
