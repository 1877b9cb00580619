package com.belretec.somfy.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belretec.somfy.behavior.configuration.ConfigurationManager;
import com.belretec.somfy.behavior.discovery.NetUtil;
import com.belretec.somfy.behavior.discovery.WrtsiDiscovery;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ProtoConstants.DeviceConfiguration;
import com.belretec.somfy.behavior.proto.commands.ConfigDataVO;
import com.belretec.somfy.behavior.proto.commands.ConfigSerializer;
import com.belretec.somfy.behavior.proto.commands.GetConfigCmd;
import com.belretec.somfy.behavior.proto.commands.SetConfigCmd;
import com.belretec.somfy.behavior.uidummy.DummyConnectionManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceAccessDataVO;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.stubs.BridgeStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The service core wired as SupportService wires it, against the bridge stand-in on loopback: its
 * status datagram makes the device live, then commands go over TCP, UDP or TCP after a handshake.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandHandlerBridgeTest {

    private static final DeviceID ID = DeviceID.fromLong(0x1A2B3C4DL);
    private static final short PIN = 4321;

    private BridgeStandIn bridge;
    private WrtsiDiscovery discovery;
    private WrtsiEvidence evidence;
    private CommandHandler cmdHandler;
    private ConfigurationManager config;

    /**
     * Fields can still be null if connect() failed before setting them, hence the checks; the
     * static ports are reset so later tests in the same JVM see 44040, 40040 and 40041 again.
     */
    @After
    public void stop() {
        if (discovery != null) {
            discovery.stopServer();
        }
        if (bridge != null) {
            bridge.stop();
        }
        DummyConnectionManager.lanPort = 44040;
        DummyConnectionManager.proxyPort = 40040;
        DummyConnectionManager.encryptionProxyPort = 40041;
    }

    @Test
    public void tcpConfigRoundTripAndWrongPin() throws Exception {
        connect(false, false);
        configRoundTrip();
        bridge.pin = 1111; // set up from another phone
        IResponse resp = send(new GetConfigCmd(new DeviceAccessDataVO(ID, PIN, 0, 0), 0));
        assertEquals(ProtoConstants.ERR_ERROR_INVALID_PIN, resp.data().get());
    }

    @Test
    public void udpConfigRoundTrip() throws Exception {
        connect(false, true);
        configRoundTrip();
    }

    @Test
    public void handshakeThenXorConfigRoundTrip() throws Exception {
        // Here connect() expects the device to be reported as supporting encryption before the
        // round trip.
        connect(true, false);
        configRoundTrip();
    }

    @Test
    public void scheduleWithoutScenesIsLeftOutAndTheConfigTaken() throws Exception {
        connect(false, false);
        Device device = new Device(ID, 5);
        device.setName("Porch");
        // A schedule with no scenes is sent next to an empty scene list; the reply's first value
        // must still be 0.
        IResponse set = send(new SetConfigCmd(device, new Scene[0], new TimedEvent[]{new TimedEvent()}, DeviceConfiguration.Somfy, config));
        assertEquals(0, set.data().get());
    }

    /** Starts the stand-in and the service core; the status datagram must make the device live at 127.0.0.1. */
    private void connect(boolean encryption, boolean udp) throws Exception {
        bridge = new BridgeStandIn(ID.toLong(), PIN);
        bridge.encryption = encryption;
        bridge.udp = udp;
        bridge.beaconMs = 300;
        // free ports, so runs beside other users of the default ones don't collide
        bridge.lanPort = DummyConnectionManager.lanPort = freePort();
        bridge.relayPort = DummyConnectionManager.proxyPort = freePort();
        bridge.relayEncPort = DummyConnectionManager.encryptionProxyPort = freePort();
        bridge.jsonPort = freePort();
        bridge.start();

        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("device_pin", PIN).commit();
        DBManager.instance = null; // one per process in the app; each test has a new application
        config = new ConfigurationManager(context);
        DummyConnectionManager conMgr = new DummyConnectionManager();
        cmdHandler = new CommandHandler(conMgr, null);
        NetUtil netUtil = new NetUtil(context);
        WrtsiConfigurator configurator = new WrtsiConfigurator(context, config, cmdHandler);
        evidence = new WrtsiEvidence(configurator, null, PIN, netUtil);
        discovery = new WrtsiDiscovery(new Handler(Looper.getMainLooper()),
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), netUtil, false);
        // All three components get the one WrtsiEvidence instance, which is also what connect()
        // queries for the device's address and flags.
        cmdHandler.setDevConListener(evidence);
        discovery.setListener(evidence);
        conMgr.setWrtsiEvidence(evidence);

        await(() -> evidence.getHostAddress4Device(ID) != null);
        assertEquals("127.0.0.1", evidence.getHostAddress4Device(ID));
        assertEquals(encryption, evidence.isDeviceSupportEncryption(ID));
        assertEquals(udp ? 1 : 0, evidence.getDeviceConnectionType(ID));
    }

    /** Set config (all sections), then get config returns the names that were set. */
    private void configRoundTrip() throws Exception {
        Device device = new Device(ID, 5);
        device.setName("Porch");
        device.getChannels().get(0).setName("Awning");
        device.getChannels().get(0).setProgrammed(true);
        device.getChannels().get(3).setName("Blind");
        // Read back below as lastTs, so the timestamp has to pass unchanged through set and get.
        device.setLastChanUpdateTs(1700000000);
        IResponse set = send(new SetConfigCmd(device, new Scene[0], new TimedEvent[0], DeviceConfiguration.Somfy, config));
        assertEquals(0, set.data().get());

        IResponse get = send(new GetConfigCmd(device, 0));
        ConfigDataVO vo = ConfigSerializer.parseGetConfigResponse(get.data(), DeviceConfiguration.Somfy, 16, config);
        assertEquals(0, vo.errCode);
        assertEquals("Porch", vo.channelData.deviceName);
        assertEquals("Awning", vo.channelData.channelNames[0]);
        assertEquals("Blind", vo.channelData.channelNames[3]);
        // Channel 0 was marked programmed but given no type; the test only asks that the returned
        // type be negative.
        assertTrue(vo.channelData.channelTypes[0] < 0);
        assertEquals(1700000000, vo.channelData.lastTs);
        assertEquals(0, vo.sceneData.sceneCount);
    }

    /**
     * The callback's result goes into an AtomicReference that the polling loop in await reads; a
     * missing reply ends in the 20 s timeout.
     */
    private IResponse send(ICommand cmd) {
        AtomicReference<IResponse> resp = new AtomicReference<>();
        cmdHandler.sendCommand(cmd, (c, r, json) -> resp.set(r));
        await(() -> resp.get() != null);
        assertFalse(resp.get().isIoError());
        return resp.get();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms for at most 20 s and idles the main looper on each pass, since Robolectric
     * runs work posted there only when it is idled; a timeout fails the test.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption turns into an assertion failure, so callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }
}
