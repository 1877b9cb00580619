/*
 * Declares one operation that starts a firmware update for a single device.
 */
package com.belretec.somfy.behavior;

import com.belretec.somfy.model.IDeviceAccessData;

public interface IRtxFirmwareManager {

   public void initiateUpdateDevice(IDeviceAccessData devAccData);

}
