/*
 * A bean model for the DynamoDB mapper: the mapper reads and fills a record through its getters
 * and setters. Channels, scenes and events are held as nested lists, and location as a map. The
 * key annotations sit on the getters, not on the fields.
 */
package com.belretec.somfy.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.belretec.somfy.behavior.proto.ProtoConstants;

import java.util.HashMap;
import java.util.List;

/**
 * One myLink device in the DynamoDB table, keyed by the user's Cognito identity id (hash key) and
 * the device id (range key), so a query by identity id gives all devices of that user.
 */
@DynamoDBTable(tableName = ProtoConstants.SomfyDeviceTableName)
public class AmznDynamoDeviceDB {

	private String identityId;
	/**
	 * A long, so device ids above the int range fit in the range key.
	 */
	private long deviceID;
	private int pin;
	private String deviceName;
	private List<ChannelDynamoDbModel> channels;
	private List<SceneDynamoDbModel> scenes;
	/**
	 * Each event is a map of string names to string values.
	 */
	private List<HashMap<String, String>> events;
	private String serverURI;
	/**
	 * Each named coordinate is held as a Float value.
	 */
	private HashMap<String, Float> location;

	/**
	 * All devices of one user share this value; the range key tells them apart.
	 */
	@DynamoDBHashKey
	public String getIdentityId() {
		return identityId;
	}

	public void setIdentityId(String identityId) {
		this.identityId = identityId;
	}

	/**
	 * Together with identityId this identifies exactly one record, so saving the same pair again
	 * replaces it.
	 */
	@DynamoDBRangeKey
	public long getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(long deviceID) {
		this.deviceID = deviceID;
	}

	public void setPin(int pin) {
		this.pin = pin;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public List<ChannelDynamoDbModel> getChannels() {
		return channels;
	}

	public void setChannels(List<ChannelDynamoDbModel> channels) {
		this.channels = channels;
	}

	public List<SceneDynamoDbModel> getScenes() {
		return scenes;
	}

	public void setScenes(List<SceneDynamoDbModel> scenes) {
		this.scenes = scenes;
	}

	public List<HashMap<String, String>> getEvents() {
		return events;
	}

	public void setEvents(List<HashMap<String, String>> events) {
		this.events = events;
	}

	public void setServerURI(String serverURI) {
		this.serverURI = serverURI;
	}

	public void setLocation(HashMap<String, Float> location) {
		this.location = location;
	}

}
