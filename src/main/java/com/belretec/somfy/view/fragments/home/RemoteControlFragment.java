/*
 * Shows a remote control for one channel of a device and turns button taps into RTS commands sent
 * through the bound service's wrtsi manager. In selection mode it hands the tapped command back to
 * the fragment beneath it on the back stack instead of sending it. onCreateView wires the buttons,
 * and onServiceBounded then loads the channel and device from the arguments and decides which
 * controls are visible. Before sending, onClick registers this fragment for both RTS results and
 * IoT responses and shows progress. Those two callbacks hide the progress and report failures in
 * dialogs, and onStop unregisters the fragment.
 */
package com.belretec.somfy.view.fragments.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.ImmediateCommandsView;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.fragments.scenes.OnCommandSelectionListener;

/**
 * Serves as the click listener for every control button and as the listener for both result paths
 * of a sent command.
 */
public class RemoteControlFragment extends SomfyFragments implements View.OnClickListener, IWrtsiManager.IRtsExecListener, IWrtsiManager.IotCommandResponseListener {
    /**
     * Argument key for a boolean; when true, a tapped command is passed to the previous fragment
     * rather than sent, and the tilt controls are hidden.
     */
    public static final String SELECT_COMMAND_KEY = "selectCommandKey";
    /**
     * Name of the RemoteControlFragment enum constant, used as the log tag.
     */
    public static final String TAG = "" + FragmentHolder.FragmentTags.RemoteControlFragment.name();
    public static final String DEVICE_ID_KEY = "deviceId_key";
    /**
     * Argument key whose long value is used in onServiceBounded to look up the channel.
     */
    public static final String CHANNEL_ID_KEY = "channelIDKey";
    TextView deviceName;
    CursorAdapter adapter;
    GridView list;
    TextView channelName;
    ImageView channelIcon;
    View tiltLayout;
    View myBtn;
    TextView tiltLabel;
    View tiltUpBtn;
    View tiltDownBtn;
    View upBtn;
    View downBtn;
    View chooseCommandTxt;
    TextView upLabel;
    TextView downLabel;
    /**
     * Null until onServiceBounded finds the channel; onClick dereferences it for the index and
     * ids.
     */
    Channel channel;
    /**
     * Looked up from the channel's device id in onServiceBounded.
     */
    Device device;
    boolean selectCommandOnly;
    public static final String Alert_Dialog_TAG = "alertDialog";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached to the container here; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.remote_control_fragment, container, false);
        deviceName = (TextView) view.findViewById(R.id.device_name);
        channelName = (TextView) view.findViewById(R.id.channel_name);
        channelIcon = (ImageView) view.findViewById(R.id.channel_icon);
        tiltLayout = view.findViewById(R.id.tilt_layout);
        myBtn = view.findViewById(R.id.my_btn);
        tiltUpBtn = view.findViewById(R.id.plus_btn);
        tiltDownBtn = view.findViewById(R.id.minus_btn);

        upBtn = view.findViewById(R.id.up_btn);
        downBtn = view.findViewById(R.id.down_btn);
        upLabel = view.findViewById(R.id.label_up);
        downLabel = view.findViewById(R.id.label_down);
        tiltLabel = view.findViewById(R.id.label_tilt);
        myBtn.setOnClickListener(this);
        tiltUpBtn.setOnClickListener(this);
        tiltDownBtn.setOnClickListener(this);
        upBtn.setOnClickListener(this);
        downBtn.setOnClickListener(this);
        view.findViewById(R.id.sun_on_btn).setOnClickListener(this);
        view.findViewById(R.id.sun_off_btn).setOnClickListener(this);
        // The sun switch layout is always hidden on creation, whatever the channel supports.
        view.findViewById(R.id.sun_on_off_switch_lyt).setVisibility(View.GONE);

        ((Switch) view.findViewById(R.id.remote_sun_on_off_switch)).setOnCheckedChangeListener
                (sunOnOffCheckChangeListener);
        // Hidden in onServiceBounded once a channel is found, and shown again only in selection
        // mode.
        chooseCommandTxt = view.findViewById(R.id.choose_command_txt);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Stays CMD_NONE for any id not matched below, which leads to the "Invalid Command Type"
        // toast unless a selection listener takes it.
        CommandType cmd = CommandType.CMD_NONE;
        switch (v.getId()) {
            case R.id.my_btn: {
                cmd = CommandType.CMD_MY;
                SomfyLog.w(TAG, "on click: My Btn");
                break;
            }
            case R.id.up_btn: {
                cmd = CommandType.CMD_UP;
                SomfyLog.w(TAG, "on click: Up Btn");
                break;
            }
            case R.id.down_btn: {
                cmd = CommandType.CMD_DOWN;
                SomfyLog.w(TAG, "on click: Down Btn");
                break;
            }
            case R.id.plus_btn: {
                cmd = CommandType.CMD_TILT_PLUS;
                SomfyLog.w(TAG, "on click: Plus Btn");
                break;
            }
            case R.id.minus_btn: {
                cmd = CommandType.CMD_TILT_MINUS;
                SomfyLog.w(TAG, "on click: Minus Btn");
                break;
            }
            case R.id.sun_on_btn: {
                cmd = CommandType.CMD_SUN_ON;
                // The status view is marked as soon as the button is tapped, before any command
                // result arrives.
                getView().findViewById(R.id.sun_on_off_status_view).setSelected(true);
                if (getConfiguration() != null) {
                    // Seconds since the epoch, e.g. 1,700,000,000,123 ms becomes 1,700,000,000 s
                    // before the cast to int.
                    int now = (int) (System.currentTimeMillis() / 1000);
                    // Records sun mode for this channel, keyed by device id and channel index.
                    getConfiguration().addChannelSunOnOffMode(channel.getDeviceId(), channel.getIndex(), now);
                }

                SomfyLog.w(TAG, "on click: Sun On Btn");
                break;
            }
            case R.id.sun_off_btn: {
                cmd = CommandType.CMD_SUN_OFF;
                getView().findViewById(R.id.sun_on_off_status_view).setSelected(false);
                if (getConfiguration() != null) {
                    int now = (int) (System.currentTimeMillis() / 1000);
                    getConfiguration().removeChannelSunOnOffMode(channel.getDeviceId(), channel.getIndex(), now);
                }
                SomfyLog.w(TAG, "on click: Sun OFF Btn");
                break;
            }
        }
        // Assumes this fragment's own entry is on top, so index count minus two names the entry
        // beneath it; with three entries that is index 1, whose name is used as a fragment tag.
        if (selectCommandOnly) {
            String backTag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2)
                    .getName();
            Fragment frag = getFragmentManager().findFragmentByTag(backTag);
            SomfyLog.e(TAG, "back stack name:" + backTag);
            // If the fragment beneath is not a selection listener, execution falls through and the
            // command is sent as usual.
            if (frag != null && frag instanceof OnCommandSelectionListener) {
                ((OnCommandSelectionListener) frag).onCommandSelected(cmd, channel.getId());
                return;
            }
        }
        // Both listeners are registered before sending because the reply may come back on either
        // callback; onStop clears them.
        if (cmd != CommandType.CMD_NONE) {
            getService().getWrtsiManager().setRtsExecListener(this);
            getService().getWrtsiManager().setIotCommandResponseListener(this);
            // The channel index picks the channel on the device, and the device's configuration is
            // looked up by its id.
            getService().getWrtsiManager().sendRtsCommand(device, channel.getIndex(), cmd, getService().getConfiguration()
                    .getDeviceConfigurationById(device.getId()), getActivity());
            // The progress shown here stays until onResult or onReceiveIotCommandResponse hides
            // it.
            if (getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
        } else
            Toast.makeText(getActivity(), "Invalid Command Type", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResult(ErrorType err, byte status) {
        // Progress is hidden first, whatever the outcome.
        if (getActivity() instanceof ProgressShowable) {
            SomfyLog.e(TAG, "hide progress bar");
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
        }
        // Status 0 with ET_NONE means success, so no dialog is shown.
        if (status == 0 && err == ErrorType.ET_NONE)
            return;
        // Status 8 gets the server-busy message regardless of err; any other failure shows the
        // error text of err, e.g. status 0 with a non-NONE err.
        if (status == 8) {
            new AlertDialog.Builder().setTitle(R.string.message).setNegativeButton(R.string.ok).setMessage(getString(R
                    .string.remote_command_send_server_busy_error)).show(getChildFragmentManager(), "Alert_Dialog");
        } else {
            new AlertDialog.Builder().setTitle(R.string.error).setNegativeButton(R.string.ok).setMessage(getString(R
                    .string
                    .remote_command_send_error, getString(err.txtResId))).show(getChildFragmentManager(),
                    "alertDialog");
        }

    }

    /**
     * Switches the action bar to back navigation and sets the remote title only when the
     * "Is_Remote_control_SCreen" argument is true; assumes the host activity is Home.
     */
    @Override
    protected void onResumeFocus() {
        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
        if (getArguments() != null && getArguments().getBoolean("Is_Remote_control_SCreen"))
            ((Home) getActivity()).setTitle(R.string.remote);
    }

    @Override
    protected void onServiceBounded() {

        // Arguments are dereferenced without a null check, so this fragment must be created with
        // them.
        Bundle extras = getArguments();
        channel = getConfiguration().getChannel(extras.getLong(CHANNEL_ID_KEY));
        // An unknown channel id returns before any setup, leaving the views as inflated and
        // channel null.
        if (channel == null)
            return;
        chooseCommandTxt.setVisibility(View.GONE);

        selectCommandOnly = extras.getBoolean(SELECT_COMMAND_KEY);
        device = getConfiguration().getDeviceById(channel.getDeviceId());

        // The package name decides between the two icon sets used below.
        boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
        // The device label shows the name of the channel's icon type, not a name from the device
        // record.
        deviceName.setText(Utils.getIconType(channel.getType(), isSimu).getName(getResources()).toString());
        channelName.setText(((SomfyActivity)getActivity()).getChannelNameForLanguage(channel.getName()));
        // Any exception while configuring views is printed and the rest of this block is skipped,
        // but the pending-progress handling after it still runs.
        try {
            IconType iconType = Utils.getIconType(channel.getType(), isSimu);
            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                channelIcon.setImageResource(iconType.getCommandSelectionImageResource());

            } else {
                channelIcon.setImageResource(iconType.getImageResource());
            }


            ((ImageView) myBtn).setImageResource(iconType.getMyButtonImageRes());
            // The tilt label text comes from the icon type and is shown in upper case.
            tiltLabel.setText(getString(iconType.getTiltLabelRes()).toUpperCase());

            // INVISIBLE rather than GONE keeps the My button's space in the layout.
            if (!iconType.isMyButtonEnabled())
                myBtn.setVisibility(View.INVISIBLE);
            // Tilt controls are hidden in selection mode and for icon types without tilt.
            if (selectCommandOnly || !iconType.isTiltEnabled())
                tiltLayout.setVisibility(View.GONE);
            if (selectCommandOnly)
                chooseCommandTxt.setVisibility(View.VISIBLE);
            // Both sun layouts are hidden first and shown again below only when every condition
            // holds.
            getView().findViewById(R.id.tablet_sun_on_0ff_btn_lyt).setVisibility(View.GONE);
            getView().findViewById(R.id.remote_sun_on_off_lyt).setVisibility(View.GONE);
            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                ((ImmediateCommandsView) getView().findViewById(R.id.immediate_commands_view)).setOnOffEnabled
                        (iconType.getIsOnOffEnabled());
            }

            ProtoConstants.DeviceConfiguration config = getConfiguration().getDeviceConfigurationById(channel
                    .getDeviceId());
            // Sun controls need an icon type that supports them, normal (non-selection) mode and a
            // device configuration other than Somfy.
            if (iconType.isSunOnOffEnabled() && !selectCommandOnly && config != ProtoConstants
                    .DeviceConfiguration.Somfy) {
                getView().findViewById(R.id.tablet_sun_on_0ff_btn_lyt).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.remote_sun_on_off_lyt).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.tablet_sun_on_0ff_btn_lyt).setVisibility(View.GONE);
                getView().findViewById(R.id.remote_sun_on_off_lyt).setVisibility(View.GONE);
            }
            // The switch is checked with its listener detached, so restoring the stored state does
            // not click sun-on and send a command.
            if (getConfiguration().isSunOnOffEnabled(device.getId(), channel.getIndex())) {
                getView().findViewById(R.id.sun_on_off_status_view).setSelected(true);
                ((Switch) getView().findViewById(R.id.remote_sun_on_off_switch)).setOnCheckedChangeListener(null);
                ((Switch) getView().findViewById(R.id.remote_sun_on_off_switch)).setChecked(true);
                ((Switch) getView().findViewById(R.id.remote_sun_on_off_switch)).setOnCheckedChangeListener
                        (sunOnOffCheckChangeListener);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores a pending command's progress bar and re-registers both listeners, resetting the
        // flag so this happens once.
        if (showProgress) {
            showProgress = false;
            ((ProgressShowable) getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
            getService().getWrtsiManager().setRtsExecListener(this);
            getService().getWrtsiManager().setIotCommandResponseListener(this);
        }
    }

    @Override
    public void onStop() {
        // The service may not be bound yet, so listeners are cleared only when it exists.
        if (getService() != null) {
            getService().getWrtsiManager().setRtsExecListener(null);
            getService().getWrtsiManager().setIotCommandResponseListener(null);
        }
        super.onStop();
    }

    @Override
    public void onReceiveIotCommandResponse(final ErrorType err, JsonObject response) {
        // The response can arrive after the fragment has left its activity, so nothing is shown
        // then.
        if (getActivity() == null)
            return;
        if (getActivity() instanceof ProgressShowable) {
            SomfyLog.e(TAG, "onReceiveIotCommandResponse - hide progress bar");
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
        }
        SomfyLog.d(TAG, "onReceiveIotCommandResponse - ErrorType : " + err + " response : " + response);
        // A failed call or a null body both get the error dialog; with ET_NONE and a null body,
        // the ET_NONE text is used.
        if (!(err == ErrorType.ET_NONE) || (response == null)) {
            new AlertDialog.Builder().setTitle(R.string.error).setNegativeButton(R.string.ok).setMessage(getString(R
                    .string
                    .remote_command_send_error, getString(err.txtResId))).show(getChildFragmentManager(),
                    "alertDialog");
            return;
        }
        // A null message means the response carries no error and nothing more is shown.
        String errorString = IotAuthManager.getResponseErrorMessage(response);
        if (errorString != null) {
            new AlertDialog.Builder().setTitle(R.string.message).setNegativeButton(R.string.ok).setMessage
                    (errorString).show(getChildFragmentManager(), "Alert_Dialog");
        }

    }

    /**
     * Back is always allowed, so the confirmation alert below is never needed.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
        return true;
    }

    @Override
    protected void showMoveBackConfirmAlert() {

    }

    /**
     * Shared by onCreateView and onServiceBounded, which detach and reattach it around
     * programmatic changes.
     */
    CompoundButton.OnCheckedChangeListener sunOnOffCheckChangeListener = new CompoundButton.OnCheckedChangeListener
            () {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Over a proxy connection the switch is reverted instead of sending a command
            if (getService().getWrtsiEvidence().getDeviceConnectionStatus(device.getId())
                    .equals("Status_Proxy")) {
                // Tells the user to use the local WiFi network, since the sun command is not sent
                // over this connection.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder();
                alertDialog.setTitle(R.string.message);
                alertDialog.setMessage("Switch to local WiFi network");
                alertDialog.setPositiveButton(R.string.ok);
                alertDialog.show(getChildFragmentManager(), "Alert_Dialog_Proxy");
                // Detaching the listener while reverting keeps the revert from re-entering this
                // method; turning the switch on sets it back off.
                compoundButton.setOnCheckedChangeListener(null);
                compoundButton.setChecked(!isChecked);
                compoundButton.setOnCheckedChangeListener(this);
                return;
            }
            // Delegates to the sun buttons so the same onClick path records the mode and sends the
            // command.
            if (isChecked) {
                getView().findViewById(R.id.sun_on_btn).performClick();
            } else {
                getView().findViewById(R.id.sun_off_btn).performClick();
            }
        }
    };
}
