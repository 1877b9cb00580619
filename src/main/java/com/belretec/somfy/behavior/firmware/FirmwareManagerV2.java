/*
 * One FirmwareManagerV2 object runs one update, started from its constructor. update() does the
 * whole exchange on a worker thread, in order: it maps and parses the asset, opens the connection,
 * and sends and receives frames through send(), readFrame() and expect(). The state of each run
 * lives in a local PrvContext. The only state it shares with FirmwareManager is read from that
 * object: cmdHandler on the worker thread, and the receivers, configuration and
 * v2FwUpdateStateList inside runnables posted to mainHandler. Any failure ends the run with
 * postError(). A device status or RSS_* code is reported as ET_PROTO; IO and runtime errors are
 * reported as ET_IO with code 1.
 */
package com.belretec.somfy.behavior.firmware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.GenericDeviceConnection;
import com.belretec.somfy.behavior.IRtxFirmwareManager;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.RTX.ApiFpFwuGetBlockResType;
import com.belretec.somfy.behavior.proto.commands.RTX.ApiFpFwuUpdateResType;
import com.belretec.somfy.behavior.proto.commands.RTX.ApiFwuCrc32ResCmd;
import com.belretec.somfy.behavior.proto.commands.RTX.FwuUpdateReqCmd;
import com.belretec.somfy.behavior.proto.commands.RTX.RtxFmuEnableReqCmd;
import com.belretec.somfy.behavior.proto.commands.RTX.RtxFmuUtils;
import com.belretec.somfy.behavior.proto.commands.RTX.command.RtxFirmwareResParser;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuEnableReqType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuGetBlockIndType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuUpdateIndType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFpFwuUpdateReqType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFwuCrc32IndType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFwuCrc32Type;
import com.belretec.somfy.behavior.proto.commands.RTX.model.ApiFwuRangeType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuAreaInfoType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuFileHeaderType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.FwuImageBlockType;
import com.belretec.somfy.behavior.proto.commands.RTX.model.PrvContext;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.view.SomfyLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.zip.CRC32;

/**
 * Updates one SomfyRtx_v2 device with the image ProtoConstants.RTX_FWU_FILE_NAME from the assets.
 * FirmwareManager creates it once the rebooted device asks for an update; the exchange runs on its
 * own thread over one TCP connection to the device's firmware-update port:
 * enable (20224 / 20225), update request (20227 / 20228, which names the flash range to write),
 * update response (20230: file header, its CRC and the image blocks of the matching area), then
 * block requests (20231 / 20232) and CRC requests (20244 / 20245) until the device reports
 * completion (20235). Progress and the outcome go to FirmwareManager's receivers on the main thread.
 *
 * The file is the 64-byte FwuFileHeaderType with a Low and a High area (each built for its flash
 * address), followed by each area's image blocks at its InfoOffset: u32 Address, u32 Size,
 * Data[Size], u16 CRC, padded to 4 bytes.
 */
public class FirmwareManagerV2 implements IRtxFirmwareManager {
	private static final String logTag = "FirmwareManagerV2";

	private Context context;
	private FirmwareManager firmwareManager;
	/**
	 * Posts to the main looper, so receiver callbacks and the state-list change run on the main
	 * thread and not on RtxFwuThr.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The update starts before the constructor returns, so building this object is enough to start
	 * talking to the device.
	 */
	public FirmwareManagerV2(Context context, FirmwareManager firmwareManager, IDeviceAccessData device) {
		this.context = context;
		this.firmwareManager = firmwareManager;
		initiateUpdateDevice(device);
	}

