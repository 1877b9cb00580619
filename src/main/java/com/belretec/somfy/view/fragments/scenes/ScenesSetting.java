/*
 * Edits one scene, meaning its name and the commands of its channels, which are stored as packed
 * bytes per device, then saves it and pushes it to the devices it touches. onServiceBounded
 * creates or loads the scene once the service is available, with sceneId 0 meaning a new scene.
 * setSceneChannelListAdapter decodes the command bytes into list rows. Edits come in through
 * listener callbacks and through dialogs that onClick routes by alert type, and they set the
 * static isSceneDataChanged flag that decides whether leaving needs a confirmation. onDoneClick
 * validates and saves the scene, then calls configreScene; the outcome returns through onResult or
 * the IoT response listener and ends in a result dialog.
 */
package com.belretec.somfy.view.fragments.scenes;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.SceneManager;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Command;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.model.sqlManager.SceneChannelSettingsDBManager;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.SceneChannelAdapterView;
import com.belretec.somfy.view.components.SceneListAdapterView;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.fragments.home.WrtsiFragment;
import com.belretec.somfy.view.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ScenesSetting allows creation and editting of {@link Scene} objects; Scene
 * : Channel mapping is also managed.
 */
public class ScenesSetting extends SomfyFragments implements
		OnCommandSelectionListener, AlertDialog.OnDialogButtonClick,
		ISceneManager.IListener, SceneListAdapterView.SceneListListener, AddSceneScheduleCommandListener{

	/**
	 * Swipe list with one row for each channel that has a command; it gets a new adapter whenever
	 * the rows are rebuilt or a row is removed.
	 */
	SwipeListView list;
	/**
	 * Scene name field; its text watcher and focus listener copy the text into scene, so they rely
	 * on scene being set before the user types.
	 */
	EditText sceneName;
	/**
	 * Scene being edited; null until onServiceBounded creates or loads it, unless onCreateView
	 * restores it from saved state first.
	 */
	Scene scene;
	/**
	 * Devices the scene used when editing began. onDoneClick merges the current devices into it so
	 * that devices dropped from the scene are configured too, then resets it to the current
	 * devices after configuration starts with SM_OK. It is saved and restored as an array of
	 * longs.
	 */
	Set<DeviceID> initDevices;
	/**
	 * Adapter over SceneChannelAdapterView rows; after a removal a new adapter is built around the
	 * same list.
	 */
	ChannelSettingAdapter adapter;
	LayoutInflater inflater;
	/**
	 * Scene id read from the arguments; 0 means a new scene, any other value is looked up in the
	 * configuration.
	 */
	long sceneId;
	/**
	 * Setting picked in onEditClick; onCommandSelected and alert type 16 in onClick read it, so
	 * onEditClick must run before either.
	 */
	SceneChannelSettings editableSetting;
	/**
	 * Command chosen in onCommandSelected; it is applied only when the user confirms the type 16
	 * alert.
	 */
	private CommandType updateCmdType;
	private boolean quitFromApp;
	public static final short INVALID_POS = -1;
	/**
	 * Guard against double taps on phones: set by the first edit click and cleared in
	 * onResumeFocus or when the fragment is shown again.
	 */
	private boolean btnClicked;
	int containerId;
	/**
	 * Static, so it is shared across instances; onCreate resets it and canMoveToPreviousFragment
	 * reads it to decide whether to prompt before leaving.
	 */
	public static boolean isSceneDataChanged;
	/**
	 * Channel settings removed in the list. They are deleted from storage only when onDoneClick
	 * saves, so leaving without saving keeps them stored.
	 */
	private ArrayList<SceneChannelSettings> deletedChannelSettingsList;

	/**
	 * Holds the boolean returned by the last result dialog's show call. When it is false,
	 * onResumeFocus shows the dialog again and sets this back to true.
	 */
	private boolean configDialogShownInBg;
	private String configAlertMsg;
	private String configAlertTitle;

	/**
	 * Navigation target stored by showSceneSaveConfirmAlert. The save-commit branch of onClick
	 * opens it when the user declines to save on a tablet.
	 */
	private FragmentHolder.FragmentTags targetFragmentTags;
	private boolean targetKeepStack;
	private boolean targetIsAnimate;
	private Bundle targetBundle;
	
	public static final String TAG = "sceneSettingsFragment";
	public static final String ARG_SCENE_ID = "sceneId";
	public static final String ARG_SCENE_OBJ = "sceneOBJ";
	public static final String ARG_SCENE_DEVS = "sceneDevs";

	/**
	 * Argument keys that onServiceBounded reads on tablets to preselect a command for one channel.
	 */
	public static final String ARGS_SELECTED_COMMEND_TYPE = "Args-Selected-command-type";
	public static final String ARGS_SELECTED_CHANNEL_ID = "Args-Selected-channel-id";

	View.OnClickListener addSceneCommandListener;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "on create");

		deletedChannelSettingsList = new ArrayList<SceneChannelSettings>();
		// Reset here because the static flag may still hold the value left by an earlier instance.
		isSceneDataChanged = false;
		// True means no result dialog is waiting to be shown, so onResumeFocus does nothing until
		// a show call returns false.
		configDialogShownInBg = true;
		Bundle bundle = getArguments();
		if (bundle != null) {
			sceneId = bundle.getLong(ARG_SCENE_ID);
			// Id 0 gets the create title. Any other id gets the edit title.
			if (sceneId == 0) {
				title = getString(R.string.scenes_settings__create_title);
			} else {
				title = getString(R.string.edit_scene);
			}
		}
		// Created before onCreateView, which adds any device ids restored from saved state to this
		// set.
		if (initDevices == null) {
			initDevices = new HashSet<DeviceID>();

		}

		// Kept in a field so that onCreateView can attach the same handler to the add-command
		// button.
		addSceneCommandListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSceneCommand();

			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		View view = inflater.inflate(R.layout.scene_settings, container, false);
		// Needs a non-null container; the container's id is kept in containerId.
		containerId=container.getId();
		list = (SwipeListView) view.findViewById(R.id.grid_view);
		list.setOffsetLeftForSmallView();
		list.setListener(this);

		// Rows get a sliding menu on phones only; on tablets the list gets a selector colour and a
		// drop area is styled below.
		if (SomfyApplication.IS_TABLET) {
			list.setSlidMenuEnabled(false);
		} else {
			list.setSlidMenuEnabled(true);
		}

		if (SomfyApplication.IS_TABLET) {
			list.setSelector(R.color.tablet_bottom_tab_bg_clr);
			// View.setBackground exists from API 16; older versions get the same drawable through
			// the deprecated setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				view.findViewById(R.id.tablet_create_scene_drop_view)
						.setBackground(
								VersionBasedDrawables
										.getDragLayoutDrawable(
												getResources(),
												SomfyApplication.isSimu(getActivity()
														.getPackageName())));
			} else {
				view.findViewById(R.id.tablet_create_scene_drop_view)
						.setBackgroundDrawable(
								VersionBasedDrawables
										.getDragLayoutDrawable(
												getResources(),
												SomfyApplication.isSimu(getActivity()
														.getPackageName())));
			}
			if (SomfyApplication.isSimu(getActivity().getPackageName())) {
				((TextView) view.findViewById(R.id.tablet_create_scene_drop_view_txt))
						.setTextColor(getResources().getColor(
								R.color.simu_drop_view_txt_color));
				((ImageView) view.findViewById(R.id.tablet_scene_drop_icon))
						.setImageResource(R.drawable.simu_scene_drop_zone_img);
			}
		}

		sceneName = (EditText) view.findViewById(R.id.scene_name);
		// Restores the scene and the starting device set written by onSaveInstanceState. Because
		// onServiceBounded loads a scene only when scene is null, the restored copy keeps its
		// unsaved edits.
		if (savedInstanceState != null) {
			scene = (Scene) savedInstanceState.getParcelable(ARG_SCENE_OBJ);

			long[] devuuids = savedInstanceState.getLongArray(ARG_SCENE_DEVS);
			for (long devuuid : devuuids) {
				initDevices.add(DeviceID.fromLong(devuuid));
			}
			SomfyLog.d(TAG, "update scene onservicebounded init devices:"+Arrays.toString(initDevices.toArray()));
		}
		
		// Only for the package variant tested by isSimu: the add-channel layout keeps its left
		// padding and gets top 3, right 3 and bottom 0 pixels.
		if (SomfyApplication.isSimu(getActivity().getPackageName()) && view.findViewById(R.id.scene_settings_add_channel_btn_lyt) != null) {
			view.findViewById(R.id.scene_settings_add_channel_btn_lyt)
					.setPadding(
							view.findViewById(R.id.scene_settings_add_channel_btn_lyt)
									.getPaddingLeft(), 3, 3, 0);
		}
		view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDoneClick();
			}
		});
		sceneName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A name of 32 or more characters raises an error dialog and returns before it
				// reaches the scene, so scene keeps the last shorter name. onDoneClick checks the
				// same limit again.
				if(s.length() >= 32){
					AlertDialog.Builder builder = new AlertDialog.Builder();
					builder.setTitle(R.string.error);
					builder.setMessage("Scene name cannot be more than 32 characters");
					builder.setPositiveButton(R.string.ok);
					builder.show(getChildFragmentManager(), TAG);
					return;
				}
				// A null scene name is compared as an empty string, so the first character typed
				// into a new scene marks the data as changed.
				String DevName = (scene.getName() == null) ? "" : scene.getName();
				if(s.length() >= 0 && !DevName.equals(s.toString())){
					isSceneDataChanged = true;
				}
				scene.setName(s.toString());
			}
		});

		sceneName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Records the focus state in the inherited keypadShown and requestFocus fields;
				// addSceneCommand reads keypadShown to decide whether to hide the keyboard.
				keypadShown = hasFocus;
				requestFocus = !hasFocus;
				if (!hasFocus) {
					String Name = sceneName.getText().toString();
					String DevName = (scene.getName() == null) ? "" : scene.getName();
					// When focus leaves the field, a non-empty name that differs from the stored
					// one is saved and marks a change. An empty field sets the name to "" without
					// marking a change.
					if (!Name.isEmpty()){
						if(!Name.equals(DevName)){
							scene.setName(Name);
							isSceneDataChanged = true;
						}
					}else{
						scene.setName("");
					}
				}
			}
		});

		view.findViewById(R.id.addcommand).setOnClickListener(
				addSceneCommandListener);
		// Deleting is offered only for existing scenes. The button is made visible only when the
		// configuration reports all device firmware up to date for "4.08". A click hands sceneId
		// and true to the scene list fragment found by its tag, and any exception thrown along the
		// way is caught and ignored.
		if(sceneId != 0) {
			if(getConfiguration() != null && getConfiguration().checkAllDeviceFwuUptoDate("4.08")){
				view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
			}
			view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (getActivity() != null) {
							Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneFragment.name());
							if (fragment != null && fragment instanceof ScenesListFragment) {
								((ScenesListFragment) fragment).onRemoveClick(sceneId,true);
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}

		return view;
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ARG_SCENE_OBJ, scene);
		// Device ids are flattened to longs because the Bundle stores them as a long array;
		// onCreateView turns them back with DeviceID.fromLong.
		long[] devuuids = new long[initDevices.size()];
		int i = 0;
		for (DeviceID devuuid : initDevices) {
			devuuids[i++] = devuuid.toLong();
		}
		outState.putLongArray(ARG_SCENE_DEVS, devuuids);
	}

	private String get4CharRandomStringFromUUID(){
		String UUID = java.util.UUID.randomUUID().toString();
		StringBuffer strbuff = new StringBuffer();
		strbuff.append(UUID.charAt(0));
		strbuff.append(UUID.charAt(1));
		strbuff.append(UUID.charAt(2));
		strbuff.append(UUID.charAt(3));

		return strbuff.toString();
	}

	/**
	 * Builds the next scene id as the configuration's last maximum id plus one, left-padded with
	 * zeros to four digits: a last maximum of 7 gives "0008" and 41 gives "0042". From 10000 on
	 * the id keeps five or more digits, which callers treat as the maximum number of scenes being
	 * reached.
	 */
	private String getUserIdentifySceneID(){

		long curUserIdentifyId = getConfiguration().getLastMaxIdNumber()+1;

		String SceneUserIdentifyID = curUserIdentifyId+"";
		if(SceneUserIdentifyID.length() == 1){
			SceneUserIdentifyID = "000"+curUserIdentifyId;
		}else if(SceneUserIdentifyID.length() == 2){
			SceneUserIdentifyID = "00"+curUserIdentifyId;
		}else if(SceneUserIdentifyID.length() == 3){
			SceneUserIdentifyID = "0"+curUserIdentifyId;
		}

		return SceneUserIdentifyID;
	}

	/** {@inheritDoc} */
	@Override
	public void onServiceBounded() {
		Log.i(TAG, "Set Service");
		// A scene is loaded only when none exists yet, so a scene restored from saved state, or
		// loaded on an earlier bind, is kept as it is.
		if (scene == null) {
			SomfyLog.i(TAG, "LOAD SCENE");
			if (sceneId == 0) {
				SomfyLog.i(TAG, "new Scene");
				scene = new Scene();

				String SceneUserIdentifyID = getUserIdentifySceneID();
				// More than four digits means the id range is used up; the alert has type
				// ALERT_SCENE_ID_MAX_REACHED, which onClick handles by leaving this screen.
				if(SceneUserIdentifyID.length() > 4){
					new AlertDialog.Builder(Utils.ALERT_SCENE_ID_MAX_REACHED, 0)
							.setTitle(R.string.error)
							.setMessage("Maximum scenes reached.").setPositiveButton(R.string.ok)
							.show(getChildFragmentManager(), "SceneAlertTag");
				}
				scene.setUUID(SceneUserIdentifyID);
				SomfyLog.d("Debug", "New Scene uuid="+ SceneUserIdentifyID);
			} else {
				scene = getConfiguration().getScene(sceneId);

				if(scene != null) {
					// Scenes with a non-numeric UUID are migrated to a numeric one
					String OldUUID = scene.getUUID();
					try { 
						// parseInt is used only to test whether the UUID is numeric: "0012" passes
						// unchanged, and any non-numeric UUID goes into the migration branch.
						Integer.parseInt(OldUUID);
					} catch(NumberFormatException e) { 
						String UserIdentifySceneID = getUserIdentifySceneID();
						if(UserIdentifySceneID.length() > 4){
							new AlertDialog.Builder(Utils.ALERT_SCENE_ID_MAX_REACHED, 0)
									.setTitle(R.string.error)
									.setMessage("Maximum scenes reached.").setPositiveButton(R.string.ok)
									.show(getChildFragmentManager(), "SceneAlertTag");
						}

						// If the old UUID already has a recorded replacement, that replacement is
						// reused; otherwise the new numeric id is assigned and the mapping is
						// stored, so later loads of the same old UUID get the same new id.
						String newUuid = getService().getConfiguration().getNewUuidForOldUuid(OldUUID);
						SomfyLog.d("SomfyRTX","ScenesSetting - Scene Migeration newUuid=" + newUuid + " sceneId="+UserIdentifySceneID);
						if (newUuid == null) {
							scene.setUUID(UserIdentifySceneID);
							getService().getConfiguration().setNewSceneUUID(OldUUID, UserIdentifySceneID);
							newUuid = UserIdentifySceneID;
						} else {
							scene.setUUID(newUuid);
						}

						// Schedules joined to the old scene UUID follow the new one
						for(TimedEvent event : getConfiguration().getScedulesforSceneId(OldUUID)){
							SomfyLog.d("SomfyRTX","ScenesSetting - Update Schedule scene id for "+event);
							getConfiguration().updateJoinSceneUUID(event,newUuid, OldUUID);
						}
						SomfyLog.d("SomfyRTX","ScenesSetting - Edit Scene uuid="+ newUuid);
					}
				}}

			// Pads each setting's command data to the size needed at two bits per channel. 25
			// channels give 25/4 + 25%4 = 6 + 1 = 7 bytes; the 5 channels of the ProtoConstants
			// configuration tested below give 1 + 1 = 2 bytes. Existing bytes are copied and
			// missing ones are set to zero. setSceneChannelListAdapter indexes a byte for every
			// channel and would run past shorter data.
			for(SceneChannelSettings setting:scene.getChannelsettings()){
				int totalChannel = 25;
				String IotClassName = getService().getConfiguration().getDeviceConfigurationById(setting.getDeviceId()).name();
				if(IotClassName.equalsIgnoreCase(ProtoConstants.DeviceConfiguration.Somfy.name())){
					totalChannel = 5;
				}
				int scneneCmdByteSize = totalChannel/4+totalChannel%4;
				if(setting.getSceneCommandData().length < scneneCmdByteSize){

					byte[] sceneCMDData = new byte[scneneCmdByteSize];
					for(int cnt=0;cnt<sceneCMDData.length;cnt++){
						if(setting.getSceneCommandData().length > cnt){
							sceneCMDData[cnt] = setting.getSceneCommandData()[cnt];
						}else{
							sceneCMDData[cnt] = 0;
						}
					}
					setting.setSceneCommandData(sceneCMDData);
				}
			}

			// Fills initDevices with the devices the scene uses as loaded, the baseline
			// onDoneClick compares against.
			scene.getDevices(initDevices);
			SomfyLog.d(TAG, "update scene onservicebounded init devices:" + Arrays.toString(initDevices.toArray()));
		}

		// On tablets a command chosen before this screen opened arrives in the arguments. It is
		// written into that channel's two bits of the command data. The setting is added to the
		// scene only when hasDeviceChannel found no command for the channel; otherwise only the
		// setting object fetched below is changed.
		if (SomfyApplication.IS_TABLET) {
			if (getArguments().getSerializable(ARGS_SELECTED_COMMEND_TYPE) != null) {
				CommandType selectedCmdType = (CommandType) getArguments()
						.getSerializable(ARGS_SELECTED_COMMEND_TYPE);
				long selChannelId = getArguments().getLong(ARGS_SELECTED_CHANNEL_ID);
				SomfyLog.e(TAG, "selected command Type:" + selectedCmdType
						+ " channelId:" + selChannelId+" "+this);
				Channel selectedChannel = getConfiguration().getChannel(selChannelId);

				SceneChannelSettings setting = scene.getSceneChannelSetting(
						selectedChannel.getDeviceId(), selectedChannel.getIndex());

				if (setting == null) {
					// A device with no setting in this scene gets a new one with empty command
					// bytes, tied to the scene's id.
					setting = new SceneChannelSettings(scene.getId(), selectedChannel.getDeviceId(), Scene.getEmptySceneChannelByte());
				}
				CommandType prevCommandForChannel=scene.hasDeviceChannel(setting.getDeviceId(), selectedChannel.getIndex());
				setting.setChannelIndex(selectedChannel.getIndex());
				setting.setCommandType(selectedCmdType.getCmdCode());
				// change command code
				setting.setSceneCommandData(SceneChannelSettingsDBManager
						.getUpdattedChannelDataIndex(
								setting.getSceneCommandData(),
								selectedChannel.getIndex(),
								selectedCmdType.getCmdCode()));
				SomfyLog.d("Acme",prevCommandForChannel+">>onCommandSelected-->"
						+ selChannelId+" Scene ID="+scene.getId());
				if(prevCommandForChannel==null){
					isSceneDataChanged = true;
					scene.getId();
					scene.addChannelSetting(setting);
				}

			}

		}

		// Runs on every bind, so the name field and the rows always show the current scene,
		// including one restored from saved state.
		sceneName.setText(scene.getName());
		setSceneChannelListAdapter();

		// When the inherited showProgress flag is set, it is cleared, the progress bar is shown
		// and the same two result listeners that configreScene registers are registered again.
		if (showProgress) {
			showProgress = false;
			((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
			getService().getWrtsiManager().getSceneManager().setActivateListener(this);
			getService().getWrtsiManager().setIotCommandResponseListener(iotCommandResponseListener);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCommandSelected(CommandType cmd, long selChannelId) {
		// Builds a confirmation that names the channel, the scene and the label of the channel's
		// current command, taken from editableSetting. The dialog carries alert type 16 and the
		// channel id so that onClick can apply cmd. The command picker is popped off the back
		// stack straight away.
		boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
		Channel channel = getConfiguration().getChannel(selChannelId);
		int cmdTxtResId = Utils.getIconType(channel.getType(), isSimu)
				.getLabelForCommand(editableSetting.getCommandType(), isSimu);
		String report = getString(cmdTxtResId).toUpperCase();

		new AlertDialog.Builder(16,
				selChannelId)
				.setTitle(R.string.error)
				.setMessage(
						getString(R.string.scene_update_command_alert_msg,
								channel.getName(),
								scene.getName(),
								report))
				.setPositiveButton(R.string.update)
				.setNegativeButton(R.string.ok)
				.show(getChildFragmentManager(), "SceneAlertTag");

		updateCmdType = cmd;
		getFragmentManager().popBackStack();
	}

	/** {@inheritDoc} */
	@Override
	public void onEditClick(long channelIndex) {

		// On phones a second click is ignored until btnClicked is cleared, so the remote control
		// screen cannot be added twice.
		if (!SomfyApplication.IS_TABLET) {
			if (btnClicked) {
				return;
			} else {
				btnClicked = true;
			}
		}
		Channel selectedChannel = getConfiguration().getChannel(channelIndex);
		SceneChannelSettings setting = scene.getSceneChannelSetting(
				selectedChannel.getDeviceId(), selectedChannel.getIndex());
		// A channel with no setting in this scene is ignored.
		if(setting == null) {
			return;
		}
		setting.setChannelIndex(selectedChannel.getIndex());
		
		// The command stored for this device and channel, when there is one, becomes the setting's
		// command type before the setting is kept for editing.
		CommandType type=scene.getChannelSettingForId(selectedChannel.getDeviceId(), selectedChannel.getIndex());
		if(type!=null){
			setting.setCommandType(type.getCmdCode());
		}
		editableSetting = setting;

		// Tablets select the device in the device fragment shown beside this one. Phones open the
		// remote control in command-selection mode, and the choice comes back through
		// onCommandSelected.
		if (SomfyApplication.IS_TABLET) {

			Fragment fragment = getFragmentManager().findFragmentByTag(
					FragmentHolder.FragmentTags.DeviceFragment.name());
			if (fragment != null && fragment instanceof WrtsiFragment) {
				((WrtsiFragment) fragment).selectDevice(selectedChannel.getId());
			}

		} else {
			Bundle controlArgs = new Bundle();
			controlArgs.putLong("channelIDKey",
					selectedChannel.getId());
			controlArgs.putBoolean("selectCommandKey", true);
			controlArgs.putString("titleKey", title);
			FragmentHolder.setFragment(getActivity(), controlArgs,
					FragmentHolder.FragmentTags.RemoteControlFragment, true,
					FragmentHolder.ActionType.add, true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			btnClicked = false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onRemoveClick(long channelId, boolean keepBackStack) {
		// For the package variant tested by isSimu the channel is removed at once by calling
		// onClick as though option 0 was chosen. Otherwise a type 1 confirmation carrying the
		// channel id is shown.
		if (SomfyApplication.isSimu(getActivity().getPackageName())) {
			onClick(1, 0, channelId);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					1, channelId);
			builder.setMessage(getString(R.string.sunsetter_scene_delete,"channel"));
			builder.setTitle(R.string.confirm);
			builder.setPositiveButton(R.string.ok,
					5);
			builder.setNegativeButton(R.string.cancel);
			builder.show(getChildFragmentManager(), TAG);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(int alertType, int option, long channelIndex) {
		// Dispatches on the alert type each dialog was built with: 1 removes a channel, 2 follows
		// the result dialog, the save-commit code saves or discards, 16 applies a chosen command,
		// and the max-id code leaves the screen. Option 0 is the confirming choice in every branch
		// that checks the option.
		if (alertType == 1) {
			if (option == 0) {

				isSceneDataChanged = true;
				Channel selectedChannel = getConfiguration().getChannel(
						channelIndex);
				SomfyLog.d(TAG, "onClick - Delete scene Channel channelIndex : "+channelIndex+" selChannel : "+selectedChannel);
				if (selectedChannel != null) {
					// The removed setting is queued in deletedChannelSettingsList so that
					// onDoneClick deletes it from storage; until then only the in-memory scene
					// loses it.
					SceneChannelSettings channelSetting = scene.getSceneChannelSetting(selectedChannel.getDeviceId(), selectedChannel.getIndex());
					deletedChannelSettingsList.add(channelSetting);
					scene.removeChannelSettingForId(channelSetting);
					if(list != null && adapter != null){
						// The row is removed from the adapter's list, a new adapter is set, and
						// the selection moves to the row above; removing the first row leaves the
						// default position. The selection is posted so that it runs after the list
						// has taken the new adapter.
						final int position = adapter.getPositionById(selectedChannel.getId());
						if(position != -1){
							adapter.list.remove(position);
							adapter = new ChannelSettingAdapter(adapter.list);
							list.setAdapter(adapter);

							if(position != 0){
								list.post(new Runnable() {
									@Override
									public void run() {
										list.setSelection(position - 1);
									}
								});
							}
						}
					}
					SomfyLog.d(TAG,"remove channel "+selectedChannel.getName()+"|"+ selectedChannel.getIndex()+"|"+ selectedChannel.getDeviceId()+"|"+ selectedChannel.getType() +" from scene "+scene.getName() + " UUID : "+scene.getUUID());
				}
			}
		} else if (alertType == 2) {
			// Tablets replace the content with the scene list and mark it in the left menu and the
			// Home activity; phones pop back to the previous fragment.
			if (SomfyApplication.IS_TABLET) {
				RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.SceneFragment
								.name();
				FragmentHolder.setFragment(getActivity(), null,
						FragmentHolder.FragmentTags.SceneFragment, false,
						FragmentHolder.ActionType.replace, true);
				if (getActivity() instanceof Home) {
					((Home) getActivity())
							.setSelectedMenuOption(FragmentHolder.FragmentTags.SceneFragment
									.name());
				}

			} else {
				getFragmentManager().popBackStack();
			}
		} else if (alertType == Utils.SAVE_COMMIT_ALERT_REQ_CODE) {

			// Option 0 saves through onDoneClick. Any other option discards: on tablets the name
			// field loses focus, the changed flag is cleared and the stored navigation target is
			// opened; on phones the back stack is popped.
			if (option == 0) {
				onDoneClick();
			} else {
				if (SomfyApplication.IS_TABLET) {
					if(quitFromApp){
						Toast.makeText(getActivity(), "check>>>>", Toast.LENGTH_SHORT).show();
					}else{
						sceneName.clearFocus();
						isSceneDataChanged = false;
						if (targetFragmentTags != null) {
							RemoteLeftMenuFragment.selectedMenuTag = targetFragmentTags
									.name();
							FragmentHolder.setFragment(getActivity(),
									targetBundle, targetFragmentTags, targetIsAnimate,
									FragmentHolder.ActionType.replace, targetKeepStack);
						}

						if (getActivity() instanceof Home && targetFragmentTags != null) {
							((Home) getActivity())
									.setSelectedMenuOption(targetFragmentTags.name());
						}

					}
				} else {
					getFragmentManager().popBackStack();
				}
			}

		} else if (16 == alertType) {
			// Writes the chosen command code into this channel's two bits through
			// getUpdattedChannelDataIndex, stores the setting in the scene, then refreshes that
			// row. It needs editableSetting from onEditClick and updateCmdType from
			// onCommandSelected.
			if (option == 0) {
				isSceneDataChanged = true;
				Command command = new Command(0, channelIndex,
						updateCmdType.toString(), updateCmdType.getCmdCode());
				Channel selectedChannel = getConfiguration().getChannel(channelIndex);
				editableSetting.setSceneCommandData(SceneChannelSettingsDBManager
						.getUpdattedChannelDataIndex(
								editableSetting.getSceneCommandData(),
								selectedChannel.getIndex(),
								command.getType()));
				editableSetting
				.setChannelIndex(selectedChannel.getIndex());

				this.scene.updateChannelSetting(editableSetting);
				updateSceneChannelList(channelIndex, CommandType.fromCmdCode((byte) command.getType()));
			}

		} else if (alertType == Utils.ALERT_SCENE_ID_MAX_REACHED) {

			if (SomfyApplication.IS_TABLET) {
				RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.SceneFragment
								.name();
				FragmentHolder.setFragment(getActivity(), null,
						FragmentHolder.FragmentTags.SceneFragment, false,
						FragmentHolder.ActionType.replace, true);
				if (getActivity() instanceof Home) {
					((Home) getActivity())
							.setSelectedMenuOption(FragmentHolder.FragmentTags.SceneFragment
									.name());
				}

			} else {
				getFragmentManager().popBackStack();
			}
		}
	}

	/**
	 * Updates the existing row in place when the channel is listed; otherwise rebuilds every row
	 * from the scene.
	 */
	private void updateSceneChannelList(long channelId, CommandType commandType) {
		if(adapter != null){
			SceneChannelAdapterView selectedChannelView= adapter.getItemById(channelId);
			if(selectedChannelView != null){
				selectedChannelView.setCommandType(commandType);
				adapter.notifyDataSetChanged();
				return;
			}
		}
		setSceneChannelListAdapter();
	}

	/**
	 * Decodes every setting into rows. A device has 25 channels, or 5 for the ProtoConstants
	 * configuration tested below. Each device is looked up once and cached in devList, and
	 * channels whose code is CMD_NONE get no row.
	 */
	private void setSceneChannelListAdapter(){
		Map<DeviceID,Device> devList=new LinkedHashMap<DeviceID,Device>();
		List<SceneChannelAdapterView> adptViewList=new ArrayList<SceneChannelAdapterView>();
		for(SceneChannelSettings setting:scene.getChannelsettings()){
			int totalChannel = 25;
			String IotClassName = getService().getConfiguration().getDeviceConfigurationById(setting.getDeviceId()).name();
			if(IotClassName.equalsIgnoreCase(ProtoConstants.DeviceConfiguration.Somfy.name())){
				totalChannel = 5;
			}
			for(int i=0;i<totalChannel;i++){
				Device dev=devList.get(setting.getDeviceId());
				if(dev==null){
					dev=getConfiguration().getDeviceById(setting.getDeviceId());
					devList.put(setting.getDeviceId(),dev);
				}
				// each channel takes two bits of the scene command data
				int byteIndex=i/4;
				int cmdCode=(i%4);
				// For channel 6: byte 6/4 = 1 and shift (6%4)*2 = 4, so bits 4 and 5 of byte 1 are
				// masked with 0x3, giving a code from 0 to 3. Sign extension of the byte only
				// touches higher bits, which the mask drops.
				int selCmdBitEntireByte=setting.getSceneCommandData()[byteIndex]>>(cmdCode*2);
				CommandType cmdCodeType=CommandType.fromCmdCode((byte) (selCmdBitEntireByte & 0x3));
				if(cmdCodeType!=CommandType.CMD_NONE){
					// The channel is taken from the device's channel list by position, so that
					// list must hold an entry at every index that has a command.
					Channel ch=dev.getChannels().get(i);
					adptViewList.add(new SceneChannelAdapterView(dev,ch,cmdCodeType));
				}	
			}
		}

		adapter = new ChannelSettingAdapter(adptViewList);
		list.setAdapter(adapter);

	}

	/**
	 * Hides the soft keyboard attached to the name field's window and asks the fragment's root
	 * view to take focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sceneName.getWindowToken(), 0);
		getView().requestFocus();
	}

	/**
	 * Action method for "Save" button. Assigns scene name and scene command
	 * data; Executes to save scene data and scene command data
	 */
	public void onDoneClick() {
		// Checks run in this order: no name, 32 or more characters, a blank name, then no command
		// rows. Each failure shows a dialog and returns before anything is stored.
		if (scene.getName() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.scene_name_empty_alrt);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}
		
		if(scene.getName().length() >= 32){
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.error);
			builder.setMessage("Scene name cannot be more than 32 characters");
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}

		if (scene.getName().trim().length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.scene_name_empty_alrt);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}

		// Devices the scene uses now, compared below with initDevices.
		Set<DeviceID> crtDevices = new HashSet<DeviceID>();

		scene.getDevices(crtDevices);
		SomfyLog.d(TAG,"update scene init devices:" + Arrays.toString(initDevices.toArray()));
		SomfyLog.d(TAG,"update scene crt devices:" + Arrays.toString(crtDevices.toArray()));

		if (adapter.getCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.message);
			builder.setMessage(R.string.scene_no_commands_error);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}

		//If scene id =0 (new Scene)
		if(this.sceneId==0) {
			SomfyLog.d(TAG,"onDoneClick - Create New Scene : "+scene);
			for (DeviceID uuid : crtDevices) {
				int sceneCountForDevice = getService().getConfiguration().getDeviceSceneCount(uuid);
				Log.d("CHECK",uuid+">>>>>Scene count="+sceneCountForDevice);
				int maxSceneListForDevice = 25;
				String IotClassName = getService().getConfiguration().getDeviceConfigurationById(uuid).name();
				if(IotClassName.equalsIgnoreCase(ProtoConstants.DeviceConfiguration.Somfy.name())){
					maxSceneListForDevice = 20;
				}
				if(sceneCountForDevice>=maxSceneListForDevice){
					Device device = getService().getConfiguration().getDeviceById(uuid);
					String message = getString(R.string.scene_list_count_exceed_alert_msg, maxSceneListForDevice,device.getNameWithoutType(),uuid.getDeviceId());
					AlertDialog.Builder builder = new AlertDialog.Builder();
					builder.setTitle(R.string.error);
					builder.setMessage(message);
					builder.setPositiveButton(R.string.ok);
					builder.show(getChildFragmentManager(), "sceneSettingsFragment_AlertDialog");
					return;
				}
			}
		}else{
			for (DeviceID uuid : crtDevices) {
				if(!getConfiguration().getSceneDeviceIdList(this.sceneId).contains(uuid)){ //check this device added or not. For added device verify scene count
					int sceneCountForDevice = getService().getConfiguration().getDeviceSceneCount(uuid);
					int maxSceneListForDevice = 25;
					String IotClassName = getService().getConfiguration().getDeviceConfigurationById(uuid).name();
					if(IotClassName.equalsIgnoreCase(ProtoConstants.DeviceConfiguration.Somfy.name())){
						maxSceneListForDevice = 20;
					}
					if(sceneCountForDevice>=maxSceneListForDevice){
						Device device = getService().getConfiguration().getDeviceById(uuid);
						String message = getString(R.string.scene_list_count_exceed_alert_msg, maxSceneListForDevice,device.getNameWithoutType(),uuid.getDeviceId());
						AlertDialog.Builder builder = new AlertDialog.Builder();
						builder.setTitle(R.string.error);
						builder.setMessage(message);
						builder.setPositiveButton(R.string.ok);
						builder.show(getChildFragmentManager(), "sceneSettingsFragment_AlertDialog");
						return;
					}
				}
			}
		}

		// The modification time, in seconds, is set before saving so that the stored scene and the
		// later updateLastScenesModTs call share it.
		int curTs = getCurrentTimeStamp();
		scene.setLastModTs(curTs);
		Log.d("TEST", "current time : "+System.currentTimeMillis()+" setLastModTs : "+scene.getLastModTs());

		// Channel removals made in the list reach storage only here, before the scene itself is
		// saved.
		for(SceneChannelSettings deletedSCS:deletedChannelSettingsList){
			getConfiguration().deleteChannelSetting(deletedSCS);
		}
		getConfiguration().saveScene(scene, true, true);
		Set<DeviceID> eventAffected = null;

		// Schedules that use this scene need updating only on devices that were added or removed.
		// With initial {A, B} and current {B, C}, added is {C}, removed is {A}, and {A, C} goes to
		// the configurator once configuration has been requested.
		int eventCount = getConfiguration().getEventsCount4Scene(scene.getUUID());

		if (eventCount > 0) {
			Set<DeviceID> crtAddedDevice = new HashSet<DeviceID>(crtDevices);
			crtAddedDevice.removeAll(initDevices);
			Set<DeviceID> crtRemovedDevice = new HashSet<DeviceID>(initDevices);
			crtRemovedDevice.removeAll(crtDevices);
			SomfyLog.d(TAG, "Update scene, removed devices: " + Arrays.toString(crtRemovedDevice.toArray()));
			SomfyLog.d(TAG, "Update scene, added devices: " + Arrays.toString(crtAddedDevice.toArray()));

			if (!crtAddedDevice.isEmpty() || !crtRemovedDevice.isEmpty()) {
				eventAffected = new HashSet<DeviceID>();
				eventAffected.addAll(crtAddedDevice);
				eventAffected.addAll(crtRemovedDevice);
				Log.i(TAG, "Events will be updated on: " + eventAffected);
			}
		}
		// initDevices becomes the union, {A, B, C} in that example, so the modification time and
		// the configuration reach devices that left the scene too. After SM_OK it is reset to the
		// current devices, which become the baseline for the next save.
		initDevices.addAll(crtDevices);
		Log.i(TAG, "save scene affected devices:" + Arrays.toString(initDevices.toArray()));
		getConfiguration().updateLastScenesModTs(getConfiguration().getDeviceAccessData(initDevices), curTs);

		if ( configreScene(scene, initDevices) == ISceneManager.Result.SM_OK) {
			initDevices.clear();
			initDevices.addAll(crtDevices);
		}

		if(eventAffected!=null){
			getService().getWrtsiManager().getConfigurator().addDevices4Update(eventAffected);
		}
	}

	/**
	 * Executes Scene Manager method to configure the scene on the devices
	 *
	 * @param scene
	 * @param devices
	 */
	public ISceneManager.Result configreScene(Scene scene, Set<DeviceID> devices) {
		// Both listeners are registered before starting, so the result comes back through onResult
		// or onReceiveIotCommandResponse. A result other than SM_OK shows the no-commands message;
		// SM_OK shows the progress bar, which those callbacks hide.
		getService().getWrtsiManager().getSceneManager().setActivateListener(this);
		getService().getWrtsiManager().setIotCommandResponseListener(iotCommandResponseListener);
		Log.i(TAG, "Configuring scene " + scene.getName() + '(' + scene.getId() + " - " + scene.getUUID() + ')');
		ISceneManager.Result result = getService().getWrtsiManager().getSceneManager().configureScene(scene,devices, getActivity(), iotCommandResponseListener,false);
		if( result != ISceneManager.Result.SM_OK){
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.message);
			builder.setMessage(R.string.scene_no_commands_error);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			Log.i(TAG, "Scene Manager returned " + result);
		} else if (getActivity() instanceof ProgressShowable) {
			// scene configuration started properly
			((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void onResult(ISceneManager.Oper oper, int deviceCount, Set<SceneManager.FailedDevice> failedDevices, Set<IDeviceAccessData> configuredDevices) {
		// On tablets the changed flag is cleared once a result arrives. With no failures the
		// message reports deviceCount. Otherwise each failed device adds a line with its IoT error
		// text when present, or else its id and an error description; with 3 devices and 1 failure
		// the message reports 2 of 3.
		if (getActivity() instanceof ProgressShowable) {
			((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
		}
		 configAlertMsg = "";
		 configAlertTitle = "";
		if (SomfyApplication.IS_TABLET) {
			isSceneDataChanged = false;
		}

		if (failedDevices.isEmpty()) {
			configAlertMsg = getString(R.string.scene_save_success_alert_msg, deviceCount);
			configAlertTitle = getString(R.string.success);
		} else {
			String errorMsg = "";
			for (SceneManager.FailedDevice device : failedDevices) {
				if(device.getIotResposnseError()!=null){
					errorMsg += "\n" + (device.getDeviceId() == null ? "": device.getDeviceId().toString() + ": ") + device.getIotResposnseError();
				}else{
					String errorDesc = Utils.getErrorDesc(device.getIOError(), device.getErrorCode());
					errorMsg += "\n" + device.getDeviceId().toString() + " Can't access device: " + errorDesc;
				}
			}

			configAlertTitle=getString(R.string.warning_txt_msg);
			configAlertMsg=getString(R.string.scene_save_error_alert_msg, deviceCount  - failedDevices.size(), deviceCount, errorMsg);
		}

		// Both listeners are removed so that later callbacks no longer reach this fragment.
		if(getService() != null) {
			getService().getWrtsiManager().getSceneManager().setActivateListener(null);
			getService().getWrtsiManager().setIotCommandResponseListener(null);
		}

		// The dialog has alert type 2, so dismissing it leaves the screen through onClick; the
		// boolean returned by show is kept for onResumeFocus.
		configDialogShownInBg=showConfigAlert();
	}

	/**
	 * Handles the reply to a configuration sent over IoT and does nothing once detached. With
	 * ET_NONE and a response, an error message from IotAuthManager is shown in a plain dialog; no
	 * message counts as success for one device. Any other error type shows the send error with
	 * that type's text. Only the success path shows the type 2 result dialog that leaves the
	 * screen.
	 */
	private IWrtsiManager.IotCommandResponseListener iotCommandResponseListener = new IWrtsiManager.IotCommandResponseListener() {
		@Override
		public void onReceiveIotCommandResponse(ErrorType errorType, JsonObject response) {
			if(getActivity() == null) {
				return;
			}
			if (getActivity() instanceof ProgressShowable) {
				SomfyLog.e(TAG, "onReceiveIotCommandResponse - hide progress bar");
				((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
			}
			SomfyLog.d(TAG, "onReceiveIotCommandResponse - ErrorType : "+errorType +" response : "+response);
			if(errorType == ErrorType.ET_NONE && response != null) {
				String errorMsg = IotAuthManager.getResponseErrorMessage(response);
				if(errorMsg != null) {// handle errorMsg. on UI
					AlertDialog.Builder builder = new AlertDialog.Builder();
					builder.setTitle(R.string.message);
					builder.setNegativeButton(R.string.ok);
					builder.setMessage(errorMsg);
					builder.show(getChildFragmentManager(), "Alert_Dialog");
					return;
				}else {
					configAlertMsg = getString(R.string.scene_save_success_alert_msg, 1);
					configAlertTitle = getString(R.string.success);
				}



			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder();
				builder.setTitle(R.string.error);
				builder.setNegativeButton(R.string.ok);
				String errorMsg = getString(R.string.remote_command_send_error, getString(errorType.txtResId));
				builder.setMessage(errorMsg);
				builder.show(getChildFragmentManager(), "Alert_Dialog");
				return;
			}

			configDialogShownInBg = showConfigAlert();
		}
	};
	/**
	 * Shows the stored title and message with alert type 2 and returns show's result; callers keep
	 * it in configDialogShownInBg.
	 */
	private boolean showConfigAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(2, 0);
		builder.setTitle(configAlertTitle);
		builder.setMessage(configAlertMsg);
		builder.setPositiveButton(R.string.ok);
		return builder.show(getChildFragmentManager(), TAG);
	}

	/**
	 * Called when the add command button is clicked; opens command selection
	 * for the scene
	 */
	public void addSceneCommand() {
		// Hides the keyboard first when the name field had focus. When the Home activity reports a
		// single device, the add-commands screen opens for it with the scene put into its
		// arguments; otherwise the activity asks the user to choose a device and is passed the
		// scene.
		if (keypadShown) {
			hideKeyboard();
		}
		DeviceID device = ((Home) getActivity()).getSingleDeviceID();
		if (device != null) {
			Bundle controlArgs = new Bundle();
			controlArgs.putBoolean("EnableAddChannelForScene", true);
			controlArgs.putLong("device",
					device.toLong());
			controlArgs.putString("titleKey",
					getString(R.string.remote));
			controlArgs
					.putString(
							"device_name",
							getConfiguration().getDeviceById(device)
									.getNameWithoutType());
			controlArgs.putParcelable(ScenesSetting.ARG_SCENE_OBJ,
					scene);
			FragmentHolder.setFragment(getActivity(), controlArgs,
					FragmentHolder.FragmentTags.SceneAddCommentsFragment,
					true, FragmentHolder.ActionType.replace, true);
		} else {
			((Home) getActivity())
					.openWrtsiChooser(R.string.select_mylink,
							5, scene, true);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResumeFocus() {
		// Clears the double-tap guard, refreshes the rows, and sets the create or edit title: a
		// sub-title on tablets, and on phones the title plus back navigation. A result dialog
		// whose earlier show returned false is shown again.
		Log.i(TAG, "on resume focus");
		btnClicked = false;
		if (adapter != null && getConfiguration() != null) {
			adapter.notifyDataSetChanged();
		}

		if (SomfyApplication.IS_TABLET) {
			if (sceneId == 0) {
				((Home) getActivity()).setSubFragmentTitle(R.string.scenes_settings__create__tablet_title);
			} else {
				((Home) getActivity()).setSubFragmentTitle(R.string.edit_scene);
			}
		} else {
			if (sceneId == 0) {
				((Home) getActivity()).setTitle(R.string.scenes_settings__create_title);
			} else {
				((Home) getActivity()).setTitle(R.string.edit_scene);
			}

			((Home) getActivity())
					.changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
		}

		if(!configDialogShownInBg){
			configDialogShownInBg=true;
			showConfigAlert();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		super.onStop();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The activate and IoT response listeners are dropped so the service does not call back
		// into a destroyed fragment.
		if(getService() != null) {
			getService().getWrtsiManager().getSceneManager().setActivateListener(null);
			getService().getWrtsiManager().setIotCommandResponseListener(null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean canMoveToPreviousFragment() {

		// Returns true when leaving needs no confirmation, which is normally when nothing changed.
		// For a new scene with an empty name, no rows and the changed flag set, it also returns
		// true, so an emptied new scene can be left without the save prompt.
		if (sceneId == 0 && sceneName != null) {
			if (sceneName.getText().toString().trim().length() <= 0
					&& adapter.getCount() <= 0
					&& ScenesSetting.isSceneDataChanged) {
				return ScenesSetting.isSceneDataChanged;
			}
			return !ScenesSetting.isSceneDataChanged;
		}
		return !ScenesSetting.isSceneDataChanged;
	}

	/** {@inheritDoc} */
	@Override
	protected void showMoveBackConfirmAlert() {

		// Save prompt with alert type 13. Unlike showSceneSaveConfirmAlert it stores no navigation
		// target.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				13,
				0);
		builder.setTitle(R.string.message);
		builder.setMessage(R.string.save_commit_message);
		builder.setPositiveButton(R.string.ok);
		builder.setNegativeButton(R.string.cancel);
		builder.show(getChildFragmentManager(), TAG);
	}

	/** {@inheritDoc} */
	@Override
	public void onLongPressView(View view, long channelId) {

	}

	/** {@inheritDoc} */
	@Override
	public Scene getSceneObj() {
		return scene;
	}

	/** {@inheritDoc} */
	@Override
	public void sceneDataChanged(final long devId, final int channelIndex) {
		// Does nothing when devId or channelIndex is -1. Adds a row for a channel that is not
		// listed yet, or updates the command of its existing row.
		if (getConfiguration() != null && adapter != null && devId != -1 && channelIndex != -1) {
			Device device = getConfiguration().getDeviceById(DeviceID.fromLong(devId));
			CommandType commandType = scene.getChannelSettingForId(DeviceID.fromLong(devId), channelIndex);
			// The channel is taken from the device's list by channelIndex, so the index must be
			// within that list.
			Channel channel = device.getChannels().get(channelIndex);
			if (adapter.getItemById(channel.getId()) == null) {
				SceneChannelAdapterView channelView = new SceneChannelAdapterView(device, channel, commandType);
				adapter.list.add(channelView);
				adapter.notifyDataSetChanged();
			} else {
				updateSceneChannelList(channel.getId(), commandType);
				Log.d("CHECK", "command type=" + commandType.getName());
			}
			if (list != null) {
				// Posted so that it runs after the list has taken the change. The scroll goes to
				// the last row matching the device and channel, or to the last row when none
				// matches; for devId 5 and channelIndex 2 it finds the row whose device id is 5
				// and channel index is 2.
				list.post(new Runnable() {
					@Override
					public void run() {
						// scroll to the changed channel, or to the end of the list
						int scrollPosition = adapter.getCount() - 1;
						if (scene != null && devId != -1 && channelIndex != -1) {
							for (int i = 0; i < adapter.getCount(); i++) {
								SceneChannelAdapterView item = adapter.getItem(i);
								if (item != null && item.getChannel().getIndex() == channelIndex
										&& item.getDevice().getId().toLong() == devId) {
									scrollPosition = i;
								}
							}
						}
						list.smoothScrollToPosition(scrollPosition);
					}
				});
			}
		}
	}

	/**
	 * Keeps its rows in list, which onClick and sceneDataChanged change directly; lookups by
	 * channel id walk the list in order.
	 */
	private class ChannelSettingAdapter extends BaseAdapter {
		List<SceneChannelAdapterView> list;
		public ChannelSettingAdapter(List<SceneChannelAdapterView> newList) {
			this.list = newList;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public SceneChannelAdapterView getItem(int position) {
			// Positions outside 0 to count-1 return null, and getView then returns the row without
			// filling it.
			if (position < getCount() && position >= 0) {
				return list.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Positions past the end give -1 instead of a channel id.
			if (position < getCount()) {
				return list.get(position).getChannel().getId();
			}
			return -1;
		}

		public SceneChannelAdapterView getItemById(long selectedChannelId) {
			for(SceneChannelAdapterView view : list) {
				if(view.getChannel().getId() == selectedChannelId) {
					return view;
				}
			}
			return null;
		}

		/**
		 * Returns the first index whose channel id matches, or -1; onClick treats -1 as the
		 * channel not being listed.
		 */
		public int getPositionById(long selectedChannelId){
			for(int i = 0; i < list.size(); i++) {
				if(list.get(i).getChannel().getId() == selectedChannelId) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			SomfyLog.v(TAG, "get view " + position);
			SceneListAdapterView itemView = (SceneListAdapterView) layout;
			// A new row is inflated and set up once. Tablets end with the schedule-setting layout,
			// inflated after the phone layout, and use edit mode; phones use the two-argument edit
			// mode and an icon margin. A reused row keeps its listener and mode.
			if (layout == null) {
				itemView = (SceneListAdapterView) inflater.inflate(R.layout.scene_list_adapter_view, null);
				if (SomfyApplication.IS_TABLET) {
					itemView = (SceneListAdapterView) inflater.inflate(R.layout.scene_schedule_setting_adapter_view, null);
				}
				itemView.setListener(ScenesSetting.this);
				if (SomfyApplication.IS_TABLET) {
					itemView.setListMode(SceneListAdapterView.SceneListListener.Mode.EDIT);
				} else {
					itemView.setListMode(SceneListAdapterView.SceneListListener.Mode.EDIT, false);
				}
				if (!SomfyApplication.IS_TABLET) {
					itemView.setIconMargin();
				}
			}
			final SceneChannelAdapterView item = getItem(position);
			if (item == null) {
				return itemView;
			}

			boolean isSymu = SomfyApplication.isSimu(getActivity()
					.getPackageName());
			IconType iconType = Utils.getIconType(item.getChannel().getType(), isSymu);
			itemView.setId(item.getChannel().getId());

			itemView.setDeviceNameLabel(item.getDevice().getNameWithoutType());
			// The channel name is localized through the activity; the command label comes from the
			// channel type's icon type and is shown in upper case.
			String channelName =((SomfyActivity)getActivity()).getChannelNameForLanguage(item.getChannel()
							.getName());
			itemView.setLabel(channelName);
			itemView.setCommentsLabel(getString(
					iconType.getLabelForCommand(
							item.getCommandType().getCmdCode(),
							isSymu)).toUpperCase());

			// A channel type of -1 gets no icon.
			if(item.getChannel().getType()!=-1) {
				itemView.setImageIcon(iconType.getImageResource());
			}

			return itemView;
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<String> isScheduleEnabledForScene(long sceneId) {
		// These list and schedule callbacks have no work to do on this screen; the getters return
		// null.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void onItemClick(long sceneId) {

	}

	/** {@inheritDoc} */
	@Override
	public void hideDeleteBtnOnView() {

	}

	/** {@inheritDoc} */
	@Override
	public void onEnableDisableEvent(boolean IsEnable, long eventID) {
	}

	/** {@inheritDoc} */
	@Override
	public TimedEvent getScheduleTimedEvent(long id) {
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setLastSelectedView(View view) {
		//ignore
	}
	/** {@inheritDoc} */
	@Override
	public TimedEvent getTimedEventObj() {
		return null;
	}

	/**
	 * Stores the navigation requested by the caller so that the save-commit branch of onClick can
	 * open it when the user declines to save. fromQuit marks a request that came from quitting.
	 */
	public void showSceneSaveConfirmAlert(FragmentHolder.FragmentTags fragmentTags, Bundle bundle, boolean isAnimate, boolean keepStack, boolean fromQuit) {
		quitFromApp = fromQuit;
		targetFragmentTags = fragmentTags;
		targetBundle = bundle;
		targetIsAnimate = isAnimate;
		targetKeepStack = keepStack;
		AlertDialog.Builder builder = new AlertDialog.Builder(Utils.SAVE_COMMIT_ALERT_REQ_CODE, 0);
		builder.setTitle(R.string.message);
		builder.setMessage(R.string.save_commit_message);
		builder.setPositiveButton(R.string.ok);
		builder.setNegativeButton(R.string.cancel);
		builder.show(getChildFragmentManager(), TAG);
	}

	public static int getCurrentTimeStamp() {

		// Milliseconds are divided by 1000 and narrowed to int seconds; 2500 ms gives 2.
		int timestamp = (int) (System.currentTimeMillis()/1000);
		SomfyLog.d(TAG, "getCurrentTimeStamp - timeStamp : "+timestamp);
		return timestamp;
	}
}
