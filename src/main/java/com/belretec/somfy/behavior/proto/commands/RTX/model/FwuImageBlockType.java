/*
 * Holds one image block as read by getFwuImageBlockType: address, size, one data byte, three
 * padding values and the buffer index where the data began. Data holds one byte because the parser
 * reads exactly its length.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import java.util.Arrays;

public class FwuImageBlockType
{

	/* 
typedef struct FwuImageBlockType
{

   uint32               Address;

   uint32               Size;

   uint8                Data[1];

   uint16               CRC;

} FwuImageBlockType;
	 */

	public  int                Address;/*uint32*/
	public  int                Size;/*uint32*/
	
	public byte[] Data = new byte[1];/*uint8[(1)]*/
	public 	int[]            _align_ = new int[3];
	public  int                DataPosiition;
	
	
	/**
	 * 4 + 4 + 1 + 3 = 12, the number of bytes getFwuImageBlockType consumes.
	 */
	public static int getSize()
	{
		return 12;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Address=").append(this.Address).append("\n");
		sb.append("Size=").append(this.Size).append("\n");
		sb.append("Data=").append(Arrays.toString(this.Data)).append("\n");
		sb.append("align=").append(Arrays.toString(this.  _align_)).append("\n");
		sb.append("DataPosiition=").append(this.DataPosiition);
		return sb.toString();
	
	}
}
