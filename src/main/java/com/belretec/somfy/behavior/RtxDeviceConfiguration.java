/*
 * Value holder for a device's int hardware version and two colo version bytes, with toString
 * giving a one-line debug form.
 */
package com.belretec.somfy.behavior;

public class RtxDeviceConfiguration {

   public int hwVersion;
   /**
    * Java bytes are signed, so a stored value above 127 prints as negative in toString; for
    * example (byte) 200 prints as -56.
    */
   public byte coloMajorVersion;
   public byte coloMinorVersion;
   
   public RtxDeviceConfiguration(int hw, byte major, byte minor) {
      hwVersion = hw;
      coloMajorVersion = major;
      coloMinorVersion = minor;
   }
   
   public String toString() {
      return "hwVersion=" + hwVersion + " coloMajorVersion=" + coloMajorVersion +
         	" coloMinorVersion=" + coloMinorVersion;
   }
}
