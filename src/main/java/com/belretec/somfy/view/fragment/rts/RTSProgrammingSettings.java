/*
 * Lets the user name, pick a type for and program the RTS channels of one device, then saves the
 * edited channel list to the stored configuration and sends it to the device configurator. The
 * device comes from saved state or, once the service is bound, from the configuration by the id in
 * the arguments; onServiceBounded then calls initDeviceDetails, which prepares the channels and
 * builds the grid adapter. Each grid item carries its Channel as a view tag, so the click, focus
 * and text listeners change the shared Channel objects in place, and setEnableDoneBtn recomputes
 * the done button after each change. Done checks the channels, clears unnamed ones and, after a
 * 200 ms delay, saves the device and starts the configurator update, whose result comes back
 * through onSetConfigResult to navigate on or show an error.
 */
package com.belretec.somfy.view.fragment.rts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.ChannelTypeChooser;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.CustomButton;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.settings.LanguageSettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides showing the grid, the fragment receives the chosen channel type from ChannelTypeChooser,
 * the button presses of its own alerts, and the result of the configurator update it starts.
 */
public class RTSProgrammingSettings extends SomfyFragments implements ChannelTypeChooser.ChannelTypeChooserListener, AlertDialog.OnDialogButtonClick, WrtsiConfigurator.IListener {
    private static String TAG = "RTSProgrammingSettingsFragment";
    private TextView devName;
    Channel selectedChannel;
    /**
     * Static, so one value is shared by every instance; onCreate resets it, focus loss and type
     * selection set it, and showMoveBackConfirmAlert reads it to decide whether to ask before
     * leaving.
     */
    public static boolean channelDataChanged = false;
    /**
     * Set from saved state in onCreate; together with channelName it lets initChannelViewObj put
     * the half-typed title back into that channel's field a single time.
     */
    int selChannelIndex;
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_DEVICE_ID = "deviceId";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_DEVICE_NAME = "ExtrasDeviceName";
    public static final String ARGS_RTS_EDIT_DEVICE_NAME = "ArgsEditDeviceName";
    public static final String ARGS_RTS_IS_FROM_EDIT_MODE = "IsFromEditMode";
    private static String btnTag = "ButtonLayout";
    public static final String ARGS_CHANNEL_NAME = "Choose_Channel_Name";
    public static final String ARGS_CHANNEL_TYPE = "Choose_Channel_Type";
    CustomButton done;
    /**
     * Program button of the channel whose title field has focus, or null when no title has focus;
     * textWatcher enables it only for non-blank text, and onSaveInstanceState saves typed text
     * only while it is set.
     */
    View selProgramButton;
    private EditText selectedChannelEditText;
    private View lastFocusedView;
    /**
     * shouldQuit and shouldMoveToHomeScreen hold navigation that onSetConfigResult could not run
     * because a fragment transaction threw IllegalStateException; onResume performs it and clears
     * the flag.
     */
    private boolean shouldQuit;
    /**
     * Set when a configurator result arrives while no service is bound, so that onServiceBounded
     * later detaches this fragment as the configurator listener.
     */
    private boolean responseReceived;
    private boolean shouldMoveToHomeScreen;
    String channelName;
    List<Channel> channels;
    private boolean isFromEditDevice;
    /**
     * Blocks a second program-button tap from opening another wizard; onResumeFocus and
     * onHiddenChanged clear it when the fragment is shown again.
     */
    private boolean btnClicked;
    private Device device;

    /**
     * Attached to each channel image and to the add-channel button; both carry the item view as
     * tag, and the item view carries the Channel.
     */
    View.OnClickListener iconListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.i(TAG, view.getTag() + " icon click");

            View channelItemView = (View) view.getTag();
            selectedChannel = (Channel) channelItemView.getTag();
            channelItemView.clearFocus();

            DialogFragment newFragment = new ChannelTypeChooser();
            Bundle args = new Bundle();
            // The label is 1-based, so the channel with index 2 is offered as "Channel 3"; the
            // chosen type comes back through onTypeSelected.
            args.putString(ARGS_CHANNEL_NAME, getString(R.string.channel) + " " + (selectedChannel.getIndex() + 1));
            args.putInt(ARGS_CHANNEL_TYPE, selectedChannel.getType());
            newFragment.setArguments(args);
            newFragment.show(getChildFragmentManager(), "missiles");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every flag is reset, including the static channelDataChanged, which would otherwise keep
        // the value left by an earlier instance.
        isFromEditDevice = false;
        shouldQuit = false;
        responseReceived = false;
        shouldMoveToHomeScreen = false;
        channelDataChanged = false;

