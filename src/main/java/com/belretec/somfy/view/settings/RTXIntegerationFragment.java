/*
 * Settings screen that reads and sets the system ID the myLinks share for integration, and toggles
 * the SDDP option. Once the service is bound, an SDDP get request goes to the devices. Its result
 * sets the switch and then starts an auth-token get, whose result either fills the current system
 * ID label or, when the myLinks disagree, sends an empty ID to reset them. Entering a new ID sends
 * an auth-token set, and its success copies the ID into the label and registers the client with
 * the cloud service. The fragment registers itself as the token listener before each send and
 * clears it when a result arrives.
 */
package com.belretec.somfy.view.settings;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiManager;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotRequestManager;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.URLNoUnderlineSpan;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives four asynchronous results: auth-token get and set from the WrtsiManager, and SDDP get
 * and set from the object returned by getWrtsiEvidence(); each handler hides the progress bar that
 * the matching send showed.
 */
public class RTXIntegerationFragment extends SomfyFragments implements WrtsiManager.RTXAuthTokenGetListener, WrtsiConfigurator.ISddpGetCommandListener, WrtsiConfigurator.ISddpSetCommandListener {

    /**
     * Key under which the trimmed current system ID is passed to the integration report screen.
     */
    public static String RTX_BUNDLE_ARGS = "rtxbundleargs";
    /**
     * Argument key for the client ID; when absent the cloud registration after a set is skipped.
     */
    public static final String BUNDLE_CLIENT_ID = "bundle_client_id";
    /**
     * Argument key that, when true, shows the SDDP option row.
     */
    public static final String BUNDLE_SHOW_SDDP = "bundle_show_sddp";

