/*
 * Wraps a 16-bit value and writes it as two bytes, low byte first, so getSize is always 2.
 */
package com.belretec.somfy.behavior.proto;

import java.io.IOException;
import java.io.OutputStream;

public class ShortBinSerializable implements IBinarySerializable {
	
	private int shortValue;
	
	public ShortBinSerializable(int shortValue) {
		// Only the low 16 bits are kept, so 0x12345 is stored as 0x2345.
		this.shortValue = (shortValue & 0xFFFF);
	}

	@Override
	public void serialize(OutputStream os) throws IOException {
    	// For 0x1234 the stream gets 0x34 and then 0x12.
    	os.write((shortValue & 0xFF));
    	os.write((shortValue >> 8) & 0xFF);
	}

    @Override
	public String toString() {
		return "ShortBinSerializable [shortValue=" + shortValue + "]";
	}

	@Override
	public int getSize() {
		return 2;
	}

	
}