        if (getArguments() != null) {
            isFromEditDevice = getArguments().getBoolean(ARGS_RTS_IS_FROM_EDIT_MODE);
        }
        // The device is restored under the EXTRA_DEVICE_ID key as a Parcelable, matching
        // onSaveInstanceState; a restored device means onServiceBounded skips the configuration
        // lookup.
        if (savedInstanceState != null) {
            selChannelIndex = savedInstanceState.getInt("selectedChannel", 0);
            device = savedInstanceState.getParcelable(EXTRA_DEVICE_ID);
            channelName = savedInstanceState.getString("selectedChannelName", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the layout is built here; the channel grid is filled later by initDeviceDetails
        // once the service is bound.
        View view = inflater.inflate(R.layout.rts_programming_list, container, false);

        devName = (TextView) view.findViewById(R.id.dev_name);

        // Tablets use a two-column grid and hide the top done button; setRtsChannelAdapter later
        // decides whether a done button sits in the header or in a grid cell.
        if (SomfyApplication.IS_TABLET) {
            devName.setGravity(Gravity.CENTER_VERTICAL);
            view.findViewById(R.id.done).setVisibility(View.GONE);
            ((GridView) view.findViewById(R.id.rts_grid_view)).setNumColumns(2);
            ((GridView) view.findViewById(R.id.rts_grid_view)).setFocusable(false);
        } else {
            setDoneButton(view.findViewById(R.id.done), View.VISIBLE);
        }

        return view;
    }

    /**
     * With VISIBLE the view becomes this.done, is wired to doneButtonClicked and starts disabled;
     * any other visibility only hides the view and leaves this.done as it was. A null view is
     * ignored.
     */
    private void setDoneButton(View viewById, int visibility) {
        if (viewById == null) {
            return;
        }

        if (visibility ==View.VISIBLE) {
            this.done = (CustomButton) viewById;
            this.done.setVisibility(visibility);
            SomfyLog.d("TEST","setDoneButton - disable done button");
            this.done.setEnabled(false);
            this.done.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doneButtonClicked();

                }
            });
            // Recomputes the real state at once, enabling the button if channels are already
            // loaded and one is programmed.
            setEnableDoneBtn(false);
        } else {
            viewById.setVisibility(visibility);
        }


    }

    /**
     * Prepares the device's channels for display and builds the grid; it uses devName and getView,
     * so the view must exist when it runs.
     */
    private void initDeviceDetails() {
        if (device == null) {
            Toast.makeText(getActivity(), "Device not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // A name passed in the arguments overrides the device's own name, and it is this object
        // that doneButtonClicked later saves.
        if (getArguments() != null && getArguments().getString(EXTRA_DEVICE_NAME) != null)
            device.setName(getArguments().getString(EXTRA_DEVICE_NAME));

        channels = device.getChannels();

        // In erase mode every channel starts unprogrammed, with type 0 and no name; the flag is
        // cleared only after done is pressed.
        if (WrtsiNetworkSettingsActivity.eraseDeviceEnabled)
            for (Channel channel : channels) {
                channel.setProgrammed(false);
                channel.setType(0);
                channel.setName("");
            }

        // On load a channel is enabled only if programmed, so the grid shows the programmed
        // channels plus one free slot from getEnabledChannelList.
        for (Channel channel : channels) {
            channel.setEnabled(channel.isProgrammed());
        }

        // With the Simu package, type 7 channels are reset to an unused, disabled state.
        if (SomfyApplication.isSimu(getActivity().getPackageName())) {
            for (Channel channel : channels) {
                if (channel.getType() == 7) {
                    channel.setProgrammed(false);
                    channel.setType(0);
                    channel.setName("");
                    channel.setEnabled(false);
                }
            }
        }

        devName.setText(device.getNameWithoutType());

        // In edit mode the header shows the name passed for editing instead of the device name.
        if (isFromEditDevice) {
            if (getArguments() != null && getArguments().getString(ARGS_RTS_EDIT_DEVICE_NAME) != null) {
                devName.setText(getArguments().getString(ARGS_RTS_EDIT_DEVICE_NAME));
            }
        }

        setRtsChannelAdapter();
        setEnableDoneBtn(false);
    }

    /**
     * Returns when no service is bound. The save needs at least one channel that is programmed and
     * has a name; otherwise it shows an alert and changes nothing.
     */
    public void doneButtonClicked() {
        if (!isServiceBounded()) {
            return;
        }
        SomfyLog.e(TAG, "updating device");
        boolean programmedExists = false;
        List<Channel> list = device.getChannels();
        for (Channel channel : list) {
            if (channel.getName().length() > 0 && channel.isProgrammed()) {
                programmedExists = true;
                break;
            }
        }
        if (!programmedExists) {
            AlertDialog.Builder builder = new AlertDialog.Builder();
            builder.setTitle(R.string.message);
            builder.setMessage(R.string.no_channel_programmed);
            builder.setPositiveButton(R.string.ok);
            builder.show(getChildFragmentManager(), TAG);
            return;
        }

        // Each channel with an empty name is marked unprogrammed and its sun on/off mode removed;
        // type 10 uses the overload that also takes the current time in epoch seconds. Exceptions
        // are swallowed so one failing channel does not stop the loop.
        for (Channel channel : this.channels) {

            if (channel.getName().length() == 0) {
                channel.setProgrammed(false);

                try {
                    if (channel.getType() != 10) {
                        if (getConfiguration() != null) {
                            getConfiguration().removeChannelSunOnOffMode(channel.getDeviceId(),
                                    channel.getIndex());

                        }
                    } else {
                        if (getConfiguration() != null) {
                            int currentTs = (int) (System.currentTimeMillis() / 1000);
                            getConfiguration().removeChannelSunOnOffMode(
                                    channel.getDeviceId(), channel.getIndex(), currentTs);

                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // The progress bar shown here is hidden again in onSetConfigResult.
        if (getActivity() instanceof ProgressShowable) {
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
        }

        // The no-argument Handler posts to the current thread's looper, so the save runs on the UI
        // thread 200 ms after the progress bar appears; it does nothing if the service is gone by
        // then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getService() == null) {
                    return;
                }
                // Channel change time is stamped in epoch seconds before the device is stored.
                device.setLastChanUpdateTs((int) (System.currentTimeMillis() / 1000));
                // Erase mode also stamps the scene and timed-event times and deletes the device's
                // schedules and scenes before the configurator update.
                if (WrtsiNetworkSettingsActivity.eraseDeviceEnabled) {
                    int currentTime = (int) (System.currentTimeMillis() / 1000);
                    SomfyLog.d("DeviceDB", "update device scene time>>>>>>>>>>\t4");
                    device.setLastScenesUpdateTs(currentTime);
                    device.setLastTeventsUpdateTs(currentTime);
                    getService().getConfiguration().updateDevice(device, false, true);
                    getService().getConfiguration().deleteDeviceSchedules(device.getId());
                    getService().getConfiguration().deleteDeviceScenes(device.getId());
                    // The listener is registered before updateDevice so the result reaches
                    // onSetConfigResult.
                    getService().getWrtsiManager().getConfigurator().setListener(RTSProgrammingSettings.this);
                    getService().getWrtsiManager().getConfigurator().updateDevice(device.getId());
                } else {
                    getService().getConfiguration().updateDevice(device, false, true);
                    getService().getWrtsiManager().getConfigurator().setListener(RTSProgrammingSettings.this);
                    getService().getWrtsiManager().getConfigurator().updateDevice(device.getId());
                }
                // The erase flag is cleared after either branch, so the next device opened does
                // not start erased.
                WrtsiNetworkSettingsActivity.eraseDeviceEnabled = false;
            }
        }, 200);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        SomfyLog.v(TAG,"on stop is bound " + isServiceBounded());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Disables done first, then enables it if any channel is programmed. With true (the fragment
     * shown again) an enabled but unprogrammed channel is disabled and the grid rebuilt: channel 0
     * programmed and channel 1 enabled but unprogrammed gives a list of [0, 1], with 1 back to a
     * free slot.
     */
    private void setEnableDoneBtn(boolean isFromiddenChanged) {
        if(this.done == null){
            return;
        }
        SomfyLog.d("TEST","setEnableDoneBtn - fromHiddenChanged : " + isFromiddenChanged);
        this.done.setEnabled(false);

        if (this.channels != null) {
            boolean enable = false;
            for (Channel channel : this.channels) {
                if (channel.isProgrammed()) {
                    enable = true;
                }
                if(isFromiddenChanged && channel.isEnabled() && !channel.isProgrammed()){
                    channel.setEnabled(false);
                }
                SomfyLog.d("TEST", "setEnableDoneBtn - channel index : " + channel.getIndex() + " isProgrammed : " + channel.isProgrammed() + " isEnabled : " + channel.isEnabled() );
            }
            SomfyLog.d("TEST", "isChannelProgrammed : " + enable);
            this.done.setEnabled(enable);
            if(isFromiddenChanged) {
                setRtsChannelAdapter();
            }
        }
    }

    /**
     * The title field's tag is the item view, whose tag is the Channel. Gaining focus records the
     * channel, its program button and its field for textWatcher and onSaveInstanceState.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            SomfyLog.e(TAG, "on focus change " + hasFocus);
            EditText editText = (EditText) v;
            View channelView = (View) v.getTag();
            Channel channel = (Channel) channelView.getTag();
            if (hasFocus) {
                lastFocusedView = v;
                View btn = channelView.findViewById(R.id.program);
                selectedChannel = channel;
                selProgramButton = btn;
                selectedChannelEditText = editText;
            } else {
                lastFocusedView = null;
                selProgramButton = null;

                // Blanking a programmed channel's title clears its name, so doneButtonClicked will
                // unprogram it; any other text, including blank text on an unprogrammed channel,
                // enables the channel and stores the untrimmed text.
                if (editText.getText().toString().trim().length() == 0
                        && channel.isProgrammed()) {
                    channel.setName("");
                } else {
                    channel.setEnabled(true);
                    channel.setName(editText.getText().toString());
                }
                setEnableDoneBtn(false);
                channelDataChanged = true;
            }
        }
    };

    /**
     * One watcher serves every title field and acts through the fields recorded by focusListener,
     * so it affects only the focused channel.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (selProgramButton != null) {
                // Whitespace counts as empty: a title of "  " disables the program button.
                selProgramButton.setEnabled(s.toString().trim().length() != 0);
            }

            // On Chrome, blanking the title drops focus, which runs focusListener's focus-loss
            // branch; non-blank text is stored on each keystroke rather than when focus is lost.
            if (Utils.isRunningOnChrome() && selectedChannelEditText != null) {
                if (s.toString().trim().length() == 0) {
                    selectedChannelEditText.clearFocus();
                } else {
                    updateChannelDataForChromeARC();
                }
            }
        }
    };

    /**
     * Stores the focused field's text on its channel in the same way as focus loss, except that
     * the blank branch also marks the channel unprogrammed; it does not set channelDataChanged.
     */
    private void updateChannelDataForChromeARC() {
        View channelView = (View) selectedChannelEditText.getTag();
        if (channelView != null) {
            Channel channel = (Channel) channelView.getTag();
            if (channel != null) {
                if (selectedChannelEditText.getText().toString().trim().length() == 0
                        && channel.isProgrammed()) {
                    channel.setName("");
                    channel.setProgrammed(false);
                } else {
                    channel.setEnabled(true);
                    channel.setName(selectedChannelEditText.getText().toString());
                }
                setEnableDoneBtn(false);
            }
        }
    }

    /**
     * The button's tag is the Channel set in initChannelViewObj.
     */
    View.OnClickListener programListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (btnClicked) {
                return;
            }
            btnClicked = true;
            // Requests focus for the button in touch mode, pulling it from a focused title field
            // before the wizard opens.
            v.requestFocusFromTouch();
            if (v.getTag() instanceof Channel) {
                Channel channel = (Channel) v.getTag();
                moveToProgrammingWizardScreen(channel);
            }
        }
    };

    /**
     * Turns soft-AP mode off, detaches a listener left by a result that came in while unbound,
     * looks up the device by the argument id (-1 when missing), and builds the channel grid only
     * the first time.
     */
    @Override
    protected void onServiceBounded() {
        getService().getConnectionManager().setSoftApMode(false);

        if (responseReceived) {
            responseReceived = false;
            getService().getWrtsiManager().getConfigurator().setListener(null);
        }

        if (device == null) {
            device = getService().getConfiguration().getSomfyRTXDevice(
                    DeviceID.fromLong(getArguments().getLong(EXTRA_DEVICE_ID, -1)));
        }
        if (channels == null) {
            initDeviceDetails();
        }
        if (getConfiguration() != null) {
            if (device != null) {
                if (getView() != null) {
                    ProtoConstants.DeviceConfiguration deviceType = getConfiguration()
                            .getDeviceConfigurationById(device.getId());
                    // The header shows a channel limit of 16 for SomfyRtx_v2 and 5 otherwise, the
                    // same limits getEnabledChannelList applies.
                    if (deviceType == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                        ((TextView) getView().findViewById(R.id.rts_wizard_title_txt))
                                .setText(getString(R.string.rts_proamming_title_txt) + "\n"
                                        + getString(R.string.rts_proamming_title_txt1, 16));
                    } else {
                        ((TextView) getView().findViewById(R.id.rts_wizard_title_txt))
                                .setText(getString(R.string.rts_proamming_title_txt) + "\n"
                                        + getString(R.string.rts_proamming_title_txt1, 5));
                    }
                }

            }
        }

    }

    /**
     * Saves the device, the selected channel index and, only while a title has focus, its text;
     * onCreate restores them and initChannelViewObj reapplies the text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (device != null) {
            outState.putParcelable(EXTRA_DEVICE_ID, device);
        }

        if (selectedChannel != null) {
            outState.putInt("selectedChannel", selectedChannel.getIndex());
            if (selProgramButton != null) {
                if (getView() != null) {
                    GridView gridView = (GridView) getView().findViewById(R.id.rts_grid_view);
                    // Item views are found by id because initChannelViewObj sets each one's id to
                    // its channel index.
                    View channelItemView = gridView.findViewById(selectedChannel.getIndex());
                    EditText channelEdt = (EditText) channelItemView
                            .findViewById(R.id.channel_title);
                    outState.putString("selectedChannelName", channelEdt.getText().toString());
                    SomfyLog.e(TAG, "save instance channel" + selectedChannel.getIndex() + " " + outState.getString("selectedChannelName"));
                }
            }
        }
    }

    /**
     * Opens the programming wizard for the channel as type 2, inside the container that belongs to
     * the host activity; with any other host the container is left as set.
     */
    private void moveToProgrammingWizardScreen(Channel channel) {

        Bundle args = new Bundle();
        args.putString("titleKey",
                getString(R.string.remote_test_channel));
        args.putParcelable(EXTRA_CHANNEL, channel);
        args.putParcelable(EXTRA_DEVICE, device);
        args.putLong("channelIDKey", channel.getId());
        args.putInt("Args_Rts_Program_Wizard_Type", 2);

        if (getActivity() instanceof RTSProgrammingActivity) {
            FragmentHolder.setContainer(R.id.rts_programming_fragment_holder);
        } else if (getActivity() instanceof Home) {
            FragmentHolder.setContainer(R.id.fragment_container);
        }
        FragmentHolder.setFragment(getActivity(), args,
                FragmentHolder.FragmentTags.RTSProgrammingWizardFragment, true,
                FragmentHolder.ActionType.add, true);
    }

    /**
     * Replaces the name with the new type's default only if it is empty or still the old type's
     * default, so a name the user typed is kept. A programmed channel is redrawn in place; an
     * unprogrammed one opens the wizard, and the grid is rebuilt and scrolled to it.
     */
    @Override
    public void onTypeSelected(int type) {
        if (selectedChannel == null) {
            return;
        }

        boolean isSirenPairing = SomfyApplication.isSimu(getActivity().getPackageName());
        String channel_default_name = Utils.getIconType(selectedChannel.getType(), isSirenPairing)
                .getName(getResources());

        if (selectedChannel.getName().isEmpty()
                || channel_default_name.equals(selectedChannel.getName())){
            selectedChannel.setName(Utils.getIconType(type, isSirenPairing)
                    .getName(getResources()));
        }
        selectedChannel.setType(type);
        selectedChannel.setEnabled(true);
        RTSProgrammingSettings.channelDataChanged = true;
        if (selectedChannel != null) {
            if (selectedChannel.isProgrammed()) {
                GridView gridView = (GridView) getView().findViewById(R.id.rts_grid_view);
                View channelItemView = gridView.findViewById(selectedChannel.getIndex());

                if (channelItemView != null) {
                    initChannelViewObj(channelItemView, selectedChannel);
                }
            } else {
                moveToProgrammingWizardScreen(selectedChannel);
                setRtsChannelAdapter();
                GridView gridView = (GridView) getView().findViewById(R.id.rts_grid_view);
                gridView.setSelection(selectedChannel.getIndex());
            }
        }
    }

    /**
     * Scans from list position index for the first channel whose enabled state matches and returns
     * that channel's own index, not its position; returns -1 if none matches.
     */
    private int getNextChannelIndex(int index, boolean enabled) {
        for (int i = index; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            if (channel.isEnabled() == enabled) {
                return channel.getIndex();
            }
        }
        return -1;
    }

    /**
     * Carries out navigation that onSetConfigResult had to defer because a transaction threw while
     * the fragment was not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (shouldQuit) {
            shouldQuit = false;

            getFragmentManager().popBackStack();
        }

        if (shouldMoveToHomeScreen) {
            shouldMoveToHomeScreen = false;

            Bundle args = new Bundle();
            args.putBoolean("ShowMyLink", true);
            FragmentHolder.moveToRemoteFragment(getActivity(), args);
        }
    }

    /**
     * Re-arms the program buttons and sets the title; in edit mode it switches to back navigation
     * and locks the sliding menu.
     */
    @Override
    protected void onResumeFocus() {
        btnClicked = false;
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).setTitle(R.string.rts_programming_settings_title);

            if (isFromEditDevice) {
                ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
                ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
            }
        }

    }

    /**
     * Runs when the fragment is shown again, for example after the wizard added on top is removed.
     * It re-arms the buttons, drops channels that were added but not programmed, sets the tablet
     * background and picks back or no navigation.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            btnClicked = false;
            setEnableDoneBtn(true);
            if (SomfyApplication.IS_TABLET) {
                FragmentHolder.setViewPadding(getActivity(), true);

                if (getActivity() instanceof Home) {
                    if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                        getActivity().findViewById(R.id.main_lyt).setBackgroundColor(
                                getResources().getColor(R.color.simu_blue));
                    } else {
                        getActivity().findViewById(R.id.main_lyt).setBackgroundColor(
                                getResources().getColor(R.color.tablet_bottom_tab_bg_clr));
                    }
                } else if (getActivity() instanceof RTSProgrammingActivity) {
                    if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                        getActivity().findViewById(R.id.root_view).setBackgroundColor(
                                getResources().getColor(R.color.simu_blue));
                    } else {
                        getActivity().findViewById(R.id.root_view).setBackgroundColor(
                                getResources().getColor(R.color.tablet_bottom_tab_bg_clr));
                    }
                }
            }


            if (getActivity() instanceof Home) {

                ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
                if (getActivity() instanceof Home && isFromEditDevice) {
                    ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
                } else {
                    ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
                }
            }

        }

    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        return false;
    }

    /**
     * Acts only when hosted by Home in edit mode: if channel data changed it asks first with
     * request id 23, which onClick handles; otherwise it leaves at once.
     */
    @Override
    protected void showMoveBackConfirmAlert() {
        if (getActivity() instanceof Home && isFromEditDevice) {
            if (channelDataChanged) {

                AlertDialog.Builder alert = new AlertDialog.Builder(23, 0L);
                alert.setTitle(R.string.are_you_sure);
                alert.setMessage(getString(R.string.edit_mylink_settings_confirm_alert_msg));
                alert.setPositiveButton(R.string.ok);
                alert.setNegativeButton(R.string.cancel);
                alert.show(getChildFragmentManager(), "CONFIRM_ALERT_DIALOG_TAG");

            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Request 6 restarts Home marked as a first configuration. Request 1 with button 0 resets the
     * channel at list position objectId to type 8, unnamed, unprogrammed and disabled. Request 23
     * saves with button 0 and leaves on any other button.
     */
    @Override
    public void onClick(int requestId, int btnId, long objectId) {
        if (requestId == 6) {
            getActivity().finish();
            Intent i = new Intent(getActivity(), Home.class);
            i.putExtra("RTSProgrammingFirstConfig", true);

            startActivity(i);
        } else if (requestId == 1) {
            if (btnId == 0) {
                Channel channel = device.getChannels().get((int) objectId);
                channel.setName("");
                channel.setType(8);
                channel.setProgrammed(false);
                channel.setEnabled(false);
            }
        } else if (requestId == 23) {
            if (btnId == 0) {
                doneButtonClicked();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Hides progress and detaches the listener, or flags the detach for onServiceBounded when no
     * service is bound.
     */
    @Override
    public void onSetConfigResult(ErrorType errorType, byte data) {
        if (getActivity() instanceof ProgressShowable) {
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
        }

        if (getService() != null) {
            getService().getWrtsiManager().getConfigurator().setListener(null);
        } else {
            responseReceived = true;
        }

        // On success, RTSProgrammingActivity is finished and Home started, with the proxy device
        // id when there is one; inside Home, edit mode goes back and a new device opens the remote
        // screen and, for a proxy device, its firmware update wizard.
        if (errorType == ErrorType.ET_NONE) {
            if (getActivity() instanceof RTSProgrammingActivity) {
                getActivity().finish();

                Intent i = new Intent(getActivity(), Home.class);
                i.putExtra("RTSProgrammingFirstConfig", true);
                DeviceID deviceID = checkIsProxyDevice();
                if (deviceID != null) {
                    i.putExtra("proxy_add_device_id", deviceID.toLong());
                }
                startActivity(i);
            }
            else {
                if (getActivity() instanceof Home) {
                    if (isFromEditDevice) {
                        try {

                            getFragmentManager().popBackStack();
                        } catch (IllegalStateException e) {
                            shouldQuit = true;
                        }

                    } else {
                        try {
                            Bundle args = new Bundle();
                            args.putBoolean("ShowMyLink", true);
                            FragmentHolder.moveToRemoteFragment(getActivity(), args);
                            if (checkIsProxyDevice() != null) {
                                moveToFirmwareUpdateWizardForProxyDevice(checkIsProxyDevice());
                            }
                        } catch (IllegalStateException e) {
                            shouldMoveToHomeScreen = true;
                        }
                    }
                }
            }
        } else {
            // On failure the alert shows the device id and a description of the returned error
            // byte, and the fragment stays open.
            AlertDialog.Builder alert = new AlertDialog.Builder();
            alert.setTitle(R.string.error);
            alert.setMessage(getString(R.string.edit_mylink_settings_error_alert_msg,
                    device != null ? device.getId().toString() : "", Utils.getErrorDesc(false, data)));

            alert.setPositiveButton(R.string.ok).show(getChildFragmentManager(), TAG);
        }
    }

    /**
     * Checks whether the device is in update proxy mode and not live.
     *
     * @return the device id if so, otherwise null
     */
    private DeviceID checkIsProxyDevice() {
        // When the service or its evidence is missing, the device counts as not live, so proxy
        // mode alone returns the id; any exception gives null.
        try {
            if (device != null && getArguments() != null) {
                boolean proxyMode = getArguments().getBoolean(
                        "device_update_proxy_mode", false);

                if (proxyMode) {
                    boolean isDeviceLive = getService() != null
                            && getService().getWrtsiEvidence() != null ? getService()
                            .getWrtsiEvidence().checkDeviceIsLive(device.getId()) : false;
                    if (!isDeviceLive) {
                        return device.getId();
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Binds one grid item to its channel; the item id equals the channel index, which
     * onTypeSelected and onSaveInstanceState rely on to find it.
     */
    private void initChannelViewObj(View channelViewItem, Channel channel) {
        channelViewItem.setId(channel.getIndex());
        EditText channelTitle = (EditText) channelViewItem.findViewById(R.id.channel_title);
        TextView channelLabel = (TextView) channelViewItem.findViewById(R.id.channel_label);
        View programBtn = channelViewItem.findViewById(R.id.program);
        View channelImage = channelViewItem.findViewById(R.id.channel_image);
        TextView channelNr = (TextView) channelViewItem.findViewById(R.id.channel_nr);

        channelNr.setText(getString(R.string.channel) + " " + (channel.getIndex() + 1));

        boolean isSirenPairing = SomfyApplication.isSimu(getActivity().getPackageName());
        IconType iconType = Utils.getIconType(channel.getType(), isSirenPairing);
        ((ImageView) channelImage).setImageResource(iconType.getImageResource());

        // Large screens with a language other than English shrink the program button text to 12.
        if (SomfyApplication.isLargeScreen(getResources())
                && !SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(
                LanguageSettingsFragment.ENGLISH_LANGUAGE_CODE))
            ((Button) programBtn).setTextSize(12);

        // The tags chain each control back to the Channel: the button holds the Channel directly,
        // while the image and title hold the item view.
        channelViewItem.setTag(channel);
        programBtn.setTag(channel);
        channelImage.setTag(channelViewItem);
        channelTitle.setTag(channelViewItem);

        // The program button is usable only when the channel has a non-blank name, the same rule
        // textWatcher applies while typing.
        programBtn.setEnabled(channel.getName().trim().length() > 0);

        // Saved text is applied only to the matching channel, once, after which channelName is
        // cleared; in that branch the type label is left unset.
        if (channelName != null && selChannelIndex == channel.getIndex()) {
            channelTitle
                    .setText(((SomfyActivity) getActivity()).getChannelNameForLanguage(channelName));
            channelTitle.requestFocus();
            channelName = null;
        } else {
            channelTitle.setText(((SomfyActivity) getActivity()).getChannelNameForLanguage(channel
                    .getName()));
            channelLabel.setText(iconType.getName(getResources()));
        }

    }

    // Indexes of the enabled channels, plus the next free channel while below the device's channel limit
    private List<Integer> getEnabledChannelList() {
        List<Integer> channelEnableList = new ArrayList<Integer>();
        for (Channel channel : channels) {
            if (channel.isEnabled()) {
                channelEnableList.add(channel.getIndex());
            }
        }

        // The limit is 5, or 16 for SomfyRtx_v2, and stays 5 without a configuration. With
        // channels 0 and 2 enabled and 1 disabled, the list is [0, 2, 1]; with 5 enabled on a
        // 5-channel device, no free slot is added.
        ProtoConstants.DeviceConfiguration deviceType = null;
        int maxChannels = 5;
        if (getConfiguration() != null) {
            deviceType = getConfiguration().getDeviceConfigurationById(device.getId());
            if (deviceType != null
                    && deviceType == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                maxChannels = 16;
            }
        }

        if (channelEnableList.size() < maxChannels) {
            channelEnableList.add(getNextChannelIndex(0, false));
        }

        return channelEnableList;
    }

    /**
     * Replaces the adapter on each call, so every item view is rebuilt from the current Channel
     * objects.
     */
    private void setRtsChannelAdapter() {
        List<Integer> channelIndexList = getEnabledChannelList();
        SomfyLog.d("TEST", "setRtsChannelAdapter - channelIndexList : " + channelIndexList );
        // On tablets the header done button shows for an even item count and for the Simu package;
        // otherwise it is hidden. With 3 items and no Simu package the adapter adds a fourth cell
        // that holds the done button.
        if (SomfyApplication.IS_TABLET && getView() != null) {
            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                setDoneButton(getView().findViewById(R.id.done), View.VISIBLE);
            } else if (channelIndexList.size() % 2 == 0) {
                setDoneButton(getView().findViewById(R.id.done), View.VISIBLE);
            } else {
                setDoneButton(getView().findViewById(R.id.done), View.GONE);
            }
        }
        ((GridView) getView().findViewById(R.id.rts_grid_view)).setAdapter(new RtsChannelAdapter(
                channelIndexList));

    }

    /**
     * Maps grid positions to channel indexes from getEnabledChannelList; the device configuration
     * defaults to SomfyRtx_v2 when none can be read.
     */
    private class RtsChannelAdapter extends BaseAdapter {

        List<Integer> channelIndexList;
        ProtoConstants.DeviceConfiguration deviceConfiguration = ProtoConstants.DeviceConfiguration.SomfyRtx_v2;

        private RtsChannelAdapter(List<Integer> channelIndexList) {
            this.channelIndexList = channelIndexList;
            if(device != null && getConfiguration() != null) {
                deviceConfiguration = getConfiguration().getDeviceConfigurationById(device.getId());
            }


        }

        @Override
        public int getCount() {
            // On tablets without the Simu package an odd count is padded by one, so the two-column
            // grid ends with a cell that getView fills with the done button.
            int count = channelIndexList.size();
            if (SomfyApplication.IS_TABLET == true
                    && SomfyApplication.isSimu(getActivity().getPackageName()) == false && count % 2 != 0) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A new item is inflated on every call and convertView is never reused, so each field
            // gets the text watcher only once.
            View channelViewItem = getActivity().getLayoutInflater().inflate(
                    R.layout.channel_item_layout, null, false);

            // On tablets, devices other than SomfyRtx_v2 show the v1 icon before
            // initChannelViewObj sets the type icon.
            if(deviceConfiguration !=  ProtoConstants.DeviceConfiguration.SomfyRtx_v2
                    && SomfyApplication.IS_TABLET) {
                ((ImageView) channelViewItem.findViewById(R.id.channel_image)).setImageResource(R.drawable.wrtsi_icon_v1);
            }

            // The padding cell hides both channel layouts and shows its own done button, which
            // becomes this.done and gets its enabled state at once.
            if (pos == channelIndexList.size()) {
                if (channelViewItem.findViewById(R.id.rts_channel_settings_adapter_done_btn_lyt) != null) {
                    channelViewItem.findViewById(R.id.rts_channel_settings_adapter_done_btn_lyt)
                            .setVisibility(View.VISIBLE);
                    setDoneButton(channelViewItem.findViewById(R.id.rts_adapter_done_btn),
                            View.VISIBLE);
                    setEnableDoneBtn(false);
                }
                channelViewItem.findViewById(R.id.rts_channel_settings_disable_lyt).setVisibility(
                        View.INVISIBLE);
                channelViewItem.findViewById(R.id.rts_channel_settings_enable_lyt).setVisibility(
                        View.INVISIBLE);
            } else {

                if (channelViewItem.findViewById(R.id.rts_channel_settings_adapter_done_btn_lyt) != null) {
                    channelViewItem.findViewById(R.id.rts_channel_settings_adapter_done_btn_lyt)
                            .setVisibility(View.GONE);
                }

                // Uses the channel index as a list position, so channels must be ordered so that
                // the channel with index i sits at position i.
                Channel channel = channels.get(channelIndexList.get(pos));
                channelViewItem.findViewById(R.id.program)
                        .setOnClickListener(programListener);
                channelViewItem.findViewById(R.id.channel_image)
                        .setOnClickListener(iconListener);

                ((EditText) channelViewItem.findViewById(R.id.channel_title))
                        .setOnFocusChangeListener(focusListener);
                ((EditText) channelViewItem.findViewById(R.id.channel_title))
                        .addTextChangedListener(textWatcher);
                ((EditText) channelViewItem.findViewById(R.id.channel_title))
                        .setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode,
                                    Menu menu) {
                                return false;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {

                            }

                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(ActionMode mode,
                                    MenuItem item) {
                                return false;
                            }
                        });
                if (pos == 0)
                    ((EditText) channelViewItem.findViewById(R.id.channel_title))
                            .setCursorVisible(true);

                initChannelViewObj(channelViewItem, channel);

                // Enabled channels show the edit layout. A disabled channel (the free slot) shows
                // the add button, which opens the type chooser like the icon; tablets use
                // INVISIBLE to keep the cell's size where phones use GONE.
                channelViewItem.findViewById(R.id.rts_channel_settings_enable_lyt).setVisibility(
                        View.VISIBLE);
                channelViewItem.findViewById(R.id.rts_channel_settings_disable_lyt).setVisibility(
                        SomfyApplication.IS_TABLET ? View.INVISIBLE : View.GONE);

                if (!channel.isEnabled()) {
                    channelViewItem.findViewById(R.id.rts_channel_settings_enable_lyt)
                            .setVisibility(
                                    SomfyApplication.IS_TABLET ? View.INVISIBLE : View.GONE);
                    channelViewItem.findViewById(R.id.rts_channel_settings_disable_lyt)
                            .setVisibility(View.VISIBLE);
                    channelViewItem.findViewById(R.id.rts_add_channel_btn).setOnClickListener(
                            iconListener);
                    channelViewItem.findViewById(R.id.rts_add_channel_btn).setTag(channelViewItem);
                }

            }
            return channelViewItem;
        }

    }
}
