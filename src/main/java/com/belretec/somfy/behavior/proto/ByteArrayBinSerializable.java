package com.belretec.somfy.behavior.proto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ByteArrayBinSerializable implements IBinarySerializable {

	private byte[] data;

	/**
	 * Writes exactly len bytes: longer data is cut, shorter data is padded with zeros.
	 */
	public ByteArrayBinSerializable(byte[] data, int len) {
		this.data = Arrays.copyOf(data, len);
	}

	@Override
	public void serialize(OutputStream os) throws IOException {
		os.write(data);
	}

	@Override
	public String toString() {
		return "ByteArrayBinSerializable [data=" + CmdTest.binArrayToString(data) + "]";
	}

	@Override
	public int getSize() {
		return data.length;
	}
}
