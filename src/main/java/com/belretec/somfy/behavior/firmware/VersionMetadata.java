package com.belretec.somfy.behavior.firmware;

/**
 * Describes one bundled COLA firmware image: its version, size, compile date and the flash
 * address it was built for. OpenColaSlotCmd sends these values when a slot is opened.
 */
public class VersionMetadata {

	private final String fileName;
	private final byte major;
	private final byte minor;
	private final int size;
	private final int compileDate;
	private final int buildAddress;

	public VersionMetadata(String fileName, byte major, byte minor, int size, int compileDate, int buildAddress) {
		this.fileName = fileName;
		this.major = major;
		this.minor = minor;
		this.size = size;
		this.compileDate = compileDate;
		this.buildAddress = buildAddress;
	}

	/**
	 * The asset path of the image this metadata describes.
	 */
	public String getFileName() {
		return fileName;
	}

	public byte getMajor() {
		return major;
	}

	public byte getMinor() {
		return minor;
	}

	/**
	 * Image size in bytes.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Compile time in seconds since 1970.
	 */
	public int getCompileDate() {
		return compileDate;
	}

	public int getBuildAddress() {
		return buildAddress;
	}

	/**
	 * The old format pads the minor version to two digits, as devices report it ("4.08"); the
	 * other gives major.minor as numbers ("4.8").
	 */
	public String getVersion(boolean oldFormat) {
		if (oldFormat) {
			return major + (minor >= 10 ? "." : ".0") + minor;
		}
		return major + "." + minor;
	}

	/**
	 * "1a2f" gives {0x1a, 0x2f}. An odd length throws StringIndexOutOfBoundsException.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
