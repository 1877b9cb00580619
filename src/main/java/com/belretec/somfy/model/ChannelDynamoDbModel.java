package com.belretec.somfy.model;

/**
 * A programmed channel as kept in the DynamoDB device item: its index and name.
 */
public class ChannelDynamoDbModel {

	private int index;
	private String name;

	public ChannelDynamoDbModel(int index, String name) {
		this.index = index;
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
