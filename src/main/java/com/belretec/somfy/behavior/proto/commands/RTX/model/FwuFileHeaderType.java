/*
 * Holds the decoded firmware file header as filled by getFwuFileHeaderType: magic, version, low
 * and high area records, CRC and padding. fileSize and remainingBlock are not touched by that
 * parser and keep 0 and null until assigned.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import java.util.Arrays;

public class FwuFileHeaderType
{

	
	public int fileSize;
	

	/*
	typedef struct FwuFileHeaderType
	{

	   char                 Magic[3];

	   uint8                Version;

	   FwuAreaInfoType      Low;

	   FwuAreaInfoType      High;

	   uint16               Crc;

	   uint8                reserved[2];	

	} FwuFileHeaderType;

	 */

	public char Magic[/*(3)*/]   = new char[3];
	
    public byte  			             Version;/*uint8*/
    public FwuAreaInfoType       Low = new FwuAreaInfoType(); 
    public FwuAreaInfoType      High = new FwuAreaInfoType();   

    /**
     * The CRC is kept signed, so 0xFFFF reads back as -1.
     */
    public short                        Crc;/*uint16*/
	
	public byte/*uint8*/      reserved[/*(2)*/] = new byte[2];	
	
	public byte[] remainingBlock;

	public static int getSize()
	{
		// Magic and version take 4 bytes, the two areas 28 each, then 2 for the CRC and 2 for
		// padding: 4 + 56 + 2 + 2 = 64.
		return 4 + 2*(FwuAreaInfoType.getSize()) + 2 + 2;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Magic=").append(Arrays.toString(this.Magic)).append("Version=").append(String.valueOf(this.Version)).append("\n");
		sb.append("Low=").append(this.Low).append("\n");
		sb.append("High=").append(this.High).append("\n");
		sb.append("Crc=").append(this.Crc).append("\n");
		sb.append("reserved=").append(Arrays.toString(this.reserved));
		return sb.toString();
	
	}
}
