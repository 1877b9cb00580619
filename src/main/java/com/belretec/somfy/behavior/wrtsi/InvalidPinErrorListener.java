package com.belretec.somfy.behavior.wrtsi;

import com.belretec.somfy.model.DeviceID;

public interface InvalidPinErrorListener {
	/**
	 * The method name is spelled as declared; implementations must match it exactly.
	 */
	public void onInvlaidPinError(DeviceID deviceId);
	/**
	 * Called while a configuration fetch is in progress.
	 */
	public void onFetchConfigurationInProgress();

}
