package com.belretec.somfy.behavior.firmware;

import com.belretec.somfy.behavior.ErrorType;

/**
 * Listener for firmware update related info
 */
public interface IFirmwareV2UpdateListener {

    /**
     * Progress for one device as currentOffset out of total.
     */
    public void onFirmwareUpdateProgress(long deviceId, int currentOffset, int total);

    public void onFirmwareUpdateCompleted(long deviceId, String firmwareVersion, String address);

    /**
     * code carries the byte error code matching errorType.
     */
    public void onFirmwareUpdateError(long deviceId, ErrorType errorType, byte code);

    public void onGetFirmwareInfo(long id, String firmwareVersion, String build, String productModel, String productName);

    public void onGetFirmwareInfoError(long id, ErrorType errorType, byte code);

}
