/*
 * Gathers the state of one firmware update: device identity, image and area data, the parsed file
 * header, the current block and progress counters. Nested objects are created up front so their
 * fields can be assigned directly. DeviceId, FwuMode and Progress start as null. toString prints
 * every field except FileMap and isFirst, one per line.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import com.belretec.somfy.behavior.proto.commands.RTX.RtxFmuUtils;
import com.belretec.somfy.model.DeviceID;

import java.util.Arrays;

public class PrvContext
{

	public  FwuTerminalIdType   DeviceNr = new FwuTerminalIdType();
	public  DeviceID              DeviceId;
	public  ApiGuidType         Guid = new ApiGuidType();
	public  int                 ImageId;

	public  long                TargetData;
	
	public RtxFmuUtils.ApiFwuModeType 			FwuMode;

	public  byte[/*(5)*/]       LinkDate= new byte[5];/*uint8[(5)]*/

	public  TimestampType       Timestamp = new TimestampType();
	public  long                StartAddr;

	public  long                Size;
	public  FwuAreaInfoType    Area = new FwuAreaInfoType();
	/**
	 * Starts as a fresh FwuImageBlockType with a one-byte Data array, so its size reads 0 until
	 * the block is filled.
	 */
	public  FwuImageBlockType   Blocks = new FwuImageBlockType();
	public  RtxFmuUtils.PrvDeviceProgressType Progress;
	public  long                Bytes;
	public  long                Total;
	public  int                 LastPct;
	
	public FwuFileHeaderType FileMap = new FwuFileHeaderType();

	/**
	 * This is true for every new instance, and nothing in this class changes it.
	 */
	public boolean              isFirst = true;
	
	/**
	 * FwuMode is printed as null when it has not been set.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("FwuTerminalIdType ").append(DeviceNr).append("\n");
		sb.append("DeviceId=").append(DeviceId).append("\n");
		sb.append("Guid=").append(Guid).append("\n");
		sb.append("ImageId=").append(this.ImageId).append("\n");
		sb.append("TargetData=").append(this.TargetData).append("\n");
		// A set mode is shown as its status code cast to int, not by name.
		sb.append("FwuMode=").append(FwuMode == null ? "null" : String.valueOf((int) FwuMode.getStatusCode())).append("\n");
		sb.append("LinkDate=").append(Arrays.toString(this.LinkDate)).append("\n");
		sb.append("Timestamp=").append(Timestamp).append("\n");
		sb.append("StartAddr=").append(this.StartAddr).append("\n");
		sb.append("Size=").append(this.Size).append("\n");
		sb.append("Area=").append(Area).append("\n");
		sb.append("Blocks=").append(Blocks).append("\n");
		sb.append("Progress=").append(Progress).append("\n");
		sb.append("Bytes=").append(this.Bytes).append("\n");
		sb.append("Total=").append(this.Total).append("\n");
		sb.append("LastPct=").append(this.LastPct);
		return sb.toString();
	}

}
