/*
 * Single-method callback for a completed firmware upgrade, receiving the device ID and an
 * RtxDeviceConfiguration.
 */
package com.belretec.somfy.behavior.firmware;

import com.belretec.somfy.behavior.RtxDeviceConfiguration;
import com.belretec.somfy.model.DeviceID;

/**
 * Listener for firmware update progress completed.
 */
public interface IFirmwareProgressCompleteListener {

    public void onFirmwareUpgradeCompleted(DeviceID deviceId, RtxDeviceConfiguration rtxfirmware);
}
