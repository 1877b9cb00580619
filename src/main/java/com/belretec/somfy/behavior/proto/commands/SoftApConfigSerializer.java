/*
 * Converts soft access point network settings between NetConfig and a byte layout.
 * serializeNetConfig turns the settings and a PIN into an ordered field list.
 * parseGetSoftApResponse reads an error byte and the PIN, hands the network block to
 * parseSoftApConfig, then reads a counted list of scanned SSIDs. Both parsers set the caller's
 * buffer to little-endian and advance its position.
 */
package com.belretec.somfy.behavior.proto.commands;

import android.text.TextUtils;
import android.util.Log;

import com.belretec.somfy.behavior.SoftApConfig;
import com.belretec.somfy.behavior.proto.ByteArrayBinSerializable;
import com.belretec.somfy.behavior.proto.ByteBinSerializable;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.IntBinSerializable;
import com.belretec.somfy.behavior.proto.ShortBinSerializable;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.NetConfig;
import com.belretec.somfy.model.SoftApWifiNetworks;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SoftApConfigSerializer {

    /**
     * Fields are appended in the order parseGetSoftApResponse reads them back: the PIN first, then
     * the block parseSoftApConfig parses, which is the SSID in 32 bytes plus a zero, the key in 64
     * plus a zero, the packed type byte, four address ints, and latitude and longitude.
     */
    public static List<IBinarySerializable> serializeNetConfig(NetConfig netConfigurations, short PIN) {

        List<IBinarySerializable> data = new LinkedList<>();

        data.add(new ShortBinSerializable(PIN));
        // Strings are encoded with the platform default charset at widths of 32 and 64, which
        // together with the zero bytes match the 33 and 65 bytes the parser reads.
        data.add(new ByteArrayBinSerializable(netConfigurations.getSSID().getBytes(), 32));
        data.add(new ByteBinSerializable(0)); //needed for null byte

        data.add(new ByteArrayBinSerializable(netConfigurations.getWifiKey().getBytes(), 64));
        data.add(new ByteBinSerializable(0)); //needed for null byte

        // low two bits: security type, bit 2: connection type
        data.add(new ByteBinSerializable(netConfigurations.getSecurityType() |
                (netConfigurations.getConnectionType() << 2)));

        data.add(new IntBinSerializable(netConfigurations.getNumIp()));
        data.add(new IntBinSerializable(netConfigurations.getNumMask()));
        data.add(new IntBinSerializable(netConfigurations.getNumGw()));
        data.add(new IntBinSerializable(netConfigurations.getNumDns()));
        // Coordinates are sent as raw IEEE 754 bits in an int, and the parser turns them back into
        // floats with getFloat.
        data.add(new IntBinSerializable(Float.floatToRawIntBits(netConfigurations.getLat())));
        data.add(new IntBinSerializable(Float.floatToRawIntBits(netConfigurations.getLon())));

        return data;
    }

    public static NetConfig parseSoftApConfig(ByteBuffer r) throws ParseException {
        try {
            r.order(ByteOrder.LITTLE_ENDIAN);
            NetConfig response = new NetConfig(DeviceID.fromLong(0));
            byte[] data = new byte[65];

            /*SSID*/

            try {
                // Decodes all 33 bytes and keeps the text before the first zero, or the first 32
                // characters if there is none; the bytes "Home" followed by zeros give "Home".
                r.get(data, 0, 33);
                response.setSSID(new String(data, 0, 33));
                int terminatorPos = response.getSSID().indexOf(0);
                response.setSSID(response.getSSID().substring(0, terminatorPos == -1 ? 32 : terminatorPos));
            } catch (Exception e) {
                response.setSSID("");
            }
            /*key*/

            try {
                r.get(data, 0, 65);
                response.setWifiKey(new String(data, 0, 65));
                int terminatorPos = response.getWifiKey().indexOf(0);
                response.setWifiKey(response.getWifiKey().substring(0, terminatorPos == -1 ? 64 : terminatorPos));
            } catch (Exception e) {
                response.setWifiKey("");
            }

            byte temp = r.get(); // security type and connection type
            // Byte 6 unpacks to security 2 and connection 1; a security value above 3 would spill
            // into bit 2 when packed.
            response.setSecurityType(temp & 3);
            response.setConnectionType((temp >> 2) & 1);
            r.get(data, 0, 4);
            response.setIp(String.format("%d.%d.%d.%d", data[3] & 0xff, data[2] & 0xff, data[1] & 0xff, data[0] & 0xff));

            r.get(data, 0, 4);
            response.setNetworkMask(String.format("%d.%d.%d.%d", (short) data[3] & 0xff, (short) data[2] & 0xff, (short) data[1] & 0xff, (short) data[0] & 0xff));

            r.get(data, 0, 4);
            response.setGateway(String.format("%d.%d.%d.%d", (short) data[3] & 0xff, (short) data[2] & 0xff, (short) data[1] & 0xff, (short) data[0] & 0xff));

            r.get(data, 0, 4);
            response.setDns(String.format("%d.%d.%d.%d", (short) data[3] & 0xff, (short) data[2] & 0xff, (short) data[1] & 0xff, (short) data[0] & 0xff));
            // Running out of bytes here throws BufferUnderflowException, which the catch below
            // turns into a ParseException.
            response.setLat(r.getFloat());
            response.setLon(r.getFloat());


            return response;

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            System.out.println("Error while parsing GetSoftApConfigResponse " + e.toString());

            throw new ParseException("Buffer underflow while parsing SoftApConfig");
        }
    }

    public static SoftApConfig parseGetSoftApResponse(ByteBuffer r) throws ParseException {
        try {
            r.order(ByteOrder.LITTLE_ENDIAN);
            byte errcode = r.get();
            System.out.println("Errcode: " + errcode);

            // Any error byte other than zero ends parsing before the PIN is read.
            if (errcode != (byte) 0x00)
                throw new ParseException("Invalid response found for soft Ap get command");

            short pin = r.getShort();

            NetConfig softApWifiNetworks = parseSoftApConfig(r);

            softApWifiNetworks.setPIN(pin);


            byte size = r.get();

            System.out.println("Ssid count: " + size + ". bytes remaining: " + r.remaining() + " vs. needed " + size * 33);
            // The count is a signed byte, so 128 to 255 read as negative and are treated as zero;
            // at most 127 entries are read.
            if (size < 0)
                size = 0;

            Log.d("parseGetSoftApResponse", "ssidCount : " + size + " Used " + r.position() + " remaining : " + r.remaining());

            ArrayList<SoftApWifiNetworks> ssids = new ArrayList<>();
            String ssid;
            String percentage;
            byte[] temp;

            List<String> set = new LinkedList<>();
            // each 33-byte SSID may be followed by one extra byte, read as the percentage when the buffer is long enough
            boolean hasExtraByte = r.remaining() >= size + size * 33;

            // The extra-byte test needs size*34 bytes: with 3 SSIDs, 102 remaining bytes means
            // every entry has a percentage byte, while 99 means none do.
            for (int i = 0; i < size; i++) {
                temp = new byte[33];
                r.get(temp);
                // A percentage byte is kept as its signed decimal text, so 0x50 gives "80" and
                // 0xC8 gives "-56"; it stays null when entries have no extra byte.
                percentage = null;
                if (hasExtraByte)
                    percentage = "" + r.get();
                ssid = new String(temp);
                int terminatorPos = ssid.indexOf(0);
                ssid = ssid.substring(0, terminatorPos == -1 ? 32 : terminatorPos);
                // Blank and repeated SSIDs are skipped; for a repeat, the first entry and its
                // percentage are kept.
                if (ssid != null && !TextUtils.isEmpty(ssid.trim()) && !set.contains(ssid)) {
                    set.add(ssid);
                    ssids.add(new SoftApWifiNetworks(ssid, percentage));
                }
            }
            Log.d("parseGetSoftApResponse", "Used " + r.position() + " remaining : " + r.remaining());

            System.out.println("Used " + r.position() + " out of " + r.limit());
            SoftApConfig response = new SoftApConfig(pin, softApWifiNetworks, ssids);

            return response;

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            System.out.println("Error while parsing GetSoftApConfigResponse " + e.toString());

            throw new ParseException("Buffer underflow while parsing GetSoftApResponse");
        }catch (Exception e){
            e.printStackTrace();
            System.out.println("Error while parsing GetSoftApConfigResponse " + e.toString());

            throw new ParseException("Buffer underflow while parsing GetSoftApResponse");
        }
    }
}
