package com.belretec.somfy.view.fragment.rts;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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

public class SetupWizardFragment extends SomfyFragments implements
		View.OnClickListener, WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick,
		FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener,
		IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener,
		WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener,
		WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {

	/**
	 * Holds the page keys in display order. The position passed to getAppUpdateWizard indexes this
	 * list.
	 */
	private ArrayList<String> appUpdateWelcomeWizardPageList;

	private Device d;
	/**
	 * A value of -1 means the count is not known yet, and greater than 0 means updates were found.
	 * It decides which buttons the check page shows.
	 */
	private int updateFoundDeviceCount;
	/**
	 * A new Handler is created on each retry tap that starts a delayed proxy check.
	 */
	Handler proxyCheckHandler;
	
	/**
	 * Builds one wizard page for the key at position in appUpdateWelcomeWizardPageList. The key
	 * must match one of the literals below exactly as written, or the page keeps only the shared
	 * setup and the layout's own text.
	 */
	private View getAppUpdateWizard(int position) {
		// The page is inflated with no parent. On tablets it gets 40 px of padding at the top and
		// bottom.
		final View firstPage = getActivity().getLayoutInflater().inflate(
				R.layout.app_update_page_view, null);
		if (SomfyApplication.IS_TABLET)
			firstPage.setPadding(0, 40, 0, 40);

		// Both navigation buttons start hidden and share this fragment's click handler. Each
		// branch then shows only the ones its page uses.
		firstPage.findViewById(R.id.firmware_upgrade_previous_btn)
				.setVisibility(View.INVISIBLE);
		firstPage.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(
				View.INVISIBLE);
		firstPage.findViewById(R.id.firmware_upgrade_previous_btn)
				.setOnClickListener(this);
		firstPage.findViewById(R.id.firmware_upgrade_next_btn)
				.setOnClickListener(this);

		if (appUpdateWelcomeWizardPageList.get(position).equals(
				"welcome_wizard_initial_page")) {
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
					.setText(R.string.firmware_upgrade_title_txt_1);
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
					.setText(R.string.firmware_upgrade_hint_txt_1);

			firstPage.findViewById(R.id.firmware_upgrade_logo_img)
					.setVisibility(View.VISIBLE);

			if (SomfyApplication.isSimu(getActivity().getPackageName())) {
				((ImageView) firstPage
						.findViewById(R.id.firmware_upgrade_logo_img))
						.setImageResource(R.drawable.simu_label_img);

			}
			// The hint image is hidden on the first page, so the message and hint split the height
			// equally (weight 1 each).
			firstPage.findViewById(R.id.firmware_upgrade_hint_image_lyt)
					.setVisibility(View.GONE);
			((LinearLayout.LayoutParams) ((TextView) firstPage
					.findViewById(R.id.firmware_upgrade_message_txt))
					.getLayoutParams()).weight = 1;
			((LinearLayout.LayoutParams) ((TextView) firstPage
					.findViewById(R.id.firmware_upgrade_hint_txt))
					.getLayoutParams()).weight = 1;
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
					.setPadding(15, 15, 15, 0);
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
					.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

			firstPage.findViewById(R.id.firmware_upgrade_next_btn)
					.setVisibility(View.VISIBLE);

			// The action buttons are made invisible rather than gone, so they keep their space and
			// the layout matches the check page.
			firstPage.findViewById(R.id.firmware_update_btn_lyt).setVisibility(
					View.INVISIBLE);

			firstPage.findViewById(R.id.firmware_update_remind_later_btn)
					.setVisibility(View.GONE);
			firstPage.findViewById(R.id.firmware_update_btn).setVisibility(
					View.GONE);
			firstPage.findViewById(R.id.firmware_update_go_btn).setVisibility(
					View.INVISIBLE);
			firstPage.findViewById(R.id.firmware_update_remind_sub_txt)
					.setVisibility(View.GONE);
		} else if (appUpdateWelcomeWizardPageList.get(position).equals(
				"welcome_wizard_checl_for_fwu_update")) {
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
					.setText(R.string.firmware_upgrade_title_txt_6);
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
					.setText(R.string.firmware_upgrade_hint_txt_6);

			firstPage.findViewById(R.id.firmware_upgrade_logo_img)
					.setVisibility(View.GONE);
			firstPage.findViewById(R.id.firmware_update_btn_lyt)
					.setVisibility(View.VISIBLE);

			firstPage.findViewById(R.id.firmware_upgrade_hint_image_lyt)
					.setVisibility(View.GONE);


			firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.INVISIBLE);
			firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);

     	   // The value stays false unless the host is a ServiceBoundedFragmentActivity, so other
     	   // hosts always get the non-proxy layout.
     	   boolean isProxy = false;

     	  if (getActivity() instanceof ServiceBoundedFragmentActivity)
     		  isProxy   = ((ServiceBoundedFragmentActivity)getActivity()).checkOnlineDeviceFound();
     	  
     	  Log.d("Test","getAppUpdateWizard - isProxy : "+isProxy);
     	  
     	  if(isProxy){
     		  firstPage.findViewById(R.id.firmware_upgrade_proxy_hint_txt).setVisibility(View.VISIBLE);
     		  ((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt)).setText(getString(R.string.firmware_update_proxy_found_msg_txt2));
     		  ((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt)).setLineSpacing(0f, 1.25f);
     		  // Turns the pixel dimension back into a whole number for setTextSize, which reads it
     		  // as sp. For example, 48 px at density 3.0 gives 16, and the hint is then set to 14.
     		  // Integer division drops any fraction.
     		  int px = (int) getActivity().getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_hint_txt_size);
     		  int dp = (int) (px / getActivity().getResources().getDisplayMetrics().density);

     		 ((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt)).setTextSize(dp-2);
     		 ((TextView) firstPage.findViewById(R.id.firmware_upgrade_proxy_hint_txt)).setLineSpacing(0f, 1.25f);
     		((Button) firstPage.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
     		  
     	  }else{
      		 // Without a proxy, the message has weight 2 and the hint weight 1, so the message
      		 // gets two thirds of the shared height.
      		 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((TextView) firstPage
                              .findViewById(R.id.firmware_upgrade_message_txt))
                              .getLayoutParams();
              // This creates fallback parameters when the view has none, so the weight can still
              // be applied.
              if (params == null)
                      params = new LinearLayout.LayoutParams(
                                      ViewGroup.LayoutParams.MATCH_PARENT,
                                      ViewGroup.LayoutParams.MATCH_PARENT);

              params.height = ViewGroup.LayoutParams.MATCH_PARENT;
              params.width = ViewGroup.LayoutParams.MATCH_PARENT;
              params.weight = 2;
              ((TextView) firstPage
                              .findViewById(R.id.firmware_upgrade_message_txt))
                              .setLayoutParams(params);
              
              LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) ((TextView) firstPage
                      .findViewById(R.id.firmware_upgrade_hint_txt))
                      .getLayoutParams();
      if (params2 == null)
              params2 = new LinearLayout.LayoutParams(
      				ViewGroup.LayoutParams.MATCH_PARENT,
      				ViewGroup.LayoutParams.MATCH_PARENT);

      params2.height = ViewGroup.LayoutParams.MATCH_PARENT;
      params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
      params2.weight = 1;
      ((TextView) firstPage
                      .findViewById(R.id.firmware_upgrade_hint_txt))
                      .setLayoutParams(params2);
      ((TextView) firstPage
              .findViewById(R.id.firmware_upgrade_hint_txt))
              .setGravity(Gravity.CENTER);
      		  
     	  }
     	  
     	  
     	  
			// The value -1 means the device count is not known yet. Only Home starts a refresh,
			// and it registers this fragment as the listener first so the result can reach it. On
			// WelcomeScreen, -1 skips this branch and falls through to the final else. In any
			// other activity nothing is shown here, so the progress bar stays on and the buttons
			// stay hidden.
			if (updateFoundDeviceCount == -1
					&& !(getActivity() instanceof WelcomeScreen)) {
				if (getActivity() instanceof Home) {
					((Home) getActivity())
							.setFirmwareWizardGetDevCountListener(this);
					((Home) getActivity()).refreshFirmwareDeviceList(true,60000);
					// With a proxy found, the buttons show right away, so "Try again" can be used
					// while the refresh runs.
					if(isProxy){
			     		firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
			     		firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
			     		
			     	  }
				}
			} else if (updateFoundDeviceCount > 0) {
     			firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
				
			} else {
				
				
				
     		  // Reached when the count is 0, or when it is -1 on WelcomeScreen. Without a proxy
     		  // the main button becomes "Let's go", which only closes the wizard.
     		  if(isProxy){
     			 firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				 firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE); 
     	  }else{
     		 firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
 			firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
 			firstPage.findViewById(
 					R.id.firmware_update_remind_later_btn)
 					.setVisibility(View.GONE);
 			((Button) firstPage
 					.findViewById(R.id.firmware_update_btn))
 					.setText(R.string.lets_go_txt);

 			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((Button) firstPage
 					.findViewById(R.id.firmware_update_btn))
 					.getLayoutParams();
 			// The "Let's go" button shrinks to its text width and stops taking a weight share.
 			// This is skipped if it has no layout parameters.
 			if (params != null) {
 				params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
 				params.weight = 0;
 				((Button) firstPage
 						.findViewById(R.id.firmware_update_btn))
 						.setLayoutParams(params);
 			}
     		  
     	  }
				

			}

			// On large screens the "remind later" label is set to 3 less than the small button
			// size, after the same px-to-dp conversion.
			if (SomfyApplication.isLargeScreen(getResources())) {
				int px = (int) getActivity()
						.getResources()
						.getDimensionPixelOffset(R.dimen.button_small_text_size);
				int dp = (int) (px / getActivity().getResources()
						.getDisplayMetrics().density);
				((Button) firstPage.findViewById(R.id.firmware_update_remind_later_btn)).setTextSize(dp - 3);
			}
			firstPage
					.findViewById(R.id.firmware_update_remind_later_btn)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog is shown before the wizard is removed. The reminder is
							// stored through the host activity, which must be a SomfyActivity or
							// the cast fails.
							new AlertDialog.Builder(22, 0L)
									.setTitle(R.string.message)
									.setMessage(
											R.string.firmware_update_reminder_not_now_alert_msg)
									.setPositiveButton(R.string.ok)
									.show(getFragmentManager(), "ALERT_DIALOG_TAG");
							((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
							// The pager container exists only in some hosts. The sliding menu is
							// turned back on only when the container was there and the host is
							// Home.
							if (getActivity().findViewById(
									R.id.firmware_wizard_view_pager_container) != null) {
								getActivity().findViewById(
										R.id.firmware_wizard_view_pager_container)
										.setVisibility(View.GONE);
								if (getActivity() instanceof Home)
									((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
							}
							FragmentHolder
									.removeFragment(getFragmentManager(),
											FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
						}
					});
			// The button's current label decides what it does: close the wizard, retry the check, or show the sub view
			firstPage
					.findViewById(R.id.firmware_update_btn)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The labels compared here are the ones set above: try_again for a
							// proxy, lets_go_txt for the no-update case. Both sides come from
							// getString, so the check holds in any locale.
							if (((Button) v).getText().toString()
									.equals(getString(R.string.lets_go_txt))) {
								if (getActivity().findViewById(
										R.id.firmware_wizard_view_pager_container) != null)
									getActivity().findViewById(
											R.id.firmware_wizard_view_pager_container)
											.setVisibility(View.GONE);
								FragmentHolder
										.removeFragment(getFragmentManager(),
												FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
						
							} else if (((Button) v).getText().toString()
									.equals(getString(R.string.try_again)))
							{
						
								// This Handler is created on the UI thread, so proxyCheckRunnable
								// runs on the main looper 2000 ms later. The progress bar is shown
								// first so the wait is visible.
								if (updateFoundDeviceCount > 0) {
									firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
									proxyCheckHandler = new Handler();
									proxyCheckHandler.postDelayed(proxyCheckRunnable,2000);
								} else {
									int totalChannelCount, updateAvilDevCount;
									totalChannelCount = getService().getConfiguration().getDeviceCount();
									// Outside Home, the up-to-date count is taken as 0. The "all
									// up to date" alert then shows only when the configuration has
									// no devices. For example, with 3 devices and 3 up to date,
									// the alert shows; with 2 up to date, the check is retried.
									if (getActivity() instanceof Home)
										updateAvilDevCount = ((Home) getActivity())
												.getUpToDateDeviceCount();
									else
										updateAvilDevCount = 0;

									if (updateAvilDevCount == totalChannelCount) {
										new AlertDialog.Builder(23, 0L)
												.setTitle(R.string.message)
												.setNegativeButton(R.string.ok)
												.setMessage(R.string.all_dev_up_to_date_alert_msg)
												.show(getChildFragmentManager(),
														"SetupWizardFragment");
									} else {

										firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
										proxyCheckHandler = new Handler();
										proxyCheckHandler.postDelayed(proxyCheckRunnable,2000);

									}
								}
							} else {
								// Any other label swaps the pager for the secondary container and
								// adds the view from getSubView to it.
								getView().findViewById(R.id.setup_wizard_view_pager)
										.setVisibility(View.GONE);
								getView().findViewById(
										R.id.setup_wizard_secondary_view_container)
										.setVisibility(View.VISIBLE);
								((FrameLayout) getView().findViewById(
										R.id.setup_wizard_secondary_view_container))
										.addView(getSubView());
							}
						}
					});
			firstPage.findViewById(R.id.firmware_upgrade_previous_btn)
					.setVisibility(View.INVISIBLE);
		} else {
			firstPage.findViewById(R.id.firmware_upgrade_previous_btn)
					.setVisibility(View.VISIBLE);
			firstPage.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(
					View.VISIBLE);
			firstPage.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
					.setLineSpacing(2f, 1f);
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
					.setLineSpacing(2f, 1f);
			firstPage.findViewById(R.id.firmware_update_btn_lyt).setVisibility(
					View.GONE);

			((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
					.setTextColor(Color.WHITE);
			// This uses the same px-to-dp conversion so setTextSize gets a whole-number sp value
			// from the dimension resource.
			int px = (int) getActivity().getResources().getDimensionPixelOffset(
					R.dimen.app_update_wizard_title_txt_size_large);
			int dp = (int) (px / getActivity().getResources().getDisplayMetrics().density);
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
					.setTextSize(dp);

			px = (int) getActivity().getResources().getDimensionPixelOffset(
					R.dimen.app_update_wizard_title_txt_size_medium);
			dp = (int) (px / getActivity().getResources().getDisplayMetrics().density);

			((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
					.setTextSize(dp);
			((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
					.setPadding(0, 0, 0, 0);
			// These casts need the text views and the image layout to sit directly inside a
			// LinearLayout in app_update_page_view.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((TextView) firstPage
					.findViewById(R.id.firmware_upgrade_message_txt))
					.getLayoutParams();
			params.topMargin = getResources().getDimensionPixelOffset(
					R.dimen.app_update_wizard_margin_medium);
			params.bottomMargin = getResources().getDimensionPixelOffset(
					R.dimen.app_update_wizard_margin_small);
			firstPage.findViewById(R.id.firmware_upgrade_message_txt)
					.setLayoutParams(params);
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) ((TextView) firstPage
					.findViewById(R.id.firmware_upgrade_hint_txt))
					.getLayoutParams();
			params1.topMargin = getResources().getDimensionPixelOffset(
					R.dimen.app_update_wizard_margin_small);
			params1.bottomMargin = getResources().getDimensionPixelOffset(
					R.dimen.app_update_wizard_margin_medium);
			firstPage.findViewById(R.id.firmware_upgrade_hint_txt)
					.setLayoutParams(params1);
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) firstPage
					.findViewById(R.id.firmware_upgrade_hint_image_lyt)
					.getLayoutParams();
			params2.height = getResources().getDimensionPixelOffset(
					R.dimen.app_update_wizard_img_height);
			params2.weight = 0;
			firstPage.findViewById(R.id.firmware_upgrade_hint_image_lyt)
					.setLayoutParams(params2);

			if (appUpdateWelcomeWizardPageList.get(position).equals(
					"welcome_wizard_alexa")) {
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
						.setText(R.string.app_update_wizard_compatible_amazon_alexa_title);
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
						.setText(R.string.app_update_wizard_compatible_amazon_alexa_message);

				((ImageView) firstPage
						.findViewById(R.id.firmware_upgrade_hint_image))
						.setImageResource(R.drawable.works_with_amazon_alexa);
			} else if (appUpdateWelcomeWizardPageList.get(position).equals(
					"welcome_wizard_more_channels")) {
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
						.setText(R.string.app_update_wizard_more_channels_title);
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
						.setText(R.string.app_update_wizard_more_channels_message1);
				((ImageView) firstPage
						.findViewById(R.id.firmware_upgrade_hint_image))
						.setImageResource(R.drawable.welcomewizard_v2);

				// This page adds a small hint below the main hint. The hint's bottom margin, set
				// above for all feature pages, is cleared here so the small hint sits directly
				// under it.
				LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) ((TextView) firstPage
						.findViewById(R.id.firmware_upgrade_hint_txt))
						.getLayoutParams();
				params4.topMargin = getResources().getDimensionPixelOffset(
						R.dimen.app_update_wizard_margin_small);
				params4.bottomMargin = 0;
				firstPage.findViewById(R.id.firmware_upgrade_hint_txt)
						.setLayoutParams(params4);

				((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_small_txt))
						.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) ((TextView) firstPage
						.findViewById(R.id.firmware_upgrade_hint_small_txt))
						.getLayoutParams();
				params3.topMargin = getResources().getDimensionPixelOffset(
						R.dimen.app_update_wizard_margin_small);
				params3.bottomMargin = getResources().getDimensionPixelOffset(
						R.dimen.app_update_wizard_margin_large);
				firstPage.findViewById(R.id.firmware_upgrade_hint_small_txt)
						.setLayoutParams(params3);
			} else if (appUpdateWelcomeWizardPageList.get(position).equals(
					"welcome_wizard_wifi_signal_indicator")) {
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
						.setText(R.string.app_update_wizard_wifi_signal_indicator_title);
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
						.setText(R.string.app_update_wizard_wifi_signal_indicator_message);
				((ImageView) firstPage
						.findViewById(R.id.firmware_upgrade_hint_image))
						.setImageResource(R.drawable.welcomewizard_rssi);
			} else if (appUpdateWelcomeWizardPageList.get(position).equals(
					"welcome_wizard_delete_Scene")) {
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
						.setText(R.string.app_update_wizard_delete_scene_title);
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
						.setText(R.string.app_update_wizard_delete_scene_message);

				((ImageView) firstPage
						.findViewById(R.id.firmware_upgrade_hint_image))
						.setImageResource(R.drawable.welcome_wizard_scene_delete);
			} else if (appUpdateWelcomeWizardPageList.get(position).equals(
					"welcome_wizard_more_integeration")) {
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_message_txt))
						.setText(R.string.app_update_wizard_more_integeration_title);
				((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt))
						.setText(R.string.app_update_wizard_more_integeration_message);

				((ImageView) firstPage
						.findViewById(R.id.firmware_upgrade_hint_image))
						.setImageResource(R.drawable.white_gears1);
			}
		}
		return firstPage;

	}
}
