/*
 * Sends the phone's current time and zone data to a device in 13 fields. These are UTC seconds,
 * the standard offset and DST shift in minutes, then five DST start and five end dates from
 * DstCalculator.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.DstCalculator;
import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ShortBinSerializable;
import com.belretec.somfy.model.IDeviceAccessData;

import java.util.TimeZone;

public class SetTimeCmd extends ArrayCommand {

	public SetTimeCmd(IDeviceAccessData dev) {
		super(dev, ProtoConstants.CMD_SMF_TIME_SET, new IBinarySerializable[13]);
		long utcEpoch =System.currentTimeMillis();
		// The raw offset leaves out daylight saving, so UTC+1 gives 3600000 ms / 60000 = 60
		// minutes whatever the season.
		short utcOff = (short)(TimeZone.getDefault().getRawOffset()/60000) ;
		short dstOff = (short)(TimeZone.getDefault().getDSTSavings()/60000) ;
		this.fields[0] = new IntBinSerializable(utcEpoch/1000);
		this.fields[1] = new ShortBinSerializable(utcOff);
		this.fields[2] = new ShortBinSerializable(dstOff);		
		//create dst dates
		
		for(int s=0;s<5;s++){
		
		// Start dates fill fields 3 to 7 and end dates fill 8 to 12. Both DstCalculator arrays
		// need at least five entries.
		this.fields[3+s] = new IntBinSerializable(DstCalculator.dstStartDates[s]);
		this.fields[3+s+5] = new IntBinSerializable(DstCalculator.dstEndDates[s]);

		}
	}
}
