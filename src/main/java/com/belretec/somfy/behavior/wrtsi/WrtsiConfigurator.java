/*
 * Keeps the local device, scene and schedule store in step with WRTSI devices by sending config,
 * time, ping and SDDP commands through a CommandHandler and handling each reply in a receiver. A
 * config read flows from getDeviceConfig or the randomly delayed onNewDevice into CfgReceiver,
 * which starts a ConfigUpdateTask. The task picks the byte layout, checks the ids, parses the
 * reply and calls mergeDeviceConfiguration, then reports completion to the listeners on the main
 * thread. The merge compares timestamps per section: device data that is newer, or at most 5
 * older, replaces local data, while older device data makes it push the local config back with
 * updateDevice. Pushes end in SetCfgRspRecv, which clears the device's force-save mark on success
 * and may ask amznDynamoDBSyncListener to sync. forceSaveDeviceList, pendingDevices,
 * autoUpdatingDeviceList and cfgReceiver.shouldVerify are shared between these paths, and
 * rtxDeviceConfigFetchListener must be set before any config reply is handled.
 */
package com.belretec.somfy.behavior.wrtsi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.DevConnectionIndicatorListener;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.RtxDeviceConfiguration;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.ConfigDataVO;
import com.belretec.somfy.behavior.proto.commands.ConfigSerializer;
import com.belretec.somfy.behavior.proto.commands.EventsDataVO;
import com.belretec.somfy.behavior.proto.commands.GenericRspParser;
import com.belretec.somfy.behavior.proto.commands.GetConfigCmd;
import com.belretec.somfy.behavior.proto.commands.ParseException;
import com.belretec.somfy.behavior.proto.commands.SDDPGetRequestCmd;
import com.belretec.somfy.behavior.proto.commands.SDDPSetRequestCmd;
import com.belretec.somfy.behavior.proto.commands.ScenesDataVO;
import com.belretec.somfy.behavior.proto.commands.SetConfigCmd;
import com.belretec.somfy.behavior.proto.commands.SetTimeCmd;
import com.belretec.somfy.behavior.proto.commands.SetTimeGetCmd;
import com.belretec.somfy.iot.IotApiCommand;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.EventSetVO;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.SceneSetVO;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.SomfyLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Implements the business logic which client can perform to interact with 
 * WRTSI devices.
 */
public class WrtsiConfigurator implements IConfigListener {
    private static final String logTag = "WrtsiConfigurator";
    
    /**
     * One receiver serves every GetConfig request, so its shouldVerify flag describes the last
     * request that set it, not a particular device.
     */
    private CfgReceiver cfgReceiver = new CfgReceiver();
    /**
     * Devices whose local config must be written to the device, overriding what it holds. Every
     * access synchronizes on the list itself. An entry is dropped only when SetCfgRspRecv sees
     * error code 0 from that device, so a failed push leaves it listed and addToForceSaveList
     * refuses to queue a second push for it.
     */
    private ArrayList<DeviceID> forceSaveDeviceList = new ArrayList<DeviceID>();

    /**
     * Adds the device to forceSaveDeviceList under its lock. The push that follows runs outside
     * the lock, since sending takes the command handler's lock, which its responses hold.
     * @return false when the device was already listed
     */
    private boolean addToForceSaveList(DeviceID id) {
        synchronized (forceSaveDeviceList) {
            if (forceSaveDeviceList.contains(id)) {
                return false;
            }
            return forceSaveDeviceList.add(id);
        }
    }

    /**
     * The listener is fired from ConfigUpdateTask.onPostExecute once the number of distinct
     * devices that returned a config equals configuration.getDeviceCount().
     */
    public void setDeviceConfigFetchListener(
			DeviceConfigFetchListener deviceConfigFetchListener) {
		this.deviceConfigFetchListener = deviceConfigFetchListener;
	}

	/**
	 * Receives the outcome of each config push handled by SetCfgRspRecv: ET_NONE with code 0 on
	 * success, ET_PROTO with the device's non-zero code, or ET_IO or ET_PROTO with code 0 when
	 * there was no readable reply.
	 */
	public static interface IListener {
        void onSetConfigResult(ErrorType et, byte errCode);
    }
    
    /**
     * Only one listener is held; setting a new one replaces the old one, and null silences
     * set-config results.
     */
    public void setListener(IListener listener) {
        this.listener = listener;
    }
    
    public IListener getListener() {
        return listener;
    }
    
    /**
     * Store for devices, scenes and schedules; every merge reads and writes through it.
     */
    protected IConfiguration configuration;
    /**
     * Set by onSoftApDevice together with the configuration's own current SoftAP id.
     */
    protected DeviceID softApDeviceId;
    /**
     * Devices announced by onNewDevice whose first GetConfig reply has not yet come back; while an
     * id is here, a repeat announcement is ignored.
     */
    protected Set<DeviceID> pendingDevices;
    /**
     * Devices queued by addDevices4Update; updateDevices walks the whole set on each call.
     */
    protected Set<DeviceID> devicesToUpdate;
    /**
     * Ids, as longs, of devices whose config task has finished; each id is added once and the list
     * is compared with the stored device count.
     */
    private ArrayList<Long> configReceivedDevList;
    private DeviceConfigFetchListener deviceConfigFetchListener;
    
    /**
     * All commands go through this handler; each send names the receiver that gets the reply.
     */
    protected CommandHandler cmdHandler;
    protected IListener listener;
	public Context context;
	/**
	 * Fixed at construction from the package name; during a channel merge it makes type 7 channels
	 * read as empty.
	 */
	private boolean isSimu;
    
    /**
     * Only builds empty collections and reads the package flag; no command is sent until a caller
     * or onNewDevice asks. All listeners start as null.
     */
    public WrtsiConfigurator(Context context, IConfiguration conf, CommandHandler cmdHandler)
    {
        this.configuration = conf;
        this.cmdHandler = cmdHandler;
        this.context = context;
        this.pendingDevices = new HashSet<DeviceID>();
        this.devicesToUpdate = new HashSet<DeviceID>();
        configReceivedDevList = new ArrayList<Long>();
        isSimu = SomfyApplication.isSimu(context.getPackageName());
        schecduleConfigCompleteListener = null;
        autoUpdatingDeviceList = new LinkedHashMap<DeviceID, int[]>();
    }

    /**
     * Pushes the stored device record, its scenes and its schedules to the device, using
     * setCfgRspRecv, so a successful reply also asks for a sync.
     */
    public void updateDevice(DeviceID deviceId) {
    	Log.i(logTag, "Updatint device " + deviceId);
    	updateDevice(deviceId, false);
    }
    
    /**
     * Builds one SetConfigCmd from the device record, its scene set and its timed-event set, with
     * the layout stored for that device. An unknown id sends nothing. When the push answers a
     * config merge, the reply goes to setCfgRspRecvFromGetConfig, which skips the sync step; that
     * merge's onPostExecute already syncs when the device was found outdated.
     */
    public void updateDevice(DeviceID deviceId, boolean isFromGetConfigResponse) {
    	SomfyLog.i(logTag, "updateDevice -  device " + deviceId + " fromGetConfigResponse : " + isFromGetConfigResponse);
        SceneSetVO ssvo = this.configuration.getDeviceScenes(deviceId);
        EventSetVO esvo = this.configuration.getDeviceTEvents(deviceId);
        Device dev = this.configuration.getDeviceById(deviceId);

        if (dev == null)
            return;

        ProtoConstants.DeviceConfiguration deviceConfiguration = this.configuration.getDeviceConfigurationById(dev.getId());
        cmdHandler.sendCommand(new SetConfigCmd(dev, ssvo.getSceneSet().toArray(new Scene[0]),
                       esvo.getEventSet().toArray(new TimedEvent[0]), deviceConfiguration, this.configuration), 
                       isFromGetConfigResponse ? setCfgRspRecvFromGetConfig : setCfgRspRecv);
    }

    /**
     * Same push as updateDevice(DeviceID, boolean), but the caller chooses the byte layout instead
     * of the one stored for the device; the reply always goes to the syncing receiver.
     */
    public void updateDevice(DeviceID deviceId, ProtoConstants.DeviceConfiguration deviceConfiguration) {
    	SomfyLog.i(logTag, "Updatint device " + deviceId + " deviceConfiguration : " + deviceConfiguration);
        SceneSetVO ssvo = this.configuration.getDeviceScenes(deviceId);
        EventSetVO esvo = this.configuration.getDeviceTEvents(deviceId);
        Device dev = this.configuration.getDeviceById(deviceId);

        if (dev == null)
            return;

        cmdHandler.sendCommand(new SetConfigCmd(dev, ssvo.getSceneSet().toArray(new Scene[0]),
                esvo.getEventSet().toArray(new TimedEvent[0]), deviceConfiguration, this.configuration), setCfgRspRecv);
    }
    
    /**
     * Before pushing, copies non-empty firmware version strings into the Device object when they
     * differ from what it holds; that changed object is what SetConfigCmd receives. This method
     * does not save the device through configuration.updateDevice.
     */
    public void updateDevice(DeviceID deviceId, ProtoConstants.DeviceConfiguration deviceConfiguration, String currentMajorVersion, String cuurentMinorVersion) {
    	SomfyLog.i(logTag, "Updating device " + deviceId + " firmwareMajorVersion : " + currentMajorVersion +" firmwareMinorVersion : " + cuurentMinorVersion);
        SceneSetVO ssvo = this.configuration.getDeviceScenes(deviceId);
        EventSetVO esvo = this.configuration.getDeviceTEvents(deviceId);
        
        Device device = this.configuration.getDeviceById(deviceId);

        if (device == null)
            return;

        if (!TextUtils.isEmpty(currentMajorVersion) &&
        		!currentMajorVersion.equals(device.getColaMajorVersion())) {
        	device.setColaMajorVersion(currentMajorVersion);
        }
        
        if (!TextUtils.isEmpty(cuurentMinorVersion) &&
        		!cuurentMinorVersion.equals(device.getColaMinorVersion())) {
        	device.setColaMinorVersion(cuurentMinorVersion);
        }

        cmdHandler.sendCommand(new SetConfigCmd(device, ssvo.getSceneSet().toArray(new Scene[0]),
                esvo.getEventSet().toArray(new TimedEvent[0]), deviceConfiguration, this.configuration), setCfgRspRecv);
    }
    
    /**
     * Add list of devices to the internal queue for scheduled updating.
     * This method can be called e.g. when scene is renamed/modified and we need propagete those 
     * changes to all device involved.
     */
    public void addDevices4Update(Collection<DeviceID> deviceIds) {
        devicesToUpdate.addAll(deviceIds);
        updateDevices();
    }
    
    /**
     * Sends one SetConfigCmd per id in devicesToUpdate, skipping ids with no stored device; the
     * set is not emptied here, so a later call sends again to every id added so far.
     */
    public void updateDevices() {
        for (DeviceID deviceId : devicesToUpdate) {
        	Log.i(logTag, "Updating device " + deviceId);
            SceneSetVO ssvo = this.configuration.getDeviceScenes(deviceId);
            EventSetVO esvo = this.configuration.getDeviceTEvents(deviceId);
            Device dev = this.configuration.getDeviceById(deviceId);

            if (dev == null)
                continue;

            ProtoConstants.DeviceConfiguration deviceConfiguration = this.configuration.getDeviceConfigurationById(dev.getId());
            cmdHandler.sendCommand(new SetConfigCmd(dev, ssvo.getSceneSet().toArray(new Scene[0]),
                            esvo.getEventSet().toArray(new TimedEvent[0]), deviceConfiguration, this.configuration), setCfgRspRecv);
        }
    }
    
