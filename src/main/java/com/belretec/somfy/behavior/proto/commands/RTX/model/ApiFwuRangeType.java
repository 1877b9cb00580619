/*
 * Holds a start address and a size as long; getSize reports their 4 + 4 = 8 wire bytes. The
 * parsers store signed ints here, so either value can be negative.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class ApiFwuRangeType
{
	public  long             startAddr;/*uint32*/
	public  long                 size;/*uint32*/

	
	public static	int getSize()
    {
		return 8;
    }

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("startAddr=").append(this.startAddr).append("\n");
		sb.append("size=").append(this.size);
		return sb.toString();
	
	}
}
