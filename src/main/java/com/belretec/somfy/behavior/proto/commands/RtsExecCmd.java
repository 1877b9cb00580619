/*
 * Builds a command with opcode 512 for a device. One constructor packs the channel and the command
 * into a single byte. The overload with a boolean sends them as two separate bytes, command first.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;

public class RtsExecCmd extends ArrayCommand {

	/**
	 * The channel goes in the low nibble and the command code in the high nibble, each masked to 4
	 * bits. For example, channel 3 with code 2 gives 0x23.
	 */
	public RtsExecCmd(Device device, byte channel, CommandType cmd, String logMsg, String tag) {
		super(
				device,
				512,
				new IBinarySerializable[] {
						new ByteBinSerializable((byte)((channel & 0xF) |  ((cmd.getCmdCode() & 0xF) << 4))),
				}, logMsg, tag);
	}

	/**
	 * Both values are sent unmasked as whole bytes.
	 */
	public RtsExecCmd(Device device, byte channel, CommandType cmd, boolean isV2Firmware, String logMsg, String tag) {
		super(
				device,
				512,
				new IBinarySerializable[] {
						new ByteBinSerializable(cmd.getCmdCode()),
						new ByteBinSerializable(channel)
				}, logMsg, tag);
	}
}
