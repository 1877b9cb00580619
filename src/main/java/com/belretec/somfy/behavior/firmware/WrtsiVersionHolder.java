package com.belretec.somfy.behavior.firmware;

import android.content.res.AssetManager;

import com.belretec.somfy.behavior.proto.commands.firmware.FirmwareVersionDataVO;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.SomfyLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Holds the COLA firmware bundled in the app's assets: one image per device slot, each built for
 * that slot's flash address, described by METADATA_FILE (slotN.file, .major, .minor, .compileDate,
 * .buildAddress; the size is the image's length). It also keeps the last slot data each device
 * reported, and the stream and MD5 of the image being sent.
 */
public class WrtsiVersionHolder {
	private static final String logTag = "WrtsiVersionHolder";
	public static final String METADATA_FILE = "firmware/wrtsi_version.properties";

	private AssetManager assets;
	private VersionMetadata versionMetaData1;
	private VersionMetadata versionMetaData2;
	private HashMap<DeviceID, FirmwareVersionDataVO> wrtsiFirmwareData = new HashMap<DeviceID, FirmwareVersionDataVO>();
	private MessageDigest md5;

	/**
	 * The metadata of the image being sent; it stays set after the update closes.
	 */
	public VersionMetadata openedSlot;
	/**
	 * The image being sent, read in order; null when no slot is open.
	 */
	public InputStream newVersionStream;

	public WrtsiVersionHolder(AssetManager am) {
		assets = am;
		try {
			Properties metadata = new Properties();
			InputStream in = am.open(METADATA_FILE);
			metadata.load(in);
			in.close();
			versionMetaData1 = readMetadata(metadata, "slot1");
			versionMetaData2 = readMetadata(metadata, "slot2");
		} catch (IOException e) {
			SomfyLog.e(logTag, "Cannot read the bundled firmware: " + e);
		}
	}

	private VersionMetadata readMetadata(Properties metadata, String slot) throws IOException {
		String file = metadata.getProperty(slot + ".file");
		InputStream in = assets.open(file);
		byte[] buffer = new byte[4096];
		int size = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			size += read;
		}
		in.close();
		return new VersionMetadata(file, Byte.parseByte(metadata.getProperty(slot + ".major")),
				Byte.parseByte(metadata.getProperty(slot + ".minor")), size,
				Long.decode(metadata.getProperty(slot + ".compileDate")).intValue(),
				Long.decode(metadata.getProperty(slot + ".buildAddress")).intValue());
	}

	/**
	 * The image for slot 1, which the device takes when its free slot is 0.
	 */
	public VersionMetadata getVersionMetaData1() {
		return versionMetaData1;
	}

	public VersionMetadata getVersionMetaData2() {
		return versionMetaData2;
	}

	public String getVersionStringSlot1(boolean oldFormat) {
		return versionMetaData1 != null ? versionMetaData1.getVersion(oldFormat) : null;
	}

	/**
	 * The version that would go into the device's free slot, in the form devices report their
	 * in-use version.
	 */
	public String getNewVersionString(byte freeSlot) {
		return (freeSlot == 0 ? versionMetaData1 : versionMetaData2).getVersion(true);
	}

	public FirmwareVersionDataVO getWrtsiFirmwareData(DeviceID deviceId) {
		return wrtsiFirmwareData.get(deviceId);
	}

	public void setWrtsiFirmwareData(DeviceID deviceId, FirmwareVersionDataVO data) {
		wrtsiFirmwareData.put(deviceId, data);
	}

	/**
	 * Opens the image of the given metadata for sending; the MD5 is taken over what is read.
	 */
	public void openSlotForUpdate(VersionMetadata meta) {
		openedSlot = meta;
		try {
			md5 = MessageDigest.getInstance("MD5");
			newVersionStream = new DigestInputStream(assets.open(meta.getFileName()), md5);
		} catch (IOException | NoSuchAlgorithmException e) {
			SomfyLog.e(logTag, "Cannot open " + meta.getFileName() + ": " + e);
			newVersionStream = null;
		}
	}

	/**
	 * Closes the image stream and returns the 16-byte MD5 of the bytes read from it.
	 */
	public byte[] closeUpdateAndGetMd5() {
		try {
			newVersionStream.close();
		} catch (IOException e) {
			SomfyLog.e(logTag, "close: " + e);
		}
		newVersionStream = null;
		return md5.digest();
	}
}
