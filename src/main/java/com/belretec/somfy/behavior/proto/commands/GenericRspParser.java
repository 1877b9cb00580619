/*
 * Helpers shared by the reply parsers. readString turns a fixed NUL-padded byte field into a
 * string. The two parse methods read a single status byte or a little-endian 4-byte int, turning
 * buffer underflow into ParseException.
 */
package com.belretec.somfy.behavior.proto.commands;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GenericRspParser {

	/**
	 * Decodes length bytes with the platform charset and cuts at the first NUL; without one it
	 * keeps at most length-1 characters, so a 33-byte field yields up to 32.
	 */
	public final static String readString(byte[] data, int length) {
		String str = new String(data, 0, length);
		int terminateIndex = str.indexOf((char) 0x00);
		if(terminateIndex==-1){
			terminateIndex = str.length() < length-1 ? str.length() : length-1;
		}
		str = str.substring(0, terminateIndex);
		return str;
	}

	public static byte parseGenericErrorResponse(ByteBuffer buffer) throws ParseException {
		try {
			byte b;
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			b = buffer.get();
			return b;
		} catch (BufferUnderflowException ex) {
			ex.printStackTrace();
			System.out.println("Error while parsing GenericErrorResponse " + ex.toString());
			throw new ParseException("Buffer underflow while parsing GenericErrorResponse");
		}
	}

	public static int parseGenericIntResponse(ByteBuffer buffer) throws ParseException {
		try {
			
			int value = 0;
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			value = buffer.getInt();
			return value;
		} catch (BufferUnderflowException ex) {
			ex.printStackTrace();
			System.out.println("Error while parsing Generic Int Response " + ex.toString());
			throw new ParseException("Buffer underflow while parsing GenericInt Response");
		}
	}
}
