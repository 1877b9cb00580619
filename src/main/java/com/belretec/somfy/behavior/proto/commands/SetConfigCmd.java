/*
 * Builds the binary payload for a device configuration-set command, and each constructor picks
 * which sections it sends. The first payload field is always a section byte: 0 for everything, 1
 * for channels, 2 for scenes, 3 for timed events. After it come the lists built by
 * getChannelConfig, getEventsConfig and getSceneConfig, in that order when all sections are sent.
 * getChannelConfig reads and changes the channel list of the stored device, so only the two
 * constructors that set that field call it. The firmware version strings decide the schedule-ID
 * width in the events section.
 */
package com.belretec.somfy.behavior.proto.commands;

import android.text.TextUtils;
import android.util.Log;

import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.ByteArrayBinSerializable;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ProtoConstants.DeviceConfiguration;
import com.belretec.somfy.behavior.proto.ShortBinSerializable;
import com.belretec.somfy.behavior.proto.UuidBinSerializable;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.SomfyLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

public class SetConfigCmd extends ArrayCommand{
	/**
	 * Tag used for the debug and info log lines written while the payload is built.
	 */
	private final static String logTag = "SetConfigCmd";
	protected int sectionId;
	protected Device device;
	public SetConfigCmd(Device device,Scene[] scenes, TimedEvent[] events, DeviceConfiguration deviceConfiguration, IConfiguration configuration) {
		super(device, ProtoConstants.CMD_SMF_CONFIG_SET, new IBinarySerializable[0]);
		SomfyLog.d(logTag, "SetConfigCmd All - Device : " + device.getId());
		// Set before the section byte is added so the byte and the field agree.
		this.sectionId = 0;//0 = all
		this.device = device;
		LinkedList<IBinarySerializable> params = new LinkedList<IBinarySerializable>();
		params.add(new ByteBinSerializable(sectionId));
		
		// A null or non-numeric version string leaves the value at 0, which sends events in the
		// 16-byte schedule-ID form.
		int fwMajorVer = 0;
		try {
			fwMajorVer = Integer.parseInt(device.getColaMajorVersion());
		}
		catch(Exception e) { }

		int fwMinorVersion = 0;
		try {
			fwMinorVersion = Integer.parseInt(device.getColaMinorVersion());
		}
		catch(Exception e) { }

		// Order matters because the receiver reads sections in sequence after the leading 0:
		// channels, then events, then scenes.
		params.addAll(getChannelConfig(device, deviceConfiguration));
		params.addAll(getEventsConfig(events, device.getLastTeventsUpdateTs(), deviceConfiguration, fwMajorVer, fwMinorVersion, configuration));
		params.addAll(getSceneConfig(device, scenes, device.getLastScenesUpdateTs(), deviceConfiguration));
		
		fields = params.toArray(fields);
	}
	
	/**
	 * Sends only the channel section. It stores the device first because getChannelConfig reads
	 * this.device.
	 */
	public SetConfigCmd(Device device, DeviceConfiguration deviceConfiguration) {
		super(device, ProtoConstants.CMD_SMF_CONFIG_SET, new IBinarySerializable[0]);
		SomfyLog.d(logTag, "SetConfigCmd chennals - Device : " + device.getId());
		this.sectionId = 1;//1 = channels only
		this.device = device;
		LinkedList<IBinarySerializable> params = new LinkedList<IBinarySerializable>();
		params.add(new ByteBinSerializable(sectionId));
		params.addAll(getChannelConfig(device, deviceConfiguration));
		fields = params.toArray(fields);
	}
	/**
	 * Sends only the scene section and passes credentials to the parent. It does not set
	 * this.device, so it must not reach getChannelConfig.
	 */
	public SetConfigCmd( 
			IDeviceAccessData dev, 
			Scene[] scenes,
			int scenesUpdateTs, 
			DeviceConfiguration deviceConfiguration,
			String userName,
			String userPassword) {

		super(dev, ProtoConstants.CMD_SMF_CONFIG_SET, new IBinarySerializable[0], userName, userPassword);
		SomfyLog.d(logTag, "SetConfigCmd scenes - Device : " + dev.getId());
		this.sectionId = 2;//2 = scenes only
		LinkedList<IBinarySerializable> params = new LinkedList<IBinarySerializable>();
		params.add(new ByteBinSerializable(sectionId));
		params.addAll(getSceneConfig(dev, scenes, scenesUpdateTs, deviceConfiguration));
		fields = params.toArray(fields);
	}

