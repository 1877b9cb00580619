package com.belretec.somfy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belretec.somfy.iot.Constants;
import com.belretec.somfy.logs.LogGetter;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.service.SupportService;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;
import com.belretec.somfy.stubs.BridgeStandIn;
import com.belretec.somfy.stubs.CloudStandIn;
import com.mirivel.somfy.SomfyApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a run, as Android would do it: the bridge and cloud stand-ins on this machine, the
 * settings pointing the app at them, the app's SupportService started for the activities that bind it, and
 * the main looper turning while the app's network threads work.
 */
public class AppHost {
    public static final long BRIDGE_ID = 0xAAAA0001L;
    public static final int PIN = 1234;
    public final BridgeStandIn bridge;
    public final CloudStandIn cloud;
    private ServiceController<SupportService> service;
    /** Home's lifecycle, after home(): the user leaving the app and coming back is stop(), restart(), start(), resume(). */
    public ActivityController<Home> homeScreen;

    public AppHost() throws Exception {
        this(new BridgeStandIn(BRIDGE_ID, PIN));
    }

    /** With a bridge of the test's own (another firmware, say); it gets the RTX v1 layout unless it has one. */
    public AppHost(BridgeStandIn bridge) throws Exception {
        this.bridge = bridge;
        if (bridge.rtxHw == null) {
            bridge.rtxHw = 0;
        }
        cloud = new CloudStandIn(0);
        cloud.addDevice(bridge.idString(), PIN);
        System.setProperty("bridge.softap.addr", "127.0.0.1");
        System.setProperty("bridge.relay.host", "127.0.0.1");
        System.setProperty("iot.base.url", "http://127.0.0.1:" + cloud.getPort() + "/mylink/");
        System.setProperty("iot.base.url1", "http://127.0.0.1:" + cloud.getPort() + "/v1/mylink/");
    }

    /** A bridge running the firmware the app carries (slot 1 of its bundled images), so no firmware reminder shows. */
    public static BridgeStandIn bridgeOnAppFirmware() throws Exception {
        Properties latest = new Properties();
        latest.load(RuntimeEnvironment.getApplication().getAssets().open("firmware/wrtsi_version.properties"));
        return new BridgeStandIn(BRIDGE_ID, PIN,
                Integer.parseInt(latest.getProperty("slot1.major")), Integer.parseInt(latest.getProperty("slot1.minor")), 500);
    }

    public AppHost start() throws Exception {
        cloud.start();
        bridge.start();
        // a new process: no database of an earlier test's app open (the class keeps its instance), and the
        // log folder and shared-file roots of this run's app (their classes keep the first run's)
        DBManager.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        LogGetter.GET_LOGS_URI = new File(app.getExternalFilesDir("") + File.separator + SomfyApplication.APP_NAME);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        service = Robolectric.buildService(SupportService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SupportService.class),
                service.get().onBind(new Intent(app, SupportService.class)));
        return this;
    }

    /**
     * Ends the run as Android ends the app's process: the service's threads stop, and the app's static
     * state (its database, the cloud sign-in in progress) goes with the process.
     */
    public void stop() throws Exception {
        // the cloud replies still on their way are delivered to this run's app, not to the next run's
        java.lang.reflect.Field client = com.belretec.somfy.iot.IotRequestManager.class.getDeclaredField("client");
        client.setAccessible(true);
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) client.get(null)).dispatcher();
        waitFor(10, () -> calls.runningCallsCount() == 0);
        calls.cancelAll();
        if (service != null) {
            service.destroy();
        }
        DBManager.instance = null;
        Constants.isAuthCodeProcessing = false;
        Constants.timer = 0;
        bridge.stop();
        cloud.stop();
    }

    /**
     * The app's start once it has joined the bridge (first run done, the app's PIN the bridge's, as
     * AppStart does): Home, once it has taken the bridge into its configuration.
     */
    public Home home() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(WelcomeScreen.FIRST_RUN_PREF, false).putInt("device_pin", PIN).commit();
        Activity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        homeScreen = Robolectric.buildActivity(Home.class, shadowOf(welcome).getNextStartedActivity()).setup();
        Home home = homeScreen.get();
        waitFor(30, () -> !home.getConfiguration().getAllDevices().isEmpty());
        return home;
    }

    /** Starts the activity another one asked for, as Android would. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /** Lets the main looper and the app's threads run until the condition holds, or the seconds pass. */
    public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The view with this id the user sees (pager pages and lists repeat ids), or null. */
    public static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The dialog shown under this tag by the screen or any of its fragments, or null. */
    public static DialogFragment dialog(FragmentManager fm, String tag) {
        ShadowLooper.idleMainLooper();
        if (fm.findFragmentByTag(tag) instanceof DialogFragment) {
            return (DialogFragment) fm.findFragmentByTag(tag);
        }
        for (Fragment f : fm.getFragments()) {
            DialogFragment d = f.isAdded() ? dialog(f.getChildFragmentManager(), tag) : null;
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE) of the alert shown under this tag. */
    public static void press(FragmentManager fm, String tag, int which) {
        ShadowLooper.idleMainLooper();
        DialogFragment alert = dialog(fm, tag);
        if (alert.getDialog() instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) alert.getDialog()).getButton(which).performClick();
        } else {
            alert.getView().findViewById(which == DialogInterface.BUTTON_POSITIVE ? R.id.yes : R.id.no).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens Home's left menu with the action bar's button and taps a row. */
    public static void menu(Home home, int rowId) {
        home.findViewById(R.id.nav_type_img_lyt).performClick();
        ShadowLooper.idleMainLooper();
        home.slidingmenu.getMenu().findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The phone joins this Wi-Fi network (ssid), or leaves its network (null), as Android reports it. */
    public static void wifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE,
                (android.os.Parcelable) (ssid != null ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED)));
        ShadowLooper.idleMainLooper();
    }
}
