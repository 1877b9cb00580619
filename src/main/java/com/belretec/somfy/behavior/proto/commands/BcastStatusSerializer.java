/*
 * Turns a broadcast status packet in a ByteBuffer into a BcastStatus. The buffer is read in
 * little-endian order. The fixed part is 19 bytes: 10 bytes of padding that encode flags, two
 * 4-byte device ids and a status byte. After that, optional trailing fields are read in a fixed
 * order, each only if enough bytes remain. The caller's buffer keeps the new byte order and an
 * advanced position. A short buffer ends as a ParseException.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.behavior.BcastStatus;
import com.belretec.somfy.behavior.RtxDeviceConfiguration;
import com.belretec.somfy.behavior.proto.ProtoConstants;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BcastStatusSerializer  {

	public final static int BCAST_PADDING_BCOUNT = 10;
		
		public static BcastStatus parseBcastStatus(final ByteBuffer bb) throws ParseException {
			
			try{
				BcastStatus bcast = new BcastStatus();
				
				// Changes the order of the caller's buffer, and the change stays after the method
				// returns.
				bb.order(ByteOrder.LITTLE_ENDIAN);

	    		// 10 padding bytes encoding encryption support and connection type
				byte[] buf = new byte[BCAST_PADDING_BCOUNT];
				bb.get(buf);
				
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < buf.length; i++) {
					sb.append(String.format("%02X", buf[i]));
				}
				
				
				// The ten padding bytes are turned into a hex string: all 0xEE or all 0x1E set
				// encryption support, and all 0x11 or all 0x1E set connection type 1, otherwise 0,
				// so 0x1E sets both.
				bcast.setIsEncryptionSupport(((sb.toString()).equalsIgnoreCase("EEEEEEEEEEEEEEEEEEEE") || 
						(sb.toString()).equalsIgnoreCase("1E1E1E1E1E1E1E1E1E1E")));
				bcast.setConnectionType((short) ((sb.toString()).equals("11111111111111111111") || (sb.toString()).equals("1E1E1E1E1E1E1E1E1E1E") ? 1 : 0));
				
				// Device Id 4 Bytes
				buf = new byte[ProtoConstants.FIELD_LEN_IP];
				bb.get(buf);
				bcast.setDeviceId1(buf);
				
				// Device Id 4 Bytes
				buf = new byte[ProtoConstants.FIELD_LEN_IP];
				bb.get(buf);
				bcast.setDeviceId2(buf);
			
				byte status = bb.get();
				bcast.setStatus(status);
				
				// Any remaining byte starts this 6-byte block (int id, version, mode); if only 1
				// to 5 bytes remain, the reads underflow and the method throws ParseException.
				if(bb.remaining() > 0){
					int rtxId = bb.getInt();
					byte version = bb.get();
					byte operatingMode = bb.get();
					
					RtxDeviceConfiguration rtxDevConfig = new RtxDeviceConfiguration(rtxId, version, operatingMode);
					bcast.setRtxDevConfiguration(rtxDevConfig);
				}
				
				// The later fields are each read only when their full size remains, so a shorter
				// tail is skipped without error.
				if(bb.remaining() >= 4){
					byte[] grantToDeviceId = new byte[4];
					bb.get(grantToDeviceId);
					bcast.setGrantToDeviceId(grantToDeviceId);
				}
				
				// RSSI is stored as the signed byte in decimal, so 0xC4 becomes "-60".
				if(bb.remaining() >= 1)
					bcast.setRssi(""+bb.get());
				
				if(bb.remaining() >= 4){
					int lastChannelUpdateTs =  bb.getInt();
					bcast.setLastChannelUpdateTime(lastChannelUpdateTs);
				}
				if(bb.remaining() >= 4){
					int lastSceneUpdateTs =  bb.getInt();
					bcast.setLastSceneUpdateTime(lastSceneUpdateTs);
				}
				
				if(bb.remaining() >= 4){
				
					int lastScheduleUpdateTs =  bb.getInt();
					bcast.setLastScheduleUpdateTime(lastScheduleUpdateTs);
				}
				return bcast;
			}catch(BufferUnderflowException ex) {
				ex.printStackTrace();
				throw new ParseException("Buffer underflow while parsing BcastStatus.");
			}
		}	
}
