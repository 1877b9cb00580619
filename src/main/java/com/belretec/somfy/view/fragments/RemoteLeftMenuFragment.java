/*
 * Builds the app's left navigation menu. Each entry gets a FragmentHolder tag name and the menu
 * background, plus a click handler that asks FragmentHolder to replace the main content and moves
 * the highlight to the clicked view only if that call returns true. The instance field
 * lastSelectedOption tracks the highlighted entry, and the static selectedMenuTag records the tag
 * last chosen. setSelectedMenuOption lets the hosting Home activity pick an entry by tag and keeps
 * its bottom tab bar in step. Between onResume and onStop the fragment is Home's firmware listener
 * and updates a count badge.
 */
package com.belretec.somfy.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.components.VersionBasedDrawables;

/**
 * This class is used to show home menu
 *
 */
public class RemoteLeftMenuFragment extends Fragment implements Home.FirmwareCountChangeListener {

	/**
	 * Static, so the remote and scene entries of the most recently created menu view can be
	 * reached without an instance; each onCreateView overwrites them.
	 */
	public static LinearLayout remote_btn;
	public static LinearLayout scene_btn;
	/**
	 * The entry currently drawn as selected. Click handlers and setSelectedMenuOption clear its
	 * selected state before replacing it, so at most one entry is highlighted by these paths;
	 * AlexaLoginClickListener reaches it through package access.
	 */
	View lastSelectedOption;
	/**
	 * Name of the FragmentTags value last opened from this menu. It is static, so it outlives the
	 * view and is shared by all instances; null means nothing has been chosen since the last
	 * onCreate or onDestroy.
	 */
	public static String selectedMenuTag;
	public static boolean SHOW_MENU = false;
	/**
	 * Bottom tab positions selected when the scene or schedule entry is chosen. This class only
	 * reads them, so they stay 0, the same index the remote entry uses, until something assigns
	 * them.
	 */
	public static int BOTTOM_TAB_SCENE_INDEX;
	public static int BOTTOM_TAB_SCHEDULE_INDEX;

