/*
 * Keeps a SQLite table of channels, each row tied to a device id and holding a name, a type, a
 * position and a programmed flag, and maps those rows to and from Channel objects. Rows get their
 * id from the autoincrement key on insert, and update and delete then address that id. The list
 * and cursor queries for one device sort by position and can be capped at 5 rows, or at 16 when
 * deviceDBManager reports the SomfyRtx_v2 configuration. Database errors are logged and swallowed,
 * so callers see false, null or an empty list instead of an exception.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides an interface to the Channel table which stores Channels and allows the Channels to be associated
 * with a Device ID. Each row of the table contains a Channel ID, an associated Device ID, the Channel name, type,
 * position and programmed flag.
 */
public class ChannelDBManager {

   protected static final String TABLE_NAME = "channel_table";
   protected static final String ID = "id";
   protected static final String NAME = "name";
   protected static final String TYPE = "type";
   /**
    * The Java name INDEX maps to the column "position", which every sorted query orders by.
    */
   protected static final String INDEX = "position";
   protected static final String DEVICE_ID = "device_id";
   /**
    * Holds the programmed flag as 1 or 0, and readers treat only the value 1 as programmed.
    */
   protected static final String READY = "ready";

   /**
    * The constructor does not set this field, so it is assigned from outside; while it is null the
    * row caps stay at 5.
    */
   protected DeviceDBManager deviceDBManager;

   private SQLiteDatabase db;

   ChannelDBManager(final SQLiteDatabase _db) {
      db = _db;
   }

   /**
    * Writes every column except id, then copies the new row id back into the channel, so a later
    * updateChannel or deleteRow can find the row.
    */
   public boolean addChannel(final Channel _channel) {
      if (_channel == null) {
         return false;
      }

      final ContentValues values = new ContentValues();
      // The channel must carry a device id, because this line runs before the try block.
      values.put(DEVICE_ID, _channel.getDeviceId().toLong());
      values.put(NAME, _channel.getName());
      values.put(TYPE, _channel.getType());
      values.put(INDEX, _channel.getIndex());
      values.put(READY, (_channel.isProgrammed() ? 1 : 0));

      boolean ok = false;
      long id = -1;
      try {
         id = db.insert(TABLE_NAME, null, values);
      } catch (final Exception e) {
         SomfyLog.e("DB ERROR", e.toString());
         e.printStackTrace();

         return false;
      }

      // db.insert returns -1 when no row was written, so a failed insert leaves the channel with
      // id -1 and the method returns false.
      _channel.setId((int) id);

      ok = (id != -1);

      return ok;
   }

   public void deleteRow(long _rowId) {
      try {
         db.delete(TABLE_NAME, ID + "=" + _rowId, null);
      } catch (final Exception e) {
         SomfyLog.e("DB ERROR", e.toString());
         e.printStackTrace();
      }
   }

