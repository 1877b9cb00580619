package com.belretec.somfy.view.components;

/**
 * Receives the request code and the id of the selected device.
 */
public interface OnDeviceSelectionListener {
	void onDeviceSelected(int requestCode, long deviceId); 
}
