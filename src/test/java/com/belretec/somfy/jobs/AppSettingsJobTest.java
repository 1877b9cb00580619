package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.VideoPlayActivity;
import com.belretec.somfy.view.WelcomeScreen;
import com.belretec.somfy.view.fragments.FragmentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.util.Locale;

/** Jobs: the app's own settings and links in the left menu (language, send logs, privacy policy, help, rating). */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsJobTest {

    @Test
    public void languageIsShownAndKept() throws Exception {
        AppHost host = new AppHost();
        Locale before = Locale.getDefault();
        try {
            Home home = Joined.home(host);
            Joined.menu(home, R.id.language_btn);
            assertTrue("language screen", AppHost.waitFor(5, () -> home.findViewById(R.id.french_lang_button) != null));
            home.findViewById(R.id.french_lang_button).performClick();
            assertEquals("Langue", Joined.text(home, R.id.title));
            assertEquals("Télécommande", Joined.text(home.slidingmenu.getMenu(), R.id.remote_menu_txt));
            assertEquals("Choisissez la langue de l'application", Joined.text(home, R.id.language_settings_title_view));

            // kept: the app opened again shows it
            Home again = (Home) AppHost.next(Robolectric.buildActivity(WelcomeScreen.class).setup().get());
            assertEquals("Télécommande", Joined.text(again.slidingmenu.getMenu(), R.id.remote_menu_txt));
            assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(home).getString("Default_Language", null));
        } finally {
            Locale.setDefault(before);
            host.stop();
        }
    }

    /** From Welcome's link at the first start, and from the menu once the bridge is joined. */
    @Test
    public void sendLogs() throws Exception {
        AppHost host = Joined.start(new AppHost());
        try {
            WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
            welcome.findViewById(R.id.welcome_send_app_log_txt).performClick();
            assertTrue("the app's log", Joined.read(welcome, appLog(Joined.started(welcome, Intent.ACTION_CHOOSER, 20)))
                    .contains("Welcome"));

            Home home = Joined.open(host);
            Joined.menu(home, R.id.send_logs);
            assertTrue("the app's log", Joined.read(home, appLog(Joined.started(home, Intent.ACTION_CHOOSER, 20)))
                    .contains("HomeActivity"));
        } finally {
            host.stop();
        }
    }

    /**
     * Privacy policy and help open their pages; the prompt to rate the app waits for its time (two days
     * after the first start), then opens the store and isn't shown again.
     */
    @Test
    public void linksAndTheRatingPrompt() throws Exception {
        AppHost host = Joined.start(new AppHost());
        try {
            Home home = Joined.open(host);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
            JSONObject review = new JSONObject(prefs.getString("pref_app_review_key", null));
            assertTrue("not yet", review.getLong("next_alert_time") > System.currentTimeMillis() + 24 * 3600 * 1000L);
            assertNull(rating(home));
            Joined.menu(home, R.id.privacy_policy_btn);
            assertEquals(Uri.parse("https://www.vendor.example/privacy-policy"), Joined.started(home, Intent.ACTION_VIEW, 5).getData());
            Joined.menu(home, R.id.help_btn);
            assertEquals(Uri.parse("https://www.vendor.example/products/controls/faq"), Joined.started(home, Intent.ACTION_VIEW, 5).getData());

            // two days on (this JVM's clock can't be moved: the stored time is)
            prefs.edit().putString("pref_app_review_key", review.put("next_alert_time", System.currentTimeMillis() - 1000).toString()).commit();
            Home again = (Home) AppHost.next(Robolectric.buildActivity(WelcomeScreen.class).setup().get());
            assertTrue("rating prompt", Joined.fastWaitFor(40, () -> rating(again) != null));
            rating(again).performClick();
            assertEquals(Uri.parse("market://details?id=com.belretec.somfy"), Joined.started(again, Intent.ACTION_VIEW, 5).getData());
            assertTrue(new JSONObject(prefs.getString("pref_app_review_key", null)).getBoolean("user_complete_review"));
        } finally {
            host.stop();
        }
    }

    /** The rating prompt's Rate button, while it shows. */
    private static View rating(Home home) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        return prompt != null && prompt.isShowing() ? prompt.findViewById(R.id.app_review_rate_btn) : null;
    }

    /**
     * Screens no menu row opens here: "manage space" (the manifest's, opened from the system's app
     * settings) says it can't and closes; the video screen shows its player; the safety instructions,
     * a row only the Simu package shows (its package name can't be had under Robolectric), opened as that
     * row does: the page for the app's language, its links to the vendor's site. (The page isn't drawn
     * here, so scrolling it to the end to unlock Done can't be.)
     */
    @Test
    public void screensWithoutAMenuRow() throws Exception {
        AppHost host = Joined.start(new AppHost());
        try {
            ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
            Activity manageSpace = Robolectric.buildActivity(Class.forName(app.manageSpaceActivityName).asSubclass(Activity.class))
                    .setup().get();
            assertEquals("Can't delete app storage", ShadowToast.getTextOfLatestToast());
            assertTrue(manageSpace.isFinishing());

            Activity video = Robolectric.buildActivity(VideoPlayActivity.class).setup().get();
            assertTrue(((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
            assertTrue(((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0) instanceof VideoView);

            Home home = Joined.open(host);
            assertEquals(View.GONE, home.slidingmenu.getMenu().findViewById(R.id.safety_instruction_btn).getVisibility());
            FragmentHolder.setFragment(home, null, FragmentHolder.FragmentTags.SafetyInstructionFragment, false,
                    FragmentHolder.ActionType.replace, true);
            assertTrue("page loaded", AppHost.waitFor(5, () -> home.findViewById(R.id.safety_instruction_webview) != null
                    && shadowOf((WebView) home.findViewById(R.id.safety_instruction_webview)).getLastLoadedUrl() != null));
            WebView page = home.findViewById(R.id.safety_instruction_webview);
            assertEquals("file:/android_asset/SafetyInstruction/LiveIn_general_menu_EN.htm", shadowOf(page).getLastLoadedUrl());
            home.getAssets().open("SafetyInstruction/LiveIn_general_menu_EN.htm").close();
            assertFalse(home.findViewById(R.id.safety_instruction_done_btn).isEnabled());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.vendor.example/safety");
            assertEquals(Uri.parse("http://www.shutter-vendor.example"), Joined.started(home, Intent.ACTION_VIEW, 5).getData());
        } finally {
            host.stop();
        }
    }

    /** The log an email the chooser offers has attached. */
    private static Uri appLog(Intent chooser) {
        Intent send = Joined.sent(chooser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("myLink app log", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.belretec.somfy.provider/logs/myLink/myLinkLog/applicationLog.txt", log.toString());
        return log;
    }
}
