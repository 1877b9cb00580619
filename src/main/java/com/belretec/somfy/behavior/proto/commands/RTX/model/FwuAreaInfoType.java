/*
 * Holds one area record of the firmware file header, 28 bytes on the wire, read by getFwuSlotData.
 * Address and Size are long so they hold uint32 values. The two arrays are allocated at their wire
 * lengths because the parser reads exactly that many bytes into them. equals compares every field,
 * and initFromObj copies another record's fields into this one.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import com.belretec.somfy.model.DeviceID;

import java.util.Arrays;

public class FwuAreaInfoType
{

	
	/*
	 * 	
	typedef struct FwuAreaInfoType
	{
	
	   uint32               InfoOffset;
	
	   uint32               Address;
	
	   uint32               Size;
	
	   DeviceIdType         DeviceId;
	
	   uint8                LinkDate[5];
	
	   uint8                reserved[3];	
	
	   uint32               ImageBlocks;
	
	} FwuAreaInfoType;
	 */
    public  int        InfoOffset;/*uint32*/
    public  long          Address ;/*uint32*/
    public  long          Size;/*uint32*/
    public  DeviceID        DeviceId;
    public  byte[/*(5)*/]     LinkDate= new byte[5];/*Uint8*/
    public  byte[/*(3)*/]     reserved = new byte[3];
    public  int        ImageBlocks;/*uint32*/

	public static	int getSize()
    {
		// 4+4+4+4+5+3+4 = 28 bytes. FwuFileHeaderType.getSize builds on this value.
		return 28;
    }
    
    @Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("InfoOffset=").append(this.InfoOffset).append("\n");
		sb.append("Address=").append(this.Address).append("\n");
		sb.append("Size=").append(this.Size).append("\n");
		sb.append("DeviceId=").append(this.DeviceId).append("\n");
		sb.append("LinkDate=").append(Arrays.toString(this.LinkDate)).append("\n");
		sb.append("reserved=").append(Arrays.toString(this.reserved)).append("\n");
		sb.append("ImageBlocks=").append(this.ImageBlocks);
		return sb.toString();
	
	}

    @Override
    public boolean equals(Object obj)
	{

		if(this == obj)
		{
			return true;
		}

		if(obj == null)
		{
			return false;
		}

		if(getClass() != obj.getClass())
		{
			return false;
		}
		
		// With a null DeviceId this object is unequal even to an identical record; only the
		// identity check above can still return true.
		if(DeviceId == null)
		{
			return false;
		}
		
		FwuAreaInfoType newObj = (FwuAreaInfoType)obj;

		// The fields are compared in declaration order. The arrays are compared by content through
		// Arrays.equals and DeviceId through its own equals.
		if(InfoOffset == newObj.InfoOffset)
		{
			if(Address == newObj.Address)
			{
				if(Size == newObj.Size)
				{
					if(DeviceId.equals(newObj.DeviceId))
					{
						if(Arrays.equals(LinkDate, newObj.LinkDate) && Arrays.equals(reserved,newObj.reserved))
						{
							if(ImageBlocks == newObj.ImageBlocks)
							{
								return true;
							}
						}
					}
				}
			}
		}

		// This is reached only when some field differs. Object.equals then compares identity,
		// already known to differ, so the result is false.
		return super.equals(obj);
	}
    

	/**
	 * DeviceId, LinkDate and reserved are copied as references, so both records then share those
	 * arrays, and a later write into one shows in the other. A null argument throws
	 * NullPointerException at the first field read.
	 */
	public void initFromObj(FwuAreaInfoType fwuAreaInfoType)
	{
		
		this.InfoOffset = fwuAreaInfoType.InfoOffset;
		this.Address =fwuAreaInfoType.Address;
		this.Size = fwuAreaInfoType.Size;
		this.DeviceId = fwuAreaInfoType.DeviceId;
		this.LinkDate = fwuAreaInfoType.LinkDate;
		this.reserved = fwuAreaInfoType.reserved;
		this.ImageBlocks =  fwuAreaInfoType.ImageBlocks;
		
	}
}
