package com.belretec.somfy.dailyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Job: make a schedule (sunrise + offset, weekdays, a scene; not without a scene), switch it off, change it to a time
 * of day, delete it: each change sent to the bridge (config 257).
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    @Test
    public void scheduleIsMadeSwitchedChangedAndDeleted() throws Exception {
        AppHost host = Daily.host();
        host.bridge.addScene("0007", "Evening", 0, 2, 1, 1);
        host.start();
        try {
            Activity home = Daily.home();
            Daily.tap(home, "Scenes");
            Daily.tap(home, R.id.schedule);
            Daily.tap(home, R.id.add);
            ((EditText) home.findViewById(R.id.timed_event_name)).setText("Wake");
            Daily.tap(home, R.id.change_time);
            Daily.tap(home, R.id.sunrise_radio_button);
            SeekBar offset = home.findViewById(R.id.seek_bar);
            // Moves the offset 15 steps from where it starts; the saved record then shows offset
            // 15.
            offset.setProgress(offset.getProgress() + 15);
            Daily.tap(home, R.id.repeat_day);
            Daily.tap(home, "Every Saturday");
            // After these two day taps, the saved record reads days 31.
            Daily.tap(home, "Every Sunday");
            Daily.tap(home, R.id.nav_type_img_lyt);
            Daily.tap(home, R.id.nav_type_img_lyt);
            Daily.tap(home, R.id.done);
            // Done without a scene is refused with this prompt; the schedule saves only once
            // Evening has been added.
            assertNotNull(Daily.shown(home, "Add a scene to the schedule."));
            Daily.tap(home, "OK");
            Daily.tap(home, R.id.addscene);
            Daily.tap(home, "Evening");
            Daily.tap(home, R.id.done);
            assertTrue(AppHost.waitFor(20, () -> Daily.shown(home, "The schedule was saved on 1 myLinks.") != null));
            assertEquals(1, host.bridge.schedules().size());
            // The time after "at" changes with the day's sunrise, so only its digits are matched.
            // The assertion message shows the actual record if the match fails.
            assertTrue(host.bridge.schedules().get(0), host.bridge.schedules().get(0).matches("Wake at \\d+ days 31 options 4 offset 15 scenes 1"));
            Daily.tap(home, "OK");
            Daily.pause();

            int from = host.bridge.received().size();
            Daily.tap(home, R.id.schedule_on_off_switch);
            assertTrue(Daily.bridgeGot(host, from, "cmd 257 -> err 0 section"));
            assertTrue(Daily.settled(home));
            // Switching off changes options from 4 to 12 and keeps the offset and the scene.
            assertTrue(host.bridge.schedules().get(0), host.bridge.schedules().get(0).endsWith("options 12 offset 15 scenes 1"));
            Daily.pause();

            Daily.tap(home, R.id.edit);
            Daily.touch(home, "Wake");
            Daily.tap(home, R.id.change_time);
            Daily.tap(home, R.id.tod_radio_button);
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
            Daily.tap(home, "Done");
            Daily.tap(home, R.id.nav_type_img_lyt);
            Daily.tap(home, R.id.done);
            assertTrue(AppHost.waitFor(20, () -> Daily.shown(home, "The schedule was saved on 1 myLinks.") != null));
            // Choosing time of day sets options to 8, while the days and offset entered earlier
            // stay.
            assertTrue(host.bridge.schedules().get(0), host.bridge.schedules().get(0).equals("Wake at 27000 days 31 options 8 offset 15 scenes 1"));
            Daily.tap(home, "OK");
            Daily.pause();

            // No Yes is tapped here before the bridge reports the schedule removed.
            Daily.tap(home, "Delete");
            assertTrue(AppHost.waitFor(20, () -> Daily.shown(home, "The schedule was removed from 1 myLinks.") != null));
            assertEquals(List.of(), host.bridge.schedules());
            assertNull(Daily.shown(home, "Wake"));
        } finally {
            host.stop();
        }
    }

    /** A tablet edits the time in a popup: a time picked there and then left without the popup's Done isn't saved. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void timeLeftInTheTabletPopupIsNotSaved() throws Exception {
        AppHost host = Daily.host();
        host.bridge.addScene("0007", "Evening", 0, 2, 1, 1);
        // Seeded at 25200 seconds, which is 7:00, with days 0x1f, the 31 expected back unchanged.
        host.bridge.addSchedule("0008", "Wake", 25200, 0x1f, 0, 0, "0007");
        host.start();
        try {
            Activity home = Daily.home();
            Daily.tap(home, "Scenes");
            Daily.tap(home, R.id.schedule);
            Daily.tap(home, R.id.edit);
            Daily.touch(home, "Wake");
            Daily.tap(home, R.id.change_time);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(R.id.tod_radio_button).performClick();
            // Runs pending main-thread work so the time picker opened by the radio click exists
            // before getLatestDialog is read.
            ShadowLooper.idleMainLooper();
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 15);
            Daily.tap(home, "Done");
            // The popup closes without its own Done, so 8:15 (29700 seconds) must not replace
            // 25200.
            popup.dismiss();
            ((EditText) home.findViewById(R.id.timed_event_name)).setText("Wake up");
            Daily.tap(home, R.id.done);
            assertTrue(AppHost.waitFor(20, () -> Daily.shown(home, "The schedule was saved on 1 myLinks.") != null));
            // Only the name changed; the time, days, options and offset are all the seeded ones.
            assertEquals("Wake up at 25200 days 31 options 0 offset 0 scenes 1", host.bridge.schedules().get(0));
        } finally {
            host.stop();
        }
    }
}
