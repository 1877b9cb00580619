/*
 * Carries the access data the interface asks for: id, PIN and firmware major and minor versions.
 * When DBManager has an instance, the PIN comes from the "device_pin" shared preference (0 if
 * absent), read in the constructor, in getDevicePin and in setDevicePin. So the PIN passed in only
 * survives when no DBManager instance exists. Unlike Device, the firmware versions are plain ints
 * stored as given.
 */
package com.belretec.somfy.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belretec.somfy.model.sqlManager.DBManager;

public class DeviceAccessDataVO implements IDeviceAccessData{
    private DeviceID id;
    private short devicePin;
    private int deviceFirmwareMajorVersion;
    private int deviceFirmwareMinorVersion;
    public Context context;

	/**
	 * Leaves id null and both versions 0.
	 */
	public DeviceAccessDataVO() {
		super();
	}

	public DeviceAccessDataVO(DeviceID id, short devicePin, int deviceFirmwareMajorVersion, int deviceFirmwareMinorVersion) {
		super();
		this.id = id;
		this.devicePin = devicePin;
		this.deviceFirmwareMajorVersion = deviceFirmwareMajorVersion;
		this.deviceFirmwareMinorVersion = deviceFirmwareMinorVersion;

		// The devicePin argument assigned above is overwritten here whenever DBManager has an
		// instance.
		DBManager dbInstance  = DBManager.getDBInstance();
		if(dbInstance != null){
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(dbInstance.context);
			int mobilePinInt =  preferences.getInt("device_pin", 0);
			this.devicePin =  (short)mobilePinInt;
		}
	}
	
	@Override
	public DeviceID getId() {
		return id;
	}

	public void setId(DeviceID id) {
		this.id = id;
	}

	@Override
	public short getDevicePin() {

		Log.d("change mobile pin","getDevicePin called in vo");

		DBManager dbInstance  = DBManager.getDBInstance();
		if(dbInstance != null){
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(dbInstance.context);
			int mobilePinInt =  preferences.getInt("device_pin", 0);
			devicePin =  (short)mobilePinInt;
		}

		return devicePin;
	}

	// The stored preference value is used; the argument is ignored.
	public void setDevicePin(short devicePin) {

		// Without a DBManager instance the field keeps its previous value.
		DBManager dbInstance = DBManager.getDBInstance();
		SharedPreferences preferences = null;
		if(dbInstance != null){
			preferences = PreferenceManager
					.getDefaultSharedPreferences(dbInstance.context);
			int mobilePinInt =  preferences.getInt("device_pin", 0);
			this.devicePin =  (short)mobilePinInt;
		}
			
			
	}


	@Override
	public int getDeviceFirmwareMajorVersion() {
		return deviceFirmwareMajorVersion;
	}


	@Override
	public int getDeviceFirmwareMinorVersion() {
		return deviceFirmwareMinorVersion;
	}
    
    
    
}
