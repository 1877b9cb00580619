/*
 * Records, per device id and channel position, whether sun on/off mode is on (status 1) or off
 * (status 0), along with a last-modified timestamp. Writes check isExist and then update or
 * insert, because the table itself has no key to stop duplicate rows. updateSunOnOffStatusFromIapi
 * accepts an outside status only when its timestamp is newer than the stored one, and it uses the
 * same add and remove methods to write it. Reads return defaults when no row exists: false, null
 * or 0.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.JsonObject;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.SomfyLog;

/**
 * This class provides an interface to the Channel SunOnOff table which stores devices with index (position) whom are sun
 * sensor on or off flag enabled. Each row of the table contains a device id, its channel index, the last modification
 * timestamp and the status. By default, the sun sensor on off flag is false.
 */
public class ChannelSunOnOffModeDBManager {

   protected static final String TABLE_NAME = "channelsun_on_off_mode_table";
   protected static final String DEVICE_ID = "device_id";
   protected static final String INDEX = "position";
   protected static final String LAST_MOD_TIME_STAMP = "lastModifiedTimestamp";
   protected static final String STATUS = "status";

   /**
    * Adds the timestamp column to a table created without it; the status column has a matching
    * statement below.
    */
   public static String ADD_LAST_MOD_TIME_COLUMN_QRY = "ALTER " + "TABLE " + TABLE_NAME + " ADD" + " "
         + "COLUMN " + LAST_MOD_TIME_STAMP + " integer;";
   public static String ADD_STATUS_QRY = "ALTER " + "TABLE " + TABLE_NAME + " ADD" + " " + "COLUMN " + STATUS
         + " integer;";

   private SQLiteDatabase db;

   ChannelSunOnOffModeDBManager(final SQLiteDatabase _db) {
      db = _db;
   }

   /**
    * Stores status 1 with the given timestamp, updating an existing row for this device and
    * position or else inserting one.
    */
   public void addChannelSunOnOffMode(DeviceID _deviceID, int _index, int _lastModTimeStamp) {
      try {
         SomfyLog.d("SunOnOff", "addChannelSunOnOffMode - DeviceID : " + _deviceID + " channelIndex : " + _index);

         final ContentValues values = new ContentValues();
         values.put(DEVICE_ID, _deviceID.toLong());
         values.put(INDEX, _index);
         values.put(LAST_MOD_TIME_STAMP, _lastModTimeStamp);
         values.put(STATUS, 1);

         // This check is the only thing that keeps one row per device and position, since the
         // schema has no unique constraint.
         if (isExist(_deviceID, _index)) {
            int updateCount = db.update(TABLE_NAME, values, DEVICE_ID + "=" + _deviceID.toLong() + " AND " + INDEX + "="
                  + _index, null);
            SomfyLog.d("TEST", "addChannelSunOnOffMode - update id=" + updateCount);
         }
         else {
            long id = db.insert(TABLE_NAME, null, values);
            SomfyLog.d("TEST", "addChannelSunOnOffMode - insert id=" + id);
         }
      } catch (final Exception e) {
         // failures are ignored
      }
   }

   /**
    * Turning the mode off stores status 0 instead of deleting the row, so the timestamp stays
    * available for the newer-than check in updateSunOnOffStatusFromIapi.
    */
   public void removeChannelSunOnOffMode(DeviceID _deviceID, int _index, int _lastModTimeStamp) {
      try {
         SomfyLog.d("SunOnOff", "removeChannelSunOnOffMode - DeviceID : " + _deviceID + " channelIndex : " + _index);
         final ContentValues values = new ContentValues();
         values.put(DEVICE_ID, _deviceID.toLong());
         values.put(INDEX, _index);
         values.put(LAST_MOD_TIME_STAMP, _lastModTimeStamp);
         values.put(STATUS, 0);

         if (isExist(_deviceID, _index)) {
            int updateCount = db.update(TABLE_NAME, values, DEVICE_ID + "=" + _deviceID.toLong() + " AND " + INDEX + "="
                  + _index, null);
            SomfyLog.d("TEST", "removeChannelSunOnOffMode - update id=" + updateCount);
         }
         else {
            long id = db.insert(TABLE_NAME, null, values);
            SomfyLog.d("TEST", "removeChannelSunOnOffMode - insert id=" + id);
         }
      } catch (final Exception e) {
         Log.e("TEST", "removeChannelSunOnOffMode ", e);
      }
   }

