/*
 * Receives the outcome of soft-AP configuration: a config set with a reboot flag, a config get
 * with the device and its SoftApWifiNetworks list, or an error tagged with the operation type.
 */
package com.belretec.somfy.behavior;

import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.SoftApWifiNetworks;

import java.util.List;

public interface IWrtsiSoftApListener {

   public enum  OperType {
      OT_SET_CFG,
      OT_GET_CFG
   };
   public void onDeviceConfigSet(boolean reboot);
   public void onDeviceConfigGet(Device device, List<SoftApWifiNetworks> ssids);
   public void onError(OperType type, ErrorType error);
}
