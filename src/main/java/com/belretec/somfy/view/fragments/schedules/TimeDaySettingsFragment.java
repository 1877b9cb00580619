/*
 * Edits one schedule entry, a TimedEvent: its time of day, repeat days, whether it follows the
 * clock, sunrise or sunset, a signed minute offset and a randomize flag. The event comes from the
 * fragment arguments or saved state. If neither supplies one, onServiceBounded creates or loads
 * it, and onServiceBounded then fills every view from the event. Choices stay in the views and in
 * the fields timedEventHours, timedEventMinutes and daysOfWeek until saveTimedEvent copies them
 * back into the event. onDoneClick saves and hands the event to the fragment tagged
 * ScheduleSettingsFragment when that fragment is a TimedEventSetting. Going back runs onDoneClick
 * only when a time is shown or a sun mode is chosen.
 */
package com.belretec.somfy.view.fragments.schedules;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.Calendar;
import java.util.UUID;

public class TimeDaySettingsFragment extends SomfyFragments implements View.OnClickListener {
    TextView offset;
    CheckedTextView todBtn;
    RadioButton sunriseBtn;
    RadioButton sunsetBtn;

    CheckedTextView randomized;
    SeekBar seekBar;
    int containerId;
    /**
     * In onServiceBounded, a value of 0 with no event means a new event is built instead of one
     * being loaded from the configuration.
     */
    long scheduleId;
    TimedEvent timedEvent;
    /**
     * Hour (0–23) and minute of the chosen time. saveTimedEvent turns them into seconds from
     * midnight, e.g. 13:05 gives 13*3600 + 5*60 = 47100.
     */
    private int timedEventHours, timedEventMinutes;
    View rootView;
    /**
     * Bitmask of repeat days, using the bit values in weekDayListener (Monday 1 up to Sunday 64).
     * It is written into the event by saveTimedEvent.
     */
    int daysOfWeek;
    public static final String TAG = "TimeAndDaySettings";
    private TextView ScheduleTimeLabel;

