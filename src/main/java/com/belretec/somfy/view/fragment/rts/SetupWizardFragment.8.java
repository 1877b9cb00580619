package com.belretec.somfy.view.fragment.rts;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.AppLogoImageView;
import com.belretec.somfy.view.components.ImmediateCommandsView;
import com.belretec.somfy.view.components.ResponsiveScrollView;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Wizard screen for first-time setup and RTS channel programming. Pages are built by getStepView,
 * and the not-found and test views replace the pager in a secondary container.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener,
		WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick,
		FirmwareManager.IFirmwareUpdateCountListener,
		IFirmwareProgressCompleteListener, IFirmwareUpdateWizardListener,
		Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener,
		WrtsiEvidence.RtxFmuBroadcastReceivedListener, WrtsiEvidence.IVerifyDeviceConfigForFwUpdate,
		IWrtsiManager.IotCommandResponseListener {

	/**
	 * Indexed directly by page number in getStepView, so an RTS page number must stay between 0
	 * and 3.
	 */
	private static int[] rtsProgramStepTitleTxt = new int[] { R.string.rts_programming_channel_title1,
			R.string.rts_programming_channel_title2,
			R.string.rts_programming_channel_title3,
			R.string.rts_programming_channel_title4, };

	private static int[] rtsProgramStepCommentsTxt = new int[] {
			R.string.rts_programming_channel_instruction1,
			R.string.rts_programming_channel_instruction2,
			R.string.rts_programming_channel_instruction3,
			R.string.rts_programming_channel_instruction4,
	};

	/**
	 * Indexed directly by page number for every non-RTS wizard, so the page number must stay
	 * between 0 and 2.
	 */
	private static int[] startStepupTitleTxt = new int[] { R.string.welcome_to_mylink,
			R.string.setup_wiz_instruction_title_1,
			R.string.setup_wiz_instruction_title_3,};

	private static int[] startStepupCommentsTxt = new int[] {
			R.string.welcome_start_wizard_msg,
			R.string.setup_wiz_instruction_Comment_1,
			R.string.setup_wiz_instruction_Comment_3,
	};

	private Channel channel;
	private int pageCount;
	/**
	 * 2 selects the RTS programming steps. Any other value uses the start-setup steps, and 1 adds
	 * the logo on the first page and the sub-comment on the second.
	 */
	private int wizardScreenType ;

	/**
	 * Builds one wizard page. Tablets keep the navigation buttons outside the page, so they are
	 * only wired here on phones.
	 */
	private View getStepView(final int pageNum) {
		int layoutRes = R.layout.start_setup_instruction_view;
		if(SomfyApplication.IS_TABLET){
			layoutRes = R.layout.start_setup_instruction_view_tablet;
		}
		View setupInstructionView = getActivity().getLayoutInflater().inflate(layoutRes, null);

		if(!SomfyApplication.IS_TABLET){
			setupInstructionView.findViewById(R.id.test_commands_lyt).setVisibility(View.GONE);
			setupInstructionView.findViewById(R.id.start_setup_cancel_btn).setOnClickListener(this);
			setupInstructionView.findViewById(R.id.start_setup_wizard_previous_step_btn).setOnClickListener(this);
			setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn).setOnClickListener(this);
			setupInstructionView.findViewById(R.id.start_setup_wizard_previous_step_btn).setVisibility(View.INVISIBLE);
			if(pageNum > 0){
				setupInstructionView.findViewById(R.id.start_setup_wizard_previous_step_btn).setVisibility(View.VISIBLE);
			}
			if(pageNum < pageCount - 1){
				setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn).setVisibility(View.VISIBLE);
			} else {
				setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn).setVisibility(View.INVISIBLE);
			}
		}
		// Screen type 2 is the RTS programming wizard
		if (wizardScreenType == 2 && pageNum == 0 &&
				SomfyApplication.isSimu(getActivity().getPackageName())) {

			setupInstructionView.findViewById(R.id.safety_instruction_lyt).setVisibility(View.VISIBLE);
			// Upper-cased to match the asset file name suffix, so each supported language needs a
			// matching safety page asset.
			String languageCode = SomfyActivity.getCurrentAppLanguageCode(getResources()).toUpperCase();
			((WebView) setupInstructionView.findViewById(R.id.safety_instruction_webview)).getSettings().setJavaScriptEnabled(true);

			((WebView) setupInstructionView.findViewById(R.id.safety_instruction_webview)).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consuming move events keeps the WebView from scrolling itself. The outer
					// ResponsiveScrollView then scrolls instead, and its end-of-scroll callback is
					// what unlocks the accept button.
					if(event.getAction()==MotionEvent.ACTION_MOVE){
						return true;
					}else{
						return false;
					}
				}
			});
			if(SomfyApplication.IS_TABLET) {
				((WebView) setupInstructionView.findViewById(R.id.safety_instruction_webview)).setBackgroundColor(getResources().getColor(R.color.network_config_bgcolor));
			} else {
				((WebView) setupInstructionView.findViewById(R.id.safety_instruction_webview)).setBackgroundColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
			}
			((WebView) setupInstructionView.findViewById(R.id.safety_instruction_webview)).setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link in the safety page opens the same external page in a browser,
					// whatever URL was tapped. Returning true stops the WebView from loading it
					// itself.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.shutters.example"));
					startActivity(i);
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

			});
			((WebView) setupInstructionView.findViewById(R.id.safety_instruction_webview)).loadUrl("file:/android_asset/SafetyInstruction/Programming_wizard_step0_"+languageCode+".htm");
			// On phones the next button becomes "accept" and stays disabled at 40% opacity until
			// the safety text has been scrolled to the end.
			if(!SomfyApplication.IS_TABLET) {
				((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setText(R.string.accept);
				((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setEnabled(false);
				((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setAlpha(0.4f);
			}
			((ResponsiveScrollView) setupInstructionView.findViewById(R.id.safety_instruction_scrollview)).setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener() {
				@Override
				public void onStartScroll() {
					// On tablets the next button belongs to the fragment's root view, which may
					// not exist yet or any more, hence the null check.
					if(SomfyApplication.IS_TABLET){
						if(getView() != null){
							((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setEnabled(false);
							((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setAlpha(0.4f);
						}
					} else {
						((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setEnabled(false);
						((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setAlpha(0.4f);
					}
					setOnViewBackKeyListener();
				}

				@Override
				public void onEndScroll() {
					// Scrolling to the end enables accept. Any new scroll (onStartScroll) disables
					// it again until the end is reached once more.
					if(SomfyApplication.IS_TABLET){
						if (getView() != null) {
							((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setEnabled(true);
							((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setAlpha(1f);
						}
					} else {
						((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setEnabled(true);
						((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setAlpha(1f);
					}
					setOnViewBackKeyListener();
				}
			});
			setupInstructionView.findViewById(R.id.setup_wizard_step_count_img)
					.setBackgroundResource(R.drawable.simu_number_0);
			((TextView) setupInstructionView
					.findViewById(R.id.start_setup_wizard_step_title_txt))
					.setText(R.string.safety_insrtuctions_txt);
			// Returning early keeps the generic step setup below from overwriting the safety title
			// and the step-0 image.
			return setupInstructionView;
		}

		// Hidden by default. It uses GONE on tablets so it takes no space, and INVISIBLE on phones
		// so the layout keeps its slot.
		setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setOnClickListener(this);
		if(SomfyApplication.IS_TABLET){
			setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.GONE);
		}else{
			setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.INVISIBLE);
		}
		if (wizardScreenType == 2) {
			if (SomfyApplication.isSimu(getActivity().getPackageName())) {
				// The SIMU RTS wizard has an extra safety page at index 0, so the program button
				// appears one page later than for other brands.
				if (pageNum > 3) {
					setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn)
							.setVisibility(View.VISIBLE);
				}
			} else {
				if (pageNum > 2) {
					setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn)
							.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (pageNum > 1) {
				setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);

			}
			// Already being on the device's soft access point lets the user search from any setup
			// page.
			if (isWifiConnectedtoSoftAp()) {
				setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);
			}

			if (Utils.isRunningOnChrome() && 
					setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).getVisibility() == View.VISIBLE) {
				setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);
			}
			// Long labels shrink the font. The dimension in pixels divided by density gives the
			// base size, for example 48 px at density 3 gives 16, and setTextSize(9) is applied.
			if (((Button) setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn)).getText().length() > 17) {
				int deviceFontSize = (int) (getActivity().getResources()
						.getDimension(R.dimen.btn_text_size) / getActivity().getResources().getDisplayMetrics().density);
				((Button) setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn))
						.setTextSize(deviceFontSize - 7);

			}
		}

		// Fill in the step image, title and comment
		if (pageNum < pageCount || wizardScreenType == 2) {
			boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());

			// SIMU pages are shifted by one because of the safety page, so page 1 shows the first
			// RTS image.
			if(wizardScreenType == 2) {
				if (SomfyApplication.isSimu(getActivity().getPackageName())) {
					((ImageView) setupInstructionView
							.findViewById(R.id.start_setup_wizard_img_view))
							.setImageResource(getRtsWizardDrawable(getActivity(), pageNum - 1));					
				} else {
					((ImageView) setupInstructionView
							.findViewById(R.id.start_setup_wizard_img_view))
							.setImageResource(getRtsWizardDrawable(getActivity(), pageNum));
				}
			}else{
				((ImageView) setupInstructionView
						.findViewById(R.id.start_setup_wizard_img_view))
						.setImageResource(getSetupWizardDrawable(getActivity(), pageNum));
			}
			
			// The sub-comment is shown only on page 1 of the setup wizard.
			setupInstructionView.findViewById(R.id.setup_wizzard_sub_comment_txt).setVisibility(View.GONE);
			if(wizardScreenType == 1 && pageNum == 1) {
				setupInstructionView.findViewById(R.id.setup_wizzard_sub_comment_txt).setVisibility(View.VISIBLE);
			}

			((ImageView) setupInstructionView
					.findViewById(R.id.start_setup_wizard_img_view))
					.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The first setup page is a welcome screen: the app logo replaces the step image,
			// there is no step number, and the title is centred.
			if (pageNum == 0 && wizardScreenType == 1) {
				((TextView) setupInstructionView
						.findViewById(R.id.setup_wizard_step_count_img))
						.setVisibility(View.GONE);
				((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_step_title_txt)).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				((ImageView) setupInstructionView
						.findViewById(R.id.start_setup_wizard_img_view))
						.setImageResource(AppLogoImageView.getAppLogo(false, isSimu));

				if (isSimu) {
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
							getResources().getDimensionPixelOffset(
									R.dimen.setup_wizard_simu_logo_img_width),
									getResources().getDimensionPixelOffset(
											R.dimen.setup_wizard_simu_logo_img_height));
					((ImageView) setupInstructionView
							.findViewById(R.id.start_setup_wizard_img_view))
							.setLayoutParams(imageParams);
					((ImageView) setupInstructionView
							.findViewById(R.id.start_setup_wizard_img_view))
							.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {

					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							getResources().getDimensionPixelOffset(
									R.dimen.setup_wizard_logo_height));
					((ImageView) setupInstructionView
							.findViewById(R.id.start_setup_wizard_img_view))
							.setLayoutParams(imageParams);

					// Padding values are raw pixels and are not scaled by screen density.
					if(SomfyApplication.IS_TABLET){
						((ImageView) setupInstructionView
								.findViewById(R.id.start_setup_wizard_img_view))
								.setPadding((int)(60),
										(int)(5),
										(int)(20), 0);
					} else {
						((ImageView) setupInstructionView
								.findViewById(R.id.start_setup_wizard_img_view))
								.setPadding((int)(40),
										(int)(10),
										(int)(0), 0);
					}
				}
			} else if (wizardScreenType == 2) {
				// SIMU RTS numbering is shifted past the safety page, which sets its own step-0
				// image. Other brands number RTS pages from 0.
				if (SomfyApplication.isSimu(getActivity().getPackageName()))
					((TextView) setupInstructionView
							.findViewById(R.id.setup_wizard_step_count_img))
							.setBackgroundResource(getPageNumberDrawable(
									getActivity(), pageNum - 1));
				else
					((TextView) setupInstructionView
							.findViewById(R.id.setup_wizard_step_count_img))
							.setBackgroundResource(getPageNumberDrawable(
									getActivity(), pageNum));
			} else {
				((TextView) setupInstructionView
						.findViewById(R.id.setup_wizard_step_count_img))
						.setBackgroundResource(getPageNumberDrawable(
								getActivity(), pageNum - 1));
			}
			((TextView) setupInstructionView
					.findViewById(R.id.start_setup_wizard_step_title_txt))
					.setText((wizardScreenType == 2) ? rtsProgramStepTitleTxt[pageNum]
							: startStepupTitleTxt[pageNum]);
			((TextView) setupInstructionView
					.findViewById(R.id.setup_wizzard_comment_txt))
					.setText((wizardScreenType == 2) ? rtsProgramStepCommentsTxt[pageNum]
							: startStepupCommentsTxt[pageNum]);
			if(wizardScreenType == 2) {
				((Button) setupInstructionView
						.findViewById(R.id.start_setup_search_mylink_btn)).setText(R.string.program);
			} else {
				((Button) setupInstructionView
						.findViewById(R.id.start_setup_search_mylink_btn)).setText(R.string.setup_wiz_search_btn_txt);
			}
		}
		return setupInstructionView;
	}
	
	/**
	 * Show the My Link not found view.
	 */
	public void showMyLinkNotFoundView(){
		FrameLayout secondaryViewFrameLayout = (FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container);
		if(SomfyApplication.IS_TABLET){
			secondaryViewFrameLayout.setPadding(0, 30, 0, 30);
		}
		ViewPager setupWizardViewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);
		// If already added, don't alter the view.
		if(secondaryViewFrameLayout.getChildCount() == 0) {
			View myLinkNotFoundView = getActivity().getLayoutInflater().inflate(R.layout.mylink_not_found_view, null);
			if(SomfyApplication.IS_TABLET){
				// On tablets the last step is shown at half opacity behind the not-found message.
				View mylinkNotFoundViewer = getStepView(pageCount-1);
				mylinkNotFoundViewer.setAlpha(0.5f);
				((ViewGroup) myLinkNotFoundView.findViewById(R.id.setup_wizard_last_step_view)).addView(mylinkNotFoundViewer);
			} else {
				myLinkNotFoundView.findViewById(R.id.start_setup_cancel_btn).setOnClickListener(this);
			}
			myLinkNotFoundView.findViewById(R.id.mylink_not_found_search_mylink_btn).setOnClickListener(this);
			myLinkNotFoundView.findViewById(R.id.restart_wizard_btn).setOnClickListener(this);				

			secondaryViewFrameLayout.addView(myLinkNotFoundView);
		}
		setupWizardViewPager.setVisibility(View.GONE);
		secondaryViewFrameLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the pager with the test view, which reuses the instruction layout with only the
	 * test controls visible.
	 */
	private void showTestDeviceView(){
		FrameLayout secondaryViewFrameLayout = (FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container);
		if(SomfyApplication.IS_TABLET){
			secondaryViewFrameLayout.setPadding(0, 30, 0, 30);
		}
		// If already added, don't alter the view.
		if(secondaryViewFrameLayout.getChildCount() == 0) {
			View testDeviceView = getActivity().getLayoutInflater().inflate(R.layout.start_setup_instruction_view, null);
			if(SomfyApplication.IS_TABLET) {
				// The phone layout is inflated first and replaced on tablets.
				testDeviceView = getActivity().getLayoutInflater().inflate(R.layout.start_setup_instruction_view_tablet, null);
			}
			testDeviceView.findViewById(R.id.test_commands_lyt).setVisibility(View.VISIBLE);
			testDeviceView.findViewById(R.id.start_setup_wizard_img_lyt).setVisibility(View.GONE);
			testDeviceView.findViewById(R.id.setup_wizzard_sub_comment_txt).setVisibility(View.GONE);
			testDeviceView.findViewById(R.id.setup_wizard_step_count_img).setVisibility(View.GONE);
			testDeviceView.findViewById(R.id.rts_programming_test_control_btn_lyt).setVisibility(View.VISIBLE);
			if(!SomfyApplication.IS_TABLET) {
				testDeviceView.findViewById(R.id.start_setup_btn_lyt).setVisibility(View.GONE);
				testDeviceView.findViewById(R.id.startup_wizard_prev_next_btn_lyt).setVisibility(View.GONE);
			}

			((ImmediateCommandsView) testDeviceView.findViewById(R.id.immediate_commands_view)).setTestCommand();

			initializeTestDevice(testDeviceView);
			if(!SomfyApplication.IS_TABLET){
				testDeviceView.findViewById(R.id.test_commands_lyt).setPadding(0,20,0,20);
			}
			secondaryViewFrameLayout.addView(testDeviceView);
		}
		getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.GONE);
		getView().findViewById(R.id.start_setup_wizard_previous_step_btn).setVisibility(View.VISIBLE);
		secondaryViewFrameLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Wires the test view for the current channel. The channel must be set first, or the icon
	 * setup below fails.
	 */
	private void initializeTestDevice(View testDeviceView){
		testDeviceView.findViewById(R.id.create_group_btn).setOnClickListener(this);
		testDeviceView.findViewById(R.id.rts_restry_wizard_btn).setOnClickListener(this);
		testDeviceView.findViewById(R.id.done).setOnClickListener(this);
		((TextView) testDeviceView.findViewById(R.id.start_setup_wizard_step_title_txt)).setText(getString(R.string.confirm));
		((TextView) testDeviceView.findViewById(R.id.start_setup_wizard_step_title_txt)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		((TextView) testDeviceView.findViewById(R.id.setup_wizzard_comment_txt)).setText(getString(R.string.rts_programming_channel_instruction5));


		// Commands - Buttons
		final View myButton = testDeviceView.findViewById(R.id.my_btn);
		final View plusButton = testDeviceView.findViewById(R.id.plus_btn);
		final View minusButton = testDeviceView.findViewById(R.id.minus_btn);
		final View tiltLayout = testDeviceView.findViewById(R.id.tilt_layout);
		final View upButton = testDeviceView.findViewById(R.id.up_btn);
		final View downButton = testDeviceView.findViewById(R.id.down_btn);
		final int unselectedColor = getResources().getColor(android.R.color.black);
		final TextView tiltLabel = (TextView)testDeviceView.findViewById(R.id.label_tilt);
		tiltLabel.setTextColor(unselectedColor);
		// Listeners are attached before the try block, so the command buttons stay wired even if
		// the icon setup fails.
		myButton.setOnClickListener(testCommandClickListener);
		plusButton.setOnClickListener(testCommandClickListener);
		minusButton.setOnClickListener(testCommandClickListener);

		upButton.setOnClickListener(testCommandClickListener);
		downButton.setOnClickListener(testCommandClickListener);

		// Sun on Command
		testDeviceView.findViewById(R.id.sun_on_btn).setOnClickListener(testCommandClickListener);
		// Sun Off Command
		testDeviceView.findViewById(R.id.sun_off_btn).setOnClickListener(testCommandClickListener);
		testDeviceView.findViewById(R.id.tab_plus_btn).setOnClickListener(testCommandClickListener);
		testDeviceView.findViewById(R.id.tab_minus_btn).setOnClickListener(testCommandClickListener);


		boolean isSimu=false;
		// Any exception, including a null channel, is only printed. The remaining steps are
		// skipped, leaving the default icon with the tilt and My controls visible.
		try {
			isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
			// Labels of 11 to 14 characters get 14 sp (18 on tablets that are not large screens).
			// All other lengths get 10 sp (15 on such tablets).
			if(((Button) testDeviceView.findViewById(R.id.rts_restry_wizard_btn)).getText().length() > 10 && 
				((Button) testDeviceView.findViewById(R.id.rts_restry_wizard_btn)).getText().length() < 15) {
				int deviceFontSize;
				if ( SomfyApplication.IS_TABLET && !SomfyApplication.isLargeScreen(getResources())) {
					deviceFontSize = 18;
				} else {
					deviceFontSize = 14;
				}

				((Button) testDeviceView.findViewById(R.id.rts_restry_wizard_btn))
						.setTextSize(deviceFontSize);

			}else{
				int deviceFontSize;
				if ( SomfyApplication.IS_TABLET && !SomfyApplication.isLargeScreen(getResources())) {
					deviceFontSize = 15;
				} else {
					deviceFontSize = 10;
				}
				((Button) testDeviceView.findViewById(R.id.rts_restry_wizard_btn))
						.setTextSize(deviceFontSize);
			}

			final IconType iconType = Utils.getIconType(channel.getType(),
					isSimu);
			// set the correct channel image.
			ImageView channelImage = (ImageView) testDeviceView.findViewById(R.id.channel_icon);
			channelImage.setImageResource(iconType.getImageResource());

			// Commands - Tilt Label
			tiltLabel.setText(iconType.getTiltLabelRes());
			// Tilt labels longer than four characters are reduced to 13 sp to fit.
			if (tiltLabel.getText().length() > 4) {
				tiltLabel.setTextSize(13);
			}

			// Commands - My Button
			((ImageView) myButton).setImageResource(iconType.getMyButtonImageRes());
			if (!iconType.isMyButtonEnabled()) {
				// INVISIBLE keeps the My button's slot so the other buttons do not shift. The tilt
				// section below uses GONE and collapses.
				myButton.setVisibility(View.INVISIBLE);
			}
			// Commands - Tilt section
			if (!iconType.isTiltEnabled()) {
				tiltLayout.setVisibility(View.GONE);
			}
			/** Update Icons for SIMu */
			if (SomfyApplication.isSimu(getActivity().getPackageName())) {
				((ImmediateCommandsView) testDeviceView.findViewById(R.id.immediate_commands_view))
						.setOnOffEnabled(iconType.getIsOnOffEnabled());
			}
			
			getConfiguration().getDeviceConfigurationById(channel.getDeviceId());

			// The tablet sun on/off row is always hidden in the test view.
			testDeviceView.findViewById(R.id.tablet_sun_on_0ff_btn_lyt).setVisibility(View.GONE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
