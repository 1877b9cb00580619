/*
 * Walks the join-by-PIN job end to end. Welcome's join button opens the join activity, where a
 * two-digit PIN raises an error alert and the host's PIN leads on to Home. The test then checks
 * that Home lists the bridge by name, that the first-run flag is cleared and that both channels
 * are stored as programmed. Next, Home's Mobile PIN screen saves a PIN the bridge rejects, waits
 * for the invalid-PIN alert and takes its negative button back to the working PIN. enterPin types
 * into the PIN field, taps the bottom bar's second child, then idles the main looper so any alert
 * is posted before it is read.
 */
package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Joining a system by its PIN: Welcome's "join existing", the PIN, Home finding the bridge
 * the stand-in announces; then Home's Mobile PIN to switch to another system's PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinByPinTest {

    @Test
    public void joinByPinListsTheBridgeAndMobilePinSwitchesTheSystem() throws Exception {
        AppHost host = new AppHost();
        // The bridge's name and two channels are set before start; the checks below expect
        // "Living" on Home and exactly two programmed channels in the database.
        host.bridge.setName("Living");
        host.bridge.setChannel(0, "Kitchen", 0);
        host.bridge.setChannel(1, "Bedroom", 0);
        host.start();
        try {
            FragmentActivity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            welcome.findViewById(R.id.welcome_join_exist_btn).performClick();
            // AppHost.next gives the activity that Welcome started.
            FragmentActivity join = (FragmentActivity) AppHost.next(welcome);

            // not four digits: the error alert, and nothing stored
            enterPin(join, "12");
            // The alert is found by its fragment tag, and its message is read as a string resource
            // id from its arguments under AlertDialog.EXTRA_MSG_ID.
            assertEquals(R.string.error_alert_msg, AppHost.dialog(join.getSupportFragmentManager(), "JoinExistAlertTag").getArguments().getInt(AlertDialog.EXTRA_MSG_ID));
            AppHost.press(join.getSupportFragmentManager(), "JoinExistAlertTag", DialogInterface.BUTTON_POSITIVE);

            // Concatenating with "" turns the int PIN into its digits.
            enterPin(join, "" + AppHost.PIN);
            // A valid PIN raises the same tagged alert, and its positive button leads on to Home.
            AppHost.press(join.getSupportFragmentManager(), "JoinExistAlertTag", DialogInterface.BUTTON_POSITIVE);
            Home home = (Home) AppHost.next(join);
            assertTrue(AppHost.waitFor(20, () -> AppHost.shown(home.getWindow().getDecorView(), R.id.icon_title) != null));
            assertEquals("Living", ((TextView) AppHost.shown(home.getWindow().getDecorView(), R.id.icon_title)).getText().toString());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
            // The default is true, so the check also fails when the flag was never written.
            assertFalse(prefs.getBoolean(WelcomeScreen.FIRST_RUN_PREF, true));
            // Only channels whose isProgrammed is true are counted; 2 matches channels 0 and 1 set
            // above.
            assertEquals(2, DBManager.getInstance(home).getDevice(com.belretec.somfy.model.DeviceID.fromLong(AppHost.BRIDGE_ID), true)
                    .getChannels().stream().filter(c -> c.isProgrammed()).count());

            // Mobile PIN: a PIN this bridge rejects gives the invalid-PIN alert
            AppHost.menu(home, R.id.mobile_pin_btn);
            EditText change = (EditText) home.findViewById(R.id.change_pin);
            change.setText("4321");
            // The Done action submits the new PIN, and the alert's positive button confirms it.
            change.onEditorAction(EditorInfo.IME_ACTION_DONE);
            AppHost.press(home.getSupportFragmentManager(), "Alert_Dialog", DialogInterface.BUTTON_POSITIVE);
            // 4321 is stored at once, before the bridge has answered.
            assertEquals(4321, prefs.getInt("device_pin", 0));
            // Reads the bridge's log of what it received and waits for its rejection of 4321.
            assertTrue(AppHost.waitFor(10, () -> host.bridge.received().toString().contains("wrong PIN 4321")));
            assertTrue(AppHost.waitFor(5, () -> {
                // Each check first runs 15 s of app time on the main looper, so timed steps before
                // the alert can run.
                ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
                return AppHost.dialog(home.getSupportFragmentManager(), "Invalid_Pin_Alert_Tag") != null;
            }));
            // "Enter new PIN" goes back to the PIN that worked
            AppHost.press(home.getSupportFragmentManager(), "Invalid_Pin_Alert_Tag", DialogInterface.BUTTON_NEGATIVE);
            // The negative button restores the stored PIN to the host's PIN.
            assertEquals(AppHost.PIN, prefs.getInt("device_pin", 0));
            // Afterwards the database holds one device.
            assertTrue(AppHost.waitFor(20, () -> DBManager.getInstance(home).getDevicesCount() == 1));
        } finally {
            host.stop();
        }
    }

    private static void enterPin(FragmentActivity join, String pin) {
        ((EditText) join.findViewById(R.id.join_exist_device_pin_txt)).setText(pin);
        // Done, next to Cancel
        ((ViewGroup) join.findViewById(R.id.join_exist_btm_lyt)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }
}
