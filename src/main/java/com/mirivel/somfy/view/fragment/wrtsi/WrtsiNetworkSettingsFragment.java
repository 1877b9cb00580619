/*
 * Drives the network settings screen for a WRTSI device in add, restore and edit modes, where the
 * mode is the request code read from the arguments. The device's current network config and the
 * SSIDs it reports arrive in onDeviceConfigGet and fill the form; in demo mode, canned data
 * arrives through the same path. Submitting writes the form back through setupDevice and
 * sendSoftApConfig and shows a four-row progress panel. Callbacks from the service, the Wi-Fi
 * receiver, broadcast checks and database broadcasts then move netConfigWorkingStep from 0 to 4,
 * and each change is redrawn by setNetConfigWorkingStep. Answers from the dialogs return through
 * onClick(int, int, long), keyed by the code each dialog was built with.
 */
package com.mirivel.somfy.view.fragment.wrtsi;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.somfy.rtx.R;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiSoftApListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.NetConfig;
import com.belretec.somfy.model.SoftApWifiNetworks;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.WelcomeScreen;
import com.belretec.somfy.view.commonActivities.DatabaseListener;
import com.belretec.somfy.view.commonActivities.DatabaseReceiver;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.commonActivities.WifiBroadcastReceiver;
import com.belretec.somfy.view.commonActivities.WifiStateChangedListener;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.CustomButton;
import com.belretec.somfy.view.components.MyLinkIconChooseDialog;
import com.belretec.somfy.view.components.OnDeviceSelectionListener;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The class extends SomfyFragments is draws the network setting screen for WRTSI device. This fragment could be placed on either {@link Home} or {@link WrtsiNetworkSettingsActivity}
 */
