/*
 * Writes a one-byte field. The constructor keeps only the low 8 bits, so 0x1FF and -1 both
 * serialize as 0xFF.
 */
package com.belretec.somfy.behavior.proto;

import java.io.IOException;
import java.io.OutputStream;

public class ByteBinSerializable implements IBinarySerializable {

	private int byteValue;

	public ByteBinSerializable(int byteValue) {
		this.byteValue = (byteValue & 0xFF);
	}

	@Override
	public void serialize(OutputStream os) throws IOException {
		os.write(byteValue);
	}

	@Override
	public String toString() {
		return "ByteBinSerializable [byteValue=" + byteValue + "]";
	}

	@Override
	public int getSize() {
		return 1;
	}
}
