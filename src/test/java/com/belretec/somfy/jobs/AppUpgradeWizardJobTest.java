package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.WelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: the "what's new" wizard after the app was upgraded, on the Welcome screen of a user not set up yet. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeWizardJobTest {

    private static final int[] PAGES = {R.drawable.update_screen_1, R.drawable.update_screen_2, R.drawable.update_screen_3,
            R.drawable.update_screen_4, R.drawable.update_screen_5, R.drawable.update_screen_6};

    @Test
    public void shownOnceAfterAnUpgrade() throws Exception {
        AppHost host = new AppHost().start();
        try {
            // what the upgrade from the 5.7 app leaves: its database upgraded, which stores its version code
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            prefs.edit().putInt("Pref_App_Version_Key", 119).remove("Pref_App_Version_Key_for_5.1_app").commit();
            WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            ViewPager wizard = welcome.findViewById(R.id.setup_wizard_view_pager);
            for (int page = 0; page < PAGES.length - 1; page++) {
                assertEquals(page, wizard.getCurrentItem());
                page(wizard, PAGES[page]).findViewById(R.id.firmware_upgrade_next_btn).performClick();
                AppHost.waitFor(1, () -> false);
            }
            View last = page(wizard, PAGES[PAGES.length - 1]);
            assertEquals(PAGES.length - 1, wizard.getCurrentItem());
            assertEquals(welcome.getString(R.string.lets_go_txt), Joined.text(last, R.id.firmware_update_btn));
            last.findViewById(R.id.firmware_update_btn).performClick();
            AppHost.waitFor(1, () -> false);
            assertEquals(View.GONE, welcome.findViewById(R.id.firmware_wizard_view_pager_container).getVisibility());

            // once: the app opened again shows the Welcome screen without it
            assertNull(Robolectric.buildActivity(WelcomeScreen.class).setup().get().findViewById(R.id.setup_wizard_view_pager));
        } finally {
            host.stop();
        }
    }

    /** The wizard's page showing this picture. */
    private static View page(ViewGroup wizard, int picture) {
        for (int i = 0; i < wizard.getChildCount(); i++) {
            ImageView image = wizard.getChildAt(i).findViewById(R.id.update_firmware);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == picture) {
                return wizard.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows " + picture);
    }
}
