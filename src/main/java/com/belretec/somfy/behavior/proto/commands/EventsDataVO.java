/*
 * Holds the decoded timed-event section. parseEventData fills lastModTs, eventCount and one Event
 * per record. Each Event has a schedule id string, days, options, offset, timestamp and five scene
 * id strings.
 */
package com.belretec.somfy.behavior.proto.commands;

import java.util.Arrays;

public class EventsDataVO {
	public int lastModTs;
	public int eventCount;
	public Event[] events;

	@Override
	public String toString() {
		return "EventsDataVO [eventCount=" + eventCount + ", events="
				+ "\n"+Arrays.toString(events) + "]";
	}

	public static class Event {
		public int time;
		public String name;
		public byte daysOfWeek;
		public byte options;
		public int minOffset;
		public int lastModTs;
		/**
		 * Raw signed byte; compare it with & 0xFF, as parseEventData does.
		 */
		public byte sceneCount;
		public String stringUUID;
		public String[] sceneStrIds;
		public long UUIDmsb;
		public long UUIDlsb;

		@Override
		public String toString() {
			return "Event [name="+name+",UUID="+stringUUID+",time=" + time + ", daysOfWeek=" + daysOfWeek
					+ ", options=" + options + ", minOffset=" + minOffset
					+ ", lastModTs=" + lastModTs + ", sceneCount=" + sceneCount
					+ ", sceneIds=" + Arrays.toString(sceneStrIds) + "]";
		}
	}
}
