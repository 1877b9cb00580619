/*
 * Keeps one network configuration per device in an SQLite table keyed by the device's long id,
 * mapping NetConfig fields to columns on write and back again on read. New devices go through
 * addRow and existing ones through updateNetConfig. Reads go through getNetConfig, which queries
 * every column and hands the cursor to createNetConfig. The database handle comes from the
 * constructor and is shared by all methods, and getCreateTableString supplies the schema they
 * assume.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.NetConfig;
import com.belretec.somfy.view.SomfyLog;

public class NetConfigDBManager {

	private static final String TABLE_NAME = "netconfig_table";
	
	private static final String ID = "id";
	private static final String SSID = "SSID";
	private static final String SECURITY_TYPE = "sec_type";
	private static final String SECURITY_KEY = "sec_key";
	private static final String CONNECTION_TYPE = "connection_type";
	private static final String  IP = "ip";
	private static final String  NETWORK_LENGTH = "networkPrefix";
	private static final String  GATEWAY = "gateway";
	private static final String  DNS = "dns";
	
	Context context;
	
	private SQLiteDatabase db;
	
	/**
	 * The caller owns the open database; no method here opens or closes it.
	 */
	NetConfigDBManager(SQLiteDatabase database){
		this.db = database;
	}
	
	
	public boolean addRow(NetConfig netConfig) {
		if(netConfig == null){
			return false;
		}
		
		final ContentValues initialValues = new ContentValues();
		// Because the device id is the primary key, a second row for the same device fails to
		// insert. SQLiteDatabase.insert reports that as -1, so addRow returns false.
		initialValues.put(ID, netConfig.getDeviceId().toLong());
		initialValues.put(SSID, netConfig.getSSID());
		initialValues.put(SECURITY_TYPE, netConfig.getSecurityType());
		initialValues.put(SECURITY_KEY, netConfig.getWifiKey());
		initialValues.put(CONNECTION_TYPE, netConfig.getConnectionType());
		initialValues.put(IP, netConfig.getIp());
		initialValues.put(NETWORK_LENGTH, netConfig.getNetworkMask());
		initialValues.put(GATEWAY, netConfig.getGateway());
		initialValues.put(DNS, netConfig.getDns());
		
	    try{
	    	return db.insert(TABLE_NAME, null, initialValues) != -1;
	    }catch (Exception e) {
	    	SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	    return false;
	}

	public void deleteNetConfig(DeviceID deviceId) {
		try{
			// A null deviceId throws inside the try and is only logged. An id with no row deletes
			// nothing.
			db.delete(TABLE_NAME, ID + "=" + deviceId.toLong(), null);
		}catch (Exception e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	}
	
	public void updateNetConfig(NetConfig netConfig) {
		if(netConfig == null){
			return ;
		}
		
		// The id is left out of the values, so the key is never rewritten and only selects the
		// row. If no row has that id, nothing changes.
		final ContentValues initialValues = new ContentValues();
		initialValues.put(SSID, netConfig.getSSID());
		initialValues.put(SECURITY_TYPE, netConfig.getSecurityType());
		initialValues.put(SECURITY_KEY, netConfig.getWifiKey());
		initialValues.put(CONNECTION_TYPE, netConfig.getConnectionType());
		initialValues.put(IP, netConfig.getIp());
		initialValues.put(NETWORK_LENGTH, netConfig.getNetworkMask());
		initialValues.put(GATEWAY, netConfig.getGateway());
		initialValues.put(DNS, netConfig.getDns()); 
	    
		try{
			db.update(TABLE_NAME, initialValues, ID + "=" + netConfig.getDeviceId().toLong(), null);
		}catch (Exception e) {
			SomfyLog.e("DB Error", e.toString());
			e.printStackTrace();
		}
		
	}

	public Cursor getNamesCursor() {
		try{
			// Aliasing id as _id gives the column name Android's CursorAdapter requires. The
			// caller owns the returned cursor and must close it, and null means the query failed.
			return db.query(TABLE_NAME, new String[] { ID + " _id", SSID}, null, null, null,
	                null, null, null);
		}catch (SQLException e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only SQLException is caught here, so a null deviceID throws a NullPointerException to the
	 * caller.
	 */
	public NetConfig getNetConfig(DeviceID deviceID) {
		try{
			// This projection order fixes the indexes 0 to 8 that createNetConfig reads, so the
			// two lists must change together.
			Cursor cursor = db.query(TABLE_NAME, 
				new String[] { ID, SSID, SECURITY_TYPE, SECURITY_KEY, CONNECTION_TYPE,
					IP, NETWORK_LENGTH, GATEWAY, DNS }, ID + "=" + deviceID.toLong(), null, null, null,
	                null, null);
			
			return createNetConfig(cursor);
		} catch (SQLException e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
			return null;
		}
	}

	public NetConfig createNetConfig(Cursor cursor) {
		
		if(cursor  == null){
			return null;
		}
		
		NetConfig netConfig = null;
		
		try{
			// On an empty cursor, moveToFirst leaves it after the last row, so the check returns
			// null. The finally block closes the cursor on every path, including that early
			// return.
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				return null;
			}
		
			DeviceID id = DeviceID.fromLong(cursor.getLong(0));
			netConfig = new NetConfig(id);
			netConfig.setDeviceId(DeviceID.fromLong(cursor.getLong(0)));
			netConfig.setSSID(cursor.getString(1));
			netConfig.setSecurityType(cursor.getInt(2));
			netConfig.setWifiKey(cursor.getString(3));
			netConfig.setConnectionType(cursor.getInt(4));
			netConfig.setIp(cursor.getString(5));
			netConfig.setNetworkMask(cursor.getString(6));
			netConfig.setGateway(cursor.getString(7));
			netConfig.setDns(cursor.getString(8));
			
		}catch (SQLException e) {
			SomfyLog.e("DB ERROR",e.toString());
			e.printStackTrace();
			return null;
		}finally {
			cursor.close();
		}
		return netConfig;
	}
	
	
	public static String getCreateTableString() {
		// INTEGER PRIMARY KEY makes id SQLite's rowid alias, so each device has at most one row.
		return "create table "+ TABLE_NAME +
				" ("+ 
				ID +" integer primary key not null," +
				SSID + " text," +
				SECURITY_TYPE + " integer," +
				SECURITY_KEY + " text," +
				CONNECTION_TYPE + " integer," +
				IP + " text," +
				NETWORK_LENGTH + " text," +
				GATEWAY + " text," +
				DNS + " text" +
				");";
	}
}
