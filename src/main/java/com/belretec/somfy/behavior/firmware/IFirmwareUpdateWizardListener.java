package com.belretec.somfy.behavior.firmware;

import com.belretec.somfy.behavior.ErrorType;

/**
 * Listener for firmware update wizard.
 */
public interface IFirmwareUpdateWizardListener {

    /**
     *
     * @param currentOffset
     * @param total
     */
    public void onFirmwareUpdateProgress(int currentOffset, int total);

    /**
     *
     * @param deviceId
     * @param firmwareVersion
     * @param address
     */
    public void onFirmwareUpdateCompleted(long deviceId, String firmwareVersion, String address);

    /**
     *
     * @param errorType
     * @param code
     */
    public void onFirmwareUpdateError(ErrorType errorType, byte code);

    /**
     *
     * @param deviceId
     * @param firmwareVersion
     * @param build
     * @param productModel
     * @param productName
     */
    public void onGetFirmwareInfo(long deviceId, String firmwareVersion, String build, String productModel, String productName);

    /**
     *
     * @param deviceId
     * @param errorType
     * @param code
     */
    public void onGetFirmwareInfoError(long deviceId, ErrorType errorType, byte code);

}
