/*
 * Pairs a uint32 size, held in a long, with a CRC value.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class ApiFwuCrc32Type
{
	
	
	
	public  long               Size;/*uint32*/
	public  int                Crc;
	
}
