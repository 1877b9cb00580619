/*
 * Keeps a live cache of devices heard through discovery broadcasts, with each device's connection
 * state, firmware-update tracking and soft-AP status, and passes changes on to the registered
 * listeners. onBcastStatus is the main entry point. It checks the paired IDs, refreshes or creates
 * the LiveDevice entry, marks the device online, and then decides whether to report a new device,
 * a firmware-update event or a config auto-update check. Entries leave the cache through timeouts
 * (getHostAddress4Device, checkBroadcastConnectionStatus), through I/O errors, or through
 * clearLiveData. Many methods are synchronized on the instance, but the firmware-update map is
 * static and shared by every instance; while it is non-empty, connection-change notifications and
 * connection checks are skipped.
 */
package com.belretec.somfy.behavior.wrtsi;

import android.os.Handler;
import android.util.Log;

import com.belretec.somfy.behavior.BcastStatus;
import com.belretec.somfy.behavior.DevConnectionIndicatorListener;
import com.belretec.somfy.behavior.IDeviceConnListener;
import com.belretec.somfy.behavior.RtxDeviceConfiguration;
import com.belretec.somfy.behavior.discovery.NetUtil;
import com.belretec.somfy.behavior.discovery.WrtsiDiscovery;
import com.belretec.somfy.behavior.firmware.IFirmwareBroadcastReceiver;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.proto.commands.ConfigDataVO;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceAccessDataVO;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.fragment.rts.SetupWizardFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Discovered device evidence collector and manager
 */