	/**
	 * Tells which byte layout a get-config reply uses by parsing a copy as Somfy, then
	 * SomfyRtx_v1, then Simu, each with 16-byte schedule ids. A layout wins when the length
	 * predicted from the parsed counts and section equals the buffer limit minus 2. A non-zero
	 * error code in any attempt returns null at once; a parse exception moves on to the next
	 * layout, and SomfyRtx_v1 is the fallback. Example: section 0 with 3 scenes and 2 events
	 * predicts 2+207+171+290=670 for Somfy, matching a 672-byte limit.
	 */
	private ProtoConstants.DeviceConfiguration checkDeviceConfigurationType(ByteBuffer data) {
    	
    	try {
			ProtoConstants.DeviceConfiguration deviceConfiguration= ProtoConstants.DeviceConfiguration.Somfy;
			Log.d("SomfyRTX", ">>>>>>>>>>>>>>Check Somfy Config<<<<<<<<<<<<<<<<");
    		// Each attempt parses its own copy, since a parse advances the buffer position and a
    		// failed attempt would leave the next one reading mid-buffer.
    		ByteBuffer copiedData = cloneByteBuffer(data);
			ConfigDataVO tmpcfg = ConfigSerializer.parseGetConfigResponse(copiedData, deviceConfiguration, 16 ,configuration);
			// invalid PIN
    		if (tmpcfg.errCode == 2) {
    	    	return null;
    	    }

    	    // Any other non-zero code also ends detection with null, so the later layouts are not
    	    // tried.
    	    if (tmpcfg.errCode != 0) {
    	    	return null;
    	    } 
    	    
    	    // Missing scene or event sections count as zero; the length helpers ignore the counts
    	    // of sections the reply does not hold anyway.
    	    int sceneCount = 0;
            if(tmpcfg.sceneData != null) {
            	 sceneCount = tmpcfg.sceneData.sceneCount;
            } 
            int somfyEventCount = 0;
            if(tmpcfg.eventData != null) {
            	somfyEventCount = tmpcfg.eventData.eventCount;
            }
	    	SomfyLog.d("SomfyRTX", "Somfy Check device Configuration=====>Scene Count="+sceneCount+" Event Count="+
	    			somfyEventCount+" Somfy Configuration length="+getSomfyConfigurationLength(sceneCount, somfyEventCount, tmpcfg.sectionId)+
	    			" buffet limit="+copiedData.limit());
    	    
    	    // Only an exact length match accepts the layout; a parse that succeeds with a
    	    // different length falls through to the next try.
    	    if(getSomfyConfigurationLength(sceneCount, somfyEventCount, tmpcfg.sectionId) == 
    	    		(copiedData.limit() - 2)) {
    	    	SomfyLog.d("SomfyRTX", "*****Detected Somfy Configuration");
    	    	return deviceConfiguration;
    	    }
    	    
    	} catch ( Exception pe) {
			Log.d("SomfyRTX", "ParseException="+pe.getMessage());
			pe.printStackTrace();
		}
    	
    	// Second try: the same checks with the SomfyRtx_v1 layout and its own length formula.
    	try {
			ProtoConstants.DeviceConfiguration deviceConfiguration= ProtoConstants.DeviceConfiguration.SomfyRtx_v1;
			Log.d("SomfyRTX", ">>>>>>>>>>>>>>Check Somfy RTX Config<<<<<<<<<<<<<<<<");
    		ByteBuffer copiedData = cloneByteBuffer(data);
			ConfigDataVO tmpcfg = ConfigSerializer.parseGetConfigResponse(copiedData, deviceConfiguration, 16 ,configuration);
    		if (tmpcfg.errCode == 2) {
    	    	return null;
    	    }

    	    if (tmpcfg.errCode != 0) {
    	    	return null;
    	    } 
    	    
    	    int sceneCount = 0;
            if(tmpcfg.sceneData != null) {
            	 sceneCount = tmpcfg.sceneData.sceneCount;
            } 
            int somfyEventCount = 0;
            if(tmpcfg.eventData != null) {
            	somfyEventCount = tmpcfg.eventData.eventCount;
            }
	    	SomfyLog.d("SomfyRTX", "SomfyRTX Check device Configuration=====>Scene Count="+sceneCount+" Event Count="+
	    			somfyEventCount+" Somfy Configuration length="+getSomfyRTXConfigurationLength(sceneCount, somfyEventCount, tmpcfg.sectionId)+
	    			" buffet limit="+copiedData.limit());
    	    
    	    if(getSomfyRTXConfigurationLength(sceneCount, somfyEventCount, tmpcfg.sectionId) == 
    	    		(copiedData.limit() - 2)) {
    	    	SomfyLog.d("SomfyRTX", "*********Detected SomfyRTX Configuration***********");
    	    	return deviceConfiguration;
    	    }
    	    
    	} catch ( Exception pe) {
			Log.d("SomfyRTX", "ParseException="+pe.getMessage());
			pe.printStackTrace();
		}
    	
    	// Third try with the Simu layout; if this does not match either, the fallback after the
    	// last catch is returned.
    	try {
			ProtoConstants.DeviceConfiguration deviceConfiguration= ProtoConstants.DeviceConfiguration.Simu;
			Log.d("SomfyRTX", ">>>>>>>>>>>>>>Check SIMU Config<<<<<<<<<<<<<<<<");
    		ByteBuffer copiedData = cloneByteBuffer(data);
			ConfigDataVO tmpcfg = ConfigSerializer.parseGetConfigResponse(copiedData, deviceConfiguration, 16 ,configuration);
    		if (tmpcfg.errCode == 2) {
    	    	return null;
    	    }

    	    if (tmpcfg.errCode != 0) {
    	    	return null;
    	    } 
    	    
    	    int sceneCount = 0;
            if(tmpcfg.sceneData != null) {
            	 sceneCount = tmpcfg.sceneData.sceneCount;
            } 
            int somfyEventCount = 0;
            if(tmpcfg.eventData != null) {
            	somfyEventCount = tmpcfg.eventData.eventCount;
            }
	    	SomfyLog.d("SomfyRTX", ">>>>>>>>SIMU Check device Configuration=====>Scene Count="+sceneCount+" Event Count="+
	    			somfyEventCount+" Somfy Configuration length="+getSimuConfigurationLength(sceneCount, somfyEventCount, tmpcfg.sectionId)+
	    			" buffet limit="+copiedData.limit());
    	    
    	    if(getSimuConfigurationLength(sceneCount, somfyEventCount, tmpcfg.sectionId) == 
    	    		(copiedData.limit() - 2)) {
    	    	Log.d("SomfyRTX", "**********Detected SIMU Configuration**********");
    	    	return deviceConfiguration;
    	    }
    	    
    	} catch ( Exception pe) {
			Log.d("SomfyRTX", "ParseException="+pe.getMessage());
			pe.printStackTrace();
		}
    	
    	//Return default devide configuration
    	return ProtoConstants.DeviceConfiguration.SomfyRtx_v1;
    }
    
    /**
     * Copies the bytes from index 0 up to the original's limit into a new heap buffer of the same
     * capacity. The copy ends with position 0 and the same limit, so limit() on it gives the reply
     * length. The original is also left at position 0, whatever position it had before.
     * ByteBuffer.allocate gives big-endian order, so a caller that needs little-endian reads must
     * set it on the copy.
     */
    public static ByteBuffer cloneByteBuffer(ByteBuffer original) {
	    // Create clone with same capacity as original.
	    ByteBuffer clone = ByteBuffer.allocate(original.capacity());
	
	    // Copy from the start of the original and leave it rewound.
	    original.rewind();
	    // put copies only the remaining bytes, which after the rewind are all bytes below the
	    // original's limit.
	    clone.put(original);
	    original.rewind();
	    clone.flip();
	
	    return clone;
    }

	/**
	 * Decides whether incoming data should replace local data: true when the received timestamp is
	 * not older than the local one, or older by at most 5. Example: received 100 and local 104
	 * give diff 4 and true; local 106 gives diff 6 and false, which callers treat as the device
	 * holding stale data.
	 */
	private boolean compareTimeStampWithOffset(long receivedTimeStamp,
			long localTimeStamp) {

		SomfyLog.d(logTag, "compareTimeStampWithOffset - localTimestamp : " + localTimeStamp + " receivedTimestamp : "
				+ receivedTimeStamp);

		if (receivedTimeStamp >= localTimeStamp)
			return true;

		// diff is positive here because the equal and greater cases already returned.
		long diff = localTimeStamp - receivedTimeStamp;

		SomfyLog.d(logTag, "compareTimeStampWithOffset - diff : "+diff);
		
		if (diff >= 0) {
			long seconds = diff;
			SomfyLog.d(logTag, "compareTimeStampWithOffset - seconds : "+seconds);
			if (seconds <= 5) {
				SomfyLog.d(logTag, "compareTimeStampWithOffset - accept");
				return true;
			} else {
				SomfyLog.d(logTag, "compareTimeStampWithOffset - don't accept");
				return false;
			}
		} else {
			SomfyLog.d(logTag, "compareTimeStampWithOffset seconds :" + diff);
			return false;
		}
	}
    
	/**
	 * Returns the larger of the two, so a stored timestamp never moves backwards when data up to 5
	 * older was accepted. Example: received 100 and local 103 keep 103.
	 */
	private int getLatestTimeStamp(int receivedTimeStamp,
			int localTimeStamp) {

		SomfyLog.d(logTag, "getLatestTimeStamp - localTimestamp : " + localTimeStamp + " receivedTimestamp : "
				+ receivedTimeStamp);

		if (receivedTimeStamp > localTimeStamp)
			return receivedTimeStamp;

		return localTimeStamp;
	}

	/**
	 * Logs the parsed config and changes no stored data; the Channel objects it builds are thrown
	 * away. Each section has its own try block that swallows exceptions, so a missing section or a
	 * short name array stops only that section's logging. channelCount is the local device's
	 * channel count, not the reply's.
	 */
	private void printConfigLog(ConfigDataVO tmpcfg, DeviceID id, boolean fromIapi, int channelCount) {
		
		try{
		if (tmpcfg.sectionId == 0 || tmpcfg.sectionId == 1) {
		SomfyLog.d("IAPI_CHECK", "isFromIapi : " + fromIapi + ">>>>>>" + id
				+ " Name : " + tmpcfg.channelData.deviceName
				+ " Channel lastTs : " + tmpcfg.channelData.lastTs);
		
		for (int c = 0; c < channelCount; c++) {
			Channel channels = new Channel();
			channels.setName(tmpcfg.channelData.channelNames[c]);
			int b = tmpcfg.channelData.channelTypes[c];
			// The low 7 bits are the channel type and the top bit is the programmed flag. Example:
			// 0x85 gives type 5, programmed. A channel with an empty name is shown as type 0, not
			// programmed, as the merge does.
			channels.setType(b & 0x7F);
			channels.setProgrammed((b & 0x80) != 0);
			channels.setIndex(c);
			if(channels.getName().isEmpty()) {
				channels.setType(0);
				channels.setProgrammed(false);
			}
			
			SomfyLog.d("IAPI_CHECK", id + " Channel name : " + channels.getName()
					+ " Type : " + channels.getType() + " Index : " + channels.getIndex());
		}
		
		}} catch(Exception e) {}
		
		try{
		if (tmpcfg.sectionId == 0 || tmpcfg.sectionId == 2) {
		SomfyLog.d("IAPI_CHECK", id + " Scene lastModTs : "
				+ tmpcfg.sceneData.lastModTs);
		
		// Null entries in the scene array are skipped, as in the merge.
		for (ScenesDataVO.SceneVO scn : tmpcfg.sceneData.scenes) {
			if(scn != null) {
				SomfyLog.d(
						"IAPI_CHECK",
						id + " Scene name : " + scn.name + " UUID : "
								+ scn.stringUUID + " Channels : "
								+ Arrays.toString(scn.binChanSettings) + " lastTs : "
								+ scn.lastTs);
			}
		}
		
		}} catch(Exception e){}
		
		try{
		if (tmpcfg.sectionId == 0 || tmpcfg.sectionId == 3) {
		SomfyLog.d("IAPI_CHECK", id + " Schedule lastModTs : "
				+ tmpcfg.eventData.lastModTs);
		
		for (EventsDataVO.Event evo : tmpcfg.eventData.events) {
			SomfyLog.d("IAPI_CHECK", id + " Schedule name : " + evo.name
					+ " UUID : " + evo.stringUUID + " scene Count : "
					+ evo.sceneCount + " scene UUID : "
					+ Arrays.toString(evo.sceneStrIds) + " lastModTs :"
					+ evo.lastModTs);
		}
		
		}} catch(Exception e) {}
	}
    
    /**
     * Runs the parse and merge of one get-config reply on a background thread and the listener
     * callbacks on the main thread. AsyncTask.execute queues tasks on one shared background
     * thread, so merges of several replies do not overlap. The result is null whenever the reply
     * was rejected, pushed back or failed to parse, and onPostExecute still runs for it.
     */
    private class ConfigUpdateTask extends AsyncTask<Void, Void, MergeConfigResult>{
        private ICommand command;
        private IResponse response;
        private JsonObject iotCommandResponse;
        
        public ConfigUpdateTask(ICommand c, IResponse r, JsonObject iotCommandResponse) {
            this.command = c;
            this.response = r;
            this.iotCommandResponse = iotCommandResponse;
        }

