/*
 * Lists the configured devices in a grid from a configuration cursor and sends a tap to a
 * destination chosen by reqCode: the channel screen, an info or edit screen, a restore
 * confirmation, or back to the fragment that opened this one as a picker. onCreate reads the mode
 * flags from the arguments, and onCreateView picks a layout and column count. onServiceBounded
 * then builds the cursor and adapter through onFragmentServiceBounded. Device-table changes
 * re-query through deviceDbChanged on the UI thread. Dialog answers come back to onClick by dialog
 * ID, a restore finishes in onSetConfigResult, and a one-time IoT config request for proxy devices
 * reports to onIotConfigCommandCompleted.
 */
package com.belretec.somfy.view.fragments.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.DatabaseListener;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar.ActionBarListener.ActionbarType;
import com.belretec.somfy.view.components.OnDeviceSelectionListener;
import com.belretec.somfy.view.components.iconwithears.IconWithEars;
import com.belretec.somfy.view.components.iconwithears.IconWithEars.GetConnectionStatusCallback;
import com.belretec.somfy.view.components.iconwithears.IconWithEarsCursorAdapter;
import com.belretec.somfy.view.fragment.rts.RTSProgrammingActivity;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.FragmentHolder.ActionType;
import com.belretec.somfy.view.fragments.FragmentHolder.FragmentTags;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.slidemenu.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements one listener per event source: icon taps, database changes, dialog buttons,
 * connection changes, configurator results and IoT command results.
 */
public class WrtsiFragment extends SomfyFragments implements IconWithEars.IconWithEarsListener, DatabaseListener, AlertDialog.OnDialogButtonClick, Home.OnConnectionChangedListener, WrtsiConfigurator.IListener, IotConfigCommands.IotConfigCommandListener {

	/**
	 * Argument key for the mode. 0 is the plain device list, 1 opens device info, 2 restores a
	 * device, 4 opens the edit screen and 5 picks a device for a scene. Any other non-zero value
	 * sends the chosen id back to the fragment below on the back stack.
	 */
	public static final String EXTRA_REQ_CODE_KEY = "reqCode";
	public static final String INSTRUCTION_KEY = "instructionKey";
	int reqCode;
	IconWithEarsCursorAdapter adapter;
	GridView list;
	/**
	 * Static, so it is shared by every instance; onCreate resets it, onFragmentServiceBounded may
	 * set it from the arguments, and moveToChannelScreen passes it on to the tablet channel
	 * fragment.
	 */
	public static boolean createScene = false;
	private static final String ALERT_TAG = "RemoteAlertTag";
	/**
	 * Set from the arguments; while true, the next device-table change does a full reload and
	 * hides the join progress view instead of only swapping the cursor.
	 */
	private boolean isMobilePinUpdated;
	/**
	 * False when the tablet layout failed to inflate, which keeps onFragmentServiceBounded from
	 * touching a view that was never created.
	 */
	private boolean isResourceFound;
	/**
	 * When true, the channel screen gets adding enabled and checkifOnlyOneDevice no longer opens a
	 * lone device by itself.
	 */
	private boolean showDevice;
	public static final String TAG = "wrtsiListFragment";
	private boolean isDeviceEdited;
	/**
	 * Device named in the arguments in restore mode; it is the target of the restore in onClick
	 * and the device handed to RTS programming in onSetConfigResult.
	 */
	private DeviceID restoreDevice;

	/**
	 * Set in onCreate and cleared after the first IoT request, so each instance sends at most one.
	 */
	private boolean shouldGetIotconfig;

