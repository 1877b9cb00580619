/*
 * Stores, per device id, whether the device supports encryption and which connection type it uses,
 * both as text. Each insert first deletes the device's existing row, so there is one current
 * record per id. Reads fall back to false and 0 when no row exists or an error occurs.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belretec.somfy.model.DeviceID;

public class DeviceEncryptionDBManager {

    public DeviceEncryptionDBManager(final SQLiteDatabase _db) {
        db = _db;
    }

    public void insertEncryptionSupportDevice(long _deviceId,boolean _isSupportEncrypt,short _connectionType) {
        try {
            // Deleting first acts as an upsert, since the table has no key that would reject a
            // second row for this id.
            db.delete(TABLE_NAME, ID + "=" + _deviceId, null);

            final ContentValues values = new ContentValues();
            values.put(ID, _deviceId);
            values.put(ENCRYPTION_SUPPORT, _isSupportEncrypt ? "1" : "0");
            // Stored as decimal text, which getDeviceConnectionType parses back into the value.
            values.put(CONNECTION_TYPE, String.valueOf(_connectionType));

            db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the stored text is exactly "1"; a missing row or a failure gives false.
     */
    public boolean isDeviceSupportEncryption(DeviceID _deviceId) {
        Cursor cursor = null;
        boolean isSupportEncrypt = false;
        try {
            cursor = db.query(TABLE_NAME, new String[]{ENCRYPTION_SUPPORT}, ID + "=" + _deviceId.toLong(), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String supporEncryptString = cursor.getString(0);
                    isSupportEncrypt = supporEncryptString.equals("1");
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSupportEncrypt;
    }

    public void deleteEncryptDeviceData(long _deviceId) {
        try {
            db.delete(TABLE_NAME, ID + "=" + _deviceId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored decimal text back into a short; a missing row, a non-numeric value or a
     * query failure returns 0.
     */
    public short getDeviceConnectionType(DeviceID _deviceId) {
        Cursor cursor = null;
        short connectionType = 0;
        try {
            cursor = db.query(TABLE_NAME, new String[]{CONNECTION_TYPE}, ID + "=" + _deviceId.toLong(), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String supportEncryptString = cursor.getString(0);
                    connectionType = Short.parseShort(supportEncryptString);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectionType;
    }


    private SQLiteDatabase db;

    protected static final String TABLE_NAME = "device_encryption_table";
    protected static final String ID = "id";
    protected static final String ENCRYPTION_SUPPORT = "support_encrypt";
    protected static final String CONNECTION_TYPE = "device_connection_type";

    /**
     * SQLite does not enforce the CHAR(1) length, so a multi-digit connection type such as "12" is
     * kept whole.
     */
    public static String getCreateTableString() {
        // @formatter:off
        final String createTableScript = "create table " +
                TABLE_NAME + " (" +
                ID + " integer," +
                ENCRYPTION_SUPPORT + " CHAR(1)," +
                CONNECTION_TYPE + " CHAR(1)" +
                ");";
//@formatter:on
        return createTableScript;
    }
}
