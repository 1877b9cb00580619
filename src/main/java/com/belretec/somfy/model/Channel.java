/*
 * Holds one channel's row and device data and carries it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order:
 * id, device id as a long, index, name, type, programmed, enabled. Adding a field means changing
 * both in step. toString leaves out id and enabled.
 */
package com.belretec.somfy.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One RTS channel of a device: its row id, index on the device (0-based), name, type and whether it is
 * programmed (bit 7 of the type byte on the wire) and enabled in the channel list.
 */
public class Channel implements Parcelable {
	private int id;
	private DeviceID deviceId;
	private int index;
	private String name;
	private int type;
	private boolean programmed;
	private boolean enabled;

	public Channel() {
	}

	public Channel(DeviceID deviceId, int index) {
		this.deviceId = deviceId;
		this.index = index;
	}

	/**
	 * Reads back what writeToParcel wrote. The two booleans travel as ints, and any non-zero value
	 * is read as true.
	 */
	protected Channel(Parcel in) {
		id = in.readInt();
		deviceId = DeviceID.fromLong(in.readLong());
		index = in.readInt();
		name = in.readString();
		type = in.readInt();
		programmed = in.readInt() != 0;
		enabled = in.readInt() != 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public DeviceID getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(DeviceID deviceId) {
		this.deviceId = deviceId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isProgrammed() {
		return programmed;
	}

	public void setProgrammed(boolean programmed) {
		this.programmed = programmed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "Channel [" + deviceId + " index=" + index + " name=" + name + " type=" + type + " programmed=" + programmed + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		// A null device id is written as 0, so reading the parcel back calls DeviceID.fromLong(0)
		// instead of leaving the field null.
		dest.writeLong(deviceId != null ? deviceId.toLong() : 0);
		dest.writeInt(index);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeInt(programmed ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
	}

	/**
	 * Lets Android rebuild a Channel, or an array of them, from a parcel through the constructor
	 * above.
	 */
	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
		public Channel createFromParcel(Parcel in) {
			return new Channel(in);
		}

		public Channel[] newArray(int size) {
			return new Channel[size];
		}
	};
}
