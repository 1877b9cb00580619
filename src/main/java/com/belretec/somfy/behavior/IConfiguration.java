/*
 * Declares the storage contract for devices, their channels, scenes, schedules (timed events) and
 * last-used scenes, plus per-device metadata such as firmware version, encryption support,
 * connection type, location, hardware info and sun on/off modes. Devices are keyed by DeviceID.
 * Scenes and schedules can be looked up by a long row id or by a String uuid. Several list queries
 * return a Cursor rather than objects. One group of methods keeps old-to-new UUID mappings for
 * scenes and schedules. Change listeners for schedules and last-used scenes are registered through
 * the nested listener types of TimedEventsDBManager and UsedSceneDBManager.
 */
package com.belretec.somfy.behavior;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;

import com.google.gson.JsonObject;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.EventSetVO;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.NetConfig;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.SceneSetVO;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.model.sqlManager.TimedEventsDBManager;
import com.belretec.somfy.model.sqlManager.UsedSceneDBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface IConfiguration {
   /**
    * Several mutators take an isNotify flag, and updateDevice and saveScene also take
    * isConfigChange; the signatures leave it to implementations what each flag triggers.
    */
   public boolean addDevice(Device device, boolean isNotify);
   public void deleteDevice(DeviceID id);
   public void deleteDeviceDetails(Device device);
   public void updateDevice(Device device, boolean isConfigChange, boolean isNotify);
   public ArrayList<Long> getLastUsed2Scenes();
   public SceneChannelSettings getExistScenechannelData(long scene_id, DeviceID device_id);
   public void addChannelSetting(SceneChannelSettings scs);
   public void deleteChannelSetting(SceneChannelSettings scs);
   public void updateDeviceConfigForceSave(DeviceID id, boolean forceSave);
   public boolean checkIsDeviceNeedConfigForceSave(DeviceID id);
   /**
    * Three setters record schedule UUID pairs (setNewScheduleUUID, setOldNewScheduleUUID and
    * addOldScheduleUuid), and getNewScheduleUuidForOldUuid and getOldScheduleUuidForNewUuid read
    * the mapping in both directions.
    */
   public void setNewScheduleUUID(String oldScheduleUuid,String newScheduleUuid);
   public void setNewSceneUUID(String oldSceneUuid,String newSceneUuid);
   /**
    * Takes a scene UUID by parameter name and returns a String; scenes have only this old-to-new
    * lookup, unlike schedules.
    */
   public String getNewUuidForOldUuid(String oldSceneUuid);
   public void addOldSceneUuid(String sceneUuid);
   public void deleteAllScenes();
   public void getMigrationScheduleUuids();
   public void addOldScheduleUuid(String oldScheduleUuid);
   public void setOldNewScheduleUUID(String oldScheduleUuid,String newScheduleUuid);
   public String getNewScheduleUuidForOldUuid(String oldScheduleUuid);
   public String getOldScheduleUuidForNewUuid(String newScheduleUuid);
   public void deleteAllTimedEvents();
   public boolean checkIsV2DeviceFound();
   public boolean checkIsAllV2Device();
   public DeviceID getCurrentSoftApDeviceID();
   public void setCurrentSoftApDeviceID(DeviceID deviceId);
   public EventSetVO getDeviceTEvents(DeviceID deviceId);
   public void restoreDevice(DeviceID oldDeviceId,DeviceID newDeviceId);
   public void setScheduleDbchangedListener(TimedEventsDBManager.OnScheduleDataChangeListener dbListener);
   public ArrayList<DeviceID> getSceneDeviceIdList(long sceneId);
   public boolean checkIotSceneExist(String sceneUuid,DeviceID deviceId);
   public boolean checkScheduleAlreadyExist(String scheduleUuid,DeviceID deviceId);
   public String getDeviceFirmwareVersion(DeviceID deviceId);
   /**
    * restoreDevice and updateDeviceId both take an old and a new DeviceID, so callers must pass
    * the id being replaced first.
    */
   public void updateDeviceId(DeviceID oldDeviceId, DeviceID newDeviceId);
   public Channel getChannel(long channel_id);
   public long generateEncryptionKey();
   public int getDeviceTEventsCount(DeviceID deviceId);
   public int getDeviceSceneCount(DeviceID deviceId);
   public int getDeviceCount();
   public Location getDeviceLocation(DeviceID deviceId);
   public boolean checkIsDeviceSupportEncryption(DeviceID deviceId);
   public short getDeviceConnectionType(DeviceID deviceId);
   public ProtoConstants.DeviceConfiguration getDeviceConfigurationById(DeviceID id);
   public void addDeviceLoaction(DeviceID deviceId, NetConfig netConfig);
   /**
    * Takes the same three values that RtxDeviceConfiguration holds: an int hardware version and
    * two byte colo versions.
    */
   public void setDeviceHardwareInfoDetails(DeviceID deviceId, int hwVersion, byte coloMajorVersion,
           byte coloMinorVersion, boolean isNotify);
   //features
   public boolean isSunOnOffEnabled(DeviceID devId, int channelId);
   public int getSunOnOffLastModifiedTime(DeviceID devId, int channelId);
   public JsonObject getSunOnOffStatus(DeviceID devId, int channelId);
   public void addChannelSunOnOffMode(DeviceID devId, int channelId, int mode);
   public void updateSunOnOffStatusFromIapi(DeviceID devId, int channelId, int lastModTs, int mode);
   public Set<DeviceID> getDeviceIDList();
   /**
    * Sets both values that isDeviceSupportEncryption and getDeviceConnectionType of
    * IDeviceConnListener read back per device.
    */
   public void setSupportEncryptionDevice(DeviceID deviceId, boolean isSupportEncryption,short connectionType);
   public int getEventsCount4Scene(String sceneUuid);
   public SceneSetVO getDeviceScenes(DeviceID deviceId);
   public boolean checkAllDeviceFwuUptoDate(String firmwareUpgradeVersion);
   public Set<String> getV1DeviceFirmwareVersionList();
   public SharedPreferences getDefaultSharedPrefs();
   //device
   public String getFirstDeviceName();
   public String getFirstChannelName();
   public Device getDeviceById(DeviceID deviceId);
   public void deleteDeviceScenes(DeviceID id);
   public void deleteDeviceSchedules(DeviceID id);
   public Cursor getDeviceCursor(DeviceID deviceId);
   /**
    * Two overloads: one takes a specific mode and one has no mode argument.
    */
   public void removeChannelSunOnOffMode(DeviceID devId, int channelId, int mode);
   public void removeChannelSunOnOffMode(DeviceID devId, int channelId);
   public Device getDeviceByBaseAddr(String baseAddr);
   /**
    * Stores the device's last-update timestamps of its channels, scenes and schedules.
    */
   public void updateLastModifiedTimeStamp(DeviceID deviceId, int channelTimeStamp,int sceneTimeStamp,int scheduleTimeStamp);
   public String getDeviceNameByID(long device_id);
   public Device getSomfyRTXDevice(DeviceID deviceID);
   //Scene
   public List<Scene> getAllScenes();
   /**
    * Overloads by long row id and by String uuid; getSchedule follows the same pattern.
    */
   public Scene getScene(long id);
   public Scene getScene(String uuid);
   public List<TimedEvent> getAllSchedules();
   public void addSchedule(TimedEvent ev, boolean isNotify);
   public TimedEvent getSchedule(long id);
   public TimedEvent getSchedule(String uuid);
   public String getFirstSceneName();
   /**
    * Scenes and schedules are deleted by long row id only, with an isNotify flag.
    */
   public void deleteScene(long id,boolean isNotify);
   public void deleteSchedule(long id,boolean isNotify);
   public void nottifyDBChange(String message);
   public void saveScene(Scene scene, boolean isConfigChange, boolean isNotify);
   //Scheduler
   public String getFirstScheduleName();
   /**
    * Takes both a long id and a DeviceID, so callers must supply both.
    */
   public void deleteScheduleSceneByDeviceId(long id, DeviceID deviceId);
   public List<TimedEvent> getScedulesforSceneId(String SceneId);
   public void updateJoinSceneUUID(TimedEvent ev, String oldSceneUuid, String newSceneUuid);
   //LastUsed
   public long getLastMaxIdNumber();
   public void addLastUsedSceneInDB(long sceneId);
   public void updateSchedule(TimedEvent ev, DeviceID id, boolean isNotify);
   public long getLastScheduleMaxIdNumber();
   public Cursor getSceneCursor();
   public Cursor getScheduleCursor();
   /**
    * The forExport flag selects between two variants of the channel query for one scene id.
    */
   public Cursor getChannelCursor(long sceneId, boolean forExport);
   public ArrayList<TimedEvent> getScheduledEventForDay(int selectedDay);
   public Cursor getIotSceneCursor(String sceneUuid);
   public List<String> getScedulesNameforSceneId(String SceneId);
   public ArrayList<Scene> getNonIapiScenes(Set<String> sceneIds);
   public ArrayList<TimedEvent> getNonIApiDeviceList(Set<String> sceneIds, DeviceID deviceId);
   public void setLastUsedSceneDbChangeListener(UsedSceneDBManager.LastUsedSceneDBChangeListener dbListener);
   public void clearDB();
   /**
    * The new last-modified time is an int, the same type as the channel, scene and schedule
    * timestamps stored per device.
    */
   public void updateSceneLastModTime(Scene s, int new_lmt);
   public void updateTimedEventLastModTime(TimedEvent ev, int new_lmt);
   public List<Device> getAllDevices();
   public Cursor getDeviceCursorIncludeEmptyName();
   //Device Access Data
   public Set<IDeviceAccessData> getDeviceAccessData(Set<DeviceID> deviceList);
   public Set<IDeviceAccessData> getTEventDevices(long eventId);
   public List<Device> getAllDevicesWithEmptyName();
   /**
    * One int timestamp is applied to every entry of the given access-data set, once for events and
    * once for scenes.
    */
   public void updateLastEventsModTs(Set<IDeviceAccessData> devAccDataSet, int lastModDeviceTs);
   public void updateLastScenesModTs(Set<IDeviceAccessData> devAccDataSet, int lastModDeviceTs);
   public List<TimedEvent> getScheduleForSceneWithDevice(String sceneUuid, DeviceID deviceID);

}
