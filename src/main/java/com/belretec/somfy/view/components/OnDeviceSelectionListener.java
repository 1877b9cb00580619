package com.belretec.somfy.view.components;

/**
 * Receives the device number and the channel number of a selection.
 */
public interface OnDeviceSelectionListener {
	void onDeviceSelected(int deviceNo, long channelNo); 
}
