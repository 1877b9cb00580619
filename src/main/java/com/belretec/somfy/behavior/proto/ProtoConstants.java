/*
 * Collects the numeric protocol vocabulary used to talk to the devices: command codes, error
 * codes, field lengths, scene and channel limits and socket timeouts. It also has static helpers
 * that read and write unsigned bytes, shorts and ints in a ByteBuffer, using the buffer's own byte
 * order. Each helper has a relative form that moves the buffer position and an absolute form that
 * leaves it unchanged. checkISRtxFmuCommand tells whether a command code belongs to the
 * firmware-update group, and setDeviceConfiguration stores a configuration string per device in
 * the default shared preferences.
 */
package com.belretec.somfy.behavior.proto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazonaws.regions.Regions;
import com.belretec.somfy.model.DeviceID;

import java.nio.ByteBuffer;

public class ProtoConstants {

	// Device Info
	public static final Regions REGION = Regions.US_EAST_1; 
	public static final String SomfyDeviceTableName = "myLinkDevices";
	public static final String IDENTITY_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";
	
	public static enum DeviceConfiguration {
		Somfy,
		SomfyRtx_v1,
		SomfyRtx_v2, 
		Simu
	}
	
	/**
	 * Writes the string under the key devId.getDeviceId(), so a second call for the same device
	 * replaces the earlier value; commit() writes synchronously and its boolean result is ignored.
	 */
	public static void setDeviceConfiguration(final Context ctx, DeviceID devId, String string){
		SharedPreferences devConfigSharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		devConfigSharedPref.edit().putString(devId.getDeviceId(), string).commit();
	}
	
	public static final boolean PROTO_DEBUG = false;
	
	public static final int V1_HARDWARE_VERSION = 0;
	public static final int V2_HARDWARE_VERSION = 2;
	
	public static final int V2_CURRENT_FIRMWARE_BUILD_NUMBER = 526;
	
	public final static int PROTO_RETRY_COUNT = 3;
	
	/**
	 * Error codes cover 0 to 6 and 8.
	 */
	public final static int ERR_SUCCESS_CODE = 0;
	public final static int ERR_PROXY_DEVICE_NOT_ONLINE = 1;
	public final static int ERR_ERROR_INVALID_PIN = 2;
	public final static int ERR_ERROR_INVALID_SCENE_ID = 3;
	public final static int ERR_ERROR_COULD_NOT_READ_TIME = 4;
	public final static int ERR_ERROR_INVALID_DEVICE_ID = 5;
	public final static int ERR_ERROR_INVALID_CONFIGURATION = 6;
	public final static int ERR_ERROR_BUSY = 8;
	
	/**
	 * FIELD_CHANNEL_COUNT below starts at the same value as SOMFY_MAX_CHANNEL_COUNT.
	 */
	public final static int SOMFY_MAX_CHANNEL_COUNT = 5;
	public final static int SIMU_MAX_CHANNEL_COUNT = 25;
	

	// COMMANDS
	public final static int CMD_SMF_SAP_SETTINGS_GET = 3;	
	public final static int CMD_SMF_SAP_SETTINGS_SET = 4;
	public final static int CMD_SMF_HAND_SHAKE = 5;
	public final static int CMD_SMF_CONFIG_SET = 257;
	public final static int CMD_SMF_CONFIG_GET = 256;
	public final static int CMD_SMF_TIME_GET = 1024;
	public final static int CMD_SMF_TIME_SET = 1025; 
	public final static int CMD_SMF_RTS_EXEC = 512;
	public final static int CMD_SMF_RTS_SUN_ON_OFF_EXEC = 514;
	public final static int CMD_SMF_RTS_EXEC_SCENE = 513; 
	public final static int CMD_SMF_LOG_GET = 768;
	public final static int CMD_SMF_LOG_CLEAR = 769; 
	
	public final static int DICOVERY_UDP_LISTEN_PORT = 55050;	
	
	// COLA PACKETS
	
	public static final int AFF_STANDARD = 1;
	public static final int AFF_MULTI_CRC = 2;
	public static final int AFF_CRC32 = 4;
	
	public static final int CMD_SMF_REBOOT_COLA = 24576;
	public static final int CMD_SMF_QUERY_COLA_INFO = 24577;

