package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.view.WelcomeScreen;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Job 1, the first launch: the Welcome screen with its two ways in, the permission request, and the
 * app-upgrade wizard, shown once on the first run after an update from an app whose database is
 * older (a fresh install writes its database first and never shows it).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void firstRunAfterAnUpdateShowsTheUpgradeWizardOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the earlier app's data: its database at version 14, none of this app's settings
        DBManager.instance = null;
        DBManager.getInstance(app);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("windriver_somfy").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(14);
        old.close();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AppHost host = new AppHost().start();
        try {
            FragmentActivity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            Intent ask = shadowOf(welcome).getNextStartedActivity();
            assertTrue(Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                    .contains(Manifest.permission.ACCESS_FINE_LOCATION));

            View wizard = welcome.findViewById(R.id.firmware_wizard_view_pager_container);
            assertTrue(wizard.isShown());
            for (int page = 1; page < 6; page++) {
                AppHost.shown(wizard, R.id.wizard_next_btn).performClick();
                AppHost.waitFor(1, () -> false);
            }
            Button letsGo = (Button) AppHost.shown(wizard, R.id.firmware_update_btn);
            assertEquals(welcome.getString(R.string.lets_go_txt), letsGo.getText().toString());
            letsGo.performClick();
            AppHost.waitFor(1, () -> false);
            assertEquals(View.GONE, wizard.getVisibility());

            // a double tap on "start new system" opens the set-up once
            welcome.findViewById(R.id.welcome_start_new_system_btn).performClick();
            welcome.findViewById(R.id.welcome_start_new_system_btn).performClick();
            assertEquals(WrtsiNetworkSettingsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(welcome).getNextStartedActivity());

            FragmentActivity again = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            assertNotNull(again.findViewById(R.id.welcome_join_exist_btn));
            assertEquals(View.GONE, again.findViewById(R.id.firmware_wizard_view_pager_container).getVisibility());
        } finally {
            host.stop();
        }
    }
}
