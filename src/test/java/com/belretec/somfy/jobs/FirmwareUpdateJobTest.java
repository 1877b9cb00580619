/*
 * Drives a bridge's firmware update from Home's menu and checks the versions shown and reported
 * afterwards. Each test builds an AppHost, joins Home through Joined.home, then calls update,
 * which opens the Update row, checks the listed version and taps the Update button.
 * confirmOrangeLight then answers the wizard's orange-LED question, and the test waits for the
 * pager to reach index 2, its third page. host.stop runs in finally, so the host is stopped even
 * when an assertion fails.
 */
package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: updating a bridge's firmware from the menu's Update row. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobTest {

    @Test
    public void wizardUpdatesAV1Bridge() throws Exception {
        AppHost host = new AppHost();
        try {
            Home home = Joined.home(host);
            update(home, "4.00");
            // Joined.dialog waits up to 5 s for a dialog that shows a message and returns null
            // otherwise, so a missing dialog fails here; android.R.id.button1 is the platform's
            // positive button.
            Joined.dialog(5).findViewById(android.R.id.button1).performClick();
            ViewPager wizard = confirmOrangeLight(home);
            // fastWaitFor counts app seconds: 120 gives 600 rounds of 200 ms of looper time, each
            // with a 20 ms sleep, so about 12 s of real time.
            assertTrue("updated", Joined.fastWaitFor(120, () -> wizard.getCurrentItem() == 2));
            assertEquals("4.10", host.bridge.firmware.runningVersion());
            assertTrue("listed as up to date", home.findViewById(R.id.firmware_update_up_to_date_lyt_header).isShown());
            assertEquals("4.10", Joined.text(home, R.id.firmware_device_version_name));
            // Yes to the green-LED question closes the wizard; the real-time waitFor checks that
            // the pager has left the view tree.
            answer(home, R.string.firmware_upgrade_is_led_green);
            assertTrue("wizard closed", AppHost.waitFor(5, () -> home.findViewById(R.id.setup_wizard_view_pager) == null));
        } finally {
            host.stop();
        }
    }

    @Test
    public void wizardUpdatesAV2Bridge() throws Exception {
        AppHost host = new AppHost();
        // With rtxHw set to 2, the wizard opens straight after the Update tap, with no dialog to
        // confirm first.
        host.bridge.rtxHw = 2;
        try {
            Home home = Joined.home(host);
            update(home, "4.00");
            ViewPager wizard = confirmOrangeLight(home);
            assertTrue("updated", Joined.fastWaitFor(120, () -> wizard.getCurrentItem() == 2));
            // This bridge is checked by build number; build "526" shows on screen as "5.26".
            assertEquals("526", host.bridge.firmware.runningBuild());
            assertEquals("5.26", Joined.text(home, R.id.firmware_device_version_name));
        } finally {
            host.stop();
        }
    }

    /** Menu, Update: the bridge is listed with its version; its Update button. */
    private static void update(Home home, String version) throws Exception {
        Joined.menu(home, R.id.update_btn);
        // The version is read only once the Update button shows, so the list has been filled.
        assertTrue("listed", AppHost.waitFor(15, () -> home.findViewById(R.id.firmware_update_btn).isShown()));
        assertEquals(version, Joined.text(home, R.id.firmware_device_version_name));
        home.findViewById(R.id.firmware_update_btn).performClick();
    }

    private static ViewPager confirmOrangeLight(Home home) throws Exception {
        // The pager is returned after the answer, so the caller can watch its current item.
        assertTrue("wizard", AppHost.waitFor(5, () -> home.findViewById(R.id.setup_wizard_view_pager) != null));
        answer(home, R.string.firmware_upgrade_is_led_orange);
        return home.findViewById(R.id.setup_wizard_view_pager);
    }

    /** Taps Yes on the wizard's page asking this question. */
    private static void answer(Home home, int question) {
        // Searches the pager's child views, the pages it has built, for the one whose question
        // text equals the string resource.
        ViewGroup pager = home.findViewById(R.id.setup_wizard_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.firmware_wizard_question_txt)).getText().toString().equals(home.getString(question))) {
                page.findViewById(R.id.firmware_wizard_yes_step_btn).performClick();
                return;
            }
        }
        // No matching page fails the test and names the question's text.
        throw new AssertionError("no page asks " + home.getString(question));
    }
}
