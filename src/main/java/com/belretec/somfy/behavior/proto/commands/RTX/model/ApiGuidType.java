/*
 * Holds four parts of 4, 2, 2 and 8 bytes in signed Java types, so raw values at or above the top
 * bit of each part read as negative. Data4 is allocated at its eight-byte length. toString prints
 * each part on its own line, the last as a byte list.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

import java.util.Arrays;

public class ApiGuidType
{
	
	
	
	public  int /*(4)*/                Data1;/*uint32*/
	public short /*(2)*/                Data2;/*uint16*/
	public short /*(2)*/                Data3;/*uint16*/
	public  byte[/*(8)*/]                Data4= new byte[8];/*uint8[(8)]*/

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Data1=").append(this.Data1).append("\n");
		sb.append("Data2=").append(this.Data2).append("\n");
		sb.append("Data3=").append(this.Data3).append("\n");
		sb.append("Data4=").append(Arrays.toString(this.Data4));
		return sb.toString();
	}
	
}
