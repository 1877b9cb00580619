/*
 * Decodes firmware-update structures from byte buffers into RTX model objects. It reads the file
 * header and its two area records from a mapped firmware file, image blocks, and the indication
 * and confirmation messages of the update exchange. Each method reads its fields in order from the
 * buffer's current position and advances it, so the caller picks the start and the next read
 * continues where the last one stopped. Composite messages call the smaller parsers in sequence on
 * the same buffer. Three methods switch the buffer to little-endian; the rest decode two-byte
 * fields by hand and leave getInt to whatever order the buffer already has.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.command;

import android.util.Log;

import com.belretec.somfy.behavior.proto.CmdTest;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuCompleteIndType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuDeviceNotifyIndType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuEnableReqType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuGetBlockIndType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuUpdateIndType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuUpdateReqType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFwuCrc32IndType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuAreaInfoType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuFileHeaderType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuImageBlockType;
import com.belretec.somfy.model.DeviceID;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

/**
 * Every member is static and holds no state, so each method depends only on the buffer passed in
 * and its position.
 */
public class RtxFirmwareResParser
{

	/**
	 * parse the FwuFileHeaderType (firmware file head), a little endian C struct:
	 * char Magic[3]; uint8 Version; FwuAreaInfoType Low;
	 * FwuAreaInfoType High; uint16 Crc; uint8 reserved[2];
	 */
	public static FwuFileHeaderType getFwuFileHeaderType(MappedByteBuffer buff)
	{
		FwuFileHeaderType fwuFileHeaderType = new FwuFileHeaderType();
		
		// The order is set on the caller's buffer and stays little-endian after return. The header
		// takes 3+1+28+28+2+2 = 64 bytes from the current position, the value
		// FwuFileHeaderType.getSize() returns.
		buff.order(ByteOrder.LITTLE_ENDIAN);

		// Each byte is cast straight to char, which sign-extends, so a byte of 0x80 or above
		// becomes a char from 0xFF80 up rather than 0x0080.
		fwuFileHeaderType.Magic[0] = (char) buff.get();
		fwuFileHeaderType.Magic[1] = (char) buff.get();
		fwuFileHeaderType.Magic[2] = (char) buff.get();

		fwuFileHeaderType.Version   = buff.get();

		// Low must be read before High: each call consumes 28 bytes, and the second one starts
		// where the first ended.
		fwuFileHeaderType.Low = getFwuSlotData(buff);
		fwuFileHeaderType.High = getFwuSlotData(buff);

		fwuFileHeaderType.Crc  = buff.getShort();

		//platform alignment : 4 byte 	
		
		byte[] reservereValue = new byte[2];
		// The two padding bytes are read so the position ends exactly after the 64-byte header and
		// a following read lands on the next byte.
		buff.get(reservereValue);
		fwuFileHeaderType.reserved[0] = reservereValue[0];
		fwuFileHeaderType.reserved[1] = reservereValue[1];
		
		return fwuFileHeaderType;

	}
	
