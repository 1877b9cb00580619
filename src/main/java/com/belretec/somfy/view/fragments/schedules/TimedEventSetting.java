/*
 * Drives the screen for creating or editing one timed schedule, which holds a name, a weekday
 * bitmask with a clock time or sun-based offset, and a list of scene UUIDs. onCreate reads the
 * schedule id, and onCreateView wires the widgets; the TimedEvent is only loaded or created in
 * onServiceBounded, after the service is bound. onDoneClick validates the form, then
 * saveTimedEvent stores the event in the configuration and sends it to every affected device
 * through the scene manager. onResult builds a summary, sometimes after first reading back
 * schedule config from online devices. The static isSchedultDataChanged flag records unsaved edits
 * and decides when leaving asks for confirmation.
 */
package com.belretec.somfy.view.fragments.schedules;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.wrtsi.SceneManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.SceneListAdapterView;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.fragments.scenes.AddSceneScheduleCommandListener;
import com.belretec.somfy.view.fragments.scenes.ScenesSetting;
import com.belretec.somfy.view.popup.ScheduleDaySelectPopup;
import com.belretec.somfy.view.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TimedEventSetting extends SomfyFragments implements ISceneManager.IListener,
		AlertDialog.OnDialogButtonClick, SceneListAdapterView.SceneListListener, AddSceneScheduleCommandListener,
		ScheduleDaySelectPopup.OnScheduleTimeDateChanged {
	/**
	 * Argument key for a scene id that, on tablets, onServiceBounded appends to the schedule's
	 * scenes; a value of -1 or a missing key means no scene is added.
	 */
	public static final String ARGS_SELECTED_SCENE_ID = "SelectedSceneId";
	View changeTime;
	EditText timedEventName;
	TextView scheduledTime;
	View weekDays;
	public final static String ARG_SCHEDULE_ID = "scheduleId";
	LayoutInflater inflater;
	/**
	 * These views only display the weekday bitmask through their selected state in
	 * initScheduledTime. onCreateView makes them non-clickable, so the days are changed only in
	 * the time and day editor.
	 */
	View mondayChkBox, tuesdayChkBox, wednesdayChkBox, thursdayChkBox, fridayChkBox, saturdayChkBox, sundayChkBox;
	private ScheduleDaySelectPopup daySelectPopup;
	private String configAlertMsg;
	private String configAlertTitle;
	/**
	 * This holds false when showConfigAlert could not show the result dialog because the fragment
	 * was not added. onResumeFocus then shows the dialog and sets the flag back to true.
	 */
	private boolean configDialogShownInBg;
	int containerId;

	/**
	 * Navigation target stored by showScheduleSaveConfirmAlert. On tablets, the cancel answer to
	 * the save-confirm dialog replaces the fragment with this target after discarding the edits.
	 */
	private FragmentHolder.FragmentTags targetFragmentTags;
	private Bundle targetBundle;
	private boolean targetIsAnimate;
	private boolean targetKeepStack;

	/**
	 * Adapter over the schedule's scene UUID list, which it keeps by reference. It resolves each
	 * UUID to a Scene for display, and removeScene deletes from that same list, so the removal
	 * reaches whatever list the caller passed in.
	 */
	private class SceneAdapter extends BaseAdapter {

		List<String> uuids;
		List<Scene> list;
		HashMap<Long, Scene> sceneMap;
		/**
		 * Counter for placeholder ids, which is pre-decremented, so the first unknown UUID gets
		 * -2, the next -3, and so on. It is never reset, so each rebuild hands out fresh, distinct
		 * negative ids that still work as sceneMap keys and row ids.
		 */
		long unknownSceneId = -1;

		public SceneAdapter(List<String> uuids) {
			this.uuids = uuids;
			list = new LinkedList<Scene>();
			sceneMap = new HashMap<Long, Scene>();

			getScenesFromUUIDS();
		}

		/**
		 * Rebuilds list and sceneMap from uuids, keeping their order. A UUID the configuration
		 * cannot resolve becomes a placeholder named "Unknown Scene - " plus the UUID, so it is
		 * still shown and can still be removed.
		 */
		private void getScenesFromUUIDS() {
			list.clear();
			sceneMap.clear();

			for (String uuid : uuids) {
				Scene scene = getConfiguration().getScene(uuid);
				Log.d("Debug", "Scene uuid=" + uuid);
				if (scene == null) {
					// Scene does not exist in configuration
					scene = new Scene();
					scene.setId(--unknownSceneId);
					scene.setUUID(uuid);
					scene.setName("Unknown Scene - " + uuid);
				}
				list.add(scene);
				// The map is keyed by scene id because removeScene receives an id, not a position
				// or UUID.
				sceneMap.put(scene.getId(), scene);
			}
		}

		/**
		 * Looks the scene up by id, then drops its UUID from uuids and the Scene from list. An
		 * unknown id changes nothing, and any exception is swallowed.
		 */
		public void removeScene(long id) {
			try {
				Scene scene = sceneMap.remove(id);
				if (scene != null) {
					String uuid = scene.getUUID();
					if (scene != null)
						SomfyLog.d(TAG, timedEvent.getName() + "|" + timedEvent.getUUID() + " removeScene : "
								+ scene.getUUID() + " name : " + scene.getName());
					SomfyLog.d(TAG, "Before delete schecule scene uuids : " + uuids + " list : " + list);
					// List.remove(Object) deletes only the first equal entry, so a UUID listed
					// twice loses one occurrence per removal.
					uuids.remove(uuid);
					list.remove(scene);
					SomfyLog.d(TAG, "After delete schecule scene uuids : " + uuids + " list : " + list);
					// This calls the base notify directly, because the override below would
					// rebuild both lists from uuids and hand out new placeholder ids.
					super.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// do nothing if deletion did not happen
			}

		}

		@Override
		public void notifyDataSetChanged() {
			getScenesFromUUIDS();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Scene getItem(int position) {
			try {
				if (position < getCount())
					return list.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns -1 when the position is past the end of the list.
			if (position < getCount())
				return list.get(position).getId();
			return (long) -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SomfyLog.v(TAG, "get view " + position);
			SceneListAdapterView view = (SceneListAdapterView) convertView;
			if (convertView == null) {
				view = (SceneListAdapterView) inflater.inflate(R.layout.scene_list_adapter_view, null);
				if (SomfyApplication.IS_TABLET)
					view = (SceneListAdapterView) inflater.inflate(R.layout.scene_schedule_setting_adapter_view, null);

				view.setListener(TimedEventSetting.this);
				if (SomfyApplication.IS_TABLET)
					view.setListMode(SceneListAdapterView.SceneListListener.Mode.EDIT);
				else
					view.setListMode(SceneListAdapterView.SceneListListener.Mode.EDIT, false);

				if (!SomfyApplication.IS_TABLET)
					view.setIconMargin();
			}
			Scene scene = getItem(position);
			view.setId(scene == null ? 0 : scene.getId());
			view.setLabel(scene == null ? "" : scene.getName());
			view.setImageIconByType(1);
			return view;
		}

	}

	/**
	 * Per-device limit on timed events. onDoneClick refuses a new schedule when any device it
	 * touches already has this many, so a device with 24 passes and one with 25 is blocked.
	 */
	private static final int MAX_SCHEDULE_SIZE = 25;
	public final static String ARG_TIMED_EVENT = "timedEvent";
	public final static String EXTRA_TIMEEVENT_PARCEL = "ExtraTimedEventParcelable";

	// State
	TimedEvent timedEvent;
	SceneAdapter adapter;
	/**
	 * Unsaved-edit flag. It is static, so it is shared by every instance, reset in onCreate, and
	 * cleared after a tablet save result or a discard.
	 */
	static public boolean isSchedultDataChanged = false;
	/**
	 * Set once the time and day editor has returned a result. It makes initScheduledTime show the
	 * weekday row even for an empty mask, and it stops openTimeAndDaySettings from overwriting the
	 * chosen values with defaults.
	 */
	private boolean scheduleTimeChanged = false;
	View.OnClickListener addSceneCommandListener;
	SwipeListView list;

	/**
	 * 0 means a new schedule, because Bundle.getLong returns 0 when the argument is missing.
	 */
	long scheduleId;
	public static final String TAG = "TimedEventSettingsFragment";

	// Affected devices
	HashMap<DeviceID, IDeviceAccessData> initDevices = new HashMap<DeviceID, IDeviceAccessData>();
	/**
	 * Runs after online devices have returned their schedule config: it hides the progress bar and
	 * shows the stored result alert, remembering whether that alert could be shown, then calls
	 * getDeviceScheduleConfig with two nulls.
	 */
	private WrtsiEvidence.DeviceScheduleConfigCompleteListener scheduleConfigCompleteListener = new WrtsiEvidence.DeviceScheduleConfigCompleteListener() {

		@Override
		public void onDeviceGetConfigCompleted() {

			if (getActivity() instanceof ProgressShowable) {
				((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
			}

			configDialogShownInBg = showConfigAlert();

			if (getService() != null)
				getService().getWrtsiEvidence().getDeviceScheduleConfig(null, null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "on create");
		isSchedultDataChanged = false;
		scheduleTimeChanged = false;
		// Starts true, so onResumeFocus shows nothing until a result alert has failed to appear.
		configDialogShownInBg = true;
		Bundle bundle = getArguments();
		if (bundle != null) {
			scheduleId = bundle.getLong(ARG_SCHEDULE_ID);
		}
		title = getString(R.string.timed_event_settings_title);
		addSceneCommandListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addScene();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.inflater = inflater;
		View v = null;
		v = inflater.inflate(R.layout.timed_event_settings, container, false);
		containerId = container.getId();

		list = (SwipeListView) v.findViewById(R.id.grid_view);
		list.setOffsetLeftForSmallView();

		if (SomfyApplication.IS_TABLET)
			list.setSlidMenuEnabled(false);
		else
			list.setSlidMenuEnabled(true);

		if (SomfyApplication.IS_TABLET) {
			list.setSelector(R.color.tablet_bottom_tab_bg_clr);

			if (SomfyApplication.isSimu(getActivity().getPackageName())) {
				((ImageView) v.findViewById(R.id.scene_drop_icon)).setImageResource(R.drawable.simu_scene_gray);
				((TextView) v.findViewById(R.id.tablet_create_schedule_drop_view_txt)).setTextColor(getResources()
						.getColor(R.color.simu_drop_view_txt_color));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				v.findViewById(R.id.tablet_create_schedule_drop_view).setBackground(
						VersionBasedDrawables.getDragLayoutDrawable(getResources(),
								SomfyApplication.isSimu(getActivity().getPackageName())));
			else
				v.findViewById(R.id.tablet_create_schedule_drop_view).setBackgroundDrawable(
						VersionBasedDrawables.getDragLayoutDrawable(getResources(),
								SomfyApplication.isSimu(getActivity().getPackageName())));
		}

		list.setListener(this);
		changeTime = v.findViewById(R.id.change_time);

		changeTime.setPadding(5, 0, 5, 0);

		// The button label shrinks by 2sp for 7 to 10 characters and by 4sp beyond that. Example:
		// 48px at scaled density 3 gives 16, so the label is set to 14sp.
		if (((Button) changeTime).getText().length() > 6 && ((Button) changeTime).getText().length() <= 10) {
			int textSizePixel = (int) ((Button) changeTime).getTextSize();
			int textSizeDp = (int) (textSizePixel / getActivity().getResources().getDisplayMetrics().scaledDensity);
			((Button) changeTime).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeDp - 2);
		} else if (((Button) changeTime).getText().length() > 10) {
			int textSizePixel = (int) ((Button) changeTime).getTextSize();
			int textSizeDp = (int) (textSizePixel / getActivity().getResources().getDisplayMetrics().scaledDensity);
			((Button) changeTime).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeDp - 4);
		}

		timedEventName = (EditText) v.findViewById(R.id.timed_event_name);

		scheduledTime = (TextView) v.findViewById(R.id.time);
		weekDays = v.findViewById(R.id.day_of_week_lyt);
		// A retained instance may still hold the event; otherwise it is restored from saved state.
		// If it is still null, onServiceBounded builds or loads it.
		if (timedEvent == null) {
			if (savedInstanceState != null) {
				timedEvent = savedInstanceState.getParcelable(ARG_TIMED_EVENT);
			}
		}
		mondayChkBox = v.findViewById(R.id.monday_checkbox);
		mondayChkBox.setClickable(false);
		tuesdayChkBox = v.findViewById(R.id.tuesday_checkbox);
		tuesdayChkBox.setClickable(false);
		wednesdayChkBox = v.findViewById(R.id.wednesday_checkbox);
		wednesdayChkBox.setClickable(false);
		thursdayChkBox = v.findViewById(R.id.thursday_checkbox);
		thursdayChkBox.setClickable(false);
		fridayChkBox = v.findViewById(R.id.friday_checkbox);
		fridayChkBox.setClickable(false);
		saturdayChkBox = v.findViewById(R.id.saturday_checkbox);
		saturdayChkBox.setClickable(false);
		sundayChkBox = v.findViewById(R.id.sunday_checkbox);
		sundayChkBox.setClickable(false);

		v.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDoneClick();
			}
		});

		changeTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SomfyApplication.IS_TABLET) {
					if (daySelectPopup != null) {
						if (!daySelectPopup.isShown()) {
							daySelectPopup.show(v);
						}
					} else {
						daySelectPopup = new ScheduleDaySelectPopup(getActivity(), getChildFragmentManager(),
								timedEvent, TimedEventSetting.this);
						daySelectPopup.show(v);
					}

				} else {
					openTimeAndDaySettings();
				}
			}
		});
		// Copies typed text into the event's name and marks a change when the text differs from
		// the stored name. setText in onServiceBounded also fires this, but the text then equals
		// the stored name, so no change is flagged. timedEvent must already be set when this runs.
		timedEventName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// At 32 characters or more, an alert appears and the name is not stored, so the
				// event keeps at most the 31-character text typed before.
				if (s.length() >= 32) {

					AlertDialog.Builder commitDialogBuilder = new AlertDialog.Builder();
					commitDialogBuilder.setTitle(R.string.error);
					commitDialogBuilder.setMessage("Schedule name cannot be more than 32 characters");
					commitDialogBuilder.setPositiveButton(R.string.ok);
					commitDialogBuilder.show(getChildFragmentManager(), TAG);

					return;
				}

				String name = timedEvent.getName() == null ? "" : timedEvent.getName();
				if (s.length() >= 0) {
					if (!name.equals(s.toString())) {
						isSchedultDataChanged = true;
					}
				}
				timedEvent.setName(s.toString());
			}
		});

		// keypadShown and requestFocus are fields this class does not declare; keypadShown lets
		// addScene and openTimeAndDaySettings hide the keyboard first. When focus is lost, a
		// non-empty differing text is committed and flagged as a change, while empty text sets the
		// name to "" without flagging one.
		timedEventName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				keypadShown = hasFocus;
				requestFocus = !hasFocus;
				if (!hasFocus) {
					keypadShown = false;
					String name = timedEventName.getText().toString();
					String id = timedEvent.getName() == null ? "" : timedEvent.getName();
					if (!name.isEmpty()) {
						if (!name.equals(id)) {
							isSchedultDataChanged = true;
							timedEvent.setName(name);
						}

					} else {
						timedEvent.setName("");
					}
				}
			}
		});
		v.findViewById(R.id.addscene).setOnClickListener(addSceneCommandListener);

		if (SomfyApplication.isSimu(getActivity().getPackageName())) {
			if (v.findViewById(R.id.schedule_settings_add_date_lyt) != null)
				v.findViewById(R.id.schedule_settings_add_date_lyt).setPadding(
						v.findViewById(R.id.schedule_settings_add_date_lyt).getPaddingLeft(), 3, 3, 3);
			if (v.findViewById(R.id.schedule_settings_add_scene_lyt) != null)
				v.findViewById(R.id.schedule_settings_add_scene_lyt).setPadding(
						v.findViewById(R.id.schedule_settings_add_scene_lyt).getPaddingLeft(), 3, 3, 3);
		}

		// Only an existing schedule gets a delete button, and it becomes visible only when the
		// configuration's firmware check with "4.08" passes. Deletion is handed to the
		// TimedEventListFragment registered under the ScheduleFragment tag; if there is none, the
		// click does nothing.
		if (scheduleId != 0) {

			if (getService() != null && getConfiguration() != null) {
				if (getConfiguration().checkAllDeviceFwuUptoDate("4.08"))
					v.findViewById(R.id.delete).setVisibility(View.VISIBLE);
			}

			v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						if (getActivity() != null) {
							Fragment frg = getActivity().getSupportFragmentManager().findFragmentByTag(
									FragmentHolder.FragmentTags.ScheduleFragment.name());
							if (frg != null && frg instanceof TimedEventListFragment) {
								((TimedEventListFragment) frg).onRemoveClick(scheduleId, true);
							}
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			});
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreateView reads back after the fragment is recreated.
		outState.putParcelable(ARG_TIMED_EVENT, timedEvent);
	}

	/**
	 * Bit 0 is Monday through bit 6 Sunday; for example, a mask of 0x1F (31) selects Monday to
	 * Friday and 127 selects all days. With a zero mask and no editor result, the row is hidden
	 * (GONE on tablets, INVISIBLE on phones), and the method returns before the width correction.
	 */
	void initScheduledTime() {

		int daysOfWeek = timedEvent.getDaysOfWeek();
		if (daysOfWeek != 0 || scheduleTimeChanged) {

			weekDays.setVisibility(View.VISIBLE);
			mondayChkBox.setSelected((daysOfWeek & 0x01) != 0);
			tuesdayChkBox.setSelected((daysOfWeek & 0x02) != 0);
			wednesdayChkBox.setSelected((daysOfWeek & 0x04) != 0);
			thursdayChkBox.setSelected((daysOfWeek & 0x08) != 0);
			fridayChkBox.setSelected((daysOfWeek & 0x10) != 0);
			saturdayChkBox.setSelected((daysOfWeek & 0x20) != 0);
			sundayChkBox.setSelected((daysOfWeek & 0x40) != 0);

			// Removing and re-adding the Sunday view appends it, so it moves to the last position
			// in the row when isSimu is true.
			if (SomfyApplication.isSimu(getActivity().getPackageName())) {
				((LinearLayout) getView().findViewById(R.id.day_of_week_lyt)).removeView(sundayChkBox);
				((LinearLayout) getView().findViewById(R.id.day_of_week_lyt)).addView(sundayChkBox);
			}

			scheduledTime.setVisibility(View.VISIBLE);
			scheduledTime.setSelected(true);

			// Sun-based events show the signed offset in minutes through a format resource; other
			// events show the clock time string.
			if (timedEvent.isSunriseBased()) {
				short minutes = timedEvent.getSunOffsetMin();
				if (minutes < 0) {
					scheduledTime.setText(getString(R.string.sunrise_min, (int) minutes));
				} else {
					scheduledTime.setText(getString(R.string.sunrise_min, (int) minutes));
				}
			} else if (timedEvent.isSunsetBased()) {
				short minutes = timedEvent.getSunOffsetMin();
				if (minutes < 0) {
					scheduledTime.setText(getString(R.string.sunset_min, (int) minutes));
				} else {
					scheduledTime.setText(getString(R.string.sunset_min, (int) minutes));
				}
			} else {
				scheduledTime.setText(timedEvent.getTimeofDayString(getActivity()));
			}
		} else {
			if (SomfyApplication.IS_TABLET)
				weekDays.setVisibility(View.GONE);
			else
				weekDays.setVisibility(View.INVISIBLE);
			return;
		}

		if (SomfyApplication.IS_TABLET && !SomfyApplication.isLargeScreen(getResources()) && !Utils.isRunningOnChrome()) {
			correctTextViewWidth(scheduledTime);
		}
	}

	@Override
	public void onServiceBounded() {
		SomfyLog.d(TAG, "onServiceBounded - scheduleId : " + scheduleId + " timedEvent : " + timedEvent);
		if (timedEvent == null) {
			if (scheduleId == 0) {
				Log.i(TAG, "New Schedule");
				timedEvent = new TimedEvent();
				SomfyLog.d(TAG, "Generating User visible schedule ID ");
				String id = getUserIdentifyScheduleID(getConfiguration());
				if (id.length() > 4) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Utils.ALERT_SCHEDULE_ID_MAX_REACHED, 0);
					builder.setTitle(R.string.error);
					builder.setMessage("Maximum schedules reached.");
					builder.setPositiveButton(R.string.ok);
					builder.show(getChildFragmentManager(), "SceneAlertTag");
				}
				timedEvent.setUUID(id);
				Log.d("Debug", "schedule uuid=" + id);
				timedEvent.setIsEnabled(true);
				if (SomfyApplication.IS_TABLET) {
					Calendar cal = Calendar.getInstance();
					int hours = cal.get(Calendar.HOUR_OF_DAY);
					int minutes = cal.get(Calendar.MINUTE);
					timedEvent.setTimeOfDay(hours * 3600 + minutes * 60);
				}
			} else {
				timedEvent = getConfiguration().getSchedule(scheduleId);
			}
		}

		if (SomfyApplication.IS_TABLET && getArguments() != null
				&& getArguments().getLong(ARGS_SELECTED_SCENE_ID, -1) != -1) {
			long sceneID = getArguments().getLong(ARGS_SELECTED_SCENE_ID);
			Scene scene = getConfiguration().getScene(sceneID);
			SomfyLog.e(TAG, "adding scene" + scene.getUUID());
			timedEvent.getScenes().add(scene.getUUID());
			isSchedultDataChanged = true;
		}
		timedEventName.setText(timedEvent.getName());
		// A new adapter is bound on every call, so the list always reflects the current event's
		// UUID list, including after onTimedEventChanged swaps in a new event.
		adapter = new SceneAdapter(timedEvent.getScenes());
		list.setAdapter(adapter);
		initScheduledTime();
		SomfyLog.d(TAG, "set schedule scene list adapter ");
		// Records the devices the schedule affects right now, so a later save also configures them
		// even if their scenes were removed.
		addAffectedDevs(getConfiguration().getTEventDevices(timedEvent.getId()));

		// showProgress is not declared in this class. When it is set, the progress bar is shown
		// and this fragment registers as the scene manager listener again, so onResult reaches
		// this instance.
		if (showProgress) {
			showProgress = false;
			((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
			getService().getWrtsiManager().getSceneManager().setActivateListener(this);
		}
	}

	/* Generates the zero-padded, user visible schedule ID */
	public static String getUserIdentifyScheduleID(IConfiguration configuration) {

		String id = "" + (configuration.getLastScheduleMaxIdNumber() + 1);
		if (id.length() == 1)
			id = "000" + id;
		else if (id.length() == 2)
			id = "00" + id;
		else if (id.length() == 3)
			id = "0" + id;

		SomfyLog.d(TAG, "getUserIdentifyScheduleID - Generated - scheduleId : " + id);
		return id;
	}

	/**
	 * Hides the soft keyboard for the name field's window, then requests focus on the fragment's
	 * root view.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(timedEventName.getWindowToken(), 0);
		getView().requestFocus();
	}

	@Override
	public void onRemoveClick(long id, boolean listMode) {
		// Clicked on Remove of scene from schedule
		isSchedultDataChanged = true;
		onClick(1, 0, id);
	}

	@Override
	public void onClick(int requestType, int which, long id) {
		if (requestType == Utils.SAVE_COMMIT_ALERT_REQ_CODE) {
			if (which == 0) {
				onDoneClick();
			} else {
				if (SomfyApplication.IS_TABLET) {
					timedEventName.clearFocus();
					isSchedultDataChanged = false;
					if (targetFragmentTags != null) {
						RemoteLeftMenuFragment.selectedMenuTag = targetFragmentTags.name();
						FragmentHolder.setFragment(getActivity(), targetBundle, targetFragmentTags, targetIsAnimate,
								FragmentHolder.ActionType.replace, targetKeepStack);
					}

					if (getActivity() instanceof Home && targetFragmentTags != null)
						((Home) getActivity()).setSelectedMenuOption(targetFragmentTags.name());
				} else {
					getFragmentManager().popBackStack();
				}
			}

		} else if (requestType == 2) {
			if (SomfyApplication.IS_TABLET) {
				RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.ScheduleFragment.name();
				FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.ScheduleFragment, false,
						FragmentHolder.ActionType.replace, true);

				if (getActivity() instanceof Home)
					((Home) getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.ScheduleFragment.name());
			} else {
				getFragmentManager().popBackStack();
			}

		} else if (requestType == 3) {
			if (which == 0)
				openTimeAndDaySettings();
			else
				saveTimedEvent();
		} else if (requestType == 1) {

			if (which == 0) {
				SomfyLog.d(TAG, "Remove scene " + id + " from schedule");
				adapter.removeScene(id);
				SomfyLog.d(TAG, timedEvent.getName() + "|" + timedEvent.getUUID() + " Schedule scenes : "
						+ timedEvent.getScenes());
				// After the removal, a new adapter is bound over the event's current UUID list, so
				// the rows match what the event now holds.
				adapter = new SceneAdapter(timedEvent.getScenes());
				list.setAdapter(adapter);
			}

		} else if (requestType == Utils.ALERT_SCHEDULE_ID_MAX_REACHED) {
			if (SomfyApplication.IS_TABLET) {
				RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.ScheduleFragment.name();
				FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.ScheduleFragment, false,
						FragmentHolder.ActionType.replace, true);
				if (getActivity() instanceof Home)
					((Home) getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.ScheduleFragment.name());
			} else {
				getFragmentManager().popBackStack();
			}
		}
	}

	/**
	 * Keeps the first entry seen for each DeviceID and never removes one, so repeated calls only
	 * grow initDevices. An empty set changes nothing.
	 */
	protected void addAffectedDevs(Set<IDeviceAccessData> devs) {
		for (IDeviceAccessData dev : devs) {
			if (!initDevices.containsKey(dev.getId()))
				initDevices.put(dev.getId(), dev);
		}
	}

	/**
	 * Stamps the modification time, then adds the event (id 0) or updates it, reading the affected
	 * devices before and after. For example, if devices A and B are affected and B's scene was
	 * removed, before is {A,B} and after is {A}. Both devices get the timestamp and both are
	 * configured, so B can drop the event; on SM_OK, initDevices shrinks to {A}.
	 */
	private void saveTimedEvent() {
		int modts = ScenesSetting.getCurrentTimeStamp();
		timedEvent.setLastModTimeStamp(modts);
		Set<IDeviceAccessData> beforeSave = getConfiguration().getTEventDevices(timedEvent.getId());
		addAffectedDevs(beforeSave);
		if (timedEvent.getId() == 0) {
			getConfiguration().addSchedule(timedEvent, true);
		} else {
			getConfiguration().updateSchedule(timedEvent, null, true);
		}

		// Update modTimestamp
		Set<IDeviceAccessData> afterSave = getConfiguration().getTEventDevices(timedEvent.getId());
		addAffectedDevs(afterSave);
		// Every device of either set gets the new modification timestamp.
		Set<IDeviceAccessData> proxies = new HashSet<IDeviceAccessData>(beforeSave);
		proxies.addAll(afterSave);
		getConfiguration().updateLastEventsModTs(proxies, modts);
		Log.d("SceneFragment", timedEvent.getScenes() + " schedule device=" + proxies);
		// Configures every device gathered in initDevices, not just the current ones. Clearing
		// only after SM_OK keeps failed devices in the set for the next save.
		if (configreTevent(timedEvent, new HashSet<IDeviceAccessData>(initDevices.values())) == ISceneManager.Result.SM_OK) {
			// Start over if ok
			initDevices.clear();
			addAffectedDevs(afterSave);
		}
	}

	/**
	 * Checks run in order: the trimmed name must not be empty and must be shorter than 32
	 * characters, at least one scene is needed, and the weekday mask must not be 0. Each failure
	 * shows an alert and returns before anything is stored. For example, "  Night  " is stored as
	 * "Night".
	 */
	public void onDoneClick() {

		timedEvent.setName(timedEventName.getText().toString().trim());
		if (timedEvent.getName() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.enter_schedule_name);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}

		if (timedEvent.getName().length() >= 32) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.error);
			builder.setMessage("Schedule name cannot be more than 32 characters");
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}

		if (timedEvent.getName() != null && (timedEvent.getName().length() == 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.enter_schedule_name);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}

		if (adapter.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setMessage(R.string.timed_event_noscene_msg);
			builder.setTitle(R.string.error);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}

		if (timedEvent.getDaysOfWeek() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.not_schedule_alert_msg);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(), TAG);
			return;
		}
		// Only a new schedule checks the per-device limit. devicesPresent makes each device in the
		// scenes count once, scenes missing from the configuration are skipped, and the first
		// device at MAX_SCHEDULE_SIZE stops the save with an alert naming it.
		if (scheduleId == 0) {
			Set<DeviceID> devicesPresent = new HashSet<DeviceID>();

			for (String uuid : timedEvent.getScenes()) {
				Scene scene = getService().getConfiguration().getScene(uuid);
				if (scene == null) {
					continue;
				}

				Set<DeviceID> devicesInSchedule = new HashSet<DeviceID>();

				scene.getDevices(devicesInSchedule);

				Iterator<DeviceID> iterator = devicesInSchedule.iterator();
				while (iterator.hasNext()) {
					DeviceID deviceID = iterator.next();
					if (!devicesPresent.contains(deviceID)) {
						devicesPresent.add(deviceID);
					} else {
						continue;
					}

					if (getService().getConfiguration().getDeviceTEvents(deviceID).getEventSet()
							.size() >= MAX_SCHEDULE_SIZE) {
						AlertDialog.Builder builder = new AlertDialog.Builder();
						builder.setTitle(R.string.error);
						builder.setMessage(getString(R.string.schedule_max_count_reach,
								getService().getConfiguration().getDeviceById(deviceID).getNameWithoutType(),
								deviceID.getDeviceId()));
						builder.setPositiveButton(R.string.ok);
						builder.show(getChildFragmentManager(), TAG);
						return;
					}
				}
			}
		}
		saveTimedEvent();
	}

	/**
	 * Registers as the listener before starting, so the result arrives in onResult. The single
	 * event is wrapped in a list for the scene manager. A non-OK result shows an error alert
	 * immediately; an OK result shows the progress bar until onResult hides it.
	 */
	public ISceneManager.Result configreTevent(TimedEvent timedEvent, Set<IDeviceAccessData> allDevices) {
		getService().getWrtsiManager().getSceneManager().setActivateListener(this);
		Log.i(TAG, "Configuring timed event " + timedEvent.getName() + "(" + timedEvent.getId() + " - " + timedEvent.getUUID() + ")");
		List<TimedEvent> scenes = new ArrayList<TimedEvent>();
		scenes.add(timedEvent);
		ISceneManager.Result opResult = getService()
				.getWrtsiManager()
				.getSceneManager()
				.configureTimedEvent(ISceneManager.Oper.SM_CONFIGURE_TEVENT, scenes, allDevices, getActivity(), false,
						false);
		if (opResult != ISceneManager.Result.SM_OK) {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle("Configure Timed Event").setMessage("Error configuring. SceneManager " + opResult)
					.setPositiveButton(R.string.yes);
			builder.show(getChildFragmentManager(), TAG);
			Log.i(TAG, "Scene Manager returned " + opResult);
		} else {
			// Show progress
			if (getActivity() instanceof ProgressShowable) {
				((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
			}
		}
		return opResult;
	}

	@Override
	public void onResult(ISceneManager.Oper oper, int succeeded, Set<SceneManager.FailedDevice> failed,
			Set<IDeviceAccessData> allDevices) {
		if (getActivity() == null)
			return;
		configAlertMsg = "";
		configAlertTitle = "";
		if (SomfyApplication.IS_TABLET)
			isSchedultDataChanged = false;
		if (failed.isEmpty()) {
			configAlertMsg = getString(R.string.schedule_save_success_msg, succeeded);
			configAlertTitle = getString(R.string.success);

		} else {
			String errors = "";
			for (SceneManager.FailedDevice fd : failed) {
				if (fd.getIotResposnseError() != null) {
					errors = errors + "\n" + (fd.getDeviceId() == null ? "" : fd.getDeviceId().toString() + ": ")
							+ fd.getIotResposnseError();

				} else {
					errors = errors + "\n" + fd.getDeviceId().toString() + ": Can't access device: "
							+ Utils.getErrorDesc(fd.getIOError(), fd.getErrorCode());
				}

			}
			configAlertMsg = getString(R.string.schedule_save_error_msg, (succeeded - failed.size()), succeeded, errors);
			configAlertTitle = getString(R.string.warning_txt_msg);
		}
		// Unregisters so that later scene manager results do not reach this fragment.
		if (getService() != null)
			getService().getWrtsiManager().getSceneManager().setActivateListener(null);
		if (SomfyApplication.isAppInDemoMode()) {
			if (getActivity() instanceof ProgressShowable) {
				((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
			}
			configDialogShownInBg = showConfigAlert();

		} else {
			if (getService() != null) {
				Log.d(TAG, "proxyIApiDevice : " + allDevices + " initDevices : " + initDevices);
				// When the result covers as many devices as initDevices, the alert is shown at
				// once. Otherwise the devices whose status is "Status_Online" are asked for their
				// schedule config, and the alert waits for scheduleConfigCompleteListener; if none
				// is online, it is shown directly.
				if (allDevices.size() == initDevices.size()) {

					if (getActivity() instanceof ProgressShowable) {
						((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
					}
					configDialogShownInBg = showConfigAlert();
				} else {

					Set<IDeviceAccessData> onlineDevices = new HashSet<IDeviceAccessData>();

					for (IDeviceAccessData device : initDevices.values()) {

						String deviceStatus = getService().getWrtsiEvidence().getDeviceConnectionStatus(device.getId());

						if (deviceStatus.equals("Status_Online")) {
							onlineDevices.add(device);
						}
					}

					if (onlineDevices.size() > 0) {
						getService().getWrtsiEvidence()
								.getDeviceScheduleConfig(onlineDevices, scheduleConfigCompleteListener);
					} else {
						if (getActivity() instanceof ProgressShowable) {
							((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
						}
						configDialogShownInBg = showConfigAlert();
					}
				}
			}
		}
	}

	/**
	 * Returns false without showing anything when the fragment is not added, and callers store
	 * that result in configDialogShownInBg so onResumeFocus can retry. Request code 2 sends the OK
	 * press to the branch of onClick that leaves for the schedule list.
	 */
	private boolean showConfigAlert() {
		if (!isAdded()) {
			return false;
		}
		AlertDialog.Builder completeconfigDialogBuilder = new AlertDialog.Builder(2, 0);
		completeconfigDialogBuilder.setTitle(configAlertTitle);
		completeconfigDialogBuilder.setMessage(configAlertMsg);
		completeconfigDialogBuilder.setPositiveButton(R.string.ok);
		return completeconfigDialogBuilder.show(getChildFragmentManager(), TAG);
	}

	// This method will get called when the addscene button is clicked by the
	// USER.
	public void addScene() {
		if (keypadShown)
			hideKeyboard();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_TIMEEVENT_PARCEL, timedEvent);
		FragmentHolder.setFragment(getActivity(), args, FragmentHolder.FragmentTags.ScheduleAddSceneFragment, true,
				FragmentHolder.ActionType.replace, true);
	}

	/**
	 * A new schedule opened for the first time defaults to all seven days (127 sets bits 0 to 6)
	 * and the current clock time before the editor opens. After an editor result or for an
	 * existing schedule, the current values are left alone.
	 */
	public void openTimeAndDaySettings() {
		if (keypadShown)
			hideKeyboard();
		Bundle args = new Bundle();
		args.putParcelable(ARG_TIMED_EVENT, timedEvent);
		if (!scheduleTimeChanged && scheduleId == 0) {
			// all seven days
			timedEvent.setDaysOfWeek(127);
			Calendar cal = Calendar.getInstance();
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			timedEvent.setTimeOfDay(hours * 3600 + minutes * 60);
		}
		FragmentHolder.setFragment(getActivity(), args, FragmentHolder.FragmentTags.ScheduleTimeDaySettings, true,
				FragmentHolder.ActionType.replace, true);
	}

	/**
	 * Callback from the time and day editor. It adopts the returned event, copies the name field
	 * into it so typed text is kept, and marks both change flags. When the fragment is added,
	 * onServiceBounded rebinds the list and redraws the time.
	 */
	public void onTimedEventChanged(TimedEvent timedEvent) {
		isSchedultDataChanged = true;
		scheduleTimeChanged = true;
		this.timedEvent = timedEvent;
		this.timedEvent.setName(timedEventName.getText().toString());
		if (isAdded())
			onServiceBounded();
	}

	/**
	 * Compares only timing fields: weekday mask, time of day, sun offset, sunrise or sunset mode,
	 * and randomize. Name and scenes are not compared.
	 */
	private boolean isScheduleModified(TimedEvent currentTimedEvent) {

		if (currentTimedEvent == null && timedEvent == null) {
			return false;
		}

		if (currentTimedEvent.getDaysOfWeek() != timedEvent.getDaysOfWeek()) {
			return true;
		}

		if (currentTimedEvent.getTimeOfDay() != timedEvent.getTimeOfDay()) {
			return true;
		}

		if (currentTimedEvent.getSunOffsetMin() != timedEvent.getSunOffsetMin()) {
			return true;
		}

		if (!((currentTimedEvent.isSunriseBased() == timedEvent.isSunriseBased()) && (currentTimedEvent.isSunsetBased() == timedEvent
				.isSunsetBased()))) {
			return true;
		}

		if (currentTimedEvent.isRandomize() != timedEvent.isRandomize()) {
			return true;
		}

		return false;
	}

	/**
	 * On tablets, redraws the clock text for events that are not sun-based.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (SomfyApplication.IS_TABLET) {
			if (timedEvent != null && !timedEvent.isSunriseBased() && !timedEvent.isSunsetBased()) {
				scheduledTime.setText(timedEvent.getTimeofDayString(getActivity()));
			}
		}
	}

	/**
	 * Sets the create or edit title depending on scheduleId, with a back action on phones. It
	 * shows a result alert that could not be shown earlier, at most once.
	 */
	@Override
	protected void onResumeFocus() {
		Log.i(TAG, "on resume focus");

		if (SomfyApplication.IS_TABLET) {
			if (scheduleId == 0) {
				((Home) getActivity()).setSubFragmentTitle(R.string.timed_event_settings_create_tablet_title);
			} else {
				((Home) getActivity()).setSubFragmentTitle(R.string.timed_event_edit_settings_title);
			}
		} else {
			if (scheduleId == 0)
				((Home) getActivity()).setTitle(R.string.timed_event_settings_title);
			else
				((Home) getActivity()).setTitle(R.string.timed_event_edit_settings_title);

			((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
		}

		if (!configDialogShownInBg) {
			configDialogShownInBg = true;
			showConfigAlert();
		}
	}

	/**
	 * Keeps the scene manager listener while the progress bar is visible, so a configuration still
	 * running can deliver onResult; otherwise the listener is cleared. An open day-select popup is
	 * dismissed.
	 */
	@Override
	public void onStop() {
		if (getService() != null)
			if (!((ProgressShowable) getActivity()).isProgressBarVisible())
				getService().getWrtsiManager().getSceneManager().setActivateListener(null);

		if (daySelectPopup != null && daySelectPopup.isShown()) {
			daySelectPopup.dismiss();
		}

		super.onStop();
	}

	@Override
	public void onLongPressView(View view, long id) {
	}

	@Override
	public void onItemClick(long id) {
	}

	@Override
	public void onEditClick(long id) {
	}

	@Override
	public void onEnableDisableEvent(boolean isEnable, long id) {
	}

	@Override
	public List<String> isScheduleEnabledForScene(long scene_id) {
		return null;
	}

	@Override
	public void hideDeleteBtnOnView() {
	}

	/**
	 * Returns true when nothing unsaved exists. For a new schedule with an empty name, no scenes
	 * and a zero mask, both branches yield true: with the flag set, ret becomes true, and with it
	 * clear, ret is already true. adapter must already be bound here.
	 */
	@Override
	public boolean canMoveToPreviousFragment() {

		boolean ret = !isSchedultDataChanged;

		if (scheduleId == 0) {
			if (timedEventName != null) {
				if ((timedEventName.getText().toString().trim().length() <= 0) && (adapter.getCount() <= 0)
						&& (timedEvent.getDaysOfWeek() == 0)) {
					if (isSchedultDataChanged)
						ret = isSchedultDataChanged;
				} else {
					ret = !isSchedultDataChanged;
				}
			}
		}
		return ret;
	}

	@Override
	protected void showMoveBackConfirmAlert() {

		AlertDialog.Builder commitDialogBuilder = new AlertDialog.Builder();
		commitDialogBuilder.setTitle(R.string.message);
		commitDialogBuilder.setMessage(R.string.save_commit_message);
		commitDialogBuilder.setPositiveButton(R.string.ok);
		commitDialogBuilder.setNegativeButton(R.string.cancel);
		commitDialogBuilder.setReqCode(Utils.SAVE_COMMIT_ALERT_REQ_CODE);
		commitDialogBuilder.show(getChildFragmentManager(), TAG);

	}

	@Override
	public void setLastSelectedView(View view) {
	}

	@Override
	public void sceneDataChanged(long id, int type) {
		if (getConfiguration() != null) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (list != null)
					list.post(new Runnable() {
						@Override
						public void run() {
							list.smoothScrollToPosition(adapter.getCount() - 1);
						}
					});
			}
		}
	}

	@Override
	public TimedEvent getTimedEventObj() {
		return timedEvent;
	}

	@Override
	public Scene getSceneObj() {
		return null;
	}

	@Override
	public TimedEvent getScheduleTimedEvent(long scheduleID) {
		return null;
	}

	@Override
	public void onScheduleTimeChanged() {

		initScheduledTime();
	}

	/**
	 * Stores where to go, then asks whether to save. On tablets, cancel discards and navigates to
	 * the stored target, while OK only runs onDoneClick.
	 */
	public void showScheduleSaveConfirmAlert(FragmentHolder.FragmentTags fragmentTags, Bundle bundle,
			boolean isAnimate, boolean isKeepStack) {

		this.targetFragmentTags = fragmentTags;
		this.targetBundle = bundle;
		this.targetIsAnimate = isAnimate;
		this.targetKeepStack = isKeepStack;

		AlertDialog.Builder commitDialogBuilder = new AlertDialog.Builder();
		commitDialogBuilder.setTitle(R.string.message);
		commitDialogBuilder.setMessage(R.string.save_commit_message);
		commitDialogBuilder.setPositiveButton(R.string.ok);
		commitDialogBuilder.setNegativeButton(R.string.cancel);
		commitDialogBuilder.setReqCode(Utils.SAVE_COMMIT_ALERT_REQ_CODE);
		commitDialogBuilder.show(getChildFragmentManager(), TAG);
	}
}
