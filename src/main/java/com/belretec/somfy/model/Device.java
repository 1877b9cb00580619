/*
 * Models one device: id, name, address, PIN, network config, channel list, version strings and
 * last-update timestamps, and can travel between Android components as a Parcelable. Constructors
 * given only an id create FIELD_CHANNEL_COUNT channels bound to that id, and setId pushes a new id
 * to the net config and every channel. The PIN getter prefers the "device_pin" shared preference
 * whenever DBManager has an instance. The name may carry a type after a colon, which
 * getNameWithoutType and getTypeFromName split off, and the version strings parse to ints with
 * fixed fallbacks.
 */
package com.belretec.somfy.model;

import android.content.SharedPreferences;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;
import java.util.List;

public class Device implements IDeviceAccessData, Parcelable {
	private DeviceID id;
	private String name;
	private String address;
	
	private short devicePin;
	private NetConfig netConfig;
	private List<Channel> channels;
	/**
	 * -1 marks the type as unset; getTypeFromName also returns -1 when the name has no type.
	 */
	private int type=-1;
	private int lastChanUpdateTs;
	private int lastScenesUpdateTs;
	private int lastTeventsUpdateTs;
	private String hwVersion;
	private String colaMajorVersion;
	private String colaMinorVersion;
	private boolean forceSave;
	
