package com.belretec.somfy.behavior.firmware;

import com.belretec.somfy.model.IDeviceAccessData;

/**
 * Firmware broadcast callback
 */
public interface IFirmwareBroadcastReceiver {

    /**
     * Report that a broadcast has been received.
     *
     * @return true if caller wants to receive further broadcasts. false to stop receiving further broadcast reports
     * for that update process.
     */
    public boolean onBroadcastReceived(IDeviceAccessData device, boolean isRebootSuccess, boolean isFirmwareInfoSuccess);
}
