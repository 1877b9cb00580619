package com.belretec.somfy.model;

/**
 * A scene as kept in the DynamoDB device item: its numeric id (see WrtsiManager) and name.
 */
public class SceneDynamoDbModel {

	private long id;
	private String name;

	public SceneDynamoDbModel(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
