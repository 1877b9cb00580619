package com.belretec.somfy.view.components.sunrisesunset;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Official sunrise and sunset (the Sun's centre 90.833 degrees from the zenith, which allows for
 * refraction and the Sun's radius) for a place, with NOAA's solar equations: the Sun's declination
 * and the equation of time are taken at the event's time, found by repeating the estimate.
 */
public class SunriseSunsetCalculator {

	private static final double OFFICIAL_ZENITH = 90.833;
	private static final double JULIAN_DAY_1970 = 2440587.5;
	private static final long MILLIS_PER_DAY = 86400000L;

	private LocationData location;
	private TimeZone timeZone;

	public SunriseSunsetCalculator(LocationData location, TimeZone timeZone) {
		this.location = location;
		this.timeZone = timeZone;
	}

	/**
	 * Sunrise on the given calendar day, in the calculator's time zone to the minute; null when
	 * the Sun does not rise or does not set that day.
	 */
	public Calendar getOfficialSunriseCalendarForDate(Calendar date) {
		return getEventCalendar(date, true);
	}

	public Calendar getOfficialSunsetCalendarForDate(Calendar date) {
		return getEventCalendar(date, false);
	}

	private Calendar getEventCalendar(Calendar date, boolean sunrise) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		long midnightUtc = utc.getTimeInMillis();
		double julianMidnight = JULIAN_DAY_1970 + (double) midnightUtc / MILLIS_PER_DAY;

		// Minutes after 0:00 UTC of that date, first estimated at local noon
		double minutes = 720 - timeZone.getOffset(midnightUtc) / 60000.0;
		for (int i = 0; i < 3; i++) {
			minutes = eventMinutes(julianMidnight, minutes, sunrise);
			if (Double.isNaN(minutes)) {
				return null;
			}
		}
		Calendar result = Calendar.getInstance(timeZone);
		result.setTimeInMillis(midnightUtc + Math.round(minutes) * 60000L);
		return result;
	}

	/**
	 * Minutes after julianMidnight (0:00 UTC) at which the Sun, placed as it is the given minutes
	 * after it, reaches the official zenith; NaN when it never does.
	 */
	private double eventMinutes(double julianMidnight, double minutes, boolean sunrise) {
		double t = (julianMidnight + minutes / 1440 - 2451545.0) / 36525;
		double meanLongitude = (280.46646 + t * (36000.76983 + t * 0.0003032)) % 360;
		double meanAnomaly = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
		double eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
		double center = Math.sin(meanAnomaly) * (1.914602 - t * (0.004817 + 0.000014 * t))
				+ Math.sin(2 * meanAnomaly) * (0.019993 - 0.000101 * t) + Math.sin(3 * meanAnomaly) * 0.000289;
		double omega = Math.toRadians(125.04 - 1934.136 * t);
		double apparentLongitude = Math.toRadians(meanLongitude + center - 0.00569 - 0.00478 * Math.sin(omega));
		double obliquity = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
				+ 0.00256 * Math.cos(omega));
		double declination = Math.asin(Math.sin(obliquity) * Math.sin(apparentLongitude));

		double y = Math.pow(Math.tan(obliquity / 2), 2);
		double l0 = Math.toRadians(meanLongitude);
		double equationOfTime = 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * eccentricity * Math.sin(meanAnomaly)
				+ 4 * eccentricity * y * Math.sin(meanAnomaly) * Math.cos(2 * l0) - 0.5 * y * y * Math.sin(4 * l0)
				- 1.25 * eccentricity * eccentricity * Math.sin(2 * meanAnomaly));

		double latitude = Math.toRadians(location.getLatitude());
		double cosHourAngle = Math.cos(Math.toRadians(OFFICIAL_ZENITH)) / (Math.cos(latitude) * Math.cos(declination))
				- Math.tan(latitude) * Math.tan(declination);
		if (cosHourAngle < -1 || cosHourAngle > 1) {
			return Double.NaN;
		}
		double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
		return 720 - 4 * location.getLongitude() - equationOfTime + (sunrise ? -4 : 4) * hourAngle;
	}
}
