/*
 * Decodes two little-endian response payloads from a ByteBuffer into value objects: a device info
 * reply and a log reply. Each method reads a leading error byte first and parses the rest only
 * when it is zero. Otherwise the object comes back holding just the error code. Running out of
 * bytes partway through becomes a ParseException. Both methods switch the caller's buffer to
 * little-endian order and leave it that way.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.RtxV2InfoFirmwareData;
import com.belretec.somfy.model.WrtsiInfo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class LogSerializer {
	
	/**
	 * A single encoder instance is shared by every call to isPureAscii.
	 */
	static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
		
	/**
	 * Returns true only if every character of v can be encoded as US-ASCII.
	 */
	public static boolean isPureAscii(String v) {
		return asciiEncoder.canEncode(v);
	}
	
	public static WrtsiInfoVO parseGetInfoRsp(ByteBuffer buff) throws ParseException {
		try {
		WrtsiInfoVO wRTSInfo = new WrtsiInfoVO();
		buff.order(ByteOrder.LITTLE_ENDIAN);
		wRTSInfo.errCode = buff.get();
		// The layout after the error byte is a 4-byte id, the base address, a 33-byte SSID, the
		// MAC, then the minor and major versions as shorts.
		if (wRTSInfo.errCode == 0) { //no error
			
			wRTSInfo.wi = new WrtsiInfo();
			byte arr[] = new byte[4];
			buff.get(arr);
			wRTSInfo.wi.setId(new DeviceID(arr));
			// Consumes exactly as many bytes as the array from getBaseAddr holds, so that array's
			// length fixes the offset of everything after it.
			buff.get(wRTSInfo.wi.getBaseAddr()); //4
			byte arrSsid[] = new byte[33];
			buff.get(arrSsid);
			String ssidStr = new String(arrSsid);
			// The SSID ends at the first NUL, so "home\0..." becomes "home". With no NUL, the
			// first 32 characters are kept and the 33rd byte is dropped.
			int idxOfZero = ssidStr.indexOf(0);
			ssidStr = ssidStr.substring(0, idxOfZero != -1 ? idxOfZero : 32);
			wRTSInfo.wi.setSsid(ssidStr);//33
			buff.get(wRTSInfo.wi.getMacAddr());
			wRTSInfo.wi.setColaMinVer(buff.getShort());
			wRTSInfo.wi.setColaMajVer(buff.getShort());
			// The firmware block is optional and is read only when enough bytes remain, so shorter
			// replies still parse without it.
			if (buff.remaining() >= RtxV2InfoFirmwareData.getSize()) {
				RtxV2InfoFirmwareData v2FirmwareinfoData = new RtxV2InfoFirmwareData();
				v2FirmwareinfoData.setBuildVersion(buff.getShort());
				v2FirmwareinfoData.setYear(buff.get());
				v2FirmwareinfoData.setMonth(buff.get());
				v2FirmwareinfoData.setDay(buff.get());
				wRTSInfo.wi.setV2InfoFirmwareData(v2FirmwareinfoData);
			}
		}
		return wRTSInfo;
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			System.out.println("Error while parsing GetInfoResponse " + e.toString());
			throw new ParseException("Buffer underflow while parsing GetInfoResponse");
		}
	}

	public static LogVO parseGetLogRsp(ByteBuffer buff) throws ParseException {
		try {
			LogVO logVO = new LogVO();
			buff.order(ByteOrder.LITTLE_ENDIAN);
			logVO.errCode = buff.get();
			// Starting with an empty array means a non-zero error code yields no lines rather than
			// null. It also gives toArray its element type.
			logVO.logLines = new String[0];
			if (logVO.errCode == 0) { //no error
				//make an array and split
				LinkedList<String> logLines = new LinkedList<String>();
				// Decodes all remaining bytes straight from the backing array without moving the
				// position. Adding arrayOffset keeps this correct for sliced buffers.
				String res = new String(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining());
				// StringTokenizer skips empty tokens, so runs of newlines produce no blank lines.
				StringTokenizer stringTokenizerParser = new StringTokenizer(res, "\n");
				while (stringTokenizerParser.hasMoreTokens()) {
					String line = stringTokenizerParser.nextToken();
					// Lines containing any non-ASCII character are dropped.
					if (isPureAscii(line)) {
						logLines.add(line);
					}
				}
				logVO.logLines = logLines.toArray(logVO.logLines);
			}
			return logVO;
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			System.out.println("Error while parsing GetLogResponse " + e.toString());
			throw new ParseException("Buffer underflow while parsing GetLogResponse");
		}
	}

}
