/*
 * Keeps at most two recently used scene IDs in a small SQLite table together with their last-used
 * times. Adding a scene removes any earlier row for it, inserts a fresh row and trims the oldest
 * once more than two remain. Each add or delete notifies an optional listener so it can react to
 * the change. getLastUsed2Scene reads the two newest entries back in oldest-first order.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;

public class UsedSceneDBManager {
	private SQLiteDatabase db;

	/**
	 * Optional single listener, replaced by each setDBChangedListener call; while it is null,
	 * changes trigger no callback.
	 */
	private LastUsedSceneDBChangeListener dbChangeListener;
	
	public interface LastUsedSceneDBChangeListener {
		public void onLastUsedSceneChanged();
	}

	/**
	 * Constructor takes and keeps a reference of the passed database.
	 */
	UsedSceneDBManager(SQLiteDatabase db) {
		this.db = db;
	}

	/** TABLE constants */
	protected static final String TABLE_NAME = "used_scene_table";
	protected static final String ID = "scene_id";
	protected static final String LAST_USED = "last_used";

	public void setDBChangedListener(LastUsedSceneDBChangeListener dbChangeListener){
		this.dbChangeListener = dbChangeListener;
	}
	
	public void addLastUsedScene(long sceneID, long lastUsedTime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ID, sceneID);
		initialValues.put(LAST_USED, lastUsedTime);

		try {
			// Deleting the scene's earlier row first keeps one row per ID, so using a scene again
			// just moves it to the newest position.
			db.delete(TABLE_NAME, ID + "=" + sceneID, null);

			db.insert(TABLE_NAME, null, initialValues);

			// check if the amount of the recently used scenes is more then 2, if
			// so delete the older one
			Cursor cur = db.query(TABLE_NAME, null, null, null, null, null,
					null);
			if (cur != null) {
				// Each add inserts one row, so a table that held two now holds three, and one
				// deletion of the oldest brings it back to two.
				if (cur.getCount() > 2) {
					keepLastTwo();
				}
				cur.close();
			}

			if (dbChangeListener != null) {
				dbChangeListener.onLastUsedSceneChanged();
			}
		} catch (Exception e) {
			SomfyLog.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
	}

	private void keepLastTwo() {
		Cursor cur = null;
		try {
			cur = db.query(TABLE_NAME, new String[] { ID }, null, null, null,
					null, LAST_USED + " ASC", "1");
			if (cur != null && cur.moveToFirst()) {
				db.delete(TABLE_NAME, ID + "=" + cur.getLong(0), null);
			}
			cur.close();
		} catch (Exception e) {
			SomfyLog.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
	}

	public void deleteUsedSceneFromDb(long sceneID) {
		try {
			db.delete(TABLE_NAME, ID + "=" + sceneID, null);

			if (dbChangeListener != null) {
				dbChangeListener.onLastUsedSceneChanged();
			}
		} catch (Exception e) {
			SomfyLog.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
	}

	
	public ArrayList<Long> getLastUsed2Scene() {
		ArrayList<Long> result = new ArrayList<Long>();
		Cursor cur = null;

		try {
			cur = db.query(TABLE_NAME, null, null, null, null, null,
					LAST_USED + " DESC", "2");
			// The query returns newest first, and walking from the last row back reverses that:
			// times 100 and 300 give [scene used at 100, scene used at 300]. Column 0 is scene_id
			// because all columns are selected in table order.
			if (cur.moveToLast()) {
				do {
					result.add((long) cur.getInt(0));
				} while (cur.moveToPrevious());
			}
			return result;
		} catch (SQLException e) {
			SomfyLog.e("DB ERROR", e.toString());
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		// The result is null after an SQLException and an empty list when the table has no rows.
		return null;
	}

	public void deleteAllUsedScenesFromDB() {
		try {
			db.delete(TABLE_NAME, null, null);

			if (dbChangeListener != null) {
				dbChangeListener.onLastUsedSceneChanged();
			}
		} catch (SQLException e) {
			SomfyLog.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
	}

	public static String getCreateTableString() {
		StringBuilder used_scene_table = new StringBuilder("create table " + TABLE_NAME);
		used_scene_table.append(" ("); 
		used_scene_table.append(ID + " integer");
		used_scene_table.append(","); 
		used_scene_table.append(LAST_USED + " integer");
		used_scene_table.append(");");
		return used_scene_table.toString();
	}
}
