package com.belretec.somfy.behavior.wrtsi;

import com.belretec.somfy.behavior.RtxDeviceConfiguration;
import com.belretec.somfy.model.DeviceID;

public interface IRtxDevConfigFetchListener {

	/**
	 * Looks up the RTX configuration for a single device id.
	 */
	public abstract RtxDeviceConfiguration getDeviceConfigForDeviceId(
			DeviceID devId);

	/**
	 * method to check if the device is Live or not
	 */
	public abstract boolean checkDeviceIsLive(DeviceID devId);

}
