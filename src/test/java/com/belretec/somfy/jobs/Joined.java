package com.belretec.somfy.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A user's Home with a set-up bridge joined, as AppStart starts it (first run done, the app's PIN set),
 * and the user's moves on it: the left menu's rows and the buttons of the dialog on top.
 */
final class Joined {
    private Joined() {
    }

    /** Starts the stand-ins with a named bridge (as a set-up one is) and the app; returns Home once the bridge is in it. */
    static Home home(AppHost host) throws Exception {
        return open(start(host));
    }

    /** Starts the stand-ins with a named bridge, as a set-up one is, and the app's service. */
    static AppHost start(AppHost host) throws Exception {
        host.bridge.name = "Living room";
        host.bridge.rssi = 50;
        return host.start();
    }

    /** The app opened by its user, who joined the bridge's system: Home, once the bridge is in it. */
    static Home open(AppHost host) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(WelcomeScreen.FIRST_RUN_PREF, false).putInt("device_pin", AppHost.PIN).commit();
        Home home = (Home) AppHost.next(Robolectric.buildActivity(WelcomeScreen.class).setup().get());
        if (!fastWaitFor(60, () -> home.getConfiguration() != null && home.getSingleDeviceID() != null
                && home.getService().getWrtsiEvidence().isDeviceLive(home.getSingleDeviceID())
                && home.getService().getWrtsiEvidence().getDeviceConnectionStatus(home.getSingleDeviceID()).equals("Status_Online")
                && home.findViewById(R.id.initial_loading_view).getVisibility() != View.VISIBLE)) {
            throw new AssertionError("the bridge never joined Home");
        }
        return home;
    }

    /** Opens the left menu with the action bar's button and taps a row. */
    static void menu(Home home, int row) throws Exception {
        if (!home.slidingmenu.isMenuShowing()) {
            home.findViewById(R.id.nav_type_img_lyt).performClick();
            if (!AppHost.waitFor(5, () -> home.slidingmenu.isMenuShowing())) {
                throw new AssertionError("the menu did not open");
            }
        }
        home.slidingmenu.getMenu().findViewById(row).performClick();
        AppHost.waitFor(1, () -> false);
    }

    /** The dialog on top once it shows a message, or null. */
    static Dialog dialog(int seconds) throws Exception {
        AppHost.waitFor(seconds, () -> message(ShadowDialog.getLatestDialog()) != null);
        return message(ShadowDialog.getLatestDialog()) != null ? ShadowDialog.getLatestDialog() : null;
    }

    static String message(Dialog dialog) {
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.message);
        if (message == null && dialog != null && dialog.isShowing()) {
            message = dialog.findViewById(android.R.id.message);
        }
        return message == null ? null : message.getText().toString();
    }

    /** The next activity with this action the app asked Android for (others, as the permission request, pass). */
    static Intent started(Activity activity, String action, int seconds) throws Exception {
        Intent[] found = new Intent[1];
        AppHost.waitFor(seconds, () -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                found[0] = action.equals(i.getAction()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Like AppHost.waitFor, but the app's clock runs a second per turn, for its timed steps. */
    static boolean fastWaitFor(int appSeconds, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < appSeconds * 5; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The intent a chooser offers. */
    static Intent sent(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** What a content address the app hands out holds, read as the receiving app would. */
    static String read(Context context, Uri uri) throws Exception {
        // left open: closing a ParcelFileDescriptor's stream needs java.io opened to reflection
        return new String(context.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
