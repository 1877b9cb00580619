/*
 * Edits the days a timed event repeats on, using seven checkboxes backed by one bit mask. The
 * event comes from the fragment arguments or from setTimedEvent. Once the service is bound, its
 * stored mask is copied into daysOfWeek and spread onto the checkboxes. Each toggle then sets or
 * clears one bit in daysOfWeek. The event is updated only when the user navigates back: the mask
 * is written to it and then handed to the fragment tagged "TimeAndDaySettings".
 */
package com.belretec.somfy.view.fragments.schedules;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.fragments.SomfyFragments;

public class TimedEventDaySelectFragment extends SomfyFragments implements
        CompoundButton.OnCheckedChangeListener {
    private static final String EXTRA_DAY_OF_WEEK = "DayOfWeekKey";
    public static final String TAG = "TimedEventDaySelectFragment";
    /**
     * Working copy of the day mask, with one bit per day. It is written to the event only in
     * canMoveToPreviousFragment.
     */
    private int daysOfWeek;
    TimedEvent timedEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            timedEvent = getArguments().getParcelable(
                    "ExtraTimedEventParcelable");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.day_select_view, container,
                false);
        // Simu builds show Sunday as the last day of the week
        if(SomfyApplication.isSimu(getActivity().getPackageName()))
        {
        	// Removes the separator and re-adds the Sunday checkbox at the end of the parent
        	// layout. removeView must come before addView, because a view cannot be added while it
        	// still has a parent.
        	View separator = view.findViewById(R.id.date_sepetator);
        	CheckBox sundayLabel = (CheckBox)view.findViewById(R.id.sunday_label);
        	((LinearLayout)view.findViewById(R.id.parent_lyt)).removeView(separator);
        	((LinearLayout)view.findViewById(R.id.parent_lyt)).removeView(sundayLabel);
        	((LinearLayout)view.findViewById(R.id.parent_lyt)).addView(sundayLabel);
        	
        }
        ((CheckBox) view.findViewById(R.id.sunday_label))
                .setOnCheckedChangeListener(this);
        ((CheckBox) view.findViewById(R.id.monday_label))
                .setOnCheckedChangeListener(this);
        ((CheckBox) view.findViewById(R.id.tuesday_label))
                .setOnCheckedChangeListener(this);
        ((CheckBox) view.findViewById(R.id.wednesday_label))
                .setOnCheckedChangeListener(this);
        ((CheckBox) view.findViewById(R.id.thursday_label))
                .setOnCheckedChangeListener(this);
        ((CheckBox) view.findViewById(R.id.friday_label))
                .setOnCheckedChangeListener(this);
        ((CheckBox) view.findViewById(R.id.saturday_label))
                .setOnCheckedChangeListener(this);

        // Each checkbox gets its own freshly built check drawable rather than a shared one, shown
        // at its right edge.
        Drawable sundayDrawable = new VersionBasedDrawables.GetDrawables(getActivity())
                .getCheckImage();

        ((CheckBox) view.findViewById(R.id.sunday_label))
                .setCompoundDrawables(null, null, sundayDrawable, null);  

        Drawable mondayDrawable = new VersionBasedDrawables.GetDrawables(getActivity())
                .getCheckImage();

        ((CheckBox) view.findViewById(R.id.monday_label))
                .setCompoundDrawables(null, null, mondayDrawable, null);

        Drawable tuesdayDrawable = new VersionBasedDrawables.GetDrawables(getActivity())
                .getCheckImage();

        ((CheckBox) view.findViewById(R.id.tuesday_label))
                .setCompoundDrawables(null, null, tuesdayDrawable, null);

        Drawable wednesdayDrawable = new VersionBasedDrawables.GetDrawables(getActivity())
                .getCheckImage();

        ((CheckBox) view.findViewById(R.id.wednesday_label))
                .setCompoundDrawables(null, null, wednesdayDrawable, null);

        Drawable thursdayDrawable = new VersionBasedDrawables.GetDrawables(getActivity())
                .getCheckImage();

        ((CheckBox) view.findViewById(R.id.thursday_label))
                .setCompoundDrawables(null, null, thursdayDrawable, null);

        Drawable fridayDrawable = new VersionBasedDrawables.GetDrawables(getActivity())
                .getCheckImage();

        ((CheckBox) view.findViewById(R.id.friday_label))
                .setCompoundDrawables(null, null, fridayDrawable, null);

        Drawable saturdayDrawable = new VersionBasedDrawables.GetDrawables(getActivity())
                .getCheckImage();

        ((CheckBox) view.findViewById(R.id.saturday_label))
                .setCompoundDrawables(null, null, saturdayDrawable, null);

        return view;
    }

    @Override
    protected void showMoveBackConfirmAlert() {

    }

    /**
     * sets timed event object.
     * 
     * @param timedEvent
     */
    public void setTimedEvent(TimedEvent timedEvent) {

        this.timedEvent = timedEvent;
    }

    @Override
    protected void onServiceBounded() {
        if (timedEvent != null) {
            // Loads the stored mask first, so later toggles change the event's existing days
            // instead of starting from zero.
            daysOfWeek = timedEvent.getDaysOfWeek();

            // Day bit flags: Monday = 1 ... Saturday = 0x20, Sunday = 0x40
            ((CheckBox) getView().findViewById(R.id.sunday_label))
                    .setChecked((daysOfWeek & 0x40) != 0);
            ((CheckBox) getView().findViewById(R.id.monday_label))
                    .setChecked((daysOfWeek & 1) != 0);
            ((CheckBox) getView().findViewById(R.id.tuesday_label))
                    .setChecked((daysOfWeek & 2) != 0);
            ((CheckBox) getView().findViewById(R.id.wednesday_label))
                    .setChecked((daysOfWeek & 4) != 0);
            ((CheckBox) getView().findViewById(R.id.thursday_label))
                    .setChecked((daysOfWeek & 8) != 0);
            ((CheckBox) getView().findViewById(R.id.friday_label))
                    .setChecked((daysOfWeek & 0x10) != 0);
            ((CheckBox) getView().findViewById(R.id.saturday_label))
                    .setChecked((daysOfWeek & 0x20) != 0);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps the checkbox id to its day bit. An unmatched id leaves day at 0, so the mask stays
        // unchanged.
        int day = 0;
        switch (buttonView.getId()) {
        case R.id.sunday_label:
            day = 64;
            break;
        case R.id.monday_label:
            day = 1;
            break;
        case R.id.tuesday_label:
            day = 2;
            break;
        case R.id.wednesday_label:
            day = 4;
            break;
        case R.id.thursday_label:
            day = 8;
            break;
        case R.id.friday_label:
            day = 16;
            break;
        case R.id.saturday_label:
            day = 32;
            break;
        }
        // Example: with Sunday and Monday set (0x41), unchecking Monday gives 0x41 & ~1 = 0x40.
        // Checking Friday then gives 0x40 | 16 = 0x50.
        if (isChecked) {
            daysOfWeek |= day;
        } else {
            daysOfWeek &= ~day;
        }
    }

    @Override
    protected boolean canMoveToPreviousFragment() {

        // Commits the edited mask to the event just before leaving, so the settings fragment sees
        // the new days when it is notified.
        timedEvent.setDaysOfWeek(daysOfWeek);
        Fragment timeDaySettingsFragment = getFragmentManager()
                .findFragmentByTag("TimeAndDaySettings");
        // Notifies only when the fragment found under that tag is a TimeDaySettingsFragment.
        // Otherwise the change stays on the event alone.
        if (timeDaySettingsFragment != null
                && timeDaySettingsFragment instanceof TimeDaySettingsFragment) {
            ((TimeDaySettingsFragment) timeDaySettingsFragment)
                    .onTimedEventChanged(timedEvent);
        }

        // Back navigation is always allowed once the mask has been stored on the event.
        return true;
    }

    @Override
    protected void onResumeFocus() {

    }

}
