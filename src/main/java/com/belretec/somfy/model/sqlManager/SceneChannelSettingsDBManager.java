/*
 * Stores, for each scene and device pair, a blob of packed channel commands together with the
 * scene's UUID looked up through SceneDBManager. addSceneChannelSettings acts as an upsert on that
 * pair, because the table has no key enforcing one row per pair. getUpdattedChannelDataIndex
 * rewrites one channel's two-bit field. updateChannelCommandData and
 * removeChannelCommandForSettings read a row, patch its blob and write it back, or delete the row
 * once SetConfigCmd.isEmpty reports it empty. Queries build SceneChannelSettings, DeviceID lists
 * or scene ids, and log errors instead of throwing.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belretec.somfy.behavior.proto.commands.SetConfigCmd;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;
import java.util.List;

public class SceneChannelSettingsDBManager {

	protected static final String TABLE_NAME = "scene_channel_settings_table";
	protected static final String SCENE_ID = "scene_id";
	protected static final String DEVICE_ID = "device_id";
	protected static final String SCENE_UUID = "scene_uuid";
	protected static final String COMMANDS_DATA = "scene_commands_data";
	
	private SQLiteDatabase db;
	private SceneDBManager sceneDBManager;
	
	public SceneChannelSettingsDBManager(SQLiteDatabase db, SceneDBManager sceneDBManager){
		this.db  = db;
		this.sceneDBManager = sceneDBManager;
	}
	
	/**
	 * Replaces the manager used for UUID lookups. addSceneChannelSettings needs it to be non-null,
	 * otherwise the resulting NullPointerException is only logged.
	 */
	public void setSceneDbManager(SceneDBManager sceneDBManager){
		this.sceneDBManager = sceneDBManager;
	}
	
	//Add channels commands for a scene 
	public void addSceneChannelSettings(long sceneId, DeviceID deviceId, byte[] sceneCommandData){
		try{ 
			// A scene with no UUID is treated as unknown, and nothing is stored.
			String sceneUUID = sceneDBManager.getSceneUUID(sceneId);
			if(sceneUUID == null){
				return;
			}
			
			final ContentValues initialValues = new ContentValues();
			initialValues.put(SCENE_ID, sceneId);
			initialValues.put(DEVICE_ID, deviceId.toLong());
			initialValues.put(SCENE_UUID, sceneUUID);
			initialValues.put(COMMANDS_DATA, sceneCommandData);
			
			// Check for an existing row for this pair first. Updating it instead of inserting
			// keeps one row per scene and device, since the schema itself allows duplicates.
			Cursor testCursor = db.query(TABLE_NAME, null, SCENE_ID + "="+ sceneId +" AND "+ DEVICE_ID + "=" + deviceId.toLong(), null, null, null, null);
			if(testCursor != null && testCursor.moveToFirst()){
				db.update(TABLE_NAME, initialValues, SCENE_ID + "="+ sceneId + " AND "+DEVICE_ID + "=" + deviceId.toLong(), null);

				testCursor.close();
				return;
			}
			if(testCursor != null){
				testCursor.close();
			}
			// COMMANDS_DATA is declared not null, so a null blob makes this insert fail. insert
			// reports that by returning -1 rather than throwing.
			db.insert(TABLE_NAME, null, initialValues);
		}catch (Exception e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	}
	
	//Add channels commands for a scene
	public void addSceneChannelSetting(SceneChannelSettings sceneChannelSettings){
		if(sceneChannelSettings == null){
			return;
		}
		addSceneChannelSettings(sceneChannelSettings.getSceneId(), sceneChannelSettings.getDeviceId(), sceneChannelSettings.getSceneCommandData());
	}
	
	//Delete channel commands for a scene
	public void deleteRowBySceneId(long sceneId){
		try{
			db.delete(TABLE_NAME,SCENE_ID + "="+ sceneId, null);
		}catch (Exception e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	}
	
	//Delete channel commands for a scene
	public void deleteRowBySceneUUID(String sceneUUID){
		try{
			// The UUID is bound as a selection argument rather than concatenated into the clause.
			db.delete(TABLE_NAME,SCENE_UUID + "=?", new String[] {sceneUUID});
		}catch (Exception e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	}
	
	//Delete scene commands for a channel
	public void deleteRowByDeviceId(DeviceID deviceId){
		try{
			// A null device maps to id 0, so rows stored with device id 0 are deleted instead.
			long deviceIdValue = 0L;
			if(deviceId != null){
				deviceIdValue = deviceId.toLong();
			}
			
			db.delete(TABLE_NAME,DEVICE_ID + "="+ deviceIdValue, null);
		}catch (Exception e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	}
	
	//Delete commands for a scene applied to a channel
	public void deleteRowsBySceneAndDeviceId(long sceneId, DeviceID deviceId){
		try{
			db.delete(TABLE_NAME,SCENE_ID + "="+ sceneId + " AND "+ DEVICE_ID +  "=" + deviceId.toLong(), null);
		}catch (Exception e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	}
	
	
	// Get the list with commands data for a scene
	public List<SceneChannelSettings> getSceneChannelDataForSceneId(long sceneId) {
		List<SceneChannelSettings> settings = new ArrayList<SceneChannelSettings>();
		try{
			Cursor cursor = db.query(TABLE_NAME, new String[] {SCENE_ID, DEVICE_ID, COMMANDS_DATA}, SCENE_ID + "=" + sceneId, null, null, null, null);
			if(cursor != null){
				if (cursor.moveToFirst()) {
			        do { 
			        	// Rows read before an exception stay in the list, so a failure can yield a
			        	// partial result rather than an empty one.
			        	settings.add(new SceneChannelSettings(cursor.getLong(0), DeviceID.fromLong(cursor.getLong(1)), cursor.getBlob(2)));
			        }while(cursor.moveToNext());
			    }
				cursor.close();
			}
		}catch (Exception e) {
				SomfyLog.e("DB ERROR",e.toString());
				e.printStackTrace();
		}
		return settings;
	}
	
	public List<SceneChannelSettings> getSceneChannelDataBySceneDeviceId(long sceneId, DeviceID deviceId) {
		List<SceneChannelSettings> settings = new ArrayList<SceneChannelSettings>();
		try{
			Cursor cursor = db.query(TABLE_NAME, new String[] {SCENE_ID, DEVICE_ID, COMMANDS_DATA}, SCENE_ID + "=" + sceneId + " AND "+ DEVICE_ID + "=" +deviceId.toLong(), null, null, null, null);
			if(cursor != null){
				if (cursor.moveToFirst()) {
			        do { 
			        	settings.add(new SceneChannelSettings(cursor.getLong(0), DeviceID.fromLong(cursor.getLong(1)), cursor.getBlob(2)));
			        }while(cursor.moveToNext());
			    }
				cursor.close();
			}
		}catch (Exception e) {
				SomfyLog.e("DB ERROR",e.toString());
				e.printStackTrace();
		}
		return settings;
	}
	
	
	// Get the settings for a channel (scene)
	public SceneChannelSettings getExistSceneChannelData(long sceneId, DeviceID deviceId) {
		SceneChannelSettings settings = null;
		try{
			Cursor cursor = db.query(TABLE_NAME, new String[] {SCENE_ID, DEVICE_ID, COMMANDS_DATA}, SCENE_ID + "=" + sceneId + " AND "+ DEVICE_ID + "=" +deviceId.toLong(), null, null, null, null);
			if(cursor != null){
				if (cursor.moveToFirst()) {
					// Only the first matching row is used. Null means there is no row or the query
					// failed.
					settings = new SceneChannelSettings(cursor.getLong(0), DeviceID.fromLong(cursor.getLong(1)), cursor.getBlob(2));
			    }
				cursor.close();
			}
		}catch (Exception e) {
				SomfyLog.e("DB ERROR",e.toString());
				e.printStackTrace();
		}
		return settings;
	}
	
	public List<Long> getDeviceScenesList(DeviceID deviceId) {
		List<Long> configuredScenes = new ArrayList<Long>();
		try{
			Cursor cursor = db.query(TABLE_NAME, new String[] {SCENE_ID}, DEVICE_ID + "=" +deviceId.toLong(), null, null, null, null);
			if(cursor != null){
				if (cursor.moveToFirst()) {
			        do { 
			        	configuredScenes.add(cursor.getLong(0));
			        }while(cursor.moveToNext());
			    }
				cursor.close();
			}
		}catch (Exception e) {
				SomfyLog.e("DB ERROR",e.toString());
				e.printStackTrace();
		}
		return configuredScenes;
	}
	
	public void updateChannelCommandData(DeviceID deviceId, int commandIndexForModifier, int cmdCode){
		try{
			// Every scene holding a row for this device gets the same channel set to cmdCode. Each
			// update runs while this cursor is still open on the table.
			Cursor cursor = db.query(TABLE_NAME, new String[] {SCENE_ID, COMMANDS_DATA}, DEVICE_ID + "=" +deviceId.toLong(), null, null, null, null);
			if(cursor != null){
				if (cursor.moveToFirst()) {
			        do {
			        	byte[] updatedChannelData = getUpdattedChannelDataIndex(cursor.getBlob(1), commandIndexForModifier, cmdCode);
			        	updateChannelDataBySceneDeviceId(cursor.getLong(0), deviceId, updatedChannelData);
			        }while(cursor.moveToNext());
			    }
				cursor.close();
			}
		}catch (Exception e) {
				SomfyLog.e("DB ERROR",e.toString());
				e.printStackTrace();
		}
	}
	
	public void removeChannelCommandForSettings(SceneChannelSettings settings){
		if(settings == null){
			return;
		}
		try{
			Cursor cursor = db.query(TABLE_NAME, new String[] {COMMANDS_DATA}, SCENE_ID + "=" +settings.getSceneId() + " AND "+ DEVICE_ID + "=" + settings.getDeviceId().toLong(), null, null, null, null);
			if(cursor != null){
				if (cursor.moveToFirst()) {
		        	// The channel is cleared to CMD_NONE in the fetched blob. If no command
		        	// remains, the whole row is dropped, so the device no longer appears in that
		        	// scene.
		        	byte[] updatedChannelData = getUpdattedChannelDataIndex(cursor.getBlob(0), settings.getChannelIndex(), CommandType.CMD_NONE.getCmdCode());
		        	if(!SetConfigCmd.isEmpty(updatedChannelData)){
		        		updateChannelDataBySceneDeviceId(settings.getSceneId(), settings.getDeviceId(), updatedChannelData);
		        	}else{
		        		deleteRowsBySceneAndDeviceId(settings.getSceneId(), settings.getDeviceId());
		        	}
			    }
				cursor.close();
			}
		}catch (Exception e) {
				SomfyLog.e("DB ERROR",e.toString());
				e.printStackTrace();
		}
	}

	// Each byte holds the commands of four channels, two bits per channel
	public static byte[] getUpdattedChannelDataIndex(byte[] oldData, int channelIndex, int cmdCode) {
		// Channel 5 lands in byte 5 / 4 = 1, at bit offset (5 % 4) * 2 = 2, which means bits 2 and
		// 3.
		int dataIndex = channelIndex / (8 / 2);
		byte arrayChannelData = oldData[dataIndex];
		
		// CMD_NONE clears both bits, since the mask of 3 on the second line already covers the
		// first line's single bit. Example: byte 0x0C for channel 5 becomes 0x00.
		if(cmdCode == CommandType.CMD_NONE.getCmdCode()){
			arrayChannelData = (byte) (arrayChannelData & ~(1 << ((channelIndex % (8 / 2))*2)));
			arrayChannelData =  (byte) (arrayChannelData & ~(3 << ((channelIndex % (8 / 2))*2)));
		}else if(cmdCode == CommandType.CMD_UP.getCmdCode()){
			arrayChannelData = (byte) (arrayChannelData | 1 << ((channelIndex % (8 / 2))*2));  
			arrayChannelData =  (byte) (arrayChannelData & ~(1 << ((channelIndex % (8 / 2))*2 + 1)));
		}else if(cmdCode == CommandType.CMD_DOWN.getCmdCode()){
			arrayChannelData = (byte) (arrayChannelData & ~(1 << ((channelIndex % (8 / 2))*2)));
			arrayChannelData = (byte) (arrayChannelData | 1 << (1 + ((channelIndex % (8 / 2))*2)));
		}else if(cmdCode == CommandType.CMD_MY.getCmdCode()){
			arrayChannelData = (byte) ((cmdCode << ((channelIndex % (8 / 2))*2)) & (3 << ((channelIndex % (8 / 2))*2))| arrayChannelData);
		}
		
		// The input array is changed in place and returned, so the caller's blob changes too. A
		// channelIndex of 4 times the blob length or more throws ArrayIndexOutOfBoundsException.
		oldData[dataIndex] = arrayChannelData;
		
		return oldData;
	}
	
	/**
	 * Only the blob of this scene and device row is rewritten. If that row is missing, nothing
	 * changes.
	 */
	private void updateChannelDataBySceneDeviceId(long sceneId, DeviceID deviceId, byte[] sceneCommandData) {
		try{
			ContentValues updateValues = new ContentValues();
			updateValues.put(COMMANDS_DATA, sceneCommandData);
			db.update(TABLE_NAME, updateValues, SCENE_ID + "=" + sceneId + " AND "+ DEVICE_ID + "=" + deviceId.toLong(), null);
		}catch (Exception e) {
				SomfyLog.e("DB ERROR",e.toString());
				e.printStackTrace();
		}
	}

	public ArrayList<DeviceID> getSceneDeviceIdList(long sceneId) {
		ArrayList<DeviceID> configuredChannels = new ArrayList<DeviceID>();
		try{
			Cursor cursor = db.query(TABLE_NAME, new String[] {DEVICE_ID}, SCENE_ID + "=" +sceneId , null, null, null, null);
			if(cursor != null){
				if (cursor.moveToFirst()) {
			        do { 
			        	configuredChannels.add(DeviceID.fromLong(cursor.getLong(0)));
			        }while(cursor.moveToNext());
			    }
				cursor.close();
			}
		}catch (Exception e) {
				SomfyLog.e("DB ERROR",e.toString());
				e.printStackTrace();
		}
		return configuredChannels;
	}

	public boolean checkIotSceneExist(String uuid, DeviceID deviceId) {
		Cursor mCursor = null;
		try{
			mCursor = db.query(TABLE_NAME, new String[] {SCENE_ID + " _id", SCENE_UUID },SCENE_UUID + "=? AND "+ DEVICE_ID + "=" + deviceId.toLong(), new String[] {uuid}, null, null,
		                null, null);
			// Any matching row returns true. The finally block closes the cursor on every return
			// path.
			if(mCursor != null && mCursor.getCount() > 0){
				return true;
			}
		}catch (Exception e) {
			if(mCursor != null){
				mCursor.close();
			}
			return false;
		}finally{
			if(mCursor != null){
				mCursor.close();
			}
		}
		return false;
	}
	
	public static String getCreateTableString() {
		// scene_uuid may be null while the blob may not, and with no primary key, one row per pair
		// depends on the check made before inserting.
		return "create table "+ TABLE_NAME +
				" ("+ 
				SCENE_ID +  " integer not null," +
				SCENE_UUID + " text," +
				DEVICE_ID + " integer not null," +
				COMMANDS_DATA + " BLOB not null" +
				");";
	}

	
}