   /**
    * Returns the row ids of all channels for the device in query order, or an empty list when
    * there are none or the query fails.
    */
   public List<Long> getChannelIdsforDevice(final DeviceID _deviceID) {
      Cursor cursor = null;
      List<Long> channelIds = new LinkedList<Long>();
      long channelId = -1;

      try {
         // Aliasing id to _id keeps it as column 0, which the loop reads.
         final String[] projection = {ID + " _id"};
         final String SELECTION = DEVICE_ID + "=?";
         final String[] SELECTION_ARGS = {"" + _deviceID.toLong()};

         cursor = db.query(TABLE_NAME, projection, SELECTION, SELECTION_ARGS, null, null, null, null);

         // On an empty result moveToFirst leaves the cursor after the last row, and the
         // isAfterLast check skips the loop.
         cursor.moveToFirst();

         if (!cursor.isAfterLast()) {
            do {
               channelId = cursor.getLong(0);
               channelIds.add(channelId);
            } while (cursor.moveToNext());

         } // end if
      } catch (final Exception e) {
         SomfyLog.e("DB ERROR", e.toString());
         e.printStackTrace();

      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return channelIds;
   }

   /**
    * Rewrites every column of the row whose id equals the channel's id; a channel that was never
    * inserted matches no row and nothing changes.
    */
   public void updateChannel(final Channel _channel) {

      if (_channel == null) {
         return;
      }

      ContentValues values = new ContentValues();
      values.put(DEVICE_ID, _channel.getDeviceId().toLong());
      values.put(NAME, _channel.getName());
      values.put(TYPE, _channel.getType());
      values.put(INDEX, _channel.getIndex());
      values.put(READY, (_channel.isProgrammed() ? 1 : 0));

      try {
         db.update(TABLE_NAME, values, ID + "=" + _channel.getId(), null);
      } catch (final Exception _e) {
         SomfyLog.e("DB Error", _e.toString());
         _e.printStackTrace();
      }
   }

   /**
    * Returns an open cursor that the caller must close, or null on an SQLException. It holds _id,
    * name and type for the device's programmed channels sorted by position, optionally without
    * type 7 and capped when _isConfigured is true.
    */
   public Cursor getIconWithEarsCursor(long _deviceId, boolean _isType7Exclude, boolean _isConfigured) {
      Cursor cursor;
      String currentLimit = "5";
      String[] projection;
      String[] selectionArgs;
      String selection;
      String sortOrder;

      try {
         projection = new String[]{ID + " _id", NAME, TYPE};
         selectionArgs = new String[]{"" + _deviceId};
         // EXTERNAL_CHANNEL completes this as "device_id=? AND ready=1", so the device id binds
         // through selectionArgs and only programmed rows match; with type 7 excluded the clause
         // ends in " AND type != 7".
         selection = DEVICE_ID + EXTERNAL_CHANNEL;
         if (_isType7Exclude) {
            selection = selection + " AND type != 7";
         }

         if (deviceDBManager != null) {
            ProtoConstants.DeviceConfiguration deviceConfigurationById = deviceDBManager.getDeviceConfigurationById(DeviceID.fromLong(_deviceId));
            // Only the SomfyRtx_v2 configuration raises the cap from 5 to 16; any other value, or
            // no value, keeps 5.
            if ((deviceConfigurationById != null) && deviceConfigurationById == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
               currentLimit = "16";
            }
         }

         sortOrder = INDEX + " ASC";
         // A null limit means no LIMIT clause, so an unconfigured call returns every matching row.
         cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, _isConfigured ? currentLimit : null);
      } catch (final SQLException e) {
         SomfyLog.e("DB ERROR", e.toString());
         e.printStackTrace();
         return null;
      }
      return cursor;
   }

