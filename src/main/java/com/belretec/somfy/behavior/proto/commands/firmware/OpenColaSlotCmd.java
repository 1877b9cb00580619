package com.belretec.somfy.behavior.proto.commands.firmware;

import com.belretec.somfy.behavior.firmware.VersionMetadata;
import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.UuidBinSerializable;
import com.belretec.somfy.model.IDeviceAccessData;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Command which takes a firmware metadata and instructs the device to open a slot which will
 * be used for a new firmware image. The image data is later sent using PushColaDataCmd.
 */
public class OpenColaSlotCmd extends ArrayCommand {
    public OpenColaSlotCmd(IDeviceAccessData dad, String objUuid, VersionMetadata metadata) {
        // The super call must come first, so it receives an empty array and the real fields are
        // assigned below.
        super(dad, ProtoConstants.CMD_SMF_OPEN_COLA_UPDATE, new IBinarySerializable[0]);

        List<IBinarySerializable> fieldList = new LinkedList<IBinarySerializable>();
        // A malformed objUuid makes fromString throw IllegalArgumentException, and no command is
        // built.
        UUID uuid = UUID.fromString(objUuid);
        fieldList.add(new UuidBinSerializable(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits()));
        // Minor goes before major, the same order the device reports versions in.
        fieldList.add(new ByteBinSerializable(metadata.getMinor()));
        fieldList.add(new ByteBinSerializable(metadata.getMajor()));
        fieldList.add(new IntBinSerializable(metadata.getSize()));
        fieldList.add(new IntBinSerializable(metadata.getCompileDate()));
        fieldList.add(new IntBinSerializable(metadata.getBuildAddress()));
        // The wire order is UUID, minor, major, size, compile date and build address.
        fields = fieldList.toArray(fields);
    }
}
