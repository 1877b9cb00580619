/*
 * Checks that shade moves made from Home reach the bridge while it is on the LAN, and the cloud
 * once it has left. Each of the five move buttons is tapped for Blind and matched to RTS commands
 * 1 to 5 on channel 1. Awning's sun switch sends command 7 and then 8. After leaveLan, the same
 * five taps must show up as cloud calls in order, while the sun switch is refused.
 */
package com.belretec.somfy.dailyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: operate shades from Home, on the LAN (RTS 512/514) and, with the bridge away, through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ShadesTest {

    /**
     * Order matters: each index plus one is the RTS command number expected, and the cloud moves
     * are checked in this same order.
     */
    private static final int[] MOVES = {R.id.up_btn, R.id.down_btn, R.id.my_btn, R.id.plus_btn, R.id.minus_btn};

    @Test
    public void movesReachTheBridgeThenTheCloud() throws Exception {
        AppHost host = Daily.host().start();
        try {
            Activity home = Daily.home();
            Daily.tap(home, "Hall");
            Daily.tap(home, "Blind");
            for (int i = 0; i < MOVES.length; i++) {
                // Taken on each pass so that bridgeGot looks only at this tap's reply.
                int from = host.bridge.received().size();
                Daily.tap(home, MOVES[i]);
                assertTrue(Daily.bridgeGot(host, from, "cmd 512 -> err 0 RTS command " + (i + 1) + " on channel 1"));
                assertTrue(Daily.settled(home));
                assertNull(Daily.shown(home, "Error"));
            }
            Daily.tap(home, R.id.nav_type_img_lyt);
            Daily.tap(home, "Awning");
            int from = host.bridge.received().size();
            Daily.tap(home, R.id.remote_sun_on_off_switch);
            assertTrue(Daily.bridgeGot(host, from, "cmd 514 -> err 0 RTS command 7 on channel 2"));
            Daily.tap(home, R.id.remote_sun_on_off_switch);
            // Both checks start from the same count, so the second only needs a later line
            // carrying command 8.
            assertTrue(Daily.bridgeGot(host, from, "cmd 514 -> err 0 RTS command 8 on channel 2"));

            // Away from home: the bridge is reached through the cloud only.
            host.bridge.leaveLan();
            assertTrue(AppHost.waitFor(60, () -> Daily.status(home) == R.drawable.online_proxy));
            Daily.tap(home, R.id.remote_sun_on_off_switch);
            assertNotNull(Daily.shown(home, "Switch to local WiFi network"));
            Daily.tap(home, "OK");
            Daily.tap(home, R.id.nav_type_img_lyt);
            Daily.tap(home, "Blind");
            for (int id : MOVES) {
                Daily.tap(home, id);
            }
            String id = host.bridge.idString();
            assertTrue(AppHost.waitFor(20, () -> host.cloud.calls(id).contains("move.tiltdown")));
            List<String> moves = new ArrayList<>();
            // Collects each move name called with this bridge's id plus ".1", in the order the
            // cloud received them.
            for (Matcher m = Pattern.compile("(move\\.\\w+) \\[\"" + id + "\\.1\"]").matcher(host.cloud.calls(id)); m.find(); ) {
                moves.add(m.group(1));
            }
            assertEquals(List.of("move.up", "move.down", "move.stop", "move.tiltup", "move.tiltdown"), moves);
            // Only the two sun-switch commands from the LAN phase reached the bridge; the tap made
            // off the LAN sent none.
            assertEquals(2, host.bridge.received().stream().filter(l -> l.contains("cmd 514")).count());
        } finally {
            host.stop();
        }
    }
}
