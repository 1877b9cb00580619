/*
 * Sends a soft access point settings command with no device. SoftApConfigSerializer builds the
 * payload from the network config and device PIN.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.NetConfig;

public class SetSoftApConfigCmd extends ArrayCommand {
	protected NetConfig config;
	protected short devicePin;
	public SetSoftApConfigCmd( NetConfig config, short devicePin) {
		super(null, ProtoConstants.CMD_SMF_SAP_SETTINGS_SET, new IBinarySerializable[] {});
		this.config = config;
		this.devicePin=devicePin;
		// Called after both fields are assigned because the serializer reads them.
		initFields();
	}
	
	protected void initFields() {
		fields = SoftApConfigSerializer.serializeNetConfig(config,devicePin).toArray(fields); 
	}
}
