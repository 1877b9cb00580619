/*
 * Callback for device connection state: per-device status with encryption support, plus a general
 * change notice.
 */
package com.belretec.somfy.behavior;

import com.belretec.somfy.model.DeviceID;

public interface DevConnectionIndicatorListener
{
	public void setDeviceConnectioStatus(DeviceID deviceID, boolean isConnected, boolean encryptionSupported);
	public void notifyOnConnectionChanged();
}
