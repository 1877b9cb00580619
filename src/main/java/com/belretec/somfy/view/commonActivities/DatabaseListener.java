package com.belretec.somfy.view.commonActivities;

public interface DatabaseListener {

    /**
     * Receives the broadcast action naming the table that changed, e.g. com.belretec.somfy.device.
     */
    void onDatabaseChangedEvent(String deviceID);

}