    /**
     * Builder of the reset warning dialog, assigned only when an empty-ID reset is sent
     * successfully.
     */
    private AlertDialog.Builder rtxResetAlertBuilder;
    /**
     * False on create and set true by the token-get result, so onServiceBounded starts the load at
     * most once per fragment instance.
     */
    private boolean isDataLoaded;
    private String clientId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDataLoaded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.rtx_integeration_screen, container, false);
        // Hidden first, so the SDDP row stays hidden when there are no arguments or the flag is
        // false.
        v.findViewById(R.id.integration_sddp_option_view).setVisibility(View.GONE);
        if (getArguments() != null) {
            clientId = getArguments().getString(BUNDLE_CLIENT_ID, null);
            boolean showSddp = getArguments().getBoolean(BUNDLE_SHOW_SDDP);
            if (showSddp)
                v.findViewById(R.id.integration_sddp_option_view).setVisibility(View.VISIBLE);
        }

        SomfyLog.d("RTXIntegerationFragment", "onCreateView - clientId : " + clientId);

        EditText editText = v.findViewById(R.id.rtx_integeration_change_sysetm_id);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; the text goes unchanged to the set command with
                // the register flag true, which shows progress and suppresses the reset dialog.
                // Other actions return false so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendSetAuthTokenCommand(v.getText().toString(), true);
                    Utils.hideKeypad(v);
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        });

        v.findViewById(R.id.rtx_get_integration_report_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the label filled by the get or set results, not the edit field, so the
                // report opens for the ID currently applied.
                TextView textView = v.findViewById(R.id.rtx_integeration_current_sysetm_id);
                String text = textView.getText().toString();
                if (text != null) {
                    text = text.trim();
                }
                Bundle bundle = new Bundle();
                bundle.putString(RTX_BUNDLE_ARGS, text);
                FragmentHolder.setFragment(getActivity(), bundle, FragmentHolder.FragmentTags.RtxIntegrationReportFragment, true, FragmentHolder.ActionType.add, true);
            }
        });

        Switch sddpSwitch = v.findViewById(R.id.rtx_get_integration_sddp_switch);
        sddpSwitch.setOnCheckedChangeListener(sddpCheckChangedListener);

        // The span covers only the appended second string, e.g. a 40-character first string and a
        // 10-character second give a link over characters 40 to 50.
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.rtx_integeration_msg));
        String tempText = getString(R.string.rtx_integeration_msg1);
        int linkTextStart = builder.length();
        builder.append(tempText);
        URLNoUnderlineSpan urlNoUnderlineSpan = new URLNoUnderlineSpan("https://www.vendor.example/en-us/smart-home");
        builder.setSpan(urlNoUnderlineSpan, linkTextStart, builder.length(), 0);
        ((TextView) v.findViewById(R.id.integeration_title_txt)).setText(builder);
        ((TextView) v.findViewById(R.id.integeration_title_txt)).setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    private boolean checkSystemIdIsEmpty(String next) {
        boolean noSys = true;
        if (null != next) {
            byte[] bytes = next.getBytes();
            for (byte val : bytes) {
                if (val != 0) {
                    return false;
                }
            }
        }
        return noSys;
    }

    @Override
    protected void onResumeFocus() {
        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
        ((Home) getActivity()).setTitle(R.string.rtx_integeration);
    }

    @Override
    protected void onServiceBounded() {
        // Does nothing while getWrtsiEvidence() is null or after a load finished. The highest-RSSI
        // device only checks that some device is reachable; the request itself goes to the whole
        // set.
        if (!isDataLoaded && getService().getWrtsiEvidence() != null) {
            Set<IDeviceAccessData> devices = getConfiguration().getDeviceAccessData(null);
            IDeviceAccessData bestDevice = getService().getWrtsiEvidence().getHighestRssimyLink(devices);
            if (null != bestDevice) {
                if (getActivity() instanceof ProgressShowable)
                    ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);

                getService().getWrtsiEvidence().sendSddpGetRequestCommand(devices, this);
            } else {
                new AlertDialog.Builder()
                        .setTitle("Error")
                        .setMessage("Please verify all devices are online before enabling integration.")
                        .setPositiveButton(R.string.ok)
                        .show(getChildFragmentManager(), "AuthGetTokenAlert");
            }
        }
    }

    /**
     * Called from the SDDP get result. The listener is set before sending so the reply reaches
     * onResultRTXAuthTokenGet.
     */
    private void getAuthTokenForAllDevices() {
        if (getService() == null) {
            return;
        }
        if (getActivity() instanceof ProgressShowable)
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);

        getService().getWrtsiManager().setRtxAuthTokenListener(this);
        ISceneManager.Result ret = getService().getWrtsiManager().sendSmfAuthTokenGetcommmand();
        SomfyLog.d("RTX_Command", "Send RTX SMF_AUTH_TOKEN_GET " + ret.name());
        // A rejected send hides the progress bar here; any result other than SM_OK and
        // SM_NO_DEVICES is reported with the SM_BUSY name.
        if (ret != ISceneManager.Result.SM_OK) {
            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);

            String errorMsg = ISceneManager.Result.SM_BUSY.toString();
            if (ret == ISceneManager.Result.SM_NO_DEVICES) {
                errorMsg = "No Device Found";
            }
            Toast.makeText(getActivity(), "" + errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Two callers: the Done key passes the typed ID with true, and a system ID mismatch passes an
     * empty ID with false. With false no progress bar is shown and no registration is implied
     * here.
     */
    private void sendSetAuthTokenCommand(String systemId, boolean sendCallClientRegisterCall) {
        if (getService() == null) {
            return;
        }
        if (getActivity() instanceof ProgressShowable && sendCallClientRegisterCall) {
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
        }

        getService().getWrtsiManager().setRtxAuthTokenListener(this);
        ISceneManager.Result ret = getService().getWrtsiManager().sendSmfAuthTokenSetcommmand(systemId);
        SomfyLog.d("RTX_Command", "Send RTX SMF_AUTH_TOKEN_GET " + ret.name());
        if (ret != ISceneManager.Result.SM_OK) {
            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);

            String errorMsg = ISceneManager.Result.SM_BUSY.toString();
            if (ret == ISceneManager.Result.SM_NO_DEVICES) {
                errorMsg = "No Device Found";
            }
            Toast.makeText(getActivity(), "" + errorMsg, Toast.LENGTH_LONG).show();
        } else {
            // On the reset path the warning dialog opens as soon as the send is accepted, before
            // the set result arrives.
            if (!sendCallClientRegisterCall) {
                rtxResetAlertBuilder = new AlertDialog.Builder()
                        .setTitle("Error")
                        .setMessage("System ID error: System ID has been changed or reset for one or more myLinks in the system and integration has been disabled. This may also have been caused by the addition of a new myLink to the system. Make sure all myLinks are online, re-enter the system ID and try again.")
                        .setType(4)
                        .setPositiveButton(R.string.ok);
                rtxResetAlertBuilder.show(getChildFragmentManager(), "AuthSetTokenAlert");
            }
        }
    }

    @Override
    public void onResultRTXAuthTokenGet(int deviceCount, Set<WrtsiManager.FailedDevice> failedDevices, HashMap<DeviceID, String> authTokenList) {
        SomfyLog.d("RTX_Command", "RTX SMF_AUTH_TOKEN_GET command received for " + deviceCount + " devices " + " failedDevices=" + failedDevices + " authTokenList=" + authTokenList);

        // Set before the checks below, so a failed load is also not retried by later service
        // binds.
        isDataLoaded = true;
        if (getActivity() instanceof ProgressShowable)
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);

        if (getService() != null) {
            // Detached so later token results are not delivered to this fragment.
            getService().getWrtsiManager().setRtxAuthTokenListener(null);
        }
        // Fails when any device failed or the token count differs from the device count, e.g. 3
        // devices with 2 tokens and an empty failed set.
        if (!failedDevices.isEmpty() || authTokenList.size() != deviceCount) {
            List<WrtsiManager.FailedDevice> failedDevicesList = new ArrayList<WrtsiManager.FailedDevice>(failedDevices);
            // Devices "A" and "B" build "A,B," and the trailing comma is then cut, giving "A,B".
            String failedDeviceIds = "";
            for (WrtsiManager.FailedDevice failedDevice : failedDevicesList) {
                failedDeviceIds += failedDevice.getDeviceId().getDeviceId() + ",";
            }
            if (failedDeviceIds.length() > 0 && failedDeviceIds.charAt(failedDeviceIds.length() - 1) == ',') {
                failedDeviceIds = failedDeviceIds.substring(0, failedDeviceIds.length() - 1);
            }

            new AlertDialog.Builder()
                    .setTitle("Error")
                    .setMessage("Please verify all devices are online before enabling integration. Device " + failedDeviceIds + " can not be found")
                    .setPositiveButton(R.string.ok)
                    .show(getChildFragmentManager(), "AuthGetTokenAlert");
            return;
        }

        Collection<String> myLinksAuthList = authTokenList.values();
        boolean myLinkSystemIdMismatch = false;
        String systemId = null;
        // The first value becomes the reference and any later value that differs sets the flag,
        // e.g. "X","X","Y" stops at "Y"; a single value never mismatches.
        for (String current : myLinksAuthList) {
            if (systemId == null) {
                systemId = current;
                continue;
            }
            if (!systemId.equals(current)) {
                myLinkSystemIdMismatch = true;
                break;
            }
        }

        // When the myLinks disagree, an empty ID is sent to all of them, and the set result
        // handler then runs as for a user-entered ID.
        if(myLinkSystemIdMismatch) {
            // send reset command
            sendSetAuthTokenCommand("",false);
        } else {
            if (getView() != null) {
                Log.d("TEST", "Token=" + systemId + "....");
                // Trimmed before display, so the label and the report argument hold the same text.
                systemId = systemId.trim();
                TextView systemIdText = getView().findViewById(R.id.rtx_integeration_current_sysetm_id);
                systemIdText.setText(systemId);
                setGetIntegerationReportUiState();
            }
        }
    }

    /**
     * Handles both user-entered IDs and resets without telling them apart. Any failed device shows
     * the error dialog and returns, leaving the label unchanged and skipping registration.
     */
    @Override
    public void onResultRTXAuthTokenSet(int deviceCount, Set<WrtsiManager.FailedDevice> failedDevices) {
        SomfyLog.d("RTX_Command", "RTX SMF_AUTH_TOKEN_SET command received for " + deviceCount + " devices " + " failedDevices=" + failedDevices);
        if (getActivity() instanceof ProgressShowable)
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);

        if (getService() != null) {
            getService().getWrtsiManager().setRtxAuthTokenListener(null);
        }

        if (!failedDevices.isEmpty()) {
            List<WrtsiManager.FailedDevice> failedDevicesList = new ArrayList<WrtsiManager.FailedDevice>(failedDevices);
            String failedDeviceIds = "";
            for (WrtsiManager.FailedDevice failedDevice : failedDevicesList) {
                failedDeviceIds += failedDevice.getDeviceId().getDeviceId() + ",";
            }
            if (failedDeviceIds.length() > 0 && failedDeviceIds.charAt(failedDeviceIds.length() - 1) == ',') {
                failedDeviceIds = failedDeviceIds.substring(0, failedDeviceIds.length() - 1);
            }

            new AlertDialog.Builder()
                    .setTitle("Error")
                    .setMessage("Please verify all devices are online before enabling integration. Device " + failedDeviceIds + " can not be found")
                    .setPositiveButton(R.string.ok)
                    .show(getChildFragmentManager(), "AuthGetTokenAlert");
            return;
        }

        if (getView() != null) {
            TextView tempSysetmId = getView().findViewById(R.id.rtx_integeration_current_sysetm_id);
            // The label shows the edit field's text, not a value read back from the devices, and
            // the field is then cleared.
            tempSysetmId.setText(((EditText) getView().findViewById(R.id.rtx_integeration_change_sysetm_id)).getText().toString());
            ((EditText) getView().findViewById(R.id.rtx_integeration_change_sysetm_id)).setText("");
            setGetIntegerationReportUiState();
        }

        // Runs after every set that reports no failed devices, including a set triggered by a
        // reset.
        callClientRegisterCall();
    }

    /**
     * Registers the client only when clientId came from the arguments and a non-empty device auth
     * token is available from the configured devices.
     */
    private void callClientRegisterCall() {
        if (getActivity() == null)
            return;

        String deviceAuthToken = IotAuthManager.getDeviceAuthToken(getActivity(), getConfiguration() == null ? null : getConfiguration().getAllDevices(), null);
        SomfyLog.d("RTXIntegerationFragment", "callClientRegisterCall - clientId : " + clientId + " authToken : " + TextUtils.isEmpty(deviceAuthToken));
        if (clientId != null && !TextUtils.isEmpty(deviceAuthToken)) {
            JsonObject request = new JsonObject();
            // A clientId of "abc" sends {"client_id":"abc_id"}.
            request.addProperty("client_id", clientId + "_id");
            SomfyLog.d("RTXIntegerationFragment", "callClientRegisterCall - request : " + request);

            // Asynchronous call; both outcomes are only logged and the UI is not changed.
            Call<JsonElement> call = IotRequestManager.getInstance1().userClient("Bearer " + deviceAuthToken, request);
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    if (response.isSuccessful()) {
                        SomfyLog.d("RTXIntegerationFragment", "callClientRegisterCall - onResponse response : " + response.body());
                    } else {
                        String errorString = "";
                        try {
                            // If reading the error body throws, the log shows an empty string.
                            errorString = response.errorBody().string();
                        } catch (Exception ex) {
                        }
                        SomfyLog.d("RTXIntegerationFragment", "callClientRegisterCall - onResponse error response : " + errorString);
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    SomfyLog.e("RTXIntegerationFragment", "callClientRegisterCall - onFailure", t);
                }
            });
        }
    }

    /**
     * An empty label dims the report entry to 0.3 alpha and disables it; any text restores full
     * alpha and enables it.
     */
    private void setGetIntegerationReportUiState() {
        if (getView() != null) {
            String systemId = ((TextView) getView().findViewById(R.id.rtx_integeration_current_sysetm_id)).getText().toString();
            if (TextUtils.isEmpty(systemId)) {
                getView().findViewById(R.id.rtx_get_integration_report_txt).setAlpha(0.3f);
                getView().findViewById(R.id.rtx_get_integration_report_txt).setEnabled(false);
            } else {
                getView().findViewById(R.id.rtx_get_integration_report_txt).setAlpha(1.0f);
                getView().findViewById(R.id.rtx_get_integration_report_txt).setEnabled(true);
            }
        }
    }

    /**
     * On success the listener is detached while the switch is set, so the programmatic change does
     * not send an SDDP set. An error leaves the switch as it was. The token get starts in both
     * cases, but any exception, such as a missing view, is logged and skips it.
     */
    @Override
    public void onSddpGetCommandReceived(ErrorType errorType, boolean isEnabled) {
        try {
            if (errorType == ErrorType.ET_NONE) {
                ((Switch) getView().findViewById(R.id.rtx_get_integration_sddp_switch)).setOnCheckedChangeListener(null);
                ((Switch) getView().findViewById(R.id.rtx_get_integration_sddp_switch)).setChecked(isEnabled);
                ((Switch) getView().findViewById(R.id.rtx_get_integration_sddp_switch)).setOnCheckedChangeListener(sddpCheckChangedListener);
            } else {
                ((Switch) getView().findViewById(R.id.rtx_get_integration_sddp_switch)).setOnCheckedChangeListener(sddpCheckChangedListener);
            }
            getAuthTokenForAllDevices();
        } catch (Exception ex) {
            Log.e("RTX_Command", "onSddpGetCommandReceived - Error : " + ex.getMessage());
        }
    }

    @Override
    public void onSddpSetCommandReceived(ErrorType errorType) {
        try {
            // Hides the progress bar; on error the switch is reverted without sending another command.
            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
            // Flipping the switch restores the state it had before the user's toggle, because the
            // set request is sent only from a user toggle.
            if (errorType != ErrorType.ET_NONE && getView() != null) {
                Switch sddpSwitch = getView().findViewById(R.id.rtx_get_integration_sddp_switch);
                sddpSwitch.setOnCheckedChangeListener(null);
                sddpSwitch.setChecked(!sddpSwitch.isChecked());
                sddpSwitch.setOnCheckedChangeListener(sddpCheckChangedListener);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Created with the fragment, so it exists before onCreateView attaches it. Both SDDP result
     * handlers reattach this same instance after changing the switch in code.
     */
    private CompoundButton.OnCheckedChangeListener sddpCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                Set<IDeviceAccessData> deviceAccessData = getConfiguration().getDeviceAccessData(null);
                // A null getWrtsiEvidence() is treated like no reachable device and takes the
                // error branch.
                IDeviceAccessData bestDevice = getService().getWrtsiEvidence() == null ? null : getService().getWrtsiEvidence().getHighestRssimyLink(deviceAccessData);
                if (null != bestDevice) {
                    if (getActivity() instanceof ProgressShowable)
                        ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);

                    if (getService().getWrtsiEvidence() != null) {
                        // The new state goes to the whole device set, and the reply arrives in
                        // onSddpSetCommandReceived.
                        getService().getWrtsiEvidence().sendSddpSetRequestCommand(deviceAccessData, isChecked, RTXIntegerationFragment.this);
                    }
                } else {
                    new AlertDialog.Builder()
                            .setTitle("Error")
                            .setMessage("Please verify all devices are online before enabling integration.")
                            .setPositiveButton(R.string.ok)
                            .show(getChildFragmentManager(), "AuthGetTokenAlert");

                    // revert the switch without triggering this listener again
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                }
            } catch (Exception ex) {
            }
        }
    };

    @Override
    protected void showMoveBackConfirmAlert() {

    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        // Back navigation is always allowed.
        return true;
    }
}
