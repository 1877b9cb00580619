/*
 * Keeps a two-column table mapping old, non-numeric scene UUIDs to new ones. A UUID that parses as
 * an int is never recorded; others are inserted with an empty or null new value, and
 * setNewSceneUUID first makes sure the old entry exists and then fills in its replacement for
 * getNewUuidForOldUuid to look up later. Each database method logs and swallows exceptions.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belretec.somfy.model.Scene;
import com.belretec.somfy.view.SomfyLog;

import java.util.List;

public class SceneMigerationTable
{

	private static final String TAG = "SceneMigerationTable";
	protected static final String NEW_UUID = "new_uuid";
	protected static final String OLD_UUID = "old_uuid";
	protected static final String SCEBE_MIGERATION_TABLE_NAME = "scene_migeration_table";

	private SQLiteDatabase db;

	SceneMigerationTable( SQLiteDatabase db )
	{
		this.db = db;
	}


	/**
	 * Creates the scene UUID migration table.
	 *
	 * @return the table creation string.
	 */
	public static String getCreateTableString()
	{
		final String createTable = "create table "
				+ SCEBE_MIGERATION_TABLE_NAME
				+ " ("
				+ OLD_UUID
				+ " text,"
				+ NEW_UUID
				+ " text"
				+ ");";

		return createTable;
	}

	/**
	 * Integer.parseInt acts as the test: numeric UUIDs are skipped, and a non-numeric one is
	 * inserted with NEW_UUID left null only when isUuidAleradyExist finds no row for it, so
	 * repeated calls keep one row.
	 */
	public void addOldSceneUuid( String oldUUID)
	{
		try
		{

			if (oldUUID == null)
			{
				return;
			}
			final ContentValues values = new ContentValues();

			boolean isHumanReadableSceneId = true;
			try
			{
				int id  = Integer.parseInt(oldUUID);
			}
			catch (NumberFormatException e)
			{
				isHumanReadableSceneId = false;
			}

			SomfyLog.d(TAG, "addOldSceneUuid - oldUuid=" + oldUUID + " isHumanReadableSceneId=" + isHumanReadableSceneId);

			if (!isHumanReadableSceneId)
			{
				boolean newUuid = isUuidAleradyExist( oldUUID );
				SomfyLog.d(TAG, "addOldSceneUuid - oldUuid=" + oldUUID+ " newUuid=" + newUuid);

				if (!newUuid)
				{
					values.put( OLD_UUID, oldUUID );
					this.db.insert(SCEBE_MIGERATION_TABLE_NAME, null, values );
				}
			}

		}
		catch (Exception ex)
		{
			SomfyLog.e( "DB_ERROR", ""+ex.getMessage() );
			ex.printStackTrace();
		}
	}

	/**
	 * Every non-numeric UUID in the list is inserted without an existence check, with NEW_UUID set
	 * to an empty string; null list entries are skipped.
	 */
	public void addSceneUuidsList( List< Scene > sceneList )
	{
		try
		{

			for (Scene scene : sceneList)
			{
				if (scene != null)
				{
					boolean isHumanReadableSceneId = true;
					try
					{
						int id  = Integer.parseInt(scene.getUUID());
					}
					catch (NumberFormatException e)
					{
						isHumanReadableSceneId = false;
					}


					if (!isHumanReadableSceneId)
					{
						final ContentValues values = new ContentValues();
						values.put( OLD_UUID, scene.getUUID() );
						values.put( NEW_UUID, "" );
						this.db.insert( SCEBE_MIGERATION_TABLE_NAME, null, values );
					}
				}

			}
		}
		catch (Exception ex)
		{
			SomfyLog.e( "DB_ERROR", ""+ex.getMessage() );
			ex.printStackTrace();
		}
	}

	/**
	 * For a numeric oldUUID addOldSceneUuid adds nothing, so the update finds no row; otherwise
	 * every row with this old UUID receives the new value.
	 */
	public void setNewSceneUUID( String oldUUID, String newUUID)
	{
		try
		{
			addOldSceneUuid(oldUUID);
			SomfyLog.d(TAG, "setNewSceneUUID - oldUuid=" + oldUUID+ " newUuid=" + newUUID);
			final ContentValues values = new ContentValues();
			values.put(NEW_UUID, newUUID );
			String where = OLD_UUID + "=?";
			this.db.update( SCEBE_MIGERATION_TABLE_NAME, values, where, new String[] { String.valueOf( oldUUID ) } );

		}
		catch (Exception ex)
		{
			SomfyLog.e( "DB_ERROR", ""+ex.getMessage() );
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the new UUID of the first matching row, which may be null or empty if none was set
	 * yet, and null when the old UUID is unknown or the query fails.
	 */
	public String getNewUuidForOldUuid( String oldUuid)
	{
		String newUuid = null;
		try
		{

			Cursor cursor = this.db.query( SCEBE_MIGERATION_TABLE_NAME, new String[] { NEW_UUID }, OLD_UUID + "=?", new String[] { String.valueOf( oldUuid ) }, null, null, null, null );

			if (cursor != null && cursor.moveToFirst())
			{
				newUuid = cursor.getString(0);
			}

			cursor.close();

		}
		catch (Exception ex)
		{
			SomfyLog.e( "DB_ERROR", ""+ex.getMessage() );
			ex.printStackTrace();
		}
		SomfyLog.d(TAG, "getNewUuidForOldUuid - oldUuid=" + oldUuid+ " newUuid=" + newUuid);
		return newUuid;
	}

	/**
	 * True when at least one row has this old UUID; a query error leaves the count at 0 and
	 * reports false.
	 */
	private boolean isUuidAleradyExist( String oldUUID)
	{
		int uuidLength = 0;
		try
		{

			Cursor cursor = this.db.query( SCEBE_MIGERATION_TABLE_NAME, new String[] { OLD_UUID }, OLD_UUID + "=?", new String[] { String.valueOf( oldUUID ) }, null, null, null, null );
			if (cursor != null)
			{
				uuidLength = cursor.getCount();
			}
			SomfyLog.d(TAG, "isUuidAleradyExist - oldUuid=" + oldUUID+ " uuidLength=" + uuidLength);
			cursor.close();

		}
		catch (Exception ex)
		{
			SomfyLog.e( "DB_ERROR", ""+ex.getMessage() );
			ex.printStackTrace();

		}
		return ( uuidLength <= 0 ? false : true );
	}
}
