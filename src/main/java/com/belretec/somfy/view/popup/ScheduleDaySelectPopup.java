/*
 * Shows a popup for editing a single TimedEvent: clock time or a sunrise/sunset start with a
 * minute offset, the randomize flag, and a weekday bitmask. The constructor inflates the root
 * view. setPopupContentView then builds the settings panel inside it and copies the event's values
 * into working fields and widgets. Clicks on the mode buttons, the seek bar, the time picker and
 * the day buttons change only those working fields and widgets. When Done passes its check,
 * saveTimeEvent writes everything back into the event and notifies the optional listener. show
 * places the window next to an anchor view and points its arrow at the anchor's center.
 */
package com.belretec.somfy.view.popup;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.fragments.schedules.TimedEventSetting;

import java.util.Calendar;

/**
 * Edits the TimedEvent passed to the constructor in place; nothing is written back until Done
 * succeeds, so closing the popup any other way leaves the event unchanged.
 */
public class ScheduleDaySelectPopup extends PopupWindows {
	private Context context;
	private View mRootView;
	private ImageView mArrowUp;

	private LayoutInflater mInflater;
	private ViewGroup mTrack;
	private TimedEvent timedEvent;
	private OnScheduleTimeDateChanged timeDateChanged;
	private TextView dayOfWeekLabel;
	private LinearLayout mScroller;
	
	private SeekBar seekBar;
	private CheckedTextView randomizeCheckBox;
	private CheckedTextView todBtn;
	/**
	 * Working weekday mask, bit 0x1 Monday through 0x40 Sunday; 0x7F means all seven days.
	 */
	private int daysOfWeek;
	
	/**
	 * Working clock time in 24-hour form, read from the event's seconds-of-day and written back
	 * only by saveTimeEvent.
	 */
	private int timedEventHours;
	private int timedEventMinutes;
	private boolean isSimu;
	
	TextView scheduleTimeTextView;
	RadioButton sunriseRadioBtn;
	RadioButton sunsetRadioBtn;
	/**
	 * Measured popup width, cached by the first show call and reused by every later call.
	 */
	private int rootWidth=0;
	
	FragmentManager fragmentManager;
	
	/**
	 * timeDateChanged may be null; saveTimeEvent checks it before calling it.
	 */
	public ScheduleDaySelectPopup(Context context, FragmentManager fragmentManager, TimedEvent timedEvent, OnScheduleTimeDateChanged timeDateChanged) {
		super(context);
		this.context=context;
		this.timedEvent = timedEvent;
		this.timeDateChanged = timeDateChanged;

		mInflater 	= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fragmentManager =fragmentManager;

		setRootViewId(R.layout.schedule_set_time_popup_window);
	}

