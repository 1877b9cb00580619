/*
 * Holds a parsed handshake reply and the key used to request it. Each key setter stores the full
 * key and also a one-byte XOR of its low 32 bits in the matching xor field. Those fields therefore
 * match their keys only when the keys are set through the setters.
 */
package com.belretec.somfy.behavior.proto.commands;

import com.belretec.somfy.model.DeviceID;

public class HandshakeCommandData {
	public byte errCode;
	public byte xorHandshakeResKey;
	public byte xorEncryptionKey;
	public DeviceID deviceId;
	private long handshakeResKey;

	public HandshakeCommandData(){

	}

	public void setHandshakeResKey(long handshakeResKey) {
		this.handshakeResKey = handshakeResKey;
		this.xorHandshakeResKey = getEncryptDecryptByte(handshakeResKey);
	}

	private long encryptionKey;

	public void setEncryptionKey(long encryptionKey) {
		this.encryptionKey = encryptionKey;
		this.xorEncryptionKey = getEncryptDecryptByte(encryptionKey);
	}

	public void setDeviceId(DeviceID deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String toString() {
		return "Handshake Command ErrorCode="+errCode+"\n"+"Handshake Key="+handshakeResKey+"\n"+"EncryptionKey Key="+encryptionKey; 
	}


	/**
	 * Example: key 0x11223344 gives 0x11 ^ 0x22 ^ 0x33 ^ 0x44 = 0x44; bits above 32 are ignored.
	 */
	private static byte getEncryptDecryptByte(long key){        	
		byte first =  (byte)((byte)(key));
		byte second =  (byte)(((byte)(key >> 24 )));
		byte third  =  (byte)(((byte)(key >> 16 )));
		byte fourth =  (byte)(((byte)(key >> 8 )));
		byte xor1 = (byte) (second ^ third);
        byte xor2 = (byte) (fourth ^ xor1);
        return (byte)(xor2 ^ first);        	
    }

}
