/*
 * Runs firmware update checks and updates for devices in two ways, picked per device by its
 * configuration. For non-v2 devices the class drives the whole update itself: a reboot, then
 * opening a free slot, then pushing the image in chunks, then closing the slot with an MD5. The
 * reply to each step sends the next command, and one shared state field tracks that single update.
 * For SomfyRtx_v2 devices it keeps a per-device state map and a timeout check, and it hands the
 * transfer to a new FirmwareManagerV2 once the device's broadcasts ask for it. It also counts how
 * many devices in a list need an update, one reply per device.
 */
package com.belretec.somfy.behavior.firmware;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.IFirmwareManager;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ProtoConstants.DeviceConfiguration;
import com.belretec.somfy.behavior.proto.commands.GenericRspParser;
import com.belretec.somfy.behavior.proto.commands.LogSerializer;
import com.belretec.somfy.behavior.proto.commands.ParseException;
import com.belretec.somfy.behavior.proto.commands.WrtsiInfoVO;
import com.belretec.somfy.behavior.proto.commands.firmware.CloseColaSlotCmd;
import com.belretec.somfy.behavior.proto.commands.firmware.FirmwareVersionDataVO;
import com.belretec.somfy.behavior.proto.commands.firmware.FirmwareVersionSerializer;
import com.belretec.somfy.behavior.proto.commands.firmware.GetColaInfoCmd;
import com.belretec.somfy.behavior.proto.commands.firmware.OpenColaSlotCmd;
import com.belretec.somfy.behavior.proto.commands.firmware.PushColaDataCmd;
import com.belretec.somfy.behavior.proto.commands.firmware.RebootColaCmd;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.RtxV2InfoFirmwareData;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Broadcasts reach onBroadcastReceived. Command replies reach one of three IResponseReceiver
 * objects: firmwareInfoResponseRecv, firmwareUpdateResponseRecv and firmwareDeviceCountListener.
 * Results and progress go out through firmwareRecv and the other listeners.
 */
public class FirmwareManager implements IFirmwareManager, IFirmwareBroadcastReceiver {
	private static final String logTag = "FirmwareManager";
	/**
	 * Every callback site checks this for null, so with no receiver set, results and progress are
	 * simply not reported.
	 */
	protected IFirmwareReceiver firmwareRecv = null;
	/**
	 * One state is shared by all non-v2 devices. The two response receivers and openSlotForUpdate
	 * write it, while onBroadcastReceived, refreshUpdateState and getFimwareUpgradeStatus read it.
	 */
	protected UpdateState state = UpdateState.IDLE;
	/**
	 * Counts require_update broadcasts from non-v2 devices while state is IDLE. It is reset to 0
	 * when an update starts or when an update_progress broadcast arrives.
	 */
	int requireUpdateCount;
    /**
     * The test is count > 1. The first broadcast makes the count 1 and does nothing; the second
     * makes it 2 and starts the update.
     */
    public static final int MAX_REQUIRE_UPDATE = 1;		// update would be initiated only if 1. require update would be sent 2 times
	/**
	 * Holds the update state of each v2 device by id. Entries are created on first use and
	 * replaced by put. Insertion order shows in the log line of onBroadcastReceived.
	 */
	protected LinkedHashMap<DeviceID, V2FwUpdateState> v2FwUpdateStateList = new LinkedHashMap<>();
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs this
	 * manager, so the timeout checks run on that thread. Constructing it on a thread without a
	 * Looper throws.
	 */
	private Handler v2UpdateStateCheckHandler = new Handler();

    protected IConfiguration configuration;
    protected CommandHandler cmdHandler;

    /**
     * Stops a second getUpdateDeviceCount while one is running. It is read and written only under
     * this object's monitor.
     */
    protected boolean busy = false;
    private Context context;

	/**
	 * versionHolder is built from the AssetManager. It later supplies the non-v2 path with the new
	 * version string, the slot metadata, the image stream and the closing MD5.
	 */
	public FirmwareManager(IConfiguration conf, CommandHandler ch, AssetManager am, Context context)
	{
		configuration=conf;
		cmdHandler=ch;
		versionHolder = new WrtsiVersionHolder(am);
        this.context = context;
	}

