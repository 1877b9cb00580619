package com.belretec.somfy.model;

/**
 * A command row of a scene: which channel it drives and the CommandType code it sends.
 */
public class Command {
	private int id;
	private long channelId;
	private String name;
	private int type;

	public Command() {
	}

	public Command(int id, long channelId, String name, byte type) {
		this.id = id;
		this.channelId = channelId;
		this.name = name;
		this.type = type;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
