/*
 * Callback into the connection layer: it reports an I/O error code for a device and supplies
 * per-device encryption and connection-type settings plus a long secret key.
 */
package com.belretec.somfy.behavior;

import com.belretec.somfy.model.DeviceID;

public interface IDeviceConnListener {
   public void onIoError(DeviceID id, int errCause);
   public boolean isDeviceSupportEncryption(DeviceID id);
   public short getDeviceConnectionType(DeviceID id);
   public long getEncryptionSecretKey();
}
