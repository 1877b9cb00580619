/*
 * A list row for scenes and schedules that shows a label, an icon, a comment line and optional
 * weekday markers. It forwards taps, long presses and switch changes to a SceneListListener,
 * tagged with the row's stored id. onFinishInflate looks up the child views and attaches one
 * shared click listener to the delete button and the front layout, so the setters only work after
 * inflation. The owner must call setListener before initDayofWeekViews, because that method asks
 * the listener for the row's TimedEvent. Every front-view and delete callback also dereferences
 * the listener. In EDIT mode a front tap goes to onEditClick, gated by a static flag on
 * SwipeListViewTouchListener; otherwise it goes to setLastSelectedView and then onItemClick.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.settings.LanguageSettingsFragment;
import com.belretec.somfy.view.swipelistview.SwipeListViewTouchListener;

import java.util.List;

public class SceneListAdapterView extends FrameLayout {
	/**
	 * Row key passed to every listener callback. It is set through setId(long), which overloads
	 * View.setId(int) and leaves the view id untouched.
	 */
	private long id;

	private LinearLayout frontLayout, daysOfWeekLyt;
	private SceneScheduleIconView icon;
	private TextView sLabel, myLinkNameTxt, commentsTxt, sceneScheduleTxt;
	private Spinner sceneScheduleSpinner;
	private View deleteBtn, scheduleIndicator;

	private SceneListListener listListener;
	private Switch scheduleOnOffSwitch;
	/**
	 * Decides how a front-view click is routed. It is reset to NORMAL on each inflate.
	 */
	private SceneListListener.Mode listMode;

	private float downX;

	private float upX;
	private View lastSelectedView;

	public SceneListAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SceneListAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SceneListAdapterView(Context context) {
		super(context);
	}

	/**
	 * Callbacks implemented by the list owner. The row also pulls its schedule data back through
	 * getScheduleTimedEvent.
	 */
	public interface SceneListListener {
		public enum Mode {
			NORMAL, EDIT;
		}

		public void onEditClick(long id);

		/**
		 * Called when an array item need to be removed.
		 * 
		 * @param id
		 *            the id of item to be removed
		 */
		public void onRemoveClick(long id, boolean deleteSchedule);

		public void onEnableDisableEvent(boolean isDisableEvent, long id);

		public void onLongPressView(View view, long id);

		public void setLastSelectedView(View v);

		public void hideDeleteBtnOnView();

		public void onItemClick(long id);

		public List<String> isScheduleEnabledForScene(long id);

		public TimedEvent getScheduleTimedEvent(long id);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child lookups below run once after inflation. Calling a setter before this point
		// would hit null fields.
		listMode = SceneListListener.Mode.NORMAL;
		deleteBtn = findViewById(R.id.delete_btn);
		sLabel = (TextView) findViewById(R.id.label_txt);
		scheduleIndicator = findViewById(R.id.schedule_indicator_img_lyt);
		icon = (SceneScheduleIconView) findViewById(R.id.icon_img_view);
		myLinkNameTxt = (TextView) findViewById(R.id.mylink_name_txt);
		commentsTxt = (TextView) findViewById(R.id.comments_txt);
		frontLayout = (LinearLayout) findViewById(R.id.front_view);
		daysOfWeekLyt = (LinearLayout) findViewById(R.id.scene_adapter_day_of_week_lyt);
		sceneScheduleTxt = (TextView) findViewById(R.id.schedule_name_label);
		sceneScheduleSpinner = (Spinner) findViewById(R.id.schedule_name_spinner);

		deleteBtn.setClickable(true);
		deleteBtn.setOnClickListener(clickListener);
		deleteBtn.setVisibility(View.VISIBLE);

		if (deleteBtn instanceof TextView) {
			// Only labels longer than 10 characters are considered for shrinking.
			if (((TextView) deleteBtn).getText().length() > 10) {
				float density = getResources().getDisplayMetrics().scaledDensity;
				// setTextSize takes sp, so the pixel size is divided by scaled density. For example, 32
				// px at scaled density 2 gives 16, and a match with the dimen drops it to 12.
				float textSize = ((TextView) deleteBtn).getTextSize() / density;
				// This is exact float equality, so the 4 sp reduction only happens when the
				// current size is exactly the delete_btn_txt_size dimen. Any other size is set
				// back unchanged.
				if (textSize == getResources().getDimensionPixelOffset(R.dimen.delete_btn_txt_size)/ density) {
					textSize -= 4;
				}
				((TextView) deleteBtn).setTextSize(textSize);
			}
		}
		// Shares clickListener with the delete button; onClick tells them apart by view id.
		frontLayout.setOnClickListener(clickListener);

		scheduleOnOffSwitch = (Switch) findViewById(R.id.schedule_on_off_switch);
		// The switch is optional in the layout. It stays hidden until showScheduleOnOfSwitch is
		// called.
		if (scheduleOnOffSwitch != null) {
			scheduleOnOffSwitch.setVisibility(View.GONE);
		}
		// Replaces whatever layout params the XML gave the front layout with MATCH_PARENT in both
		// directions and zero margins.
		setLayoutParams(0, 0);
		
		if (SomfyApplication.IS_TABLET){
			// if tablet add left and right margins to checkboxes
			View v = findViewById(R.id.monday_checkbox);
			// One LayoutParams instance is given to all seven day checkboxes, so each gets left 3
			// and right 5 raw pixels. A later change to lp would affect all of them.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();			
			lp.leftMargin = 3;
			lp.rightMargin = 5;
			v.setLayoutParams(lp);
			
			v = findViewById(R.id.tuesday_checkbox);			
			v.setLayoutParams(lp);
			
			v = findViewById(R.id.wednesday_checkbox);			
			v.setLayoutParams(lp);
			
			v = findViewById(R.id.thursday_checkbox);			
			v.setLayoutParams(lp);
			
			v = findViewById(R.id.friday_checkbox);			
			v.setLayoutParams(lp);
			
			v = findViewById(R.id.saturday_checkbox);			
			v.setLayoutParams(lp);
			
			v = findViewById(R.id.sunday_checkbox);			
			v.setLayoutParams(lp);
		}
			
	}

	public void setListener(SceneListListener listener) {
		this.listListener = listener;
	}

	/**
	 * Picks one of four backgrounds from mode and selection. Only the selected rows get a drawable
	 * selector; unselected rows get a plain colour.
	 */
	public void setListMode(SceneListListener.Mode mode, boolean isSelectedLvItem) {
		listMode = mode;
		if (listMode == SceneListListener.Mode.EDIT) {
			if (isSelectedLvItem) {
				frontLayout.setBackgroundResource(R.drawable.edit_listview_selector);
			} else {
				frontLayout.setBackgroundColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
			}
		} else {
			if (isSelectedLvItem) {
				frontLayout.setBackgroundResource(R.drawable.list_selector);
			} else {
				frontLayout.setBackgroundColor(Color.WHITE);
			}
		}
	}

	public void showScheduleOnOfSwitch() {
		scheduleOnOffSwitch.setVisibility(View.VISIBLE);
		scheduleOnOffSwitch.setOnCheckedChangeListener(checkedChangeListener);
	}

	/**
	 * Unlike the two-argument overload, the background here does not depend on mode: it follows
	 * only the package check. The label and comment text are also forced to white.
	 */
	public void setListMode(SceneListListener.Mode mode) {
		listMode = mode;
		if (getResources().getString(R.string.simu_package_name).equals(getContext().getPackageName())) {
			frontLayout.setBackgroundColor(getResources().getColor(R.color.simu_blue));
		} else {
			frontLayout.setBackgroundColor(getResources().getColor(R.color.tablet_bottom_tab_bg_clr));
		}
		sLabel.setTextColor(Color.WHITE);
		commentsTxt.setTextColor(Color.WHITE);
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setLabel(String label) {
		sLabel.setText(label);

	}

	/**
	 * A null list leaves the indicator as it was. An empty list hides it and a non-empty one shows
	 * it.
	 */
	public void setScheduleIndicatorVisibility(List<String> scheduleNames) {
		if (scheduleNames != null) {
			if (scheduleNames.isEmpty()) {
				scheduleIndicator.setVisibility(View.GONE);
			} else {
				scheduleIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setImageIconByType(int type) {
		icon.setIconResource(type);
	}

	public void setImageIcon(int resId) {
		icon.setImageResource(resId);
	}

	public void setDeviceNameLabel(String deviceName) {
		myLinkNameTxt.setVisibility(VISIBLE);
		myLinkNameTxt.setText(deviceName);
	}

	/**
	 * Any resId of zero or below hides the comment line instead of setting text.
	 */
	public void setCommentsLabel(int resId) {
		if (resId > 0) {
			commentsTxt.setVisibility(VISIBLE);
			commentsTxt.setText(resId);
		} else {
			commentsTxt.setVisibility(View.GONE);
		}
	}

	public void setCommentsLabel(String comments) {
		commentsTxt.setVisibility(View.VISIBLE);
		commentsTxt.setText(comments);
	}

	public void setIconMargin() {
		// The cast assumes the icon sits in a LinearLayout. With no params yet, the icon gets the
		// img_size square; otherwise it is shrunk to img_size_small. The left margin is applied in
		// both cases.
		LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) icon.getLayoutParams();
		if (parms == null) {
			parms = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.img_size),
					getResources().getDimensionPixelOffset(R.dimen.img_size));
		} else {
			int size = getResources().getDimensionPixelOffset(R.dimen.img_size_small);
			parms.width = size;
			parms.height = size;
		}
		parms.leftMargin = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		icon.setLayoutParams(parms);
	}

	public void initDayofWeekViews(long id) {
		// Needs setListener first. With no TimedEvent the row is left exactly as it was.
		TimedEvent timedEventScheduled = listListener.getScheduleTimedEvent(id);
		if (timedEventScheduled == null)
			return;
		int daysOfWeek = timedEventScheduled.getDaysOfWeek();
		commentsTxt.setVisibility(View.VISIBLE);
		int paddingValue = getContext().getResources().getDimensionPixelOffset(R.dimen.adapter_view_padding);
		if (!getContext().getPackageName().equals(getResources().getString(R.string.simu_package_name))) {
			// if device is not simu based then add padding to the text
			commentsTxt.setPadding(paddingValue, 0, 0, 0);
			daysOfWeekLyt.setPadding(paddingValue, 0, 0, 0);
		} else {
			//If the app language is either German or Polish or French then shrink the sun based
			//comment text.
			if((SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.GERMAN_LANGUAGE_CODE) 
					|| SomfyActivity.getCurrentAppLanguageCode(getResources()).equals("pl") 
					|| SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.FRENCH_LANGUAGE_CODE))
					&& (timedEventScheduled.isSunriseBased() || timedEventScheduled.isSunsetBased())
					&& SomfyApplication.isNormalScreen(getResources())
					&& (!SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.FRENCH_LANGUAGE_CODE)
							|| timedEventScheduled.isSunsetBased())){
				// Reached for German, Polish or French on a normal screen with a sun-based event.
				// The last clause excludes French sunrise events, so French only shrinks sunset
				// text.
				commentsTxt.setPadding(0, 0, 4, 0);
				commentsTxt.setTextSize(12.0f);
			}
		}
		// daysOfWeek is a bitmask, and zero means no day is set. The method shows the
		// not-scheduled text, hides the day row and returns before the switch is synced.
		if (daysOfWeek == 0) {
			commentsTxt.setText(com.belretec.somfy.R.string.time_day_not_scheduled);
			daysOfWeekLyt.setVisibility(View.GONE);
			return;
		}
		daysOfWeekLyt.setVisibility(View.VISIBLE);
		View v = findViewById(com.belretec.somfy.R.id.monday_checkbox);
		// The day markers are display-only; the selected state carries the value.
		v.setClickable(false);
		// The bits run from Monday at 1 to Sunday at 0x40. For example, 0x41 (65) selects Monday
		// and Sunday, and 0x1F (31) selects Monday to Friday.
		v.setSelected((daysOfWeek & 1) != 0);
		v = findViewById(com.belretec.somfy.R.id.tuesday_checkbox);
		v.setClickable(false);
		v.setSelected((daysOfWeek & 2) != 0);
		v = findViewById(com.belretec.somfy.R.id.wednesday_checkbox);
		v.setClickable(false);
		v.setSelected((daysOfWeek & 4) != 0);
		v = findViewById(com.belretec.somfy.R.id.thursday_checkbox);
		v.setClickable(false);
		v.setSelected((daysOfWeek & 8) != 0);
		v = findViewById(com.belretec.somfy.R.id.friday_checkbox);
		v.setClickable(false);
		v.setSelected((daysOfWeek & 0x10) != 0);
		v = findViewById(com.belretec.somfy.R.id.saturday_checkbox);
		v.setClickable(false);
		v.setSelected((daysOfWeek & 0x20) != 0);
		v = findViewById(com.belretec.somfy.R.id.sunday_checkbox);
		v.setClickable(false);
		v.setSelected((daysOfWeek & 0x40) != 0);
		// Removing and then re-adding moves Sunday to the end of the row. Repeating the call keeps
		// it last.
		if (SomfyApplication.isSimu(getContext().getPackageName())) {
			// sunday is shown last in the simu app
			((LinearLayout) findViewById(R.id.scene_adapter_day_of_week_lyt)).removeView(v);
			((LinearLayout) findViewById(R.id.scene_adapter_day_of_week_lyt)).addView(v);

		}
		if (scheduleOnOffSwitch != null) {
			// The listener is detached while setChecked runs, so syncing the stored state does not
			// report an enable or disable back through onEnableDisableEvent.
			scheduleOnOffSwitch.setOnCheckedChangeListener(null);
			scheduleOnOffSwitch.setChecked(timedEventScheduled.isEnabled());
			scheduleOnOffSwitch.setOnCheckedChangeListener(checkedChangeListener);
		}

		if (timedEventScheduled.isSunriseBased()) {

			// The signed offset is passed to the format string as an int, so a negative value such
			// as -15 is formatted as -15.
			short minutes = timedEventScheduled.getSunOffsetMin();
			if (minutes < 0) {
				commentsTxt.setText(getContext().getString(R.string.sunrise_min, (int) minutes));
			} else {
				commentsTxt.setText(getContext().getString(R.string.sunrise_min, (int) minutes));
			}

		} else if (timedEventScheduled.isSunsetBased()) {
			short minutes = timedEventScheduled.getSunOffsetMin();
			if (minutes < 0) {
				commentsTxt.setText(getContext().getString(R.string.sunset_min, (int) minutes));
			} else {
				commentsTxt.setText(getContext().getString(R.string.sunset_min, (int) minutes));
			}

		} else {
			// Events that are not sun-based show their clock time through the schedult_time
			// format.
			commentsTxt.setText(getContext().getString(R.string.schedult_time, timedEventScheduled.getTimeofDayString(getContext())));
		}

	}

	// enables listener from list to respond to long press
	public void setDragEnable(boolean isEnableLongPress) {
		// Passing false does not clear a long-press listener that was set earlier.
		if (isEnableLongPress) {
			frontLayout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The delete button is hidden before the long-press callback runs. Returning
					// true consumes the gesture, so no click follows it.
					if (listListener != null) {
						listListener.hideDeleteBtnOnView();
						listListener.onLongPressView(v, id);
					}
					return true;
				}
			});

		}
	}

	public void selectListItem(boolean selected) {
		// Only acts on lastSelectedView. Deselecting also drops the reference, so a later call
		// does nothing until it is set again.
		if (lastSelectedView != null) {
			if (selected) {
				lastSelectedView.setSelected(selected);
			} else {
				lastSelectedView.setSelected(selected);
				lastSelectedView = null;
			}

		}
	}

	private void setLayoutParams(int leftMargin, int rightMargin) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.topMargin = 0;
		params.bottomMargin = 0;
		params.leftMargin = leftMargin;
		params.rightMargin = rightMargin;
		frontLayout.setLayoutParams(params);
	}

	/**
	 * Reports the new checked state together with the row id whenever the switch is toggled by the
	 * user.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (listListener != null) {
				listListener.onEnableDisableEvent(isChecked, id);
			}

		}
	};

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// A delete tap always passes false for deleteSchedule.
			case R.id.delete_btn:
				listListener.onRemoveClick(id, false);
				break;
			case R.id.front_view:
				if (listMode == SceneListListener.Mode.EDIT) {
					// The flag is static and shared by every row. It is cleared here, so further
					// EDIT-mode front taps on any row are ignored until something sets it true
					// again.
					if (SwipeListViewTouchListener.isFrontviewEnabled) {
						SwipeListViewTouchListener.isFrontviewEnabled = false;
						listListener.onEditClick(id);
					}
				} else {
					// The tapped view is handed over before onItemClick, so the owner already
					// knows the selected view when it handles the click.
					listListener.setLastSelectedView(v);
					listListener.onItemClick(id);
				}

				break;
			}

		}
	};

}
