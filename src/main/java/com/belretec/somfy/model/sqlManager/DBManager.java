/*
 * Keeps one shared writable SQLite database open and fronts a set of per-table managers that all
 * hold that same database handle; most public methods simply forward to one of them. Changes to
 * devices, scenes and timed events can send an action-only broadcast so that screens reload their
 * data. The inner open helper builds every table on a fresh install. On upgrade it re-runs each
 * schema step inside its own try block and moves the old per-channel scene settings into a
 * per-device byte layout. clearDB drops the singleton and deletes the file, so the next
 * getInstance(Context) call builds a new database from scratch.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Command;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.EventSetVO;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.NetConfig;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.SceneSetVO;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class DBManager {

	public static final String TAG = "DBManager";
	/**
	 * Used for broadcasts, shared preferences, the package-name check in getChannelCursor and for
	 * deleting the database file.
	 */
	public Context context;
	/**
	 * Lazily set by getInstance(Context) and reset to null by clearDB; every manager below is
	 * created once per instance and shares its db handle.
	 */
	public static DBManager instance;
	// Database fields
	private SQLiteDatabase db;
	/**
	 * The same name is passed to deleteDatabase in clearDB, so both always refer to the one file.
	 */
	private static final String DB_NAME = "windriver_somfy";
	/**
	 * Raising this number makes the open helper call onUpgrade on existing installs, with this
	 * value passed as newVersion.
	 */
	private static final int DB_VERSION = 16;
	DeviceDBManager deviceManager;
	ChannelDBManager channelManager;
	NetConfigDBManager netConfigManager;
	SceneDBManager sceneManager;
	TimedEventsDBManager eventsManager;
	SceneChannelSettingsDBManager sceneChannelSettingsDBManager;
	UsedSceneDBManager usedSceneDBManager;
	DeviceEncryptionDBManager encryptionDBManager;
	SceneMigerationTable sceneMigerationTable; 
	ChannelSunOnOffModeDBManager channelSunOnOffModeDBManager;
	ScheduleMigerationTable scheduleMigerationTable;
	/**
	 * Returns null until getInstance(Context) has run at least once, and again after clearDB until
	 * the next getInstance(Context).
	 */
	public static DBManager getDBInstance() {
		return instance;
	}
	/**
	 * The context is only used when no instance exists; on later calls the argument is ignored and
	 * the existing instance is returned.
	 */
	public static DBManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new DBManager(ctx);
		}
		return instance;
	}
	private DBManager(Context ctx) {
		context = ctx;
		// getWritableDatabase runs onCreate or onUpgrade before it returns, so the db field is
		// still unset during those callbacks; the migration helpers therefore take the database as
		// a parameter.
		db =  new CustomSQLiteOpenHelper(context).getWritableDatabase();
		// Channel and net-config managers are built first because the device manager receives both
		// in its constructor.
		channelManager = new ChannelDBManager(db);
		netConfigManager = new NetConfigDBManager(db);
		deviceManager = new DeviceDBManager(db, channelManager, netConfigManager,context);
		usedSceneDBManager = new UsedSceneDBManager(db);
		sceneChannelSettingsDBManager = new SceneChannelSettingsDBManager(db,null);
		sceneManager = new SceneDBManager(db, sceneChannelSettingsDBManager,usedSceneDBManager);
		sceneChannelSettingsDBManager.setSceneDbManager(sceneManager);
		// The timed-event manager needs the scene manager, so it must be created after it.
		eventsManager = new TimedEventsDBManager(db, sceneManager);
		encryptionDBManager = new DeviceEncryptionDBManager(db);
		sceneMigerationTable = new SceneMigerationTable( db );
		channelSunOnOffModeDBManager = new ChannelSunOnOffModeDBManager( db );
		scheduleMigerationTable = new ScheduleMigerationTable( db );

	}

	/**
	 * Any code still holding this object keeps sub-managers that point at the closed handle; it
	 * must call getInstance(Context) again to get a working instance on a new, empty file.
	 */
	public void clearDB() {
		instance = null;
		 if (db != null) {
             db.close();
 			
		 }
		context.deleteDatabase(DB_NAME);

	}
	
	/**
	 * Sends a broadcast that carries only the action. The actions used are
	 * com.belretec.somfy.device, com.belretec.somfy.scene and com.belretec.somfy.tEvent.
	 */
	public void nottifyDBChange(String action){
		// The intent carries no extras, so receivers learn only which kind of data changed and
		// must re-query the database themselves.
		Intent intent = new Intent();
		intent.setAction(action);
		context.sendBroadcast(intent);
	}
	
	/**
	 * add devices in db
	 * @param device
	 * @param notifyUI true to notify UI when devices list has changed.
	 * @return if the device is added in DB 
	 */
	public boolean addDevice(Device device,boolean notifyUI){
		// If a row with this id already exists, the device goes through updateDevice with
		// setDeviceTime false, so its channels are padded or trimmed and written too, and true is
		// returned. Otherwise the result of the insert is returned.
		boolean isAdd;
		// Only the device's existence matters here, so its channels are not loaded.
		if (deviceManager.getDevice(device.getId(),false) != null) {
			updateDevice(device, false,notifyUI);
			isAdd = true;
		} else {
			isAdd = deviceManager.addDevice(device);
			//broadCast message to update the UI if the device has a name
			if(device!=null && device.getName()!=null && device.getName().trim().length()>0){
				if(notifyUI){					
				    nottifyDBChange("com.belretec.somfy.device");
				}
			}
		}
		return isAdd;
	}
	
	/**
	 * Removes the device row, its net config, each of its channel rows and its scene channel
	 * settings, then always broadcasts. Scenes and schedules themselves are removed separately
	 * through deleteDeviceScenes and deleteDeviceSchedules.
	 */
	public void deleteDevice(DeviceID devID) {
		deviceManager.deleteDevice(devID);
		netConfigManager.deleteNetConfig(devID);
		List<Long> chanIds = channelManager.getChannelIdsforDevice(devID);
		for (Long id : chanIds) {
			channelManager.deleteRow(id);
		}
		sceneChannelSettingsDBManager.deleteRowByDeviceId(devID);
		nottifyDBChange("com.belretec.somfy.device");
	}
	/**
	 * update the device data in DB.
	 * @param device  
	 * @param setDeviceTime if passed true then only the device row is updated and the channels are ignored.
	 * @param notifyUI
	 */
	public void updateDevice(Device device,boolean setDeviceTime,boolean notifyUI ) {
		// The device row is written first. With setDeviceTime false, the caller's own channel list
		// is then changed in place to exactly FIELD_CHANNEL_COUNT entries, and every entry is
		// written.
		deviceManager.updateDevice(device);	
		Log.d("SomfyRTX","---------->updateDevice - setDeviceTime" + setDeviceTime + " ");
		if(!setDeviceTime){
			List<Channel> channels;
			//pad or trim the channel list to exactly FIELD_CHANNEL_COUNT channels
			if(device.getChannels().size() != ProtoConstants.FIELD_CHANNEL_COUNT)
			{									
				// Padding adds channels with indexes from the current size up to the count, each
				// with type 0. For example, with 3 channels and a count of 16, indexes 3 to 15 are
				// added.
				if (device.getChannels().size() < ProtoConstants.FIELD_CHANNEL_COUNT) {
					for (int i = device.getChannels().size(); i < ProtoConstants.FIELD_CHANNEL_COUNT; i++) {
						Channel c = new Channel(device.getId(), i);							
						c.setType(0); 
						device.getChannels().add(c);							
					}
				} else {								
					// Trimming walks from the end down to the count, so removing by index never
					// shifts an entry that is still waiting to be removed.
					for (int i = device.getChannels().size()-1; i >= ProtoConstants.FIELD_CHANNEL_COUNT; i--) {
						device.getChannels().remove(i);
					}
				}				
			} 
			channels = device.getChannels();
			for (Channel channel : channels) {
				channelManager.updateChannel(channel);
				// A channel that is not programmed has its command in this device's scene settings
				// reset to CMD_NONE, so no scene keeps a command for it.
				if(!channel.isProgrammed()){
					sceneChannelSettingsDBManager.updateChannelCommandData(device.getId(),channel.getIndex(),CommandType.CMD_NONE.getCmdCode());
				}
			}
		}
		if(notifyUI){
			nottifyDBChange("com.belretec.somfy.device");
		}
	}
	
	/**
	 * The net config is read from its own table and then passed to getDeviceLocation, whose result
	 * is the config stored on the device. Returns null when no device row exists.
	 */
	public Device getDevice(DeviceID devID, boolean getChannels) {
		Device device = deviceManager.getDevice(devID, getChannels);
		if (device != null) {
			NetConfig netConfig = netConfigManager.getNetConfig(device.getId());
			NetConfig deviceLocation = deviceManager.getDeviceLocation(devID, netConfig);
			device.setNetConfig(deviceLocation);
		}
		return device;
	}
	
	public Device getDeviceByBaseAddr(String baseAddr) {
		return deviceManager.getDeviceByBaseAddr(baseAddr);
	}
	
	public List<Device> getAllDevices(boolean flag) {
		return deviceManager.getAllDevices(flag);
	}
	
	public int getDevicesCount() {
		return deviceManager.getCount();
	}
	/**
	 * The returned cursor belongs to the caller, who must close it.
	 */
	public Cursor getDeviceCursor(DeviceID deviceId) {
		return deviceManager.getIconWithEarsCursor(deviceId, false);
	}
	/**
	 * Passes no device id and true, so the cursor also covers devices without a name.
	 */
	public Cursor getDeviceCursorIncludeEmptyName() {
		return deviceManager.getIconWithEarsCursor(null,true);
	}
	
	public void deleteChannel(int id){
		channelManager.deleteRow(id);
	}
	
	public Channel getChannel(long chanID) {
		return channelManager.getChannel(chanID);
	}
	public Cursor getChannelCursor(long devID, boolean acceptEmptyName) {		
		// Whether the app package counts as the Simu variant is passed through to the channel
		// query, along with acceptEmptyName.
		return channelManager.getIconWithEarsCursor(devID, SomfyApplication.isSimu(context.getPackageName()), acceptEmptyName);
	}
	
	
	public Scene getScene(long sceneID) {
		return sceneManager.getScene(sceneID);
	}
	public Scene getScene(String sceneUUID) {
		return sceneManager.getScene(sceneUUID);
	}
	
	public Cursor getSceneCursor() {
		return sceneManager.getSceneCursor();
	}
	/**
	 * The scene is stored whatever notifyUI is; the flag only decides whether the scene broadcast
	 * is sent. setSceneTime is passed through unchanged.
	 */
	public void addScene(Scene scene,boolean setSceneTime,boolean notifyUI){
		sceneManager.addScene(scene,setSceneTime);
		if(notifyUI){
		     nottifyDBChange("com.belretec.somfy.scene");
		}
	}
	
	public void updateScene(Scene scene,boolean setSceneTime,boolean notifyUI) {
		sceneManager.updateScene(scene,setSceneTime);
		if(notifyUI){
	        nottifyDBChange("com.belretec.somfy.scene");
		}
	}
	
	public void deleteScene(long sceneID,boolean notifyUI) {
		sceneManager.deleteScene(sceneID);
		if(notifyUI){
	          nottifyDBChange("com.belretec.somfy.scene");
		}
		
	}

	public SceneSetVO getDeviceScenes(DeviceID deviceId) {
		return sceneManager.getDeviceScenes(deviceId);
	}
	
	public int getDeviceScenesCount(DeviceID deviceId){
		return sceneManager.getDeviceSceneCount(deviceId);
	}
	
	public void addChannelSetting(SceneChannelSettings setting) {
		sceneChannelSettingsDBManager.addSceneChannelSetting(setting);
	}


	public void deleteChannelSetting(SceneChannelSettings sceneChannelSetting){
		sceneChannelSettingsDBManager.removeChannelCommandForSettings(sceneChannelSetting);
	}

	public SceneChannelSettings getExistSceneChannelData(long sceneId, DeviceID deviceId) {
		return sceneChannelSettingsDBManager.getExistSceneChannelData(sceneId, deviceId);
	}
	public ArrayList<DeviceID> getSceneDeviceIdList(long sceneId) {
		return sceneChannelSettingsDBManager.getSceneDeviceIdList(sceneId);
	}
	public boolean checkIotSceneExist(String sceneUUID,DeviceID deviceId) {
		return sceneChannelSettingsDBManager.checkIotSceneExist(sceneUUID,deviceId);
	}


	public Cursor getTEventCursor() {
		return eventsManager.getTimedEventCursor();
	}

	public List<TimedEvent> getTEventsforSceneId(String sceneUUID) {
		return eventsManager.getTEventsforSceneId(sceneUUID);
	}
	public List<String> getTEventsNameforSceneId(String sceneUUID) {
		return eventsManager.getTEventsNameforSceneId(sceneUUID);
	}
	
	/**
	 * Replaces the scene UUID that the given timed event is joined to, from oldScenId to
	 * newSceneId.
	 */
	public void updateJoinSceneUUID(TimedEvent te,String oldScenId , String newSceneId){
		eventsManager.updateJoinSceneUUID(te,oldScenId,newSceneId);
	}
	
	
	/**
	 * The timed-event methods below follow the scene pattern: the write always happens, and the
	 * tEvent broadcast is sent only when notifyUI is true.
	 */
	public void addTEvent(TimedEvent tEvent,boolean notifyUI){
		eventsManager.addTimedEvent(tEvent);
		if(notifyUI){
		    nottifyDBChange("com.belretec.somfy.tEvent");
		}
	}
	public void updateTEvent(TimedEvent tEvent,DeviceID devId,boolean notifyUI) {
		eventsManager.updateTimedEvent(tEvent, devId);
		if(notifyUI){
          nottifyDBChange("com.belretec.somfy.tEvent");
		}
	}
	public void deleteTEvent(long tEventID,boolean notifyUI) {
		eventsManager.deleteTimedEvent(tEventID);
		if(notifyUI){
            nottifyDBChange("com.belretec.somfy.tEvent");
		}
	}
	public TimedEvent getTEvent(long tEventID) {
		// The long-id lookup passes null as the second argument to the event manager.
		return eventsManager.getTimedEvent(tEventID, null);
	}
	
	public TimedEvent getTEvent(String tEId) {
		return eventsManager.getTimedEvent(tEId);
	}

    /**
     * Hands out the shared event manager itself, for callers that need methods this class does not
     * forward.
     */
    public TimedEventsDBManager getTeventsManager(){
        return eventsManager;
    }
	/**
	 * converts a long to big-endian bytes, keeping only the leading bytes needed for the channels
	 *
	 * @return byte []
	 */
	public static byte[] longToBytes(long x) {
		// Fills the 8-byte buffer from the last index back, so index 0 holds the most significant
		// byte (big-endian).
		byte[] writeBuffer = new byte[8];
		for (int i = 7; i >= 0; i--) {
			writeBuffer[i] = (byte) (x & 0xFF);
			x >>= 8;
		}
		// The kept length is FIELD_CHANNEL_COUNT / 4 plus FIELD_CHANNEL_COUNT % 4. With a count of
		// 16 that is 4 + 0 = 4, so x = 0x0102030405060708 returns {01, 02, 03, 04}.
		int n = ProtoConstants.FIELD_CHANNEL_COUNT / 4 + (ProtoConstants.FIELD_CHANNEL_COUNT % 4);
		byte[] b = new byte[n];
		for (int i = 0; i < b.length; i++) {
			b[i] = writeBuffer[i];
		}
		return b;
	}

	private class TempSceneChannelData {
		DeviceID deviceId;
		String sceneUUID;
		byte[] channelData;

		private TempSceneChannelData(DeviceID deviceId, String sceneUUID, byte[] channelData) {
			this.deviceId = deviceId;
			this.sceneUUID = sceneUUID;
			this.channelData = channelData;
		}
	}

	/**
	 * onCreate runs only when the database file does not exist yet; onUpgrade runs when the stored
	 * schema version is lower than DB_VERSION.
	 */
	private class CustomSQLiteOpenHelper extends SQLiteOpenHelper {

		private Context context;

		public CustomSQLiteOpenHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
			context = ctx;
		}

		public void onCreate(SQLiteDatabase db) {
			// A fresh install stores Integer.MAX_VALUE under both version keys, while an upgrade
			// from schema version 14 or lower stores 119 under the first key, so the two paths
			// leave different values behind. commit() writes synchronously.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			/*
			 * Initialize the stored app version keys with Integer.MAX_VALUE
			 */
			prefs.edit().putInt("Pref_App_Version_Key", Integer.MAX_VALUE).commit();

			prefs.edit().putInt("Pref_App_Version_Key_for_5.1_app", Integer.MAX_VALUE).commit();
			Log.i(TAG, "creating tables");
			// A table added to the schema needs a create statement here for new installs and
			// another one in onUpgrade for existing databases.
			db.execSQL(DeviceDBManager.getCreateTableString());
			db.execSQL(NetConfigDBManager.getCreateTableString());
			db.execSQL(ChannelDBManager.getCreateTableString());
			db.execSQL(SceneChannelSettingsDBManager.getCreateTableString());
			db.execSQL(SceneDBManager.getCreateTableString());
			db.execSQL(TimedEventsDBManager.getCreateTableString());
			db.execSQL(TimedEventsDBManager.getCreateJoinTableString());
			db.execSQL(UsedSceneDBManager.getCreateTableString());
			db.execSQL(DeviceEncryptionDBManager.getCreateTableString());
			db.execSQL(DeviceDBManager.getCreateDeviceLocationTableString());
			db.execSQL(SceneMigerationTable.getCreateTableString());
			db.execSQL(ChannelSunOnOffModeDBManager.getCreateTableString());
			db.execSQL(ScheduleMigerationTable.getCreateTableString());
		}

		/**
		 * Most steps ignore oldVersion and run on every upgrade, each in its own try block. When
		 * one fails, for example because ALTER TABLE ADD COLUMN finds the column already there,
		 * the error is logged or dropped and the later steps still run.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			
			/*
			 * add the new version fields in the device table.
			 */
			 
			try{
				db.execSQL(DeviceDBManager.ADD_HW_VERSION_COLUMN_QRY);
				Log.i(TAG, ">>>>>>>>>>>>>Added new fields in Device table<<<<<<<<<<<<<<<<");
			}catch(Exception e){
				e.printStackTrace();
	        	Log.e(TAG, e.getMessage()+"");
			}
			try{
				db.execSQL(DeviceDBManager.ADD_COLOR_MAJOR_VERSION_COLUMN_QRY);
				Log.i(TAG, ">>>>>>>>>>>>>Added new fields in Device table<<<<<<<<<<<<<<<<");
			}catch(Exception e){
				e.printStackTrace();
	        	Log.e(TAG, e.getMessage()+"");
			}
			
			try{
				db.execSQL(DeviceDBManager.ADD_COLOR_MINOR_VERSION_COLUMN_QRY);
				Log.i(TAG, ">>>>>>>>>>>>>Added new fields in Device table<<<<<<<<<<<<<<<<");
			}catch(Exception e){
				e.printStackTrace();
	        	Log.e(TAG, e.getMessage()+"");
			}
			/*add Device force Save column*/
			try{
				// This catch and several below are empty, so a failure here leaves no log entry.
				db.execSQL(DeviceDBManager.ADD_DEVICE_FORCE_SAVE_COLUMN_QRY);
				Log.i("DeviceForceSave", ">>>>>>>>>>>>>Added Force Save new fields in Device table<<<<<<<<<<<<<<<<");
			}catch(Exception e){ 
			}
			
			/*Add sun on/off last mod time and status columns*/
			try{
				db.execSQL(ChannelSunOnOffModeDBManager.ADD_LAST_MOD_TIME_COLUMN_QRY);
				SomfyLog.d(TAG, "Added last mod time in Sun on off");
			}catch(Exception e){				
			}
			try{
				db.execSQL(ChannelSunOnOffModeDBManager.ADD_STATUS_QRY);
				SomfyLog.d(TAG, "Added status in Sun on off");
			}catch(Exception e){				
			}
			
			/*Added new Device Location table*/
			try {
				// Create statements for tables added in later versions are run again on every
				// upgrade; any exception, such as the table already existing, is caught.
				db.execSQL(DeviceDBManager.getCreateDeviceLocationTableString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage() + "");
			}
			try {
				db.execSQL(SceneMigerationTable.getCreateTableString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				db.execSQL(ScheduleMigerationTable.getCreateTableString());
			} catch (Exception e) {
			}
				
				try{
					db.execSQL(UsedSceneDBManager.getCreateTableString());
				} catch (SQLException e) {
					e.printStackTrace();
				}

			// These blocks compare only the version numbers passed in by the open helper.
			if (oldVersion <= 7 && newVersion == 9) {
				try {
					PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt("Pref_App_Version_Key", 119).commit();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			if (newVersion == 10) {
				try {
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putInt("Pref_App_Version_Key", 119).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (newVersion == 11) {
				try {
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putInt("Pref_App_Version_Key", 119).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			/*
			 * Store the app versionCode when upgrading from an old db version.
			 */	
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SomfyLog.d(TAG, "oldVersion : " + oldVersion + " newVersion : " + newVersion+ " Stored App version Code : " + prefs.getInt("Pref_App_Version_Key", -1));
				// For any database at schema version 14 or lower, the key is set to 119 whatever
				// it held before; the log line above records the previous value first.
				if (oldVersion <= 14) {
					SomfyLog.d(TAG, "App updated from 5.7");
					prefs.edit().putInt("Pref_App_Version_Key", 119).commit();
				}
			}catch(Exception e){
				
			}
			try {
				db.execSQL(ChannelSunOnOffModeDBManager.getCreateTableString());
			} catch (Exception e) {
			}
			try {
				// Alters the timed-events table; an SQLException, for instance on a repeated run,
				// is only printed.
				db.execSQL(TimedEventsDBManager.getAlterTableString());
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				/*create Device support Encryption table*/
				db.execSQL(DeviceEncryptionDBManager.getCreateTableString());
			} catch (SQLException e) {
				e.printStackTrace();
			}
				
				/* migrate the old channel settings of each scene into the scene channel settings table */
				try {
					db.execSQL(SceneChannelSettingsDBManager.getCreateTableString());
					
					Cursor cursor = db.query("scene_table", new String[] { "id", "uuid" }, null, null, null, null, null, null);
					String qry ="";
				
					if(cursor!=null){
						if(cursor.moveToFirst()){
							
							do{
								// A new map is made for each scene; insertion order decides the
								// order in which per-device rows are inserted.
								LinkedHashMap<DeviceID, byte[]> devDataMap = new LinkedHashMap<DeviceID, byte[]>(); 
								
								// The scene id is a long read from the database and concatenated
								// straight into the SQL.
								qry = "SELECT channel_id, command_id FROM channel_settings_table WHERE scene_id ="+cursor.getLong(0);
								Cursor chanCursor = db.rawQuery(qry, null);
								if (chanCursor != null) {
									if (chanCursor.moveToFirst()) {
										do {
											// A channel id with no row in channel_table gives
											// null, and that channel's setting is skipped.
											Channel channel = getDeletedTableChannel(db,chanCursor.getLong(0));
											Command command = getSceneChannelCommand(db,chanCursor.getLong(1));
											
											if (channel != null) {
												
												if(devDataMap.containsKey(channel.getDeviceId()))
												{
													// A device already in the map has its array updated
													// at this channel's index. A device seen for the
													// first time starts from
													// Scene.getEmptySceneChannelByte(). A missing
													// command counts as type 0.
													devDataMap.put(channel.getDeviceId(), SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(devDataMap.get(channel.getDeviceId()), channel.getIndex(), command == null ? 0 : command.getType()));
										
												}else
												{
													devDataMap.put(channel.getDeviceId(), SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(Scene.getEmptySceneChannelByte(), channel.getIndex(), command == null ? 0 : command.getType()));
												}
												
											}
										} while (chanCursor.moveToNext());
									}
									chanCursor.close();
								}
								for (DeviceID tmpId :devDataMap.keySet()) {
									insertSceneChannelTable(db,cursor.getLong(0),tmpId, cursor.getString(1), devDataMap.get(tmpId));
								}
								
								}while(cursor.moveToNext());
							
							
						}if(cursor!=null){
							cursor.close();
						}
						
					}
					// Runs only after every scene has been converted without an exception; if
					// scene_table has no rows, the old table is still dropped.
					db.execSQL("DROP TABLE IF EXISTS channel_settings_table;");
										
				} catch (Exception e) {
					e.printStackTrace();
				}	
			
			try{
			// commands_table is dropped only after the migration above, because
			// getSceneChannelCommand reads from it while converting.
			db.execSQL("DROP TABLE IF EXISTS commands_table;");
			}catch (Exception e) {
				e.printStackTrace();
			}	

		
			
		}
	}

	

	/**
	 * Writes one scene_channel_settings_table row for a scene and device, storing the device id as
	 * a long and the channel command bytes as a blob.
	 */
	private void insertSceneChannelTable(SQLiteDatabase db,long sceneId,DeviceID deviceId,String sceneUUID,byte[] channelData)
	{
		ContentValues values = new ContentValues();
		values.put("scene_id", sceneId);
		values.put("device_id", deviceId.toLong());
		values.put("scene_uuid",sceneUUID);
		values.put("scene_commands_data",channelData);
		
		db.insert("scene_channel_settings_table", null, values);
	}



	
	/**
	 * Reads a channel from the old channel_table by its primary id, using the database passed in
	 * from onUpgrade. Returns null when there is no row or an SQLException occurs, and always
	 * closes the cursor.
	 */
	private Channel getDeletedTableChannel(SQLiteDatabase db,long id) {
		Cursor cursor = null;
		String whereClause = "id" + "=" + id;
		Channel channel = null;
		try {
			cursor = db.query("channel_table", new String[] { "id", "name", 
					"type", "position", "ready","device_id" }, whereClause, null, null,
					null, null,null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					channel = new Channel();
					channel.setId(cursor.getInt(0));
					channel.setName(cursor.getString(1));
					channel.setType(cursor.getInt(2));
					// The stored position becomes the channel index, and a ready value of 1 marks
					// the channel as programmed.
					channel.setIndex(cursor.getInt(3));
					channel.setProgrammed(cursor.getInt(4) == 1 ? true : false);
					channel.setDeviceId(DeviceID.fromLong( cursor.getLong(5)));
				}
			}
		} catch (SQLException e) {
			SomfyLog.e("DB ERROR", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return channel;
	}
	
	/**
	 * Looks up a command by id in commands_table on the given database. Returns null when no row
	 * matches or the query fails.
	 */
	public Command getSceneChannelCommand(SQLiteDatabase db,long id) {
		Cursor cursor = null;
		String whereClause = "id" + "=" + id;
		Command command = null;
		try {
			cursor = db.query("commands_table", new String[] {"id", "name", "Type"},
					whereClause, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				command = new Command();
				command.setId(cursor.getInt(0));
				command.setName(cursor.getString(1));
				command.setType(cursor.getInt(2));
			}
		} catch (SQLException e) {
			SomfyLog.e("DB ERROR", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return command;
	}
	
	public Set<IDeviceAccessData> getDeviceAccessData(Set<DeviceID> devIDs) {
		return deviceManager.getAccessData(devIDs);
	}	

	public Set<DeviceID> getDeviceIDList() {
		return deviceManager.getDeviceIDList();
	}

	public  Set<IDeviceAccessData> getTEventDevices(long eventId) {
		return eventsManager.getDevices(eventId);
	}	
	
	public EventSetVO getDeviceTEvents(DeviceID deviceId) {
		return eventsManager.getEvents4Device(deviceId);
	}	

	public int getDeviceTEventsCount(DeviceID deviceId){
		return eventsManager.getDeviceSchedulesCount(deviceId);
	}
	
	public void updateLastScenesModTs(Set<IDeviceAccessData> ids, int ts) {
		deviceManager.updateLastScenesModTs(ids, ts);
	}
	
	public void updateLastEventsModTs(Set<IDeviceAccessData> ids, int ts) {
		deviceManager.updateLastEventsModTs(ids, ts);
	}	
	
	/**
	 * update the device id in the device table and in the channel table.
	 * @param currentDevId
	 * @param newDevId
	 */
	public void updateDeviceId(DeviceID currentDevId, DeviceID newDevId) {
		// Rewrites the device id in only two places: the device row and every channel row of the
		// device. Other tables keyed by device id keep the old value.
		try {
			{
				ContentValues values = new ContentValues(1);
				values.put("id", newDevId.toLong());
				int numRows = db.update("devices_table", values,
						"id" + " = " + currentDevId.toLong(), null);
				if (numRows != 1)
					SomfyLog.w("DBManager", "updateDeviceId - sql update returned " + numRows);
			}
			{
				ContentValues values = new ContentValues(1);
				values.put("device_id", newDevId.toLong());
				int numRows = db.update("channel_table", values, "device_id" + " = "
						+ currentDevId.toLong(), null);
				// For channel_table the count is the number of the device's channel rows, so any
				// count other than 1 is logged as a warning.
				if (numRows != 1)
					SomfyLog.w("DBManager", "updateDeviceId - sql update returned " + numRows);
			}
		} catch (SQLException e) {
			SomfyLog.w("DBManager", "updateDeviceId - " + e);
			e.printStackTrace();
		}
		// Sent even when an update above threw and was caught.
		nottifyDBChange("com.belretec.somfy.device");
	}
	
	public int getEventsCount4Scene(String sceneUUID){
	  return eventsManager.getEventsCount4Scene(sceneUUID);
	}

	/**
	 * Unlike deleteDeviceScenes, this always broadcasts the scene change.
	 */
	public void deleteAllScene() {
		sceneManager.deleteAllScenes();
		nottifyDBChange("com.belretec.somfy.scene");
	}
	
	  /**
     * Delete the scenes related to the device
     * not deleting all scene@see {@link DBManager#deleteAllScene()}
     * @param devID
     */
    public void deleteDeviceScenes(DeviceID devID){
       sceneManager.deleteDeviceScenes(devID);
    }
	
	public void deleteAllTimedEvents() {
		eventsManager.deleteAllTimedEvents();
		nottifyDBChange("com.belretec.somfy.tEvent");
	}
	
    
	 /**
     * 
     * Delete the Scheduled scenes related to the device
     * not deleting all schedules@see {@link DBManager#deleteAllTimedEvents()}
     * 
     * @param devID
     */
    public void deleteDeviceSchedules(DeviceID devID){
  	  eventsManager.deleteDeviceTimedEvents(devID);
    }
    
    
	/** Delete the device, channels and associated scenes
     * 
     * @param device
     */
    public void deleteDeviceDetails(Device device) {
		// Channel rows are deleted using the ids in the passed device's channel list rather than a
		// database query, so only channels loaded into that object are removed. No net-config
		// delete is made here.
		deviceManager.deleteDeviceDetails(device);
		
		for(Channel chan:device.getChannels()){
			channelManager.deleteRow(chan.getId());
		}	
    	sceneChannelSettingsDBManager.deleteRowByDeviceId(device.getId());
    	
    	nottifyDBChange("com.belretec.somfy.device");
    }
    
    /**
     * Both ids need existing device rows whose channel lists hold at least FIELD_CHANNEL_COUNT
     * entries. A null device or a shorter list throws an exception that the SQLException catch
     * does not handle.
     */
    public void restoreDevice(DeviceID oldDeviceId,DeviceID newDeviceID ) {
		try {
			Device fromDevice = getDevice(oldDeviceId, false);			
			Device toDevice= getDevice(newDeviceID, false);
			
			for (int index = 0; index < ProtoConstants.FIELD_CHANNEL_COUNT; index++) {
				Channel fromChannel = fromDevice.getChannels().get(index);
				Channel toChannel = toDevice.getChannels().get(index);
				// Copies enabled, programmed, name, type and index from each old channel onto the
				// new device's channel at the same position, then writes that channel.
				toChannel.setEnabled(fromChannel.isEnabled());
				toChannel.setProgrammed(fromChannel.isProgrammed());
				toChannel.setName(fromChannel.getName());
				toChannel.setType(fromChannel.getType());
				toChannel.setIndex(fromChannel.getIndex());
				channelManager.updateChannel(toChannel);
			}
			toDevice.setName(fromDevice.getName());
			// Seconds since the epoch, cast to int, mark the channel data of the restored device
			// as changed now.
			int channelTS = (int) (System.currentTimeMillis() / 1000);
			toDevice.setLastChanUpdateTs(channelTS);
			SomfyLog.d("DeviceDB","update device scene time>>>>>>>>>>"+"\t"+1);
			// The scene and timed-event timestamps are set to their own current values, so only
			// the channel timestamp and name change in the device row.
			toDevice.setLastScenesUpdateTs(toDevice.getLastScenesUpdateTs());
			toDevice.setLastTeventsUpdateTs(toDevice.getLastTeventsUpdateTs());
			deviceManager.updateDevice(toDevice);
		} catch (SQLException e) {
			SomfyLog.w("DBManager", "updateDeviceId - " + e);
			e.printStackTrace();
		}
		nottifyDBChange("com.belretec.somfy.device");
		
	}

	public ArrayList<TimedEvent> getTimedEventForDay(int weekDayNumber) {
		return eventsManager.getScheduledEventForDay(weekDayNumber);
	}

	public void addLastUsedSceneInDB(long sceneId, long device_ID) {
		usedSceneDBManager.addLastUsedScene(sceneId, device_ID);
	}

	public void deleteUsedSceneFromDB(long deviceId) {
		usedSceneDBManager.deleteUsedSceneFromDb(deviceId);
	}

	public ArrayList<Long> getLastUsed2ScenesFromDB() {
		return usedSceneDBManager.getLastUsed2Scene();
	}
	
	/**
	 * set the listener to listen db changes for last used scene of a device.
	 * provide null to unset the listener.
	 * @param listener
	 */
	public void setLastUsedSceneDBListener(UsedSceneDBManager.LastUsedSceneDBChangeListener listener){
		usedSceneDBManager.setDBChangedListener(listener);
	}
	
	public void setScheduleDBChangeListener(TimedEventsDBManager.OnScheduleDataChangeListener scheduleDataChangeListener){
		eventsManager.setScheduleDbChangeListener(scheduleDataChangeListener);
	}
	public List<TimedEvent> getScheduleForSceneWithDevice(String sceneUUID,DeviceID deviceId){
		return eventsManager.getScheduleForSceneIdWithDevice(sceneUUID, deviceId);
	}
	 
	/**
	 * save the encryption support info of a device
	 * @param deviceId
	 * @param value
	 * @param protoType
	 */
	
	
	public void insertSupportEncryptionDevice(DeviceID deviceId,boolean value,short protoType){
		// Stores the device id as a long together with the encryption flag and protocol type.
		encryptionDBManager.insertEncryptionSupportDevice(deviceId.toLong(), value,protoType);	
	}
	
	public boolean checkIsDeviceSupportEncryption(DeviceID deviceId){
		return encryptionDBManager.isDeviceSupportEncryption(deviceId);
	}

	public  short getDeviceConnectionType(DeviceID deviceId){
		return encryptionDBManager.getDeviceConnectionType(deviceId);
	}

	/**@see {@link DeviceDBManager#updateDeviceHwVersionDetails(DeviceID, int, byte, byte, boolean)}**/
	public void setDeviceHardwareInfoDetails(DeviceID deviceId,int buildNo,byte lclMajorVersion,byte lclMinorversion,boolean hardwareUpdateOnly){
        deviceManager.updateDeviceHwVersionDetails(deviceId, buildNo, lclMajorVersion,lclMinorversion,hardwareUpdateOnly);
	}
	
	public ProtoConstants.DeviceConfiguration getDeviceConfigurationById(DeviceID deviceId) {
		
		return deviceManager.getDeviceConfigurationById(deviceId);
	}
		
	/**
	 * 
	 * get the last Scene MaxId created
	 * @return long lastMaxId Number
	 */	
	public long getLastMaxIdNumber(){
		return sceneManager.getLastMaxIdNumber();
	}
	
	public List<Scene> getAllScenes() {
		return sceneManager.getAllScenes();
	}
	
	public  String getDeviceNameByID(long deviceId) {
		return deviceManager.getDeviceNameByID(deviceId);
	}

    public boolean checkIsAllV2Device() {
      return deviceManager.checkIsAllV2Device();
    }

	public void addDeviceLoaction(DeviceID deviceId, NetConfig netConfig) {
        deviceManager.addDeviceLoaction(deviceId,netConfig);
	}
	
	public Location getDeviceLocation(DeviceID deviceId){
		return deviceManager.getDeviceLocation(deviceId);
	}

    public Set<String> getV1DeviceFirmwareVersionList() {
        return deviceManager.getV1DeviceFirmwareVersionList();
    }
    
    /**
     * The two scene migration methods below record an old scene UUID first and attach its new UUID
     * later; getNewUuidForOldUuid reads that mapping.
     */
    public void addOldSceneUuid(String oldSceneUuid){
    	sceneMigerationTable.addOldSceneUuid(oldSceneUuid);
    }
    
    public void setNewSceneUUID(String oldSceneUuid, String newSceneUuid){
    	sceneMigerationTable.setNewSceneUUID(oldSceneUuid, newSceneUuid);
    }
    
    public String getNewUuidForOldUuid(String oldSceneUuid){
    	return sceneMigerationTable.getNewUuidForOldUuid(oldSceneUuid);
    }
    
 public List<TimedEvent> getAllSchedules(){
    	
    	return eventsManager.getAllTimedEvents();
    }

   
    
    public String getFirstDeviceName(){
    	return deviceManager.getFirstDeviceName();
    }

   
    public  String getFirstChannelName(){
    		return channelManager.getFirstChannelName();
    }
    
    public String getFirstSceneName(){
    	return sceneManager.getFirstSceneName();
    }
   
    public String getFirstScheduleName(){
    	return eventsManager.getFirstScheduleName();
    }

	/**
	 * Writes the channel, scene and schedule timestamps of one device in a single call.
	 */
	public void updateLastModifiedTimeStamp(DeviceID deviceId, int channelTimeStamp, int sceneTimeStamp, int scheduleTimeStamp) {
        deviceManager.updateLastModifiedTimeStamp(deviceId,channelTimeStamp,sceneTimeStamp,scheduleTimeStamp);
	}

    public boolean checkAllDeviceFwuUptoDate(String latestVersionMin) {
        return deviceManager.checkAllDeviceFwuUptoDate(latestVersionMin);
    }

	public boolean checkIsV2DeviceFound() {
		return deviceManager.checkIsV2DeviceFound();
	}

	public boolean checkIsV1V2DeviceFound(){
		return deviceManager.checkIsV1V2DeviceFound();
	}
	
	/**@see {@link ChannelSunOnOffModeDBManager#addChannelSunOnOffMode(DeviceID, int, int)}*/
    public void addChannelSunOnOffMode(DeviceID deviceId,int channelIndex, int status){
    	channelSunOnOffModeDBManager.addChannelSunOnOffMode(deviceId, channelIndex, status);
    }
    
    public void removeChannelSunOnOffMode(DeviceID  deviceId,int channelIndex, int status){
    	channelSunOnOffModeDBManager.removeChannelSunOnOffMode(deviceId, channelIndex, status);
    }
    
    public void removeChannelSunOnOffMode(DeviceID  deviceId,int channelIndex){
    	channelSunOnOffModeDBManager.removeChannelSunOnOffMode(deviceId, channelIndex);
    }
    
    /*check is channel index has present in channel sun on off table*/
    public boolean isSunOnOffEnabled(DeviceID deviceId,int channelIndex){
    	return channelSunOnOffModeDBManager.isSunOnOffEnabled(deviceId, channelIndex);
    }
    
    /**
     * Update sunon/ sunoff status record in app db from IAPI request
     * this api will also update the last mod time  
     * 
     * @param deviceId
     * @param channelIndex
     * @param onOffStatus
     * @param lastModTime
     * 
     */
    public void updateSunOnOffStatusFromIapi(DeviceID  deviceId,int channelIndex,int lastModTime,int onOffStatus){
    	channelSunOnOffModeDBManager.updateSunOnOffStatusFromIapi(deviceId, channelIndex, lastModTime, onOffStatus);
    }
    
    /** Get sun on off status and last modified value in JSON format for the passed device channel index*/
    public JsonObject getSunOnOffStatus(DeviceID deviceId,int channelIndex){
    	return channelSunOnOffModeDBManager.getSunOnOffStatus(deviceId, channelIndex);
    }
    
    /**
     * Get Sun Sunon off status last mod time
     * @param deviceId
     * @param channelIndex
     * @return last mod time
     */
    public int getSunOnOffLastModifiedTime(DeviceID deviceId,int channelIndex){
    	return channelSunOnOffModeDBManager.getSunOnOffLastModifiedTime(deviceId, channelIndex);
    }
	public Cursor getIotSceneCursor(String deviceUUID) {
		return sceneManager.getIotSceneCursor(deviceUUID);
	}
    
    
    public long getLastScheduleMaxIdNumber(){
    	return eventsManager.getLastScheduleMaxIdNumber();
    }	
    
    /* We check the schedule present in local db  */  
	public boolean checkScheduleAlreadyExist(String scheduleCreatedUUID, DeviceID devId){
	   return  eventsManager.checkScheduleAlreadyExist(scheduleCreatedUUID, devId); 
	}

	/**
	 * The schedule migration table keeps old-to-new schedule UUID pairs in the same way scene
	 * UUIDs are kept above, and can be read in either direction.
	 */
	public void addOldScheduleUuid(String oldScheduleuuid) {
		scheduleMigerationTable.addOldScheduleUuid(oldScheduleuuid);
    	
	}
    
    public void setNewScheduleUUID(String oldScheduleUuid, String newScheduleUuid){
    	scheduleMigerationTable.setNewScheduleUUID(oldScheduleUuid, newScheduleUuid);
    }
    
    public String getNewScheduleUuidForOldUuid(String oldScheduleUuid){
    	return scheduleMigerationTable.getNewScheduleUuidForOldUuid(oldScheduleUuid);
    }

	public ArrayList<TimedEvent> getNonIApiDeviceList(Set<String> iotDevices, DeviceID deviceId) {
		 return eventsManager.getNonIApiDeviceList(iotDevices, deviceId);
	}

	/**
	 * Removes the schedule joins of the given id for this device.
	 */
	public void deleteScheduleSceneByDeviceId(long id, DeviceID deviceId) {
		 eventsManager.deleteJoinSceneTEvents(id, deviceId);
	}
	
	public ArrayList<Scene> getNonIapiScenes(Set<String> iotDevices) {
		return  sceneManager.getNonIapiScenes(iotDevices);
	}

	public String getOldScheduleUuidForNewUuid(String scheduleUuid) {
		return scheduleMigerationTable.getOldScheduleUuidForNewUuid(scheduleUuid);
	}

	public void updateDeviceConfigForceSave(DeviceID deviceId, boolean force) {
        deviceManager.updateDeviceConfigForceSave(deviceId,force);
	}

	public boolean checkIsDeviceNeedConfigForceSave(DeviceID deviceId) {
	  return deviceManager.checkIsDeviceNeedConfigForceSave(deviceId);
	}

	public String getDeviceFirmwareVersion(DeviceID deviceId) {
		return deviceManager.getDeviceFirmwareVersion(deviceId);
	}

	public void getMigrationScheduleUuids() {
		 scheduleMigerationTable. getMigrationScheduleUuids();
	}

	public void setOldNewScheduleUUID(String oldScheduleUUID, String newScheduleUUID) {
		scheduleMigerationTable. setOldNewScheduleUUID(oldScheduleUUID,newScheduleUUID);
	}
	/**
	 * Only the last-modified time of the event is written, not its other fields.
	 */
	public void updateTimedEventLastModTime(TimedEvent tEevent,int modtime) {
		 eventsManager.updateTimedEventLastModTime( tEevent, modtime);
	}
	
	public void updateSceneLastModTime(Scene scene, int modtime) {
		sceneManager.updateSceneLastModTime(scene,modtime);	
	}
	
}