	/**
	 * Buffer size used by pushUpdate. Each push reads at most 4096 bytes, so a 10000-byte image
	 * needs at least three pushes (4096, 4096, 1808), or more if a read returns less.
	 */
	public static final int MAX_UPDATE_PACKAGE_BYTES = 4096;
	private IFirmwareUpdateNotifyListener fUpdateNotifyListener;
	private IFirmwareUpdateCountListener firmwareUpdateCountListener;
	/**
	 * This is 2^64, added to negative values in asUnsignedDecimalString.
	 */
	private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);
	protected IRtxFirmwareUpdateProgressReceiver rtxFwuUpdateProgressReceiver;
	WrtsiVersionHolder versionHolder;


	public static long asUnsignedDecimalString(long l) {
	    BigInteger b = BigInteger.valueOf(l);
	    if (b.signum() < 0) {
	        b = b.add(TWO_64);
	    }
	    return b.longValue();
	}

	public void setUpdateNotifyListener(IFirmwareUpdateNotifyListener listener)
	{
		fUpdateNotifyListener=listener;
	}

    @Override
    public void checkForUpdate(IDeviceAccessData destination)
    {
        SomfyLog.v(logTag, "check for Update -> querry msg");
        DeviceConfiguration deviceConfiguration = configuration.getDeviceConfigurationById(destination.getId());
        if (deviceConfiguration != DeviceConfiguration.SomfyRtx_v2) {
            cmdHandler.sendCommand(new GetColaInfoCmd(destination), firmwareInfoResponseRecv);
        } else {
            // v2 -> Uses getInfo
            cmdHandler.sendCommand(new ArrayCommand(destination, 20480, new IBinarySerializable[0]), firmwareInfoResponseRecv);
        }
    }

	/**
	 * initiateUpdateDevice posts this timeout check. If the device is still IDLE and not marked
	 * completed when the check fires, the device is set to ERROR and onError is sent with ET_IO
	 * and code 1. From then on its broadcasts are ignored until initiateUpdateDevice resets it.
	 */
	class CheckV2RebootColaCommandRunnable implements Runnable {
		private DeviceID checkDeviceId;

		public CheckV2RebootColaCommandRunnable(DeviceID devId) {
			checkDeviceId = devId;
		}
		@Override
		public void run() {
			if (v2FwUpdateStateList != null) {
				V2FwUpdateState v2FwUpdateState = v2FwUpdateStateList.get(checkDeviceId);
				// This check has fired, so it is no longer pending
				if (v2FwUpdateState != null) {
					// With the reference cleared, a later initiateUpdateDevice finds no pending
					// task to remove for this device.
					v2FwUpdateState.updateStateCheckRunnable = null;
				}
				SomfyLog.d(logTag, "CheckV2RebootColaCommandRunnable - "
						+ checkDeviceId +" v2FwUpdateState : " + v2FwUpdateState);

				// For example, a reboot is accepted but fewer than two require_update broadcasts
				// arrive within the delay, so the state is still IDLE and the update is failed. A
				// device moved to UPDATE_IN_PROGRESS, or one flagged by notifyV2UpdateCompleted,
				// is left alone.
				if (v2FwUpdateState.state == UpdateState.IDLE && v2FwUpdateState.isCompleted == false) {		// We did not start the update in time. Abort update.
					v2FwUpdateState.state = UpdateState.ERROR;
					v2FwUpdateStateList.put(checkDeviceId, v2FwUpdateState);
					if (firmwareRecv!=null)
						firmwareRecv.onError(checkDeviceId.toLong(), ErrorType.ET_IO, (byte)1);
				}
			}
		}
	};

	@Override
    public void initiateUpdateDevice(IDeviceAccessData destination)
    {
        // reboot cola
        SomfyLog.v(logTag, "initiate update -> reboot");
        if (configuration.getDeviceConfigurationById(destination.getId())
				== DeviceConfiguration.SomfyRtx_v2) {

			V2FwUpdateState v2FwUpdateState = v2FwUpdateStateList.get(destination.getId());
			if (v2FwUpdateState == null) {
				v2FwUpdateState = new V2FwUpdateState();
			}
			// Resetting to IDLE also clears an earlier ERROR, so the device's broadcasts are
			// processed again.
			v2FwUpdateState.state = UpdateState.IDLE;
			// Initialize timeout checker in case FW Manager does not give update.
			if (v2FwUpdateState.updateStateCheckRunnable != null) {
				// The earlier timer is cancelled first, so repeated calls leave at most one
				// pending check per device.
				v2UpdateStateCheckHandler.removeCallbacks(v2FwUpdateState.updateStateCheckRunnable);
			}
			v2FwUpdateState.updateStateCheckRunnable = new CheckV2RebootColaCommandRunnable(destination.getId());
			// Handler delays are in milliseconds, so 180000 means the check fires three minutes
			// later.
			v2UpdateStateCheckHandler.postDelayed(v2FwUpdateState.updateStateCheckRunnable, 180000);
			v2FwUpdateStateList.put(destination.getId(), v2FwUpdateState);
		}
        cmdHandler.sendCommand(new RebootColaCmd(destination), firmwareInfoResponseRecv);
    }

    @Override
    public boolean onBroadcastReceived(IDeviceAccessData data, boolean require_update, boolean update_progress)
    {
        SomfyLog.v(logTag, data.getId()+" onUpdate Broadcast Received:"+require_update+" "+update_progress+" state:"+state+ " v2Update state="
				+ v2FwUpdateStateList);
        if (configuration != null && configuration.getDeviceConfigurationById(data.getId())
                == DeviceConfiguration.SomfyRtx_v2) {
			V2FwUpdateState v2FwUpdateState = v2FwUpdateStateList.get(data.getId());
			if (v2FwUpdateState == null) {
				v2FwUpdateState = new V2FwUpdateState();
			}

			if (v2FwUpdateState.state == UpdateState.ERROR) {
				// do nothing
				return false;
			} else if (require_update) {
				// Broadcasts are counted only while IDLE. Once the state is UPDATE_IN_PROGRESS,
				// further require_update broadcasts neither count nor start a second
				// FirmwareManagerV2.
				if (v2FwUpdateState.state == UpdateState.IDLE) {
					v2FwUpdateState.requireUpdateCount++;
				}

				if ((v2FwUpdateState.state == UpdateState.UPDATE_INITIATED) || v2FwUpdateState.requireUpdateCount > MAX_REQUIRE_UPDATE) {
					// start updating
					v2FwUpdateState.state = UpdateState.UPDATE_IN_PROGRESS;
					ServiceBoundedFragmentActivity.firmwareUpdateProgress = true;
					// The new FirmwareManagerV2 gets this manager and the device's access data.
					// The instance is not stored here.
					new FirmwareManagerV2(context, this, data);
					v2FwUpdateState.requireUpdateCount = 0;
				}
			} else if (update_progress) {		// Update is in progress. Clear update require count
				// A progress broadcast means an update is already running, so the counter starts
				// again at zero. Forwarding to fUpdateNotifyListener happens only when that
				// listener is set.
				v2FwUpdateState.requireUpdateCount = 0;
				if (fUpdateNotifyListener!=null)
					fUpdateNotifyListener.onUpdateInProgress(data.getId());
			}

			// The put runs on every non-error path, so the first broadcast from a device creates
			// its map entry even when nothing starts.
			v2FwUpdateStateList.put(data.getId(), v2FwUpdateState);
		}
		else {

			if (state==UpdateState.ERROR)
				return false; 			// do nothing
			else if (require_update)
			{
				if (state== UpdateState.IDLE)
				{
					requireUpdateCount ++;
				}
				// A successful reboot reply sets UPDATE_INITIATED. After that, the first
				// require_update opens the slot at once; without it, two broadcasts while IDLE are
				// needed.
				if ((state== UpdateState.UPDATE_INITIATED) || (requireUpdateCount > MAX_REQUIRE_UPDATE)) {
					// start updating
					if (configuration.getDeviceConfigurationById(data.getId())
							== DeviceConfiguration.SomfyRtx_v2) {
						state = UpdateState.UPDATE_IN_PROGRESS;
						ServiceBoundedFragmentActivity.firmwareUpdateProgress = true;
						new FirmwareManagerV2(context, this, data);
					} else
						openSlotForUpdate(data);
					requireUpdateCount = 0;
				}
			}
			else if (update_progress)
			{				// Update is in progress. Clear update require count
				requireUpdateCount = 0;
				if (fUpdateNotifyListener != null)
					fUpdateNotifyListener.onUpdateInProgress(data.getId());
			}
		}
        return true;
    }

    protected CommandHandler.IResponseReceiver firmwareInfoResponseRecv = new CommandHandler.IResponseReceiver()
    {
    	public void onResponse(ICommand command, IResponse resp, JsonObject doc)
    	{

    		switch (command.getCmdCode())
    		{
				case 20480: {		// v2 getInfo
					if (!resp.isIoError()) {
						try {
							WrtsiInfoVO wiVO = LogSerializer.parseGetInfoRsp(resp.data());
							if (wiVO.errCode == 0 /*ok*/) {
								RtxV2InfoFirmwareData v2LatestFwVersion = wiVO.wi.getV2InfoFirmwareData();
								if (v2LatestFwVersion != null) {
									Device device = configuration.getDeviceById(command.getDestination().getId());
									if (firmwareRecv != null) {
										// The minor version is padded to two digits: major 1 with
										// minor 5 gives "1.05", and minor 12 gives "1.12". A
										// device missing from the configuration is reported with
										// id 0 and an empty name.
										firmwareRecv.onFirmwareDataReceived(
												device != null ? device.getId().toLong() : 0,
												device != null ? device.getNameWithoutType() : "",
												"" + wiVO.wi.getColaMajVer() + (wiVO.wi.getColaMinVer() < 10 ? ".0" : ".")
														+ wiVO.wi.getColaMinVer(),
												"526",
												v2LatestFwVersion.getBuildVersion()
										);
									}
									SomfyLog.i(logTag, "V2 Querry info: " +
											v2LatestFwVersion.toString());
								} else {
									// An ok reply with no v2 firmware data is reported as ET_PROTO
									// with code 0.
									if (firmwareRecv != null)
										firmwareRecv.onFirmwareDataReceivedError(command.getDestination().getId().toLong(),
												ErrorType.ET_PROTO, (byte) 0);
								}
							} else {
								if (firmwareRecv != null)
									firmwareRecv.onFirmwareDataReceivedError(command.getDestination().getId().toLong(),
											ErrorType.ET_PROTO, wiVO.errCode);
							}
						} catch (ParseException e) {
							// A reply that cannot be parsed is reported as ET_IO with code 0,
							// unlike the ET_PROTO used for errors the device returns.
							e.printStackTrace();
							if (firmwareRecv != null)
								firmwareRecv.onFirmwareDataReceivedError(command.getDestination().getId().toLong(),
										ErrorType.ET_IO, (byte) 0);
						}
					} else {
						SomfyLog.w(logTag, "IOError on getFirmareInfoCmd in V2.");
						if (firmwareRecv != null)
							firmwareRecv.onFirmwareDataReceivedError(command.getDestination() != null ? command.getDestination().getId().toLong() : -1,
									ErrorType.ET_IO, (byte) 0);
					}

				}
				break;
				case 24577: {		// Cola firmware info
					if (!resp.isIoError()) {
						FirmwareVersionDataVO vo = FirmwareVersionSerializer.parseFirmwareInfoData(resp.data());
						SomfyLog.v(logTag, ""+(command.getDestination()!=null?command.getDestination().getId():null)+" response querry msg "+vo.toString());
						if (vo.errCode==0) {
							// The reply is cached per device so that openSlotForUpdate can later
							// pick the free slot. newFW is the holder's version string for the
							// slot the device reports as free.
							versionHolder.setWrtsiFirmwareData(command.getDestination().getId(), vo);
							String inUse=vo.getInUseVersion();
							String newFW=versionHolder.getNewVersionString(vo.freeSlot);
							// While querying on behalf of openSlotForUpdate, the reply fills
							// versionHolder's cache, the slot is opened and the receiver is not told.
							if (state == UpdateState.QUERY_COLA_INFO) {
								SomfyLog.v(logTag, "silent response querry msg ok -> open slot");
								openSlotForUpdate(command.getDestination());
							} else {
								if (firmwareRecv!=null)
								{
									Device device = configuration.getDeviceById(command.getDestination().getId());
									firmwareRecv.onFirmwareDataReceived(device != null
											? device.getId().toLong() : 0, device != null ? device.getNameWithoutType() : ""
											, inUse, newFW, null);
									SomfyLog.i(logTag, "Querry info: " + vo.toString());
								} else {
									SomfyLog.w(logTag, "firmwareRecevier is null.");
								}
							}
						} else {
							if (firmwareRecv!=null)
								firmwareRecv.onFirmwareDataReceivedError(command.getDestination().getId().toLong(),
										ErrorType.ET_PROTO, vo.errCode);
							else
								SomfyLog.w(logTag, "firmwareRecevier is null.");
						}
					} else {		// IO Error
						SomfyLog.w(logTag, "IOError on getFirmareInfoCmd.");
						if (firmwareRecv!=null)
							firmwareRecv.onFirmwareDataReceivedError(command.getDestination() != null ? command.getDestination().getId().toLong() : -1,
									ErrorType.ET_IO, (byte)0);
					}
				}
				break;
				case 24576: {		// reboot cola
					// v2 reboot replies are handled only here. The break keeps them out of the
					// non-v2 handling below, so a v2 reboot never touches the shared state. Codes
					// other than Utils.FWU_UPDATE_ERROR_SCHEDULE_FIRE, I/O errors and parse
					// failures produce no callback.
					if (command.getDestination() != null && configuration.getDeviceConfigurationById(command.getDestination().getId())
								== DeviceConfiguration.SomfyRtx_v2) {
						if (!resp.isIoError()) {
							try {
								byte errorCode = GenericRspParser.parseGenericErrorResponse(resp.data());
								if (errorCode == Utils.FWU_UPDATE_ERROR_SCHEDULE_FIRE)
									if (firmwareRecv != null) {
										V2FwUpdateState v2FwUpdateState = v2FwUpdateStateList.get(command.getDestination().getId());
										if (v2FwUpdateState == null) {
											v2FwUpdateState = new V2FwUpdateState();
										}
										v2FwUpdateState.state = UpdateState.ERROR;
										v2FwUpdateStateList.put(command.getDestination().getId(), v2FwUpdateState);
										firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, errorCode);
									}

							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						break;
					}

					if (!resp.isIoError())
					{
						try {
							byte errorCode = GenericRspParser.parseGenericErrorResponse(resp.data());
							if (errorCode==0)
							{
								// With UPDATE_INITIATED set, the next require_update broadcast
								// opens the slot without counting.
								state = UpdateState.UPDATE_INITIATED;				// now we can open slots
								if (firmwareRecv!=null)
									firmwareRecv.onInfo(command.getDestination().getId().toLong(), IFirmwareReceiver.STEP_REBOOT, 0);
							}
							else
							{
								// A refused reboot is reported, but state is not changed.
								SomfyLog.e(logTag,"Failed to reboot device"+errorCode);
								if (firmwareRecv!=null)
									firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, errorCode);
							}
						} catch (ParseException e) {
							e.printStackTrace();
							if (firmwareRecv!=null)
								firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, (byte)0);
						}
					}
					else
					{
						SomfyLog.w(logTag, "IOError on getFirmareInfoCmd.");
						if (firmwareRecv!=null)
							firmwareRecv.onError(command.getDestination().getId().toLong(),ErrorType.ET_IO, (byte)1);
					}
				}
				break;
			}
    	}
    };

    private void openSlotForUpdate(IDeviceAccessData destination)
    {
    	FirmwareVersionDataVO vo = versionHolder.getWrtsiFirmwareData(destination.getId());
		SomfyLog.v(logTag,"open slot for update " + destination.getId() + " -> querry msg available? " + (vo!=null));
    	// Without cached slot data the device is queried first; that reply arrives in
    	// QUERY_COLA_INFO, where it is cached and the slot is then opened.
    	if (vo==null)
    	{
            state = UpdateState.QUERY_COLA_INFO;
    		checkForUpdate(destination);
    	}
    	else
    	{
            state = UpdateState.OPENNING_SLOT;
	    	if (firmwareRecv!=null)
				firmwareRecv.onInfo(destination.getId().toLong(), IFirmwareReceiver.STEP_INITIALIZING, 0);
	    	VersionMetadata meta;
	    	// The metadata follows the free slot the device reported: freeSlot 0 takes
	    	// getVersionMetaData1, and any other value takes getVersionMetaData2.
	    	if (vo.freeSlot==0)
	    		meta=versionHolder.getVersionMetaData1();
	    	else
	    		meta=versionHolder.getVersionMetaData2();
	    	OpenColaSlotCmd cmd = new OpenColaSlotCmd(destination, vo.getFreeSlotUUID(), meta);
	    	// This runs before the command is sent, so versionHolder already has the chosen
	    	// metadata when the reply leads to pushUpdate.
	    	versionHolder.openSlotForUpdate(meta);
			SomfyLog.v(logTag,"open slot for Update slot:"+vo.freeSlot+" uuid="+vo.getFreeSlotUUID());
	    	cmdHandler.sendCommand(cmd, firmwareUpdateResponseRecv);
    	}
    }

    public String getLatestFirwareVersion(boolean old_format)
	{
		String ret = "";
		if (versionHolder!=null)
			ret = versionHolder.getVersionStringSlot1(old_format);
		return ret;
	}

	public byte getLatestFirwareMajorVersion() {
		// Any exception while reading the slot 1 metadata leaves the result at 0, as does a
		// missing holder. The same holds for the minor version below.
		byte ret = 0x00;
		try {
			if (versionHolder != null)
				ret = versionHolder.getVersionMetaData1().getMajor();
		} catch (Exception ex) {}
		return ret;
	}

	public byte getLatestFirwareMinorVersion() {
		byte ret = 0x00;
		try {
			if (versionHolder != null)
				ret = versionHolder.getVersionMetaData1().getMinor();
		} catch (Exception ex) {}
		return ret;
	}

	private void pushUpdate(IDeviceAccessData deviceAddr, int offset)
	{
		byte chunk [] = new byte[MAX_UPDATE_PACKAGE_BYTES];
		InputStream inp=versionHolder.newVersionStream;
		// With no stream the push stops after a log line: no callback is sent and state is
		// unchanged.
		if (inp==null)
		{
			SomfyLog.e(logTag, "can not push data:stream is null");
			return;
		}
		if (firmwareRecv!=null)
		{
			// Progress is computed before reading, using integer division. For example, offset
			// 8192 of a 16384-byte slot gives 50. The first call, with offset 0, reports 0.
			int persent = (offset * 100) / versionHolder.openedSlot.getSize();
			firmwareRecv.onInfo(deviceAddr.getId().toLong(),
					IFirmwareReceiver.STEP_SENDING_DATA, persent);
		}

		int size=0;
		try {
			size = inp.read(chunk);
			// read returns -1 only at the end of the stream, and that is the only way the chunk
			// loop ends successfully.
			if (size==-1)
			{
				closeUpdate(deviceAddr);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure ends the update with ERROR, and onError is sent with ET_IO and code
			// 1.
			state = UpdateState.ERROR;
			if (firmwareRecv!=null)
				firmwareRecv.onError(deviceAddr.getId().toLong(), ErrorType.ET_IO, (byte)1);
			return;
		}
		SomfyLog.v(logTag, "sending update data -> offset:"+offset+" size:"+size);
		// The chunk may be only partly filled, so size tells the command how many of its bytes are
		// valid.
		PushColaDataCmd cmd = new PushColaDataCmd(deviceAddr, offset, size, chunk);
		cmdHandler.sendCommand(cmd, firmwareUpdateResponseRecv);
	}

	private void closeUpdate(IDeviceAccessData deviceAddr)
	{
		byte md5[]=versionHolder.closeUpdateAndGetMd5();
		if (firmwareRecv!=null)
			firmwareRecv.onInfo(deviceAddr.getId().toLong(), IFirmwareReceiver.STEP_FINALIZING, 0);
		cmdHandler.sendCommand(new CloseColaSlotCmd(deviceAddr, md5), firmwareUpdateResponseRecv);
	}

	protected CommandHandler.IResponseReceiver firmwareUpdateResponseRecv = new CommandHandler.IResponseReceiver()
    {
		public void onResponse(ICommand command, IResponse resp, JsonObject doc)
		{
			switch (command.getCmdCode())
			{
				case 24578: {		// open cola slot
					if (!resp.isIoError())
					{
						try {
							byte errorCode = GenericRspParser.parseGenericErrorResponse(resp.data());
							if (errorCode==0)
							{
                                SomfyLog.v(logTag, "start sending updates");
								state = UpdateState.UPDATE_IN_PROGRESS;
								// The first push starts at offset 0.
								pushUpdate(command.getDestination(), 0);
							}
							else
							{
								SomfyLog.e(logTag,"Failed to open slot for update:"+errorCode);
                                state = UpdateState.ERROR;
								if (firmwareRecv!=null)
									firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, errorCode);
							}
						} catch (ParseException e) {
							e.printStackTrace();
							state = UpdateState.ERROR;
							if (firmwareRecv!=null)
								firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, (byte)0);
						}
					}
					else
					{
                        state = UpdateState.ERROR;
						SomfyLog.w(logTag, "IOError on open Cola update.");
						if (firmwareRecv!=null)
							firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_IO, (byte)1);
					}
				}
				break;
				case 24579: {		// push cola data
					if (!resp.isIoError())
					{
						try {
							byte errorCode = GenericRspParser.parseGenericErrorResponse(resp.data());
							if (errorCode==0)
							{
								// The offset in the reply sets the next reported percentage and
								// the next command's offset. The stream itself is not
								// repositioned; it simply continues from where the last read
								// stopped.
								int offset = GenericRspParser.parseGenericIntResponse(resp.data());
								SomfyLog.v(logTag, "continue sending updates - "+offset);
								pushUpdate(command.getDestination(),offset);
							}
							else
							{
								SomfyLog.e(logTag,"Failed to push update:"+errorCode);
                                state = UpdateState.ERROR;
								if (firmwareRecv!=null)
									firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, errorCode);
							}
						} catch (ParseException e) {
							e.printStackTrace();
							state = UpdateState.ERROR;
							if (firmwareRecv!=null)
								firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, (byte)0);
						}
					}
					else
					{
                        state = UpdateState.ERROR;
						SomfyLog.w(logTag, "IOError on open Cola update.");
						if (firmwareRecv!=null)
							firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_IO, (byte)1);
					}
				}
				break;
				case 24580: {		// close cola slot
					if (!resp.isIoError()) {
						try {
							byte errorCode = GenericRspParser.parseGenericErrorResponse(resp.data());
							if (errorCode == 0) {
								SomfyLog.v(logTag, ">>>>>>>>>>>>>>>update succesful " + firmwareRecv);
								// Success sets state to IDLE, and the reported version is the
								// opened slot's version in the non-old format.
								state = UpdateState.IDLE;
								if (firmwareRecv != null)
								{
									Device device = configuration.getDeviceById(command.getDestination().getId());

									firmwareRecv.onUpdateComplete(device != null ? device.getId().toLong() : 0
											, device != null ? device.getNameWithoutType() : ""
											, versionHolder.openedSlot.getVersion(false)
											, null);
								}
							} else {
								SomfyLog.e(logTag, firmwareRecv + " Failed to close slot for update:" + errorCode);
								// ERROR is set only when a receiver exists. With no receiver, a
								// failed close leaves state as it was.
								if (firmwareRecv != null) {
                                    state = UpdateState.ERROR;
									firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, errorCode);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
							state = UpdateState.ERROR;
							if (firmwareRecv != null)
								firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_PROTO, (byte)0);
						}
					} else {
						SomfyLog.w(logTag, "IOError on close Cola update.");
                        state = UpdateState.ERROR;
						if (firmwareRecv != null)
							firmwareRecv.onError(command.getDestination().getId().toLong(), ErrorType.ET_IO, (byte)1);
					}
				}
				break;
			}
		}
	};
    
    @Override
    public void refreshUpdateState()
    {
    	IFirmwareReceiver recv = firmwareRecv;

    	if (recv==null)
    		return;
    	
    	switch (state)
    	{
			case IDLE: {
				try {
					// If openedSlot is null, getVersion throws NullPointerException, and the catch
					// reports completion with an empty version instead.
					recv.onUpdateComplete(0, "", versionHolder.openedSlot.getVersion(false), null);
				} catch (NullPointerException ex) {
					recv.onUpdateComplete(0, "", "", null);
				}
			}
			break;
			case ERROR:
				recv.onError(0, ErrorType.ET_PROTO, (byte) 0);
				break;
    	}
    }

	@Override
	public UpdateState getFimwareUpgradeStatus()
	{
		// For v2 devices this still returns the shared state, not their per-device entries.
		return state;
	}

	@Override
	public void setFirmwareReceiver(IFirmwareReceiver recv)
	{
		firmwareRecv = recv;
	}

	public enum UpdateState
	{
		IDLE,
		UPDATE_INITIATED,
		QUERY_COLA_INFO,
		OPENNING_SLOT,
		UPDATE_IN_PROGRESS,
		ERROR
	}

	public class V2FwUpdateState {
		/**
		 * Same meaning as the outer requireUpdateCount, but per device.
		 */
		int requireUpdateCount = 0;
		UpdateState state = UpdateState.IDLE;
		/**
		 * This is the timeout check pending for the device, or null once it has run or was never
		 * armed.
		 */
		CheckV2RebootColaCommandRunnable updateStateCheckRunnable;
		/**
		 * notifyV2UpdateCompleted sets this flag; the timeout check reads it and leaves a
		 * completed device alone.
		 */
		boolean isCompleted = false;

		@Override
		public String toString() {
			return "V2FwUpdateState - requireUpdateCount : " + requireUpdateCount
					+ " state : "
					+ state;
		}
	}

	public interface IFirmwareUpdateCountListener {
    	void onFirmwareUpdateAvailableDeviceCount(int count, Set<DeviceID> failedDevices);
	}

    public interface IRtxFirmwareUpdateProgressReceiver
    {
        public void onRtxFwuUpdateProgress(int progress);
    }

    public interface IFirmwareReceiver
{
	final int STEP_REBOOT = 1;
    final int STEP_INITIALIZING = 2;
    final int STEP_SENDING_DATA = 3;
    final int STEP_FINALIZING = 4;
    final int STEP_COMPLETE = 5;
    final int STEP_ERROR = 6;


