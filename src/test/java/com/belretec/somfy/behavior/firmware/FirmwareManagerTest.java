/*
 * Each test starts a BridgeStandIn reached on loopback, stores its device, wires FirmwareManager
 * with a CommandHandler and WrtsiEvidence, and records every IFirmwareReceiver callback as one
 * short text line. The tests drive an update with checkForUpdate, initiateUpdateDevice and
 * onBroadcastReceived, the last standing in for the device's status datagrams. After each call
 * they wait for the expected lines. Completion is only awaited after the broadcast calls that
 * stand for the rebooted device asking for an image.
 */
package com.belretec.somfy.behavior.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.configuration.ConfigurationManager;
import com.belretec.somfy.behavior.uidummy.DummyConnectionManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.stubs.BridgeStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Firmware updates run by FirmwareManager against the bridge stand-in, reached through the relay port. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareManagerTest {

    /**
     * Callback lines in arrival order, matched by exact text in the tests and printed when await
     * times out.
     */
    private final List<String> events = new ArrayList<>();
    private BridgeStandIn bridge;
    private FirmwareManager firmwareManager;
    private Device device;

    @After
    public void tearDown() {
        // Every test calls start() first, and start() sets bridge before anything that can throw.
        bridge.stop();
    }

    @Test
    public void v1UpdateOpensTheFreeSlotPushesEveryChunkAndClosesWithTheMd5() throws IOException {
        start(null);
        firmwareManager.checkForUpdate(device);
        await(() -> events.contains("data 4.00 -> 4.10"));
        firmwareManager.initiateUpdateDevice(device);
        // Step 1 at 0 percent is reported after initiating; the image is only pushed after the
        // broadcast below.
        await(() -> events.contains("step 1 0"));
        // the rebooted device's status datagram asks for an image
        firmwareManager.onBroadcastReceived(device, true, false);
        await(() -> events.contains("complete Hall 4.10"));
        // 9000 bytes: chunks at 0, 4096 and 8192
        assertTrue(events.toString(), events.containsAll(List.of("step 2 0", "step 3 0", "step 3 45", "step 3 91", "step 4 0")));
        assertEquals(FirmwareManager.UpdateState.IDLE, firmwareManager.getFimwareUpgradeStatus());
        firmwareManager.checkForUpdate(device);
        await(() -> events.contains("data 4.10 -> 4.10"));
    }

    @Test
    public void v1UpdateWithNoSlotDataYetQueriesItThenOpensTheSlot() throws IOException {
        start(null);
        // No checkForUpdate comes first here, yet the same step 1 and completion are expected.
        firmwareManager.initiateUpdateDevice(device);
        await(() -> events.contains("step 1 0"));
        firmwareManager.onBroadcastReceived(device, true, false);
        await(() -> events.contains("complete Hall 4.10"));
    }

    @Test
    public void v2UpdateSendsTheRtxImageBlocksAndTheirCrc() throws IOException {
        start(2);
        firmwareManager.checkForUpdate(device);
        await(() -> events.contains("data 5.25 -> 526 build 500"));
        firmwareManager.initiateUpdateDevice(device);
        // a v2 update starts on the second status datagram asking for an image
        firmwareManager.onBroadcastReceived(device, true, false);
        firmwareManager.onBroadcastReceived(device, true, false);
        await(() -> events.contains("complete Hall 5.26"));
        // v2 progress has to reach step 3 at 100 percent.
        assertTrue(events.toString(), events.containsAll(List.of("step 2 0", "step 3 100")));
        firmwareManager.checkForUpdate(device);
        // After the update the reported build changes from 500 to 526.
        await(() -> events.contains("data 5.25 -> 526 build 526"));
    }

    private void start(Integer rtxHardware) throws IOException {
        System.setProperty("bridge.relay.host", "127.0.0.1");
        // v1 runs version 4.0 and v2 runs 5.25, matching the in-use versions the tests expect; the
        // last argument is the same in both cases.
        bridge = new BridgeStandIn(0x12345678L, 1234, rtxHardware == null ? 4 : 5, rtxHardware == null ? 0 : 25, 0x500);
        bridge.rtxHw = rtxHardware;
        bridge.start();
        Context context = RuntimeEnvironment.getApplication();
        DBManager.instance = null; // the database singleton of an earlier test keeps that test's application
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("device_pin", 1234).commit();
        ConfigurationManager configuration = new ConfigurationManager(context);
        device = new Device(DeviceID.fromLong(0x12345678L));
        device.setName("Hall");
        configuration.addDevice(device, true);
        // Hardware details are stored only in the v2 case; v1 tests leave them unset.
        if (rtxHardware != null) {
            configuration.setDeviceHardwareInfoDetails(device.getId(), rtxHardware, (byte) 5, (byte) 25, true);
        }
        // wired as SupportService does
        DummyConnectionManager connections = new DummyConnectionManager();
        CommandHandler commandHandler = new CommandHandler(connections, null);
        firmwareManager = new FirmwareManager(configuration, commandHandler, context.getAssets(), context);
        // This WrtsiEvidence gets the FirmwareManager and no NetUtil, and the connection manager
        // is given it.
        connections.setWrtsiEvidence(new WrtsiEvidence(new WrtsiConfigurator(context, configuration, commandHandler), firmwareManager, (short) 1234, null));
        // Each callback appends one line whose format the tests' strings must match, e.g.
        // "complete Hall 4.10" is the name Hall and the new version 4.10.
        firmwareManager.setFirmwareReceiver(new FirmwareManager.IFirmwareReceiver() {
            public void onFirmwareDataReceived(long id, String name, String inUse, String newVersion, String build) {
                events.add("data " + inUse + " -> " + newVersion + (build != null ? " build " + build : ""));
            }
            public void onFirmwareDataReceivedError(long id, ErrorType et, byte code) {
                events.add("data error " + et);
            }
            public void onError(long id, ErrorType et, byte code) {
                events.add("error " + et + " " + code);
            }
            public void onInfo(long id, int step, int percent) {
                events.add("step " + step + " " + percent);
            }
            public void onUpdateComplete(long id, String name, String newVersion, String build) {
                events.add("complete " + name + " " + newVersion);
            }
        });
    }

    /**
     * Same polling as in the bridge test: 20 ms steps, main looper idled, a 20 s limit, and the
     * collected events shown in the failure message.
     */
    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
