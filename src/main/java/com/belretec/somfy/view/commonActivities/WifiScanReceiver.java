/*
 * Passes each Wi-Fi scan broadcast unchanged to a single optional listener, which handles the
 * intent itself.
 */
package com.belretec.somfy.view.commonActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiScanReceiver extends BroadcastReceiver {

    public interface IWifiScanReceiverListener {
        void onWifiScanCompleted(Intent intent);
    }

    private IWifiScanReceiverListener wifiScanReceiverListener;

    public void setWifiScanReceiverListener(IWifiScanReceiverListener receiverListener) {
        this.wifiScanReceiverListener = receiverListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast that arrives before a listener is set is dropped.
        if(wifiScanReceiverListener != null) wifiScanReceiverListener.onWifiScanCompleted(intent);

    }
}
