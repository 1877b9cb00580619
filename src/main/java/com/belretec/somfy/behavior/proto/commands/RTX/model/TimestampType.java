/*
 * Holds a timestamp of day, month, year, hour and minute, each widened to int from the one- and
 * two-byte struct fields. toString joins them with '|' and puts ':' between hour and minute, as in
 * Day=d|Month=m|Year=y|Hour=h:Minute=n.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class TimestampType
{


	/*
	typedef struct TimestampType
	{
	   uint8                Day;
	   uint8                Month;
	   uint16               Year;
	   uint8                Hour;
	   uint8                Minute;
	
	} TimestampType;
	
	 */
	
	public int Day;
	
	public int Month;
	
	public int Year;
	
	public int Hour;
	
	public int Minute;
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Day=").append(this.Day).append("|");
		sb.append("Month=").append(this.Month).append("|");
		sb.append("Year=").append(this.Year).append("|");
		sb.append("Hour=").append(this.Hour).append(":");
		sb.append("Minute=").append(this.Minute);
		return sb.toString();
	}
}
