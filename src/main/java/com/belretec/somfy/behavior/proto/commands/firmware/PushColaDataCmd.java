/*
 * Builds one data chunk of a cola update: the command code plus three fields in the order offset,
 * length, data, passed to ArrayCommand with the device access data.
 */
package com.belretec.somfy.behavior.proto.commands.firmware;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteArrayBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IDeviceAccessData;

/**
 * Command supplying a free form array of data to the device during a cola update.
 */
public class PushColaDataCmd extends ArrayCommand {
    public PushColaDataCmd(IDeviceAccessData dad, int offset, int len, byte[] data) {
        // len is sent as its own field and also given as the length of the data field, so the
        // count on the wire and the declared count cannot differ.
        super(dad, ProtoConstants.CMD_SMF_PUSH_COLA_DATA, new IBinarySerializable[] {
                new IntBinSerializable(offset),
                new IntBinSerializable(len),
                new ByteArrayBinSerializable(data, len)
        });
    }
}
