package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the "what's new" wizard after the app was upgraded from an older one, on the Welcome screen, and the firmware
 * reminder the upgraded app then gives for an outdated bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeWizardJobTest {

    private static final int[] PAGES = {R.drawable.update_screen_1, R.drawable.update_screen_2, R.drawable.update_screen_3,
            R.drawable.update_screen_4, R.drawable.update_screen_5, R.drawable.update_screen_6};

    @Test
    public void shownOnceAfterAnUpgradeThenTheFirmwareReminder() throws Exception {
        // what the 5.7 app leaves: its database at version 14 (its tables, as this app makes them), no version keys
        Application app = RuntimeEnvironment.getApplication();
        DBManager.getInstance(app);
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("windriver_somfy").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            old.setVersion(14);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // the bridge the user has, on an older firmware than the app carries
        AppHost host = Joined.start(new AppHost());
        try {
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

            // the user joins the bridge, then opens the app again: Home reminds of the bridge's older firmware
            Joined.open(host);
            Home home = (Home) AppHost.next(Robolectric.buildActivity(WelcomeScreen.class).setup().get());
            assertTrue("reminder shown", Joined.fastWaitFor(40, () -> home.findViewById(R.id.firmware_update_remind_later_btn) != null
                    && home.findViewById(R.id.firmware_update_remind_later_btn).isShown()));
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