	public void onFirmwareDataReceived(long deviceId, String deviceName, String inUse, String newVersion, String newVersionAllFWs);
	public void onFirmwareDataReceivedError(long deviceId, ErrorType et, byte code);
	public void onError(long deviceId, ErrorType et, byte code);
    public void onInfo(long deviceId, int step, int persentage);
    public void onUpdateComplete(long deviceId, String deviceName, String newFW, String extra);
}

    /**
     * Helper class to get number of devices to update
     */
    private class FirmwareGetDeviceCountListener implements CommandHandler.IResponseReceiver {
        /**
         * totalDeviceCount is the number of replies to wait for. updateDeviceCount counts devices
         * older than the offered firmware, and failedDevices collects devices whose reply failed.
         */
        protected int totalDeviceCount = 0;
        protected int responseCount = 0;
        protected int updateDeviceCount;
        protected Set<DeviceID> failedDevices = new HashSet<>();

        public FirmwareGetDeviceCountListener() {

        }

        /**
         * One instance serves every run, so this must be called before any command is sent, to
         * clear the previous run's counts and failures.
         */
        public void init(int count) {
            totalDeviceCount = count;
            responseCount = 0;
            failedDevices.clear();
            updateDeviceCount = 0;
        }

		@Override
		public void onResponse(ICommand command, IResponse response, JsonObject doc) {
			int errorCode = 0;
			if (command.getCmdCode() == ProtoConstants.CMD_SMF_QUERY_COLA_INFO) {
				if (!response.isIoError()) {
					FirmwareVersionDataVO vo = FirmwareVersionSerializer.parseFirmwareInfoData(response.data());
					if (vo.errCode == 0) {
						String inUse = vo.getInUseVersion();
						String newFW = versionHolder.getNewVersionString(vo.freeSlot);

						// The versions compare part by part as numbers: "1.05" against "1.10"
						// counts the device as needing an update, "10.00" against "9.00" does not.
						if (Utils.compareVersions(inUse, newFW) < 0) {
							updateDeviceCount++;
						}
					} else {
						errorCode = 1;
					}
				} else {
					errorCode = 1;
				}
				if (errorCode != 0) {
					failedDevices.add(command.getDestination().getId());
				}
				// Every reply counts, failed or not. For example, with three devices and one I/O
				// error, done runs after the third reply with one failed device.
				responseCount++;
				if (responseCount >= totalDeviceCount) {
					done();
				}
			} else if (command.getCmdCode() == ProtoConstants.CMD_SM_GET_INFO) {
				if (!response.isIoError()) {
					try {
						WrtsiInfoVO wiInfo = LogSerializer.parseGetInfoRsp(response.data());
						if (wiInfo.errCode == 0) {
							   RtxV2InfoFirmwareData v2LatestFwVersion;
							   if ((v2LatestFwVersion = wiInfo.wi.getV2InfoFirmwareData()) != null) {
                                   // The build version is compared by digit count, then as text
                                   // with "526": "525" counts, "527" and "1000" do not.
                                   String inUse = v2LatestFwVersion.getBuildVersion() + "";
                                   String newFW = "526";
                                   if (inUse.length() < newFW.length()
                                           || (inUse.length() == newFW.length() && inUse.compareTo(newFW) < 0)) {
                                       updateDeviceCount++;
                                   }
                               } else {
                                   errorCode = 1;
                               }
						} else {
							errorCode = 1;
						}
					} catch (ParseException e) {
						e.printStackTrace();
						errorCode = 1;
					}
				} else {
					errorCode = 1;
				}
				if (errorCode != 0) {
					failedDevices.add(command.getDestination().getId());
				}
				responseCount++;
				if (responseCount >= totalDeviceCount) {
					done();
				}
			}
		}

		public void done() {
            // The listener hears the result first; busy is then released under the same monitor
            // that getUpdateDeviceCount uses to set it.
            if (firmwareUpdateCountListener != null) {
                firmwareUpdateCountListener.onFirmwareUpdateAvailableDeviceCount(updateDeviceCount, failedDevices);
            }
            synchronized(FirmwareManager.this) {
                busy = false;
            }
        }
    }

    /**
     * Returns at once. SM_OK only means that the queries were sent; the count arrives later
     * through firmwareUpdateCountListener.
     */
    public ISceneManager.Result getUpdateDeviceCount(List<Device> devices) {
        // The check and the set happen under one lock, so two callers cannot both start a run.
        synchronized(this) {
            if (busy) {
                return ISceneManager.Result.SM_BUSY;
            } else {
                busy = true;
            }
        }

        int count = 0;
        for (Device d: devices) {
            if (d != null) count++;
        }
        // With no non-null entry, busy is released at once, since no reply would ever reach done.
        if (count == 0) {
            synchronized (this) {
                busy = false;
            }
            return ISceneManager.Result.SM_NO_DEVICES;
        }

        // One reply is expected per non-null list entry.
        firmwareDeviceCountListener.init(count);

        // Each device gets the same query that checkForUpdate would send it, but the replies go to
        // the counting listener.
        for (Device d: devices) {
			if (d != null) {
				if (configuration.getDeviceConfigurationById(d.getId())
						!= DeviceConfiguration.SomfyRtx_v2) {
					cmdHandler.sendCommand(new GetColaInfoCmd(d), firmwareDeviceCountListener);
				} else {
					cmdHandler.sendCommand(new ArrayCommand(d, 20480, new IBinarySerializable[0]), firmwareDeviceCountListener);
				}
			}
        }
		return ISceneManager.Result.SM_OK;
	}

    /**
     * A single shared instance; busy keeps two runs from using it at once.
     */
    private FirmwareGetDeviceCountListener firmwareDeviceCountListener = new FirmwareGetDeviceCountListener();

	/* Marks the v2 update of a device as completed and cancels its pending timeout check. */
	public void notifyV2UpdateCompleted(DeviceID devId) {
		// Creates the entry if it is missing, so a completion noticed before any broadcast still
		// marks the device. Any exception is swallowed.
		try {
			V2FwUpdateState v2FwUpdateState = v2FwUpdateStateList.get(devId);
			if (v2FwUpdateState == null) {
				v2FwUpdateState = new V2FwUpdateState();
			}
			v2FwUpdateState.isCompleted = true;
			if (v2FwUpdateState.updateStateCheckRunnable != null && v2UpdateStateCheckHandler != null) {
				v2UpdateStateCheckHandler.removeCallbacks(v2FwUpdateState.updateStateCheckRunnable);
			}
			v2FwUpdateStateList.put(devId, v2FwUpdateState);
		} catch (Exception ex) { /* intentionally empty */ }
	}

    public void setFirmwareUpdateGetCountListener(IFirmwareUpdateCountListener listener) {
	    // The listener receives the device count and failed set from each getUpdateDeviceCount
	    // run.
	    firmwareUpdateCountListener = listener;
    }

    public void setRtxFwuUpdateProgressListener(IRtxFirmwareUpdateProgressReceiver lis)
	{
		rtxFwuUpdateProgressReceiver = lis;
	}
}