    	@Override
    	protected MergeConfigResult doInBackground(Void... params) {
    		try {
        		// The PIN stored under device_pin, default 0, must equal the PIN the reply
        		// carries; otherwise nothing is merged and the result has all flags false.
        		int current_pin = PreferenceManager.getDefaultSharedPreferences(
                        context).getInt("device_pin", 0);
        		
        		if(response.getSource().getDevicePin() != current_pin) {
        			 SomfyLog.d(logTag, "Received DeviceMobile Pin " + response.getSource().getDevicePin() +
        			    		" does not matched with current app pin " + current_pin) ;
        			return new MergeConfigResult(false, false ,false);
        		}
        		
	            // Used without a null check, so this listener must be set before any config reply
	            // arrives; a null return means no hardware details are known for the device.
	            RtxDeviceConfiguration rtxDeviceConfiguration = rtxDeviceConfigFetchListener.getDeviceConfigForDeviceId(response.getSource().getId());
	            // Proxy status comes from the command, not the reply, and is false when no command
	            // is passed.
	            boolean proxy = false;
	            if (command != null)
                    proxy = command.isProxy();
	            
	            // Layout choice, by precedence: known hardware details give SomfyRtx_v1 for
	            // hwVersion 0 and SomfyRtx_v2 otherwise; without them, a proxied command uses the
	            // layout stored for the device; otherwise Simu builds use Simu and the rest use
	            // Somfy.
	            ProtoConstants.DeviceConfiguration deviceConfiguration = ProtoConstants.DeviceConfiguration.Somfy;
	            if(SomfyApplication.isSimu(WrtsiConfigurator.this.context.getPackageName())) {
	            	deviceConfiguration = ProtoConstants.DeviceConfiguration.Simu;
	            } 
	            
	            if(rtxDeviceConfiguration != null)
	            {
	            	if (rtxDeviceConfiguration.hwVersion == 0) {
	            		deviceConfiguration = ProtoConstants.DeviceConfiguration.SomfyRtx_v1;
	            		
	            	}
	            	else {
	            		deviceConfiguration = ProtoConstants.DeviceConfiguration.SomfyRtx_v2;
	            	}
	            }
	            
	            else if(proxy) {
	            	deviceConfiguration = configuration.getDeviceConfigurationById(response.getSource().getId());
	            }
            
            	// Probes the schedule id byte length on a copy, so the full parse below starts
            	// from the beginning of the reply.
            	int scheduleIdByteLength = ConfigSerializer.checkScheduleUuidLength(cloneByteBuffer(response.data()), deviceConfiguration, configuration);
	            SomfyLog.d(logTag, "Device Id : " + response.getSource().getId() + " scheduleIdByteLength : " + scheduleIdByteLength );
            
	            Log.d(logTag,response.getSource().getId()+"|"+rtxDeviceConfiguration+"|"+deviceConfiguration);
	            // Parses the reply with the chosen layout and id length; a ParseException skips to
	            // the catch block, which queues a forced push.
	            ConfigDataVO tmpcfg = ConfigSerializer.parseGetConfigResponse(response.data(), deviceConfiguration, scheduleIdByteLength ,configuration);
	            boolean isValid = true;
	            
	            if (tmpcfg != null) {
	            	// Sections 0 and 3 carry schedules and sections 0 and 2 carry scenes, the same
	            	// numbering the merge uses.
	            	if ((tmpcfg.sectionId == 0 || tmpcfg.sectionId == 3) && tmpcfg.eventData != null &&
	                        tmpcfg.eventData.events != null) {
	                    eventLoop:
	                    for (EventsDataVO.Event evo : tmpcfg.eventData.events) {
	                    	SomfyLog.d(logTag, "check valid configuration eventData : " + evo);
	                    	// An id passes when it parses as a UUID or has at least 4 characters;
	                    	// substring(0, 4) throws for shorter or null ids. Example: "ab12"
	                    	// passes, while "ab" marks the whole reply invalid and the labelled
	                    	// break ends the loop.
	                    	String stringUUID = evo.stringUUID;
	                    	try {
	                    		 UUID.fromString(stringUUID);
							} catch (Exception e) {
								try {
									
									stringUUID.substring(0, 4);
									
								} catch (Exception e1) {
									//schedule id is not valid
									isValid = false;
									break eventLoop;
								}
							}
	                    }
	            	}
	            	
	            	if(tmpcfg.sectionId == 0 || tmpcfg.sectionId == 2) {
	                    if(tmpcfg.sceneData != null &&
	                    tmpcfg.sceneData.scenes != null) {
	                        for (ScenesDataVO.SceneVO svo : tmpcfg.sceneData.scenes) {
	                        	SomfyLog.d(logTag, "check valid configuration sceneData : " + svo);
	                        	String stringUUID = svo.stringUUID;
		                    	try {
		                    		 UUID.fromString(stringUUID);
								} catch (Exception e) {
									try {
										
										stringUUID.substring(0, 4);
										
									} catch (Exception e1) {
										//scene id is not valid
										isValid = false;
										// Stops at the first bad scene id; isValid stays false.
										break;
									}
								}
	                        }
	                    }
	            	}
	            	
				} 
	            
	            SomfyLog.d(logTag, "Device Id : " + response.getSource().getId() + " isConfigurationValid : " + isValid);

	            // An invalid reply is not merged: the local config is pushed over the device
	            // instead, and null keeps onPostExecute from starting a sync.
	            if(!isValid) {
	            	updateDevice(response.getSource().getId());
	            	return null;
	            }
	            
	            // A reply with 16-byte schedule ids from a device reporting coloMajorVersion 5 or
	            // above and holding at least one schedule is not merged. The device goes on the
	            // force-save list and, only if it was not already there, the local config is
	            // pushed. Example: version 5 with 0 schedules merges normally.
	            if (scheduleIdByteLength == 16 && tmpcfg != null && rtxDeviceConfiguration != null
	                    && rtxDeviceConfiguration.coloMajorVersion >= 5) {
	            	if (tmpcfg.eventData != null ) {
	            		SomfyLog.d(logTag, "Check Schedule count "+tmpcfg.eventData.eventCount);
	            		if (tmpcfg.eventData.eventCount > 0) {
		            		SomfyLog.d(logTag, "Invalid 16 byte schedule received for firmware version 5 and above");
		            		try {
		            			if(addToForceSaveList(response.getSource().getId())) {
		                			SomfyLog.d("DeviceForceSave", ">>>>>>>>>>>>>>Get config onResponse : Force save device "+response.getSource().getId());
		            				updateDevice(response.getSource().getId());
		                		}
		            		} catch(Exception e) {}
		            		
		            		return null;
		            		
	            		}
	            	}
	            }
	                        
                SomfyLog.d(logTag, "IsProxy="+proxy);
                
                // Records hardware details for devices that report them; a live device not reached
                // by proxy gets -1 markers instead.
                if(rtxDeviceConfiguration != null) {
                //RTX device
                  configuration.setDeviceHardwareInfoDetails(response.getSource().getId(), rtxDeviceConfiguration.hwVersion, rtxDeviceConfiguration.coloMajorVersion, rtxDeviceConfiguration.coloMinorVersion, true);
                }
                else if (rtxDeviceConfigFetchListener.checkDeviceIsLive(response.getSource().getId()) 
                		&& !proxy) {
                	//LIVE device
                	configuration.setDeviceHardwareInfoDetails(response.getSource().getId(), -1, (byte)-1, (byte)-1, true);
                }
                
                // Device type used only if the merge has to create the device: 5 for the Somfy
                // layout, 25 for all others.
                int deviceType = deviceConfiguration == ProtoConstants.DeviceConfiguration.Somfy ? 5 : 25;
                
                if(response.getSource().getDevicePin() == current_pin) {
                	  return mergeDeviceConfiguration(tmpcfg, response.getSource().getId(), 
				                							  response.getSource().getDevicePin(),
				                							  cfgReceiver.shouldVerify,
				                							  deviceType, false, rtxDeviceConfiguration,false);
                }
                SomfyLog.d(logTag, "Received DeviceMobile Pin " + response.getSource().getDevicePin() +
                		" does not matched with current app pin " + current_pin);
                return new MergeConfigResult(false, false ,false);
    		} catch (ParseException pe) {
    			SomfyLog.w(logTag, response.getSource().getId()+" - Error while receiving wrtsi config ---: " + pe.toString());
    			SomfyLog.e("SomfyRTX", pe.toString()+" - error occurred when read "+response.getSource().getId()+" Somfy RTx device.");
    			try {
    				if(cfgReceiver.shouldVerify && verifyDeviceConfigForFwUpdate != null) {
    					cfgReceiver.shouldVerify = false;
    					verifyDeviceConfigForFwUpdate.onDeviceConfigVerified(response.getSource().getId(),
    							null);
    				}
    			} catch( Exception e) {}
    			
    			try {
    				if(proxyDeviceConfigGetListener != null) {
    					proxyDeviceConfigGetListener.onErrorProxyDeviceGetConfig();
    				}
    			} catch(Exception e) {}
    			
    			try {
	    			if(addToForceSaveList(response.getSource().getId())) {
	        			SomfyLog.d("DeviceForceSave", "Get config onResponse : Force save device "+response.getSource().getId());
	        			updateDevice(response.getSource().getId());
	        		}
    			} catch(Exception e) {}
    		} catch(IllegalStateException e) {
				SomfyLog.e(logTag, "IllegalStateException - error occurred when read "+response.getSource().getId() +" Error : "+e.toString());
    		}
    		return null;
    	}
    	
