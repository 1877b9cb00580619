/*
 * Shows a firmware-update screen that lists the host activity's firmware entries, split into
 * devices still to update and devices already current, and starts updates for them. Once the
 * service is bound, a runnable either asks the host (Home or WrtsiNetworkSettingsActivity) to
 * rescan or draws the list it already holds. The host then pushes rows in through
 * showDeviceFirmwareInfoView and removeFirmwareFromView, and WrtsiEvidence callbacks add or drop
 * live devices and deliver RSSI readings. Update clicks go through onUpdateButtonClicked, which
 * may warn about signal strength, wait for an RSSI check, open a wizard fragment or start a v2
 * update and track it through v2FirmwareUpdateListener. Dialog results come back to onClick by
 * request code, and selectedDeviceId carries the device across those dialogs and RSSI callbacks.
 */
package com.belretec.somfy.view.settings;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.somfy.view.refreshablescrollview.PullToRefreshBase;
import com.somfy.view.refreshablescrollview.PullToRefreshScrollView;
import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.firmware.IFirmwareV2UpdateListener;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Implements four callback interfaces so the host activity, its dialogs and WrtsiEvidence can push
 * events into the screen. Most methods cast getActivity() to ServiceBoundedFragmentActivity and
 * read all firmware data from it, so the fragment holds no device list of its own.
 */
public class UpdateFirmwareFragment extends SomfyFragments implements Home.FirmwareUpdateNotifyListener, AlertDialog.OnDialogButtonClick, WrtsiEvidence.LiveDeviceAddRemoveListener, WrtsiEvidence.IRssiAutoRefreshListener {

