package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.stubs.BridgeStandIn;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.components.iconwithears.IconWithEars;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.home.WrtsiFragment;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * On a bridge the app knows: programming an RTS channel, editing the bridge, removing it,
 * restoring another bridge in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeSettingsTest {

    @Test
    public void programAChannelFromTheDeviceList() throws Exception {
        AppHost host = new AppHost();
        // The name is set before start so the app reads it when it joins.
        host.bridge.setName("Living");
        host.start();
        try {
            Home home = host.home();
            // The edit control appears only once Home has listed the bridge, so it is awaited
            // before the click; AppHost.next then returns the activity the click started.
            assertTrue(AppHost.waitFor(10, () -> AppHost.shown(home.getWindow().getDecorView(), R.id.edit) != null));
            AppHost.shown(home.getWindow().getDecorView(), R.id.edit).performClick();
            FragmentActivity rts = (FragmentActivity) AppHost.next(home);
            View screen = rts.getWindow().getDecorView();
            assertTrue(AppHost.waitFor(5, () -> AppHost.shown(screen, R.id.rts_add_channel_btn) != null));

            // Done with no channel programmed: the code says so
            rts.findViewById(R.id.done).performClick();
            // The message id is read from the dialog fragment's arguments, so the assert checks
            // which text would be shown without rendering the dialog.
            assertEquals(R.string.no_channel_programmed, AppHost.dialog(rts.getSupportFragmentManager(), "RTSProgrammingSettingsFragment").getArguments().getInt(AlertDialog.EXTRA_MSG_ID));
            // The positive button closes the alert so the add button can be reached again.
            AppHost.press(rts.getSupportFragmentManager(), "RTSProgrammingSettingsFragment", DialogInterface.BUTTON_POSITIVE);

            // channel 1: add, pick its type, follow the wizard to "Program"
            AppHost.shown(screen, R.id.rts_add_channel_btn).performClick();
            // The dialog tagged "missiles" is the channel type picker; clicking its adapter item
            // at position 0 picks a type and opens the setup wizard.
            GridView types = (GridView) AppHost.dialog(rts.getSupportFragmentManager(), "missiles").getView().findViewById(R.id.list);
            types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
            assertTrue(AppHost.waitFor(5, () -> AppHost.shown(screen, R.id.start_setup_wizard_next_step_btn) != null));
            // Three Next taps reach the page with the search button; waitFor with a condition that
            // is never true just spends its whole timeout, letting each page change settle.
            for (int page = 0; page < 3; page++) {
                AppHost.shown(screen, R.id.start_setup_wizard_next_step_btn).performClick();
                AppHost.waitFor(1, () -> false);
            }
            AppHost.shown(screen, R.id.start_setup_search_mylink_btn).performClick();
            assertTrue(AppHost.waitFor(10, () -> AppHost.shown(screen, R.id.up_btn) != null));
            assertTrue(host.bridge.received().toString().contains("RTS command 6 on channel 1"));
            // test it: up, down, my (RTS commands 1, 2, 3)
            int[][] tests = {{R.id.up_btn, 1}, {R.id.down_btn, 2}, {R.id.my_btn, 3}};
            for (int[] test : tests) {
                AppHost.shown(screen, test[0]).performClick();
                assertTrue(AppHost.waitFor(5, () -> host.bridge.received().toString().contains("RTS command " + test[1] + " on channel 1")));
                // Waiting for the progress layout to go away lets each tap start from an idle
                // screen.
                AppHost.waitFor(1, () -> rts.findViewById(R.id.immediate_progress_layout).getVisibility() != View.VISIBLE);
            }
            AppHost.shown(screen, R.id.done).performClick();
            assertTrue(AppHost.waitFor(5, () -> AppHost.shown(screen, R.id.rts_grid_view) != null));
            AppHost.shown(screen, R.id.done).performClick();
            assertTrue(AppHost.waitFor(10, () -> host.bridge.channelType(0) == 0x80));

            Channel stored = DBManager.getInstance(rts).getDevice(DeviceID.fromLong(AppHost.BRIDGE_ID), true).getChannels().get(0);
            assertTrue(stored.isProgrammed());
            assertEquals(stored.getName(), host.bridge.channelName(0));
            // the bridge's answer closes programming and opens Home again
            assertTrue(AppHost.waitFor(10, rts::isFinishing));
            // The activity finishes first; the next started intent must then point at Home with
            // RTSProgrammingFirstConfig set to true.
            Intent back = shadowOf(rts).getNextStartedActivity();
            assertEquals(Home.class.getName(), back.getComponent().getClassName());
            assertTrue(back.getBooleanExtra("RTSProgrammingFirstConfig", false));
        } finally {
            host.stop();
        }
    }

    @Test
    public void editTheBridgeNameAndIcon() throws Exception {
        AppHost host = new AppHost();
        host.bridge.setName("Living");
        // A named channel lets the test prove that editing the bridge leaves channel names as they
        // were.
        host.bridge.setChannel(0, "Kitchen", 0);
        host.start();
        try {
            Home home = host.home();
            AppHost.menu(home, R.id.edit_btn);
            View screen = home.getWindow().getDecorView();
            // Waiting until the field holds "Living" proves the bridge's current name has loaded,
            // so the later edit replaces real data rather than racing the load.
            assertTrue(AppHost.waitFor(15, () -> AppHost.shown(screen, R.id.my_link_name_txt) != null
                    && "Living".equals(((EditText) AppHost.shown(screen, R.id.my_link_name_txt)).getText().toString())));
            EditText name = (EditText) AppHost.shown(screen, R.id.my_link_name_txt);

            // no name: the code asks for one
            name.setText("");
            AppHost.shown(screen, R.id.submit).performClick();
            // An empty name is refused through the alert tagged ALERT_DIALOG_TAG, which carries
            // the enter_device_name message id.
            assertEquals(R.string.enter_device_name, AppHost.dialog(home.getSupportFragmentManager(), WrtsiNetworkSettingsFragment.ALERT_DIALOG_TAG).getArguments().getInt(AlertDialog.EXTRA_MSG_ID));
            AppHost.press(home.getSupportFragmentManager(), WrtsiNetworkSettingsFragment.ALERT_DIALOG_TAG, DialogInterface.BUTTON_POSITIVE);

            name.setText("Lounge");
            AppHost.shown(screen, R.id.my_link_icon_img).performClick();
            GridView icons = (GridView) AppHost.dialog(home.getSupportFragmentManager(), "myLinkDialog").getView().findViewById(R.id.mylink_icon_grid_view);
            // The icon at position 3 is picked; the name sent to the bridge and stored is the
            // typed name and the position joined by a colon, "Lounge" and 3 giving "Lounge:3".
            icons.performItemClick(icons.getAdapter().getView(3, null, icons), 3, 3);
            AppHost.shown(screen, R.id.submit).performClick();
            assertTrue(AppHost.waitFor(10, () -> "Lounge:3".equals(host.bridge.name())));
            assertEquals("Lounge:3", DBManager.getInstance(home).getDevice(DeviceID.fromLong(AppHost.BRIDGE_ID), false).getName());
            assertEquals("Kitchen", host.bridge.channelName(0));
        } finally {
            host.stop();
        }
    }

    @Test
    public void removeTheBridgeFromTheList() throws Exception {
        AppHost host = new AppHost();
        host.bridge.setName("Living");
        host.bridge.setChannel(0, "Kitchen", 0);
        host.start();
        try {
            Home home = host.home();
            View screen = home.getWindow().getDecorView();
            assertTrue(AppHost.waitFor(10, () -> AppHost.shown(screen, R.id.delete) != null));

            // remove tapped by mistake: "No" keeps it
            AppHost.shown(screen, R.id.delete).performClick();
            AppHost.press(home.getSupportFragmentManager(), WrtsiFragment.TAG, DialogInterface.BUTTON_NEGATIVE);
            // The count stays at 1 after the negative button, the single bridge this test set up.
            assertEquals(1, DBManager.getInstance(home).getDevicesCount());

            AppHost.shown(screen, R.id.delete).performClick();
            AppHost.press(home.getSupportFragmentManager(), WrtsiFragment.TAG, DialogInterface.BUTTON_POSITIVE);
            // The one-unit idle wait gives the removal time to reach the database before the count
            // is read.
            AppHost.waitFor(1, () -> false);
            assertEquals(0, DBManager.getInstance(home).getDevicesCount());
            assertNull(DBManager.getInstance(home).getDevice(DeviceID.fromLong(AppHost.BRIDGE_ID), false));
            // With the only bridge gone, no tile title is left shown on Home.
            assertNull(AppHost.shown(screen, R.id.icon_title));
        } finally {
            host.stop();
        }
    }

    @Test
    public void restoreTheOldBridgesConfigurationOntoItsReplacement() throws Exception {
        AppHost host = new AppHost();
        host.bridge.setName("Living");
        host.bridge.setChannel(0, "Kitchen", 0);
        host.bridge.setChannel(1, "Bedroom", 0);
        host.start();
        // The replacement takes the next id, BRIDGE_ID + 1, so the database can hold the old and
        // new bridges side by side, each looked up by its own id.
        BridgeStandIn replacement = new BridgeStandIn(AppHost.BRIDGE_ID + 1, 0, 4, 10, 0x500);
        try {
            Home home = host.home();
            // the old bridge is gone; a new one, just plugged in, offers its own Wi-Fi
            host.bridge.stop();
            // Configured before start: softAp makes it offer its own network, ssids gives it
            // HomeNetwork to see for the Wi-Fi form, and rejoinMs sets its delay for rejoining.
            replacement.rtxHw = 0;
            replacement.softAp = true;
            replacement.ssids.put("HomeNetwork", 70);
            replacement.rejoinMs = 3000;
            replacement.start();
            View screen = home.getWindow().getDecorView();

            // the screen the (hidden) Restore row opens
            FragmentHolder.setFragment(home, null, FragmentHolder.FragmentTags.RestoreMyLinkFragment, false, FragmentHolder.ActionType.replace, true);
            AppHost.waitFor(1, () -> false);
            // Next while still on the home Wi-Fi: the code asks to join the bridge's network first
            AppHost.shown(screen, R.id.restore_next_btn).performClick();
            assertEquals(R.string.wrtsi_network_settings_instructions_wifi_softAp, AppHost.dialog(home.getSupportFragmentManager(), "RestoreMyLinkALertDialog").getArguments().getInt(AlertDialog.EXTRA_MSG_ID));
            AppHost.press(home.getSupportFragmentManager(), "RestoreMyLinkALertDialog", DialogInterface.BUTTON_POSITIVE);

            // On the bridge's own network, the same Next button now leads to the Wi-Fi form
            // instead of the alert.
            AppHost.wifi("Somfy_0002");
            AppHost.shown(screen, R.id.restore_next_btn).performClick();
            assertTrue(AppHost.waitFor(10, () -> AppHost.shown(screen, R.id.ssid_name_txt) != null));
            ((EditText) AppHost.shown(screen, R.id.wifi_password)).setText("secret");
            AppHost.shown(screen, R.id.submit).performClick();
            // softAp turning false shows the replacement took the credentials and left its own
            // network; the phone is then dropped from all Wi-Fi (null) before joining HomeNetwork,
            // so the app sees the network change.
            assertTrue(AppHost.waitFor(10, () -> !replacement.softAp));
            AppHost.wifi(null);
            AppHost.wifi("HomeNetwork");
            // The new bridge counts as found once the database holds a device under BRIDGE_ID + 1.
            assertTrue(AppHost.waitFor(20, () -> DBManager.getInstance(home).getDevice(DeviceID.fromLong(AppHost.BRIDGE_ID + 1), false) != null));
            // Runs any main-thread work scheduled within the next 35 seconds of looper time,
            // without real waiting.
            ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
            // step 4 done: the button reads Continue and takes a tap
            assertTrue(AppHost.waitFor(10, () -> home.findViewById(R.id.net_config_btn).hasOnClickListeners()
                    && home.getString(R.string.continue_txt).equals(((android.widget.Button) home.findViewById(R.id.net_config_btn)).getText().toString())));
            home.findViewById(R.id.net_config_btn).performClick();
            assertTrue(AppHost.waitFor(5, () -> AppHost.shown(screen, R.id.icon_title) != null));

            // the old bridge, chosen from the list, gives the new one its configuration
            assertEquals("Living", ((android.widget.TextView) AppHost.shown(screen, R.id.icon_title)).getText().toString());
            View tile = AppHost.shown(screen, R.id.icon_title);
            // Clicks register on the IconWithEars tile, not on its title, so the loop climbs the
            // parents from the title up to the tile.
            while (!(tile instanceof IconWithEars)) {
                tile = (View) tile.getParent();
            }
            tile.performClick();
            // Confirming the RemoteAlertTag dialog copies the old configuration; the asserts then
            // read the name and both channel names back from the replacement, and the stored name
            // under the new id.
            AppHost.press(home.getSupportFragmentManager(), "RemoteAlertTag", DialogInterface.BUTTON_POSITIVE);
            assertTrue(AppHost.waitFor(10, () -> "Living".equals(replacement.name())));
            assertEquals("Kitchen", replacement.channelName(0));
            assertEquals("Bedroom", replacement.channelName(1));
            assertEquals("Living", DBManager.getInstance(home).getDevice(DeviceID.fromLong(AppHost.BRIDGE_ID + 1), false).getName());
        } finally {
            // The replacement was built outside the host, so it is stopped here on its own before
            // the host.
            replacement.stop();
            host.stop();
        }
    }
}
