package com.belretec.somfy.behavior.firmware;

import com.belretec.somfy.behavior.ErrorType;

/**
 * Listener for firmware update related info
 */
public interface IFirmwareV2UpdateListener {

    /**
     * Progress for one device: the update step and its percentage.
     */
    public void onFirmwareUpdateProgress(long deviceId, int step, int percentage);

    public void onFirmwareUpdateCompleted(long deviceId, String deviceName, String newVersion);

    /**
     * code carries the byte error code matching errorType.
     */
    public void onFirmwareUpdateError(long deviceId, ErrorType errorType, byte code);

    public void onGetFirmwareInfo(long id, String deviceName, String currentVersion, String latestVersion, String rtxBuildVersion);

    public void onGetFirmwareInfoError(long id, ErrorType errorType, byte code);

}
