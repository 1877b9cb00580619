/*
 * Stores scenes in an SQLite table of id, name, UUID and modification timestamp, and keeps two
 * helper managers in step with it: per-scene channel settings go through
 * SceneChannelSettingsDBManager and the last-used record through UsedSceneDBManager. Adding or
 * updating writes the scene row first and then its settings under that row id, while deleting
 * removes the row and then its dependent records. Reads build Scene objects from cursors; getScene
 * and createScene also load channel settings, while getAllScenes returns bare rows. Most methods
 * log and swallow database exceptions, returning null, false, empty collections or default values
 * instead.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.SceneSetVO;
import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SceneDBManager
{

	/**
	 * These column and table names are used both by the create statement and by every query in
	 * this class, so renaming one here changes the schema and all lookups together.
	 */
	protected static final String LAST_MOD_TS = "lastmodts";
	protected static final String UUID = "uuid";
	public static final String ID = "id";
	public static final String NAME = "name";
	protected static final String TABLE_NAME = "scene_table";

	private SQLiteDatabase db;
	

	private SceneChannelSettingsDBManager sceneChannelSettingsDBManager;
	private UsedSceneDBManager usedSceneDBManager;
	
	/**
	 * Package-private, so instances are built from within this package; the collaborators are
	 * stored as given without null checks.
	 */
	SceneDBManager( SQLiteDatabase db, SceneChannelSettingsDBManager sceneChannelSettingsDBManager, UsedSceneDBManager usedSceneDBManager)
	{
		this.db = db;
		this.sceneChannelSettingsDBManager = sceneChannelSettingsDBManager;
		this.usedSceneDBManager = usedSceneDBManager;
	}

	/**
	 * Creates the scene table.
	 * 
	 * @return the table creation string.
	 */
	public static String getCreateTableString()
	{
		// ID is an autoincrement integer key, so insert returns it as the new row id; UUID and
		// LAST_MOD_TS have no constraints, so the schema itself does not reject duplicate UUIDs.
		final String createTable = "create table "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " integer primary key autoincrement not null,"
				+ NAME
				+ " text,"
				+ UUID
				+ " text,"
				+ LAST_MOD_TS
				+ " integer"
				+ ");";

		return createTable;
	}

	/**
	 * Returns true only when the insert produced a row id; settings and the last-used entry are
	 * written only after that.
	 */
	public boolean addScene( Scene scene, boolean lastUsedScene )
	{

		boolean b = false;
		if (scene == null)
		{
			return b;
		}

		final ContentValues values = new ContentValues();
		values.put( NAME, scene.getName() );
		values.put( UUID, scene.getUUID());
		values.put( LAST_MOD_TS, scene.getLastModTs());

		long sceneId;

		try
		{
			// insert reports most failures by returning -1 rather than throwing; the catch handles
			// those that do throw.
			sceneId = this.db.insert( TABLE_NAME, null, values );
		}
		catch (Exception ex)
		{
			SomfyLog.e( "DB ERROR", ex.toString() );
			ex.printStackTrace();
			return false;
		}
		// The id is stored even when it is -1, so after a failed insert the scene carries -1.
		scene.setId( sceneId );
		if (sceneId != -1)
		{
			// Each setting is re-pointed at the new row id before being persisted, so the
			// in-memory settings match the stored ones.
			for(SceneChannelSettings sceneSettings : scene.getChannelsettings())
			{
				sceneSettings.setSceneId( sceneId );
				this.sceneChannelSettingsDBManager.addSceneChannelSettings( sceneId, sceneSettings.getDeviceId(), sceneSettings.getSceneCommandData() );
			}
			// The last-used entry is stamped with the current wall-clock time in milliseconds.
			if(lastUsedScene)
				this.usedSceneDBManager.addLastUsedScene( sceneId, System.currentTimeMillis() );	
		}

		return (sceneId != -1 ? true : b);
	}

	/**
	 * Delete a Scene by its ID, together with its channel settings and used-scene entry.
	 * 
	 * @param delID
	 *            the Scene ID to delete.
	 */
	public void deleteScene( long delID )
	{

		// The scene row goes first, then its settings, then its used-scene entry; an exception in
		// any step is logged and skips the remaining steps.
		try
		{
			this.db.delete( TABLE_NAME, (ID + "=" + delID), null );
			this.sceneChannelSettingsDBManager.deleteRowBySceneId( delID );
			this.usedSceneDBManager.deleteUsedSceneFromDb( delID );
		}
		catch (Exception ex)
		{
			SomfyLog.e( "DB ERROR", ex.toString() );
			ex.printStackTrace();
		}
	}

	/**
	 * Get a Scene by id.
	 * 
	 * @param id
	 *            the id to query.
	 * @return a Scene.
	 */
	public Scene getScene( long id )
	{

		try
		{
			// Both getScene overloads delegate to createScene, which reads only the first matching
			// row and closes the cursor.
			return createScene( db.query( TABLE_NAME, new String[] { ID, NAME, UUID, LAST_MOD_TS }, ID + "=" + id,
					null, null, null, null, null ) );
		}
		catch (SQLException ex)
		{
			SomfyLog.e( "DB ERROR", ex.toString() );
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Get a Scene by UUID.
	 * 
	 * @param uuid
	 *            the UUID to query.
	 * @return a Scene.
	 */
	public Scene getScene( String uuid )
	{
		try
		{
			// The UUID is bound as a selection argument, whereas the numeric id above is
			// concatenated into the clause.
			return createScene( db.query( TABLE_NAME, new String[] { ID, NAME, UUID, LAST_MOD_TS }, UUID + "= ?",
					new String[] { uuid }, null, null, null, null ) );
		}
		catch (SQLException ex)
		{
			SomfyLog.e( "DB ERROR", ex.toString() );
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Values are read by index, so the cursor's columns must be id, name, UUID, timestamp in that
	 * order, as in the getScene projections. A null or empty cursor yields null, and a non-null
	 * cursor is closed in every case, including on error.
	 */
	public Scene createScene( Cursor cursor )
	{	
		
		if (cursor == null)
		{
			return null;
		}

		try
		{
			cursor.moveToFirst();
			if (false == cursor.isAfterLast())
			{
				long sceneId = cursor.getLong(0);
				Scene scene = new Scene();
				scene.setId( sceneId );

				scene.setName( cursor.getString( 1 ) );
				scene.setUUID(cursor.getString( 2 ));
				scene.setLastModTs(cursor.getInt( 3 ));

				// Settings are looked up by row id, so a scene returned here comes with its
				// channel settings loaded.
				scene.setChannelsettings( this.sceneChannelSettingsDBManager.getSceneChannelDataForSceneId(sceneId) );				
				return scene;
			}
			else
			{
				return null;
			}
		}
		catch (SQLException ex)
		{
			SomfyLog.e( "DB ERROR", ex.toString() );
			ex.printStackTrace();
			return null;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Get all Scenes in the database, without their channel settings.
	 * 
	 * @return all scenes in the database.
	 */
	public List<Scene> getAllScenes()
	{

		final List<Scene> scenes = new ArrayList<Scene>();

		// On an SQLException the list built so far is returned.
		try
		{
			final Cursor cursor = this.db.query( TABLE_NAME, new String[] { ID, NAME, UUID, LAST_MOD_TS},
					null, null, null, null, null );

			cursor.moveToFirst();
			if (cursor.isAfterLast() == false)
			{
				do
				{
					// Channel settings are not loaded here; use getScene for a scene with its
					// settings.
					final Scene scene = new Scene();
					scene.setId( cursor.getInt( 0 ) );
					scene.setName( cursor.getString( 1 ) );
					scene.setUUID( cursor.getString( 2 ));
					scene.setLastModTs( cursor.getInt( 3 ));
					scenes.add( scene );
				}
				while (cursor.moveToNext());
			}
			cursor.close();

		}
		catch (SQLException ex)
		{
			SomfyLog.e( "DB Error", ex.toString() );
			ex.printStackTrace();
		}

		return scenes;
	}

	/**
	 * Get a cursor over all scenes, sorted by name.
	 * 
	 * @return the scene cursor, or null on error.
	 */	
	public Cursor getSceneCursor()
	{
		Cursor c = null;
	
		try
		{
			// Aliasing the id as _id gives the cursor the column name Android's CursorAdapter
			// expects.
			c = this.db.query(TABLE_NAME, new String[] { ID + " _id", NAME },
                null, null, null, null,
                NAME + " ASC", null);
			
		}
		catch (SQLException ex)
		{
			SomfyLog.e("DB ERROR", ex.toString());
			ex.printStackTrace();
		}
		
		// The caller owns the returned cursor and must close it; null means the query failed.
		return c;
	}

	/**
	 * Removed settings are deleted first, then the scene row is updated, then every current
	 * setting is written again.
	 */
	public void updateScene( Scene scene, boolean lastUsedScene )
	{		
		if (scene == null)
		{
			return;
		}

		final ContentValues values = new ContentValues();
		values.put( NAME, scene.getName() );
		values.put( UUID, scene.getUUID() );
		values.put( LAST_MOD_TS, scene.getLastModTs() );

		try
		{
			// getRemChannelSettings holds settings dropped from the scene; each is deleted by its
			// own scene id and device id, and the list is then cleared so a later update does not
			// repeat these deletes.
			for(SceneChannelSettings sceneSetting : scene.getRemChannelSettings())
			{
				sceneChannelSettingsDBManager.deleteRowsBySceneAndDeviceId( sceneSetting.getSceneId(), sceneSetting.getDeviceId());
			}
			scene.getRemChannelSettings().clear();
			
			db.update( TABLE_NAME, values, (ID + "=" + scene.getId()), null );
			// Every current setting is re-added under the scene's id, whether or not it changed.
			for(SceneChannelSettings sceneSetting : scene.getChannelsettings())
			{
				Log.d("Scene_Issue","Added Scenc channel setting : "+sceneSetting.getDeviceId()
						+" Channel Data : "+ (sceneSetting.getSceneCommandData() != null ? Arrays.toString(sceneSetting.getSceneCommandData()):null));
				sceneChannelSettingsDBManager.addSceneChannelSettings( scene.getId(), sceneSetting.getDeviceId(), sceneSetting.getSceneCommandData() );
			}	
			
			if(lastUsedScene)
				usedSceneDBManager.addLastUsedScene(scene.getId(), System.currentTimeMillis());
		}
		catch (Exception ex)
		{
			SomfyLog.e( "DB Error", ex.toString() );
			ex.printStackTrace();
		}
	
	}

	/**
	 * Finds the distinct scenes having a channel-settings row for the device, loads each fully
	 * through getScene, and takes the device's scenes_upd_ts from devices_table as the set's
	 * timestamp.
	 */
	public SceneSetVO getDeviceScenes( DeviceID deviceId )
	{
		final Set<Scene> scenes = new HashSet<Scene>();
		SceneSetVO sceneSetVo = new SceneSetVO();
		sceneSetVo.setSceneSet( scenes );
		try
		{						
			
			String selToScenesIdListSql = "SELECT DISTINCT s." + ID + 
					" FROM " + 
					TABLE_NAME + " s, " + 
					"scene_channel_settings_table" + " cs " + 
					
					" WHERE cs.device_id=" + deviceId.toLong() + " AND cs.scene_id = s." + ID;
			
			Cursor c = db.rawQuery( selToScenesIdListSql, null );

			if (c.moveToFirst())
			{
				do
				{					
					// A null from getScene is added to the set as null.
					scenes.add(getScene( c.getLong(0)));
				}
				while (c.moveToNext());
			}
			c.close();
			
			String selLastModTsSql = "SELECT scenes_upd_ts FROM devices_table d WHERE d.id = " + deviceId.toLong();
			
			Cursor cv = db.rawQuery( selLastModTsSql, null );
			
			// With no device row the timestamp is not set by this method.
			if (cv.moveToFirst())
			{
				sceneSetVo.setLastModTs( cv.getInt(0) );
			}
			
			if (cv != null) 
			{
			    cv.close();
			}
		}
		catch (SQLException ex)
		{
			SomfyLog.e( "DB Error", ex.toString() );
			ex.printStackTrace();
		}
		
		return sceneSetVo;
	}
	
	/**
	 * Uses the same join as getDeviceScenes but only counts the rows; 0 on error.
	 */
	public int getDeviceSceneCount( DeviceID deviceId )
	{
		int noOfScenes = 0;

		try
		{

			String selToScenesIdListSql = "SELECT DISTINCT s." + ID + " FROM " + 
					TABLE_NAME + " s, " + 
					"scene_channel_settings_table" + " cs " + 					
					" WHERE cs.device_id=" + deviceId.toLong() + " AND cs.scene_id = s." + ID;

			Cursor cursor = db.rawQuery( selToScenesIdListSql, null );
					
			if(cursor != null )
				noOfScenes = cursor.getCount();
			
			if (cursor != null)
			{
				cursor.close();
			}
		}
		catch (SQLException ex)
		{
			SomfyLog.e( "DB Error", ex.toString() );
			ex.printStackTrace();
		}

		return noOfScenes;
	}

	/**
	 * Clears the scene table and all used-scene entries; channel-settings rows are left as they
	 * are, and exceptions propagate to the caller.
	 */
	public void deleteAllScenes( )
	{
		this.db.delete( TABLE_NAME, null, null );
		this.usedSceneDBManager.deleteAllUsedScenesFromDB();
	}

	public void deleteDeviceScenes( DeviceID deviceId )
	{		
		try
		{
			// The device's scene ids are read before its settings are deleted, because afterwards
			// those scenes could no longer be found through the device.
			List<Long> sceneIdList = sceneChannelSettingsDBManager.getDeviceScenesList(deviceId);
			sceneChannelSettingsDBManager.deleteRowByDeviceId( deviceId );
			
			// Scenes left without any channel settings are removed as well
			for(Long sceneId : sceneIdList)
			{
				if(sceneChannelSettingsDBManager.getSceneChannelDataForSceneId( sceneId ).size() == 0)
				{
					this.db.delete( TABLE_NAME, (ID + "=" + sceneId), null );
					this.usedSceneDBManager.deleteUsedSceneFromDb( sceneId );
				}
			}
			
		}
		catch (Exception e)
		{
		}
		
	}

	/**
	 * Returns null when no row has the id or the query fails.
	 */
	public String getSceneUUID( long id )
	{
		Cursor cursor;
		String sceneUUID = null;

		try
		{
			cursor = this.db.query( TABLE_NAME, new String[] { UUID
					}, ID + "=" + id,
					null, null, null, null );
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					sceneUUID = cursor.getString( 0 );
				}
				cursor.close();
			}
			
		}
		catch (Exception ex)
		{						
			SomfyLog.e( "DB ERROR", ex.toString() );
			ex.printStackTrace();
		}
		
		return sceneUUID;
	}
	
	/**
	 * UUIDs are sorted by numeric value, so "2" comes before "10". Non-numeric ones are skipped and do not
	 * advance the counter. highestId is the largest numeric UUID; missingId is the first counter
	 * value (1, 2, 3, ...) that differs from the UUID at that position. For "1", "2", "4" the
	 * result is 4 with missingId 3. An empty table or no numeric UUIDs gives 0, and an early error gives 1.
	 */
	public long getLastMaxIdNumber()
	{
		long maxId = 1;
		try 
		{
			// CAST makes SQLite sort by numeric value; text without leading digits casts to 0 and
			// sorts first.
			Cursor cursor = db.query(this.TABLE_NAME, new String[] { UUID}, null, null, null, null, "CAST(" + UUID + " AS INTEGER) ASC");
			
			int number;
			int expectedId=1;
			int highestId = 0;
			int missingId = -1;
			if (cursor != null && cursor.moveToFirst()) 
			{
				do 
				{							
					SomfyLog.d("SomfyRTX", " SceneDBManager - Scene UUID="+cursor.getString( 0 ));
					try
					{
						number= Integer.parseInt(cursor.getString( 0 ));
						// Example: for "1", "3", the first value matches expectedId 1, the second
						// meets expectedId 2, so missingId becomes 2 and highestId 3.
						if(highestId  <= number )
						{
							highestId=number;
						}
						// remember the first gap in the numbered UUID sequence
						if(expectedId!=number && missingId==-1)
						{
							missingId=expectedId;
						}
						
						expectedId++;
						SomfyLog.d("SomfyRTX", "ID="+number);
					}
					catch( Exception e )
					{
						SomfyLog.d("SomfyRTX", "Number format exception - SceneDBManager -"+e.getMessage());
					}					
				} while (cursor.moveToNext());						
			}
			
			maxId = highestId;
			
			// Once 9999 is reached, the number before the first gap is returned instead. For "1",
			// "2", "4", ..., "9999" this gives 2. With no gap, missingId is -1, so the result is -2 and
			// becomes 10000 below.
			if(highestId==9999)
			{
				maxId =missingId-1;
			}
			
			if(maxId < 0) maxId = 10000;
			
			SomfyLog.d("SomfyRTX", "SceneDBManager - missing number is: "+maxId + " max Value=" + highestId + " missed number="+missingId);

			cursor.close();
		} 
		catch (Exception ex) 
		{
			SomfyLog.e( "DB ERROR", " SceneDBManager "+ ex.toString());
			ex.printStackTrace();

		} 
				
		SomfyLog.d("SomfyRTX"," SceneDBManager - Max Scene ID="+maxId);
		
		return maxId;
	}
	
	/**
	 * Walks scenes with non-empty names in the order SQLite returns them and returns the first
	 * whose text before the first ':' is non-empty; if none qualifies, the last name seen, cut at
	 * ':' (possibly empty), is returned, and null when no named scene exists.
	 */
	public String getFirstSceneName()
	{
		String deviceScenes = null;
		Cursor cursor = null;

		String sceneName;

		try
		{
			cursor = db.query(TABLE_NAME,
					new String[] { NAME },
					"LENGTH(" + NAME + ") > 0",
					null,
					null,
					null,
					null );
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false)
			{
				do
				{
					try
					{
						sceneName = ( cursor.getString( 0 ) );
						deviceScenes = sceneName;
						
						// strip everything from the first ':' on
						if(sceneName.indexOf(":") != -1)
						{
							// Example: "Living:2" gives the suffix ":2", which is removed to leave
							// "Living"; ":x" becomes empty and the loop moves on.
							String str = sceneName.substring(sceneName.indexOf(":"), sceneName.length());
							sceneName = sceneName.replace(""+str, "");
							deviceScenes = sceneName;
						}
						
						
						if(!TextUtils.isEmpty(sceneName))
						{
							break;
						}
						
						
					}
					catch (Exception ex)
					{
					}
				} while (cursor.moveToNext());
			}
		}
		catch (SQLException ex)
		{
			SomfyLog.e( "DB Error", ex.toString() );
			ex.printStackTrace();
		}finally
		{
			if(cursor != null)
			{
				try{
					cursor.close();
				}catch (Exception e) {
				}
			}
		}
		
		return deviceScenes;
	}

	/**
	 * uuidInStatement is inserted verbatim between the parentheses, so the caller must pass a
	 * quoted, comma-separated list; the result uses the same _id alias as getSceneCursor, and the
	 * caller closes it.
	 */
	public Cursor getIotSceneCursor( String uuidInStatement )
	{
		Cursor c = null;

		try
		{
			c = this.db.query(TABLE_NAME, new String[] { ID + " _id", NAME },
                UUID + " IN(" + uuidInStatement + ")", null, null, null,
                NAME + " ASC", null);

		}
		catch (SQLException ex)
		{
			SomfyLog.e("DB ERROR", ex.toString());
			ex.printStackTrace();
		}

		return c;
	}

	public ArrayList< Scene > getNonIapiScenes( Set< String > uuidSet )
	{
		ArrayList<Scene> sceneList = new ArrayList<>();
		Cursor cursor = null;
		try
		{
			String uuidlist = "";
			for (String uuid : uuidSet)
			{
				// Each UUID is quoted with inner quotes doubled: for a and b'c this builds
				// ",'a','b''c'", and the leading comma is dropped below.
				uuidlist += ",'" + String.valueOf( uuid ).replace( "'", "''" ) + "'";
			}

			// With an empty set the clause becomes NOT IN(), which SQLite accepts and which
			// matches every row.
			if (!uuidlist.isEmpty())
			{
				uuidlist = uuidlist.substring( 1 );
			}
			cursor = db.query( TABLE_NAME,
					new String[] { ID, NAME },
					UUID + " NOT IN(" + uuidlist + ")",
					null,
					null,
					null,
					NAME + " ASC",
					null );

			if (cursor.moveToFirst())
			{
				do
				{
					// Each row is reloaded through getScene so its channel settings come with it;
					// the id and name columns here serve only the name ordering.
					Scene scene = getScene( cursor.getLong( 0 ) );
					if (scene != null)
					{
						sceneList.add( scene );
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			// the scenes read so far are returned
		}
		finally
		{
			if (cursor != null)
			{
				try
				{
					cursor.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return sceneList;
	}

	/**
	 * Only the timestamp column changes; a null scene causes an exception that is logged and
	 * ignored.
	 */
	public void updateSceneLastModTime( Scene scene, int sceneLastModTime )
	{
		try{
			SomfyLog.d("Scene_DB","updateSceneLastModTime - scene : "+scene +"\n>>>>>>>>>>>>> lastMod : "+sceneLastModTime);
			final ContentValues values = new ContentValues();		
			values.put( LAST_MOD_TS, sceneLastModTime);
			
			db.update( TABLE_NAME, values, (ID + "=" + scene.getId()), null );
			SomfyLog.d("Scene_DB","updateSceneLastModTime - Updated lastMod time "+sceneLastModTime);
		}catch (Exception ex)
		{
			SomfyLog.e( "Scene_DB", "updateSceneLastModTime - "+ " Exception ", ex );
		}
	}
}