	@Override
	public void initiateUpdateDevice(final IDeviceAccessData device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				update(device);
			}
		}, "RtxFwuThr").start();
	}

	private void update(IDeviceAccessData device) {
		PrvContext prv = new PrvContext();
		GenericDeviceConnection connection = null;
		try {
			// The asset is read before any connection exists, so a missing or unreadable file
			// fails as ET_IO without touching the device.
			MappedByteBuffer file = mapFirmwareFile();
			prv.FileMap = RtxFirmwareResParser.getFwuFileHeaderType(file);
			byte[] header = new byte[FwuFileHeaderType.getSize()];
			// Parsing moved the buffer's position; the raw header bytes are re-read from 0 because
			// they are sent as they are in the update response.
			file.position(0);
			file.get(header);

			connection = firmwareManager.cmdHandler.getRtxFwuDeviceconnection(device);
			SocketChannel channel = connection.createSocketChannel(true);
			OutputStream out = channel.socket().getOutputStream();
			// DataInputStream is needed so that readFrame() can readFully a whole frame even if it
			// arrives in pieces.
			DataInputStream in = new DataInputStream(new BufferedInputStream(channel.socket().getInputStream()));
			postInfo(device, FirmwareManager.IFirmwareReceiver.STEP_INITIALIZING, 0);

			send(out, new RtxFmuEnableReqCmd());
			// expect() throws RSS_BAD_DATA on any other reply code; the status and the device
			// number both come from this one reply.
			ApiFpFwuEnableReqType enable = RtxFirmwareResParser.parseApiFpFwuEnableReqType(expect(in, ProtoConstants.API_FP_FWU_ENABLE_CFM));
			checkStatus(enable.apiFpFwuEnableCfmType.status);
			prv.DeviceNr = enable.apiFpFwuDeviceNotifyIndType.fwuTerminalIdType;

			// fbho: the version of the file header that follows in the update response
			send(out, new FwuUpdateReqCmd(device, prv.DeviceNr, prv.FileMap.Version));
			ApiFpFwuUpdateReqType updateReq = RtxFirmwareResParser.parseApiFpFwuUpdateReqType(expect(in, ProtoConstants.API_FP_FWU_UPDATE_CFM));
			checkStatus(updateReq.apiFpFwuUpdateCfmType.Status);
			ApiFpFwuUpdateIndType updateInd = updateReq.apiFpFwuUpdateIndType;
			prv.DeviceId = updateInd.DeviceId;
			// Masked to unsigned 32 bits, so an address such as 0x80000000 becomes 2147483648 and
			// not a negative long.
			prv.StartAddr = updateInd.Range.startAddr & 0xffffffffL;
			prv.Size = updateInd.Range.size & 0xffffffffL;
			// The area built for the range the device will write
			for (FwuAreaInfoType area : new FwuAreaInfoType[]{prv.FileMap.Low, prv.FileMap.High}) {
				if (area.Address == prv.StartAddr && area.DeviceId.equals(prv.DeviceId)) {
					prv.Area.initFromObj(area);
				}
			}
			// A null DeviceId is taken to mean that no area matched, and the run stops as a
			// protocol error before any image data is sent.
			if (prv.Area.DeviceId == null) {
				throw new FwuException(RtxFmuUtils.RsStatusType.RSS_NO_DATA.getStatusCode());
			}

			FwuImageBlockType[] blocks = new FwuImageBlockType[prv.Area.ImageBlocks];
			ApiFwuRangeType[] ranges = new ApiFwuRangeType[blocks.length];
			file.position(prv.Area.InfoOffset);
			for (int i = 0; i < blocks.length; i++) {
				blocks[i] = RtxFirmwareResParser.getFwuImageBlockType(file);
				ranges[i] = new ApiFwuRangeType();
				ranges[i].startAddr = blocks[i].Address & 0xffffffffL;
				ranges[i].size = blocks[i].Size;
				// data, u16 CRC, then padding to 4 bytes
				file.position((blocks[i].DataPosiition + blocks[i].Size + 2 + 3) & ~3);
			}
			// Only the low 16 bits of the file CRC are sent, with one range for each image block.
			send(out, new ApiFpFwuUpdateResType(device, prv.DeviceNr, header, prv.FileMap.Crc & 0xffff, ranges.length, ranges));

			// Percent is Bytes*100/Total. Example: 512 of 2048 gives 25. A zero-sized area throws
			// ArithmeticException, which is reported as ET_IO.
			prv.Total = prv.Area.Size;
			prv.Progress = RtxFmuUtils.PrvDeviceProgressType.PDP_WRITING;
			// From here the device drives the exchange. Each frame is handled by its code, and any
			// code not listed ends the run with RSS_BAD_DATA.
			while (true) {
				ByteBuffer frame = readFrame(in);
				int code = frame.getShort() & 0xffff;
				if (code == ProtoConstants.API_FP_FWU_GET_BLOCK_IND) {
					ApiFpFwuGetBlockIndType getBlock = RtxFirmwareResParser.parseApiFpFwuGetBlockIndType(frame);
					// Bytes in the requested range that no block covers are sent as zeros; see
					// readImage().
					byte[] data = readImage(file, blocks, getBlock.Address & 0xffffffffL, getBlock.Size);
					send(out, new ApiFpFwuGetBlockResType(device, getBlock.DeviceNr, getBlock.PrvContext,
							getBlock.Address & 0xffffffffL, getBlock.Size, data));
					prv.Bytes += getBlock.Size;
					int pct = (int) (prv.Bytes * 100 / prv.Total);
					// Progress is posted only when the whole percent changes, so many small blocks
					// don't flood the main thread.
					if (pct != prv.LastPct) {
						prv.LastPct = pct;
						postProgress(device, pct);
					}
				} else if (code == ProtoConstants.API_FWU_CRC32_IND) {
					prv.Progress = RtxFmuUtils.PrvDeviceProgressType.PDP_VERIFYING;
					ApiFwuCrc32IndType crcInd = RtxFirmwareResParser.parseApiFwuCrc32IndType(frame);
					// Sections are consecutive from Address. Example: Address 0x1000 with sizes
					// {256, 128} covers 0x1000 and 0x1100, and 384 is reported as the length.
					ApiFwuCrc32Type[] sections = new ApiFwuCrc32Type[crcInd.CrcSizes.length];
					CRC32 total = new CRC32();
					long address = crcInd.Address & 0xffffffffL;
					for (int i = 0; i < sections.length; i++) {
						byte[] data = readImage(file, blocks, address, crcInd.CrcSizes[i]);
						CRC32 crc = new CRC32();
						crc.update(data);
						// The total CRC runs over all sections in order; each section also gets
						// its own CRC.
						total.update(data);
						sections[i] = new ApiFwuCrc32Type();
						sections[i].Size = data.length;
						sections[i].Crc = (int) crc.getValue();
						address += data.length;
					}
					send(out, new ApiFwuCrc32ResCmd(device, crcInd.DeviceNr, (int) (address - (crcInd.Address & 0xffffffffL)),
							total.getValue(), RtxFmuUtils.RsStatusType.RSS_SUCCESS.getStatusCode(), sections));
				} else if (code == ProtoConstants.API_FP_FWU_COMPLETE_IND) {
					SomfyLog.i(logTag, device.getId() + " update complete " + RtxFirmwareResParser.parseApiFpFwuCompleteIndType(frame));
					break;
				} else {
					throw new FwuException(RtxFmuUtils.RsStatusType.RSS_BAD_DATA.getStatusCode());
				}
			}
			// If closing throws here, postComplete is skipped and the run ends as ET_IO.
			connection.closeSockets();
			postComplete(device);
		} catch (FwuException e) {
			SomfyLog.e(logTag, device.getId() + " update refused: " + e.code);
			// connection is still null when the failure came before it was obtained.
			closeQuietly(connection);
			postError(device, ErrorType.ET_PROTO, e.code);
		} catch (IOException | RuntimeException e) {
			SomfyLog.e(logTag, device.getId() + " update failed", e);
			closeQuietly(connection);
			postError(device, ErrorType.ET_IO, (byte) 1);
		}
	}

	/**
	 * The parser reads the file through a MappedByteBuffer, so the asset is copied to the cache
	 * directory and mapped from there.
	 */
	private MappedByteBuffer mapFirmwareFile() throws IOException {
		// The cache copy is overwritten on every run.
		File file = new File(context.getCacheDir(), ProtoConstants.RTX_FWU_FILE_NAME);
		InputStream in = context.getAssets().open(ProtoConstants.RTX_FWU_FILE_NAME);
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		out.close();
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		MappedByteBuffer map = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
		// Closing the file leaves the mapping usable, as the NIO mapping does not depend on its
		// channel.
		raf.close();
		return map;
	}

	/**
	 * The image bytes for [address, address + size) from the blocks that hold them.
	 */
	private static byte[] readImage(MappedByteBuffer file, FwuImageBlockType[] blocks, long address, int size) {
		byte[] data = new byte[size];
		for (FwuImageBlockType block : blocks) {
			long start = block.Address & 0xffffffffL;
			// Overlap of the request with one block. Example: block 0x100 size 0x80 and request
			// 0x140 size 0x80 give from 0x140 and to 0x180, so 0x40 bytes are copied from
			// DataPosiition+0x40 into data[0].
			long from = Math.max(start, address);
			long to = Math.min(start + block.Size, address + size);
			if (from < to) {
				file.position((int) (block.DataPosiition + from - start));
				file.get(data, (int) (from - address), (int) (to - from));
			}
		}
		return data;
	}

	private static void send(OutputStream out, ICommand cmd) throws IOException {
		// The command is built in memory first, so each frame goes out in one write.
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		cmd.toBinary(frame);
		out.write(frame.toByteArray());
		out.flush();
	}

	/**
	 * One reply frame (u16 length, u16 code, payload), positioned after the code.
	 */
	private static ByteBuffer readFrame(DataInputStream in) throws IOException {
		// readShort is big-endian, so the bytes are swapped. Example: 06 00 reads as 0x0600 and
		// gives 6 bytes, which cover the code and the payload.
		byte[] frame = new byte[Short.reverseBytes(in.readShort()) & 0xffff];
		in.readFully(frame);
		return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Returns the buffer positioned after the code, ready for a parser.
	 */
	private static ByteBuffer expect(DataInputStream in, int code) throws IOException, FwuException {
		ByteBuffer frame = readFrame(in);
		if ((frame.getShort() & 0xffff) != code) {
			throw new FwuException(RtxFmuUtils.RsStatusType.RSS_BAD_DATA.getStatusCode());
		}
		return frame;
	}

	private static void checkStatus(byte status) throws FwuException {
		if (status != RtxFmuUtils.RsStatusType.RSS_SUCCESS.getStatusCode()) {
			throw new FwuException(status);
		}
	}

	private static void closeQuietly(GenericDeviceConnection connection) {
		try {
			if (connection != null)
				connection.closeSockets();
		} catch (IOException e) {
			// already failed
		}
	}

	private void postInfo(final IDeviceAccessData device, final int step, final int progress) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The receiver is checked when the runnable runs, so one cleared in the meantime
				// is simply skipped.
				if (firmwareManager.firmwareRecv != null)
					firmwareManager.firmwareRecv.onInfo(device.getId().toLong(), step, progress);
			}
		});
	}

	private void postProgress(final IDeviceAccessData device, final int pct) {
		// Two posts: the step with the raw percent, then the wizard bar value. Example: 50% gives
		// 58.
		postInfo(device, FirmwareManager.IFirmwareReceiver.STEP_SENDING_DATA, pct);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// On the wizard's bar scale, where a transfer runs from 8 to 108 as for v1
				if (firmwareManager.rtxFwuUpdateProgressReceiver != null)
					firmwareManager.rtxFwuUpdateProgressReceiver.onRtxFwuUpdateProgress(8 + pct);
			}
		});
	}

	private void postComplete(final IDeviceAccessData device) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// FirmwareManager is told first, even when no receiver is set.
				firmwareManager.notifyV2UpdateCompleted(device.getId());
				if (firmwareManager.firmwareRecv != null) {
					Device d = firmwareManager.configuration.getDeviceById(device.getId());
					int build = ProtoConstants.V2_CURRENT_FIRMWARE_BUILD_NUMBER;
					// The version text is build/100 "." build%100 without padding. Example: 1205
					// gives "12.5" and "1205".
					firmwareManager.firmwareRecv.onUpdateComplete(device.getId().toLong(), d != null ? d.getNameWithoutType() : "",
							build / 100 + "." + build % 100, "" + build);
				}
			}
		});
	}

	private void postError(final IDeviceAccessData device, final ErrorType errorType, final byte code) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The state is changed only if the device has an entry in v2FwUpdateStateList.
				FirmwareManager.V2FwUpdateState v2State = firmwareManager.v2FwUpdateStateList.get(device.getId());
				if (v2State != null)
					v2State.state = FirmwareManager.UpdateState.ERROR;
				if (firmwareManager.firmwareRecv != null)
					firmwareManager.firmwareRecv.onError(device.getId().toLong(), errorType, code);
			}
		});
	}

	/**
	 * code is the device's status byte or an RSS_* code, passed on to onError as it is.
	 */
	private static class FwuException extends Exception {
		final byte code;

		FwuException(byte code) {
			super("RTX FWU status " + code);
			this.code = code;
		}
	}
}
