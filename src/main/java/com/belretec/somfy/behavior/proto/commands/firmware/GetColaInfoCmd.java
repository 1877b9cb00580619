package com.belretec.somfy.behavior.proto.commands.firmware;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

/**
 * Command used to query the device details for the cola image. This commands result can
 * be passed to {@link FirmwareVersionSerializer#parseFirmwareInfoData(java.nio.ByteBuffer)} which will turn
 * the array of bytes result of the command into a convenient object model.
 */
public class GetColaInfoCmd extends ArrayCommand {
    public GetColaInfoCmd(IDeviceAccessData dad) {
        // Command code 24577 carries no fields. Its reply is the 86-byte layout read by
        // parseFirmwareInfoData.
        super(dad, ProtoConstants.CMD_SMF_QUERY_COLA_INFO, new IBinarySerializable[0]);
    }
}
