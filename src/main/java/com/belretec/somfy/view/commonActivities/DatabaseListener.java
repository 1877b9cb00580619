package com.belretec.somfy.view.commonActivities;

public interface DatabaseListener {

    /**
     * Receives the device ID as a string for the device whose data changed.
     */
    void onDatabaseChangedEvent(String deviceID);

}
