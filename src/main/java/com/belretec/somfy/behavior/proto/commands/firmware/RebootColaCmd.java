/*
 * Builds the reboot command from the CMD_SMF_REBOOT_COLA code and an empty field array, so it
 * carries no payload fields.
 */
package com.belretec.somfy.behavior.proto.commands.firmware;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

/**
 * Command requesting the device to reboot.
 */
public class RebootColaCmd extends ArrayCommand {
    public RebootColaCmd(IDeviceAccessData dad) {
        super(dad, ProtoConstants.CMD_SMF_REBOOT_COLA, new IBinarySerializable[0]);
    }
}
