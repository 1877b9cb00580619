package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Job: the bridge's info and log, from the menu's Info row. */
@RunWith(RobolectricTestRunner.class)
public class BridgeInfoJobTest {

    @Test
    public void infoAndLogOverTheLan() throws Exception {
        AppHost host = new AppHost();
        host.bridge.rtxHw = 2;
        try {
            Home home = Joined.home(host);
            Joined.menu(home, R.id.info_btn);
            assertTrue("time shown", AppHost.waitFor(15, () -> Joined.text(home, R.id.info_system_time_txt).length() > 0));
            assertEquals("AAAA0001", Joined.text(home, R.id.info_id_txt));
            assertEquals("4.00", Joined.text(home, R.id.info_firmware_version_txt));
            assertEquals(View.VISIBLE, home.findViewById(R.id.info_rssi_lyt).getVisibility());
            assertEquals("Excellent (50)", Joined.text(home, R.id.info_rssi_txt));

            home.findViewById(R.id.info_get_logs_btn).performClick();
            Intent chooser = Joined.started(home, Intent.ACTION_CHOOSER, 15);
            Intent send = Joined.sent(chooser);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals("content://com.belretec.somfy.provider/logs/myLink/myLinkLog/deviceLog.txt", log.toString());
            assertTrue("the bridge's log", Joined.read(home, log).contains("cmd 20480"));
        } finally {
            host.stop();
        }
    }

    /**
     * The info screen is open at home when the phone leaves (the bridge's last datagram came at the
     * join): once the app finds the bridge only through the cloud, its log comes through the cloud; the
     * info itself and a firmware update are then refused.
     */
    @Test
    public void reachedOnlyThroughTheCloud() throws Exception {
        AppHost host = new AppHost();
        try {
            Home home = Joined.home(host);
            host.bridge.beaconMs = 600_000;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
            assertTrue("cloud login", AppHost.waitFor(20, () -> prefs.getString("pref_iot_auth_key", null) != null));
            Joined.menu(home, R.id.info_btn);
            assertTrue("info shown", AppHost.waitFor(15, () -> Joined.text(home, R.id.info_system_time_txt).length() > 0));

            host.bridge.stop();
            DeviceID id = home.getSingleDeviceID();
            assertTrue("found through the cloud", AppHost.waitFor(70,
                    () -> home.getService().getWrtsiEvidence().getDeviceConnectionStatus(id).equals("Status_Proxy")));
            home.findViewById(R.id.info_get_logs_btn).performClick();
            Intent send = Joined.sent(Joined.started(home, Intent.ACTION_CHOOSER, 15));
            assertTrue("the log the cloud keeps", Joined.read(home, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))
                    .contains("mylink.log.get"));

            Joined.menu(home, R.id.update_btn);
            assertEquals(home.getString(R.string.firmware_update_proxy_found_alert_msg), Joined.message(Joined.dialog(10)));
            Joined.dialog(0).findViewById(android.R.id.button2).performClick();
            Joined.menu(home, R.id.info_btn);
            assertEquals("Please connect to your local WiFi network to access device info.", Joined.message(Joined.dialog(10)));
        } finally {
            host.stop();
        }
    }
}
