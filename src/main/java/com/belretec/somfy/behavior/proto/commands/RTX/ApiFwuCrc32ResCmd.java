/*
 * Builds the API_FWU_CRC32_RES command: a header of the fixed value 20245 and the device number,
 * then the firmware size, its CRC32 and a result code, followed by a size and CRC pair for each
 * entry of data.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ShortBinSerializable;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFwuCrc32Type;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuTerminalIdType;
import com.belretec.somfy.model.IDeviceAccessData;

public class ApiFwuCrc32ResCmd extends ArrayCommand {

    public ApiFwuCrc32ResCmd(IDeviceAccessData deviceAccess, FwuTerminalIdType termdevNr, int firmwareSize, long firmwareCrc32, byte fwuRCode, ApiFwuCrc32Type[] data) {
        // Five fixed slots plus two per data entry, so two entries make 9 fields, and null data
        // leaves just the five.
        super(null, ProtoConstants.API_FWU_CRC32_RES, new IBinarySerializable[5+(data == null ? 0 : data.length*2)]);

        int i=0;
        // set header
        this.fields[i++] = new ShortBinSerializable(20245);
        this.fields[i++] = new ShortBinSerializable(termdevNr.deviceNr);

        // body start
        this.fields[i++] = new IntBinSerializable(firmwareSize);
        this.fields[i++] = new IntBinSerializable(firmwareCrc32);
        this.fields[i++] = new ByteBinSerializable(fwuRCode);

        // each section adds its size and CRC
        if(data != null)
            for (ApiFwuCrc32Type datum : data) {
                // Each entry's Size is cast to int and goes into a short field, while its Crc goes
                // into an int field.
                this.fields[i++] = new ShortBinSerializable((int) datum.Size);
                this.fields[i++] = new IntBinSerializable(datum.Crc);
            }
    }
}
