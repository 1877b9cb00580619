package com.belretec.somfy.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belretec.somfy.AppHost;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.configuration.ConfigurationManager;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.uidummy.DummyConnectionManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.behavior.wrtsi.WrtsiManager;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.sqlManager.DBManager;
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
        // commit writes synchronously, so the PIN is in place before any sign-in reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("device_pin", 1234).commit();
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.clearProperty("iot.base.url");
    }

    /**
     * Parses the JSON the manager saved under its key, so a sign-in must have stored it first.
     */
    private JsonObject stored() {
        return JsonParser.parseString(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(IotAuthManager.PREF_IOT_AUTH_KEY, null)).getAsJsonObject();
    }

    @Test
    public void signsInThroughTheDeviceThatTakesThePinThenRefreshes() throws Exception {
        // the cloud doesn't know AAAA0002, 12340003 is no cloud device: the token comes from AAAA0001.
        List<Device> devices = Arrays.asList(new Device(DeviceID.fromLong(0x12340003L)),
                new Device(DeviceID.fromLong(0xAAAA0002L)), new Device(DeviceID.fromLong(0xAAAA0001L)));
        // An array, so the callback lambda can set it.
        boolean[] fetched = {false};
        // With no stored token, the first call returns null, signs in in the background and calls
        // back when done.
        assertNull(IotAuthManager.getDeviceAuthToken(context, devices, () -> fetched[0] = true));
        assertTrue(AppHost.waitFor(10, () -> fetched[0]));

        // With null devices and no callback, the stored token is returned.
        String token = IotAuthManager.getDeviceAuthToken(context, null, null);
        assertNotNull(token);
        assertEquals("AAAA0001", IotAuthManager.getIotAuthDeviceId(context));
        assertEquals(1234, stored().get("device_pin").getAsInt());

        String refreshToken = IotAuthManager.getDeviceRefreshToken(context);
        IotAuthManager.refreshIotAuthTokenBAckground(context);
        // The background refresh is awaited by watching for the refresh token to change.
        assertTrue(AppHost.waitFor(10, () -> !refreshToken.equals(IotAuthManager.getDeviceRefreshToken(context))));
        assertNotEquals(token, stored().get("access_token").getAsString());
        assertEquals("AAAA0001", IotAuthManager.getIotAuthDeviceId(context));
    }

    @Test
    public void rtsCommandOffTheLanGoesToTheCloudAndARejectedTokenLeadsToANewSignIn() throws Exception {
        DBManager.instance = null; // the database singleton of an earlier test keeps that test's application
        ConfigurationManager configuration = new ConfigurationManager(context);
        Device device = new Device(DeviceID.fromLong(0xAAAA0001L));
        device.setName("Hall");
        configuration.addDevice(device, true);
        // wired as SupportService does; no status datagram was heard, so the device is not on the LAN
        DummyConnectionManager connections = new DummyConnectionManager();
        CommandHandler commandHandler = new CommandHandler(connections, null);
        WrtsiConfigurator configurator = new WrtsiConfigurator(context, configuration, commandHandler);
        WrtsiEvidence evidence = new WrtsiEvidence(configurator, null, (short) 1234, null);
        connections.setWrtsiEvidence(evidence);
        WrtsiManager manager = new WrtsiManager(configuration, commandHandler, null, configurator, evidence);
        boolean[] fetched = {false};
        IotAuthManager.getDeviceAuthToken(context, configuration.getAllDevices(), () -> fetched[0] = true);
        assertTrue(AppHost.waitFor(10, () -> fetched[0]));
        String rejected = IotAuthManager.getDeviceAuthToken(context, null, null);

        // The token just fetched is now refused by the cloud, so the command can only succeed
        // after a new sign-in.
        cloud.revokeAccessTokens();
        JsonObject[] reply = {null};
        manager.setIotCommandResponseListener((error, json) -> reply[0] = json);
        manager.sendRtsCommand(device, 0, CommandType.CMD_UP, ProtoConstants.DeviceConfiguration.Somfy, context);
        assertTrue(AppHost.waitFor(10, () -> reply[0] != null));
        assertTrue(reply[0].toString(), reply[0].get("result").getAsBoolean());
        // The stored token differs from the revoked one, which shows the new sign-in happened.
        assertNotEquals(rejected, IotAuthManager.getDeviceAuthToken(context, null, null));
    }
}