	/**
	 * Sends only the events section. The firmware version comes from the given strings instead of
	 * a Device, and both parse failures fall back to 0.
	 */
	public SetConfigCmd( 
			IDeviceAccessData dev, 
			TimedEvent[] events, 
			int eventsUpdateTs, 
			DeviceConfiguration deviceConfiguration,
			String colaMajorVersion,
			String colaMinorVersion,
			String userName,
			String userPassword,
			IConfiguration configuration) {

		super(dev, ProtoConstants.CMD_SMF_CONFIG_SET, new IBinarySerializable[0], userName, userPassword);
		SomfyLog.d(logTag, "SetConfigCmd events - Device : " + dev.getId());

		this.sectionId = 3;//3 = events only
		LinkedList<IBinarySerializable> params = new LinkedList<IBinarySerializable>();
		params.add(new ByteBinSerializable(sectionId));
		
		int fwMajorVer = 0;
		try {
			fwMajorVer = Integer.parseInt(colaMajorVersion);
		}
		catch(Exception e) { }

		int fwMinorVersion = 0;
		try {
			fwMinorVersion = Integer.parseInt(colaMinorVersion);
		}
		catch(Exception e) { }
		
		params.addAll(getEventsConfig(events, eventsUpdateTs, deviceConfiguration, fwMajorVer, fwMinorVersion, configuration));
		fields = params.toArray(fields);
	}

	/**
	 * Channel section layout: device name (width 32) plus a zero byte, then each channel name
	 * (width 32) plus a zero byte, then one type byte per channel, then the channel-update
	 * timestamp as an int. It pads or trims the stored device's channel list in place, so callers
	 * see the changed list afterwards. The parameter device is used only for the ID of padding
	 * channels.
	 */
	protected LinkedList<IBinarySerializable> getChannelConfig(Device device, DeviceConfiguration deviceConfiguration) {
		// Somfy devices get 5 channels, and every other configuration, Simu included, keeps 25.
		int channelCount = 25;
		if(deviceConfiguration == DeviceConfiguration.Somfy) {
			channelCount = 5;
		}
		else if(deviceConfiguration == DeviceConfiguration.Simu) {
			
		}

		SomfyLog.d(logTag, "getChannelConfig - channelCount : " + channelCount);

		// pad or trim the channel list to the expected channel count
		if(this.device.getChannels().size() != channelCount) {
			SomfyLog.i(logTag, "Expected " + channelCount + " channels. Got " + this.device.getChannels().size());
			if(this.device.getChannels().size() < channelCount) {
				// Padding channels get consecutive indexes from the current size up to the count,
				// with type 0, so a 3-channel Somfy device gains channels 3 and 4.
				for(int i=this.device.getChannels().size();i<channelCount;i++) {
					Channel channel = new Channel(device.getId(), i);
					channel.setType(0);
					this.device.getChannels().add(channel);
				}
			}
			else {
				// Removing from the end backwards keeps each index valid while the list shrinks.
				for(int i = this.device.getChannels().size()-1; i>=channelCount; i--) {
					this.device.getChannels().remove(i);
				}
			}
		}
		
		String str = "Channel configuration\n";
		str += this.device.getName() + "\n";
		LinkedList<IBinarySerializable> params = new LinkedList<IBinarySerializable>();
		params.add(new ByteArrayBinSerializable(this.device.getName().getBytes(), 32));
		params.add(new ByteBinSerializable(0));//terminate c string
		
		str += "channels :";
		for(Channel channel : this.device.getChannels()) {
			// A null channel name is sent as an empty string, so the slot still takes its full
			// width and terminator.
			String name = channel.getName() != null? channel.getName() :"";
			str += name + ",";
			params.add(new ByteArrayBinSerializable(name.getBytes(), 32));
			params.add(new ByteBinSerializable(0));//terminate c string
		}
		str += "\n";
		str += "channels Type :";
		for(Channel channel : this.device.getChannels()) {
			// The high bit marks a programmed channel: type 3 programmed becomes 0x83, which is
			// logged as -125 because byte is signed.
			byte chanType = (byte)channel.getType();
			if(channel.isProgrammed()) {
				chanType |= 0x80;
			}
			str += chanType + ",";
			params.add(new ByteBinSerializable(chanType));
		}
		str += "\n";
		str += "LastChanUpdateTs :" + this.device.getLastChanUpdateTs();
		params.add(new IntBinSerializable(this.device.getLastChanUpdateTs()));
		
		SomfyLog.d(logTag, "getChannelConfig - " + str);

		return params;
	}

