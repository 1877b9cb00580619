/*
 * Builds the command that closes a cola slot, passing the CMD_SMF_CLOSE_COLA_UPDATE code and the
 * device access data to ArrayCommand with a single field holding the slot's object UUID.
 */
package com.belretec.somfy.behavior.proto.commands.firmware;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteArrayBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

/**
 * Command instructing the device to close a cola slot opened by OpenColaSlotCmd.
 */
public class CloseColaSlotCmd extends ArrayCommand {
    public CloseColaSlotCmd(IDeviceAccessData dad, byte[] objUuid) {
        // The 16 given with objUuid is the byte size of a UUID, so the field is declared as
        // exactly one UUID.
        super(dad, ProtoConstants.CMD_SMF_CLOSE_COLA_UPDATE, new IBinarySerializable[] {
                new ByteArrayBinSerializable(objUuid, 16)
        });
    }
}