    /**
     * Set by the Done/positive handlers and cleared by the Clear/negative handlers before they
     * forward to timePickerDialog.onClick. onTimeSet uses it to tell an accepted time from a
     * cleared one.
     */
    boolean validated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.time_day_settings_title);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.timedEvent = (TimedEvent) arguments.getParcelable("timedEvent");
        }
        // Saved state is read after the arguments, so a restored event replaces the one first
        // passed in.
        if (savedInstanceState != null) {
            this.timedEvent = (TimedEvent) savedInstanceState.getParcelable("timedEvent");
        }
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.time_day_settings, container, false);
        containerId = container.getId();
        seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);

        // The bar runs from 0 to 2*SUN_OFFSET, so its midpoint SUN_OFFSET stands for no offset.
        // Progress p is shown and saved as p - SUN_OFFSET, e.g. progress 0 means -SUN_OFFSET.
        seekBar.setMax(ProtoConstants.SUN_OFFSET * 2);
        offset = (TextView) rootView.findViewById(R.id.offset);
        TextView seekbar_min_txt = ((TextView) rootView.findViewById(R.id.seekbar_min_txt));
        seekbar_min_txt.setText("-" + ProtoConstants.SUN_OFFSET);
        TextView seekbar_max_txt = ((TextView) rootView.findViewById(R.id.seekbar_max_txt));
        seekbar_max_txt.setText("+" + ProtoConstants.SUN_OFFSET);

        ((TextView) rootView.findViewById(R.id.astronaomic_offset_label)).setTextColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
        offset.setTextColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {}

            @Override
            public void onProgressChanged(SeekBar seekbar, int i, boolean selected) {
                // Only updates the label while dragging. The event's offset is written later by
                // saveTimedEvent.
                offset.setText(getString(R.string.offset, (i - ProtoConstants.SUN_OFFSET)));
            }
        });

        // Tapping the repeat-days text replaces this screen with the day selection fragment.
        rootView.findViewById(R.id.repeat_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDaySelectFragment();
            }
        });
        ScheduleTimeLabel = (TextView) rootView.findViewById(R.id.time_txt_value);

        return rootView;
    }

    private void showDaySelectFragment() {
        Bundle bundle = new Bundle();
        // Passes the event as it currently stands. Offset, mode and randomize choices made here
        // reach the event only through saveTimedEvent, which this method does not call.
        bundle.putParcelable("ExtraTimedEventParcelable", timedEvent);
        FragmentHolder.setFragment(getActivity(), bundle, FragmentHolder.FragmentTags.ScheduleDaySelectFragment, true, FragmentHolder.ActionType.replace, true);

    }

    /**
     * Opens a picker seeded with timedEventHours and timedEventMinutes, in the device's 12- or
     * 24-hour mode. Each button sets validated before forwarding to the dialog's onClick.
     * onTimeSet then either writes the picked time to the label and the event, or blanks the
     * label.
     */
    private void showTimePickerDailog() {

        final TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                SomfyLog.d(TAG, "onTimeSet - hourOfDay : " + hourOfDay + " minute : " + minute + " validated:" + validated + " is24HourFormat : " + android.text.format.DateFormat.is24HourFormat(getActivity()));

                String schDate = null;
                if (validated) {
                    try {

                        // The 24-hour values are kept here because hourOfDay is reshaped for
                        // 12-hour display below.
                        timedEventHours = hourOfDay;
                        timedEventMinutes = minute;

                        if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
                            schDate = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
                        } else {
                            // 12-hour examples: 13:05 gives PM, hour 1 and "1:05 PM"; 0:30 keeps
                            // hour 0 and shows "12:30 AM"; 12:00 stays 12 with PM.
                            String amPm = hourOfDay < 12 ? getString(R.string.am) : getString(R.string.pm);
                            if (hourOfDay > 12)
                                hourOfDay -= 12;
                            schDate = (hourOfDay == 0 ? 12 : hourOfDay) + ":" + String.format("%02d", minute) + " " + amPm;
                        }
                        SomfyLog.d(TAG, "onTimeSet - schDate : " + schDate);
                        TextView txt = (TextView) getView().findViewById(R.id.time_txt_value);
                        txt.setText(schDate);
                        // Stored as seconds from midnight, so the event holds the picked time
                        // immediately, before any saveTimedEvent call.
                        timedEvent.setTimeOfDay(timedEventHours * 3600 + timedEventMinutes * 60);
                    } catch (Exception e) {
                        SomfyLog.e(TAG, "onTimeSet - Exception", e);
                    }
                } else {
                    try {
                        // An empty label is what canMoveToPreviousFragment and
                        // showMoveBackConfirmAlert treat as no time chosen.
                        TextView txt = (TextView) getView().findViewById(R.id.time_txt_value);
                        txt.setText("");
                    } catch (Exception e) {
                        SomfyLog.e(TAG, "onTimeSet - Exception", e);
                    }
                }
            }
        }, timedEventHours, timedEventMinutes, android.text.format.DateFormat.is24HourFormat(getActivity()));

        // Clearing blanks the label and resets validated before the dialog's own negative handling
        // runs.
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SomfyLog.d(TAG, "onTimeSet - BUTTON_NEGATIVE onClick which : " + which);
                TextView txt = (TextView) getView().findViewById(R.id.time_txt_value);
                txt.setText("");
                validated = false;
                timePickerDialog.onClick(dialog, which);
            }
        });
        timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.done), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SomfyLog.d(TAG, "onTimeSet - BUTTON_POSITIVE onClick which : " + which);
                // Must be true before timePickerDialog.onClick, so that the onTimeSet call it
                // triggers accepts the time.
                validated = true;
                timePickerDialog.onClick(dialog, which);
            }
        });
        // Once the dialog is shown, the button views get their own click listeners, which take
        // over from the DialogInterface listeners set above. Each one sets validated, forwards the
        // button code to the dialog and then dismisses it explicitly.
        timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                SomfyLog.d(TAG, "onTimeSet - Custom POSITIVE Button clicked");
                                validated = true;
                                timePickerDialog.onClick(timePickerDialog, DialogInterface.BUTTON_POSITIVE);
                                timePickerDialog.dismiss();
                            } catch (Exception e) {
                                SomfyLog.e(TAG, "onTimeSet - Exception", e);
                            }
                        }
                    });
                }
                b = timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            SomfyLog.d(TAG, "onTimeSet - custom NEGATIVE Button clicked");
                            TextView txt = (TextView) getView().findViewById(R.id.time_txt_value);
                            txt.setText("");
                            validated = false;
                            timePickerDialog.onClick(timePickerDialog, DialogInterface.BUTTON_NEGATIVE);
                            timePickerDialog.dismiss();
                        } catch (Exception e) {
                            SomfyLog.e(TAG, "onTimeSet - Exception", e);
                        }
                    }
                });
            }
        });
        timePickerDialog.setTitle(R.string.time_day_settings_title);

        timePickerDialog.show();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (timedEvent != null) {
            // saveTimedEvent dereferences todBtn and randomized, which are assigned only in
            // initRadioButtons during onServiceBounded. Before that, the event is saved unchanged.
            if (todBtn != null && randomized != null && seekBar != null)
                saveTimedEvent();
            outState.putParcelable("timedEvent", timedEvent);
        }
    }

    /**
     * Copies the days mask, the time in seconds from midnight, the offset (progress minus
     * SUN_OFFSET, narrowed to short), the randomize flag and the mode into the event. Clock mode
     * clears both sun flags. If none of the three controls is checked, the sun flags keep their
     * previous values.
     */
    private void saveTimedEvent() {
        timedEvent.setDaysOfWeek(daysOfWeek);
        timedEvent.setTimeOfDay(timedEventHours * 3600 + timedEventMinutes * 60);
        timedEvent.setSunOffsetMin((short) (seekBar.getProgress() - ProtoConstants.SUN_OFFSET));
        timedEvent.setRandomize(randomized.isChecked());
        if (todBtn.isChecked()) {
            timedEvent.setSunriseBased(false);
            timedEvent.setSunsetBased(false);
        } else if (sunriseBtn.isChecked()) {
            timedEvent.setSunriseBased(true);
            timedEvent.setSunsetBased(false);
        } else if (sunsetBtn.isChecked()) {
            timedEvent.setSunsetBased(true);
            timedEvent.setSunriseBased(false);
        }
    }

    /**
     * Needs rootView and timedEvent to be set. The clock choice is a CheckedTextView handled by
     * onClick, and the sun choices are RadioButtons handled by radioButtonListener. Listeners are
     * attached before the setChecked calls below, so a checked sun button also runs its colour and
     * seek-bar updates.
     */
    private void initRadioButtons() {
        final Drawable image = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
        todBtn = (CheckedTextView) rootView.findViewById(R.id.tod_radio_button);
        todBtn.setCompoundDrawables(null, null, image, null);


        sunriseBtn = (RadioButton) rootView.findViewById(R.id.sunrise_radio_button);
        final Drawable image2 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
        sunriseBtn.setCompoundDrawables(null, null, image2, null);

        sunsetBtn = (RadioButton) rootView.findViewById(R.id.sunset_radio_button);
        final Drawable image3 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
        sunsetBtn.setCompoundDrawables(null, null, image3, null);

        todBtn.setOnClickListener(this);
        sunriseBtn.setOnCheckedChangeListener(radioButtonListener);
        sunsetBtn.setOnCheckedChangeListener(radioButtonListener);

        randomized = (CheckedTextView) rootView.findViewById(R.id.randomize);
        randomized.setChecked(timedEvent.isRandomize());
        randomized.setOnClickListener(this);
        final Drawable image4 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
        randomized.setCompoundDrawables(null, null, image4, null);

        // onServiceBounded disables the seek bar first. It is enabled again here only for the two
        // sun modes.
        if (timedEvent.isSunriseBased()) {
            sunriseBtn.setChecked(true);
            seekBar.setEnabled(true);
        } else if (timedEvent.isSunsetBased()) {
            sunsetBtn.setChecked(true);
            seekBar.setEnabled(true);
        } else {
            todBtn.setChecked(true);
        }
    }

    private void initDayofWeekViews() {
        // Also resets the daysOfWeek field from the event. Common masks get names: 0x7f is all
        // seven bits (daily); 96 = 32+64 is Saturday and Sunday; 31 = 1+2+4+8+16 is Monday to
        // Friday; 0 is no day. Any other mask is spelled out by the event.
        daysOfWeek = timedEvent.getDaysOfWeek();
        TextView txt = (TextView) rootView.findViewById(R.id.repeat_day);
        if (daysOfWeek == 0x7f) {
            txt.setText(R.string.time_day_schedule_daily);
        } else if (daysOfWeek == 96) {
            txt.setText(R.string.weekends);
        } else if (daysOfWeek == 31) {
            txt.setText(R.string.weekdays_txt);
        } else if (daysOfWeek == 0) {
            txt.setText(R.string.never);
        } else {
            txt.setText(timedEvent.getDaysOfWeekString(getResources(), SomfyApplication.isSimu(getActivity().getPackageName())));
        }

    }

    private void onDoneClick() {
        // Saving first means the receiver gets the current view state. Nothing is sent when the
        // tagged fragment is missing or is not a TimedEventSetting.
        saveTimedEvent();
        Fragment targetFragment = getFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.ScheduleSettingsFragment.name());
        if (targetFragment != null && targetFragment instanceof TimedEventSetting) {
            ((TimedEventSetting) targetFragment).onTimedEventChanged(timedEvent);
        }
    }

    View.OnClickListener weekDayListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Day bits: Monday = 1 ... Sunday = 64
            int whichDay = 0;
            switch (v.getId()) {
                case R.id.sunday_checkbox:
                    whichDay = 64;
                    break;
                case R.id.monday_checkbox:
                    whichDay = 1;
                    break;
                case R.id.tuesday_checkbox:
                    whichDay = 2;
                    break;
                case R.id.wednesday_checkbox:
                    whichDay = 4;
                    break;
                case R.id.thursday_checkbox:
                    whichDay = 8;
                    break;
                case R.id.friday_checkbox:
                    whichDay = 16;
                    break;
                case R.id.saturday_checkbox:
                    whichDay = 32;
                    break;
            }

            v.setSelected(!v.isSelected());

            if (v.isSelected()) {
                daysOfWeek |= whichDay;
            } else {
                daysOfWeek &= (~whichDay);
            }
            SomfyLog.v(TAG, "daysofWeek:" + daysOfWeek);
        }
    };

    CompoundButton.OnCheckedChangeListener radioButtonListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The listener also fires on unchecking, including from the setChecked(false) calls
            // below, so only the newly checked button acts.
            if (!isChecked)
                return;
            SomfyLog.e(TAG, "on checked change:" + buttonView.getId());
            switch (buttonView.getId()) {

                // A sun mode unchecks the other two, enables the offset bar and swaps label
                // colours so the offset reads as active and the time label as inactive.
                case R.id.sunrise_radio_button:
                    todBtn.setChecked(false);
                    sunsetBtn.setChecked(false);
                    seekBar.setEnabled(true);
                    ((TextView) getView().findViewById(R.id.astronaomic_offset_label)).setTextColor(getResources().getColor(R.color.wrtsi_network_settings_txt_clr));
                    ScheduleTimeLabel.setTextColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
                    offset.setTextColor(getResources().getColor(R.color.set_time_txt_clr));
                    break;
                case R.id.sunset_radio_button:
                    sunriseBtn.setChecked(false);
                    todBtn.setChecked(false);
                    seekBar.setEnabled(true);
                    ((TextView) getView().findViewById(R.id.astronaomic_offset_label)).setTextColor(getResources().getColor(R.color.wrtsi_network_settings_txt_clr));
                    ScheduleTimeLabel.setTextColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
                    offset.setTextColor(getResources().getColor(R.color.set_time_txt_clr));
                    break;

                case R.id.tod_radio_button:
                    sunriseBtn.setChecked(false);
                    sunsetBtn.setChecked(false);
                    seekBar.setEnabled(false);
                    showTimePickerDailog();
                    break;
            }

        }
    };

    /**
     * Makes sure an event exists, then fills the views from it. With no event and scheduleId 0, a
     * new event gets a random UUID, the current clock time and all seven days. Otherwise it is
     * loaded from the configuration. onTimedEventChanged also re-runs this method; the event is
     * then already set, so nothing is created.
     */
    @Override
    public void onServiceBounded() {
        if (timedEvent == null) {
            if (scheduleId == 0) {
                Log.i(TAG, "new Schedule");
                timedEvent = new TimedEvent();
                timedEvent.setUUID(UUID.randomUUID().toString());
                Calendar cal = Calendar.getInstance();
                timedEventHours = cal.get(Calendar.HOUR_OF_DAY);
                timedEventMinutes = cal.get(Calendar.MINUTE);
                timedEvent.setTimeOfDay(timedEventHours * 3600 + timedEventMinutes * 60);
                daysOfWeek = 0x7f;
                timedEvent.setDaysOfWeek(daysOfWeek);
            } else {
                timedEvent = getConfiguration().getSchedule(scheduleId);
            }
        }
        // Disabled before initRadioButtons, which re-enables it only for sun modes.
        seekBar.setEnabled(false);
        initDayofWeekViews();
        initRadioButtons();
        seekBar.setProgress(timedEvent.getSunOffsetMin() + ProtoConstants.SUN_OFFSET);
        // Splits seconds from midnight back into hour and minute, e.g. 47100 gives 13 and (47100 %
        // 3600) / 60 = 5.
        timedEventHours = timedEvent.getTimeOfDay() / 3600;
        timedEventMinutes = (timedEvent.getTimeOfDay() % 3600) / 60;
        changeTimeValueLabel();
        // Set directly because setProgress reports no change when the progress already equals the
        // target, which would leave this label unset.
        offset.setText(getString(R.string.offset, timedEvent.getSunOffsetMin()));
    }

    /**
     * Builds the label from timedEventHours and timedEventMinutes through a Calendar. In 12-hour
     * form, hour 0 and hour 12 both show as 12, e.g. 0:30 gives "12:30 AM". In 24-hour form the
     * hour is zero-padded and AM/PM is dropped, e.g. "07:30".
     */
    private void changeTimeValueLabel() {
        String amPm = "";
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, timedEventHours);
        cal.set(Calendar.MINUTE, timedEventMinutes);
        if (cal.get(Calendar.AM_PM) == Calendar.AM)
            amPm = getString(R.string.am);
        else if (cal.get(Calendar.AM_PM) == Calendar.PM)
            amPm = getString(R.string.pm);

        String hoursTxt = cal.get(Calendar.HOUR) == 0 ? "12" : cal.get(Calendar.HOUR) + "";
        if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
            hoursTxt = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
            amPm = "";
        }

        String time = hoursTxt + ":" + String.format("%02d", timedEventMinutes) + " " + amPm;

        ScheduleTimeLabel.setText(time);
    }

    /**
     * Only stores the event. Unlike onTimedEventChanged, it does not refresh the views.
     */
    public void setTimedEvent(TimedEvent t) {
        timedEvent = t;
    }

    /**
     * Needs the hosting activity to be Home. Switches the action bar to back navigation and sets
     * the title.
     */
    @Override
    protected void onResumeFocus() {
        Log.i(TAG, "on resume focus");
        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
        ((Home) getActivity()).setTitle(R.string.time_day_settings_title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Toggles the checkbox and the event's flag together, so the event holds the choice
            // even before saveTimedEvent runs.
            case R.id.randomize:
                CheckedTextView randomize = (CheckedTextView) v;
                if (randomize.isChecked()) {
                    timedEvent.setRandomize(false);
                    randomize.setChecked(false);
                } else {
                    timedEvent.setRandomize(true);
                    randomize.setChecked(true);
                }
                break;

            case R.id.done:
                onDoneClick();
                break;

            case R.id.tod_radio_button:
                // Switching to clock mode clears both sun buttons, returns the offset labels to
                // their inactive colour, highlights the time label and disables the bar. The
                // picker opens on every tap, so an already selected clock time can be changed.
                final CheckedTextView radio = (CheckedTextView) v;
                if (!radio.isChecked()) {
                    radio.setChecked(true);
                    sunriseBtn.setChecked(false);
                    sunsetBtn.setChecked(false);
                    ((TextView) getView().findViewById(R.id.astronaomic_offset_label)).setTextColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
                    offset.setTextColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
                    ScheduleTimeLabel.setTextColor(getResources().getColor(R.color.set_time_txt_clr));
                    seekBar.setEnabled(false);
                }

                showTimePickerDailog();
                break;
        }

    }

    /**
     * The views are rebuilt from the new event only when the fragment is added and has a view.
     * Otherwise the event is just stored.
     */
    public void onTimedEventChanged(TimedEvent timedEvent) {
        this.timedEvent = timedEvent;
        if (isAdded() && getView() != null)
        {
            onServiceBounded();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Leaving is refused only when the time label is empty and neither sun mode is chosen. When
     * leaving is allowed, the edits are committed through onDoneClick first.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
        boolean flag = true;
        if (((TextView) getView().findViewById(R.id.time_txt_value)).getText().equals("") && !sunriseBtn.isChecked() && !sunsetBtn.isChecked()) {
            flag = false;
        }
        if (flag)
            onDoneClick();

        return flag;
    }

    @Override
    protected void showMoveBackConfirmAlert() {
        // The error alert appears only when no time is shown. Otherwise nothing is displayed.
        if (((TextView) getView().findViewById(R.id.time_txt_value)).getText().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder();
            builder.setTitle(R.string.error)
                    .setMessage(R.string.settime_alert)
                    .setPositiveButton(R.string.ok)
                    .show(getChildFragmentManager(), TAG);
        }
    }

}
