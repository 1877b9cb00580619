package com.belretec.somfy.view.fragment.rts;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.ConfigDataVO;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.CustomViewPager;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;

public class SetupWizardFragment extends SomfyFragments implements
		View.OnClickListener, WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick,
		FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener,
		IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener,
		WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener,
		WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {

	private static int[] rtsProgramStepTitleTxt = new int[] {
			R.string.rts_programming_channel_title1,
			R.string.rts_programming_channel_title2,
			R.string.rts_programming_channel_title3,
			R.string.rts_programming_channel_title4 };

	private static int[] rtsProgramStepCommentsTxt = new int[] {
			R.string.rts_programming_channel_instruction1,
			R.string.rts_programming_channel_instruction2,
			R.string.rts_programming_channel_instruction3,
			R.string.rts_programming_channel_instruction4 };
	
	private int wizardScreenType, pageCount;
	

	private Channel channel;
	private Device d;
	
	private ArrayList<String> appUpdateWelcomeWizardPageList;
	Handler proxyCheckHandler;
	
	private int verifyDeviceConfigTryCount;
	
	private boolean isAppUpdateFrom5_0App;

	public static boolean IS_CANCEL_FIRMWARE_UPDATE;

	private ConfigDataVO deviceConfigUpodatedV2;
	private ConfigDataVO deviceConfigUpodatedV2Backup1;
	private ConfigDataVO deviceConfigUpodatedV2Backup2;
	private byte firmwareErrorCode;
	private ErrorType firmwareErrorType;
	private boolean firstStep10SecWaitTriggered;
	private boolean isFirmwareUpdateInProgress;
	public boolean isFromAddDevice;
	private boolean setFirmwareCompleteListener;
	private int updateFoundDeviceCount;
	public boolean updateInProgress;
	private Device updatingDevice;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		updateFoundDeviceCount=-1;
		setFirmwareCompleteListener=false;
		updateInProgress=false;
		firstStep10SecWaitTriggered=false;
		firmwareErrorType=ErrorType.ET_NONE;
		firmwareErrorCode=0;
		// Page counts by type: 1 gives 3, 4 gives the size of the welcome list (6), Simu type 2
		// gives 5, and all others give 4.
		pageCount=4;

		if (getArguments() != null) {
			// The default of -1 matches no wizard type, so pageCount stays at 4 and no
			// type-specific setup runs.
			wizardScreenType = getArguments().getInt(
					"Args_Rts_Program_Wizard_Type", -1);

			pageCount = 4;
			channel = getArguments().getParcelable("channel");
			d = getArguments().getParcelable("device");
			isFirmwareUpdateInProgress = getArguments().getBoolean("args_firmware_update_in_bg",false);
			isFromAddDevice = getArguments().getBoolean("args_firmware_update_from_add_device",false);
			isAppUpdateFrom5_0App = getArguments().getBoolean("args_app_update_from_5_0_app", false);
		}

		appUpdateWelcomeWizardPageList = new ArrayList<String>();
		// The order of the keys is the page order. The last entry is the page where the indicator
		// is hidden.
		if (wizardScreenType == 4) {
			appUpdateWelcomeWizardPageList.add("welcome_wizard_initial_update_page");
			appUpdateWelcomeWizardPageList.add("welcome_wizard_alexa_smart_home_skill_feature");
			appUpdateWelcomeWizardPageList.add("welcome_wizard_install_firmware_feature");
			appUpdateWelcomeWizardPageList.add("welcome_wizard_ifttt_feature");
			appUpdateWelcomeWizardPageList.add("welcome_wizard_about_ifttt_feature");
			appUpdateWelcomeWizardPageList.add("welcome_wizard_checl_for_fwu_update");

			pageCount = appUpdateWelcomeWizardPageList.size();
		} else if(wizardScreenType == 1){
			pageCount = 3;
		}
		
		if ((wizardScreenType == 3) && !SomfyApplication.IS_TABLET) {
			setViewMarginForFirmwareUpdateView(getResources().getDimensionPixelOffset(R.dimen.top_bar_height));
		}
		
		if(wizardScreenType == 2 && SomfyApplication.isSimu(getActivity().getPackageName())) {
			// These arrays are static, so replacing them here also changes them for every later
			// instance in the process, and nothing restores the four-step versions. The safety
			// page at index 0 reuses instruction1, so both arrays keep five entries to match
			// pageCount 5.
			rtsProgramStepTitleTxt = new int[] {R.string.safety_insrtuctions_txt,R.string.rts_programming_channel_title1,
					R.string.rts_programming_channel_title2, R.string.rts_programming_channel_title3, R.string.rts_programming_channel_title4 };
			rtsProgramStepCommentsTxt = new int[] {R.string.rts_programming_channel_instruction1,R.string.rts_programming_channel_instruction1,
					R.string.rts_programming_channel_instruction2,
					R.string.rts_programming_channel_instruction3,
					R.string.rts_programming_channel_instruction4 };
			
			pageCount = 5;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.rts_programming_wizzard,
				container, false);

		// The firmware update wizard cannot be swiped. Pages change only through setCurrentItem,
		// for example to page 1 while an update runs.
		if (wizardScreenType == 3) {
			((CustomViewPager) mView.findViewById(R.id.setup_wizard_view_pager))
			.setPagingEnabled(false);
		}
		/* Setups item click listeners */
		if (SomfyApplication.IS_TABLET) {
			mView.findViewById(R.id.start_setup_wizard_previous_step_btn).setOnClickListener(this);
			mView.findViewById(R.id.start_setup_wizard_next_step_btn).setOnClickListener(this);
			
			// Wizard types 3 and 4 keep the tablet bottom button bar hidden.
			if (wizardScreenType != 3 && wizardScreenType != 4) {
				mView.findViewById(R.id.wrtsi_bottom_lyt).setVisibility(View.VISIBLE);
			}
		}
		mView.findViewById(R.id.firmware_please_wait_cancel_btn)
		.setOnClickListener(this);

		return mView;
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Clears the keep-screen-on flag that onServiceBounded adds for the update wizard.
		if (wizardScreenType == 3) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	public void onDestroy() {
		// Pending demo steps are removed so they cannot run after the fragment is gone.
		if (demoFirmwareUpdateHandler != null) {
			if (demoFirmwareUpdateRunabble != null) {
				demoFirmwareUpdateHandler.removeCallbacks(demoFirmwareUpdateRunabble);
			}

			demoFirmwareUpdateHandler = null;
			demoFirmwareUpdateRunabble = null;
		}
		
		if (proxyCheckHandler != null) {
			proxyCheckHandler.removeCallbacks(proxyCheckRunnable);
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onServiceBounded() {
		if (wizardScreenType == 3) {
			if (getActivity() instanceof Home) {
				((Home) getActivity()).setFirmwareUpdateWizardListener(this);
			} else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
				((WrtsiNetworkSettingsActivity) getActivity())
						.setFirmwareUpdateWizardListener(this);
			}
		}

		// Registers the completion listener again after the service is rebound, but only when the
		// flag asks for it.
		if (setFirmwareCompleteListener) {
			getService().getWrtsiEvidence().setFirmwareCompleteListener(this);
		}

		// For type 1 on Chrome, the soft-AP listener is registered only when the search button
		// exists and is not visible.
		if ((wizardScreenType == 1) && (getService() != null)&& Utils.isRunningOnChrome() && getView().findViewById(R.id.start_setup_search_mylink_btn)!=null && getView().findViewById(
				R.id.start_setup_search_mylink_btn).getVisibility() != View.VISIBLE) {
			getService().getWrtsiEvidence().setChroumSoftListener(this);
		}

		SomfyLog.d("SetupWizardFragment", "onServiceBounded - wizardScreenType : "
				+ wizardScreenType + " updatingDevice : "+updatingDevice+" getArguments : "+getArguments());

		// Runs the update setup only once: it is skipped once updatingDevice is set or
		// updateInProgress is true, so a service rebind does not start a second update.
		if (wizardScreenType == 3 && (updatingDevice == null) && !updateInProgress) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			if (getArguments() != null) {
				// getLong returns 0 when the key is absent.
				long deviceId = getArguments().getLong("Args_Update_DeviceID");
				updatingDevice = (Device) getConfiguration().getDeviceById(
						DeviceID.fromLong(deviceId));
				updateDeviceTime(updatingDevice, false, false);
				
				// Only SomfyRtx_v2 devices get the RTX progress receiver.
				if (getConfiguration().getDeviceConfigurationById(DeviceID.fromLong(deviceId)) == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
					getService().getFirmwareManager().setRtxFwuUpdateProgressListener(firmwareUpdateProgressReceiver);
				}
				
				// An update already running in the background is joined, not restarted: the
				// listener is attached and the pager jumps straight to page 1.
				if (isFirmwareUpdateInProgress) {
					getService().getWrtsiEvidence().setFirmwareCompleteListener(this);
					((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1);
				} else {
					Log.d("SomfyRTX", " 1>>>>>>call startFirmwareUpdate");
					startFirmwareUpdate(true);
				}
			}
		}
	}
	
	private void startFirmwareUpdate(boolean verifyDevice) {
		try {
			
			SomfyLog.d("SomfyRTX", "startFirmwareUpdate - verifyDeviceConfig : "+verifyDevice+" updatingDevice : "+updatingDevice);
			
			if(SomfyApplication.isAppInDemoMode()) {
				startFirmwareUpdateInDemoMode();
			} else {
				if (updatingDevice != null && getService() != null) {
					if (getArguments() != null && getArguments().getBoolean("device_update_proxy_mode", false)) {
						// In proxy mode the update is not started at all; only an information
						// dialog is shown.
						AlertDialog.Builder builder = new AlertDialog.Builder(21,0L);
						builder
							.setTitle(R.string.message)
							.setMessage(R.string.proxy_device_firmware_update_alert_message)
							.setPositiveButton(R.string.ok);
						
						builder.show(getChildFragmentManager(), "Proxy_Found_Alert_Dialog_TAG");
					} else {
						// The verify path only clears the collected configs and the try count,
						// then asks WrtsiEvidence to verify. It does not start the update itself.
						if (verifyDevice) {
							deviceConfigUpodatedV2 = null;
							deviceConfigUpodatedV2Backup1 = null; 
							deviceConfigUpodatedV2Backup2 = null;
							SomfyLog.d("Sempercon", "startFirmwareUpdate - verify device config " + getService());
							verifyDeviceConfigTryCount = 0;

							getService().getWrtsiEvidence().verifyDeviceConfiguration(updatingDevice, this);
						} else {
							// IS_CANCEL_FIRMWARE_UPDATE is static and shared, so it and the error
							// state must be reset before a new run. Otherwise a cancel or error
							// from an earlier run would carry over.
							IS_CANCEL_FIRMWARE_UPDATE = false;
							firstStep10SecWaitTriggered=false;
							firmwareErrorType=ErrorType.ET_NONE;
							firmwareErrorCode=0;
							updateInProgress = true;

							if (getActivity() instanceof Home) {
								((Home) getActivity()).setFirmwareUpdateWizardListener(this);
							} else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
								((WrtsiNetworkSettingsActivity) getActivity()).setFirmwareUpdateWizardListener(this);
							}

							// Listeners are notified that the update started before the manager
							// begins it. The global progress flag is set last.
							getService().getWrtsiEvidence().notifyOnFirmwareUpdateStarted(updatingDevice.getId(), 1);
							// Initializes firmware update proccess for the device.
							getService().getFirmwareManager().initiateUpdateDevice(updatingDevice);

							ServiceBoundedFragmentActivity.firmwareUpdateProgress = true;
						}
					}
				} else if (getActivity() != null) {
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast.makeText(getActivity(), "Can't find Device", 0).show();
				}
			}
		} catch (Exception e) {
		}
	}
	
	private Handler demoFirmwareUpdateHandler;
	private DemoFirmwareUpdateRunabble demoFirmwareUpdateRunabble;

	private void startFirmwareUpdateInDemoMode() {
		updateInProgress = true;

		if (demoFirmwareUpdateHandler == null) {
			demoFirmwareUpdateHandler = new Handler();
			demoFirmwareUpdateRunabble = new DemoFirmwareUpdateRunabble();
			demoFirmwareUpdateRunabble.setStep(0);
		} else {
			if (demoFirmwareUpdateRunabble == null) {
				demoFirmwareUpdateRunabble = new DemoFirmwareUpdateRunabble();
			}

			// Resets to step 0 and removes any pending post before reposting. This keeps only one
			// demo sequence queued, starting again after 2 seconds.
			demoFirmwareUpdateRunabble.setStep(0);
			demoFirmwareUpdateHandler.removeCallbacks(demoFirmwareUpdateRunabble);
		}
		
		demoFirmwareUpdateHandler.postDelayed(demoFirmwareUpdateRunabble, 2000L);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		showSetupWizard();
	}

	/**
	 * Shows the Set up wizard screen.
	 */
	private void showSetupWizard() {
		((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager))
				.setOffscreenPageLimit(pageCount);

		if (wizardScreenType != 3) {
			int pageMargin = 0;

			if (SomfyApplication.IS_TABLET || Utils.isRunningOnChrome()) {
				if (SomfyApplication.IS_TABLET) {
					DisplayMetrics metrics = new DisplayMetrics();

					getActivity().getWindowManager().getDefaultDisplay()
							.getMetrics(metrics);

					int widthPixels = metrics.widthPixels;

					// On tablets a third of the screen width pads each side, and half of that is
					// the gap between pages. With clipToPadding off, neighbouring pages show at
					// the edges. Example: a width of 1200 gives 400 px of padding on each side and
					// a 200 px page margin.
					pageMargin = widthPixels / 3;
					((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setPageMargin(pageMargin / 2);

					((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setPadding(pageMargin, 30, pageMargin, 30);
					((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setClipToPadding(false);
				}
			}
			
			((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) { 
					if (SomfyApplication.IS_TABLET) {
						setOpaqueView();
					}
					
					// For Simu type 2, page 0 is the safety page. Swiping stays off there and the
					// next button reads Accept, so the user has to press it to move on.
					if (wizardScreenType == 2 && SomfyApplication.isSimu(getActivity().getPackageName())) {
						
						if (((CustomViewPager) getView().findViewById(
								R.id.setup_wizard_view_pager))
								.getCurrentItem() == 0) {
							((CustomViewPager) getView().findViewById(
									R.id.setup_wizard_view_pager))
									.setPagingEnabled(false);
							
							if (SomfyApplication.IS_TABLET) {
								((TextView) getView().findViewById(
										R.id.start_setup_wizard_next_step_btn))
										.setText(R.string.accept);
							} else {
								// On phones the step buttons are inside each page, not in the
								// shared bottom bar.
								View currentView = ((CustomViewPager) getView().findViewById(
										R.id.setup_wizard_view_pager))
										.getChildAt(0);
								
								if (currentView != null) {
									((TextView) currentView
											.findViewById(R.id.start_setup_wizard_next_step_btn))
											.setText(R.string.accept);
									
									((TextView) currentView
											.findViewById(R.id.start_setup_wizard_previous_step_btn))
											.setVisibility(View.INVISIBLE);
								}
							}
						} else {
							((CustomViewPager) getView().findViewById(
									R.id.setup_wizard_view_pager))
									.setPagingEnabled(true);
							
							((TextView) getView()
									.findViewById(R.id.start_setup_wizard_next_step_btn))
									.setText(R.string.next);
						}
					}
					
					// Back navigation is offered only on the first page of the programming wizard.
					if (getActivity() instanceof Home
							&& wizardScreenType == 2) {
						if (((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem() == 0) {
							((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
						} else {
							((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
						}
					}
					
					if (wizardScreenType == 4 && !SomfyApplication.IS_TABLET) {
						
						// On phones the page indicator is hidden only on the last welcome page.
						// The previous button is shown only after page 0.
						if (((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem() == appUpdateWelcomeWizardPageList.size() - 1) {
							getView().findViewById(R.id.app_update_page_indicator_lyt).setVisibility(View.GONE);
						} else {
							getView().findViewById(R.id.app_update_page_indicator_lyt).setVisibility(View.VISIBLE);
						}
						
						getView().findViewById(R.id.wizard_previous_btn).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.wizard_next_btn).setVisibility(View.VISIBLE);
						
						if (((CustomViewPager) getView().findViewById(
								R.id.setup_wizard_view_pager))
								.getCurrentItem() > 0) {
							getView().findViewById(R.id.wizard_previous_btn).setVisibility(View.VISIBLE);
						}
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
		}

		// On tablets the adapter is set after a 400 ms delay, with the progress bar shown
		// meanwhile. Types 3 and 4 use no delay and no progress bar.
		int delayTime = 400;
		if ((wizardScreenType == 4) || (wizardScreenType == 3)) {
			delayTime = 0;
		}
		
		if ((getActivity() instanceof Home || getActivity() instanceof RTSProgrammingActivity) && SomfyApplication.IS_TABLET) {
			if (getActivity() instanceof ProgressShowable && wizardScreenType != 4 && wizardScreenType != 3) {
				((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
			}
			
			((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).postDelayed(new Runnable() {
				@Override
				public void run() {
					// The view may have been destroyed during the delay.
					if (getView() != null) {
						((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setAdapter(new WizardPagerAdapter());
						((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(0);

						if (getActivity() instanceof ProgressShowable) {
							((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
						}

						// The sliding menu is locked for wizard types 2, 3 and 4.
						if (getActivity() instanceof Home
								&& (wizardScreenType == 2
										|| wizardScreenType == 3 
										|| wizardScreenType == 4)) {
							((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
						}

						InkPageIndicator indicator = (InkPageIndicator) getView().findViewById(R.id.indicator);
						if (indicator != null) {
							indicator.setViewPager((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager));
						}
					}
				}
			}, delayTime);
		} else {
			((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setAdapter(new WizardPagerAdapter());
			((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(0);
			
			InkPageIndicator indicator = (InkPageIndicator) getView().findViewById(R.id.indicator);
			if (indicator != null) {
				indicator.setViewPager((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager));
			}
		}
		
		// On tablets the safety page starts with the Accept button disabled and dimmed to 40%
		// alpha.
		if (wizardScreenType == 2 && SomfyApplication.isSimu(getActivity().getPackageName())) {
			((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setPagingEnabled(false);
			if (SomfyApplication.IS_TABLET) {
				((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setText(R.string.accept);
				((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setEnabled(false);
				((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setAlpha(0.4f);
			}
		}
	}
}
