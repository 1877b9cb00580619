package com.belretec.somfy.behavior.proto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One field of a command's payload: writes itself and tells how many bytes it writes.
 */
public interface IBinarySerializable {
	void serialize(OutputStream os) throws IOException;

	int getSize();
}
