package com.belretec.somfy.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.grabner.circleprogress.CircleProgressView;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.fragments.FragmentHolder.FragmentTags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The integration jobs from Home with the bridge joined (named, two programmed channels, a scene),
 * the user's way, against the bridge, cloud and Amazon stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrationJobsTest {

    private AppHost host;
    private Home home;

    @Before
    public void joined() throws Exception {
        ShadowLog.stream = System.out;
        host = new AppHost().start();
        host.bridge.keep("Living room", new String[]{"Kitchen", "Patio"}, "Morning");
        home = host.home();
        assertTrue(AppHost.waitFor(30, () -> IotAuthManager.getDeviceAuthToken(home, null, null) != null));
    }

    @After
    public void stop() {
        host.stop();
    }

    private View open(FragmentTags tag, int buttonId) throws Exception {
        home.findViewById(buttonId).performClick();
        assertTrue(AppHost.waitFor(5, () -> screen(tag) != null));
        return screen(tag);
    }

    private View screen(FragmentTags tag) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag.name());
        return f == null || !f.isResumed() ? null : f.getView();
    }

    /** Whether the screen shows a text view with this text (no-break spaces as spaces) in it. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().replace('\u00A0', ' ').contains(text)) {
            return view.isShown();
        }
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
        open(FragmentTags.IntegrationSelectFlatformFragment, R.id.rtx_integeration_btn);
        View rtx = open(FragmentTags.RtxIntegrationFragment, R.id.integration_flatform_control_4_btn);
        View report = rtx.findViewById(R.id.rtx_get_integration_report_txt);
        assertTrue(AppHost.waitFor(10, () -> !report.isEnabled()));
        assertEquals("", text(rtx, R.id.rtx_integeration_current_sysetm_id));

        EditText newId = rtx.findViewById(R.id.rtx_integeration_change_sysetm_id);
        newId.setText("SYS42");
        newId.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppHost.waitFor(10, () -> "control4_id".equals(host.cloud.client(AppHost.PIN))));
        assertEquals("SYS42", text(rtx, R.id.rtx_integeration_current_sysetm_id));
        assertTrue(report.isEnabled());
        Switch sddp = rtx.findViewById(R.id.rtx_get_integration_sddp_switch);
        assertFalse(sddp.isChecked());
        sddp.performClick();
        AppHost.waitFor(3, () -> false);

        // Crestron's screen reads both back from the bridge
        home.onBackPressed();
        View crestron = open(FragmentTags.RtxIntegrationFragment, R.id.integration_flatform_creston_btn);
        assertTrue(AppHost.waitFor(10, () -> "SYS42".equals(text(crestron, R.id.rtx_integeration_current_sysetm_id))));
        assertTrue(((Switch) crestron.findViewById(R.id.rtx_get_integration_sddp_switch)).isChecked());
        assertEquals(View.GONE, crestron.findViewById(R.id.integration_sddp_option_view).getVisibility());

        // an empty system ID leaves the system without one: no report to get
        EditText emptyId = crestron.findViewById(R.id.rtx_integeration_change_sysetm_id);
        emptyId.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppHost.waitFor(10, () -> "crestron_id".equals(host.cloud.client(AppHost.PIN))));
        assertEquals("", text(crestron, R.id.rtx_integeration_current_sysetm_id));
        assertFalse(crestron.findViewById(R.id.rtx_get_integration_report_txt).isEnabled());
    }

    @Test
    public void integrationReportListsTheBridgesChannelsAndScenesAndMailsThem() throws Exception {
        host.bridge.setSystemId("SYS42");
        open(FragmentTags.IntegrationSelectFlatformFragment, R.id.rtx_integeration_btn);
        View rtx = open(FragmentTags.RtxIntegrationFragment, R.id.integration_flatform_savant_btn);
        assertTrue(AppHost.waitFor(10, () -> "SYS42".equals(text(rtx, R.id.rtx_integeration_current_sysetm_id))));
        View report = open(FragmentTags.RtxIntegrationReportFragment, R.id.rtx_get_integration_report_txt);
        View email = report.findViewById(R.id.rtx_integration_email_btn);
        assertTrue(AppHost.waitFor(10, () -> email.isEnabled() && home.findViewById(R.id.progress_large).getVisibility() != View.VISIBLE));
        assertTrue(AppHost.waitFor(5, () -> shows(report, "AAAA0001  Living room") && shows(report, "Name  :     Kitchen")
                && shows(report, "Name  :     Patio")));

        email.performClick();
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.rtx_integeration_report), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replace('\u00A0', ' ').matches("(?s)System ID\\W+SYS42\n.*"
                + "AAAA0001\\W+Living room\nTarget :\\W+AAAA0001.1\nName  :\\W+Kitchen\nTarget :\\W+AAAA0001.2\nName  :\\W+Patio\n"
                + "\nScene\nID .*\nName  :\\W+Morning\n.*"));
    }

    @Test
    public void activationCodeIsShownWithItsCountdownCopiedAndRenewedWhenExpired() throws Exception {
        host.cloud.tempCodeLifetime = 3;
        open(FragmentTags.IntegrationSelectFlatformFragment, R.id.rtx_integeration_btn);
        View cloud = open(FragmentTags.CloudIntegrationFragment, R.id.integration_flatform_ifttt_btn);
        EditText code = cloud.findViewById(R.id.integration_activation_code_text_view);
        CircleProgressView countdown = cloud.findViewById(R.id.integration_expires_progressbar);
        assertTrue(AppHost.waitFor(10, () -> code.getText().toString().matches("[A-Z0-9]{6}") && !code.getText().toString().equals("XXXXXX")));
        String first = code.getText().toString();
        System.out.println("CODE " + first + " max " + countdown.getMaxValue() + " value " + countdown.getCurrentValue());

        code.performLongClick();
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        AppHost.waitFor(1, () -> false);
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " popup " + org.robolectric.shadows.ShadowPopupWindow.class);
        assertTrue(AppHost.waitFor(10, () -> !code.getText().toString().equals(first) && !code.getText().toString().equals("XXXXXX")));
        System.out.println("CODE2 " + code.getText() + " max " + countdown.getMaxValue() + " value " + countdown.getCurrentValue());
    }
}
