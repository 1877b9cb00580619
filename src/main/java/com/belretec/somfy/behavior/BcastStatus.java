/*
 * Holds the status one device reported, as a plain mutable bean: two id byte arrays, a granted-to
 * id, a status byte whose bits 2 to 4 are read by the three flag methods, connection type,
 * configuration, signal strength and three last-update times. Nothing is validated; each setter
 * stores its argument as given.
 */
package com.belretec.somfy.behavior;

public class BcastStatus {
	
	/**
	 * The array getters and setters hand out and keep the caller's array reference, so later
	 * changes to that array show through this object.
	 */
	private byte[] deviceId1;
	private byte[] deviceId2;
	private byte[] grantToDeviceId;
	private byte status;
	private byte grantedDeviceId;
	
	/**
	 * Masks for the status byte: 1<<2 is 4, 1<<3 is 8, 1<<4 is 16; for example status 0x0C makes
	 * isSoftAp and requiresUpdate true and isUpdateinProgress false.
	 */
	public static int BIT_SOFT_AP = 1 << 2;
	public static int BIT_REQUIRE_UPDATE = 1<<3;
	public static int BIT_UPDATE_PROGRESS = 1<<4;
	private boolean isEncriptionSupport;
	/**
	 * Values meant for ConnectionType; setConnectionType accepts any short and does not check
	 * against these two.
	 */
	public static final short CONNECTION_TCP = 0;
	public static final short CONNECTION_UDP = 1;
	private short ConnectionType;
	private RtxDeviceConfiguration rtxDeviceConfiguration;
	
	
	/**
	 * Stays null until setRssi is called.
	 */
	private String rssi = null;
	
	/**
	 * -1 marks an update time that has not been set yet.
	 */
	private int lastChannelUpdateTime = -1;
	private int lastSceneUpdateTime = -1;
	private int lastScheduleUpdateTime = -1;
	
	public byte[] getDeviceId1() {
		return deviceId1;
	}
	public void setDeviceId1(byte[] deviceId1) {
		this.deviceId1 = deviceId1;
	}
	public byte[] getDeviceId2() {
		return deviceId2;
	}
	public void setDeviceId2(byte[] deviceId2) {
		this.deviceId2 = deviceId2;
	}
	public byte getStatus() {
		return status;
	}
	public void setStatus(byte status) {
		
		
		
		this.status = status;
	}
	public byte getGrantedDeviceId() {
		return grantedDeviceId;
	}
	public void setGrantedDeviceId(byte grantedDeviceId) {
		this.grantedDeviceId = grantedDeviceId;
	}
	public boolean isSoftAp() {
		
		// status is widened to int before masking; sign extension only fills bits 8 and up, so a
		// negative status byte still tests bits 2 to 4 as stored.
		return (status & BIT_SOFT_AP) == BIT_SOFT_AP;
	}
	public boolean requiresUpdate() {
		return (status & BIT_REQUIRE_UPDATE)== BIT_REQUIRE_UPDATE;
	}
	public boolean isUpdateinProgress() {
		return (status &BIT_UPDATE_PROGRESS) == BIT_UPDATE_PROGRESS;
	}
	public void setIsEncryptionSupport(boolean isEncriptionSupport) {
		
		this.isEncriptionSupport = isEncriptionSupport;
	}
	public boolean getIsEncryptionSupport() {
		return isEncriptionSupport;
	}
	public void setConnectionType(short connectionType) {
		
		this.ConnectionType = connectionType;
	}
	public short getConnectionType() {
		
		return ConnectionType;
	}
	public void setRtxDevConfiguration(
			RtxDeviceConfiguration rtxDeviceConfiguration) {
		this.rtxDeviceConfiguration = rtxDeviceConfiguration;
	}
	public RtxDeviceConfiguration getRtxDevConfiguration() {
		return rtxDeviceConfiguration;
	}
	
	
	public int getLastChannelUpdateTime() {
		return lastChannelUpdateTime;
	}
	public void setLastChannelUpdateTime(int lastChannelUpdateTime) {
		this.lastChannelUpdateTime = lastChannelUpdateTime;
	}
	public int getLastSceneUpdateTime() {
		return lastSceneUpdateTime;
	}
	public void setLastSceneUpdateTime(int lastSceneUpdateTime) {
		this.lastSceneUpdateTime = lastSceneUpdateTime;
	}
	public int getLastScheduleUpdateTime() {
		return lastScheduleUpdateTime;
	}
	public void setLastScheduleUpdateTime(int lastScheduleUpdateTime) {
		this.lastScheduleUpdateTime = lastScheduleUpdateTime;
	}
	public byte[] getGrantToDeviceId() {
		return grantToDeviceId;
	}
	public void setGrantToDeviceId(byte[] grantToDeviceId) {
		this.grantToDeviceId = grantToDeviceId;
	}
	
	public String getRssi() {
		
		return rssi;
	}
	public void setRssi(String rssi) {
		this.rssi = rssi;
	}
	
}
