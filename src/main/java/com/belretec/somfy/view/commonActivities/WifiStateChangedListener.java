package com.belretec.somfy.view.commonActivities;

/**
 * Callbacks from WifiBroadcastReceiver when the supplicant state changes.
 */
public interface WifiStateChangedListener {

    // My link disconnected
    void disconnectFromMyLink();

    // desired network is success or failure, inform boolean value
    void connectToDesiredNetwork(boolean success);
}
