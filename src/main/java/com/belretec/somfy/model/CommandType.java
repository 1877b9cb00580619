/*
 * Lists the shade commands, each with a one-byte protocol code and a display name, and converts
 * between codes, names and API strings. fromCmdCode maps a received byte, fromCmdName maps user or
 * API text, and getIApiCommmandName produces the lowercase API form. Unknown input falls back to
 * CMD_NONE instead of throwing.
 */
package com.belretec.somfy.model;

public enum CommandType {

	
	CMD_NONE(0,"None"), CMD_UP(1,"Up"), CMD_DOWN(2,"Down"), 
	CMD_MY(3,"My"), CMD_TILT_PLUS(4,"Tilt Up"), CMD_TILT_MINUS(5,"Tilt Down"),
	
	CMD_PROGRAM(6,"Program"), CMD_SUN_ON(7,"Sun On"), CMD_SUN_OFF(8,"Sun Off");
	
	private final byte cmdCode;
	private final String name;
	
	CommandType(int code,String name){
		this.cmdCode = (byte)code;
		this.name = name;
	}
	
	public byte getCmdCode(){
		return cmdCode;
	}
	
	public String getName() {
		return name;
	}
	
	
	
	public static CommandType fromCmdCode(byte cmdCode){
		// The 0xFF mask reads the byte as unsigned 0–255, so (byte)0x81 becomes 129, not -127, and
		// lands in default.
		switch(cmdCode&0xFF){
		case 0:
			return CMD_NONE;
		case 1:
			return CMD_UP;
		case 2:
			return CMD_DOWN;
		case 3:
			return CMD_MY;
		case 4:
			return CMD_TILT_PLUS;
		case 5:
			return CMD_TILT_MINUS;
		case 6:
			return CMD_PROGRAM;
		case 7:
			return CMD_SUN_ON;
		case 8:
			return CMD_SUN_OFF;
	    default:
			return CMD_NONE;
		}
		
	}
	
	public static CommandType fromCmdName(String cmdName){
		// Case-insensitive match against the display names plus the aliases "stop", "tiltup" and
		// "tiltdown"; a null cmdName throws NullPointerException.
		if(cmdName.equalsIgnoreCase(CMD_UP.name))
			return CMD_UP;
		else if(cmdName.equalsIgnoreCase(CMD_DOWN.name))
			return CMD_DOWN;
		else if(cmdName.equalsIgnoreCase(CMD_MY.name) || cmdName.equalsIgnoreCase("stop"))
			return CMD_MY;
		else if(cmdName.equalsIgnoreCase(CMD_TILT_PLUS.name) || cmdName.equalsIgnoreCase("tiltup"))
			return CMD_TILT_PLUS;
		else if(cmdName.equalsIgnoreCase(CMD_TILT_MINUS.name) || cmdName.equalsIgnoreCase("tiltdown"))
			return CMD_TILT_MINUS;
		else if(cmdName.equalsIgnoreCase(CMD_PROGRAM.name))
			return CMD_PROGRAM;
		else if(cmdName.equalsIgnoreCase(CMD_SUN_ON.name))
			return CMD_SUN_ON;
		else if(cmdName.equalsIgnoreCase(CMD_SUN_OFF.name))
			return CMD_SUN_OFF;
		else 
			return CMD_NONE;
	}
	
	/**
	 * Mirrors the aliases: CMD_MY gives "stop" and CMD_TILT_PLUS gives "tiltup", while the rest
	 * lowercase their display name, e.g. CMD_SUN_ON gives "sun on", and CMD_NONE or null gives
	 * "none".
	 */
	public static String getIApiCommmandName(CommandType cmdTp){
		if ( cmdTp == CMD_UP ){
			return "up";
		} else if ( cmdTp == CMD_DOWN ) {
			return "down";
		} else if ( cmdTp == CMD_MY ) {
			return "stop";
		} else if ( cmdTp == CMD_TILT_PLUS ) {
			return "tiltup";
		} else if ( cmdTp == CMD_TILT_MINUS ) {
			return "tiltdown";
		} else if ( cmdTp == CMD_PROGRAM ) {
			return CMD_PROGRAM.name.toLowerCase();
		} else if ( cmdTp == CMD_SUN_ON ) {
			return CMD_SUN_ON.name.toLowerCase();
		} else if ( cmdTp == CMD_SUN_OFF ) {
			return CMD_SUN_OFF.name.toLowerCase();
		} else {
			return CMD_NONE.name.toLowerCase();
		}
	}
}