	/*
	 * Demo helper that adds a dummy device to the database
	 */
	private Handler demoMobilPinchangeHandler = new Handler();
	private Runnable demoMobilePinUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			Device dummyDevice = new Device(DeviceID.fromLong(3));
			dummyDevice.getChannels().get(0).setName("channel1");
			dummyDevice.getChannels().get(0).setType(2);
			dummyDevice.getChannels().get(0).setProgrammed(true);
			dummyDevice.setName("MyLink:14");
			dummyDevice.setAddress("0123abc");
			dummyDevice.setDevicePin((short) 13330);
			DBManager.getInstance(getActivity()).addDevice(dummyDevice, true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shouldGetIotconfig = true;
		reqCode = 0;
		createScene = false;
		if (getArguments() != null) {
			reqCode = getArguments().getInt(EXTRA_REQ_CODE_KEY, 0);
			isMobilePinUpdated = getArguments().getBoolean("Update_Mobile_Pin");
			showDevice = getArguments().getBoolean("ShowMyLink");
			isDeviceEdited = getArguments().getBoolean("MyLink_Device_Edited");
		}

		if (RemoteLeftMenuFragment.SHOW_MENU && getActivity() != null && ((Home) getActivity()).slidingmenu != null) {
			((Home) getActivity()).slidingmenu.showMenu(false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreate View");
		isResourceFound = true;
		View rootView = inflater.inflate(R.layout.fragment_wrtsi, container,
				false);

		if (SomfyApplication.IS_TABLET && reqCode == 0) {
			try {
				rootView = inflater.inflate(R.layout.device_lyt, container,
						false);
			} catch (Resources.NotFoundException ex) {
				isResourceFound = false;
				getActivity().finish();
				ex.printStackTrace();
				return null;
			}
		}

		if (rootView.findViewById(R.id.my_link_name_txt) != null) {
			rootView.findViewById(R.id.my_link_name_txt).setVisibility(
					View.GONE);
		}

		getArguments();
		list = (GridView) rootView.findViewById(R.id.grid_view);

		// Two columns on a phone, one for the tablet list and four for tablet picker modes.
		list.setNumColumns(2);

		if (SomfyApplication.IS_TABLET) {
			if (reqCode == 0) {
				list.setNumColumns(1);
			} else {
				list.setNumColumns(4);
			}
		}

		// Reattaches the old adapter only if its cursor is still open; onStop and onDestroyView
		// close it, and a closed cursor must wait for onServiceBounded to build a new one.
		if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
			list.setAdapter(adapter);
		}

		// Restore mode shows a header that asks the user to pick the device to replace.
		if (reqCode == 2) {
			((TextView) rootView.findViewById(R.id.scene_name))
					.setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.scene_name))
					.setText(R.string.slect_mylink_to_replace);
			((TextView) rootView.findViewById(R.id.scene_name))
					.setTextSize(getResources().getDimension(
							R.dimen.join_exist_sub_title_txt_size));
			((TextView) rootView.findViewById(R.id.scene_name)).setPadding(0,
					20, 0, 20);

		}

		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The adapter keeps its cursor open while bound, so it is closed here; reattaching
		// afterwards needs the new cursor that onFragmentServiceBounded builds.
		if (adapter != null && adapter.getCursor() != null) {
			adapter.getCursor().close();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter != null && adapter.getCursor() != null) {
			adapter.getCursor().close();
		}
	}

	@Override
	public void onServiceBounded() {
		onFragmentServiceBounded(true);
	}

	/**
	 * isManualRefresh is true when called from a service bind and false from a database change; it
	 * decides whether the tablet device container is hidden and whether the selection survives the
	 * adapter rebuild.
	 */
	private void onFragmentServiceBounded(boolean isManualRefresh) {

		Cursor cursor;

		if (getConfiguration() != null && isResourceFound) {

			// On the tablet list, the right pane shows scene settings when a scene id or
			// createScene is given and that pane is not already up; otherwise it shows the recent
			// scene and schedule screen.
			if (SomfyApplication.IS_TABLET && reqCode == 0) {
				long sceneId = 0;
				if (getArguments() != null) {
					sceneId = getArguments().getLong("sceneId");

					// createScene can only be switched on from the arguments here; it is cleared
					// only in onCreate.
					if (!createScene) {
						createScene = getArguments().getBoolean(
								"CreateSceneArgs", false);
					}
				}

				Bundle args = new Bundle();
				if (sceneId > 0 || createScene) {
					boolean loadScreen = false;
					if (!FragmentHolder
							.checkSubFragmentIsActive(getFragmentManager(),
									FragmentTags.SceneSettingsFragment.name())) {
						loadScreen = true;
					}

					if (loadScreen) {
						args.putLong("sceneId", sceneId);

						FragmentHolder.setSubFragment(
								R.id.tablet_right_fragment_holder,
								getFragmentManager(),
								FragmentTags.SceneSettingsFragment, args);
					}

				} else {
					// This branch runs only with createScene false, so the condition always holds
					// and the recent screen is always set.
					if (!FragmentHolder.checkSubFragmentIsActive(
							getFragmentManager(),
							FragmentTags.SceneSettingsFragment.name())
							|| !createScene) {
						args.putString("RecentSceneScheduleBaseScreen",
								FragmentTags.DeviceFragment.name());

						FragmentHolder.setSubFragment(
								R.id.tablet_right_fragment_holder,
								getFragmentManager(),
								FragmentTags.RecentSceneSchedule, args);
					}

				}

			}

			// Restore mode limits the cursor to the device from the arguments; an empty result
			// raises dialog 12, whose OK pops this screen and the one below it.
			if (reqCode == 2) {
				restoreDevice = DeviceID.fromLong(getArguments().getLong(
						"deviceId"));
				cursor = getConfiguration().getDeviceCursor(restoreDevice);

				if (cursor.getCount() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder();
					builder.setReqCode(12);
					builder.setTitle(R.string.error);
					builder.setMessage(R.string.restore_no_device_found_error_msg);
					builder.setPositiveButton(R.string.ok);
					builder.show(getChildFragmentManager(), ALERT_TAG);
				}
			} else {
				cursor = getConfiguration().getDeviceCursor(null);
			}
			// A service bind on the tablet hides the device container; onDeviceImageClick shows it
			// again when more than one device exists.
			if (SomfyApplication.IS_TABLET && reqCode == 0 && isManualRefresh) {
				getView().findViewById(R.id.device_container_lyt).setVisibility(
						View.GONE);
			}

			// On a phone, checkifOnlyOneDevice returns false unless createScene is set; if it
			// opens a device, the list adapter is not built at all.
			if (!SomfyApplication.IS_TABLET && reqCode == 0
					&& checkifOnlyOneDevice(false)) {
				checkProxyUpdateDecice();
				return;
			}

			setListAdapter(cursor, isManualRefresh);

			// On the tablet list, checkifOnlyOneDevice opens the first device whenever any exists,
			// so the channel pane is filled after each refresh.
			if (SomfyApplication.IS_TABLET) {
				checkifOnlyOneDevice(!isManualRefresh);
			}

			if (isDeviceEdited && getActivity() instanceof Home
					&& ((Home) getActivity()).isProgressBarVisible()) {
				((Home) getActivity()).showJoinExistProgressView(View.GONE);

			}

			// A pending proxy firmware redirect takes priority; the IoT config fetch runs only on
			// phones and only when no redirect happened.
			if (!checkProxyUpdateDecice()) {
				if (!SomfyApplication.IS_TABLET) {
					getIapiInfoConfig();
				}
			}

		}
	}

	/**
	 * Closes the previous adapter's cursor before replacing the adapter, so each refresh leaves
	 * only one cursor open.
	 */
	private void setListAdapter(Cursor cursor, boolean isManualRefresh) {
		GetConnectionStatusCallback conCallBack = null;
		int layoutId = R.layout.device_layout;
		if (getActivity() instanceof GetConnectionStatusCallback) {
			conCallBack = (GetConnectionStatusCallback) getActivity();
		}

		if (SomfyApplication.IS_TABLET && reqCode == 0) {
			layoutId = R.layout.device_lyt_tablet;
		}

		if (adapter != null) {
			Cursor prvsCursor = adapter.getCursor();
			if (prvsCursor != null && !prvsCursor.isClosed()) {
				prvsCursor.close();
			}
		}

		// -1 means no selection; only a database-driven refresh carries the highlighted device
		// over to the new adapter.
		long selectedItemId = -1;

		if (!isManualRefresh && adapter != null) {
			selectedItemId = adapter.getSelectedDeviceId();
		}

		// The two boolean flags derived from reqCode mark the plain list mode and the tablet list
		// mode; other modes get the same cursor with those flags off.
		adapter = new IconWithEarsCursorAdapter(this, getActivity(), cursor,
				true, reqCode == 0, Utils.getMyLinkIconList(), conCallBack,
				reqCode == 0 && SomfyApplication.IS_TABLET, layoutId);
		if (selectedItemId != -1) {
			adapter.setSelectedDeviceView(selectedItemId);
		}

		if (list != null) {
			list.setAdapter(adapter);
		}
	}

	/**
	 * Reads the proxy device id argument once and resets it to -1, so later refreshes don't reopen
	 * the wizard. With an argument of 42, the wizard opens for DeviceID.fromLong(42) and true is
	 * returned; the next call sees -1 and returns false.
	 */
	private boolean checkProxyUpdateDecice() {

		if (getArguments() != null
				&& getArguments().getLong("proxy_add_device_id", -1) != -1) {

			moveToFirmwareUpdateWizardForProxyDevice(DeviceID.fromLong(
					getArguments().getLong("proxy_add_device_id", -1)));
			getArguments().putLong("proxy_add_device_id",
					-1);
			return true;
		}
		return false;
	}

	@Override
	public void onImageClick(final long id, long channelId) {
		onDeviceImageClick(id, channelId, false);
	}

	/**
	 * isDbChgChannelFragment is true when a database change triggered the call rather than a user
	 * tap; it keeps the tablet highlight where it was and lets the channel fragment be reused.
	 */
	public void onDeviceImageClick(final long id, long channelId,
			boolean isDbChgChannelFragment) {

		SomfyLog.d(TAG, "onDeviceImageClick - id : " + id + " deviceId : " + DeviceID.fromLong(id) + " channelId : " + channelId + " fromDbChange : " + isDbChgChannelFragment);

		// Returns early when the fragment is detached, since every branch below needs a fragment
		// manager.
		if (getFragmentManager() == null) {
			return;
		}

		// The tablet highlight is only drawn when there is more than one device to choose from.
		if (SomfyApplication.IS_TABLET && reqCode == 0) {
			if (adapter != null && adapter.getCount() > 1) {
				getView().findViewById(R.id.device_container_lyt).setVisibility(
						View.VISIBLE);

				if (isDbChgChannelFragment) {
					adapter.setSelectedDeviceView(adapter
							.getSelectedDeviceId());
				} else {
					adapter.setSelectedDeviceView(id);
				}

				adapter.notifyDataSetChanged();
			}
		}

		long deviceId = id;

		// Modes 0 and 5 fall through to the channel screen; every other mode returns inside this
		// block.
		if (reqCode != 0 && reqCode != 5) {
			if (reqCode == 1) {
				// With a single device, the left menu is pointed at the target screen so its
				// highlight matches what is shown.
				if (getService().getConfiguration().getDeviceCount() == 1) {
					RemoteLeftMenuFragment.selectedMenuTag = FragmentTags.InfoMyLinkFragment
							.name();
				}
				Bundle args = new Bundle();
				args.putLong("info_device_id", deviceId);

				FragmentHolder.setFragment(getActivity(), args,
						FragmentTags.InfoMyLinkFragment, true,
						ActionType.replace, true);
				return;
			} else if (reqCode == 4) {
				if (getService().getConfiguration().getDeviceCount() == 1) {
					RemoteLeftMenuFragment.selectedMenuTag = FragmentTags.WrtsiNetworkSettingsFragment
							.name();
				}
				Bundle args = new Bundle();
				args.putInt("WrtsiReqCode", 3);
				args.putLong("info_device_id", deviceId);
				FragmentHolder.setFragment(getActivity(), args,
						FragmentTags.WrtsiEditScreen, true, ActionType.replace,
						true);
				return;
			} else if (reqCode == 2) {
				// Dialog ID 15 carries the tapped id; onClick performs the restore only after the
				// user confirms.
				AlertDialog.Builder builder = new AlertDialog.Builder(15, id);
				builder.setTitle(R.string.informarion_screen);
				builder.setMessage(R.string.restore_alert_msg);
				builder.setPositiveButton(R.string.ok);
				builder.setDefaultStyle(false);
				builder.show(getChildFragmentManager(), ALERT_TAG);
				return;
			} else {

				// Picker mode: the entry two from the top of the back stack is taken to be the
				// fragment that opened this one. It receives the selection and this fragment is
				// popped, which needs at least two back stack entries.
				FragmentManager fm = getFragmentManager();
				String fmTag = fm
						.getBackStackEntryAt(fm.getBackStackEntryCount() - 2)
						.getName();

				Fragment frg = fm.findFragmentByTag(fmTag);

				fm.beginTransaction().show(frg);

				if (frg instanceof OnDeviceSelectionListener) {
					((OnDeviceSelectionListener) frg).onDeviceSelected(reqCode,
							id);
				}
				fm.popBackStackImmediate();
				return;
			}
		}
		moveToChannelScreen(deviceId, channelId, isDbChgChannelFragment);
		isMobilePinUpdated = false;

	}

	/**
	 * Builds the channel screen arguments from the device record; getDeviceById must find the
	 * device, since its name is read without a null check.
	 */
	private void moveToChannelScreen(final long id, long channelId,
			boolean fromDbChange) {
		long deviceId = id;
		DeviceID deviceID = DeviceID.fromLong(deviceId);
		Bundle args = new Bundle();
		args.putLong("device", deviceId);
		args.putString("titleKey", getString(R.string.remote));
		args.putString("device_name",
				getConfiguration().getDeviceById(deviceID).getNameWithoutType());

		boolean enableAdd = false;
		ActionType type = ActionType.replace;
		// Scene mode passes the scene being edited through, with adding enabled.
		if (reqCode == 5) {
			type = ActionType.replace;
			enableAdd = true;
			args.putBoolean("EnableAddChannelForScene", true);
			args.putParcelable("sceneOBJ",
					(Scene) getArguments().getParcelable("sceneOBJ"));
		}

		// Adding is enabled when there is more than one device, initial config is on, restore mode
		// is active or showDevice is set.
		if (adapter != null
				&& (adapter.getCount() > 1
						|| ((Home) getActivity()).initialConfigEnabled
						|| reqCode == 2 || showDevice)) {
			enableAdd = true;
		}

		// The back stack entry is added only on phones and only when adding is enabled, so a phone
		// with one device replaces the list without keeping it on the back stack.
		boolean isBackStackEntryRequired = !SomfyApplication.IS_TABLET ? enableAdd
				: false;
		args.putLong("Selected_Channel_Id", channelId);

		// On a tablet, a tap always creates a new channel fragment in the child container; only a
		// database change reuses the existing one and asks it to reload devices.
		if (SomfyApplication.IS_TABLET) {
			Fragment frg = getChildFragmentManager().findFragmentByTag(
					FragmentTags.ChannelFragment.name());

			SomfyLog.d(TAG, "channelFragment : " + frg);
			if (!fromDbChange) {
				frg = null;
			}
			if (frg == null) {
				args.putBoolean("CreateSceneArgsTabletDevReq", createScene);
				FragmentHolder.setSubFragment(
						R.id.channel_fragment_container,
						getChildFragmentManager(), FragmentTags.ChannelFragment,
						args);
			} else if (frg instanceof ChannelFragment) {
				((ChannelFragment) frg)
						.onDeviceDbChanged("com.belretec.somfy.device");
			}

		} else {

			FragmentHolder.setFragment(getActivity(), args,
					FragmentTags.ChannelFragment,
					isBackStackEntryRequired, type,
					true);
		}
	}

	@Override
	public void onEditClick(long id) {
		Intent intent = new Intent(getActivity(), RTSProgrammingActivity.class);
		intent.putExtra("deviceId", id);
		startActivity(intent);

	}

	@Override
	public void onRemoveClick(long id) {
		new AlertDialog.Builder(1, id)
				.setMessage(R.string.are_you_sure)
				.setTitle(R.string.wrtsi_remove)
				.setPositiveButton(R.string.delete, 5)
				.setNegativeButton(R.string.no)
				.show(getChildFragmentManager(), TAG);

	}

	@Override
	public void onClick(int dialogID, int which, long id) {
		if (dialogID == 1 && which == 0) {
			getConfiguration().deleteDevice(DeviceID.fromLong(id));
			// The cursor is swapped right after the delete, so the grid drops the removed device
			// without waiting for a database event.
			adapter.changeCursor(getConfiguration().getDeviceCursor(null));
		} else if (dialogID == 12) {

			FragmentManager fragmentManager = getFragmentManager();
			// Both entry names are read before popping, since popBackStack is queued and the
			// counts could change; both the current screen and the one below it are removed.
			int count = fragmentManager.getBackStackEntryCount();
			String frgBack = fragmentManager.getBackStackEntryAt(count - 2)
					.getName();
			String currentFrgBack = fragmentManager
					.getBackStackEntryAt(count - 1).getName();
			fragmentManager.popBackStack(frgBack,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragmentManager.popBackStack(currentFrgBack,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (15 == dialogID) {
			if (getActivity() instanceof ProgressShowable) {
				((ProgressShowable) getActivity()).setProgressBarVisibility(
						View.VISIBLE);
			}
			Device restoredDevice = getConfiguration().getDeviceById(
					DeviceID.fromLong(id));

			// The listener is set before the update is sent, so onSetConfigResult receives the
			// result; restoreDevice comes from the arguments in onFragmentServiceBounded.
			getService().getWrtsiManager().getConfigurator()
					.setListener(WrtsiFragment.this);
			getService().getConfiguration().restoreDevice(
					restoredDevice.getId(), restoreDevice);
			getService().getWrtsiManager().getConfigurator()
					.updateDevice(restoreDevice);
		}

	}

	@Override
	protected void onResumeFocus() {
		if (getActivity() instanceof Home) {
			((Home) getActivity()).setDatabaseListener(this);
		}

		((Home) getActivity()).setTitle(R.string.remote);
		if (reqCode == 0) {
			((Home) getActivity())
					.changeNavigationType(ActionbarType.MENU);
			((Home) getActivity()).setBottomBarVisibility(View.VISIBLE);
		} else {
			((Home) getActivity())
					.setTitle(R.string.select_mylink);
			if (reqCode == 2) {
				((Home) getActivity())
						.changeNavigationType(ActionbarType.NONE);
				((Home) getActivity()).setTitle(R.string.restore_txt);
			} else if (reqCode == 1 || reqCode == 4) {
				((Home) getActivity())
						.changeNavigationType(ActionbarType.MENU);
			} else {
				((Home) getActivity())
						.changeNavigationType(ActionbarType.BACK);
			}

			if (reqCode == 5) {
				((Home) getActivity()).setTitle(R.string.edit_scene);
				((LinearLayout) getView().findViewById(
						R.id.fragment_wrtsi_add_scene_info_lyt))
						.setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.scene_name))
						.setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.scene_name))
						.setText(R.string.select_mylink);

			}
		}

	}

	/**
	 * Returns true after opening a device itself. That happens on the tablet list whenever any
	 * device exists, or when exactly one device exists with initial config off, outside restore
	 * mode and with showDevice false. It opens the first row, whose column 0 holds the device id.
	 */
	private boolean checkifOnlyOneDevice(boolean fromDbChange) {

		if (!SomfyApplication.IS_TABLET && !createScene) {
			return false;
		}

		if (getConfiguration() == null) {
			return false;
		}

		Cursor cursor = null;
		if (reqCode == 2) {
			cursor = getConfiguration().getDeviceCursor(
					getConfiguration().getCurrentSoftApDeviceID());
		} else {
			cursor = getConfiguration().getDeviceCursor(null);
		}

		if (cursor.getCount() > 0) {
			if ((SomfyApplication.IS_TABLET && reqCode == 0)
					|| (cursor.getCount() == 1
							&& !((Home) getActivity()).initialConfigEnabled
							&& reqCode != 2 && !showDevice)) {

				if (!SomfyApplication.IS_TABLET) {
					RemoteLeftMenuFragment.selectedMenuTag = FragmentTags.ChannelFragment
							.name();
				}

				cursor.moveToFirst();
				onDeviceImageClick(cursor.getLong(0), -1, fromDbChange);
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;

	}

	@Override
	public void onDatabaseChangedEvent(String tableName) {

		if (getActivity() == null) {
			return;
		}

		if (!isAdded()) {
			return;
		}

		if (tableName.equals("com.belretec.somfy.device")) {
			Log.d("ISSUE_DEBUG", "WRTSI fragmetn onDatabaseChangedEvent : "
					+ tableName);

			if (getActivity() instanceof SomfyActivity
					&& ((SomfyActivity) getActivity()).isKeypadVisible()) {
				return;
			}
			if (tableName.equals("com.belretec.somfy.device")
					&& getActivity() != null) {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						deviceDbChanged();

					}
				});
			}

		}

	}

	/**
	 * Smooth scrolling of the sliding menu is switched off during the refresh and switched back on
	 * at each exit from the method.
	 */
	private void deviceDbChanged() {
		SlidingMenu.shouldSmoothScroll = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean isFirstRun = prefs.getBoolean("first_run", true);
		// On first run the preference is cleared and the list fully reloaded, then execution
		// continues into the checks below.
		if (isFirstRun) {
			if (((Home) getActivity()).initialConfigEnabled) {
				((Home) getActivity())
						.showInitialConfigMessageView(View.GONE);
			}
			prefs.edit().putBoolean("first_run", false).commit();
			showDevice = true;
			isMobilePinUpdated = false;
			((Home) getActivity()).showInitialConfigMessageView(View.GONE);
			onFragmentServiceBounded(false);
		}
		// After a mobile PIN update, a full reload replaces the plain cursor swap, and the flag is
		// cleared so this happens only once.
		if (isMobilePinUpdated) {

			showDevice = true;
			((Home) getActivity()).showJoinExistProgressView(View.GONE);
			isMobilePinUpdated = false;
			onFragmentServiceBounded(false);
			SlidingMenu.shouldSmoothScroll = true;
			return;
		}

		if (adapter == null || getConfiguration() == null) {
			SlidingMenu.shouldSmoothScroll = true;
			return;
		}

		Cursor cursor;
		// Restore mode re-queries only the current soft AP device; other modes re-query every
		// device.
		if (reqCode == 2) {
			cursor = getConfiguration().getDeviceCursor(
					getConfiguration().getCurrentSoftApDeviceID());
		} else {
			cursor = getConfiguration().getDeviceCursor(null);
		}

		adapter.changeCursor(cursor);

		checkifOnlyOneDevice(true);

		// The tablet also rebuilds the right pane and the adapter, because its layout depends on
		// the scene and selection state.
		if (SomfyApplication.IS_TABLET) {
			onFragmentServiceBounded(false);
		}

		SlidingMenu.shouldSmoothScroll = true;
	}

	@Override
	protected boolean canMoveToPreviousFragment() {
		if (reqCode == 5) {
			return false;
		}

		if (reqCode == 0
				&& SomfyApplication.IS_TABLET
				&& getFragmentManager().findFragmentByTag(
						FragmentTags.SceneSettingsFragment.name()) != null) {
			return false;
		}
		return true;
	}

	@Override
	protected void showMoveBackConfirmAlert() {
		if (reqCode == 5) {
			getFragmentManager().popBackStack();
		}

		else if (reqCode == 0
				&& SomfyApplication.IS_TABLET
				&& getFragmentManager().findFragmentByTag(
						FragmentTags.SceneSettingsFragment.name()) != null) {

			// Without unsaved scene changes, switch back to the scene list
			if (!FragmentHolder.checkSceneDataChanged(getFragmentManager(),
					FragmentTags.SceneFragment, null, false, true)) {
				if (getActivity() instanceof Home)
					((Home) getActivity()).slidingmenu
							.getMenu()
							.findViewById(R.id.scene_btn).performClick();
			}
		}
	}

	@Override
	public void onConnectionChanged(String status) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (SomfyApplication.IS_TABLET) {
			Fragment frg = getChildFragmentManager().findFragmentByTag(
					FragmentTags.ChannelFragment.name());

			if (frg != null && frg.isVisible()
					&& frg instanceof Home.OnConnectionChangedListener) {
				((Home.OnConnectionChangedListener) frg)
						.onConnectionChanged(status);
			}
		}
	}

	@Override
	public void onSetConfigResult(ErrorType errorType, byte retCode) {
		getService().getWrtsiManager().getConfigurator().setListener(null);
		if (getActivity() instanceof ProgressShowable) {
			((ProgressShowable) getActivity())
					.setProgressBarVisibility(View.GONE);
		}
		if (reqCode == 2) {
			if (retCode == 0) {
				Bundle bundle = new Bundle();
				bundle.putLong("deviceId", restoreDevice.toLong());
				FragmentHolder.setFragment(getActivity(), bundle,
						FragmentTags.RTSProgrammingFragment, true,
						ActionType.replace, true);
			} else {
				Toast.makeText(getActivity(),
						"Error when Set config-" + errorType.name(),
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Scrolls the grid to the row of the device that owns the channel, then opens that channel. If
	 * the device is at cursor position 3, the grid scrolls to position 3 and onImageClick receives
	 * the device id and the channel id.
	 */
	public void selectDevice(long channelId) {
		Channel channel = getConfiguration().getChannel(channelId);
		if (channel == null) {
			return;
		}
		Device device = getConfiguration().getDeviceById(
				channel.getDeviceId());
		if (device == null) {
			return;
		}

		Cursor cursor = getConfiguration().getDeviceCursor(null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				if (device.getId().toLong() == cursor.getLong(0)) {
					if (list != null)
						list.smoothScrollToPosition(cursor.getPosition());

				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		onImageClick(device.getId().toLong(), channelId);
	}

	/**
	 * Skipped in modes 5, 1 and 4. It collects the devices whose connection status is Status_Proxy
	 * and sends a request only with a non-empty list, an access token and no earlier request from
	 * this instance. The progress bar stays up until onIotConfigCommandCompleted.
	 */
	private void getIapiInfoConfig() {
		SomfyLog.d(TAG, "getIapiInfoConfig - reqCode : " + reqCode);
		if (reqCode == 5 || reqCode == 1 || reqCode == 4) {
			return;
		}

		String accessToken = IotAuthManager.getDeviceAuthToken(getActivity(),
				null, null);
		List<IDeviceAccessData> deviceList = new ArrayList<IDeviceAccessData>();
		for (DeviceID deviceID : getConfiguration().getDeviceIDList()) {
			if (getService().getWrtsiEvidence().getDeviceConnectionStatus(
					deviceID).equals("Status_Proxy")) {
				Device device = getConfiguration().getDeviceById(deviceID);
				if (device != null) {
					deviceList.add(device);
				}
			}
		}

		if (!deviceList.isEmpty() && accessToken != null && shouldGetIotconfig) {
			if (getActivity() instanceof ProgressShowable) {
				((ProgressShowable) getActivity())
						.setProgressBarVisibility(View.VISIBLE);
			}
			new IotConfigCommands(getService().getWrtsiManager(),
					getConfiguration(), getService().getWrtsiEvidence(),
					1, deviceList, accessToken,
					this, false);
			shouldGetIotconfig = false;
		}
	}

	@Override
	public void onIotConfigCommandCompleted(boolean result, String errMsg) {
		SomfyLog.d("DeviceFragment",
				"onIotConfigCommandCompleted - success : " + result
						+ " errMessage : " + errMsg + " getActivity : "
						+ getActivity());

		if (getActivity() instanceof ProgressShowable) {
			((ProgressShowable) getActivity())
					.setProgressBarVisibility(View.GONE);
		}

		if (!result) {
			if (!TextUtils.isEmpty(errMsg)) {
				new AlertDialog.Builder().setTitle(R.string.message)
						.setNegativeButton(R.string.ok).setMessage(errMsg)
						.show(getChildFragmentManager(), "Alert_Dialog");
			} else {
				new AlertDialog.Builder()
						.setTitle(R.string.error)
						.setNegativeButton(R.string.ok)
						.setMessage(
								getString(R.string.remote_command_send_error))
						.show(getChildFragmentManager(), "Alert_Dialog");
			}
		}
	}
}
