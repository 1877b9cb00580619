package com.belretec.somfy.behavior.proto;

import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A command whose payload is its fields in order. Subclasses may replace or fill the fields after
 * construction, so sizes are worked out when the frame is written.
 *
 * Request frame, little-endian like the replies: u16 length (counts what follows it), u16 command code,
 * the destination's 4 id bytes and u16 PIN (zeros without a destination), then the fields.
 */
public class ArrayCommand implements ICommand {

	private final IDeviceAccessData destination;
	private final int cmdCode;
	protected IBinarySerializable[] fields;
	private boolean isProxy;
	private String iotAuthToken;
	private String rtxExternalCmdDataStr;

	public ArrayCommand(IDeviceAccessData destination, int cmdCode, IBinarySerializable[] fields) {
		this.destination = destination;
		this.cmdCode = cmdCode;
		this.fields = fields;
	}

	/** A command that also carries a JSON-RPC text and the IoT token to send it to the cloud with. */
	public ArrayCommand(IDeviceAccessData destination, int cmdCode, IBinarySerializable[] fields, String jsonCmd, String iotAuthToken) {
		this(destination, cmdCode, fields);
		this.rtxExternalCmdDataStr = jsonCmd;
		this.iotAuthToken = iotAuthToken;
	}

	/** A JSON text for the device's external API port. */
	public ArrayCommand(IDeviceAccessData destination, String jsonCmd) {
		this(destination, 0, new IBinarySerializable[]{}, jsonCmd, null);
	}

	/** A JSON-RPC text for the cloud: command code 0 always goes there. */
	public ArrayCommand(IDeviceAccessData destination, String jsonCmd, String iotAuthToken) {
		this(destination, 0, new IBinarySerializable[]{}, jsonCmd, iotAuthToken);
	}

	@Override
	public IDeviceAccessData getDestination() {
		return destination;
	}

	@Override
	public int getCmdCode() {
		return cmdCode;
	}

	@Override
	public void toBinary(OutputStream out) throws IOException {
		int length = ProtoConstants.FIELD_SIZE_CMD_CODE + DeviceID.LEN + ProtoConstants.FIELD_LEN_DEVICE_PIN;
		for (IBinarySerializable field : fields) {
			length += field.getSize();
		}
		new ShortBinSerializable(length).serialize(out);
		new ShortBinSerializable(cmdCode).serialize(out);
		out.write(destination != null ? destination.getId().getIdBytes() : new byte[DeviceID.LEN]);
		new ShortBinSerializable(destination != null ? destination.getDevicePin() : 0).serialize(out);
		for (IBinarySerializable field : fields) {
			field.serialize(out);
		}
	}

	@Override
	public IBinarySerializable[] getFields() {
		return fields;
	}

	@Override
	public boolean isProxy() {
		return isProxy;
	}

	@Override
	public void setProxy(boolean isProxy) {
		this.isProxy = isProxy;
	}

	@Override
	public String getIotAuthToken() {
		return iotAuthToken;
	}

	@Override
	public void setIotAuthToken(String iotAuthToken) {
		this.iotAuthToken = iotAuthToken;
	}

	@Override
	public String getRtxExternalCmdDataStr() {
		return rtxExternalCmdDataStr;
	}

	@Override
	public void setRtxExternalCmdDataStr(String extCmdData) {
		this.rtxExternalCmdDataStr = extCmdData;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [cmdCode=" + cmdCode + ", destination=" + (destination != null ? destination.getId() : null) + "]";
	}
}
