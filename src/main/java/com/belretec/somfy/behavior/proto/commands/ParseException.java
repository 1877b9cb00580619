/*
 * Checked exception raised when a response payload is too short to decode.
 */
package com.belretec.somfy.behavior.proto.commands;

public class ParseException extends Exception {

	private static final long serialVersionUID = 7094635411099831700L;
	
	public ParseException(String message) {
		super(message);
	}

}
