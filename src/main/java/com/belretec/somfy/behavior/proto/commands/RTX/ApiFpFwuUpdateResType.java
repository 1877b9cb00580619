/*
 * Builds the API_FP_FWU_UPDATE_RES command: a header of the fixed value 20230 and the device
 * number, then the fbho bytes, crc and count, followed by one start-address and size pair per
 * range.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteArrayBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ShortBinSerializable;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFwuRangeType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuTerminalIdType;
import com.belretec.somfy.model.IDeviceAccessData;

public class ApiFpFwuUpdateResType extends ArrayCommand {

    public ApiFpFwuUpdateResType(IDeviceAccessData deviceAccess, FwuTerminalIdType termdevNr, byte[] fbho, int crc, int count, ApiFwuRangeType[] ranges) {
        // The array is sized before it is filled: two header slots, three body slots and two per
        // range, so three ranges give 2+3+6 = 11 fields, and a null ranges array gives 5.
        super(null, ProtoConstants.API_FP_FWU_UPDATE_RES, new IBinarySerializable[2+3+(ranges == null ? 0: (ranges.length*2))]);

        int i=0;
        // set header
        this.fields[i++] = new ShortBinSerializable(20230);
        this.fields[i++] = new ShortBinSerializable(termdevNr.deviceNr);

        // body start
        // fbho
        this.fields[i++] = new ByteArrayBinSerializable(fbho, fbho.length);

        // crc
        this.fields[i++] = new IntBinSerializable(crc);

        // count is written exactly as passed; the number of pairs that follow comes from
        // ranges.length, not from count.
        this.fields[i++] = new IntBinSerializable(count);

        // each range adds its start address and size
        if(ranges != null) {
            for(int j=0; j < ranges.length; j++) {
                this.fields[i++] = new IntBinSerializable(ranges[j].startAddr);
                this.fields[i++] = new IntBinSerializable(ranges[j].size);
            }
        }
    }
}