    	/**
    	 * Runs on the main thread for every reply, merged or not. It counts the device as having
    	 * answered, calls the schedule and one-shot auto-polling listeners, schedules an auth
    	 * token request 5 seconds later and, when the merge created the device or found it
    	 * outdated, asks for a sync.
    	 */
    	@Override
    	protected void onPostExecute(MergeConfigResult mergeConfigResult) {
    		super.onPostExecute(mergeConfigResult);


			// Each device id is held once as a long; when the list size equals the device count,
			// the fetch-complete listener fires. The list is not cleared anywhere in this class,
			// so every later reply that keeps the sizes equal fires the listener again, and a
			// device count that grows past the list size holds it back until the new devices
			// answer.
			if(configReceivedDevList != null && configuration != null) {
				if(!(configReceivedDevList.contains((response.getSource().getId().toLong())))) {
					configReceivedDevList.add((response.getSource().getId().toLong()));
				}

				if (configuration.getDeviceCount() == configReceivedDevList.size()) {
					if(deviceConfigFetchListener != null) {
						Log.d("DeviceConfigFetch", "Device Config fetched for "+configuration.getDeviceCount()+" devices");
						deviceConfigFetchListener.onDeviceConfigFetchCompleted();
					}
				}
			}

    		// Called with 0 and the reply's IO flag after every config reply; the listener is
    		// kept, not cleared.
    		if (schecduleConfigCompleteListener != null) {
    			schecduleConfigCompleteListener.onCompleteSchedleConfig(0,response.isIoError());
    		}
    		
    		// Cleared after one call, so a listener set by setAutoPollingConfigChangeListener
    		// hears only the next finished reply.
    		if(autoPollingConfigGetCompleteListener != null) {
    			autoPollingConfigGetCompleteListener.onDeviceConfigGetCompleteListener();
    			autoPollingConfigGetCompleteListener = null;
    		}

    		// new Handler() binds to the main looper because onPostExecute runs on the main
    		// thread; the delayed call asks IotAuthManager for a device auth token for all known
    		// devices and drops the returned value.
    		new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Log.v("DEBUG", "on getConfig Receiver called ::: ");
		    		IotAuthManager.getDeviceAuthToken(context, configuration==null?null:configuration.getAllDevices(), null);
				}
			}, 5000);
    		
    		// Syncs on newDevice or updateDevice, the latter meaning the device holds older data
    		// than the app; a local update alone, updateLocalDB, does not sync from here.
    		if (mergeConfigResult != null && (mergeConfigResult.newDevice || mergeConfigResult.updateDevice)) {
    			if(amznDynamoDBSyncListener != null) {
    				SomfyLog.d(logTag, "Sync Config to IAPI for "+response.getSource().getId());
					amznDynamoDBSyncListener.syncSomfyConfigToDynamoDB(response.getSource().getId(), false);
				}
			}
    	}
    }
    
    /**
     * Merges one parsed config into the store, section by section: 0 means all, 1 channels, 2
     * scenes, 3 schedules. For each section, device data no more than 5 older than local data
     * replaces it, while older data sets updateNeeded, which ends in a push of the local config
     * unless fromIapi is true. With fromIapi true, unknown devices are ignored. Returns which of
     * local update, device creation and device push applied; all false when the reply is rejected.
     */
    public MergeConfigResult mergeDeviceConfiguration(ConfigDataVO tmpcfg,
    		DeviceID deviceId, short devicePin, boolean shouldVerify,
    		int deviceType, boolean fromIapi, RtxDeviceConfiguration rtxDevCfg, boolean isFirmwareVersionChanged) {
		boolean updateNeeded = false;
        if (tmpcfg.errCode == 2) {
            // do not update the device if the pin is invalid
        	SomfyLog.d(logTag, "Ignoring device " + deviceId + ". Invalid PIN.");
        	notifyOnInvalidPinError(deviceId);
        	return new MergeConfigResult(false, false ,false);
        }

        // Any other error marks the device offline and not proxied, and ends a pending firmware
        // verification with the parsed data.
        if (tmpcfg.errCode != 0) {
        	if (connIndicatorListener != null) {
				connIndicatorListener.setDeviceConnectioStatus(deviceId, false,false);
				connIndicatorListener.notifyOnConnectionChanged();
			}
        	
        	SomfyLog.d(logTag, "Ignoring device " + deviceId + ". Errcode: "
        			+ tmpcfg.errCode+" shouldVerify : "+shouldVerify+" verifyDeviceConfigForFwUpdate : "+verifyDeviceConfigForFwUpdate);
            if(shouldVerify && verifyDeviceConfigForFwUpdate != null) {
            	cfgReceiver.shouldVerify = false;
            	verifyDeviceConfigForFwUpdate.onDeviceConfigVerified(deviceId,
						tmpcfg);
            }
            return new MergeConfigResult(false, false ,false);
        } 
        
        // A non-blank device name tells the invalid-PIN listener that a config fetch is under way.
        if (tmpcfg.channelData != null && tmpcfg.channelData.deviceName != null && tmpcfg.channelData.deviceName
				.trim().length() > 0) {
			if (invalidPinErrorListener != null) {
				invalidPinErrorListener.onFetchConfigurationInProgress();
			}
		}
		            
        Device dev = configuration.getDeviceById(deviceId);
	    
        SomfyLog.d(logTag,"Response device=" + deviceId);
        int current_pin = PreferenceManager.getDefaultSharedPreferences(
                context).getInt("device_pin", 0);
        
		// The same PIN check as in ConfigUpdateTask, applied here to the pin the caller passes.
		if(devicePin != current_pin) {
	    	SomfyLog.d(logTag, "mergeDeviceConfiguration - Received DeviceMobile Pin " + devicePin +
	    		" does not matched with current app pin " + current_pin) ;
	    	return new MergeConfigResult(false, false ,false);
	    }
        
        boolean newDevice = false;
        if (dev == null && fromIapi) {
        	return new MergeConfigResult(false, false ,false);
        }
        // A device unknown locally is created with all section timestamps set to 1 and saved, and
        // newDevice forces every section below to take the device's data. The cfg_device
        // preference is set to true once such a device is added.
        if (dev == null) {
        	// new device was discovered by sddp
        	SomfyLog.d(logTag, deviceId+" - Cannot find device inside DB.");
            dev = new Device(deviceId, deviceType);
            dev.setName("");
            newDevice = true;
            dev.setDevicePin(devicePin);
            dev.setLastChanUpdateTs(1);
            SomfyLog.d("DeviceDB", "update device scene time>>>>>>>>>>\t6");
            dev.setLastScenesUpdateTs(1);
            dev.setLastTeventsUpdateTs(1);
            this.configuration.addDevice(dev, false);
            this.configuration.getDefaultSharedPrefs().edit().putBoolean("cfg_device", true).commit();
        }
        
        if (rtxDevCfg != null) {
        	//RTX device
        	configuration.setDeviceHardwareInfoDetails(deviceId, rtxDevCfg.hwVersion, rtxDevCfg.coloMajorVersion,rtxDevCfg.coloMinorVersion, true);
        }

        printConfigLog(tmpcfg, deviceId, fromIapi , dev.getChannels().size());
        
        SomfyLog.d(logTag, "Check Config verify listener - shouldVerify : "+shouldVerify+" verifyDeviceConfigForFwUpdate : "+verifyDeviceConfigForFwUpdate);
        // In verify mode the parsed config is handed to the verify listener and nothing is merged;
        // shouldVerify is cleared first, so the next reply merges normally.
        if(shouldVerify && verifyDeviceConfigForFwUpdate != null) {
        	cfgReceiver.shouldVerify = false;
        	verifyDeviceConfigForFwUpdate.onDeviceConfigVerified(deviceId,
					tmpcfg);
        	return new MergeConfigResult(false, false ,false);
        }
        
        if (tmpcfg.sectionId == 0 || tmpcfg.sectionId == 1) {
        	SomfyLog.i(logTag, dev.getId() + " - Channel lastModTs: "
        			+ tmpcfg.channelData.lastTs + " vs. local: " + dev.getLastChanUpdateTs()+", new device: "+newDevice);
        	
            // Both fromIapi branches apply the same test, so the choice reduces to
            // compareTimeStampWithOffset(...) or newDevice. Example: incoming 200 and local 203
            // merge; local 210 does not.
            if (((fromIapi && compareTimeStampWithOffset(tmpcfg.channelData.lastTs,dev.getLastChanUpdateTs()))||
            		(!fromIapi && compareTimeStampWithOffset(tmpcfg.channelData.lastTs,dev.getLastChanUpdateTs()))||newDevice)) {
                
            	SomfyLog.i(logTag, dev.getId() + " - Updating channel data for " + dev.getId() + ". localTs: "
                        + dev.getLastChanUpdateTs() + ", incomingTs: " + tmpcfg.channelData.lastTs);
                
                dev.setName(tmpcfg.channelData.deviceName);
    
                int c = 0;
    
                // Channels are matched by position: the c-th local channel takes the c-th incoming
                // name and type, and local channels beyond the incoming array keep their old
                // values.
                for (Channel ch : dev.getChannels()) {
    
                    if (tmpcfg.channelData.channelNames.length > c) {
                        ch.setName(tmpcfg.channelData.channelNames[c]);
                        int b = tmpcfg.channelData.channelTypes[c++];
                        ch.setType(b & 0x7F);
                        ch.setProgrammed((b & 0x80) != 0);
                        if(ch.getName().isEmpty()) {
                            ch.setType(0);
                            ch.setProgrammed(false);
                        }
                        
                        // In Simu builds a channel of type 7 is treated as empty.
                        if(isSimu && ch.getType() == 7) {
                        	ch.setType(0);
                        	ch.setName("");
                            ch.setProgrammed(false);
                        }
                        
                        ch.setDeviceId(dev.getId());
                    }
                }
                
                // Takes the larger timestamp, so accepting data up to 5 older never lowers the
                // stored value.
                dev.setLastChanUpdateTs(getLatestTimeStamp(tmpcfg.channelData.lastTs, dev.getLastChanUpdateTs()));
                
                this.configuration.updateDevice(dev, false, false);
        	} else if (tmpcfg.channelData.lastTs < dev.getLastChanUpdateTs()) {
        		SomfyLog.i(logTag, "Device " + dev.getId() + " needs channel data update.");
        		updateNeeded = true;
        	} else {
            	SomfyLog.d(logTag, "Device " + dev.getId() + " channel data is uptodate.");
        	}
            // The change notice is sent whenever the section was present, even when nothing
            // changed.
            this.configuration.nottifyDBChange("com.belretec.somfy.device");
        }
    
        // Fetched here, before the scene merge, and used later as the list of local schedules.
        EventSetVO tes = configuration.getDeviceTEvents(dev.getId());
        boolean updDone = false;
        if(tmpcfg.sectionId == 0 || tmpcfg.sectionId == 2) {
            SomfyLog.i(logTag, dev.getId() + " - Scene lastModTs: "
                    + tmpcfg.sceneData.lastModTs + " vs. local: " + dev.getLastScenesUpdateTs() 
                    +", new device: "+newDevice+" isFromIapi : "+fromIapi);
	        // As for channels, both fromIapi branches apply the same test.
	        if ((fromIapi && compareTimeStampWithOffset(tmpcfg.sceneData.lastModTs,dev.getLastScenesUpdateTs())) ||
		        (!fromIapi && compareTimeStampWithOffset(tmpcfg.sceneData.lastModTs,dev.getLastScenesUpdateTs())) || newDevice) {

	        	SomfyLog.d("DeviceDB", "update device scene time>>>>>>>>>>\t7");
	            // The device's scene timestamp is advanced before the per-scene work, taking the
	            // larger of incoming and local.
	            dev.setLastScenesUpdateTs(getLatestTimeStamp(tmpcfg.sceneData.lastModTs,dev.getLastScenesUpdateTs()));
                SceneSetVO ssvo = configuration.getDeviceScenes(dev.getId());
	            
                //load scenes
                Set<Scene> remavableScenes = ssvo.getSceneSet();
                // Local scenes that still list this device, keyed by UUID. Each incoming scene is
                // removed from the map, so what remains afterwards are scenes the device no longer
                // holds.
                HashMap<String, Scene> localSceneMap =  new HashMap<String, Scene>();
                for(Scene sce : remavableScenes) {
	                Scene scen = configuration.getScene(sce.getUUID());
	                if(scen != null && scen.isDeviceFoundInScene(dev.getId())) {
	                	localSceneMap.put(sce.getUUID(), sce);
	                }
                }
                	
	            for (ScenesDataVO.SceneVO svo : tmpcfg.sceneData.scenes) {
	            	if(svo != null) {
		                int isNewScene = 0;
		
		                // check whether the scene is already in the local DB
		                Scene scn = localSceneMap.remove(svo.stringUUID);
		                SomfyLog.i(logTag, ">>>>>>>>>>>>"+svo.name+" UUID : "+svo.stringUUID);
		                if (scn == null) {
		                	scn = configuration.getScene(svo.stringUUID);
		                }
		                
		                // Scene UUID migration: with no mapping for the incoming id, it is
		                // recorded as an old id; with a mapping, a scene found under the old id is
		                // renamed to the new one and updateNeeded is set, so the device receives
		                // the new id.
		                String newSceneId = this.configuration.getNewUuidForOldUuid(svo.stringUUID);
		                SomfyLog.d(logTag, "Check V2 migration newSceneId="+newSceneId+" svo.stringUUID="+svo.stringUUID);
		                if(TextUtils.isEmpty(newSceneId)) {
		                	configuration.addOldSceneUuid(svo.stringUUID);
		                } else {
		                	if (scn == null) {
		                		scn = configuration.getScene(newSceneId);
		                		SomfyLog.d(logTag, "Get Scene by "+newSceneId+" scene="+scn);
		                	} else {
		                		scn.setUUID(newSceneId);
		                		updateNeeded = true;
		                	}
		                }
		                	
		                // Unknown scenes are created with timestamp 1 and id 0, and isNewScene
		                // forces the update below.
		                if (scn == null) {
		                    SomfyLog.d(logTag, dev.getId() + " - Cannot find scene with UUID"+ svo.stringUUID  +". Creating new scene");
		                    scn = new Scene();
		                    scn.setName(svo.name);
		                    scn.setUUID(svo.stringUUID);
		                    scn.setLastModTs(1);
		                    scn.setId(0L);
		                    
			                isNewScene = 1;
		                    this.configuration.saveScene(scn, false, false);
		                }
		                
		                // Checked again after creation, so a newly created scene also takes a
		                // migrated id.
		                newSceneId = this.configuration.getNewUuidForOldUuid(svo.stringUUID);
		                SomfyLog.d(logTag, "2 || Check V2 migration newSceneId="+newSceneId+" svo.stringUUID="+svo.stringUUID);
		                if(TextUtils.isEmpty(newSceneId)) {
		                	configuration.addOldSceneUuid(svo.stringUUID);
		                } else {
		                	scn.setUUID(newSceneId);
		                	updateNeeded = true;
		                	
		                }
		                
		                SomfyLog.i(logTag, dev.getId() + " - scene "+scn.getUUID()+"(" + scn.getId()  +") for " + dev.getId() + ". localTs: "
		                        + scn.getLastModTs() + ", incomingTs: " + svo.lastTs);
		                // The update replaces the device's part of the scene: its previous channel
		                // settings are removed and one SceneChannelSettings built from the reply's
		                // bytes is added, along with the incoming name and timestamp.
		                if (compareTimeStampWithOffset(svo.lastTs,scn.getLastModTs()) || isNewScene==1 || newDevice) {
		                	SomfyLog.i(logTag, dev.getId() + " - Updating scene " + scn.getUUID()
		                            + "(" + scn.getId() + ") for " + dev.getId() + ". localTs: " + scn.getLastModTs()
		                            + ", incomingTs: " + svo.lastTs+" binChanSettings : "+Arrays.toString(svo.binChanSettings));
		                	scn.removeDeviceFromScene(dev.getId());
		                	scn.addChannelSetting(new SceneChannelSettings(scn.getId(), dev.getId(),
									svo.binChanSettings));
									scn.setName(svo.name);
									scn.setLastModTs(svo.lastTs);
		                    this.configuration.saveScene(scn, false,false);
		                } else if (svo.lastTs < scn.getLastModTs()) {
		                	SomfyLog.i(logTag, "Scene " + scn.getUUID() + " on " + dev.getId()
		                            + " needs update.");
		                    updateNeeded = true;
		                }
		            } else {
		            	SomfyLog.e(logTag, "Scene data is null");
		            }
		        }
	            SomfyLog.d(logTag, "Removable Scene List - localSceneMap : "+localSceneMap);
	                // Leftover scenes no longer include this device. One that becomes empty is
	                // deleted when its timestamp is not newer than the device's scene section
	                // timestamp, or always for fromIapi data; a newer empty scene is left as it
	                // is, unsaved, and non-empty ones are saved.
	                for(Scene sc : localSceneMap.values()) {
	                    sc.removeDeviceFromScene(dev.getId());
	                    SomfyLog.d(logTag, "Removable Scene : "+sc +" \nisEmpty : "+sc.isEmpty());
	                    if (sc.isEmpty()) {
	                    	SomfyLog.d(logTag, "scene last mod time : " + sc.getLastModTs() + " device scene last mode time : " + tmpcfg.sceneData.lastModTs);
	                        if (sc.getLastModTs() <= tmpcfg.sceneData.lastModTs || fromIapi) {
	                        	SomfyLog.d(logTag, "Delete scene : " + sc);
	                            this.configuration.deleteScene(sc.getId(), false);	                        
	                        }
	                    } else {
	                        this.configuration.saveScene(sc, false, false);
	                    }
	                }
	            updDone = true;
	        } else {
	        	// The device's scene section is more than 5 older than local, so a push is needed.
	        	if (tmpcfg.sceneData.lastModTs < dev.getLastScenesUpdateTs()) {
	        		SomfyLog.i(logTag, "Device " + dev.getId() + " needs scene data update.");
	        		updateNeeded = true;
	        	} else {
	        		SomfyLog.d(logTag, "Device " + dev.getId() + " scene data is uptodate.");
	        	}
	        }
            this.configuration.nottifyDBChange("com.belretec.somfy.scene");
        }

        if(tmpcfg.sectionId == 0 || tmpcfg.sectionId == 3) {
        	SomfyLog.i(logTag, dev.getId() + " - Events lastModTs: "
                    + tmpcfg.eventData.lastModTs + " vs. local: " + dev.getLastTeventsUpdateTs() 
                    +", new device: "+newDevice+" isFromIapi : "+fromIapi+" isFirmwareVersionChanged : "+isFirmwareVersionChanged);

            // For a full config, each schedule's scene list is cut to scenes present in the same
            // reply. Example: a schedule listing A, B, C with reply scenes A and C becomes A, C
            // with count 2; toArray reuses the 3-slot array and writes null after the last entry,
            // and later loops read only sceneCount entries.
            if(tmpcfg.sectionId == 0) {
                for(EventsDataVO.Event evo :tmpcfg.eventData.events) {
                	Set<String> evoScene2set = new HashSet<String>(evo.sceneCount);
                	
                	for(int c =0; c < evo.sceneCount; c++) {
                		evoScene2set.add(evo.sceneStrIds[c]);
                	}
                	
            		SomfyLog.d(logTag, evoScene2set + "<<<>>>"+ tmpcfg.sceneData.sceneUuidSet);
            		boolean isModified = evoScene2set.retainAll(tmpcfg.sceneData.sceneUuidSet);
            		if(isModified) {
            			Log.i(logTag, "Device " + dev.getId() + " - Event " + evo.name + " contains unknown scenes.<<<<<  eventScenes : "+evoScene2set);
            			int c = evoScene2set.size();
            			evo.sceneCount = (byte) c;
            			evo.sceneStrIds = (String[]) evoScene2set.toArray(evo.sceneStrIds);
            			
            		}
        		}
            }
            
            // Three of the four conditions apply the same timestamp test, so this reduces to
            // compareTimeStampWithOffset(...) or newDevice.
            if ((fromIapi && compareTimeStampWithOffset(tmpcfg.eventData.lastModTs,dev.getLastTeventsUpdateTs()))||
            		(isFirmwareVersionChanged && compareTimeStampWithOffset(tmpcfg.eventData.lastModTs,dev.getLastTeventsUpdateTs()))||
            		(!fromIapi && compareTimeStampWithOffset(tmpcfg.eventData.lastModTs,dev.getLastTeventsUpdateTs()))||newDevice) {
	            dev.setLastTeventsUpdateTs(getLatestTimeStamp(tmpcfg.eventData.lastModTs,dev.getLastTeventsUpdateTs()));

	            EventsDataVO stesdata = tmpcfg.eventData;

                //load events
                Set<TimedEvent> tevents = tes.getEventSet();
                // Local schedules that use at least one scene containing this device. Entries
                // matched by incoming schedules are removed, and what remains is treated as
                // deleted on the device.
                HashMap<String, TimedEvent> storedTesMap = new HashMap<String, TimedEvent>();
                for (TimedEvent ste : tevents) {
                    boolean found = false;
                    for (String suuid : ste.getScenes()) {
                        Scene s = configuration.getScene(suuid);
                        if (s != null) {
                        	if (s.isDeviceFoundInScene(dev.getId())) {
                        		SomfyLog.d(logTag,dev.getId() + " scene found " + suuid);
                        		found = true;
                        	} else {
                        		SomfyLog.d(logTag,dev.getId() + " scene NOT found " + suuid);
                        	}
                        }
                    }
                    if (found)
                        storedTesMap.put(ste.getUUID(), ste);
                }
                SomfyLog.d(logTag, "Local Schedules - storedTesMap : "+storedTesMap);
                // check new
                for (EventsDataVO.Event evo : stesdata.events) {
                	SomfyLog.d(logTag, "Config - Schedule scene count : "+evo.sceneCount);	                	
                    // Schedules with no scenes are skipped: not created, not updated and not taken
                    // out of the removable map.
                    if (evo.sceneCount > 0) {
                    	// Removing the incoming id from the map keeps a matched local schedule
                    	// from being treated as deleted.
                    	if (storedTesMap.remove(evo.stringUUID) == null) {
                    		configuration.getSchedule(evo.stringUUID);
                    	}
                        
                    	String newScheduoleId = this.configuration.getNewScheduleUuidForOldUuid(evo.stringUUID);
                        SomfyLog.d(logTag, "Check iot schedule UUID migration newScheduoleId="+newScheduoleId+" evo.stringUUID="+evo.stringUUID);
                        // With no known migrated id, a 4-character id is mapped to itself and a
                        // longer one is recorded as old. Then local schedules are compared by
                        // content to find one whose id the device schedule should take; the first
                        // match ends the search and is kept off the removal list.
                        if(TextUtils.isEmpty(newScheduoleId)) {
                        	if(evo.stringUUID.length() == 4) {
                        		this.configuration.setOldNewScheduleUUID(evo.stringUUID, evo.stringUUID);
                        	} else {
                        		this.configuration.addOldScheduleUuid(evo.stringUUID);	
                        	}
                        	List<TimedEvent> AllSchedules = configuration.getAllSchedules();
                        	SomfyLog.d(logTag, dev.getId()+" All Schedules size : "+AllSchedules.size());
                        	SomfyLog.d(logTag, dev.getId()+" All Schedules : "+AllSchedules);
                        	SomfyLog.d(logTag, "Device Hex configuration : "+evo);
                        	// look for a local schedule whose content matches the device schedule
                        	for(TimedEvent schedSetVO : AllSchedules) {
				    			SomfyLog.d(logTag, "----------------------start verify local hex schedule config--------------------");
				    			newScheduoleId = IotConfigCommands.compareScheduleContentForHExCommand(dev.getId(), schedSetVO, evo, configuration);
				    			SomfyLog.d(logTag, "--------------------end verify local hex schedule config -------------------- newScheduleId : "+newScheduoleId);
				    			if(!TextUtils.isEmpty(newScheduoleId)) {
				    				SomfyLog.d(logTag, "mergeTimedEventsFromConfiguration newSchId was get from previous local timedevent = "+newScheduoleId);
				    				SomfyLog.d(logTag, "1>>>>>>>>>removed Schedule ID "+schedSetVO.getUUID()+" from removeable list");
				    				storedTesMap.remove(schedSetVO.getUUID());
				    				break;
				    			}
                        	}
                        }

                        TimedEvent tmpTe;
                        // The schedule is looked up under its migrated id when one exists, and
                        // both the new and the old ids are taken off the removal list.
                        if (TextUtils.isEmpty(newScheduoleId)) {
                        	tmpTe = configuration.getSchedule(evo.stringUUID);
                        	SomfyLog.d(logTag, "mergeTimedEventsFromConfiguration findByUUID by te.uuid = " + evo.stringUUID);
                        } else {
                        	tmpTe = configuration.getSchedule(newScheduoleId);
                        	SomfyLog.d(logTag, "mergeTimedEventsFromConfiguration findByUUID by newSchId = " + newScheduoleId);
                        	String oldScheduleId = configuration.getOldScheduleUuidForNewUuid(newScheduoleId);
                        	storedTesMap.remove(newScheduoleId);
                        	SomfyLog.d(logTag, "2>>>>>>>>>>>removed Schedule ID " + newScheduoleId
                        			+ " from removeable list >>>>>>>>>>> oldScheduleId : " + oldScheduleId);
                        	if (!TextUtils.isEmpty(oldScheduleId)) {
                        		SomfyLog.d(logTag, "3>>>>>>>>>>>removed Schedule ID " + oldScheduleId + " from removeable list");
                        		storedTesMap.remove(oldScheduleId);
                        	}
                        }

                        int isNewSchedule = 0;
                    	// Unknown schedules are created with timestamp 1 and id 0, and
                    	// isNewSchedule forces the field update below.
                    	if(tmpTe == null) {
                    		Log.i(logTag, dev.getId() + " - Adding incoming timed event " + evo.stringUUID + " from "
                    				+ dev.getId() + ".");
                            tmpTe = new TimedEvent();
                            tmpTe.setId(0L);
                            if (TextUtils.isEmpty(newScheduoleId)) {
                            	tmpTe.setUUID(evo.stringUUID);
                            } else {
                            	tmpTe.setUUID(newScheduoleId);
                            }
                            tmpTe.setLastModTimeStamp(1);
                            this.configuration.addSchedule(tmpTe, false);
                            isNewSchedule = 1;
		                }
                        
                        // Re-checked after the lookup so a migrated id is applied to the schedule,
                        // which marks the device for a push.
                        newScheduoleId = this.configuration.getNewScheduleUuidForOldUuid(evo.stringUUID);
                        SomfyLog.d(logTag, "2 || Check iot schedule UUID migration newScheduleId="+newScheduoleId+" evo.stringUUID="+evo.stringUUID);
                        if(TextUtils.isEmpty(newScheduoleId)) {
                        	this.configuration.addOldScheduleUuid(evo.stringUUID);
                        } else {
                        	tmpTe.setUUID(newScheduoleId);
                        	updateNeeded = true;
                        }
                        
                        SomfyLog.i(logTag, dev.getId() + " tevent " + tmpTe.getUUID() + " for " 
			            		+ dev.getId() + ". localTs: " + tmpTe.getLastModTimeStamp()
			                    + ", incomingTs: " + evo.lastModTs);
                        // Fields are replaced when the device data passes the timestamp test or
                        // when the schedule or the device is new.
                        if (compareTimeStampWithOffset(evo.lastModTs,tmpTe.getLastModTimeStamp()) || isNewSchedule == 1 || newDevice) {
				            SomfyLog.i(logTag, dev.getId() + " - Updating tevent " + tmpTe.getUUID() + " for " 
				            		+ dev.getId() + ". localTs: " + tmpTe.getLastModTimeStamp()
				                    + ", incomingTs: " + evo.lastModTs);
				            tmpTe.setDaysOfWeek(evo.daysOfWeek);
				            tmpTe.setTimeOfDay(evo.time);
				            
				            tmpTe.setName(evo.name);
				            
				            // Option bits: 1 randomize, 2 sunset, 4 sunrise, and a set 8 means
				            // disabled. Example: options 5 give randomize, sunrise-based and
				            // enabled; options 10 give sunset-based and disabled.
				            tmpTe.setRandomize((evo.options & 1) ==  1);
				            
				            tmpTe.setSunriseBased((evo.options & 4) ==  4);
				            tmpTe.setSunsetBased((evo.options & 2) ==  2);
				            tmpTe.setIsEnabled((evo.options & 8) !=  8);

							tmpTe.setSunOffsetMin((short) evo.minOffset);
                            // Old scene ids are dropped only when the timestamp test passes; a new
                            // schedule that fails it only gains the incoming ids. Scenes are then
                            // added without duplicates.
                            if(compareTimeStampWithOffset(evo.lastModTs,tmpTe.getLastModTimeStamp())){
                                tmpTe.getScenes().clear();
                                SomfyLog.d(logTag, "Cleared TimedEvent Scenes " + tmpTe.getScenes());
                            }
					        tmpTe.setLastModTimeStamp(evo.lastModTs);

				            for (int sceCo = 0; sceCo  < evo.sceneCount;  sceCo++) {
			            		String s = evo.sceneStrIds[sceCo];
			                    if (!(tmpTe.getScenes().contains(s)))
				            		tmpTe.getScenes().add(s);
			            	}
			                SomfyLog.d(logTag, "2>>>>>TimedEvent Scenes : " + tmpTe.getScenes());
                        }
		                // Every scene id is translated through the scene UUID migration; a
		                // translated id sets updateNeeded so the device learns the new id. Null
		                // ids are dropped.
		                List<String> scenesUUID = new ArrayList<String>();
						for(String sceneUuid : tmpTe.getScenes()) {
							if (sceneUuid != null) {
							String tempNewSceneId = this.configuration.getNewUuidForOldUuid(sceneUuid);
							if(TextUtils.isEmpty(tempNewSceneId)) {
								scenesUUID.add(sceneUuid);
				        	} else {
				        		scenesUUID.add(tempNewSceneId);
				        		updateNeeded = true;
				        	}
						}
						}
						SomfyLog.d(logTag, "Original Schedule scene ID List : "+tmpTe.getScenes());
						SomfyLog.d(logTag, "Migrated Schedule scene ID List : "+scenesUUID);
						tmpTe.setScenes(scenesUUID);
						this.configuration.updateSchedule(tmpTe, dev.getId(), false);
                	}
                }
                // Orphaned schedules lose this device's scene ids; a schedule left with no scenes
                // is deleted, and one still holding other scenes is kept and saved.
                if(!storedTesMap.isEmpty()) {
                	// remove obsolete TEs.
                    SceneSetVO dssvo = configuration.getDeviceScenes(dev.getId());
                    Set<String> deviceScenesUuidSet = new HashSet<String>();
                    for (Scene dss : dssvo.getSceneSet()) {
                    	SomfyLog.d(logTag, "check Scene "+dss.getName()+"|"+ dss.getUUID() + " assocoated device count : "+dss.getChannelsettings().size());
                    	deviceScenesUuidSet.add(dss.getUUID());
                    }
                    SomfyLog.i(logTag, "Possible deleted TEs: " + Arrays.toString(storedTesMap.keySet().toArray())
                    		+ " deviceScenesUuidSet : " + deviceScenesUuidSet);
                    
                    for (TimedEvent orphanTE : storedTesMap.values()) {
                		SomfyLog.i(logTag, dev.getId()+">>>>>1>>>>>Schedule should be remove UUID: " + orphanTE.getUUID() +" Name : "+orphanTE.getName() +" timedEvent Scene count : "+ orphanTE.getScenes());
                		orphanTE.getScenes().removeAll(deviceScenesUuidSet);
                		SomfyLog.i(logTag, dev.getId()+">>>>>2>>>>>>Schedule should be remove UUID: " + orphanTE.getUUID() +" Name : "+orphanTE.getName() +" timedEvent Scene count : "+ orphanTE.getScenes());
                		configuration.updateSchedule(orphanTE, dev.getId(), false);
                		// Reloaded after the update so the emptiness check uses the stored scene
                		// list.
                		TimedEvent temSH = configuration.getSchedule(orphanTE.getUUID());
                		if(temSH != null) {
                    		if (temSH.getScenes().isEmpty()) {
				                configuration.deleteSchedule(orphanTE.getId(), false);
				            }
				            else {
				            	configuration.updateSchedule(orphanTE, dev.getId(), false);
				            }
                		}
			        }
                }else {
                	Log.i(logTag, "No schedule found for delete");
                }
            
                updDone = true;
            } else if (tmpcfg.eventData.lastModTs < dev.getLastTeventsUpdateTs()) {
            	Log.i("WrtsiConfigurator","Device " + dev.getId() + " needs event data update.");
            	updateNeeded = true;
            } else {
            	SomfyLog.d(logTag, "Device " + dev.getId() + " event data is uptodate.");
            }
            
			// Runs over every schedule in the store whenever schedule data arrives, merged or not:
			// scene ids with no stored scene are removed, and a schedule left empty is deleted.
			List<TimedEvent> otherSchedules = configuration.getAllSchedules();
			for (TimedEvent others : otherSchedules) {
				List<String> tMpScenes = new ArrayList<String>();
				for (String sceneUUID : others.getScenes()) {
					if (configuration.getScene(sceneUUID) == null) {
						tMpScenes.add(sceneUUID);
					}
				}
				SomfyLog.d(logTag, "Schedule "+others.getName()+"|"+ others.getUUID() +" contains UnKnown Scenes : "+tMpScenes);
				// remove unknown scenes from Scedules
				if (!tMpScenes.isEmpty()) {
					others.getScenes().removeAll(tMpScenes);
					SomfyLog.d(logTag, "Schedule "+others.getName()+"|"+ others.getUUID() +" removed Unknown scenes."+others.getScenes());	
					if (others.getScenes().isEmpty()) {
						this.configuration.deleteSchedule(others.getId(), false);
					} else {
					this.configuration.updateSchedule(others, dev.getId(), false);}
				}
			}
			this.configuration.nottifyDBChange("com.belretec.somfy.tEvent");
        }
	       
	    SomfyLog.d(logTag, dev.getId() + " - Received config data, section: "+tmpcfg.sectionId+" updateLocalDB="+updDone+" updateDevice="+updateNeeded+" newDevice : "+newDevice+" isFromIapi : "+fromIapi);
	    Log.d(logTag, "contains in update list = "+autoUpdatingDeviceList.containsKey(dev.getId()));
		// A pending auto-update entry is removed here in every case, but its version numbers are
		// stored only when scenes or schedules were merged. updDone is set only by the scene and
		// schedule branches, so a channel-only reply leaves it false.
		if (autoUpdatingDeviceList.containsKey(dev.getId())) {
			int[] versions = autoUpdatingDeviceList.get(dev.getId());
			if (updDone){
				configuration.updateLastModifiedTimeStamp(dev.getId(), versions[0], versions[1], versions[2]);
			}
			autoUpdatingDeviceList.remove(dev.getId());
		}
		if (updDone) {
			configuration.updateDevice(dev, false, false);
	    }
	    // Local data newer than the device's is pushed back using the non-syncing receiver;
	    // fromIapi merges never push.
	    if (updateNeeded && !fromIapi) {
	    	updateDevice(dev.getId(), true);
    	}
        return new MergeConfigResult(updDone, newDevice ,updateNeeded);
    }

    /**
     * Receives every GetConfig reply: it takes the device off the pending set, then hands a reply
     * with the current PIN to a ConfigUpdateTask. An IO error or an exception ends a pending
     * verification with null and reports to the proxy listener; an exception also queues one
     * forced push.
     */
    private class CfgReceiver implements CommandHandler.IResponseReceiver {
    	
    	/**
    	 * Set by getDeviceConfig and cleared once the verify listener has been told; while it is
    	 * true, getDeviceConfig ignores non-verifying requests.
    	 */
    	boolean shouldVerify = false;

        @Override
        public void onResponse(ICommand command, IResponse response, JsonObject iotCommandResponse) {
        	try{
        		// Removal happens for every reply, IO errors included, so a device that has
        		// answered can be announced again by onNewDevice.
        		boolean isPending = false;
        		if (pendingDevices.remove(response.getSource().getId())) {
        			SomfyLog.d(logTag, "Removing " + response.getSource().getId() + " from pending devices");
        			isPending = true;
        		}
	            if (!response.isIoError()) {
	            	int current_pin = PreferenceManager.getDefaultSharedPreferences(
	                        context).getInt("device_pin", 0);
	        		
	        		if(response.getSource().getDevicePin() == current_pin) {
                        ConfigUpdateTask task = new ConfigUpdateTask(command, response, iotCommandResponse);
                        task.execute();
	        		} else {
	        			SomfyLog.d(logTag, "Received DeviceMobile Pin " + response.getSource().getDevicePin() +
	        		    		" does not matched with current app pin " + current_pin);
	        		}
	            } else {
	            	SomfyLog.e(logTag, response.getSource().getId()+" - Error while receiving wrtsi config --- "+"IOError");
	            	if (isPending) 
	            		configuration.getDeviceById(response.getSource().getId());
	    	        
	            if ((shouldVerify) && (verifyDeviceConfigForFwUpdate !=null)) {
			      shouldVerify = false;
			      verifyDeviceConfigForFwUpdate.onDeviceConfigVerified(response.getSource().getId(), null);
	             }
	            
	            if(proxyDeviceConfigGetListener != null) {
	    	    	proxyDeviceConfigGetListener.onErrorProxyDeviceGetConfig();
	    	    }
	            }
	            
        	} catch(Exception e) {
        		// Any exception while handling takes the same recovery path as a parse failure in
        		// ConfigUpdateTask.
        		SomfyLog.w(logTag, response.getSource().getId()+" - Error while receiving wrtsi config ---: " + e.toString());
        		SomfyLog.e("SomfyRTX", e.toString()+" - error occurred when read "+response.getSource().getId()+" Somfy RTx device.");
        		try {
    				if(shouldVerify && verifyDeviceConfigForFwUpdate != null) {
    					shouldVerify = false;
    					verifyDeviceConfigForFwUpdate.onDeviceConfigVerified(response.getSource().getId(),
    							null);
    				}
    			} catch( Exception e1) {}
    			
    			try {
    				if(proxyDeviceConfigGetListener != null) {
    					proxyDeviceConfigGetListener.onErrorProxyDeviceGetConfig();
    				}
    			} catch(Exception e1) {}
    			
    			try {
	    			if(addToForceSaveList(response.getSource().getId())) {
	        			SomfyLog.d("DeviceForceSave", "Get config onResponse : Force save device "+response.getSource().getId());
	        			updateDevice(response.getSource().getId());
	        		}
    			} catch(Exception e1) {}
        	}
        }
    }
    
    /**
     * Handles the reply to every config push. On error code 0 the device's force-save mark is
     * cleared in the store and in forceSaveDeviceList, and with syncConfigToIapi set the new
     * config is handed to amznDynamoDBSyncListener; in every case the IListener gets the outcome.
     */
    private class SetCfgRspRecv implements CommandHandler.IResponseReceiver {
    	
    	private boolean syncConfigToIapi;
    	
    	public SetCfgRspRecv(boolean syncIapiConfig) {
    		syncConfigToIapi = syncIapiConfig;
    	}

        @Override
        public void onResponse(ICommand command, IResponse response, JsonObject iotCommandResponse) {
            try {
            	if (!response.isIoError()) {
	                byte errCode = ConfigSerializer.parseSetConfigResponse(response.data());
	                // The force-save check and removal run under the list's lock, so they cannot
	                // interleave with addToForceSaveList or onNewDevice.
	                synchronized (forceSaveDeviceList) {
	                SomfyLog.d("DeviceForceSave", "SetCfgRspRecv - onResponse forceSaveDeviceList : "+forceSaveDeviceList+" errCode : "+errCode+" syncConfigToIapi : "+syncConfigToIapi);
	                if(errCode == 0 && forceSaveDeviceList.contains(command.getDestination().getId())) {
	        			SomfyLog.d("DeviceForceSave", "SetCfgRspRecv - onResponse update Force save for Device : "+command.getDestination().getId());
	        			configuration.updateDeviceConfigForceSave(command.getDestination().getId(), false);
	        			forceSaveDeviceList.remove(command.getDestination().getId());
	        		}
	                }
	                
	                if(errCode == 0 && amznDynamoDBSyncListener != null && syncConfigToIapi) {
	                	amznDynamoDBSyncListener.syncSomfyConfigToDynamoDB(command.getDestination().getId(), false);
					}
	                
	                SomfyLog.d(logTag, "Received set config response: errCode - " + errCode);
	                if (listener != null)
	                    listener.onSetConfigResult(errCode != 0?ErrorType.ET_PROTO:
	                        ErrorType.ET_NONE, errCode);
	            } else {
                    SomfyLog.w(logTag, "SetCfgRspRecv - Error while receiving wrtsi config. IOError");
                    if (listener != null)
                        listener.onSetConfigResult(ErrorType.ET_IO, (byte) 0);
                }
            } catch (ParseException pe) {
                SomfyLog.w(logTag, "SetCfgRspRecv - Error while receiving wrtsi config: " + pe.toString());
                if (listener != null)
                    listener.onSetConfigResult(ErrorType.ET_PROTO, (byte) 0);
            }
        }
    }

    /**
     * The syncing receiver serves pushes started by callers; the non-syncing one below serves
     * pushes started by a config merge.
     */
    private SetCfgRspRecv setCfgRspRecv = new SetCfgRspRecv(true);
    private SetCfgRspRecv setCfgRspRecvFromGetConfig = new SetCfgRspRecv(false);
    
    /**
     * Set-time replies are only logged; a failure changes no state.
     */
    protected CommandHandler.IResponseReceiver timeRspRecv = new CommandHandler.IResponseReceiver() {
		
		@Override
		public void onResponse(ICommand command, IResponse response,
				JsonObject iotCommandResponse) {
			if (!response.isIoError()) {
				try {
					byte errCd = GenericRspParser
							.parseGenericErrorResponse(response.data());
					Log.i(logTag, "cmd: " + command.getCmdCode()
									+ ", errCode: " + errCd);
				} catch (com.belretec.somfy.behavior.proto.commands.ParseException e) {
					Log.w(logTag,
							"Execption while parsing response for cmd: "
									+ command.getCmdCode() + ". ex: "
									+ e.toString());
					e.printStackTrace();
				}
			} else {
				// 1025 is the set time command code
				Log.w(logTag, "IOError while "
								+ ((command.getCmdCode() == ProtoConstants.CMD_SMF_TIME_SET) ? "setting"
										: "getting")
								+ " wrtsi time and date.");
			}
		}
	};
    
    // Gets the current config for device with specified ID
    @Override
    public void getDeviceConfig(IDeviceAccessData dad, boolean shouldVerify) {
        // Section 0 requests the whole config.
        getDeviceConfig(dad, 0, shouldVerify);
    }
    
    @Override
    public void getDeviceConfig(IDeviceAccessData dad, int section, boolean shouldVerify) {
        SomfyLog.d(logTag, "GetConfig section: " + section + " for device - id: "
                + dad.getId() + " pin: " + dad.getDevicePin()+" shouldVerify : "+shouldVerify+" cfgReceiver.shouldVerify : "+cfgReceiver.shouldVerify);
       // While a verifying fetch is outstanding, a plain fetch is dropped without sending, so the
       // verify listener receives the next reply. Example: a verify request followed by an
       // auto-poll fetch sends only the first.
       if(cfgReceiver.shouldVerify && !shouldVerify) return;
       cfgReceiver.shouldVerify = shouldVerify;
        this.cmdHandler.sendCommand(new GetConfigCmd(dad, section), cfgReceiver);
        // Cleared after every send, so a proxy listener must be set after this call to hear errors
        // from its reply.
        proxyDeviceConfigGetListener = null;
    }
    
    /**
     * Schedules the first contact with a newly seen device once; repeat announcements return early
     * while the id is pending. After a random 0 to 4500 ms delay, a device flagged for force save
     * gets the local config pushed; otherwise its config is fetched and its clock set. A device
     * that took the force-save path stays pending, because only a GetConfig reply removes it.
     */
    @Override
    public void onNewDevice(final IDeviceAccessData dad) {
        if (pendingDevices.contains(dad.getId()))
            return;
        Log.i(logTag, "new Device: " + dad.getId());
        pendingDevices.add(dad.getId());

        // spread the config requests of newly found devices over time
        int delay = new Random().nextInt(4501);
        SomfyLog.d(logTag, "onNewDevice - ramdom interval : " + delay + " device Id : " + dad.getId());
        // new Handler() needs the calling thread to have a Looper; the delayed task runs on that
        // thread.
        new Handler().postDelayed(new Runnable() {
        	
        	@Override
        	public void run() {
        		if(configuration.checkIsDeviceNeedConfigForceSave(dad.getId())) {
        			synchronized (forceSaveDeviceList) {
        			if(!forceSaveDeviceList.contains(dad.getId())) {
        				forceSaveDeviceList.add(dad.getId());
        			}
        			SomfyLog.d("DeviceForceSave", dad.getId()+" Needs Force save configuration. forceSaveDeviceList : "+String.valueOf(forceSaveDeviceList));
        			}
        			updateDevice(dad.getId());
        		} else {
        			getDeviceConfig(dad, false);
        			
        			setTime(dad);
        		}
        	}
        }, delay);
    }

    @Override
    public void onSoftApDevice(DeviceID devId) {
    	this.configuration.setCurrentSoftApDeviceID(devId);
    	this.softApDeviceId = devId;
    }
    
    /**
     * Pushes only the given scenes, with the device's stored scene timestamp and no schedule data
     * or configuration object.
     */
    public void sendSceneConfig(Device d, List<Scene> scenes)
    {
    	SomfyLog.d(logTag, "SendSceneConfig for device - id: " + d.getId() + " pin: " + d.getDevicePin());

        ProtoConstants.DeviceConfiguration deviceConfiguration = this.configuration.getDeviceConfigurationById(d.getId());

    	cmdHandler.sendCommand(new SetConfigCmd(d, scenes.toArray(new Scene[0]), d.getLastScenesUpdateTs(), 
    			deviceConfiguration, null, null), setCfgRspRecv);
    }
    
    /**
     * Pushes only the device record, in the layout stored for the device.
     */
    public void sendChannelConfig(Device d) {
    	SomfyLog.d(logTag, "SendChanConfig for device - id: " + d.getId() + " pin: " + d
    			.getDevicePin());
        ProtoConstants.DeviceConfiguration deviceConfiguration = this.configuration.getDeviceConfigurationById(d.getId());

    	cmdHandler.sendCommand(new SetConfigCmd(d, deviceConfiguration), setCfgRspRecv);
    }
    
    public void setTime(IDeviceAccessData dad) {
		cmdHandler.sendCommand(new SetTimeCmd(dad), timeRspRecv);
	}

	@Override
	public IConfiguration getConfig() {
		return configuration;
	}
	
	private DevConnectionIndicatorListener connIndicatorListener;
	
	@Override
	public void setDevConnectionIndicatorListener(
			DevConnectionIndicatorListener connIndicatorListener) {
		this.connIndicatorListener = connIndicatorListener;
	}
	
	/**
	 * GET_TIME reply. The device counts as online when the first byte is 0. A non-zero code clears
	 * the proxy flag. On an IO error the device is offline, and the proxy flag is cleared too: the
	 * last retry went through the relay, which did not answer either.
	 */
	CommandHandler.IResponseReceiver getTimeCheckReceiver = new CommandHandler.IResponseReceiver() {
		
		@Override
		public void onResponse(ICommand command, IResponse response,
				JsonObject iotCommandResponse) {
			boolean isOnLine = false;
			SomfyLog.d("WrtsiEvidence","Received response for GET_TIME for device "+command.getDestination().getId()+" isIoError="+response.isIoError());
			if (!response.isIoError()) {
				ByteBuffer bb = response.data();
				// Only the first byte is read, so the byte order set here does not change its
				// value; the order does stay set on the reply buffer.
				bb.order(ByteOrder.LITTLE_ENDIAN);
				byte errCode = bb.get();
				SomfyLog.d("WrtsiEvidence","Received response for GET_TIME for device "+command.getDestination().getId()+" errCode="+errCode);
				if (errCode == 0) {
					isOnLine = true;
				} else {
					command.setProxy(false);
				}
			} else {
				command.setProxy(false);
			}
			
			SomfyLog.d("WrtsiEvidence","GET_TIME Command received for "+command.getDestination().getId()+" Device Connection status isOnLine="+isOnLine+" isProxy="+command.isProxy()+" connIndicatorListener="+connIndicatorListener);
			if (connIndicatorListener != null) {
				connIndicatorListener.setDeviceConnectioStatus(command.getDestination().getId(), isOnLine,command.isProxy());
	            connIndicatorListener.notifyOnConnectionChanged();
			}
		}
	};
	
	
	/**
	 * Ping replies come back as JSON: the device is online, and marked as reached by proxy, only
	 * when the reply has a result member. A missing reply, an IO error or a reply without result
	 * marks it offline and not proxied.
	 */
	CommandHandler.IResponseReceiver getPingCommandResponseReceiver = new CommandHandler.IResponseReceiver() {
		
		@Override
		public void onResponse(ICommand command, IResponse response,JsonObject iotCommandResponse) {

				Log.d("DEBUG", "Received response for SendPingCommand for device "
						+ command.getDestination().getId() + " proxy="
						+ command.isProxy() + " Response : " + response
						+ " IOTCommandResponsew : " + iotCommandResponse);
												
				boolean isOnLine = true;				
				if (response.isIoError()
						|| (iotCommandResponse == null)) {
					isOnLine = false;
					command.setProxy(false);
				} else {
					if (iotCommandResponse.get("result") != null) {
						command.setProxy(true);
					} else {
						command.setProxy(false);
						isOnLine = false;
					}
				}
			
			SomfyLog.d("WrtsiEvidence", "GET_TIME Command received for "+command.getDestination().getId()+" Device Connection status isOnLine="+isOnLine+" isProxy="+command.isProxy()+" connIndicatorListener="+connIndicatorListener);
			if (connIndicatorListener != null) {
				connIndicatorListener.setDeviceConnectioStatus(command.getDestination().getId(), isOnLine,command.isProxy());
	            connIndicatorListener.notifyOnConnectionChanged();
			}
		}
	};

	/**
	 * With an auth token stored under pref_iot_auth_key, device ids starting with cc or aa, in any
	 * case, are checked by an IoT API ping and marked offline at once if the ping could not be
	 * sent. All other devices, and all devices when no token is stored, get a GET_TIME command
	 * whose reply sets the status.
	 */
	@Override
	public void checkDeviceStatus(final IDeviceAccessData device) {
		
		if (configuration == null)
			return;
        
        String authToken = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"pref_iot_auth_key", null);
		
		if(authToken != null) {
			configuration.getDeviceConfigurationById(device.getId());
			boolean sentCommand = false;
			String deviceId = device.getId().getDeviceId().toLowerCase();
	        SomfyLog.v(logTag, "checkDeviceStatus - deviceID "+deviceId);
			if(deviceId.startsWith("cc") || deviceId.startsWith("aa")) {
				sentCommand = sendPingCommand(device, device.getId());
				SomfyLog.d(logTag, "checkDeviceStatus - sentCommand : "+sentCommand+" deviceID : "+deviceId);
				 if(!sentCommand) {
					if (connIndicatorListener != null) {
						connIndicatorListener.setDeviceConnectioStatus(device.getId(), false, false);
			            connIndicatorListener.notifyOnConnectionChanged();
					}
				}
			}  else {
				Log.v("DEBUG", "Called getTime Command");
				cmdHandler.sendCommand(new SetTimeGetCmd(device),getTimeCheckReceiver);
			}
		} else {
			Log.v("DEBUG", "Called getTime Command");
			cmdHandler.sendCommand(new SetTimeGetCmd(device),getTimeCheckReceiver);
		}
        
	}
	
	/**
	 * Builds a status.ping request with id, method, a one-element params array holding the device
	 * id, and the PIN, then sends it with the auth token. The JSONArray is turned into text and
	 * parsed back by Gson because the request object is a Gson JsonObject. Returns true once the
	 * command is handed to the handler, not when the device answers.
	 */
	private boolean sendPingCommand(IDeviceAccessData device, DeviceID deviceId) {
		SomfyLog.v(logTag,"sendPingCommand - Called Ping Command for "+(device == null?device:device.getId()));
		int mobilePin = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("device_pin", 0);
		
		// The token comes from IotAuthManager for all known devices, not from the preference
		// checked by checkDeviceStatus.
		String iotAuthToken = IotAuthManager.getDeviceAuthToken(context, configuration == null? null: configuration.getAllDevices(), null);
		SomfyLog.v(logTag, "sendPingCommand - iotAuthToken available : "+(iotAuthToken != null));
		if (iotAuthToken != null) {
			Gson gson = new Gson();
			JSONArray paramsJsonArray = new JSONArray();
			paramsJsonArray.put(deviceId.getDeviceId());

			String params = paramsJsonArray.toString();
			JsonElement paramsObj = gson.fromJson(params, JsonElement.class);

			JsonObject out = new JsonObject();
			out.addProperty("id", IotConfigCommands.getUniqueId());
			out.addProperty("method", "status.ping");
			out.add("params", paramsObj);
			out.addProperty("pin", mobilePin);

			String textJson = out.toString();

			cmdHandler.sendCommand(new IotApiCommand(device, textJson, iotAuthToken),getPingCommandResponseReceiver);
			
			return true;
		}
		
		return false;
	}

	
	private InvalidPinErrorListener invalidPinErrorListener;
	
	@Override
	public void setOnInvalidPINErrorListener(InvalidPinErrorListener invalidPinErrorListener) {
		this.invalidPinErrorListener = invalidPinErrorListener;
	}
	
	public void notifyOnInvalidPinError(DeviceID id) {
		SomfyLog.d("INVALID_ERROR", id+">>>invalid PIN error occured>>>>"+invalidPinErrorListener);
		if (invalidPinErrorListener != null) {
			invalidPinErrorListener.onInvlaidPinError(id);
		}
	}

	/**
	 * Delegates to the configuration; with no configuration the flag is dropped.
	 */
	@Override
	public void setEncryptionSupportFlag(DeviceID id,
			boolean supportEncryption, short connectionType) {
		if (configuration != null) { 
			configuration.setSupportEncryptionDevice(id, supportEncryption, connectionType);
		}
	}

	/**
	 * With no configuration, this and the next two methods return false, 0L and 0.
	 */
	@Override
	public boolean isDeviceSupportEncryption(DeviceID id) {
		if (configuration != null) {
			return configuration.checkIsDeviceSupportEncryption(id);
			
		}
		return false;
	}

	@Override
	public long generateEncryptionKey() {
		if (configuration != null) {
			return configuration.generateEncryptionKey();
		}
		
		return 0L;
	}

	@Override
	public short getDeviceConnectionType(DeviceID id) {
		if (configuration != null) {
			return configuration.getDeviceConnectionType(id);
		}
		return 0;
	}
	/**
	 * Only stored; getDeviceSchedleConfig sends no request, and the listener stays set for every
	 * later reply.
	 */
	private WrtsiEvidence.onScheduleCompleteListener schecduleConfigCompleteListener;
	@Override
	public void getDeviceSchedleConfig(WrtsiEvidence.onScheduleCompleteListener listener) {
		schecduleConfigCompleteListener = listener;
	}

	/**
	 * Predicted reply length, compared by checkDeviceConfigurationType with the limit minus 2: 2,
	 * plus 207 with the device section, plus 55 per scene and 6 with scenes, plus 142 per event
	 * and 6 with events. Example: section 2 with 4 scenes gives 2 + 226 = 228.
	 */
	private static int getSomfyConfigurationLength(int sceneCnt, int eventCnt, int sectionId) {
		Log.d("SomfyRTX", "sectionId="+sectionId);
		return 2 + /*device name length and id*/
				((sectionId == 1 ||
				sectionId == 0) ? 207 : 0 /*Somfy device config Length*/) + 
				((sectionId == 0 || sectionId == 2) ? 
						(sceneCnt * 55 + 6) /*Scene Length*/ : 0) + 
				((sectionId == 0 || sectionId == 3) ? (eventCnt * 142 + 6) : 0)/*Event Length*/;
	}
	
