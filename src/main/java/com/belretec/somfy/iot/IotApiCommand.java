/*
 * Passes device access data, the JSON command text and the IoT auth token unchanged to
 * ArrayCommand's constructor.
 */
package com.belretec.somfy.iot;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.model.IDeviceAccessData;

public class IotApiCommand extends ArrayCommand {
    public IotApiCommand(IDeviceAccessData accessData, String jsonCmd, String iotAuthToken) {
        super(accessData, jsonCmd, iotAuthToken);
    }
}
