/*
 * Builds the API_FP_FWU_UPDATE_REQ command with a null destination from three fields, in this
 * order: the fixed value 20227, the terminal's device number and the single fbho byte.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ShortBinSerializable;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuTerminalIdType;
import com.belretec.somfy.model.IDeviceAccessData;

public class FwuUpdateReqCmd extends ArrayCommand {

    public FwuUpdateReqCmd(IDeviceAccessData deviceAccess, FwuTerminalIdType termdevNr, byte fbho) {
        // termdevNr must be non-null, because its deviceNr is read while the field array is built,
        // before ArrayCommand runs.
        super(null, ProtoConstants.API_FP_FWU_UPDATE_REQ, new IBinarySerializable[] {
               new ShortBinSerializable(20227) ,
                new ShortBinSerializable(termdevNr.deviceNr),
                        new ByteBinSerializable(fbho)
        });
    }
}
