/*
 * Implements IConfiguration as a thin layer over the DBManager singleton. Nearly every method
 * passes its arguments unchanged to one DBManager call and returns that result, covering devices,
 * channels, scenes, schedules (stored as timed events), old-to-new UUID maps, sun on/off settings
 * and change listeners. The object holds only a little state: the Context, the DBManager reference
 * (which clearDB fetches again), and the soft-AP device ID kept in memory between
 * setCurrentSoftApDeviceID and getCurrentSoftApDeviceID. Only two methods add logic of their own.
 * saveScene picks insert or update from the scene id. generateEncryptionKey mixes UUID bytes with
 * SecureRandom bytes into a 32-bit key, returned as a long.
 */
package com.belretec.somfy.behavior.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.belretec.somfy.behavior.IConfiguration;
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
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.model.sqlManager.TimedEventsDBManager;
import com.belretec.somfy.model.sqlManager.UsedSceneDBManager;
import com.belretec.somfy.view.SomfyLog;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class ConfigurationManager implements IConfiguration {

    /**
     * Log tag used only by clearDB; other log calls in this class pass their own literal tags.
     */
    private final static String TAG = "CfgMgr";
    /**
     * Kept for two later uses: getting the application context in clearDB, and reading default
     * SharedPreferences.
     */
    Context             context;
    /**
     * Every persistence call goes through this reference; it is not final because clearDB
     * reassigns it.
     */
    DBManager dbManager;
    Device softApDevice;
    /**
     * Held only in memory and never written to the database, so it is null until
     * setCurrentSoftApDeviceID runs and is lost with this object.
     */
    DeviceID deviceID;

    public ConfigurationManager(Context context) {
        this.context = context;
        // The singleton is fetched with the application context rather than the caller's context,
        // so it does not hold a reference tied to a shorter-lived component.
        dbManager = DBManager.getInstance(context.getApplicationContext());
    }

    @Override
    public Device getDeviceByBaseAddr(String baseAddr)
    {
        return dbManager.getDeviceByBaseAddr(baseAddr);
    }

    @Override
    public Device getDeviceById(DeviceID deviceId)
    {
        // Passes false as the flag; getSomfyRTXDevice calls the same DBManager method with true,
        // and that flag is the only difference between the two lookups.
        return dbManager.getDevice(deviceId, false);
    }

    @Override
    public void updateDevice(Device device,boolean needMerge, boolean fromRealTime)
    {
        // needMerge and fromRealTime go through untouched; saveScene forwards the same pair for
        // scenes.
        dbManager.updateDevice(device, needMerge, fromRealTime);
    }

    @Override
    public List<Device> getAllDevices() {
        // The false flag here and the true flag in getAllDevicesWithEmptyName select between two
        // lists from the same DBManager query method.
        return dbManager.getAllDevices(false);
    }

    @Override
    public List<Device> getAllDevicesWithEmptyName() {
        return dbManager.getAllDevices(true);
    }

    @Override
    public int getDeviceCount() {
        return dbManager.getDevicesCount();
    }

    @Override
    public boolean addDevice(Device newDevice, boolean fromRealTime) {
        return dbManager.addDevice(newDevice, fromRealTime);
    }


    @Override
    public Cursor getDeviceCursor(DeviceID deviceId)
    {
        // The Cursor is handed straight to the caller, who then owns it and must close it; the
        // same holds for every Cursor-returning method here.
        return dbManager.getDeviceCursor(deviceId);
    }

    @Override
    public Cursor getDeviceCursorIncludeEmptyName()
    {
        return dbManager.getDeviceCursorIncludeEmptyName();
    }

    @Override
    public void deleteDevice(DeviceID deviceId) {
        dbManager.deleteDevice(deviceId);
    }

    @Override
    public Channel getChannel(long channelId) {
        return dbManager.getChannel(channelId);
    }

    @Override
    public Cursor getChannelCursor(long sceneId, boolean networkDevice)
    {
        return dbManager.getChannelCursor(sceneId, networkDevice);
    }

    @Override
    public Scene getScene(long sceneID) {
        return dbManager.getScene(sceneID);
    }

    @Override
    public Scene getScene(String sceneUId) {
        return dbManager.getScene(sceneUId);
    }

    @Override
    public Cursor getSceneCursor()
    {
        return dbManager.getSceneCursor();
    }

    @Override
    public void saveScene(Scene scene,boolean needMerge, boolean fromRealTime)
    {
        // An id of 0 marks a scene that has not been stored yet. For example, a new Scene with id
        // 0 goes to addScene, while a scene loaded with id 42 goes to updateScene. Both paths
        // forward the merge and real-time flags.
        if(scene.getId() == 0)
            dbManager.addScene(scene, needMerge, fromRealTime);
        else
            dbManager.updateScene(scene, needMerge, fromRealTime);
    }

    @Override
    public void deleteScene(long sceneId,boolean fromRealtTime)
    {
        dbManager.deleteScene(sceneId,fromRealtTime);
    }

    @Override
    public SceneSetVO getDeviceScenes(DeviceID deviceId)
    {
        return dbManager.getDeviceScenes(deviceId);
    }

    @Override
    public int getDeviceSceneCount(DeviceID deviceId) {
        return dbManager.getDeviceScenesCount(deviceId);
    }

    @Override
    public Cursor getScheduleCursor()
    {
        // Schedules are kept as timed events in DBManager, so the schedule methods map onto its
        // TEvent methods.
        return dbManager.getTEventCursor();
    }

    @Override
    public TimedEvent getSchedule(long eventID) {
        return dbManager.getTEvent(eventID);
    }

    @Override
    public TimedEvent getSchedule(String eventUID) {
        return dbManager.getTEvent(eventUID);
    }

    @Override
    public void deleteSchedule(long eventId,boolean fromRealTime)
    {
         dbManager.deleteTEvent(eventId,fromRealTime);
    }

    @Override
    public void addSchedule(TimedEvent timedEvent,boolean fromRealTime)
    {
         dbManager.addTEvent(timedEvent,fromRealTime);
    }

    @Override
    public void updateSchedule(TimedEvent timedEvent,DeviceID previousDeviceID,boolean fromRealTime)
    {
        // Besides the edited event, the device it belonged to before the edit is forwarded, so
        // DBManager receives both the old and the current device.
        dbManager.updateTEvent(timedEvent, previousDeviceID,fromRealTime);
    }

    @Override
    public void addChannelSetting(SceneChannelSettings sceneChannelSettings){
       dbManager.addChannelSetting(sceneChannelSettings);
    }

    @Override
    public void deleteChannelSetting(SceneChannelSettings sceneChannelSettings) {
       dbManager.deleteChannelSetting(sceneChannelSettings);
    }

    @Override
    public SceneChannelSettings getExistScenechannelData(long sceneID, DeviceID deviceID){
      return dbManager.getExistSceneChannelData(sceneID, deviceID);
    }

    @Override
    public ArrayList<DeviceID> getSceneDeviceIdList(long sceneId){
        return dbManager.getSceneDeviceIdList(sceneId);
    }

    @Override
    public boolean checkIotSceneExist(String uuid, DeviceID deviceId) {
        return dbManager.checkIotSceneExist(uuid, deviceId);
    }

    @Override
    public Set<IDeviceAccessData> getDeviceAccessData(Set<DeviceID> deviceIDs) {
        return dbManager.getDeviceAccessData(deviceIDs);
    }

    @Override
    public Set<DeviceID> getDeviceIDList() {
        return dbManager.getDeviceIDList();
    }

    @Override
    public Set<IDeviceAccessData> getTEventDevices(long eventId) {
        return dbManager.getTEventDevices(eventId);
    }

    @Override
    public EventSetVO getDeviceTEvents(DeviceID deviceId) {
        return dbManager.getDeviceTEvents(deviceId);
    }

    @Override
    public int getDeviceTEventsCount(DeviceID deviceId) {
        return dbManager.getDeviceTEventsCount(deviceId);
    }

    @Override
    public void updateLastScenesModTs(Set<IDeviceAccessData> iDeviceAccessDatas, int timeStamp) {
        // The single timeStamp is applied to every device in the set; updateLastEventsModTs below
        // does the same for events.
        dbManager.updateLastScenesModTs(iDeviceAccessDatas, timeStamp);
    }

    @Override
    public void updateLastEventsModTs(Set<IDeviceAccessData> iDeviceAccessDatas, int timeStamp) {
        dbManager.updateLastEventsModTs(iDeviceAccessDatas, timeStamp);
    }

    @Override
    public void clearDB() {
        SomfyLog.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>clearDB<<<<<<<<<<<<<<<<<<<<<<<<<");
        // The database is cleared before the reference is refreshed.
        dbManager.clearDB();
        // The instance is fetched again with the application context, so the field points to
        // whatever instance DBManager.getInstance hands out after the clear.
        dbManager = DBManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void updateDeviceId(DeviceID previousDeviceId, DeviceID updatedDeviceId) {
        dbManager.updateDeviceId(previousDeviceId,updatedDeviceId);
    }

    @Override
    public int getEventsCount4Scene(String sceneUId) {
        return dbManager.getEventsCount4Scene(sceneUId);
    }

    @Override
    public SharedPreferences getDefaultSharedPrefs() {
        // Read through the stored context, not the database, so clearDB leaves these preferences
        // untouched.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void setCurrentSoftApDeviceID(DeviceID deviceID) {
        SomfyLog.d("Sempercon","Configuration-->setCurrentSoftApDeviceID--->"+deviceID);
        // Overwrites any earlier ID; passing null clears it.
        this.deviceID = deviceID;
    }

    @Override
    public DeviceID getCurrentSoftApDeviceID() {
        // Returns null if setCurrentSoftApDeviceID has never been called on this instance.
        return deviceID;
    }

    @Override
    public void deleteAllScenes() {
        dbManager.deleteAllScene();
    }

    @Override
    public void deleteAllTimedEvents() {
        dbManager.deleteAllTimedEvents();
    }

    @Override
    public void deleteDeviceDetails(Device deviceData) {
        dbManager.deleteDeviceDetails(deviceData);
    }

    @Override
    public void restoreDevice(DeviceID deviceId, DeviceID backup_deviceId) {
        dbManager.restoreDevice(deviceId, backup_deviceId);
    }

    @Override
    public ArrayList<TimedEvent> getScheduledEventForDay(int day){

        return dbManager.getTimedEventForDay(day);
    }

    @Override
    public void addLastUsedSceneInDB(long sceneId) {
        // The usage time is stamped here from the wall clock, in milliseconds since the epoch,
        // rather than supplied by the caller.
        dbManager.addLastUsedSceneInDB(sceneId,System.currentTimeMillis());
    }

    @Override
    public  ArrayList<Long> getLastUsed2Scenes() {
        return dbManager.getLastUsed2ScenesFromDB();
    }

    @Override
    public void setLastUsedSceneDbChangeListener(UsedSceneDBManager.LastUsedSceneDBChangeListener lastUsedSceneDBChangeListener){
        // The listener is registered on the DBManager instance that this field refers to at the
        // time of the call.
        dbManager.setLastUsedSceneDBListener(lastUsedSceneDBChangeListener);
    }

    @Override
    public  void setScheduleDbchangedListener(TimedEventsDBManager.OnScheduleDataChangeListener onScheduleDataChangeListener){

        dbManager.setScheduleDBChangeListener(onScheduleDataChangeListener);
    }

    @Override
    public void deleteDeviceScenes(DeviceID deviceID) {
        dbManager.deleteDeviceScenes(deviceID);
    }

    @Override
    public void deleteDeviceSchedules(DeviceID deviceID) {
        dbManager.deleteDeviceSchedules(deviceID);
    }

    @Override
    public List<TimedEvent> getScedulesforSceneId(String sceneUId) {
        return  dbManager.getTEventsforSceneId(sceneUId);
    }
    @Override
    public List<TimedEvent> getScheduleForSceneWithDevice(String sceneUId,DeviceID deviceID) {
        return  dbManager.getScheduleForSceneWithDevice(sceneUId,deviceID);
    }
    @Override
    public List<String> getScedulesNameforSceneId(String sceneUId) {
        return  dbManager.getTEventsNameforSceneId(sceneUId);
    }

    @Override
    public void setSupportEncryptionDevice(DeviceID deviceID, boolean supportEncryption, short connectionType) {
        // A setter on this interface that maps to an insert in DBManager, storing the encryption
        // flag together with the connection type.
        dbManager.insertSupportEncryptionDevice(deviceID,supportEncryption,connectionType);
    }

    @Override
    public boolean checkIsDeviceSupportEncryption(DeviceID deviceID){
      return dbManager.checkIsDeviceSupportEncryption(deviceID);
    }

    @Override
    public void setDeviceHardwareInfoDetails(DeviceID deviceID, int part_number, byte pcb, byte bom, boolean fromRealTime){
        dbManager.setDeviceHardwareInfoDetails(deviceID,part_number,pcb,bom,fromRealTime);
    }

    @Override
    public ProtoConstants.DeviceConfiguration getDeviceConfigurationById(DeviceID deviceId) {
        return dbManager.getDeviceConfigurationById(deviceId);
    }

    // Builds a 32-bit key by interleaving the nibbles of two random UUID bytes with two random numbers.
    @Override
    public  long generateEncryptionKey() {
         // A fresh random UUID supplies 16 bytes: the 64 most significant bits fill bytes 0 to 7
         // and the least significant bits fill bytes 8 to 15, in ByteBuffer's default big-endian
         // order.
         UUID uuid = UUID.randomUUID();
         ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
         bb.putLong(uuid.getMostSignificantBits());
         bb.putLong(uuid.getLeastSignificantBits());
         byte[] uuidBytes= bb.array();
         // SecureRandom drives both the choice of UUID bytes and the two extra random bytes.
         Random random = new SecureRandom();
         byte[] uuidRandCombinedBytes = new byte[2];
         // nextInt(15) yields an index from 0 to 14. The two picks are independent, so both may
         // select the same UUID byte.
         int source1 = random.nextInt(uuidBytes.length-1);
         uuidRandCombinedBytes[0] = uuidBytes[source1];
         int source2 = random.nextInt(uuidBytes.length-1);
         uuidRandCombinedBytes[1] = uuidBytes[source2];
         byte[] randomData = new byte[2];
         // Each value lies in 1 to 254, so neither random byte is 0x00 or 0xFF. Values above 127
         // turn negative when cast to byte, which the nibble masks below ignore.
         int byte1 = random.nextInt(254)+1;
         int byte2 = random.nextInt(254)+1;
         randomData[0] = (byte) byte1;
         randomData[1] = (byte) byte2;
         SomfyLog.d("ENCRYPTION","Encryption key generated");
         // Each UUID byte is split into nibbles, and each nibble is paired with the matching
         // nibble of a random byte. The masked parts never overlap, so the byte addition acts as a
         // bitwise OR. For UUID byte 0xAB and random byte 0x3C, result1 is 0xA0 + 0x03 = 0xA3 and
         // result2 is 0xB0 + 0x0C = 0xBC.
         byte result1 = (byte)((byte)(uuidRandCombinedBytes[0] & 0xF0) + (byte)((randomData[0] & 0xF0)>>4));
         byte result2 = (byte)((byte)((uuidRandCombinedBytes[0] & 0x0F)<<4) + (byte)(randomData[0] & 0x0F));
         // The second picked UUID byte and the second random byte fill the last two key bytes in
         // the same pattern.
         byte result3 = (byte)((byte)(uuidRandCombinedBytes[1] & 0xF0) + (byte)((randomData[1] & 0xF0)>>4));
         byte result4 = (byte)((byte)((uuidRandCombinedBytes[1] & 0x0F)<<4) + (byte)(randomData[1] & 0x0F));

         // The array is read big-endian, so result1 becomes the top byte of the 32-bit key.
         return getLongFromByteArray(new byte[]{result1, result2, result3, result4});
    }

    /**
     * Packs the four key bytes big-endian into a long, then passes the result through
     * getUnsignedInt; a null array returns 0 directly, skipping that step.
     */
    private static long getLongFromByteArray(byte[] value) {
        long result = 0;

        if (value == null) {
            return 0;
        }

        for (int i = 0; i < value.length; i++) {
            // The shift is done in int arithmetic. For {0x12,0x34,0x56,0x78} the shifts are 24,
            // 16, 8 and 0, giving 0x12345678. If the first byte is 0x80 or above, the int is
            // negative and is sign-extended as it is ORed into the long. For example,
            // {0x9A,0x34,0x56,0x78} yields -1,707,846,024.
            result |= (value[i]&0xFF) << (value.length * 8 - (i + 1) * 8);
        }
        // That sign-extended value is restored to its unsigned form here. The example
        // -1,707,846,024 becomes 2,587,121,272, which is 0x9A345678.
        return getUnsignedInt(result);
    }

    /**
     * Positive values pass through unchanged. A negative 32-bit value gains 2^32 and so becomes
     * its unsigned equivalent; for example, -1 becomes 4,294,967,295.
     */
    public static long getUnsignedInt(long intPrimitive) {

        if (intPrimitive > 0)
            return intPrimitive;
        else
            return (long) Math.pow(2, 32) + intPrimitive;
    }

    @Override
    public short getDeviceConnectionType(DeviceID deviceID) {
        // The short value is whatever was stored with setSupportEncryptionDevice's connectionType
        // argument or other DBManager writes.
        return dbManager.getDeviceConnectionType(deviceID);
    }

    @Override
    public Device getSomfyRTXDevice(DeviceID deviceID) {
        // Same DBManager.getDevice call as getDeviceById, differing only in the flag, which is
        // true here.
        return dbManager.getDevice(deviceID,true);
    }

    @Override
    public long getLastMaxIdNumber() {
        return dbManager.getLastMaxIdNumber();
    }

    @Override
    public void updateJoinSceneUUID(TimedEvent timedEvent, String oldSceneUuid, String newSceneUuid){
        // The event and both scene UUIDs go to DBManager in one call, so old and new values are
        // handled together there.
        dbManager.updateJoinSceneUUID(timedEvent,oldSceneUuid,newSceneUuid);
    }

    @Override
    public List<Scene> getAllScenes() {
        return dbManager.getAllScenes();
    }

    @Override
    public String getDeviceNameByID(long deviceID) {
        return dbManager.getDeviceNameByID(deviceID);
    }

    @Override
    public boolean checkIsAllV2Device(){
        return dbManager.checkIsAllV2Device();
    }

    @Override
    public void addDeviceLoaction(DeviceID deviceID, NetConfig netConfig) {
        dbManager.addDeviceLoaction(deviceID,netConfig);
    }

    @Override
    public Location getDeviceLocation(DeviceID deviceID){
      return dbManager.getDeviceLocation(deviceID);
    }

    @Override
    public  Set<String> getV1DeviceFirmwareVersionList(){
        return  dbManager.getV1DeviceFirmwareVersionList();
    }

    @Override
    public void addOldSceneUuid(String oldSceneUuid) {
        // addOldSceneUuid, setNewSceneUUID and getNewUuidForOldUuid all key on the old scene UUID;
        // the mapping itself is kept entirely by DBManager.
        dbManager.addOldSceneUuid(oldSceneUuid);
    }

    @Override
    public void setNewSceneUUID(String oldSceneUuid, String newSceneUuid) {
        dbManager.setNewSceneUUID(oldSceneUuid, newSceneUuid);
    }

    @Override
    public String getNewUuidForOldUuid(String oldSceneUuid) {
        return dbManager.getNewUuidForOldUuid(oldSceneUuid);
    }

    @Override
    public List<TimedEvent> getAllSchedules(){
        return dbManager.getAllSchedules();
    }

    @Override
    public String getFirstDeviceName() {
        return dbManager.getFirstDeviceName();
    }

    @Override
    public String getFirstChannelName() {
        return dbManager.getFirstChannelName();
    }

    @Override
    public String getFirstSceneName() {
        return dbManager.getFirstSceneName();
    }

    @Override
    public String getFirstScheduleName() {
        return dbManager.getFirstScheduleName();
    }

    @Override
    public void updateLastModifiedTimeStamp(final DeviceID deviceId,int channelTimeStamp,int sceneTimeStamp,int scheduleTimeStamp){
        // One call carries three separate timestamps, for channels, scenes and schedules, all for
        // the same device.
        dbManager.updateLastModifiedTimeStamp(deviceId,channelTimeStamp,sceneTimeStamp,scheduleTimeStamp);
    }

    @Override
    public boolean checkAllDeviceFwuUptoDate(final String targetFWUVersion){
        // The target firmware version is compared inside DBManager; this layer only forwards the
        // string.
        return dbManager.checkAllDeviceFwuUptoDate(targetFWUVersion);
    }

    @Override
    public boolean checkIsV2DeviceFound(){
        return dbManager.checkIsV2DeviceFound();
    }

    @Override
    public void addChannelSunOnOffMode(DeviceID deviceID, int channelOrdinal, int enableDisableIndex) {
        dbManager.addChannelSunOnOffMode(deviceID,channelOrdinal,enableDisableIndex);
    }

    @Override
    public void removeChannelSunOnOffMode(DeviceID deviceID, int channelOrdinal, int enableDisableIndex) {
        dbManager.removeChannelSunOnOffMode(deviceID,channelOrdinal,enableDisableIndex);
    }

    @Override
    public void removeChannelSunOnOffMode(DeviceID deviceID, int channelOrdinal) {
        // This overload has no enableDisableIndex and forwards to DBManager's two-argument variant
        // instead of the three-argument one above.
        dbManager.removeChannelSunOnOffMode(deviceID,channelOrdinal);
    }

    @Override
    public boolean isSunOnOffEnabled(DeviceID deviceID, int channelOrdinal){
        return dbManager.isSunOnOffEnabled( deviceID, channelOrdinal);
    }

    @Override
    public void updateSunOnOffStatusFromIapi(DeviceID deviceID, int channelOrdinal, int iApiTst, int sunOnOffStatus) {
        // The iApiTst timestamp travels with the status, so DBManager gets both in one write.
        dbManager.updateSunOnOffStatusFromIapi(deviceID, channelOrdinal, iApiTst,sunOnOffStatus);
    }

    @Override
    public  JsonObject getSunOnOffStatus(DeviceID deviceID, int channelOrdinal){
        // The status comes back as a Gson JsonObject built by DBManager, not by this class.
        return dbManager.getSunOnOffStatus( deviceID, channelOrdinal);
    }

    @Override
    public int getSunOnOffLastModifiedTime(DeviceID deviceID, int channelOrdinal){
        return dbManager.getSunOnOffLastModifiedTime( deviceID, channelOrdinal);
    }

    @Override
    public Cursor getIotSceneCursor(String uuid) {
        return dbManager.getIotSceneCursor(uuid);
    }

    @Override
    public long getLastScheduleMaxIdNumber() {
        return dbManager.getLastScheduleMaxIdNumber();
    }

    @Override
    public boolean checkScheduleAlreadyExist(String eventUid, DeviceID nonIapiDeviceID) {
        // The check uses both the event UID and the device ID, so the same UID on a different
        // device is looked up separately.
        return dbManager.checkScheduleAlreadyExist(eventUid,nonIapiDeviceID);
    }

    @Override
    public void addOldScheduleUuid(String oldScheduleUuid) {
        // The schedule UUID map works like the scene one: the old UUID is the key passed to
        // addOldScheduleUuid, setNewScheduleUUID and getNewScheduleUuidForOldUuid, and
        // getOldScheduleUuidForNewUuid looks it up in reverse.
        dbManager.addOldScheduleUuid(oldScheduleUuid);
    }

    @Override
    public void setNewScheduleUUID(String oldScheduleUuid, String newScheduleUuid) {
        dbManager.setNewScheduleUUID(oldScheduleUuid,newScheduleUuid);
    }

    @Override
    public String getNewScheduleUuidForOldUuid(String oldScheduleUuid) {
        return dbManager.getNewScheduleUuidForOldUuid(oldScheduleUuid);
    }

    @Override
    public ArrayList<TimedEvent> getNonIApiDeviceList(Set<String> sceneUUIdList, DeviceID deviceID) {
        return dbManager.getNonIApiDeviceList(sceneUUIdList, deviceID);
    }

    @Override
    public void deleteScheduleSceneByDeviceId(long schdule_id, DeviceID deviceID) {
        dbManager.deleteScheduleSceneByDeviceId(schdule_id,deviceID);
    }

    @Override
    public ArrayList<Scene> getNonIapiScenes(Set<String> device_list) {
         return dbManager.getNonIapiScenes(device_list);
    }

    @Override
    public String getOldScheduleUuidForNewUuid(String newScheduleUuid) {
        return dbManager.getOldScheduleUuidForNewUuid(newScheduleUuid);
    }

    @Override
    public void updateDeviceConfigForceSave(DeviceID deviceID, boolean configForceSave) {
        // Stores the force-save flag per device, which checkIsDeviceNeedConfigForceSave reads back
        // below.
        dbManager.updateDeviceConfigForceSave(deviceID,configForceSave);
    }

    @Override
    public boolean checkIsDeviceNeedConfigForceSave(DeviceID deviceID) {
        return dbManager.checkIsDeviceNeedConfigForceSave(deviceID);
    }

    @Override
    public String getDeviceFirmwareVersion(DeviceID deviceID) {
        return dbManager.getDeviceFirmwareVersion(deviceID);
    }

    @Override
    public void getMigrationScheduleUuids() {
        // The method returns nothing, so anything DBManager.getMigrationScheduleUuids produces is
        // not passed back to the caller.
        dbManager.getMigrationScheduleUuids();
    }

    @Override
    public void setOldNewScheduleUUID(String oldScheduleUuid, String newScheduleUuid) {
        dbManager.setOldNewScheduleUUID(oldScheduleUuid,newScheduleUuid);
    }

    @Override
    public void updateTimedEventLastModTime(TimedEvent timedEvent, int timeStamp) {
        // The timestamp is written for the given event; updateSceneLastModTime below does the same
        // for a scene.
        dbManager.updateTimedEventLastModTime(timedEvent, timeStamp);
    }

    @Override
    public void updateSceneLastModTime(Scene scene, int timeStamp) {
        dbManager.updateSceneLastModTime(scene, timeStamp);
    }

    @Override
    public void nottifyDBChange(String notificationFrom) {
        // The notificationFrom label is forwarded unchanged to DBManager's method of the same
        // name.
        dbManager.nottifyDBChange(notificationFrom);
    }
}
