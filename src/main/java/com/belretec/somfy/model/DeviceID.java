/*
 * Wraps exactly four identifier bytes with content-based equals and hashCode, so instances built
 * from equal bytes match as map keys. toString and getDeviceId print the bytes from last to first
 * in hex. toLong and fromLong pack them little-endian into the low 32 bits of a long.
 */
package com.belretec.somfy.model;

import java.security.InvalidParameterException;
import java.util.Arrays;

public final class DeviceID {
	private byte[] idBytes; 
	public final static int LEN=4;
	
	public DeviceID(byte[] id) {
		// Null or any length other than LEN throws InvalidParameterException.
		if (id==null || id.length != LEN) {
			throw new InvalidParameterException("Invalid Device ID length: " + (id == null ? "null" : String.valueOf(id.length)) 
					+". Expected " + LEN + " bytes.");
		}
		idBytes = id;
	}
	
	public byte[] getIdBytes() {
		// Returns a copy, so changing the result leaves this ID unchanged.
		return Arrays.copyOf(idBytes, idBytes.length);
	}
	
	public String toString()
	{
		StringBuffer strHexId = new StringBuffer(idBytes.length*2);
		// Last byte first, so stored bytes 88,77,66,55 print as "55667788", the same digits as
		// toLong in hex.
		for (int i = idBytes.length -1 ; i >= 0 ; i--) {
			strHexId.append(String.format("%02X", idBytes[i]));
		}
		
		return "DeviceID [" + strHexId + "]";
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(idBytes);
        return result;
    }

	@Override
	public boolean equals(Object obj)
	{
        if (this == obj)
        	return true;
        if (obj == null)
        	return false;
        if (getClass() != obj.getClass())
        	return false;
        DeviceID other = (DeviceID)obj;
        if (!Arrays.equals(idBytes, other.idBytes))
        	return false;
        return true;
	}
	
	// Little-endian: byte i goes to bits i*8..i*8+7.
	public long toLong() {
		
		
		
		long res= 0 ;
		for (int i =0; i<idBytes.length ;i++) { 
			int shift=i*8;
			long x= idBytes[i];
			// The mask drops the sign extension of negative bytes: byte 0x88 becomes long -120,
			// and masking keeps only 0x88 at position i.
			long m= (x<<shift)&(0xFFL<<shift);
			
			res |= m;
		}
		
		
		return res;
	}
	
	/**
	 * Only the low 32 bits survive: 0x1122334455667788 gives bytes 88,77,66,55, and toLong then
	 * returns 0x55667788.
	 */
	public static DeviceID fromLong(long id) {
		byte[] b= new byte[LEN];
		for (int i =0; i<b.length ;i++) {
			b[i]=(byte)((id>>(i*8))&0xFFL);
		}
		return new DeviceID(b);
	}
	
	public static void main(String[] args) {
		DeviceID id = DeviceID.fromLong(0x1122334455667788L);
		System.out.println("init: "+id+" long: "+String.format("%X", id.toLong()));
		DeviceID id2 = DeviceID.fromLong(id.toLong());
		System.out.println("dble: "+id2);
	}
	
	
	
	public String getDeviceId() 
	{	
		StringBuffer strBuff = new StringBuffer(idBytes.length*2);
		for (int i = idBytes.length -1 ; i >= 0 ; i--) {
			strBuff.append(String.format("%02X", idBytes[i]));
		}
		return strBuff.toString();
	}
	
	public static boolean isBlockedDevice(DeviceID devID) {
		String strDeviceID = devID.getDeviceId();
		// The hex string puts the highest byte first, so this tests whether the top two bytes are
		// 0xCC, e.g. toLong 0xCCCC1234; a null devID throws.
		if( strDeviceID.startsWith("CCCC") )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