public class WrtsiNetworkSettingsFragment extends SomfyFragments implements
        View.OnClickListener, DatabaseListener, IWrtsiSoftApListener,
        AlertDialog.OnDialogButtonClick, OnDeviceSelectionListener,
        WrtsiConfigurator.IListener, CompoundButton.OnCheckedChangeListener,
        MyLinkIconChooseDialog.MyLinkIconChooseListener,
        WifiStateChangedListener, WrtsiEvidence.checkBroadcastReceivedListener,
        WrtsiEvidence.SoftApConfigListener, WrtsiEvidence.IChromiumSoftApListener,
        WrtsiEvidence.IRssiAutoRefreshListener {
    /**
     * Request codes read from EXTRA_WRTSI_REQ_CODE into reqCode. ADD_MYLINK and RESTORE_MYLINK
     * share the tablet layout when hosted on Home. EDIT_MYLINK shows the name, icon and PIN block,
     * checks the PIN range on submit and saves through editMyLinkDevice.
     */
    public static final int EDIT_MYLINK = 3;
    public static final int RESTORE_MYLINK = 2;
    public static final int ADD_MYLINK = 1;
    /**
     * Most dialogs here share this tag. findFragmentByTag checks against it stop a second
     * searching dialog from stacking, and dismissDialog closes whichever of them is showing.
     */
    public static final String ALERT_DIALOG_TAG = "alertDialog";
    public static final String ARGS_DEMO_DEVICE_ID = "demo_device_id";
    public static final String ARGS_DEVICE_EDITED = "MyLink_Device_Edited";
    private static final String TAG = "WrtsiNetworkSettingsFragment";
    /**
     * The four progress rows. The row of a finished step is found at netConfigWorkingStep - 1 and
     * the working row at netConfigWorkingStep, so step 4 reaches the last index, 3. The order must
     * match networkConfigTitleTxtArr.
     */
    private static final int[] networkConfigStepIds = {
            R.id.network_config_steps_1, R.id.network_config_steps_2,
            R.id.network_config_steps_3, R.id.network_config_steps_4};
    /**
     * Titles for the rows above, paired by index in initializeNetworkConfigAlert.
     */
    private static final int[] networkConfigTitleTxtArr = {
            R.string.configure_network, R.string.disconnect_from_mylink,
            R.string.connect_to_network, R.string.search_for_mylink};
    public static final String ALERT_ENTER_SSID_TAG = "alert_enter_ssid_tag";
    public static final String EXTRA_WRTSI_REQ_CODE = "WrtsiReqCode";
    public static final String EXTRA_SSID_LIST = "ssidList";
    public static final String EXTRA_DEVICE = "device";
    public static final int LOCATION_ACCESS_PERM = 126;
    /**
     * The only permission checked in onCreateView before the last known network location is read.
     */
    public static final String[] LOCATION_PERMISSION_KEY = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] LOCATION_PERMISSION = new String[]{
            "android.permission.NEARBY_WIFI_DEVICES",
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Static, so one value is shared by every instance of this fragment and can be set from
     * outside it. It is reset in onCreate and counts as an edit in isMyLinkChanged.
     */
    public static boolean isChannelChanged;
    /**
     * Networks from the latest onDeviceConfigGet, written to the saved state so they can be
     * replayed after the fragment is recreated.
     */
    SoftApWifiNetworks[] ssidArray;
    boolean getConfig = true;
    CustomSpinnerAdapter ssidAdapter;
    private int firmwareStatus;//1, 2: Update available, 3: Up to date, 4: Status not received yet
    /**
     * Set at most once per flow, in sendSoftApConfig, from the device built from the form, with
     * its id replaced by the soft AP id. A failed step 4 uses it to query the device through a
     * proxy. The proxy error callback clears it.
     */
    private Device configuringDevice;
    /**
     * Set once a database event or a broadcast check shows the soft AP device back in the
     * configuration. bdChangeRunnable does nothing while it is true.
     */
    private boolean deviceAlreadyAdded;
    private boolean broadcastReceived;
    /**
     * True when edit mode picks a device while the phone is joined to its soft AP. Editing then
     * goes through the network config path instead of a rename, and isMyLinkChanged always reports
     * a change.
     */
    private boolean isMyLinkInSoftAp;
    /**
     * Holds the last flag passed to setNetConfigWorkingStep, so true means the latest step was
     * drawn as succeeded. onDatabaseChangedEvent and checkBroadcastRecived require it to be true
     * before they finish the flow.
     */
    private boolean netConfigFailed;
    /**
     * shouldDbChangeTrigger is raised when a config or rename is sent and lowered by the first
     * database event seen on the desired Wi-Fi. broadcastReceiverTriggered is true once a 35
     * second broadcast check has been started.
     */
    private boolean shouldDbChangeTrigger, broadcastReceiverTriggered;
    /**
     * isDeviceDBChanged records a database event that arrived before the service was bound, so
     * onServiceBounded can replay it.
     */
    private boolean isSingleDevice, isDeviceDBChanged;
    /**
     * Icon type chosen for the device. When it is zero or more, editMyLinkDevice appends it to the
     * name as ":type".
     */
    private int selectedMyLinkType;
    private String newlyAddedDeviceName;
    Device currentDevice;
    private DatabaseReceiver databaseReceiver;
    private DeviceID currentSoftApDeviceId;
    /**
     * Adapter position of the configured SSID. -1 means no entry matched and the SSID is shown as
     * manual text instead.
     */
    private int ssidIndex;
    /**
     * Current progress step, 0 to 4. Step 0 means the config is being sent; steps 1 to 4 match the
     * four rows.
     */
    private int netConfigWorkingStep;
    /**
     * Set only when the device accepts the config. disconnectFromMyLink, connectToDesiredNetwork
     * and the database path all ignore Wi-Fi changes until it is true.
     */
    private boolean firstStepSucceed;
    private TextView devicePin;
    private int reqCode;
    /**
     * 0 and 0 together mean no fix yet; setupDevice then tries Utils.getLocationForTimeZone.
     */
    double lat, lon;
    /**
     * btnClicked stops a second tap from opening the RTS programming screen twice and is reset
     * when the screen regains focus. connectedDesiredWifi is the last status from
     * connectToDesiredNetwork.
     */
    private boolean btnClicked, connectedDesiredWifi;
    private DeviceID selectedDeviceId;
    private WifiBroadcastReceiver wifiBroadcastReceiver;
    /**
     * Work postponed until the service is bound; onServiceBounded runs it.
     */
    private GetServiceListener getServiceCheckListener;
    private LocationListener locationListener;

    /**
     * onServiceBounded starts a config fetch only while this is false; onCreate and an edit-mode
     * onDeviceConfigGet reset it.
     */
    private boolean alreadyDeviceConfigFetched;
    // loads the device passed in the arguments for editing
    private Runnable getSoftApDeviceConfigRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (getView() == null) {
                    return;
                }
                // getLong gives 0 when the key is absent, and onDeviceSelected then finds no
                // device and returns.
                long deviceId = getArguments().getLong("info_device_id");

                onDeviceSelected(4, deviceId);
            } catch (Exception e) {
            }

        }
    };
    private Handler getSoftApDeviceConfigHandler;
    private Handler demoDevConfigHandler = new Handler();
    private Runnable demoDevConfigRunnable = new Runnable() {

        @Override
        public void run() {
            ArrayList<SoftApWifiNetworks> ssidList = new ArrayList<SoftApWifiNetworks>();
            SoftApWifiNetworks net = new SoftApWifiNetworks("DEMO-SSID-1", null);
            ssidList.add(net);
            net = new SoftApWifiNetworks("DEMO-SSID-2", null);
            ssidList.add(net);
            net = new SoftApWifiNetworks("DEMO-SSID-3", null);
            ssidList.add(net);
            net = new SoftApWifiNetworks("DEMO-SSID-4", null);
            ssidList.add(net);

            long deviceID = 0;
            if (getArguments() != null) {
                deviceID = getArguments().getLong("info_device_id");
            }
            // Uses the device named in the arguments, or id 0 when there are none.
            currentDevice = getConfiguration().getDeviceById(DeviceID.fromLong(deviceID));

            if (currentDevice == null) {

                // With no stored device, a test device is created so the form still has something
                // to show.
                currentDevice = WelcomeScreen.addTestDevices(getActivity(), false);
            }

            NetConfig netConfig = new NetConfig(currentDevice.getId());
            netConfig.setConnectionType(1);
            netConfig.setDns("0.0.0.0");
            netConfig.setGateway("0.0.0.0");
            netConfig.setIp("0.0.0.0");
            netConfig.setNetworkMask("0.0.0.0");
            netConfig.setPIN((short) Integer.parseInt("1111"));
            // Matches the first fake network, so the spinner preselects index 0.
            netConfig.setSSID("DEMO-SSID-1");
            netConfig.setWifiKey("1122334455");
            currentDevice.setNetConfig(netConfig);
            onDeviceConfigGet(currentDevice, ssidList);
        }
    };

    private Handler demoNetConfigHandler = new Handler();
    /**
     * Demo progress. Each run advances one step, schedules the next run in 1.5 seconds and redraws
     * the step as succeeded. Started from 0, it reaches steps 1 to 4 at 1.5, 3.0, 4.5 and 6.0
     * seconds; the run at 7.5 seconds sees step 4 and stops rescheduling.
     */
    private Runnable DemoNetConfigRunnable = new Runnable() {
        @Override
        public void run() {
            if (netConfigWorkingStep < 4) {
                netConfigWorkingStep++;
                demoNetConfigHandler.postDelayed(this, 1500);
                setNetConfigWorkingStep(true);
            }
        }
    };
    private Handler getDeviceHandler;
    /**
     * Posted 500 ms after binding in add and restore modes. If the service already knows a soft AP
     * device, a blocked id gets the blocked alert and any other id gets a config request.
     * Otherwise the searching dialog (code 10) is shown and softApDetectListener waits for the id.
     */
    Runnable getDeviceConfigRunnable =
            new Runnable() {

                @Override
                public void run() {
                    try {
                        DeviceID id = getService().getConfiguration().getCurrentSoftApDeviceID();

                        if (id != null) {
                            if (DeviceID.isBlockedDevice(id)) {
                                blockedDeviceFound(id);
                            } else {
                                // The runnable has run, so the reference is dropped and onDestroy
                                // skips removing it.
                                getDeviceHandler = null;
                                sendSoftDeviceGetConfigCommand();
                            }
                        } else {

                            // Skipped when any dialog with the shared tag is already up, so
                            // repeated runs do not stack dialogs.
                            if (!AlertDialog.isDialogShown(getChildFragmentManager(),
                                    ALERT_DIALOG_TAG)) {
                                new AlertDialog.Builder().setTitle(R.string.searching)
                                        .setReqCode(10)
                                        .setMessage(R.string.search_mylink_device)
                                        .setType(4)
                                        .setPositiveButton(R.string.cancel)
                                        .show(getChildFragmentManager(),
                                                ALERT_DIALOG_TAG);
                            }

                            getService()
                                    .getWrtsiEvidence().setSoftApConfigListener(
                                    softApDetectListener);
                        }
                    } catch (Exception e) {
                    }
                }
            };
    private Handler dbChangeHandler = new Handler();
    /**
     * Posted 15 seconds after a successful broadcast check when the device was not yet added. If
     * it is still not added and the phone is on the desired Wi-Fi, step 4 is marked failed only
     * when the soft AP device is not live. A live device is left to a later database event.
     */
    private Runnable bdChangeRunnable = new Runnable() {

        @Override
        public void run() {
            if (!deviceAlreadyAdded && connectedDesiredWifi && getService() != null) {

                boolean isSoftApDeviceLive = false;

                // The service's current soft AP id is preferred; the id cached in onStop or from a
                // listener is the fallback.
                if (getService().getConfiguration().getCurrentSoftApDeviceID() != null) {
                    isSoftApDeviceLive = getService().getWrtsiEvidence()
                            .isDeviceLive(getService().getConfiguration()
                                    .getCurrentSoftApDeviceID());
                } else if (currentSoftApDeviceId != null) {
                    isSoftApDeviceLive = getService()
                            .getWrtsiEvidence().isDeviceLive(currentSoftApDeviceId);
                } else {
                    isSoftApDeviceLive = false;
                }
                if (!isSoftApDeviceLive) {
                    netConfigWorkingStep = 4;
                    setNetConfigWorkingStep(false);
                }
            }
        }
    };
    /**
     * One-shot listener. It unregisters itself first, caches the id in both fields, then handles a
     * blocked device or requests the device's config.
     */
    private WrtsiEvidence.SoftApConfigListener softApDetectListener = new WrtsiEvidence.SoftApConfigListener() {

        @Override
        public void onSoftApConfigReceived(DeviceID deviceId) {

            try {

                getService().getWrtsiEvidence().setSoftApConfigListener(null);
                currentSoftApDeviceId = deviceId;
                selectedDeviceId = deviceId;

                if (DeviceID.isBlockedDevice(deviceId)) {
                    blockedDeviceFound(deviceId);
                } else {
                    sendSoftDeviceGetConfigCommand();
                }
            } catch (Exception e) {
            }

        }
    };
    /**
     * Registered on the host activity by getDeviceFirmwareInfo. Only the two info callbacks act,
     * and both unregister it, so each check is answered once.
     */
    private IFirmwareUpdateWizardListener firmwareUpdateWizardListener = new IFirmwareUpdateWizardListener() {

        @Override
        public void onFirmwareUpdateProgress(int operationType, int progressPercent) {

        }

        @Override
        public void onFirmwareUpdateError(ErrorType errorType, byte errorCode) {

        }

        @Override
        public void onFirmwareUpdateCompleted(long deviceId, String deviceName,
                                              String newVersion) {

        }

        @Override
        public void onGetFirmwareInfoError(long deviceId, ErrorType errorType,
                                           byte errorCode) {
            // The view may be gone by the time the check answers; the button and the row cannot be
            // updated then.
            if (getView() == null) {
                return;
            }

            if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
                ((WrtsiNetworkSettingsActivity) getActivity())
                        .setFirmwareUpdateWizardListener(null);
            } else if (getActivity() instanceof Home) {
                ((Home) getActivity())
                        .setFirmwareUpdateWizardListener(null);
            }
            // Status 4 is not treated as an update, so the Continue button later goes straight to
            // the naming screen.
            firmwareStatus = 4;
            ((Button) getView().findViewById(R.id.net_config_btn))
                    .setText(R.string.continue_txt);
            ((CustomButton) getView()
                    .findViewById(R.id.net_config_btn))
                    .changeButtonBackground(0);
            ((Button) getView().findViewById(R.id.net_config_btn))
                    .setOnClickListener(WrtsiNetworkSettingsFragment.this);
            // Stops the flash started on the last row at step 4. The try also covers step 0, where
            // index -1 would throw.
            try {
                ((Button) getView()
                        .findViewById(
                                networkConfigStepIds[netConfigWorkingStep - 1])
                        .findViewById(R.id.network_config_step_number_img))
                        .clearAnimation();
            } catch (Exception e) {
            }

        }

        @Override
        public void onGetFirmwareInfo(long deviceId, String deviceName,
                                      String currentVersion, String latestVersion, String rtxBuildVersion) {
            if (getView() == null) {
                return;
            }

            if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
                ((WrtsiNetworkSettingsActivity) getActivity())
                        .setFirmwareUpdateWizardListener(null);
            } else if (getActivity() instanceof Home) {
                ((Home) getActivity())
                        .setFirmwareUpdateWizardListener(null);
            }
            // When an RTX build version is given, it is compared instead of the current version.
            // Utils.compareVersions compares the dot-separated parts as numbers. Example: "5.10" is
            // higher than "5.9". A version that is not lower counts as
            // up to date only in the Simu package.
            if (rtxBuildVersion == null) {
                // Status 3 hides the update. Every other outcome here sets 1, which
                // checkMyLinkIsAlreadyConfigured and dialog 11 treat as an update being available.
                if (currentVersion.equals(latestVersion)) {
                    firmwareStatus = 3;
                } else if (Utils.compareVersions(currentVersion, latestVersion) >= 0) {
                    if (SomfyApplication.isSimu(getActivity()
                            .getPackageName())) {
                        firmwareStatus = 3;
                    } else {
                        firmwareStatus = 1;
                    }

                } else {
                    firmwareStatus = 1;
                }
            } else {
                if (rtxBuildVersion.equals(latestVersion)) {
                    firmwareStatus = 3;
                } else if (Utils.compareVersions(rtxBuildVersion, latestVersion) >= 0) {
                    if (SomfyApplication.isSimu(getActivity()
                            .getPackageName())) {
                        firmwareStatus = 3;
                    } else {
                        firmwareStatus = 1;
                    }
                } else {
                    firmwareStatus = 1;
                }
            }
            ((Button) getView().findViewById(R.id.net_config_btn))
                    .setText(R.string.continue_txt);
            ((CustomButton) getView()
                    .findViewById(R.id.net_config_btn))
                    .changeButtonBackground(0);
            ((Button) getView().findViewById(R.id.net_config_btn))
                    .setOnClickListener(WrtsiNetworkSettingsFragment.this);
            // Same cleanup as in the error path: stop the flash on the finished row.
            try {
                ((Button) getView()
                        .findViewById(
                                networkConfigStepIds[netConfigWorkingStep - 1])
                        .findViewById(R.id.network_config_step_number_img))
                        .clearAnimation();
            } catch (Exception e) {
            }
            SomfyLog.i(TAG, "Firmware version for device new Version="
                    + latestVersion + " old version=" + currentVersion
                    + " status=" + firmwareStatus);

        }
    };
    /**
     * The error may arrive off the main thread, so the work is posted to it. With
     * configuringDevice cleared, a failed step 4 is drawn red and the button offers Restart wizard
     * instead of another proxy query.
     */
    private WrtsiEvidence.ProxyDeviceConfigGetListener proxyDeviceConfigGetListener = new WrtsiEvidence.ProxyDeviceConfigGetListener() {

        @Override
        public void onErrorProxyDeviceGetConfig() {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    netConfigWorkingStep = 4;
                    configuringDevice = null;
                    setNetConfigWorkingStep(false);
                }
            });
        }
    };

    /**
     * Resets every per-flow flag, because the instance may be reused. It also clears the static
     * erase flag and isChannelChanged, which other screens can change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firmwareStatus = 4;
        deviceAlreadyAdded = false;
        broadcastReceived = false;
        isMyLinkInSoftAp = false;
        netConfigFailed = false;
        shouldDbChangeTrigger = false;
        firstStepSucceed = false;
        btnClicked = false;
        connectedDesiredWifi = false;
        if (getArguments() != null) {
            newlyAddedDeviceName = getArguments().getString(
                    "ExtraAddNewDeviceName");
            // Read here so that onCreateView can already choose its layout from it.
            reqCode = getArguments().getInt(EXTRA_WRTSI_REQ_CODE);
            isSingleDevice = getArguments().getBoolean(
                    "Args_Is_Single_Device", false);
        }
        // Only the Erase answer of the already-configured dialog (code 11) sets this back to true.
        WrtsiNetworkSettingsActivity.eraseDeviceEnabled = false;
        alreadyDeviceConfigFetched = false;
        isChannelChanged = false;
        isDeviceDBChanged = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Layout choice: phones always use the normal layout. A tablet hosted by
        // WrtsiNetworkSettingsActivity always uses the tablet view. A tablet hosted elsewhere uses
        // it only in add or restore mode.
        View v = inflater.inflate(
                R.layout.wrtsi_network_settings_layout, container, false);

        if (SomfyApplication.IS_TABLET) {
            if (!(getActivity() instanceof WrtsiNetworkSettingsActivity)) {
                if (reqCode == ADD_MYLINK || reqCode == RESTORE_MYLINK) {

                    v = inflater.inflate(
                            R.layout.wrtsi_network_settings_tablet_view, container,
                            false);

                }
            } else {
                v = inflater.inflate(
                        R.layout.wrtsi_network_settings_tablet_view, container,
                        false);
            }
        }
        if (SomfyApplication.IS_TABLET) {

            // The tablet layouts are checked for this button, since a layout may not contain it.
            if ( v.findViewById(R.id.previous_bottom_btn) != null ) {
                ( v.findViewById(R.id.previous_bottom_btn)).setVisibility(View.INVISIBLE);
            }
        }

        // The PIN field is hidden by default and shown again only in edit mode below.
        devicePin = (TextView) v.findViewById(R.id.my_link_pin_txt);
        devicePin.setVisibility(View.GONE);
        // Empty until onDeviceConfigGet fills it. "Others" is always added as the last entry
        // there.
        ssidAdapter = new CustomSpinnerAdapter(getActivity(),
                R.layout.spinner_text_view, R.id.ssid_name_txt,
                new ArrayList<SoftApWifiNetworks>());
        ssidAdapter.setDropDownViewResource(R.layout.spinner_text_view);
        ((Spinner) v.findViewById(R.id.ssid_selector))
                .setAdapter(ssidAdapter);
        v.findViewById(R.id.my_link_options_view).setVisibility(View.GONE);

        if (reqCode == EDIT_MYLINK) {
            v.findViewById(R.id.my_link_options_view).setVisibility(
                    View.VISIBLE);

            // The icon chooser is wired only outside the Simu package, so the icon cannot be
            // tapped there.
            if (!SomfyApplication.isSimu(getActivity().getPackageName())) {

                v.findViewById(R.id.my_link_icon_img).setOnClickListener(this);
            }
            v.findViewById(R.id.rts_programming_label).setOnClickListener(this);
            devicePin.setVisibility(View.VISIBLE);

            // Long labels over 30 characters are shrunk to 12sp on normal-size screens.
            if (SomfyApplication.isNormalScreen(getResources())) {
                if (((TextView) v.findViewById(R.id.rts_programming_label))
                        .getText().length() > 30) {
                    ((TextView) v.findViewById(R.id.rts_programming_label))
                            .setTextSize(12.0f);
                }
            }
        }

        ((RadioButton) v.findViewById(R.id.dhcp_radio_btn))
                .setOnCheckedChangeListener(this);
        ((RadioButton) v.findViewById(R.id.static_radio_btn))
                .setOnCheckedChangeListener(this);

        // Submit stays disabled until onDeviceConfigGet enables it, so no empty form can be sent.
        v.findViewById(R.id.submit).setEnabled(false);
        v.findViewById(R.id.submit).setOnClickListener(this);
        v.findViewById(R.id.skip).setOnClickListener(this);

        // The last known network fix is used when available. Otherwise a listener overwrites lat
        // and lon on every update, since both the minimum time and distance are 0; onDestroyView
        // removes it. Without the permission both stay 0.
        if (EasyPermissions.hasPermissions(getActivity(), LOCATION_PERMISSION_KEY)) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            Location location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            } else {

                try {


                    locationListener = new LocationListener() {

                                @Override
                                public void onStatusChanged(String provider,
                                                            int status, Bundle extras) {

                                }

                                @Override
                                public void onProviderEnabled(String provider) {

                                }

                                @Override
                                public void onProviderDisabled(String provider) {

                                }

                                @Override
                                public void onLocationChanged(Location location) {
                                    lat = location.getLatitude();
                                    lon = location.getLongitude();

                                }
                            };
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // After recreation, the saved device and networks are handed back to onDeviceConfigGet,
        // and getConfig is cleared.
        if (savedInstanceState != null) {
            currentDevice = savedInstanceState.getParcelable(EXTRA_DEVICE);
            if (currentDevice != null) {
                Parcelable[] parcels = savedInstanceState
                        .getParcelableArray(EXTRA_SSID_LIST);
                if (parcels != null) {
                    // getParcelableArray returns Parcelable[], so each element is cast one at a
                    // time into a typed array.
                    SoftApWifiNetworks[] wifiNetworks = new SoftApWifiNetworks[parcels.length];
                    for (int i = 0; i < parcels.length; i++) {
                        wifiNetworks[i] = (SoftApWifiNetworks) parcels[i];
                    }
                    List<SoftApWifiNetworks> ssidList = Arrays
                            .asList(wifiNetworks);

                    onDeviceConfigGet(currentDevice, ssidList);
                } else {
                    onDeviceConfigGet(currentDevice,
                            new ArrayList<SoftApWifiNetworks>());
                }
                getConfig = false;
            }

        }
        // Both receivers are registered here and unregistered in onDestroy. The database listener
        // itself is only attached while started and not hidden. Receivers from an earlier view
        // (both are set together) are unregistered first.
        if (databaseReceiver != null) {
            // Both receivers are registered together, so a non-null databaseReceiver means both
            // exist from an earlier view.
            unregisterReceivers();
        }
        databaseReceiver = new DatabaseReceiver();
        // DatabaseReceiver reports this action to onDatabaseChangedEvent once a listener is
        // attached in onStart.
        IntentFilter intentFilter = new IntentFilter("com.belretec.somfy.device");
        getActivity().registerReceiver(databaseReceiver, intentFilter);

        wifiBroadcastReceiver = new WifiBroadcastReceiver();
        wifiBroadcastReceiver.setWifiStateChangedListener(this);
        IntentFilter filter = new IntentFilter();
        // Supplicant state changes drive disconnectFromMyLink and connectToDesiredNetwork through
        // WifiStateChangedListener.
        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        getActivity().registerReceiver(wifiBroadcastReceiver, filter);

        // Gaining focus clears the field, including a key filled in by onDeviceConfigGet, and
        // shows the show-password box unchecked. Losing focus hides the box and sets the input
        // type back to masked text.
        final EditText wifiPassword = ((EditText) v.findViewById(R.id.wifi_password));
        ((CheckBox) v.findViewById(R.id.wrtsi_show_password_chk_box)).setVisibility(View.INVISIBLE);
        ((EditText) v.findViewById(R.id.wifi_password)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((CheckBox) getView().findViewById(R.id.wrtsi_show_password_chk_box)).setChecked(false);
                    ((CheckBox) getView().findViewById(R.id.wrtsi_show_password_chk_box)).setVisibility(View.VISIBLE);
                    ((EditText) v).setText("");
                } else {
                    ((CheckBox) getView().findViewById(R.id.wrtsi_show_password_chk_box)).setVisibility(View.INVISIBLE);
                    wifiPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    // The cursor moves to the end, since changing the input type resets the
                    // selection.
                    wifiPassword.setSelection(wifiPassword.getText().toString().length());
                }
            }
        });
        ((EditText) v.findViewById(R.id.wifi_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int KeyCode, KeyEvent keyEvent) {
                // A hardware Enter key or the IME Done action clears focus, which runs the blur
                // branch above, and hides the keyboard. Returning true consumes the event; any
                // other action returns false so the default handling runs.
                if (((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (KeyCode == EditorInfo.IME_ACTION_DONE)) {
                    textView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });


        ((CheckBox) v.findViewById(R.id.wrtsi_show_password_chk_box)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Both branches put the cursor back at the end, because setInputType resets the
                // selection.
                if (isChecked) {
                    wifiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    wifiPassword.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    wifiPassword.setSelection(wifiPassword.getText().toString().length());
                } else {
                    wifiPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    wifiPassword.setSelection(wifiPassword.getText().toString().length());
                }
            }
        });
        return v;
    }

    /**
     * Numbers the four rows 1 to 4 and sets their titles. Only rows 3 and 4 get failure text. It
     * is called from onViewCreated, once getView() is available.
     */
    private void initializeNetworkConfigAlert() {
        int index = 0;
        for (int id : networkConfigStepIds) {
            View stepView = getView().findViewById(id);
            Button button = (Button) stepView
                    .findViewById(R.id.network_config_step_number_img);
            button.setText((index + 1) + "");
            ((TextView) stepView.findViewById(R.id.net_config_title))
                    .setText(networkConfigTitleTxtArr[index]);
            if (index == 2) {
                ((TextView) stepView.findViewById(R.id.net_config_fail_desc_txt))
                        .setText(R.string.net_config_connect_network_fail_txt);
            } else if (index == 3) {
                ((TextView) stepView.findViewById(R.id.net_config_fail_desc_txt))
                        .setText(R.string.net_config_mylink_not_found_txt);
            }
            index++;
        }
    }

    /**
     * Redraws the progress panel for netConfigWorkingStep. For a step k from 1 to 3, row k is
     * finished: green when the flag is true, red when false; row k + 1 is then painted green and
     * flashing, and the method returns. At step 4 the button is enabled and labelled for the next
     * action. At step 0 only row 1 flashes. Failures at steps 1 and 3 return early, leaving the
     * button disabled.
     */
    private void setNetConfigWorkingStep(boolean isDeviceAdded) {
        // Stored before the view check, so the flag survives a missing view; the database and
        // broadcast callbacks read it later.
        netConfigFailed = isDeviceAdded;
        SomfyLog.d(TAG, "Auto Config Current Step=" + netConfigWorkingStep
                + " State=" + isDeviceAdded + " First step success=" + firstStepSucceed);
        if (getView() == null) {
            return;
        }
        ((Button) getView().findViewById(R.id.net_config_btn))
                .setEnabled(false);
        ((TextView) getView().findViewById(R.id.network_config_title_txt))
                .setText(R.string.auto_configuration);
        // A failed first step detaches the Wi-Fi listener, so later network changes cannot move
        // the panel on.
        if (netConfigWorkingStep == 1 && !isDeviceAdded) {
            wifiBroadcastReceiver.setWifiStateChangedListener(null);
        }
        // Step 3 can be drawn more than once: the isRunningOnChrome path jumps here, and
        // connectToDesiredNetwork may report again. Flashes on rows 2, 3 and 4 (indexes 1 to 3)
        // are cleared first; index 3 exists because the array has four rows.
        if (netConfigWorkingStep == 3) {

            ((Button) getView()
                    .findViewById(
                            networkConfigStepIds[netConfigWorkingStep - 1])
                    .findViewById(R.id.network_config_step_number_img))
                    .clearAnimation();

            ((Button) getView()
                    .findViewById(
                            networkConfigStepIds[netConfigWorkingStep - 2])
                    .findViewById(R.id.network_config_step_number_img))
                    .clearAnimation();

            ((Button) getView()
                    .findViewById(
                            networkConfigStepIds[netConfigWorkingStep])
                    .findViewById(R.id.network_config_step_number_img))
                    .clearAnimation();
        }


        // Step 0 has no finished row, so only the working row below is painted.
        if (netConfigWorkingStep > 0) {
            View finishedNetConfigStep = getView().findViewById(
                    networkConfigStepIds[netConfigWorkingStep - 1]);
            ((Button) finishedNetConfigStep
                    .findViewById(R.id.network_config_step_number_img))
                    .clearAnimation();
            if (isDeviceAdded) {

                ((Button) finishedNetConfigStep
                        .findViewById(R.id.network_config_step_number_img))
                        .setBackgroundResource(R.drawable.round_green_bg);
                finishedNetConfigStep.findViewById(
                        R.id.net_config_step_fail_lyt).setVisibility(View.GONE);
                finishedNetConfigStep
                        .setBackgroundColor(getResources().getColor(
                                R.color.network_config_bgcolor));
                finishedNetConfigStep
                        .findViewById(R.id.net_config_top_seperator)
                        .setBackgroundColor(
                                getResources().getColor(
                                        R.color.network_config_bgcolor));
                finishedNetConfigStep
                        .findViewById(R.id.net_config_bottom_seperator)
                        .setBackgroundColor(
                                getResources().getColor(
                                        R.color.network_config_bgcolor));
            } else {
                boolean devicePresent = true;
                // Device presence matters only at step 4; every other step takes it as present.
                if (netConfigWorkingStep == 4 && getService() != null) {
                    devicePresent = getService().getWrtsiEvidence()
                            .checkDeviceIsLive(currentSoftApDeviceId);
                }

                // At step 4 with the device not live and a configuringDevice kept, the red drawing
                // is skipped entirely and the proxy query below follows instead.
                if (netConfigWorkingStep != 4 || devicePresent
                        || configuringDevice == null) {
                    ((Button) finishedNetConfigStep
                            .findViewById(R.id.network_config_step_number_img))
                            .setBackgroundResource(R.drawable.round_red_bg);
                    if (netConfigWorkingStep != 1) {

                        // At step 4 with no live device, the number is shown green even though the
                        // failure text stays visible.
                        if (netConfigWorkingStep == 4 && getService() != null) {
                            boolean devicePresence = getService()
                                    .getWrtsiEvidence().checkDeviceIsLive(currentSoftApDeviceId);
                            if (!devicePresence) {
                                ((Button) finishedNetConfigStep
                                        .findViewById(R.id.network_config_step_number_img))
                                        .setBackgroundResource(R.drawable.round_green_bg);
                            }
                        }

                        finishedNetConfigStep.findViewById(
                                R.id.net_config_step_fail_lyt).setVisibility(View.VISIBLE);
                        // The scroll runs after layout through post. A row at Y 400 scrolls the
                        // panel by 410 pixels.
                        int scrollY = (int) (finishedNetConfigStep.getY() + 10);
                        final ScrollView autoConfigScrollView = (ScrollView) getView()
                                .findViewById(
                                        R.id.wrtsi_auto_config_alert_scroll_view);
                        autoConfigScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                autoConfigScrollView.scrollBy(0, scrollY);
                            }
                        });
                    }

                    finishedNetConfigStep.setBackgroundColor(Color.WHITE);
                    finishedNetConfigStep
                            .findViewById(R.id.net_config_top_seperator)
                            .setBackgroundColor(
                                    getResources().getColor(
                                            R.color.Somfy_button_gray));
                    finishedNetConfigStep
                            .findViewById(R.id.net_config_bottom_seperator)
                            .setBackgroundColor(
                                    getResources().getColor(
                                            R.color.Somfy_button_gray));

                    // Index 2 or 0 means a failure at step 3 or step 1. The return leaves no
                    // working row and no enabled button.
                    if ((netConfigWorkingStep - 1) == 2 || (netConfigWorkingStep - 1) == 0) {
                        return;
                    }
                }
            }
        }
        // Step 4 is the last, so the button becomes the user's way out.
        if (netConfigWorkingStep == 4) {
            ((Button) getView().findViewById(R.id.net_config_btn))
                    .setEnabled(true);
            if (isDeviceAdded) {

                if (SomfyApplication.isAppInDemoMode()) {

                    ((Button) getView().findViewById(R.id.net_config_btn))
                            .setText(R.string.continue_txt);
                    ((CustomButton) getView()
                            .findViewById(R.id.net_config_btn))
                            .changeButtonBackground(0);

                } else {

                    // Outside demo mode, add mode or the standalone activity first checks
                    // firmware. The last row flashes and the button reads working until the
                    // firmware callbacks relabel it and attach the click listener.
                    if (reqCode == ADD_MYLINK
                            || getActivity() instanceof WrtsiNetworkSettingsActivity) {

                        getDeviceFirmwareInfo();

                        View finishedNetConfigStep = getView().findViewById(
                                networkConfigStepIds[netConfigWorkingStep - 1]);
                        ((Button) finishedNetConfigStep
                                .findViewById(R.id.network_config_step_number_img))
                                .setBackgroundResource(R.drawable.round_green_bg);

                        Animation flashAnimation = AnimationUtils.loadAnimation(
                                getActivity(), R.anim.flash_anim);
                        ((Button) finishedNetConfigStep
                                .findViewById(R.id.network_config_step_number_img))
                                .startAnimation(flashAnimation);

                        ((Button) getView().findViewById(R.id.net_config_btn))
                                .setText(R.string.working);
                        ((CustomButton) getView()
                                .findViewById(R.id.net_config_btn))
                                .changeButtonBackground(3);

                        // Returns before the click listener is attached; the firmware callbacks or
                        // getDeviceFirmwareInfo attach it.
                        return;
                    } else {
                        ((Button) getView().findViewById(R.id.net_config_btn))
                                .setText(R.string.continue_txt);
                        ((CustomButton) getView()
                                .findViewById(R.id.net_config_btn))
                                .changeButtonBackground(0);
                    }
                }

            } else {
                // With no configuringDevice there is nothing left to try, so the only way forward
                // offered is Restart wizard, which onClick handles by leaving the screen.
                if (configuringDevice == null) {

                    ((CustomButton) getView()
                            .findViewById(R.id.net_config_btn))
                            .changeButtonBackground(5);
                    ((Button) getView().findViewById(R.id.net_config_btn))
                            .setText(R.string.restart_wizard);
                } else {
                    if (getService() != null) {
                        SomfyLog.d(TAG, "proxy device "
                                + configuringDevice.getId()
                                + "  send Get config command");
                        // The answer arrives through the flow that writes the device record, or
                        // through proxyDeviceConfigGetListener on error.
                        getService().getWrtsiEvidence()
                                .getProxyDeviceConfiguration(configuringDevice,
                                        proxyDeviceConfigGetListener);

                        View finishedNetConfigStep = getView().findViewById(
                                networkConfigStepIds[netConfigWorkingStep - 1]);
                        ((Button) finishedNetConfigStep
                                .findViewById(R.id.network_config_step_number_img))
                                .setBackgroundResource(R.drawable.round_green_bg);

                        Animation flashAnimation = AnimationUtils.loadAnimation(
                                getActivity(), R.anim.flash_anim);
                        ((Button) finishedNetConfigStep
                                .findViewById(R.id.network_config_step_number_img))
                                .startAnimation(flashAnimation);

                    }

                }
            }
            ((Button) getView().findViewById(R.id.net_config_btn))
                    .setOnClickListener(this);
        } else {

            // Steps 0 to 3 end here: the next row is painted green and flashing as the one in
            // progress.
            View workintNetConfigStep = getView().findViewById(
                    networkConfigStepIds[netConfigWorkingStep]);

            ((Button) workintNetConfigStep
                    .findViewById(R.id.network_config_step_number_img))
                    .setBackgroundResource(R.drawable.round_green_bg);

            Animation flashAnimation = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.flash_anim);
            ((Button) workintNetConfigStep
                    .findViewById(R.id.network_config_step_number_img))
                    .startAnimation(flashAnimation);
            return;
        }


    }

    /**
     * Saved only when a device is known, which is the same condition onCreateView uses to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDevice != null) {
            outState.putParcelable(EXTRA_DEVICE, currentDevice);
            outState.putParcelableArray(EXTRA_SSID_LIST, ssidArray);
        }
    }

    /**
     * Receivers and pending callbacks are removed here. The location listener set in
     * onCreateView is removed in onDestroyView.
     */
    @Override
    public void onDestroy() {
        // In demo mode the demo config runnable is removed. Any pending device-fetch runnables are
        // removed when their handlers were created, so none of them runs against a destroyed
        // fragment.
        super.onDestroy();
        unregisterReceivers();

        if (SomfyApplication.isAppInDemoMode()) {
            demoDevConfigHandler.removeCallbacks(demoDevConfigRunnable);
        }
        if (getDeviceHandler != null) {
            getDeviceHandler.removeCallbacks(getDeviceConfigRunnable);
        }
        if (getSoftApDeviceConfigHandler != null) {
            getSoftApDeviceConfigHandler
                    .removeCallbacks(getSoftApDeviceConfigRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        // getActivity() is read before super.onDestroyView, while the fragment is still attached.
        if (locationListener != null) {
            ((LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
        super.onDestroyView();
    }

    /**
     * The listener is detached before unregistering, so a broadcast already in flight reaches no
     * fragment. unregisterReceiver throws IllegalArgumentException for a receiver not registered,
     * so calls from both onCreateView and onDestroy only log.
     */
    private void unregisterReceivers() {
        if (databaseReceiver != null) {
            databaseReceiver.setDatabaseListener(null);
        }
        try {
            getActivity().unregisterReceiver(databaseReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        unregisterWifichangeReceiver();
    }

    /**
     * Also used alone once the desired Wi-Fi is reached, so later supplicant changes stop driving
     * the steps.
     */
    private void unregisterWifichangeReceiver() {
        try {
            getActivity().unregisterReceiver(wifiBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The database listener is attached here and detached when the fragment is hidden. If the
     * progress panel is still up, as after returning to the screen mid-flow, the screen is kept on
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();
        databaseReceiver.setDatabaseListener(this);
        if (getService() != null) {
            getService().getWrtsiManager().setSoftApListener(this);
        }
        if (getView().findViewById(R.id.net_config_lyt).getVisibility() == View.VISIBLE) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }

    /**
     * The soft AP listener is released only when the panel is hidden, so a config in progress
     * keeps receiving callbacks while stopped.
     */
    @Override
    public void onStop() {
        SomfyLog.v(TAG, "on stop isbound ");
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getView().findViewById(R.id.net_config_lyt) != null) {
            if (getService() != null) {
                if (getView().findViewById(R.id.net_config_lyt).getVisibility() != View.VISIBLE) {
                    getService().getWrtsiManager().setSoftApListener(null);
                }
            }

        }


        // The soft AP id is cached while the service still holds it; bdChangeRunnable and the
        // database handler use it as a fallback.
        if (currentSoftApDeviceId == null) {
            if (getService() != null)
                currentSoftApDeviceId = getService().getConfiguration().getCurrentSoftApDeviceID();
        }
        super.onStop();
    }

    /**
     * The row labels need getView(), so they are set here and not in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeNetworkConfigAlert();
        SomfyLog.v(TAG, " onViewCreated");
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.my_link_icon_img:
                MyLinkIconChooseDialog dialog = new MyLinkIconChooseDialog();
                dialog.setArguments(new Bundle());
                dialog.show(getChildFragmentManager(), "myLinkDialog");
                break;

            case R.id.rts_programming_label:
                // Blocks a second tap until onResumeFocus or onHiddenChanged resets the flag.
                if (btnClicked) {
                    return;
                }
                btnClicked = true;

                if (currentDevice != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("deviceId", currentDevice.getId()
                            .toLong());
                    // The name as currently typed is passed on, so unsaved edits carry into the
                    // programming screen.
                    bundle.putString("ArgsEditDeviceName", ((EditText) getView().findViewById(R.id.my_link_name_txt)).getText().toString().trim());
                    bundle.putBoolean("IsFromEditMode", true);
                    FragmentHolder.setFragment(getActivity(), bundle,
                            FragmentHolder.FragmentTags.RTSProgrammingFragment, true,
                            FragmentHolder.ActionType.add, true);
                }

                break;

            case R.id.skip:
                // Inside Home the screen is a back stack entry; in the standalone activity the
                // activity itself is closed.
                if (getActivity() instanceof Home) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }

                break;
            case R.id.submit:


                if (currentDevice == null) {
                    Toast.makeText(getActivity(), "MyLink not found",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Edit mode saves the name and type, or goes through the network path when on the
                // soft AP. The other modes run the network config, or the simulated version in
                // demo mode.
                if (reqCode == EDIT_MYLINK) {

                    editMyLinkDevice(currentDevice.getId().toLong());
                } else {
                    if (SomfyApplication.isAppInDemoMode()) {
                        showDemoNetconfigView(true);
                    } else {
                        showNetworkConfigView();
                    }

                }
                break;

            case R.id.previous_bottom_btn:

                FragmentHolder.onBackButtonClicked(getActivity(), false);

                break;
            case R.id.net_config_btn:
                // The button's label doubles as state: setNetConfigWorkingStep and the firmware
                // callbacks set it to Restart wizard, Continue or working. Here Restart wizard
                // leaves the screen, and any other label continues to
                // checkMyLinkIsAlreadyConfigured.
                Button netConfigBtn = (Button) v;
                String titleTxt = netConfigBtn.getText().toString();
                if (getActivity() instanceof ProgressShowable) {
                    ((ProgressShowable) getActivity())
                            .setNetworkConfigAlertVisible(false);
                }
                getView().findViewById(R.id.net_config_lyt).setVisibility(
                        View.GONE);
                getActivity().getWindow()
                        .clearFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (titleTxt.equals(getString(R.string.restart_wizard))) {
                    if (reqCode == EDIT_MYLINK) {
                        // In edit mode with more than one device, the screen pops back to the
                        // previous one; with a single device it goes to the remote screen.
                        if (getConfiguration().getDeviceCount() > 1) {
                            getFragmentManager().popBackStack();
                        } else {
                            FragmentHolder
                                    .moveToRemoteFragment(getActivity(), null);
                        }
                        return;
                    }
                    if (getActivity() instanceof Home) {
                        getFragmentManager().popBackStack();
                    } else {
                        getActivity().finish();
                    }
                    return;
                }
                checkMyLinkIsAlreadyConfigured();
                break;
        }

    }

    private void showNetworkConfigView() {
        submitSoftApDeviceSoftAp();
    }

    /**
     * setupDevice copies the form into the device first. An empty key opens dialog 17, whose
     * continue-without answer comes back here with false. Progress then starts at step 0, and the
     * demo runnable advances it.
     */
    private void showDemoNetconfigView(boolean checkPassword) {
        if (setupDevice().getNetConfig().getWifiKey().length() == 0
                && checkPassword) {
            new AlertDialog.Builder(17, 0L)
                    .setTitle(R.string.password_empty)
                    .setMessage(R.string.password_empty_message)
                    .setPositiveButton(R.string.use_password)
                    .setNegativeButton(R.string.continue_without)
                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
            return;
        }

        netConfigWorkingStep = 0;
        if (getActivity() instanceof ProgressShowable) {
            ((ProgressShowable) getActivity())
                    .setNetworkConfigAlertVisible(true);
        }
        getView().findViewById(R.id.net_config_lyt).setVisibility(View.VISIBLE);
        setNetConfigWorkingStep(true);


        demoNetConfigHandler.postDelayed(DemoNetConfigRunnable, 1500);
    }

    /**
     * Edit mode checks the PIN first. A four-digit PIN that differs from the stored one, while the
     * stored cfg_device flag is true, needs confirmation through dialog 4. Otherwise the PIN is
     * saved or kept and the config is sent. Add and restore modes send at once.
     */
    private void submitSoftApDeviceSoftAp() {
        try {

            if (reqCode == EDIT_MYLINK) {
                int pin = 0;
                try {
                    // A PIN that fails to parse stays 0 and falls into the out-of-range alert
                    // below.
                    pin = Integer.parseInt(devicePin.getText().toString()
                            .trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // Only 1000 to 9999 pass. "0123" parses to 123 and is rejected; "1234" is
                // accepted.
                if (pin > 999 && pin < 10000) {

                    if (pin != prefs.getInt("device_pin", 0)) {
                        if (prefs.getBoolean("cfg_device", false)) {
                            // The new PIN rides in the dialog's long argument and returns as
                            // deviceId in onClick case 4.
                            new AlertDialog.Builder(4, pin)
                                    .setTitle(R.string.warning_txt_msg)
                                    .setMessage(
                                            R.string.wrtsi_edit_pin_update_msg_)
                                    .setPositiveButton(R.string.ok)
                                    .setNegativeButton(R.string.cancel)
                                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);

                        } else {
                            SomfyLog.i(TAG,
                                    "Changed app PIN. without local config.");
                            // commit writes synchronously, so the PIN is stored before
                            // sendSoftApConfig reads the form.
                            prefs.edit().putInt("device_pin", pin)
                                    .putBoolean("cfg_device", false).commit();
                            sendSoftApConfig(true);
                        }

                    } else {
                        sendSoftApConfig(true);
                    }

                } else {
                    new AlertDialog.Builder()
                            .setTitle(R.string.warning_txt_msg)
                            .setMessage(R.string.pin_update_not_changed_digit)
                            .setPositiveButton(R.string.ok)
                            .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
                }

            } else {
                sendSoftApConfig(true);
            }

        } catch (NumberFormatException e) {
            new AlertDialog.Builder().setTitle(R.string.pin_update_title)
                    .setMessage(R.string.pin_wrong)
                    .setPositiveButton(R.string.ok)
                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
        }
    }

    /**
     * Decides whether a database broadcast finishes the flow. It needs a bound service and a known
     * soft AP id. The event is acted on only once the phone is on the desired Wi-Fi. Depending on
     * the branch, the device record is looked up and step 4 is drawn as success, or as failure if
     * the record is missing.
     */
    @Override
    public void onDatabaseChangedEvent(final String action) {
        SomfyLog.d(TAG, "onDatabaseChangedEvent - Action : " + action);

        if (getActivity() == null) {
            return;
        }

        if (getService() == null) {
            // Replayed in onServiceBounded once the service is available.
            isDeviceDBChanged = true;
            SomfyLog.d(TAG, "1>>>>>>>>>>>>>>>onDatabaseChangedEvent - return : ");
            return;
        }


        if (currentSoftApDeviceId != null) {
            // While not yet on the chosen network, a device record that appears at step 3 or later
            // is removed with its schedules and scenes, live data is cleared, and the event is
            // dropped.
            if (!connectedDesiredWifi) {

                if (getService() != null) {
                    if (netConfigWorkingStep >= 3) {
                        getService()
                                .getConfiguration()
                                .deleteDeviceSchedules(
                                        currentSoftApDeviceId);
                        getService()
                                .getConfiguration()
                                .deleteDeviceScenes(
                                        currentSoftApDeviceId);
                        getService()
                                .getConfiguration()
                                .deleteDevice(currentSoftApDeviceId);
                        getService().getWrtsiEvidence().clearLiveData();
                    }
                }

                SomfyLog.d(TAG, "3>>>>>>>>>>>>>>>onDatabaseChangedEvent - return : ");
                return;
            } else {
                if (shouldDbChangeTrigger) {
                    shouldDbChangeTrigger = false;

                    SomfyLog.d(TAG, "4>>>>>>>>>>>>>>>onDatabaseChangedEvent - return : ");
                }
                // Marks the device as present, so a pending bdChangeRunnable cannot fail the flow.
                deviceAlreadyAdded = true;
            }

        } else {
            SomfyLog.d(TAG, "2>>>>>>>>>>>>>>>onDatabaseChangedEvent - return : ");
            return;
        }
        if (!isAdded()) {
            return;
        }
        // The isRunningOnChrome path finishes on any such event. The normal path needs the first
        // step to have succeeded and the last step drawn as succeeded. It also needs a broadcast
        // to have been seen, or no broadcast check to be running. Otherwise the event counts only
        // when step 4's panel is already showing.
        if (Utils.isRunningOnChrome()) {
            // The 15 second fallback is cancelled, since this event settles the outcome.
            dbChangeHandler.removeCallbacks(bdChangeRunnable);
            broadcastReceived = false;
            netConfigWorkingStep = 4;
            currentDevice = getService().getConfiguration().getDeviceById(currentSoftApDeviceId);
            if (currentDevice == null) {
                setNetConfigWorkingStep(false);
                return;
            }
            setNetConfigWorkingStep(true);
        } else if (netConfigFailed && firstStepSucceed) {
            if (broadcastReceived || !broadcastReceiverTriggered) {
                dbChangeHandler.removeCallbacks(bdChangeRunnable);
                broadcastReceived = false;
                if (getActivity() instanceof ProgressShowable) {
                    ((ProgressShowable) getActivity())
                            .setProgressBarVisibility(View.GONE);
                }
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
                }
                netConfigWorkingStep = 4;
                currentDevice = getService().getConfiguration().getDeviceById(currentSoftApDeviceId);
                if (currentDevice == null) {
                    setNetConfigWorkingStep(false);
                    return;
                }
                setNetConfigWorkingStep(true);
            }
            SomfyLog.d(TAG, "5>>>>>>>>>>>>>>>onDatabaseChangedEvent - return netConfigWorkingStep : " + netConfigWorkingStep);
        } else {

            if (netConfigWorkingStep == 4) {
                View autoConfigView = getView().findViewById(
                        R.id.net_config_lyt);
                if (autoConfigView.getVisibility() == View.VISIBLE) {
                    netConfigWorkingStep = 4;
                    currentDevice = getService().getConfiguration().getDeviceById(currentSoftApDeviceId);
                    if (currentDevice == null) {
                        setNetConfigWorkingStep(false);
                        return;
                    }
                    setNetConfigWorkingStep(true);
                    SomfyLog.d(TAG, "6>>>>>>>>>>>>>>>onDatabaseChangedEvent - return netConfigWorkingStep : " + netConfigWorkingStep);
                }
            }
        }

    }

    /**
     * Reached from the Continue button. Inside Home, restore opens the old-device chooser and edit
     * returns to the remote screen. Otherwise a device with no programmed channel, an empty name,
     * and no scenes or schedules counts as fresh. A fresh device goes to the firmware wizard when
     * an update is pending, or else to the naming screen. Any other device opens dialog 11
     * offering Continue or Erase.
     */
    private void checkMyLinkIsAlreadyConfigured() {
        SomfyLog.d(TAG, "soft ap device =" + currentDevice);

        if (currentDevice == null) {

            if (currentSoftApDeviceId != null) {
                // Falls back to the record stored under the soft AP id when no device was fetched.
                currentDevice = getService().getConfiguration().getDeviceById(currentSoftApDeviceId);
            }

        }
        SomfyLog.d(TAG, "soft ap device =" + currentDevice);
        if (currentDevice != null) {
            if (getActivity() instanceof Home) {
                if (reqCode == RESTORE_MYLINK) {
                    openWrtsiChooser(R.string.wrtsi_select_old, RESTORE_MYLINK);
                    return;
                } else if (reqCode == EDIT_MYLINK) {
                    FragmentHolder.moveToRemoteFragment(getActivity(), null);
                    return;
                }
            }
            boolean isProgrammed = false;
            // One programmed channel is enough to treat the device as already in use.
            for (Channel channel : currentDevice.getChannels()) {
                if (channel.isProgrammed()) {
                    isProgrammed = true;
                    break;
                }
            }
            int scenesCount = 0;
            if (getConfiguration() != null) {
                scenesCount = getConfiguration().getDeviceSceneCount(
                        currentDevice.getId());
            }
            int schedulesCount = 0;
            if (getConfiguration() != null) {
                schedulesCount = getConfiguration().getDeviceTEventsCount(
                        currentDevice.getId());
            }
            SomfyLog.d("WrtsiNetworkSettingsFragment", "Is Programmed="
                    + isProgrammed + " ID=" + currentDevice.getId() + " Name="
                    + currentDevice.getName() + " SceneCount=" + scenesCount
                    + " ScheduleCount=" + schedulesCount
                    + " Update available="
                    + (firmwareStatus == 2 || firmwareStatus == 1));
            String deviceName = currentDevice.getName();
            if (TextUtils.isEmpty(deviceName)) {
                // A null name is turned into "", so the length test below cannot throw.
                deviceName = "";
            }
            if (!isProgrammed && deviceName.length() == 0 && scenesCount == 0
                    && schedulesCount == 0) {

                if (firmwareStatus == 2 || firmwareStatus == 1) {

                    showFirmwareUpdateWizard();
                } else {
                    moveToMyLinkScreen();
                }
            } else {
                new AlertDialog.Builder(11, 0L)
                        .setMessage(R.string.already_configured)
                        .setTitle(R.string.message)
                        .setPositiveButton(R.string.continue_txt)
                        .setNegativeButton(R.string.erase)
                        .show(getChildFragmentManager(), ALERT_DIALOG_TAG);

            }
        } else {
            Toast.makeText(getActivity(), "Device Not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the form from the device's config and reported networks. Edit mode keeps the device
     * chosen in onDeviceSelected. When on the soft AP, edit mode also requires the service's soft
     * AP id to match that device, and shows error dialog 9 otherwise. The other modes adopt the
     * device given here.
     */
    @Override
    public void onDeviceConfigGet(final Device device,
                                  final List<SoftApWifiNetworks> ssidList) {
        if (getActivity() == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        SomfyLog.d(TAG, "onDeviceConfigGet - Device : " + device + " ssidList : " + ssidList);
        if (getActivity() instanceof ProgressShowable) {
            ((ProgressShowable) getActivity())
                    .setProgressBarVisibility(View.GONE);
            if (reqCode == EDIT_MYLINK) {
                if (!isSingleDevice) {
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
                }
            } else if (reqCode == ADD_MYLINK) {
                ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
            }

        }
        // Closes the searching dialog shown while the config was requested.
        AlertDialog.dismissDialog(getChildFragmentManager(), ALERT_DIALOG_TAG);
        if (reqCode == EDIT_MYLINK) {
            alreadyDeviceConfigFetched = false;
            if (isMyLinkInSoftAp) {

                DeviceID softApDevice = getConfiguration().getCurrentSoftApDeviceID();

                boolean canContinue = (softApDevice != null && softApDevice.toLong() == currentDevice.getId().toLong()) ? true : false;
                Log.d("WrtsiNetworkSettingsFragment", "softApDevice : " + softApDevice + " \ncurrentDevice : " + currentDevice + " canContinue : " + canContinue);
                if (!canContinue) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(9, 0L);
                    dialogBuilder.setTitle(R.string.error);
                    dialogBuilder.setMessage(R.string.edit_my_link_error_msg);
                    dialogBuilder.setPositiveButton(R.string.ok);
                    dialogBuilder
                            .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
                    return;
                }

            }
        } else {
            currentDevice = device;
        }
        ssidArray = new SoftApWifiNetworks[ssidList.size()];
        ssidArray = ssidList.toArray(ssidArray);
        SomfyLog.i(TAG, "on device config get" + device);
        // Reset here and recomputed by the runnable below.
        ssidIndex = -1;
        // runOnUiThread runs at once when already on the main thread, as for the demo and restore
        // callers, and posts otherwise.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Enabled both here and at the end of the runnable, so submit becomes usable once
                // the form is filled.
                getView().findViewById(R.id.submit).setEnabled(true);
                ssidAdapter.clear();
                NetConfig netConfig = device.getNetConfig();
                // Null entries and blank names are skipped. ssidIndex ends on the last adapter
                // entry whose name equals the configured SSID. For reported names A, "" and B with
                // B configured, the adapter holds A and B and ssidIndex is 1.
                for (int i = 0; i < ssidList.size(); i++) {
                    SoftApWifiNetworks wifiNetwork = ssidList.get(i);
                    if (wifiNetwork != null) {
                        Log.d("WrtsiNetworkSettingsFragment", "Configured Network : " + netConfig.getSSID() + " SoftApWifiNetworks : " + wifiNetwork);
                        if (!TextUtils.isEmpty(wifiNetwork.getSsidName())) {
                            ssidAdapter.add(wifiNetwork);
                            if (wifiNetwork.getSsidName().equals(netConfig.getSSID())) {
                                ssidIndex = ssidAdapter.getCount() - 1;
                            }
                        }
                    }
                }
                SomfyLog.d(TAG, "ssidIndex : " + ssidIndex);
                ((TextView) getView().findViewById(R.id.spinner_empty_txt)).setText("");

                // Codes 0 none, 1 WPA, 2 WEP, and any other value WPA2; setupDevice writes back 0,
                // 1, 2 and 3.
                if (netConfig.getSecurityType() == 0) {

                    ((RadioGroup) getView().findViewById(
                            R.id.wrtsi_setting_wifi_security_type_radio_group)).check(R.id.wifi_security_none_radio_btn);
                } else if (netConfig.getSecurityType() == 2) {
                    ((RadioGroup) getView().findViewById(
                            R.id.wrtsi_setting_wifi_security_type_radio_group)).check(R.id.wifi_security_wep_radio_btn);
                } else if (netConfig.getSecurityType() == 1) {
                    ((RadioGroup) getView().findViewById(
                            R.id.wrtsi_setting_wifi_security_type_radio_group)).check(R.id.wifi_security_wpa_radio_btn);
                } else {
                    ((RadioGroup) getView().findViewById(
                            R.id.wrtsi_setting_wifi_security_type_radio_group)).check(R.id.wifi_security_wpa2_radio_btn);
                }

                if (reqCode == EDIT_MYLINK && ssidList.isEmpty()) {
                    // keep the configured ssid selectable when no network was reported
                    ssidList.add(new SoftApWifiNetworks(
                            device.getNetConfig().getSSID(), null));
                    ssidAdapter.add(new SoftApWifiNetworks(device
                            .getNetConfig().getSSID(), null));
                    ssidIndex = 0;
                }
                // "Others" is always the last entry; onSsidItemSelected treats the last position
                // as the request for a manual SSID.
                ssidAdapter.add(new SoftApWifiNetworks("Others", null));
                ssidAdapter.notifyDataSetChanged();
                if (!ssidList.isEmpty() && ssidIndex != -1) {
                    getView().findViewById(R.id.spinner_empty_txt).setVisibility(View.GONE);
                    ((Spinner) getView().findViewById(R.id.ssid_selector)).setSelection(ssidIndex);
                }
                // The configured SSID is shown as manual text; getManualSsid returns it while that
                // view is visible.
                if (ssidIndex == -1) {
                    ((TextView) getView().findViewById(R.id.spinner_empty_txt)).setText(device.getNetConfig().getSSID());
                }
                ((TextView) getView().findViewById(R.id.wifi_password))
                        .setText(netConfig.getWifiKey());

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // The PIN comes from app preferences, not from the device; 0 when none was ever
                // stored.
                int pin = prefs.getInt("device_pin", 0);
                devicePin.setText(pin + "");

                // Connection type 0 is DHCP and hides the static fields. Checking the static
                // button fires onCheckedChanged, which shows them.
                if (netConfig.getConnectionType() == 0) {
                    ((RadioButton) getView().findViewById(R.id.dhcp_radio_btn))
                            .setChecked(true);
                    getView().findViewById(R.id.static_settings).setVisibility(
                            View.GONE);
                } else {
                    ((RadioButton) getView().findViewById(
                            R.id.static_radio_btn)).setChecked(true);
                }
                ((TextView) getView().findViewById(R.id.ip)).setText(netConfig
                        .getIp());
                ((TextView) getView().findViewById(R.id.netLength))
                        .setText(netConfig.getNetworkMask() + "");
                ((TextView) getView().findViewById(R.id.gateway))
                        .setText(netConfig.getGateway());
                ((TextView) getView().findViewById(R.id.dns)).setText(netConfig
                        .getDns());

                getView().findViewById(R.id.submit).setEnabled(true);

            }
        });
        // An empty list while joined to the soft AP brings up the no-SSID alert. Without the soft
        // AP it says nothing.
        if (ssidList.isEmpty()) {
            if (isWifiConnectedtoSoftAp()) {
                new AlertDialog.Builder()
                        .setTitle(R.string.message)
                        .setMessage(getString(R.string.no_ssid_alert_msg))
                        .setPositiveButton(R.string.ok)
                        .show(getFragmentManager(), ALERT_DIALOG_TAG);
            }
        }


    }

    /**
     * Result of step 1. The soft AP listener is detached first, so later replies are not routed
     * here. On success, row 1 turns green and row 2 flashes. On the isRunningOnChrome path, step 2
     * is also drawn green and step 3 red, waiting for onSoftApDisconnectedInChroumAp to redraw it.
     * On failure, row 1 turns red.
     */
    @Override
    public void onDeviceConfigSet(final boolean isSucceeded) {
        SomfyLog.i(TAG, isSucceeded + " on device config set "
                + currentDevice);
        if (getService() != null) {
            getService().getWrtsiManager().setSoftApListener(null);
        }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {


                if (getActivity() instanceof ProgressShowable) {
                    ((ProgressShowable) getActivity())
                            .setProgressBarVisibility(View.GONE);
                }
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);

                }


                netConfigWorkingStep = 1;
                if (isSucceeded) {
                    firstStepSucceed = true;
                    setNetConfigWorkingStep(true);
                    if (Utils.isRunningOnChrome()) {
                        netConfigWorkingStep = 2;
                        setNetConfigWorkingStep(true);
                        netConfigWorkingStep = 3;
                        setNetConfigWorkingStep(false);
                        if (getService() != null) {
                            getService().getWrtsiEvidence()
                                    .setChroumSoftListener(
                                            WrtsiNetworkSettingsFragment.this);
                        }
                    }
                } else {
                    firstStepSucceed = false;
                    setNetConfigWorkingStep(false);
                }
                if (isSucceeded) {
                    getConfig = true;
                }

                getView().findViewById(R.id.submit).setEnabled(true);

            }
        });

    }

    /**
     * Edit mode with the panel showing fails step 1; edit mode without the panel gets error dialog
     * 9. Add and restore modes always fail step 1.
     */
    @Override
    public void onError(IWrtsiSoftApListener.OperType operType,
                        ErrorType errorType) {
        SomfyLog.d(TAG, operType + " Error Type=" + errorType.name());
        AlertDialog.dismissDialog(getChildFragmentManager(), ALERT_DIALOG_TAG);
        if (getService() != null) {
            getService().getWrtsiManager().setSoftApListener(null);
        }
        if (getActivity() instanceof ProgressShowable) {
            ((ProgressShowable) getActivity())
                    .setProgressBarVisibility(View.GONE);
        }
        if (reqCode == EDIT_MYLINK) {
            if (getView().findViewById(R.id.net_config_lyt).getVisibility() == View.VISIBLE) {
                netConfigWorkingStep = 1;
                firstStepSucceed = false;
                setNetConfigWorkingStep(false);
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(9, 0L);
                dialogBuilder.setTitle(R.string.error);
                dialogBuilder.setMessage(R.string.edit_my_link_error_msg);
                dialogBuilder.setPositiveButton(R.string.ok);
                dialogBuilder
                        .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
            }
        } else {
            netConfigWorkingStep = 1;
            setNetConfigWorkingStep(false);
        }

    }

    /**
     * Sends the form to the device. A null device from setupDevice, because the PIN is not a
     * short, shows the PIN error. An empty key with the check on opens dialog 17. Then the flags
     * and step reset and the panel shows at step 0, and one of three paths follows: a known soft
     * AP id sends at once, a soft AP connection waits for the id, and anything else fails step 1.
     */
    protected void sendSoftApConfig(boolean shouldCheckPassword) {
        Device wrtsiDevice = setupDevice();
        if (wrtsiDevice != null) {
            if (wrtsiDevice.getNetConfig().getWifiKey().length() == 0
                    && shouldCheckPassword) {
                new AlertDialog.Builder(17, 0L)
                        .setTitle(R.string.password_empty)
                        .setMessage(R.string.password_empty_message)
                        .setPositiveButton(R.string.use_password)
                        .setNegativeButton(R.string.continue_without)
                        .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
                return;
            }
            isDeviceDBChanged = false;
            firstStepSucceed = false;
            netConfigFailed = false;
            netConfigWorkingStep = 0;
            // A manual SSID takes priority over the spinner; the Wi-Fi receiver watches for
            // whichever name is chosen.
            if (getManualSsid() != null) {
                wifiBroadcastReceiver.setDesiredNetwork(getManualSsid(), false);
            } else {
                SoftApWifiNetworks wifiNetwork = (SoftApWifiNetworks) ((Spinner) getView()
                        .findViewById(R.id.ssid_selector)).getSelectedItem();
                wifiBroadcastReceiver.setDesiredNetwork(wifiNetwork.getSsidName(), false);
            }
            if (getActivity() instanceof ProgressShowable) {
                ((ProgressShowable) getActivity())
                        .setNetworkConfigAlertVisible(true);
            }
            getView().findViewById(R.id.net_config_lyt).setVisibility(
                    View.VISIBLE);
            setNetConfigWorkingStep(true);
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (getActivity() instanceof Home) {
                ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
            }
            // Soft AP mode is set and this fragment listens before the config is sent, so
            // onDeviceConfigSet reaches it.
            if (getService().getConfiguration().getCurrentSoftApDeviceID() != null) {
                getService().getConnectionManager().setSoftApMode(true);
                getService().getWrtsiManager().setSoftApListener(this);
                shouldDbChangeTrigger = true;
                currentDevice = getService().getConfiguration()
                        .getDeviceById(
                                getService().getConfiguration()
                                        .getCurrentSoftApDeviceID());
                currentSoftApDeviceId = getService().getConfiguration()
                        .getCurrentSoftApDeviceID();
                selectedDeviceId = getService().getConfiguration()
                        .getCurrentSoftApDeviceID();
                // The local record, scenes and schedules for this id are removed before sending.
                // onDatabaseChangedEvent looks the device up again by the same id to decide the
                // outcome.
                getService().getConfiguration().deleteDeviceSchedules(
                        currentSoftApDeviceId);
                getService().getConfiguration().deleteDeviceScenes(
                        currentSoftApDeviceId);
                getService().getConfiguration().deleteDevice(
                        currentSoftApDeviceId);
                // Kept from the first submission only, with its id set to the soft AP id, for the
                // proxy fallback at step 4.
                if (configuringDevice == null) {
                    configuringDevice = wrtsiDevice;
                    if (configuringDevice != null) {
                        configuringDevice.setId(currentSoftApDeviceId);
                    }
                }
                getService().getWrtsiManager().setDeviceConfig(wrtsiDevice);
                // onDeviceConfigSet re-enables submit once the device answers.
                getView().findViewById(R.id.submit).setEnabled(false);
                getConfiguration().addDeviceLoaction(currentSoftApDeviceId, wrtsiDevice.getNetConfig());
                SomfyLog.d(TAG, ">>soft ap device id=" + getService().getConfiguration().getCurrentSoftApDeviceID());
            } else if (isWifiConnectedtoSoftAp()) {
                // With the phone on the soft AP but no id yet, onSoftApConfigReceived calls this
                // again with the password check off.
                getService().getWrtsiEvidence().setSoftApConfigListener(this);
            } else {
                netConfigWorkingStep = 1;
                firstStepSucceed = false;
                setNetConfigWorkingStep(false);
            }


        } else {
            new AlertDialog.Builder()
                    .setTitle(R.string.wrtsi_network_settings_error_title)
                    .setMessage(R.string.pin_wrong)
                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
        }

    }

    /**
     * Copies the form into the NetConfig taken from currentDevice and returns currentDevice. It
     * returns null when the PIN is not a valid short. It needs currentDevice to be set and a
     * spinner selection or a manual SSID.
     */
    private Device setupDevice() {
        NetConfig netConfig = currentDevice.getNetConfig();
        if (getManualSsid() != null) {
            netConfig.setSSID(getManualSsid());
        } else {
            SoftApWifiNetworks wifiNetwork = (SoftApWifiNetworks) ((Spinner) getView()
                    .findViewById(R.id.ssid_selector)).getSelectedItem();

            SomfyLog.d(TAG, "setupDevice - wifiNetwork : " + wifiNetwork.getSsidName());
            netConfig.setSSID(wifiNetwork.getSsidName());

        }

        netConfig.setWifiKey(((EditText) getView().findViewById(
                R.id.wifi_password)).getText().toString());
        netConfig.setConnectionType(((RadioButton) getView().findViewById(
                R.id.dhcp_radio_btn)).isChecked() ? 0 : 1);

        // Maps the radios to the codes onDeviceConfigGet reads: WPA 1, WEP 2, WPA2 3, and 0 when
        // none of these is checked.
        int securityType = 0;
        if (((RadioButton) getView().findViewById(R.id.wifi_security_wpa_radio_btn)).isChecked()) {
            securityType = 1;
        } else if (((RadioButton) getView().findViewById(R.id.wifi_security_wep_radio_btn)).isChecked()) {
            securityType = 2;
        } else if (((RadioButton) getView().findViewById(R.id.wifi_security_wpa2_radio_btn)).isChecked()) {
            securityType = 3;
        }
        netConfig.setSecurityType(securityType);

        try {
            // Short.parseShort accepts "1234" but rejects "40000" or any non-digit, and the method
            // then returns null.
            currentDevice.setDevicePin(Short.parseShort(devicePin.getText()
                    .toString()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return null;
        }

        // The static fields are copied only for connection type 1; DHCP keeps whatever values the
        // config already held.
        if (netConfig.getConnectionType() == 1) {
            netConfig.setIp(((TextView) getView().findViewById(R.id.ip))
                    .getText().toString());
            netConfig.setNetworkMask(((TextView) getView().findViewById(
                    R.id.netLength)).getText().toString());
            netConfig.setGateway(((TextView) getView().findViewById(
                    R.id.gateway)).getText().toString());
            netConfig.setDns(((TextView) getView().findViewById(R.id.dns))
                    .getText().toString());
        }

        // 0 and 0 together mean no fix arrived, so the time-zone based location is used when one
        // is available.
        if (lat == 0 && lon == 0) {

            Location loc = Utils.getLocationForTimeZone(getActivity());
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }
        }

        // Stored as float, so some precision is lost compared with the double fields.
        netConfig.setLat((float) lat);
        netConfig.setLon((float) lon);
        SomfyLog.v(TAG, "netConfig - " + netConfig);
        return currentDevice;
    }

    /**
     * Answers from dialogs, selected by the code each dialog was built with. result 0 is the
     * positive button and 1 the negative. deviceId is the long given to the dialog's builder, such
     * as the new PIN for code 4 or the device id for code 14.
     */
    @Override
    public void onClick(int type, int result, long deviceId) {
        switch (type) {
            case 2:
                // Positive asks the device for its config again; any other answer closes the
                // activity.
                if (result == 0) {
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity())
                                .setProgressBarVisibility(View.VISIBLE);
                    }
                    boolean isConnected = getService() != null && getService().getWrtsiEvidence().isSoftApMode(null);
                    getService().getWrtsiManager().getDeviceConfig(
                            Utils.isRunningOnChrome(), isConnected);
                } else {
                    getActivity().finish();
                }
                break;
            case 4: {
                // app PIN update confirmation
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // Confirming stores the new PIN, clears the stored configuration and live data,
                // and resends the config. Cancelling puts the stored PIN back into the field.
                if (result == 0) {
                    SomfyLog.i(TAG, "Changed app PIN. with local config.");
                    setOnViewBackKeyListener();
                    prefs.edit()
                            .putInt("device_pin", (int) deviceId)
                            .putBoolean("cfg_device", false).commit();
                    getService().getConfiguration().clearDB();
                    getService().getWrtsiEvidence().clearLiveData();
                    sendSoftApConfig(true);

                } else {
                    devicePin.setText(Short.toString((short) prefs
                            .getInt("device_pin", 0)));
                    Toast.makeText(getActivity(),
                            R.string.pin_update_not_confirmed, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }
            // Confirming saves the edits for the id the dialog carried. Cancelling leaves: back a
            // screen when there are several devices, or to the remote screen when there is one.
            case 14:
                // edit settings leave confirmation
                if (result == 0) {
                    editMyLinkDevice(deviceId);
                } else if (getConfiguration().getDeviceCount() > 1) {
                    getFragmentManager().popBackStack();
                } else {
                    FragmentHolder.moveToRemoteFragment(getActivity(), null);
                    RemoteLeftMenuFragment.SHOW_MENU = false;
                }
                break;
            case 25:
                // firmware update with erased configuration
                if (result == 0) {
                    showFirmwareUpdateWizard();
                }
                break;
            case Utils.BLOCKED_DEVICE_FOUND_ALERT_CODE:
                // blocked device alert
                if (getActivity() instanceof ProgressShowable) {
                    ((ProgressShowable) getActivity())
                            .setProgressBarVisibility(View.GONE);
                }
                if (getActivity() instanceof Home) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
            // 0 opens the wizard without a new discovery, 1 asks again, and 2 opens the device
            // list.
            case RSSI_CONFIRM_ALERT_REQ_CODE:
                if (result == 0) {
                    if (currentSoftApDeviceId != null) {
                        showFwuUpdateWizard(false);
                    }
                } else if (result == 1) {
                    showRssiVerifyAlert(this);
                } else if (result == 2) {
                    showFwuUpdateDeviceListScreen();
                }
                break;
            // Positive resends the current form to the device.
            case 6:
                if (result == 0) {
                    getService().getWrtsiManager().setDeviceConfig(
                            setupDevice());
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity())
                                .setProgressBarVisibility(View.VISIBLE);
                    }

                }
                break;
            case 7:
                // Answer 1 counts the broadcast as received. When the soft AP device is already
                // stored, the database handler runs again after 10 seconds, so a record written in
                // the meantime is picked up. Any other answer requests the config again.
                if (result == 1) {
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity())
                                .setProgressBarVisibility(View.VISIBLE);
                    }


                    broadcastReceived = true;
                    if (getService().getConfiguration().getDeviceById(getService().getConfiguration().getCurrentSoftApDeviceID()) != null) {
                        deviceAlreadyAdded = true;
                    }
                    if (deviceAlreadyAdded) {
                        // re-check the added device after 10 seconds
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDatabaseChangedEvent("com.belretec.somfy.device");
                            }
                        }, 10000);
                    }
                } else {
                    boolean isConnected = getService() != null && getService().getWrtsiEvidence().isSoftApMode(null);
                    getService().getWrtsiManager().getDeviceConfig(
                            Utils.isRunningOnChrome(), isConnected);
                }

                break;
            case 10:
                // searching dialog cancelled
                if (result == 0) {
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity())
                                .setProgressBarVisibility(View.GONE);
                    }
                    // Cancelling the searching dialog leaves this screen.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case 11:
                // device already configured alert
                if (result == 1) {
                    WrtsiNetworkSettingsActivity.eraseDeviceEnabled = true;
                }
                boolean updateAvailable = firmwareStatus == 2
                        || firmwareStatus == 1;
                Log.d(TAG, "Update available=" + updateAvailable);
                // Only status 1 takes the firmware route, and only while the device is live. Erase
                // warns through dialog 25. Keeping the config goes straight to the wizard for the
                // v2 device configuration, and otherwise asks through dialog 18.
                if (firmwareStatus == 1) {
                    if (!getService().getWrtsiEvidence().checkDeviceIsLive(
                            currentSoftApDeviceId)) {
                        moveToMyLinkScreen();
                        return;
                    }
                    if (result == 1) {
                        new AlertDialog.Builder(25, 0L)
                                .setTitle(R.string.message)
                                .setMessage(
                                        R.string.firmware_erase_config_alert_msg)
                                .setPositiveButton(R.string.ok)
                                .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
                    } else {
                        if (getConfiguration().getDeviceConfigurationById(
                                currentDevice.getId()) == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                            showFirmwareUpdateWizard();
                        } else {
                            new AlertDialog.Builder(18, 0L)
                                    .setTitle(R.string.message)
                                    .setMessage(
                                            R.string.firmware_keep_config_alert_msg)
                                    .setPositiveButton(R.string.install_now)
                                    .setNegativeButton(R.string.not_now)
                                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
                        }

                    }
                } else {
                    moveToMyLinkScreen();
                }
                break;
            // Declining records a firmware reminder on the activity and shows the reminder notice,
            // whose answer then opens the naming screen.
            case 18:
                // firmware update keeping configuration
                if (result == 0) {
                    showFirmwareUpdateWizard();
                } else {
                    ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
                    showFirmwareReminderInfoAlert();
                }
                break;
            case 21:
                // proxy found alert
                if (result == 0) {
                    showFirmwareUpdateWizard();
                } else {
                    ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
                    showFirmwareReminderInfoAlert();
                }
                break;
            // 0 returns to the password field with the keyboard forced open. 1 continues with an
            // empty key, without asking again.
            case 17:
                // empty password alert
                if (result == 0) {
                    ((EditText) getView().findViewById(R.id.wifi_password))
                            .requestFocus();
                    ((InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, 0);
                } else {
                    if (SomfyApplication.isAppInDemoMode()) {
                        showDemoNetconfigView(false);
                        return;
                    }

                    sendSoftApConfig(false);
                }
                break;
            case 22:
                // firmware reminder info alert
                moveToMyLinkScreen();
                break;
        }
    }

    private void showFirmwareReminderInfoAlert() {
        new AlertDialog.Builder(22, 0L)
                .setTitle(R.string.message)
                .setMessage(R.string.firmware_remind_me_info_alert_msg)
                .setPositiveButton(R.string.ok)
                .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
    }

    /**
     * Needs a Home host; the connection status is read from it. An offline device goes back to the
     * remote screen. Off the soft AP, the name is checked, clipped and tagged with the type, saved
     * locally and pushed through the configurator, whose result comes to onSetConfigResult. On the
     * soft AP the network config path runs instead.
     */
    private void editMyLinkDevice(long argsDeviceId) {
        Home mHome = ((Home) getActivity());
        if (!mHome.getDevConnectionStatus(argsDeviceId).equals("Status_Online")) {
            FragmentHolder.moveToRemoteFragment(getActivity(), null);
            return;
        }

        if (!isMyLinkInSoftAp) {

            currentDevice = getService().getConfiguration().getDeviceById(
                    DeviceID.fromLong(argsDeviceId));
        }
        if (currentDevice != null) {

            if (!isMyLinkInSoftAp) {
                String deviceName = ((EditText) getView().findViewById(
                        R.id.my_link_name_txt)).getText().toString().trim();
                if (deviceName.length() == 0) {
                    new AlertDialog.Builder().setTitle(R.string.message)
                            .setMessage(R.string.enter_device_name)
                            .setPositiveButton(R.string.ok)
                            .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
                    return;
                }
                currentDevice.setLastChanUpdateTs((int) (System
                        .currentTimeMillis() / 1000));
                if (getActivity() instanceof ProgressShowable) {
                    ((ProgressShowable) getActivity())
                            .setProgressBarVisibility(View.VISIBLE);
                }
                // Names of 30 characters or more keep their first 29; a 29 character name is
                // unchanged.
                if (deviceName.length() >= 30) {
                    deviceName = deviceName.substring(0, 29);
                }

                if (selectedMyLinkType >= 0) {
                    // "Kitchen" with type 2 becomes "Kitchen:2"; getNameWithoutType and
                    // getTypeFromName read the two parts back.
                    deviceName = deviceName + ":" + selectedMyLinkType;
                }

                currentDevice.setName(deviceName);

                shouldDbChangeTrigger = true;
                // Saved after 200 ms. The service is checked again inside the runnable, since it
                // may have unbound by then.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (getService() != null) {
                            getService().getConfiguration().updateDevice(
                                    currentDevice, false, true);
                            getService().getWrtsiManager().getConfigurator()
                                    .setListener(WrtsiNetworkSettingsFragment.this);
                            getService().getWrtsiManager().getConfigurator()
                                    .updateDevice(currentDevice.getId());
                        }
                    }
                }, 200);
            } else {

                showNetworkConfigView();
            }
        } else {
            Toast.makeText(getActivity(), "Device not found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.dhcp_radio_btn:
                if (isChecked) {
                    getView().findViewById(R.id.static_settings).setVisibility(
                            View.GONE);
                }
                break;

            case R.id.static_radio_btn:
                if (isChecked) {
                    getView().findViewById(R.id.static_settings).setVisibility(
                            View.VISIBLE);
                }
                break;
        }

    }

    /**
     * Opens the naming screen for currentDevice. Its flag is true when the stored device
     * configuration is known and is not the v2 one. When an update is pending, proxy mode is set
     * when the device is not live.
     */
    public void moveToMyLinkScreen() {
        if (currentDevice != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("deviceId", currentDevice.getId().toLong());
            boolean isSomfyV1 = false;

            if (getConfiguration() != null) {
                ProtoConstants.DeviceConfiguration deviceConfiguration = getConfiguration()
                        .getDeviceConfigurationById(currentDevice.getId());
                if (deviceConfiguration != null
                        && deviceConfiguration != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                    isSomfyV1 = true;
                }
            }
            bundle.putBoolean("ExtraSomfyV1Device", isSomfyV1);

            if (firmwareStatus == 2 || firmwareStatus == 1) {
                boolean proxyMode = false;
                if (getService() != null && getService().getWrtsiEvidence() != null) {
                    proxyMode = !getService().getWrtsiEvidence().checkDeviceIsLive(currentSoftApDeviceId);
                }
                bundle.putBoolean("device_update_proxy_mode", proxyMode);
            }
            Log.d("GDEBUG", " moveToMyLinkScreen function ");
            FragmentHolder.setFragment(getActivity(), bundle,
                    FragmentHolder.FragmentTags.WrtsiMyLinkNamingFragment, true,
                    FragmentHolder.ActionType.replace, true);
        } else {
            Toast.makeText(getActivity(), "Device Not found", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Updates the action bar for the current Add/Edit/Restore MyLink request.
     */
    @Override
    protected void onResumeFocus() {
        // The outer if has no braces, so the whole chain below runs only for Home hosts. Edit mode
        // also resets the double-tap guard.
        if (getActivity() instanceof Home)
            if (reqCode == EDIT_MYLINK) {
                btnClicked = false;
                ((Home) getActivity())
                        .setTitle(R.string.edit_mylink_txt);
                if (isSingleDevice) {
                    ((Home) getActivity())
                            .changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
                } else {
                    ((Home) getActivity())
                            .changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
                    ((Home) getActivity()).slidingmenu
                            .setSlidingEnabled(false);
                }
                getView().findViewById(R.id.skip).setVisibility(View.GONE);
                ((Button) getView().findViewById(R.id.submit)).setText(R.string.done);
            } else if (reqCode == RESTORE_MYLINK) {
                ((Home) getActivity())
                        .setTitle(R.string.restore_txt);
                ((Home) getActivity())
                        .changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
            } else if (reqCode == ADD_MYLINK) {
                ((Home) getActivity())
                        .setTitle(R.string.add_txt);
                ((Home) getActivity())
                        .changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
                ((Home) getActivity()).slidingmenu
                        .setSlidingEnabled(false);
            }
    }

    /**
     * Runs any postponed broadcast check, sets soft AP mode and listens for replies. Add and
     * restore modes start a device search after 500 ms, or simulated data after 2 s in demo mode.
     * Edit mode starts the argument device after 5 s. A database event missed earlier is then
     * replayed.
     */
    @Override
    protected void onServiceBounded() {
        try {
            SomfyLog.d("Issue", "onServiceBounded>>>>>>>>>>>" + getView().findViewById(R.id.net_config_lyt).getVisibility() + ">>>>>>>>>>>" + alreadyDeviceConfigFetched);

        } catch (Exception e) {
        }

        if (getServiceCheckListener != null) {
            getServiceCheckListener.onGetService();
        }
        getService().getConnectionManager().setSoftApMode(true);
        getService().getWrtsiManager().setSoftApListener(this);
        if (alreadyDeviceConfigFetched == false) {
            if (reqCode != EDIT_MYLINK) {

                if (SomfyApplication.isAppInDemoMode()) {
                    new AlertDialog.Builder().setTitle(R.string.searching)
                            .setReqCode(10)
                            .setMessage(R.string.search_mylink_device)
                            .setType(4)
                            .setPositiveButton(R.string.cancel)
                            .show(getChildFragmentManager(), ALERT_DIALOG_TAG);

                    demoDevConfigHandler.postDelayed(demoDevConfigRunnable, 2000);
                } else {

                    // Skipped while a dialog is up or the panel is visible, such as after rotation
                    // mid-flow, so a running flow is not restarted.
                    if (getChildFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG) == null && getView().findViewById(R.id.net_config_lyt).getVisibility() != View.VISIBLE) {
                        getDeviceHandler = new Handler();
                        getDeviceHandler
                                .postDelayed(getDeviceConfigRunnable, 500);
                    }
                }
            } else {

                if (getArguments() != null && getChildFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG) == null && getView().findViewById(R.id.net_config_lyt).getVisibility() != View.VISIBLE) {
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
                    }

                    getSoftApDeviceConfigHandler = new Handler();
                    getSoftApDeviceConfigHandler.postDelayed(getSoftApDeviceConfigRunnable, 5000);
                }
            }
        }

        // The missed event only redraws step 3, and only when the phone is on the desired network:
        // success if a soft AP id is known, failure otherwise.
        if (isDeviceDBChanged) {
            if (getView().findViewById(R.id.net_config_lyt) != null && getView().findViewById(R.id.net_config_lyt).getVisibility() == View.VISIBLE) {
                if (netConfigWorkingStep == 3 && connectedDesiredWifi) {
                    netConfigWorkingStep = 3;
                    setNetConfigWorkingStep(currentSoftApDeviceId == null ? false : true);
                }
            }
        }


        // An RSSI check dialog left open needs its listener again on the new service binding.
        if (rssiCheckAlertDialog != null) {
            getService().getWrtsiEvidence().setRssiChangeListener(this);
        }

    }

    /**
     * The searching dialog is closed first. The alert uses its own tag, so later dismissals of the
     * shared tag leave it up; its answer leaves the screen.
     */
    private void blockedDeviceFound(DeviceID deviceID) {
        AlertDialog.dismissDialog(getChildFragmentManager(), ALERT_DIALOG_TAG);
        new AlertDialog.Builder().setReqCode(Utils.BLOCKED_DEVICE_FOUND_ALERT_CODE)
                .setMessage(getString(R.string.blocked_device_message_txt, deviceID.getDeviceId()))
                .setPositiveButton(R.string.ok)
                .show(getChildFragmentManager(),
                        "Block_Device_Alert");
    }

    /**
     * A searching dialog is shown only when none with the shared tag is up. The request is sent
     * with this fragment as the soft AP listener, so onDeviceConfigGet or onError answers.
     */
    private void sendSoftDeviceGetConfigCommand() {
        if (getChildFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG) == null) {
            new AlertDialog.Builder().setTitle(R.string.searching)
                    .setReqCode(10)
                    .setMessage(R.string.search_mylink_device)
                    .setType(4)
                    .setPositiveButton(R.string.cancel)
                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
        }
        boolean isConnected =
                getService() != null && getService().getWrtsiEvidence().isSoftApMode(null);
        SomfyLog.d("PIXEL_Debug", "sendSoftDeviceGetConfigCommand - call getDeviceConfig function");
        getService().getWrtsiManager().setSoftApListener(this);
        getService().getWrtsiManager().getDeviceConfig(Utils.isRunningOnChrome(), isConnected);

    }

    @Override
    public boolean canMoveToPreviousFragment() {
        // Only tablet add mode may step back to the previous fragment.
        if(SomfyApplication.IS_TABLET && reqCode == WrtsiNetworkSettingsFragment.ADD_MYLINK)
            return true;
        return false;
    }


    /**
     * Acts only in edit mode with the progress panel hidden. Unsaved changes, with submit enabled,
     * ask through dialog 14 carrying the device id. Otherwise it leaves: back with several
     * devices, to the remote screen with one.
     */
    @Override
    public void showMoveBackConfirmAlert() {
        boolean isNetConfigLytShown = getView().findViewById(R.id.net_config_lyt).isShown();
        boolean isSubmitBtnEnabled = getView().findViewById(R.id.submit).isEnabled();
        if (reqCode == WrtsiNetworkSettingsFragment.EDIT_MYLINK && !isNetConfigLytShown) {

            if (isMyLinkChanged() && isSubmitBtnEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(14,
                        currentDevice.getId().toLong());
                builder.setTitle(R.string.are_you_sure);
                builder.setMessage(getString(R.string.edit_mylink_settings_confirm_alert_msg));
                builder.setPositiveButton(R.string.ok);
                builder.setNegativeButton(R.string.cancel);
                builder.show(getChildFragmentManager(), ALERT_DIALOG_TAG);
            } else {
                if (getConfiguration().getDeviceCount() > 1) {
                    getFragmentManager().popBackStack();
                } else {
                    FragmentHolder.moveToRemoteFragment(getActivity(), null);
                }
            }

        }
    }
    /**
     * Same as the back-key variant, except that with a single device the Home sliding menu is
     * toggled instead of leaving.
     */
    public void showMoveBackConfirmAlertFromMenu() {
        boolean isNetConfigLytShown = getView().findViewById(R.id.net_config_lyt).isShown();
        boolean isSubmitBtnEnabled = getView().findViewById(R.id.submit).isEnabled();
        if (reqCode == WrtsiNetworkSettingsFragment.EDIT_MYLINK && !isNetConfigLytShown) {

            if (isMyLinkChanged() && isSubmitBtnEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(14,
                        currentDevice.getId().toLong());
                builder.setTitle(R.string.are_you_sure);
                builder.setMessage(getString(R.string.edit_mylink_settings_confirm_alert_msg));
                builder.setPositiveButton(R.string.ok);
                builder.setNegativeButton(R.string.cancel);
                builder.show(getChildFragmentManager(), ALERT_DIALOG_TAG);
            } else {
                if (getConfiguration().getDeviceCount() > 1) {
                    getFragmentManager().popBackStack();
                } else {
                    if (getActivity() instanceof Home) {
                        ((Home) getActivity()).slidingmenu.toggle();
                    }
                }
            }

        }
    }
    /**
     * Opens WRTSI list selection
     *
     * @param instructKey
     * @param reqCode
     */
    private void openWrtsiChooser(int instructKey, int reqCode) {
        // The reqCode parameter shadows the field, so the chooser gets the value passed in.
        Bundle bundle = new Bundle();
        bundle.putInt("instructionKey", instructKey);
        bundle.putInt("reqCode", reqCode);

        // Demo mode has no soft AP id, so the id of currentDevice is used instead.
        if (SomfyApplication.isAppInDemoMode()) {
            bundle.putLong("deviceId", currentDevice.getId().toLong());
        } else {
            bundle.putLong("deviceId", currentSoftApDeviceId.toLong());
        }
        FragmentHolder.setFragment(getActivity(), bundle,
                FragmentHolder.FragmentTags.DeviceSelectFragment, true, FragmentHolder.ActionType.replace,
                true);

    }

    /**
     * Called from the device chooser and, with code 4, from getSoftApDeviceConfigRunnable. Restore
     * rejects picking the current device; otherwise it deletes the picked device's schedules,
     * scenes and record. It then calls updateDeviceId with the current and picked ids and asks the
     * configurator to update the picked id. Code 4 prepares the edit form and fetches the device's
     * config.
     */
    @Override
    public void onDeviceSelected(int reqCode, long deviceId) {
        if (getService() == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        Device cloned = getConfiguration().getDeviceById(DeviceID.fromLong(deviceId));
        if (cloned == null) {
            return;
        }

        boolean isChromeAppInsoftAp = true;
        if (reqCode == RESTORE_MYLINK) {

            if (cloned.getId().equals(currentDevice.getId())) {
                new AlertDialog.Builder().setTitle(R.string.error)
                        .setMessage(R.string.restore_same_device_error)
                        .setPositiveButton(R.string.ok)
                        .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
                return;
            }
            getService().getConfiguration().deleteDeviceSchedules(
                    cloned.getId());
            getService().getConfiguration().deleteDeviceScenes(cloned.getId());
            getService().getConfiguration().deleteDevice(cloned.getId());
            getService().getConfiguration().updateDeviceId(
                    currentDevice.getId(), cloned.getId());
            getService().getWrtsiManager().getConfigurator().updateDevice(cloned.getId());
            new AlertDialog.Builder()
                    .setTitle(R.string.restore_txt)
                    .setMessage(
                            getString(R.string.restore_devices,
                                    currentDevice.getName(), cloned.getName()))
                    .setPositiveButton(R.string.ok)
                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
        } else if (reqCode == 4) {
            currentDevice = cloned;

            showEditDeviceDetails();

            // Edit mode hides the network part of the form; only name, icon and PIN can remain
            // editable.
            getView().findViewById(R.id.network_ssid_main_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.wifi_password_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.network_password_divider).setVisibility(View.GONE);
            getView().findViewById(R.id.network_ssid_divider).setVisibility(View.GONE);
            getView().findViewById(R.id.network_header_textview).setVisibility(View.GONE);
            getView().findViewById(R.id.wrtsi_network_settings_view).setVisibility(View.GONE);

            // On the soft AP only the PIN stays editable, and the config is requested from the
            // device directly.
            if (isWifiConnectedtoSoftAp()) {
                isMyLinkInSoftAp = true;
                setEnabledView(getView().findViewById(R.id.network_ssid_layout), false);
                setEnabledView(getView().findViewById(R.id.ssid_selector), false);
                setEnabledView(getView().findViewById(R.id.wifi_password), false);
                setEnabledView(getView().findViewById(R.id.wrtsi_setting_screen_dhcp_static_radio), false);
                setEnabledView(getView().findViewById(R.id.dhcp_radio_btn), false);
                setEnabledView(getView().findViewById(R.id.static_radio_btn), false);
                setEnabledView(getView().findViewById(R.id.ip), false);
                setEnabledView(getView().findViewById(R.id.netLength), false);
                setEnabledView(getView().findViewById(R.id.gateway), false);
                setEnabledView(getView().findViewById(R.id.dns), false);
                setEnabledView(getView().findViewById(R.id.my_link_pin_txt), true);
                setEnabledView(getView().findViewById(R.id.wrtsi_show_password_chk_box), false);
                setEnabledView(getView().findViewById(R.id.my_link_name_txt), false);
                setEnabledView(getView().findViewById(R.id.my_link_icon_img), false);
                setEnabledView(getView().findViewById(R.id.rts_programming_label), false);

                isChromeAppInsoftAp = (getService() != null && getService().getWrtsiEvidence().isSoftApMode(currentDevice.getId()));
                SomfyLog.d("PIXEL_Debug", "onDeviceSelected - call getDeviceConfig function from " + reqCode + " chromeAppInSoftAp : " + isChromeAppInsoftAp);
                getService().getWrtsiManager().
                        getDeviceConfig(Utils.isRunningOnChrome(), isChromeAppInsoftAp);
            } else {
                // Off the soft AP the name, icon and RTS programming are editable and the network
                // fields are locked.
                isMyLinkInSoftAp = false;

                setEnabledView(getView().findViewById(R.id.my_link_name_txt), true);
                setEnabledView(getView().findViewById(R.id.my_link_icon_img), true);
                setEnabledView(getView().findViewById(R.id.rts_programming_label), true);

                setEnabledView(getView().findViewById(R.id.network_ssid_layout), false);
                setEnabledView(getView().findViewById(R.id.ssid_selector), false);
                setEnabledView(getView().findViewById(R.id.wifi_password), false);
                setEnabledView(getView().findViewById(R.id.wrtsi_setting_screen_dhcp_static_radio), false);
                setEnabledView(getView().findViewById(R.id.dhcp_radio_btn), false);
                setEnabledView(getView().findViewById(R.id.static_radio_btn), false);
                setEnabledView(getView().findViewById(R.id.ip), false);
                setEnabledView(getView().findViewById(R.id.netLength), false);
                setEnabledView(getView().findViewById(R.id.gateway), false);
                setEnabledView(getView().findViewById(R.id.dns), false);
                setEnabledView(getView().findViewById(R.id.my_link_pin_txt), false);
                setEnabledView(getView().findViewById(R.id.wrtsi_show_password_chk_box), false);
                if (SomfyApplication.isAppInDemoMode()) {
                    new Handler().postDelayed(demoDevConfigRunnable, 2000);
                } else {
                    if (getActivity() instanceof Home) {
                        Home mHome = ((Home) getActivity());
                        // An offline device gets a notice whose button returns to the remote
                        // screen; submit is enabled so the user can still leave.
                        if (!mHome.getDevConnectionStatus(deviceId).equals("Status_Online")) {

                            // if device is offline, ask user to connect to the local network
                            if (getActivity() instanceof ProgressShowable) {
                                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
                            }

                            setEnabledView(getView().findViewById(R.id.my_link_name_txt), false);
                            setEnabledView(getView().findViewById(R.id.my_link_icon_img), false);
                            setEnabledView(getView().findViewById(R.id.rts_programming_label), false);
                            setEnabledView(getView().findViewById(R.id.spinner_empty_txt), false);
                            getView().findViewById(R.id.submit).setEnabled(true);
                            new AlertDialog.Builder().setTitle(R.string.message).setMessage("Please connect to your local WiFi network to edit device info")
                                    .setPositiveButton(R.string.ok).setButtonClickListener(new AlertDialog.OnDialogButtonClick() {
                                @Override
                                public void onClick(int reqCode, int btnIndex, long deviceId1) {
                                    FragmentHolder.moveToRemoteFragment(getActivity(), null);
                                }
                            }).show(getChildFragmentManager(), "proxy_local_netwotk_alert");

                        } else {
                            getService().getWrtsiManager().getDeviceConfigForID(cloned);
                        }
                    } else
                        getService().getWrtsiManager().getDeviceConfigForID(cloned);
                }
            }

        }
    }

    /**
     * Reports unsaved edits for the back-navigation checks. The soft AP case always counts as
     * changed. Otherwise a typed name different from the stored one, a different icon type, or a
     * flagged channel change counts.
     */
    private boolean isMyLinkChanged() {
        if (currentDevice == null)
            return false;

        if (isMyLinkInSoftAp)
            return true;

        boolean hasChanged = false;

        hasChanged = !((EditText) getView().findViewById(
                R.id.my_link_name_txt)).getText().toString().equals(
                currentDevice.getNameWithoutType())
                || selectedMyLinkType != currentDevice.getTypeFromName()
                || isChannelChanged;

        return hasChanged;
    }

    /**
     * A disabled view is half transparent. A missing view throws, and the exception is ignored.
     */
    private void setEnabledView(View v, boolean enabled) {

        try {
            v.setEnabled(enabled);
            v.setAlpha(enabled ? 1.0f : 0.5f);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the device name in bold in the instructions and fills the name field. With no type
     * outside the Simu package, the default icon is shown; the v1 icon replaces it when the stored
     * configuration is not v2, including when it is unknown. Otherwise the icon for the type is
     * shown, with the Simu background in that package.
     */
    private void showEditDeviceDetails() {

        if (currentDevice != null) {
            ((TextView) getView().findViewById(R.id.instructions)).setText(Html.fromHtml(
                    getString(R.string.edit_my_link_instruction_msg, "<b>" + currentDevice.getNameWithoutType() + "</b><br><br>")
            ));
            ((EditText) getView().findViewById(
                    R.id.my_link_name_txt)).setText(currentDevice
                    .getNameWithoutType());
            selectedMyLinkType = currentDevice.getTypeFromName();

            boolean isSimu = SomfyApplication.isSimu(getActivity()
                    .getPackageName());

            if (selectedMyLinkType < 0 && !isSimu) {
                ((ImageView) getView().findViewById(R.id.my_link_icon_img))
                        .setImageResource(R.drawable.wrtsi_icon);
                if (getConfiguration() != null) {
                    if (getConfiguration().getDeviceConfigurationById(currentDevice.getId())
                            != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                        ((ImageView) getView().findViewById(R.id.my_link_icon_img))
                                .setImageResource(R.drawable.wrtsi_icon_v1);
                    }
                }

            } else {
                ((ImageView) getView().findViewById(
                        R.id.my_link_icon_img)).setImageResource(Utils.getDeviceIconRes(selectedMyLinkType, isSimu));
                if (isSimu) {
                    ((ImageView) getView().findViewById(
                            R.id.my_link_icon_img)).setBackgroundResource(R.drawable.simu_device_bg);
                }
            }
        } else {
            Toast.makeText(getActivity(), "Device not found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Answer to the rename sent from editMyLinkDevice; the listener is removed first, so it
     * answers once. Only edit mode acts. Success needs a non-IO error type and code 0, and returns
     * to the remote screen flagged as edited. Any other result shows the id and error description.
     */
    @Override
    public void onSetConfigResult(ErrorType errorType, byte errorCode) {
        if (getService() == null) {
            return;
        }
        getService().getWrtsiManager().getConfigurator().setListener(null);
        if (reqCode == EDIT_MYLINK) {
            if (getActivity() instanceof ProgressShowable) {
                ((ProgressShowable) getActivity())
                        .setProgressBarVisibility(View.GONE);
            }
            if (getActivity() instanceof Home) {
                ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
            }
            if (errorType != ErrorType.ET_IO && errorCode == 0) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("ShowMyLink", true);
                bundle.putBoolean(ARGS_DEVICE_EDITED, true);
                FragmentHolder.moveToRemoteFragment(getActivity(), bundle);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder();
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.edit_mylink_settings_error_alert_msg,
                        currentDevice != null ? currentDevice.getId().toString() : "",
                        Utils.getErrorDesc(false, errorCode)));
                builder.setPositiveButton(R.string.ok);
                builder.show(getChildFragmentManager(), ALERT_DIALOG_TAG);
            }
        }
    }

    @Override
    public void onClickMyLinkIconType(int selectedMyLinkType) {
        // Stored for editMyLinkDevice, which appends it to the saved name.
        this.selectedMyLinkType = selectedMyLinkType;
        ((ImageView) getView().findViewById(R.id.my_link_icon_img))
                .setImageResource(Utils.getDeviceIconRes(this.selectedMyLinkType,
                        SomfyApplication.isSimu(getActivity().getPackageName())));
    }

    /**
     * Hiding and showing within Home skips onStart, so the titles and the database listener are
     * handled here. Edit mode also rebuilds the instructions from the name as currently typed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (getActivity() instanceof Home) {
                if (reqCode == EDIT_MYLINK) {
                    btnClicked = false;
                    ((Home) getActivity())
                            .setTitle(R.string.edit_mylink_txt);
                    if (isSingleDevice) {
                        ((Home) getActivity())
                                .changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
                    } else {
                        ((Home) getActivity())
                                .changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
                        ((Home) getActivity()).slidingmenu
                                .setSlidingEnabled(false);
                    }
                    getView().findViewById(R.id.skip).setVisibility(View.GONE);
                    ((Button) getView().findViewById(R.id.submit)).setText(R.string.done);
                    String deviceName = ((EditText) getView().findViewById(
                            R.id.my_link_name_txt)).getText().toString();
                    ((TextView) getView().findViewById(R.id.instructions)).setText(Html.fromHtml(
                            getString(R.string.edit_my_link_instruction_msg, "<b>" + deviceName + "</b><br><br>")
                    ));
                } else if (reqCode == RESTORE_MYLINK) {
                    ((Home) getActivity())
                            .setTitle(R.string.restore_txt);
                    ((Home) getActivity())
                            .changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
                } else if (reqCode == ADD_MYLINK) {
                    ((Home) getActivity())
                            .setTitle(R.string.add_txt);
                    ((Home) getActivity())
                            .changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
                }
            }
            databaseReceiver.setDatabaseListener(this);
        } else {
            databaseReceiver.setDatabaseListener(null);
        }
    }

    /**
     * A device that is not live goes to the naming screen. With active proxy devices,
     * WrtsiNetworkSettingsActivity asks through dialog 21. Several discovered devices open the
     * device list; otherwise the wizard runs. Without a service the count is taken as 1.
     */
    private void showFirmwareUpdateWizard() {
        if (!getService().getWrtsiEvidence()
                .checkDeviceIsLive(currentSoftApDeviceId)) {
            moveToMyLinkScreen();
            return;
        }
        boolean isFoundActiveServerDevices =
                ((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false);

        if (isFoundActiveServerDevices) {
            if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
                new AlertDialog.Builder(21, 0L)
                        .setTitle(R.string.message)
                        .setMessage(R.string.firmware_update_proxy_found_alert_msg)
                        .setPositiveButton(R.string.check_again).setNegativeButton(R.string.not_now)
                        .show(getChildFragmentManager(),
                                "Proxy_Found_Alert_Dialog_TAG");
                return;
            }
        }
        int discoveredDeviceCount = getService() != null ?
                getService().getWrtsiEvidence().getDiscoveredDeviceCount() : 1;
        if (discoveredDeviceCount > 1) {
            showFwuUpdateDeviceListScreen();
            return;
        }
        showFwuUpdateWizard(true);

    }

    /**
     * Errors, such as a null soft AP id, are logged instead of thrown.
     */
    private void showFwuUpdateDeviceListScreen() {
        try {
            Bundle bundle = new Bundle();
            bundle.putLong("Added_soft_ap_Device_id_Args_key", currentSoftApDeviceId.toLong());
            bundle.putBoolean("ExtraFwuUpdateFromAddDevice", true);
            FragmentHolder.setFragment(getActivity(), bundle, FragmentHolder.FragmentTags.UpdateFirmwareFragment, false, FragmentHolder.ActionType.replace, true);
            stopRssiVerifyListener();
        } catch (Exception e) {
            SomfyLog.e("DevTrace", "showFwuUpdateDeviceListScreen - Error " + e.getMessage());
        }
    }

    /**
     * checkDeviceRssiRange may start a signal check and return true, and the wizard then waits for
     * onRssiValueChanged or onRssiValueVerified. Otherwise the wizard is put into its own
     * container, which is shown and tagged, and the host's usual container is restored for later
     * fragment calls.
     */
    private void showFwuUpdateWizard(boolean startDiscovery) {
        try {
            boolean isRssiCheckInProgress = checkDeviceRssiRange(currentSoftApDeviceId, this, startDiscovery);
            if (isRssiCheckInProgress) return;
            FragmentHolder.setContainer(R.id.firmware_wizard_view_pager_container);
            Bundle bundle = new Bundle();
            bundle.putInt("Args_Rts_Program_Wizard_Type", 3);
            bundle.putLong("Args_Update_DeviceID", currentSoftApDeviceId.toLong());
            if (getActivity() instanceof Home) {
                bundle.putBoolean("args_firmware_update_from_add_device", true);
            }
            FragmentHolder.setFragment(getActivity(), bundle, FragmentHolder.FragmentTags.FirmwareUpdateWizard, false, FragmentHolder.ActionType.replace, false);
            getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setTag(FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
            if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
                FragmentHolder.setContainer(R.id.wrtsi_fragment_contailer);
            } else if (getActivity() instanceof Home) {
                FragmentHolder.setContainer(R.id.fragment_container);
            }
        } catch (Exception e) {
            SomfyLog.e("DevTrace", "showFwuUpdateWizard - Error " + e.getMessage());
        }
    }

    /**
     * Only the current soft AP device counts. A null reading proceeds; a numeric one proceeds at
     * 45 or above, so "44" waits and "45" opens the wizard. A non-numeric reading throws into the
     * ignored catch.
     */
    @Override
    public void onRssiValueChanged(DeviceID deviceID, String rssi) {
        try {
            Log.d("DevTrace", "onRssiValueChanged - deviceId : " + deviceID + " rssi : " + rssi);
            if (deviceID.equals(currentSoftApDeviceId)) {
                if (rssi == null) {
                    showFwuUpdateWizard(false);
                } else {
                    int rssiValue = Integer.parseInt(rssi);
                    if (rssiValue >= 45)
                        showFwuUpdateWizard(false);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRssiValueVerified(DeviceID deviceId, int result) {
        // 0 opens the wizard and 1 the device list; other values do nothing.
        if (result == 0) {
            showFwuUpdateWizard(false);
        } else if (result == 1) {
            showFwuUpdateDeviceListScreen();
        }
    }

    /**
     * Lets a caller pass a touch at window coordinates to the show-password box, which is active
     * only while visible. The hit area reaches 30 pixels above the box. With top 500 and bottom
     * 560, y from 471 to 559 hits when x lies strictly between left and right. A hit clicks the
     * box and returns true.
     */
    public boolean checkKeypadMaskTouchRegion(float x, float y) {
        try {
            if (getView().findViewById(R.id.wrtsi_show_password_chk_box).getVisibility() != View.VISIBLE)
                return false;
            Rect hitRect = new Rect();
            ((CheckBox) getView().findViewById(R.id.wrtsi_show_password_chk_box)).getGlobalVisibleRect(hitRect);

            int[] location = new int[2];
            ((CheckBox) getView().findViewById(R.id.wrtsi_show_password_chk_box)).getLocationInWindow(location);
            Point point = new Point(location[0], location[1]);

            Log.d("View_Focus", "checkKeypadMaskTouchRegion - x : " + x + " y : " + y + " hit rect left : " + hitRect.left + " right : " + hitRect.right + " top : " + hitRect.top + " bottom : " + hitRect.bottom);
            Log.d("View_Focus", "Point x : " + point.x + " y : " + point.y + " in in region : " + hitRect.contains((int) x, (int) y));
            if (hitRect.left < x && hitRect.right > x && (hitRect.top - 30) < y && hitRect.bottom > y) {
                getView().findViewById(R.id.wrtsi_show_password_chk_box).performClick();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onSoftApConnectedInChroumAp() {


    }

    /**
     * Returns only when both the view and the activity are gone. The listener is cleared for one
     * use, and leaving the soft AP on this path counts as reaching the desired network.
     */
    @Override
    public void onSoftApDisconnectedInChroumAp() {
        if (getView() == null && getActivity() == null) {
            return;
        }
        if (getService() != null) {
            getService().getWrtsiEvidence().setChroumSoftListener(null);
        }
        connectToDesiredNetwork(true);
    }

    @Override
    public void disconnectFromMyLink() {
        SomfyLog.d(TAG, "DEBUG ISSUE \n disconnectFromMyLink - firstStepSucceed : " + firstStepSucceed);
        // Disconnecting from the device's network means step 2 succeeded, but only after step 1
        // did.
        if (firstStepSucceed) {
            netConfigWorkingStep = 2;
            setNetConfigWorkingStep(true);
        }
    }

    /**
     * Stores the status. After step 1 succeeded and up to step 3, step 3 is drawn with it. On
     * success the Wi-Fi receiver is dropped and a broadcast check starts, postponed until the
     * service binds. Any pending 15 second fallback is cancelled.
     */
    @Override
    public void connectToDesiredNetwork(boolean status) {
        connectedDesiredWifi = status;
        if (firstStepSucceed && netConfigWorkingStep <= 3) {
            netConfigWorkingStep = 3;
            setNetConfigWorkingStep(status);
            broadcastReceiverTriggered = false;
            if (status) {
                unregisterWifichangeReceiver();
                if (getService() != null) {
                    setCheckBroadcastListener();
                } else {
                    getServiceCheckListener = new GetServiceCallBack();
                }
            }

        }
        dbChangeHandler.removeCallbacks(bdChangeRunnable);
    }

    /**
     * Waits up to 35000 ms for a broadcast; the answer comes to checkBroadcastRecived.
     */
    private void setCheckBroadcastListener() {
        getService().getWrtsiEvidence().setBroadcastReceiveListener(this);
        getService().getWrtsiEvidence().checkIsBroadcastReceived(35000L);
        broadcastReceiverTriggered = true;
    }

    /**
     * Marks a broadcast as seen whatever the result. With no broadcast but a stored soft AP
     * device, the device counts as added. Success with the last step drawn as succeeded either
     * finishes at once or waits 15 s for bdChangeRunnable. Any other case fails step 4.
     */
    @Override
    public void checkBroadcastRecived(boolean isBroadcastReceived) {

        SomfyLog.d(TAG, "DEBUG ISSUE \n checkBroadcastRecived - isBroadcastReceived : " + isBroadcastReceived + " netConfigFailed : " + netConfigFailed + " deviceAlreadyAdded : " + deviceAlreadyAdded);
        broadcastReceived = true;
        if (getService() != null && connectedDesiredWifi) {
            if (getService().getWrtsiEvidence() != null) {
                getService().getWrtsiEvidence().setBroadcastReceiveListener(null);
            }

            if (!isBroadcastReceived && currentSoftApDeviceId != null &&
                    (getService().getConfiguration().getDeviceById(currentSoftApDeviceId) != null)) {
                deviceAlreadyAdded = true;
                isBroadcastReceived = true;
            }
            SomfyLog.d(TAG, "DEBUG ISSUE \n checkBroadcastRecived - isBroadcastReceived : " + isBroadcastReceived);
            if (isBroadcastReceived && netConfigFailed) {
                if (deviceAlreadyAdded) {
                    onDatabaseChangedEvent("com.belretec.somfy.device");
                } else {
                    dbChangeHandler.postDelayed(bdChangeRunnable, 15000);
                }
            } else {
                netConfigWorkingStep = 4;
                setNetConfigWorkingStep(false);
            }
        }
    }

    /**
     * The id is now known, so the config is sent without the password prompt, and the listener is
     * cleared for one use.
     */
    @Override
    public void onSoftApConfigReceived(DeviceID deviceId) {
        currentSoftApDeviceId = deviceId;
        selectedDeviceId = deviceId;
        sendSoftApConfig(false);
        getService().getWrtsiEvidence().setSoftApConfigListener(null);
    }

    /**
     * Asks the firmware manager about the stored soft AP device; the answer comes to
     * firmwareUpdateWizardListener. With no service, id or stored device, status becomes 4 and the
     * button offers Restart wizard.
     */
    private void getDeviceFirmwareInfo() {

        if (getService() != null) {

            if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
                ((WrtsiNetworkSettingsActivity) getActivity())
                        .setFirmwareUpdateWizardListener(firmwareUpdateWizardListener);
            } else if (getActivity() instanceof Home) {
                ((Home) getActivity())
                        .setFirmwareUpdateWizardListener(firmwareUpdateWizardListener);
            }

            if (currentSoftApDeviceId != null) {

                Device device = getService().getConfiguration().getDeviceById(
                        currentSoftApDeviceId);
                if (device != null) {
                    getService().getFirmwareManager().checkForUpdate(
                            device);
                    return;
                }
            }
        }
        firmwareStatus = 4;
        ((CustomButton) getView().findViewById(R.id.net_config_btn))
                .changeButtonBackground(5);
        ((Button) getView().findViewById(R.id.net_config_btn))
                .setText(R.string.restart_wizard);
        ((Button) getView().findViewById(R.id.net_config_btn))
                .setOnClickListener(this);
    }

    /**
     * Returns the manual text only while it is visible, not empty and not the "not set" text; any
     * exception gives null.
     */
    private String getManualSsid() {
        try {
            if (getView().findViewById(R.id.spinner_empty_txt).getVisibility() == View.VISIBLE) {
                String ssidTxt = ((TextView) getView().findViewById(R.id.spinner_empty_txt)).getText().toString();
                if (!TextUtils.isEmpty(ssidTxt) && !ssidTxt.equals(getString(R.string.not_set))) {
                    SomfyLog.d(TAG, "getManualSsid - ssidTxt : " + ssidTxt);
                    return ssidTxt;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Called with the position of the tapped drop-down row. The last row opens dialog 27 for a
     * typed SSID and security choice. OK stores both and clears ssidIndex. Cancel clears the
     * manual text only when no valid one was already set. Any other row clears the manual text and
     * selects the row.
     */
    private void onSsidItemSelected(int selectedItem) {
        if (getView() == null) return;
        // the last item is "Others", which asks for a manual ssid
        if (selectedItem == (ssidAdapter.getCount() - 1)) {
            new AlertDialog.Builder(27, 0L).setMessage(
                    getString(R.string.enter_ssid))
                    .setPositiveButton(R.string.ok)
                    .setNegativeButton(R.string.cancel, 3)
                    .setType(3)
                    .setDefaultStyle(false)
                    .setEditableAlertButtonClickListener(
                            new AlertDialog.OnEditableDialogButtonClick() {

                                @Override
                                public void onClick(int reqCode, int btnIndex,
                                                    String typedText, int checkId) {
                                    if (btnIndex == 0) {

                                        ssidIndex = -1;
                                        ((TextView) getView().findViewById(R.id.spinner_empty_txt)).setVisibility(View.VISIBLE);
                                        ((TextView) getView().findViewById(R.id.spinner_empty_txt)).setText(typedText);
                                        ((RadioGroup) getView().findViewById(
                                                R.id.wrtsi_setting_wifi_security_type_radio_group)).check(checkId);
                                    } else if (getManualSsid() == null) {
                                        ((TextView) getView().findViewById(R.id.spinner_empty_txt)).setText("");
                                        getView().findViewById(R.id.spinner_empty_txt).setVisibility(View.GONE);
                                    }
                                }
                            }).show(getFragmentManager(),
                    ALERT_ENTER_SSID_TAG);

        } else {
            ((TextView) getView().findViewById(R.id.spinner_empty_txt)).setText("");
            getView().findViewById(R.id.spinner_empty_txt).setVisibility(View.GONE);
            ssidIndex = selectedItem;
            ((Spinner) getView().findViewById(R.id.ssid_selector)).setSelection(ssidIndex);
        }
        hideSpinnerDropDown((Spinner) getView().findViewById(R.id.ssid_selector));
    }

    /**
     * onDetachedFromWindow is protected, so it is found with getDeclaredMethod and called after
     * setAccessible; it closes the open drop-down here. Failures are only logged.
     */
    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Work to run once the service is bound, used when the desired network is reached before
     * binding.
     */
    private interface GetServiceListener {
        void onGetService();
    }

    /**
     * Clears itself before running, so the broadcast check starts once.
     */
    private class GetServiceCallBack implements GetServiceListener {

        @Override
        public void onGetService() {
            getServiceCheckListener = null;
            if (getService() != null) {
                setCheckBroadcastListener();
            }
        }
    }

    /**
     * Draws each network's name and signal label. Each row's click goes to onSsidItemSelected with
     * the position stored in its tag.
     */
    private class CustomSpinnerAdapter extends ArrayAdapter<SoftApWifiNetworks> {


        public CustomSpinnerAdapter(Context context, int textViewResourceId,
                                    int id, List<SoftApWifiNetworks> objects) {
            super(context, textViewResourceId, id, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused. Otherwise the row is inflated without a parent, since it
            // is returned to the spinner.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_text_view, null);
            }
            SoftApWifiNetworks spinnerItem = getItem(position);
            TextView txt = ((TextView) convertView.findViewById(R.id.ssid_name_txt));
            txt.setText(spinnerItem.getSsidName());
            txt.setTag(position);
            txt.setGravity(Gravity.LEFT | Gravity.CENTER);
            convertView.setTag(position);

            txt = (TextView) convertView.findViewById(R.id.ssid_rssi_range_txt);
            try {
                // A missing or non-numeric RSSI hides the label. 48 and above is Excellent in
                // green, 32 to 47 Good in yellow, and below 32 Poor in red; 40 shows "Good (40)".
                int rssi = Integer.parseInt(spinnerItem.getRssi());
                txt.setTextColor(Color.RED);
                String rssiTxt = "Poor";
                if (rssi >= 48) {
                    rssiTxt = "Excellent";
                    txt.setTextColor(getResources().getColor(R.color.green));
                } else if (rssi >= 32 && rssi <= 47) {
                    rssiTxt = "Good";
                    txt.setTextColor(getResources().getColor(R.color.yellow));
                }
                txt.setText(rssiTxt + " (" + rssi + ")");
                txt.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                txt.setVisibility(View.GONE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the boxed position set above, so the cast unboxes it.
                    onSsidItemSelected((int) v.getTag());
                }
            });
            return convertView;
        }

    }

}
