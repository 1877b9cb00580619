/*
 * Builds a scene command with opcode 513 whose single payload field encodes the scene identifier
 * according to the device configuration. The superclass receives an array holding only null, so
 * the constructor must fill slot 0 afterwards.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteArrayBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.UuidBinSerializable;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.view.SomfyLog;

import java.util.UUID;

public class RtsSceneExecCmd extends ArrayCommand {

	private static final String TAG = "SomfyRTX";

	public RtsSceneExecCmd(IDeviceAccessData wRTS, String scene, ProtoConstants.DeviceConfiguration configuration, String logMsg, String tag) {
		super(
				wRTS,
				513,
				new IBinarySerializable[]{
						null
				}, logMsg, tag);
		// For the v1 and v2 configurations, the scene string's bytes are wrapped with a size
		// argument of 4.
		if (configuration == ProtoConstants.DeviceConfiguration.SomfyRtx_v1 || configuration == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
			this.fields[0] = new ByteArrayBinSerializable(scene.getBytes(), 4);
			SomfyLog.d(TAG, wRTS.getId() + " Scene uuid=" + fields[0].toString() + " configuration=" + configuration);
		} else {
			// Other configurations first try to parse the scene as a UUID and pass its high and
			// low 64-bit halves.
			try {
				UUID uuid = UUID.fromString(scene);
				this.fields[0] = new UuidBinSerializable(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
				SomfyLog.d("SomfyRTX", "1>>>>Send scene uuid data=" + uuid.toString());
			} catch (Exception e) {
				SomfyLog.d("SomfyRTX", "Send scene non uuid data=" + scene.getBytes());
				this.fields[0] = new ByteArrayBinSerializable(scene.getBytes(), 16);
			}
			SomfyLog.d(TAG, wRTS.getId() + " Scene uuid=" + fields[0].toString() + " configuration=" + configuration);
		}
	}

}
