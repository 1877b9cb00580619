/*
 * Models a scheduled event: a time of day in seconds after midnight, a weekday bitmask, flags for
 * randomizing and for sunrise or sunset timing with a signed minute offset, a list of scene UUID
 * strings, and identity fields. It passes between Android components as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep the same field order. Display helpers turn
 * the time into a 24-hour or AM/PM string according to the device setting. They also turn a
 * weekday mask into either one localized "every ..." phrase or a list of short day names, ordered
 * Sunday-first or Monday-first.
 */
package com.belretec.somfy.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.belretec.somfy.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TimedEvent implements Parcelable {

	/**
	 * RAND, SSET, SRIS and ENABLED take distinct bits from 0x01 to 0x08. The weekday masks below
	 * reuse the same low bits, so the two groups cannot share one int without clashing.
	 */
	public static final int RAND         = 0x01;
	public static final int SRIS         = 0x04;
	public static final int SSET         = 0x02;
	public static final int ENABLED      = 0x08;
	/**
	 * Weekday bits run from Monday in bit 0 to Sunday in bit 6, and daysOfWeek holds their OR; for
	 * example, MON|WED|FRI gives 0x15.
	 */
	public static final int MON          = 0x01;
	public static final int TUE          = 0x02;
	public static final int WED          = 0x04;
	public static final int THU          = 0x08;
	public static final int FRI          = 0x10;
	public static final int SAT          = 0x20;
	public static final int SUN          = 0x40;
	public static final int NAME_LENGTH = 33;
	public static final String AM = "AM";
	public static final String PM = "PM";

	
	private long id;
	private String UUID;
	/**
	 * Seconds after midnight, as getTimeofDayString divides it by 3600 for hours and by 60 for
	 * minutes.
	 */
	private int timeOfDay = 0;
	private int daysOfWeek = 0;
	private boolean randomize = false;
	private boolean sunsetBased = false;
	private boolean sunriseBased = false;
	private short sunOffsetMin = 0;      // signed value, so 0 isn't good to identify
	private List<String> sceneUUIDs;
	private int lastModTimeStamp;
	private String name = null;
	private boolean isEnabled;
	
	public TimedEvent(){
		sceneUUIDs= new LinkedList<String>();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Booleans come back true only
	 * from a byte equal to 1, the offset is read as an int and narrowed to short, and the scene
	 * list is filled into a new LinkedList.
	 */
	public TimedEvent(Parcel in) {
		id = in.readLong();
		UUID = in.readString();
		timeOfDay = in.readInt();
		daysOfWeek = in.readInt();
		randomize = in.readByte() == 1 ? true: false;
		sunsetBased = in.readByte() == 1 ? true: false;
		sunriseBased = in.readByte() == 1 ? true: false;
		sunOffsetMin = (short)in.readInt();
		name = in.readString();
		sceneUUIDs = new LinkedList<String>();
		in.readStringList(sceneUUIDs);
		lastModTimeStamp = in.readInt();
	}

	public int getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(int timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public int getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(int daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public boolean isRandomize() {
		return randomize;
	}

	public void setRandomize(boolean randomize) {
		this.randomize = randomize;
	}

	public boolean isSunsetBased() {
		return sunsetBased;
	}

	public void setSunsetBased(boolean sunsetBased) {
		this.sunsetBased = sunsetBased;
	}

	public boolean isSunriseBased() {
		return sunriseBased;
	}

	public void setSunriseBased(boolean sunriseBased) {
		this.sunriseBased = sunriseBased;
	}

	public short getSunOffsetMin() {
		return sunOffsetMin;
	}

	public void setSunOffsetMin(short sunOffsetMin) {
		this.sunOffsetMin = sunOffsetMin;
	}

	public List<String> getScenes() {
		return sceneUUIDs;
	}

	public void setScenes(List<String> sceneUUIDs) {
		this.sceneUUIDs= sceneUUIDs;
	}

	
	public int getLastModTimeStamp() {
		return lastModTimeStamp;
	}

	public void setLastModTimeStamp(int lastModTimeStamp) {
		this.lastModTimeStamp = lastModTimeStamp;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
        this.id = id;
    }


	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		UUID = uUID;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTimeofDayString(Context context) {
    	
        String suffix = "";
        
        int secOfDay = timeOfDay;
        // Leftover seconds below a minute are dropped; for example, 49500 seconds gives hr 13 and
        // min 45.
        int hr = secOfDay / 3600;
    	int min = (secOfDay % 3600) / 60;
        
    		boolean is24Hrs = android.text.format.DateFormat.is24HourFormat(context);
    		// The 24-hour form pads both hour and minute to two digits, so 3900 seconds gives
    		// "01:05".
    		if (is24Hrs) {
    	    	String hrStr = (hr < 10 ? "0":"") + hr;
    	    	suffix = hrStr + (min >= 10 ? ":" : ":0") + min;
    	    }
    		
    		else {
    		
	    		// the AM/PM text comes from localized resources
	    		String dayPart = "";
	        	// Hour 12 counts as PM and stays 12. Hours 13 to 23 drop by 12, so 49500 seconds
	        	// becomes "1:45" followed by the localized PM text.
	        	if (hr >= 12) {
	            	dayPart = context.getResources().getString(R.string.pm);
	            	hr -= (hr > 12) ? 12 : 0;  // hours from 13 on are shifted to the 12-hour clock
	        	} else {
	            	dayPart = context.getResources().getString(R.string.am);
	        	}
	        	
	        	hr = (hr == 0) ? 12 : hr;   // 00:xx gets displayed as 12:xx
	        	// In this form the hour is not zero-padded, unlike in the 24-hour branch.
	        	suffix = "" + hr + (min >= 10 ? ":" : ":0") + min + " " + dayPart;
    	}
    	return suffix;
    }
	
	/**
	 * Renders the event's own mask. A true flag selects Monday-first ordering, and false selects
	 * Sunday-first.
	 */
	public String getDaysOfWeekString(Resources resources, boolean isWiringLevelSpecial) {
		if (isWiringLevelSpecial) {
			return daysOfWeekForWL3(daysOfWeek, resources);
		} else {
			return daysOfWeekForLowerWL(daysOfWeek, resources);
		}
	}
	
	/**
	 * Works the same way for any mask the caller supplies, so a mask can be rendered without an
	 * event holding it.
	 */
	public String getDaysOfWeekString(int days, Resources resources, boolean isWiringLevelSpecial) {
		if (isWiringLevelSpecial) {
			return daysOfWeekForWL3(days, resources);
		} else {
			return daysOfWeekForLowerWL(days, resources);
		}
	}
	
	/**
	 * Tests each bit from Sunday through Saturday. For each set bit it appends the short name plus
	 * a space and remembers that day's "every ..." phrase. One set bit returns that phrase alone,
	 * several return the names with a trailing space, and an empty mask returns an empty string.
	 * Bits above SUN are ignored.
	 */
	private String daysOfWeekForLowerWL(int days, Resources resources) {

        StringBuffer sb = new StringBuffer();
        int count = 0;

        String daySpecifier = "";

        // need sunday to be first if under WL3
        if ((days & SUN) != 0) {
            sb.append(resources.getString(R.string.sun) + " ");
            daySpecifier = resources.getString(R.string.every_sunday);
            count++;
        }

        if ((days & MON) != 0) {
            sb.append(resources.getString(R.string.mon) + " ");
            daySpecifier = resources.getString(R.string.every_monday);
            count++;
        }

        if ((days & TUE) != 0) {
        	sb.append(resources.getString(R.string.tue) + " ");
        	daySpecifier = resources.getString(R.string.every_tuesday);
        	count++;
        }

        if ((days & WED) != 0) {
        	sb.append(resources.getString(R.string.wed) + " ");
        	daySpecifier = resources.getString(R.string.every_wednesday);
        	count++;
        }

        if ((days & THU) != 0) {
        	sb.append(resources.getString(R.string.thu) + " ");
        	daySpecifier = resources.getString(R.string.every_thursday);
        	count++;
        }

        if ((days & FRI) != 0) {
        	sb.append(resources.getString(R.string.fri) + " ");
        	daySpecifier = resources.getString(R.string.every_friday);
        	count++;
        }

        if ((days & SAT) != 0) {
        	sb.append(resources.getString(R.string.sat) + " ");
        	daySpecifier = resources.getString(R.string.every_saturday);
        	count++;
        }

        return (count == 1 ? daySpecifier : sb.toString());
    }
	
	/**
	 * Follows the same scheme as daysOfWeekForLowerWL but runs Monday through Sunday, so for
	 * SUN|MON the Monday name now comes before the Sunday one.
	 */
	private String daysOfWeekForWL3(int days, Resources resources) {

        StringBuffer sb = new StringBuffer();
        int count = 0;

        String daySpecifier = "";

        if ((days & MON) != 0) {
            sb.append(resources.getString(R.string.mon) + " ");
            daySpecifier = resources.getString(R.string.every_monday);
            count++;
        }

        if ((days & TUE) != 0) {
        	sb.append(resources.getString(R.string.tue) + " ");
        	daySpecifier = resources.getString(R.string.every_tuesday);
        	count++;
        }

        if ((days & WED) != 0) {
        	sb.append(resources.getString(R.string.wed) + " ");
        	daySpecifier = resources.getString(R.string.every_wednesday);
        	count++;
        }

        if ((days & THU) != 0) {
        	sb.append(resources.getString(R.string.thu) + " ");
        	daySpecifier = resources.getString(R.string.every_thursday);
        	count++;
        }

        if ((days & FRI) != 0) {
        	sb.append(resources.getString(R.string.fri) + " ");
        	daySpecifier = resources.getString(R.string.every_friday);
        	count++;
        }

        if ((days & SAT) != 0) {
        	sb.append(resources.getString(R.string.sat) + " ");
        	daySpecifier = resources.getString(R.string.every_saturday);
        	count++;
        }

        if ((days & SUN) != 0) {
        	sb.append(resources.getString(R.string.sun) + " ");
        	daySpecifier = resources.getString(R.string.every_sunday);
        	count++;
        }

        return (count == 1 ? daySpecifier : sb.toString());
    }

	@Override
	public String toString() {
		return "TimedEvent [id=" + id + " Name : "+name+", UUID=" + UUID
				+ ", timeOfDay="
				+ timeOfDay + ", daysOfWeek=" + daysOfWeek + ", randomize="
				+ randomize + ", sunsetBased=" + sunsetBased
				+ ", sunriseBased=" + sunriseBased + ", sunOffsetMin="
				+ sunOffsetMin + ", sceneUUIDs="
				+ Arrays.toString(sceneUUIDs.toArray())+ ", lastModTimeStamp="
				+ lastModTimeStamp + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must stay in step with the Parcel constructor. sunOffsetMin goes out widened
		// to int, and the booleans go out as bytes 1 or 0.
		dest.writeLong(id);
		dest.writeString(UUID);
		dest.writeInt(timeOfDay);
		dest.writeInt(daysOfWeek);
		dest.writeByte((byte) (randomize ? 1:0));
		dest.writeByte((byte) (sunsetBased ? 1:0));
		dest.writeByte((byte) (sunriseBased ? 1:0));
		dest.writeInt(sunOffsetMin);
		dest.writeString(name);
		dest.writeStringList(sceneUUIDs);
		dest.writeInt(lastModTimeStamp);
	}
	
	/**
	 * Rebuilds events through the Parcel constructor, which expects exactly the layout
	 * writeToParcel produces.
	 */
	public static final Parcelable.Creator<TimedEvent> CREATOR
			= new Parcelable.Creator<TimedEvent>() {
		@Override
		public TimedEvent createFromParcel(Parcel in) {
			return new TimedEvent(in);
		}
		
		@Override
		public TimedEvent[] newArray(int size) {
			return new TimedEvent[size];
		}
	};

	/**
	 * A plain flag with its own accessors; nothing in this class derives it from the ENABLED
	 * constant or from daysOfWeek.
	 */
	public void setIsEnabled(boolean enabled) {
		isEnabled = enabled;
	}
	public boolean isEnabled() {
		return isEnabled;
	}

}
