package com.belretec.somfy.view.fragment.rts;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;

/**
 * Wizard fragment that builds one page per key in appUpdateWelcomeWizardPageList. The
 * firmware-check page also reacts to online-device and update counts.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener, WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick, FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener, IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener, WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {

	/**
	 * Page keys, read by position. Only the keys compared in getUpdateWizard get an image; an
	 * unknown key yields a page with hidden buttons.
	 */
	private ArrayList<String> appUpdateWelcomeWizardPageList;

	private Device d;

	private int pageCount;

	/**
	 * -1 means not yet known; above 0 means devices with an update were found.
	 */
	private int updateFoundDeviceCount;

	Handler proxyCheckHandler;

	/**
	 * Value 1 enables the search-button visibility rules in setOpaqueView.
	 */
	private int wizardScreenType;

	/**
	 * Needs getView() to be non-null, since it wires buttons on the fragment's own view. An index
	 * outside the page list throws.
	 */
	private View getUpdateWizard(int arrayPosition) {
		View fragmentView = (View) getActivity().getLayoutInflater().inflate(R.layout.app_update_new_wizard_layout, null);
		Log.d("Test", "getUpdateWizard - step : " + arrayPosition);
		// Tablets only pad the page. Phones also show the page indicator and wire the step
		// buttons.
		if(SomfyApplication.IS_TABLET) {
			fragmentView.setPadding(0,40,0,40);
		}else{
			getView().findViewById(R.id.app_update_page_indicator_lyt).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.start_setup_wizard_previous_step_btn).setOnClickListener(this);
			getView().findViewById(R.id.start_setup_wizard_next_step_btn).setOnClickListener(this);
		}

		View upgradePageView = fragmentView;
		View firmwareUpdatePreviousImebut = upgradePageView.findViewById(R.id.firmware_upgrade_previous_btn);
		View firmwareUpdateNextImebut = upgradePageView.findViewById(R.id.firmware_upgrade_next_btn);
		// The layout may lack these buttons. Both start INVISIBLE, and each page shows only the
		// ones it needs.
		if( (firmwareUpdatePreviousImebut != null) ) {
			firmwareUpdatePreviousImebut.setVisibility(View.INVISIBLE);
			firmwareUpdatePreviousImebut.setOnClickListener(this);
		}

		if( (firmwareUpdateNextImebut != null) ) {
			firmwareUpdateNextImebut.setVisibility(View.INVISIBLE);
			firmwareUpdateNextImebut.setOnClickListener(this);
		}

		getView().findViewById(R.id.wizard_previous_btn).setOnClickListener(this);
		getView().findViewById(R.id.wizard_next_btn).setOnClickListener(this);

		// Hidden by default; only the firmware-check page shows it.
		upgradePageView.findViewById(R.id.app_update_firmware_update_btn_lyt).setVisibility(View.GONE);

		if(appUpdateWelcomeWizardPageList.get(arrayPosition).equals("welcome_wizard_initial_update_page")) {
			((ImageView)upgradePageView.findViewById(R.id.update_firmware)).setImageResource(R.drawable.update_screen_1);
			// The first page has no previous step, so only next is shown.
			if( (firmwareUpdateNextImebut != null) ) {
				firmwareUpdateNextImebut.setVisibility(View.VISIBLE);
			}
		}else if(appUpdateWelcomeWizardPageList.get(arrayPosition).equals("welcome_wizard_alexa_smart_home_skill_feature")) {
			((ImageView)upgradePageView.findViewById(R.id.update_firmware)).setImageResource(R.drawable.update_screen_2);
			if( (firmwareUpdatePreviousImebut != null) ) {
				firmwareUpdatePreviousImebut.setVisibility(View.VISIBLE);
			}
			if( (firmwareUpdateNextImebut != null) ) {
				firmwareUpdateNextImebut.setVisibility(View.VISIBLE);
			}
		}else if(appUpdateWelcomeWizardPageList.get(arrayPosition).equals("welcome_wizard_install_firmware_feature")) {
			((ImageView)upgradePageView.findViewById(R.id.update_firmware)).setImageResource(R.drawable.update_screen_3);
			if( (firmwareUpdatePreviousImebut != null) ) {
				firmwareUpdatePreviousImebut.setVisibility(View.VISIBLE);
			}
			if( (firmwareUpdateNextImebut != null) ) {
				firmwareUpdateNextImebut.setVisibility(View.VISIBLE);
			}
		}else if(appUpdateWelcomeWizardPageList.get(arrayPosition).equals("welcome_wizard_ifttt_feature")) {
			((ImageView)upgradePageView.findViewById(R.id.update_firmware)).setImageResource(R.drawable.update_screen_4);
			if( (firmwareUpdatePreviousImebut != null) ) {
				firmwareUpdatePreviousImebut.setVisibility(View.VISIBLE);
			}
			if( (firmwareUpdateNextImebut != null) ) {
				firmwareUpdateNextImebut.setVisibility(View.VISIBLE);
			}
		}else if(appUpdateWelcomeWizardPageList.get(arrayPosition).equals("welcome_wizard_about_ifttt_feature")) {
			((ImageView)upgradePageView.findViewById(R.id.update_firmware)).setImageResource(R.drawable.update_screen_5);
			if( (firmwareUpdatePreviousImebut != null) ) {
				firmwareUpdatePreviousImebut.setVisibility(View.VISIBLE);
			}
			if( (firmwareUpdateNextImebut != null) ) {
				firmwareUpdateNextImebut.setVisibility(View.VISIBLE);
			}
		}else if(appUpdateWelcomeWizardPageList.get(arrayPosition).equals("welcome_wizard_checl_for_fwu_update")) {
			((ImageView)upgradePageView.findViewById(R.id.update_firmware)).setImageResource(R.drawable.update_screen_6);
			upgradePageView.findViewById(R.id.app_update_firmware_update_btn_lyt).setVisibility(View.VISIBLE);

			boolean isProxy = false;

			if(getActivity() instanceof ServiceBoundedFragmentActivity) {
				isProxy = ((ServiceBoundedFragmentActivity) getActivity()).checkOnlineDeviceFound();
			}

			Log.d("Test", "getUpdateWizard - isProxy : " + isProxy +" updateFoundDeviceCount : " + updateFoundDeviceCount);

			if(!isProxy) {
				((Button)upgradePageView.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
			}

			// This runs after the label was set, so WelcomeScreen can keep try_again when offline.
			// With a count above 0 the label stays try_again. With a count of 0 or -1 the final
			// else overwrites it with lets_go.
			if(getActivity() instanceof WelcomeScreen) {
				isProxy = true;
			}

			// -1 means the update count is not known yet. Only on Home does this register for the
			// count and start a refresh with 60 * 1000 = 60000 as the second argument. On
			// WelcomeScreen the -1 case falls through to the branches below.
			if((updateFoundDeviceCount == -1) && !(getActivity() instanceof WelcomeScreen)){
				if (getActivity() instanceof Home) {
					((Home) getActivity()).setFirmwareWizardGetDevCountListener(this);
					((Home) getActivity()).refreshFirmwareDeviceList(true, 60 * 1000);

					if (!isProxy) {

						// When offline, the buttons replace the progress bar so the user can retry
						// or postpone.
						upgradePageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
						upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
					}
				}
			}else if(updateFoundDeviceCount > 0){
				upgradePageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
			}else if(!isProxy) {
				upgradePageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
			}else {
				upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
				upgradePageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				upgradePageView.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);

				((Button)upgradePageView.findViewById(R.id.firmware_update_btn)).setText(R.string.lets_go_txt);
				// Assumes the button sits in a LinearLayout. WRAP_CONTENT with weight 0 stops it
				// stretching once it is the only visible button.
				LinearLayout.LayoutParams firmwareUpdateBtnParams = (LinearLayout.LayoutParams) ((Button) upgradePageView.findViewById(R.id.firmware_update_btn)).getLayoutParams();
				if (firmwareUpdateBtnParams != null) {
					firmwareUpdateBtnParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					firmwareUpdateBtnParams.weight = 0;
					((Button) upgradePageView.findViewById(R.id.firmware_update_btn)).setLayoutParams(firmwareUpdateBtnParams);
				}
			}

			// Records the reminder, hides the wizard container, re-enables the Home sliding menu,
			// then removes the wizard fragment.
			upgradePageView.findViewById(R.id.firmware_update_remind_later_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					(new AlertDialog.Builder(22, 0L))
							.setTitle(R.string.message)
							.setMessage(R.string.firmware_update_reminder_not_now_alert_msg)
							.setPositiveButton(R.string.ok)
							.setFirmwareReminderAlert()
							.show(getFragmentManager(), "ALERT_DIALOG_TAG");
					((SomfyActivity)getActivity()).setFirmwareUpdateReminder();

					// The container exists only in some host activities.
					if( (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) ) {
						getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);

						if(getActivity() instanceof Home) {
							((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
						}
					}

					FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
				}
			});
			upgradePageView.findViewById(R.id.firmware_update_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button updateBtn = (Button) v;
					// The action is chosen by the button's current label, so the labels set while
					// building the page decide what a click does. Renaming those strings changes
					// the dispatch. Any other label opens the sub view.
					if(updateBtn.getText().toString().equals(getString(R.string.lets_go_txt))) {
						if((getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) ) {
							getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
						}
						FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
					}else if(updateBtn.getText().toString().equals(getString(R.string.try_again))) {

						if(updateFoundDeviceCount > 0) {
							upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);

							proxyCheckHandler = new Handler();
							// Shows the progress bar, then runs proxyCheckRunnable after 2 * 1000
							// = 2000 ms.
							proxyCheckHandler.postDelayed(proxyCheckRunnable, 2 * 1000);
						}else {
							int deviceCount = getService().getConfiguration().getDeviceCount();
							int upToDateDevCount = 0;
							if(getActivity() instanceof Home) {
								upToDateDevCount = ((Home)getActivity()).getUpToDateDeviceCount();
							}
							// Outside Home, upToDateDevCount stays 0, so the "all up to date"
							// alert shows only when the configuration holds no devices.
							if (upToDateDevCount != deviceCount) {
								upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);

								proxyCheckHandler = new Handler();
								proxyCheckHandler.postDelayed(proxyCheckRunnable, 2 * 1000);
							}else {
								(new AlertDialog.Builder(23, 0L))
										.setTitle(R.string.message)
										.setNegativeButton(R.string.ok)
										.setMessage(R.string.all_dev_up_to_date_alert_msg)
										.show(getChildFragmentManager(), "SetupWizardFragment");
							}
						}
					}else{
						// Swaps the pager for the sub view in the same fragment instead of adding
						// a new page.
						getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.GONE);
						getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.VISIBLE);
						((FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container)).addView(getSubView());
					}
				}
			});
		}

		return fragmentView;
	}

	/**
	 * Builds the "start update" view. Navigation, logo, hint image and remind-later controls are
	 * hidden, and both buttons read go.
	 */
	private View getSubView() {
		View subView = (View) getActivity().getLayoutInflater().inflate(R.layout.app_update_page_view, null);

		if(SomfyApplication.IS_TABLET) {
			subView.setPadding(0,40,0,40);
		}

		subView.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);
		subView.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.INVISIBLE);
		subView.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);
		subView.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.VISIBLE);
		subView.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((TextView) subView.findViewById(R.id.firmware_upgrade_message_txt)).getLayoutParams();
		params.height = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
		// Weights 1.5 and 1 set how the message and hint texts divide the column height.
		params.weight = 1.5f;

		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) ((TextView) subView.findViewById(R.id.firmware_upgrade_hint_txt)).getLayoutParams();
		params1.height = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
		params1.weight = 1f;

		((TextView) subView.findViewById(R.id.firmware_upgrade_hint_txt)).setGravity(Gravity.CENTER);
		((TextView) subView.findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.firmware_start_update_title_txt);
		((TextView) subView.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.firmware_start_update_hint_txt);

		subView.findViewById(R.id.firmware_update_remind_sub_txt).setVisibility(View.GONE);
		subView.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);
		((Button)subView.findViewById(R.id.firmware_update_go_btn)).setText(R.string.go_txt);
		((Button)subView.findViewById(R.id.firmware_update_btn)).setText(R.string.go_txt);

		LinearLayout.LayoutParams firmwareUpdateBtnParams = (LinearLayout.LayoutParams) ((Button)subView.findViewById(R.id.firmware_update_go_btn)).getLayoutParams();

		firmwareUpdateBtnParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		firmwareUpdateBtnParams.weight = 0;

		((LinearLayout) subView.findViewById(R.id.firmware_update_btn_lyt)).setPadding(0,15,0,45);

		((Button)subView.findViewById(R.id.firmware_update_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());

				// getActivity() is null once the fragment is detached, so it is checked after the
				// wizard fragment is removed.
				if(getActivity() != null) {

					if (getActivity() != null) {
						if (getActivity() instanceof Home) {
							((Home) getActivity()).slidingmenu.getMenu().findViewById(R.id.update_btn).performClick();
						}else if(getActivity() instanceof WelcomeScreen) {
							if((getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) ) {
								getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
							}
						}
					}
				}
			}
		});

		LinearLayout.LayoutParams firmwareUpdateBtnParams2 = (LinearLayout.LayoutParams) ((Button)subView.findViewById(R.id.firmware_update_btn)).getLayoutParams();
		if (firmwareUpdateBtnParams2 != null) {
			firmwareUpdateBtnParams2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			firmwareUpdateBtnParams2.weight = 0;

			((Button) subView.findViewById(R.id.firmware_update_btn)).setLayoutParams(firmwareUpdateBtnParams2);
		}

		return subView;
	}

	private void setOpaqueView() {
		// Can run before the view exists or after it is destroyed.
		if(getView() == null) return;

		int currentPosition = ((ViewPager)getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();

		int childCount = ((ViewPager)getView().findViewById(R.id.setup_wizard_view_pager)).getChildCount();

		for(int i = 0; i < childCount; i++) {
			View pageView = ((ViewPager)getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(i);

			if(SomfyApplication.IS_TABLET) {
				// Pager children are not kept in position order, so each page's id must equal its
				// pager position. On tablet, every page except the current one is dimmed to half
				// alpha.
				if (pageView.getId() == currentPosition) {
					pageView.setAlpha(1.0f);
				} else {
					pageView.setAlpha(0.5f);
				}
			}

			if(wizardScreenType == 1) {
				if(isWifiConnectedtoSoftAp()) {
					pageView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);
				}else{
					// Without a soft AP connection, the search button is hidden on the first two
					// pages (ids 0 and 1). Tablet uses GONE to drop its space; phone uses
					// INVISIBLE to keep the layout steady.
					if (pageView.getId() <= 1) {
						if (SomfyApplication.IS_TABLET) {
							pageView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.GONE);
						} else {
							pageView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}

		if(SomfyApplication.IS_TABLET) {
			// The next-step button is hidden on the last page. With pageCount 4, positions run
			// 0..3 and it hides at 3.
			if (currentPosition < (pageCount - 1)) {
				getView().findViewById(R.id.start_setup_wizard_next_step_btn).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.start_setup_wizard_next_step_btn).setVisibility(View.INVISIBLE);
			}
		}
	}

}
