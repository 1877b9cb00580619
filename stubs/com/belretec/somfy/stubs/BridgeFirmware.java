package com.belretec.somfy.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stands in for the firmware store of the myLink bridge (a device; see BridgeStandIn): two "cola"
 * image slots, one in use and one free, filled through the open / push / close commands
 * (24578-24580) and checked against the MD5 the app sends. It also gives the firmware bits of the
 * status datagram and the version fields of the info reply.
 *
 * An RTX v2 bridge is updated instead through its firmware-update port (serveRtxUpdate): two flash
 * banks of its hardware ("WRT2"), one running; it names the other in the update indication, asks
 * for the image blocks of that range piece by piece, checks the CRC32 of what it got against the
 * app's and then runs the new bank. (PROTOCOL.md, FirmwareManagerV2: u16 length, u16 code, payload.)
 */
public class BridgeFirmware {

	/** Error code for a firmware command the store cannot take (no open slot, wrong slot, bad image). */
	static final int ERR_REFUSED = 6;

	static class Slot {
		byte[] uuid = new byte[16];
		int minor, major, size, lastUpdated;
		byte[] md5 = new byte[16];
		byte[] image = new byte[0];
	}

	/** RTX v2 flash: hardware id, the banks' addresses and size, the running bank and what each holds. */
	static final byte[] V2_HARDWARE = "WRT2".getBytes(StandardCharsets.US_ASCII);
	static final int[] V2_BANKS = {0x00020000, 0x00100000};
	static final int V2_BANK_SIZE = 0x10000;
	int v2Bank;
	final byte[][] v2Flash = new byte[2][V2_BANK_SIZE];

	final Slot[] slots = {new Slot(), new Slot()};
	int freeSlot = 1;
	/** RTX v2 build number and date, reported by get info. */
	int build;
	boolean requiresUpdate, updating;
	private Slot opening;
	private int received;

	/** Slot 0 runs firmware major.minor; slot 1 is free and empty. */
	BridgeFirmware(byte[] deviceId, int major, int minor, int build) {
		for (int i = 0; i < 2; i++) {
			UUID u = UUID.nameUUIDFromBytes(new byte[]{deviceId[0], deviceId[1], deviceId[2], deviceId[3], (byte) i});
			ByteBuffer.wrap(slots[i].uuid).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
		}
		slots[0].major = major;
		slots[0].minor = minor;
		this.build = build;
	}

	Slot inUse() {
		return slots[1 - freeSlot];
	}

	/** The version of the image it runs, major.minor as the app prints it (4.10). */
	public synchronized String runningVersion() {
		return inUse().major + (inUse().minor < 10 ? ".0" : ".") + inUse().minor;
	}

	/** Status datagram bits: 0x08 wants an image (after a reboot), 0x10 an image is being received. */
	int statusBits() {
		return (requiresUpdate ? 0x08 : 0) | (updating ? 0x10 : 0);
	}

