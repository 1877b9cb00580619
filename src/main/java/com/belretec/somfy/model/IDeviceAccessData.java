/*
 * Lets callers read a device's id, PIN and firmware major and minor versions; Device and
 * DeviceAccessDataVO implement it.
 */
package com.belretec.somfy.model;

public interface IDeviceAccessData {
    public DeviceID getId();

    public short getDevicePin();

    public int getDeviceFirmwareMajorVersion();

    public int getDeviceFirmwareMinorVersion();
}
