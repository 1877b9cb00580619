/*
 * Models a scene: an id, a name, a UUID, a modification timestamp and a list of per-device
 * SceneChannelSettings. Each setting's bytes hold one 2-bit command code per channel, four
 * channels per byte. Adding, updating and clearing channels all find the setting by device id, and
 * settings removed by removeDeviceFromScene move into a second list. Scenes compare and hash by
 * UUID. Parceling writes and reads the fields in the same order, with both lists sent as typed
 * lists of SceneChannelSettings.
 */
package com.belretec.somfy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.SetConfigCmd;
import com.belretec.somfy.model.sqlManager.SceneChannelSettingsDBManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Header info about a Scene
 * 
 *
 */
public class Scene implements Parcelable{

	public static final int NAME_LENGTH = 33;
	
	private long id;
	private String name;
	private String UUID;
	private int lastModTs;
	
	private List<SceneChannelSettings> channelsettings;
	/**
	 * Holds the settings that removeDeviceFromScene takes out. Callers get it through
	 * getRemChannelSettings, and it is also written to the Parcel.
	 */
	private List<SceneChannelSettings> removedChannelSettings;
	
	public Scene() {
		channelsettings = new LinkedList<SceneChannelSettings>();
		removedChannelSettings = new LinkedList<SceneChannelSettings>();
	}

	public long getId() {
		return id;
	}
	
	public List<SceneChannelSettings> getRemChannelSettings() {
		return removedChannelSettings;
	}

