package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.stubs.BridgeStandIn;
import com.belretec.somfy.view.WelcomeScreen;
import com.belretec.somfy.view.fragment.rts.RTSProgrammingActivity;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Setting up a new bridge: from Welcome's "start new system" through the set-up wizard, the
 * user joining the bridge's own Wi-Fi in the system panel, the bridge's soft-AP settings (3), the
 * home network and password sent (4), the bridge found on the LAN (256, 1025) and named.
 */
@RunWith(RobolectricTestRunner.class)
public class SetUpBridgeTest {

    @Test
    public void newBridgeJoinsTheHomeNetworkAndIsNamed() throws Exception {
        // up-to-date firmware, so no update comes between set-up and naming
        AppHost host = new AppHost(new BridgeStandIn(AppHost.BRIDGE_ID, AppHost.PIN, 4, 10, 500));
        host.bridge.softAp = true;
        host.bridge.ssids.put("HomeNetwork", 80);
        host.bridge.rejoinMs = 3000;
        host.start();
        try {
            FragmentActivity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            welcome.findViewById(R.id.welcome_start_new_system_btn).performClick();
            ActivityController<WrtsiNetworkSettingsActivity> setup = Robolectric.buildActivity(WrtsiNetworkSettingsActivity.class,
                    shadowOf(welcome).getNextStartedActivity()).setup();
            FragmentActivity s = setup.get();
            AppHost.waitFor(1, () -> false);
            AppHost.shown(s.getWindow().getDecorView(), R.id.start_setup_wizard_next_step_btn).performClick();
            AppHost.shown(s.getWindow().getDecorView(), R.id.start_setup_wizard_next_step_btn).performClick();
            AppHost.waitFor(1, () -> false);
            AppHost.shown(s.getWindow().getDecorView(), R.id.start_setup_search_mylink_btn).performClick();
            assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(s).getNextStartedActivityForResult().intent.getAction());

            // in the Wi-Fi panel the user picks the bridge's network, then comes back
            setup.pause().stop();
            AppHost.wifi("Somfy_0001");
            setup.restart().resume();
            AppHost.wifi("Somfy_0001");
            assertTrue(AppHost.waitFor(10, () -> AppHost.shown(s.getWindow().getDecorView(), R.id.ssid_name_txt) != null));
            assertEquals("HomeNetwork", ((android.widget.TextView) AppHost.shown(s.getWindow().getDecorView(), R.id.ssid_name_txt)).getText().toString());

            // no password: the code asks whether to go on without one; the user goes back and types it
            s.findViewById(R.id.submit).performClick();
            AppHost.press(s.getSupportFragmentManager(), WrtsiNetworkSettingsFragment.ALERT_DIALOG_TAG, DialogInterface.BUTTON_POSITIVE);
            assertTrue(host.bridge.softAp);
            ((EditText) s.findViewById(R.id.wifi_password)).setText("secret");
            s.findViewById(R.id.submit).performClick();
            assertTrue(AppHost.waitFor(10, () -> !host.bridge.softAp));

            // the bridge leaves its own network for the home one; so does the phone
            AppHost.wifi(null);
            AppHost.wifi("HomeNetwork");
            assertTrue(AppHost.waitFor(20, () -> DBManager.getInstance(s).getDeviceCursorIncludeEmptyName().getCount() == 1));
            // the app waits 35 s for the bridge's status before it takes the step as done
            ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
            // step 4 done: the button reads Continue and takes a tap
            assertTrue(AppHost.waitFor(10, () -> s.findViewById(R.id.net_config_btn).hasOnClickListeners()
                    && s.getString(R.string.continue_txt).equals(((android.widget.Button) s.findViewById(R.id.net_config_btn)).getText().toString())));
            s.findViewById(R.id.net_config_btn).performClick();
            assertTrue(AppHost.waitFor(5, () -> AppHost.shown(s.getWindow().getDecorView(), R.id.my_link_name_txt) != null));

            ((EditText) AppHost.shown(s.getWindow().getDecorView(), R.id.my_link_name_txt)).setText("Living");
            AppHost.shown(s.getWindow().getDecorView(), R.id.my_link_icon_img).performClick();
            AppHost.waitFor(1, () -> false);
            GridView icons = (GridView) AppHost.dialog(s.getSupportFragmentManager(), "myLinkDialog").getView().findViewById(R.id.mylink_icon_grid_view);
            icons.performItemClick(icons.getAdapter().getView(2, null, icons), 2, 2);
            AppHost.shown(s.getWindow().getDecorView(), R.id.submit).performClick();
            assertTrue(AppHost.waitFor(10, () -> host.bridge.name().startsWith("Living")));

            Device stored = DBManager.getInstance(s).getDevice(DeviceID.fromLong(AppHost.BRIDGE_ID), false);
            assertEquals("Living:2", stored.getName());
            assertEquals(stored.getName(), host.bridge.name());
            assertTrue(host.bridge.received().toString().contains("cmd 1025 -> err 0"));
            // the bridge's answer closes set-up and opens RTS programming
            assertTrue(AppHost.waitFor(10, s::isFinishing));
            Intent next = shadowOf(s).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(RTSProgrammingActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            host.stop();
        }
    }
}
