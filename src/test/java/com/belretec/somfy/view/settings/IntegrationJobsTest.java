/*
 * Runs the integration jobs reached from Home's integration menu row against the host's bridge and
 * cloud. They cover setting a platform system ID and the SDDP switch, the integration report shown
 * and mailed over the LAN and through the cloud, the activation code and its countdown, cloud
 * sign-in renewal and back-off, and account linking on the Alexa screens. setUp starts the host
 * and gives the bridge a name, two channels and a scene, and stop tears the host down after each
 * test. Most tests call joined to get Home with a cloud token. open, screen, shows and
 * alexaShowing find screens by fragment tag and views by id or text.
 */
package com.belretec.somfy.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.grabner.circleprogress.CircleProgressView;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.iot.Constants;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.fragments.FragmentHolder.FragmentTags;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The integration jobs from Home with the bridge joined (named, two programmed channels, a scene),
 * the user's way, against the bridge, cloud and Amazon stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrationJobsTest {

    /**
     * Made in setUp and stopped after each test; home is set by joined, or directly in the
     * back-off test.
     */
    private AppHost host;
    private Home home;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        // These values reappear below: the name and channels in the report and the mail, and scene
        // SC01 "Morning" in the report and the Alexa commands.
        host.bridge.setName("Living room");
        host.bridge.setChannel(0, "Kitchen", 1);
        host.bridge.setChannel(1, "Patio", 1);
        host.bridge.addScene("SC01", "Morning", 0, 1);
    }

    /** Home with the bridge, once the app has signed in to the cloud in the background. */
    private void joined() throws Exception {
        home = host.home();
        // A non-null token means the app has signed in to the cloud.
        assertTrue(AppHost.waitFor(30, () -> token() != null));
    }

    private String token() {
        return IotAuthManager.getDeviceAuthToken(home, null, null);
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Taps the button the screen shows and waits for the screen it opens. */
    private View open(FragmentTags tag, int buttonId) throws Exception {
        View root = home.getWindow().getDecorView();
        // Waits until the button is shown, so a click never goes to a hidden view.
        assertTrue(AppHost.waitFor(5, () -> AppHost.shown(root, buttonId) != null));
        AppHost.shown(root, buttonId).performClick();
        assertTrue(AppHost.waitFor(5, () -> screen(tag) != null));
        return screen(tag);
    }

    private View screen(FragmentTags tag) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag.name());
        // A fragment that is not resumed counts as absent, so a screen left on the back stack is
        // not returned.
        return f == null || !f.isResumed() ? null : f.getView();
    }

    /** Whether the screen shows a text view with this text (no-break spaces as spaces) in it. */
    private static boolean shows(View view, String text) {
        // A matching text view that is not shown gives false.
        if (view instanceof TextView && ((TextView) view).getText().toString().replace('\u00A0', ' ').contains(text)) {
            return view.isShown();
        }
        // The loop condition also checks the view is a ViewGroup, so any other view simply ends
        // with false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void platformSystemIdIsSetOnTheBridgeAndTheClientRegistered() throws Exception {
        joined();
        AppHost.menu(home, R.id.rtx_integeration_btn);
        View rtx = open(FragmentTags.RtxIntegrationFragment, R.id.integration_flatform_control_4_btn);
        View report = rtx.findViewById(R.id.rtx_get_integration_report_txt);
        // With no system ID, the report link turns disabled and the current ID reads empty.
        assertTrue(AppHost.waitFor(10, () -> !report.isEnabled()));
        assertEquals("", text(rtx, R.id.rtx_integeration_current_sysetm_id));

        EditText newId = rtx.findViewById(R.id.rtx_integeration_change_sysetm_id);
        newId.setText("SYS42");
        newId.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After Done, the cloud registers "control4_id" as the client for this PIN.
        assertTrue(AppHost.waitFor(10, () -> "control4_id".equals(host.cloud.client(AppHost.PIN))));
        assertEquals("SYS42", text(rtx, R.id.rtx_integeration_current_sysetm_id));
        assertTrue(report.isEnabled());
        Switch sddp = rtx.findViewById(R.id.rtx_get_integration_sddp_switch);
        assertFalse(sddp.isChecked());
        // The switch is turned on here and read back on the next screen.
        sddp.performClick();

        // Crestron's screen reads both back from the bridge
        home.onBackPressed();
        // A second platform button opens the same fragment tag, and it reads the ID and switch
        // from the bridge.
        View crestron = open(FragmentTags.RtxIntegrationFragment, R.id.integration_flatform_creston_btn);
        assertTrue(AppHost.waitFor(10, () -> "SYS42".equals(text(crestron, R.id.rtx_integeration_current_sysetm_id))));
        assertTrue(((Switch) crestron.findViewById(R.id.rtx_get_integration_sddp_switch)).isChecked());
        assertEquals(View.GONE, crestron.findViewById(R.id.integration_sddp_option_view).getVisibility());

        // an empty system ID leaves the system without one: no report to get
        EditText emptyId = crestron.findViewById(R.id.rtx_integeration_change_sysetm_id);
        // Done on an untouched field sends an empty ID.
        emptyId.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The cloud's client switches to "crestron_id".
        assertTrue(AppHost.waitFor(10, () -> "crestron_id".equals(host.cloud.client(AppHost.PIN))));
        assertEquals("", text(crestron, R.id.rtx_integeration_current_sysetm_id));
        assertFalse(crestron.findViewById(R.id.rtx_get_integration_report_txt).isEnabled());
    }

    @Test
    public void integrationReportListsTheBridgesChannelsAndScenesAndMailsThem() throws Exception {
        // The system ID is set on the bridge before joining, so the platform screen can read it
        // back.
        host.bridge.setSystemId("SYS42");
        joined();
        AppHost.menu(home, R.id.rtx_integeration_btn);
        View rtx = open(FragmentTags.RtxIntegrationFragment, R.id.integration_flatform_savant_btn);
        assertTrue(AppHost.waitFor(10, () -> "SYS42".equals(text(rtx, R.id.rtx_integeration_current_sysetm_id))));
        View report = open(FragmentTags.RtxIntegrationReportFragment, R.id.rtx_get_integration_report_txt);
        View email = report.findViewById(R.id.rtx_integration_email_btn);
        // Waits for the e-mail button to turn enabled and the large progress view to go away.
        assertTrue(AppHost.waitFor(10, () -> email.isEnabled() && home.findViewById(R.id.progress_large).getVisibility() != View.VISIBLE));
        // The double spaces match the report's layout once no-break spaces are read as spaces.
        assertTrue(AppHost.waitFor(5, () -> shows(report, "AAAA0001  Living room") && shows(report, "Name  :     Kitchen")
                && shows(report, "Name  :     Patio")));

        email.performClick();
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.rtx_integeration_report), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // (?s) lets "." cross line breaks, and \W+ takes the runs of spaces and colons; channels 0
        // and 1 appear as targets AAAA0001.1 and AAAA0001.2.
        String mailed = "(?s)System ID\\W+SYS42\n.*"
                + "AAAA0001\\W+Living room\nTarget :\\W+AAAA0001.1\nName  :\\W+Kitchen\nTarget :\\W+AAAA0001.2\nName  :\\W+Patio\n"
                + "\nScene\nID\\W+SC01\nName  :\\W+Morning\n.*";
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replace('\u00A0', ' ').matches(mailed));

        // the bridge off the LAN, reached through the cloud: the same report over iapi
        home.onBackPressed();
        host.bridge.leaveLan();
        // After leaveLan, up to 80 s is allowed for the action bar to show the online_proxy icon.
        assertTrue(AppHost.waitFor(80, () -> home.actionBar.getConnectionStatusImg() == R.drawable.online_proxy));
        View viaCloud = open(FragmentTags.RtxIntegrationReportFragment, R.id.rtx_get_integration_report_txt);
        assertTrue(AppHost.waitFor(10, () -> shows(viaCloud, "Name  :     Kitchen")
                && home.findViewById(R.id.progress_large).getVisibility() != View.VISIBLE));
        viaCloud.findViewById(R.id.rtx_integration_email_btn).performClick();
        send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The same pattern must match the mail built through the cloud.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replace('\u00A0', ' ').matches(mailed));
    }

    @Test
    public void activationCodeIsShownWithItsCountdownCopiedAndRenewedWhenExpired() throws Exception {
        // A 3 s code lifetime lets the code expire and be renewed within the test.
        host.cloud.tempCodeLifetime = 3;
        joined();
        AppHost.menu(home, R.id.rtx_integeration_btn);
        View cloud = open(FragmentTags.CloudIntegrationFragment, R.id.integration_flatform_ifttt_btn);
        EditText code = cloud.findViewById(R.id.integration_activation_code_text_view);
        CircleProgressView countdown = cloud.findViewById(R.id.integration_expires_progressbar);
        // Six capitals or digits, and not the XXXXXX placeholder.
        assertTrue(AppHost.waitFor(10, () -> code.getText().toString().matches("[A-Z0-9]{6}") && !code.getText().toString().equals("XXXXXX")));
        String first = code.getText().toString();
        // The countdown's maximum is above 0 and no more than the 3 s lifetime.
        assertTrue(countdown.getMaxValue() > 0 && countdown.getMaxValue() <= 3);

        code.performLongClick();
        // A long click opens an AlertDialog list whose first item is Copy.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Copy", ((MenuItem) menu.getItemAtPosition(0)).getTitle());
        menu.performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item holds the code shown.
        assertEquals(first, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Activation Code copied", text(cloud, R.id.integration_toast_message_text_view));

        assertTrue(AppHost.waitFor(10, () -> countdown.getCurrentValue() > 0));
        // Once the first code expires, a new one differing from it is shown.
        assertTrue(AppHost.waitFor(10, () -> !code.getText().toString().equals(first) && !code.getText().toString().equals("XXXXXX")));
    }

    @Test
    public void cloudSignInIsKeptAndRenewedWhenExpiredAndAfterA401() throws Exception {
        host.cloud.tokenLifetime = 13; // the app counts 10 s off: good for 3 s
        joined();
        // The stored sign-in is JSON under PREF_IOT_AUTH_KEY, holding the bridge's id and PIN.
        JsonObject kept = JsonParser.parseString(PreferenceManager.getDefaultSharedPreferences(home)
                .getString(IotAuthManager.PREF_IOT_AUTH_KEY, null)).getAsJsonObject();
        assertEquals("AAAA0001", kept.get("device_id").getAsString());
        assertEquals(AppHost.PIN, kept.get("device_pin").getAsInt());
        String first = token();
        // Only the first token is short-lived; later ones last an hour, so they do not expire
        // within the test.
        host.cloud.tokenLifetime = 3600;
        // Waits for the 3 s token to expire and read as null.
        assertTrue(AppHost.waitFor(10, () -> token() == null));

        // the user leaves the app and comes back after the token expired
        host.homeScreen.pause().stop().restart().start().resume();
        // Coming back to Home gets a new token, different from the first.
        assertTrue(AppHost.waitFor(10, () -> token() != null && !token().equals(first)));
        String second = token();

        // the cloud drops it and the bridge leaves the LAN: pinged through the cloud, the app signs in again
        host.cloud.revokeAccessTokens();
        host.bridge.leaveLan();
        // Waits for the proxy icon while the cloud has dropped the token.
        assertTrue(AppHost.waitFor(80, () -> home.actionBar.getConnectionStatusImg() == R.drawable.online_proxy));
        // The app's token differs from the second one after it signs in again.
        assertNotEquals(second, token());
    }

    @Test
    public void cloudRefusingThePinBacksOffWithoutTroublingHome() throws Exception {
        host.cloud.addDevice(host.bridge.idString(), 4321); // the cloud still has the bridge's old PIN
        home = host.home();
        // Waits up to 20 s for Constants.timer to reach 30000; meanwhile there is no token, no
        // dialog, and Home still shows the bridge's name.
        assertTrue(AppHost.waitFor(20, () -> Constants.timer >= 30000));
        assertNull(token());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shows(home.getWindow().getDecorView(), "Living room"));

        // With the right PIN registered in the cloud, a token must appear within 40 s.
        host.cloud.addDevice(host.bridge.idString(), AppHost.PIN);
        assertTrue(AppHost.waitFor(40, () -> token() != null));
    }

    /** The Alexa screen, once it shows the view with this id. */
    private View alexaShowing(int id) throws Exception {
        // Needs both the fragment resumed and the view shown.
        assertTrue(AppHost.waitFor(5, () -> screen(FragmentTags.AlexaLoginFragment) != null
                && AppHost.shown(screen(FragmentTags.AlexaLoginFragment), id) != null));
        return screen(FragmentTags.AlexaLoginFragment);
    }

    private void signIn(int button) throws Exception {
        // Taps the sign-in button, then the given button on the dialog it raises, cast as an
        // AlertDialog.
        AppHost.shown(alexaShowing(R.id.login_with_amazon), R.id.login_with_amazon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Answers the app's latest dialog. */
    private static void answer(int button) throws Exception {
        // Waits until a dialog is showing, so the click lands on the current one.
        assertTrue(AppHost.waitFor(5, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void alexaIsLinkedSyncedAndSignedOut() throws Exception {
        joined();
        AppHost.menu(home, R.id.rtx_integeration_btn);
        View alexa = open(FragmentTags.AlexaLoginFragment, R.id.integration_flatform_amazon_btn);
        AppHost.shown(alexa, R.id.alexa_setup_wizard_link_new_acount_btn).performClick();
        AppHost.shown(alexaShowing(R.id.alexa_setup_wizard_next_step_btn), R.id.alexa_setup_wizard_next_step_btn).performClick();
        // Positive is the accepted sign-in, which ends in a sync toast and a stored link.
        signIn(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(10, () -> "Sync complete".equals(ShadowToast.getTextOfLatestToast())));
        // The cloud's link for this PIN begins with "us-east-1:".
        assertTrue(host.cloud.link(AppHost.PIN).startsWith("us-east-1:"));
        View success = AppHost.shown(alexaShowing(R.id.alexa_setup_wizard_success_command_txt), R.id.alexa_setup_wizard_success_command_txt);
        // The commands shown name the first channel, Kitchen, and the scene, Morning.
        assertEquals("\"Alexa, open myLink\"\n\n\"Alexa, turn on\nKitchen\"\n\n\"Alexa, turn on\nMorning\"\n\n",
                ((TextView) success).getText().toString());

        // possible commands: with a scene, the scene commands
        AppHost.shown(alexaShowing(R.id.alexa_setup_more_commands_btn), R.id.alexa_setup_more_commands_btn).performClick();
        assertTrue(AppHost.waitFor(5, () -> screen(FragmentTags.AlexaPossibleCommandFragment) != null));
        screen(FragmentTags.AlexaPossibleCommandFragment).findViewById(R.id.amzn_send_email_btn).performClick();
        String possible = ((Intent) shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The mailed commands include the scene phrase; on failure the whole text is the message.
        assertTrue(possible, possible.contains("run/execute/play/start/begin sunrise scene"));
        home.onBackPressed();
        AppHost.shown(alexaShowing(R.id.alexa_setup_done_btn), R.id.alexa_setup_done_btn).performClick();
        // The logged-in title is built from the user.name system property.
        assertEquals(home.getString(R.string.alexa_setup_logged_in_view_title_txt, System.getProperty("user.name")),
                ((TextView) AppHost.shown(alexaShowing(R.id.alexa_setup_logged_in_txt), R.id.alexa_setup_logged_in_txt)).getText().toString());

        // update configuration: what the cloud keeps, synced again
        AppHost.shown(alexaShowing(R.id.alexa_setup_update_configuration_txt), R.id.alexa_setup_update_configuration_txt).performClick();
        assertTrue(AppHost.waitFor(10, () -> screen(FragmentTags.AlexaUpdateConfigurationFragment) != null
                && shows(screen(FragmentTags.AlexaUpdateConfigurationFragment), "Kitchen")));
        // The toast count is taken first, because the latest toast already reads "Sync complete"
        // from the sign-in.
        int toasts = ShadowToast.shownToastCount();
        screen(FragmentTags.AlexaUpdateConfigurationFragment).findViewById(R.id.amzn_sync_btn).performClick();
        assertTrue(AppHost.waitFor(10, () -> ShadowToast.shownToastCount() > toasts));
        assertEquals("Sync complete", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();

        AppHost.shown(alexaShowing(R.id.alexa_setup_support_txt), R.id.alexa_setup_support_txt).performClick();
        assertTrue(AppHost.waitFor(5, () -> screen(FragmentTags.AlexaSupportFragment) != null));
        home.onBackPressed();

        AppHost.shown(alexaShowing(R.id.alexa_setup_logout_txt), R.id.alexa_setup_logout_txt).performClick();
        // Log-out asks twice, and both dialogs are answered with the positive button.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        alexaShowing(R.id.alexa_setup_wizard_link_new_acount_btn);
        // After log-out the wrtsi manager's session is no longer valid.
        assertFalse(home.getService().getWrtsiManager().isSessionValid());
    }

    @Test
    public void cancelledAlexaSignInLeavesTheAppSignedOut() throws Exception {
        joined();
        AppHost.menu(home, R.id.rtx_integeration_btn);
        View alexa = open(FragmentTags.AlexaLoginFragment, R.id.integration_flatform_amazon_btn);
        // The already-linked path asks one question before the sign-in, which is then cancelled
        // with the negative button.
        AppHost.shown(alexa, R.id.alexa_setup_wizard_already_linked_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        signIn(DialogInterface.BUTTON_NEGATIVE);

        // This local named home hides the field, so the field is reached as this.home below.
        View home = alexaShowing(R.id.alexa_setup_msg_txt);
        assertTrue(shows(home, "Control your myLink with your voice through Amazon Alexa."));
        assertFalse(this.home.getService().getWrtsiManager().isSessionValid());
        // No link is stored in the cloud for this PIN.
        assertNull(host.cloud.link(AppHost.PIN));
    }
}
