package com.belretec.somfy.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * Stands in for the firmware store of the myLink bridge (a device; see BridgeStandIn): two "cola"
 * image slots, one in use and one free, filled through the open / push / close commands
 * (24578-24580) and checked against the MD5 the app sends. It also gives the firmware bits of the
 * status datagram and the version fields of the info reply. The RTX v2 update (port 20000) belongs
 * in this class as well.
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

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
