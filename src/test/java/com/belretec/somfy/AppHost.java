package com.belretec.somfy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.belretec.somfy.service.SupportService;
import com.belretec.somfy.stubs.BridgeStandIn;
import com.belretec.somfy.stubs.CloudStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
        SupportService service = Robolectric.setupService(SupportService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SupportService.class),
                service.onBind(new Intent(app, SupportService.class)));
        return this;
    }

    public void stop() {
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
