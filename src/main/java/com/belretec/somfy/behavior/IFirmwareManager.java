/*
 * Declares per-device firmware update operations: checking for an update and starting one. It also
 * registers a FirmwareManager.IFirmwareReceiver and reads or refreshes the current
 * FirmwareManager.UpdateState.
 */
package com.belretec.somfy.behavior;

import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.model.IDeviceAccessData;

public interface IFirmwareManager {

   public void checkForUpdate(IDeviceAccessData devAccData);
   public void initiateUpdateDevice(IDeviceAccessData devAccData);
   public void setFirmwareReceiver(FirmwareManager.IFirmwareReceiver receiver);
   public FirmwareManager.UpdateState getFimwareUpgradeStatus();
   public void refreshUpdateState();
   
}
