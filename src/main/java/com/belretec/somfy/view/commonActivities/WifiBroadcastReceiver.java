/*
 * Watches Wi-Fi supplicant state broadcasts and reports connection outcomes to one registered
 * WifiStateChangedListener. Callers first set the listener and, through setDesiredNetwork, the
 * network they expect to join. On each COMPLETED state the receiver records the current SSID and
 * tells the listener whether it matches the desired network. On DISCONNECTED it uses that recorded
 * SSID to decide whether the link that dropped was the device's own network.
 */
package com.belretec.somfy.view.commonActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.view.SomfyLog;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WifiBroadcastReceiver";

    private WifiStateChangedListener wifiChangedListener;

    public void setWifiStateChangedListener(WifiStateChangedListener wifiStateChangedListener) {
        this.wifiChangedListener = wifiStateChangedListener;
    }

    /**
     * lastConnectedSSID keeps its value between broadcasts, so a later DISCONNECTED event can be
     * judged by the network seen at the last COMPLETED event.
     */
    private String desiredNetwork, lastConnectedSSID;
    private boolean fromWifiConnect;

    public void setDesiredNetwork(String connectedNetwork, boolean fromWifiConnect) {
        this.desiredNetwork = connectedNetwork;
        this.fromWifiConnect = fromWifiConnect;
        SomfyLog.d(TAG, "setDesiredNetwork - " + "desiredNetwork : " + desiredNetwork + " fromWifiConnect : " + fromWifiConnect);
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        final String action = intent.getAction();
        // Nothing happens until a listener is set, so broadcasts that arrive earlier update no
        // state, not even lastConnectedSSID.
        if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) && wifiChangedListener != null) {

            SupplicantState supl_state = ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
            if (SupplicantState.isValidState(supl_state) && supl_state == SupplicantState.DISCONNECTED) {
                // A disconnect before any COMPLETED event has no SSID to check and is ignored.
                if (lastConnectedSSID != null) {
                    // Check for My link wifi or Somfy wifi name
                    if (lastConnectedSSID.contains(SomfyApplication.APP_WIFI_NAME)) {
                        if (wifiChangedListener != null) wifiChangedListener.disconnectFromMyLink();
                    } else if(lastConnectedSSID.contains("Somfy") || lastConnectedSSID.contains("simu")) {
                        if (wifiChangedListener != null) wifiChangedListener.disconnectFromMyLink();
                    }
                }
            } else if (SupplicantState.isValidState(supl_state) && supl_state == SupplicantState.COMPLETED) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The platform returns the SSID wrapped in double quotes, for example
                // "\"HomeNet\"", so the quotes are stripped before the substring checks.
                lastConnectedSSID = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                if (fromWifiConnect) {
                    // In this mode desiredNetwork must already be set, and a match means the
                    // connected SSID contains it.
                    boolean success = (lastConnectedSSID.contains(desiredNetwork));
                    if (wifiChangedListener != null) wifiChangedListener.connectToDesiredNetwork(success);
                } else {
                    // Connections to the app's own network are skipped in this mode, and so is any
                    // connection made before a desired network is set.
                    if (!lastConnectedSSID.contains(SomfyApplication.APP_WIFI_NAME) && desiredNetwork != null) {
                        SomfyLog.d(TAG, "wifi connected to " + lastConnectedSSID);

                        // The check runs the other way here: desired "HomeNet_5G" and connected
                        // "HomeNet" gives true.
                        boolean success = desiredNetwork.contains(lastConnectedSSID);
                        if (wifiChangedListener != null) wifiChangedListener.connectToDesiredNetwork(success);
                    }
                }
            }
        }
    }
}