    private static final String TAG = UpdateFirmwareFragment.class.getSimpleName();
    private static final String Proxy_Found_Alert_Dialog_TAG = "proxy_found_Alert_dialog_Tag";
    private static final String Alert_Dialog_TAG = "Update_Firmware_Alert_Tag";
    public static final String SOFT_AP_DEVICE_ID_ARGS_KEY = "Added_soft_ap_Device_id_Args_key";
    public static final String EXTRA_FWU_UPDATE_FROM_ADD_DEVICE = "ExtraFwuUpdateFromAddDevice";
    /**
     * Request code that onClick matches; when this dialog reports back, the RSSI listener is
     * detached from WrtsiEvidence.
     */
    private static final int RSSI_ALERT_REQ_CODE = 0x111;
    /**
     * Set only from the arguments. When non-null, back navigation is refused
     * (canMoveToPreviousFragment), the Home menu is hidden, and updating or skipping any other
     * device only shows a prompt to plug this device in.
     */
    private DeviceID currentSoftApDeviceId;
    private boolean isFwuUpdateFromAddDevice;
    /**
     * Scan timeout in milliseconds used by pull-to-refresh; the first automatic scan with an empty
     * list uses 60 * 1000 instead.
     */
    public static final int FWU_DEVICE_LAST_BROADCAST_TIME_INTERVAL = 15000;
    /**
     * Written in onUpdateButtonClicked before the RSSI range check, so the confirm dialog and the
     * RSSI callbacks can resume the update for the same device later.
     */
    private DeviceID selectedDeviceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset first so a fragment created without arguments keeps the default of false.
        isFwuUpdateFromAddDevice = false;
        if (getArguments() != null) {
            // -1 is the "absent" default, so a missing key leaves currentSoftApDeviceId null; a
            // stored value of -1 is treated the same way.
            if (getArguments().getLong(SOFT_AP_DEVICE_ID_ARGS_KEY, -1) != -1) {
                currentSoftApDeviceId = DeviceID.fromLong(getArguments().getLong(SOFT_AP_DEVICE_ID_ARGS_KEY));
            }
            isFwuUpdateFromAddDevice = getArguments().getBoolean(EXTRA_FWU_UPDATE_FROM_ADD_DEVICE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_firmware_screen, container, false);
        final PullToRefreshScrollView pulltoRefresh = (PullToRefreshScrollView) view
                .findViewById(R.id.pull_refresh_scrollview);

        // pull to refresh
        pulltoRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Before the service is bound, pulling only reruns the local refresh and skips the
                // broadcast status check.
                if (getService() != null) {
                    getService().getWrtsiEvidence().checkBroadcastConnectionStatus(true, true);
                }
                refereshFirmwareDeviceList(FWU_DEVICE_LAST_BROADCAST_TIME_INTERVAL);
                // The spinner is closed at once rather than after the scan; results arrive later
                // through showDeviceFirmwareInfoView.
                pulltoRefresh.onRefreshComplete();
            }
        });

        view.findViewById(R.id.firmware_update_btn).setOnClickListener(firmwareUpdateBtnclicked);
        view.findViewById(R.id.firmware_update_skip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip button's tag holds the device id set in
                // showFirmwareUpdateNotificationView. In soft AP mode, skipping a device other
                // than the soft AP device only asks the user to plug that device in. The device is
                // named by its firmware entry, or by its raw id when no entry exists.
                if (currentSoftApDeviceId != null && ((Long) v.getTag()) != currentSoftApDeviceId.toLong()) {
                    // If update firmware screen is opened after adding an soft AP device need to ask user to plugged in
                    // the soft AP device to check for firmware update if not current pressed.
                    ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirwareInfo = ((ServiceBoundedFragmentActivity) getActivity())
                            .getFirmwareInfoForDevice(currentSoftApDeviceId.toLong());
                    // onClick has no branch for request code 9, so closing this dialog triggers
                    // nothing further.
                    new AlertDialog.Builder(9, 0L)
                            .setTitle(R.string.message)
                            .setMessage(
                                    getString(R.string.please_plug_soft_ap_device, (deviceFirwareInfo == null ? currentSoftApDeviceId.getDeviceId()
                                            : deviceFirwareInfo.devName))).setPositiveButton(R.string.ok)
                            .show(getChildFragmentManager(), "General_Alert");

                } else {
                    // Carries the device id as dialog data; onClick moves to the naming screen
                    // when button index 0 is pressed.
                    new AlertDialog.Builder(Utils.ALERT_FWU_UPDATE_SKIP_CODE, ((Long) v.getTag()))
                            .setTitle(R.string.message).setMessage(R.string.update_skip_alert_message).setPositiveButton(R.string.ok)
                            .setNegativeButton(R.string.cancel).show(getChildFragmentManager(), "FwuUpdateSkipAlertTag");
                }
            }
        });
        return view;
    }

    /**
     * Handler for the main notification button. When every device is v2, it starts a direct update
     * for each device with one available. Otherwise it updates the single device whose id is in
     * the button's tag. Any exception, such as a cast failure or a missing tag, is printed and
     * dropped.
     */
    private View.OnClickListener firmwareUpdateBtnclicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                if (((ServiceBoundedFragmentActivity) getActivity()).checkIsAllV2Device()) {
                    // Iterates over a copy, so changes the host makes to its own list while
                    // updates start don't affect the loop.
                    ArrayList<DeviceID> v2Devices = new ArrayList<>(((ServiceBoundedFragmentActivity) getActivity()).getV2UpdateAvailDeviceList());
                    Iterator<DeviceID> itr = v2Devices.iterator();
                    while (itr.hasNext()) {
                        DeviceID deviceId = itr.next();
                        // Passing updateAllV2Devices as true skips both the soft AP prompt and the
                        // wizard and starts the update directly.
                        onUpdateButtonClicked(deviceId.toLong(), true, true, true);
                    }
                } else {
                    long deviceId = (long) view.getTag();
                    onUpdateButtonClicked(deviceId, false, true, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onServiceBounded() {
        // Runs once the service is available; getFirmwareManager and getWrtsiEvidence are only
        // reachable from here on.
        TextView softAPPrevVersion = ((TextView) getView().findViewById(R.id.current_firmware_version_name));
        softAPPrevVersion.setText(getService().getFirmwareManager().getLatestFirwareVersion(true));
        // Two HTML lines: the manager's latest v1 version and a fixed number formatted with two
        // decimals. Locale.US keeps the decimal separator a dot whatever the device locale is.
        String s = "<font color=#333333><b>" + getService().getFirmwareManager().getLatestFirwareVersion(true)
                + "</b></font><font color=#999999>" + "(v1)" + "</font><br/>"
                + "<font color=#333333><b>" + String.format(Locale.US, "%.02f", 5.26f)
                + "</b></font><font color=#999999>" + "(v2)" + "</font>";
        // Replaces the plain text set two lines above with the styled version.
        softAPPrevVersion.setText(Html.fromHtml(s));
        // Demo mode draws the list straight away without a scan.
        if (SomfyApplication.isAppInDemoMode()) {
            getView().findViewById(R.id.update_pending_progress_bar).setVisibility(View.GONE);
            setUpdateDeviceList();
        } else {
            // A delay of 0 still defers the runnable to a later message on this thread's looper,
            // so the listener registration below finishes before the list is loaded.
            Handler mHandler = new Handler();
            mHandler.postDelayed(runnable, 0);
        }
        // Live add/remove events go to onDeviceAddInLive and onDeviceRemovedFromLive until onStop
        // clears the listener.
        getService().getWrtsiEvidence().setLiveDeviceRemoveListener(this);
        // The RSSI listener is re-attached only while rssiCheckAlertDialog is set, so readings
        // reach onRssiValueChanged only while that check is pending.
        if (rssiCheckAlertDialog != null) {
            getService().getWrtsiEvidence().setRssiChangeListener(this);
        }
    }


    /**
     * Posted from onServiceBounded. It returns if the view is gone by the time it runs. An empty
     * host list triggers a 60 s rescan; otherwise the existing list is drawn after the proxy
     * check.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (getView() == null)
                return;
            getView().findViewById(R.id.update_pending_progress_bar).setVisibility(View.GONE);
            if (((ServiceBoundedFragmentActivity) getActivity()).getFirmwareDeviceCount() == 0) {
                refereshFirmwareDeviceList(60 * 1000);
            } else {
                loadDeviceFirmwareList();
            }
        }
    };

    /**
     * Check for proxy connectivity and show the alert to user for proxy status need to provide user an option to go to refresh and check for
     * different proxy
     */
    private void loadDeviceFirmwareList() {
        // The proxy alert needs both the host's proxy connection check and the Home status icon;
        // the list is drawn whether or not the alert shows.
        boolean proxyAvailabilityStatus = checkDeviceInProxy();
        if (((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false) && proxyAvailabilityStatus) {
            showProxyFoundAlert();
        }
        setUpdateDeviceList();
    }

    /**
     * Refresh the device status if some of the device proxy connection is changed.
     *
     * @param timeOut refresh time out
     */
    private void refereshFirmwareDeviceList(int timeOut) {
        // Uses the same proxy check as loadDeviceFirmwareList. showNotificationView(0) then hides
        // the panel before the rescan, though the unplug message still appears when more than one
        // live device is known. Hosts other than the two checked get no rescan.
        boolean proxyAvailabilityStatus = checkDeviceInProxy();
        if (((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false) && proxyAvailabilityStatus) {
            showProxyFoundAlert();
        }
        showNotificationView(0);
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).refreshFirmwareDeviceList(false, timeOut);
        } else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
            ((WrtsiNetworkSettingsActivity) getActivity()).refreshFirmwareDeviceList(false, timeOut);
        }
    }

    /**
     * True only when the host is Home and its top-bar image is online_proxy; an image id of 0 or
     * any other host gives false.
     */
    private boolean checkDeviceInProxy() {
        if (getActivity() instanceof Home) {
            int imageId = ((Home) getActivity()).getTopBarStatusImg();
            if (imageId != 0) {
                return imageId == R.drawable.online_proxy ? true : false;
            }
        }

        return false;
    }

    @Override
    protected void onResumeFocus() {
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).setTitle(R.string.update);
            // In soft AP mode the navigation type is NONE, which matches canMoveToPreviousFragment
            // refusing to leave.
            if (currentSoftApDeviceId == null) {
                ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
            } else {
                ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
            }
        } else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
            ((WrtsiNetworkSettingsActivity) getActivity()).setTitle(R.string.update);
            // Only tablets have the action bar forced visible here.
            if (SomfyApplication.IS_TABLET) {
                ((WrtsiNetworkSettingsActivity) getActivity()).setActionBarVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * show the proxy found alert
     */
    private void showProxyFoundAlert() {
        SomfyLog.d(TAG, "------------->showProxyFoundAlert<---------------");
        // Suppressed in the add-device flow. The result comes back to onClick as request code 21:
        // index 0 reloads, index 2 opens the remote screen, and any other index sets a reminder.
        if (!isFwuUpdateFromAddDevice) {
            new AlertDialog.Builder(21, 0L).setTitle(R.string.message)
                    .setMessage(R.string.firmware_update_proxy_found_alert_msg).setPositiveButton(R.string.check_again)
                    .setNegativeButton(R.string.not_now).setNeutralButton(R.string.cancel)
                    .show(getChildFragmentManager(), Proxy_Found_Alert_Dialog_TAG);
        }
    }

    /**
     * Draws every entry through showDeviceFirmwareInfoView, then sets the panel from the list
     * size; an empty list leads to showNotificationView(0).
     */
    private void setUpdateDeviceList() {
        @SuppressWarnings("unchecked")
        ArrayList<ServiceBoundedFragmentActivity.DeviceFirmwareInfo> devFirwareInfoList = (((ServiceBoundedFragmentActivity) getActivity()).getDeviceFirmwareList());
        for (ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo : devFirwareInfoList) {
            showDeviceFirmwareInfoView(deviceFirmwareInfo);

        }
        showNotificationView(devFirwareInfoList.size());
    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        // Leaving is allowed only when the screen was not opened for a soft AP device.
        return currentSoftApDeviceId == null;
    }

    @Override
    protected void showMoveBackConfirmAlert() {

    }

    private boolean isAlreadyExist(long deviceId) {
        @SuppressWarnings("unchecked")
        ArrayList<ServiceBoundedFragmentActivity.DeviceFirmwareInfo> devFirwareInfoList = (((ServiceBoundedFragmentActivity) getActivity()).getDeviceFirmwareList());
        for (ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo : devFirwareInfoList) {
            if (deviceFirmwareInfo.deviceId == deviceId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void showDeviceFirmwareInfoView(final ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo) {
        if (deviceFirmwareInfo == null || getView() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                SomfyLog.d(TAG, "showDeviceFirmwareInfoView - deviceFirmwareInfo : " + DeviceID.fromLong(deviceFirmwareInfo.deviceId));
                getView().findViewById(R.id.update_pending_progress_bar).setVisibility(View.GONE);
                showNotificationView(((ServiceBoundedFragmentActivity) getActivity()).getFirmwareDeviceCount());
                // Rows are found by a tag holding the boxed device id; findViewWithTag compares
                // with equals, so a Long built from the same long matches.
                View devFirmwareView = getView().findViewById(R.id.device_firmware_list_lyt).findViewWithTag(deviceFirmwareInfo.deviceId);
                // The row is detached from whichever section holds it and then re-added under the
                // section for its current status. An existing row is reused rather than inflated
                // again.
                removeFirmwareFromView(deviceFirmwareInfo);
                if (devFirmwareView == null) {
                    // A new row carries the device id both on itself, for lookups, and on its v2
                    // button, for that button's click handler.
                    devFirmwareView = getActivity().getLayoutInflater().inflate(R.layout.firmware_update_list_adapter_view, null);
                    devFirmwareView.setTag(deviceFirmwareInfo.deviceId);
                    devFirmwareView.findViewById(R.id.v2_firmware_update_btn).setTag(deviceFirmwareInfo.deviceId);
                    devFirmwareView.findViewById(R.id.v2_firmware_update_view).setVisibility(View.GONE);
                } else {
                    devFirmwareView.findViewById(R.id.v2_firmware_update_view).setVisibility(View.GONE);
                }
                // Status 1 or 2 goes to the to-be-updated section and 3 to the up-to-date section.
                // Any other status leaves the row detached; for example, a status-0 entry is never
                // shown.
                if (deviceFirmwareInfo.status == 2 || deviceFirmwareInfo.status == 1) {
                    getView().findViewById(R.id.firmware_update_to_be_update_lyt_header).setVisibility(View.VISIBLE);
                    ((LinearLayout) getView().findViewById(R.id.firmware_to_be_update_lyt)).addView(devFirmwareView);
                    // Per-row v2 buttons appear only when every device is v2; a click starts a
                    // direct update for the id in the button's tag.
                    if (((ServiceBoundedFragmentActivity) getActivity()).checkIsAllV2Device()) {
                        devFirmwareView.findViewById(R.id.v2_firmware_update_view).setVisibility(View.VISIBLE);
                        devFirmwareView.findViewById(R.id.v2_firmware_update_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                long deviceId = (long) v.getTag();
                                onUpdateButtonClicked(deviceId, true, true, true);
                            }
                        });
                    }
                } else if (deviceFirmwareInfo.status == 3) {
                    getView().findViewById(R.id.firmware_update_up_to_date_lyt_header).setVisibility(View.VISIBLE);
                    ((LinearLayout) getView().findViewById(R.id.firmware_up_to_date_lyt)).addView(devFirmwareView);
                }
                ((TextView) devFirmwareView.findViewById(R.id.firmware_device_name)).setText(deviceFirmwareInfo.devName);
                ((TextView) devFirmwareView.findViewById(R.id.firmware_device_version_name)).setText(deviceFirmwareInfo.version);
            }
        });
    }

    /**
     * Refreshes the notification panel from the host's current count, then detaches the row tagged
     * with this device id, if one exists.
     */
    @Override
    public void removeFirmwareFromView(ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo) {
        SomfyLog.d(TAG, "removeFirmwareFromView - deviceFirmwareInfo : " + deviceFirmwareInfo);
        if (deviceFirmwareInfo == null)
            return;
        showNotificationView(((ServiceBoundedFragmentActivity) getActivity()).getFirmwareDeviceCount());
        View devFirmwareView = getView().findViewById(R.id.device_firmware_list_lyt).findViewWithTag(deviceFirmwareInfo.deviceId);
        SomfyLog.d(TAG, "removeFirmwareFromView - devFirmwareView : " + devFirmwareView);
        if (devFirmwareView != null) {
            ViewGroup parent = ((ViewGroup) devFirmwareView.getParent());
            parent.removeView(devFirmwareView);
            // When the row's former parent is left with exactly one child, that child is hidden as
            // well.
            if (parent.getChildCount() == 1) {
                parent.getChildAt(0).setVisibility(View.GONE);
            }
        }
    }

    private void setButtonTextSize(Button btn) {
        if (btn.getText().length() >= 10 && !SomfyApplication.IS_TABLET)
            btn.setTextSize((int) ((getActivity().getResources().getDimensionPixelOffset(R.dimen.wrtsi_settings_label_txt_size_size) / getActivity()
                    .getResources().getDisplayMetrics().scaledDensity)) - 7);
    }

    /**
     * Home opens this screen for a device that reports an update already running: its row shows
     * the update in progress and the user is told.
     */
    public void onFirmwareUpdateInProgress(DeviceID deviceId) {
        // Step and progress 0 with no error make the row show "Update in Progress..." with its
        // button disabled, if the row exists.
        refreshV2UpdateProgressInfo(deviceId.toLong(), 0, 0, null);
        showUpdateProgressAlert();
    }

    private void showUpdateProgressAlert() {
        // Shown through the parent fragment manager, unlike the other dialogs here, and with no
        // request code or click listener.
        new AlertDialog.Builder().setTitle(R.string.message)
                .setMessage(R.string.update_in_progress).setPositiveButton(R.string.ok).show(getFragmentManager(), Alert_Dialog_TAG);
    }

    /**
     * show notification view based on the number of firmware device list
     *
     * @param firmwareDeviceNumbers
     */
    private void showNotificationView(int firmwareDeviceNumbers) {
        // The panel is hidden first and shown again only by one of the branches below. In an
        // all-v2 setup it shows "Update All" only if a v2 update is available. Otherwise the
        // live-device count is checked before the entry count: for example, 2 live devices and 1
        // entry give the unplug message, not the single-device panel. 0 entries with at most 1
        // live device leave the panel hidden.
        if (getService() == null)
            return;
        if (getView() == null)
            return;
        getView().findViewById(R.id.firmware_update_notification_lyt).setVisibility(View.GONE);
        int totalLiveDevice = getService().getWrtsiEvidence().getDiscoveredDeviceCount();
        SomfyLog.d(TAG, "showNotificationView>>>>>>>>>>" + firmwareDeviceNumbers + " totalLiveDevice : " + totalLiveDevice);
        if (((ServiceBoundedFragmentActivity) getActivity()).checkIsAllV2Device()) {
            if (((ServiceBoundedFragmentActivity) getActivity()).getV2UpdateAvailDeviceCount() > 0)
                showV2UpdateAllNotificationView();
        } else {
            if (totalLiveDevice > 1) {
                showUnplugNotificationMessageView();
            } else if (firmwareDeviceNumbers > 1) {
                showUnplugNotificationMessageView();
            } else if (firmwareDeviceNumbers == 1) {
                showFirmwareUpdateNotificationView();
            }
        }
    }

    /**
     * A null host list counts as "update available"; an empty list gives false.
     */
    private boolean isUpdateAvailable() {
        ArrayList<ServiceBoundedFragmentActivity.DeviceFirmwareInfo> deviceFirmwareList = ((ServiceBoundedFragmentActivity) getActivity())
                .getDeviceFirmwareList();
        if (deviceFirmwareList != null) {
            for (ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo : deviceFirmwareList) {
                if (deviceFirmwareInfo.status == 2
                        || deviceFirmwareInfo.status == 1) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both action buttons are hidden, so no update can start from the panel while this message is
     * up.
     */
    private void showUnplugNotificationMessageView() {
        SomfyLog.d(TAG, ">>>>>>>>>>>>>>>>>>>>showUnplugNotificationMessageView<<<<<<<<<<<<<<<");
        ((TextView) getView().findViewById(R.id.firmware_update_notification_title_sub_txt)).setVisibility(View.GONE);

        if (isUpdateAvailable()) {
            getView().findViewById(R.id.firmware_update_notification_lyt).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.firmware_update_notification_title_txt))
                    .setText(getString(R.string.firmware_update_screen_unplug_notification_msg));

            getView().findViewById(R.id.firmware_update_btn).setVisibility(View.GONE);
            getView().findViewById(R.id.firmware_update_skip_btn).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.firmware_update_notification_title_sub_txt)).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.firmware_update_notification_lyt).setVisibility(View.GONE);
        }
    }

    /**
     * Reads only the first entry. The panel shows for status 1 or 2 and stores that device's id in
     * both button tags for the click handlers.
     */
    private void showFirmwareUpdateNotificationView() {
        SomfyLog.d(TAG, ">>>>>>>>>>>>>>>>>>>>showFirmwareUpdateNotificationView<<<<<<<<<<<<<<<");
        ServiceBoundedFragmentActivity.DeviceFirmwareInfo firmwareInfo = ((ServiceBoundedFragmentActivity) getActivity())
                .getFirmwareInfoByPosition(0);
        if (firmwareInfo != null) {
            Log.d("TEST", "firmwareInfo="+ firmwareInfo.status);
            if (firmwareInfo.status == 1 || firmwareInfo.status == 2) {
                getView().findViewById(R.id.firmware_update_notification_lyt).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.firmware_update_notification_title_txt))
                        .setText(getString(R.string.ready_for_update, firmwareInfo.devName));
                ((Button) getView().findViewById(R.id.firmware_update_btn)).setText(R.string.update);
                getView().findViewById(R.id.firmware_update_btn).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.firmware_update_btn).setTag(firmwareInfo.deviceId);
                // skip button will be displayed based on the device's alive status
                getView().findViewById(R.id.firmware_update_skip_btn).setVisibility(View.GONE);
                getView().findViewById(R.id.firmware_update_skip_btn).setTag(firmwareInfo.deviceId);
                ((TextView) getView().findViewById(R.id.firmware_update_notification_title_sub_txt)).setVisibility(View.GONE);
                // The skip button is shown only in the add-device flow, for a device that is not
                // SomfyRtx_v2 and whose connection status is not "Status_Online".
                if (getConfiguration() != null && isFwuUpdateFromAddDevice) {
                    if (getConfiguration().getDeviceConfigurationById(DeviceID.fromLong(firmwareInfo.deviceId)) != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                        if (!getService().getWrtsiEvidence().getDeviceConnectionStatus(DeviceID.fromLong(firmwareInfo.deviceId))
                                .equals("Status_Online"))
                            getView().findViewById(R.id.firmware_update_skip_btn).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                getView().findViewById(R.id.firmware_update_notification_lyt).setVisibility(View.GONE);
            }
        } else {
            getView().findViewById(R.id.firmware_update_notification_lyt).setVisibility(View.GONE);
        }
    }

    /**
     * Flow: look up the device, optionally warn about weak signal, remember it as
     * selectedDeviceId, and stop if checkDeviceRssiRange takes over. After that it either prompts
     * for the soft AP device, starts a direct v2 update, or opens the update wizard. The retries
     * from onClick and the RSSI callbacks pass false for both checks, so they go straight past the
     * warning and the range check.
     */
    private void onUpdateButtonClicked(final long deviceId, final boolean updateAllV2Devices, final boolean checkRange, final boolean showRssiWarningAlert) {
        Device device = null;
        if (getConfiguration() != null)
            device = getConfiguration().getDeviceById(DeviceID.fromLong(deviceId));
        if (device != null) {
            // The warning is only for non-SomfyRtx_v2 devices. Answering with index 0 re-enters
            // with showRssiWarningAlert false, so the dialog appears only once per attempt.
            if (getConfiguration().getDeviceConfigurationById(device.getId()) != ProtoConstants.DeviceConfiguration.SomfyRtx_v2 && showRssiWarningAlert) {
                new AlertDialog.Builder().setTitle(R.string.message)
                        .setMessage("The myLink's " + "firmware update requires a strong WiFi signal. Updating your device with a weak WiFi signal may cause issues in the updating process. We recommend you move your myLink as close as possible to the WiFi router before updating. Once the update process is complete, you may return it to it's original position. Do you wish to continue?")
                        .setPositiveButton(R.string.yes).setNegativeButton(R.string.no).setButtonClickListener(new AlertDialog.OnDialogButtonClick() {

                    @Override
                    public void onClick(int requestCode, int whichButton, long data) {
                        if (whichButton == 0) {
                            onUpdateButtonClicked(deviceId, updateAllV2Devices, checkRange, false);
                        }
                    }
                }).show(getChildFragmentManager(), "v1_device_rssi_range_check_alert");
                return;
            }
            // Must be set before the range check returns early, because the later retry reads this
            // field.
            selectedDeviceId = device.getId();
            if (checkDeviceRssiRange(device.getId(), this, checkRange)) {
                return;
            }
            // In soft AP mode, single-device updates for any other device are refused with a
            // plug-in prompt; the update-all path is exempt.
            if (currentSoftApDeviceId != null && !updateAllV2Devices && !device.getId().equals(currentSoftApDeviceId)) {
                ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirwareInfo = ((ServiceBoundedFragmentActivity) getActivity())
                        .getFirmwareInfoForDevice(currentSoftApDeviceId.toLong());
                new AlertDialog.Builder(9, 0L).setTitle(R.string.message)
                        .setMessage(getString(R.string.please_plug_soft_ap_device,
                                (deviceFirwareInfo == null ? currentSoftApDeviceId.getDeviceId() : deviceFirwareInfo.devName)))
                        .setPositiveButton(R.string.ok).show(getChildFragmentManager(), "General_Alert");
            } else if (updateAllV2Devices) {
                // The progress listener is attached only when the host is Home, so under
                // WrtsiNetworkSettingsActivity no progress or completion callbacks reach this
                // screen.
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).setV2FirmwareUpdateWizardListener(v2FirmwareUpdateListener);
                }
                // The row switches to its in-progress state before the manager reports anything.
                refreshV2UpdateProgressInfo(deviceId, 0, 0, null);
                getService().getFirmwareManager().initiateUpdateDevice(device);
            } else {
                // Clears any previous wizard views from the container; failures here are ignored
                // so the wizard still opens.
                try {
                    if (getActivity() != null) {
                        ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(R.id.firmware_wizard_view_pager_container);
                        if (viewGroup != null) {
                            viewGroup.removeAllViews();
                        }
                    }
                } catch (Exception e) {
                }
                // FragmentHolder's container is switched to the wizard container only while
                // setFragment runs, then restored below to the host's main container. Under any
                // other host the wizard container stays set.
                FragmentHolder.setContainer(R.id.firmware_wizard_view_pager_container);
                Bundle bundle = new Bundle();
                // Passes the wizard type and the target device id as arguments; the add-device
                // flag is added only for soft AP mode under Home.
                bundle.putInt("Args_Rts_Program_Wizard_Type", 3);
                bundle.putLong("Args_Update_DeviceID", device.getId().toLong());
                if (currentSoftApDeviceId != null && (getActivity() instanceof Home)) {
                    bundle.putBoolean("args_firmware_update_from_add_device", true);
                }
                FragmentHolder.setFragment(getActivity(), bundle, FragmentHolder.FragmentTags.FirmwareUpdateWizard, false, FragmentHolder.ActionType.replace, true);
                getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.VISIBLE);
                // Tags the container with the wizard's tag name.
                getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setTag(FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
                    FragmentHolder.setContainer(R.id.wrtsi_fragment_contailer);
                } else if (getActivity() instanceof Home) {
                    FragmentHolder.setContainer(R.id.fragment_container);
                }
            }
        } else {
            // Reached when there is no configuration or the id is not in it.
            Toast.makeText(getActivity(), "Can't find Device", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).setFirmwareUpdateNotifyListener(null);
        } else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
            ((WrtsiNetworkSettingsActivity) getActivity()).setFirmwareUpdateNotifyListener(null);
        }
        if (getService() != null)
            getService().getWrtsiEvidence().setLiveDeviceRemoveListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).setFirmwareUpdateNotifyListener(this);
        } else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
            ((WrtsiNetworkSettingsActivity) getActivity()).setFirmwareUpdateNotifyListener(this);
        }
    }

    private Handler demoUpdateHandler = new Handler();

    private Runnable demoUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null) {
                if (getView() == null)
                    return;

            }
        }
    };

    /**
     * Routes dialog results by request code; codes not listed, such as 9 and 22, do nothing here.
     */
    @Override
    public void onClick(int requestCode, int whichButton, long data) {
        if (requestCode == 21) {
            if (whichButton == 0) {
                loadDeviceFirmwareList();
            } else if (whichButton == 2) {
                FragmentHolder.moveToRemoteFragment(getActivity(), null);
            } else {
                ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
                new AlertDialog.Builder(22, 0L).setTitle(R.string.message)
                        .setMessage(R.string.firmware_remind_me_info_alert_msg).setPositiveButton(R.string.ok).setFirmwareReminderAlert()
                        .show(getChildFragmentManager(), "ALERT_DIALOG_TAG");
            }
        } else if (requestCode == Utils.ALERT_FWU_UPDATE_SKIP_CODE) {
            if (whichButton == 0)
                moveToMylinkNamingScreen();
        } else if (requestCode == RSSI_ALERT_REQ_CODE) {
            // Closing the RSSI alert stops further readings from reaching onRssiValueChanged.
            getService().getWrtsiEvidence().setRssiChangeListener(null);
        } else if (requestCode == RSSI_CONFIRM_ALERT_REQ_CODE) {
            // Index 0 retries the remembered device with every check off; index 1 asks for RSSI
            // verification again, whose result arrives in onRssiValueVerified.
            if (whichButton == 0) {
                if (selectedDeviceId != null)
                    onUpdateButtonClicked(selectedDeviceId.toLong(), false, false, false);
            } else if (whichButton == 1) {
                showRssiVerifyAlert(this);
            }
        }
    }

    /**
     * Looks up the network settings fragment by tag in the activity's support manager; nothing
     * happens if it is absent or of another type.
     */
    private void moveToMylinkNamingScreen() {
        Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag(
                FragmentHolder.FragmentTags.WrtsiNetworkSettingsFragment.name());
        if (frag != null && frag instanceof WrtsiNetworkSettingsFragment) {
            ((WrtsiNetworkSettingsFragment) frag).moveToMyLinkScreen();
        }
    }

    /**
     * Receives v2 update events registered in onUpdateButtonClicked. Completion edits the host's
     * own entry (new version, status 3) and redraws it, which moves the row into the up-to-date
     * section. Progress and errors only restyle the row, and the two info callbacks only log.
     */
    private IFirmwareV2UpdateListener v2FirmwareUpdateListener = new IFirmwareV2UpdateListener() {

        @Override
        public void onFirmwareUpdateCompleted(long deviceId, String deviceName, String newVersion) {
            Log.d(TAG, "onFirmwareUpdateCompleted - deviceId : " + deviceId + " deviceName : " + deviceName + " newVersion : " + newVersion);
            if (getActivity() instanceof Home) {
                ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo = ((Home) getActivity()).getFirmwareInfoForDevice(deviceId);
                if (deviceFirmwareInfo != null) {
                    deviceFirmwareInfo.version = newVersion;
                    deviceFirmwareInfo.status = 3;
                    showDeviceFirmwareInfoView(deviceFirmwareInfo);
                }
            }
        }

        @Override
        public void onFirmwareUpdateProgress(long deviceId, int step, int progress) {
            Log.d(TAG, "onFirmwareUpdateProgress - deviceId : " + deviceId + " step : " + step + " progress : " + progress);
            refreshV2UpdateProgressInfo(deviceId, step, progress, null);
        }

        @Override
        public void onFirmwareUpdateError(long deviceId, ErrorType errorType, byte result) {
            Log.d(TAG, "onFirmwareUpdateError - deviceId : " + deviceId + " errorType : " + errorType + " result : " + result);
            refreshV2UpdateProgressInfo(deviceId, 0, 0, errorType);
        }

        @Override
        public void onGetFirmwareInfo(long deviceId, String deviceName, String oldVersion, String newVersion, String rtxBuildVersion) {
            Log.d(TAG, "onGetFirmwareInfo - deviceId : " + deviceId + " deviceName : " + deviceName + " oldVersion : " + oldVersion
                    + " newVersion : " + newVersion + " rtxBuildVersion : " + rtxBuildVersion);
        }

        @Override
        public void onGetFirmwareInfoError(long deviceId, ErrorType errorType, byte result) {
            Log.d(TAG, "onGetFirmwareInfoError - deviceId : " + deviceId + " errorType : " + errorType + " result : " + result);
        }
    };

    /**
     * Posts to the UI thread and restyles the row tagged with this device id; nothing happens if
     * no such row exists. Without an error the text reads "Update in Progress...", or for example
     * "40%" with the bar at 40 when progress is 40, and the button is disabled. With an error the
     * text turns red, the bar goes invisible but keeps its space, and the button is enabled as
     * retry.
     */
    private void refreshV2UpdateProgressInfo(final long deviceId, final int step, final int progress, final ErrorType errorType) {
        if (getActivity() == null)
            return;
        try {
            if (getActivity() == null || getView() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v2DeviceView = getView().findViewById(R.id.device_firmware_list_lyt).findViewWithTag(deviceId);
                    if (v2DeviceView != null) {
                        if (errorType == null) {
                            ((TextView) v2DeviceView.findViewById(R.id.v2_firmware_update_info_txt)).setTextColor(getResources().getColor(
                                    R.color.wrtsi_network_settings_txt_clr));
                            ((TextView) v2DeviceView.findViewById(R.id.v2_firmware_update_info_txt)).setText("Update in Progress...");
                            if (progress > 0) {
                                ((TextView) v2DeviceView.findViewById(R.id.v2_firmware_update_info_txt)).setText(progress + "%");
                            }
                            ((ProgressBar) v2DeviceView.findViewById(R.id.v2_firmware_update_horiz_progress_bar)).setVisibility(View.VISIBLE);
                            ((ProgressBar) v2DeviceView.findViewById(R.id.v2_firmware_update_horiz_progress_bar)).setProgress(progress);

                            ((Button) v2DeviceView.findViewById(R.id.v2_firmware_update_btn)).setText(R.string.update);
                            ((Button) v2DeviceView.findViewById(R.id.v2_firmware_update_btn)).setEnabled(false);
                        } else {
                            ((TextView) v2DeviceView.findViewById(R.id.v2_firmware_update_info_txt)).setText("Error in update.");
                            ((TextView) v2DeviceView.findViewById(R.id.v2_firmware_update_info_txt)).setTextColor(getResources().getColor(
                                    R.color.red_button));
                            ((ProgressBar) v2DeviceView.findViewById(R.id.v2_firmware_update_horiz_progress_bar)).setVisibility(View.INVISIBLE);

                            ((Button) v2DeviceView.findViewById(R.id.v2_firmware_update_btn)).setText(R.string.retry);
                            ((Button) v2DeviceView.findViewById(R.id.v2_firmware_update_btn)).setEnabled(true);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, "Exception : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * show the v2 update all notification view
     */
    private void showV2UpdateAllNotificationView() {
        // The title is cleared and the button reads "Update All"; its click takes the all-v2
        // branch of firmwareUpdateBtnclicked.
        if (getActivity() == null || getView() == null)
            return;
        getView().findViewById(R.id.firmware_update_notification_lyt).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.firmware_update_notification_title_txt)).setText("");
        getView().findViewById(R.id.firmware_update_btn).setVisibility(View.VISIBLE);
        ((Button) getView().findViewById(R.id.firmware_update_btn)).setText("Update All");
    }

    @Override
    public void onDeviceRemovedFromLive(final DeviceID devID) {
        SomfyLog.d(TAG, "onDeviceRemovedFromLive -  DeviceID : " + devID);
        if (getService() == null || getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                ServiceBoundedFragmentActivity.DeviceFirmwareInfo firmwareInfo = ((ServiceBoundedFragmentActivity) getActivity())
                        .getFirmwareInfoForDevice(devID.toLong());
                if (firmwareInfo == null)
                    firmwareInfo = ((ServiceBoundedFragmentActivity) getActivity()).new DeviceFirmwareInfo(devID.toLong(), "", "",
                            0);
                removeFirmwareFromView(firmwareInfo);
                ((ServiceBoundedFragmentActivity) getActivity()).removeFirmwareDeviceFromList(devID);
                showNotificationView(((ServiceBoundedFragmentActivity) getActivity()).getFirmwareDeviceCount());
            }
        });
    }

    @Override
    public void onDeviceAddInLive(DeviceID devID) {
        SomfyLog.d(TAG, "onDeviceAddInLive - devID : " + devID);
        if (getActivity() instanceof ServiceBoundedFragmentActivity) {
            ((ServiceBoundedFragmentActivity) getActivity()).addNewLiveDevice(devID);
        }
        showNotificationView(((ServiceBoundedFragmentActivity) getActivity()).getFirmwareDeviceCount());
    }


    /**
     * Only readings for selectedDeviceId matter. A null reading or a value of 45 or more resumes
     * the update with every check off: "50" proceeds, "30" keeps waiting. A non-numeric value
     * throws during parsing and is dropped by the catch.
     */
    @Override
    public void onRssiValueChanged(DeviceID deviceID, String rssi) {
        try {
            Log.d("RssiAlert", "onRssiValueChanged - deviceId : " + deviceID + " rssi : " + rssi);
            if (deviceID.equals(selectedDeviceId)) {
                if (rssi == null) {
                    onUpdateButtonClicked(deviceID.toLong(), false, false, false);
                } else if (Integer.parseInt(rssi) >= 45)
                    onUpdateButtonClicked(deviceID.toLong(), false, false, false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRssiValueVerified(DeviceID deviceID, int reason) {
        // Only reason 0 resumes the update; any other reason leaves it stopped.
        if (reason == 0)
            onUpdateButtonClicked(deviceID.toLong(), false, false, false);
    }

}
