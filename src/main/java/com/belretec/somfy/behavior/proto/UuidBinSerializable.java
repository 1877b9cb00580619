/*
 * Holds a 128-bit value as two longs and writes it as 16 bytes: all of msb first, then lsb, each
 * from its most significant byte down, which matches getSize returning 16.
 */
package com.belretec.somfy.behavior.proto;

import java.io.IOException;
import java.io.OutputStream;

public class UuidBinSerializable implements IBinarySerializable {
	
	private long msb;
	private long lsb;

	public UuidBinSerializable(long msb, long lsb) {
		this.msb = msb;
		this.lsb = lsb;
	}

	@Override
	public void serialize(OutputStream os) throws IOException {
    	// Each shift brings the wanted byte to the bottom, and & 0xFF drops the sign-extended
    	// bits; an msb of 0x0102030405060708 is written as 01 02 03 04 05 06 07 08.
    	os.write((int)(msb >> 56) & 0xFF);
    	os.write((int)(msb >> 48) & 0xFF);
    	os.write((int)(msb >> 40) & 0xFF);
    	os.write((int)(msb >> 32) & 0xFF);
    	os.write((int)(msb >> 24) & 0xFF);
    	os.write((int)(msb >> 16) & 0xFF);
    	os.write((int)(msb >> 8) & 0xFF);
    	os.write((int)(msb & 0xFF));

    	os.write((int)(lsb >> 56) & 0xFF);
    	os.write((int)(lsb >> 48) & 0xFF);
    	os.write((int)(lsb >> 40) & 0xFF);
    	os.write((int)(lsb >> 32) & 0xFF);
    	os.write((int)(lsb >> 24) & 0xFF);
    	os.write((int)(lsb >> 16) & 0xFF);
    	os.write((int)(lsb >> 8) & 0xFF);
    	os.write((int)(lsb & 0xFF));
	}

    @Override
	public String toString() {
		return "UuidBinSerializable [msb=" + msb + ", lsb=" + lsb + "]";
	}

	@Override
	public int getSize() {
		return 16;
	}
}