   /**
    * Deletes every row for this device and position, after which reads fall back to disabled and a
    * timestamp of 0.
    */
   public void removeChannelSunOnOffMode(DeviceID _deviceID, int _index) {
      try {
         int deleteCount = db.delete(TABLE_NAME, DEVICE_ID + "=" + _deviceID.toLong() + " AND " + INDEX + "="
               + _index, null);
         Log.d("TEST", "removeChannelSunOnOffMode - delete id=" + deleteCount);
      } catch (final Exception e) {
         Log.e("TEST", "removeChannelSunOnOffMode ", e);
      }
   }

   /**
    * Returns true only when the first matching row has status exactly 1; a missing row, a status
    * of 0 or a query failure all give false.
    */
   public boolean isSunOnOffEnabled(DeviceID _deviceID, int _index) {
      Cursor sunOnOffStatusCursor = null;
      boolean isSunOnOffEnabled = false;
      try {
         sunOnOffStatusCursor = db.query(TABLE_NAME, new String[]{LAST_MOD_TIME_STAMP, STATUS}, DEVICE_ID + "="
               + _deviceID.toLong() + " AND " + INDEX + "=" + _index, null, null, null, null, null);
         Log.d("TEST", "isSunOnOffEnabled - cursor lenfth=" + sunOnOffStatusCursor.getCount());
         if (sunOnOffStatusCursor != null) {
            if (sunOnOffStatusCursor.moveToFirst()) {
               if (sunOnOffStatusCursor.getInt(1) == 1) {
                  isSunOnOffEnabled = true;
               }
            }
            sunOnOffStatusCursor.close();
         }
      } catch (final Exception e) {
         Log.e("TEST", "isSunOnOffEnabled ", e);
      }

      return isSunOnOffEnabled;
   }

   /**
    * True when at least one row matches the pair, whatever its status.
    */
   public boolean isExist(DeviceID _deviceID, int _index) {
      Cursor sunOnOffStatusCursor = null;
      boolean isExist = false;
      try {
         sunOnOffStatusCursor = db.query(TABLE_NAME, new String[]{LAST_MOD_TIME_STAMP, STATUS}, DEVICE_ID + "="
               + _deviceID.toLong() + " AND " + INDEX + "=" + _index, null, null, null, null, null);
         Log.d("TEST", "isSunOnOffEnabled - cursor length=" + sunOnOffStatusCursor.getCount());
         if (sunOnOffStatusCursor != null) {
            if (sunOnOffStatusCursor.getCount() > 0) {
               isExist = true;
            }
            sunOnOffStatusCursor.close();
         }
      } catch (final Exception e) {
         Log.e("TEST", "isSunOnOffEnabled ", e);
      }

      return isExist;
   }

