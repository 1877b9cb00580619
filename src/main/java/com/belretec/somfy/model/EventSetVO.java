/*
 * Holds a set of timed events with the integer timestamp of its last change; the fields stay 0 and
 * null until the setters run.
 */
package com.belretec.somfy.model;

import java.util.Set;

public class EventSetVO {
	private int lastModTs;
	private Set<TimedEvent> eventSet;

	public int getLastModTs() {
		return lastModTs;
	}

	public void setLastModTs(int lastModTs) {
		this.lastModTs = lastModTs;
	}

	public Set<TimedEvent> getEventSet() {
		return eventSet;
	}

	public void setEventSet(Set<TimedEvent> eventSet) {
		this.eventSet = eventSet;
	}

}
