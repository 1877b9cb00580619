package com.belretec.somfy.dailyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: keep in sync and show the connection. A change made on the bridge (its timestamps moving in the status
 * datagram) comes into the app; the action bar shows the bridge online, and offline once it is gone (no datagram,
 * no relay, no cloud), when tapping a shade is refused. (Reachable through the cloud only: ShadesTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void bridgeChangesComeInAndItsStateShows() throws Exception {
        AppHost host = Daily.host();
        host.bridge.addScene("0007", "Evening", 0, 2, 1, 1);
        host.bridge.addSchedule("0009", "Dusk", 0, 0x7f, 2, 0, "0007");
        host.start();
        try {
            Activity home = Daily.home();
            Daily.tap(home, "Hall");
            assertNotNull(Daily.shown(home, "Awning"));
            assertEquals(R.drawable.online_img, Daily.status(home));

            host.bridge.setChannel(1, "Terrace", 10);
            assertTrue(AppHost.waitFor(20, () -> Daily.shown(home, "Terrace") != null));

            host.bridge.stop();
            host.cloud.stop();
            assertTrue(AppHost.waitFor(60, () -> Daily.status(home) == R.drawable.device_offline));
            Daily.tap(home, "Blind");
            assertTrue(AppHost.waitFor(5, () -> Daily.shown(home, "No myLink found") != null));
        } finally {
            host.stop();
        }
    }
}
