package com.belretec.somfy.behavior.firmware;

import com.belretec.somfy.behavior.ErrorType;

/**
 * Listener for firmware update wizard.
 */
public interface IFirmwareUpdateWizardListener {

    /**
     *
     * @param step
     * @param percentage
     */
    public void onFirmwareUpdateProgress(int step, int percentage);

    /**
     *
     * @param deviceId
     * @param deviceName
     * @param newVersion
     */
    public void onFirmwareUpdateCompleted(long deviceId, String deviceName, String newVersion);

    /**
     *
     * @param errorType
     * @param code
     */
    public void onFirmwareUpdateError(ErrorType errorType, byte code);

    /**
     *
     * @param deviceId
     * @param deviceName
     * @param currentVersion
     * @param latestVersion
     * @param rtxBuildVersion
     */
    public void onGetFirmwareInfo(long deviceId, String deviceName, String currentVersion, String latestVersion, String rtxBuildVersion);

    /**
     *
     * @param deviceId
     * @param errorType
     * @param code
     */
    public void onGetFirmwareInfoError(long deviceId, ErrorType errorType, byte code);

}