	public void setRootViewId(int id) {
		// Inflated with no parent, so the layout params have to be set by hand at the next step.
		mRootView	= 	(ViewGroup)mInflater.inflate(id, null);
		mTrack		= 	(ViewGroup)mRootView.findViewById(R.id.tracks);
		mArrowUp	= 	(ImageView)mRootView.findViewById(R.id.arrow_up);
		mScroller	= 	(LinearLayout)mRootView.findViewById(R.id.scroller);

		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mRootView);
		// Has to run after mTrack is looked up, because it appends the settings panel to mTrack.
		setPopupContentView();
	}

	private void setPopupContentView() {
		final View container = mInflater.inflate(R.layout.time_day_settings, null);

		Drawable iconDrawable = new VersionBasedDrawables.GetDrawables(context).getCheckImage(); //get check box image

		sunriseRadioBtn = (RadioButton) container.findViewById(R.id.sunrise_radio_button);
		sunsetRadioBtn = (RadioButton) container.findViewById(R.id.sunset_radio_button);
		sunriseRadioBtn.setCompoundDrawables(null, null, iconDrawable, null);

		Drawable iconDrawable2 = new VersionBasedDrawables.GetDrawables(context).getCheckImage(); //get check box image

		sunsetRadioBtn.setCompoundDrawables(null, null, iconDrawable2, null);

		container.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean _error = false;
				// Saving is blocked only when the time text is empty and neither sun option is
				// checked, that is, time-of-day mode after the picker was cleared.
				if(((TextView)container.findViewById(R.id.time_txt_value)).getText().equals("") && (!sunriseRadioBtn.isChecked()) && (!sunsetRadioBtn.isChecked())){
					_error = true;
				}

				if (!_error) {
					// A static flag on TimedEventSetting is raised before the event changes.
					TimedEventSetting.isSchedultDataChanged=true;
					saveTimeEvent();

					dismiss();
				}else {
					if(((TextView)container.findViewById(R.id.time_txt_value)).getText().equals("")){

						new AlertDialog.Builder()
								.setTitle(R.string.error)
								.setMessage(R.string.settime_alert)
								.setPositiveButton(R.string.ok)
								.show(fragmentManager, "AlertDialog");
					}
				}
			}
		});

		
		
		// The event stores seconds since midnight; for example 27000 gives 27000/3600 = 7 hours
		// and (27000%3600)/60 = 30 minutes, and any leftover seconds are dropped.
		timedEventHours = timedEvent.getTimeOfDay() / 3600;
		timedEventMinutes = (timedEvent.getTimeOfDay() % 3600) / 60;
		
		scheduleTimeTextView = (TextView) container.findViewById(R.id.time_txt_value);

		scheduleTimeTextView.setText(gettimeValue());
		
		TextView offsetTextView = (TextView) container.findViewById(R.id.offset);
		offsetTextView.setText(context.getString(R.string.offset, timedEvent.getSunOffsetMin()));
		 
		((TextView) container.findViewById(R.id.seekbar_min_txt)).setText("-" + ProtoConstants.SUN_OFFSET);
		((TextView) container.findViewById(R.id.seekbar_max_txt)).setText("+" + ProtoConstants.SUN_OFFSET);
		
		seekBar = (SeekBar) container.findViewById(R.id.seek_bar);
		// Progress runs from 0 to 2*SUN_OFFSET and equals offset + SUN_OFFSET, so offset
		// -SUN_OFFSET sits at 0 and offset 0 sits in the middle.
		seekBar.setMax(2 * ProtoConstants.SUN_OFFSET);
		// Disabled by default; it is enabled only when a sunrise or sunset mode is chosen.
		seekBar.setEnabled(false);
		seekBar.setProgress(timedEvent.getSunOffsetMin() + ProtoConstants.SUN_OFFSET);
		// Registered after setProgress, so the initial label comes from the setText above and not
		// from this listener.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				((TextView)container.findViewById(R.id.offset)).setText(context.getString(R.string.offset, progress - ProtoConstants.SUN_OFFSET));
			}
		});

			
		// The sun listeners are attached further down, so these initial setChecked calls fire
		// nothing, and the colors for the starting mode are set explicitly below. If both sun
		// flags are set, sunrise wins.
		sunriseRadioBtn.setChecked(false);
		sunsetRadioBtn.setChecked(false);
       
        todBtn = (CheckedTextView)container.findViewById(R.id.tod_radio_button);
        todBtn.setChecked(false);
        Drawable iconDrawable1 = new VersionBasedDrawables.GetDrawables(context).getCheckImage(); //get check box image

        todBtn.setCompoundDrawables(null, null, iconDrawable1, null);

        if (timedEvent.isSunriseBased()) {
			sunriseRadioBtn.setChecked(true);
			seekBar.setEnabled(true);
			scheduleTimeTextView.setTextColor(context.getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
		} else if (timedEvent.isSunsetBased()) {
			sunsetRadioBtn.setChecked(true);
			seekBar.setEnabled(true);
			scheduleTimeTextView.setTextColor(context.getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
		} else {
			todBtn.setChecked(true);
			((TextView)container.findViewById(R.id.astronaomic_offset_label)).setTextColor(context.getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
			((TextView)container.findViewById(R.id.offset)).setTextColor(context.getResources().getColor(R.color.wrtsi_network_title_lyt_bg));

		}

		todBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// update view to time of the day

				CheckedTextView todRadioBtn = (CheckedTextView) v;
				// A click on an already-checked time-of-day button leaves the other widgets alone
				// but still opens the time picker.
				if(!todRadioBtn.isChecked()){
					todRadioBtn.setChecked(true);
					sunriseRadioBtn.setChecked(false);
					sunsetRadioBtn.setChecked(false);
					((TextView)container.findViewById(R.id.astronaomic_offset_label)).setTextColor(context.getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
					((TextView)container.findViewById(R.id.offset)).setTextColor(context.getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
					scheduleTimeTextView.setTextColor(context.getResources().getColor(R.color.set_time_txt_clr));
					seekBar.setEnabled(false);
				}
				showTimePickerDailog();
			}
		});

		// Checking either sun option unchecks the other two options by hand. Unchecking does
		// nothing, so the three options stay exclusive only through these listeners.
		sunriseRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {todBtn.setChecked(false);sunsetRadioBtn.setChecked(false); seekBar.setEnabled(true);

				((TextView)container.findViewById(R.id.astronaomic_offset_label)).setTextColor(context.getResources().getColor(R.color.wrtsi_network_settings_txt_clr));
				scheduleTimeTextView.setTextColor(context.getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
				((TextView)container.findViewById(R.id.offset)).setTextColor(context.getResources().getColor(R.color.set_time_txt_clr));
			}
		}
		});
		
		sunsetRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {todBtn.setChecked(false);sunriseRadioBtn.setChecked(false);seekBar.setEnabled(true);

				((TextView)container.findViewById(R.id.astronaomic_offset_label)).setTextColor(context.getResources().getColor(R.color.wrtsi_network_settings_txt_clr));
				scheduleTimeTextView.setTextColor(context.getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
				((TextView)container.findViewById(R.id.offset)).setTextColor(context.getResources().getColor(R.color.set_time_txt_clr));
			}
		}
		});

		randomizeCheckBox = (CheckedTextView)container.findViewById(R.id.randomize);
		randomizeCheckBox.setChecked(timedEvent.isRandomize());
		Drawable randomizeImage = new VersionBasedDrawables.GetDrawables(context).getCheckImage(); //get check box image
		randomizeCheckBox.setCompoundDrawables(null, null, randomizeImage, null);

		randomizeCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CheckedTextView randomizeCheckbox = (CheckedTextView) view;
				// The CheckedTextView is toggled by hand here, and saveTimeEvent reads this state.
				if (randomizeCheckbox.isChecked()) {
					randomizeCheckbox.setChecked(false);
				}else{
					randomizeCheckbox.setChecked(true);
				}
			}
		});

		daysOfWeek = timedEvent.getDaysOfWeek();
		
		// An empty mask is shown and edited as every day, so the never label can appear only after
		// the user deselects all seven days.
		if(daysOfWeek == 0){
			daysOfWeek = 0x7F;
		}
		
		// Each day view's selected state mirrors one bit of daysOfWeek, and weekDayListener keeps
		// the two in step.
		View dayOfWeekCheckbox = container.findViewById(R.id.monday_checkbox);
		dayOfWeekCheckbox.setOnClickListener(weekDayListener);
		dayOfWeekCheckbox.setSelected((daysOfWeek & 0x1) != 0);

		dayOfWeekCheckbox = container.findViewById(R.id.tuesday_checkbox);
		dayOfWeekCheckbox.setOnClickListener(weekDayListener);
		dayOfWeekCheckbox.setSelected((daysOfWeek & 0x2) != 0);

		dayOfWeekCheckbox = container.findViewById(R.id.wednesday_checkbox);
		dayOfWeekCheckbox.setOnClickListener(weekDayListener);
		dayOfWeekCheckbox.setSelected((daysOfWeek & 0x4) != 0);

		dayOfWeekCheckbox = container.findViewById(R.id.thursday_checkbox);
		dayOfWeekCheckbox.setOnClickListener(weekDayListener);
		dayOfWeekCheckbox.setSelected((daysOfWeek & 0x8) != 0);

		dayOfWeekCheckbox = container.findViewById(R.id.friday_checkbox);
		dayOfWeekCheckbox.setOnClickListener(weekDayListener);
		dayOfWeekCheckbox.setSelected((daysOfWeek & 0x10) != 0);

		dayOfWeekCheckbox = container.findViewById(R.id.saturday_checkbox);
		dayOfWeekCheckbox.setOnClickListener(weekDayListener);
		dayOfWeekCheckbox.setSelected((daysOfWeek & 0x20) != 0);

		dayOfWeekCheckbox = container.findViewById(R.id.sunday_checkbox);
		dayOfWeekCheckbox.setOnClickListener(weekDayListener);
		dayOfWeekCheckbox.setSelected((daysOfWeek & 0x40) != 0);
		
		isSimu = SomfyApplication.isSimu(context.getPackageName());
		// dayOfWeekCheckbox still refers to the Sunday view here; removing it and adding it again
		// puts it last in the row.
		if (isSimu) {
			// move sunday to the end of the week row
			((LinearLayout)container.findViewById(R.id.date_parent_lyt)).removeView(dayOfWeekCheckbox);
			((LinearLayout)container.findViewById(R.id.date_parent_lyt)).addView(dayOfWeekCheckbox);

		}
		
		dayOfWeekLabel = ((TextView)container.findViewById(R.id.repeat_day));
		dayOfWeekLabel.setText(getDayofWeek());
		
		container.setFocusable(true);
		container.setClickable(true);
		
		mTrack.addView(container);
		
	}
	
	
	/**
	 * Writes every working value into the event, then calls the listener. The offset is saved even
	 * in time-of-day mode. If none of the three modes is checked, both sun flags keep their old
	 * values.
	 */
	protected void saveTimeEvent() {
		timedEvent.setDaysOfWeek(daysOfWeek);
		// For example, 7:30 is stored as 7*3600 + 30*60 = 27000.
		timedEvent.setTimeOfDay((timedEventHours * 3600) + (timedEventMinutes * 60));
		// The seek position is converted back to a signed offset and narrowed to short.
		timedEvent.setSunOffsetMin((short) (seekBar.getProgress() - ProtoConstants.SUN_OFFSET));
		timedEvent.setRandomize(randomizeCheckBox.isChecked());
		if (todBtn.isChecked()) {
			timedEvent.setSunriseBased(false);
			timedEvent.setSunsetBased(false);
		} else if (sunriseRadioBtn.isChecked()) {
			timedEvent.setSunriseBased(true);
			timedEvent.setSunsetBased(false);
		} else if (sunsetRadioBtn.isChecked()) {
			timedEvent.setSunsetBased(true);
			timedEvent.setSunriseBased(false);

		}
		if(timeDateChanged != null){
			timeDateChanged.onScheduleTimeChanged();
		}
	}

	/**
	 * Set by the picker's buttons just before the dialog's own onClick runs, and read in onTimeSet
	 * to choose between storing the picked time and clearing the text.
	 */
	boolean validated = false;
	/**
	 * The picker starts at the working time and follows the device's 24-hour setting.
	 */
	private void showTimePickerDailog() {

		final TimePickerDialog timePickerDialog =  new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) { 
				SomfyLog.d("ScheduleTimePopup", "onTimeSet - hourOfDay : " +hourOfDay + " minute : " +minute + " validated:" +validated+" is24HourFormat : "+DateFormat.is24HourFormat(context));
				// When validated is false the text is only cleared and the working hours stay as
				// they were; Done then refuses to save in time-of-day mode.
				if (validated) {
					try {
						// The working fields keep the 24-hour value; only the local hourOfDay is
						// converted below for display.
						timedEventHours = hourOfDay;
						timedEventMinutes = minute;

						String time;
						if (DateFormat.is24HourFormat(context)) {
							time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
						} else {
							String amPm;
							if (hourOfDay >= 12) amPm = context.getString(R.string.pm); else amPm = context.getString(R.string.am);
							// 12-hour conversion: 0 becomes 12 AM, 12 stays 12 PM, and 13 becomes
							// 1 PM. The hour is not zero-padded, but the minutes are.
							if (hourOfDay > 12) hourOfDay = hourOfDay - 12;
							if (hourOfDay == 0) hourOfDay = 12;
							time = hourOfDay + ":" + String.format("%02d", minute) + " " + amPm;

						}

						SomfyLog.d("ScheduleTimePopup", "onTimeSet - schDate : " +time);

						scheduleTimeTextView.setText(time);
					} catch (Exception e) {
						SomfyLog.e("ScheduleTimePopup", "onTimeSet - Exception", e);
					}
				} else {
					try {
						scheduleTimeTextView.setText("");
					} catch (Exception e) {
						SomfyLog.e("ScheduleTimePopup", "onTimeSet - Exception", e);
					}
				}

			}
		}, timedEventHours, timedEventMinutes, DateFormat.is24HourFormat(context));
		// Clear empties the text and resets validated, then hands the click to the dialog. For the
		// negative button TimePickerDialog cancels and does not call onTimeSet.
		timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.clear),  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SomfyLog.d("ScheduleTimePopup", "onTimeSet - BUTTON_NEGATIVE onClick which : " +which);
					scheduleTimeTextView.setText("");
				validated = false;
				timePickerDialog.onClick(dialog, which);
			}
		});
		// Forwarding the positive click to TimePickerDialog.onClick is what calls onTimeSet with
		// the chosen time, so validated has to be set first.
		timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.done),  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				SomfyLog.d("ScheduleTimePopup", "onTimeSet - BUTTON_POSITIVE onClick which : " +which);
					validated = true;
				timePickerDialog.onClick(dialog, which);
			}
		});

		timePickerDialog.setTitle(R.string.time_day_settings_title);
		// Dialog buttons exist only once the dialog is shown, so their view click listeners are
		// replaced here. These replacements bypass the dialog's automatic dismiss, so each of them
		// calls dismiss itself.
		timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {

				Button positive = timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (positive != null){
					positive.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							SomfyLog.d("ScheduleTimePopup", "onTimeSet - Custom POSITIVE Button clicked");
								validated = true;
								timePickerDialog.onClick(timePickerDialog, DialogInterface.BUTTON_POSITIVE);
							timePickerDialog.dismiss();

						} catch (Exception e) {
							SomfyLog.e("ScheduleTimePopup", "onTimeSet - Exception", e);
						}
					}
				});
				}
				// Unlike the positive button, this lookup is used without a null check.
				Button negative =  timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					negative.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							SomfyLog.d("ScheduleTimePopup", "onTimeSet - custom NEGATIVE Button clicked");
								scheduleTimeTextView.setText("");
								validated = false;
								timePickerDialog.onClick(timePickerDialog, DialogInterface.BUTTON_NEGATIVE);
							timePickerDialog.dismiss();

						} catch(Exception e) {
							SomfyLog.e("ScheduleTimePopup", "onTimeSet - Exception", e);
						}
					}

				});

			}
		});
		timePickerDialog.show();
	}



	/**
	 * Formats the working time from a Calendar set to today with those hours and minutes. In
	 * 12-hour form an hour of 0 shows as 12, so 0:05 gives "12:05 AM". In 24-hour form it gives
	 * "00:05 " with a trailing space, because the AM/PM part is empty but the separator stays.
	 */
	private String gettimeValue() {
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, timedEventHours);
		calendar.set(Calendar.MINUTE, timedEventMinutes);

		String amPmString = "";
		if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
			amPmString = context.getString(R.string.am);
		} else if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
			amPmString = context.getString(R.string.pm);

		}
		String hourString = ""+calendar.get(Calendar.HOUR);
		if (calendar.get(Calendar.HOUR) == 0) {
			hourString = "12";
		}
		if (DateFormat.is24HourFormat(context)) {
			hourString = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
			amPmString = "";
		}
		return hourString+":"+String.format("%02d", timedEventMinutes)+" "+amPmString;
	}


	/**
	 * Maps the clicked view's id to its weekday bit, toggles the view's selected state, and sets
	 * or clears that bit to match; an unknown id gives bit 0, so the mask stays unchanged. For
	 * example, mask 0x1F plus a click on Saturday gives 0x3F.
	 */
	View.OnClickListener weekDayListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int dayOfWeek;
            switch (v.getId()) {
            case R.id.monday_checkbox:
            	dayOfWeek = 0x1;
                break;
            case R.id.tuesday_checkbox:
            	dayOfWeek = 0x2;
                break;
            case R.id.wednesday_checkbox:
            	dayOfWeek = 0x4;
                break;
            case R.id.thursday_checkbox:
            	dayOfWeek = 0x8;
                break;
            case R.id.friday_checkbox:
            	dayOfWeek = 0x10;
                break;
            case R.id.saturday_checkbox:
            	dayOfWeek = 0x20;
                break;
            case R.id.sunday_checkbox:
            	dayOfWeek = 0x40;
                break;
            default:
                dayOfWeek = 0;
                break;
            }
            
            v.setSelected(!v.isSelected());
            if(v.isSelected()){
            	daysOfWeek |= dayOfWeek;
            }else{
            	daysOfWeek &= ~dayOfWeek;
            }
            dayOfWeekLabel.setText(getDayofWeek());
		}
	};
	
	/**
	 * Only exact masks get a summary word: 0x7F is daily, 0x60 is Saturday plus Sunday, 0x1F is
	 * Monday through Friday, and 0 is never. Every other mask is spelled out by the event, with
	 * isSimu passed along.
	 */
	private String getDayofWeek() {
		String daysOfWeekString;
		if (daysOfWeek == 0x7F) {
			daysOfWeekString = context.getString(R.string.time_day_schedule_daily);
		} else if (daysOfWeek == 0x60) {
			daysOfWeekString = context.getString(R.string.weekends);
		} else if (daysOfWeek == 0x1F) {
			daysOfWeekString = context.getString(R.string.weekdays_txt);
		} else if (daysOfWeek == 0) {
			daysOfWeekString = context.getString(R.string.never);
		} else {
			daysOfWeekString = timedEvent.getDaysOfWeekString(daysOfWeek, context.getResources(), isSimu);
		}
		return daysOfWeekString;
	}

	/**
	 * Horizontal placement: if the popup would run past the right screen edge, its right side is
	 * aligned with the anchor's right side and clamped at 0. Otherwise it is centered on an anchor
	 * wider than itself, or left-aligned. For example, with screen 1080, anchor left 900 and width
	 * 100, and popup 400, xPos = 900-300 = 600 and the arrow sits at 950-600 = 350.
	 */
	public void show(View target) {
		preShow();

		int[] location = new int[2];

		target.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ target.getWidth(), location[1] + target.getHeight());

		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();
		// Because the width is cached, later shows ignore any change in content width.
		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		int xPos, yPos, arrowPos;

		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = (anchorRect.left - (rootWidth - target.getWidth()));
			xPos = (xPos < 0) ? 0 : xPos;
			arrowPos = anchorRect.centerX() - xPos;
		} else {
			if (target.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
			arrowPos = anchorRect.centerX() - xPos;

		}

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		final int ALLOWANCE =15;
		// The popup goes above the anchor when the space above is greater than the space below
		// minus the 15-pixel allowance.
		boolean onTop = dyTop > dyBottom - ALLOWANCE;
		if (onTop) {
			
			// If the popup is taller than the space above, it is pinned near the top and its
			// scroller height is cut to the space above minus the anchor height.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyTop - target.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		}else{
			
			yPos = anchorRect.bottom;
			
			// Below the anchor, the scroller is cut so the popup ends above the bottom tab bar
			// height.
			if (rootHeight > dyBottom - ALLOWANCE){
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyBottom - ALLOWANCE - (int)context.getResources().getDimension(R.dimen.bottom_tab_height);
			}
		}		

		showArrow(R.id.arrow_up, arrowPos);

		setAnimationStyle();
		mWindow.showAtLocation(target, Gravity.NO_GRAVITY, xPos, yPos);
		
		// Resets the time text from the working time, so a text left empty by Clear in an earlier
		// showing is filled again.
		scheduleTimeTextView.setText(gettimeValue());
	}

	
	private void setAnimationStyle() {
	    mWindow.setAnimationStyle(R.style.popup_anim);
	}

	/**
	 * Centers the arrow on requestedX by setting its left margin to x minus half the arrow's
	 * measured width; for example, x 350 with arrow width 40 gives a margin of 330.
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = mArrowUp;
		
		final int arrowWidth = showArrow.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		param.leftMargin = requestedX - arrowWidth / 2;
	}
	

	public boolean isShown() {
		return mWindow.isShowing();
	}
	
	/**
	 * Called by saveTimeEvent after the event has been updated, so a receiver can read the new
	 * values from the event it passed in.
	 */
	public interface OnScheduleTimeDateChanged{
		public void onScheduleTimeChanged();
	}

}
