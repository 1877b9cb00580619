/*
 * Shows a device's details (ID, base address, MAC, firmware, SSID, IP address, clock and signal
 * strength) and lets the user export its log through a share chooser. Once the service is bound,
 * onServiceBounded resolves the device, onDeviceSelected asks the manager for info, and onInfo
 * fills the fields and starts an IP lookup. The lookup's onPostExecute then asks for the device
 * time, which onGetTime renders, so the progress bar stays up across that whole chain. Logs come
 * either as a JSON-RPC command when the device is reached through a proxy with an auth token, or
 * from the local log receiver. Both paths end in sendLog, which writes a text file and shares it.
 */
package com.belretec.somfy.view.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.GenericDeviceConnection;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.logs.LogGetter;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceAccessDataVO;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.WrtsiInfo;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.OnDeviceSelectionListener;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class MyLinkInfoFragment extends SomfyFragments implements OnDeviceSelectionListener, IWrtsiManager.IInfoReceiver,
        IWrtsiManager.IGetTimeReceiver, WrtsiEvidence.IRssiAutoRefreshListener {

    /**
     * Argument key holding the device ID as a long, read in onServiceBounded.
     */
    public static final String EXTRA_DEVICE_ID = "info_device_id";
    /**
     * Request code passed to onDeviceSelected when the info load starts from onServiceBounded
     * rather than from a chooser.
     */
    public static final int REQ_DEV_INFO_CODE = 1;
    private static final String Alert_Dialog_TAG = "MyLinkAlertDialog";
    /**
     * Device being shown, set in onDeviceSelected and read by every later callback, the async task
     * and the log dialog.
     */
    private Device d;
    /**
     * infoLoaded stops a second service bind from loading info again. isSingleDevice comes from
     * the arguments and picks the navigation style and back behaviour.
     */
    private boolean infoLoaded, isSingleDevice;

    /**
     * Handles the reply to the proxied log command sent in getLogsDialog.
     */
    IWrtsiManager.IotCommandResponseListener iotCommandResponseListener =
            new IWrtsiManager.IotCommandResponseListener() {
                @Override
                public void onReceiveIotCommandResponse(ErrorType errorType, JsonObject commandResponse) {
                    String result = null;
                    try {
                        // Unregisters itself first, so a reply is handled once per request.
                        getService().getWrtsiManager().setIotCommandResponseListener(null);
                        if (getActivity() instanceof ProgressShowable)
                            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);

                        // Only a reply with no error type, no error message and a "result" string
                        // reaches sendLog and returns. Every other case, including an exception
                        // thrown here, falls through to the error dialog below.
                        if (errorType == ErrorType.ET_NONE && (commandResponse != null)) {
                            if (IotAuthManager.getResponseErrorMessage(commandResponse) == null) {
                                Log.d("TEST", "commandResponse : " + commandResponse);
                                if (commandResponse.has("result")) {
                                    result = commandResponse.get("result").getAsString();
                                    sendLog(result);
                                    return;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    new AlertDialog.Builder().setTitle(R.string.error)
                            .setMessage(getString(R.string.info_log_error_msg, d.getId().getDeviceId())).setPositiveButton
                            (R.string.ok).show(getFragmentManager(), Alert_Dialog_TAG);
                }
            };
    /**
     * Local log callback registered by onDeviceSelected and getLogsDialog. onLog keeps the
     * registration; onError removes it.
     */
    protected IWrtsiManager.ILogReceiver logRecv = new IWrtsiManager.ILogReceiver() {

        @Override
        public void onLog(String[] log) {
            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
            // The array form of sendLog drops element 0 before joining.
            sendLog(log);
        }

        @Override
        public void onError(ErrorType errorType, byte errorCode) {
            if (getService() != null)
                getService().getWrtsiManager().setLogReceiver(null);
            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
            new AlertDialog.Builder().setTitle(R.string.error)
                    .setMessage(getString(R.string.info_log_error_msg, d.getId().getDeviceId())).setPositiveButton
                    (R.string.ok).show(getFragmentManager(), Alert_Dialog_TAG);
        }
    };
    /**
     * Looks up the device's IP address off the main thread, then chains the time request on the
     * main thread. One instance exists per fragment and is started from onInfo.
     */
    private AsyncTask<Void, Void, String> getIpAddressTask = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Builds access data from the device's ID, PIN and firmware version. Any exception
                // or a null connection yields null.
                GenericDeviceConnection dc = getService().getConnectionManager().getDeviceConnection(new DeviceAccessDataVO(d.getId(), d.getDevicePin(), d.getDeviceFirmwareMajorVersion(), d.getDeviceFirmwareMinorVersion()), false, false);
                if (dc != null)
                    return dc.getIpAddress();
            } catch (Exception e) {
                // no-op
            }
            return null;
        }

        @Override
        protected void onPostExecute(String ipAddres) {
            // The view may be gone by the time the lookup finishes. If it is, or no address was
            // found, the IP field is left as it is.
            if (ipAddres != null && getView() != null) {
                TextView ipText = (TextView) getView().findViewById(R.id.info_ip_txt);
                ipText.setText(ipAddres);
            }

            // The time request runs even when no IP was found, so onGetTime or the time onError
            // can still hide the progress bar.
            if (getService() != null) {
                getService().getWrtsiManager().setGetTimeReceiver(MyLinkInfoFragment.this);
                getService().getWrtsiManager().getTime(d);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared on each creation so the first onServiceBounded for this instance loads info.
        infoLoaded = false;
        if (getArguments() != null)
            isSingleDevice = getArguments().getBoolean("Args_Is_Single_Device", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mylink_info_view, container, false);
        v.findViewById(R.id.info_get_logs_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLogsDialog();
            }
        });

        return v;
    }

    /**
     * Starts a log fetch for the current device and shows the progress bar. It does nothing until
     * onDeviceSelected has set d.
     */
    protected void getLogsDialog() {
        if (d != null) {
            // The token is looked up from all configured devices. A null configuration passes
            // null.
            String authKey = IotAuthManager.getDeviceAuthToken(getActivity(), getConfiguration() == null ? null : getConfiguration().getAllDevices(), null);
            // The proxy path is used only when the status string is "Status_Proxy" and a token
            // exists. Otherwise logs come from the local manager.
            if (getService().getWrtsiEvidence().getDeviceConnectionStatus(d.getId()).equalsIgnoreCase("Status_Proxy") && authKey != null) {
                getService().getWrtsiManager().setIotCommandResponseListener(iotCommandResponseListener);

                // JSON-RPC 2.0 request calling "mylink.log.get" for this device's ID. The unique
                // id lets the reply be matched, and the token travels as a separate argument to
                // sendIotCommand.
                JsonObject paramsObj = new JsonObject();
                paramsObj.addProperty("targetID", d.getId().getDeviceId());
                paramsObj.addProperty("auth", "");

                JsonObject rpcObj = new JsonObject();
                rpcObj.add("params", paramsObj);
                rpcObj.addProperty("id", IotConfigCommands.getUniqueId());
                rpcObj.addProperty("method", "mylink.log.get");
                rpcObj.addProperty("jsonrpc", "2.0");

                getService().getWrtsiManager().sendIotCommand(d, rpcObj.toString(), authKey);
            } else {
                getService().getWrtsiManager().setLogReceiver(logRecv);
                getService().getWrtsiManager().getLog(d);
            }
            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns without loading anything if the service has no configuration yet. Otherwise it
     * reuses onDeviceSelected as if a chooser had picked the device.
     */
    private void getInfoForDevice(long deviceId) {

        if (getService().getConfiguration() == null)
            return;
        onDeviceSelected(REQ_DEV_INFO_CODE, deviceId);
    }

    @SuppressWarnings("unused")
    private void openWrtsiChooser(int instructionKey, int reqCode) {
        // Open fragment to get info from a device
        Bundle b = new Bundle();
        b.putInt("instructionKey", instructionKey);
        b.putInt("reqCode", reqCode);
        FragmentHolder.setFragment(getActivity(), b, FragmentHolder.FragmentTags.DeviceSelectFragment, true,
                FragmentHolder.ActionType.add, true);
    }

    @Override
    protected void onResumeFocus() {
        // A single-device screen shows the menu control. Otherwise it shows back and turns off the
        // sliding menu.
        if (isSingleDevice)
            ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
        else {
            ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
            ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
        }
        ((Home) getActivity()).setTitle(R.string.info);

    }

    @Override
    protected void onServiceBounded() {
        // showProgress is a flag shown through the superclass. It is consumed once, so a later
        // bind does not show the bar again.
        if (showProgress) {
            showProgress = false;
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
        }
        // Stays -1 only when there are no arguments. Bundle.getLong returns 0 when the key is
        // missing.
        long deviceId = -1;
        if (getArguments() != null)
            deviceId = getArguments().getLong(EXTRA_DEVICE_ID);
        // Guards against a repeat load when the service binds again for the same instance.
        if (!infoLoaded) {
            infoLoaded = true;
            getInfoForDevice(deviceId);
        }

        try {
            // The RSSI row and its live updates are turned on only for devices whose configuration
            // is SomfyRtx_v2. Any exception leaves the row hidden.
            if (getService() != null && getView() != null && getConfiguration() != null && getConfiguration().getDeviceConfigurationById(DeviceID.fromLong(deviceId)) == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                getService().getWrtsiEvidence().setRssiChangeListener(this);
                getView().findViewById(R.id.info_rssi_lyt).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Joins data[1] onward, each followed by CRLF, then shares the text. For example,
     * {"hdr","a","b"} becomes "a\r\nb\r\n". A one-element array shares an empty file, and null
     * shares nothing.
     */
    private void sendLog(String[] data) {
        if (data != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 1; i < data.length; i++) {
                buffer.append(data[i]);
                buffer.append('\r');
                buffer.append('\n');
            }

            sendLog(buffer.toString());
        }
    }

    /**
     * Rewrites deviceLog.txt in the app's log folder, exposes it through a FileProvider URI and
     * opens a send chooser.
     */
    private void sendLog(String data) {
        // mkdirs creates any missing parent folders of the log directory.
        File filePath = new File(LogGetter.GET_LOGS_URI.getAbsoluteFile() + "/" + SomfyApplication.APP_NAME + "Log");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        try {
            final File tempfile = new File(filePath.getAbsolutePath() + "/deviceLog.txt");
            // The old file is deleted and recreated, so append mode below still leaves only this
            // call's data.
            if (!tempfile.exists()) {
                tempfile.createNewFile();
            } else {
                tempfile.delete();
                tempfile.createNewFile();
            }

            FileOutputStream fout = new FileOutputStream(tempfile, true/* APPEND MODE */);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fout);
            // String concatenation turns a null argument into the text "null" instead of throwing.
            myOutWriter.append("" + data);
            myOutWriter.flush();
            myOutWriter.close();
            // The authority must match the provider declared for the app. The path is rebuilt to
            // name the same file as tempfile.
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.belretec.somfy.provider", new File(LogGetter.GET_LOGS_URI.getAbsoluteFile() + "/" + SomfyApplication.APP_NAME + "Log/", "deviceLog.txt"));

            // share
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.device_logs_email_subject));
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.device_logs_email_extra_txt));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("text/plain");
            Intent in = Intent.createChooser(share, "Send Email");
            // Every activity that resolves the chooser gets read and write access to the URI
            // before the chooser starts.
            List<ResolveInfo> resolvedIntentActivities = getContext().getPackageManager().queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                String packageName = resolvedIntentInfo.activityInfo.packageName;
                getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(in);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        return false;
    }

    @Override
    protected void showMoveBackConfirmAlert() {
        // A single-device screen jumps to the remote fragment. Otherwise it returns to the
        // previous back-stack entry.
        if (isSingleDevice)
            FragmentHolder.moveToRemoteFragment(this.getActivity(), null);
        else
            getFragmentManager().popBackStack();
    }

    @SuppressWarnings("unused")
    protected void createLogView(String[] logData) {
        View logAlertView = getActivity().getLayoutInflater().inflate(R.layout.advanced_log_view_dlg, null);

        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i < logData.length; i++) {
            buffer.append(logData[i]);
        }

        TextView logText = (TextView) logAlertView.findViewById(R.id.get_logs_txt);
        logText.setText(buffer);

        final Dialog dialog = new Dialog(getActivity());
        // The window feature must be requested before setContentView, which Android enforces.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(logAlertView);

        logAlertView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onDeviceSelected(int requestCode, long deviceID) {

        try {
            // Get the actual device
            d = getConfiguration().getDeviceById(DeviceID.fromLong(deviceID));

            // An unknown ID shows a toast and leaves d null, so the log button does nothing.
            if (d == null) {
                Toast.makeText(getActivity(), "Device not found.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Any status other than "Status_Online" shows an alert that leads to the remote
                // fragment and disables the log button. If the status check itself throws, the
                // load continues.
                if (!getService().getWrtsiEvidence().getDeviceConnectionStatus(d.getId()).equals("Status_Online")) {
                    new AlertDialog.Builder().setTitle(R.string.error).setMessage("Please connect to your local WiFi network to access device info.").setPositiveButton(R.string.ok).setButtonClickListener(new AlertDialog.OnDialogButtonClick() {

                        @Override
                        public void onClick(int btnId, int requestCode, long deviceId) {
                            FragmentHolder.moveToRemoteFragment(getActivity(), null);
                        }
                    }).show(getChildFragmentManager(), Alert_Dialog_TAG);

                    ((TextView) getView().findViewById(R.id.info_get_logs_btn)).setEnabled(false);
                    return;
                }
            } catch (Exception e) {
                // no-op
            }

            // Receivers are registered before getInfo, so the reply cannot arrive before a
            // listener is set.
            getService().getWrtsiManager().setInfoReceiver(this);

            getService().getWrtsiManager().setLogReceiver(logRecv);
            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
            TextView txtDeviceName = (TextView) getView().findViewById(R.id.info_device_name);
            txtDeviceName.setText("" + d.getNameWithoutType());
            getService().getWrtsiManager().getInfo(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInfo(WrtsiInfo info) {
        Log.d("TEST", "WrtsiInfo=" + info);
        if (getView() == null)
            return;

        if (getService() != null)
            getService().getWrtsiManager().setInfoReceiver(null);
        // Demo mode ignores the reply and fills fixed placeholder values, using the phone's clock
        // for the time. It hides progress at once because no time request follows.
        if (SomfyApplication.isAppInDemoMode()) {
            if (this.d != null) {
                TextView idText = (TextView) getView().findViewById(R.id.info_id_txt);
                idText.setText(this.d.getId().getDeviceId());
            } else {
                TextView idText = (TextView) getView().findViewById(R.id.info_id_txt);
                idText.setText("AAAD0018");
            }

            // base address
            TextView baseaddrText = (TextView) getView().findViewById(R.id.info_base_address_txt);
            baseaddrText.setText("BCFFFF");

            // Mac Addr
            TextView macaddrText = (TextView) getView().findViewById(R.id.info_mac_txt);
            macaddrText.setText("00:08:7B:0B:6F:54");

            // Firmware version
            TextView tv = (TextView) getView().findViewById(R.id.info_firmware_version_txt);
            tv.setText("0.00");

            // Time of day
            String systemTime = DateFormat.format("EEE, MMM dd, hh:mm a", System.currentTimeMillis()).toString();
            tv = (TextView) getView().findViewById(R.id.info_system_time_txt);
            tv.setText(systemTime);

            // SSID
            TextView ssid = (TextView) getView().findViewById(R.id.info_network_txt);
            ssid.setText("DEMO-SSID-1");

            // IP address
            TextView ipAddress = (TextView) getView().findViewById(R.id.info_ip_txt);
            ipAddress.setText("192.168.1.1");

            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
        } else {
            // A null reply leaves the fields untouched.
            if (info != null) {

                // ID
                TextView idText = (TextView) getView().findViewById(R.id.info_id_txt);
                idText.setText(info.getId().getDeviceId());

                // base address
                String baseaddress = String.format("%02X%02X%02X", info.getBaseAddr()[0], info.getBaseAddr()[1], info
                        .getBaseAddr()[2]);
                TextView baseAddressTxt = (TextView) getView().findViewById(R.id.info_base_address_txt);
                baseAddressTxt.setText(baseaddress);

                // Mac Addr
                String addr = String.format("%02X:%02X:%02X:%02X:%02X:%02X", info.getMacAddr()[0], info.getMacAddr()
                        [1], info.getMacAddr()[2], info.getMacAddr()[3], info.getMacAddr()[4], info.getMacAddr()[5]);
                TextView macAddressTxt = (TextView) getView().findViewById(R.id.info_mac_txt);
                macAddressTxt.setText(addr);

                // Firmware version
                String version = "" + info.getColaMajVer() + (info.getColaMinVer() < 10 ? ".0" : ".") + info
                        .getColaMinVer();
                TextView tv = (TextView) getView().findViewById(R.id.info_firmware_version_txt);
                tv.setText(version);

                // Time of day

                tv = (TextView) getView().findViewById(R.id.info_system_time_txt);
                // Cleared here and filled by onGetTime after the IP lookup.
                tv.setText("");

                // SSID
                TextView ssid = (TextView) getView().findViewById(R.id.info_network_txt);
                ssid.setText(info.getSsid());

                // WiFi strength
                TextView rssi = (TextView) getView().findViewById(R.id.info_signal_strength_txt);
                rssi.setText("");

                // Ip Address
                if (getService() != null) {
                    // The progress bar stays visible. It is hidden later by onGetTime or the time
                    // onError.
                    getIpAddressTask.execute();
                } else {
                    if (getActivity() instanceof ProgressShowable)
                        ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
                }

                if (getService() != null && getService().getWrtsiEvidence() != null) {
                    // A device that is not live shows "Not Available". Otherwise the cached RSSI,
                    // if any, is rendered through the same path as live updates.
                    if (!getService().getWrtsiEvidence().isDeviceLive(d.getId())) {
                        ((TextView) getView().findViewById(R.id.info_rssi_txt)).setText("Not Available");
                    } else {
                        if (getService().getWrtsiEvidence().getRssiRangeForDevice(d.getId()) != null) {
                            onRssiValueChanged(d.getId(), getService().getWrtsiEvidence().getRssiRangeForDevice(d.getId
                                    ()));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onError(ErrorType errorType, byte errorCode) {
        if (getActivity() instanceof ProgressShowable)
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);

        boolean isProxyDev = false;
        try {
            // A failed status lookup counts as not proxied.
            isProxyDev = getService().getWrtsiEvidence().getDeviceConnectionStatus(d.getId()).equals("Status_Proxy");

        } catch (Exception e) {
            // no-op
        }
        // Proxied devices get the local WiFi hint, and others get the device-specific error
        // string.
        new AlertDialog.Builder().setTitle(R.string.error).setMessage(isProxyDev ? "Please connect to your local WiFi " +
                "network to access device info." : getString(R.string.info_error_msg, "" + d.getId().getDeviceId())).setPositiveButton
                (R.string.ok).setButtonClickListener(new AlertDialog.OnDialogButtonClick() {

            @Override
            public void onClick(int btnId, int requestCode, long deviceId) {
                FragmentHolder.moveToRemoteFragment(getActivity(), null);
            }
        }).show(getChildFragmentManager(), Alert_Dialog_TAG);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every listener this fragment registered so the manager and evidence stop calling
        // into a destroyed fragment.
        if (getService() != null) {
            getService().getWrtsiManager().setInfoReceiver(null);
            getService().getWrtsiManager().setLogReceiver(null);
            getService().getWrtsiManager().setGetTimeReceiver(null);
            if (getService().getWrtsiEvidence() != null)
                getService().getWrtsiEvidence().setRssiChangeListener(null);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belretec.somfy.behavior.IWrtsiManager.IGetTimeReceiver#onGetTime(long, int)
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onGetTime(long timeUnit, int timeZoneOffset) {
        // Seconds to milliseconds, as SimpleDateFormat expects.
        timeUnit *= 1000;

        TimeZone tz = TimeZone.getDefault();
        // Minutes to milliseconds, for example 60 becomes 3,600,000, which is UTC+1. This is set
        // on the object returned by TimeZone.getDefault().
        tz.setRawOffset(timeZoneOffset * 60000);

        Log.d("TEST", "timeUnit=" + timeUnit + " timeZoneOffset=" + timeZoneOffset);

        if (getActivity() instanceof ProgressShowable)
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
        if (getService() != null)
            getService().getWrtsiManager().setGetTimeReceiver(null);

        // The 12-hour pattern is used unless the phone is set to 24-hour time.
        String pattern = "EEE, MMM dd, h:mm a";
        if (DateFormat.is24HourFormat(getActivity()))
            pattern = "EEE, MMM dd, HH:mm";

        // Time of day
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(tz);
        String time = sdf.format(timeUnit);

        // Unlike onInfo, there is no null check on getView() here.
        TextView tv = (TextView) getView().findViewById(R.id.info_system_time_txt);
        tv.setText(time);

    }

    /*
     * (non-Javadoc)
     *
     * @see com.belretec.somfy.behavior.IWrtsiManager.IGetTimeReceiver#onError(com.belretec.somfy.behavior.
     * ErrorType)
     */
    @Override
    public void onError(ErrorType errorType) {
        if (getActivity() instanceof ProgressShowable)
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
    }

    @Override
    public void onRssiValueChanged(DeviceID id, String rssiLevel) {
        try {

            if (!TextUtils.isEmpty(rssiLevel) && id.equals(d.getId())) {
                // Text that is not a number throws before any colour is set, and the exception is
                // swallowed, so the row is left unchanged.
                int rssiValue = Integer.parseInt(rssiLevel);
                String rssi = "Poor";
                ((TextView) getView().findViewById(R.id.info_rssi_txt)).setTextColor(Color.RED);
                if (rssiValue >= 48) {
                    rssi = "Excellent";
                    ((TextView) getView().findViewById(R.id.info_rssi_txt)).setTextColor(getResources().getColor(R.color.green));
                } else if (rssiValue >= 32 && rssiValue <= 47) {
                    rssi = "Good";
                    ((TextView) getView().findViewById(R.id.info_rssi_txt)).setTextColor(getResources().getColor(R.color.yellow));
                }

                ((TextView) getView().findViewById(R.id.info_rssi_txt)).setText(rssi + " (" + rssiLevel + ")");
            }
        } catch (Exception e) {
            // no-op
        }
    }

    @Override
    public void onRssiValueVerified(DeviceID id, int rssiValue) {
        // not required
    }
}
