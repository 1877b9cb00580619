package com.belretec.somfy.behavior.firmware;

import com.belretec.somfy.model.DeviceID;

/**
 * Listener for firmware update progress
 */
public interface IFirmwareUpdateNotifyListener {

    /**
     * Notify that update is in progress
     */
    public void onUpdateInProgress(DeviceID id);

}
