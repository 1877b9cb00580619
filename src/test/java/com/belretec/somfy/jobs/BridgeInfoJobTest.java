package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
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
}
