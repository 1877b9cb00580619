/*
 * Pulls every device's configuration from the cloud and merges it into local storage. On
 * construction it reads the stored PIN and runs one background info request covering all devices:
 * firmware, channels, sun mode, timed events and scenes. Each device entry becomes a ConfigDataVO
 * for the configurator's merge, and local config is pushed back when the two sides disagree. A
 * second path, entered through sendIotConfigCommand, walks the devices with JSON-RPC requests:
 * channels, then scene lists and details, then schedule lists and details. Each response handler
 * removes the finished item from shared queues and sends the next request, which assumes one
 * request in flight at a time.
 */
package com.belretec.somfy.iot;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.VersionMetadata;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.proto.commands.ChannelDataVO;
import com.belretec.somfy.behavior.proto.commands.ConfigDataVO;
import com.belretec.somfy.behavior.proto.commands.ConfigSerializer;
import com.belretec.somfy.behavior.proto.commands.EventsDataVO;
import com.belretec.somfy.behavior.proto.commands.ScenesDataVO;
import com.belretec.somfy.behavior.wrtsi.SceneManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.EventSetVO;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.model.sqlManager.SceneChannelSettingsDBManager;
import com.belretec.somfy.view.SomfyLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import retrofit2.Response;

public class IotConfigCommands {
    /**
     * Section selectors for iotConfigSection. ALL runs the channel, scene and schedule passes in
     * turn. Each other value names the single pass whose completion ends the chain with a success
     * callback.
     */
    public static final int IOT_CONFIG_ALL = 1;
    public static final int IOT_CONFIG_CHANNELS = 2;
    public static final int IOT_CONFIG_SCENES = 3;
    public static final int IOT_CONFIG_SCHEDULES = 4;
    public static final String TAG = "IotConfigCommands";

    /**
     * Sends the JSON-RPC requests and the final sync. The info request and the list-request
     * senders check it and do nothing when it is null, so no listener callback follows.
     */
    private IWrtsiManager wrtsiManager;
    /**
     * One of the IOT_CONFIG_ constants. The channel and scene handlers read it to decide whether
     * to start the next pass or report completion.
     */
    private int iotConfigSection;
    /**
     * Told when a pass ends: true with a null message on success, false with the server's error
     * text or null on failure. May be null, and every call site checks for that.
     */
    private IotConfigCommandListener iotConfigCommandListener;
    /**
     * Sent as a bearer header on the info request and passed along with each JSON-RPC command.
     */
    private String iotAuthToken;
    /**
     * Remote scene ids of the current device still waiting for a detail request. The head is the
     * id whose config.scene.get reply is awaited, and detail replies are matched to it by
     * position.
     */
    private List<Long> iapiGetSceneIdList;
    /**
     * Same as the scene id list, for schedule ids in their text form; the head is the schedule
     * whose detail reply is awaited.
     */
    private List<String> iapiGetScheduleIdList;
    /**
     * Devices still to be handled by the channel pass. The head is the device being processed and
     * is removed once its reply is parsed.
     */
    private List<IDeviceAccessData> iapiProxyDeviceChannelList;
    /**
     * Devices still to be handled by the scene pass. The head is removed only after all of that
     * device's scene ids are fetched.
     */
    private List<IDeviceAccessData> iapiProxySceneDeviceList;
    /**
     * Devices still to be handled by the schedule pass, consumed the same way as the scene queue.
     */
    private List<IDeviceAccessData> iapiProxyScheduleDeviceList;
    private IConfiguration configuration;
    /**
     * UUIDs of local scenes that include the current device and have not yet been seen in its
     * remote scene details. What remains once all details are in exists only locally.
     */
    private ArrayList<String> removeableSceneList;
    /**
     * Supplies the channel count per device, which sizes the channel arrays and the scene channel
     * data built in the info parse.
     */
    private WrtsiEvidence wrtsiEvidence;
    /**
     * Local schedules of the current device, keyed by UUID, that no remote schedule has matched
     * yet. removeNonIapiDevice processes and clears it.
     */
    private HashMap<String, TimedEvent> removableScheduleList;
    /**
     * Assigned from the argument at the start of the info parse. The constructor passes the field
     * before anything has set it, so that value is false.
     */
    private boolean isFromSync;
    /**
     * Set during the info parse whenever local data should be pushed back to the cloud, and read
     * in onPostExecute.
     */
    private boolean isShoulUpdateDevice;
    /**
     * Forces the push in onPostExecute even when the parse found nothing to update, and is passed
     * on to the sync call.
     */
    private boolean shouldNotify;
    /**
     * Number of device entries in the info reply handled so far, merged or skipped. It is never
     * reset and only this instance's single info parse uses it.
     */
    private int mergeCompletedIApiDeviceCount;

    /**
     * Each of the three queues gets its own copy of deviceDataList, so the channel, scene and
     * schedule passes consume them independently; the list itself is not kept. Construction starts
     * the info request at once, so every field it uses must be set before the final call.
     */
    public IotConfigCommands(IWrtsiManager wrtsiManager, IConfiguration configuration, WrtsiEvidence wrtsiEvidence, int iotConfigSection, List<IDeviceAccessData> deviceDataList, String iotAuthToken, IotConfigCommandListener iotConfigCommandListener, boolean shouldNotify) {
        iapiGetSceneIdList = new ArrayList<>();
        iapiGetScheduleIdList=new ArrayList<>();
        this.configuration = configuration;
        this.wrtsiManager = wrtsiManager;
        this.iotConfigSection = iotConfigSection;
        this.iotAuthToken = iotAuthToken;
        this.iotConfigCommandListener = iotConfigCommandListener;
        this.shouldNotify = shouldNotify;

        iapiProxySceneDeviceList=new ArrayList<>();
        iapiProxyScheduleDeviceList =new ArrayList<>();
        iapiProxyDeviceChannelList=new ArrayList<>();

        for (IDeviceAccessData iDeviceAccessData : deviceDataList) {
            iapiProxySceneDeviceList.add(iDeviceAccessData);
            iapiProxyScheduleDeviceList.add(iDeviceAccessData);
            iapiProxyDeviceChannelList.add(iDeviceAccessData);
        }
        removableScheduleList = new HashMap<>();
        removeableSceneList = new ArrayList<>();
        this.wrtsiEvidence = wrtsiEvidence;

        // The stored PIN defaults to 0 when absent and is narrowed to short before being compared
        // with each device's int "pin". A stored 40000 becomes -25536 here and would never match a
        // reply of 40000.
        short currentPin = (short) configuration.getDefaultSharedPrefs().getInt("device_pin", 0);

        // isFromSync is still the field's default false at this point, since nothing has assigned
        // it yet.
        sendIapiConfigInfoCommand(currentPin, isFromSync);
    }

