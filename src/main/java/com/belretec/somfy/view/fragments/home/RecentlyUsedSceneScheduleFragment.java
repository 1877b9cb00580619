/*
 * Shows up to two recently used scenes as tappable tiles and the next enabled timed event within
 * the coming week, both read from the configuration once the service is bound. Tapping a tile
 * registers the two response listeners on the scene manager, starts activation and shows a
 * progress bar; whichever listener fires first unregisters both, hides the progress bar and
 * deselects the tile. The schedule panel is recomputed when the schedule database reports a change
 * and again by a delayed runnable that fires when the displayed event's time arrives. Database
 * listeners are registered when the service binds and removed in onStop.
 */
package com.belretec.somfy.view.fragments.home;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.wrtsi.SceneManager;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.model.sqlManager.TimedEventsDBManager;
import com.belretec.somfy.model.sqlManager.UsedSceneDBManager;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.components.SceneScheduleIconView;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.components.sunrisesunset.LocationData;
import com.belretec.somfy.view.components.sunrisesunset.SunriseSunsetCalculator;
import com.belretec.somfy.view.components.sunrisesunset.SunriseSunsetHandler;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

/**
 * This class is used for showing last used 2 scene and upcoming closest schedule.
 */
public class RecentlyUsedSceneScheduleFragment extends SomfyFragments implements UsedSceneDBManager.LastUsedSceneDBChangeListener, TimedEventsDBManager.OnScheduleDataChangeListener {
	/**
	 * Argument key whose value is a FragmentHolder.FragmentTags name; onCreateView uses it to
	 * choose how the drop zone looks.
	 */
	public static final String ARGS_RECENT_SCENE_SCHEDULE_BASE_SCREEN_KEY = "RecentSceneScheduleBaseScreen";
	/**
	 * View ids of the two scene tiles, filled in order by showLastUsed2Scenes.
	 */
	private int recentlyUsedSceneView[] = {R.id.recently_used_scene_1, R.id.recently_used_scene_2 };
	/**
	 * Created in onCreate and used by filterNextTimedEventFromList to get the sunrise or sunset
	 * time for sun-based events.
	 */
	private SunriseSunsetHandler sunriseSunsetHandler;
	private double lat;
	private double lon;
	private Handler nextScheduleHandler;
	/**
	 * Tile tapped most recently; it stays selected until one of the response listeners clears it.
	 */
	View lastSelectedView;
	/**
	 * Called when scene activation finishes; it unregisters itself and the IoT listener so that a
	 * later activation starts with fresh registrations.
	 */
	private ISceneManager.IListener activateListener = new ISceneManager.IListener() {
		@Override
		public void onResult(ISceneManager.Oper operation, int totalDevices, Set<SceneManager.FailedDevice> failedDevices,
				Set<IDeviceAccessData> pendingDeviceAccessData) {
			// The fragment may already be detached when the result arrives, so the listener stops
			// here before touching the activity or resources.
			if(getActivity() == null) {
				return;
			}

			if(!isAdded()) {
				return;
			}

			if(getService() != null) {
				getService().getWrtsiManager().getSceneManager().setActivateListener(null);
				getService().getWrtsiManager().setIotCommandResponseListener(null);
			}

			if(getActivity() instanceof ProgressShowable) {
				((ProgressShowable)getActivity()).setProgressBarVisibility(View.GONE);
			}

			if (lastSelectedView != null) {
				lastSelectedView.setSelected(false);
			}

			// When some devices failed, a warning lists one line per device: the IoT error text if
			// present, otherwise the IO error description.
			if (operation == ISceneManager.Oper.SM_ACTIVATE_SCENE) {
				if (failedDevices.isEmpty()) {
					getString(R.string.scene_activation_success_alert_msg, totalDevices);
				} else {
					String msgDetails = "";
					for (SceneManager.FailedDevice device : failedDevices) {
						if (device.getIotResposnseError() != null) {
							msgDetails += "\n"
									+ ((device.getDeviceId() == null) ? "" : (device.getDeviceId().toString() + ": "))
									+ device.getIotResposnseError();
						} else {
							msgDetails += "\n" + device.getDeviceId().toString() + ": "
									+ Utils.getErrorDesc(device.getIOError(), device.getErrorCode());
						}
					}
					// The first count is the number of devices that succeeded, for example 5 total
					// with 2 failed gives 3 and 5.
					String strMsg = getString(R.string.scene_activation_error_alert_msg, (totalDevices - failedDevices.size()),
							totalDevices, msgDetails);
					new AlertDialog.Builder()
					.setTitle(R.string.warning_txt_msg)
					.setMessage(strMsg)
					.setPositiveButton(R.string.ok)
					.show(getChildFragmentManager(), "RecentSceneSchedule");
				}

			}

		}
	};
	/**
	 * Called when the IoT command response arrives; it does the same cleanup as activateListener,
	 * so whichever fires first leaves no listener registered.
	 */
	private IWrtsiManager.IotCommandResponseListener iotCommandResponseListener = new IWrtsiManager.IotCommandResponseListener() {
		@Override
		public void onReceiveIotCommandResponse(ErrorType errorType, JsonObject iotRespose) {

			if(getActivity() == null) {
				return;
			}

			if(getService() != null) {
				getService().getWrtsiManager().getSceneManager().setActivateListener(null);
				getService().getWrtsiManager().setIotCommandResponseListener(null);
			}

			if(getActivity() instanceof ProgressShowable) {
				SomfyLog.e("RecentSceneSchedule","onReceiveIotCommandResponse - hide progress bar");
				((ProgressShowable)getActivity()).setProgressBarVisibility(View.GONE);
			}

			if (lastSelectedView != null) {
				lastSelectedView.setSelected(false);
			}
			SomfyLog.d("RecentSceneSchedule", "onReceiveIotCommandResponse - ErrorType : " + errorType + " response : "
					+ iotRespose);
			// With no transport error, a dialog appears only when the response itself carries an
			// error message; any other error type shows its text in a send-error dialog.
			if (errorType == ErrorType.ET_NONE && iotRespose != null) {
				String errorMsg = IotAuthManager.getResponseErrorMessage(iotRespose);
				if (errorMsg != null) {
					new AlertDialog.Builder()
					.setTitle(R.string.message)
					.setNegativeButton(R.string.ok)
					.setMessage(errorMsg)
					.show(getChildFragmentManager(), "Alert_Dialog");
				}
			} else {
				new AlertDialog.Builder()
				.setTitle(R.string.error)
				.setNegativeButton(R.string.ok)
				.setMessage(getString(R.string.remote_command_send_error, getString(errorType.txtResId)))
				.show(getChildFragmentManager(), "Alert_Dialog");
			}
		}
	};
	/**
	 * Posted by getNextSchedule to fire at the displayed event's time, so the panel moves on to
	 * the following event; it does nothing while the fragment is not visible.
	 */
	private Runnable ScheduleTriggerRunnable = new Runnable() {
		@Override
		public void run() {

			if (isVisible()) {
				getNextSchedule();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the right-hand container visible when the activity layout has one.
		if(getActivity().findViewById(R.id.right_fragment_parent_lyt) != null) {
			getActivity().findViewById(R.id.right_fragment_parent_lyt).setVisibility(View.VISIBLE);
		}
		sunriseSunsetHandler = new SunriseSunsetHandler(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = null;
		// Give up on the view if the layout cannot be inflated
		try {
			view = inflater.inflate(R.layout.recent_used_scene_schedule_view, container, false);
		} catch (Resources.NotFoundException e1) {
			return null;
		}

		// Without arguments the layout is used as inflated; with arguments the drop zone is shown
		// and styled for the screen named in them.
		if (getArguments() != null) {
			if (!SomfyApplication.isSimu(getActivity().getPackageName())) {
				view.findViewById(R.id.next_schedule_lyt).setBackgroundColor(
						getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
			}
			view.findViewById(R.id.tablet_create_scene_schedule_drop_view).setVisibility(View.VISIBLE);
			// setBackground exists only from API 16, so older devices use the deprecated
			// setBackgroundDrawable with the same drawable.
			if (Build.VERSION.SDK_INT >= 16) {
				view.findViewById(R.id.tablet_create_scene_schedule_drop_view).setBackground(
						VersionBasedDrawables.getDragLayoutDrawable(getResources(), SomfyApplication.isSimu(getActivity().getPackageName())));
			} else {
				view.findViewById(R.id.tablet_create_scene_schedule_drop_view).setBackgroundDrawable(
						VersionBasedDrawables.getDragLayoutDrawable(getResources(), SomfyApplication.isSimu(getActivity().getPackageName())));
			}

			String fragmentName = getArguments().getString(ARGS_RECENT_SCENE_SCHEDULE_BASE_SCREEN_KEY);
			// On the device screen the drop zone invites dragging a command to create a scene; on
			// the schedule screen it is hidden again.
			if (fragmentName.equals(FragmentHolder.FragmentTags.DeviceFragment.name())) {

				if (SomfyApplication.isSimu(getActivity().getPackageName())) {
					((ImageView) view.findViewById(R.id.tablet_create_scene_schedule_drop_icon))
					.setImageResource(R.drawable.simu_scene_drop_zone_img);
					((TextView) view.findViewById(R.id.tablet_create_scene_schedule_drop_label)).setTextColor(getResources()
							.getColor(R.color.simu_drop_view_txt_color));
				} else {
					((ImageView) view.findViewById(R.id.tablet_create_scene_schedule_drop_icon))
					.setImageResource(R.drawable.remote_gray);
				}
				((TextView) view.findViewById(R.id.tablet_create_scene_schedule_drop_label))
				.setText(R.string.drag_command_create_scene_drop_msg);
			} else if (fragmentName.equals(FragmentHolder.FragmentTags.SceneFragment.name())) {
				if (SomfyApplication.isSimu(getActivity().getPackageName())) {
					((ImageView) view.findViewById(R.id.tablet_create_scene_schedule_drop_icon))
					.setImageResource(R.drawable.simu_scene_gray);
					((TextView) view.findViewById(R.id.tablet_create_scene_schedule_drop_label)).setTextColor(getResources()
							.getColor(R.color.simu_drop_view_txt_color));
				}
			} else if (fragmentName.equals(FragmentHolder.FragmentTags.ScheduleFragment.name())) {
				view.findViewById(R.id.tablet_create_scene_schedule_drop_view).setVisibility(View.GONE);

			}
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels a pending refresh and unregisters both database listeners so that no callback
		// reaches the stopped fragment.
		if (nextScheduleHandler != null) {
			nextScheduleHandler.removeCallbacks(ScheduleTriggerRunnable);
		}
		if (getConfiguration() != null) {
			getConfiguration().setLastUsedSceneDbChangeListener(null);
			getConfiguration().setScheduleDbchangedListener(null);
		}
	}

	@Override
	protected void onResumeFocus() {
		if (SomfyApplication.IS_TABLET) {
			((Home)getActivity()).setSubFragmentTitle(R.string.next_schedule);
		}
	}

	/**
	 * Registers each listener before its first refresh, so a database change that arrives after
	 * the initial read still updates the views.
	 */
	@Override
	protected void onServiceBounded() {
		if (getConfiguration() == null) {
			return;
		}
		getConfiguration().setScheduleDbchangedListener(this);
		onScheduleDbchanged();
		getConfiguration().setLastUsedSceneDbChangeListener(this);
		showLastUsed2Scenes();
	}

	@Override
	protected boolean canMoveToPreviousFragment() {
		return false;
	}

	@Override
	protected void showMoveBackConfirmAlert() {
	}

	/**
	 * Fills the tiles from the configuration's last-used scene ids; scenes no longer found are
	 * skipped and the slot index advances only on a found scene, so shown tiles stay packed from
	 * the first slot.
	 */
	private void showLastUsed2Scenes() {
		if (getConfiguration() == null) {
			return;
		}
		ArrayList<Long> lastUsed2Scenes = getConfiguration().getLastUsed2Scenes();
		// Both tiles start hidden so that a slot left empty after a change does not keep showing
		// an old scene.
		getView().findViewById(recentlyUsedSceneView[0]).setVisibility(View.INVISIBLE);
		getView().findViewById(recentlyUsedSceneView[1]).setVisibility(View.INVISIBLE);
		int i = 0;
		for (long sceneId : lastUsed2Scenes) {
			final Scene scene = getConfiguration().getScene(sceneId);
			if (scene != null) {
				final View view = getView().findViewById(recentlyUsedSceneView[i]);
				view.setVisibility(View.VISIBLE);
				((SceneScheduleIconView)view.findViewById(R.id.icon_image)).setIconResource(1);
				((TextView)view.findViewById(R.id.icon_title)).setText(scene.getName());

				i++;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lastSelectedView = v;
						lastSelectedView.setSelected(true);
						// Listeners are registered before activateScene so that a response
						// arriving during the call is not missed.
						getService().getWrtsiManager().getSceneManager().setActivateListener(activateListener);
						getService().getWrtsiManager().setIotCommandResponseListener(iotCommandResponseListener);
						SomfyLog.i("RecentSceneSchedule", "Activating scene " + scene.getName() + "(" + scene.getId() + " - " + scene.getUUID() + ")");
						ISceneManager.Result res = getService().getWrtsiManager().getSceneManager()
								.activateScene(scene, getActivity(), iotCommandResponseListener);
						// Any result other than SM_OK is reported as a scene without commands;
						// only an accepted activation shows the progress bar, which the listeners
						// hide later.
						if (res != ISceneManager.Result.SM_OK) {
							new AlertDialog.Builder()
									.setTitle(getString(R.string.message))
									.setMessage(getString(R.string.scene_no_commands_error))
									.setPositiveButton(R.string.ok)
									.show(getChildFragmentManager(), "RecentSceneSchedule");
						} else {
							if(getActivity() instanceof ProgressShowable) {
								((ProgressShowable)getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Looks for the earliest future enabled event today, then on each following day up to the same
	 * weekday one week later, shows it, and schedules the next refresh.
	 */
	private void getNextSchedule() {
		try {
			if (getConfiguration() == null) {
				return;
			}
			Calendar cal = Calendar.getInstance();
			// Events are requested by a weekday bit from getTimeOfDayVal, so cal's weekday decides
			// which day's list is read.
			ArrayList<TimedEvent> eventforDay = getConfiguration().getScheduledEventForDay(getTimeOfDayVal(cal.get(Calendar.DAY_OF_WEEK)));
			NextScheduleData nextScheduledData = filterNextTimedEventFromList(eventforDay, cal);
			if (nextScheduledData == null) {
				// i counts days already checked: the loop adds days +1 through +7 and stops after
				// the 7th, when i becomes 8, or as soon as an event is found.
				int i = 1;
				do {
					// Advancing cal moves its date forward while keeping the hour and minute set
					// by the last filter call; the filter resets them for each event.
					cal.add(Calendar.DAY_OF_WEEK, 1);
					eventforDay = getConfiguration().getScheduledEventForDay(getTimeOfDayVal(cal.get(Calendar.DAY_OF_WEEK)));
					nextScheduledData = filterNextTimedEventFromList(eventforDay, cal);
					i++;
				} while (nextScheduledData == null && i <= 7);
			}
			if (nextScheduledData != null) {
				((TextView)getView().findViewById(R.id.next_schedule_name_txt)).setText(nextScheduledData.timedEvent.getName());
				((SceneScheduleIconView)getView().findViewById(R.id.recently_used_schedule_icon_img)).setIconResource(2);
				String timeValue = "";
				// Sun-based events show the computed clock time; fixed-time events use their own
				// formatted time of day.
				if (nextScheduledData.timedEvent.isSunriseBased() || nextScheduledData.timedEvent.isSunsetBased()) {
					timeValue = DateFormat.format(DateFormat.is24HourFormat(getActivity()) ? "HH:mm" : "h:mm a", nextScheduledData.scheduleTime).toString();
				} else {
					timeValue = nextScheduledData.timedEvent.getTimeofDayString(getActivity());
				}
				((TextView)getView().findViewById(R.id.next_schedule_time_txt)).setAllCaps(true);
				((TextView)getView().findViewById(R.id.next_schedule_time_txt)).setText(timeValue);
				/***
				 * Timer used to update next schedule schedules.
				 */
				nextScheduleHandler = new Handler();
				// Delay until the displayed event's time; when it elapses, ScheduleTriggerRunnable
				// recomputes so the panel moves on.
				long delayTime = (nextScheduledData.scheduleTime - System.currentTimeMillis());
				nextScheduleHandler.postDelayed(ScheduleTriggerRunnable, delayTime);
			} else {
				((TextView)getView().findViewById(R.id.next_schedule_name_txt)).setText("");
				((SceneScheduleIconView)getView().findViewById(R.id.recently_used_schedule_icon_img)).setImageResource(0);
				((TextView)getView().findViewById(R.id.next_schedule_time_txt)).setText("");
			}

			// On tablets, longer time strings get a smaller font: 11 to 14 characters on large
			// screens or 16 to 19 otherwise shrink by 13 or 8, and anything longer by 16 or 12;
			// for example, 17 characters on a normal tablet gives the base size minus 8.
			if (SomfyApplication.IS_TABLET) {
				int timeTxtLength = ((TextView)getView().findViewById(R.id.next_schedule_time_txt)).getText().length();
				int minValue = SomfyApplication.isLargeScreen(getResources()) ? 11 : 16;
				int maxValue = SomfyApplication.isLargeScreen(getResources()) ? 14 : 19;
				if (timeTxtLength >= minValue && timeTxtLength <= maxValue) {
					((TextView)getView().findViewById(R.id.next_schedule_time_txt)).setTextSize(getResources()
							.getDimensionPixelOffset(R.dimen.next_schedule_time_txt_size)
							- (SomfyApplication.isLargeScreen(getResources()) ? 13 : 8));
				} else
					if (timeTxtLength > maxValue) {
						((TextView)getView().findViewById(R.id.next_schedule_time_txt)).setTextSize(getResources()
								.getDimensionPixelOffset(R.dimen.next_schedule_time_txt_size)
								- (SomfyApplication.isLargeScreen(getResources()) ? 16 : 12));
					}
			}
			Log.d("RecentSceneSchedule", "getNextSchedule");

		} catch (Exception e) {
			Log.e("RecentSceneSchedule", "getNextSchedule", e);
		}
	}

	/**
	 * Picks, for the day held in cal, the enabled event with the smallest time strictly after now;
	 * it returns null for an empty list or when no event qualifies.
	 */
	private NextScheduleData filterNextTimedEventFromList(ArrayList<TimedEvent> eventforDay, Calendar cal) {
		// The current time is read once, so every event in the list is compared with the same
		// moment.
		long sysTime = Calendar.getInstance().getTimeInMillis();
		long scheduleTime = Long.MAX_VALUE;
		TimedEvent nexteventData = null;

		// Each event writes its hour and minute into the shared cal; seconds and milliseconds keep
		// the values cal had, so cal's time in milliseconds is that event's moment on cal's date.
		for (TimedEvent timedEvent : eventforDay) {
			if (timedEvent.isSunriseBased() || timedEvent.isSunsetBased()) {
				// Values above 86400 are reduced modulo one day and read as seconds: 90000 gives
				// 3600, which is hour 1, minute 0.
				if (timedEvent.getTimeOfDay() > 86400) {
					long ms = timedEvent.getTimeOfDay() % 86400;
					int hour = (int) ms / 3600;
					int min = (int) ((ms % 3600) / 60);
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, min);
				}
				else {
					// Otherwise the event time is the sunrise or sunset time from the handler plus
					// the event's offset in minutes.
					Calendar time = sunriseSunsetHandler.getSunriseTime();
					if (timedEvent.isSunsetBased()) {
						time = sunriseSunsetHandler.getSunsetTime();
					}
					time.add(Calendar.MINUTE, timedEvent.getSunOffsetMin());
					cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
				}
			} else {
				// Fixed events store seconds since midnight: 27000 gives hour 7, minute 30.
				int hour = timedEvent.getTimeOfDay() / 3600;
				int min = (timedEvent.getTimeOfDay() % 3600) / 60;
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, min);
			}
			boolean enabled = timedEvent.isEnabled();
			if (sysTime < cal.getTimeInMillis() && enabled) {
				// Keeps the earliest candidate; an event with the same time as the current best
				// does not replace it, so the first one in the list wins.
				if ((scheduleTime > cal.getTimeInMillis())) {
					scheduleTime = cal.getTimeInMillis();
					nexteventData = timedEvent;
				}
			}
		}
		if (nexteventData != null) {
			return new NextScheduleData(nexteventData, scheduleTime);
		}
		return null;

	}

	/**
	 * Pairs the chosen event with its computed moment in epoch milliseconds, which is used both
	 * for display and for the refresh delay.
	 */
	private class NextScheduleData {

		private TimedEvent timedEvent;
		private long scheduleTime;

		private NextScheduleData(TimedEvent timedEvent, long scheduleTime) {
			this.timedEvent = timedEvent;
			this.scheduleTime = scheduleTime;
		}
	}

	private void getCurrentLocation() {
		// get the location manager
		final LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Check for last known location
		Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
			getSunriseSunSetTime(location);
		} else {
			try {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, new LocationListener() {

					public void onLocationChanged(Location location) {

						lat = location.getLatitude();
						lon = location.getLongitude();
						getSunriseSunSetTime(location);
						// Only a single update is needed
						lm.removeUpdates(this);
					}

					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					public void onProviderDisabled(String provider) {
					}

					public void onProviderEnabled(String provider) {
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private void getSunriseSunSetTime(Location location) {

		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		LocationData loc = new LocationData(location.getLatitude(), location.getLongitude());
		SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(loc, timeZone);

	}

	@Override
	public void onLastUsedSceneChanged() {
		// Database callbacks are passed to the UI thread and ignored while the fragment is not
		// visible or is detached.
		if (isVisible() && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLastUsed2Scenes();
				}
			});
		}
	}

	@Override
	public void onScheduleDbchanged() {
		// Same guard and UI-thread hop as onLastUsedSceneChanged, since getNextSchedule touches
		// views.
		if (isVisible() && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("RecentSceneSchedule", "onScheduleDbchanged");
					getNextSchedule();
				}
			});
		}
	}

	/**
	 * Maps a Calendar weekday to a single-bit day mask, Monday 1 doubling up to Sunday 64, for
	 * example Wednesday gives 4; any other value gives -1.
	 */
	private int getTimeOfDayVal(int timeOfDay) {
		switch (timeOfDay) {
		case Calendar.MONDAY:
			return 1;

		case Calendar.TUESDAY:
			return 2;

		case Calendar.WEDNESDAY:
			return 4;

		case Calendar.THURSDAY:
			return 8;

		case Calendar.FRIDAY:
			return 16;

		case Calendar.SATURDAY:
			return 32;

		case Calendar.SUNDAY:
			return 64;
		}
		return -1;
	}

}
