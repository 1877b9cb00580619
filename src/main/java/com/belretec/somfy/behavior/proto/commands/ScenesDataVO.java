/*
 * Holds decoded scene data: a count, a timestamp, the scenes and a set of scene UUID strings. Each
 * scene is a nested SceneVO.
 */
package com.belretec.somfy.behavior.proto.commands;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ScenesDataVO {
	public int	lastModTs;
	public short sceneCount;
	
	public static class SceneVO {
		public String name;
		public byte[] binChanSettings;

		public long UUIDmsb;
		public long UUIDlsb;
		public String stringUUID;
		public int	lastTs;
		
		@Override
		public String toString() {
			// stringUUID must be non-null here, or the String constructor throws.
			return "Scene:" + this.name 
					+ "\n uuid: " + new String(stringUUID)
					+ "\n lastTs: " + lastTs
					+ "\n binChSettings: " + Arrays.toString(binChanSettings);
		}
		
		/**
		 * @param sceneSettings - 4 bytes 2 bits per channel
		 * @param channelIdx - channel whose 2-bit command is returned
		 */
		public byte getCmdAtIdx(int sceneSettings, int channelIdx) {
			// Shifts the settings right two bits per channel and keeps the low two bits, so
			// indexes 0–15 fit. For example, 0b1100 at index 1 gives 3.
			return (byte) ((sceneSettings >> (channelIdx*2)) & 0x03);
		}
	}
	
	public SceneVO scenes[];
	
	public Set<String> sceneUuidSet = new HashSet<String>();
	
	@Override
	public String toString() {
		String res = "ScenesDataVO sceneCount=" + sceneCount;
		// scenes must be assigned before toString is called, or this loop throws on null.
		for (SceneVO sc : scenes) {
			res += "\n" + sc.toString();
		}
		return res;
	}
}
