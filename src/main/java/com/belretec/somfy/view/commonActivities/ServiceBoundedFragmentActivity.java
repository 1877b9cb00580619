/*
 * Binds each activity to SupportService, warns when the Wi-Fi network loses connectivity while
 * devices stay reachable, and keeps per-device firmware records. onStart starts and binds the
 * service and registers a supplicant-state receiver. onServiceConnected stores the service, sets
 * mBound and calls the subclass hook onServiceBounded. onStop undoes all three unless stopService
 * was cleared or the static firmwareUpdateProgress is set. A Wi-Fi disconnect arms a 60 s
 * reachability check, and after five disconnects the check runs at once. The firmware methods
 * read, prune and count deviceFirmwareList under the activity's lock.
 */
package com.belretec.somfy.view.commonActivities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.service.ISupportService;
import com.belretec.somfy.service.SupportService;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.fragments.FragmentHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for Activities who need a connection to the somfy service interface
 */
public abstract class ServiceBoundedFragmentActivity extends SomfyActivity implements IServiceBoundedActivity {

    /**
     * Set on connection and left in place after a disconnect; callers should use getService, which
     * hides it whenever mBound is false.
     */
    protected ISupportService mService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or a successful
     * stopSupportService.
     */
    protected boolean mBound;
    /**
     * Counts COMPLETED supplicant states seen while the 60 s check is pending; reset to 0 whenever
     * that check is armed or stopped.
     */
    private int wifiReconnectCount;
    /**
     * getDeviceFirmwareList replaces this field with a pruned copy, so a reference taken earlier
     * still holds the old entries.
     */
    protected ArrayList<DeviceFirmwareInfo> deviceFirmwareList;
    /**
     * The first disconnect sets the lose count to 1, so the fifth disconnect within one pending 60
     * s window reaches this value and triggers an immediate check.
     */
    public final static int MAX_WIFI_CONNECTION_FAIL = 5;
    private WifiConnectionChangeReceiver wifiConnectionChangeReceiver;
    /**
     * Non-null only while the 60 s check is pending; the receiver uses null to tell a first
     * disconnect from a repeated one.
     */
    private Handler wifiConnectionHandler;
    private int wifiConnectionLoseCount;
    /**
     * Clearing this keeps the service bound across one stop/start pair: onStop skips teardown, and
     * the next onStart skips rebinding and sets it back to true.
     */
    public  boolean stopService = true;
    /**
     * Static, so one activity's firmware update blocks service teardown in every instance until
     * some instance's onDestroy clears it.
     */
    public static boolean firmwareUpdateProgress = false;

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, SupportService.class);
        // Starting the service as well as binding keeps it running between an unbind and a later
        // bind; this runs even when binding is skipped.
        startService(intent);
        // Skipped under the same flags that make onStop skip teardown; the else branch re-arms
        // stopService, so clearing it spares only one stop/start pair.
        if(stopService && !firmwareUpdateProgress) {
            bindService(new Intent(this, SupportService.class), mConnection, Context.BIND_AUTO_CREATE);
            registerWifiConnectionReceiver();
        }else {
            stopService = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tears down only a live binding, and not when a caller asked to keep it or a firmware
        // update is running.
        if(mBound && stopService && !firmwareUpdateProgress) {
           stopSupportService();
        }
    }

    /**
     * If unbinding throws, the rest of the try block is skipped and mBound stays true, but the
     * Wi-Fi receiver is still unregistered because that call sits outside the try.
     */
    private void stopSupportService(){
        try {
            unbindService(mConnection);
            stopService(new Intent(this, SupportService.class));
            mBound = false;
        }catch (Exception e){
            e.printStackTrace();
        }
        unregisterWifiConnectionReceiver();
    }

    @Override
    public ISupportService getService() {
        return mBound ? mService : null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // During a firmware update onStop keeps the service, so the destroy path tears it down
        // here and clears the static flag for all instances.
        if(firmwareUpdateProgress){
            stopSupportService();
            firmwareUpdateProgress = false;
        }
    }

    @Override
    public IConfiguration getConfiguration() {
        if (mBound)
            return mService.getConfiguration();
        return null;
    }

    @Override
    public boolean isBounded() {
        return mBound;
    }

    @Override
    public boolean isWifiConnectedtoSoftAp() {
        // On Chrome the SSID is not read; the service's evidence decides, giving false whenever
        // the service is unbound.
        if(Utils.isRunningOnChrome()){
            if((getService()!=null) && getService().getWrtsiEvidence().isSoftApMode(null)){
                return true;
            }else {
                return false;
            }
        }else{
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // getSSID may return the name wrapped in double quotes, which the substring checks
            // below tolerate.
            String ssid = wm.getConnectionInfo().getSSID();
            SomfyLog.d("WIFI",">>>>>>>>>>>>>WIFI SSID="+ssid);
            // Matches any SSID containing one of the three prefixes, each ending in an underscore,
            // e.g. "Somfy_1234" contains "Somfy_" and matches; a null SSID gives false.
            return (((ssid!=null) && (ssid.contains("Somfy_") || ssid.contains("simu_")||ssid.contains(SomfyApplication.APP_WIFI_NAME+"_"))));
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast expects a binder from the same process; mService is set before mBound so
            // the onServiceBounded hook already sees a non-null getService.
            SupportService.SupportBinder binder = (SupportService.SupportBinder) service;
            mService = binder.getService();
            mBound = true;
            onServiceBounded();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; getService and getConfiguration return null from here
            // until the next connection.
            mBound = false;
        }
    };

    /**
     * Subclass hook run on each service connection, after mService and mBound are set.
     */
    public abstract void onServiceBounded();

    public boolean checkDevicesProxyConnection(boolean isProxyCheck){
        ISupportService mService = getService();
        // Returns true if at least one configured device reports "Status_Proxy", and false when
        // unbound or without a configuration; the loop never breaks early, so every device's
        // status is logged.
        boolean isProxy = false;
        if(mService == null){
            return false;
        }
        IConfiguration config = getConfiguration();
        if(config == null){
            return false;
        }
        for(IDeviceAccessData dad : getConfiguration().getDeviceAccessData(null)){            //check for the device IP status
            String conStatus = getService().getWrtsiEvidence().getDeviceConnectionStatus(dad.getId());
            SomfyLog.d("Sempercon","checkDevicesProxyConnection - conStatus : "+conStatus+" for "+dad.getId());
            if(conStatus.equals("Status_Proxy")){
                isProxy = true;
            }
        }
        return isProxy;
    }

    public boolean checkOnlineDeviceFound(){
        ISupportService mService = getService();
        if(mService == null){
            return false;
        }
        // Returns true when any configured device reports "Status_Online"; an exception during the
        // scan is swallowed and the value found so far is returned.
        boolean isOnline = false;
        try {

            for (IDeviceAccessData dad : getConfiguration().getDeviceAccessData(null)) {            //check for the device IP status
                String conStatus = getService().getWrtsiEvidence().getDeviceConnectionStatus(dad.getId());
                SomfyLog.d("Sempercon", "checkOnlineDeviceFound - conStatus : " + conStatus + " for " + dad.getId());
                if (conStatus.equals("Status_Online")) {
                    isOnline = true;
                }
            }
        }catch (Exception e){

        }
        return isOnline;
    }

    /**
     * Inner class, so each record holds a reference to its activity; the status codes are grouped
     * by the counting methods below as 1 and 2, 3, and 4.
     */
    public class DeviceFirmwareInfo{
        public long deviceId;
        public String version;
        /**
         * Not set by the constructor, so it stays null until assigned directly.
         */
        public String rtxBuildVersion;
        public String devName;
        public int status;

        public DeviceFirmwareInfo(long deviceID,String name,String version, int status){
            this.deviceId = deviceID;
            this.devName = name;
            this.version = version;
            this.status = status;
            // An empty name is replaced by the device's ID string, so a nameless record still
            // displays something identifying.
            if(this.devName.length() == 0){
                this.devName = DeviceID.fromLong(deviceID).getDeviceId();
            }
        }

        @Override
        public String toString() {
            String msg = "";
            // Any formatting error yields an empty string rather than propagating.
            try{
              msg = "deviceId : "+DeviceID.fromLong(deviceId)+" devName : "+devName+" version : "+version+" status : "+status+" rtxBuildVersion : "+rtxBuildVersion;
            }catch (Exception e){

            }
            return msg;
        }
    }

    public synchronized DeviceFirmwareInfo getFirmwareInfoForDevice(long deviceID){
        // Linear scan returning the first record with a matching deviceId, or null; precondition:
        // deviceFirmwareList is non-null.
        for (DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
            if(deviceFirmwareInfo.deviceId == deviceID){
                return deviceFirmwareInfo;
            }
        }
        return null;
    }
    /**
     * Return active device firmware list from UI list
     * @return
     */
    public synchronized ArrayList<DeviceFirmwareInfo> getDeviceFirmwareList(){
        // Builds a new list instead of removing in place, so the list being iterated is not
        // modified; getService is dereferenced per record, so a bound service is required.
        ArrayList<DeviceFirmwareInfo> deviceFirmwareInfoList = new ArrayList<>();
        for (DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
            long liveDeviceLastTimeStamp = getService().getWrtsiEvidence().getDiscoverdDeviceTime(DeviceID.fromLong(deviceFirmwareInfo.deviceId));
            long elapsedTimeInterval = System.currentTimeMillis() - liveDeviceLastTimeStamp;
            SomfyLog.d("Sempercon","getDeviceFirmwareList - deviceFirmwareInfo : "+deviceFirmwareInfo+" \n DeviceID : "+DeviceID.fromLong(deviceFirmwareInfo.deviceId)+" liveDeviceLastTimeStamp : "+liveDeviceLastTimeStamp+" elapsedTimeInterval : "+elapsedTimeInterval);
            // Keeps a record only if its device was discovered within the last 15000 ms; e.g. a
            // device last seen 20000 ms ago gives an elapsed 20000 > 15000 and is dropped.
            if(elapsedTimeInterval <= 15000) { // check if threshold time of 15s not exceeded
               deviceFirmwareInfoList.add(deviceFirmwareInfo);
            }
        }
        SomfyLog.d("Sempercon","getDeviceFirmwareList - deviceFirmwareInfoList : "+deviceFirmwareInfoList);
        // The field itself is replaced, so dropped records are gone for good, not just left out of
        // this result.
        deviceFirmwareList = deviceFirmwareInfoList;
        return deviceFirmwareList;
    }

    public synchronized int getFirmwareDeviceCount(){
        // Prunes stale records first, so the count covers only recently discovered devices and
        // matches the list that later position lookups index.
        ArrayList<DeviceFirmwareInfo> deviceFirmwareList = getDeviceFirmwareList();
        return deviceFirmwareList!=null ?deviceFirmwareList.size() : 0;
    }

    public synchronized DeviceFirmwareInfo getFirmwareInfoByPosition(int position){
        // Indexes the current list without pruning; position must be below its size or get throws
        // IndexOutOfBoundsException.
        return deviceFirmwareList!=null ? deviceFirmwareList.get(position) : null;
    }

    public synchronized int updateAvailableDevCount(){
        int avlCount = 0;
        if(deviceFirmwareList!=null) {
            for (DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
                // Statuses 1 and 2 are counted together, while getUpdateAvailDeviceList collects
                // only status 1.
                if((deviceFirmwareInfo.status == 1) ||
                        (deviceFirmwareInfo.status == 2)){
                    avlCount++;
                }
            }
        }
        return avlCount;
    }

    public synchronized int getUpToDateDeviceCount(){
        int avlCount = 0;
        if(deviceFirmwareList!=null) {
            for (DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
                // Counts only records with status 3.
                if(deviceFirmwareInfo.status == 3){
                    avlCount++;
                }
            }
        }
        return avlCount;
    }

    public synchronized Set<DeviceID> getUpdateAvailDeviceList(){
        Set<DeviceID> updateAvailDeviceList = new HashSet<>();
        if(deviceFirmwareList!=null) {
            for (DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
                // Only status 1; status 2 records are counted by updateAvailableDevCount but not
                // collected here.
                if(deviceFirmwareInfo.status == 1){
                    updateAvailDeviceList.add(DeviceID.fromLong(deviceFirmwareInfo.deviceId));
                }
            }
        }
        return updateAvailDeviceList;
    }

    public synchronized int getFailedDeviceCount(){
        int failedCount = 0;
        if(deviceFirmwareList!=null) {
            for (DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
                // Counts only records with status 4.
                if(deviceFirmwareInfo.status == 4){
                    failedCount++;
                }
            }
        }
        return failedCount;
    }

    public synchronized void removeFirmwareDeviceFromList(DeviceID deviceID){
        DeviceFirmwareInfo deviceFirmwareInfo = null;
        if(deviceFirmwareList!=null) {
            // Only the first matching record is removed; with no match, remove receives null and
            // removes nothing unless a null entry is present.
            for (int i = 0; i < deviceFirmwareList.size(); i++) {
               DeviceFirmwareInfo info = deviceFirmwareList.get(i);
               if(info.deviceId == deviceID.toLong()){
                   deviceFirmwareInfo = info;
                   break;
               }
            }
            deviceFirmwareList.remove(deviceFirmwareInfo);
        }
    }

    public synchronized boolean checkIsAllV2Device(){
        return false;
    }

    public synchronized Set<DeviceID> getV2UpdateAvailDeviceList(){
        Set<DeviceID> updateAvailDeviceList = new HashSet<>();
        if(deviceFirmwareList!=null) {
            for (DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
                // getConfiguration is dereferenced, so the service must be bound; only devices
                // configured as SomfyRtx_v2 with status 1 or 2 are collected.
                if(getConfiguration().getDeviceConfigurationById(DeviceID.fromLong(deviceFirmwareInfo.deviceId)) == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                    if ((deviceFirmwareInfo.status == 1)
                            || (deviceFirmwareInfo.status == 2)) {
                        updateAvailDeviceList.add(DeviceID.fromLong(deviceFirmwareInfo.deviceId));
                    }
                }
            }
        }
        return updateAvailDeviceList;
    }

    public synchronized int getV2UpdateAvailDeviceCount(){
        int avlCount = 0;
        if(deviceFirmwareList!=null) {
            for (DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
                // Same filter as getV2UpdateAvailDeviceList, so the count equals that set's size
                // unless two records share a device ID.
                if(getConfiguration().getDeviceConfigurationById(DeviceID.fromLong(deviceFirmwareInfo.deviceId)) == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                    if ((deviceFirmwareInfo.status == 1)
                            || (deviceFirmwareInfo.status == 2)) {
                        avlCount++;
                    }
                }
            }
        }
        return avlCount;
    }

    /**
     * check if the device connection is still reachable
     * @param isFromReceiver
     */
    private  void checkDeviceConnectionReachability(boolean isFromReceiver){
        boolean isAlertRequired = false;
        SomfyLog.d("ServiceBoundedFragmentActivity","checkDeviceConnectionReachability - isFromReceiver : "+isFromReceiver+" isOnline : "+isOnline()+" isDeviceConnectedWithLAN : "+isDeviceConnectedWithLAN());
        // From the receiver, an alert also disarms the pending check and resets both counters;
        // without an alert the check stays armed and the lose count stays at five or more, so each
        // further disconnect checks again at once.
        if(isFromReceiver){
            if(!isOnline() && isDeviceConnectedWithLAN()){     //if WIFI does not have internet and the devices are connected
               stopWifiConnectionHandler();
               isAlertRequired = true;
               showWifiConnectionLoseAlert();
           }
        }else {
            if ((!isOnline() && isDeviceConnectedWithLAN()) || (!isOnline() && isDeviceConnectedWithLAN()) ) {     //if WIFI does not have internet and the devices are connected
                isAlertRequired = true;
            }else{
                isAlertRequired = false;
                // When called from the timer the runnable has already stopped the handler, so this
                // repeats only the counter reset.
                stopWifiConnectionHandler();
            }
            if (isAlertRequired) {
                showWifiConnectionLoseAlert();
            }
        }
    }

    /**
     * show WIFI lose alert
     */
    private void showWifiConnectionLoseAlert(){
        SomfyLog.d("ServiceBoundedFragmentActivity","showWifiConnectionLoseAlert - showing WIFI connection lose alert");
        // The dialog can only be closed with OK, being neither cancelable nor closed by an outside
        // touch, and OK disarms the pending check; any failure while building or showing it is
        // caught and printed.
        try {
            AlertDialog.Builder doneAlertDialog = new AlertDialog.Builder(this);
            final LayoutInflater localInflator1 = getLayoutInflater();
            final View innerView = localInflator1.inflate(R.layout.dialog_lyt, null);
            ((TextView) innerView.findViewById(R.id.title)).setText("Warning!");
            ((TextView) innerView.findViewById(R.id.message)).setText("The wifi network your mobile device is connected to has limited or no connectivity. MyLink system performance may suffer as a result. Consider taking the following actions:\n" +
                    "\n" +
                    "1) Move your mobile device closer to the wifi router \n" +
                    "2) Diagnose network connectivity issues \n" +
                    "3) Connect your myLink and mobile device to a different wifi network");
            ((TextView) innerView.findViewById(R.id.message)).setGravity(Gravity.LEFT |
                    Gravity.CENTER_VERTICAL);
            // Hides the progress bar and edit field of the shared dialog layout, leaving only
            // title and message.
            innerView.findViewById(R.id.dialog_progress_bar).setVisibility(View.GONE);
            innerView.findViewById(R.id.alert_edit_txt).setVisibility(View.GONE);

            doneAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopWifiConnectionHandler();
                        }
                    });
            doneAlertDialog.setView(innerView);
            final AlertDialog dialog = doneAlertDialog.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The positive button is styled each time the dialog is shown, loading the
                    // font from assets on every show.
                    int txtSize = getResources().getInteger(R.integer.dialog_btn_txt_size);
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton.getLayoutParams() != null) {
                        positiveButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    Typeface font = Typeface.createFromAsset(getAssets(), "SansFont/SomfySans-Bold.ttf");
                    positiveButton.setTypeface(font);
                    positiveButton.setTextSize(txtSize);
                    // setPadding takes pixels, not density-independent units.
                    positiveButton.setPadding(0, 15, 0, 15);
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reset wifi connection handler for calling WifiConnectionCheckRunnable.
     * check after 60s for the connection reachability
     */
    private void setWifiConnectionHandler(){
        try {
            // Any pending check is cancelled first, so only one check runnable is queued at a
            // time.
            if(wifiConnectionHandler!=null){
                wifiConnectionHandler.removeCallbacks(WifiConnectionCheckRunnable);
                wifiConnectionHandler = null;
            }
            wifiConnectionHandler = new Handler();
            // Handler() binds to the calling thread's looper, which is the main thread when
            // reached from the receiver; the check runs 60000 ms later.
            wifiConnectionHandler.postDelayed(WifiConnectionCheckRunnable, 1000*60);
            // Starts at 1 because the disconnect that arms the check counts as the first.
            wifiConnectionLoseCount = 1;
            wifiReconnectCount = 0;
        }catch (Exception e){

        }
    }

    /**
     * Stop WifiConnection Handler
     */
    private void stopWifiConnectionHandler(){
        try {
            if(wifiConnectionHandler!=null){
                wifiConnectionHandler.removeCallbacks(WifiConnectionCheckRunnable);
                wifiConnectionHandler = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The counters are reset even if removing the callbacks failed.
        wifiConnectionLoseCount = 0;
        wifiReconnectCount = 0;
    }

    /**
     * check if network configuration is active or not
     * @return boolean
     */
    private boolean isNetworkConfigurationIsActive(){
        // Wi-Fi events are ignored while any of these three screens is visible, so a drop during
        // them arms no check and shows no alert.
        if(getSupportFragmentManager() != null){
            try {
                Fragment networkFragment = getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.WrtsiNetworkSettingsFragment.name());
                if ((networkFragment != null) && networkFragment.isVisible()) {
                    return true;
                }

                Fragment addDevicesFrag = getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.WrtsiEditScreen.name());
                if ((addDevicesFrag != null) && addDevicesFrag.isVisible()) {
                    return true;
                }

                Fragment backUpRestoreFrag = getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.WrtsiRestoreScreen.name());
                if ((backUpRestoreFrag != null) && backUpRestoreFrag.isVisible()) {
                    return true;
                }
            }catch (Exception e){
                SomfyLog.d("ServiceBoundedFragmentActivity","isNetworkConfigurationIsActive - Error : "+e.getMessage());
            }
        }
        return false;
    }

    private void registerWifiConnectionReceiver(){
        try {
            // A new receiver object is created on each call and unregister uses the latest one, so
            // register and unregister must alternate.
            wifiConnectionChangeReceiver = new WifiConnectionChangeReceiver();
            final IntentFilter intentFilter = new IntentFilter();
            // Only supplicant state changes are delivered; onReceive reads the new state from
            // EXTRA_NEW_STATE.
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerReceiver(wifiConnectionChangeReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            SomfyLog.d("ServiceBoundedFragmentActivity", "registerWifiConnectionReceiver - Error : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            SomfyLog.d("ServiceBoundedFragmentActivity", "registerWifiConnectionReceiver - Error : " + e.getMessage());
        }
    }

    private void unregisterWifiConnectionReceiver(){
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // e.g. on a second teardown; it is caught and printed.
            unregisterReceiver(wifiConnectionChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Runnable WifiConnectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            SomfyLog.d("ServiceBoundedFragmentActivity","WifiConnectionCheckRunnable - wifiConnectionLoseCount : "+wifiConnectionLoseCount+" wifiReconnectCount : "+wifiReconnectCount);
            try{
                // Stops the handler first, resetting both counters, so the check below runs with
                // isFromReceiver false and the next disconnect starts a new 60 s window.
                stopWifiConnectionHandler();
                checkDeviceConnectionReachability(false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * @return True if network is available
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Reflects only whether the system reports the active network as connected, not whether
        // the internet answers; with no active network the result is false.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * check if devices are reachable over the LAN
     */
    private boolean isDeviceConnectedWithLAN(){
        boolean isDeviceConnected = false;
        try {
            IConfiguration deviceConfig = getConfiguration();
            // Asks the service for one combined status over all configured device IDs;
            // "Status_Online" or "Status_Offline" count as reachable, while any other value or an
            // exception, such as a null configuration when unbound, gives false.
            String liveDevConnStatus = getService().getWrtsiEvidence().getConnectionStatus(deviceConfig.getDeviceIDList());
            if (liveDevConnStatus.equals("Status_Online") ||
                    liveDevConnStatus.equals("Status_Offline")) {
                isDeviceConnected = true;
            }
        }catch (Exception e){

        }
        return isDeviceConnected;
    }

    /**
     * check if new device available in discover list
     * and if available then check for the device firmware update
     * @param deviceID
     */
    public void addNewLiveDevice(DeviceID deviceID){
        // Only devices with no firmware record trigger an update check; once pruning drops a
        // record, the same device can be checked again.
        DeviceFirmwareInfo firmwareInfo = getFirmwareInfoForDevice(deviceID.toLong());
        if(firmwareInfo == null){
            Device liveDevice = getConfiguration().getDeviceById(deviceID);
            SomfyLog.d("Debug", "addNewLiveDevice - New Live device : " + liveDevice);
            if (liveDevice != null) {
                // Requires a bound service, since both getConfiguration and getService are
                // dereferenced; a device unknown to the configuration is skipped.
                getService().getFirmwareManager().checkForUpdate(liveDevice);
            }
        }
    }
    /**
     * Broadcast Receiver for wifi connection change listener
     */
    private class WifiConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean isNetworkConfigActive = isNetworkConfigurationIsActive();
            SomfyLog.d("ServiceBoundedFragmentActivity","WifiConnectionChangeReceiver - isNetworkConfigurationIsActive : "+isNetworkConfigActive+" Intent Action : "+intent.getAction());
            // Events are ignored entirely while a network configuration screen is visible.
            if ((intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) && !isNetworkConfigActive) {
                //check if wifi is completely disconnected
                final SupplicantState intentor = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // isValidState rejects INVALID and UNINITIALIZED, so those states never count as
                // disconnects.
                if (SupplicantState.isValidState(intentor) && (intentor == SupplicantState.DISCONNECTED)) {
                    SomfyLog.d("ServiceBoundedFragmentActivity", "WifiConnectionChangeReceiver - WIFI disconnected wifiConnectionHandler : " + wifiConnectionHandler + " wifiConnectionLoseCount : " + wifiConnectionLoseCount + " wifiReconnectCount : " + wifiReconnectCount);
                    // The first disconnect arms the 60 s check with the count at 1, and later ones
                    // while it is pending only add to the count; e.g. disconnects at 0, 10, 20, 30
                    // and 40 s give counts 1 to 5, so the fifth checks at once instead of waiting.
                    if (wifiConnectionHandler == null) {
                        setWifiConnectionHandler();
                    } else {
                        wifiConnectionLoseCount++;
                    }
                    if (wifiConnectionLoseCount >= MAX_WIFI_CONNECTION_FAIL) {
                        checkDeviceConnectionReachability(true);
                    }
                }else if(SupplicantState.isValidState(intentor) && (intentor == SupplicantState.COMPLETED)){
                    SomfyLog.d("ServiceBoundedFragmentActivity", "WifiConnectionChangeReceiver - WIFI connection completed wifiConnectionHandler : " + wifiConnectionHandler + " wifiConnectionLoseCount : " + wifiConnectionLoseCount + " wifiReconnectCount : " + wifiReconnectCount);
                    // Reconnects are counted only while a check is pending.
                    if (wifiConnectionHandler != null) {
                        wifiReconnectCount++;
                    }
                }
            }
        }
    }
}
