/*
 * Holds constants, size helpers and enums for the firmware-update exchange. The flag values are
 * single bits, and the size helpers add fixed byte counts for message layouts. The enums either
 * rely on ordinal positions or store explicit codes as bytes. Only ApiFwuModeType offers a lookup
 * from a received byte back to a constant.
 */
package com.belretec.somfy.behavior.proto.commands.RTX;

public class RtxFmuUtils {

    /**
     * The three flags are distinct bits, so they combine with OR; for example, LOGGING | REPEAT =
     * 5.
     */
    public static final int FWUAPI_FLAG_LOGGING = 1;    /* Log interactions * */
    public static final int FWUAPI_FLAG_NOTIMER = 2;    /* Disable timer * * */
    public static final int FWUAPI_FLAG_REPEAT = 4;	    /* Enable repeat */

    public static final int MAX_DEVICES = 32;              /* Maximum number of devices * */
    /**
     * Byte size of a terminal id as counted by SizeOf_API_FP_FWU_DEVICE_NOTIFY_IND, which is the
     * only code here that reads it.
     */
    private static int FwuTerminalIdType = 2;


    /**
     * Sums the fixed parts: 3 + 2 + 4 + 4 + 1 + 1 + 8 = 23 bytes with the current terminal id
     * size.
     */
    public static int SizeOf_API_FP_FWU_DEVICE_NOTIFY_IND() {
        return  3                                           +
                FwuTerminalIdType                           +
                4/*uint32_t version;*/             +
                4/*uint32_t crc;*/                 +
                1/*uint8_t  status;*/              +
                1/*uint8_t  feature;*/             +
                ApiFwuRangeType_SizeOf();
    }

    private static int ApiFwuRangeType_SizeOf() {
        return 2 * 4;
    }

    public static int SizeOf_API_FP_FWU_ENABLE_CFM() {
        return 4;
    }

    /**
     * Positions follow the comments, 0 to 12, so PDS_MAX has ordinal 13, the count of statuses
     * before it; inserting a constant shifts every later ordinal.
     */
    public enum PrvDeviceStatusType
    {
        /*    0        1       2       3       4       5       6       7	  */
        PDS_UP_TO_DATE,
        PDS_NO_FILES_FOUND,
        PDS_NO_FILES_MATCHING,
        PDS_UPDATE_PENDING,
        PDS_UPDATE_IN_PROGRESS,
        PDS_NO_DEVICE,
        PDS_NO_RESPONSE,
        PDS_UNKNOWN,

        /*    8        9       10      11      12      13     		*/
        PDS_NO_CAPABILITY,
        PDS_BLOCKED,
        PDS_CONNECTED,
        PDS_NOT_CONNECTED,
        PDS_PENDING,

        PDS_MAX
    }

    /**
     * FPS_MAX has ordinal 6, one past the last state.
     */
    public enum PrvStateType
    {
        /*    0         1            2         3          */
        FPS_DISABLED,
        FPS_WAIT_ENABLE_CFM,
        FPS_WAIT_DEV0,
        FPS_ENABLED,

        /*   4           5        */
        FPS_WAIT_COMPLETE_IND,
        FPS_WAIT_RESET_IND,
        FPS_MAX
    }

    public enum PrvDeviceProgressType
    {
        /*    0            1          2          */
        PDP_CHECKING,
        PDP_WRITING,
        PDP_VERIFYING,
        PDP_MAX
    }

    /**
     * Each code equals the constant's ordinal from RSS_SUCCESS through RSS_COUNT (52), except
     * RSS_MAX, whose 255 is stored as the byte -1.
     */
    public enum RsStatusType
    {
        RSS_SUCCESS(0),
        RSS_NOT_SUPPORTED(1),
        RSS_BAD_ARGUMENTS(2),
        RSS_BAD_ADDRESS(3),
        RSS_BAD_FUNCTION(4),
        RSS_BAD_HANDLE(5),
        RSS_BAD_DATA(6),
        RSS_BAD_LENGTH(7),
        RSS_NO_MEMORY(8),
        RSS_NO_DEVICE(9),
        RSS_NO_DATA(10),
        RSS_RETRY(11),
        RSS_NOT_READY(12),
        RSS_IO(13),
        RSS_CRC(14),
        RSS_CANCELLED(15),
        RSS_RESET(16),
        RSS_PENDING(17),
        RSS_BUSY(18),
        RSS_TIMEOUT(19),
        RSS_OVERFLOW(20),
        RSS_NOT_FOUND(21),
        RSS_STALLED(22),
        RSS_DENIED(23),
        RSS_REJECTED(24),
        RSS_AMBIGUOUS(25),
        RSS_NO_RESOURCE(26),
        RSS_NOT_CONNECTED(27),
        RSS_OFFLINE(28),
        RSS_REMOTE_ERROR(29),
        RSS_NO_CAPABILITY(30),
        RSS_FILE_ACCESS(31),
        RSS_DUPLICATE(32),
        RSS_LOGGED_OUT(33),
        RSS_ABNORMAL_TERMINATION(34),
        RSS_FAILED(35),
        RSS_UNKNOWN(36),
        RSS_BLOCKED(37),
        RSS_NOT_AUTHORIZED(38),
        RSS_PROXY_CONNECT(39),
        RSS_INVALID_PASSWORD(40),
        RSS_FORBIDDEN(41),
        RSS_MISSING_PARAMETER(42),
        RSS_SPARE_2B(43),
        RSS_SPARE_2C(44),
        RSS_SPARE_2D(45),
        RSS_SPARE_2E(46),
        RSS_SPARE_2F(47),
        RSS_UNAVAILABLE(48),
        RSS_NETWORK(49),
        RSS_NO_CREDITS(50),
        RSS_LOW_CREDITS(51),
        RSS_COUNT(52),
        RSS_MAX(255);

        private final byte statusCode;

        RsStatusType(int code) {
            // The cast keeps the low 8 bits, so 255 reads back as -1; use code & 0xff to get the
            // value in 0..255.
            statusCode = (byte) code;
        }

        public byte getStatusCode() {
            return statusCode;
        }
    }

    public enum ApiFwuModeType
    {
        AFM_FWU(0),
        AFM_MAIN(1),
        AFM_AUX(16),
        AFM_UNSPECIFIED(255);

        private final byte modeType;

        ApiFwuModeType(int code) {
            modeType = (byte) code;
        }

        public byte getStatusCode() {
            return modeType;
        }

        /**
         * Masks to 0..255 first so a negative byte compares correctly: byte -1 becomes 255 and,
         * like any code other than 0, 1 or 16, maps to AFM_UNSPECIFIED, while 16 maps to AFM_AUX.
         */
        public static ApiFwuModeType fromCode(byte b) {
            int code = b & 0xff;
            if (code != 0) {
                if (code != 1) {
                    if (code != 16) {
                        return AFM_UNSPECIFIED;
                    }
                    return AFM_AUX;
                }
                return AFM_MAIN;
            }
            return AFM_FWU;
        }
    }

    /**
     * The feature codes are the distinct bits 1, 2 and 4, so a combined value such as 6 can be
     * tested bit by bit.
     */
    public enum ApiFwuFeaturesType
    {
        AFF_STANDARD(1),
        AFF_MULTI_CRC(2),
        AFF_CRC32(4);

        private final byte featuresType;

        ApiFwuFeaturesType(int code) {
            featuresType = (byte) code;
        }

        public byte getStatusCode() {
            return featuresType;
        }
    }
}
