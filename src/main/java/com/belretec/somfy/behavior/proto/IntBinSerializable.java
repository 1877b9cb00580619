/*
 * Writes a u32 payload field as four bytes. It takes a long so that unsigned values above
 * Integer.MAX_VALUE fit. Example: 0x12345678 goes out as 78 56 34 12.
 */
package com.belretec.somfy.behavior.proto;

import java.io.IOException;
import java.io.OutputStream;

public class IntBinSerializable implements IBinarySerializable {

	private long intValue;

	public IntBinSerializable(long intValue) {
		// Only the low 32 bits are written.
		this.intValue = (intValue & 0xFFFFFFFFL);
	}

	@Override
	public void serialize(OutputStream os) throws IOException {
		// Little-endian, low byte first, as the device's replies.
		os.write((int) (intValue & 0xFF));
		// The shift comes before the int cast, so bits 32 and above never reach the written byte.
		os.write((int) (intValue >> 8) & 0xFF);
		os.write((int) (intValue >> 16) & 0xFF);
		os.write((int) (intValue >> 24) & 0xFF);
	}

	@Override
	public String toString() {
		return "IntBinSerializable [intValue=" + intValue + "]";
	}

	@Override
	public int getSize() {
		return 4;
	}
}
