/*
 * Builds the API_FP_FWU_ENABLE_REQ command, which takes no arguments and has a null destination,
 * from three constant fields: the value 20224 and the bytes 1 and 7.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ShortBinSerializable;

public class RtxFmuEnableReqCmd extends ArrayCommand {

    public RtxFmuEnableReqCmd() {
        super(null, ProtoConstants.API_FP_FWU_ENABLE_REQ, new IBinarySerializable[] {
                new ShortBinSerializable(20224),
                new ByteBinSerializable(1),
                new ByteBinSerializable(7)
        });
    }
}
