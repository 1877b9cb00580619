package com.belretec.somfy.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.stubs.CloudStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IotAuthManagerTest {

    private CloudStandIn cloud;
    private Context context;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn(0);
        cloud.addDevice("AAAA0001", 1234);
        cloud.start();
        System.setProperty("iot.base.url", "http://127.0.0.1:" + cloud.getPort() + "/mylink/");
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("device_pin", 1234).commit();
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.clearProperty("iot.base.url");
    }

    /** Waits for a condition that the app's network callbacks make true, running the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private JsonObject stored() {
        return JsonParser.parseString(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(IotAuthManager.PREF_IOT_AUTH_KEY, null)).getAsJsonObject();
    }

    @Test
    public void signsInThroughTheDeviceThatTakesThePinThenRefreshes() throws Exception {
        // the cloud doesn't know AAAA0002, 12340003 is no cloud device: the token comes from AAAA0001.
        List<Device> devices = Arrays.asList(new Device(DeviceID.fromLong(0x12340003L)),
                new Device(DeviceID.fromLong(0xAAAA0002L)), new Device(DeviceID.fromLong(0xAAAA0001L)));
        boolean[] fetched = {false};
        assertNull(IotAuthManager.getDeviceAuthToken(context, devices, () -> fetched[0] = true));
        await(() -> fetched[0]);

        String token = IotAuthManager.getDeviceAuthToken(context, null, null);
        assertNotNull(token);
        assertEquals("AAAA0001", IotAuthManager.getIotAuthDeviceId(context));
        assertEquals(1234, stored().get("device_pin").getAsInt());

        String refreshToken = IotAuthManager.getDeviceRefreshToken(context);
        IotAuthManager.refreshIotAuthTokenBAckground(context);
        await(() -> !refreshToken.equals(IotAuthManager.getDeviceRefreshToken(context)));
        assertNotEquals(token, stored().get("access_token").getAsString());
        assertEquals("AAAA0001", IotAuthManager.getIotAuthDeviceId(context));
    }
}
