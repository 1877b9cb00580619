package com.belretec.somfy.behavior.proto;

import com.belretec.somfy.model.IDeviceAccessData;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

/**
 * A device's reply: its payload after the response code, or the cloud's JSON reply.
 */
public interface IResponse {
	boolean isIoError();

	/** The same buffer on every call, so readers go on where the last one stopped; null on an IO error. */
	ByteBuffer data();

	IDeviceAccessData getSource();

	JsonObject getIotCommandResponse();
}