   public Channel getChannel(long _id) {
      try {
         // The column order must match the fixed indexes 0 to 5 that createChannel reads.
         final Cursor cursor = db.query(TABLE_NAME, new String[]{ID, NAME, TYPE, INDEX, READY, DEVICE_ID}, ID + "=" + _id, null,
               null, null, null);

         return createChannel(cursor);

      } catch (final SQLException e) {
         SomfyLog.e("DB ERROR", e.toString());
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Builds a Channel from the first row only and always closes the cursor, so the caller cannot
    * reuse it afterwards. Returns null for a null or empty cursor.
    */
   public Channel createChannel(final Cursor _cursor) {
      if (_cursor == null) {
         return null;
      }

      try {
         _cursor.moveToFirst();
         if (_cursor.isAfterLast())
            return null;

         final Channel channel = new Channel();
         channel.setId(_cursor.getInt(0));
         channel.setName(_cursor.getString(1));
         channel.setType(_cursor.getInt(2));
         channel.setIndex(_cursor.getInt(3));

         final boolean isProgrammed = (_cursor.getInt(4) == 1);
         channel.setProgrammed(isProgrammed);

         //.. set the associated Device ID
         final DeviceID deviceId = DeviceID.fromLong(_cursor.getLong(5));
         channel.setDeviceId(deviceId);

         return channel;

      } catch (final SQLException e) {
         SomfyLog.e("DB ERROR", e.toString());
         e.printStackTrace();

      } finally {
         // The finally block also runs on the early return for an empty cursor, so that cursor is
         // closed too.
         if (_cursor != null) {
            _cursor.close();
         }
      }

      return null;
   }

   /**
    * Get all of the Channels for the given Device ID
    */
   public List<Channel> getAllChannels(DeviceID _deviceID, boolean _isConfigured) {
      // Unlike getIconWithEarsCursor, this reads all of the device's channels whether or not they
      // are programmed, using the same 5 or 16 cap when _isConfigured is true.
      List<Channel> channels = new ArrayList<Channel>();

      String currentLimit = "5";

      Cursor cursor = null;
      try {
         if (deviceDBManager != null) {
            ProtoConstants.DeviceConfiguration deviceConfigurationById = deviceDBManager.getDeviceConfigurationById(_deviceID);
            if ((deviceConfigurationById != null) && deviceConfigurationById == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
               currentLimit = "16";
            }
         }

         // device_id is not selected, so each Channel gets the caller's DeviceID on a later line.
         // Columns 0 to 4 follow this projection order.
         cursor = db.query(TABLE_NAME, new String[]{ID, NAME, TYPE, INDEX, READY}, DEVICE_ID + "=" + _deviceID.toLong(),
               null, null, null, INDEX + " ASC", _isConfigured ? currentLimit : null);

         cursor.moveToFirst();

         if (!cursor.isAfterLast()) {
            do {
               Channel channel = new Channel();
               channel.setId(cursor.getInt(0));
               channel.setName(cursor.getString(1));
               channel.setType(cursor.getInt(2));
               channel.setIndex(cursor.getInt(3));
               final boolean isProgrammed = (cursor.getInt(4) == 1);
               channel.setProgrammed(isProgrammed);
               channel.setDeviceId(_deviceID);

               channels.add(channel);

            } while (cursor.moveToNext());
         }

      } catch (final SQLException _e) {
         SomfyLog.e("DB Error", _e.toString());
         _e.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return channels;
   }

   /**
    * Scans rows with a non-empty name in unspecified order and returns the first one that is still
    * non-empty after cutting at its first colon. It returns null only when no row exists or the
    * query fails; if every name is cut to nothing, the last row's empty string is returned.
    */
   public String getFirstChannelName() {
      Cursor cursor = null;
      String name = null;
      try {

         cursor = db.query(TABLE_NAME, new String[]{NAME}, "LENGTH(name)"
               + " > 0", null, null, null, null);

         cursor.moveToFirst();

         if (!cursor.isAfterLast()) {
            do {
               try {
                  name = cursor.getString(0);
                  int i = name.indexOf(":");
                  if (i != -1) {
                     //.. drop everything from the first ':' on
                     name = name.replace(name.substring(i, name.length()), "");
                  }

                  if (!TextUtils.isEmpty(name)) {
                     break;
                  }
               } catch (final Exception e) {
                  // unreadable row, try the next one
               }

            } while (cursor.moveToNext());
         }

      } catch (final SQLException _e) {
         SomfyLog.e("DB Error", _e.toString());
         _e.printStackTrace();
      } finally {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (final Exception e) {
               // ignore close failure
            }
         }
      }

      return name;
   }

   /**
    * Appended to DEVICE_ID, so the device id binds as a parameter and only rows with ready = 1
    * match.
    */
   private final static String EXTERNAL_CHANNEL = "=? AND ready=1";

   /**
    * The column set and order here must agree with the constants above and with the fixed indexes
    * the read methods use.
    */
   public static String getCreateTableString() {
// @formatter:off

      final String createTableScript = "create table " +
            TABLE_NAME + " (" +
            ID + " integer primary key autoincrement not null," +
            DEVICE_ID + " integer not null," +
            NAME + " text," +
            TYPE + " integer," +
            INDEX + " integer," +
            READY + " integer" +
            ");";

//@formatter:on

      return createTableScript;
   }
}
