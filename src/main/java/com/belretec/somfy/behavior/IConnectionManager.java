/*
 * Declares how callers get a GenericDeviceConnection for one device, check proxied or direct
 * reachability of a set of devices, and read or set a soft-AP mode flag.
 */
package com.belretec.somfy.behavior;

import com.belretec.somfy.model.IDeviceAccessData;

import java.util.Set;

public interface IConnectionManager {
   public GenericDeviceConnection getDeviceConnection(IDeviceAccessData devAccData, boolean isProxied, boolean justConnect);
   public boolean checkDeviceProxyConnection(Set<IDeviceAccessData> devices, boolean isProxied);
   public boolean isSoftApMode();
   public void setSoftApMode(boolean mode);
}