	public void setId(long id) {
		this.id = id;
		// Keeps each setting's sceneId in step with the scene's own id.
		for (SceneChannelSettings csettings : channelsettings) {
			csettings.setSceneId(id);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		this.UUID = uUID;
		
		try{
			// Serves only as a format check: if the string does not parse as a UUID, only its
			// first four characters are kept.
			java.util.UUID.fromString(uUID);
		}catch(Exception ex) {
			this.UUID = UUID.substring(0,4);
		}
	}

	public List<SceneChannelSettings> getChannelsettings() {
		return channelsettings;
	}

	public void setChannelsettings(List<SceneChannelSettings> channelsettings) {
		this.channelsettings = channelsettings;
	}
	
	public void addChannelSetting(SceneChannelSettings channelSettings) {
		// Keeps one setting per device. A repeated device id overwrites the existing command bytes
		// in place instead of adding a second entry.
		for (SceneChannelSettings csettings : channelsettings) {
			if (csettings.getDeviceId().equals(channelSettings.getDeviceId())) {
				csettings.setSceneCommandData(channelSettings.getSceneCommandData());
				return;
			}
		}
		channelsettings.add(channelSettings);
	}
	
	public SceneChannelSettings getSceneChannelSetting(DeviceID deviceID, int channelIndex) {
		for (SceneChannelSettings csettings : channelsettings) {
			// Returns a copy carrying the requested channelIndex, so the stored setting's index is
			// not changed. The copy still shares the same command byte array.
			SceneChannelSettings c = new SceneChannelSettings(csettings.getSceneId(), csettings.getDeviceId(), csettings.getSceneCommandData());
			if(c.getDeviceId().equals(deviceID))
			{
				c.setChannelIndex(channelIndex);
				return c;
			}
		}
		return null;
	}
	
	public void removeChannelSettingForId(SceneChannelSettings channelSettings){
		
		if(channelSettings == null) return;
		
		for (SceneChannelSettings csettings : channelsettings) {
			if (csettings.getDeviceId().equals(channelSettings.getDeviceId())) {
				byte[] ba = csettings.getSceneCommandData();
				// Gets from the DB manager the command bytes with this channel set to CMD_NONE's
				// code, using the channel index carried by the argument.
				byte[] newba = SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(ba, channelSettings.getChannelIndex(), CommandType.CMD_NONE.getCmdCode());
				
				csettings.setSceneCommandData(newba);
				// A device with no commands left is dropped. The break right after the removal
				// stops the for-each loop from stepping on through a modified list, which would
				// throw ConcurrentModificationException.
				if(SetConfigCmd.isEmpty(newba))
					channelsettings.remove(csettings);
				
				break;
			}
		}
	}
	
	public CommandType getChannelSettingForId(DeviceID deviceId, int channelIndex){
		for (SceneChannelSettings csettings : channelsettings) {
			if (csettings.getDeviceId().equals(deviceId)) {
				// Channel i sits in byte i/4 at bits 2*(i%4) and 2*(i%4)+1. For example, channel 6
				// is bits 4 and 5 of byte 1, and the mask leaves a code from 0 to 3.
				int ba = channelIndex/4;
				int bp = channelIndex%4;
				byte b = (byte) ((csettings.getSceneCommandData()[ba] >> (2*bp)) &0x03);
				return CommandType.fromCmdCode(b);
			}
		}
		return null;
	}
	
	public void updateChannelSetting(SceneChannelSettings channelSettings) {
		for (SceneChannelSettings csettings : channelsettings) {
			// Unlike addChannelSetting, this ignores an unknown device instead of appending it.
			if (csettings.getDeviceId().equals(channelSettings.getDeviceId())) {
				csettings.setSceneCommandData(channelSettings.getSceneCommandData());
				break;
			}
		}
	}

	public void removeDeviceFromScene(DeviceID deviceID) {
		
		// Uses an explicit iterator so matching entries can be removed during the loop. Every
		// entry for the device is moved, not only the first one.
		Iterator<SceneChannelSettings> iterator = channelsettings.iterator();
		while (iterator.hasNext()) {
			SceneChannelSettings channelsettings = iterator.next();
			
			if(channelsettings.getDeviceId().equals(deviceID)) {
				iterator.remove();
				removedChannelSettings.add(channelsettings);
			}
		}
	}
	
	public boolean isEmpty(){
		return channelsettings.isEmpty();
	}

	public int getLastModTs() {
		return lastModTs;
	}

	public void setLastModTs(int lastModTs) {
		this.lastModTs = lastModTs;
	}

	@Override
	public boolean equals(Object obj) {
		
		// Only the UUID decides equality, so two scenes with different ids or names but the same
		// UUID are equal.
		if (obj instanceof Scene) {
			Scene scene = (Scene) obj;
			return this.UUID.equals(scene.getUUID());
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		
		// Hashes the UUID to match equals. When no UUID is set, it falls back to the identity
		// hash.
		if (UUID != null) {
			return UUID.hashCode();
		}
		
		return super.hashCode();
	}


	public Set<DeviceID> getDevices(Set<DeviceID> set){
		// Adds every non-null device id to the caller's set and returns that same set. A null set
		// is returned unchanged.
		if(set != null)
		for(SceneChannelSettings csettings : getChannelsettings())
		{
			if(csettings.getDeviceId() != null)
				set.add(csettings.getDeviceId());
		}
		return set;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Scene(Parcel) constructor field for field.
		dest.writeLong( id );
		dest.writeString( name );
		dest.writeString( UUID );
		dest.writeInt( lastModTs );
		dest.writeTypedList(channelsettings);
		dest.writeTypedList(removedChannelSettings);
	}

	public Scene( Parcel in ) {
		id							= in.readLong();
		name 						= in.readString();
		UUID 						= in.readString();
		lastModTs					= in.readInt();
		// This constructor does not run the no-argument constructor, so both lists start null.
		// They are created here as ArrayLists and then filled.
		if(channelsettings == null)
			channelsettings 		= new ArrayList<SceneChannelSettings>();
		in.readTypedList(channelsettings, SceneChannelSettings.CREATOR);
		if(removedChannelSettings == null)
			removedChannelSettings 	= new ArrayList<SceneChannelSettings>();
		in.readTypedList(removedChannelSettings, SceneChannelSettings.CREATOR);
	}
	
	public static final Parcelable.Creator<Scene> CREATOR = new Parcelable.Creator<Scene>() {  
																public Scene createFromParcel(Parcel in) { return new Scene(in); }
																public Scene[] newArray(int size) { return new Scene[size]; }  
															};

	public CommandType hasDeviceChannel(DeviceID deviceID, int channelIndex)
	{
		// The channel's code is decoded for every setting before its device is checked. The method
		// returns the first code for the given device that is not CMD_NONE, or null if there is
		// none.
		for (SceneChannelSettings csettings : channelsettings) {
				int ba = channelIndex/4;
				int bp = channelIndex%4;
				byte b = (byte) ((csettings.getSceneCommandData()[ba] >> (2*bp)) &0x03);
				CommandType ct2 = CommandType.fromCmdCode(b);
				if(csettings.getDeviceId().equals(deviceID) && !ct2.equals(CommandType.CMD_NONE))
					return ct2;
		}
		return null;
	}

	public boolean isDeviceFoundInScene(DeviceID deviceID)
	{
		for (SceneChannelSettings csettings : channelsettings)
			if(csettings.getDeviceId() != null && csettings.getDeviceId().equals(deviceID)){
				return true;
			}
		return false ;
	}
	
	public static byte[] getEmptySceneChannelByte()
	{
		// The length is the channel count divided by 4 plus the remainder, so a count of 16 gives
		// 4 bytes at 2 bits per channel.
		int length = ProtoConstants.FIELD_CHANNEL_COUNT/4+ProtoConstants.FIELD_CHANNEL_COUNT%4;
		byte[] ba = new byte[length];

		for(int i = 0 ; i < ba.length ; i++)
			ba[i] = 0;
		return ba;
	}

	public boolean checkDeviceAlreadyHasChannel(DeviceID deviceID)
	{
		// Returns true only if the device has a setting with at least one non-zero byte, meaning
		// some channel holds a code other than 0.
		for (SceneChannelSettings csettings : channelsettings)
			if(csettings.getDeviceId().equals(deviceID)){
				byte[] ba = csettings.getSceneCommandData();
				for(byte b : ba){
					if(b != 0){
						return true;
					}
				}
			}
		return false ;
	}
	

	@Override
	public String toString() {
		// If any exception occurs while building the text, it falls back to Object.toString.
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("Name : "+getName()+" UUID : "+getUUID()+" lastModTs : "+getLastModTs()+" channelsettings : "+getChannelsettings());
			return sb.toString();
		}catch(Exception e)
		{
			return super.toString();
		}
	}
}
