package com.belretec.somfy.behavior.proto;

public class CmdTest {

	/** Hex dump for logs: bytes 01 AB give "01 AB". */
	public static String binArrayToString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (byte b : data) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
