/*
 * Bundles a device PIN, a NetConfig and a list of Wi-Fi networks seen in soft-AP mode into one
 * mutable holder with plain getters and setters. The list is kept by reference, so callers that
 * keep it see every change the holder or other code makes.
 */
package com.belretec.somfy.behavior;

import com.belretec.somfy.model.NetConfig;
import com.belretec.somfy.model.SoftApWifiNetworks;

import java.util.List;

public  class SoftApConfig  {

   protected short            devicePin ;
   protected NetConfig        netConfig;
   protected List<SoftApWifiNetworks>  ssids;

   /**
    * The ssids list is stored as given, not copied; later changes through the caller's reference
    * show up here and in toString.
    */
   public SoftApConfig( short pin,NetConfig netCfg,  List<SoftApWifiNetworks> ssids) {
      devicePin = pin;
      netConfig = netCfg;
      this.ssids = ssids;
   }

   public NetConfig getNetConfig() {
      return netConfig;
   }

   public void setNetConfig(NetConfig netConfig) {
      this.netConfig = netConfig;
   }

   public List<SoftApWifiNetworks> getSsids() {
      return ssids;
   }

   public void setSsids(List<SoftApWifiNetworks> ssids) {
      this.ssids = ssids;
   }

   public short getDevicePin() {
      return devicePin;
   }

   public void setDevicePin(short devicePin) {
      this.devicePin = devicePin;
   }

   @Override
   public String toString() {
      // toString calls ssids.size(), so a holder built or set with a null list throws
      // NullPointerException when printed.
      return "SoftApConfig [devicePin = " + devicePin + ", netConfig=" + netConfig + ", ssids count="
               + ssids.size() + "]";
   }   
   
}
