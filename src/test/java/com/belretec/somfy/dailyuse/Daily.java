package com.belretec.somfy.dailyuse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Daily use from the app's start: Home with the bridge joined, and the user's taps on what the screen shows. */
class Daily {

    /**
     * The bridge as set up before (not started yet): named, a blind (tilt) on channel 1, an awning (sun) on channel 2,
     * running the firmware the app carries.
     */
    static AppHost host() throws Exception {
        AppHost host = new AppHost(AppHost.bridgeOnAppFirmware());
        host.bridge.setName("Hall:1");
        host.bridge.setChannel(0, "Blind", 4);
        host.bridge.setChannel(1, "Awning", 10);
        return host;
    }

    /** Starts the app with a bridge joined (first run done, the system PIN set); waits for its tile (a tablet opens it), loading done. */
    static Activity home() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(WelcomeScreen.FIRST_RUN_PREF, false).putInt("device_pin", AppHost.PIN).commit();
        Activity home = AppHost.next(Robolectric.buildActivity(WelcomeScreen.class).setup().get());
        AppHost.waitFor(30, () -> (shown(home, "Hall") != null || shown(home, "Blind") != null)
                && !home.findViewById(R.id.initial_loading_view).isShown());
        return home;
    }

    /** The clickable view holding a shown text (a dialog's first), else the text's own view; null if not shown. */
    static View shown(Activity activity, String text) {
        List<View> all = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), all);
        }
        collect(activity.getWindow().getDecorView(), all);
        View label = null;
        for (View v : all) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                    if (p.hasOnClickListeners()) {
                        return p;
                    }
                }
                label = label == null ? v : label;
            }
        }
        return label;
    }

    private static void collect(View v, List<View> into) {
        if (v.getVisibility() == View.VISIBLE) {
            into.add(v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    collect(((ViewGroup) v).getChildAt(i), into);
                }
            }
        }
    }

    static void tap(Activity activity, String text) throws Exception {
        AppHost.waitFor(10, () -> shown(activity, text) != null);
        shown(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps with the finger (down and up where the view is), for rows whose list watches the touch itself. */
    static void touch(Activity activity, String text) throws Exception {
        AppHost.waitFor(10, () -> shown(activity, text) != null);
        View v = shown(activity, text);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The drawable the action bar's bridge status shows. */
    static int status(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.my_link_status_img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The user takes a moment before the next change: the app takes a copy from the cloud as newer when it is at most
     * 5 s older than its own (WrtsiConfigurator.compareTimeStampWithOffset), so two changes within 5 s undo each other.
     */
    static void pause() throws Exception {
        AppHost.waitFor(6, () -> false);
    }

    /** Waits until the screen's progress (shown while a command is on its way) is gone. */
    static boolean settled(Activity activity) throws Exception {
        return AppHost.waitFor(20, () -> !((Home) activity).isProgressBarVisible()
                && activity.findViewById(R.id.immediate_progress_layout).getVisibility() != View.VISIBLE);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the bridge stand-in noted a line containing all the parts, after the first `from` lines. */
    static boolean bridgeGot(AppHost host, int from, String... parts) throws Exception {
        return AppHost.waitFor(20, () -> {
            List<String> lines = host.bridge.received();
            for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
                boolean all = true;
                for (String p : parts) {
                    all &= line.contains(p);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }
}