	public RemoteLeftMenuFragment()
	{}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Clear the shared tag so a fresh menu does not report a choice made under an earlier
		// instance.
		RemoteLeftMenuFragment.selectedMenuTag = null;
	}

	@Override
	public void onResume()
	{
		// Registers for firmware count callbacks while resumed; onStop passes null to drop the
		// registration. The hosting activity must be Home, or the cast fails.
		super.onResume();
		((Home) (getActivity())).setFirmwareCountChangeListener(this);

	}

	@Override
	public void onStop()
	{
		super.onStop();
		((Home) (getActivity())).setFirmwareCountChangeListener(null);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Reset again so no stale tag remains once this menu is gone.
		RemoteLeftMenuFragment.selectedMenuTag = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Inflated without a parent, so no container supplies layout params for the root at this
		// point.
		View view = inflater.inflate(R.layout.home_left_menu, null);

		remote_btn = (LinearLayout) view.findViewById(R.id.remote_btn);
		scene_btn = (LinearLayout) view.findViewById(R.id.scene_btn);
		// The remote entry is the initial highlight; it is marked selected further down, before
		// any click.
		lastSelectedOption = remote_btn;

		((TextView) view.findViewById(R.id.version_name_txt)).setText(SomfyApplication.getAppVersionName(getActivity()));

		// The badge background must be a GradientDrawable or this cast fails. Its colour is the
		// tablet tab colour unless the Simu branch below replaces it.
		GradientDrawable firmware_count_indicatior_backgound = (GradientDrawable) view.findViewById(R.id.left_menu_firmware_update_device_count_txt).getBackground();
		firmware_count_indicatior_backgound.setColor(getResources().getColor(R.color.tablet_bottom_tab_bg_clr));

		// Simu builds recolour the section headers, the demo-exit and send-logs entries, and the
		// badge. Other builds only set the version label's bottom padding, 7 px on tablets and 10
		// px otherwise.
		if (SomfyApplication.isSimu(getActivity().getPackageName())) {

			int color = getResources().getColor(R.color.simu_blue);
			view.findViewById(R.id.menu_control_txt).setBackgroundColor(color);
			view.findViewById(R.id.menu_settings_txt).setBackgroundColor(color);

			view.findViewById(R.id.exit_demo_mode_btn).setBackgroundColor(color);
			view.findViewById(R.id.send_logs).setBackgroundColor(color);

			firmware_count_indicatior_backgound.setColor(color);
		}
		else if (SomfyApplication.IS_TABLET) {
			((TextView) view.findViewById(R.id.version_name_txt)).setPadding(0, 0, 0, 7);
		}
		else {
			((TextView) view.findViewById(R.id.version_name_txt)).setPadding(0, 0, 0, 10);
		}

		lastSelectedOption.setSelected(true);

		// The tag is the FragmentTags name that setSelectedMenuOption looks up with
		// findViewWithTag; the tagged entries below follow the same pattern.
		view.findViewById(R.id.remote_btn).setTag(FragmentHolder.FragmentTags.DeviceFragment.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.remote_btn));
		view.findViewById(R.id.remote_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// A false result from setFragment returns before the highlight is touched, so a
				// refused navigation leaves the previous entry selected and selectedMenuTag
				// unchanged.
				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.DeviceFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}

				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);

				}
				// Move the highlight, remember the tag and select bottom tab 0, so the menu and
				// the tab bar agree.
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
				selectedMenuTag = FragmentHolder.FragmentTags.DeviceFragment.name();
				((Home) getActivity()).tabHolder.setSelectedTabIndex(0);

			}
		});

		view.findViewById(R.id.scene_btn).setTag(FragmentHolder.FragmentTags.SceneFragment.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.scene_btn));
		view.findViewById(R.id.scene_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.SceneFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
				// Same flow as the remote entry, but the bottom tab is synced to
				// BOTTOM_TAB_SCENE_INDEX.
				selectedMenuTag = FragmentHolder.FragmentTags.SceneFragment.name();
				((Home) getActivity()).tabHolder.setSelectedTabIndex(BOTTOM_TAB_SCENE_INDEX);
			}
		});

		view.findViewById(R.id.schedule_btn).setTag(FragmentHolder.FragmentTags.ScheduleFragment.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.schedule_btn));
		view.findViewById(R.id.schedule_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.ScheduleFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
					lastSelectedOption = lastSelectedOption;
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
				// Same flow again, syncing the bottom tab to BOTTOM_TAB_SCHEDULE_INDEX.
				selectedMenuTag = FragmentHolder.FragmentTags.ScheduleFragment.name();
				((Home) getActivity()).tabHolder.setSelectedTabIndex(BOTTOM_TAB_SCHEDULE_INDEX);
			}
		});
		
		// The safety instructions entry exists only in Simu builds, and its click leaves the
		// bottom tab alone. Elsewhere it is removed from the layout with GONE and gets no handler.
		if(SomfyApplication.isSimu(getActivity().getPackageName())){
			view.findViewById(R.id.safety_instruction_btn).setTag(FragmentHolder.FragmentTags.SafetyInstructionFragment.name());
			setBackgroudColor(getActivity(), view.findViewById(R.id.safety_instruction_btn));
			view.findViewById(R.id.safety_instruction_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.SafetyInstructionFragment, false, FragmentHolder.ActionType.replace, true) == false) {
						return;
					}
					if (lastSelectedOption != null) {
						lastSelectedOption.setSelected(false);
					}
					lastSelectedOption = v;
					lastSelectedOption.setSelected(true);
					selectedMenuTag = FragmentHolder.FragmentTags.SafetyInstructionFragment.name();
				}
			});
		}else{
			view.findViewById(R.id.safety_instruction_btn).setVisibility(View.GONE);
		}

		view.findViewById(R.id.info_btn).setTag(FragmentHolder.FragmentTags.InfoMyLinkFragment.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.info_btn));
		view.findViewById(R.id.info_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// check if wifi connected to soft ap or not.
				if (((Home) getActivity()).isWifiConnectedtoSoftAp()) {

					// While the phone is on the device's setup access point, this entry is
					// blocked. An alert is shown through the child fragment manager, and nothing
					// is navigated or highlighted.
					AlertDialog.Builder builder = new AlertDialog.Builder();
					builder.setTitle(R.string.message);
					builder.setMessage(R.string.functionality_unavailable_in_setup_mode);
					builder.setPositiveButton(R.string.ok);
					builder.show(getChildFragmentManager(), "MENU_ALERT_DIALOG");
					return;
				}

				// When Home returns a device id, the info screen opens directly with that id
				// passed as a long. Otherwise Home shows a chooser with request code 1, and a
				// false result aborts.
				DeviceID deviceID = ((Home) getActivity()).getSingleDeviceID();
				if (deviceID != null) {
					Bundle args = new Bundle();
					args.putLong("info_device_id", deviceID.toLong());
					args.putBoolean("Args_Is_Single_Device", true);
					if (FragmentHolder.setFragment(getActivity(), args, FragmentHolder.FragmentTags.InfoMyLinkFragment, false, FragmentHolder.ActionType.replace, true) == false) {
						return;
					}
					// Only the direct path records selectedMenuTag; the chooser path highlights
					// the entry but leaves the tag as it was.
					selectedMenuTag = FragmentHolder.FragmentTags.InfoMyLinkFragment.name();
				}
				else {
					if (((Home) getActivity()).openWrtsiChooser(R.string.select_mylink, 1, null, false) == false) {
						return;
					}
				}

				// Reached only after either path succeeded.
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
			}
		});

		view.findViewById(R.id.edit_btn).setTag(FragmentHolder.FragmentTags.WrtsiEditScreen.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.edit_btn));
		view.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same two paths as the info entry. The direct screen gets WrtsiReqCode 3 in its
				// arguments, and the chooser gets request code 4.
				DeviceID deviceID = ((Home) getActivity()).getSingleDeviceID();
				if (deviceID != null) {
					Bundle args = new Bundle();
					args.putInt("WrtsiReqCode", 3);
					args.putLong("info_device_id", deviceID.toLong());
					args.putBoolean("Args_Is_Single_Device", true);
					if (FragmentHolder.setFragment(getActivity(), args, FragmentHolder.FragmentTags.WrtsiEditScreen, false, FragmentHolder.ActionType.replace, true) == false) {
						return;
					}
					selectedMenuTag = FragmentHolder.FragmentTags.WrtsiEditScreen.name();
				}
				else {
					if (((Home) getActivity()).openWrtsiChooser(R.string.select_mylink, 4, null, false) == false) {
						return;
					}
				}

				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
			}
		});

		view.findViewById(R.id.mobile_pin_btn).setTag(FragmentHolder.FragmentTags.MobilePinFragment.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.mobile_pin_btn));
		view.findViewById(R.id.mobile_pin_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// check if wifi connected to soft ap or not.
				if (((Home) getActivity()).isWifiConnectedtoSoftAp()) {

					// Blocked on the setup access point exactly like the info entry.
					AlertDialog.Builder builder = new AlertDialog.Builder();
					builder.setTitle(R.string.message);
					builder.setMessage(R.string.functionality_unavailable_in_setup_mode);
					builder.setPositiveButton(R.string.ok);
					builder.show(getChildFragmentManager(), "MENU_ALERT_DIALOG");
					return;
				}

				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.MobilePinFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}
				selectedMenuTag = FragmentHolder.FragmentTags.MobilePinFragment.name();
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
			}
		});

		view.findViewById(R.id.update_btn).setTag(FragmentHolder.FragmentTags.UpdateFirmwareFragment.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.update_btn));
		view.findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.UpdateFirmwareFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}

				selectedMenuTag = FragmentHolder.FragmentTags.UpdateFirmwareFragment.name();
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
			}
		});

		// On tablets the tag is overwritten with StartSetupWizardFragment, which is what the click
		// opens, so only there can setSelectedMenuOption find this entry by that name.
		view.findViewById(R.id.add_btn).setTag(FragmentHolder.FragmentTags.AddMyLinkFragment.name());
		if(SomfyApplication.IS_TABLET){
			view.findViewById(R.id.add_btn).setTag(FragmentHolder.FragmentTags.StartSetupWizardFragment.name());
		}
		setBackgroudColor(getActivity(), view.findViewById(R.id.add_btn));
		view.findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The wizard is always started with WrtsiReqCode 1 and wizard type 1, on any
				// device.
				Bundle bundle = new Bundle();
				bundle.putInt("WrtsiReqCode", 1);
				bundle.putInt("Args_Rts_Program_Wizard_Type", 1);
				if (FragmentHolder.setFragment(getActivity(), bundle, FragmentHolder.FragmentTags.StartSetupWizardFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}
				selectedMenuTag = FragmentHolder.FragmentTags.StartSetupWizardFragment.name();
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
			}
		});

		// Restore is hidden but still tagged and wired, so making it visible is enough for it to
		// work.
		view.findViewById(R.id.restore_btn).setVisibility(View.GONE);
		view.findViewById(R.id.restore_btn).setTag(FragmentHolder.FragmentTags.RestoreMyLinkFragment.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.restore_btn));
		view.findViewById(R.id.restore_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.RestoreMyLinkFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}
				selectedMenuTag = FragmentHolder.FragmentTags.RestoreMyLinkFragment.name();
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
			}
		});

		view.findViewById(R.id.send_logs).setTag(FragmentHolder.FragmentTags.SendLogsFragment.name());
		setBackgroudColor(getActivity(), view.findViewById(R.id.remote_btn));
		((TextView) view.findViewById(R.id.send_logs)).setTextColor(new VersionBasedDrawables.GetDrawables(getActivity()).getTextColor());

		view.findViewById(R.id.send_logs).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.SendLogsFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}

				// Unlike the other entries, this one shows the activity's progress bar if the
				// activity supports one. It also only clears the old highlight without
				// highlighting itself, which leaves lastSelectedOption on a deselected view.
				if (getActivity() instanceof ProgressShowable) {
					((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
				}
				selectedMenuTag = FragmentHolder.FragmentTags.SendLogsFragment.name();
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
			}
		});

		view.findViewById(R.id.language_btn).setTag(FragmentHolder.FragmentTags.LanguageSettingsFragment.name());
		// The language entry is hidden and then shown again in the same pass, so it ends up
		// visible.
		view.findViewById(R.id.language_btn).setVisibility(View.GONE);
		setBackgroudColor(getActivity(), view.findViewById(R.id.language_btn));
		view.findViewById(R.id.language_btn).setVisibility(View.VISIBLE);
		
		view.findViewById(R.id.language_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.LanguageSettingsFragment, false, FragmentHolder.ActionType.replace, true) == false) {
					return;
				}
				selectedMenuTag = FragmentHolder.FragmentTags.LanguageSettingsFragment.name();
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
			}
		});

		// Any touch reaching this listener on the menu's main layout toggles Home's sliding menu.
		// Returning false leaves the event unconsumed, so normal touch handling still runs.
		view.findViewById(R.id.Remote_main_lyt).setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				((Home) getActivity()).slidingmenu.toggle();
				return false;
			}
		});

		// The demo-exit entry stays hidden unless the app is in demo mode. In demo mode it and the
		// send-logs entry get text size 15 on normal or large screens and 18 otherwise, and a
		// click asks Home to leave demo mode.
		view.findViewById(R.id.exit_demo_mode_btn).setVisibility(View.GONE);
		if (SomfyApplication.isAppInDemoMode()) {

			if (SomfyApplication.isNormalScreen(getResources()) || SomfyApplication.isLargeScreen(getResources())) {
				((TextView) view.findViewById(R.id.exit_demo_mode_btn)).setTextSize(15);
				((TextView) view.findViewById(R.id.send_logs)).setTextSize(15);
			}
			else {
				((TextView) view.findViewById(R.id.exit_demo_mode_btn)).setTextSize(18);
				((TextView) view.findViewById(R.id.send_logs)).setTextSize(18);
			}
			((TextView) view.findViewById(R.id.exit_demo_mode_btn)).setTextColor(new VersionBasedDrawables.GetDrawables(getActivity()).getTextColor());
			view.findViewById(R.id.exit_demo_mode_btn).setVisibility(View.VISIBLE);
			view.findViewById(R.id.exit_demo_mode_btn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((Home) getActivity()).exitFromDemoMode();
				}
			});
		}

		// Integration starts visible; setIntegerationButtonVisibility can hide it once the view
		// exists.
		view.findViewById(R.id.rtx_integeration_btn).setTag(FragmentHolder.FragmentTags.IntegrationSelectFlatformFragment.name());
		view.findViewById(R.id.rtx_integeration_btn).setVisibility(View.VISIBLE);
		setBackgroudColor(getActivity(), view.findViewById(R.id.rtx_integeration_btn));
		view.findViewById(R.id.rtx_integeration_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.IntegrationSelectFlatformFragment, false, FragmentHolder.ActionType.replace, true) == false) {

					return;
				}
				selectedMenuTag = FragmentHolder.FragmentTags.IntegrationSelectFlatformFragment.name();
				if (lastSelectedOption != null) {
					lastSelectedOption.setSelected(false);
				}
				lastSelectedOption = v;
				lastSelectedOption.setSelected(true);
			}
		});

		// The Alexa entry is hidden and gets no handler here.
		view.findViewById(R.id.alexa_btn).setVisibility(View.GONE);

		// Privacy policy and help are untagged. They open a web page through ACTION_VIEW and never
		// change the highlight or selectedMenuTag.
		setBackgroudColor(getActivity(), view.findViewById(R.id.privacy_policy_btn));
		view.findViewById(R.id.privacy_policy_btn).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.vendor.example/privacy-policy"));
				startActivity(intent);


			}
		});

		setBackgroudColor(getActivity(), view.findViewById(R.id.help_btn));
		view.findViewById(R.id.help_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.vendor.example/products/controls/faq"));
				startActivity(intent);

			}
		});

		return view;
	}

	/**
	 * Gives a view the menu item background from VersionBasedDrawables. From API 16 it uses
	 * setBackground, and below that the deprecated setBackgroundDrawable, hence the suppressed
	 * warning.
	 */
	@SuppressWarnings("deprecation")
	private static void setBackgroudColor(Context context, View view)
	{

		Drawable d = new VersionBasedDrawables.GetDrawables(context).getMenuItemBgColor();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			view.setBackground(d);
		}
		else {

			view.setBackgroundDrawable(d);
		}

	}

	/**
	 * This method is used to set selected menu option
	 *
	 * @param tag
	 *            Tag with which corresponding view can be found
	 */
	public void setSelectedMenuOption(String tag)
	{

		// Needs an existing view, because getView() is dereferenced, and a non-null tag. An
		// unknown tag leaves nothing highlighted and lastSelectedOption null. For example, the
		// SceneFragment name highlights scene_btn and selects tab BOTTOM_TAB_SCENE_INDEX;
		// selectedMenuTag is not changed here.
		if (lastSelectedOption != null) {
			lastSelectedOption.setSelected(false);
		}
		lastSelectedOption = getView().findViewWithTag(tag);
		if (lastSelectedOption != null) {
			lastSelectedOption.setSelected(true);
		}
		// Keep the bottom tab selection in sync with the menu option
		if (tag.equals(FragmentHolder.FragmentTags.DeviceFragment.name())) {
			((Home) getActivity()).tabHolder.setSelectedTabIndex(0);
		}
		else if (tag.equals(FragmentHolder.FragmentTags.SceneFragment.name())) {
			((Home) getActivity()).tabHolder.setSelectedTabIndex(BOTTOM_TAB_SCENE_INDEX);
		}
		else if (tag.equals(FragmentHolder.FragmentTags.ScheduleFragment.name())) {
			((Home) getActivity()).tabHolder.setSelectedTabIndex(BOTTOM_TAB_SCHEDULE_INDEX);
		}
	}

	/**
	 * Reloads the menu labels from resources after a language change; getView() must be non-null.
	 */
	public void onLangaugechanged()
	{

		((TextView) getView().findViewById(R.id.menu_control_txt)).setText(R.string.control);
		((TextView) getView().findViewById(R.id.remote_menu_txt)).setText(R.string.remote);
		((TextView) getView().findViewById(R.id.scene_menu_txt)).setText(R.string.scenes);
		((TextView) getView().findViewById(R.id.schedule_menu_txt)).setText(R.string.schedule_menu_title);
		((TextView) getView().findViewById(R.id.menu_settings_txt)).setText(R.string.mylinksettings_txt);
		((TextView) getView().findViewById(R.id.info_menu_txt)).setText(R.string.info);
		((TextView) getView().findViewById(R.id.edit_menu_txt)).setText(R.string.edit_txt);
		((TextView) getView().findViewById(R.id.pin_update_menu_txt)).setText(R.string.mobile_pin);
		((TextView) getView().findViewById(R.id.update_menu_txt)).setText(R.string.update_txt);
		((TextView) getView().findViewById(R.id.add_menu_txt)).setText(R.string.add_txt);
		((TextView) getView().findViewById(R.id.restore_menu_txt)).setText(R.string.restore_txt);
		((TextView) getView().findViewById(R.id.language_menu_txt)).setText(R.string.language);
		((TextView) getView().findViewById(R.id.send_logs)).setText(R.string.send_app_logs);
		((TextView) getView().findViewById(R.id.exit_demo_mode_btn)).setText(R.string.exit_demo_mode);
		((TextView) getView().findViewById(R.id.safety_instruction_menu_txt)).setText(R.string.safety_insrtuctions_txt);
		((TextView)getView().findViewById(R.id.privacy_policy_txt)).setText(R.string.privacy_policy);
		((TextView)getView().findViewById(R.id.help_txt)).setText(R.string.help_txt);
		
		// Only non-Simu builds relabel Home's bottom tabs.
		if (!SomfyApplication.isSimu(getActivity().getPackageName())) {
			// set text in bottom tab
			((TextView) getActivity().findViewById(R.id.remote_bottom_tab)).setText(getString(R.string.remote));
			((TextView) getActivity().findViewById(R.id.scene_bottom_tab)).setText(getString(R.string.scenes));
			// The schedule tab is looked up and null-checked first, since the activity layout may
			// not contain it.
			if (((TextView) getActivity().findViewById(R.id.schedule_bottom_tab)) != null) {
				((TextView) getActivity().findViewById(R.id.schedule_bottom_tab)).setText(getString(R.string.schedule_menu_title));
			}
		}
	}

	/**
	 *
	 * @param visibility
	 *            Visibility of view
	 */
	public void setIntegerationButtonVisibility(boolean visibility)
	{
		// GONE rather than INVISIBLE, so the hidden entry takes no space; the view must exist.
		getView().findViewById(R.id.rtx_integeration_btn).setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public void setAlexaButtonVisibility(boolean visibility){
	}
	
	@Override
	public void onFimwareDeviceCountChanged(int count)
	{
		// Ignores callbacks that arrive while the fragment has no view. A positive count, say 3,
		// hides the spinner and shows "3" in the badge. Zero or less hides the badge but leaves
		// the spinner's visibility unchanged.
		if (getView() != null) {
			if (count > 0) {
				((ProgressBar) getView().findViewById(R.id.left_menu_firmware_update_dev_count_progress)).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.left_menu_firmware_update_device_count_txt)).setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.left_menu_firmware_update_device_count_txt)).setText(count + "");
			}
			else {
				((TextView) getView().findViewById(R.id.left_menu_firmware_update_device_count_txt)).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStartFirmwareColaInfoCmd()
	{
		// Runs when a firmware info request starts: it shows the spinner in place of the badge
		// until a count arrives.
		if (getView() != null) {
			((ProgressBar) getView().findViewById(R.id.left_menu_firmware_update_dev_count_progress)).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.left_menu_firmware_update_device_count_txt)).setVisibility(View.GONE);
		}
	}
}
