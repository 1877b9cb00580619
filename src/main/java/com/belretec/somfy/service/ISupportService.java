/*
 * Contract a client gets from the bound service's binder, giving access to the connection, Wrtsi,
 * configuration, evidence and firmware objects the service builds when it starts.
 */
package com.belretec.somfy.service;

import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.IConnectionManager;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;

public interface ISupportService {

	public IConnectionManager getConnectionManager();
	public IWrtsiManager getWrtsiManager();
	public IConfiguration getConfiguration();
	public WrtsiEvidence getWrtsiEvidence();
	public FirmwareManager getFirmwareManager();
}
