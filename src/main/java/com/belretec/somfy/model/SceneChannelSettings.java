/*
 * Holds one device's part of a scene: the scene id, the device id and the packed command bytes,
 * plus a channel index and a command type that callers set separately. The byte array is stored
 * and returned by reference, so edits to the array from getSceneCommandData change this setting
 * directly. Only sceneId, deviceId and the bytes go into a Parcel, so channelIndex and cmdType
 * come back as 0 after unparceling.
 */
package com.belretec.somfy.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Channel Info about a Scene
 * 
 *
 */
public class SceneChannelSettings implements Parcelable {

	private long sceneId;
	private DeviceID deviceId;
	private byte[] sceneCommandData;
	private int channelIndex;
	private int cmdType;
	
	public SceneChannelSettings(long sceneId, DeviceID deviceId, byte[] sceneCommandData) {
		super();
		this.sceneId = sceneId;
		this.deviceId = deviceId;
		// The array is not copied, which is why the copies made by Scene.getSceneChannelSetting
		// share their bytes with the stored setting.
		this.sceneCommandData = sceneCommandData;
	}

	public long getSceneId() {
		return sceneId;
	}

	public void setSceneId(long sceneId) {
		this.sceneId = sceneId;
	}

	public DeviceID getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(DeviceID deviceId) {
		this.deviceId = deviceId;
	}

	public byte[] getSceneCommandData() {
		return sceneCommandData;
	}

	public void setSceneCommandData(byte[] sceneCommandData) {
		this.sceneCommandData = sceneCommandData;
	}
	
	public int getChannelIndex()
	{
		return channelIndex;
	}
	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}
	
	public int getCommandType(){
		return cmdType;
	}

	public void setCommandType(int cmdType){
		this.cmdType=cmdType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(sceneId);
		// deviceId must be non-null here, because its toLong value is what gets written. The
		// Parcel constructor reads these three values back in the same order.
		dest.writeLong(deviceId.toLong());
		dest.writeByteArray(sceneCommandData);
	}

	public SceneChannelSettings(Parcel in)
	{
		sceneId = in.readLong();
		deviceId = deviceId.fromLong(in.readLong());
		// createByteArray matches writeByteArray. A null array written here comes back as null.
		sceneCommandData = in.createByteArray();
	}

	public static final Parcelable.Creator<SceneChannelSettings> CREATOR = new Parcelable.Creator<SceneChannelSettings>() {  
																public SceneChannelSettings createFromParcel(Parcel in) { return new SceneChannelSettings(in); }
																public SceneChannelSettings[] newArray(int size) { return new SceneChannelSettings[size]; }  
														  	  };

	@Override
	public String toString() {
		try{
			return "deviceId : "+deviceId+" sceneCommandData : "+(sceneCommandData == null ? null: Arrays.toString(sceneCommandData));
														  	  }catch(Exception e){
														  		  return super.toString();
														  	  }
	}
	
}
