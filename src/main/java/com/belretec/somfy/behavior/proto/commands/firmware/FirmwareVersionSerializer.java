package com.belretec.somfy.behavior.proto.commands.firmware;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Utility class that turns the cola info bytes returned by a device into an object model representing
 * the data. The format of the data is presented in the {@link FirmwareVersionDataVO} class. The serializer
 * will handle turning the wire datatypes of UUIDs into canonical UUID strings, in addition to any endian-ness conversion.
 */
public class FirmwareVersionSerializer {

    private static final String logTag = "ColaVersionSerializer";

    /**
     * Turn the cola info bytes into an object model. If the error code is zero, both slots and the
     * free slot index are read; a failure while parsing a slot sets the error code to 1.
     */
    public static FirmwareVersionDataVO parseFirmwareInfoData(ByteBuffer data) {
        // A full reply is 86 bytes: one error byte, two 42-byte slot records and one free-slot
        // byte.
        FirmwareVersionDataVO vo = new FirmwareVersionDataVO();
        // When the error byte is non-zero nothing more is read, and slot1, slot2 and freeSlot stay
        // unset.
        vo.errCode = data.get();
        if (vo.errCode == 0) {
            try {
                vo.slot1 = parseFirmwareSlotData(data);
            }
            catch (Exception e) {
                // A buffer that is too short throws, and that is reported as errCode 1. A failure
                // in slot 2 still leaves slot1 filled.
                vo.errCode = 1;
                return vo;
            }
            try {
                vo.slot2 = parseFirmwareSlotData(data);
            }
            catch (Exception e) {
                vo.errCode = 1;
                return vo;
            }
            // The free-slot index follows both slot records.
            vo.freeSlot = data.get();
        }
        return vo;
    }

    /**
     * Parse one slot of data at the head of the byte buffer: the UUID, the version, the size,
     * the MD5 and the last update time.
     */
    private static FirmwareVersionDataVO.ColaSlotDataVO parseFirmwareSlotData(ByteBuffer data) {
        // Each slot record is 42 bytes: 16 for the UUID, 1 minor, 1 major, 4 size, 16 MD5 and 4
        // last-updated.
        FirmwareVersionDataVO.ColaSlotDataVO vo = new FirmwareVersionDataVO.ColaSlotDataVO();
        // The UUID halves are read big-endian so the string comes out in canonical order; the
        // numeric fields that follow are little-endian.
        data.order(ByteOrder.BIG_ENDIAN);
        long part1 = data.getLong();
        long part2 = data.getLong();
        data.order(ByteOrder.LITTLE_ENDIAN);
        UUID u = new UUID(part1, part2);
        vo.uuid = u.toString();
        // Minor precedes major on the wire.
        vo.minorVersion = data.get();
        vo.majorVersion = data.get();
        vo.size = data.getInt();
        // The 16-byte MD5 is read like the UUID and rendered in UUID string form, with hyphens
        // after 8, 4, 4 and 4 hex digits.
        data.order(ByteOrder.BIG_ENDIAN);
        part1 = data.getLong();
        part2 = data.getLong();
        data.order(ByteOrder.LITTLE_ENDIAN);
        u = new UUID(part1, part2);
        vo.md5 = u.toString();
        // The 4-byte value is read as a signed int, so values of 2^31 and above come out negative;
        // size is read the same way.
        vo.lastUpdated = data.getInt();
        // The buffer is left in little-endian order when this returns.
        return vo;
    }

}
