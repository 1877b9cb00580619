package com.belretec.somfy.behavior.wrtsi;

import com.belretec.somfy.behavior.DevConnectionIndicatorListener;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;

import java.util.Set;

/**
 * Operations that WRTSI code calls on the configuration owner. Each setter registers a single
 * listener.
 */
public interface IConfigListener {

	public abstract boolean isDeviceSupportEncryption(DeviceID deviceId);

	public abstract IConfiguration getConfig();

	public abstract void checkDeviceStatus(IDeviceAccessData dad);

	public abstract void setOnInvalidPINErrorListener(InvalidPinErrorListener l);

	public abstract void setDevConnectionIndicatorListener(
			DevConnectionIndicatorListener l);

	/**
	 * Sets the listener used to fetch RTX device configurations.
	 */
	public abstract void setRtxDevConfigFetchListener(
			IRtxDevConfigFetchListener listener);

	public abstract void setProxyDeviceConfigGetListener(
			WrtsiEvidence.ProxyDeviceConfigGetListener listener);

	/**
	 * set the Listener for Fw Verification
	 */
	public abstract void setVerifyDeviceConfigListenerForFwUpdate(
			WrtsiEvidence.IVerifyDeviceConfigForFwUpdate listener);

	public abstract void onSoftApDevice(DeviceID deviceId);

	/**
	 * Receives the device's last channel, scene and schedule update times from its status.
	 */
	public abstract void onCheckConfigAutoUpdate(IDeviceAccessData dad, int channelUpdateTs, int sceneUpdateTs, int scheduleUpdateTs);

	public abstract void onNewDevice(IDeviceAccessData dad);
	
	public abstract void setEncryptionSupportFlag(DeviceID deviceid, boolean supportEncryption ,short connectionType);
	
	/**
	 * Overload of getDeviceConfig taking a reload-all flag instead of a config type and polling
	 * flag.
	 */
	public abstract void getDeviceConfig(IDeviceAccessData dad, boolean reloadAllConfigs);

	/**
	 * The connection type is returned as a short code.
	 */
	public abstract short getDeviceConnectionType(DeviceID deviceId);

	public abstract void getDeviceSchedleConfig(WrtsiEvidence.onScheduleCompleteListener listener);
	
	/**
	 * Requests the device configuration of the given type.
	 */
	public abstract void getDeviceConfig(IDeviceAccessData dad, int configType,
			boolean isPolling);

	public abstract void setAutoPollingConfigChangeListener(
			WrtsiEvidence.IDeviceConfigGetCompleteListener l);

	/**
	 * Requests the SDDP get command response for the given devices.
	 */
	public abstract void getSddpGetCommandResponse(Set<IDeviceAccessData> deviceSet,
			WrtsiConfigurator.IRssiRangeListener listener,
			WrtsiConfigurator.ISddpGetCommandListener sddpListener);

	/**
	 * Requests the SDDP set command response for the given devices.
	 */
	public abstract void getSddpSetCommandResponse(
			Set<IDeviceAccessData> deviceSet, boolean checkIsAnyOne,
			WrtsiConfigurator.IRssiRangeListener rssiListener,
			WrtsiConfigurator.ISddpSetCommandListener sddpListener);
	
	public abstract long generateEncryptionKey();

}
