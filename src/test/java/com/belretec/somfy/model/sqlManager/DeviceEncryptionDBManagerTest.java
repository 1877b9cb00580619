/*
 * Runs DeviceEncryptionDBManager against an in-memory SQLite database built from the manager's own
 * create-table string. A second insert for the same id must replace the first one's encryption
 * flag. Deleting the device must leave a connection type of 0, and an insert after the delete must
 * be read back.
 */
package com.belretec.somfy.model.sqlManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.belretec.somfy.model.DeviceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceEncryptionDBManagerTest {

    @Test
    public void keepsOneRowPerDeviceWithItsFlags() {
        // SQLiteDatabase.create(null) gives a memory-backed database that lasts only as long as
        // this test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(DeviceEncryptionDBManager.getCreateTableString());
        DeviceEncryptionDBManager manager = new DeviceEncryptionDBManager(db);
        DeviceID id = DeviceID.fromLong(0xAAAA0001L);

        manager.insertEncryptionSupportDevice(id.toLong(), true, (short) 1);
        manager.insertEncryptionSupportDevice(id.toLong(), false, (short) 1);

        // The second insert's false wins over the first's true.
        assertFalse(manager.isDeviceSupportEncryption(id));
        assertEquals(1, manager.getDeviceConnectionType(id));
        manager.deleteEncryptDeviceData(id.toLong());
        // After the delete, the connection type reads 0 and no longer 1.
        assertEquals(0, manager.getDeviceConnectionType(id));
        manager.insertEncryptionSupportDevice(id.toLong(), true, (short) 0);
        assertTrue(manager.isDeviceSupportEncryption(id));
    }
}
