package com.belretec.somfy.dailyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.components.sunrisesunset.LocationData;
import com.belretec.somfy.view.components.sunrisesunset.SunriseSunsetCalculator;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Job: a tablet's right pane shows the recently run scenes and the next schedule at its real time (sunrise or
 * sunset where the phone is, with the schedule's offset); running a recent scene twice at once is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class RecentTabletTest {

    @Test
    public void paneShowsRecentScenesAndNextSchedule() throws Exception {
        AppHost host = Daily.host();
        host.bridge.addScene("0007", "Evening", 0, 2, 1, 1);
        // The test expects Dawn at sunrise plus 30 minutes and Dusk at sunset minus 15 minutes,
        // matching the 30 and -15 passed in these two calls.
        host.bridge.addSchedule("0008", "Dawn", 0, 0x7f, 4, 30, "0007");
        host.bridge.addSchedule("0009", "Dusk", 0, 0x7f, 2, -15, "0007");
        Application app = RuntimeEnvironment.getApplication();
        // Permission and a last known network fix are set before host.start(), so the location is
        // there when the app first lays out the pane. The fix uses the same coordinates as the
        // calculator below, so both sides work from the same sun times.
        shadowOf(app).grantPermissions(WrtsiNetworkSettingsFragment.LOCATION_PERMISSION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);
        host.start();
        try {
            Activity home = Daily.home();
            SunriseSunsetCalculator sun = new SunriseSunsetCalculator(new LocationData(51.5074, -0.1278), TimeZone.getDefault());
            Calendar now = Calendar.getInstance();
            Calendar dawn = sun.getOfficialSunriseCalendarForDate(now);
            dawn.add(Calendar.MINUTE, 30);
            Calendar dusk = sun.getOfficialSunsetCalendarForDate(now);
            dusk.add(Calendar.MINUTE, -15);
            // Dusk is expected only strictly between today's dawn and dusk, and Dawn otherwise.
            // For example, with dawn at 05:30 and dusk at 20:45, Dusk is next at 12:00 and Dawn is
            // next at 22:00.
            boolean duskNext = now.after(dawn) && now.before(dusk);
            String format = DateFormat.is24HourFormat(home) ? "HH:mm" : "h:mm a";
            assertTrue(AppHost.waitFor(10, () -> text(home, R.id.next_schedule_name_txt).length() > 0));
            assertEquals(duskNext ? "Dusk" : "Dawn", text(home, R.id.next_schedule_name_txt));
            // Only the time of day is compared, in the 12-hour or 24-hour pattern picked above.
            assertEquals(DateFormat.format(format, duskNext ? dusk : dawn).toString(), text(home, R.id.next_schedule_time_txt));

            Daily.tap(home, "Scenes");
            // bridgeGot skips the lines the bridge got before this count, so only the run caused
            // by the next tap is matched.
            int from = host.bridge.received().size();
            Daily.tap(home, "Evening");
            assertTrue(Daily.bridgeGot(host, from, "cmd 513 -> err 0 scene \"Evening\""));
            assertTrue(AppHost.waitFor(10, () -> home.findViewById(R.id.recently_used_scene_1).isShown()));
            assertEquals("Evening", ((TextView) home.findViewById(R.id.recently_used_scene_1).findViewById(R.id.icon_title)).getText().toString());
            assertTrue(Daily.settled(home));

            home.findViewById(R.id.recently_used_scene_1).performClick();
            home.findViewById(R.id.recently_used_scene_1).performClick();
            assertTrue(AppHost.waitFor(5, () -> Daily.shown(home, "Add at least one command to the scene.") != null));
            assertTrue(Daily.settled(home));
            // There are exactly two runs: the one from the Scenes list and the first click of the
            // double click. The second click is refused.
            assertEquals(2, host.bridge.received().stream().filter(l -> l.contains("cmd 513")).count());
        } finally {
            host.stop();
        }
    }

    /**
     * Reads a view's text; it fails with a cast error if the id does not name a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
