package com.belretec.somfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsBothWaysInThenHomeOpensStraightAway() throws Exception {
        AppHost host = new AppHost().start();
        try {
            Activity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_start_new_system_btn).getVisibility());
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_join_exist_btn).getVisibility());

            // commit() writes at once, so the flag is set before the second WelcomeScreen is set
            // up; the first one was built before this write and so saw a first run.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean(WelcomeScreen.FIRST_RUN_PREF, false).commit();
            Activity next = AppHost.next(Robolectric.buildActivity(WelcomeScreen.class).setup().get());
            assertTrue(next instanceof Home);
        } finally {
            host.stop();
        }
    }
}
