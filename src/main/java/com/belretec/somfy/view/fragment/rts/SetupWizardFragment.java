package com.belretec.somfy.view.fragment.rts;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.proto.commands.ConfigDataVO;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.Set;

/**
 * One fragment serves four wizards (start-up, RTS programming, firmware update, app upgrade),
 * selected by wizardScreenType.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener,
        WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick, FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener,
        IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener, WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {

    private static final String TAG = "SetupWizardFragment";
    public static final String ARGS_FW_UPDATE_FROM_ADD_DEVICE = "args_firmware_update_from_add_device";
    public static final String ARGS_SETUP_WIZARD_TYPE_KEY = "Args_Rts_Program_Wizard_Type";
    public static final String ARGS_DEVICE_ID_KEY = "Args_Update_DeviceID";
    public static final String ARGS_APP_UPDATE_FROM_5_0_APP = "args_app_update_from_5_0_app";
    public static final int WIZARD_TYPE_START_UP_WIZARD = 1;
    public static final int WIZARD_TYPE_RTS_PROGRAM_WIZARD = 2;
    public static final int WIZARD_TYPE_FIRMWARE_UPDATE_WIZARD = 3;
    public static final int WIZARD_TYPE_APP_UPGRADE_WIZARD = 4;
    public boolean isFromAddDevice;
    private Channel channel;
    public boolean updateInProgress;

    /**
     * Each title array is read together with its comments array at the same index, so both must
     * keep the same length.
     */
    private static int[] rtsProgramStepTitleTxt = {R.string.rts_programming_channel_title1, R.string.rts_programming_channel_title2, R.string.rts_programming_channel_title3, R.string.rts_programming_channel_title4};
    private static int[] rtsProgramStepCommentsTxt = {R.string.rts_programming_channel_instruction1, R.string.rts_programming_channel_instruction2, R.string.rts_programming_channel_instruction3, R.string.rts_programming_channel_instruction4};
    private static int[] startStepupTitleTxt = {R.string.welcome_to_mylink, R.string.setup_wiz_instruction_title_1, R.string.setup_wiz_instruction_title_3};
    private static int[] startStepupCommentsTxt = {R.string.welcome_start_wizard_msg, R.string.setup_wiz_instruction_Comment_1, R.string.setup_wiz_instruction_Comment_3};

    private static int[] firmwareUpdateStepTielTxt = {R.string.firmware_upgrade_wizard_step_1, R.string.firmware_upgrade_wizard_step_2, R.string.firmware_upgrade_wizard_step_3,
            R.string.firmware_upgrade_wizard_step_4};
    
    /**
     * Title and hint entries are paired by index, six each.
     */
    public static final int[] FIRMWARE_UPDATE_WIZARD_TITLE_TXT_RES = {R.string.firmware_upgrade_title_txt_1, R.string.firmware_upgrade_title_txt_2, R.string.firmware_upgrade_title_txt_3, R.string.firmware_upgrade_title_txt_4, R.string.firmware_upgrade_title_txt_5, R.string.firmware_upgrade_title_txt_6 };
    public static final int[] FIRMWARE_UPDATE_WIZARD_HINT_TXT_RES = {R.string.firmware_upgrade_hint_txt_1, R.string.firmware_upgrade_hint_txt_2, R.string.firmware_upgrade_hint_txt_3, R.string.firmware_upgrade_hint_txt_4, R.string.firmware_upgrade_hint_txt_5, R.string.firmware_upgrade_hint_txt_6 };
    public static final int[] FIRMWARE_UPDATE_WIZARD_IMAGE_RES = {R.drawable.firmware_wizard_stopwatch, R.drawable.firmware_wizard_lock, R.drawable.firmware_wizard_disable_schedule, R.drawable.firmware_wizard_language };

    private int updateFoundDeviceCount;
    private int pageCount;
    public static final String ARGS_FIRMWARE_UPDATE_IN_BG = "args_firmware_update_in_bg";
    /**
     * Static, so the cancel flag is shared by every instance of this fragment.
     */
    public static boolean IS_CANCEL_FIRMWARE_UPDATE;
    private int wizardScreenType;
    
    private Device d;
    private boolean isFirmwareUpdateInProgress;
    private boolean firstStep10SecWaitTriggered;
    private boolean isAppUpdateFrom5_0App;
    private ErrorType firmwareErrorType;
    private byte firmwareErrorCode;
    
    private static final String WELCOME_WIZARD_INITIAL_PAGE = "welcome_wizard_initial_page";
    private static final String WELCOME_WIZARD_IFTTT_FEATURE = "welcome_wizard_ifttt_feature";
    private static final String WELCOME_WIZARD_MORE_CHANNEL_FEATURE = "welcome_wizard_more_channels";
    private static final String WELCOME_WIZARD_INSTALL_FIRMWARE_FEATURE = "welcome_wizard_install_firmware_feature";
    private static final String WELCOME_WIZARD_MORE_INTEGERATION_FEATURE = "welcome_wizard_more_integeration";
    private static final String WELCOME_WIZARD_WIFI_SIGNAL_FEATURE = "welcome_wizard_wifi_signal_indicator"; 
    private static final String WELCOME_WIZARD_DELETE_SCENE_FEATURE = "welcome_wizard_delete_Scene";
    private static final String WELCOME_WIZARD_ALEXA_FEATURE = "welcome_wizard_alexa";
    private static final String WELCOME_WIZARD_ALEXA_SMART_HOME_SKILL_FEATURE = "welcome_wizard_alexa_smart_home_skill_feature";
    private static final String WELCOME_WIZARD_ABOUT_IFTTT_FEATURE = "welcome_wizard_about_ifttt_feature";
    private static final String WELCOME_WIZARD_CHECK_FOR_UPDATE = "welcome_wizard_checl_for_fwu_update";
    private static final String WELCOME_WIZARD_INITIAL_UPDATE_PAGE = "welcome_wizard_initial_update_page";

    private static final int APP_UPDATE_WIZARD_PAGE_COUNT = 7; 
    private ArrayList<String> appUpdateWelcomeWizardPageList;
    
    /**
     * Progress is reposted onto the UI thread because it updates views. Reports that arrive while
     * the fragment is detached are dropped.
     */
    private FirmwareManager.IRtxFirmwareUpdateProgressReceiver firmwareUpdateProgressReceiver = new FirmwareManager.IRtxFirmwareUpdateProgressReceiver() {

        @Override
        public void onRtxFwuUpdateProgress(int progress) {
            SomfyLog.d(TAG, "RTX Progress=" + progress);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setFirmwareUpdateProgress(progress, true);

                    }
                });
            }

        }
    };
    private boolean isDeviceConfigMismatched;
    private ConfigDataVO deviceConfigUpodatedV2, deviceConfigUpodatedV2Backup1, deviceConfigUpodatedV2Backup2 ;
    private int verifyDeviceConfigTryCount;
    private Handler demoFirmwareUpdateHandler;
    private DemoFirmwareUpdateRunabble demoFirmwareUpdateRunabble;

    /**
     * Checks the last wizard page: pageCount - 1 must point at the page holding
     * firmware_update_progress_bar.
     */
    Runnable proxyCheckRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (getView() == null)
                return;
            // Any exception from the lookups below is printed and swallowed, so this posted
            // callback cannot crash the activity.
            try{
	            ViewPager pager = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager));
	            View page = pager.getChildAt(pageCount - 1);
	            page.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
	            // If no updates were found, the device list is refreshed only when the up-to-date
	            // count differs from the configured device count. This fragment then receives the
	            // new count as a listener.
	            if (updateFoundDeviceCount > 0) {
	                if (getActivity() instanceof Home) {
	                    if(getService() != null) {
	                        Set<DeviceID> udSet = ((Home) getActivity()).getUpdateAvailDeviceList();
	                        if (udSet != null) {
	                            // the update view is shown as soon as one device with an update is online
	                            boolean isOnline = false;
	                                for (DeviceID deviceID : udSet) {
	                                    // Connection status is compared as a string against
	                                    // "Status_Online".
	                                    if (getService().getWrtsiEvidence().getDeviceConnectionStatus(deviceID).equals("Status_Online")) {
	                                        isOnline = true;
	                                        break;
	                                    }
	                                }
	                                if (isOnline) {
	                                    getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.GONE);
	                                    getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.VISIBLE);
	                                    ((FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container)).addView(getSubView());
	                                }

	                            }
	                        }
	                    }
	            } else {
	                int totalDeviceCount = getService().getConfiguration().getDeviceCount();
	                int upto_date_device_count = 0;
	                if (getActivity() instanceof Home) {
	                    upto_date_device_count = ((Home) getActivity()).getUpToDateDeviceCount();
	                }
	                if (upto_date_device_count != totalDeviceCount) {
	                    ((Home) getActivity()).setFirmwareWizardGetDevCountListener(SetupWizardFragment.this);
	                    ((Home) getActivity()).refreshFirmwareDeviceList(true,15000);
	                }
	            }
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
    };
    Handler proxyCheckHandler;

    /**
     * Maps each control button to a command. The phone and tablet plus/minus buttons send the same
     * tilt command, and an unmapped id keeps CMD_NONE, which leads to the toast.
     */
    View.OnClickListener testCommandClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(getService() == null){
                SomfyLog.e(TAG, "no service available");
                return;
            }

            CommandType command = CommandType.CMD_NONE;
            switch (v.getId()) {
                case R.id.my_btn:
                    command = CommandType.CMD_MY;
                    SomfyLog.v(TAG, "on click: My Btn");
                    break;
                case R.id.up_btn:
                    command = CommandType.CMD_UP;
                    SomfyLog.v(TAG, "on click: Up Btn");
                    break;
                case R.id.down_btn:
                    command = CommandType.CMD_DOWN;
                    SomfyLog.v(TAG, "on click: Down Btn");
                    break;
                case R.id.plus_btn:
                case R.id.tab_plus_btn:
                    command = CommandType.CMD_TILT_PLUS;
                    SomfyLog.v(TAG, "on click: Plus Btn");
                    break;
                case R.id.minus_btn:
                case R.id.tab_minus_btn:
                    command = CommandType.CMD_TILT_MINUS;
                    SomfyLog.v(TAG, "on click: Minus Btn");
                    break;
                case R.id.sun_on_btn:
                    command = CommandType.CMD_SUN_ON;
                    SomfyLog.v(TAG, "on click: Sun On Btn");
                    break;
                case R.id.sun_off_btn:
                    command = CommandType.CMD_SUN_OFF;
                    SomfyLog.v(TAG, "on click: Sun Off Btn");
                    break;
            }
            if (command != CommandType.CMD_NONE) {
                // The device is resolved once from the channel's device id and then reused for
                // later clicks.
                if (d == null) {
                    d = getService().getConfiguration().getDeviceById(channel.getDeviceId());
                }
                // Sun on/off is not sent while the device is reached through the proxy; the user
                // is asked to switch to the local WiFi network instead.
                if ((command == CommandType.CMD_SUN_OFF || command == CommandType.CMD_SUN_ON) && getService().getWrtsiEvidence().getDeviceConnectionStatus(d.getId()).equals("Status_Proxy")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder();
                    builder.setTitle(R.string.message);
                    builder.setMessage("Switch to local WiFi network");
                    builder.setPositiveButton(R.string.ok);
                    builder.show(getChildFragmentManager(), "Alert_Dialog_Proxy");
                } else {
                    // Both listeners are set before sending, because the result handler clears
                    // them.
                    getService().getWrtsiManager().setRtsExecListener(rtsExecListener);
                    getService().getWrtsiManager().setIotCommandResponseListener(SetupWizardFragment.this);//IOT command listener

                    getService().getWrtsiManager().sendRtsCommand(d, channel.getIndex(), command, getService().getConfiguration().getDeviceConfigurationById(d.getId()), getActivity());
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Invalid Command Type", Toast.LENGTH_SHORT).show();
            }

        }
    };
    private Handler progressHandler;

    /**
     * Sets firstStep10SecWaitTriggered and hides the please-wait text once this delayed step runs.
     */
    Runnable firmware10SecRunnable = new Runnable() {

        @Override
        public void run() {
            firstStep10SecWaitTriggered = true;
            getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
        }

    };
    private boolean setFirmwareCompleteListener;
	private int dummyProgress;
	private int progressLimit = 0;
	private Device updatingDevice;

    /**
     * Simulated firmware progress used in place of real reports. It ticks once per 1000 ms, and
     * each tick adds 1 to both dummyProgress and progressLimit. From progressLimit 0 that is 51
     * ticks, about 51 seconds, before the else branch finishes the upgrade for updatingDevice.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
        	if (getView() == null) {
        		return;
			}
            ViewPager pager = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager));
            // The loop stops without finishing when the page at index 1 is absent, since the next
            // tick is only posted from inside this branch.
            View page = pager.getChildAt(1);
            if (page != null) {
            	if (progressLimit <=50) {
            		dummyProgress = dummyProgress + 1;
            		progressLimit =  progressLimit + 1;
                    setFirmwareUpdateProgress(dummyProgress, false);
                   // Clearing progressHandler stops further ticks, because the runnable reposts
                   // itself only through it.
                   if (progressHandler != null) {
                	     progressHandler.postDelayed(this, 1000);
                   }
				    SomfyLog.d(TAG, "dummyProgress=" +dummyProgress + " progressLimit : " + progressLimit);
				} else {
					 SomfyLog.d(TAG, "Timer Reached>>>>>> start update configuration>>>>> progressLimit :" + progressLimit);
					 onFirmwareUpgradeCompleted(updatingDevice.getId() , null);
				}
       
            }
        }
    };

	/**
	 * One-shot result handler: it clears both the RTS and IoT listeners, so each command must
	 * register them again before sending.
	 */
	IWrtsiManager.IRtsExecListener rtsExecListener = new IWrtsiManager.IRtsExecListener() {

        @Override
        public void onResult(ErrorType errorType, byte errorCode) {
            if (getActivity() == null) {
                return;
            }
            if (getService() != null) {
                getService().getWrtsiManager().setRtsExecListener(null);
                getService().getWrtsiManager().setIotCommandResponseListener(null);//IOT command listener
            }
            if (getActivity() instanceof ProgressShowable) {
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
            }
            if (getActivity() instanceof Home) {
                // The sliding menu is disabled again after every result for the RTS program and
                // firmware update wizards.
                if (wizardScreenType == WIZARD_TYPE_RTS_PROGRAM_WIZARD || wizardScreenType == WIZARD_TYPE_FIRMWARE_UPDATE_WIZARD) {
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
                }
            }
            // Only ET_NONE together with error code 0 counts as success; any other combination
            // shows one of the error dialogs.
            if (errorType == ErrorType.ET_NONE && errorCode == 0) {

                // The channel is marked programmed only while the pager is showing, not while the
                // secondary container has replaced it.
                if (getView().findViewById(R.id.setup_wizard_view_pager).isShown()) {
                    channel.setProgrammed(true);
                    // These static flags tell the network settings and RTS settings screens that
                    // channel data changed.
                    WrtsiNetworkSettingsFragment.isChannelChanged = true;
                    RTSProgrammingSettings.channelDataChanged = true;
                    // Type 10 channels clear their sun mode with a timestamp; every other type
                    // uses the overload without one.
                    if (channel.getType() != 10) {
                        if (getConfiguration() != null)
                            getConfiguration().removeChannelSunOnOffMode(channel.getDeviceId(), channel.getIndex());
                    } else {
                        if (getConfiguration() != null) {
                            // Seconds since the epoch, so a clock of 1,700,000,000,000 ms gives
                            // 1,700,000,000, which still fits in an int.
                            int time = (int) (System.currentTimeMillis() / 1000); // current time in seconds
                            getConfiguration().removeChannelSunOnOffMode(channel.getDeviceId(), channel.getIndex(), time);
                        }
                    }
                    showTestDeviceView();
                }

            } else if (errorCode == 8) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder().setTitle(R.string.message).setNegativeButton(R.string.ok).setMessage(getString(R.string.remote_command_send_server_busy_error));
                alertDialog.show(getChildFragmentManager(), "Alert_Dialog");
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder().setTitle(R.string.error).setNegativeButton(R.string.ok).setMessage(getString(R.string.remote_command_send_error, getString(errorType.txtResId)));
                alertDialog.show(getChildFragmentManager(), "SetupWizardFragment");
            }

        }
    };

}