	/** Get info's version fields: i16 minor, i16 major, then for RTX v2 i16 build and the date y, m, d. */
	void putInfoVersion(ByteBuffer out, boolean v2) {
		out.putShort((short) inUse().minor).putShort((short) inUse().major);
		if (v2) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(inUse().lastUpdated * 1000L);
			out.putShort((short) build).put((byte) (c.get(Calendar.YEAR) % 100)).put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH));
		}
	}

	/** Answers commands 24576-24580; returns the reply payload, error byte first. */
	synchronized byte[] handle(int cmd, ByteBuffer in, StringBuilder note) {
		ByteBuffer out = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		switch (cmd) {
			case 24576: // reboot: comes back asking for an image
				requiresUpdate = true;
				note.append("reboot, waiting for an image");
				out.put((byte) 0);
				break;
			case 24577: // slot info
				out.put((byte) 0);
				for (Slot s : slots) {
					out.put(s.uuid).put((byte) s.minor).put((byte) s.major).putInt(s.size).put(s.md5).putInt(s.lastUpdated);
				}
				out.put((byte) freeSlot);
				break;
			case 24578: { // open the free slot
				byte[] uuid = new byte[16];
				in.get(uuid);
				if (!Arrays.equals(uuid, slots[freeSlot].uuid)) {
					note.append("open refused: not the free slot");
					out.put((byte) ERR_REFUSED);
					break;
				}
				opening = new Slot();
				opening.uuid = uuid;
				opening.minor = in.get() & 0xFF;
				opening.major = in.get() & 0xFF;
				opening.size = in.getInt();
				opening.image = new byte[opening.size];
				received = 0;
				updating = true;
				requiresUpdate = false;
				note.append("open slot ").append(freeSlot + 1).append(" for ").append(opening.major).append('.').append(opening.minor)
						.append(", ").append(opening.size).append(" bytes");
				out.put((byte) 0);
				break;
			}
			case 24579: { // push: takes the chunk if it continues the image, answers where to go on
				int offset = in.getInt();
				int len = in.getInt();
				if (opening == null) {
					out.put((byte) ERR_REFUSED);
					break;
				}
				if (offset == received && len >= 0 && len <= in.remaining() && received + len <= opening.size) {
					in.get(opening.image, received, len);
					received += len;
				}
				note.append("data at ").append(offset).append(", ").append(len).append(" bytes; next ").append(received);
				out.put((byte) 0).putInt(received);
				break;
			}
			case 24580: { // close: the image counts only if complete and its MD5 matches
				byte[] md5 = new byte[16];
				in.get(md5);
				if (opening == null) {
					out.put((byte) ERR_REFUSED);
					break;
				}
				boolean ok = received == opening.size && Arrays.equals(md5, md5(opening.image));
				if (ok) {
					opening.md5 = md5;
					opening.lastUpdated = (int) (System.currentTimeMillis() / 1000);
					slots[freeSlot] = opening;
					freeSlot = 1 - freeSlot;
				}
				note.append(ok ? "image complete, now running " + inUse().major + "." + inUse().minor : "image refused (size or MD5)");
				opening = null;
				updating = false;
				out.put((byte) (ok ? 0 : ERR_REFUSED));
				break;
			}
		}
		return Arrays.copyOf(out.array(), out.position());
	}

	/** The flash address of the RTX v2 bank it runs. */
	public synchronized int runningV2Bank() {
		return V2_BANKS[v2Bank];
	}

	/**
	 * One RTX v2 update on its firmware-update connection: enable, update request (it names its free
	 * bank), the file header and block ranges, the blocks it asks for, the CRC32 check, completion.
	 */
	void serveRtxUpdate(Socket sock, StringBuilder note) throws IOException {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		OutputStream out = sock.getOutputStream();
		ByteBuffer req = request(in, 20224);
		synchronized (this) {
			requiresUpdate = false;
			updating = true;
		}
		int bank = 1 - v2Bank;
		int deviceNr = 1;
		reply(out, 20225, put(64).put((byte) 0).putShort((short) 20226).put((byte) 1).putShort((short) deviceNr).put(V2_HARDWARE)
				.putInt(0).put((byte) 0).put(new byte[5]).putInt(V2_BANKS[v2Bank]).putInt(V2_BANK_SIZE));

		request(in, 20227);
		reply(out, 20228, put(64).putShort((short) 20228).putShort((short) deviceNr).put((byte) 0)
				.putShort((short) 20236).putShort((short) deviceNr).put((byte) 1).put((byte) 0)
				.putShort((short) deviceNr).put(V2_HARDWARE).putInt(0).put((byte) 0).put(new byte[5])
				.putInt(V2_BANKS[bank]).putInt(V2_BANK_SIZE));

		// the file header (FWU magic, its area for this bank) and the ranges of that area's blocks
		req = request(in, 20230);
		req.getInt();
		byte[] header = new byte[64];
		req.get(header);
		req.getInt();
		int count = req.getInt();
		ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		int areaSize = -1;
		for (int area = 0; area < 2; area++) {
			if (h.getInt(8 + area * 28) == V2_BANKS[bank] && Arrays.equals(Arrays.copyOfRange(header, 16 + area * 28, 20 + area * 28), V2_HARDWARE)) {
				areaSize = h.getInt(12 + area * 28);
			}
		}
		if (!new String(header, 0, 3, StandardCharsets.US_ASCII).equals("FWU") || areaSize < 0 || areaSize > V2_BANK_SIZE) {
			note.append("RTX update refused: no image for bank ").append(Integer.toHexString(V2_BANKS[bank]));
			return;
		}
		byte[] image = new byte[areaSize];
		for (int r = 0; r < count; r++) {
			int start = req.getInt(), size = req.getInt();
			for (int off = 0; off < size; off += 1024) {
				int len = Math.min(1024, size - off);
				reply(out, 20231, put(64).putShort((short) deviceNr).putInt(1).putInt(start + off).putInt(len));
				ByteBuffer block = request(in, 20232);
				block.position(block.position() + 8);
				int at = block.getInt() - V2_BANKS[bank], blockLen = block.getInt();
				if (at < 0 || at + blockLen > image.length || blockLen != block.remaining()) {
					note.append("RTX update refused: block outside the image");
					return;
				}
				block.get(image, at, blockLen);
			}
		}

		// the CRC32 of each 4 KB section of what it got, against the app's
		int sections = (areaSize + 4095) / 4096;
		ByteBuffer crcInd = put(64 + 2 * sections).putShort((short) deviceNr).putInt(1).putInt(V2_BANKS[bank]).put((byte) sections);
		for (int i = 0; i < sections; i++) {
			crcInd.putShort((short) Math.min(4096, areaSize - i * 4096));
		}
		reply(out, 20244, crcInd);
		ByteBuffer crcRes = request(in, 20245);
		crcRes.position(crcRes.position() + 4 + 4 + 4 + 1);
		for (int i = 0; i < sections; i++) {
			int size = crcRes.getShort() & 0xFFFF;
			CRC32 crc = new CRC32();
			crc.update(image, i * 4096, Math.min(4096, areaSize - i * 4096));
			if (size != Math.min(4096, areaSize - i * 4096) || crcRes.getInt() != (int) crc.getValue()) {
				note.append("RTX update refused: CRC32 of section ").append(i).append(" differs");
				return;
			}
		}
		synchronized (this) {
			System.arraycopy(image, 0, v2Flash[bank], 0, image.length);
			v2Bank = bank;
			updating = false;
		}
		reply(out, 20235, put(64).putInt(1));
		note.append("RTX update: ").append(areaSize).append(" bytes written and checked, now running bank ")
				.append(Integer.toHexString(V2_BANKS[bank]));
	}

	/** A payload buffer; what was put into it is sent. */
	private static ByteBuffer put(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void reply(OutputStream out, int code, ByteBuffer payload) throws IOException {
		ByteBuffer frame = put(4 + payload.position()).putShort((short) (2 + payload.position())).putShort((short) code);
		frame.put(payload.array(), 0, payload.position());
		out.write(frame.array());
		out.flush();
	}

	/**
	 * The app's next request (u16 length, u16 code, 4 id bytes, u16 PIN, payload: the code again, the
	 * device number, the rest), at its payload.
	 */
	private static ByteBuffer request(DataInputStream in, int code) throws IOException {
		byte[] len = new byte[2];
		in.readFully(len);
		byte[] frame = new byte[(len[0] & 0xFF) | (len[1] & 0xFF) << 8];
		in.readFully(frame);
		ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		if ((b.getShort() & 0xFFFF) != code) {
			throw new IOException("expected " + code);
		}
		b.position(b.position() + 6);
		return b;
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
