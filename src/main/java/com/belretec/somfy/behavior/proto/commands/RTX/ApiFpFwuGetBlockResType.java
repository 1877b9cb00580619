/*
 * Builds the API_FP_FWU_GET_BLOCK_RES command for one device from six fields: the fixed value
 * 20232, the terminal's device number, then logNr, startAddr and size as int fields, and finally
 * the data bytes, all handed to ArrayCommand with the destination.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteArrayBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ShortBinSerializable;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuTerminalIdType;
import com.belretec.somfy.model.IDeviceAccessData;

public class ApiFpFwuGetBlockResType extends ArrayCommand {

    public ApiFpFwuGetBlockResType(IDeviceAccessData deviceAccess, FwuTerminalIdType termdevNr, int logNr, long startAddr, long size, byte[] data) {
        // data must be non-null because its length is read here; an empty array gives a
        // zero-length last field.
        super(deviceAccess, ProtoConstants.API_FP_FWU_GET_BLOCK_RES, new IBinarySerializable[] {
                new ShortBinSerializable(20232),
                new ShortBinSerializable(termdevNr.deviceNr),
                new IntBinSerializable(logNr),
                new IntBinSerializable(startAddr),
                new IntBinSerializable(size),
                new ByteArrayBinSerializable(data, data.length)
        });
    }
}
