package com.belretec.somfy.view.commonActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the com.belretec.somfy.device|scene|tEvent broadcasts DBManager sends after a table
 * changes and hands the action on to the listener, if one is set.
 */
public class DatabaseReceiver extends BroadcastReceiver {

    private DatabaseListener databaseListener;

    public void setDatabaseListener(DatabaseListener listener) {
        this.databaseListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (databaseListener != null) {
            databaseListener.onDatabaseChangedEvent(intent.getAction());
        }
    }
}