   /**
    * Applies an outside status only if it is newer than the local one. For example, with local
    * 100, incoming 120 is written and 90 or 100 is ignored. Any status other than 1 is stored as
    * 0.
    */
   public void updateSunOnOffStatusFromIapi(DeviceID _deviceID, int _index, int _lastModTimeStampIapi, int _status) {
      Cursor sunOnOffStatusCursor = null;
      try {
         SomfyLog.d("SunOnOff", "updateSunOnOffStatusFromIapi - deviceID : " + _deviceID + " channelIndex : " + _index
               + " lastModTimeStampIapi : " + _lastModTimeStampIapi + " status : " + _status);
         sunOnOffStatusCursor = db.query(TABLE_NAME, new String[]{LAST_MOD_TIME_STAMP, STATUS}, DEVICE_ID + "="
               + _deviceID.toLong() + " AND " + INDEX + "=" + _index, null, null, null, null, null);
         if (sunOnOffStatusCursor != null) {
            // With no local row, Integer.MIN_VALUE stands in for the timestamp, so any incoming
            // timestamp above it is applied.
            int lastModTimeLocal = sunOnOffStatusCursor.moveToFirst() ? sunOnOffStatusCursor.getInt(0) : Integer.MIN_VALUE;
            SomfyLog.d("SunOnOff", "updateSunOnOffStatusFromIapi - lastModTimeLocal : " + lastModTimeLocal
                  + " lastModTimeStampIapi : " + _lastModTimeStampIapi);
            if (lastModTimeLocal < _lastModTimeStampIapi) {
               if (_status == 1) {
                  addChannelSunOnOffMode(_deviceID, _index, _lastModTimeStampIapi);
               }
               else {
                  removeChannelSunOnOffMode(_deviceID, _index, _lastModTimeStampIapi);
               }
            }
         }
      } catch (final Exception e) {
         // failures are ignored
      } finally {
         if (sunOnOffStatusCursor != null) {
            sunOnOffStatusCursor.close();
         }
      }
   }

   /**
    * Returns the stored row as JSON under the column names "lastModifiedTimestamp" and "status",
    * or null when no row matches or the query fails.
    */
   public JsonObject getSunOnOffStatus(DeviceID _deviceID, int _index) {
      JsonObject jsonObject = null;
      Cursor sunOnOffStatusCursor = null;
      try {
         sunOnOffStatusCursor = db.query(TABLE_NAME, new String[]{LAST_MOD_TIME_STAMP, STATUS}, DEVICE_ID + "="
               + _deviceID.toLong() + " AND " + INDEX + "=" + _index, null, null, null, null, null);
         if (sunOnOffStatusCursor != null && sunOnOffStatusCursor.moveToFirst()) {
            jsonObject = new JsonObject();
            jsonObject.addProperty(LAST_MOD_TIME_STAMP, sunOnOffStatusCursor.getInt(0));
            jsonObject.addProperty(STATUS, sunOnOffStatusCursor.getInt(1));
         }
      } catch (final Exception e) {
         return null;
      } finally {
         if (sunOnOffStatusCursor != null) {
            try {
               sunOnOffStatusCursor.close();
            } catch (Exception e) {
               // ignore close failure
            }
         }
      }

      return jsonObject;
   }

   /**
    * Returns 0 when there is no row or the query fails, so a stored timestamp of 0 looks the same
    * as having no record.
    */
   public int getSunOnOffLastModifiedTime(DeviceID _deviceID, int _index) {
      int lastModifiedTime = 0;
      Cursor sunOnOffStatusCursor = null;
      try {
         sunOnOffStatusCursor = db.query(TABLE_NAME, new String[]{LAST_MOD_TIME_STAMP}, DEVICE_ID + "="
               + _deviceID.toLong() + " AND " + INDEX + "=" + _index, null, null, null, null, null);
         if (sunOnOffStatusCursor != null && sunOnOffStatusCursor.moveToFirst()) {
            lastModifiedTime = sunOnOffStatusCursor.getInt(0);
         }
      } catch (final Exception e) {
         return 0;
      } finally {
         try {
            if (sunOnOffStatusCursor != null) {
               sunOnOffStatusCursor.close();
            }
         } catch (Exception e) {
            // ignore close failure
         }
      }

      return lastModifiedTime;
   }

   /**
    * No primary key is declared, so uniqueness per device and position depends on the isExist
    * checks in the write methods.
    */
   public static String getCreateTableString() {
// @formatter:off

      final String createTableScript = "create table " +
            TABLE_NAME + " (" +
            DEVICE_ID + " integer not null," +
            INDEX + " integer," +
            LAST_MOD_TIME_STAMP + " integer," +
            STATUS + " integer" +
            ");";

//@formatter:on

      return createTableScript;
   }
}
