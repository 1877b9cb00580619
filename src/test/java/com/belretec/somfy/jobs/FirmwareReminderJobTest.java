package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.service.FirmwareReminderService;
import com.belretec.somfy.stubs.BridgeStandIn;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Job: the firmware reminder Home shows while the bridge's firmware is older than the app's. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareReminderJobTest {

    @Test
    public void remindLaterThenTheNotificationOpensHome() throws Exception {
        AppHost host = new AppHost();
        try {
            // The first join only sets up the known bridge; the reminder is looked for on the Home
            // reached by opening WelcomeScreen again.
            Joined.home(host);
            // the user opens the app again, with the bridge it knows at an older firmware
            Home home = (Home) AppHost.next(Robolectric.buildActivity(WelcomeScreen.class).setup().get());
            assertTrue("reminder shown", Joined.fastWaitFor(40, () -> shown(home, R.id.firmware_update_remind_later_btn)));
            home.findViewById(R.id.firmware_update_remind_later_btn).performClick();
            AppHost.waitFor(2, () -> false);
            // Remind Later opens a confirmation, and the reminder closes only after its OK button
            // is tapped.
            ShadowDialog.getLatestDialog().findViewById(R.id.firmware_reminder_alert_ok_button).performClick();
            assertTrue("reminder closed", AppHost.waitFor(5, () -> !shown(home, R.id.firmware_update_remind_later_btn)));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
            long due = prefs.getLong("Pref_Firmware_Reminder_Key", 0);
            // The 60000 ms slack allows for time passing between storing and reading: due must be
            // later than now plus INTERVAL_DAY minus one minute.
            assertTrue("a day ahead", due > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE))
                    .getNextScheduledAlarm();
            assertEquals(due, alarm.triggerAtTime);
            NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            // fired early: the reminder isn't due yet, nothing is posted
            alarm.operation.send();
            AppHost.waitFor(1, () -> false);
            assertNull(shadowOf(notifications).getNotification(FirmwareReminderService.REMAINDER_NOTIFICATION_ID));

            // the day has passed (this JVM's clock can't be moved: the stored time is)
            prefs.edit().putLong("Pref_Firmware_Reminder_Key", System.currentTimeMillis() - 1000).commit();
            // With the stored time one second in the past, the same alarm must now post the
            // notification.
            alarm.operation.send();
            assertTrue("posted", AppHost.waitFor(5,
                    () -> shadowOf(notifications).getNotification(FirmwareReminderService.REMAINDER_NOTIFICATION_ID) != null));
            Notification posted = shadowOf(notifications).getNotification(FirmwareReminderService.REMAINDER_NOTIFICATION_ID);
            // getSavedIntent gives the intent behind the notification's content PendingIntent,
            // which must target Home.
            Intent open = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(Home.class.getName(), open.getComponent().getClassName());

            Home again = Robolectric.buildActivity(Home.class, open).setup().get();
            assertTrue("reminder shown again", Joined.fastWaitFor(40, () -> shown(again, R.id.firmware_update_remind_later_btn)));
        } finally {
            host.stop();
        }
    }

    @Test
    public void upToDateV2BridgeGetsNoReminderInFrench() throws Exception {
        // Built with its own firmware values and rtxHw 2, the V2 bridge named in the test, so the
        // app should find nothing to remind about.
        BridgeStandIn bridge = new BridgeStandIn(AppHost.BRIDGE_ID, AppHost.PIN, 5, 26, 0x526);
        bridge.rtxHw = 2;
        AppHost host = new AppHost(bridge);
        try {
            Joined.home(host);
            // The language is written after the first join, so the Home that Joined.open brings up
            // is the first to start in French; the Locale assert shows the app applied it to the
            // JVM default.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("Default_Language", "fr").commit();
            Home home = Joined.open(host);
            assertEquals("fr", Locale.getDefault().getLanguage());
            // The wait gives a reminder time to appear before the assert that it did not.
            AppHost.waitFor(2, () -> false);
            assertFalse("reminder shown", shown(home, R.id.firmware_update_remind_later_btn));
        } finally {
            host.stop();
            // The app changed the JVM default locale, so it is set back to English here to keep
            // later tests from running in French.
            Locale.setDefault(Locale.ENGLISH);
        }
    }

    private static boolean shown(Home home, int id) {
        View view = home.findViewById(id);
        return view != null && view.isShown();
    }
}
