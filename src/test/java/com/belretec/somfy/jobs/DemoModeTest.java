/*
 * Runs the demo gesture on a real WelcomeScreen: a long press on one button alone must change
 * nothing, and a long press on the other one then sets APP_DEMO_MODE and starts Home. Home's demo
 * content is read through texts, which collects the shown texts for one view id. The exit row must
 * finish Home, start WelcomeScreen again, reset the demo and first-run preferences and empty the
 * database.
 */
package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.stubs.BridgeStandIn;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;
import com.belretec.somfy.view.components.iconwithears.IconWithEars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Demo mode: a long press on both Welcome buttons at once opens Home with the demo bridge,
 * its channels, scene and schedule; the menu's "Exit demo mode" clears it all and goes back to Welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    @Test
    public void bothButtonsHeldOpenTheDemoAndExitClearsIt() throws Exception {
        // the host's service listens from the start, so the bridge on the LAN must not carry the
        // demo bridge's id (0xAAAA0001): the demo's faked all-zero replies would blank it
        AppHost host = new AppHost(new BridgeStandIn(0x12345678L, AppHost.PIN)).start();
        try {
            FragmentActivity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(welcome);
            shadowOf(welcome).getNextStartedActivity(); // the permission request

            // one button held alone is not the gesture
            welcome.findViewById(R.id.welcome_start_new_system_btn).performLongClick();
            assertFalse(prefs.getBoolean(WelcomeScreen.APP_DEMO_MODE, false));
            // Checked on both sides, the preference and the started activities:
            // getNextStartedActivity returns null when nothing was started.
            assertNull(shadowOf(welcome).getNextStartedActivity());

            // A long press on the other button after the first one completes the gesture here.
            welcome.findViewById(R.id.welcome_join_exist_btn).performLongClick();
            assertTrue(prefs.getBoolean(WelcomeScreen.APP_DEMO_MODE, false));
            Home home = (Home) AppHost.next(welcome);
            View screen = home.getWindow().getDecorView();
            assertTrue(AppHost.waitFor(5, () -> AppHost.shown(screen, R.id.congragulation_lyt) != null));
            // The congratulation layout is dismissed first so the tiles under it can be read and
            // clicked.
            AppHost.shown(screen, R.id.congragulation_lyt).performClick();

            // The first shown title belongs to the demo bridge, named with the app's name and a
            // trailing 1.
            assertEquals(home.getString(R.string.app_name) + "1", texts(screen, R.id.icon_title).get(0));
            View tile = AppHost.shown(screen, R.id.icon_title);
            // Clicks register on the IconWithEars tile, so the loop climbs from the title up to
            // it.
            while (!(tile instanceof IconWithEars)) {
                tile = (View) tile.getParent();
            }
            tile.performClick();
            // A never-true condition makes waitFor spend its whole timeout, giving each screen
            // change time to render before texts reads it.
            AppHost.waitFor(2, () -> false);
            assertEquals(5, texts(screen, R.id.icon_title).size());
            assertTrue(texts(screen, R.id.icon_title).contains(home.getString(R.string.roller_shade)));
            AppHost.menu(home, R.id.scene_btn);
            AppHost.waitFor(2, () -> false);
            assertEquals("Morning", texts(screen, R.id.label_txt).get(0));
            AppHost.menu(home, R.id.schedule_btn);
            AppHost.waitFor(2, () -> false);
            assertEquals("Every Day", texts(screen, R.id.label_txt).get(0));

            AppHost.menu(home, R.id.exit_demo_mode_btn);
            Intent back = shadowOf(home).getNextStartedActivity();
            assertEquals(WelcomeScreen.class.getName(), back.getComponent().getClassName());
            assertTrue(home.isFinishing());
            // Read with default true, so this passes only if APP_DEMO_MODE is stored as false, not
            // if the key was removed; FIRST_RUN_PREF, read with default true, passes either when
            // stored true or when absent.
            assertFalse(prefs.getBoolean(WelcomeScreen.APP_DEMO_MODE, true));
            assertTrue(prefs.getBoolean(WelcomeScreen.FIRST_RUN_PREF, true));
            assertEquals(0, DBManager.getInstance(home).getDevicesCount());
            // Building WelcomeScreen from the intent that exit started must show the join button
            // again.
            assertNotNull(Robolectric.buildActivity(WelcomeScreen.class, back).setup().get().findViewById(R.id.welcome_join_exist_btn));
        } finally {
            host.stop();
        }
    }

    /** The texts the user sees in views with this id. */
    private static List<String> texts(View root, int id) {
        // Depth-first walk that checks the root before its children, so texts come in layout order
        // and get(0) is the first visible match.
        List<String> out = new ArrayList<>();
        // isShown leaves out views that are hidden themselves or sit under a hidden parent; a
        // match is cast to TextView, so the id must belong to text views.
        if (root.getId() == id && root.isShown()) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }
}
