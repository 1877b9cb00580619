/*
 * Decodes the binary replies to the configuration and handshake commands from a ByteBuffer into
 * value objects. parseGetConfigResponse sets little-endian order and reads an error byte and a
 * section id. It then runs the channel, event and scene parsers; for the all-sections case they
 * run in that order, each continuing from where the previous one stopped. The event and scene
 * parsers pick their record layout from the DeviceConfiguration. parseEventData also takes a
 * schedule UUID length, which checkScheduleUuidLength can find by a trial parse. Buffer underflow
 * inside the public parsers becomes a ParseException.
 */
package com.belretec.somfy.behavior.proto.commands;

import android.text.TextUtils;
import android.util.Log;

import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.configuration.ConfigurationManager;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ProtoConstants.DeviceConfiguration;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.SomfyLog;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class ConfigSerializer {

	private static final String logTag = "CfgSerializer";

	/**
	 * Reads a 4-byte timestamp, a 2-byte scene count and then that many scene records; the caller
	 * must already have set little-endian order. A record is a 33-byte name, an id, a 4-byte
	 * timestamp and channel bytes. For Somfy that is a 16-byte id and 2 channel bytes (55 bytes).
	 * For Rtx it is a 4-byte id and 7 channel bytes (48 bytes). For any other configuration it is
	 * a 16-byte id and 7 channel bytes (60 bytes).
	 */
	protected static ScenesDataVO parseSceneData(ByteBuffer buffer, DeviceConfiguration deviceConfiguration) throws ParseException {
		ScenesDataVO scenesData = new ScenesDataVO();

		byte[] tmp = new byte[33];
		scenesData.lastModTs = buffer.getInt();
		scenesData.sceneCount = buffer.getShort();
		SomfyLog.d(logTag, "parseSceneData - sceneCount : " + scenesData.sceneCount);
		int byteLength =0;
		if(deviceConfiguration == DeviceConfiguration.Somfy){
			byteLength = 20;
		}
		else{
			byteLength = 25;
		}
		// The maximum is 20 scenes for Somfy and 25 otherwise; a larger count throws before the
		// array is allocated.
		if (scenesData.sceneCount > byteLength)
			throw new ParseException("Scene count " + scenesData.sceneCount
					+ " > max scene count "+byteLength);

		scenesData.scenes = new ScenesDataVO.SceneVO[scenesData.sceneCount];

		for (int i = 0; i < scenesData.sceneCount; i++) {

			ScenesDataVO.SceneVO scene = new ScenesDataVO.SceneVO();

			buffer.get(tmp, 0, 32+1);
			// The name is decoded with the platform charset and then cut at the first NUL.
			scene.name = new String(tmp);
			
			int terminateIndex = scene.name.indexOf((char) 0x00); 
			if(terminateIndex == -1){
				terminateIndex = scene.name.length() < 32 ? scene.name.length()-1 : 32;
			}
			scene.name = scene.name.substring(0,terminateIndex);
			
			if (deviceConfiguration == ProtoConstants.DeviceConfiguration.SomfyRtx_v1 || deviceConfiguration == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
				SomfyLog.d(logTag,"Parse Scene config for scene=" + scene.name);
				byte[] uuidBytes = new byte[4];
				buffer.get(uuidBytes);
				scene.stringUUID = new String(uuidBytes);
				SomfyLog.d(logTag,"Parse Scene config for scene=" + scene.name + " Scene UUID=" + scene.stringUUID);
			}
			else{
				byte[] uuidBytes = new byte[16];
				buffer.get(uuidBytes);
				// A UUID with only its first 4 bytes set is a short legacy id
				boolean isValidUUID = false;
				// Any nonzero byte among bytes 4 to 15 selects the full UUID form; if all are
				// zero, only the first 4 characters are kept.
				for (int k = 4; k < uuidBytes.length; k++) {
					if (uuidBytes[k] != 0) {
						isValidUUID = true;
					}
				}
				String SceneUuid = new String(uuidBytes);
				SomfyLog.e(logTag,Arrays.toString(uuidBytes)+" length="+SceneUuid.length()+" sceneUUID="+SceneUuid+" isValidUUID="+isValidUUID);
				if (isValidUUID) {
					scene.stringUUID = getGuidFromByteArray(uuidBytes);
				} else {
					scene.stringUUID = SceneUuid.substring(0, 4);   
				}
				SomfyLog.e(logTag,"Scene ID : "+scene.stringUUID);
			}

			// Every parsed id is added to sceneUuidSet, including ids of scenes that are left out
			// of the array below.
			scenesData.sceneUuidSet.add(scene.stringUUID);
			
			scene.lastTs = buffer.getInt();
			// byteLength is reused here as the channel count: 5 for Somfy, 25 otherwise.
			byteLength =0;
			if(deviceConfiguration == DeviceConfiguration.Somfy){
				byteLength = 5;
			}
			else{
				byteLength = 25;
			}
			int channelCount = byteLength;
			// Worked: 5 channels give 5/4 + 5%4 = 1 + 1 = 2 bytes; 25 channels give 6 + 1 = 7
			// bytes.
			int binChannelArrLen = (channelCount / 4) + (channelCount % 4);
			SomfyLog.d(logTag, "parseSceneData - channelCount : " + channelCount +" binChannelArrLen : "+binChannelArrLen);
			byte[] channelBytes = new byte[binChannelArrLen];
			buffer.get(channelBytes, 0, binChannelArrLen);
			scene.binChanSettings = channelBytes;            
			SomfyLog.d(logTag,"binChannelArrLen="+binChannelArrLen+" channelCount="+channelCount+" scene channel bytes="+Arrays.toString(scene.binChanSettings));            
			// A scene whose settings SetConfigCmd.isEmpty reports as empty, or whose name is
			// empty, still consumes its bytes but leaves a null slot in scenes, so readers of the
			// array must skip nulls.
			if (!SetConfigCmd.isEmpty(scene.binChanSettings)
					&& !TextUtils.isEmpty(scene.name)) {
				scenesData.scenes[i] = scene;
				
			}
		}         
		return scenesData;
	}

	/**
	 * Reads the first 16 bytes big-endian (the default of ByteBuffer.wrap) as the high and low
	 * halves and returns the lowercase 8-4-4-4-12 hex form; fewer than 16 bytes throws
	 * BufferUnderflowException.
	 */
	public static String getGuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
		long high = bb.getLong();
		long low = bb.getLong();
		UUID uuid = new UUID(high, low);

		uuid = UUID.fromString(uuid.toString());
        return uuid.toString();
    }
	
	/**
	 * Writes two lowercase hex digits per byte; masking with 0xff keeps negative bytes from
	 * sign-extending, so {0x0A, (byte) 0xFF} gives "0aff".
	 */
	public static String byteArrayToHex(byte[] a) {
	   StringBuilder sb = new StringBuilder(a.length * 2);
	   for(byte b: a)
	      sb.append(String.format("%02x", b & 0xff));
	   return sb.toString();
	}
	
	/**
	 * Reads a 4-byte timestamp, a 2-byte event count of at most 25, and then the records. Each
	 * record holds a 4-byte time and a 33-byte name, then a schedule id of 16 bytes when i is 16
	 * and 4 bytes otherwise. Next come days, options, a 2-byte offset, a 4-byte timestamp and a
	 * scene count. Last come 5 scene-id slots, read every time, of 4 bytes for Rtx or 16 bytes
	 * otherwise.
	 */
	protected static EventsDataVO parseEventData(ByteBuffer buffer, DeviceConfiguration deviceConfiguration, int i, IConfiguration configuration) throws ParseException {
		EventsDataVO eventsData = new EventsDataVO();
		eventsData.lastModTs = buffer.getInt();
		eventsData.eventCount = buffer.getShort();

		SomfyLog.d(logTag, "parseEventData - eventCount : " + eventsData.eventCount);
		if (eventsData.eventCount > 25)
			throw new ParseException("Event count " + eventsData.eventCount + " > max event count 25");

		eventsData.events = new EventsDataVO.Event[eventsData.eventCount];

		byte[] tmp = new byte[33];

		for (int j = 0; j < eventsData.eventCount; j++) {
			EventsDataVO.Event event = new EventsDataVO.Event();
			
			event.time = buffer.getInt();
			
			buffer.get(tmp, 0, 33);
			event.name = GenericRspParser.readString(tmp, 33);

			if(i == 16){
				byte[] uuidBytes = new byte[16];
				buffer.get(uuidBytes);
				boolean isValidUUID = false;
				for (int k = 4; k < uuidBytes.length; k++) {
					if (uuidBytes[k] != 0) {
						isValidUUID = true;
					}
				}
				String scheduleUuid = new String(uuidBytes);
				SomfyLog.e(logTag,Arrays.toString(uuidBytes)+" length="+scheduleUuid.length()+" scheduleUUID="+scheduleUuid+" isValidUUID="+isValidUUID);
				if (isValidUUID) {
					event.stringUUID = getGuidFromByteArray(uuidBytes);
				}
				else {
					// A short legacy id is looked up through configuration and replaced by the
					// stored older id when one exists; otherwise the 4-character id stays.
					event.stringUUID = scheduleUuid.substring(0, 4);
					String sId = configuration.getOldScheduleUuidForNewUuid(event.stringUUID);
					if (!TextUtils.isEmpty(sId)) {
						event.stringUUID = sId;
					}
				}
			}else{
				byte[] uuidBytes = new byte[4];
				buffer.get(uuidBytes);
				event.stringUUID = new String(uuidBytes);
				SomfyLog.e(logTag,Arrays.toString(uuidBytes)+" length="+uuidBytes.length+" scheduleUUID="+event.stringUUID);
			}
			event.daysOfWeek = buffer.get();
			event.options = buffer.get();
			event.minOffset = buffer.getShort();
			event.lastModTs = buffer.getInt();
			event.sceneCount = buffer.get();
			// The count is compared as unsigned, so 0xFF counts as 255 and throws; it does not
			// limit the 5 slots read below.
			if ((event.sceneCount & 0xFF) > 5)
				throw new ParseException("Invalid Scene UUID count inside timed event - " + event.sceneCount + " max. 5");

			event.sceneStrIds = new String[5];
			buffer.order(ByteOrder.BIG_ENDIAN);
	        for (int i2 = 0; i2 < 5; i2++) {
				if (deviceConfiguration == DeviceConfiguration.SomfyRtx_v1 ||
						deviceConfiguration == DeviceConfiguration.SomfyRtx_v2) {
					byte[] uuidBytes = new byte[4];
					buffer.get(uuidBytes);
					event.sceneStrIds[i2] = new String(uuidBytes);
					SomfyLog.d("SomfyRTX", "Schedule Scene id=" + event.sceneStrIds[i2]);
				} else {
					byte[] uuidBytes = new byte[16];
					buffer.get(uuidBytes);
					boolean isValidUUID = false;
					for (int k = 4; k < uuidBytes.length; k++) {
						if (uuidBytes[k] != 0) {
							isValidUUID = true;
						}
					}
					String sceneUuid = new String(uuidBytes);
					SomfyLog.e(logTag,Arrays.toString(uuidBytes)+" length="+sceneUuid.length()+" sceneUUID="+sceneUuid+" isValidUUID="+isValidUUID);
					if (isValidUUID) {
						event.sceneStrIds[i2] = getGuidFromByteArray(uuidBytes);
					} else {
						event.sceneStrIds[i2] = sceneUuid.substring(0, 4);   
					}
					SomfyLog.d("SomfyRTX", "Schedule Scene id=" + event.sceneStrIds[i2]);
				}
			}
			// Byte-array reads ignore byte order; restoring little-endian matters for the
			// multi-byte reads of the next record and of the scene section that may follow.
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			eventsData.events[j] = event;
		}
		return eventsData;
	}

	/**
	 * Section ids read from the reply after the error byte; ALL means channels, events and scenes
	 * back to back.
	 */
	public static final int CFG_SECTION_ALL = 0;
	public static final int CFG_SECTION_CHANNELS = 1;
	public static final int CFG_SECTION_SCENES = 2;
	public static final int CFG_SECTION_TEVENTS = 3;

	/**
	 * Reads a 33-byte device name, then 33-byte names and 1-byte types for 5 channels (Somfy) or
	 * 25, then a 4-byte timestamp: 33 + 5*33 + 5 + 4 = 207 bytes for Somfy. It writes into
	 * channelNames and channelTypes of the new ChannelDataVO, which must hold at least that many
	 * slots.
	 */
	protected static ChannelDataVO parseChannelData(ByteBuffer buffer, DeviceConfiguration deviceConfiguration) {
		ChannelDataVO channelDataVO = new ChannelDataVO();
		byte[] tmp = new byte[33];
		buffer.get(tmp);
		channelDataVO.deviceName = new String(tmp);
		int terminateIndex = channelDataVO.deviceName.indexOf((char) 0x00);
		if(terminateIndex==-1){
			terminateIndex=32;
		}
		channelDataVO.deviceName = channelDataVO.deviceName.substring(0, terminateIndex);
		int channelCount = 0;
		if(deviceConfiguration == DeviceConfiguration.Somfy){
			channelCount = 5;
		}
		else{
			channelCount = 25;
		}
		for (int i = 0; i < channelCount; i++) {
			buffer.get(tmp);
			channelDataVO.channelNames[i] = new String(tmp);
			terminateIndex = channelDataVO.channelNames[i].indexOf((char) 0x00);
			if(terminateIndex==-1){
				terminateIndex = channelDataVO.channelNames[i].length() < 32 ? channelDataVO.channelNames[i].length()-1 : 32;
			}
			channelDataVO.channelNames[i] = channelDataVO.channelNames[i].substring(0, terminateIndex);
		}
		for (int i = 0; i < channelCount; i++) {
			channelDataVO.channelTypes[i] = buffer.get();
		}
		channelDataVO.lastTs = buffer.getInt();
		return channelDataVO;
	}

	/**
	 * When the first byte is nonzero, only errCode is set. Otherwise the section id decides which
	 * parsers run; an unknown section only prints a message and leaves all three parts null. i is
	 * handed to parseEventData as the schedule id length. Underflow anywhere becomes a
	 * ParseException, and ParseExceptions from the count checks pass through.
	 */
	public static ConfigDataVO parseGetConfigResponse(ByteBuffer buffer, DeviceConfiguration deviceConfiguration, int i, IConfiguration configuration) throws ParseException {
		try {
			ConfigDataVO configData = new ConfigDataVO();

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			configData.errCode = buffer.get();
			if (configData.errCode == 0) {

				configData.sectionId = buffer.get();
				switch (configData.sectionId) {
				case CFG_SECTION_ALL:
					configData.channelData = parseChannelData(buffer, deviceConfiguration);
					configData.eventData = parseEventData(buffer, deviceConfiguration, i, configuration);
					configData.sceneData = parseSceneData(buffer, deviceConfiguration);
					break;
				case CFG_SECTION_CHANNELS:
					configData.channelData = parseChannelData(buffer, deviceConfiguration);
					break;
				case CFG_SECTION_SCENES:
					configData.sceneData = parseSceneData(buffer, deviceConfiguration);
					break;
				case CFG_SECTION_TEVENTS:
					configData.eventData = parseEventData(buffer, deviceConfiguration, i, configuration);
					break;

				default:
					System.out.println("Unknown section number: " + configData.sectionId);
					break;
				}
				
				Log.d(logTag, "parseIaptInfoCommandResponse - Device Config  : " + configData);
				Log.d(logTag, "parseIaptInfoCommandResponse - Channel Config  : " + configData.channelData);
				Log.d(logTag, "parseIaptInfoCommandResponse - Scene Config  : " + configData.sceneData);
				Log.d(logTag, "parseIaptInfoCommandResponse - Event Config  : " + configData.eventData);
				
				// Logs the bytes consumed against the limit, the same measure
				// checkScheduleUuidLength relies on.
				SomfyLog.d(logTag, "Used "+buffer.position()+" out of "+buffer.limit());
			}

			return configData;
		} catch (BufferUnderflowException ex) {
			ex.printStackTrace();
			System.out.println("Error while parsing GetConfigResponse " + ex.toString());
			throw new ParseException("Buffer underflow while parsing GetConfigResponse");
		}
	}

	/**
	 * The reply is a single status byte.
	 */
	public static byte parseSetConfigResponse(ByteBuffer buffer) throws ParseException {
		try {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			return buffer.get();
		} catch (BufferUnderflowException ex) {
			ex.printStackTrace();
			System.out.println("Error while parsing SetConfigResponse " + ex.toString());
			throw new ParseException("Buffer underflow while parsing SetConfigResponse");
		}
	}

	/**
	 * When isErrorCodeAbsent is true, no status byte is read and errCode is forced to 0. On
	 * success it reads a 4-byte device id, then a 32-bit key widened by
	 * ConfigurationManager.getUnsignedInt; setHandshakeResKey also derives the key's XOR byte.
	 */
	public static HandshakeCommandData parseHandshakeResponse(ByteBuffer buffer, boolean isErrorCodeAbsent) throws ParseException {
		try {
			HandshakeCommandData data = new HandshakeCommandData();
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			if (!isErrorCodeAbsent) {
				data.errCode = buffer.get();
			}
			else {
				data.errCode = 0;
			}
			if (data.errCode == 0) {
				byte[] idBytes = new byte[4];
				buffer.get(idBytes);
				data.setDeviceId(new DeviceID(idBytes));
				data.setHandshakeResKey(ConfigurationManager.getUnsignedInt(buffer.getInt()));
			}
			return data;

		} catch (BufferUnderflowException ex) {
			ex.printStackTrace();
			System.out.println("Error while parsing SetConfigResponse " + ex.toString());
			throw new ParseException("Buffer underflow while parsing SetConfigResponse");
		}
	}

	// Parses assuming 16-byte schedule UUIDs; leftover data or a parse failure means 4-byte UUIDs
	public static int checkScheduleUuidLength(ByteBuffer buffer, DeviceConfiguration deviceConfiguration, IConfiguration configuration) {
		// The trial parse advances this buffer's position, so the real parse needs a separate view
		// or a reset.
		try {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// A nonzero error byte skips the trial and yields 16.
			if(buffer.get() == 0x00) {


				byte sectionId = buffer.get();
				SomfyLog.d(logTag, "checkScheduleUuidLength - sectionId : " + sectionId);
				switch (sectionId) {
					case CFG_SECTION_ALL:
						parseChannelData(buffer, deviceConfiguration);
						parseEventData(buffer, deviceConfiguration, 16, configuration);
						parseSceneData(buffer, deviceConfiguration);
						break;
					case CFG_SECTION_CHANNELS:
						parseChannelData(buffer, deviceConfiguration);
						break;
					case CFG_SECTION_SCENES:
						parseSceneData(buffer, deviceConfiguration);
						break;
					case CFG_SECTION_TEVENTS:
						parseEventData(buffer, deviceConfiguration, 16, configuration);
						break;

					default:
						System.out.println("Unknown section number: " + sectionId);
						break;
				}
				SomfyLog.d(logTag,"checkScheduleUuidLength - Used "+buffer.position()+" out of "+buffer.limit()+" remaining : "+buffer.remaining());

				// Up to 2 trailing bytes are still accepted as the 16-byte layout.
				if (buffer.remaining() > 2) {
					return 4;
				}
			}
		} catch (Exception ex) {
			// Catches Exception broadly, so both underflow and a failed count check select 4.
			return 4;
		}
		return 16;
	}
}
