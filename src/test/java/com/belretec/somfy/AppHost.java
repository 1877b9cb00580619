package com.belretec.somfy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.belretec.somfy.logs.LogGetter;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.service.SupportService;
import com.belretec.somfy.stubs.BridgeStandIn;
import com.belretec.somfy.stubs.CloudStandIn;
import com.mirivel.somfy.SomfyApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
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
    public final BridgeStandIn bridge = new BridgeStandIn(BRIDGE_ID, PIN);
    public final CloudStandIn cloud;
    private ServiceController<SupportService> service;

    public AppHost() throws Exception {
        cloud = new CloudStandIn(0);
        cloud.addDevice(bridge.idString(), PIN);
        System.setProperty("bridge.softap.addr", "127.0.0.1");
        System.setProperty("bridge.relay.host", "127.0.0.1");
        System.setProperty("iot.base.url", "http://127.0.0.1:" + cloud.getPort() + "/mylink/");
        System.setProperty("iot.base.url1", "http://127.0.0.1:" + cloud.getPort() + "/v1/mylink/");
    }

    public AppHost start() throws Exception {
        if (bridge.rtxHw == null) {
            bridge.rtxHw = 0;
        }
        cloud.start();
        bridge.start();
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the app's database, log folder and shared-file roots are this run's (the tests
        // share one JVM, and so the statics that hold them).
        DBManager.instance = null;
        LogGetter.GET_LOGS_URI = new File(app.getExternalFilesDir("") + File.separator + SomfyApplication.APP_NAME);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        service = Robolectric.buildService(SupportService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SupportService.class),
                service.get().onBind(new Intent(app, SupportService.class)));
        return this;
    }

    /** Ends the run: the app's service (its discovery socket and timers) and the stand-ins. */
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        bridge.stop();
        cloud.stop();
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
}
