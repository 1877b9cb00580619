/*
 * Wraps ArrayCommand for a destination and a signature string, passing both straight to the
 * superclass constructor without a field array.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.model.IDeviceAccessData;

public class RtxExternalApiCommand extends ArrayCommand {
    public RtxExternalApiCommand(IDeviceAccessData deviceAccess, String signature) {
        super(deviceAccess, signature);
    }
}