    /**
     * Runs the info fetch on AsyncTask's serial executor, so info tasks started by several
     * instances run one after another rather than in parallel.
     */
    private void sendIapiConfigInfoCommand(short currentPin, boolean isFromSync) {
        SomfyLog.d(TAG, "sendIapiConfigInfoCommand");
        if (wrtsiManager != null) {
            new IapiInfoCommandAsyncTask(currentPin, isFromSync).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Runs on the background thread of IapiInfoCommandAsyncTask. Returns false only when the body
     * is not a JSON array, otherwise true once the device entries are processed. It asks for a
     * push back on a device count mismatch, a local sun mode at least as new as the cloud's, an
     * invalid entry, a PIN mismatch, or a merge reporting updateDevice. A missing required field
     * such as "deviceID" or "pin" throws, and the task turns that into false.
     */
    private boolean parseIapiInfoCommandResponse(boolean isFromSync, JsonElement successResponse, short currentPin) {
        SomfyLog.d(TAG, "parseIapiInfoCommandResponse - Start Parse IAPI device config >>>>>> response : " + successResponse);
        // Reset on each call so only this reply decides whether a push back is needed.
        this.isShoulUpdateDevice = false;
        this.isFromSync = isFromSync;

        if (successResponse instanceof JsonArray) {
            JsonArray deviceArray = successResponse.getAsJsonArray();
            // Different device counts on the two sides request a push even if every entry later
            // merges cleanly.
            if (configuration.getDeviceCount() != deviceArray.size()) {
                isShoulUpdateDevice = true;
            }
            for (JsonElement jsonElement : deviceArray) {
                SomfyLog.d(TAG, "parseIapiInfoCommandResponse - Device IAPI info  : " + jsonElement);
                JsonObject deviceObject = jsonElement.getAsJsonObject();
                DeviceID deviceID = DeviceID.fromLong(deviceObject.get("deviceID").getAsLong());
                // A device without an "fw" object keeps major version 4, which selects the pre-5
                // handling of string schedule ids below.
                int majorFw = 4;
                boolean shouldUpdateFwDetails = false;
                Device deviceFromId = configuration.getDeviceById(deviceID);
                // Firmware details sync
                JsonObject jsonObject = deviceObject.getAsJsonObject("fw");
                if (jsonObject != null) {
                    int major = jsonObject.get("major").getAsInt();
                    majorFw = major;
                    int minor = jsonObject.get("minor").getAsInt();
                    if (deviceFromId != null) {
                        SomfyLog.d(TAG, "parseIapiInfoCommandResponse - compare device lastModTime local " + deviceFromId.getLastChanUpdateTs()
                                + " vs config " + deviceObject.get("deviceConfigLastModifiedTimestamp").getAsInt());
                        // Firmware is copied from the cloud only for a locally known device whose
                        // stored channel timestamp is older than the cloud's config timestamp, and
                        // only if major or minor differ. The same flag is later passed to the
                        // merge.
                        if (deviceFromId.getLastChanUpdateTs() < deviceObject.get("deviceConfigLastModifiedTimestamp").getAsInt()) {
                            SomfyLog.d(TAG, "parseIapiInfoCommandResponse - Compare Major Version Local " + deviceFromId.getDeviceFirmwareMajorVersion()
                                    + " Config " + major);
                            if (deviceFromId.getDeviceFirmwareMajorVersion() != major) {
                                shouldUpdateFwDetails = true;
                            }
                            SomfyLog.d(TAG, "parseIapiInfoCommandResponse - Compare Minor Version Local " + deviceFromId.getDeviceFirmwareMinorVersion()
                                    + " Config " + minor);
                            if (deviceFromId.getDeviceFirmwareMinorVersion() != minor) {
                                shouldUpdateFwDetails = true;
                            }
                            if (shouldUpdateFwDetails) {
                                configuration.setDeviceHardwareInfoDetails(deviceFromId.getId(), -1, (byte) major, (byte) minor, false);
                            }
                        }
                    }
                }else{
                    majorFw = 4;
                }

                ConfigDataVO deviceConfigVO = new ConfigDataVO();
                deviceConfigVO.errCode = 0;
                deviceConfigVO.sectionId = 0;
                deviceConfigVO.isFromIApiInfoCommand=true;

                // The channel count comes from local evidence rather than the reply, so cloud
                // channels at or beyond it are dropped and slots the reply does not name stay
                // empty.
                int channelCountByDevice = this.wrtsiEvidence.getChannelCountByDevice(deviceFromId, deviceID);
                JsonArray channelArray = deviceObject.getAsJsonArray("channels");

                ChannelDataVO channelData = new ChannelDataVO();

                if (deviceObject.has("deviceIcon")) {
                    channelData.deviceName = deviceObject.get("deviceIcon").getAsString();
                }
                channelData.channelNames = new String[channelCountByDevice];
                channelData.channelTypes = new int[channelCountByDevice];
                channelData.lastTs = deviceObject.get("deviceConfigLastModifiedTimestamp") != null
                        ? deviceObject.get("deviceConfigLastModifiedTimestamp").getAsInt() : 0;

                // Pre-fill so every slot the reply does not name reads as an empty name with type
                // 0 instead of null.
                for (int i = 0; i < channelCountByDevice; i++) {
                    channelData.channelNames[i] = "";
                    channelData.channelTypes[i] = 0;
                }
                if (channelArray != null) {
                    for (int j = 0; j < channelArray.size(); j++) {
                        JsonObject channelObject = channelArray.get(j).getAsJsonObject();
                        Log.d(TAG, "parseIapiInfoCommandResponse - channelObject : " + channelObject);
                        int channelIndex = channelObject.get("idx").getAsInt();
                        String channelName = channelObject.get("name").getAsString();
                        byte type = channelObject.get("type").getAsByte();
                        // Forces the top bit on: a reply type of 3 becomes 0x83, and a value with
                        // that bit already set is left alone. The sun log below masks it back off
                        // with 0x7F.
                        if ((type & 0x80) == 0) {
                            type = (byte) (type | 0x80);
                        }

                        // Writes only when idx is within the device's channel count; other
                        // entries are dropped.
                        if (channelIndex >= 0 && channelCountByDevice > channelIndex) {
                            channelData.channelNames[channelIndex] = channelName;
                            channelData.channelTypes[channelIndex] = type;
                        }

                        // Sun mode is applied only when both "lastModifiedTimestamp" and "status"
                        // are present. If the cloud timestamp is newer, status 1 turns sun mode on
                        // and any other status turns it off. For example, local 100 against cloud
                        // 120 with status 0 removes it at 120. An equal or newer local timestamp
                        // keeps the local state and requests a push instead.
                        if (channelObject.has("sun_exec")) {
                            SomfyLog.d(TAG, "SUN On Off command status Type : " + (type & 0x7F) + " name : " + channelName + " index : " + channelIndex);
                            JsonObject sunExecJsonObject = channelObject.getAsJsonObject("sun_exec");
                            if (sunExecJsonObject != null && sunExecJsonObject.has("lastModifiedTimestamp") && sunExecJsonObject.has("status")) {
                                int lastModTimeStampIapi = sunExecJsonObject.get("lastModifiedTimestamp").getAsInt();
                                int status = sunExecJsonObject.get("status").getAsInt();

                                int sunExecLastModTime = configuration.getSunOnOffLastModifiedTime(deviceID, channelIndex);

                                SomfyLog.d("SunOnOff", "updateSunOnOffStatusFromIapi - deviceID : "+deviceID+" channelIndex : "+channelIndex+" lastModTimeStampIapi : "+lastModTimeStampIapi+" status : "+status+" sunExecLastModTime : "+sunExecLastModTime);

                                if (sunExecLastModTime < lastModTimeStampIapi) {
                                    if (status == 1){
                                        configuration.addChannelSunOnOffMode(deviceID, channelIndex, lastModTimeStampIapi);
                                    }else{
                                        configuration.removeChannelSunOnOffMode(deviceID, channelIndex, lastModTimeStampIapi);
                                    }
                                }else{
                                    isShoulUpdateDevice = true;
                                }
                            }

                        }
                    }
                }

                deviceConfigVO.channelData = channelData;

                // Parse EventData from JSON to Config Data object
                EventsDataVO eventData = new EventsDataVO();
                // A missing timestamp falls back to 0 so the event section still carries a value.
                eventData.lastModTs = deviceObject.get("timedEventsLastModifiedTimestamp") != null
                        ? deviceObject.get("timedEventsLastModifiedTimestamp").getAsInt() : 0;
                // Cleared by a schedule id of the wrong form for the firmware, or by the device
                // checks after the loops. An invalid device is not merged and forces a push.
                boolean isConfigValid = true;

                if (deviceObject.has("events")) {
                    JsonArray eventArray = deviceObject.getAsJsonArray("events");
                    eventData.eventCount = eventArray.size();
                    eventData.events = new EventsDataVO.Event[eventData.eventCount];
                    for (int i = 0; i < eventData.events.length; i++) {
                        JsonObject eventObject = eventArray.get(i).getAsJsonObject();
                        EventsDataVO.Event event = new EventsDataVO.Event();
                        event.name = eventObject.get("name").getAsString();
                        String scheduleUUID;

                        // Gson's getAsLong throws NumberFormatException for a non-numeric string
                        // id, which sends string ids through getScheduleUuidFromString instead of
                        // getUuidString.
                        try {
                            scheduleUUID = getUuidString(eventObject.get("id").getAsLong());
                        }catch (NumberFormatException e){
                            scheduleUUID=getScheduleUuidFromString(eventObject.get("id").getAsString());
                            // On firmware 5 and later a string id must resolve to exactly four
                            // characters, and any other length invalidates the whole device entry.
                            // Below 5, a four-character id that has a recorded older id is swapped
                            // back to that older id.
                            if (majorFw >=5){
                                if (scheduleUUID.length() !=4){
                                    SomfyLog.d(TAG, "Ignored Generating User visible Schedule ID for " + scheduleUUID);
                                    isConfigValid=false;
                                }
                            }else if (scheduleUUID.length() == 4){
                                String oldScheduleUuidForNewUuid = configuration.getOldScheduleUuidForNewUuid(scheduleUUID);
                                if (!TextUtils.isEmpty(oldScheduleUuidForNewUuid)){
                                    scheduleUUID=oldScheduleUuidForNewUuid;
                                }
                            }
                        }

                        event.stringUUID=scheduleUUID;

                        // Day names map to bits, case-insensitively: Mon 0x01 through Sat 0x20 and
                        // Sun 0x40. Unknown names add nothing. For example ["Mon","Fri","Sun"]
                        // gives 0x01|0x10|0x40 = 0x51.
                        byte daysMask = 0;
                        JsonArray daysArray = eventObject.getAsJsonArray("days");
                        for (JsonElement dayElement : daysArray) {
                            if (dayElement.getAsString().equalsIgnoreCase("Sun") || dayElement.getAsString().equalsIgnoreCase("Sun")) {
                                daysMask |= 0x40;
                            }else  if (dayElement.getAsString().equalsIgnoreCase("Mon")) {
                                daysMask |= 0x01;
                            }else if (dayElement.getAsString().equalsIgnoreCase("Tue")) {
                                daysMask |= 0x02;
                            }else if (dayElement.getAsString().equalsIgnoreCase("Wed")) {
                                daysMask |= 0x04;
                            }else if (dayElement.getAsString().equalsIgnoreCase("Thu")) {
                                daysMask |= 0x08;
                            }else if (dayElement.getAsString().equalsIgnoreCase("Fri")) {
                                daysMask |= 0x10;
                            }else if (dayElement.getAsString().equalsIgnoreCase("Sat")) {
                                daysMask |= 0x20;
                            }
                        }
                        event.daysOfWeek = daysMask;

                        // "randomize" and "disabled" are required, and a missing one throws and
                        // fails the whole info parse.
                        boolean isRandom = eventObject.get("randomize").getAsBoolean();
                        boolean isEnabled = !eventObject.get("disabled").getAsBoolean();

                        String type = eventObject.get("type").getAsString();

                        boolean isSunRiseBased = false;
                        boolean isSunSetBased = false;

                        // A "time" event keeps the offset in time, while sunrise and sunset events
                        // keep it in minOffset. Any other type sets neither and carries no sun
                        // flag.
                        if (type.equalsIgnoreCase("time")) {
                            event.time = eventObject.get("offset").getAsInt();
                        } else if (type.equalsIgnoreCase("sunrise")) {
                            isSunRiseBased = true;
                            event.minOffset = eventObject.get("offset").getAsInt();
                        } else if (type.equalsIgnoreCase("sunset")) {
                            isSunSetBased = true;
                            event.minOffset = eventObject.get("offset").getAsInt();
                        }

                        // Packs flags as bit values: randomize 1, sunset 2, sunrise 4, disabled 8.
                        // A randomized, enabled sunset event gives 1+2 = 3, and the same event
                        // disabled gives 11. compareScheduleContentForHExCommand decodes these
                        // same bits.
                        event.options = (byte) ((isRandom ? 1 : 0)
                                + (isSunSetBased ? 2 : 0)
                                + (isSunRiseBased ? 4 : 0)
                                + (!isEnabled ? 8 : 0));

                        event.lastModTs = eventObject.get("lastMod").getAsInt();

                        // Each event must carry a "scenes" array of numeric ids. They are
                        // converted with getUuidString, the same text form the scene section below
                        // uses.
                        JsonArray scenesArray = eventObject.getAsJsonArray("scenes");
                        int sceneCount = scenesArray.size();
                        event.sceneCount = (byte) sceneCount;
                        event.sceneStrIds =new String[sceneCount];
                        for (int j = 0; j < sceneCount; j++) {
                            String sceneID = getUuidString(scenesArray.get(j).getAsLong());
                            event.sceneStrIds[j] = sceneID;
                        }

                        eventData.events[i] = event;
                    }
                }
                deviceConfigVO.eventData = eventData;


                // Parse SceneData from JSON to Config Data object
                ScenesDataVO scenesData = new ScenesDataVO();
                scenesData.lastModTs = deviceObject.get("scenesLastModifiedTimestamp") != null
                        ? deviceObject.get("scenesLastModifiedTimestamp").getAsInt() : 0;

                // A device without a "scenes" array gets an empty scene array rather than null.
                JsonArray scenesArray = deviceObject.getAsJsonArray("scenes");
                if (scenesArray != null) {
                    scenesData.sceneCount = (short) scenesArray.size();
                    scenesData.scenes = new ScenesDataVO.SceneVO[scenesData.sceneCount];
                    for (int i = 0; i < scenesData.scenes.length; i++) {
                        JsonObject sceneObject = scenesArray.get(i).getAsJsonObject();
                        ScenesDataVO.SceneVO scene = new ScenesDataVO.SceneVO();
                        scene.name = sceneObject.get("name").getAsString();
                        scene.lastTs = sceneObject.get("lastMod").getAsInt();

                        String sceneUuid = getUuidString(sceneObject.get("id").getAsLong());
                        scene.stringUUID = sceneUuid;
                        scenesData.sceneUuidSet.add(sceneUuid);

                        // The buffer holds channelCount/4 plus channelCount%4 bytes: 16 channels
                        // give 4 + 0 = 4 bytes, and 6 channels give 1 + 2 = 3.
                        byte[] binChannelData = new byte[channelCountByDevice / 4 + (channelCountByDevice % 4)];

                        JsonArray scenesJsonArray = sceneObject.getAsJsonArray("cmds");
                        // Cloud channel indices are 1-based, hence the minus one.
                        // getUpdattedChannelDataIndex returns the array to keep using, so its
                        // result replaces binChannelData on every command.
                        for (JsonElement sceneJsonElement : scenesJsonArray) {
                            JsonObject sceneCommandObject = sceneJsonElement.getAsJsonObject();

                            binChannelData = SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(binChannelData, sceneCommandObject.get("channelIdx").getAsInt() - 1, CommandType.fromCmdName(sceneCommandObject.get("method").getAsString()).getCmdCode());
                        }

                        scene.binChanSettings = binChannelData;

                        scenesData.scenes[i] = scene;
                    }
                } else {
                    scenesData.scenes = new ScenesDataVO.SceneVO[0];
                }
                deviceConfigVO.sceneData = scenesData;

                Log.d(TAG, "parseIapiInfoCommandResponse - Device Config  : " + deviceConfigVO);
                Log.d(TAG, "parseIapiInfoCommandResponse - Channel Config  : " + deviceConfigVO.channelData);
                Log.d(TAG, "parseIapiInfoCommandResponse - Scene Config  : " + deviceConfigVO.sceneData);
                Log.d(TAG, "parseIapiInfoCommandResponse - Event Config  : " + deviceConfigVO.eventData);

                // Required, and compared below with the stored PIN.
                int receivedMobilePin = deviceObject.get("pin").getAsInt();

                // A device entry is invalid when it has no "deviceIcon" text, when arrayHasElement
                // reports no non-empty channel name, or when the device is unknown locally.
                if (TextUtils.isEmpty(deviceConfigVO.channelData.deviceName) || arrayHasElement(deviceConfigVO.channelData.channelNames) || deviceFromId==null){
                    isConfigValid= false;
                }

                if(!isConfigValid){
                    isShoulUpdateDevice = true;
                    SomfyLog.d(TAG, "Info endpoint may contain invalid config so update valid config from local");
                }

                SomfyLog.d(TAG, "parseIapiInfoCommandResponse - isConfigValid : "+isConfigValid+" currentPin : "+currentPin+" receivedMobilePin : "+receivedMobilePin);

                // Only a matching PIN together with valid config reaches the merge, along with the
                // firmware flag computed above.
                if (currentPin == receivedMobilePin && isConfigValid) {
                    WrtsiConfigurator.MergeConfigResult mergeConfigResult = wrtsiManager.getConfigurator().mergeDeviceConfiguration(deviceConfigVO, deviceID, currentPin, false, channelCountByDevice, true, null, shouldUpdateFwDetails);
                    // A null merge result leaves the counter unchanged for this device.
                    if (mergeConfigResult != null) {
                        Log.d(TAG, "parseIapiInfoCommandResponse - updateLocalDB : " + mergeConfigResult.updateLocalDB+" newDevice : " + mergeConfigResult.newDevice+" updateDevice : " + mergeConfigResult.updateDevice+" mergeCompletedIApiDeviceCount : " + mergeCompletedIApiDeviceCount);
                        if(mergeConfigResult.updateDevice){
                            isShoulUpdateDevice=true;
                        }
                        // The counter grows by at most one per entry, so it can equal the array
                        // size only on the last entry. The early return then gives the same result
                        // as the one after the loop.
                        mergeCompletedIApiDeviceCount = mergeCompletedIApiDeviceCount + 1;
                        Log.d(TAG, "onIApiDeviceConfigMergeCompleted - mergeCompletedIApiDeviceCount : " + mergeCompletedIApiDeviceCount+" totalIApiResponseDeviceCount : "+deviceArray.size());
                        if (deviceArray.size() == mergeCompletedIApiDeviceCount) {
                            return true;
                        }
                    }
                }else{
                    // A PIN mismatch requests a push, and an invalid entry has already requested
                    // one. Either way the device counts as handled without being merged.
                    if(currentPin != receivedMobilePin){
                        isShoulUpdateDevice=true;
                    }
                    mergeCompletedIApiDeviceCount = mergeCompletedIApiDeviceCount + 1;
                    Log.d(TAG, "onIApiDeviceConfigMergeCompleted - mergeCompletedIApiDeviceCount : " + mergeCompletedIApiDeviceCount+" totalIApiResponseDeviceCount : "+deviceArray.size());
                    if (deviceArray.size() == mergeCompletedIApiDeviceCount) {
                        return true;
                    }
                }

            }
            // Reached when some merge returned null. The result is still true.
            return true;
        }
        return false;
    }

    /**
     * Returns true when the array is null or holds no non-empty entry, and false as soon as one
     * named channel is found. The caller treats true as invalid config. For example {"", "Blind"}
     * gives false and {"", ""} gives true.
     */
    private boolean arrayHasElement(String[] channelNames) {
        boolean invalidChannel = true;
        if (channelNames != null) {
            for (String channelName : channelNames) {
                if (!TextUtils.isEmpty(channelName)){
                    invalidChannel = false;
                    break;
                }
            }
        }
        return invalidChannel;
    }

    /**
     * Fields that parseIapiInfoCommandResponse sets during doInBackground are read in
     * onPostExecute on the main thread. AsyncTask makes those writes visible there.
     */
    private class IapiInfoCommandAsyncTask extends AsyncTask<Void, Void, Boolean> {
        short currentPin;
        boolean isFromSync;

        public IapiInfoCommandAsyncTask(short currentPin, boolean isFromSync) {
            this.currentPin = currentPin;
            this.isFromSync = isFromSync;
        }

        /**
         * Uses Retrofit's blocking execute on the task's background thread. An unsuccessful HTTP
         * status or any thrown exception, parse failures included, yields false.
         */
        protected Boolean doInBackground(Void... voidArr) {
            try {
                Response response = IotRequestManager.getInstance().getDeviceDetails("Bearer " + iotAuthToken).execute();
                if (response.isSuccessful()) {
                    return parseIapiInfoCommandResponse(isFromSync, (JsonElement) response.body(), currentPin);
                }
                SomfyLog.e(TAG, "IapiInfoCommandAsyncTask - Error Response : " + response.errorBody().string());
            } catch (Exception e) {
                SomfyLog.e(TAG, "IapiInfoCommandAsyncTask - Error Response : " + e.getMessage(), e);
            }
            return false;
        }

        /**
         * Pushes all local config when the parse asked for it or when shouldNotify was given. It
         * then reports true with no message to the listener, whatever bool holds.
         */
        protected void onPostExecute(Boolean bool) {
            SomfyLog.d(TAG, "IapiInfoCommandAsyncTask - onPostExecute result : "+bool+" isShoulUpdateDevice : "+isShoulUpdateDevice+" shouldNotify : "+shouldNotify);
            if(isShoulUpdateDevice || shouldNotify){
                wrtsiManager.syncAllLatestSomfyConfigToDynamoDB(shouldNotify);
            }
            if (iotConfigCommandListener != null){
                iotConfigCommandListener.onIotConfigCommandCompleted(true, null);
            }
        }
    }

    /**
     * Adapts replies for the scene pass: an I/O error becomes ET_IO, a handler that throws becomes
     * ET_PROTO, and anything else goes through as ET_NONE with its JSON. Both config.scene.list
     * and config.scene.get replies land here, and the handler tells them apart by the shape of
     * "result".
     */
    private CommandHandler.IResponseReceiver iotSceneListCommandReceiver = new CommandHandler.IResponseReceiver() {
        public void onResponse(ICommand iCommand, IResponse iResponse, JsonObject jsonObject) {
            if (!iResponse.isIoError()) {
                try {
                    onReceiveSceneIotCommandResponse(ErrorType.ET_NONE, jsonObject);
                } catch (Exception e2) {
                    onReceiveSceneIotCommandResponse(ErrorType.ET_PROTO, null);
                }
            } else {
                onReceiveSceneIotCommandResponse(ErrorType.ET_IO, null);
            }
        }
    };

    /**
     * The same mapping for config.schedule.list and config.schedule.get replies.
     */
    private CommandHandler.IResponseReceiver iotScheduleListCommandReceiver = new CommandHandler.IResponseReceiver() {
        public void onResponse(ICommand iCommand, IResponse iResponse, JsonObject jsonObject) {
            if (!iResponse.isIoError()) {
                try {
                    onReceiveScheduleIotCommandResponse(ErrorType.ET_NONE, jsonObject);
                } catch (Exception e2) {
                    onReceiveScheduleIotCommandResponse(ErrorType.ET_PROTO, null);
                }
            } else {
                onReceiveScheduleIotCommandResponse(ErrorType.ET_IO, null);
            }
        }
    };

    /**
     * The same mapping for mylink.status.info replies of the channel pass.
     */
    private CommandHandler.IResponseReceiver iotChannelListCommandReceiver = new CommandHandler.IResponseReceiver() {
        public void onResponse(ICommand iCommand, IResponse iResponse, JsonObject jsonObject) {
            if (!iResponse.isIoError()) {
                try {
                    onReceiveChannelIotCommandResponse(ErrorType.ET_NONE, jsonObject);
                } catch (Exception e2) {
                    onReceiveChannelIotCommandResponse(ErrorType.ET_PROTO, null);
                }
            } else {
                onReceiveChannelIotCommandResponse(ErrorType.ET_IO, null);
            }
        }
    };

    /**
     * Starts the pass chain for the chosen section. IOT_CONFIG_ALL (1) matches the first test, so
     * it begins with channels and reaches scenes and schedules only through the handlers that
     * chain onward. Values outside 1 to 4 send nothing.
     */
    private void sendIotConfigCommand() {
        int i = this.iotConfigSection;
        if (i == 2 || i == 1) {
            sendChannelListIotCommand();
        } else if (i == 3 || i == 1) {
            sendSceneListIApiCommand();
        } else if (i == 4 || i == 1) {
            sendGetScheduleListIApiCommand();
        }
    }

    /**
     * Reads the head of the scene queue without removing it; getSceneListFromIot removes it once
     * that device's scenes are done. An empty queue sends nothing and calls no listener. The
     * request is JSON-RPC 2.0 with a fresh random id, an empty auth string and the device id as
     * targetID.
     */
    private synchronized void sendSceneListIApiCommand() {
        SomfyLog.d(TAG, "sendSceneListIApiCommand");
        if (wrtsiManager != null) {
            Iterator<IDeviceAccessData> it = iapiProxySceneDeviceList.iterator();

            if (it.hasNext()) {
                IDeviceAccessData proxyDevice = it.next();

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("targetID", proxyDevice.getId().getDeviceId());
                jsonObject.addProperty("auth", "");
                JsonObject jsonParentObject = new JsonObject();
                jsonParentObject.add("params", jsonObject);
                jsonParentObject.addProperty("id", getUniqueId());
                jsonParentObject.addProperty("method", "config.scene.list");
                jsonParentObject.addProperty("jsonrpc", "2.0");
                SomfyLog.d(TAG, "sendSceneListIApiCommand deviceID : " + proxyDevice.getId().getDeviceId() + " Request params : " + jsonParentObject.toString());
                wrtsiManager.sendIotCommand(proxyDevice, jsonParentObject.toString(), iotAuthToken, iotSceneListCommandReceiver);
            }

        }
    }

    /**
     * Requests one scene's details for the given device. The reply is matched to the head of
     * iapiGetSceneIdList rather than to any id in it, so these calls must stay one at a time and
     * in list order.
     */
    private void sendGetSceneIotCommand(long sceneId, IDeviceAccessData proxyDevice) {
        SomfyLog.d(TAG, "sendGetSceneIotCommand - sceneId : "+sceneId+" deviceID : "+proxyDevice.getId());
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("targetID", proxyDevice.getId().getDeviceId());
        jsonObject.addProperty("auth", "");
        jsonObject.addProperty("sceneID", sceneId);
        JsonObject jsonParentObject = new JsonObject();
        jsonParentObject.add("params", jsonObject);
        jsonParentObject.addProperty("id", getUniqueId());
        jsonParentObject.addProperty("method", "config.scene.get");
        jsonParentObject.addProperty("jsonrpc", "2.0");
        SomfyLog.d(TAG, "sendGetSceneIotCommand - Request params : "+jsonParentObject.toString());
        wrtsiManager.sendIotCommand(proxyDevice, jsonParentObject.toString(), iotAuthToken, iotSceneListCommandReceiver);
    }

    /**
     * Fails the pass on a transport or protocol error, a null body, or an error text found by
     * IotAuthManager.getResponseErrorMessage; only a null message counts as success. An exception
     * while parsing also fails the pass, and no further request is sent for it.
     */
    private void onReceiveSceneIotCommandResponse(ErrorType errorType, JsonObject jsonObject) {
        try {
            SomfyLog.d(TAG, "iotSceneListCommandReceiver - commandResponse : "+jsonObject+" ErrorType : "+errorType);
            if (errorType != ErrorType.ET_NONE || jsonObject == null) {
                if (iotConfigCommandListener != null) {
                    iotConfigCommandListener.onIotConfigCommandCompleted(false, null);
                }
            } else {
                String responseErrorMessage = IotAuthManager.getResponseErrorMessage(jsonObject);
                if (responseErrorMessage == null) {
                    //Parse SceneResponse
                    getSceneListFromIot(jsonObject);
                } else if (iotConfigCommandListener != null) {
                    iotConfigCommandListener.onIotConfigCommandCompleted(false, responseErrorMessage);
                }
            }
        } catch (Exception e) {
            SomfyLog.e(TAG, "iotSceneListCommandReceiver - Exception", e);
            if (iotConfigCommandListener != null) {
                iotConfigCommandListener.onIotConfigCommandCompleted(false, null);
            }
        }
    }

    /**
     * Handles both reply kinds for the device at the head of the scene queue. An array result is
     * the scene list: it replaces the pending ids and marks every local scene that includes the
     * device as removable. An object result is the details of the head pending id. After either
     * kind, leftovers are cleaned up once no ids remain, and the next request is chosen.
     */
    private void getSceneListFromIot(JsonObject commandResponse) {
        // A missing configuration ends the pass with failure before any queue is touched.
        if(configuration == null){
            if (iotConfigCommandListener != null) {
                iotConfigCommandListener.onIotConfigCommandCompleted(false, null);
            }
            return;
        }

        JsonElement resultObj = commandResponse.get("result");
        // get(0) throws on an empty queue, and the caller catches that and reports failure.
        IDeviceAccessData proxyDevice=iapiProxySceneDeviceList.get(0);

        if (resultObj != null && resultObj.isJsonArray()) {
            JsonArray sceneArray = resultObj.getAsJsonArray();
            // A new list replaces any ids left from an earlier reply.
            iapiGetSceneIdList = new ArrayList<>();

            String iotSceneUuid = "";
            Set<String> sceneIdSet = new HashSet<>();
            for (int i = 0; i < sceneArray.size(); i++) {
                JsonElement jsonElement = sceneArray.get(i);
                // iotSceneUuid only builds a comma-separated quoted list for the log, such as
                // "12","34".
                if (!TextUtils.isEmpty(iotSceneUuid)){
                    iotSceneUuid = iotSceneUuid + ",";
                }

                // An entry without a readable sceneID yields -1, which is still queued and later
                // requested.
                long iapiSceneId = getLongSceneId(jsonElement);
                iotSceneUuid = iotSceneUuid + "\""+iapiSceneId+"\"";

                String scenUuid = getUuidString(iapiSceneId);
                // The existence check only feeds the log. Every id is queued whether or not it
                // exists locally.
                boolean sceneExist = configuration.checkIotSceneExist(scenUuid, proxyDevice.getId());
                Log.d(TAG, "getSceneListFromIot - sceneExist : " + sceneExist + " sceneUUID : " + iapiSceneId);

                iapiGetSceneIdList.add(iapiSceneId);

                sceneIdSet.add(getUuidString(iapiSceneId));
            }

            //Check for scene removable
            removeableSceneList = new ArrayList<>();

            // Every local scene that includes this device starts as removable. Each detail reply
            // takes its own id off, so what remains after the last detail exists only locally.
            List<Scene> sceneList = configuration.getAllScenes();
            for (Scene localScene : sceneList) {
                Scene scene = configuration.getScene(localScene.getUUID());
                if (scene.isDeviceFoundInScene(proxyDevice.getId())){
                    removeableSceneList.add(localScene.getUUID());
                }
            }

            SomfyLog.d(TAG, "removeableSceneList : "+removeableSceneList+" \n iapiGetSceneIdList : "+iapiGetSceneIdList);

            Log.d(TAG, "getSceneListFromIot - iotSceneUuid : " + iotSceneUuid);
        }else if (resultObj != null && resultObj.isJsonObject()) {

            JsonObject sceneObject = resultObj.getAsJsonObject();
            String sceneName=sceneObject.get("name").getAsString();
            // The reply is matched to the oldest pending id, not to an id it carries.
            String serverSceneUUid = getUuidString(iapiGetSceneIdList.get(0));
            if (removeableSceneList.contains(serverSceneUUid)){
                removeableSceneList.remove(serverSceneUUid);
            }
            long lastModTs = sceneObject.get("lastMod").getAsLong();

            SomfyLog.d(TAG, "sceneDetail : "+sceneObject+" sceneUuid : "+serverSceneUUid);

            // An unknown id creates a new scene. An existing one is reused so other devices'
            // channels stay, while this device's settings are cleared and rebuilt from "cmds".
            Scene scene = configuration.getScene(serverSceneUUid);
            if (scene ==null){
                scene = new Scene();
            }
            scene.setName(sceneName);
            scene.setUUID(serverSceneUUid);
            scene.setLastModTs((int)lastModTs);
            scene.removeDeviceFromScene(proxyDevice.getId());

            JsonArray scenesJsonArray = sceneObject.get("cmds").getAsJsonArray();

            for (JsonElement element : scenesJsonArray) {
                if (element instanceof JsonObject) {
                    JsonObject jsonObject = (JsonObject) element;
                    String method = jsonObject.get("method").getAsString();
                    // channelIdx is 1-based in the reply.
                    int channelIdx = jsonObject.get("channelIdx").getAsInt() - 1;
                    CommandType cmdType=CommandType.fromCmdName(method);


                    // A missing setting starts from Scene.getEmptySceneChannelByte, and then this
                    // command's code is written in at the channel index.
                    SceneChannelSettings channelSetting = scene.getSceneChannelSetting(proxyDevice.getId(), channelIdx);
                    if (channelSetting == null) {
                        channelSetting = new SceneChannelSettings(scene.getId(), proxyDevice.getId(), Scene.getEmptySceneChannelByte());
                    }
                    // existingCs only appears in the log below.
                    CommandType existingCs = scene.hasDeviceChannel(channelSetting.getDeviceId(), channelIdx);
                    channelSetting.setChannelIndex(channelIdx);
                    channelSetting.setCommandType(cmdType.getCmdCode());
                    byte[] updattedChannelDataIndex=SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(channelSetting.getSceneCommandData(), channelIdx, cmdType.getCmdCode());

                    channelSetting.setSceneCommandData(updattedChannelDataIndex);

                    SomfyLog.d(TAG, "channelSettings : " + channelSetting+" Command data : "+ Arrays.toString(channelSetting.getSceneCommandData())+"\n existingCs : "+existingCs);
                    scene.addChannelSetting(channelSetting);
                    // The scene is saved after each command rather than once at the end, so a
                    // failure partway leaves the earlier commands stored.
                    configuration.saveScene(scene,false,true);
                }
            }
            
            // Removing the head lets the next detail reply match the next id.
            if (!iapiGetSceneIdList.isEmpty()){
                iapiGetSceneIdList.remove(0);
                Log.d("Debug",">>>>>>>>>>>>>iapiGetSceneIdList : "+iapiGetSceneIdList);
            }

        }

        // With no ids pending, local scenes still marked removable lose this device. A scene left
        // with no channel settings is deleted and any other is saved. An empty list reply reaches
        // this at once and strips the device from every local scene that had it.
        if (iapiGetSceneIdList.isEmpty() && removeableSceneList != null) {
            SomfyLog.d(TAG, "removeableSceneList : "+removeableSceneList);

            for (String sceneUUID : removeableSceneList) {
                Scene scene1 = configuration.getScene(sceneUUID);

                if (scene1 != null) {
                    scene1.removeDeviceFromScene(proxyDevice.getId());

                    if (scene1.getChannelsettings().isEmpty()){
                        configuration.deleteScene(scene1.getId(),true);
                    }else{
                        configuration.saveScene(scene1,false,true);
                    }
                }
            }
        }

        // The device counts as done only when no scene ids are pending.
        if (iapiGetSceneIdList.isEmpty() && !iapiProxySceneDeviceList.isEmpty()) {
            iapiProxySceneDeviceList.remove(0);
        }

        // Next step: the next scene detail, else the next device's list, else the schedule pass
        // for ALL or SCHEDULES, else completion. proxyDevice is still the device whose ids are
        // pending, because the queue head is removed only when none are.
        if (!iapiGetSceneIdList.isEmpty()){
            sendGetSceneIotCommand(iapiGetSceneIdList.get(0),proxyDevice);
        }else {
            if (!iapiProxySceneDeviceList.isEmpty()){
                sendSceneListIApiCommand();
            }else{
                if (iotConfigSection == IOT_CONFIG_ALL || iotConfigSection == IOT_CONFIG_SCHEDULES){
                    sendGetScheduleListIApiCommand();
                }else{
                    if (iotConfigCommandListener != null) {
                        iotConfigCommandListener.onIotConfigCommandCompleted(true, null);
                    }
                }
            }
        }

    }

    /**
     * Mirrors sendSceneListIApiCommand for the schedule queue. The head is only read here, and
     * getScheduleListFromIot removes it when that device's schedules are done.
     */
    private synchronized void sendGetScheduleListIApiCommand() {
        SomfyLog.d(TAG, "sendGetScheduleListIApiCommand");
        if (wrtsiManager != null) {
            Iterator<IDeviceAccessData> it = iapiProxyScheduleDeviceList.iterator();
            if (it.hasNext()) {
                IDeviceAccessData proxyDevice = it.next();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("targetID", proxyDevice.getId().getDeviceId());
                jsonObject.addProperty("auth", "");
                JsonObject jsonParentObject = new JsonObject();
                jsonParentObject.add("params", jsonObject);
                jsonParentObject.addProperty("id", getUniqueId());
                jsonParentObject.addProperty("method", "config.schedule.list");
                jsonParentObject.addProperty("jsonrpc", "2.0");
                SomfyLog.d(TAG, "sendGetScheduleListIApiCommand - deviceID : " + proxyDevice.getId().getDeviceId()+" Request Params : "+jsonParentObject.toString());
                wrtsiManager.sendIotCommand(proxyDevice, jsonParentObject.toString(), iotAuthToken, iotScheduleListCommandReceiver);
            }
        }
    }

    /**
     * Builds the scheduleID sent to firmware below 5 for an id without dashes. The id's bytes,
     * taken in the platform default charset, go through ConfigSerializer.byteArrayToHex, and the
     * result is right-padded with '0' to 32 characters. An 8-character result gets 24 zeros, the
     * same run getScheduleUuidFromString strips, and a result of 32 or more characters is returned
     * as is.
     */
    public static String getformattedSchIdforOlderversion(String schid){
        String schedId = ConfigSerializer.byteArrayToHex(schid.getBytes());
        SomfyLog.d(TAG, " getformattedSchIdforOlderversion - schId : " + schid + " HEX : " + schedId);
        String subString="";

        // schedId does not change inside the loop, so exactly 32 minus its length zeros are
        // appended.
        for(int i =0;i<(32-schedId.length());i++){
            subString = subString + "0";
        }

        schedId = schedId + subString;
        return schedId;
    }

    /**
     * The scheduleID form depends on the device's stored major firmware. Below 5, a dashed UUID
     * string has its dashes removed (36 characters become 32), and any other id is padded by
     * getformattedSchIdforOlderversion. Version 5 and later use SceneManager.getHexSceneId.
     */
    private void sendGetScheduleIotCommand(String scheduleUuid, IDeviceAccessData proxyDevice) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("targetID", proxyDevice.getId().getDeviceId());
        jsonObject.addProperty("auth", "");
        SomfyLog.d(TAG, "sendGetSceneIotCommand - scheduleUuid : "+scheduleUuid+" deviceID : "+proxyDevice.getId()+" Firmware version : "+proxyDevice.getDeviceFirmwareMajorVersion()+"."+proxyDevice.getDeviceFirmwareMinorVersion());
        if(proxyDevice.getDeviceFirmwareMajorVersion() < 5 ){
            String scheduleId = scheduleUuid.contains("-")? scheduleUuid.replaceAll("-",""):getformattedSchIdforOlderversion(scheduleUuid);
            jsonObject.addProperty("scheduleID",scheduleId);
        }else{
            jsonObject.addProperty("scheduleID", SceneManager.getHexSceneId(scheduleUuid));
        }

        JsonObject jsonParentObject = new JsonObject();
        jsonParentObject.add("params", jsonObject);
        jsonParentObject.addProperty("id", getUniqueId());
        jsonParentObject.addProperty("method", "config.schedule.get");
        jsonParentObject.addProperty("jsonrpc", "2.0");
        SomfyLog.d(TAG, "sendGetScheduleIotCommand - Request Params : "+jsonParentObject.toString());
        wrtsiManager.sendIotCommand(proxyDevice, jsonParentObject.toString(), iotAuthToken, iotScheduleListCommandReceiver);
    }

    /**
     * Same outcome rules as the scene handler. The exceptions caught here include the
     * RuntimeException rethrown by verifyIapiScheduleWithLocal, so a failed save ends the pass
     * with false.
     */
    private void onReceiveScheduleIotCommandResponse(ErrorType errorType, JsonObject jsonObject) {
        try {
            SomfyLog.d(TAG, "iotScheduleListCommandReceiver - commandResponse : "+jsonObject+" ErrorType : "+errorType);
            if (errorType != ErrorType.ET_NONE || jsonObject == null) {
                if (iotConfigCommandListener != null) {
                    iotConfigCommandListener.onIotConfigCommandCompleted(false, null);
                }
            } else {
                String responseErrorMessage = IotAuthManager.getResponseErrorMessage(jsonObject);
                if (responseErrorMessage == null) {
                    getScheduleListFromIot(jsonObject);
                } else if (iotConfigCommandListener != null) {
                    iotConfigCommandListener.onIotConfigCommandCompleted(false, responseErrorMessage);
                }
            }
        } catch (Exception e) {
            Log.e("TEST", "Exception - ",e);
            if (iotConfigCommandListener != null) {
                iotConfigCommandListener.onIotConfigCommandCompleted(false, null);
            }
        }
    }

    /**
     * Handles both reply kinds for the device at the head of the schedule queue. A list reply
     * replaces the pending ids and snapshots the device's local schedules as removable. A detail
     * reply is reconciled with local storage. Then the next request is chosen.
     */
    private void getScheduleListFromIot(JsonObject commandResponse) {
        String scheduleUUID;

        Log.d(TAG, "getScheduleListFromIot - response : "+commandResponse);

        // A missing configuration ends the pass with failure before any queue is touched.
        if(configuration == null){
            if (iotConfigCommandListener != null) {
                iotConfigCommandListener.onIotConfigCommandCompleted(false, null);
            }
            return;
        }

        JsonElement resultObj = commandResponse.get("result");
        // get(0) throws on an empty queue, and the caller reports failure.
        IDeviceAccessData proxyDevice=iapiProxyScheduleDeviceList.get(0);

        if (resultObj != null && resultObj.isJsonArray()) {
            JsonArray sceneArray = resultObj.getAsJsonArray();
            // A new list replaces any ids left from an earlier reply.
            iapiGetScheduleIdList = new ArrayList<>();
            for (int i = 0; i < sceneArray.size(); i++) {
                JsonElement jsonElement = sceneArray.get(i);

                // Numeric ids become text through getUuidString. A string id makes getAsLong throw
                // NumberFormatException and goes through getScheduleUuidFromString instead.
                try {
                    scheduleUUID = getUuidString(jsonElement.getAsJsonObject().get("scheduleID").getAsLong());
                }catch (NumberFormatException e){
                    scheduleUUID=getScheduleUuidFromString(jsonElement.getAsJsonObject().get("scheduleID").getAsString());
                }
                Log.d(TAG, "getScheduleListFromIot - scheduleUUID : " + scheduleUUID);

                // The existence check only feeds the log, and every id is queued.
                boolean scheduleExist = configuration.checkScheduleAlreadyExist(scheduleUUID, proxyDevice.getId());
                Log.d(TAG, "getScheduleListFromIot - scheduleExist : " + scheduleExist+" scheduleUUID : " + scheduleUUID);

                iapiGetScheduleIdList.add(scheduleUUID);
            }
            SomfyLog.d(TAG, "getScheduleListFromIot - iapiGetScheduleIdList : " + iapiGetScheduleIdList);

            // The map is filled from this device's local events only when empty.
            // removeNonIapiDevice clears it when a device's schedules are finished, so the next
            // device refills it with its own events.
            EventSetVO deviceEvents = configuration.getDeviceTEvents(proxyDevice.getId());
            if (removableScheduleList == null) {
                removableScheduleList = new HashMap<>();
            }
            //Verify schedule from local
            if (removableScheduleList.isEmpty()) {
                for (TimedEvent deviceEvent : deviceEvents.getEventSet()) {
                    removableScheduleList.put(deviceEvent.getUUID(), deviceEvent);
                }
            }
            // A device with no remote schedules has all its unmatched local schedules handled at
            // once.
            if (sceneArray.size() == 0) {
                removeNonIapiDevice(proxyDevice.getId());
            }

        }else if (resultObj != null && resultObj.isJsonObject()) {
            // The details of the schedule at the head of iapiGetScheduleIdList.
            JsonObject scheduleObject = resultObj.getAsJsonObject();
            String name = scheduleObject.get("name").getAsString();

            String schUuid=iapiGetScheduleIdList.get(0);

            TimedEvent schedule = configuration.getSchedule(schUuid);

            if (schedule == null){
                schedule=new TimedEvent();
                schedule.setName(name);
                schedule.setUUID(schUuid);
            }

            // Same day bits as in the info parse.
            int days=0;
            JsonArray daysArray = scheduleObject.getAsJsonArray("days");
            for (JsonElement dayElement : daysArray) {
                if (dayElement.getAsString().equalsIgnoreCase("Sun") || dayElement.getAsString().equalsIgnoreCase("Sun")) {
                    days |= 0x40;
                }else  if (dayElement.getAsString().equalsIgnoreCase("Mon")) {
                    days |= 0x01;
                }else if (dayElement.getAsString().equalsIgnoreCase("Tue")) {
                    days |= 0x02;
                }else if (dayElement.getAsString().equalsIgnoreCase("Wed")) {
                    days |= 0x04;
                }else if (dayElement.getAsString().equalsIgnoreCase("Thu")) {
                    days |= 0x08;
                }else if (dayElement.getAsString().equalsIgnoreCase("Fri")) {
                    days |= 0x10;
                }else if (dayElement.getAsString().equalsIgnoreCase("Sat")) {
                    days |= 0x20;
                }
            }
            schedule.setDaysOfWeek(days);

            schedule.setIsEnabled(!scheduleObject.get("disabled").getAsBoolean());

            Log.d("Debug","getScheduleListFromIot - schedule isEnabled : "+schedule.isEnabled());

            schedule.setLastModTimeStamp(scheduleObject.get("lastMod").getAsInt());
            schedule.setRandomize(scheduleObject.get("randomize").getAsBoolean());

            String type = scheduleObject.get("type").getAsString();
            if (type.equalsIgnoreCase("time")) {
                schedule.setSunriseBased(false);
                schedule.setSunsetBased(false);

                schedule.setTimeOfDay(scheduleObject.get("offset").getAsInt());
            }else if (type.equalsIgnoreCase("sunrise")) {
                schedule.setSunriseBased(true);
                schedule.setSunsetBased(false);

                // Sun offsets are read as short, while time offsets are read as int.
                schedule.setSunOffsetMin(scheduleObject.get("offset").getAsShort());

            }else if (type.equalsIgnoreCase("sunset")) {
                schedule.setSunriseBased(false);
                schedule.setSunsetBased(true);

                schedule.setSunOffsetMin(scheduleObject.get("offset").getAsShort());
            }

            List<String> iapiSceneList=new ArrayList<>();

            JsonArray scenesJsonArray = scheduleObject.getAsJsonArray("scenes");

            for (JsonElement element : scenesJsonArray) {
                iapiSceneList.add(getUuidString(element.getAsLong()));
            }

            schedule.setScenes(iapiSceneList);
            schedule.getId();
            // verifyIapiScheduleWithLocal rebuilds the schedule from scheduleObject itself, stores
            // it, and removes schUuid from the pending ids.
            verifyIapiScheduleWithLocal(proxyDevice.getId(),schUuid, scheduleObject);
        }



        // The device is removed only after its last schedule detail. verifyIapiScheduleWithLocal
        // has already taken the id off, so the list may be empty here.
        if (iapiGetScheduleIdList.isEmpty() && !iapiProxyScheduleDeviceList.isEmpty()) {
            iapiProxyScheduleDeviceList.remove(0);
        }

        // Schedules are the last pass, so running out of devices completes with true.
        if (!iapiGetScheduleIdList.isEmpty()){
            sendGetScheduleIotCommand(iapiGetScheduleIdList.get(0),proxyDevice);
        }else if (!iapiProxyScheduleDeviceList.isEmpty()){
            sendGetScheduleListIApiCommand();
        }else{
            if (iotConfigCommandListener != null) {
                iotConfigCommandListener.onIotConfigCommandCompleted(true, null);
            }
        }

    }

    /**
     * Reconciles one remote schedule with local storage. A remote id longer than four characters
     * is first mapped to its migrated four-character id. A local match is looked for by id, by
     * migrated id, or by content. No match adds the schedule; a match updates it under the
     * migrated id, the content-matched id, or schUuid, in that order. Exceptions are passed on to
     * the caller, which reports failure.
     */
    private void verifyIapiScheduleWithLocal(DeviceID deviceID, String schUuid, JsonObject scheduleJson) {

        try {
            String newScheduleUuid="";
            // Only ids longer than four characters can have a migrated id. Otherwise
            // newScheduleUuid stays empty and the four-character checks below are skipped.
            if (schUuid.length() > 4){
                newScheduleUuid = configuration.getNewScheduleUuidForOldUuid(schUuid);
                SomfyLog.d(TAG, "verifyIapiScheduleWithLocal - Schedule found from local migration newScheduleUuid : "+newScheduleUuid);
            }


            // Lookup order is the remote id first, then the migrated id. If neither is found, a
            // new event is filled in.
            TimedEvent localSchedule = configuration.getSchedule(schUuid);
            if (localSchedule==null){
                SomfyLog.d(TAG, "verifyIapiScheduleWithLocal - IAPI schedule ID "+schUuid+" not found in Local");
                if (newScheduleUuid.length()==4){
                    localSchedule = configuration.getSchedule(newScheduleUuid);
                }
                if (localSchedule==null){
                    SomfyLog.d(TAG, "verifyIapiScheduleWithLocal - No Local Schedule found for ID "+newScheduleUuid);
                    localSchedule=new TimedEvent();
                }
            }

            Log.d("Debug","verifyIapiScheduleWithLocal - schedule isEnabled : "+localSchedule.isEnabled());

            localSchedule.setName(scheduleJson.get("name").getAsString());
            // The remote id is set even when the event was found by its migrated id. The save
            // below may replace it.
            localSchedule.setUUID(schUuid);

            int days=0;
            JsonArray daysArray = scheduleJson.getAsJsonArray("days");
            for (JsonElement dayElement : daysArray) {
                if (dayElement.getAsString().equalsIgnoreCase("Sun") || dayElement.getAsString().equalsIgnoreCase("Sun")) {
                    days |= 0x40;
                }else  if (dayElement.getAsString().equalsIgnoreCase("Mon")) {
                    days |= 0x01;
                }else if (dayElement.getAsString().equalsIgnoreCase("Tue")) {
                    days |= 0x02;
                }else if (dayElement.getAsString().equalsIgnoreCase("Wed")) {
                    days |= 0x04;
                }else if (dayElement.getAsString().equalsIgnoreCase("Thu")) {
                    days |= 0x08;
                }else if (dayElement.getAsString().equalsIgnoreCase("Fri")) {
                    days |= 0x10;
                }else if (dayElement.getAsString().equalsIgnoreCase("Sat")) {
                    days |= 0x20;
                }
            }
            localSchedule.setDaysOfWeek(days);

            localSchedule.setIsEnabled(!scheduleJson.get("disabled").getAsBoolean());
            localSchedule.setLastModTimeStamp(scheduleJson.get("lastMod").getAsInt());
            localSchedule.setRandomize(scheduleJson.get("randomize").getAsBoolean());

            String type = scheduleJson.get("type").getAsString();
            if (type.equalsIgnoreCase("time")) {
                localSchedule.setSunriseBased(false);
                localSchedule.setSunsetBased(false);

                localSchedule.setTimeOfDay(scheduleJson.get("offset").getAsInt());
            }else if (type.equalsIgnoreCase("sunrise")) {
                localSchedule.setSunriseBased(true);
                localSchedule.setSunsetBased(false);

                localSchedule.setSunOffsetMin(scheduleJson.get("offset").getAsShort());

            }else if (type.equalsIgnoreCase("sunset")) {
                localSchedule.setSunriseBased(false);
                localSchedule.setSunsetBased(true);

                localSchedule.setSunOffsetMin(scheduleJson.get("offset").getAsShort());
            }

            List<String> iapiSceneList=new ArrayList<>();

            JsonArray scenesJsonArray = scheduleJson.getAsJsonArray("scenes");

            for (JsonElement element : scenesJsonArray) {
                iapiSceneList.add(getUuidString(element.getAsLong()));
            }

            localSchedule.setScenes(iapiSceneList);

            Log.d("Debug","verifyIapiScheduleWithLocal - schedule isEnabled : "+localSchedule.isEnabled());

            boolean isOldScheduleIdMatched=false;
            boolean isNewScheduleIdMatched=false;
            String scheduleIdFromContentMatch="";
            boolean isScheduleFoundInLocal=false;

            List<TimedEvent> allSchedules = configuration.getAllSchedules();

            // With no local schedules at all, the event is added and the method returns here,
            // before schUuid is taken off the pending ids.
            if (allSchedules.isEmpty()){
                configuration.addSchedule(localSchedule,true);
                return;
            }

            // The three flags are never reset inside the loop, and it breaks on the first local
            // event that sets any of them, so that event is the one removed from
            // removableScheduleList. compareScheduleContent runs for every event up to the break
            // and may record or rename ids along the way.
            for (TimedEvent timedEvent : allSchedules) {
                if (timedEvent.getUUID().equals(localSchedule.getUUID())) {
                    isOldScheduleIdMatched=true;
                }

                Log.d("Debug","local schedule uuid : "+timedEvent.getUUID()+" newScheduleUuid : "+newScheduleUuid);

                if (timedEvent.getUUID().equals(newScheduleUuid)) {
                    isNewScheduleIdMatched=true;
                }

                // Argument order matters: the stored event goes in as the local side and the event
                // built from the reply as the remote side.
                scheduleIdFromContentMatch = compareScheduleContent(deviceID,timedEvent, localSchedule,configuration);

                if (!TextUtils.isEmpty(scheduleIdFromContentMatch)){
                    isScheduleFoundInLocal=true;
                }
                SomfyLog.d(TAG, "verifyIapiScheduleWithLocal - Verify Schedule "+timedEvent.getName()+" isOldScheduleIdMatched : "+isOldScheduleIdMatched+" isNewScheduleIdMatched : "+isNewScheduleIdMatched+" isScheduleContentMatched : "+isScheduleFoundInLocal);



                if (isOldScheduleIdMatched || isNewScheduleIdMatched || isScheduleFoundInLocal){    //Schedule found in localDB so no need to add schedule in localDB
                    SomfyLog.d(TAG, "verifyIapiScheduleWithLocal - removableScheduleList Size : "+removableScheduleList.size()+" List : "+removableScheduleList);
                    removableScheduleList.remove(timedEvent.getUUID());
                    SomfyLog.d(TAG, "verifyIapiScheduleWithLocal - removableScheduleList Size : "+removableScheduleList.size()+" List : "+removableScheduleList);
                    break;
                }

            }

            if(!isOldScheduleIdMatched && !isNewScheduleIdMatched && !isScheduleFoundInLocal){ //Schedule not found in local DB so add to local DB
                configuration.addSchedule(localSchedule, true);
            }else{
                SomfyLog.d(TAG, "verifyIapiScheduleWithLocal - scheduleIdFromContentMatch : "+scheduleIdFromContentMatch+" newScheduleUuid : "+newScheduleUuid);

                if (newScheduleUuid.length()==4){
                    localSchedule.setUUID(newScheduleUuid);
                }else if (!TextUtils.isEmpty(scheduleIdFromContentMatch)){
                    localSchedule.setUUID(scheduleIdFromContentMatch);
                }
                configuration.updateSchedule(localSchedule,deviceID,true);
            }
        }catch (Exception e){
            SomfyLog.e(TAG, "verifyIapiScheduleWithLocal - Exception", e);
            throw new RuntimeException(e);
        }

        // Removes by value, so the first equal id is taken, which is the head when ids are unique.
        // Once none remain, unmatched local schedules for this device are handled.
        if (iapiGetScheduleIdList.contains(schUuid)){
            iapiGetScheduleIdList.remove(schUuid);
        }
        if (iapiGetScheduleIdList.isEmpty()){
            removeNonIapiDevice(deviceID);
        }

    }

    /**
     * Handles local schedules that no remote schedule matched. Each one, reloaded by id, loses the
     * scenes that include this device; one left with no scenes is deleted, and any other is
     * updated. The map is cleared at the end, so a second call in a row finds it empty and does
     * nothing.
     */
    private void removeNonIapiDevice(DeviceID proxyDevice) {
        if (removableScheduleList != null) {
            Collection<TimedEvent> values = removableScheduleList.values();
            for (TimedEvent nonIapiSchedule : values) {

                TimedEvent timedEvent = configuration.getSchedule(nonIapiSchedule.getUUID());


                List<String> scenes=new ArrayList<>();
                // A scene is kept only if it does not include this device. A schedule running
                // scenes A and B, where only B includes the device, keeps just A.
                for (String scene : timedEvent.getScenes()) {
                    if (!configuration.getScene(scene).isDeviceFoundInScene(proxyDevice)){
                        scenes.add(scene);
                    }
                }
                timedEvent.setScenes(scenes);

                SomfyLog.d(TAG, "getScheduleListFromIot - nonIapiSchedule : " + timedEvent.getName() + " UUID : " + timedEvent.getUUID()+" scene Count : "+timedEvent.getScenes().size());

                if (timedEvent.getScenes().isEmpty()){
                    configuration.deleteSchedule(timedEvent.getId(),true);
                }else{
                    configuration.updateSchedule(timedEvent,proxyDevice,true);
                }

            }
            removableScheduleList.clear();
        }
    }

    /**
     * Returns the id to store when a remote schedule's content equals a local one. It returns ""
     * at the first difference in name, lastMod timestamp, enabled, randomize, day bits, sun flags
     * or sun offset. On a match the remote id is returned by default, and setNewScheduleUUID
     * records a pairing, long id first. A long remote id against a four-character local id returns
     * the local id. A four-character remote id against a long local id renames and updates the
     * local schedule, then returns the remote id.
     */
    public static String compareScheduleContent(DeviceID deviceID, TimedEvent localSchedule, TimedEvent iApiSchedule, IConfiguration configuration) {
        if (!localSchedule.getName().equals(iApiSchedule.getName())) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.name : " + localSchedule.getName() + " iApiSchedule.name : " + iApiSchedule.getName());
            return "";
        }

        if (localSchedule.getLastModTimeStamp() != iApiSchedule.getLastModTimeStamp()) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.lastModifiedTimestamp : " + localSchedule.getLastModTimeStamp() + " iApiSchedule.lastModifiedTimestamp : " + iApiSchedule.getLastModTimeStamp());
            return "";
        }

