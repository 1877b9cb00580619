/*
 * Holds one decoded reply: the device it came from, its code, the payload buffer, an IO-error flag
 * and an optional cloud JSON reply. The constructor sets every field once and nothing changes them
 * afterwards. cmdCode has no getter and appears only in toString().
 */
package com.belretec.somfy.behavior.proto;

import com.belretec.somfy.model.IDeviceAccessData;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

public class BinaryResponse implements IResponse {

	private final IDeviceAccessData source;
	private final int cmdCode;
	private final ByteBuffer data;
	private final boolean ioError;
	private final JsonObject iotCommandResponse;

	public BinaryResponse(IDeviceAccessData source, int cmdCode, ByteBuffer data, boolean ioError, JsonObject iotCommandResponse) {
		this.source = source;
		this.cmdCode = cmdCode;
		this.data = data;
		this.ioError = ioError;
		this.iotCommandResponse = iotCommandResponse;
	}

	@Override
	public boolean isIoError() {
		return ioError;
	}

	@Override
	public ByteBuffer data() {
		return data;
	}

	@Override
	public IDeviceAccessData getSource() {
		return source;
	}

	@Override
	public JsonObject getIotCommandResponse() {
		return iotCommandResponse;
	}

	@Override
	public String toString() {
		return "BinaryResponse [cmdCode=" + cmdCode + ", ioError=" + ioError + "]";
	}
}
