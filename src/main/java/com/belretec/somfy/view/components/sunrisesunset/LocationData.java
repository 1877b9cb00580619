package com.belretec.somfy.view.components.sunrisesunset;

/**
 * A place on Earth in decimal degrees: latitude north positive, longitude east positive.
 */
public class LocationData {

	private final double latitude;
	private final double longitude;

	public LocationData(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