	public static final int CMD_SMF_OPEN_COLA_UPDATE = 24578;
	public static final int CMD_SMF_PUSH_COLA_DATA = 24579;
	public static final int CMD_SMF_CLOSE_COLA_UPDATE = 24580;
	
	public static final int CMD_SM_GET_INFO = 20480;
	
	public static final int API_FP_FWU_ENABLE_REQ = 20224;
	public static final int API_FP_FWU_ENABLE_CFM = 20225;
	public static final int API_FP_FWU_DEVICE_NOTIFY_IND = 20226;
	public static final int API_FP_FWU_UPDATE_REQ = 20227;
	public static final int API_FP_FWU_UPDATE_CFM = 20228;
	public static final int API_FP_FWU_UPDATE_IND = 20229;
	public static final int API_FP_FWU_UPDATE_RES = 20230;
	public static final int API_FP_FWU_GET_BLOCK_IND = 20231;
	public static final int API_FP_FWU_GET_BLOCK_RES = 20232;
	public static final int API_FP_FWU_GET_CRC_IND = 20233;
	public static final int API_FP_FWU_GET_CRC_RES = 20234;
	public static final int API_FP_FWU_COMPLETE_IND = 20235;
	public static final int API_FP_FWU_STATUS_IND = 20236;
	public static final int API_FP_FWU_MULTI_CRC_IND = 20237;
	public static final int API_FP_FWU_MULTI_CRC_RES = 20238;	
	
	/**
	 * These codes are written in hex, unlike the rest: 0x7000 is 28672, and here SET has the
	 * higher value, 0x7005, while GET has 0x7004.
	 */
	public final static int CMD_SMF_AUTH_TOKEN_SET = 0x7000;
	public final static int CMD_SMF_AUTH_TOKEN_GET = 0x7001;
	public final static int CMD_SMF_SDDP_SET = 0x7005;
	public final static int CMD_SMF_SDDP_GET = 0x7004;
	
	public static final int API_FWU_CRC32_IND = 20244;
	public static final int API_FWU_CRC32_RES = 20245;
	
	// Misc Cola Cmd Field lengths
	public final static int FIELD_SIZE_CMD_CODE = 2;
	/**
	 * FIELD_LEN_IP also sizes the two 4-byte device id fields read in BcastStatusSerializer.
	 */
	public final static int FIELD_LEN_IP = 4;	
	public final static int FIELD_LEN_CHANNEL_NAME = 33;
	public final static int FIELD_LEN_DEVICE_PIN = 2;
	public final static int FIELD_LEN_WIFI_SSID = 33;
	public final static int FIELD_LEN_WIFI_KEY = 65;
	public final static int FIELD_MAX_TEVENT_COUNT = 25;
	
	// Scene Limitations
	public static int SUN_OFFSET = 120;
	/**
	 * FIELD_MAX_SCENE_COUNT, FIELD_CHANNEL_COUNT and SUN_OFFSET are not final, so other code can
	 * change them at runtime; ChannelDataVO reads FIELD_CHANNEL_COUNT each time an instance is
	 * created.
	 */
	public static int FIELD_MAX_SCENE_COUNT = 20;
	public static final int FIELD_TIMED_SCENE_COUNT = 5;
	public static int FIELD_CHANNEL_COUNT = 5;
	public static final int SCENE_COMMANDS_PER_BYTE = 4;
	
	// Timeouts
	public final static int SOCK_CONNECT_TO = 40000;
	public final static int SOCK_READ_TO = 40000;
    
	public final static int UDP_SOCK_READ_TO = 1500;
	
	public final static int UDP_SOCK_GET_CONFIG_READ_TO = 5000;
	public final static String RTX_FWU_FILE_NAME = "WRTSI_v0526.fwu";
	public final static int RTX_SCENE_ID_MAX_LENGTH = 4;
	public final static int RTX_AUTH_TOKEN_SIZE = 21;
	
	/**
	 * Reads one byte and masks it so it comes back as 0 to 255; 0xFE gives 254 instead of -2,
	 * which is why the result is widened to short.
	 */
	public static short getUnsignedByte(ByteBuffer buf) {
		return (short) (buf.get() & 0xFF);
	}

	public static void putUnsignedByte(ByteBuffer buf, int unsignedByte) {

		// Only the low 8 bits are kept, so 300 is written as 44.
		buf.put((byte)(unsignedByte & 0xFF));

	}

