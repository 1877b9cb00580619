package com.belretec.somfy.behavior.proto.commands.RTX.model;

/**
 * Same wire layout as FwuImageBlockType. DataPosition holds the buffer offset where the payload
 * begins.
 */
public class DataBlockType
{

	/* 
typedef struct DataBlockType
{

   uint32               Address;

   uint32               Size;

   uint8                Data[1];

   uint16               CRC;

} DataBlockType;
	 */

	public  int                Address;/*uint32*/
	public  int                Size;/*uint32*/
	
	public byte[] Data;/*uint8[(1)]*/
	
	public  int                DataPosition;
	
}