	/**
	 * Reads fields in the order writeToParcel writes them: id as long, PIN as int, name, address,
	 * netConfig, channels. Any exception is printed and swallowed, leaving the fields not yet read
	 * at their defaults.
	 */
	public Device(Parcel in) {
		try {
			id = DeviceID.fromLong(in.readLong());
			devicePin = (short) in.readInt();
			name = in.readString();
			address = in.readString();

			try{
				// A BadParcelableException leaves netConfig null, so the channels are still read.
				netConfig = in.readParcelable(NetConfig.class.getClassLoader());
			}catch(BadParcelableException e)
			{
				netConfig = null;
				e.printStackTrace();
			}
			
			// In this constructor channels is still null at this point, so it is created and given
			// default channels before readTypedList fills it from the parcel.
			if (null == channels) {
				channels = new ArrayList<Channel>();
				addChannels();
			}
			
			in.readTypedList(channels, Channel.CREATOR);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public Device(DeviceID id, List<Channel> channels, NetConfig netConfig) {
		super();
		this.channels = channels;
		this.netConfig = netConfig;
		this.id = id;
	}
	
	public Device(DeviceID devId, int nrChannels) {
		// nrChannels only sets the initial list capacity; addChannels still adds
		// FIELD_CHANNEL_COUNT channels.
		this(devId, new ArrayList<Channel>(
				nrChannels), new NetConfig(devId));
		addChannels();
	}
	
	public Device(DeviceID devId) {
		this(devId, new ArrayList<Channel>(
				ProtoConstants.FIELD_CHANNEL_COUNT), new NetConfig(devId));
		addChannels();
	}
	
	private void addChannels() {
		// Channels are numbered 0 to FIELD_CHANNEL_COUNT-1 and take the current id, so id must
		// already be set, which this(...) does before addChannels runs.
		for(int i=0;i<ProtoConstants.FIELD_CHANNEL_COUNT;i++)
			channels.add(new Channel(id, i));
	}

	public DeviceID getId() {
		return id;
	}

	public void setId(DeviceID id) {
		this.id = id;
		// netConfig can be null, for instance after a failed parcel read, so it is checked, while
		// each channel is updated so all parts share the new id.
		if(netConfig != null) {
			netConfig.setDeviceId(id);
		}
		for(Channel ch : channels) {
			ch.setDeviceId(id);
		}
	}
	
	public String getName() {
		
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public NetConfig getNetConfig() {
		return netConfig;
	}

	public void setNetConfig(NetConfig netConfig) {
		this.netConfig = netConfig;
	}

	public List<Channel> getChannels() {
		return channels;
	}

	public void setChannels(List<Channel> channels) {
		this.channels = channels;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLastChanUpdateTs() {
		return lastChanUpdateTs;
	}

	public void setLastChanUpdateTs(int lastChanUpdateTs) {
		
		this.lastChanUpdateTs = lastChanUpdateTs;
		SomfyLog.d("DeviceDB", "setLastChanUpdateTs - lastChanUpdateTs : "+this.lastChanUpdateTs );
	}

	public short getDevicePin() {

		Log.d("change mobile pin","getDevicePin called in device");

		// When DBManager has an instance, the stored "device_pin" preference (0 if absent)
		// replaces the field, so setDevicePin only matters when no instance exists; the short cast
		// keeps the low 16 bits, e.g. 70000 becomes 4464.
		DBManager dbInstance  = DBManager.getDBInstance();
		if(dbInstance != null){
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(dbInstance.context);
			int mobilePinInt =  preferences.getInt("device_pin", 0);
			devicePin =  (short)mobilePinInt;
		}

		return devicePin;
	}

	public void setDevicePin(short devicePin) {
		this.devicePin = devicePin;
	}

	public int getLastScenesUpdateTs() {
		return lastScenesUpdateTs;
	}

	public void setLastScenesUpdateTs(int lastScenesUpdateTs) {
		this.lastScenesUpdateTs = lastScenesUpdateTs;
		SomfyLog.d("DeviceDB", "setLastScenesUpdateTs - lastScenesUpdateTs : "+lastScenesUpdateTs );
	}

	public int getLastTeventsUpdateTs() {
		return lastTeventsUpdateTs;
	}

	public void setLastTeventsUpdateTs(int lastTeventsUpdateTs) {
		this.lastTeventsUpdateTs = lastTeventsUpdateTs;
		SomfyLog.d("DeviceDB", "setLastTeventsUpdateTs - lastTeventsUpdateTs : "+lastTeventsUpdateTs );
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	public void setHwVersion(String ver){
		hwVersion=ver;
	}
	public String getHwVersion(){
		return hwVersion;
	}
	
	public void setColaMajorVersion(String ver){
		colaMajorVersion=ver;
	}
	
	public String getColaMajorVersion(){
		return colaMajorVersion;
	}
	
	public void setColaMinorVersion(String ver){
		colaMinorVersion=ver;
	}
	
	public String getColaMinorVersion(){
		return colaMinorVersion;
	}

	
	
	
	public boolean isForceSave() {
		return forceSave;
	}

	public void setForceSave(boolean forceSave) {
		this.forceSave = forceSave;
	}

	/**
	 * Returns false as soon as one channel is programmed; it returns true when none are, including
	 * when the list is empty.
	 */
	public boolean needsProgramming() {
		
		for(Channel ch : channels) {
			if(ch.isProgrammed()) {
				return false;
			}
		}
		return true;
	}

	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("device:");
		sb.append(id);
		sb.append(' ');
		sb.append(name);
		sb.append(' ');
		sb.append(address);
		sb.append(' ');
		sb.append(devicePin);
		sb.append(' ');
		if(netConfig != null) {
			sb.append(netConfig.toString());
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The order must match Device(Parcel); id must be non-null here, and the short PIN is
		// written as an int and cast back on read.
		dest.writeLong(id.toLong());
		dest.writeInt(devicePin);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeParcelable(netConfig, 0);
		dest.writeTypedList(channels);

	}

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		public Device createFromParcel(Parcel in) {

			return new Device(in);

		}

		public Device[] newArray(int size) {
			return new Device[size];
		}
	};

	
	/**
	 * Returns the text before the first colon, e.g. "Kitchen:3" gives "Kitchen"; with no colon, or
	 * only a trailing one such as "Kitchen:", split yields one element and the full name is
	 * returned. A null name throws.
	 */
	public String getNameWithoutType() {
		String toRet = null;
		String devName = this.name;
		String[] arrAfterSplit = devName.split(":");

		if (arrAfterSplit.length >= 2) {
			toRet = devName.split(":")[0];
		}else{
			toRet = devName;
		}

		return toRet;
	}

	/**
	 * "Kitchen:3" gives 3; "Kitchen:x" prints a NumberFormatException and gives -1, as does a name
	 * with no colon; "a:b:4" reads "b" and gives -1.
	 */
	public int getTypeFromName(){
		int toRet = -1;
		try{
			String devName = this.name;
			String[] arrAfterSplit = devName.split(":");

			if(arrAfterSplit.length >= 2){
				toRet = Integer.parseInt(devName.split(":")[1]);
			}else{
				toRet = -1;
			}

		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		
		return toRet;
		
	}

	/**
	 * A null or non-numeric colaMajorVersion falls back to 3, while the minor and hardware
	 * versions below fall back to 1.
	 */
	@Override
	public int getDeviceFirmwareMajorVersion() {
		try
		{
			return Integer.parseInt(colaMajorVersion);
		}
		catch(Exception ex)
		{
			return 3;
		}
		
	}

	@Override
	public int getDeviceFirmwareMinorVersion() {
		try
		{
			return Integer.parseInt(colaMinorVersion);
		}
		catch(Exception ex)
		{
			return 1;
		}
		
	}

	public int getHardwareVersion() {
		try
		{
			return Integer.parseInt(hwVersion);
		}
		catch(Exception ex)
		{
			SomfyLog.e("Device " + id,"getHardwareVersion - Exception",ex);
			return 1;
		}
	}
	
}
