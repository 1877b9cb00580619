/*
 * Collects identity and version data for a device: a DeviceID, a three-byte base address, an SSID,
 * a six-byte MAC address, a major and minor version number, and an RtxV2InfoFirmwareData object.
 * Fields are filled one by one through setters after the no-argument constructor, and toString
 * renders them as multi-line text with the addresses as colon-separated hex.
 */
package com.belretec.somfy.model;

public class WrtsiInfo {

	// Constants
	public static final int BASE_ADDR_LEN = 3;
	public static final int MAC_ADDR_LEN = 6;

	// Instance variables
	private DeviceID id;
	/**
	 * Starts as a zero-filled array, so an unset address prints as 00:00:00. setBaseAddr stores
	 * the given array reference, and toString reads indexes 0 to 2, so any array set here needs at
	 * least three bytes; macAddr likewise needs six.
	 */
	private byte[] baseAddr = new byte[BASE_ADDR_LEN];
	private String ssid;
	private byte[] macAddr = new byte[MAC_ADDR_LEN];

	private int colaMinVer;
	private int colaMajVer;
	private RtxV2InfoFirmwareData v2InfoFirmwareData;

	public WrtsiInfo() {
	}

	public DeviceID getId() {
		return id;
	}

	public void setId(DeviceID id) {
		this.id = id;
	}

	public byte[] getBaseAddr() {
		return baseAddr;
	}

	public void setBaseAddr(byte[] baseAddr) {
		this.baseAddr = baseAddr;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public byte[] getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(byte[] macAddr) {
		this.macAddr = macAddr;
	}

	public int getColaMinVer() {
		return colaMinVer;
	}

	public void setColaMinVer(int colaMinVer) {
		this.colaMinVer = colaMinVer;
	}

	public int getColaMajVer() {
		return colaMajVer;
	}

	public void setColaMajVer(int colaMajVer) {
		this.colaMajVer = colaMajVer;
	}

	public void setV2InfoFirmwareData(
			RtxV2InfoFirmwareData v2InfoFirmwareData) {
		this.v2InfoFirmwareData = v2InfoFirmwareData;
	}

	public RtxV2InfoFirmwareData getV2InfoFirmwareData() {
		return v2InfoFirmwareData;
	}

	@Override
	public String toString() {
		// Needs id to be set first, since toString is called on it directly.
		String result = "myLink ID: " + id.toString();
		// Each byte prints as two uppercase hex digits, with negative bytes shown unsigned, so the
		// bytes 0x01, 0xAB and 0x3C become 01:AB:3C.
		result += "\nBase Address: "
				+ String.format("%02X:%02X:%02X", baseAddr[0], baseAddr[1],
						baseAddr[2]);
		result += "\nSSID: " + getSsid();
		result += "\nMAC Address: "
				+ String.format("%02X:%02X:%02X:%02X:%02X:%02X", macAddr[0],
						macAddr[1], macAddr[2], macAddr[3], macAddr[4],
						macAddr[5]);
		// The version reads major, then minor; for example, colaMajVer 2 and colaMinVer 5 give
		// "2.5".
		result += "\nmyLink Version: " + colaMajVer + "." + colaMinVer;
		result += "\nV2 Firmware Info Data:" + v2InfoFirmwareData;
		return result;
	}

	public static int getBaseAddrLen() {
		return BASE_ADDR_LEN;
	}

	public static int getMacAddrLen() {
		return MAC_ADDR_LEN;
	}

}
