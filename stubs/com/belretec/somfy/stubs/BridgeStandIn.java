package com.belretec.somfy.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the myLink bridge (the WRTSI device the app sets up and drives), on this machine.
 * It sends the status datagram to UDP 55050 every few seconds and answers the app's binary
 * commands on TCP and UDP 44040 and on the relay ports 40040 (plain) / 40041 (after a handshake),
 * and the JSON-RPC text on TCP 44100; an RTX v2 bridge (--rtx=2) takes its firmware on TCP 20000.
 * It keeps what it is sent: the PIN and network settings (soft-AP set), the config sections
 * verbatim (set config), time, token, SDDP flag and firmware images (BridgeFirmware), and answers
 * from those.
 *
 * Request frame (the app's ArrayCommand.toBinary): u16 length of what follows, u16 command, 4 id
 * bytes, u16 PIN, payload. Reply: u16 length (2 + payload), u16 command, payload with the error
 * byte first. All little-endian. After a handshake (command 5) the next request on that
 * connection comes XORed with the app key's byte and its reply goes XORed with this side's.
 *
 * Start (README, "Stand-ins"): java -cp target/classes:CLASSPATH com.belretec.somfy.stubs.BridgeStandIn [--id=12345678]
 * [--pin=1234] [--udp] [--encrypt] [--rtx=HW] [--simu] [--softap] [--fw=4.0] [--build=500 (hex, as the app shows it)]
 * [--token=TEXT] [--ssid=NAME:PERCENT ...] [--host=127.0.0.1] [--beacon-ms=3000]
 */
public class BridgeStandIn {

	static final int ERR_NOT_ONLINE = 1, ERR_PIN = 2, ERR_SCENE = 3, ERR_TIME = 4, ERR_DEVICE_ID = 5, ERR_CONFIG = 6;

	// settings
	public final byte[] id;
	public volatile int pin;
	/** Status datagram padding: encryption EE (with udp 1E), udp only 11, neither 00. */
	public volatile boolean encryption, udp;
	/** Status bit 0x04; a soft-AP set (4) ends it. */
	public volatile boolean softAp;
	/** The RTX block's hardware version (0 v1, 2 v2); null sends none and keeps the 5-channel layout. */
	public Integer rtxHw;
	/** 25 channels without RTX (the Simu layout). */
	public boolean simu;
	public String host = "127.0.0.1";
	public int statusPort = 55050, lanPort = 44040, relayPort = 40040, relayEncPort = 40041, jsonPort = 44100, rtxFwuPort = 20000;
	public volatile int beaconMs = 3000;
	/** How long the bridge stays silent after a soft-AP set (4) while it joins the network it was given. */
	public int rejoinMs = 0;
	private volatile long quietUntil;
	public byte rssi = -45;
	public byte[] grantTo = new byte[4];
	/**
	 * The name a set-up bridge keeps (the channels section's first 33 bytes), and its clock runs from
	 * the start (in UTC); null starts it unnamed and without time, as new.
	 */
	public String name;
	/** Networks offered to the soft-AP get, name to signal percent. */
	public final Map<String, Integer> ssids = new LinkedHashMap<>();
	public final BridgeFirmware firmware;

	// kept state
	private byte[] netConfig = new byte[123];
	private byte[] channels, events, scenes;
	private byte[] token = new byte[21];
	private int sddp;
	private long timeSetAt;
	private int timeSet, utcOffMin, dstMin;
	private final int[] dstStart = new int[5], dstEnd = new int[5];
	private final ArrayDeque<String> log = new ArrayDeque<>();

	private final Random random = new Random();
	private final List<Closeable> open = new ArrayList<>();
	/** The threads serving the ports (not single connections); stop waits for them to let go. */
	private final List<Thread> servers = new ArrayList<>();
	private final Map<SocketAddress, Session> udpSessions = new ConcurrentHashMap<>();
	private volatile boolean running, onLan;
	private Closeable lanTcp, lanUdp;

	/** XOR bytes agreed in a handshake, for the next request and its reply. */
	private static class Session {
		boolean keyed;
		byte reqKey, respKey;
		ByteArrayOutputStream partial = new ByteArrayOutputStream();
	}

	public BridgeStandIn(long deviceId, int pin, int fwMajor, int fwMinor, int build) {
		this.id = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) deviceId).array();
		this.pin = pin;
		this.firmware = new BridgeFirmware(id, fwMajor, fwMinor, build);
	}

	public BridgeStandIn(long deviceId, int pin) {
		this(deviceId, pin, 4, 0, 0x500);
	}

	/** The id as the app prints it: the bytes from last to first in hex. */
	public String idString() {
		return String.format("%08X", ByteBuffer.wrap(id).order(ByteOrder.LITTLE_ENDIAN).getInt());
	}

	// ---- layout of the config sections (PROTOCOL.md 2.7) ----

	private int channelCount() {
		return rtxHw != null || simu ? 25 : 5;
	}

	private int sceneIdLen() {
		return rtxHw != null ? 4 : 16;
	}

	private int channelsLen() {
		return 33 + channelCount() * 34 + 4;
	}

	private int scenesLen(int count) {
		return 6 + count * (33 + sceneIdLen() + 4 + channelCount() / 4 + channelCount() % 4);
	}

	private int eventsLen(int count, int scheduleIdLen) {
		return 6 + count * (4 + 33 + scheduleIdLen + 9 + 5 * sceneIdLen());
	}

	private static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	private static int i32(byte[] b, int off) {
		return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** Length of the events section at off, with 16- or 4-byte schedule ids; -1 if neither fits what follows. */
	private int eventsLenAt(byte[] b, int off, boolean scenesFollow) {
		if (b.length < off + 6) {
			return -1;
		}
		for (int idLen : new int[]{16, 4}) {
			int len = eventsLen(u16(b, off + 4), idLen);
			if (scenesFollow ? b.length >= off + len + 6 && off + len + scenesLen(u16(b, off + len + 4)) == b.length : off + len == b.length) {
				return len;
			}
		}
		return -1;
	}

	/** Keeps the sections of a set config (section byte first); false if they don't fit the layout. */
	private synchronized boolean setConfig(byte[] d) {
		int section = d[0];
		byte[] data = Arrays.copyOfRange(d, 1, d.length);
		switch (section) {
			case 0: {
				if (data.length < channelsLen()) {
					return false;
				}
				int ev = eventsLenAt(data, channelsLen(), true);
				if (ev < 0) {
					return false;
				}
				channels = Arrays.copyOf(data, channelsLen());
				events = Arrays.copyOfRange(data, channelsLen(), channelsLen() + ev);
				scenes = Arrays.copyOfRange(data, channelsLen() + ev, data.length);
				return true;
			}
			case 1:
				if (data.length != channelsLen()) {
					return false;
				}
				channels = data;
				return true;
			case 2:
				if (data.length < 6 || data.length != scenesLen(u16(data, 4))) {
					return false;
				}
				scenes = data;
				return true;
			case 3:
				if (eventsLenAt(data, 0, false) < 0) {
					return false;
				}
				events = data;
				return true;
			default:
				return false;
		}
	}

	/** The system ID an integration set on it (command 0x7000), up to 20 bytes. */
	public synchronized void setSystemId(String systemId) {
		token = Arrays.copyOf(systemId.getBytes(StandardCharsets.UTF_8), 21);
	}

	private synchronized byte[] getConfig(int section) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(section);
		if (section == 0 || section == 1) {
			out.writeBytes(channels);
		}
		if (section == 0 || section == 3) {
			out.writeBytes(events);
		}
		if (section == 0 || section == 2) {
			out.writeBytes(scenes);
		}
		return section >= 0 && section <= 3 ? out.toByteArray() : new byte[]{ERR_CONFIG};
	}

	private static String cString(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && b[end] != 0) {
			end++;
		}
		return new String(b, off, end - off, StandardCharsets.UTF_8);
	}

	/** Offset of each scene in the scenes section. */
	private List<Integer> sceneOffsets() {
		List<Integer> offs = new ArrayList<>();
		int each = (scenesLen(1) - 6);
		for (int i = 0, n = u16(scenes, 4); i < n; i++) {
			offs.add(6 + i * each);
		}
		return offs;
	}

	/** As a bridge set up from another phone: its name and channels, programmed (run it first). */
	public synchronized void setUp(String name, String... channelNames) {
		ByteBuffer b = ByteBuffer.wrap(channels).order(ByteOrder.LITTLE_ENDIAN);
		b.put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 33));
		for (int i = 0; i < channelNames.length; i++) {
			b.position(33 + i * 33);
			b.put(Arrays.copyOf(channelNames[i].getBytes(StandardCharsets.UTF_8), 33));
			channels[33 + channelCount() * 33 + i] = (byte) 0x80;
		}
		b.putInt(channelsLen() - 4, (int) (System.currentTimeMillis() / 1000));
	}

	/** The name it keeps (from the last set config). */
	public synchronized String name() {
		return cString(channels, 0, 33);
	}

	/** Channel i's name and type byte (bit 7: programmed), as it keeps them. */
	public synchronized String channelName(int i) {
		return cString(channels, 33 + i * 33, 33);
	}

	public synchronized int channelType(int i) {
		return channels[33 + channelCount() * 33 + i] & 0xFF;
	}

	/** What it was sent, a line per command (the lines its log command returns). */
	public List<String> received() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	// ---- the status datagram (PROTOCOL.md 2.2) ----

	synchronized byte[] statusDatagram() {
		ByteBuffer b = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN);
		byte pad = (byte) (encryption ? (udp ? 0x1E : 0xEE) : (udp ? 0x11 : 0x00));
		for (int i = 0; i < 10; i++) {
			b.put(pad);
		}
		b.put(id);
		for (byte x : id) {
			b.put((byte) ~x);
		}
		b.put((byte) ((softAp ? 0x04 : 0) | firmware.statusBits()));
		// Anything after the status byte is read as the RTX block first, so the rest goes only with it.
		if (rtxHw != null) {
			b.putInt(rtxHw).put((byte) firmware.inUse().major).put((byte) firmware.inUse().minor);
			b.put(grantTo).put(rssi);
			b.putInt(i32(channels, channelsLen() - 4)).putInt(i32(scenes, 0)).putInt(i32(events, 0));
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	// ---- commands ----

	private void note(String via, String text) {
		String line = "[bridge " + idString() + "] " + via + ": " + text;
		System.out.println(line);
		synchronized (log) {
			log.add(line);
			if (log.size() > 100) {
				log.remove();
			}
		}
	}

	/** Answers one request frame; after a handshake the reply goes XORed. */
	byte[] answer(byte[] frame, boolean relay, Session s, String via) {
		ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		in.getShort();
		int cmd = in.getShort() & 0xFFFF;
		byte[] fid = new byte[4];
		in.get(fid);
		int fpin = in.getShort() & 0xFFFF;
		boolean encrypted = s.keyed;
		s.keyed = false;
		StringBuilder note = new StringBuilder();
		ByteBuffer out = ByteBuffer.allocate(65531).order(ByteOrder.LITTLE_ENDIAN);
		if (cmd == 5) {
			// handshake: the app's key in, this side's key out; the relay leaves out the error byte
			long appKey = in.getInt() & 0xFFFFFFFFL;
			long ownKey = random.nextInt() & 0xFFFFFFFFL;
			s.reqKey = xorByte(appKey);
			s.respKey = xorByte(ownKey);
			s.keyed = true;
			if (!relay) {
				out.put((byte) 0);
			}
			out.put(id).putInt((int) ownKey);
			note.append("handshake");
		} else {
			command(cmd, fid, fpin, in, relay, out, note);
		}
		note(via, "cmd " + cmd + (encrypted ? " (XOR)" : "") + " -> " + (out.position() > 0 && cmd != 5 ? "err " + out.get(0) + " " : "") + note);
		ByteBuffer reply = ByteBuffer.allocate(4 + out.position()).order(ByteOrder.LITTLE_ENDIAN);
		reply.putShort((short) (2 + out.position())).putShort((short) cmd).put(out.array(), 0, out.position());
		byte[] r = reply.array();
		if (encrypted) {
			xor(r, 0, r.length, s.respKey);
		}
		return r;
	}

	private void command(int cmd, byte[] fid, int fpin, ByteBuffer in, boolean relay, ByteBuffer out, StringBuilder note) {
		boolean noDest = Arrays.equals(fid, new byte[4]);
		if (relay && !Arrays.equals(fid, id)) {
			out.put((byte) ERR_NOT_ONLINE);
			return;
		}
		if (!noDest && !Arrays.equals(fid, id)) {
			out.put((byte) ERR_DEVICE_ID);
			return;
		}
		if (fpin != pin && !(noDest && fpin == 0 && (cmd == 3 || cmd == 4))) {
			note.append("wrong PIN ").append(fpin);
			out.put((byte) ERR_PIN);
			return;
		}
		byte[] payload = new byte[in.remaining()];
		in.get(payload);
		ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		synchronized (this) {
			switch (cmd) {
				case 3: // soft-AP get: PIN, network settings, the networks it sees
					out.put((byte) 0).putShort((short) pin).put(netConfig).put((byte) ssids.size());
					for (Map.Entry<String, Integer> e : ssids.entrySet()) {
						out.put(Arrays.copyOf(e.getKey().getBytes(StandardCharsets.UTF_8), 33)).put(e.getValue().byteValue());
					}
					break;
				case 4: // soft-AP set: the app's PIN and the network to join
					if (payload.length < 2 + netConfig.length) {
						out.put((byte) ERR_CONFIG);
						break;
					}
					pin = p.getShort() & 0xFFFF;
					p.get(netConfig);
					softAp = false;
					quietUntil = System.currentTimeMillis() + rejoinMs;
					note.append("PIN ").append(pin).append(", joins \"").append(cString(netConfig, 0, 33)).append('"');
					out.put((byte) 0);
					break;
				case 256:
					out.put(getConfig(p.get()));
					note.append("section ").append(payload[0]);
					break;
				case 257:
					boolean ok = payload.length > 0 && setConfig(payload);
					note.append("section ").append(payload.length > 0 ? payload[0] : -1).append(ok ? " kept" : " refused");
					out.put((byte) (ok ? 0 : ERR_CONFIG));
					break;
				case 512: // RTS: one byte channel + command, or command and channel for sun on/off
				case 514: {
					int c, ch;
					if (payload.length >= 2) {
						c = payload[0];
						ch = payload[1];
					} else if (rtxHw != null || simu) {
						c = (payload[0] >> 5) & 7;
						ch = payload[0] & 0x1F;
					} else {
						c = (payload[0] >> 4) & 0xF;
						ch = payload[0] & 0xF;
					}
					note.append("RTS command ").append(c).append(" on channel ").append(ch + 1);
					out.put((byte) 0);
					break;
				}
				case 513: { // scene: known ids only
					String name = null;
					for (int off : sceneOffsets()) {
						if (Arrays.equals(Arrays.copyOfRange(scenes, off + 33, off + 33 + sceneIdLen()), Arrays.copyOf(payload, sceneIdLen()))) {
							name = cString(scenes, off, 33);
						}
					}
					note.append(name != null ? "scene \"" + name + "\"" : "unknown scene");
					out.put((byte) (name != null ? 0 : ERR_SCENE));
					break;
				}
				case 768: { // log: the lines of what it was sent
					StringBuilder text = new StringBuilder();
					synchronized (log) {
						for (String line : log) {
							text.append(line).append('\n');
						}
					}
					out.put((byte) 0).put(text.toString().getBytes(StandardCharsets.US_ASCII), 0, Math.min(text.length(), out.remaining() - 1));
					break;
				}
				case 1024: { // time: UTC seconds and the offset in minutes, DST included
					if (timeSetAt == 0) {
						out.put((byte) ERR_TIME);
						break;
					}
					int now = timeSet + (int) ((System.currentTimeMillis() - timeSetAt) / 1000);
					int off = utcOffMin;
					for (int i = 0; i < 5; i++) {
						if (dstStart[i] != 0 && now >= dstStart[i] && now < dstEnd[i]) {
							off += dstMin;
						}
					}
					out.put((byte) 0).putInt(now).putShort((short) off);
					break;
				}
				case 1025:
					timeSet = p.getInt();
					utcOffMin = p.getShort();
					dstMin = p.getShort();
					for (int i = 0; i < 5; i++) {
						dstStart[i] = p.getInt();
					}
					for (int i = 0; i < 5; i++) {
						dstEnd[i] = p.getInt();
					}
					timeSetAt = System.currentTimeMillis();
					note.append("clock set to ").append(timeSet).append(", UTC offset ").append(utcOffMin).append(" min");
					out.put((byte) 0);
					break;
				case 20480: // info: id, base address, network, MAC, firmware version
					out.put((byte) 0).put(id).put(id, 0, 3).put(netConfig, 0, 33);
					out.put(new byte[]{0x02, 0x00, id[3], id[2], id[1], id[0]});
					firmware.putInfoVersion(out, rtxHw != null && rtxHw != 0);
					break;
				case 24576:
				case 24577:
				case 24578:
				case 24579:
				case 24580:
					out.put(firmware.handle(cmd, p, note));
					break;
				case 0x7000:
					token = Arrays.copyOf(payload, 21);
					note.append("token set");
					out.put((byte) 0);
					break;
				case 0x7001:
					out.put((byte) 0).put(token, 0, 20);
					break;
				case 0x7004:
					out.put((byte) 0).put((byte) sddp);
					break;
				case 0x7005:
					sddp = payload[0];
					note.append("SDDP ").append(sddp == 1 ? "on" : "off");
					out.put((byte) 0);
					break;
				default:
					note.append("unknown command");
					out.put((byte) ERR_CONFIG);
			}
		}
	}

	// ---- JSON-RPC on 44100, from the kept config ----

	synchronized JsonObject json(JsonObject req) {
		JsonObject resp = new JsonObject();
		resp.addProperty("jsonrpc", "2.0");
		resp.add("id", req.get("id"));
		JsonObject params = req.has("params") ? req.getAsJsonObject("params") : new JsonObject();
		String auth = params.has("auth") ? params.get("auth").getAsString() : "";
		String method = req.has("method") ? req.get("method").getAsString() : "";
		JsonArray result = new JsonArray();
		if (!auth.equals(cString(token, 0, 21))) {
			return error(resp, -32652, "Invalid auth");
		} else if (method.equals("mylink.status.info")) {
			for (int ch = 0; ch < channelCount(); ch++) {
				String name = cString(channels, 33 + ch * 33, 33);
				int type = channels[33 + channelCount() * 33 + ch];
				if (!name.isEmpty() || type != 0) {
					JsonObject o = new JsonObject();
					o.addProperty("targetID", idString() + "." + (ch + 1));
					o.addProperty("name", name);
					o.addProperty("type", type & 0x7F);
					result.add(o);
				}
			}
		} else if (method.equals("mylink.scene.list")) {
			for (int off : sceneOffsets()) {
				JsonObject o = new JsonObject();
				o.addProperty("sceneID", i32(scenes, off + 33) & 0xFFFFFFFFL);
				o.addProperty("name", cString(scenes, off, 33));
				result.add(o);
			}
		} else {
			return error(resp, -32601, "Method not found");
		}
		resp.add("result", result);
		return resp;
	}

	private static JsonObject error(JsonObject resp, int code, String message) {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		resp.add("error", e);
		return resp;
	}

	// ---- transports ----

	static byte xorByte(long key) {
		return (byte) (key ^ key >> 8 ^ key >> 16 ^ key >> 24);
	}

	private static void xor(byte[] b, int off, int len, byte key) {
		for (int i = off; i < off + len; i++) {
			b[i] ^= key;
		}
	}

	private void serveFrames(Socket sock, boolean relay) throws IOException {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		OutputStream out = sock.getOutputStream();
		Session s = new Session();
		String via = "tcp " + sock.getLocalPort();
		while (true) {
			byte[] head = new byte[2];
			try {
				in.readFully(head);
			} catch (EOFException e) {
				return;
			}
			byte key = s.keyed ? s.reqKey : 0;
			xor(head, 0, 2, key);
			byte[] frame = Arrays.copyOf(head, 2 + u16(head, 0));
			in.readFully(frame, 2, frame.length - 2);
			xor(frame, 2, frame.length - 2, key);
			out.write(answer(frame, relay, s, via));
			out.flush();
		}
	}

	private void serveJson(Socket sock) throws IOException {
		InputStream in = sock.getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		JsonObject req = null;
		for (int n; req == null && (n = in.read(buf)) > 0; ) {
			text.write(buf, 0, n);
			try {
				req = JsonParser.parseString(text.toString(StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (JsonSyntaxException | IllegalStateException incomplete) {
				// wait for the rest
			}
		}
		if (req != null) {
			JsonObject resp = json(req);
			note("tcp " + jsonPort, req.get("method") + " -> " + (resp.has("error") ? resp.get("error") : resp.getAsJsonArray("result").size() + " entries"));
			sock.getOutputStream().write(resp.toString().getBytes(StandardCharsets.UTF_8));
			sock.getOutputStream().flush();
		}
	}

	private void serveUdp(DatagramSocket udpSock) throws IOException {
		byte[] buf = new byte[4096];
		while (running) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			udpSock.receive(dp);
			byte[] d = Arrays.copyOf(dp.getData(), dp.getLength());
			Session s = udpSessions.computeIfAbsent(dp.getSocketAddress(), a -> new Session());
			// a fresh handshake (a retry) starts over, even while a key is pending
			if (s.partial.size() == 0 && d.length == 14 && u16(d, 0) == 12 && u16(d, 2) == 5) {
				s.keyed = false;
			}
			if (s.keyed) {
				xor(d, 0, d.length, s.reqKey);
			}
			s.partial.writeBytes(d);
			byte[] f = s.partial.toByteArray();
			if (f.length < 2 || f.length < 2 + u16(f, 0)) {
				continue;
			}
			s.partial.reset();
			byte[] reply = answer(Arrays.copyOf(f, 2 + u16(f, 0)), false, s, "udp " + lanPort);
			for (int off = 0; off < reply.length; off += 1024) {
				udpSock.send(new DatagramPacket(reply, off, Math.min(1024, reply.length - off), dp.getSocketAddress()));
			}
		}
	}

	private interface Handler {
		void serve(Socket s) throws IOException;
	}

	private ServerSocket listen(int port, Handler handler) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		open.add(server);
		thread("tcp " + port, () -> {
			while (running) {
				Socket sock = server.accept();
				thread("tcp " + port + " conn", () -> {
					try (Socket c = sock) {
						c.setSoTimeout(60000);
						handler.serve(c);
					}
				});
			}
		});
		return server;
	}

	private interface Loop {
		void run() throws Exception;
	}

	private void thread(String name, Loop loop) {
		Thread t = new Thread(() -> {
			try {
				loop.run();
			} catch (Exception e) {
				if (running) {
					note(name, "stopped: " + e);
				}
			}
		}, "bridge " + name);
		t.setDaemon(true);
		t.start();
		if (!name.endsWith(" conn")) {
			servers.add(t);
		}
	}

	private void init() {
		if (channels == null) {
			channels = new byte[channelsLen()];
			if (name != null) {
				byte[] n = name.getBytes(StandardCharsets.UTF_8);
				System.arraycopy(n, 0, channels, 0, Math.min(n.length, 32));
				timeSetAt = System.currentTimeMillis();
				timeSet = (int) (timeSetAt / 1000);
			}
			events = new byte[6];
			scenes = new byte[6];
		}
	}

	/** A change made on the bridge itself: names the bridge ("name:icon") and moves its channels' timestamp. */
	public synchronized void setName(String name) {
		init();
		System.arraycopy(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 32), 0, channels, 0, 32);
		touchChannels();
	}

	/** A change made on the bridge itself: names and programs a channel (0-based) of a type, moving the timestamp. */
	public synchronized void setChannel(int ch, String name, int type) {
		init();
		System.arraycopy(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 32), 0, channels, 33 + ch * 33, 32);
		channels[33 + channelCount() * 33 + ch] = (byte) (type | 0x80);
		touchChannels();
	}

	private void touchChannels() {
		int ts = Math.max(i32(channels, channelsLen() - 4) + 1, (int) (System.currentTimeMillis() / 1000));
		ByteBuffer.wrap(channels, channelsLen() - 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(ts);
	}

	/** A change made on the bridge itself: adds a scene (4-character id), pairs of channel (0-based) and command (1 up, 2 down, 3 my). */
	public synchronized void addScene(String id, String name, int... channelCommands) {
		init();
		byte[] cmds = new byte[channelCount() / 4 + channelCount() % 4];
		for (int i = 0; i < channelCommands.length; i += 2) {
			cmds[channelCommands[i] / 4] |= channelCommands[i + 1] << (channelCommands[i] % 4 * 2);
		}
		int now = (int) (System.currentTimeMillis() / 1000);
		ByteBuffer rec = ByteBuffer.allocate(scenesLen(1) - 6).order(ByteOrder.LITTLE_ENDIAN);
		rec.put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 33)).put(Arrays.copyOf(id.getBytes(StandardCharsets.UTF_8), sceneIdLen()));
		rec.putInt(now).put(cmds);
		scenes = appendRecord(scenes, rec.array(), now);
	}

	/**
	 * A change made on the bridge itself: adds a schedule (4-character id, 16-byte field) at a time of day (seconds),
	 * on days (Mon 0x01 .. Sun 0x40), options (2 sunset, 4 sunrise, 8 disabled) with a sun offset, running scenes.
	 */
	public synchronized void addSchedule(String id, String name, int timeOfDay, int days, int options, int offsetMin, String... sceneIds) {
		init();
		int now = (int) (System.currentTimeMillis() / 1000);
		ByteBuffer rec = ByteBuffer.allocate(eventsLen(1, 16) - 6).order(ByteOrder.LITTLE_ENDIAN);
		rec.putInt(timeOfDay).put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 33)).put(Arrays.copyOf(id.getBytes(StandardCharsets.UTF_8), 16));
		rec.put((byte) days).put((byte) options).putShort((short) offsetMin).putInt(now).put((byte) sceneIds.length);
		for (String scene : sceneIds) {
			rec.put(Arrays.copyOf(scene.getBytes(StandardCharsets.UTF_8), sceneIdLen()));
		}
		events = appendRecord(events, rec.array(), now);
	}

	private static byte[] appendRecord(byte[] section, byte[] record, int now) {
		byte[] out = Arrays.copyOf(section, section.length + record.length);
		System.arraycopy(record, 0, out, section.length, record.length);
		ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(0, now).putShort(4, (short) (u16(section, 4) + 1));
		return out;
	}

	/** The scenes it keeps: name and the channel commands' bytes in hex. */
	public synchronized List<String> scenes() {
		List<String> list = new ArrayList<>();
		for (int off : sceneOffsets()) {
			StringBuilder hex = new StringBuilder();
			for (int i = off + 33 + sceneIdLen() + 4; i < off + scenesLen(1) - 6; i++) {
				hex.append(String.format("%02x", scenes[i]));
			}
			list.add(cString(scenes, off, 33) + " " + hex);
		}
		return list;
	}

	/** The schedules it keeps: name, time of day (s), days, options, sun offset and scene count. */
	public synchronized List<String> schedules() {
		List<String> list = new ArrayList<>();
		int n = u16(events, 4);
		for (int i = 0, each = n == 0 ? 0 : (events.length - 6) / n; i < n; i++) {
			ByteBuffer e = ByteBuffer.wrap(events, 6 + i * each, each).order(ByteOrder.LITTLE_ENDIAN);
			int time = e.getInt();
			String name = cString(events, e.position(), 33);
			e.position(e.position() + 33 + each - (4 + 33 + 9 + 5 * sceneIdLen()));
			list.add(name + " at " + time + " days " + e.get() + " options " + e.get() + " offset " + e.getShort() + " scenes " + e.get(e.position() + 4));
		}
		return list;
	}

	public synchronized void start() throws IOException {
		init();
		running = true;
		onLan = true;
		lanTcp = listen(lanPort, s -> serveFrames(s, false));
		listen(relayPort, s -> serveFrames(s, true));
		listen(relayEncPort, s -> serveFrames(s, true));
		listen(jsonPort, this::serveJson);
		if (rtxHw != null && rtxHw != 0) {
			listen(rtxFwuPort, sock -> note("tcp " + rtxFwuPort, firmware.rtxUpdate(new DataInputStream(sock.getInputStream()), sock.getOutputStream())));
		}
		DatagramSocket udpSock = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), lanPort));
		open.add(udpSock);
		lanUdp = udpSock;
		thread("udp " + lanPort, () -> serveUdp(udpSock));
		DatagramSocket status = new DatagramSocket();
		open.add(status);
		InetSocketAddress to = new InetSocketAddress(InetAddress.getByName(host), statusPort);
		thread("status", () -> {
			while (running) {
				byte[] d = statusDatagram();
				if (onLan && System.currentTimeMillis() >= quietUntil) {
					status.send(new DatagramPacket(d, d.length, to));
				}
				Thread.sleep(beaconMs);
			}
		});
		note("start", "listening on " + host + " ports " + lanPort + " (tcp, udp), " + relayPort + ", " + relayEncPort + ", " + jsonPort + "; status to " + statusPort);
	}

	/** Takes the bridge off the phone's LAN: no more status datagrams, its LAN port closed; the relay still answers. */
	public synchronized void leaveLan() throws IOException {
		onLan = false;
		lanTcp.close();
		lanUdp.close();
	}

	public synchronized void stop() {
		running = false;
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
		open.clear();
		// a closed socket is released once its blocked thread has left: then another bridge may bind the ports
		for (Thread t : servers) {
			t.interrupt();
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		servers.clear();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new LinkedHashMap<>();
		List<String> ssidArgs = new ArrayList<>();
		for (String a : args) {
			String[] kv = a.replaceFirst("^--", "").split("=", 2);
			if (kv[0].equals("ssid")) {
				ssidArgs.add(kv[1]);
			} else {
				opt.put(kv[0], kv.length > 1 ? kv[1] : "true");
			}
		}
		String[] fw = opt.getOrDefault("fw", "4.0").split("\\.");
		BridgeStandIn b = new BridgeStandIn(Long.parseLong(opt.getOrDefault("id", "12345678"), 16),
				Integer.parseInt(opt.getOrDefault("pin", "1234")), Integer.parseInt(fw[0]), Integer.parseInt(fw[1]),
				Integer.parseInt(opt.getOrDefault("build", "500"), 16));
		b.udp = opt.containsKey("udp");
		b.encryption = opt.containsKey("encrypt");
		b.softAp = opt.containsKey("softap");
		b.simu = opt.containsKey("simu");
		b.rtxHw = opt.containsKey("rtx") ? Integer.valueOf(opt.get("rtx")) : null;
		b.host = opt.getOrDefault("host", b.host);
		b.beaconMs = Integer.parseInt(opt.getOrDefault("beacon-ms", "3000"));
		b.setSystemId(opt.getOrDefault("token", ""));
		for (String s : ssidArgs.isEmpty() ? List.of("HomeNetwork:80") : ssidArgs) {
			String[] np = s.split(":", 2);
			b.ssids.put(np[0], np.length > 1 ? Integer.parseInt(np[1]) : 50);
		}
		b.start();
		Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
		Thread.currentThread().join();
	}
}
