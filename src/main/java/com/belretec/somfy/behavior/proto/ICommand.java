package com.belretec.somfy.behavior.proto;

import com.belretec.somfy.model.IDeviceAccessData;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A command for a device: its destination, code and fields, written as one request frame. A command that
 * carries a JSON text goes to the device's JSON port, or with an IoT token to the cloud.
 */
public interface ICommand {
	IDeviceAccessData getDestination();

	int getCmdCode();

	void toBinary(OutputStream out) throws IOException;

	IBinarySerializable[] getFields();

	boolean isProxy();

	void setProxy(boolean isProxy);

	String getIotAuthToken();

	void setIotAuthToken(String iotAuthToken);

	String getRtxExternalCmdDataStr();

	void setRtxExternalCmdDataStr(String extCmdData);
}
