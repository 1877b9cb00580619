/*
 * Persists device records in the SQLite table devices_table and per-device coordinates in
 * device_location_table, and hands channel rows and network configuration to ChannelDBManager and
 * NetConfigDBManager. A device is keyed by the numeric form of its DeviceID. Reads build Device
 * objects by column position, so each projection and its index-based reader must stay in step. A
 * row whose name is empty stays in the table but drops out of the many queries filtered on
 * LENGTH(name) > 0; deleteDeviceDetails relies on this to retire a device while keeping its id.
 * Firmware versions are stored as separate major and minor text columns and joined into strings
 * such as "4.03". Most methods log and swallow database exceptions, returning null, false, an
 * empty collection or a default value instead.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ProtoConstants.DeviceConfiguration;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceAccessDataVO;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.NetConfig;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceDBManager {
    /**
     * Column names for devices_table; getCreateTableString and every projection, selection and
     * ContentValues key below are built from these, so renaming one changes the schema text as
     * well.
     */
    protected static final String ID = "id";
    protected static final String NAME = "name";
    protected static final String ADDRESS = "Address";
    protected static final String TYPE = "type";
    protected static final String PIN = "pin";
    protected static final String CHANNEL_UPD_TS = "channels_upd_ts";
    protected static final String SCENES_UPD_TS = "scenes_upd_ts";
    protected static final String TEVENTS_UPD_TS = "tevents_upd_ts";
    protected static final String HW_VERSION = "hw_version";
    protected static final String COLO_MAJOR_VERSION = "colo_major_version";
    protected static final String COLO_MINOR_VERSION = "colo_minor_version";
    /**
     * Holds the column name device_for_save; the force-save methods store 1 or 0 in it.
     */
    protected static final String DEVICE_FORCE_SAVE = "device_for_save";
    /**
     * Schema upgrade statements that append the version and force-save columns to a devices_table
     * created without them; each adds a column that getCreateTableString already includes.
     */
    public static String ADD_HW_VERSION_COLUMN_QRY = "ALTER TABLE devices_table ADD COLUMN hw_version CHAR(50);";
    public static String ADD_COLOR_MAJOR_VERSION_COLUMN_QRY = "ALTER TABLE devices_table ADD COLUMN colo_major_version CHAR(50);";
    public static String ADD_COLOR_MINOR_VERSION_COLUMN_QRY = "ALTER TABLE devices_table ADD COLUMN colo_minor_version CHAR(50);";
    public static String ADD_DEVICE_FORCE_SAVE_COLUMN_QRY = "ALTER TABLE devices_table ADD COLUMN device_for_save integer;";

    /**
     * device_location_table has one row per device_id (its primary key) with latitude and
     * longitude stored as SQLite float columns.
     */
    protected static final String DEVICES_TABLE_NAME = "devices_table";
    private static final String DEVICE_LOCATION_TABLE_NAME = "device_location_table";
    private static final String DEVICE_ID = "device_id";
    private static final String LAT = "device_latitude";
    private static final String LON = "device_longitude";
    /**
     * Database handle shared with the other managers given to the constructor; it is used directly
     * for every query, insert, update and delete here.
     */
    private SQLiteDatabase db;
    private Context context;

    /**
     * Collaborators for child data: addDevice and createDevice go through them so a device's
     * channels and network configuration are written and read together with its row.
     */
    ChannelDBManager channelManager;
    NetConfigDBManager netconfigManager;

    /**
     * Package-private, so instances are built inside this package; channel_manager must not be
     * null because its back reference is set below.
     */
    DeviceDBManager(SQLiteDatabase db, ChannelDBManager channel_manager,
                    NetConfigDBManager netconfig_manager, Context con) {
        this.db = db;
        this.channelManager = channel_manager;
        this.netconfigManager = netconfig_manager;
        this.context = con;
        // Wires the channel manager back to this instance so it can reach device data, which makes
        // the two managers mutually dependent once construction ends.
        this.channelManager.deviceDBManager = this;
    }

    /**
     * Inserts the device row, then its channel rows, then its network configuration; returns true
     * only when the device row insert produced a row id, and false for a null device or any
     * exception inside the try.
     */
    public boolean addDevice(Device device) {
        boolean result = false;
        if (device == null)
            return false;
        ContentValues values = new ContentValues();
        long lastId = -1;

        // These getters run before the try block, so an exception from them (for example a null
        // id) propagates to the caller instead of being logged.
        values.put(ID, device.getId().toLong());
        values.put(NAME, device.getName());
        values.put(ADDRESS, device.getAddress());
        values.put(TYPE, device.getTypeFromName());
        values.put(PIN, device.getDevicePin());
        values.put(CHANNEL_UPD_TS,
                device.getLastChanUpdateTs());
        values.put(SCENES_UPD_TS,
                device.getLastScenesUpdateTs());
        values.put(TEVENTS_UPD_TS,
                device.getLastTeventsUpdateTs());

        try {
            // pad or trim the channel list to exactly FIELD_CHANNEL_COUNT entries
            if (device.getChannels().size() != ProtoConstants.FIELD_CHANNEL_COUNT) {
                if (device.getChannels().size() < ProtoConstants.FIELD_CHANNEL_COUNT) {
                    // Padding example: with a count of 5 and 3 channels present, channels 3 and 4
                    // are appended as new Channel objects of type 0; this changes the caller's
                    // Device object, not only what is stored.
                    for (int i = device.getChannels().size(); i < ProtoConstants.FIELD_CHANNEL_COUNT; i++) {
                        Channel chanInfo = new Channel(device.getId(), i);
                        chanInfo.setType(0);
                        device.getChannels().add(chanInfo);
                    }
                } else {
                    // Removes surplus channels from the end so the first FIELD_CHANNEL_COUNT
                    // entries keep their positions.
                    for (int i = device.getChannels().size() - 1; i >= ProtoConstants.FIELD_CHANNEL_COUNT; i--) {
                        device.getChannels().remove(i);
                    }
                }
            }
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a conflict on
            // the primary key id leaves lastId at -1 and the method returns false even though the
            // channel and net-config writes below still run.
            lastId = db.insert(DEVICES_TABLE_NAME, null, values);

            // Runs after the list is normalised, so exactly FIELD_CHANNEL_COUNT channel rows are
            // passed to the channel manager.
            for (Channel channel : device.getChannels()) {
                channelManager.addChannel(channel);
            }

            netconfigManager.addRow(device.getNetConfig());
        } catch (Exception e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
            return false;
        }

        Log.i("DBManager", "id=" + lastId + " deviceId=" + device.getId());

        // Result reflects only the device row insert; failures inside channel or net-config writes
        // surface only if they throw.
        if (lastId != -1) {
            result = true;
        }

        return result;
    }

    /**
     * Removes just the devices_table row by id; channels, net config and location rows are left to
     * their own managers and deleteDeviceLocation.
     */
    public void deleteDevice(DeviceID deviceId) {
        try {
            db.delete(DEVICES_TABLE_NAME, ID + "=" + deviceId.toLong(), null);
        } catch (Exception e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
        }
    }

 /**
  * Rewrites the editable columns of an existing row by id and then updates its network
  * configuration; the id, hardware and firmware version columns and the force-save flag are not
  * touched, and a null device is ignored.
  */
 public void updateDevice(Device device) {
        if (device == null)
            return;

    int locTime = (int) (System.currentTimeMillis() / 1000L);
    SomfyLog.d("DeviceDB", "updateDevice - deviceID : " + device.getId() + " Local timestamp : " + locTime + " getLastScenesUpdateTs : " + device.getLastScenesUpdateTs() + " getLastTeventsUpdateTs : " + device.getLastTeventsUpdateTs());
        // No ID entry is put here because the row is matched by the where clause; if no row has
        // this id the update changes nothing and no error is raised.
        ContentValues values = new ContentValues();
    values.put(NAME, device.getName());
        values.put(ADDRESS, device.getAddress());
    values.put(TYPE, device.getTypeFromName());
        values.put(PIN, device.getDevicePin());
        values.put(CHANNEL_UPD_TS,
                device.getLastChanUpdateTs());
        values.put(SCENES_UPD_TS,
                device.getLastScenesUpdateTs());
        values.put(TEVENTS_UPD_TS,
                device.getLastTeventsUpdateTs());

        try {
            db.update(DEVICES_TABLE_NAME, values, ID + "=" + device.getId()
                    .toLong(), null);

            // Runs only after the devices_table update returns; an exception in either step is
            // logged and the method returns normally.
            netconfigManager.updateNetConfig(device.getNetConfig());
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns an open cursor over id (aliased _id, the column Android cursor adapters expect),
     * name, type and hardware version, ordered by name; the caller must close it, and null comes
     * back on a SQL or illegal-state error.
     */
    public Cursor getIconWithEarsCursor(DeviceID excludeId, boolean devWithoutName) {
        try {
            Cursor cursor;

            String queryString = null;

            // Selection example: excludeId 7 with devWithoutName false gives "id!=7 AND
            // LENGTH(name) > 0"; null excludeId with devWithoutName true leaves the selection
            // null, which returns every row.
            if (excludeId != null)
                queryString = ID + "!=" + excludeId.toLong();

            if (!devWithoutName)
                queryString = queryString == null ? "LENGTH(" + NAME + ") > 0" : queryString + " AND LENGTH(" + NAME + ") > 0";

            cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{ID + " _id",
                                    NAME, TYPE, HW_VERSION}, queryString, null,
                            null, null, "name ASC", null);
            return cursor;
        } catch (SQLException e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts named devices by opening the adapter cursor with no exclusion and closing it at once;
     * 0 is returned when the cursor could not be created.
     */
    public int getCount() {
        Cursor c = getIconWithEarsCursor(null, false);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * Looks up a device by its Address column using a bound argument, then builds it with
     * createDevice without full channel configuration; only SQLException is caught here, so other
     * exceptions from createDevice reach the caller.
     */
    public Device getDeviceByBaseAddr(String base_addr) {
        Device device = null;
        Cursor cursor = null;
        try {
            cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{ID, NAME,
                                    ADDRESS, TYPE, PIN, CHANNEL_UPD_TS, SCENES_UPD_TS,
                                    TEVENTS_UPD_TS, HW_VERSION, COLO_MAJOR_VERSION, COLO_MINOR_VERSION}, ADDRESS + "=?",
                            new String[]{base_addr}, null, null, null, null);
            // The projection order above must match the column indices 0 to 10 read in
            // createDevice.
            device = createDevice(cursor, false);
        } catch (SQLException e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
            device = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return device;
    }

    /**
     * Same lookup by id; unlike the address lookup it also catches any other exception, so a
     * failure in the channel or net-config managers yields null too.
     */
    public Device getDevice(DeviceID deviceId, boolean fullChanConfig) {
        Device device = null;
        Cursor cursor = null;
        try {
            cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{ID, NAME,
                                    ADDRESS, TYPE, PIN, CHANNEL_UPD_TS, SCENES_UPD_TS,
                                    TEVENTS_UPD_TS, HW_VERSION, COLO_MAJOR_VERSION, COLO_MINOR_VERSION}, ID + "=" + deviceId.toLong(),
                            null, null, null, null, null);
            device = createDevice(cursor, fullChanConfig);
        } catch (SQLException e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
            device = null;
        } catch (Exception e) {
            SomfyLog.e("DeiceDBManager", e.toString());
            e.printStackTrace();
            device = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return device;
    }

    /**
     * Builds a Device from the first row only, loading its channels and network configuration
     * through the other managers; returns null for a null cursor, an empty result, or a
     * SQLException, while other exceptions propagate.
     */
    public Device createDevice(Cursor cursor, boolean fullChanConfig) {
        if (cursor == null)
            return null;
        try {
            // Positions on the first row; isAfterLast is true when the query matched nothing,
            // which is how a missing device is reported.
            cursor.moveToFirst();
            if (cursor.isAfterLast())
                return null;

            // Column indices assume the 11-column projection used by getDevice and
            // getDeviceByBaseAddr: id, name, address, type, pin, three timestamps, hardware
            // version, major and minor version.
            DeviceID id = DeviceID.fromLong(cursor.getLong(0));
            // fullChanConfig is passed straight to the channel manager, which decides how much of
            // each channel to load.
            List<Channel> channels = channelManager.getAllChannels(id, fullChanConfig);
            NetConfig netconfig = netconfigManager.getNetConfig(id);
            Device device = new Device(id, channels, netconfig);
            device.setName(cursor.getString(1));
            device.setAddress(cursor.getString(2));
            device.setType(cursor.getInt(3));
            // The pin is stored as an integer column and narrowed back to short, so only values
            // within the short range survive a round trip unchanged.
            device.setDevicePin((short) cursor.getInt(4));

            device.setLastChanUpdateTs(cursor.getInt(5));

            SomfyLog.d("DeviceDB", "update device scene time>>>>>>>>>>\t" + 2);
            device.setLastScenesUpdateTs(cursor.getInt(6));
            device.setLastTeventsUpdateTs(cursor.getInt(7));
            device.setHwVersion(cursor.getString(8));
            device.setColaMajorVersion(cursor.getString(9));
            device.setColaMinorVersion(cursor.getString(10));
            return device;
        } catch (SQLException e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a lightweight Device for each row, named rows only unless findDevWithoutName is
     * true; channels are created from a count rather than loaded, and any exception leaves the
     * list holding the devices built so far.
     */
    public List<Device> getAllDevices(boolean findDevWithoutName) {
        List<Device> devices = new ArrayList<Device>();
        Cursor cursor = null;

        try {

            Device device = null;

            String queryString = null;
            // A null selection returns every row, including ones blanked by deleteDeviceDetails.
            if (!findDevWithoutName)
                queryString = "LENGTH(" + NAME + ") > 0";
            cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{ID, NAME,
                                    ADDRESS, TYPE, PIN, SCENES_UPD_TS, TEVENTS_UPD_TS, HW_VERSION, COLO_MAJOR_VERSION, COLO_MINOR_VERSION},
                            queryString, null, null, null, null);
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                do {
                    DeviceID id = DeviceID.fromLong(cursor.getLong(0));
                    // One extra query per row to decide the channel count from the stored hardware
                    // version and the application package.
                    DeviceConfiguration deviceConfig = getDeviceConfigurationById(id);

                    // Channel count choice: 5 when the configuration is Somfy, which only happens
                    // when no hardware version is stored and the package is not the Simu variant;
                    // every other case, including both Rtx versions and Simu, gets 25.
                    int chanCnt = 25;
                    if (deviceConfig == DeviceConfiguration.Somfy) {
                        chanCnt = 5;
                    }
                    device = new Device(id, chanCnt);

                    device.setId(id);
                    device.setName(cursor.getString(1));
                    device.setAddress(cursor.getString(2));
                    device.setType(cursor.getInt(3));
                    device.setDevicePin((short) cursor.getInt(4));

                    SomfyLog.d("DeviceDB", "update device scene time>>>>>>>>>>\t" + 3);
                    // This projection has no channel timestamp column, so the indices differ from
                    // createDevice: 5 is the scenes timestamp, 6 the timed-events timestamp, 7 to
                    // 9 the hardware and firmware versions.
                    device.setLastScenesUpdateTs(cursor
                            .getInt(5));
                    device.setLastTeventsUpdateTs(cursor.getInt(6));

                    device.setHwVersion(cursor.getString(7));
                    device.setColaMajorVersion(cursor.getString(8));
                    device.setColaMinorVersion(cursor.getString(9));
                    devices.add(device);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

        }

        return devices;
    }

    // returns the pin and firmware version of each device; all named devices if the list is null
    public Set<IDeviceAccessData> getAccessData(Set<DeviceID> devIDList) {
        // A HashSet, so the result has no fixed order and relies on IDeviceAccessData equality to
        // drop duplicates.
        Set<IDeviceAccessData> deviceDataSet = new HashSet<>();

        Cursor cursor = null;

        try {
            String queryString = null;
            // With no id set, every named device is returned; with a set, unnamed rows are
            // included too because no name filter is applied.
            if (devIDList == null) {
                queryString = "LENGTH(" + NAME + ") > 0";
                cursor = db.query(DEVICES_TABLE_NAME, new String[]{ID, PIN, COLO_MAJOR_VERSION, COLO_MINOR_VERSION}, queryString, null, null,
                        null, null);
            } else {
                String devList = "";

                // Builds the IN list by prefixing each id with a comma and then dropping the
                // leading one: ids {5, 9} give ",5,9", then "5,9", then "id in (5,9)".
                for (DeviceID devID : devIDList) {
                    devList = devList + "," + devID.toLong();
                }

                if (!devList.isEmpty())
                    devList = devList.substring(1);

                queryString = ID + " in (" + devList + ")";

                cursor = db.query(DEVICES_TABLE_NAME, new String[]{ID, PIN, COLO_MAJOR_VERSION, COLO_MINOR_VERSION}, queryString, null, null,
                        null, null);
            }

            boolean retVal = cursor.moveToFirst();

            if (retVal) {
                do {
                    IDeviceAccessData deviceData = null;
                    int colaMajorVersion;
                    try {
                        // Integer.parseInt throws NumberFormatException for a null or non-numeric
                        // string, so a row without stored versions falls back to major 3 and minor
                        // 1.
                        colaMajorVersion = Integer.parseInt(cursor.getString(2));
                    } catch (NumberFormatException ex) {
                        colaMajorVersion = 3;
                    }
                    int colaMinorVersion;
                    try {
                        colaMinorVersion = Integer.parseInt(cursor.getString(3));
                    } catch (NumberFormatException ex) {
                        colaMinorVersion = 1;
                    }
                    // Pin is narrowed to short as in createDevice; the access data pairs that pin
                    // with the parsed firmware version.
                    deviceData = new DeviceAccessDataVO(DeviceID.fromLong(cursor
                            .getLong(0)), (short) cursor.getInt(1), colaMajorVersion, colaMinorVersion);
                    deviceDataSet.add(deviceData);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            SomfyLog.w("DB Error", "getAccessData - SQLEx");
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return deviceDataSet;
    }

    /**
     * Sets the scenes timestamp of every listed device to one value in a single update, using the
     * same comma-joined IN list as getAccessData; only SQLException is caught, so a null set
     * propagates.
     */
    public void updateLastScenesModTs(Set<IDeviceAccessData> deviceData, int timeStamp) {
        try {
            String devList = "";

            for (IDeviceAccessData device : deviceData) {
                devList = devList + "," + device.getId().toLong();
            }

            if (!devList.isEmpty())
                devList = devList.substring(1);
    SomfyLog.d("DeviceDB", "updateLastScenesModTs - deviceID : " + devList + " SCENES_UPD_TS : " + timeStamp);
            String queryString = ID + " in (" + devList + ")";
            ContentValues values = new ContentValues();

            values.put(SCENES_UPD_TS, timeStamp);

            db.update(DEVICES_TABLE_NAME, values, queryString, null);

        } catch (SQLException e) {
            SomfyLog.w("DB Error", "getAccessData - SQLEx");
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as updateLastScenesModTs but writes the timed-events timestamp column.
     */
    public void updateLastEventsModTs(Set<IDeviceAccessData> deviceData,
                                      int timeStamp) {
        try {
            String devList = "";

            for (IDeviceAccessData device : deviceData) {
                devList = devList + "," + device.getId().toLong();
            }

            if (!devList.isEmpty())
                devList = devList.substring(1);

            String queryString = ID + " in (" + devList + ")";
            ContentValues values = new ContentValues();

            values.put(TEVENTS_UPD_TS, timeStamp);

            db.update(DEVICES_TABLE_NAME, values, queryString, null);

        } catch (SQLException e) {
            SomfyLog.w("DB Error", "getAccessData - SQLEx");
            e.printStackTrace();
        }
    }

 /**
  * Retires a device without removing its row: the name is blanked, so every LENGTH(name) > 0 query
  * skips it, the scenes and timed-events timestamps are set to the current time, and its network
  * configuration is deleted; channel rows are not touched.
  */
 public void deleteDeviceDetails(Device device) {
        if (device == null)
            return;
        int locTime = (int) (System.currentTimeMillis() / 1000L);
    SomfyLog.d("DeviceDB", "deleteDeviceDetails - deviceID : " + device.getId() + " SCENES_UPD_TS : " + locTime);
        ContentValues values = new ContentValues();

    // An empty name, not NULL, makes LENGTH(name) 0, which is what the name filters throughout
    // this class test.
    values.put(NAME, "");
        values.put(ADDRESS, device.getAddress());
    values.put(TYPE, device.getTypeFromName());
        values.put(PIN, device.getDevicePin());
        values.put(CHANNEL_UPD_TS, device.getLastChanUpdateTs());
        // Seconds since the epoch, truncated to int, matching the integer timestamp columns.
        values.put(SCENES_UPD_TS, locTime);
        values.put(TEVENTS_UPD_TS, locTime);

        try {
            db.update(DEVICES_TABLE_NAME, values, ID + "=" + device.getId()
                    .toLong(), null);

            // Runs after the row update; both are inside one try, so a failing update skips the
            // net-config deletion.
            netconfigManager.deleteNetConfig(device.getId());
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Collects the ids of named devices only; a query failure is logged and whatever was
     * collected, usually an empty set, is returned.
     */
    public Set<DeviceID> getDeviceIDList() {
        Set<DeviceID> devList = new HashSet<>();

        try {
            Cursor cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{ID},
                            "LENGTH(" + NAME + ") > 0", null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        devList.add(DeviceID.fromLong(cursor.getLong(0)));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        }

        return devList;
    }

    /**
     * Stores firmware versions as decimal text, e.g. a colaMajorVersion byte of 5 becomes "5"; any
     * negative value is stored as NULL, and the hardware version column is written only when
     * isMgmtRefreshChanConfigReq is true.
     */
    public void updateDeviceHwVersionDetails(DeviceID deviceId, int hwVersion, byte colaMajorVersion, byte colaMinorVersion, boolean isMgmtRefreshChanConfigReq) {
        try {
            ContentValues values = new ContentValues();
            // When the flag is false HW_VERSION is simply absent from the values, so its stored
            // value is kept rather than cleared.
            if (isMgmtRefreshChanConfigReq) {
                if (hwVersion >= 0)
                    values.put(HW_VERSION, "" + hwVersion);
                else
                    values.putNull(HW_VERSION);

            }

            if (colaMajorVersion >= 0)
                values.put(COLO_MAJOR_VERSION, "" + colaMajorVersion);
            else
                values.putNull(COLO_MAJOR_VERSION);

            if (colaMinorVersion >= 0)
                values.put(COLO_MINOR_VERSION, "" + colaMinorVersion);
            else
                values.putNull(COLO_MINOR_VERSION);

            db.update(DEVICES_TABLE_NAME, values, ID + "=" + deviceId.toLong(), null);
            SomfyLog.d("DeviceDB", "updateDeviceHwVersionDetails - devId : " + deviceId + " hwVersion : " + hwVersion + " colaMajorVersion : " + colaMajorVersion + " colaMinorVersion : " + colaMinorVersion + " updateHwVersion : " + isMgmtRefreshChanConfigReq);
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @param deviceId
     * @return device configuration type from database
     */
    public DeviceConfiguration getDeviceConfigurationById(DeviceID deviceId) {
        // The fallback applies when no row has a non-null hardware version: Simu for the Simu
        // package, Somfy otherwise; the query result then overrides it.
        DeviceConfiguration devConfType = DeviceConfiguration.Somfy;
        if (SomfyApplication.isSimu(context.getPackageName())) {
            devConfType = DeviceConfiguration.Simu;
        }
        try {

            // Requiring HW_VERSION IS NOT NULL means a device whose version was stored as NULL by
            // updateDeviceHwVersionDetails gets the fallback configuration.
            Cursor cursor = db.query(DEVICES_TABLE_NAME, new String[]{HW_VERSION},
                    ID + "=" + deviceId.toLong() + " AND " + HW_VERSION + " IS NOT NULL",
                    null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String dbHwVersion = cursor.getString(0);

                    // Only the exact string "0" maps to SomfyRtx_v1; any other stored text,
                    // including an empty string, maps to SomfyRtx_v2.
                    if (dbHwVersion.equals("0"))
                        devConfType = DeviceConfiguration.SomfyRtx_v1;
                    else
                        devConfType = DeviceConfiguration.SomfyRtx_v2;

                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devConfType;

    }

    /**
     * Returns the part of the name before the first colon, "" when no row has this id, and null
     * when the query throws or yields no cursor.
     */
    public String getDeviceNameByID(long deviceID){
        Cursor cursor = null;
        try {
            cursor = db.query(DEVICES_TABLE_NAME, new String[]{NAME},
                    ID + "=" + deviceID,
                    null, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String deviceName = cursor.getString(0);
                    // String.split drops trailing empty parts, so "Kitchen:3" splits into two
                    // parts and becomes "Kitchen", while "Kitchen:" splits into one part and is
                    // returned unchanged.
                    if (deviceName.split(":").length >= 2) {
                            deviceName = deviceName.split(":")[0];
                    }
                    return deviceName;
                }else{
                    return "";
                }
            }
        }catch (SQLException e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            SomfyLog.e("DeiceDBManager", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * @return true if no device is stored with hardware version "0"
     */
    public boolean checkIsAllV2Device() {
        Cursor cursor = null;
        boolean isAllDeviceV2 = false;
        try {
            // No name filter here, so blanked rows with hardware version '0' also make the result
            // false; rows with NULL or other versions never count, and an exception also yields
            // false.
            cursor = db.query(DEVICES_TABLE_NAME, new String[]{HW_VERSION},
                    HW_VERSION + "='0'", null, null, null, null);

            if (cursor != null) {
                int rowCount = cursor.getCount();
                cursor.close();
                if (rowCount == 0)
                    isAllDeviceV2 = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAllDeviceV2;
    }

    /**
     * Replaces the stored coordinates for a device with the latitude and longitude from netConfig;
     * a null device id or netConfig does nothing.
     */
    public void addDeviceLoaction(DeviceID deviceId, NetConfig netConfig) {

        if (netConfig == null || deviceId == null)
            return;

        ContentValues values = new ContentValues();
        values.put(DEVICE_ID, deviceId.toLong());
        values.put(LAT, netConfig.getLat());
        values.put(LON, netConfig.getLon());

        try {
            // need to delete the existing entry
            db.delete(DEVICE_LOCATION_TABLE_NAME,
                    DEVICE_ID + "=" + deviceId.toLong(), null);

            // The delete above keeps device_id unique, since it is the table's primary key and a
            // second insert for the same id would otherwise be rejected.
            db.insert(DEVICE_LOCATION_TABLE_NAME, null, values);
        } catch (Exception e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Returns a Location carrying the stored coordinates, or null when the device has no location
     * row or the query fails.
     */
    public Location getDeviceLocation(DeviceID deviceId) {
        Location deviceLocation = null;
        Cursor cursor = null;
        try {
            cursor = db.query(DEVICE_LOCATION_TABLE_NAME, new String[]{LAT,
                            LON}, DEVICE_ID + "=" + deviceId.toLong(), null, null,
                    null, null, null);

            boolean retVal = cursor.moveToFirst();

            if (retVal) {
                // Values are read as float, so they carry float precision even though Location
                // stores doubles.
                double tempLat = cursor.getFloat(0);
                double tempLon = cursor.getFloat(1);
                // The provider name is left empty because the coordinates come from the database
                // rather than a location provider.
                deviceLocation = new Location("");
                deviceLocation.setLatitude(tempLat);
                deviceLocation.setLongitude(tempLon);
            }
        } catch (SQLException e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            SomfyLog.e("DeiceDBManager", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return deviceLocation;

    }

    /**
     * Fills the latitude and longitude of netConfig from the location table and returns it; when
     * netConfig is null a new one is created for the device, and when no row exists its existing
     * coordinates stay as they were.
     */
    public NetConfig getDeviceLocation(DeviceID deviceId, NetConfig netConfig) {

        if (netConfig == null)
            netConfig = new NetConfig(deviceId);

        Cursor cursor = null;
        try {
            cursor = db.query(DEVICE_LOCATION_TABLE_NAME, new String[]{LAT,
                            LON}, DEVICE_ID + "=" + deviceId.toLong(), null, null,
                    null, null, null);

            boolean retVal = cursor.moveToFirst();

            if (retVal) {
                float tempLat = cursor.getFloat(0);
                float tempLon = cursor.getFloat(1);
                netConfig.setLat(tempLat);
                netConfig.setLon(tempLon);

            }
        } catch (SQLException e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            SomfyLog.e("DeiceDBManager", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return netConfig;

    }

    /**
     * Removes the coordinates row for one device; it is not called by deleteDevice, so callers
     * remove location data separately.
     */
    public void deleteDeviceLocation(DeviceID deviceId) {
        try {
            db.delete(DEVICE_LOCATION_TABLE_NAME, DEVICE_ID + "=" + deviceId.toLong(),
                    null);
        } catch (Exception e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
        }
    }

 /**
  * Returns the distinct version strings of all named devices, formatted as major, a dot, and a
  * minor padded to two digits, e.g. major "4" and minor "3" give "4.03" and minor "12" gives
  * "4.12".
  */
 public Set<String> getV1DeviceFirmwareVersionList() {
        Set<String> devList = new HashSet<>();
        try {
            Cursor cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{HW_VERSION, COLO_MAJOR_VERSION, COLO_MINOR_VERSION},
                            "LENGTH(" + NAME + ") > 0 ", null, null, null, null);

            if (cursor != null) {
                String majorVersion = null;
                String minorVersion = null;
                if (cursor.moveToFirst()) {
                    do {
                        String hwVersion = cursor.getString(0);
                        majorVersion = cursor.getString(1);
                        minorVersion = cursor.getString(2);

                        // default for devices without a stored version
                        if (TextUtils.isEmpty(majorVersion)) {
                            majorVersion = "3";
                        }
                        if (TextUtils.isEmpty(minorVersion)) {
                            minorVersion = "1";
                        }

                        // If the minor version is not numeric the parse throws, no zero is added
                        // and the raw text is used as is.
                        String minorVer = "";
                        try {
                            if (Integer.parseInt(minorVersion) < 10) {
                                minorVer = "0";
                            }
                        } catch (Exception ignored) {
                        }

                        Log.d("HomeActivity", "getV1DeviceFirmwareVersionList :" + majorVersion + "." + minorVer + minorVersion);
                        // Devices on the same version collapse into one entry because the result
                        // is a set.
                        devList.add(majorVersion + "." + minorVer + minorVersion);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        }
        return devList;
    }

    /**
     * Formats one device's version as in getV1DeviceFirmwareVersionList; the result is "" when the
     * device is absent, unnamed or the query fails, and "3.01" when it has no stored versions.
     */
    public String getDeviceFirmwareVersion(DeviceID deviceId) {
        String devList = "";
        try {
            Cursor cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{HW_VERSION, COLO_MAJOR_VERSION, COLO_MINOR_VERSION},
                            "LENGTH(" + NAME + ") > 0 AND id=" + deviceId.toLong(), null, null, null, null);

            if (cursor != null) {
                String majorVersion = null;
                String minorVersion = null;

                if (cursor.moveToFirst()) {
                    String hwVersion = cursor.getString(0);
                    majorVersion = cursor.getString(1);
                    minorVersion = cursor.getString(2);

                    // default for devices without a stored version
                    if (TextUtils.isEmpty(majorVersion)) {
                        majorVersion = "3";
                    }
                    if (TextUtils.isEmpty(minorVersion)) {
                        minorVersion = "1";
                    }
                    String minorVers = "";
                    try {
                        if (Integer.parseInt(minorVersion) < 10) {
                            minorVers = "0";
                        }
                    } catch (Exception ignored) {

                    }
                    devList = majorVersion + "." + minorVers + minorVersion;
                }

                cursor.close();
            }
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        }
        return devList;
    }

    /**
     * Returns the first named row whose name, cut at the first colon, is still non-empty, e.g.
     * "Hall:2" becomes "Hall"; null is returned when there are no named rows.
     */
    public String getFirstDeviceName() {
        Cursor cursor = null;
        String deviceName = null;
        try {
            cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{NAME},
                            "LENGTH(" + NAME + ") > 0", null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    try {
                        deviceName = cursor.getString(0);
                        // The substring from the colon to the end is removed with replace, which
                        // deletes every occurrence of that text, so ":2" is stripped and the part
                        // before it remains.
                        int index = deviceName.indexOf(":");
                        if (index != -1) {
                            String subString = deviceName.substring(index, deviceName.length());
                            deviceName = deviceName.replace(subString + "", "");
                        }
                        // A name such as ":2" strips to empty, so the loop moves to the next row;
                        // continue in a do-while still evaluates moveToNext. If every row strips
                        // to empty, the last empty value is what gets returned.
                        if (TextUtils.isEmpty(deviceName))
                            continue;

                        break;

                    } catch (Exception e) {
                        continue;
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }
        return deviceName;
    }

    /**
     * Overwrites the channel, scenes and timed-events timestamps of one device in a single update;
     * only SQLException is caught, so a null deviceId propagates.
     */
    public void updateLastModifiedTimeStamp(DeviceID deviceId, int channelUpdatedTimeStamp,
                                            int sceneUpdatedTimeStamp, int scheduleUpdatedTimeStamp) {
        try {

            SomfyLog.d("DeviceDB", "updateLastModifiedTimeStamp - deviceID : " + deviceId + " channelUpdatedTimeStamp : " +
                    channelUpdatedTimeStamp + " sceneUpdatedTimeStamp : " + sceneUpdatedTimeStamp +
                    " scheduleUpdatedTimeStamp : " + scheduleUpdatedTimeStamp);

            ContentValues values = new ContentValues();

            values.put(CHANNEL_UPD_TS, channelUpdatedTimeStamp);
            values.put(SCENES_UPD_TS, sceneUpdatedTimeStamp);
            values.put(TEVENTS_UPD_TS, scheduleUpdatedTimeStamp);

            db.update(DEVICES_TABLE_NAME, values, ID + "=" + deviceId.toLong(), null);

        } catch (SQLException e) {
            SomfyLog.w("DB Error", "getAccessData - SQLEx");
            e.printStackTrace();
        }

    }

    /**
     * DDL for the location table, run when the schema is created; device_id as primary key
     * enforces the one-row-per-device rule that addDeviceLoaction maintains.
     */
    public static String getCreateDeviceLocationTableString() {
        return "create table "
                + DEVICE_LOCATION_TABLE_NAME
                + " ("
                + DEVICE_ID
                + " integer primary key not null,"
                + LAT
                + " float,"
                + LON + " float" + ");";
    }

    /**
     * Full DDL for devices_table including the version and force-save columns, so a freshly
     * created database needs none of the ALTER statements above.
     */
    public static String getCreateTableString() {
        return "create table " + DEVICES_TABLE_NAME + " (" + ID
                + " integer primary key not null," + NAME + " text," + ADDRESS
                + " text," + TYPE + " integer, " + PIN + " integer, "
                + CHANNEL_UPD_TS + " integer," + SCENES_UPD_TS
                + " integer," + TEVENTS_UPD_TS + " integer," + HW_VERSION + " CHAR(50)," + COLO_MAJOR_VERSION + " CHAR(50)," + COLO_MINOR_VERSION + " CHAR(50)," + DEVICE_FORCE_SAVE + " integer" + ");";
    }

    /**
     * Returns true only when every named device's version string sorts strictly after
     * firmwareVersion. A device at exactly that version returns false. The comparison is
     * Utils.compareVersions, numeric part by part. Example: major 4 and minor 3 give "4.03", which passes against "4.02" and fails
     * against "4.03". An empty table returns true, and any exception returns false.
     */
    public boolean checkAllDeviceFwuUptoDate(String firmwareVersion) {
        Cursor cursor = null;
        try {
            cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{COLO_MAJOR_VERSION, COLO_MINOR_VERSION},
                            "LENGTH(" + NAME + ") > 0 ", null, null, null, null);

            if (cursor != null) {
                int majorVersion = 0;
                int minorVersion = 0;

                if (cursor.moveToFirst()) {
                    do {
                        // An empty or non-numeric major version counts as 0, which makes the
                        // device compare as older than any real firmware version.
                        if (!TextUtils.isEmpty(cursor.getString(0))) {
                            try {
                                majorVersion = Integer.parseInt(cursor.getString(0));
                            } catch (Exception ex) {
                                majorVersion = 0;
                            }
                        } else {
                            majorVersion = 0;
                        }
                        // An empty minor counts as 0, but a non-numeric one throws outside a local
                        // catch and so ends the whole check.
                        if (!TextUtils.isEmpty(cursor.getString(1))) {
                            minorVersion = Integer.parseInt(cursor.getString(1));
                        } else {
                            minorVersion = 0;
                        }
                        String devFwVersion;
                        String minorVers = "";
                        // Pads single-digit minors so that 3 becomes ".03" and 12 becomes ".12",
                        // matching the format used by the firmware list methods.
                        if (minorVersion < 10) {
                            minorVers = ".0";
                        } else {
                            minorVers = ".";
                        }

                        devFwVersion = majorVersion + minorVers + minorVersion;

                        // Leaving from inside the loop skips the close below; the finally block
                        // closes the cursor on that path.
                        if (Utils.compareVersions(devFwVersion, firmwareVersion) <= 0) {
                            return false;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return true;
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Returns true as soon as a named device has a hardware version other than "0"; an empty or
     * NULL version counts as "0", so rows with no stored version never count, and any exception
     * yields false.
     */
    public boolean checkIsV2DeviceFound() {
        Cursor cursor = null;
        boolean isV2DevExisitng = false;
        String hwVersion = null;
        try {
            cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{HW_VERSION},
                            "LENGTH(" + NAME + ") > 0 ", null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        hwVersion = cursor.getString(0);
                        // Treating a missing version as "0" keeps devices with no stored version
                        // classed with the first hardware version.
                        if (TextUtils.isEmpty(hwVersion)) {
                            hwVersion = "0";
                        }
                        if (!hwVersion.equals("0")) {
                            return true;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return isV2DevExisitng;
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
            return isV2DevExisitng;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Returns true when any named device stores hardware version "0" or "2"; other values never
     * match, and an exception yields false.
     */
    public boolean checkIsV1V2DeviceFound() {
        Cursor cursor = null;
        boolean isV1V2DevExisitng = false;
        String hwVersion = null;
        try {
            cursor = db
                    .query(DEVICES_TABLE_NAME, new String[]{HW_VERSION},
                            "LENGTH(" + NAME + ") > 0 ", null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        hwVersion = cursor.getString(0);
                        // "-1" is a placeholder that matches neither tested value, so rows with no
                        // stored version are ignored.
                        if (TextUtils.isEmpty(hwVersion)) {
                            hwVersion = "-1";
                        }
                        if (hwVersion.equals("0") || hwVersion.equals("2")) {
                            return true;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return isV1V2DevExisitng;
        } catch (Exception e) {
            SomfyLog.e("DB Error", e.toString());
            e.printStackTrace();
            return isV1V2DevExisitng;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * True only when the device row exists, its major firmware version parses to 5 or more, and
     * its force-save flag is 1; e.g. major "5" with flag 1 gives true, major "4" gives false
     * whatever the flag.
     */
    public boolean checkIsDeviceNeedConfigForceSave(DeviceID devId){
        Cursor cursor = null;
        boolean isDeviceNeedConfigForceSave = false;
        try {
            cursor = db.query(DEVICES_TABLE_NAME, new String[]{COLO_MAJOR_VERSION, DEVICE_FORCE_SAVE},
                    ID + "=" + devId.toLong(), null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String colaMajorVersion = cursor.getString(0);
                int forceSave = cursor.getInt(1);
                // A NULL or non-numeric major version throws here, which is caught below and
                // leaves the result false.
                int colaMajor = Integer.parseInt(colaMajorVersion);
                SomfyLog.d("DeviceForceSave", "checkIsDeviceNeedConfigForceSave - deviceId : " + devId + " forceSave : " + forceSave + " coloMajorVersion : " + colaMajor);
                if (colaMajor >= 5) {
                    if (forceSave == 1) {
                        return true;
                    }
                }
            }
        }catch (Exception e){
            SomfyLog.e("DeviceForceSave", "checkIsDeviceNeedConfigForceSave - Exception : " + e.getMessage(),e);
        }finally {
            if (cursor != null) {
                try {
                    SomfyLog.e("DeviceForceSave", "checkIsDeviceNeedConfigForceSave - close cursor  ");
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }

        return isDeviceNeedConfigForceSave;
    }

    /**
     * Stores the flag as 1 or 0 in the force-save column for one device;
     * checkIsDeviceNeedConfigForceSave acts on it only for major firmware versions of 5 or more.
     */
    public void updateDeviceConfigForceSave(DeviceID deviceId,boolean needForcesave){
        try{
            ContentValues values = new ContentValues();
            values.put(DEVICE_FORCE_SAVE,needForcesave?1:0);
            db.update(DEVICES_TABLE_NAME,values,ID + "=" +deviceId.toLong(),null);
            SomfyLog.d("DeviceForceSave", "updateDeviceConfigForceSave - deviceId : " + deviceId + " forceSave : " + needForcesave);
        }catch (Exception ex){
            SomfyLog.e("DeviceForceSave", "updateDeviceConfigForceSave - Exception : " + ex.getMessage(),ex);
        }
    }
}