	/**
	 * Struct member :
	 * uint32 InfoOffset; uint32 Address; uint32 Size; 
	 * DeviceIdType DeviceId; uint8 LinkDate[5]; uint8 reserved[3]; uint32 ImageBlocks;
	 */
	private static FwuAreaInfoType getFwuSlotData(MappedByteBuffer buff)
	{
		// Expects a little-endian buffer set by the caller. If any read throws, the exception is
		// passed on to the caller.
		FwuAreaInfoType fwuAreaInfoType = new FwuAreaInfoType();
		try
		{
			// Fields are read in the struct order above, 4+4+4+4+5+3+4 = 28 bytes, matching
			// FwuAreaInfoType.getSize(). InfoOffset and ImageBlocks stay signed ints.
			fwuAreaInfoType.InfoOffset = buff.getInt();
			
			fwuAreaInfoType.Address = ProtoConstants.getUnsignedInt(buff);
				
			fwuAreaInfoType.Size = ProtoConstants.getUnsignedInt(buff);

			
			byte device[] = new byte[4];
			buff.get(device);
			fwuAreaInfoType.DeviceId = new DeviceID(device);
			
			// This fills the existing 5-byte array, and get(byte[]) reads exactly its length.
			// Replacing LinkDate or reserved with an array of another size changes how many bytes
			// are consumed.
			buff.get(fwuAreaInfoType.LinkDate);
			
			//platform alignment : 4 byte 	
			
			buff.get(fwuAreaInfoType.reserved);
			
			fwuAreaInfoType.ImageBlocks = buff.getInt();
		 

		} catch (Exception e)
		{
			if (e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		} 

		return fwuAreaInfoType;

	}
	
	/**
	 * 
	 * uint32 Address; 
	 * uint32 Size; 
	 * uint8  Data[1]; 
	 * uint16 CRC; 
	 */
	public static FwuImageBlockType getFwuImageBlockType(ByteBuffer buffer)
	{
		FwuImageBlockType fwuImageBlockType = new FwuImageBlockType();

		// The caller's buffer is switched to little-endian. The block takes 4+4+1+3 = 12 bytes,
		// the count FwuImageBlockType.getSize() returns.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		fwuImageBlockType.Address   = buffer.getInt();
		fwuImageBlockType.Size 		= buffer.getInt();
		// This is the absolute buffer index where the data byte starts, taken before the read
		// advances the position. For a block that starts at position 0 it is 8.
		fwuImageBlockType.DataPosiition 		= buffer.position();
		// Only Data.length bytes are read, one for a fresh object, whatever the Size field just
		// decoded says.
		buffer.get(fwuImageBlockType.Data);
		//platform alignment : 4 byte 
		fwuImageBlockType._align_[0] = 0x00ff & buffer.get();
		fwuImageBlockType._align_[1] =  buffer.get();
		fwuImageBlockType._align_[2] =  buffer.get();

		return fwuImageBlockType;
	}
	
	/**
	 * parse ApiFpFwuEnableReqType
	 * 
	 * ApiFpFwuEnableCfmType = header;
	 * only the status code is read from the buffer, followed by an ApiFpFwuDeviceNotifyIndType.
	 */
	 
	public static ApiFpFwuEnableReqType parseApiFpFwuEnableReqType(ByteBuffer buffer)
	{
		ApiFpFwuEnableReqType apiFpFwuEnableReqType = new ApiFpFwuEnableReqType();
		// commandType is not on the wire: it is set to a fixed value, and the buffer's first byte
		// is the status.
		apiFpFwuEnableReqType.apiFpFwuEnableCfmType.commandType = 20225;
		apiFpFwuEnableReqType.apiFpFwuEnableCfmType.status = buffer.get();
		// The notification follows the status byte directly and, being non-legacy, reads its own
		// two-byte command type first. The whole message consumes 1 + 27 = 28 bytes.
		apiFpFwuEnableReqType.apiFpFwuDeviceNotifyIndType = parseApiFpFwuDeviceNotifyIndType(buffer, false);
		
		
		return apiFpFwuEnableReqType;
		
	}
	
	/*
	typedef struct ApiFpFwuDeviceNotifyIndType
	{
	   uint16               commandType;
	   uint8                present;
	   FwuTerminalIdType    fwuTerminalIdType;
       uint8                deviceId[4];
       uint32               targetData;
       uint8                fwuMode;
       uint8                linkDate[5];
       ApiFwuRangeType      range;
	} ApiFpFwuDeviceNotifyIndType;
	
	typedef struct ApiFpFwuDeviceNotifyLegacyIndType
	{
	   uint16               commandType;
	   uint8                present;
	   FwuTerminalIdType    fwuTerminalIdType;
	   uint8                deviceId[4];
	   uint32               targetData;
	   uint8                fwuMode;
	   uint8                linkDate[5];
	   ApiFwuRangeType      range;
	} ApiFpFwuDeviceNotifyLegacyIndType;
	typedef struct FwuTerminalIdType
	{
	   uint16               deviceNr;
	} FwuTerminalIdType;
	
	 */
	public static ApiFpFwuDeviceNotifyIndType parseApiFpFwuDeviceNotifyIndType(ByteBuffer buffer, boolean isLegecy)
	{
		ApiFpFwuDeviceNotifyIndType apiFpFwuDeviceNotifyIndType = new ApiFpFwuDeviceNotifyIndType();
		// The legacy form has no command type on the wire, so the buffer must start at present.
		// That makes the read 25 bytes instead of 27.
		if (isLegecy)
		{
			apiFpFwuDeviceNotifyIndType.commandType = 20226;
		}
		else
		{
			// little endian uint16
			apiFpFwuDeviceNotifyIndType.commandType = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		}
		apiFpFwuDeviceNotifyIndType.present = buffer.get();

		// Java evaluates the left get() first, so the low byte is read before the high one. The &
		// 0xffff removes the sign the high byte carries after the shift: bytes 0x02, 0xFF give 2 +
		// 0xFF00 = 65282, and 0x34, 0x12 give 0x1234 = 4660. The buffer's byte order does not
		// affect this.
		apiFpFwuDeviceNotifyIndType.fwuTerminalIdType.deviceNr = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		//deviceId
		byte[] tmp  = new byte[4];
		buffer.get(tmp);
		apiFpFwuDeviceNotifyIndType.deviceId = new DeviceID(tmp);
		
		// getInt uses the buffer's current order, because this method sets none. The mask makes
		// the value unsigned, so an int of -1 becomes 4294967295.
		apiFpFwuDeviceNotifyIndType.targetData = 0x0ffffffffl & buffer.getInt();
		
		apiFpFwuDeviceNotifyIndType.fwuMode = buffer.get();
		
		buffer.get(apiFpFwuDeviceNotifyIndType.linkDate);
		
		// The range fields are widened from a signed int without masking, so 0x80000000 arrives as
		// -2147483648.
		apiFpFwuDeviceNotifyIndType.range.startAddr = buffer.getInt();
		
		apiFpFwuDeviceNotifyIndType.range.size = buffer.getInt();
		
		return apiFpFwuDeviceNotifyIndType ;
	}
	
	public static ApiFpFwuUpdateReqType parseApiFpFwuUpdateReqType(ByteBuffer buffer)
	{
		ApiFpFwuUpdateReqType apiFpFwuUpdateReqType = new ApiFpFwuUpdateReqType();
		// buffer.array() logs the whole backing array, not just the bytes from the current
		// position. A direct or read-only buffer makes it throw before any parsing starts.
		Log.d("RtxFmu", "ApiFpFwuUpdateReqType Data struct=" + CmdTest.binArrayToString(buffer.array()));

		// The order is set after logging and before the first read, and it stays set on the
		// caller's buffer. It matters for the getInt calls inside parseApiFpFwuUpdateIndType; the
		// two-byte fields are decoded by hand anyway.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		/** start apiFpFwuUpdateReqType parse: ApiFpFwuUpdateCfmType struct parse**/

		apiFpFwuUpdateReqType.apiFpFwuUpdateCfmType.commandType = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		
		apiFpFwuUpdateReqType.apiFpFwuUpdateCfmType.DeviceNr.deviceNr = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		apiFpFwuUpdateReqType.apiFpFwuUpdateCfmType.Status = buffer.get();
		//------------
		
		/** apiFpFwuUpdateReqType parse: ApiFpFwuStatusIndType struct parse**/
		apiFpFwuUpdateReqType.apiFpFwuStatusIndType.commandType = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		
		apiFpFwuUpdateReqType.apiFpFwuStatusIndType.BusyDeviceNr.deviceNr = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		apiFpFwuUpdateReqType.apiFpFwuStatusIndType.StatusLength = buffer.get();
		
		// Status receives Status.length bytes, one for a new object, whatever StatusLength holds.
		// The three parts together consume 5 + 6 + 24 = 35 bytes.
		buffer.get(apiFpFwuUpdateReqType.apiFpFwuStatusIndType.Status);
		//------------------
		
		
		
		/** apiFpFwuUpdateReqType parse: ApiFpFwuUpdateIndType struct parse**/
		apiFpFwuUpdateReqType.apiFpFwuUpdateIndType = parseApiFpFwuUpdateIndType(buffer);

	
		return apiFpFwuUpdateReqType;
		
	}

	public static ApiFpFwuUpdateIndType parseApiFpFwuUpdateIndType(ByteBuffer buffer)
	{

		ApiFpFwuUpdateIndType apiFpFwuUpdateIndType = new ApiFpFwuUpdateIndType();
		
		// The command type is fixed, not read, so the buffer must start at DeviceNr. The fields
		// take 2+4+4+1+5+4+4 = 24 bytes.
		apiFpFwuUpdateIndType.commandType = 20229;
		
		apiFpFwuUpdateIndType.DeviceNr.deviceNr = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		byte[] tem = new byte[4];
		buffer.get(tem);
		apiFpFwuUpdateIndType.DeviceId = new DeviceID(tem);
		apiFpFwuUpdateIndType.TargetData = 0x0ffffffffl & buffer.getInt() ;
		
		apiFpFwuUpdateIndType.FwuMode = buffer.get();
		
		buffer.get(apiFpFwuUpdateIndType.LinkDate);
		// Like the notification parser, startAddr and size are widened from signed ints, while
		// TargetData above is masked to unsigned.
		apiFpFwuUpdateIndType.Range.startAddr = buffer.getInt();
		apiFpFwuUpdateIndType.Range.size = buffer.getInt();
		
		return apiFpFwuUpdateIndType;
	}

	
	

	
	
	/** for rtx command crc32
	 * 	
		typedef struct ApiFwuCrc32IndType
		{
			FwuTerminalIdType  DeviceNr;
			uint32             PrvContext;
			uint32             Address;
			uint8              CrcSizesCount;
			uint16             CrcSizes[1];
		
		} ApiFwuCrc32IndType;
	 * 
	 * */
	public static ApiFwuCrc32IndType parseApiFwuCrc32IndType(ByteBuffer buffer)
	{
		ApiFwuCrc32IndType apiFwuCrc32IndType = new ApiFwuCrc32IndType();
		
		// The command type is fixed; the wire starts at DeviceNr, and the message takes 11 + 2 ×
		// count bytes.
		apiFwuCrc32IndType.commandType = 20244;
				
		apiFwuCrc32IndType.DeviceNr.deviceNr = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		// PrvContext and Address are read in the buffer's current order, which this method does
		// not set.
		apiFwuCrc32IndType.PrvContext  = buffer.getInt();
		apiFwuCrc32IndType.Address = buffer.getInt();
		
		apiFwuCrc32IndType.CrcSizesCount  = buffer.get();
		// Masking makes the count 0..255, so a byte of 0xFF gives 255 entries. A count of 0 yields
		// an empty array and no further reads. If fewer than 2 × count bytes remain, the loop
		// stops with BufferUnderflowException.
		int crcSizesCount = apiFwuCrc32IndType.CrcSizesCount & 0xff;
		apiFwuCrc32IndType.CrcSizes = new int[crcSizesCount];
		for(int i = 0; i < crcSizesCount; i++)
		{
			// Each size is an unsigned 16-bit value built low byte first; for example, bytes 0x00,
			// 0x01 give 256.
			apiFwuCrc32IndType.CrcSizes[i] =  (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		}
		return apiFwuCrc32IndType;
		
	}
	
	/**
	 * 	typedef struct ApiFpFwuGetBlockIndType
		{
			FwuTerminalIdType  DeviceNr;
			uint32             PrvContext;
			uint32             Address;
			uint32             Size;
		
		} ApiFpFwuGetBlockIndType;
	 */
	public static ApiFpFwuGetBlockIndType parseApiFpFwuGetBlockIndType(ByteBuffer buffer)
	{
		
		ApiFpFwuGetBlockIndType apiFpFwuGetBlockIndType = new ApiFpFwuGetBlockIndType();
		// The command type is fixed. The message is 14 bytes: a hand-decoded two-byte DeviceNr,
		// then three getInt values in the buffer's current order, stored signed.
		apiFpFwuGetBlockIndType.commandType = 20231;
		apiFpFwuGetBlockIndType.DeviceNr.deviceNr = (buffer.get() & 0xff) + (buffer.get() << 8 & 0xffff);
		apiFpFwuGetBlockIndType.PrvContext  = buffer.getInt();
		apiFpFwuGetBlockIndType.Address = buffer.getInt();
		apiFpFwuGetBlockIndType.Size  = buffer.getInt();
		return apiFpFwuGetBlockIndType;
	}
	

	/**
	 *  typedef struct ApiFpFwuCompleteIndType
	 *	{
	 *
	 *  	    uint32         PrvContext;
	 *
	 *	} ApiFpFwuCompleteIndType;
	 */
	public static ApiFpFwuCompleteIndType parseApiFpFwuCompleteIndType(ByteBuffer buffer)
	{
		
		ApiFpFwuCompleteIndType apiFpFwuCompleteIndType = new ApiFpFwuCompleteIndType();
		// Only PrvContext is on the wire: 4 bytes, read in the buffer's current order.
		apiFpFwuCompleteIndType.commandType = 20235;
		apiFpFwuCompleteIndType.PrvContext  = buffer.getInt();
		
		return apiFpFwuCompleteIndType;
	}
}
