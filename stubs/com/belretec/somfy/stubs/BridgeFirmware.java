package com.belretec.somfy.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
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
 * status datagram and the version fields of the info reply. An RTX v2 bridge is updated instead
 * over its firmware-update port (rtxUpdate): it runs from one flash area and has the image for the
 * other written block by block, checks it by CRC and then runs it.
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

	final Slot[] slots = {new Slot(), new Slot()};
	int freeSlot = 1;
	/** RTX v2 build number (0x526 is shown as 526) and date, reported by get info. */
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

	/** The RTX v2 build it runs, as the app prints it (526). */
	public synchronized String runningBuild() {
		return Integer.toHexString(build);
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

	// ---- RTX v2 update (TCP 20000) ----

	/** The RTX hardware the image must be built for, and the flash areas: running, and to be written. */
	static final byte[] RTX_HW_ID = "WRT2".getBytes(StandardCharsets.US_ASCII);
	static final int RUN_AREA = 0x00020000, UPDATE_AREA = 0x00100000, AREA_SIZE = 0x80000, BLOCK = 1024;
	private static final int STATUS_IND = 20236, PDS_UPDATE_PENDING = 3, RSS_BAD_DATA = 6, RSS_CRC = 14;

	/**
	 * One update session: enable (20224 / 20225 with the device notify), update request (20227 /
	 * 20228: confirm, status and the range to write), the app's update response (20230: the 64-byte
	 * file header, its CRC, the image ranges); then this side asks for every range in BLOCK-sized
	 * pieces (20231 / 20232), asks for the CRC32 of the ranges (20244 / 20245) and, if it matches
	 * what it received, reports completion (20235) and runs the new image, whose first 4 bytes are
	 * its build number; otherwise it reports a status (20236) with the error.
	 */
	String rtxUpdate(DataInputStream in, OutputStream out) throws IOException {
		request(in, 20224);
		ByteBuffer r = reply().put((byte) 0).putShort((short) 20226).put((byte) 1).putShort((short) 0);
		rtxSend(out, 20225, deviceRange(r, 1, RUN_AREA));

		request(in, 20227);
		r = reply().putShort((short) 20228).putShort((short) 0).put((byte) 0);
		r.putShort((short) STATUS_IND).putShort((short) 0).put((byte) 1).put((byte) PDS_UPDATE_PENDING).putShort((short) 0);
		rtxSend(out, 20228, deviceRange(r, 0, UPDATE_AREA));
		synchronized (this) {
			updating = true;
			requiresUpdate = false;
		}

		ByteBuffer res = request(in, 20230);
		res.getShort();
		res.getShort();
		byte[] header = new byte[64];
		res.get(header);
		int crc = res.getInt() & 0xFFFF;
		int[][] ranges = new int[res.getInt()][];
		for (int i = 0; i < ranges.length; i++) {
			ranges[i] = new int[]{res.getInt(), res.getInt()};
		}
		if (header[0] != 'F' || header[1] != 'W' || header[2] != 'U' || crc16(header, 60) != crc) {
			return fail(out, RSS_BAD_DATA, "update refused: not an RTX image header");
		}
		byte[] flash = new byte[AREA_SIZE];
		for (int[] range : ranges) {
			if (range[0] < UPDATE_AREA || range[0] + range[1] > UPDATE_AREA + AREA_SIZE) {
				return fail(out, RSS_BAD_DATA, "update refused: range outside the update area");
			}
			for (int off = 0; off < range[1]; off += BLOCK) {
				int len = Math.min(BLOCK, range[1] - off);
				rtxSend(out, 20231, reply().putShort((short) 0).putInt(1).putInt(range[0] + off).putInt(len));
				ByteBuffer block = request(in, 20232);
				block.position(block.position() + 8);
				if (block.getInt() != range[0] + off || block.getInt() != len) {
					return fail(out, RSS_BAD_DATA, "wrong block at " + (range[0] + off));
				}
				block.get(flash, range[0] + off - UPDATE_AREA, len);
			}
		}

		r = reply().putShort((short) 0).putInt(1).putInt(ranges[0][0]).put((byte) ranges.length);
		CRC32 own = new CRC32();
		for (int[] range : ranges) {
			r.putShort((short) range[1]);
			own.update(flash, range[0] - UPDATE_AREA, range[1]);
		}
		rtxSend(out, 20244, r);
		ByteBuffer crcRes = request(in, 20245);
		crcRes.position(crcRes.position() + 8);
		if ((crcRes.getInt() & 0xFFFFFFFFL) != own.getValue()) {
			return fail(out, RSS_CRC, "image refused: CRC32 differs");
		}
		rtxSend(out, 20235, reply().putInt(1));
		synchronized (this) {
			build = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN).getInt();
			inUse().lastUpdated = (int) (System.currentTimeMillis() / 1000);
			updating = false;
		}
		return "RTX image written and checked, now running build " + Integer.toHexString(build);
	}

	/** Device id, target data (the build), mode, link date and the range start / size. */
	private ByteBuffer deviceRange(ByteBuffer r, int mode, int start) {
		return r.put(RTX_HW_ID).putInt(build).put((byte) mode).put(new byte[5]).putInt(start).putInt(AREA_SIZE);
	}

	private String fail(OutputStream out, int status, String why) throws IOException {
		rtxSend(out, STATUS_IND, reply().putShort((short) 0).put((byte) 1).put((byte) status));
		synchronized (this) {
			updating = false;
		}
		return why;
	}

	private static ByteBuffer reply() {
		return ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Reads a request frame (u16 length, u16 code, id, PIN, payload); returns its payload. */
	private static ByteBuffer request(DataInputStream in, int code) throws IOException {
		byte[] frame = new byte[Short.reverseBytes(in.readShort()) & 0xFFFF];
		in.readFully(frame);
		ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		if ((b.getShort() & 0xFFFF) != code) {
			throw new IOException("expected " + code);
		}
		b.position(8);
		return b;
	}

	private static void rtxSend(OutputStream out, int code, ByteBuffer payload) throws IOException {
		ByteBuffer f = ByteBuffer.allocate(4 + payload.position()).order(ByteOrder.LITTLE_ENDIAN);
		f.putShort((short) (2 + payload.position())).putShort((short) code).put(payload.array(), 0, payload.position());
		out.write(f.array());
		out.flush();
	}

	/** CRC-16/CCITT (0x1021, from 0xFFFF) of the first len bytes. */
	private static int crc16(byte[] d, int len) {
		int c = 0xFFFF;
		for (int i = 0; i < len; i++) {
			c ^= (d[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				c = (c & 0x8000) != 0 ? (c << 1 ^ 0x1021) & 0xFFFF : c << 1 & 0xFFFF;
			}
		}
		return c;
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
