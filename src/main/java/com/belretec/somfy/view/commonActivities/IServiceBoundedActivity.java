/*
 * Contract for an activity that exposes a bound support service, its configuration, bind state and
 * a soft-AP Wi-Fi check.
 */
package com.belretec.somfy.view.commonActivities;

import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.service.ISupportService;

public interface IServiceBoundedActivity {
    ISupportService getService();
    IConfiguration getConfiguration();
    boolean isBounded();

    boolean isWifiConnectedtoSoftAp();
}
