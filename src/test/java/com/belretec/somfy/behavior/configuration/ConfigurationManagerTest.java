/*
 * Stores a device with two named channels, a scene moving those channels up and down, and a
 * weekday schedule of that scene through one ConfigurationManager. All of it is then read back
 * through a second instance built on the same context. Finally the test checks that device, scene
 * and schedule change broadcasts reached a DatabaseReceiver registered before any write.
 */
package com.belretec.somfy.behavior.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.model.sqlManager.SceneChannelSettingsDBManager;
import com.belretec.somfy.view.commonActivities.DatabaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {

    @Test
    public void storesDeviceWithChannelsScenesAndSchedulesAndBroadcastsEachChange() {
        Context context = RuntimeEnvironment.getApplication();
        DBManager.instance = null; // the database singleton of an earlier test keeps that test's application
        List<String> changes = new ArrayList<>();
        DatabaseReceiver receiver = new DatabaseReceiver();
        // The receiver adds each broadcast action it is told of to changes; its filter holds
        // exactly the three actions checked at the end.
        receiver.setDatabaseListener(changes::add);
        IntentFilter filter = new IntentFilter("com.belretec.somfy.device");
        filter.addAction("com.belretec.somfy.scene");
        filter.addAction("com.belretec.somfy.tEvent");
        context.registerReceiver(receiver, filter);
        ConfigurationManager configuration = new ConfigurationManager(context);

        Device device = new Device(DeviceID.fromLong(0xAAAA0001L));
        device.setName("Living room");
        device.getChannels().get(0).setName("Awning");
        device.getChannels().get(0).setType(10);
        device.getChannels().get(0).setProgrammed(true);
        device.getChannels().get(1).setName("Blind");
        device.getChannels().get(1).setProgrammed(true);
        configuration.addDevice(device, true);
        // Stores firmware 5.26 for the device; the end of the test reads these two bytes back as
        // major 5 and minor 26 through the schedule's device access data.
        configuration.setDeviceHardwareInfoDetails(device.getId(), 1, (byte) 5, (byte) 26, true);

        Scene scene = new Scene();
        scene.setName("Morning");
        scene.setUUID("0d1c2b3a-4f5e-6d7c-8b9a-a0b1c2d3e4f5");
        // Starts from the empty per-channel byte array and sets one channel per call, so channel 0
        // ends with the up command and channel 1 with down.
        byte[] commands = SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(Scene.getEmptySceneChannelByte(), 0, CommandType.CMD_UP.getCmdCode());
        commands = SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(commands, 1, CommandType.CMD_DOWN.getCmdCode());
        scene.addChannelSetting(new SceneChannelSettings(0, device.getId(), commands));
        configuration.saveScene(scene, false, true);

        TimedEvent event = new TimedEvent();
        event.setUUID("1e2d3c4b-5a69-7887-96a5-b4c3d2e1f000");
        event.setName("Weekdays");
        // The read-back expects 0x1F, so these five day flags together must fill exactly the low
        // five bits.
        event.setDaysOfWeek(TimedEvent.MON | TimedEvent.TUE | TimedEvent.WED | TimedEvent.THU | TimedEvent.FRI);
        // 7 * 3600 + 30 * 60 = 27000 seconds after midnight, i.e. 07:30, the value asserted on
        // read-back.
        event.setTimeOfDay(7 * 3600 + 30 * 60);
        event.setScenes(new ArrayList<>(Collections.singletonList(scene.getUUID())));
        event.setIsEnabled(true);
        configuration.addSchedule(event, true);

        // A second, new instance, so the values below are read back through a ConfigurationManager
        // that did none of the writes.
        ConfigurationManager reopened = new ConfigurationManager(context);
        Device stored = reopened.getDeviceById(device.getId());
        assertEquals("Living room", stored.getName());
        assertEquals("Awning", stored.getChannels().get(0).getName());
        assertEquals(10, stored.getChannels().get(0).getType());
        assertTrue(stored.getChannels().get(1).isProgrammed());

        Scene storedScene = reopened.getScene(scene.getUUID());
        assertEquals("Morning", storedScene.getName());
        assertEquals(CommandType.CMD_UP, storedScene.getChannelSettingForId(device.getId(), 0));
        assertEquals(CommandType.CMD_DOWN, storedScene.getChannelSettingForId(device.getId(), 1));
        // The device is tied to exactly one scene, through the channel setting added above.
        assertEquals(1, reopened.getDeviceScenes(device.getId()).getSceneSet().size());

        TimedEvent storedEvent = reopened.getSchedule(event.getUUID());
        assertEquals("Weekdays", storedEvent.getName());
        assertEquals(0x1F, storedEvent.getDaysOfWeek());
        assertEquals(27000, storedEvent.getTimeOfDay());
        assertTrue(storedEvent.isEnabled());
        assertEquals(Collections.singletonList(scene.getUUID()), storedEvent.getScenes());
        assertEquals(1, reopened.getDeviceTEvents(device.getId()).getEventSet().size());
        // The schedule reaches the device through its scene; its access data carries the firmware
        // version stored earlier.
        IDeviceAccessData inEvent = reopened.getTEventDevices(storedEvent.getId()).iterator().next();
        assertEquals(5, inEvent.getDeviceFirmwareMajorVersion());
        assertEquals(26, inEvent.getDeviceFirmwareMinorVersion());

        // Broadcasts are delivered on the main looper, so it is idled before the check;
        // containsAll also accepts extra or repeated actions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes.toString(), changes.containsAll(List.of("com.belretec.somfy.device", "com.belretec.somfy.scene", "com.belretec.somfy.tEvent")));
    }
}
