package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.WelcomeScreen;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The first launch of a fresh install: the Welcome screen with its two ways in and the
 * permission request. A fresh install writes its database first, which marks the app-upgrade wizard
 * as seen (it shows after an upgrade: AppUpgradeWizardJobTest); a later run opens Home (AppStartTest).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void freshInstallWelcomesAndAsksForLocation() throws Exception {
        AppHost host = new AppHost().start();
        try {
            FragmentActivity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            Intent ask = shadowOf(welcome).getNextStartedActivity();
            assertTrue(Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                    .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE)));
            assertTrue(welcome.findViewById(R.id.welcome_join_exist_btn).isShown());
            assertTrue(welcome.findViewById(R.id.welcome_start_new_system_btn).isShown());
            assertEquals(View.GONE, welcome.findViewById(R.id.firmware_wizard_view_pager_container).getVisibility());

            // a double tap on "start new system" opens the set-up once
            welcome.findViewById(R.id.welcome_start_new_system_btn).performClick();
            welcome.findViewById(R.id.welcome_start_new_system_btn).performClick();
            assertEquals(WrtsiNetworkSettingsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(welcome).getNextStartedActivity());
        } finally {
            host.stop();
        }
    }
}