	public static short getUnsignedByte(byte b) {
		return (short) (b & 0xFF);
	}

	/**
	 * Absolute read at the given offset; the buffer position does not move.
	 */
	public static short getUnsignedByte(ByteBuffer buf, int offset) {
		return (short) (buf.get(offset) & 0xFF);
	}

	public static void putUnsignedByte(ByteBuffer buf, int offset, int unsignedByte) {
		buf.put(offset, (byte)(unsignedByte & 0xFF));
	}

	public static int getUnsignedShort(Short s) {
		// Unboxes the Short and masks it to 16 bits, so -1 becomes 65535.
		return (s.intValue() & 0x0FFFF);
	}

	public static int getUnsignedShort(ByteBuffer buf) {
		// Reads two bytes in the buffer's current order, so the caller must set the order first.
		return (buf.getShort() & 0xFFFF);
	}

	public static void putUnsignedShort(ByteBuffer buf, int unsignedShort) {
		buf.putShort((short) (unsignedShort & 0xFFFF));
	}

	public static int getUnsignedShort(ByteBuffer buf, int offset) {
		return (buf.getShort(offset) & 0xFFFF);
	}

	public static void putUnsignedShort(ByteBuffer buf, int pos, int unsignedShort) {
		buf.putShort(pos, (short)(unsignedShort & 0xFFFF));
	}

	public static long getUnsignedInt(ByteBuffer buf) {
		// The long mask 0xFFFFFFFFL keeps the sign bit as a value bit, so an int of -1 reads as
		// 4294967295.
		return (buf.getInt() & 0xFFFFFFFFL);
	}

	public static void putUnsignedInt(ByteBuffer buf, long unsignedInt) {

		// The cast to int keeps the low 32 bits, so 4294967295 is written as 0xFFFFFFFF.
		buf.putInt((int) (unsignedInt & 0xFFFFFFFF));

	}

	public static long getUnsignedInt(long l) {
		return (l & 0xFFFFFFFFL);
	}	

	public static long getUnsignedInt(ByteBuffer buf, int offset) {
		return (buf.getInt(offset) & 0xFFFFFFFFL);
	}

	public static void putUnsignedInt(ByteBuffer buf, int pos, long unsignedInt) {
		buf.putInt(pos, (int)(unsignedInt & 0xFFFFFFFF));
	}

	public static long getUnsignedLong(long l) {

		// Non-negative input comes back unchanged.
		if (l >= 0) {
			return l;
		}

		// A negative value gets 2^32 added, so -1 becomes 4294967295; Math.pow returns a double,
		// which is cast back to long.
		return (long)Math.pow(2, 32) + l;
	}
	
 
	/**
	 * Returns true for the fifteen API_FP_FWU_* codes, 20224 to 20238, and for API_FWU_CRC32_IND
	 * and API_FWU_CRC32_RES, 20244 and 20245; any other value, including 20239 to 20243, gives
	 * false.
	 */
	public static boolean checkISRtxFmuCommand(int commandId){
		if ( (commandId == API_FP_FWU_ENABLE_REQ) ||  
				(commandId == API_FP_FWU_ENABLE_CFM) ||
				(commandId == API_FP_FWU_DEVICE_NOTIFY_IND) ||
				(commandId == API_FP_FWU_UPDATE_REQ) ||
				(commandId == API_FP_FWU_UPDATE_CFM) ||
				(commandId == API_FP_FWU_UPDATE_IND) ||
				(commandId == API_FP_FWU_UPDATE_RES) ||
				(commandId == API_FP_FWU_GET_BLOCK_IND) ||
				(commandId == API_FP_FWU_GET_BLOCK_RES) ||
				(commandId == API_FP_FWU_GET_CRC_IND) ||
				(commandId == API_FP_FWU_GET_CRC_RES) ||
				(commandId == API_FP_FWU_COMPLETE_IND) ||
				(commandId == API_FP_FWU_STATUS_IND) ||
				(commandId == API_FP_FWU_MULTI_CRC_IND) ||
				(commandId == API_FP_FWU_MULTI_CRC_RES) || 
				(commandId == API_FWU_CRC32_IND) ||
				(commandId == API_FWU_CRC32_RES)){
			return true;
		}else{
			return false;
		}
	}
	
}
