/*
 * Checks SunriseSunsetCalculator against known sunrise and sunset times as minutes of the day in
 * the place's own zone, within 2 minutes. The polar-day test expects a null sunrise at a
 * high-latitude place in late June.
 */
package com.belretec.somfy.view.components.sunrisesunset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** Published official times: London 21 June 2011, Sydney 1 January 2009. */
public class SunriseSunsetCalculatorTest {

    @Test
    public void givesPublishedTimesInTheLocalZone() {
        // 4 * 60 + 43 = 283 is 04:43, and 21 * 60 + 21 = 1281 is 21:21.
        assertTimes(51.5074, -0.1278, "Europe/London", 2011, Calendar.JUNE, 21, 4 * 60 + 43, 21 * 60 + 21);
        assertTimes(-33.8688, 151.2093, "Australia/Sydney", 2009, Calendar.JANUARY, 1, 5 * 60 + 48, 20 * 60 + 10);
    }

    @Test
    public void givesNoTimesInPolarDay() {
        TimeZone zone = TimeZone.getTimeZone("Arctic/Longyearbyen");
        Calendar date = Calendar.getInstance(zone);
        date.set(2020, Calendar.JUNE, 20);
        // At latitude 78.22 in late June the sun stays up, so there is no sunrise to give.
        assertNull(new SunriseSunsetCalculator(new LocationData(78.22, 15.65), zone).getOfficialSunriseCalendarForDate(date));
    }

    private static void assertTimes(double lat, double lon, String tz, int year, int month, int day, int sunrise, int sunset) {
        TimeZone zone = TimeZone.getTimeZone(tz);
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(new LocationData(lat, lon), zone);
        Calendar date = Calendar.getInstance(zone);
        date.set(year, month, day, 12, 0);
        // The last argument, 2, lets each time be off by up to two minutes.
        assertEquals(sunrise, minuteOfDay(calculator.getOfficialSunriseCalendarForDate(date), day), 2);
        assertEquals(sunset, minuteOfDay(calculator.getOfficialSunsetCalendarForDate(date), day), 2);
    }

    private static int minuteOfDay(Calendar time, int day) {
        // The day must match too, so a time on the wrong date fails even when its minutes agree.
        assertEquals(day, time.get(Calendar.DAY_OF_MONTH));
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }
}