	/**
	 * Scene section layout: an int scenes timestamp, a short count of scenes sent, then per scene
	 * its name plus a zero byte, an ID, an int modification time, and a fixed number of command
	 * bytes. The two header fields are prepended after the loop because the count is known only
	 * once skipped scenes are excluded.
	 */
	protected LinkedList<IBinarySerializable> getSceneConfig(IDeviceAccessData dev, Scene[] scenes, int scenesModTs, DeviceConfiguration deviceConfiguration) {
		LinkedList<IBinarySerializable> sceneParams = new LinkedList<IBinarySerializable>();
		String str = "Scene Comfiguration\n";
		
		short sceneCount = 0;
		for(Scene scene : scenes) {
			byte[] sceneCommands = null;
			// No break, so if several settings match the device the last one wins.
			for(SceneChannelSettings sceneChannelSettings : scene.getChannelsettings()) {
				if(sceneChannelSettings.getDeviceId().equals(dev.getId())) {
					sceneCommands = sceneChannelSettings.getSceneCommandData();
				}
			}
			
			if(sceneCommands != null) {
				Log.d(logTag, "Scene Channnel command data="+ Arrays.toString(sceneCommands));
			}
			// Scenes with no command data for this device, or with only zero bytes, are left out
			// and not counted.
			if(
				sceneCommands == null
				||
				isEmpty(sceneCommands)
			) {
				continue;
			}
			sceneCount++;

			str += "Name : " + scene.getName() + ", ";
			byte[] snameBytes = scene.getName().getBytes();
			sceneParams.add(new ByteArrayBinSerializable(snameBytes, 32));
			sceneParams.add(new ByteBinSerializable(0));//terminate c string

			// Based on the device configuration, we send the uuid data
			// For Somfy Rtx (v1.0, v2.0) we need to send the 4bytes UUID
			if (deviceConfiguration == DeviceConfiguration.SomfyRtx_v1||
					deviceConfiguration == DeviceConfiguration.SomfyRtx_v2) {
				SomfyLog.d("SomfyRTX", "Set Scene config for scene="+scene.getName() + " Scene UUID="+scene.getUUID());
				str += "UUID : " + scene.getUUID() + ", ";
				byte[] sceneUuidBytes = scene.getUUID().getBytes();
				// only 4 bytes of this string are sent
				sceneParams.add(new ByteArrayBinSerializable(sceneUuidBytes, 4));
			}
			else {
				// Other configurations send a parsable UUID as its 16 raw bytes. Otherwise the
				// string's bytes go in a 16-byte field.
				try{
					UUID uuid = UUID.fromString(scene.getUUID());
					str += "UUID : " + uuid + ", ";
					long msb = uuid.getMostSignificantBits();
					long lsb = uuid.getLeastSignificantBits();
					sceneParams.add(new UuidBinSerializable(msb, lsb));
				}
				catch(Exception e) {
					SomfyLog.d(logTag, "Not a valid UUID and send 16 byte data");
					str += "UUID : " + scene.getUUID() +"(16byte), ";
					byte[] sceneUuidBytes = scene.getUUID().getBytes();
					sceneParams.add(new ByteArrayBinSerializable(sceneUuidBytes, 16));
				}
				
				// Only logs the string's bytes. Nothing here is added to the payload.
				String originalUUID = scene.getUUID();
				byte[] sceneUuidBytes = scene.getUUID().getBytes();
				SomfyLog.d(logTag, "--------->scene uuid="+originalUUID+" bytedata="+new ByteArrayBinSerializable(sceneUuidBytes, 16).toString());
			}
			str += "LastModTs : " + scene.getLastModTs() + ", ";
			long mTs = scene.getLastModTs();
			sceneParams.add(new IntBinSerializable(mTs));
			
			int numChannels = 5;//default for IO
			if(deviceConfiguration == DeviceConfiguration.Somfy) {
				
			}
			else {
				numChannels = 25;
				
			}
			// Somfy gives 5/4 + 5%4 = 1 + 1 = 2 bytes, and others give 25/4 + 25%4 = 6 + 1 = 7.
			int scenParamCount = (numChannels / 4) + (numChannels % 4);//2 or 7
			
			//Must match scene channel size
			Log.d(logTag, "====>commands length="+ sceneCommands.length + " sceneChannelCount="+scenParamCount);
			str += "scene channel count : " + sceneCommands.length + " Expected : " + scenParamCount + "\n";
			// Extra command bytes beyond the expected count are dropped, and missing ones are sent
			// as zeros.
			for(int s=0;s<scenParamCount;s++) {
				if(sceneCommands.length > s) {
					byte b = sceneCommands[s];
					sceneParams.add(new ByteBinSerializable(b));
				}
				else {
					sceneParams.add(new ByteBinSerializable(0));//filler
				}
			}

		}
	
		str += "sceneCount : " + sceneCount + " lastSceneModTs : " + scenesModTs;
		// addFirst twice puts the timestamp ahead of the count at the start of the list.
		sceneParams.addFirst(new ShortBinSerializable(sceneCount));
		sceneParams.addFirst(new IntBinSerializable(scenesModTs));
		SomfyLog.d(logTag, "Serialized " + sceneCount + " scenes.");
		SomfyLog.d(logTag, "getSceneConfig - " + str);
		return sceneParams;
	}
	/**
	 * Each of the first four characters becomes its hex digit value (0 to 15) in one byte. A
	 * non-hex character gives -1, and a string shorter than four characters throws.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    byte[] b = new byte[4];
	    for (int i = 0; i < b.length; i++) {
	      b[i] = (byte)Character.digit(s.charAt(i), 16);
	    }
	    return b;
	  }
	/**
	 * Null, a zero-length array and an all-zero array all count as empty.
	 */
	public static boolean isEmpty(byte[] data) {
		if (data == null)
			return true;
		for (byte byteVal : data) {
			if(byteVal != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Events section layout: an int timestamp and a short event count, then per event its time of
	 * day, name plus a zero byte, schedule ID, days byte, flags byte, sun offset short,
	 * modification int, scene-count byte, scene IDs and zero filler up to five scene slots.
	 * configuration is used in both schedule-ID branches, so it must not be null when an event
	 * with scenes exists.
	 */
	protected LinkedList<IBinarySerializable> getEventsConfig(TimedEvent[] events, int eventsModTs, DeviceConfiguration deviceConfiguration, int firmwareMajorVersion, int firmwareMinorVersion, IConfiguration configuration) {
		LinkedList<IBinarySerializable> params = new LinkedList<IBinarySerializable>();
		String str = "Event Configuration firmwareMajorVersion : " + firmwareMajorVersion + " deviceConfiguration : " + deviceConfiguration + "\n";

		int eventCountL = 0;
		for(TimedEvent event : events) {
			if(event.getScenes().size() <= 0) {
				//do not configure events without scenes 
				continue;
			}
			eventCountL++;
			str += "Name : " + event.getName() + ", ";
			long lastMod = event.getTimeOfDay();
			// The variable is named lastMod, but the first int per event is the time of day. The
			// actual modification time is added later.
			params.add(new IntBinSerializable(lastMod));
			byte[] eNameBytes = event.getName().getBytes();
			params.add(new ByteArrayBinSerializable(eNameBytes, 32));
			params.add(new ByteBinSerializable(0));//terminate c string

			// firmware major version 5 and later takes a 4 byte schedule ID
			if(firmwareMajorVersion >= 5) {
				String oldScheduleId = event.getUUID();
				String newScheduleId = configuration.getNewScheduleUuidForOldUuid(event.getUUID());
				if (!TextUtils.isEmpty(newScheduleId)) {
					str += "New UUID : " + newScheduleId + "(4 byte), ";
				} else {
					newScheduleId = oldScheduleId;
				}

				str += "UUID : " + event.getUUID() + "(4 byte), ";
				byte[] eScheduleIdByte = newScheduleId.getBytes();
				
				params.add(new ByteArrayBinSerializable(eScheduleIdByte, 4));
				SomfyLog.d(logTag, "4 Byte schedule ID - schedule ID : " + event.getUUID());
			} else {
				SomfyLog.d(logTag, "16 Byte schedule ID - schedule ID : " + event.getUUID());
				String uuid = event.getUUID();
				// The reverse lookup maps back to an old ID for older firmware. It falls back to
				// the event's UUID and then tries to send it as a 16-byte UUID.
				String oldScheduleId = configuration.getOldScheduleUuidForNewUuid(uuid);
				if (!TextUtils.isEmpty(oldScheduleId)) {
					str += "oldScheduleId : " + oldScheduleId + ", ";
				} else {
					oldScheduleId = uuid;
				}
				try {
					UUID uuid1 = UUID.fromString(oldScheduleId);
					str += "UUID : " + uuid1 + ", ";
					long msb = uuid1.getMostSignificantBits();
					long lsb = uuid1.getLeastSignificantBits();
					params.add(new UuidBinSerializable(msb, lsb));
				}
				catch(Exception e) {
					str += "UUID : " + event.getUUID() +"(16 byte), ";
					SomfyLog.d(logTag, "Not a valid UUID and send 16 byte data");
					byte[] sceneUuidBytes = oldScheduleId.getBytes();
					params.add(new ByteArrayBinSerializable(sceneUuidBytes, 16));
				}

			}

			int daysOfWeek = event.getDaysOfWeek();
			params.add(new ByteBinSerializable(daysOfWeek));

			// Bit flags: randomize 0x01, sunset 0x02, sunrise 0x04, disabled 0x08. A disabled,
			// randomized, sunset event gives 0x0B.
			int dayFlag = 0;
			if(event.isRandomize()) {
				dayFlag |= 0x01;
			}
			if(event.isSunsetBased()) {
				dayFlag |= 0x02;
			}
			if(event.isSunriseBased()) {
				dayFlag |= 0x04;
			}
			if(!event.isEnabled()){
				dayFlag |= 0x08;
			}
			params.add(new ByteBinSerializable(dayFlag));
			short secOff = event.getSunOffsetMin();
			params.add(new ShortBinSerializable(secOff));
			lastMod = event.getLastModTimeStamp();
			params.add(new IntBinSerializable(lastMod));

			SomfyLog.i(logTag, event.getName() + " Schedule Scene count="+ event.getScenes().size());
			int eSceneSize = event.getScenes().size();
			// This is the real scene count even when it exceeds five.
			params.add(new ByteBinSerializable(eSceneSize));
			str += " Scenes count : " + event.getScenes().size();
			str += " Scenes : ";
			for(String sceneId : event.getScenes()) {
				// Based on the device configuration, we send the sceneUuidBytes data
				// For Somfy Rtx (v1.0, v2.0) we need to send the 4bytes UUID
				if (deviceConfiguration == DeviceConfiguration.SomfyRtx_v1||
						deviceConfiguration == DeviceConfiguration.SomfyRtx_v2) {
					SomfyLog.d("SomfyRTX", "Set Event config for scene="+event.getName() + " Scene UUID="+sceneId);
					byte[] sceneUuidBytes = sceneId.getBytes();
					params.add(new ByteArrayBinSerializable(sceneUuidBytes, 4));
					str += sceneId + ", ";
				}
				else {

					try{
						UUID uuid = UUID.fromString(sceneId);
						long msb = uuid.getMostSignificantBits();
						long lsb = uuid.getLeastSignificantBits();
						params.add(new UuidBinSerializable(msb, lsb));
						str += uuid + ", ";
					}
					catch(Exception e) {
						int sceneUUIDSize = 16;
						SomfyLog.d("SomfyRTX", "Not a valid UUID and send "+ sceneUUIDSize +" byte data");
						byte[] sceneUuidBytes = sceneId.getBytes();
						params.add(new ByteArrayBinSerializable(sceneUuidBytes, sceneUUIDSize));
						str += sceneId +", ";
					}
				}
			}
			str += "\n";
			// Starts at the scene count, so events with five or more scenes get no filler. Filler
			// width matches the ID width used above: 4 bytes for the Rtx variants, 16 otherwise.
			for(int s=event.getScenes().size();s<5;s++) {
				// filler for the unused scene slots (5 in total)
				if (deviceConfiguration == DeviceConfiguration.SomfyRtx_v1 ||
						deviceConfiguration == DeviceConfiguration.SomfyRtx_v2) {
					params.add(new ByteArrayBinSerializable(new byte[4], 4));
				} else {
					params.add(new UuidBinSerializable(0L, 0L));
				}
			}
		}
	

		
		str += " Event Count : " + eventCountL;
		// The count covers only events that have scenes, because empty ones were skipped in the
		// loop.
		params.addFirst(new ShortBinSerializable(eventCountL));
		params.addFirst(new IntBinSerializable(eventsModTs));
		SomfyLog.d(logTag, "getEventsConfig - " + str);
		return params;
	}
}
