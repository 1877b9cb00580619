/*
 * Holds an integer id and a name, both public and set only through the constructor.
 */
package com.belretec.somfy.model;

public class AmznDynamoDbObject {

	public int id;
	public String name;

	public AmznDynamoDbObject(int id, String name) {
		this.id = id;
		this.name = name;
	}

}
