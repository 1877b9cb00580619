/*
 * Holds one network entry made of an SSID name and an RSSI string, and lets it travel between
 * Android components as a Parcelable. toString shows only the name, and equals and hashCode depend
 * on the name alone, so two entries with the same name but different RSSI values count as equal.
 */
package com.belretec.somfy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SoftApWifiNetworks implements Parcelable {
	protected String ssidName;
	protected String rssi;
	
	public SoftApWifiNetworks(String ssidName, String rssi) {
		super();
		this.ssidName = ssidName;
		this.rssi = rssi;
	}
	
	/**
	 * Reads in the same order writeToParcel writes: the name first, then the RSSI.
	 */
	protected SoftApWifiNetworks(Parcel in) {
		ssidName = in.readString();
		rssi = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ssidName);
		dest.writeString(rssi);
	}
	
	public static final Creator<SoftApWifiNetworks> CREATOR = new Creator<SoftApWifiNetworks>() {
		@Override
		public SoftApWifiNetworks createFromParcel(Parcel in) {
			return new SoftApWifiNetworks(in);
		}

		@Override
		public SoftApWifiNetworks[] newArray(int size) {
			return new SoftApWifiNetworks[size];
		}
	};

	public String getSsidName() {
		return ssidName;
	}

	public void setSsidName(String ssidName) {
		this.ssidName = ssidName;
	}

	public String getRssi() {
		return rssi;
	}

	public void setRssi(String rssi) {
		this.rssi = rssi;
	}
	
	@Override
	public String toString() {
		return ssidName;
	}
	
	@Override
	public boolean equals(Object obj) {
		try {
			// If the other object's ssidName is null, the equals call throws, the catch swallows
			// the exception and false is returned. If only this object's name is null, the
			// comparison simply fails to match.
			if(obj instanceof SoftApWifiNetworks && ((SoftApWifiNetworks)obj).ssidName.equals(ssidName))
				return true;
		} catch(Exception e) {
			
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return ssidName == null ? 0 : ssidName.hashCode();
	}

}
