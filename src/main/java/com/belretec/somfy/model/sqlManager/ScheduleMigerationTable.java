/*
 * Keeps a SQLite table that pairs old schedule UUIDs with new ones, so a schedule can be found by
 * either identifier. Rows come in three ways: in bulk with an empty new UUID, one at a time with
 * no new UUID, or as a full pair. setNewScheduleUUID first makes sure a row exists for the old
 * UUID and then fills in its new value. Lookups work in both directions. After most writes the
 * whole table is written to the debug log through getMigrationScheduleUuids. Each public method
 * catches and logs its own exceptions, so a database failure never reaches the caller.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belretec.somfy.model.Scene;
import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;
import java.util.List;

public class ScheduleMigerationTable {
	private static final String TAG = "SceneMigerationTable";
	private SQLiteDatabase db;


	/** default constructor */
	ScheduleMigerationTable(SQLiteDatabase db) {
		this.db = db;
	}
	
	/** TABLE constants */
	protected static final String SCHEDULE_MIGERATION_TABLE_NAME = "schedule_migeration_table"; 
	protected static final String OLD_UUID = "old_uuid";
	protected static final String NEW_UUID = "new_uuid";
	
	
	
	public void addScheduleUuidsList(List<Scene> scheduleList) {
		try {
			boolean isHumanReadableSceneId = false;
			for (Scene scene : scheduleList) {
				if(scene != null){
					isHumanReadableSceneId = false;
					try{
						// Only the parse result matters: "42" parses, counts as human-readable and
						// is skipped, while a value such as "ab-42" throws and gets a row.
						Integer.parseInt(scene.getUUID());
						isHumanReadableSceneId = true;
					}catch(NumberFormatException nfe){
						isHumanReadableSceneId = false;
					}

					if(!isHumanReadableSceneId){
						ContentValues initialValues = new ContentValues();
						initialValues.put(OLD_UUID, scene.getUUID());   
						initialValues.put(NEW_UUID, "");   
						// Unlike addOldScheduleUuid, this path does not check for an existing row,
						// so passing the same list twice stores each UUID twice.
						db.insert(SCHEDULE_MIGERATION_TABLE_NAME, null, initialValues);
					}
				}

			}
		}catch (Exception e) {
			SomfyLog.e("DB_ERROR", "" +e.getMessage() );
			e.printStackTrace();
		}

	}

	public void addOldScheduleUuid(String oldUuid) {
		try {
			if (oldUuid != null) {
				boolean isHumanReadableSceneId = false;
				try{
					Integer.parseInt(oldUuid);
					isHumanReadableSceneId = true;
				}catch(NumberFormatException nfe){
					isHumanReadableSceneId = false;
				}

				
				SomfyLog.d(TAG, "addOldSceneUuid - oldUuid="+oldUuid+" isHumanReadableSceneId="+isHumanReadableSceneId );
				
				// The insert happens only when no row has this old UUID yet, so repeated calls
				// keep one row per old UUID; the new-UUID column stays NULL here, not "".
				boolean isUuidExist = isScheduleUuidAleradyExist(oldUuid);
			     SomfyLog.d(TAG, "addOldSceneUuid - oldUuid="+oldUuid+" newUuid="+isUuidExist );

				if(!isUuidExist){
						ContentValues initialValues = new ContentValues();
						initialValues.put(OLD_UUID, oldUuid);   
						db.insert(SCHEDULE_MIGERATION_TABLE_NAME, null, initialValues);
				}
			}
			getMigrationScheduleUuids();
		}catch (Exception e) {
			SomfyLog.e("DB_ERROR", "" +e.getMessage() );
			e.printStackTrace();
		}
	}

	public void setNewScheduleUUID(String oldUuid, String newUuid) {
		try {
			// Making sure the row exists first means the update below always has a row to match;
			// without it an unknown old UUID would update zero rows and the new UUID would be
			// dropped.
			addOldScheduleUuid(oldUuid);
		     SomfyLog.d(TAG, "setNewScheduleUUID - oldUuid="+oldUuid+" newUuid="+newUuid );

			ContentValues args = new ContentValues();
			args.put(NEW_UUID, newUuid);
			// Updates every row with this old UUID, including duplicates left by the bulk insert.
			db.update(SCHEDULE_MIGERATION_TABLE_NAME, args, OLD_UUID + "=?", new String[]{String.valueOf(oldUuid)});
			getMigrationScheduleUuids();
		}catch (Exception e) {
			SomfyLog.e("DB_ERROR", "" +e.getMessage() );
			e.printStackTrace();
		}
	}

	public String getNewScheduleUuidForOldUuid(String oldUuid) {
		String newUuid = null;
		try {
			Cursor c = db.query(SCHEDULE_MIGERATION_TABLE_NAME, new String[]{NEW_UUID}, 
					OLD_UUID + "=?", new String[]{String.valueOf(oldUuid)}, null, null, null, null);
			// Only the first matching row is read; the result is null when nothing matches, and it
			// can be "" or null for rows whose new UUID was never set.
			if (c != null && c.moveToFirst())
				newUuid = c.getString(0);
			c.close();
		}catch (Exception e) {
			SomfyLog.e("DB_ERROR", "" +e.getMessage() );
			e.printStackTrace();
		}
		SomfyLog.d(TAG, "getNewUuidForOldUuid - oldUuid="+oldUuid+" newUuid="+newUuid );
		return newUuid;
	}
	
	/**
	 * Any count above zero means the UUID exists; if the query throws, the count stays 0 and the
	 * method reports false.
	 */
	private boolean isScheduleUuidAleradyExist(String oldUuid) {
		int uuidLength =0;
		boolean isExist = false;
		try {
			Cursor c = db.query(SCHEDULE_MIGERATION_TABLE_NAME, new String[]{OLD_UUID}, 
					OLD_UUID + "=?", new String[]{String.valueOf(oldUuid)}, null, null, null, null);
			if (c != null)
				uuidLength = c.getCount();
			SomfyLog.d(TAG, "isUuidAleradyExist - oldUuid="+oldUuid+" uuidLength="+uuidLength );
			c.close();
		}catch (Exception e) {
			SomfyLog.e("DB_ERROR", "" +e.getMessage() );
			e.printStackTrace();
		}
		
		if (uuidLength > 0) {
			isExist = true;
		}
		return isExist;
	}

	public String getOldScheduleUuidForNewUuid(String newUuid) {
		String oldUuid = null;
		ArrayList<String> oldUuids = new ArrayList<String>();
		try {
			Cursor c = db.query(SCHEDULE_MIGERATION_TABLE_NAME, new String[]{OLD_UUID}, 
					NEW_UUID + "=?", new String[]{String.valueOf(newUuid)}, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					oldUuids.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
		}catch (Exception e) {
			SomfyLog.e("DB_ERROR", "" +e.getMessage() );
			e.printStackTrace();
		}
		SomfyLog.d(TAG, "getOldScheduleUuidForNewUuid - oldUuid="+oldUuid+" newUuid="+newUuid );
		
		// Of all old UUIDs mapped to this new one, the last one longer than four characters wins
		// and shorter ones are ignored; for example, candidates "12" and "ab12cd34" give
		// "ab12cd34".
		for (String oldUuidCandidate : oldUuids) {
			if(oldUuidCandidate.length() > 4){
				oldUuid = oldUuidCandidate;
			} 
		}
		
		// When nothing qualifies, because no row matched or every candidate was short, the new
		// UUID itself is returned as the identifier.
		if(TextUtils.isEmpty(oldUuid)){
			oldUuid = newUuid;
		}
		
		return oldUuid;
	}
	
	/**
	 * Only writes each old/new pair to the log; it returns nothing and ignores any error.
	 */
	public void getMigrationScheduleUuids() {
		try {
			Cursor c = db.query(SCHEDULE_MIGERATION_TABLE_NAME, new String[]{OLD_UUID, NEW_UUID}, 
					null, null, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					SomfyLog.d("SavedScheduleUUID", "Old UUID : "+ c.getString(0) +" New UUID : "+ c.getString(1));
				} while (c.moveToNext());
			}
			c.close();
		}catch (Exception e) {
		}
	}

	public void setOldNewScheduleUUID(String oldUuid, String newUuid) {
		try {
			SomfyLog.d(TAG, "setOldNewScheduleUUID - oldUuid="+oldUuid+" newUuid="+newUuid );

			ContentValues initialValues = new ContentValues();
			initialValues.put(NEW_UUID, newUuid);   
			initialValues.put(OLD_UUID, oldUuid);   
			// Inserts the full pair directly, with no existence check, so an old UUID that already
			// has a row gets a second one.
			db.insert(SCHEDULE_MIGERATION_TABLE_NAME, null, initialValues);
			getMigrationScheduleUuids();
		}catch (Exception e) {
			SomfyLog.e(TAG, "" +e.getMessage() );
			e.printStackTrace();
		}
	}


	// schedule migration table create statement
	public static String getCreateTableString() {
		// Neither text column has a key or unique constraint, so keeping one row per UUID depends
		// on the calling methods.
		StringBuilder scene_migeration_table = new StringBuilder("create table " + SCHEDULE_MIGERATION_TABLE_NAME);
		scene_migeration_table.append(" ("); 
		scene_migeration_table.append(OLD_UUID + " text");
		scene_migeration_table.append(","); 
		scene_migeration_table.append(NEW_UUID + " text");
		scene_migeration_table.append(");");
		return scene_migeration_table.toString();
	}
}
