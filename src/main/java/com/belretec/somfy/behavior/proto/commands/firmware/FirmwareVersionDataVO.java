package com.belretec.somfy.behavior.proto.commands.firmware;

/**
 * Value object representing the cola slot information reported by a device.
 */
public class FirmwareVersionDataVO {

    /**
     * Non-zero indicates there was an error in preparing the data.
     */
    public byte errCode;

    /**
     * The index of the free slot; the other slot is in use.
     */
    public byte freeSlot;

    /**
     * Data related to slot 1.
     */
    public ColaSlotDataVO slot1;

    /**
     * Data related to slot 2.
     */
    public ColaSlotDataVO slot2;

    /**
     * Returns the version of the slot in use as major.minor, zero-padding the minor to two digits.
     * For example, major 2 with minor 5 gives "2.05", and minor 12 gives "2.12". Call only when
     * errCode is 0, because a slot may be null otherwise.
     */
    public String getInUseVersion() {
        if (freeSlot == 0) {
            return slot2.majorVersion + (slot2.minorVersion >= 10 ? "." : ".0") + slot2.minorVersion;
        }
        else {
            return slot1.majorVersion + (slot1.minorVersion >= 10 ? "." : ".0") + slot1.minorVersion;
        }
    }

    /**
     * A freeSlot of 0 means slot 1 is free; any other value means slot 2 is free.
     */
    public String getFreeSlotUUID() {
        if (freeSlot == 0) {
            return slot1.uuid;
        }
        else {
            return slot2.uuid;
        }
    }

    @Override
    public String toString() {
        return "Firmware version data: errCode=" + errCode + "\n freeSlot=" + freeSlot + "\n" + slot1 + "\n" + slot2;
    }

    /**
     * Fields are package-private so that FirmwareVersionSerializer can fill them.
     */
    public static class ColaSlotDataVO {
        String uuid;
        byte majorVersion;
        byte minorVersion;
        long size;
        String md5;
        long lastUpdated;

        @Override
        public String toString() {
            return "UUID=" + uuid + " version=" + majorVersion + "." + minorVersion + " size=" + size + " md5=" + md5 + "lastUpdated=" + lastUpdated;
        }
    }
}
