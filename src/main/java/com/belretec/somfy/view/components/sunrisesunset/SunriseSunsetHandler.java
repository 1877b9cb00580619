package com.belretec.somfy.view.components.sunrisesunset;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.view.Utils;

import java.util.Calendar;
import java.util.TimeZone;

import pub.devrel.easypermissions.EasyPermissions;

public class SunriseSunsetHandler implements LocationListener {

	private Location location;
	private SunriseSunsetCalculator sunriseSunsetCalculator;
	private String TAG = "SunriseSunsetHandler";
	private Context context;
	private LocationManager lm;

	public SunriseSunsetHandler(Context context) {
		this.context = context;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getCurrentLocation also stores its result in the location field, which
		// setSolarCalculator reads. When it is null, the calculator stays null until the first
		// network fix arrives, and the getters return fixed times until then.
		if (getCurrentLocation() != null)
			setSolarCalculator();
		else
			// Wait for a single network location update.
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	/**
	 * Create solar calculator with timezone and current location to calculates
	 * Sunrise and sunset.
	 */

	private void setSolarCalculator() {
		// The calculator uses the device's default time zone, not the zone at the location.
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		LocationData data = new LocationData(location.getLatitude(), location.getLongitude());
		sunriseSunsetCalculator = new SunriseSunsetCalculator(data, timeZone);
	}

	public SunriseSunsetCalculator getSolarCalculator() {
		return sunriseSunsetCalculator;
	}

	/**
	 * Get current location from device. Uses the last known location of the
	 * network provider; falls back to a location derived from the time zone
	 * when the location permission is missing or the network provider is
	 * disabled. The location is later used to calculate solar profile data.
	 */

	public Location getCurrentLocation() {
		if (EasyPermissions.hasPermissions(context, WrtsiNetworkSettingsFragment.LOCATION_PERMISSION)) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// When the network provider is disabled, the time-zone location replaces any last
			// known fix, even a non-null one.
			if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = Utils.getLocationForTimeZone(context);
			}
		} else
			location = Utils.getLocationForTimeZone(context);

		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// A null update leaves the calculator unchanged, but updates are still removed below.
		if (SunriseSunsetHandler.this.location != null) {
			setSolarCalculator();
		}
		// Unregistering after the first callback means the listener handles only one update.
		lm.removeUpdates(this);
	}

	/**
	 * Sending a current time for given location co-ordinates is used for
	 * getting more accurate times on a particular day
	 * 
	 * @return Calendar with sunrise time
	 */
	public Calendar getSunriseTime() {
		Calendar date = Calendar.getInstance();
		if (sunriseSunsetCalculator != null)
			return sunriseSunsetCalculator.getOfficialSunriseCalendarForDate(date);
		else {
			// Only the hour and minute change, so 05:30 today keeps the current seconds and
			// milliseconds.
			date.set(Calendar.HOUR_OF_DAY, 5);
			date.set(Calendar.MINUTE, 30);
			return date;
		}
	}

	/**
	 * Sending a current time for given location co-ordinates is used for
	 * getting more accurate times on a particular day
	 * 
	 * @return Calendar with sunset time
	 */
	public Calendar getSunsetTime() {
		Calendar date = Calendar.getInstance();
		if (sunriseSunsetCalculator != null)
			return sunriseSunsetCalculator.getOfficialSunsetCalendarForDate(date);
		else {
			// Same fallback rule as sunrise: 17:30 today, with the current seconds and
			// milliseconds kept.
			date.set(Calendar.HOUR_OF_DAY, 17);
			date.set(Calendar.MINUTE, 30);
			return date;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
