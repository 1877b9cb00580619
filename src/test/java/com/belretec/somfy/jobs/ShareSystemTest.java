/*
 * Opens Mobile PIN from Home's menu and checks that it shows the host's PIN. It then enters that
 * same PIN and expects the already-exists alert. Finally it taps share and inspects the chooser:
 * the intent it wraps must be an ACTION_SEND whose subject holds the PIN and whose text holds
 * "PIN: " with the PIN and a link carrying the app's package id.
 */
package com.belretec.somfy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Inviting someone: the Mobile PIN screen's share sends the app's link with the system's PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSystemTest {

    @Test
    public void mobilePinScreenSharesThePin() throws Exception {
        AppHost host = new AppHost();
        host.bridge.setName("Living");
        host.bridge.setChannel(0, "Kitchen", 0);
        host.start();
        try {
            // host.home() gives Home with the bridge joined.
            Home home = host.home();
            AppHost.menu(home, R.id.mobile_pin_btn);
            assertEquals("" + AppHost.PIN, ((android.widget.TextView) home.findViewById(R.id.current_pin)).getText().toString());

            // the PIN it already has: the code says so and changes nothing
            EditText change = (EditText) home.findViewById(R.id.change_pin);
            change.setText("" + AppHost.PIN);
            change.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // The alert's message is checked as a string resource id read from its arguments.
            assertEquals(R.string.already_exist_alert, AppHost.dialog(home.getSupportFragmentManager(), "Alert_Dialog").getArguments().getInt(AlertDialog.EXTRA_MSG_ID));
            AppHost.press(home.getSupportFragmentManager(), "Alert_Dialog", DialogInterface.BUTTON_POSITIVE);

            home.findViewById(R.id.share_my_link_txt).performClick();
            Intent chooser = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the send intent under Intent.EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("" + AppHost.PIN));
            String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
            assertTrue(text.contains("PIN: " + AppHost.PIN));
            assertTrue(text.contains("details?id=com.belretec.somfy"));
        } finally {
            host.stop();
        }
    }
}
