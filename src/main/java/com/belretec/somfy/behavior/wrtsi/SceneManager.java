/*
 * Runs three kinds of device operation: executing a scene, writing a scene's configuration, and
 * writing timed schedules. Each one sends a command to every target device through a
 * CommandHandler and collects the replies in one shared receiver. A busy flag lets only one
 * operation run at a time; each entry point sets it, and it is cleared when no device has access
 * data or when the receiver's done() finishes. When a gateway auth token exists, each command also
 * carries a JSON payload built here. Once a scene configuration completes, done() can chain
 * straight into configureTimedEvent for that scene's schedules before reporting to the listener.
 * If no listener is registered, the report waits until setActivateListener is called.
 */
package com.belretec.somfy.behavior.wrtsi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.GenericRspParser;
import com.belretec.somfy.behavior.proto.commands.ParseException;
import com.belretec.somfy.behavior.proto.commands.RtsSceneExecCmd;
import com.belretec.somfy.behavior.proto.commands.SetConfigCmd;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.EventSetVO;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneSetVO;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.SomfyLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SceneManager implements ISceneManager {

    private static final String logTag = "SceneManager";
    /**
     * Single response receiver reused by every operation; init() resets its counters, so it
     * depends on the busy flag to keep two operations from overlapping.
     */
    protected RtsExecSceneRspRecv resRr = new RtsExecSceneRspRecv();
    protected CommandHandler cmdHandler;
    protected IConfiguration configuration;
    protected IListener listener;

    /**
     * Set under the monitor by each entry point and cleared by done() or by the no-device
     * branches; while it is true every entry point returns SM_BUSY.
     */
    protected boolean busy = false;
    /**
     * Set by done() when an operation completed while no listener was registered, so that
     * setActivateListener can replay the result later.
     */
    protected boolean notifyListener = false;

    /**
     * Invoked from onResponse on the first reply of a scene or schedule configuration.
     */
    private WrtsiConfigurator.AmznDynamoDBSyncListener amznDynamoDBSyncListener;

    public SceneManager(IConfiguration configuration, CommandHandler cmdHandler) {
        this.configuration = configuration;
        this.cmdHandler = cmdHandler;
    }

    /**
     * Registering a non-null listener after an operation already completed replays done(). That
     * call delivers the held result, or first chains any pending schedules, and only then is the
     * flag cleared.
     */
    public void setActivateListener(IListener listener) {
        this.listener = listener;
        if ((this.listener != null) && notifyListener) {
            resRr.done();
            notifyListener = false;
        }
    }

    /**
     * Sends one RtsSceneExecCmd to each device of the scene that has access data and returns at
     * once; the outcome reaches the listener after every command is answered. Returns SM_BUSY
     * while another operation runs, and SM_NO_DEVICES, with busy released, when no access data is
     * found.
     */
    public Result activateScene(Scene scene, Context context,
                                IWrtsiManager.IotCommandResponseListener iotResponseListener) {
        // Test-and-set under the monitor, so only one caller can claim the manager.
        synchronized(this) {
            if (busy) {
                return Result.SM_BUSY;
            }
            busy = true;
        }

        // Clears what an earlier chained scene and schedule step left behind, so that done()
        // neither chains old schedules nor substitutes old failures.
        resRr.setFailedSceneDevicesList(null);
        resRr.setSceneScheduleList(null);
        Set<DeviceID> scene_devices = new HashSet<DeviceID>();
        scene.getDevices(scene_devices);
        // Lookup access data.
        Set<IDeviceAccessData>  scene_device_access = configuration.getDeviceAccessData(scene_devices);
        // Devices without access data are skipped with only this warning; only the devices that
        // were found are counted and sent to.
        if (scene_device_access.size() != scene_devices.size()) {
            Log.w(logTag,
                    "AccessData not found for all devices - found: " + scene_device_access.size() + " vs. needed: " + scene_devices.size());
        }
        if (!scene_device_access.isEmpty()) {
            // One command per device, so the expected reply count equals the device count.
            // devAccessData is null here, which keeps done() from narrowing sets or chaining
            // schedules and keeps onResponse from calling the sync listener.
            resRr.init(Oper.SM_ACTIVATE_SCENE, scene_device_access.size(), scene_device_access.size(),
                    null, iotResponseListener, context, false);

            SomfyLog.i(logTag, "Activating scene " + scene.getName() + " on " + resRr.sceneDeviceCount + " devices.");

            //check auth token available or not
            String authGatewayToken;
            // Declared outside the loop: it is rebuilt for each device when a token exists, and it
            // stays null for every device when no token is found.
            JsonObject setConfigOverIotCmd = null;
            // The token is looked up once for the whole scene; a null token means every command
            // goes out without an IoT payload.
            authGatewayToken = IotAuthManager.getDeviceAuthToken(context,
                    (configuration == null) ? null : configuration.getAllDevices(), null);

            for (final IDeviceAccessData listener_data : scene_device_access) {

                if ((authGatewayToken != null)) {
                    SharedPreferences sharedpreferences = PreferenceManager.
                            getDefaultSharedPreferences(context);
                    // Falls back to 0 when no PIN has been stored.
                    int devicePin = sharedpreferences.getInt("device_pin", 0);
                    IotAuthManager.getIotAuthDeviceId(context);

                    Gson gson = new Gson();
                    JsonObject paramsPayloadJson = new JsonObject();
                    // The scene UUID string is packed into a number by getHexSceneId; the same
                    // packing is used for scene IDs in the configuration payloads.
                    paramsPayloadJson.addProperty("sceneID", SceneManager.getHexSceneId(scene.getUUID()));
                    paramsPayloadJson.addProperty("targetID", listener_data.getId().getDeviceId());


                    JsonObject scheduleJsonPayload = new JsonObject();
                    // Each payload gets its own request id from getUniqueId.
                    scheduleJsonPayload.addProperty("id",
                            IotConfigCommands.getUniqueId());
                    scheduleJsonPayload.addProperty("method",
                            "scene.run");

                    scheduleJsonPayload.add("params", paramsPayloadJson);
                    scheduleJsonPayload.addProperty("pin", devicePin);


                    setConfigOverIotCmd = scheduleJsonPayload;
                }

                ProtoConstants.DeviceConfiguration device_config = configuration.getDeviceConfigurationById(listener_data.getId());
                // The command receives the JSON as text plus the token; with a null token it
                // receives neither.
                RtsSceneExecCmd exec_cmd = new RtsSceneExecCmd(listener_data, scene.getUUID(), device_config,
                        setConfigOverIotCmd == null ? null : setConfigOverIotCmd.toString(), authGatewayToken);
                // Each reply is routed to resRr.onResponse and counts toward its commandCount.
                cmdHandler.sendCommand(exec_cmd, resRr);
            }
            // SM_OK means the commands were queued, not that the devices succeeded; busy stays set
            // until done() runs.
            return Result.SM_OK;
        } else {
            synchronized(this) {
                busy = false;
            }
            return Result.SM_NO_DEVICES;
        }
    }

    /**
     * Packs the string's bytes, in the platform default charset, into a long in little-endian
     * order, so byte 0 becomes the lowest byte. For "AB" (0x41, 0x42) the loop gives 0x42 and then
     * 0x4241 = 16961. Each step shifts left by 8, so only the first eight bytes affect the result,
     * and an eighth byte with its high bit set makes it negative.
     */
    public static long getHexSceneId(String scne_uuid) {
        byte[] uuidbytes = scne_uuid.getBytes();

        long val = 0;
        for (int i = uuidbytes.length - 1; i >= 0; i--) {
            val <<= 8;
            val += (uuidbytes[i] & 0xff);
        }


        return val;
    }

    /**
     * Sends each device in alldevices that has access data its whole stored scene set through
     * SetConfigCmd, one command per device. With a gateway token, the command also carries
     * config.scene.delete when the scene is removed or drives no channel of that device. Otherwise
     * it carries config.scene.set with the channel commands, and the scene's schedules are kept so
     * done() can reconfigure them afterwards.
     */
    public Result configureScene(Scene scene, Set<DeviceID> alldevices, Context context,
                                 IWrtsiManager.IotCommandResponseListener iotResponseListener, boolean isSceneRemoved) {
        synchronized(this) {
            if (busy) {
                return Result.SM_BUSY;
            }
            busy = true;
        }

        // Same reset as in activateScene, so a new scene step starts with no pending schedules and
        // no saved failures.
        resRr.setFailedSceneDevicesList(null);
        resRr.setSceneScheduleList(null);
        Set<IDeviceAccessData>  scene_device_access = configuration.getDeviceAccessData(alldevices);
        if (scene_device_access.size() != alldevices.size()) {
            SomfyLog.w(logTag,
                    "AccessData not found for all devices - found: " + scene_device_access.size() + " vs. needed: " + alldevices.size());
        }
        if (!scene_device_access.isEmpty()) {
            // devAccessData is this very set. done() may empty it and refill it in place with the
            // devices that answered over IoT, then pass it to configureTimedEvent. isSceneRemoved
            // starts the receiver's remove mode, in which an "Invalid params" IoT error does not
            // count as a failure.
            resRr.init(Oper.SM_CONFIGURE_SCENE, scene_device_access.size(), scene_device_access.size(),
                    scene_device_access, iotResponseListener, context, isSceneRemoved);
            SomfyLog.i(logTag, "Configuring scene " + scene.getName() + " on " + resRr.sceneDeviceCount + " devices.");
            for (IDeviceAccessData device : scene_device_access) {
                // The device's full stored scene set is fetched because the command rewrites all
                // of it.
                final SceneSetVO scene_set = configuration.getDeviceScenes(device.getId());
                ProtoConstants.DeviceConfiguration device_config = configuration.getDeviceConfigurationById(device.getId());
                //check auth token available or not
                String authGatewayToken;
                JsonObject setConfigOverIotCmd = null;
                // Unlike activateScene, the token is looked up again for every device.
                authGatewayToken = IotAuthManager.getDeviceAuthToken(context,
                        (configuration == null) ? null : configuration.getAllDevices(), null);

                if ((authGatewayToken != null)) {
                    // Stays true only if all 25 channel slots (0 to 24) return null for this
                    // device, meaning the scene drives none of its channels.
                    boolean isChannelsRemoved = true;
                    for (int channelIdx=0; channelIdx < 25; ++channelIdx) {
                        final CommandType channelSetting = scene.getChannelSettingForId(device.getId(), channelIdx);
                        if (channelSetting != null) {
                            isChannelsRemoved = false;
                            break;
                        }
                    }

                    SomfyLog.i(logTag, "removeScene : " + isSceneRemoved + " isChannelsRemoved : " + isChannelsRemoved);
                    // Can only switch remove mode on; once it is true for this operation, a later
                    // device cannot turn it off.
                    resRr.setFromRemoveSceneSchedule(isChannelsRemoved);

                    if(isSceneRemoved || isChannelsRemoved) {
                        JsonObject scheduleParamsJson = new JsonObject();
                        scheduleParamsJson.addProperty("targetID", device.getId().getDeviceId());
                        scheduleParamsJson.addProperty("auth", "");
                        scheduleParamsJson.addProperty("sceneID",
                                SceneManager.getHexSceneId(scene.getUUID()));

                        JsonObject scheduleJsonPayload = new JsonObject();
                        scheduleJsonPayload.add("params", scheduleParamsJson);
                        // Configuration payloads carry jsonrpc 2.0, while the scene.run payload in
                        // activateScene carries the PIN instead.
                        scheduleJsonPayload.addProperty("id",
                                IotConfigCommands.getUniqueId());
                        scheduleJsonPayload.addProperty("method",
                                "config.scene.delete");
                        scheduleJsonPayload.addProperty("jsonrpc",
                                "2.0");

                        setConfigOverIotCmd = scheduleJsonPayload;
                    } else {
                        JsonObject scheduleParamsJson = new JsonObject();
                        scheduleParamsJson.addProperty("targetID", device.getId().getDeviceId());
                        scheduleParamsJson.addProperty("auth", "");
                        scheduleParamsJson.addProperty("sceneID",
                                SceneManager.getHexSceneId(scene.getUUID()));

                        scheduleParamsJson.addProperty("name", scene.getName());

                        //now adding array cmds
                        JsonArray cmdsArray = new JsonArray();
                        // Every slot whose setting differs from CMD_NONE is listed with a 1-based
                        // index, so slot 0 goes out as channelIdx 1 and slot 24 as 25. The method
                        // name comes from getIApiCommmandName.
                        for (int channelIdx=0; channelIdx < 25; ++channelIdx) {
                            final CommandType channelSetting = scene.getChannelSettingForId(device.getId(), channelIdx);
                            if (channelSetting != CommandType.CMD_NONE) {
                                JsonObject cmdObject = new JsonObject();
                                cmdObject.addProperty("channelIdx",
                                        channelIdx + 1);
                                cmdObject.addProperty("method", CommandType.getIApiCommmandName(channelSetting));
                                cmdsArray.add(cmdObject);
                            }
                        }
                        //add cmds array to scene params
                        scheduleParamsJson.add("cmds", cmdsArray);


                        JsonObject scheduleJsonPayload = new JsonObject();
                        scheduleJsonPayload.add("params", scheduleParamsJson);
                        scheduleJsonPayload.addProperty("id",
                                IotConfigCommands.getUniqueId());
                        scheduleJsonPayload.addProperty("method",
                                "config.scene.set");
                        scheduleJsonPayload.addProperty("jsonrpc",
                                "2.0");

                        setConfigOverIotCmd = scheduleJsonPayload;

                        // Reset and refilled for each device that takes this branch. All of them
                        // use the same scene UUID, so the list holds that scene's schedules. An
                        // empty list leaves it null, so done() does not chain.
                        resRr.setSceneScheduleList(null);
                        List<TimedEvent> scehduleList = configuration.getScedulesforSceneId(scene.getUUID());
                        if (!scehduleList.isEmpty()) {
                            resRr.setSceneScheduleList(scehduleList);
                        }

                        
                    }

                }
                // Sends the device's whole stored scene set and its last modification stamp, not
                // only this scene; the JSON, if any, goes along as text.
                SetConfigCmd set_config = new SetConfigCmd(device, scene_set.getSceneSet().toArray(new Scene[]{}),
                        scene_set.getLastModTs(), device_config, setConfigOverIotCmd == null ? null : setConfigOverIotCmd.toString(), authGatewayToken);
                cmdHandler.sendCommand(set_config, resRr);
            }
            return Result.SM_OK;
        } else {
            synchronized(this) {
                busy = false;
            }
            return Result.SM_NO_DEVICES;
        }

    }

    /**
     * Sends one SetConfigCmd for each (event, device) pair, each carrying the device's complete
     * stored event set. When a gateway token exists, the command also carries a
     * config.schedule.set or config.schedule.delete payload. removeTimeEvent forces delete
     * payloads and turns on the receiver's remove mode. fromSceneRemoval is true when done()
     * chains this call after a scene configuration.
     */
    public Result configureTimedEvent(Oper operation, List<TimedEvent> tevents, Set<IDeviceAccessData> alldevices, Context context, boolean removeTimeEvent, boolean fromSceneRemoval) {
        synchronized(this) {
            if (busy) {
                return Result.SM_BUSY;
            }
            busy = true;
        }
        SomfyLog.d(logTag, "configureTimedEvent - op : " + operation + " eventList : " + tevents + " accessData : " + alldevices.size() + " removeEvent : " + removeTimeEvent + " fromSceneConfigSet : " + fromSceneRemoval);

        // Both the device set and the event list must be non-empty; otherwise busy is released and
        // SM_NO_DEVICES is returned.
        if (!alldevices.isEmpty() && !tevents.isEmpty()) {
            // Expected replies are events times devices: 2 events on 3 devices give 6 commands,
            // while the reported device count stays 3. No IoT response listener is passed for
            // schedules.
            resRr.init(operation, tevents.size() * alldevices.size(), alldevices.size(),
                    alldevices, null, context, removeTimeEvent);

            // When done() chains this call, the schedule list and the saved scene-step failures
            // must survive, so they are cleared only on a direct call.
            if(!fromSceneRemoval) {
                resRr.setSceneScheduleList(null);
                resRr.setFailedSceneDevicesList(null);
            }

            for (final TimedEvent event : tevents) {
                SomfyLog.i(logTag, "Configuring timed event " + event.getName() + " on " + resRr.sceneDeviceCount + " devices.");
                for (IDeviceAccessData deviceAccess : alldevices) {
                    final EventSetVO tevent_set = configuration.getDeviceTEvents(deviceAccess.getId());
                    Device device = configuration.getDeviceById(deviceAccess.getId());
                    // Empty versions for an unknown device make the parse below fail, which leaves
                    // the firmware version at 0 and selects the older ID format.
                    String majorVersion = "";
                    String minorVersion = "";
                    if(device != null) {
                        majorVersion = device.getColaMajorVersion();
                        minorVersion = device.getColaMinorVersion();
                    }
                    int deviceCoreFirmwareVersion = 0;
                    // Any major version that is not numeric is treated as 0.
                    try {
                        deviceCoreFirmwareVersion = Integer.parseInt(majorVersion);
                    }catch(Exception ne){

                    }
                    // Fetched per device and handed to the command alongside the version strings.
                    ProtoConstants.DeviceConfiguration deviceConfig = configuration.getDeviceConfigurationById(deviceAccess.getId());

                    String authGatewayToken;
                    JsonObject setConfigOverIotCmd = null;
                    authGatewayToken = IotAuthManager.getDeviceAuthToken(context,
                            (configuration == null) ? null : configuration.getAllDevices(), null);

                    if ((authGatewayToken != null)) {

                        // Stays true unless some scene of the event exists in configuration and
                        // contains this device; a null scene list keeps it true.
                        boolean isSceneRemoved = true;
                        if(event.getScenes() != null) {
                            for (final String sceneKey : event.getScenes()) {
                                Scene scene = configuration.getScene(sceneKey);
                                if(scene != null) {
                                    if(scene.isDeviceFoundInScene(deviceAccess.getId())) {
                                        isSceneRemoved = false;
                                    }
                                }
                            }
                        }
                        resRr.setFromRemoveSceneSchedule(isSceneRemoved);
                        SomfyLog.d(logTag, "configureTimedEvent - isScenesRemoved : " + isSceneRemoved + " device : " + deviceAccess.getId());
                        // The schedule is deleted on the device when the caller asked for removal
                        // or when none of the event's scenes involves this device.
                        if(removeTimeEvent || isSceneRemoved) {
                            JsonObject scheduleParamsJson = new JsonObject();
                            scheduleParamsJson.addProperty("targetID", deviceAccess.getId().getDeviceId());
                            scheduleParamsJson.addProperty("auth", "");
                            String scheduleUuid = event.getUUID();
                            // Firmware major version 5 and above takes a numeric scheduleID: the
                            // stored new UUID mapped from the event UUID if there is one,
                            // otherwise the event UUID, packed by getHexSceneId.
                            if(deviceCoreFirmwareVersion >= 5) {
                                //send UUID to IOT
                                String iotUuid = configuration.getNewScheduleUuidForOldUuid(event.getUUID());
                                if(!TextUtils.isEmpty(iotUuid)) {
                                    scheduleUuid = iotUuid;
                                }
                                scheduleParamsJson.addProperty("scheduleID", SceneManager.getHexSceneId(scheduleUuid));
                            }else {
                                scheduleUuid = event.getUUID();
                                // Older firmware takes a text ID. A 4-character UUID is first
                                // translated back to a stored old UUID when one exists. Dashes are
                                // then stripped if present; otherwise the ID is formatted by
                                // getformattedSchIdforOlderversion.
                                if(event.getUUID().length() == 4) {
                                    scheduleUuid = event.getUUID();
                                    String coreUuid = configuration.getOldScheduleUuidForNewUuid(scheduleUuid);
                                    if(!TextUtils.isEmpty(coreUuid)) {
                                        scheduleUuid = coreUuid;
                                    }
                                }
                                SomfyLog.d(logTag, "configureTimedEvent - scheduleUuid : " + scheduleUuid);
                                scheduleParamsJson.addProperty("scheduleID", scheduleUuid.contains("-") ? scheduleUuid.replaceAll("-", "") : IotConfigCommands.getformattedSchIdforOlderversion(scheduleUuid));
                            }

                            JsonObject scheduleJsonPayload = new JsonObject();
                            scheduleJsonPayload.add("params", scheduleParamsJson);
                            scheduleJsonPayload.addProperty("id",
                                    IotConfigCommands.getUniqueId());
                            scheduleJsonPayload.addProperty("method",
                                    "config.schedule.delete");
                            scheduleJsonPayload.addProperty("jsonrpc",
                                    "2.0");
                            setConfigOverIotCmd = scheduleJsonPayload;
                        }else {

                            JsonObject scheduleParamsJson = new JsonObject();
                            scheduleParamsJson.addProperty("targetID", deviceAccess.getId().getDeviceId());
                            scheduleParamsJson.addProperty("auth", "");


                            // Uses the same ID rules as the delete branch, so set and delete
                            // address the same schedule on a given firmware.
                            if(deviceCoreFirmwareVersion >= 5) {
                                String uuid = event.getUUID();
                                String actUuid = configuration.getNewScheduleUuidForOldUuid(event.getUUID());
                                if(!TextUtils.isEmpty(actUuid)) {
                                    uuid = actUuid;
                                }

                                scheduleParamsJson.addProperty("scheduleID", SceneManager.getHexSceneId(uuid));
                            }else {
                                String scheduleUuid = event.getUUID();
                                if(event.getUUID().length() == 4) {
                                    scheduleUuid = event.getUUID();
                                    //map to the stored old schedule UUID, if any
                                    String coreUuid = configuration.getOldScheduleUuidForNewUuid(scheduleUuid);
                                    if(!TextUtils.isEmpty(coreUuid)) {
                                        scheduleUuid = coreUuid;
                                    }
                                }
                                SomfyLog.d(logTag, "configureTimedEvent - scheduleUuid : " + scheduleUuid);
                                scheduleParamsJson.addProperty("scheduleID", scheduleUuid.contains("-") ? scheduleUuid.replaceAll("-", "") : IotConfigCommands.getformattedSchIdforOlderversion(scheduleUuid));
                            }

                            scheduleParamsJson.addProperty("name", event.getName());
                            //timer
                            if (event.isSunriseBased()) {
                                scheduleParamsJson.addProperty("type", "sunrise");
                                scheduleParamsJson.addProperty("offset",
                                        event.getSunOffsetMin());
                            } else if (event.isSunsetBased()) {
                                scheduleParamsJson.addProperty("type", "sunset");
                                scheduleParamsJson.addProperty("offset",
                                        event.getSunOffsetMin());
                            } else {
                                scheduleParamsJson.addProperty("type", "time");
                                scheduleParamsJson.addProperty("offset",
                                        event.getTimeOfDay());
                            }

                            //now adding array days
                            JsonArray daysArray = new JsonArray();
                            // Bit mask with Monday at 0x01 through Saturday at 0x20 and Sunday at
                            // 0x40. For example, 0x41 yields Sun and Mon, and Sunday is always
                            // listed first.
                            int dayofWeek = event.getDaysOfWeek();
                            if ((dayofWeek & ((byte) 0x40)) != 0) {
                                daysArray.add("Sun");
                            }
                            if ((dayofWeek & ((byte) 0x01)) != 0) {
                                daysArray.add("Mon");
                            }
                            if ((dayofWeek & ((byte) 0x02)) != 0) {
                                daysArray.add("Tue");
                            }
                            if ((dayofWeek & ((byte) 0x04)) != 0) {
                                daysArray.add("Wed");
                            }
                            if ((dayofWeek & ((byte) 0x08)) != 0) {
                                daysArray.add("Thu");
                            }
                            if ((dayofWeek & ((byte) 0x10)) != 0) {
                                daysArray.add("Fri");
                            }
                            if ((dayofWeek & ((byte) 0x20)) != 0) {
                                daysArray.add("Sat");
                            }

                            //now add daysArray to schedule param
                            scheduleParamsJson.add("days", daysArray);

                            scheduleParamsJson.addProperty("randomize", event.isRandomize());
                            // The payload has a disabled flag, so the enabled state is inverted.
                            scheduleParamsJson.addProperty("disabled", !event.isEnabled());
                            scheduleParamsJson.addProperty("lastMod", event.getLastModTimeStamp());

                            JsonArray scenesArray = new JsonArray();

                            //now adding array scenes
                            for (final String sceneKey : event.getScenes()) {
                                Scene scene = configuration.getScene(sceneKey);
                                if(scene != null && scene.isDeviceFoundInScene(deviceAccess.getId())) {
                                    // Scenes are identified by the packed scene key, and only
                                    // scenes that include this device are listed.
                                    scenesArray.add(SceneManager.getHexSceneId(sceneKey));
                                }
                            }

                            scheduleParamsJson.add("scenes", scenesArray);

                            JsonObject scheduleJsonPayload = new JsonObject();
                            scheduleJsonPayload.add("params", scheduleParamsJson);
                            scheduleJsonPayload.addProperty("id",
                                    IotConfigCommands.getUniqueId());
                            scheduleJsonPayload.addProperty("method",
                                    "config.schedule.set");
                            scheduleJsonPayload.addProperty("jsonrpc",
                                    "2.0");
                            SomfyLog.d(logTag, "scenesArray size : " + scenesArray.size());

                            // With no scene listed, no IoT payload is attached and the
                            // SetConfigCmd goes out without JSON.
                            if(scenesArray.size() == 0) { //no scene of this schedule includes the device
                                setConfigOverIotCmd = null;
                            }else {
                                setConfigOverIotCmd = scheduleJsonPayload;
                            }

                        }
                    }
                    // Sent even when no JSON was built, so every pair is still answered and
                    // counted toward commandCount.
                    SetConfigCmd timedCfg = new SetConfigCmd(deviceAccess, tevent_set.getEventSet().toArray(new TimedEvent[]{}), tevent_set.getLastModTs(), deviceConfig, majorVersion, minorVersion, setConfigOverIotCmd == null ? null : setConfigOverIotCmd.toString(), authGatewayToken, configuration);
                    cmdHandler.sendCommand(timedCfg, resRr);
                }
            }
            return Result.SM_OK;
        } else {
            synchronized(this) {
                busy = false;
            }
            return Result.SM_NO_DEVICES;
        }
    }

    /**
     * Counts replies for the current operation and records failures. Once all replies are in, it
     * runs done() to report the result or to chain the scene's schedules. Its state serves one
     * operation at a time and is reset by init().
     */
    class RtsExecSceneRspRecv implements CommandHandler.IResponseReceiver {
        protected Oper op;
        protected Set<IDeviceAccessData>  devAccessData;
        protected int sceneDeviceCount = 0;
        protected int responseCount = 0;
        /**
         * Failures of the current operation; done() may replace them with the scene step's
         * failures.
         */
        protected Set<FailedDevice> failedDevices = new HashSet<FailedDevice>();
        /**
         * Devices whose reply came with an IoT JSON response. Used to narrow the target devices
         * for chained schedules and passed to the listener.
         */
        private Set<IDeviceAccessData> proxyIApiDevice = new HashSet<IDeviceAccessData>();

        /**
         * Expected reply count; done() runs once responseCount reaches it.
         */
        private int commandCount = 0;
        /**
         * Schedules of a configured scene waiting to be chained after the scene step; null or
         * empty means there is nothing to chain.
         */
        private List<TimedEvent> sceneTimedEvents;

        /**
         * Copy of the scene step's failures, kept across the chained schedule step so that the
         * final report shows them.
         */
        private Set<FailedDevice> failedSceneDevicesList;
        private IWrtsiManager.IotCommandResponseListener iotResponseListener;
        private Context context;
        /**
         * Remove mode: while it is set, an IoT "Invalid params" error is not treated as a failure.
         */
        private boolean isFromRemoveSceneSchedule;

        /**
         * Resets the receiver state for a new operation.
         */
        public void init(Oper operation, int commandCount, int devCount, Set<IDeviceAccessData>  dev_access, IWrtsiManager.IotCommandResponseListener responseListener, Context context, boolean isFromRemoveSceneSchedule) {
            this.commandCount = commandCount;
            this.sceneDeviceCount = devCount;
            this.responseCount = 0;
            failedDevices.clear();
            this.op = operation;
            this.devAccessData = dev_access;
            this.iotResponseListener = responseListener;
            this.context = context;
            // A new set is created rather than cleared, so the set an earlier done() passed to the
            // listener is left untouched.
            proxyIApiDevice = new HashSet<IDeviceAccessData>();
            this.isFromRemoveSceneSchedule = isFromRemoveSceneSchedule;
        }

        public void setSceneScheduleList(List<TimedEvent> sceneTimedEvents) {
            SomfyLog.d(logTag, "setSceneScheduleList - sceneTimedEvents : " + sceneTimedEvents);
            this.sceneTimedEvents = sceneTimedEvents;
        }

        public void setFailedSceneDevicesList(Set<FailedDevice> failedDevicesList) {
            this.failedSceneDevicesList = failedDevicesList;
        }

        public void setFromRemoveSceneSchedule(boolean isFromSceneRemovalSchedule) {
            // Only a false flag can change, so once remove mode is on it stays on until the next
            // init().
            if(!isFromRemoveSceneSchedule)
            this.isFromRemoveSceneSchedule = isFromSceneRemovalSchedule;
        }

        /**
         * A reply fails on an I/O error. An IoT reply also fails on any non-empty error message,
         * except "Invalid params" in remove mode. A direct reply also fails on a non-zero generic
         * error code or a parse error.
         */
        @Override
        public void onResponse(ICommand cmd, IResponse rsp, JsonObject iIotCmdResponse) {
            boolean isFailed = false;

            FailedDevice failDeviceObj = new FailedDevice();
            failDeviceObj.setDeviceId(cmd.getDestination().getId());
            failDeviceObj.setIOError(rsp.isIoError());

            if (iIotCmdResponse != null) {
                // Recorded whether or not the reply failed.
                proxyIApiDevice.add(cmd.getDestination());
                if (rsp.isIoError()) {
                    isFailed = true;
                } else {
                    String errMes = IotAuthManager.getResponseErrorMessage(iIotCmdResponse);
                    failDeviceObj.setIotResposnseError(errMes);
                    if(!TextUtils.isEmpty(errMes)) {
                        // In remove mode an "Invalid params" message, in any letter case, is still
                        // stored on the record but does not mark the device as failed.
                        if(!isFromRemoveSceneSchedule || !errMes.equalsIgnoreCase("Invalid params")) {
                            isFailed = true;
                        }
                    }
                }
            } else {
                if (rsp.isIoError()) {
                    isFailed = true;
                } else {
                    try {
                        byte errCode = GenericRspParser.parseGenericErrorResponse(rsp.data());
                        failDeviceObj.setErrorCode(errCode);
                        if (errCode != 0) {
                            isFailed = true;
                        }

                    } catch (ParseException ex) {
                        Log.w(logTag, "ParseEx on exec scene response.");
                        ex.printStackTrace();
                        isFailed = true;
                    }
                }
            }

            if (isFailed) {
                failedDevices.add(failDeviceObj);
            }

            // The increment happens before the comparison, so the reply that brings the count up
            // to commandCount is the one that triggers done().
            if (++responseCount >= commandCount) {

                done();
            }
            SomfyLog.d(logTag, "onResponse - responseCount : " + responseCount + " proxyIApiDevice : " + proxyIApiDevice);

            // Runs only on the first reply of an operation that has devAccessData, and only when
            // no schedules are pending or no IoT reply has been seen. If done() above just chained
            // configureTimedEvent, init() has already reset responseCount and devAccessData, so
            // this test reads the new operation's state.
            if (responseCount == 1 && devAccessData != null && (sceneTimedEvents == null || proxyIApiDevice.isEmpty())) {
                SomfyLog.d(logTag, ">>>>>>>>>>>>>>>>>Call Iapi Info command<<<<<<<<<<<<<<");
                amznDynamoDBSyncListener.syncSomfyConfigToDynamoDB(null, false);
            }

        }


        /**
         * Finishes an operation; setActivateListener also replays it when no listener was
         * registered at completion.
         */
        public void done() {
            SomfyLog.i(logTag, "RtsExecSceneRspRecv - Done "+op+" on " +
                    (sceneDeviceCount - failedDevices.size()) + "/" + sceneDeviceCount+
                    " listener =" + listener
                    + " sceneTimedEvents : " + sceneTimedEvents
                    + " commandCount : " + commandCount);



            // A partial set of IoT replies narrows devAccessData in place to just those devices,
            // so chained schedules target only them. For example, 3 configured devices with 2 IoT
            // replies leave those 2.
            if(devAccessData != null) {
                if(proxyIApiDevice.isEmpty()) {
                    sceneTimedEvents = null; //no device answered over IoT, drop the scene schedules
                }else {
                    if(proxyIApiDevice.size() != devAccessData.size() && sceneTimedEvents != null) {
                        devAccessData.clear();
                        for(IDeviceAccessData accessData : proxyIApiDevice) {
                            devAccessData.add(accessData);
                        }
                    }
                }
            }

            SomfyLog.d(logTag, "proxyIApiDevice : " + proxyIApiDevice
                    + " sceneTimedEvents : " + sceneTimedEvents);


            if (listener != null) {
                // Pending schedules: busy is released so configureTimedEvent can claim it again.
                // The early return then leaves busy held by the chained operation.
                if (sceneTimedEvents != null && !sceneTimedEvents.isEmpty()) {
                    synchronized(SceneManager.this) {
                        busy = false;
                    }

                    // Copied because the chained init() clears failedDevices.
                    setFailedSceneDevicesList(new HashSet<FailedDevice>(failedDevices));
                    // fromSceneRemoval true preserves the schedule list and the saved failures;
                    // removeTimeEvent false starts the chained step with remove mode off.
                    configureTimedEvent(Oper.SM_CONFIGURE_TEVENT, sceneTimedEvents, devAccessData, context, false, true);
                    // Cleared after the chained call returns; done() chains only while this list
                    // is non-empty.
                    sceneTimedEvents = null;
                    return;
                }else {

                    // After a chained schedule step, the scene step's saved failures replace this
                    // step's own failures in the report.
                    if (failedSceneDevicesList != null && !failedSceneDevicesList.isEmpty()) {
                        failedDevices = failedSceneDevicesList;
                        failedSceneDevicesList = null;
                        SomfyLog.d(logTag, "failedDevices : " + failedDevices + " failedSceneDevicesList : " + failedSceneDevicesList);
                    }

                    // The listener gets a copy of the failures together with the IoT reply set.
                    listener.onResult(op, sceneDeviceCount,
                            new HashSet<FailedDevice>(failedDevices), proxyIApiDevice);
                }

            } else {
                // The result is held until setActivateListener registers a listener.
                notifyListener = true;
            }

            synchronized(SceneManager.this) {
                busy = false;
            }
        }

        /**
         * Linear scan of the current failures, matching by DeviceID equality.
         */
        private boolean checkIsFailedDevice(final DeviceID deviceId) {

            for (FailedDevice failedDevice : failedDevices) {
                if (deviceId.equals(failedDevice.deviceId)) {
                    return true;
                }
            }
            return false;

        }
    }

    /**
     * Failure record for one device. onResponse always sets the ID and the I/O flag. It sets
     * errorCode only for a direct reply without an I/O error, and the IoT message only for an IoT
     * reply without one.
     */
    public class FailedDevice {

        private DeviceID deviceId;
        private int errorCode;
        private boolean isIOError;
        private String iotResposnseError;

        public void setDeviceId(DeviceID deviceId) {
            this.deviceId = deviceId;
        }

        public DeviceID getDeviceId() {
            return deviceId;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setIOError(boolean isIOError) {
            this.isIOError = isIOError;
        }

        public boolean getIOError() {
            return isIOError;
        }

        public String getIotResposnseError() {
            return iotResposnseError;
        }

        public void setIotResposnseError(String iotResposnseErr) {
            this.iotResposnseError = iotResposnseErr;
        }
    }

    /**
     * Must be set before the first reply of a scene or schedule configuration arrives, since
     * onResponse calls it directly.
     */
    public void setAmznDynamoDBSyncListener(WrtsiConfigurator.AmznDynamoDBSyncListener amznDynamoDBSyncListener) {
        this.amznDynamoDBSyncListener = amznDynamoDBSyncListener;
    }

}
