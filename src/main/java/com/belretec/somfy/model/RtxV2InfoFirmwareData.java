/*
 * Holds firmware build information: a build number plus a year, month and day. Each getter returns
 * its value as lowercase hex with at least two digits, while toString prints the values in
 * decimal.
 */
package com.belretec.somfy.model;

public class RtxV2InfoFirmwareData {

	private int buildVersion;
	private byte year;
	private byte month;
	private byte day;
	
	public RtxV2InfoFirmwareData() {}
	
	public void setBuildVersion(int buildVersion) {
		this.buildVersion = buildVersion;
	}
	public String getBuildVersion() {
		return String.format("%02x", buildVersion);
	}
	public void setYear(byte year) {
		this.year = year;
	}
	public String getYear() {
		// Bytes are formatted as unsigned, so a byte of -1 gives ff rather than a negative string.
		return String.format("%02x", year);
	}
	public void setMonth(byte month) {
		this.month = month;
	}
	public String getMonth() {
		return String.format("%02x", month);
	}
	public void setDay(byte day) {
		this.day = day;
	}
	public String getDay() {
		return String.format("%02x", day);
	}
	@Override
	public String toString() {
		return "buildVersion="+buildVersion+" year="+year+" month="+month+"day="+day;
	}
	public static int getSize() {
		return 5;
	}
}