        if (localSchedule.isEnabled() != iApiSchedule.isEnabled()){
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.enebled : " + localSchedule.isEnabled()+" iApiSchedule.enabled : " + iApiSchedule.isEnabled());
            return "";
        }

        if (localSchedule.isRandomize() != iApiSchedule.isRandomize()) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.isRandomize : " + localSchedule.isRandomize() + " iApiSchedule.isRandomize : " + iApiSchedule.isRandomize());
            return "";
        }

        if (localSchedule.getDaysOfWeek() != iApiSchedule.getDaysOfWeek()) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.getDaysOfWeek : " + localSchedule.getDaysOfWeek() + " iApiSchedule.getDaysOfWeek : " + iApiSchedule.getDaysOfWeek());
            return "";
        }

        if (localSchedule.isSunriseBased() != iApiSchedule.isSunriseBased() || localSchedule.isSunsetBased() != iApiSchedule.isSunsetBased() ||
                localSchedule.getSunOffsetMin() != iApiSchedule.getSunOffsetMin()) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.isSunriseBased : " + localSchedule.isSunriseBased() + " iApiSchedule.isSunriseBased : " + iApiSchedule.isSunriseBased());
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.isSunsetBased : " + localSchedule.isSunsetBased() + " iApiSchedule.isSunsetBased : " + iApiSchedule.isSunsetBased());
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.getSunOffsetMin : " + localSchedule.getSunOffsetMin() + " iApiSchedule.getSunOffsetMin : " + iApiSchedule.getSunOffsetMin());
            return "";
        }




        String scheduleUuidToSave=iApiSchedule.getUUID();

        if (iApiSchedule.getUUID().length() > 4 && localSchedule.getUUID().length() == 4) {
            scheduleUuidToSave=localSchedule.getUUID();
            configuration.setNewScheduleUUID(iApiSchedule.getUUID(), localSchedule.getUUID());
        }


        // This branch writes to storage even though the method's result is only a comparison.
        if (iApiSchedule.getUUID().length() == 4 && localSchedule.getUUID().length() > 4) {
            SomfyLog.d(TAG, "compareScheduleContent - assume remote has updated id so change local timed event id");
            //assume remote has updated id so change local schedule id
            configuration.setNewScheduleUUID(localSchedule.getUUID(), iApiSchedule.getUUID());
            localSchedule.setUUID(iApiSchedule.getUUID());
            configuration.updateSchedule(localSchedule,deviceID,true);
        }

        SomfyLog.d(TAG, "compareScheduleContent iApiSchedule.uuid : " + iApiSchedule.getUUID());
        SomfyLog.d(TAG, "compareScheduleContent localSchedule.uuid : " + localSchedule.getUUID());
        SomfyLog.d(TAG, "compareScheduleContent retrn value scheduleUuidToSave : " + scheduleUuidToSave);

        return scheduleUuidToSave;
    }

    /**
     * Same comparison against an event decoded from binary config. Enabled, randomize, sunrise and
     * sunset are read from the option bits packed in the info parse: 8 disabled, 1 randomize, 4
     * sunrise, 2 sunset. For options 0x0B this gives disabled, randomized and sunset based.
     * minOffset is narrowed to short before comparing, and id handling and return value follow
     * compareScheduleContent.
     */
    public static String compareScheduleContentForHExCommand(DeviceID deviceID, TimedEvent localSchedule, EventsDataVO.Event hexSchedule,IConfiguration configuration) {
        SomfyLog.d(TAG, "compareScheduleContentForHExCommand - deviceId : "+deviceID+" localSchedule : "+localSchedule);
        if (!localSchedule.getName().equals(hexSchedule.name)) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.name : " + localSchedule.getName() + " hexSchedule.name : " + hexSchedule.name);
            return "";
        }

        if (localSchedule.getLastModTimeStamp() != hexSchedule.lastModTs) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.lastModifiedTimestamp : " + localSchedule.getLastModTimeStamp() + " hexSchedule.lastModifiedTimestamp : " + hexSchedule.lastModTs);
            return "";
        }

        boolean isEnabled = (hexSchedule.options & 8) != 8;
        if (localSchedule.isEnabled() != isEnabled){
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.enebled : " + localSchedule.isEnabled()+" hexSchedule.enabled : " + isEnabled);
            return "";
        }

        boolean isRandomize = (hexSchedule.options & 1) == 1;
        if (localSchedule.isRandomize() != isRandomize) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.isRandomize : " + localSchedule.isRandomize() + " hexSchedule.isRandomize : " + isRandomize);
            return "";
        }

        if (localSchedule.getDaysOfWeek() != hexSchedule.daysOfWeek) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.getDaysOfWeek : " + localSchedule.getDaysOfWeek() + " hexSchedule.getDaysOfWeek : " + hexSchedule.daysOfWeek);
            return "";
        }

        boolean isSunriseBased = (hexSchedule.options & 4) == 4;
        boolean isSunsetBased = (hexSchedule.options & 2) == 2;
        short sunOffsetMin=(short) hexSchedule.minOffset;

        if (localSchedule.isSunriseBased() != isSunriseBased || localSchedule.isSunsetBased() != isSunsetBased ||
                localSchedule.getSunOffsetMin() != sunOffsetMin) {
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.isSunriseBased : " + localSchedule.isSunriseBased() + " hexSchedule.isSunriseBased : " + isSunriseBased);
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.isSunsetBased : " + localSchedule.isSunsetBased() + " hexSchedule.isSunsetBased : " + isSunsetBased);
            SomfyLog.d(TAG, "compareScheduleContent localSchedule.getSunOffsetMin : " + localSchedule.getSunOffsetMin() + " hexSchedule.getSunOffsetMin : " + sunOffsetMin);
            return "";
        }




        String scheduleUuidToSave=hexSchedule.stringUUID;

        if (hexSchedule.stringUUID.length() > 4 && localSchedule.getUUID().length() == 4) {
            scheduleUuidToSave=localSchedule.getUUID();
            configuration.setNewScheduleUUID(hexSchedule.stringUUID, localSchedule.getUUID());
        }


        if (hexSchedule.stringUUID.length() == 4 && localSchedule.getUUID().length() > 4) {
            SomfyLog.d(TAG, "compareScheduleContent - assume remote has updated id so change local timed event id "+hexSchedule.stringUUID);
            //assume remote has updated id so change local schedule id
            configuration.setNewScheduleUUID(localSchedule.getUUID(), hexSchedule.stringUUID);
            localSchedule.setUUID(hexSchedule.stringUUID);
            configuration.updateSchedule(localSchedule,deviceID,true);
        }

        SomfyLog.d(TAG, "compareScheduleContent iApiSchedule.uuid : " + hexSchedule.stringUUID);
        SomfyLog.d(TAG, "compareScheduleContent localSchedule.uuid : " + localSchedule.getUUID());
        SomfyLog.d(TAG, "compareScheduleContent retrn value scheduleUuidToSave : " + scheduleUuidToSave);

        return scheduleUuidToSave;
    }

    /**
     * Fills the given event, or a new one when null, from a schedule reply using the same field
     * mapping as verifyIapiScheduleWithLocal, and returns it without saving. Fields the reply's
     * type does not set, such as the time of day for a sun-based schedule, keep whatever the event
     * already held.
     */
    private TimedEvent getTimedEventFromIApiResponse(TimedEvent timedEvent,String schUuid, JsonObject scheduleJson) {
        if (timedEvent==null){
            timedEvent=new TimedEvent();
        }
        timedEvent.setName(scheduleJson.get("name").getAsString());
        timedEvent.setUUID(schUuid);
        int days=0;
        JsonArray daysArray = scheduleJson.getAsJsonArray("days");
        for (JsonElement dayElement : daysArray) {
            if (dayElement.getAsString().equalsIgnoreCase("Sun") || dayElement.getAsString().equalsIgnoreCase("Sun")) {
                days |= 0x40;
            }else  if (dayElement.getAsString().equalsIgnoreCase("Mon")) {
                days |= 0x01;
            }else if (dayElement.getAsString().equalsIgnoreCase("Tue")) {
                days |= 0x02;
            }else if (dayElement.getAsString().equalsIgnoreCase("Wed")) {
                days |= 0x04;
            }else if (dayElement.getAsString().equalsIgnoreCase("Thu")) {
                days |= 0x08;
            }else if (dayElement.getAsString().equalsIgnoreCase("Fri")) {
                days |= 0x10;
            }else if (dayElement.getAsString().equalsIgnoreCase("Sat")) {
                days |= 0x20;
            }
        }
        timedEvent.setDaysOfWeek(days);


        timedEvent.setIsEnabled(!scheduleJson.get("disabled").getAsBoolean());

        timedEvent.setLastModTimeStamp(scheduleJson.get("lastMod").getAsInt());
        timedEvent.setRandomize(scheduleJson.get("randomize").getAsBoolean());

        String type = scheduleJson.get("type").getAsString();
        if (type.equalsIgnoreCase("time")) {
            timedEvent.setSunriseBased(false);
            timedEvent.setSunsetBased(false);

            timedEvent.setTimeOfDay(scheduleJson.get("offset").getAsInt());
        }else if (type.equalsIgnoreCase("sunrise")) {
            timedEvent.setSunriseBased(true);
            timedEvent.setSunsetBased(false);

            timedEvent.setSunOffsetMin(scheduleJson.get("offset").getAsShort());

        }else if (type.equalsIgnoreCase("sunset")) {
            timedEvent.setSunriseBased(false);
            timedEvent.setSunsetBased(true);

            timedEvent.setSunOffsetMin(scheduleJson.get("offset").getAsShort());
        }

        List<String> iapiSceneList=new ArrayList<>();

        JsonArray scenesJsonArray = scheduleJson.getAsJsonArray("scenes");

        for (JsonElement element : scenesJsonArray) {
            iapiSceneList.add(getUuidString(element.getAsLong()));
        }

        timedEvent.setScenes(iapiSceneList);

        return timedEvent;
    }

    /**
     * Turns a string schedule id into its stored text form. Every run of 24 zeros is removed
     * first, undoing the padding from getformattedSchIdforOlderversion. If the rest parses as a
     * decimal long, it goes through VersionMetadata.hexStringToByteArray and is decoded as text.
     * If that throws, the id is read as 16 bytes making a UUID from two big-endian longs, so a
     * 32-character id gives a 36-character dashed string. If that also throws, the stripped input
     * is returned.
     */
    private String getScheduleUuidFromString(String schUuid) {
        if (schUuid.contains("000000000000000000000000")){
            schUuid = schUuid.replace("000000000000000000000000", "");
        }
        SomfyLog.d(TAG, "getScheduleUuidFromString - schUuid : " + schUuid);
        String schedUuidValue;
        try {
            // Only a string of decimal digits small enough for a long passes. A 32-digit id
            // overflows and takes the UUID path.
            Long.parseLong(schUuid);
            byte[] bytes = VersionMetadata.hexStringToByteArray(schUuid);
            schedUuidValue = new String(bytes, "UTF_8");
        } catch (Exception e) {
            try {
                byte[] bytes = VersionMetadata.hexStringToByteArray(schUuid);
                UUID uuid = new UUID(ByteBuffer.wrap(bytes, 0, 8).getLong(),
                        ByteBuffer.wrap(bytes, 8, 8).getLong());
                schedUuidValue = uuid.toString();
            } catch (Exception e1) {
                SomfyLog.e(TAG, "getScheduleUuidFromString - schUuid : " + schUuid,e1);
                e1.printStackTrace();
                schedUuidValue = schUuid;
            }
            SomfyLog.d(TAG, "getScheduleUuidFromString - schUuid : " + schedUuidValue);
        }

        return schedUuidValue;
    }

    /**
     * Returns -1 for an element that is not an object, lacks "sceneID" or holds a non-numeric one.
     */
    private long getLongSceneId(JsonElement jsonElement) {

        long sceneID = -1;
        try {
            sceneID = jsonElement.getAsJsonObject().get("sceneID").getAsLong();
            return sceneID;
        } catch (Exception e) {
            Log.e(TAG, "getSceneId Exception ", e);
        }
        return sceneID;
    }

    /**
     * Turns a numeric id into text. Long.toHexString gives lower-case digits without leading
     * zeros, and a negative id gives 16 digits. VersionMetadata.hexStringToByteArray turns them
     * into bytes, which are decoded as text, and the characters are then reversed. Any exception
     * gives "-1". Scene ids and numeric schedule ids both use this form, so stored UUIDs match
     * across the info parse and the JSON-RPC passes.
     */
    public static String getUuidString(long sceneId) {

        try {
            String sceneID = "";
            sceneID = sceneID + Long.toHexString(sceneId);

            SomfyLog.d(TAG, "getUuidString - sceneID : " + sceneID + " sceneId : " + sceneId);

            byte[] bytes = VersionMetadata.hexStringToByteArray(sceneID);
            String schUuid = new String(bytes, "UTF_8");

            schUuid = new StringBuffer(schUuid).reverse().toString();
            return schUuid;
        } catch (Exception e) {
            Log.e(TAG, "getSceneId Exception ", e);
        }
        return "-1";
    }

    /**
     * Any failure reading "sceneID" returns "-1", the same text getUuidString(long) returns for
     * its own failures.
     */
    private String getUuidString(JsonElement jsonElement) {
        long sceneId = -1;
        try {
            sceneId = jsonElement.getAsJsonObject().get("sceneID").getAsLong();

            return getUuidString(sceneId);
        } catch (Exception e) {
            Log.e(TAG, "getSceneId Exception ", e);
        }
        return String.valueOf(sceneId);
    }

    /**
     * Asks for the status of every channel of the device at the head of the channel queue.
     * targetID is the device id followed by ".*", and unlike the scene and schedule requests there
     * is no auth field. parseIoTChannelResponse removes the head.
     */
    private void sendChannelListIotCommand() {
        SomfyLog.d(TAG, "sendChannelListIotCommand");
        if (wrtsiManager != null) {
            Iterator<IDeviceAccessData> it = iapiProxyDeviceChannelList.iterator();

            if (it.hasNext()) {
                IDeviceAccessData proxyDevice = it.next();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("targetID", proxyDevice.getId().getDeviceId()+".*");
                JsonObject jsonParentObject = new JsonObject();
                jsonParentObject.add("params", jsonObject);
                jsonParentObject.addProperty("id", getUniqueId());
                jsonParentObject.addProperty("method", "mylink.status.info");
                jsonParentObject.addProperty("jsonrpc", "2.0");
                SomfyLog.d(TAG, "sendChannelListIotCommand deviceID : " + proxyDevice.getId().getDeviceId()+" Request params : "+jsonParentObject.toString());
                wrtsiManager.sendIotCommand(proxyDevice, jsonParentObject.toString(), iotAuthToken, iotChannelListCommandReceiver);
            }

        }
    }

    /**
     * On success with an empty channel queue, nothing is parsed and the listener is not called.
     */
    private void onReceiveChannelIotCommandResponse(ErrorType errorType, JsonObject jsonObject) {
        try {
            SomfyLog.d(TAG, "iotChannelListCommandReceiver - commandResponse : "+jsonObject+" ErrorType : "+errorType);

            if (errorType != ErrorType.ET_NONE || jsonObject == null) {
                if (iotConfigCommandListener != null) {
                    iotConfigCommandListener.onIotConfigCommandCompleted(false, null);
                }
            } else {

                String responseErrorMessage = IotAuthManager.getResponseErrorMessage(jsonObject);
                if (responseErrorMessage == null) {
                    //Parse channel response
                    if (!iapiProxyDeviceChannelList.isEmpty()){
                        parseIoTChannelResponse(jsonObject,iapiProxyDeviceChannelList.get(0).getId());
                    }
                } else if (iotConfigCommandListener != null) {
                    iotConfigCommandListener.onIotConfigCommandCompleted(false, responseErrorMessage);
                }
            }
        } catch (Exception e) {
            SomfyLog.e(TAG, "iotChannelListCommandReceiver - Exception", e);
            if (iotConfigCommandListener != null) {
                iotConfigCommandListener.onIotConfigCommandCompleted(false, null);
            }
        }
    }

    /**
     * Rebuilds the device's local channels from the status reply. Every existing channel is first
     * reset to unnamed, type 0, disabled and unprogrammed, so channels missing from the reply end
     * up off. Each reply entry then fills the channel at its index, and the device is saved once.
     */
    private void parseIoTChannelResponse(JsonObject jsonIotModuleResponse, DeviceID deviceId) {
        JsonElement featuresObj = jsonIotModuleResponse.get("result");
        if (featuresObj instanceof JsonArray) {
            JsonArray ioTChannelArray = featuresObj.getAsJsonArray();
            if (ioTChannelArray != null){
                Device proxyDevice=configuration.getDeviceById(deviceId);

                for (int i=0;i<proxyDevice.getChannels().size();i++) {
                    Channel channel=(Channel) proxyDevice.getChannels().get(i);
                    channel.setType(0);
                    channel.setProgrammed(false);
                    channel.setEnabled(false);
                    channel.setName("");
                    proxyDevice.getChannels().set(i,channel);
                }

                for (int i = 0; i < ioTChannelArray.size(); i++) {
                    JsonObject ioTChannelObject = ioTChannelArray.get(i).getAsJsonObject();
                    // targetID is read as the device id, a dot and a 1-based channel number: in
                    // "<id>.3" the second dot-separated part, 3, gives index 2. An index outside
                    // the device's channel list throws, and the handler fails the pass.
                    int channelIndex = Integer.parseInt(ioTChannelObject.get("targetID").getAsString().split("\\.")[1])-1;

                    Channel channel = (Channel) proxyDevice.getChannels().get(channelIndex);
                    channel.setName(ioTChannelObject.get("name").getAsString());
                    channel.setType(ioTChannelObject.get("type").getAsInt());
                    channel.setIndex(channelIndex);
                    channel.setEnabled(true);
                    channel.setProgrammed(true);
                    channel.setDeviceId(deviceId);
                    proxyDevice.getChannels().set(channelIndex,channel);

                    Log.v("SomfyDEBUG", "ioTChannelArray = " + ioTChannelObject+" channelIndex : "+channelIndex);
                }
                configuration.updateDevice(proxyDevice, false, false);
            }
        }
        // The head is removed whatever the result shape, so a non-array reply still moves on to
        // the next device.
        if (!iapiProxyDeviceChannelList.isEmpty()){
            iapiProxyDeviceChannelList.remove(0);
        }
        // After the last device, the scene pass follows for ALL or SCENES; otherwise the chain
        // ends with success.
        if (iapiProxyDeviceChannelList.isEmpty()){
            if (iotConfigSection == IOT_CONFIG_ALL || iotConfigSection == IOT_CONFIG_SCENES) {
                sendSceneListIApiCommand();
            }else{
                if (iotConfigCommandListener != null) {
                    iotConfigCommandListener.onIotConfigCommandCompleted(true, null);
                }
            }
        }else{
            sendChannelListIotCommand();
        }

    }

    /**
     * A fresh random UUID serves as each request's JSON-RPC id. Replies are matched by queue
     * order, not by this id.
     */
    public static String getUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * completed is false on any failure. errorMessage is the server's error text when
     * getResponseErrorMessage found one, and null otherwise.
     */
    public interface IotConfigCommandListener {
        void onIotConfigCommandCompleted(boolean completed, String errorMessage);
    }
}