/**
 * Simu layout: 887 for the device section, 60 per scene and 142 per event, each section adding 6.
 * Example: section 2 with 4 scenes gives 2 + 246 = 248.
 */
private static int getSimuConfigurationLength(int sceneCnt, int eventCnt, int sectionId) {
	Log.d("SomfyRTX", "somfy RTX sectionId="+sectionId);
	return 2 + /*device name length and id*/
			((sectionId == 1 ||
			sectionId == 0) ? 887 : 0 /*device config Length*/) + 
			((sectionId == 0 || sectionId == 2) ? 
					(sceneCnt * 60 + 6) /*Scene Length*/ : 0) + 
			((sectionId == 0 || sectionId == 3) ? ((eventCnt * 142) + 6) : 0)/*Event Length*/;
}
	
/**
 * SomfyRtx_v1 layout: 887 for the device section, 48 per scene and 82 per event, each section
 * adding 6. Example: section 0 with 2 scenes and 1 event gives 2 + 887 + 102 + 88 = 1079.
 */
private static int getSomfyRTXConfigurationLength(int sceneCnt, int eventCnt, int sectionId) {
	Log.d("SomfyRTX", "SIMU sectionId="+sectionId);
	return 2 + /*device name length and id*/
			((sectionId == 1 ||
			sectionId == 0) ? 887 : 0 /*device config Length*/) + 
			((sectionId == 0 || sectionId == 2) ? 
					(sceneCnt * 48 + 6) /*Scene Length*/ : 0) + 
			((sectionId == 0 || sectionId == 3) ? ((eventCnt * 82) + 6) : 0)/*Event Length*/;
}
	/**
	 * Supplies hardware details and live status per device; ConfigUpdateTask calls it for every
	 * reply with the current PIN.
	 */
	private IRtxDevConfigFetchListener rtxDeviceConfigFetchListener;
	 
	@Override
	public void setRtxDevConfigFetchListener(IRtxDevConfigFetchListener devConfigFetchListener) {
		this.rtxDeviceConfigFetchListener = devConfigFetchListener;
	}

	/**
	 * Receives sync requests after successful syncing pushes and after merges that created or
	 * outdated a device; may stay null.
	 */
	private AmznDynamoDBSyncListener amznDynamoDBSyncListener;

	public void setAmznDynamoDBSyncListener(AmznDynamoDBSyncListener amznDynamoDBSyncListener) {
		this.amznDynamoDBSyncListener = amznDynamoDBSyncListener;
	}

	/**
	 * Devices with an auto-update fetch outstanding, mapped to the channel, scene and schedule
	 * versions that started it; the next merge for that device consumes the entry.
	 */
	private LinkedHashMap<DeviceID, int[]> autoUpdatingDeviceList;

	/**
	 * Fetches a device's config when all three reported versions are positive and at least one is
	 * newer than the matching local timestamp, and only when no fetch for it is outstanding.
	 * Example: versions 5, 5, 5 against local 5, 4, 5 fetch. Errors such as an unknown device are
	 * swallowed. The entry is added even if getDeviceConfig drops the request because a verify is
	 * pending.
	 */
	@Override
	public void onCheckConfigAutoUpdate(IDeviceAccessData device, int channelUpdateVersion, int sceneUpdateVersion,
	int scheduleUpdateVersion) {
		try{
			Device checkingDevice = configuration.getDeviceById(device.getId());
			SomfyLog.d(logTag,"onCheckConfigAutoUpdate - deviceID : "+device.getId()+" channelLastUpdated : "+channelUpdateVersion+" sceneLastUpdated : "+sceneUpdateVersion+" scheduleLastUpdated : "+scheduleUpdateVersion);
				if ((channelUpdateVersion > 0 && sceneUpdateVersion > 0 && scheduleUpdateVersion > 0)
				&& (channelUpdateVersion > checkingDevice.getLastChanUpdateTs()|| sceneUpdateVersion > checkingDevice.getLastScenesUpdateTs()||
					scheduleUpdateVersion > checkingDevice.getLastTeventsUpdateTs())) {
					SomfyLog.d(logTag, "onCheckConfigAutoUpdate - contains in update list = "+autoUpdatingDeviceList.containsKey(checkingDevice.getId()));
					if (!autoUpdatingDeviceList.containsKey(device.getId())) {
						getDeviceConfig(device, false);
						autoUpdatingDeviceList.put(device.getId(), 
						new int[] { channelUpdateVersion,sceneUpdateVersion,scheduleUpdateVersion });
						SomfyLog.d(logTag, "onCheckConfigAutoUpdate - Auto update available for device "+
						device.getId());
					}
				}
		} catch(Exception e) {}
		
	}

	/**
	 * Only syncSomfyConfigToDynamoDB is called here, always with isFromUser false.
	 */
	public interface AmznDynamoDBSyncListener {
		void syncSomfyConfigToDynamoDB(DeviceID deviceId,boolean isFromUser);

		void onGetDeviceSoftApCommand(IDeviceAccessData accessData);
	}

	@Override
	public void getSddpSetCommandResponse(Set<IDeviceAccessData> accessData,boolean isSddpSet,IRssiRangeListener typeDirectListner, ISddpSetCommandListener sddpcommandListener) {
		new SddpSetCommandReceiver(accessData, isSddpSet, typeDirectListner,sddpcommandListener);
	}
	
	/**
	 * Sets the SDDP mode through one device of the group: it tries devices from highest RSSI down,
	 * moving on after an IO error, a non-zero code or a parse failure, and reports ET_NONE on the
	 * first success or ET_IO when none is left. The constructor drops devices not stored as
	 * SomfyRtx_v1 or SomfyRtx_v2 and sends the first command.
	 */
	private class SddpSetCommandReceiver implements CommandHandler.IResponseReceiver {
		
		private IRssiRangeListener rssiRangeListener;
		ISddpSetCommandListener sddpSetCmdLestner;
		private Set<IDeviceAccessData> accessData;
		private boolean sddpStatus;
		public SddpSetCommandReceiver(Set<IDeviceAccessData> accessData,boolean isSddpautoAct, IRssiRangeListener rssiRangeListener,ISddpSetCommandListener sddpSetCmdLestner) {
			this.accessData = accessData;
			this.sddpStatus  = isSddpautoAct;
			this.rssiRangeListener = rssiRangeListener;
			this.sddpSetCmdLestner = sddpSetCmdLestner;
			Set<IDeviceAccessData> temporyAccessData = new HashSet<IDeviceAccessData>();
			for (IDeviceAccessData dev : accessData) {
				ProtoConstants.DeviceConfiguration tempConfig = configuration.getDeviceConfigurationById(dev.getId());
				if (tempConfig != ProtoConstants.DeviceConfiguration.SomfyRtx_v1 && tempConfig != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
					temporyAccessData.add(dev);
				}
			}
			// The caller's set is changed in place and then consumed device by device.
			accessData.removeAll(temporyAccessData);
			if(!sendSddpSetCommand()) {
				sddpSetCmdLestner.onSddpSetCommandReceived(ErrorType.ET_IO);
			}
		}
		/**
		 * Each device is removed before sending, so it is tried at most once; any exception counts
		 * as no device left.
		 */
		private boolean sendSddpSetCommand() {
			try {
				IDeviceAccessData hv = rssiRangeListener.getHighestRssimyLink(accessData);
				if(hv != null) {
	                    accessData.remove(hv);
	                    cmdHandler.sendCommand(new SDDPSetRequestCmd(hv, sddpStatus),this);
	                    SomfyLog.i(logTag, "sendSddpSetCommand - device : " + hv);
	               return true;
	           }
			} catch (Exception e) {
			}
			return false;
		}
		@Override
		public void onResponse(ICommand command, IResponse response,
				JsonObject iotCommandResponse) {
			SomfyLog.i(logTag, "SddpSetCommandReceiver - onResponse : "+response.isIoError());
			if (!response.isIoError()) {
				
				try {
					SomfyLog.d(logTag, "SddpSetCommandReceiver - response : "+Arrays.toString(response.data().array()));
					int result = GenericRspParser.parseGenericErrorResponse(response.data());
					if(result == 0) {
						sddpSetCmdLestner.onSddpSetCommandReceived(ErrorType.ET_NONE);
					} else {
						if(!sendSddpSetCommand()) {
							sddpSetCmdLestner.onSddpSetCommandReceived(ErrorType.ET_IO);
						}
					}
				} catch (Exception e) {
					if(!sendSddpSetCommand()) {
						sddpSetCmdLestner.onSddpSetCommandReceived(ErrorType.ET_IO);
					}
				}
				
			} else {
				if(!sendSddpSetCommand()) {
					sddpSetCmdLestner.onSddpSetCommandReceived(ErrorType.ET_IO);
				}
			}
		}


	}

	public interface  IRssiRangeListener {
		public IDeviceAccessData getHighestRssimyLink(Set<IDeviceAccessData> deviceAccessData);
		public int getRssiValueForDevice(DeviceID id);
	}
	
	public interface ISddpSetCommandListener {
		public void onSddpSetCommandReceived(ErrorType errorType);
	}
	
	@Override
	public void getSddpGetCommandResponse(Set<IDeviceAccessData> accessData, IRssiRangeListener rssiRangeListener,ISddpGetCommandListener sddpGetCmdListener) {
		new SddpGetCommandReceiver(accessData, rssiRangeListener, sddpGetCmdListener);

	}

	/**
	 * Same device filter, order and retry rule as the set receiver; on success the byte after the
	 * error code gives the SDDP state, 1 meaning enabled.
	 */
	private class SddpGetCommandReceiver implements CommandHandler.IResponseReceiver {

		private IRssiRangeListener rssiRangeListener;
		ISddpGetCommandListener sddpGetCmdListner;
		private Set<IDeviceAccessData> accessData;

		public SddpGetCommandReceiver(Set<IDeviceAccessData> accessData,
				IRssiRangeListener typeDirectListner, ISddpGetCommandListener sddpGetCmdListner) {
			
			this.accessData = accessData;
			this.rssiRangeListener = typeDirectListner;
			this.sddpGetCmdListner = sddpGetCmdListner;
			Set<IDeviceAccessData> temporyAccessData = new HashSet<IDeviceAccessData>();
			
			for (IDeviceAccessData dev : accessData) {
				ProtoConstants.DeviceConfiguration tempConfig = configuration.getDeviceConfigurationById(dev.getId());
				if (tempConfig != ProtoConstants.DeviceConfiguration.SomfyRtx_v1 && tempConfig != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
					temporyAccessData.add(dev);
				}
			}
			accessData.removeAll(temporyAccessData);
			
			sendSddpGetCommand();
		}

		private boolean sendSddpGetCommand() {
			try {
				IDeviceAccessData highLink = rssiRangeListener.getHighestRssimyLink(accessData);
				accessData.remove(highLink);
				SomfyLog.e(logTag, "SddpGetCommandReceiver - sending get sddp command for "+highLink);
				if (highLink != null) {
					cmdHandler.sendCommand(new SDDPGetRequestCmd(highLink),this);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;

		}

		@Override
		public void onResponse(ICommand command, IResponse response,
				JsonObject iotCommandResponse) {
			SomfyLog.i(logTag, "SddpGetCommandReceiver - onResponse : "+response.isIoError());
			if (!response.isIoError()) {

				try {

					SomfyLog.d(logTag, response.data().array().length+" SddpGetCommandReceiver - response : "+Arrays.toString(response.data().array()));
					ByteBuffer data = response.data();
					int result = GenericRspParser.parseGenericErrorResponse(data);
					if (result == 0) {
						// Read from the same buffer right after parseGenericErrorResponse, so it
						// depends on that parse leaving the position just past the error code.
						byte sddpStatus = data.get();
						SomfyLog.d(logTag, "sddpStatus :" + sddpStatus);
						sddpGetCmdListner.onSddpGetCommandReceived(ErrorType.ET_NONE,(sddpStatus == 1 ? true : false));
						return;
					}

				} catch (Exception e) {
				}

			}
			// error or failed parse: try the next device
			if (!sendSddpGetCommand()) {
				// ET_IO with false is reported only when no device is left to try.
				sddpGetCmdListner.onSddpGetCommandReceived(ErrorType.ET_IO,false);
			}
		}

	}
	
	public interface ISddpGetCommandListener {
		public void onSddpGetCommandReceived(ErrorType errorType,boolean sddpEnableStatus);
	}
	
	public interface DeviceConfigFetchListener {
		public void onDeviceConfigFetchCompleted();
	}

	private WrtsiEvidence.IDeviceConfigGetCompleteListener autoPollingConfigGetCompleteListener;
	
	@Override
	public void setAutoPollingConfigChangeListener(
			WrtsiEvidence.IDeviceConfigGetCompleteListener autoPollingConfigGetCompleteListener) {
		this.autoPollingConfigGetCompleteListener = autoPollingConfigGetCompleteListener;
		
	}

	/**
	 * Told once per verify request, with the parsed config, or with null on an IO or parse
	 * failure; shouldVerify is cleared before each call.
	 */
	private WrtsiEvidence.IVerifyDeviceConfigForFwUpdate verifyDeviceConfigForFwUpdate;
	
	@Override
	public void setVerifyDeviceConfigListenerForFwUpdate(
			WrtsiEvidence.IVerifyDeviceConfigForFwUpdate verifyDeviceConfigForFwUpdate) {
		this.verifyDeviceConfigForFwUpdate = verifyDeviceConfigForFwUpdate;
		
	}
	
	private WrtsiEvidence.ProxyDeviceConfigGetListener proxyDeviceConfigGetListener;
	
	@Override
	public void setProxyDeviceConfigGetListener(WrtsiEvidence.ProxyDeviceConfigGetListener proxyDeviceConfigGetListener) {
		this.proxyDeviceConfigGetListener = proxyDeviceConfigGetListener;
	}
	
	
    /**
     * Outcome of one merge: updateLocalDB when scene or schedule data was stored, newDevice when
     * the device was created, updateDevice when the device holds older data than the app.
     */
    public class MergeConfigResult{
   	 public boolean updateLocalDB;
   	 public boolean newDevice;
   	 public boolean updateDevice;
   	 
		public MergeConfigResult(boolean updateLocalDB, boolean newDevice,
				boolean updateDevice) {
			super();
			this.updateLocalDB = updateLocalDB;
			this.newDevice = newDevice;
			this.updateDevice = updateDevice;
		} 
   	 
    }

}
