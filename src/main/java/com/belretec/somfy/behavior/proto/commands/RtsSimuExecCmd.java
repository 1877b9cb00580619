/*
 * Builds simulation commands in two encodings and logs the values it sends. The first constructor
 * packs the command and the channel into one byte under opcode 512. The second sends them as
 * separate bytes under opcode 514.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.view.SomfyLog;

public class RtsSimuExecCmd extends ArrayCommand {

	/**
	 * The top 3 bits hold the command code and the low 5 bits the channel, so codes 0–7 and
	 * channels 0–31 fit. For example, code 2 with channel 5 gives 0x45, which is 69.
	 */
	public RtsSimuExecCmd(Device wRTS, byte channel, CommandType cmd, String logMsg, String tag) {
		super(
				wRTS,
				512,
				new IBinarySerializable[] {
						new ByteBinSerializable((byte)(((cmd.getCmdCode() & 0x7) << 5 ) | (channel & 0x1F)))
				}, logMsg, tag);

		// These debug lines recompute the packed value and decode it again with >>5 and &0x1F to
		// show each part.
		SomfyLog.d("RtsSimuExecCmd", "Command Type=" + cmd + " Channel Index=" + channel + " Passed Value=" + (((cmd.getCmdCode() & 0x7) << 5 ) | (channel & 0x1F)));
		SomfyLog.d("RtsSimuExecCmd", "Command Code=" + ((((cmd.getCmdCode() & 0x7) << 5 ) | (channel & 0x1F)) >> 5));
		SomfyLog.d("RtsSimuExecCmd", (((cmd.getCmdCode() & 0x7) << 5 ) | (channel & 0x1F)) + " Channel Index=" + ((((cmd.getCmdCode() & 0x7) << 5 ) | (channel & 0x1F)) & 0x01F));
	}

	public RtsSimuExecCmd(Device wRTS, byte channel, CommandType cmd, boolean isV2Firmware, String logMsg, String tag) {
		super(
				wRTS,
				514,
				new IBinarySerializable[] {
						new ByteBinSerializable(cmd.getCmdCode()),
						new ByteBinSerializable(channel)
				}, logMsg, tag);
		SomfyLog.d("RtsSimuExecCmd", "Sun on off Command Type=" + cmd + " Channel Index=" + channel + " Command code=" + cmd.getCmdCode());
	}

}