public class WrtsiEvidence implements WrtsiDiscovery.Listener, IDeviceConnListener,
    DevConnectionIndicatorListener, InvalidPinErrorListener,IRtxDevConfigFetchListener, WrtsiConfigurator.IRssiRangeListener{

    private final static String logTag = "WrtsiEvidence";
    public static final String DEV_CONNECTION_STATUS_ONLINE = "Status_Online";
    public static final String DEV_CONNECTION_STATUS_OFFLINE = "Status_Offline";
    public static final String DEV_CONNECTION_STATUS_PROXY = "Status_Proxy";

    /**
     * The configuration layer this class delegates to. It is dereferenced in the constructor and
     * in several methods without a null check, so it must be non-null.
     */
    protected IConfigListener listener;
    private NetUtil netutil;
    /**
     * PIN stamped onto each LiveDevice created from a broadcast; updatePin replaces it and empties
     * the live cache so devices are recreated with the new value.
     */
    protected short pin;
    /**
     * Live cache keyed by device ID. An entry exists only while broadcasts keep arriving; timeouts
     * and I/O errors remove it, but the device's entry in deviceConnectionList stays.
     */
    protected HashMap<DeviceID, LiveDevice> discoveredDevices;
    /**
     * Per-device online/proxy/invalid-PIN flags. Entries are created and updated but never removed
     * in this class, so they outlive evictions from discoveredDevices.
     */
    protected HashMap<DeviceID, DeviceConnection> deviceConnectionList;
    /**
     * Static, so every instance shares it. Only the presence of a key is read here (containsKey,
     * isEmpty, remove); the stored Integer is never looked at, and while the map is non-empty most
     * connection notifications are suppressed.
     */
    private static HashMap<DeviceID, Integer> firmwareUpdatingDeviceList;
    private onDeviceConnectionChangedListerner connectionChangedListerner;
    protected IFirmwareBroadcastReceiver firmwareListener;
    protected IFirmwareProgressCompleteListener firmwareCompleteListener;
    private OnInvalidPinErrorListener invalidPinErrorListener;
    /**
     * Set by every onBcastStatus call and cleared by checkIsBroadcastReceived and
     * setBroadcastReceiveListener, so it answers whether any broadcast arrived since the last
     * reset.
     */
    public boolean isBroadcastReceived;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds this object; that thread must have a Looper, and broadcastCheckRunnable runs on
     * it.
     */
    private Handler  broadcastCheckHandler = new Handler();
    private checkBroadcastReceivedListener broadcastReceived;
    private boolean isAppInSoftAp;
    private IChromiumSoftApListener chromiumSoftApListener;
    private RtxFmuBroadcastReceivedListener rtxFmuBroadcastReceivedListener;
    /**
     * Set to true when broadcastCheckRunnable runs; within this class it is reset only by the
     * constructor.
     */
    public boolean alreadyTriggered;
    private IRssiAutoRefreshListener rssiAutoRefreshListener;
    private BlockedDeviceFoundListener blockedDeviceFoundListener;
    private DeviceScheduleConfigCompleteListener scheduleConfigCompleteListener;
    /**
     * A single shared counter instance; each getDeviceScheduleConfig call re-initialises it, so
     * overlapping schedule requests share one count.
     */
    private ScheduleConfigCompleteListener timeEventConfigCompleteListener = new ScheduleConfigCompleteListener();
    private IotProxyDeviceConfigGetListener iotProxyDevConfigGetListener;
    /**
     * Devices whose latest broadcast came in soft-AP mode. A normal broadcast from the same device
     * removes it and fires the soft-AP disconnected callback.
     */
    protected ArrayList<DeviceID> softApDevices;
    /**
     * Per-device configuration taken from broadcasts; the entry is dropped when a broadcast
     * carries no configuration.
     */
    protected HashMap<DeviceID, RtxDeviceConfiguration> somfyV2DeviceList;
    /**
     * Every valid (non-blocked, ID-checked) device ID ever broadcast. Nothing in this class
     * removes IDs from it; checkBroadcastConnectionStatus walks it to expire entries in
     * discoveredDevices.
     */
    protected ArrayList<DeviceID> liveDeviceIdList;
    private SoftApConfigListener softApConfigListener;

    /**
     * Milliseconds. A device silent longer than this is reported as new on its next broadcast, and
     * getHostAddress4Device stops returning its address.
     */
    public static final long INVALIDATE_TO = 40000l;
    /**
     * Number of consecutive I/O failures at which onIoError drops a device from the live cache and
     * marks it offline.
     */
    public static final int INVALIDATE_IO_ERR_COUNT = 2;

    public void setChroumSoftListener(IChromiumSoftApListener chromiumSoftListener) {
        this.chromiumSoftApListener = chromiumSoftListener;
    }

    public void setSoftApConfigListener(SoftApConfigListener listener) {
        this.softApConfigListener = listener;
    }

    /**
     * Registers this object with the config listener both as the connection-indicator callback and
     * as the config-fetch callback. The static firmware map is created only if it does not exist
     * yet, so entries made by an earlier instance survive.
     */
    public WrtsiEvidence(IConfigListener listener, IFirmwareBroadcastReceiver firmwareListener, short pin, NetUtil netutil) {
        this.discoveredDevices = new HashMap <DeviceID, LiveDevice>();
        this.liveDeviceIdList = new ArrayList<DeviceID>();
        this.listener = listener;
        this.firmwareListener = firmwareListener;
        this.pin = pin;
        this.netutil = netutil;
        this.deviceConnectionList = new HashMap<DeviceID, DeviceConnection>();
        if (firmwareUpdatingDeviceList == null) {
            firmwareUpdatingDeviceList = new HashMap<DeviceID, Integer>();
        }
        this.isBroadcastReceived=false;
        this.alreadyTriggered = false;
        this.listener.setDevConnectionIndicatorListener(this);
        softApDevices = new ArrayList<DeviceID>();
        somfyV2DeviceList = new HashMap<DeviceID, RtxDeviceConfiguration>();
        this.listener.setRtxDevConfigFetchListener(this);
    }

    public void setFirmwareCompleteListener(IFirmwareProgressCompleteListener listener){
        this.firmwareCompleteListener = listener;
    }

    /**
     * Besides storing the listener, marks the device as updating when it is not tracked yet. That
     * suppresses connection checks until a broadcast shows the update is finished, at which point
     * onBcastStatus removes the entry and calls this listener.
     */
    public void setFirmwareCompleteListener(IFirmwareProgressCompleteListener listener, DeviceID deviceId){
        this.firmwareCompleteListener = listener;
        Log.d("SomfyRTX","setFirmwareCompleteListener - deviceId : " + deviceId+ " firmwareUpdatingDeviceList : " + firmwareUpdatingDeviceList);
        if (firmwareUpdatingDeviceList == null) {
            firmwareUpdatingDeviceList = new HashMap<DeviceID, Integer>();
        }
        if(!firmwareUpdatingDeviceList.containsKey(deviceId)){
            firmwareUpdatingDeviceList.put(deviceId, 5);
        }
    }

    /**
     * Emptying the cache makes the next broadcast from each device create a fresh LiveDevice
     * carrying the new PIN and count as a new device.
     */
    public void updatePin(short pin) {
        SomfyLog.i(logTag, "PIN changed from " + this.pin + " to " + pin);
        this.pin = pin;
        clearLiveData();
    }

    public synchronized void clearLiveData() {
        discoveredDevices.clear();
    }

    public void setRtxFmuBroadcastReceivedListener(RtxFmuBroadcastReceivedListener rtxFmuBroadcastReceivedListener) {
        this.rtxFmuBroadcastReceivedListener = rtxFmuBroadcastReceivedListener;
    }

    /**
     * This method gets called when broadcast is received from RTX device
     * This broadcast holds the device data, device hardware version and firmware update flags.
     * @param bcastStatus
     * @param hostAddresses
     */
    @Override
    public synchronized void onBcastStatus(BcastStatus bcastStatus, String hostAddresses) {
        // Set before any validation, so blocked or malformed broadcasts also count as received for
        // broadcastCheckRunnable.
        isBroadcastReceived = true;
        DeviceID deviceId1 = new DeviceID(bcastStatus.getDeviceId1());
        DeviceID deviceId2 = new DeviceID(bcastStatus.getDeviceId2());
        // Any exception thrown in this block, from isBlockedDevice or from a listener, is caught
        // and ignored, and handling carries on to the ID check below.
        try {
            if (DeviceID.isBlockedDevice(deviceId1)) {
                SomfyLog.i(logTag, "Blocked device found DeviceID : " + deviceId1
                        + " iSofstAp : " + bcastStatus.isSoftAp());
                if (bcastStatus.isSoftAp()) {
                    listener.onSoftApDevice(deviceId1);
                    if (softApConfigListener != null) {
                        softApConfigListener.onSoftApConfigReceived(deviceId1);
                    }
                }
                if (blockedDeviceFoundListener != null) {
                    blockedDeviceFoundListener.onBlockedDeviceFound(deviceId1);
                }
                // Blocked devices stop here: no live entry, connection status or firmware handling
                // is created for them.
                return;
            }
        } catch (Exception e) {}
        // The low 32 bits of the two IDs must be bitwise complements. For example, deviceId1
        // 0x0000ABCD is accepted only with a deviceId2 whose low 32 bits are 0xFFFF5432
        // (~0x0000ABCD); anything else is logged and dropped.
        if ((int)deviceId1.toLong() != ~(int)deviceId2.toLong()) {
            SomfyLog.i(logTag, "Ignoring invalid broadcast: deviceId1: " + deviceId1 + ", deviceId2: "
                    + deviceId2 + ", ~deviceId2: " + String.format("%08X", ~(int)deviceId2.toLong()));
            return;
        }
        LiveDevice discoveredDevice = null;
        discoveredDevice = discoveredDevices.get(deviceId1);
        // Recorded before the soft-AP branch, so soft-AP devices also end up in the list walked by
        // checkBroadcastConnectionStatus.
        if (!liveDeviceIdList.contains(deviceId1)) {
            liveDeviceIdList.add(deviceId1);
        }
        boolean isNewDevice = false;
        // If an entry already exists, only the hardware version and the two version fields are
        // copied into it and its other fields are kept; otherwise the broadcast's object itself is
        // stored.
        if (bcastStatus.getRtxDevConfiguration() != null) {
            RtxDeviceConfiguration deviceConfiguration = somfyV2DeviceList.get(deviceId1);
            if (deviceConfiguration != null) {
                deviceConfiguration.hwVersion = bcastStatus.getRtxDevConfiguration().hwVersion;
                deviceConfiguration.coloMajorVersion =
                        bcastStatus.getRtxDevConfiguration().coloMajorVersion;
                deviceConfiguration.coloMinorVersion =
                        bcastStatus.getRtxDevConfiguration().coloMinorVersion;
            } else {
                somfyV2DeviceList.put(deviceId1, bcastStatus.getRtxDevConfiguration());
            }
        } else {
            somfyV2DeviceList.remove(deviceId1);
        }
        // Soft-AP broadcasts mark the device online and notify listeners, then return early. They
        // never create or refresh a LiveDevice, so firmware and new-device handling do not run for
        // them.
        if (bcastStatus.isSoftAp()) {
            isAppInSoftAp = true;
            listener.onSoftApDevice(deviceId1);
            SomfyLog.i(logTag, "BCAST in SoftAp mode. Save Id:" + deviceId1);
            if (softApConfigListener != null) {
                softApConfigListener.onSoftApConfigReceived(deviceId1);
            }
            setDeviceConnectioStatus(deviceId1, true, false);
            if (connectionChangedListerner != null) {
                connectionChangedListerner.onDevConnectionChanged();
            }
            if (!softApDevices.contains(deviceId1)) {
                softApDevices.add(deviceId1);
            }
            if (chromiumSoftApListener != null) {
                chromiumSoftApListener.onSoftApConnectedInChroumAp();
            }
            return;
        } else {
            isAppInSoftAp = false;
        }
        // For a known device, a silence longer than INVALIDATE_TO turns this broadcast into a
        // new-device event. Example: last broadcast 45000 ms ago is more than 40000, so
        // isNewDevice is true and onNewDevice fires below.
        if (discoveredDevice != null) {
            long timediff = System.currentTimeMillis() - discoveredDevice.getLastStatusTs();
            if (timediff > WrtsiEvidence.INVALIDATE_TO) {
                isNewDevice = true;
            }
            discoveredDevice.setLastStatusTs(System.currentTimeMillis());
            discoveredDevice.setHostAddress(hostAddresses);
            discoveredDevice.setEncruptSupport(bcastStatus.getIsEncryptionSupport());
            discoveredDevice.setConnectionType(bcastStatus.getConnectionType());
            discoveredDevice.setRssi(bcastStatus.getRssi());
            if (bcastStatus.getRtxDevConfiguration() != null) {
                discoveredDevice.setV1Updated(true);
            }
            SomfyLog.d(logTag, "liveDevice " + deviceId1);
        } else {
            // The first broadcast from an ID builds the cache entry with the current PIN, and the
            // add listener is told the device is live.
            discoveredDevice = new LiveDevice(System.currentTimeMillis(), hostAddresses);
            discoveredDevice.setId(deviceId1);
            discoveredDevice.setDevicePin(pin);
            discoveredDevice.setLastStatusTs(System.currentTimeMillis());
            discoveredDevice.setHostAddress(hostAddresses);
            discoveredDevice.setEncruptSupport(bcastStatus.getIsEncryptionSupport());
            discoveredDevice.setConnectionType(bcastStatus.getConnectionType());
            discoveredDevice.setRssi(bcastStatus.getRssi());
            if (bcastStatus.getRtxDevConfiguration() != null) {
                discoveredDevice.setV1Updated(true);
            }
            discoveredDevices.put(deviceId1, discoveredDevice);
            Log.i(logTag, "Adding new discovered device " + deviceId1);
            isNewDevice = true;
            if (deviceRemoveListener != null) {
                deviceRemoveListener.onDeviceAddInLive(deviceId1);
            }
        }
        // A device switching from soft-AP to normal broadcasts is removed from softApDevices, and
        // the soft-AP disconnected callback fires once.
        if (softApDevices.remove(deviceId1)) {
            if (chromiumSoftApListener != null) {
                chromiumSoftApListener.onSoftApDisconnectedInChroumAp();
            }
        }
        setDeviceConnectioStatus(discoveredDevice.getId(), true, false);
        if (connectionChangedListerner != null) {
            // Connection-change notification is skipped while any device, on any instance, is
            // tracked as updating firmware.
            if (firmwareUpdatingDeviceList.isEmpty())
                connectionChangedListerner.onDevConnectionChanged();
        }
        boolean isUpdateInProgress = bcastStatus.isUpdateinProgress();
        boolean requiredUpdatedDevice = bcastStatus.requiresUpdate();
        SomfyLog.d("Sempercon", "Broadcast received for " + deviceId1 + " Host address="
                + hostAddresses + " requireUpdate=" + requiredUpdatedDevice + " updateinProgress=" +
                isUpdateInProgress + " notifyNewDevice=" + isNewDevice + " Encryption support="
                + bcastStatus.getIsEncryptionSupport() + " ConnectionType=" +
                bcastStatus.getConnectionType() + " Cancel firmware update=" + SetupWizardFragment.IS_CANCEL_FIRMWARE_UPDATE+" Rtx Device Connfig="+bcastStatus.getRtxDevConfiguration());
        boolean isV2Device = false;
        if (bcastStatus.getRtxDevConfiguration() != null && bcastStatus.getRtxDevConfiguration().hwVersion == 2) {
            isV2Device = true;
        }
        // while cancelling firmware update the broadcast update flags are invalid
        if (SetupWizardFragment.IS_CANCEL_FIRMWARE_UPDATE) {
            requiredUpdatedDevice = false;
            isUpdateInProgress = false;
        }
        // Tracking starts when an update is running, or when a device with hardware version 2 asks
        // for one. A tracked device whose broadcast no longer shows either condition is treated as
        // finished and reported once with the broadcast's configuration.
        if (isUpdateInProgress || (isV2Device && requiredUpdatedDevice)) {
            if (!firmwareUpdatingDeviceList.containsKey(deviceId1)) {
                firmwareUpdatingDeviceList.put(deviceId1, 5);
            }
        } else if (firmwareUpdatingDeviceList.containsKey(deviceId1)) {
            firmwareUpdatingDeviceList.remove(deviceId1);
            if (firmwareCompleteListener != null) {
                /**
                 * This listener is to notify firmware update complete to fragment
                 * This broadcast contain the Device config version which helps to identify
                 * which firmware version the device current running.
                 */
                firmwareCompleteListener.onFirmwareUpgradeCompleted(deviceId1, bcastStatus.getRtxDevConfiguration());
            }
        }
        if (rtxFmuBroadcastReceivedListener != null) {
            rtxFmuBroadcastReceivedListener.onBroadcaseReceived(discoveredDevice);
        }
        // When the firmware listener handles the broadcast, the method returns here, so the
        // new-device report, RSSI notification and encryption-flag update below do not run for
        // this broadcast. A false return stops tracking the device.
        if (firmwareListener != null && (requiredUpdatedDevice || isUpdateInProgress)) {
            boolean isUpdateSupport = firmwareListener.onBroadcastReceived(discoveredDevice, requiredUpdatedDevice, isUpdateInProgress);
            if (!isUpdateSupport) {
                if (firmwareUpdatingDeviceList.containsKey(deviceId1)) {
                    firmwareUpdatingDeviceList.remove(deviceId1);
                }
            }
            return;
        } else {
            if (listener != null) {
                if (isNewDevice) {
                    listener.onNewDevice(discoveredDevice);
                } else {
                    // The auto-update check runs only for known devices and only when all three
                    // update timestamps are positive.
                    if (bcastStatus.getLastChannelUpdateTime() > 0 &&
                            bcastStatus.getLastSceneUpdateTime() > 0 &&
                            bcastStatus.getLastScheduleUpdateTime() > 0) {
                        listener.onCheckConfigAutoUpdate(discoveredDevice, bcastStatus.getLastChannelUpdateTime(), bcastStatus.getLastSceneUpdateTime(), bcastStatus.getLastScheduleUpdateTime());
                    }
                }
            }
        }

        if (rssiAutoRefreshListener != null) {
           rssiAutoRefreshListener.onRssiValueChanged(deviceId1, bcastStatus.getRssi());
        }
        listener.setEncryptionSupportFlag(deviceId1, bcastStatus.getIsEncryptionSupport(), bcastStatus.getConnectionType());
    }

    /**
     * Returns the address only if the last broadcast is under INVALIDATE_TO old. An older entry is
     * evicted as a side effect, the removal listener is told, and null is returned, which is also
     * the result for unknown IDs.
     */
    public synchronized String getHostAddress4Device(DeviceID id) {
        LiveDevice device = discoveredDevices.get(id);
        if (device != null) {
            if ((System.currentTimeMillis() - device.getLastStatusTs())
                    < WrtsiEvidence.INVALIDATE_TO) {
                return device.getHostAddress();
            }
            else{
                discoveredDevices.remove(id);
                if (deviceRemoveListener != null) {
                    deviceRemoveListener.onDeviceRemovedFromLive(id);
                }
            }
        }
        return null;
    }

    public synchronized boolean isDeviceLive(DeviceID id) {
        return discoveredDevices.containsKey(id);
    }

    @Override
    public synchronized void onIoError(DeviceID id, int failCount){
        SomfyLog.d("onIoError", "onIoError for "+ id.getDeviceId()+" Fail count="+failCount);
        // A single failure (count 1) is ignored; at 2 or more the device leaves the live cache, is
        // marked offline, and both the connection and removal listeners are notified.
        if (failCount >= WrtsiEvidence.INVALIDATE_IO_ERR_COUNT) {
            // Remove from discovered list
            discoveredDevices.remove(id);
            setDeviceConnectioStatus(id, false, false);
            if (connectionChangedListerner != null) {
                connectionChangedListerner.onDevConnectionChanged();
            }
            if (deviceRemoveListener != null) {
                deviceRemoveListener.onDeviceRemovedFromLive(id);
            }
        }
    }

    @Override
    public synchronized boolean isDeviceSupportEncryption(DeviceID deviceId) {
        // The flag from the latest broadcast wins; for devices not in the live cache the answer
        // comes from the config listener, and false is returned only when there is no listener.
        LiveDevice device = discoveredDevices.get(deviceId);
        if (device != null) {
            return device.getIsEncryptSupport();
        }else if(listener != null){
            return listener.isDeviceSupportEncryption(deviceId);
        }
        return false;
    }

    @Override
    public long getEncryptionSecretKey() {
        // With no listener the key is 0.
        if (listener != null) {
            return listener.generateEncryptionKey();
        }
        return 0;
    }

    @Override
    public synchronized short getDeviceConnectionType(DeviceID deviceId) {
        // Same lookup order as isDeviceSupportEncryption: the broadcast value first, then the
        // listener, then 0.
        LiveDevice device = discoveredDevices.get(deviceId);
        if (device != null) {
            return device.getConnectionType();
        }else if(listener != null){
            return listener.getDeviceConnectionType(deviceId);
        }
        return 0;
    }

    /**
     * Send device config get to non live devices only.
     * @param devices
     */
    public synchronized void getConfigForNonLiveDevices(Set<IDeviceAccessData> devices){
        // Nothing is requested while any firmware update is tracked.
        if (firmwareUpdatingDeviceList != null && !firmwareUpdatingDeviceList.isEmpty()) {
            SomfyLog.d("RtxFirmwareCommand", "Ignore check connection due to firmware update");
            return;
        }
        List<IDeviceAccessData> deviceList = new ArrayList<IDeviceAccessData>();
        for(IDeviceAccessData device : devices){
            if(!discoveredDevices.containsKey(device.getId())){
                SomfyLog.v(logTag, "getConfig for " + device.getId());
                deviceList.add(device);
            }
        }
        // Every configured device missing from the live cache is handed over at once; the list can
        // be empty if all devices are live.
        if (iotProxyDevConfigGetListener != null) {
            iotProxyDevConfigGetListener.onProxyDeviceFound(deviceList);
        }
    }
    
    /**
     * Picks among devices present in the live cache. A larger parsed RSSI replaces the current
     * pick, while a device with no RSSI becomes the pick without changing the best value. Example
     * in set order A "-70", B null, C "-60": pick A, then B, then C since -60 > -70; if C were
     * "-80" the result would be B. Returns null when none is live; a non-numeric RSSI string makes
     * Integer.parseInt throw.
     */
    public synchronized IDeviceAccessData getHighestRssiV2System(Set<IDeviceAccessData> devices) {
        IDeviceAccessData accessData = null;
        int rssi = Integer.MIN_VALUE;
        for (IDeviceAccessData deviceAccess : devices) {
            LiveDevice device = discoveredDevices.get(deviceAccess.getId());
            SomfyLog.d(logTag, "getHighestRssiV2System - device : " + deviceAccess.getId());
            if (device != null) {
                SomfyLog.d(logTag, "getHighestRssiV2System - device RSSI : " + device.getRssi());
                if (device.getRssi() != null) {
                    int deviceRssi = Integer.parseInt(device.getRssi());
                    if (deviceRssi > rssi) {
                        rssi = deviceRssi;
                        accessData = deviceAccess;
                    }
                } else {
                    accessData = deviceAccess;
                }
            }
        }
        return accessData;
    }
    
    /**
     * Returns -1 both for devices that are not live and for live devices whose broadcast carried
     * no RSSI.
     */
    public synchronized int getRssiValueForDeviceId(DeviceID deviceId) {
        LiveDevice device = discoveredDevices.get(deviceId);
        if (device != null && device.getRssi() != null) {
            return Integer.parseInt(device.getRssi());
        }
        return -1;
    }

    /**
     * Returns true if we have a device that supports RSSI
     * @param devices
     * @return
     */
    public synchronized boolean isDeviceSupportSddp(Set<IDeviceAccessData> devices) {
        // True as soon as one device in the set is live and reports an RSSI; false for an empty
        // set.
        for (IDeviceAccessData deviceAccess : devices) {
            LiveDevice device = discoveredDevices.get(deviceAccess.getId());
            if (device != null && device.getRssi() != null) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isDeviceSupportSddp(DeviceID deviceId) {
        try {
            LiveDevice device = discoveredDevices.get(deviceId);
            if (device != null && device.getRssi() != null) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Returns the raw RSSI string from the last broadcast, or null if the device is not live or
     * sent none.
     */
    public synchronized String getRssiRangeForDevice(DeviceID deviceId) {
        try {
            LiveDevice device = discoveredDevices.get(deviceId);
            if (device != null) {
                return device.getRssi();
            }
        } catch (Exception e) {}
        return null;
    }

    public void setConnectionChangeListener(onDeviceConnectionChangedListerner listerner) {
        connectionChangedListerner = listerner;
    }
    public void setInvalidPinErrorListener(OnInvalidPinErrorListener listerner) {
        invalidPinErrorListener = listerner;
    }

    /**
     * Notifies a connection change if any device broadcast was received within 20s,
     * otherwise checks the connection status of the configured devices.
     * @param isNetworkConnected
     */
    @Override
    public synchronized void checkDeviceConnectionStatus(boolean isNetworkConnected) {
        // Without a connection listener there is nothing to report, so no checks or commands are
        // sent.
        if(connectionChangedListerner == null){
            return;
        }
        Log.d("RtxFirmwareCommand", "checkDeviceConnectionStatus - isNetworkConnected : "+isNetworkConnected + " firmwareUpdatingDeviceList : " + firmwareUpdatingDeviceList);
        if (firmwareUpdatingDeviceList != null && !firmwareUpdatingDeviceList.isEmpty()) {
            SomfyLog.d("RtxFirmwareCommand", "Ignore check connection due to firmware update");
            return;
        }
        // Walks the configured devices in order. The first one heard within the last 20000 ms
        // triggers one notification and ends the loop, so devices after it are not checked.
        // Devices before it either got a status command (network up and not in soft-AP mode) or
        // were marked offline with a notification each (no network).
        for(IDeviceAccessData device : listener.getConfig().getDeviceAccessData(null)){
            LiveDevice liveDevice = discoveredDevices.get(device.getId());
            if(liveDevice != null && System.currentTimeMillis() - liveDevice.getLastStatusTs() <= 20000){
                connectionChangedListerner.onDevConnectionChanged();
                return;
            }else if(isNetworkConnected){
                if (!isSoftApMode(null)) {
                    SomfyLog.i(logTag, "Send GET_TIME command for " + device.getId() + " to check connection status");
                    // Send a command to the device to check communication status with the device
                    listener.checkDeviceStatus(device);
                }
            }else{
                setDeviceConnectioStatus(device.getId(), false, false);
                connectionChangedListerner.onDevConnectionChanged();
            }
        }
    }

    @Override
    public synchronized void checkBroadcastConnectionStatus(boolean isWifiConnected, boolean isFastCheck) {
        if (liveDeviceIdList != null) {
            // The timeout depends on the flags: 60000 ms on Wi-Fi, 30000 ms off Wi-Fi, and 15000
            // ms for a fast check, which overrides both. Example: a device last heard 20 s ago is
            // evicted by a fast check but kept otherwise. The removal listener is told only when
            // Wi-Fi is connected.
            for (DeviceID deviceId : liveDeviceIdList) {
                LiveDevice discoveredDevice = discoveredDevices.get(deviceId);
                if (discoveredDevice != null) {
                    int unsubscribeDelay = 60000;
                    if (!isWifiConnected) {
                        unsubscribeDelay = 30000;
                    }
                    if (isFastCheck) {
                        unsubscribeDelay = 15000;
                    }
                    if (System.currentTimeMillis() - discoveredDevice.getLastStatusTs()
                            > unsubscribeDelay) {
                        SomfyLog.d(logTag, "Remove device from Live device " + deviceId + " timeDiff : " + unsubscribeDelay);
                        discoveredDevices.remove(deviceId);
                        if (isWifiConnected && deviceRemoveListener != null) {
                            deviceRemoveListener.onDeviceRemovedFromLive(deviceId);
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void setDeviceConnectioStatus(DeviceID id, boolean isOnline, boolean isProxy) {
        // A null ID is ignored. An existing entry is overwritten silently, while a newly created
        // entry that starts offline also fires the removal listener.
        if(id != null){
            DeviceConnection deviceConnection = deviceConnectionList.get(id);
            if(deviceConnection != null){
                deviceConnection.setIsProxy(isProxy);
                deviceConnection.setOnline(isOnline);
                SomfyLog.i("Sempercon", "--->Updating device connection status for " + id + " status isOnline=" + isOnline + " isProxy=" + isProxy);
            }else{
                deviceConnection = new DeviceConnection(isOnline, isProxy, false);
                deviceConnectionList.put(id, deviceConnection);
                SomfyLog.i("Sempercon", "--->Adding new device connection " + id + " status isOnline=" + isOnline + " isProxy=" + isProxy);
                if (!isOnline && deviceRemoveListener != null) {
                    deviceRemoveListener.onDeviceRemovedFromLive(id);
                }
            }
        }
    }

    @Override
    public void notifyOnConnectionChanged() {
        // Suppressed while any firmware update is tracked, like the other connection
        // notifications.
        if (firmwareUpdatingDeviceList != null && !firmwareUpdatingDeviceList.isEmpty()) {
            SomfyLog.d("RtxFirmwareCommand", "Ignore check connection due to firmware update");
            return;
        }
       if(connectionChangedListerner != null){
            connectionChangedListerner.onDevConnectionChanged();
        }
    }

    public synchronized String getConnectionStatus(Set<DeviceID> devices){
        // Combines several devices into one status. Once any device is offline or has no entry,
        // the result stays OFFLINE, because later devices can only move it to PROXY when it is not
        // already OFFLINE. Example: A proxy and online, then B online gives PROXY; A offline, then
        // B proxy gives OFFLINE. An empty set gives ONLINE.
        String status = DEV_CONNECTION_STATUS_ONLINE;
        for(DeviceID id : devices){
            DeviceConnection connection = deviceConnectionList.get(id);
            if(connection != null){
                if(!connection.isOnline()){
                    status = DEV_CONNECTION_STATUS_OFFLINE;
                }
                if(connection.isProxy() && !status.equals(DEV_CONNECTION_STATUS_OFFLINE)){
                    status = DEV_CONNECTION_STATUS_PROXY;
                }
            }else{
                status =  DEV_CONNECTION_STATUS_OFFLINE;
            }
        }
        return status;
    }

    /**
     * This method will return device status.
     * ie. Reachable via Rx or Proxy or offline
     * @param deviceId
     * @return
     */
    public synchronized String getDeviceConnectionStatus(DeviceID deviceId){
        String status = DEV_CONNECTION_STATUS_OFFLINE;
        if(deviceConnectionList != null) {
            DeviceConnection connection = deviceConnectionList.get(deviceId);
            // The proxy flag takes precedence over isOnline, so a proxy connection reports PROXY
            // even if it is marked offline; no entry gives OFFLINE.
            if (connection != null) {
                if (connection.isProxy()) {
                    status = DEV_CONNECTION_STATUS_PROXY;
                } else if (connection.isOnline()) {
                    status = DEV_CONNECTION_STATUS_ONLINE;
                }
            }
        }
        return status;
    }

    public synchronized boolean checkFirmwareIsInProgress(DeviceID deviceId){
        return firmwareUpdatingDeviceList.containsKey(deviceId);
    }

    public synchronized void notifyOnFirmwareUpdateStarted(DeviceID deviceId, int channel){
        if (deviceId == null)
            return;

        // If the device is already tracked, its stored channel is kept and the new value is
        // dropped.
        if(!firmwareUpdatingDeviceList.containsKey(deviceId)){
            firmwareUpdatingDeviceList.put(deviceId, channel);
        }
    }

    public synchronized void notifyOnFirmwareUpdateCompleted(DeviceID deviceId){
        if (deviceId == null)
            return;

        if(firmwareUpdatingDeviceList.containsKey(deviceId)){
            firmwareUpdatingDeviceList.remove(deviceId);
        }
    }

    public void setBroadcastReceiveListener(checkBroadcastReceivedListener listener){
        this.isBroadcastReceived = false;
        broadcastReceived = listener;
    }

    /**
     * Resets the flag and replaces any pending check, so only the latest delay counts; when it
     * runs, the listener learns whether any broadcast arrived during that window.
     */
    public void checkIsBroadcastReceived(long checkDelay){
        SomfyLog.d(logTag, "checkIsBroadcastReceived - interval : "+checkDelay);
        isBroadcastReceived = false;
        broadcastCheckHandler.removeCallbacks(broadcastCheckRunnable);
        broadcastCheckHandler.postDelayed(broadcastCheckRunnable, checkDelay);
    }

    public void setInValidPinListener(){
        listener.setOnInvalidPINErrorListener(this);
    }

    public void clearInvalidPinListener(){
        listener.setOnInvalidPINErrorListener(null);
    }

    public void removeCallbacks(){
        broadcastCheckHandler.removeCallbacks(broadcastCheckRunnable);
    }

    /**
     * Marks the device offline, non-proxy and with an invalid PIN, creating the entry when none
     * exists, then tells the PIN listener with a delay argument of 15000.
     */
    @Override
    public void onInvlaidPinError(DeviceID deviceId) {
        DeviceConnection deviceConnection = deviceConnectionList.get(deviceId);
        if (deviceConnection != null) {
            deviceConnection.setIsProxy(false);
            deviceConnection.setOnline(false);
            deviceConnection.setInvalidPin(true);
        }else{
            deviceConnection = new DeviceConnection(false, false, true);
            deviceConnectionList.put(deviceId, deviceConnection);
            setDeviceConnectioStatus(null, false, false);
        }
        if (invalidPinErrorListener != null
                && deviceConnection != null
                && invalidPinErrorListener != null) {
            invalidPinErrorListener.onInvalidPinErrorReceived(15000);
        }
    }

    @Override
    public void onFetchConfigurationInProgress() {
        if (invalidPinErrorListener != null) {
            invalidPinErrorListener.onFetchConfigurationInProgress();
        }
    }

    /**
     * A null ID asks whether any device is in soft-AP mode; checkDeviceConnectionStatus uses it
     * this way to skip status commands.
     */
    public synchronized boolean isSoftApMode(DeviceID deviceId) {
        if (softApDevices == null) {
            return false;
        }
        if (deviceId != null) {
            return softApDevices.contains(deviceId);
        } else {
            return softApDevices.size() > 0 ? true : false;
        }
    }

    public synchronized int getDiscoveredDeviceCount() {
        if (discoveredDevices != null) {
            return discoveredDevices.size();
        } else {
            return 0;
        }
    }

    /**
     * Reports the state of isBroadcastReceived at the moment it runs, so a broadcast arriving
     * after the delay is not seen by this check.
     */
    private Runnable broadcastCheckRunnable = new Runnable() {
        @Override
        public void run() {
            SomfyLog.d(logTag, "broadcastCheckRunnable - runnable triggered ");
            alreadyTriggered = true;
            if(broadcastReceived!=null){
                broadcastReceived.checkBroadcastRecived(isBroadcastReceived);
            }
        }
    };

    public interface checkBroadcastReceivedListener{
        public void checkBroadcastRecived(boolean broadcastReceived);
    }

    public interface LiveDeviceAddRemoveListener {
        public void onDeviceAddInLive(DeviceID deviceId);
        public void onDeviceRemovedFromLive(DeviceID deviceId);
    }

    public interface BlockedDeviceFoundListener {
        public void onBlockedDeviceFound(DeviceID deviceId);
    }

    public interface RtxFmuBroadcastReceivedListener{
        public void onBroadcaseReceived(IDeviceAccessData device);
    }
    public interface onDeviceConnectionChangedListerner {
        public void onDevConnectionChanged();
    }

    public interface OnInvalidPinErrorListener{
        public void onInvalidPinErrorReceived(int toastMessageDelay);
        public void onFetchConfigurationInProgress();
    }

    public interface IChromiumSoftApListener {
        public void onSoftApConnectedInChroumAp();
        public void onSoftApDisconnectedInChroumAp();
    }

    /**
     * Receives both add and removal events for the live cache, despite being set through
     * setLiveDeviceRemoveListener.
     */
    private LiveDeviceAddRemoveListener deviceRemoveListener;
    public void setLiveDeviceRemoveListener(LiveDeviceAddRemoveListener listener) {
        this.deviceRemoveListener = listener;
    }

    /**
     * Registers the shared counting listener, then requests config (argument 3) for each device;
     * completion is reported once the counter reaches the set size. With an empty set the counter
     * is set to 0 but no per-device request is sent from here.
     */
    public void getDeviceScheduleConfig(Set<IDeviceAccessData> deviceSet,
                                        DeviceScheduleConfigCompleteListener listener) {
        this.scheduleConfigCompleteListener = listener;
        if (this.listener != null && deviceSet != null) {
            timeEventConfigCompleteListener.init(deviceSet.size());
            this.listener.getDeviceSchedleConfig(timeEventConfigCompleteListener);
            for (IDeviceAccessData accessData : deviceSet) {
                this.listener.getDeviceConfig(accessData, 3, false);
            }
        }
    }

    public interface DeviceScheduleConfigCompleteListener {
        public void onDeviceGetConfigCompleted();
    }

    /**
     * Counts schedule completions whatever their status. At deviceCount it notifies the caller and
     * unregisters itself by passing null to the listener; because the test is >=, any further
     * callbacks before the next init notify again. Example: init(3) fires on the third callback.
     */
    public class ScheduleConfigCompleteListener implements onScheduleCompleteListener {

        private int deviceCount;
        private int finishedDeviceCount;

        public void init(int deviceCount) {
            this.deviceCount = deviceCount;
            finishedDeviceCount = 0;
        }

        @Override
        public void onCompleteSchedleConfig(int scheduleCount, boolean status) {
            finishedDeviceCount ++;
            if (finishedDeviceCount >= deviceCount) {
                if (scheduleConfigCompleteListener != null) {
                    scheduleConfigCompleteListener.onDeviceGetConfigCompleted();
                }
                if (listener != null) {
                    listener.getDeviceSchedleConfig(null);
                }
            }
        }
    }

    public interface onScheduleCompleteListener {
        public void onCompleteSchedleConfig(int scheduleCount, boolean status);
    }

    public interface SoftApConfigListener {
        public void onSoftApConfigReceived(DeviceID deviceId);
    }

    @Override
    public synchronized RtxDeviceConfiguration getDeviceConfigForDeviceId(DeviceID deviceId) {
        return somfyV2DeviceList.get(deviceId);
    }

    @Override
    public synchronized boolean checkDeviceIsLive(DeviceID deviceId) {
        return discoveredDevices.containsKey(deviceId);
    }

    /**
     * Passes this object as the RSSI range listener, so range results come back through the
     * IRssiRangeListener side of this class.
     */
    public void sendSddpSetRequestCommand(Set<IDeviceAccessData> deviceSet, boolean isSddp,
            WrtsiConfigurator.ISddpSetCommandListener setListener) {
        listener.getSddpSetCommandResponse(deviceSet, isSddp, this, setListener);
    }

    public void sendSddpGetRequestCommand(Set<IDeviceAccessData> deviceSet,
            WrtsiConfigurator.ISddpGetCommandListener getListener) {
        listener.getSddpGetCommandResponse(deviceSet, this, getListener);
    }

    public void setRssiChangeListener(IRssiAutoRefreshListener listener) {
        rssiAutoRefreshListener = listener;
    }

    public interface IRssiAutoRefreshListener {
        public void onRssiValueVerified(DeviceID deviceId, int rssi);
        public void onRssiValueChanged(DeviceID deviceId, String rssi);
    }

    /**
     * Requests config only for devices whose stored status is PROXY. For each one the delegate
     * gets a start callback and is registered again as the auto-polling listener.
     */
    public void getDeviceConfigForProxyDevice(IDeviceConfigGetCompleteListener delegate, Set<IDeviceAccessData> devices) {
        if (devices != null) {
            for (IDeviceAccessData accessData : devices) {
                String status = getDeviceConnectionStatus(accessData.getId());
                if (status != null) {
                    Log.d(logTag, accessData.getId() + " getDeviceConfigForProxyDevice - status : " + status);
                    if (status.equals(DEV_CONNECTION_STATUS_PROXY)) {
                        if (listener != null) {
                            listener.getDeviceConfig(accessData, false);
                            if (delegate != null) {
                                delegate.onDeviceConfigGetStartListener();
                                listener.setAutoPollingConfigChangeListener(delegate);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getRssiValueForDevice(DeviceID deviceId) {
        return getRssiValueForDeviceId(deviceId);
    }

    @Override
    public IDeviceAccessData getHighestRssimyLink(Set<IDeviceAccessData> devices) {
        return getHighestRssiV2System(devices);
    }

    public interface IDeviceConfigGetCompleteListener {
        public void onDeviceConfigGetStartListener();
        public void onDeviceConfigGetCompleteListener();
    }

    public interface IVerifyDeviceConfigForFwUpdate {
        public void onDeviceConfigVerified(DeviceID deviceId, ConfigDataVO configData);
    }

    public void verifyDeviceConfiguration(Device device, IVerifyDeviceConfigForFwUpdate delegate) {
        SomfyLog.d(logTag, "verifyDeviceConfiguration - device : " + device + " verifyDeviceConfigForFwUpdate : " + delegate);
        // The delegate is registered before the config request is sent, so the reply to this
        // request can reach it.
        if (device != null && listener != null) {
            listener.setVerifyDeviceConfigListenerForFwUpdate(delegate);
            listener.getDeviceConfig(device, true);
        }
    }

    public void setVerifyDeviceConfigurationListener(IVerifyDeviceConfigForFwUpdate delegate) {
        if (listener != null) {
            listener.setVerifyDeviceConfigListenerForFwUpdate(delegate);
        }
    }

    public interface IotProxyDeviceConfigGetListener {
        public void onProxyDeviceFound(List<IDeviceAccessData> devices);
    }

    public interface ProxyDeviceConfigGetListener {
        public void onErrorProxyDeviceGetConfig();
    }

    /**
     * Sends the config request and then registers the error listener for proxy config fetches.
     */
    public void getProxyDeviceConfiguration(Device accessData, ProxyDeviceConfigGetListener proxyDevConfigListener) {
        if (listener != null) {
            listener.getDeviceConfig(accessData, false);
            listener.setProxyDeviceConfigGetListener(proxyDevConfigListener);
        }
    }

    public void setIotProxyDevConfigGetListener(IotProxyDeviceConfigGetListener iotProxyDevConfigGetListener) {
        this.iotProxyDevConfigGetListener = iotProxyDevConfigGetListener;
    }

    public void setBlockDeviceListener(BlockedDeviceFoundListener listener) {
        blockedDeviceFoundListener = listener;
    }

    private synchronized LiveDevice getDiscoveredDeviceById(DeviceID id) {
        return discoveredDevices.get(id);
    }

    /**
     * A supplied Device decides by its own channel list. Otherwise a live device whose broadcasts
     * carried a configuration (isV1Updated) gives 25, and anything else, including an unknown ID,
     * gives 5.
     */
    public int getChannelCountByDevice(Device device, DeviceID deviceId) {
        if (device != null) {
            SomfyLog.d(logTag, "getChannelCountByDevice DBCheck 1 DevicesId " + device.getHwVersion());
            SomfyLog.d(logTag, "getChannelCountByDevice DBCheck 1 selectedevice "
                    + device.getChannels().size() + " channels");
            return device.getChannels().size();
        } else {
            LiveDevice discoveredDevice = getDiscoveredDeviceById(deviceId);
            if (discoveredDevice != null) {
                SomfyLog.d(logTag, "discoveredDevice.isV1Updated " + discoveredDevice.isV1Updated());
                if (discoveredDevice.isV1Updated()) {
                    return 25;
                }
            }
        }
        return 5;
    }

    /**
     * Returns the time of the last broadcast in milliseconds, or 0 if the device is not in the
     * live cache.
     */
    public synchronized long getDiscoverdDeviceTime (DeviceID deviceId) {
        LiveDevice device = discoveredDevices.get(deviceId);
        if (device != null) {
            return device.getLastStatusTs();
        }
        return 0;
    }
    
    /**
     * True if at least one device is online, has a valid PIN and is not reached through the proxy;
     * checkSystemIsInProxy uses the same test but requires the proxy flag.
     */
    public synchronized boolean checkSystemIsInLocal() {
        SomfyLog.d(logTag, "checkSystemIsInLocal");
        if (deviceConnectionList != null) {
            Set<DeviceID> deviceIds = deviceConnectionList.keySet();
            for (DeviceID deviceId : deviceIds) {
                DeviceConnection deviceConnection = deviceConnectionList.get(deviceId);
                SomfyLog.d(logTag, "checkSystemIsInLocal - deviceConnection : " + deviceConnection);
                if (deviceConnection != null && deviceConnection.isOnline 
                    && !deviceConnection.invalidPin && !deviceConnection.isProxy) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized boolean checkSystemIsInProxy() {
        SomfyLog.d(logTag, "checkSystemIsInProxy");
        if (deviceConnectionList != null) {
            Set<DeviceID> deviceIds = deviceConnectionList.keySet();
            for (DeviceID deviceId : deviceIds) {
                DeviceConnection deviceConnection = deviceConnectionList.get(deviceId);
                SomfyLog.d(logTag, "checkSystemIsInProxy - deviceConnection : " + deviceConnection);
                if (deviceConnection != null && deviceConnection.isOnline 
                    && !deviceConnection.invalidPin && deviceConnection.isProxy) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Connection flags kept per device in deviceConnectionList, separate from the broadcast cache.
     */
    protected class DeviceConnection {
        private boolean isProxy;
        private boolean isOnline;
        private boolean invalidPin;

        public DeviceConnection(boolean isOnline, boolean isProxy, boolean invalidPin){
            this.isProxy = isProxy;
            this.isOnline = isOnline;
            this.invalidPin = invalidPin;
        }

        public void setIsProxy(boolean isProxy) {
            this.isProxy = isProxy;
        }
        public boolean isProxy() {
            return isProxy;
        }

        @Override
        public String toString() {
            return "isOnLine=" + isOnline + " isProxy=" + isProxy + 
                    " invalidPin : " + invalidPin;
        }

        public void setOnline(boolean isOnline) {
            this.isOnline = isOnline;
        }

        public boolean isOnline() {
            return isOnline;
        }

        public void setInvalidPin(boolean invalidPin) {
            this.invalidPin = invalidPin;
        }

        public boolean isInvalidPIN() {
            return invalidPin;
        }
    }

    /**
     * Broadcast-derived state for one live device. lastStatusTs drives every timeout check, and
     * isV1Updated is set once any broadcast carried a configuration; nothing in this class clears
     * it.
     */
    protected class LiveDevice extends DeviceAccessDataVO {
        private boolean isEncryptionSupport;
        private short connectionType;
        private long lastStatusTs;
        private String hostAddress;
        private String rssi;
        private boolean isV1Updated;

        public LiveDevice(long lastStatusTS, String hostaddress){
            this.lastStatusTs = lastStatusTS;
            this.hostAddress = hostaddress;
        }

        public long getLastStatusTs() {
            return lastStatusTs;
        }

        public void setLastStatusTs(long lastStatusTs) {
            this.lastStatusTs = lastStatusTs;
        }

        public String getHostAddress() {
            return hostAddress;
        }

        public void setHostAddress(String hostAddress) {
            this.hostAddress = hostAddress;
        }

        public boolean getIsEncryptSupport() {
            return isEncryptionSupport;
        }

        public void setEncruptSupport(boolean isEncrypt) {
            this.isEncryptionSupport = isEncrypt;
        }

        public void setConnectionType(short connectionType) {
            this.connectionType = connectionType;
        }
        public short getConnectionType() {
            return connectionType;
        }
        public String getRssi() {
            return rssi;
        }
        public void setRssi(String rssi) {
            this.rssi = rssi;
        }

        public boolean isV1Updated() {
            return isV1Updated;
        }

        public void setV1Updated(boolean isV1Updated) {
            this.isV1Updated = isV1Updated;
        }
    }
}
