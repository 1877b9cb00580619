/*
 * Runs a paged wizard inside an Android fragment. onCreate turns the bundle into wizardScreenType,
 * pageCount and the target channel or device, and WizardPagerAdapter builds each page on demand,
 * giving it its position as view id. Most taps land in onClick, which moves the pager, swaps
 * fragments or sends an RTS program command; the answer comes back through rtsExecListener or
 * onReceiveIotCommandResponse. A firmware update is a chain of callbacks: two matching
 * configuration reads, the flash through FirmwareManager, a 0–160 progress bar on page 1, a
 * configuration restore, then a third read that is compared with the first. Callbacks return early
 * once the view, activity or service is gone.
 */
package com.belretec.somfy.view.fragment.rts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.JsonObject;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.RtxDeviceConfiguration;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.ConfigDataVO;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.WelcomeScreen;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.AppLogoImageView;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.CustomViewPager;
import com.belretec.somfy.view.components.ImmediateCommandsView;
import com.belretec.somfy.view.components.ResponsiveScrollView;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One fragment serves four wizards (start-up, RTS programming, firmware update, app upgrade),
 * selected by wizardScreenType.
 *
 * The Class SetupWizardFragment. Manages the display of different views and
 * images that walks the user through the setup process.
 *
 * Wizard fragment for app and firmware updates. The page builder below chooses content by pager
 * index, and several buttons decide what to do from their current label.
 *
 * Wizard fragment that builds one page per key in appUpdateWelcomeWizardPageList. The
 * firmware-check page also reacts to online-device and update counts.
 *
 * Fragment for the setup wizard. The code here builds the firmware update wizard pages and the
 * screen shown when an update fails.
 *
 * Wizard screen for first-time setup and RTS channel programming. Pages are built by getStepView,
 * and the not-found and test views replace the pager in a secondary container.
 *
 * Multi-step wizard whose pages, titles and back behaviour depend on wizardScreenType. It can be
 * hosted by Home, WrtsiNetworkSettingsActivity or RTSProgrammingActivity.
 *
 * Fragment for the setup wizard. After a firmware update it verifies device configuration in three
 * steps and migrates scene and schedule UUIDs to four-digit numeric ids.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener,
        WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick, FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener,
        IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener, WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {

    private static final String TAG = "SetupWizardFragment";
    /**
     * onCreate reads these keys through identical string literals rather than through the
     * constants. A changed key value must therefore be changed in both places, or the argument
     * falls back to its default of -1 or false without any error.
     */
    public static final String ARGS_FW_UPDATE_FROM_ADD_DEVICE = "args_firmware_update_from_add_device";
    public static final String ARGS_SETUP_WIZARD_TYPE_KEY = "Args_Rts_Program_Wizard_Type";
    public static final String ARGS_DEVICE_ID_KEY = "Args_Update_DeviceID";
    public static final String ARGS_APP_UPDATE_FROM_5_0_APP = "args_app_update_from_5_0_app";
    /**
     * onCreate, the page builders and the listeners compare wizardScreenType with the bare numbers
     * 1 to 4, not with these names, so the values must not change. A type that is not set (0
     * without a bundle, -1 when the bundle lacks the key) matches none of those checks, so the
     * adapter builds getStepView pages with the start-up texts.
     */
    public static final int WIZARD_TYPE_START_UP_WIZARD = 1;
    public static final int WIZARD_TYPE_RTS_PROGRAM_WIZARD = 2;
    public static final int WIZARD_TYPE_FIRMWARE_UPDATE_WIZARD = 3;
    public static final int WIZARD_TYPE_APP_UPGRADE_WIZARD = 4;
    /**
     * Read from ARGS_FW_UPDATE_FROM_ADD_DEVICE. When true, a confirmed green LED or a cancelled
     * wait hands over to the naming screen through moveToMylinkNamingScreen instead of returning
     * to the update list. The fail view also leaves the action bar alone instead of switching it
     * to BACK.
     */
    public boolean isFromAddDevice;
    /**
     * Channel programmed by the RTS wizard, taken from the "channel" parcelable. Its index goes
     * with every program and test command. Its device id resolves d when that is missing, and its
     * type picks the test-view icon and decides how the sun on/off mode is cleared after
     * programming succeeds.
     */
    private Channel channel;
    /**
     * True from the moment a real flash is requested or the demo run starts. onFirmwareUpdateError
     * sets it back, and so does a demo-mode "no" on page 2. canMoveToPreviousFragment returns its
     * negation, so back navigation is refused while it is true, and onServiceBounded will not
     * start a second update while it is set.
     */
    public boolean updateInProgress;

    /**
     * Each title array is read together with its comments array at the same index, so both must
     * keep the same length.
     *
     * Indexed directly by page number in getStepView, so an RTS page number must stay between 0
     * and 3.
     */
    private static int[] rtsProgramStepTitleTxt = {R.string.rts_programming_channel_title1, R.string.rts_programming_channel_title2, R.string.rts_programming_channel_title3, R.string.rts_programming_channel_title4};
    /**
     * When isSimu is true, onCreate replaces both RTS arrays with five-entry versions that put a
     * safety page first. These fields are static, so the replacement stays for every later
     * instance in the same process, and the page count and array length must agree for getStepView
     * to stay in range.
     */
    private static int[] rtsProgramStepCommentsTxt = {R.string.rts_programming_channel_instruction1, R.string.rts_programming_channel_instruction2, R.string.rts_programming_channel_instruction3, R.string.rts_programming_channel_instruction4};
    /**
     * Three entries each, which matches the pageCount of 3 that onCreate sets for the start-up
     * wizard. getStepView indexes both arrays directly with the page number, so page 0 gets the
     * first title and comment and page 2 gets the last ones.
     */
    private static int[] startStepupTitleTxt = {R.string.welcome_to_mylink, R.string.setup_wiz_instruction_title_1, R.string.setup_wiz_instruction_title_3};
    private static int[] startStepupCommentsTxt = {R.string.welcome_start_wizard_msg, R.string.setup_wiz_instruction_Comment_1, R.string.setup_wiz_instruction_Comment_3};

    /**
     * Titles for the four firmware steps, indexed by the step passed to getFirmwareUpdateView.
     * pageCount stays 4 for this wizard, so positions 0 to 3 always have an entry.
     */
    private static int[] firmwareUpdateStepTielTxt = {R.string.firmware_upgrade_wizard_step_1, R.string.firmware_upgrade_wizard_step_2, R.string.firmware_upgrade_wizard_step_3,
            R.string.firmware_upgrade_wizard_step_4};
    
    /**
     * Six titles and six hints that getUpdateWizardPageView reads at the page index, so that
     * builder accepts indexes 0 to 5 only. Index 0 is the intro, 1 to 4 are the hint pages with an
     * image, and 5 is the update-check page.
     */
    public static final int[] FIRMWARE_UPDATE_WIZARD_TITLE_TXT_RES = {R.string.firmware_upgrade_title_txt_1, R.string.firmware_upgrade_title_txt_2, R.string.firmware_upgrade_title_txt_3, R.string.firmware_upgrade_title_txt_4, R.string.firmware_upgrade_title_txt_5, R.string.firmware_upgrade_title_txt_6 };
    public static final int[] FIRMWARE_UPDATE_WIZARD_HINT_TXT_RES = {R.string.firmware_upgrade_hint_txt_1, R.string.firmware_upgrade_hint_txt_2, R.string.firmware_upgrade_hint_txt_3, R.string.firmware_upgrade_hint_txt_4, R.string.firmware_upgrade_hint_txt_5, R.string.firmware_upgrade_hint_txt_6 };
    /**
     * Four images for the hint pages only. getUpdateWizardPageView reads entry index - 1, so page
     * 1 shows the stopwatch and page 4 the language image, while pages 0 and 5 do not read this
     * array.
     */
    public static final int[] FIRMWARE_UPDATE_WIZARD_IMAGE_RES = {R.drawable.firmware_wizard_stopwatch, R.drawable.firmware_wizard_lock, R.drawable.firmware_wizard_disable_schedule, R.drawable.firmware_wizard_language };

    /**
     * A value of -1 sends page 5 down the refresh path instead of showing its buttons at once. Any
     * value of 0 or less counts as "no updates" in the checks below.
     *
     * A value of -1 means the number of devices with updates is not known yet; above 0 means
     * updates were found. It decides which buttons the check page shows.
     */
    private int updateFoundDeviceCount;
    /**
     * Number of wizard pages. Besides being the adapter count, it sets the offscreen limit so
     * every page stays attached, and it bounds the next buttons and the tablet next-button rule.
     * pageCount - 1 also serves as the child index of the final page in the count callbacks and in
     * proxyCheckRunnable.
     */
    private int pageCount;
    public static final String ARGS_FIRMWARE_UPDATE_IN_BG = "args_firmware_update_in_bg";
    /**
     * Static, so every instance of the fragment shares one value. The please-wait cancel button
     * sets it true, and startFirmwareUpdate(false) sets it false again before each new flash.
     */
    public static boolean IS_CANCEL_FIRMWARE_UPDATE;
    /**
     * Value 1 enables the search-button visibility rules in setOpaqueView.
     *
     * 2 selects the RTS programming steps. Any other value uses the start-setup steps, and 1 adds
     * the logo on the first page and the sub-comment on the second.
     *
     * Selects the flow. Type 3 gets the update_wizard title, type 1 gets the add title and an
     * opaque view, and type 4 only disables the sliding menu.
     */
    private int wizardScreenType;
    
    /**
     * Device that RTS program and test commands are sent to. It comes from the "device" argument;
     * if that is absent, the test-command listener looks it up from the channel's device id on the
     * first tap and keeps it.
     */
    private Device d;
    /**
     * From ARGS_FIRMWARE_UPDATE_IN_BG. When true, onServiceBounded joins an update that is already
     * running: it registers for completion and shows the progress page instead of calling
     * startFirmwareUpdate.
     */
    private boolean isFirmwareUpdateInProgress;
    /**
     * Cleared when a new flash starts, when a restart begins and when state 2 arrives on page 0.
     * Only while it is true does a "no" on page 0 give up and show the fail view; before that the
     * same button only starts the wait.
     */
    private boolean firstStep10SecWaitTriggered;
    /**
     * From ARGS_APP_UPDATE_FROM_5_0_APP. getV2AppUpdateWizardPageView uses it to replace the hint
     * text of the feature page.
     */
    private boolean isAppUpdateFrom5_0App;
    /**
     * Last error reported by onFirmwareUpdateError. A flash start or state 2 resets it to ET_NONE
     * and 0. The Return button restarts the update whenever the type or the code still holds an
     * error.
     */
    private ErrorType firmwareErrorType;
    private byte firmwareErrorCode;
    
    /**
     * Page keys for the app-update wizard. onCreate adds them as string literals and the builders
     * compare against literals too, so a changed value must be changed at each place or a page
     * loses its content.
     */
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
    /**
     * Holds the page keys in display order. The position passed to getAppUpdateWizard indexes this
     * list.
     *
     * Page keys, read by position. Only the keys compared in getUpdateWizard get an image; an
     * unknown key yields a page with hidden buttons.
     */
    private ArrayList<String> appUpdateWelcomeWizardPageList;
    
    /**
     * Registered in onServiceBounded only for SomfyRtx_v2 devices, which report flash progress
     * through this receiver. The value goes to setFirmwareUpdateProgress in the same 0–160 units
     * as the bar maximum. It is posted to the UI thread first because that method changes views.
     */
    private FirmwareManager.IRtxFirmwareUpdateProgressReceiver firmwareUpdateProgressReceiver = new FirmwareManager.IRtxFirmwareUpdateProgressReceiver() {

        @Override
        public void onRtxFwuUpdateProgress(int progress) {
            SomfyLog.d(TAG, "RTX Progress=" + progress);
            // Without an activity the fragment is detached; the value is dropped and the update
            // itself is left alone.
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
    /**
     * Stored by showFirmwareUpdateFailView. When the Return button finds no other error, a true
     * value makes it clear the flag and restart the update instead of returning to the green-LED
     * page.
     */
    private boolean isDeviceConfigMismatched;
    /**
     * Three configuration snapshots from verifyDeviceConfiguration. The first is read before
     * flashing, the second must match it before the flash starts, and the third is read after the
     * restore and compared with the first. onDeviceConfigVerified fills whichever is still null,
     * which is why startFirmwareUpdate(true) nulls all three first.
     */
    private ConfigDataVO deviceConfigUpodatedV2, deviceConfigUpodatedV2Backup1, deviceConfigUpodatedV2Backup2 ;
    /**
     * Counts the answers to the current verification request. An answer with a non-zero errCode is
     * requested again while the count is below 8. onSetConfigResult, the first good read and
     * startFirmwareUpdate(true) reset it to 0.
     */
    private int verifyDeviceConfigTryCount;
    /**
     * Demo-mode timer. startFirmwareUpdateInDemoMode creates it on first use and reuses it
     * afterwards; onDestroy removes its pending run and drops it.
     */
    private Handler demoFirmwareUpdateHandler;
    private DemoFirmwareUpdateRunabble demoFirmwareUpdateRunabble;

    /**
     * Runs two seconds after a try_again tap on the update-check page. It hides that page's
     * spinner. With updates known and at least one such device online, it opens the start-update
     * view; with no updates known and not every device up to date, it asks Home to recount.
     */
    Runnable proxyCheckRunnable = new Runnable() {
        
        @Override
        public void run() {
            // The view may be gone by the time the delayed run executes.
            if (getView() == null)
                return;
            try{
	            ViewPager pager = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager));
	            // Child pageCount - 1 is the last page because showSetupWizard keeps every page
	            // attached with setOffscreenPageLimit(pageCount). A missing child throws and lands
	            // in the catch below.
	            View page = pager.getChildAt(pageCount - 1);
	            page.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
	            // Positive count: updates are known. If no device in Home's set is online, nothing
	            // more happens, so only the spinner disappears and the buttons keep their state.
	            if (updateFoundDeviceCount > 0) {
	                if (getActivity() instanceof Home) {
	                    if(getService() != null) {
	                        Set<DeviceID> udSet = ((Home) getActivity()).getUpdateAvailDeviceList();
	                        if (udSet != null) {
	                            // the update view is shown as soon as one device with an update is online
	                            boolean isOnline = false;
	                                for (DeviceID deviceID : udSet) {
	                                    // The first device whose status string is exactly
	                                    // "Status_Online" is enough; devices in any other status
	                                    // are skipped.
	                                    if (getService().getWrtsiEvidence().getDeviceConnectionStatus(deviceID).equals("Status_Online")) {
	                                        isOnline = true;
	                                        break;
	                                    }
	                                }
	                                // The pager is hidden and the start-update view from
	                                // getSubView fills the secondary container in its place.
	                                if (isOnline) {
	                                    getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.GONE);
	                                    getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.VISIBLE);
	                                    ((FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container)).addView(getSubView());
	                                }

	                            }
	                        }
	                    }
	            } else {
	                // Count unknown (-1) or zero. If Home's up-to-date count differs from the
	                // configured device count, this fragment registers as count listener and Home
	                // refreshes its list. Example: 3 devices with 2 up to date start a refresh; 3
	                // with 3 do nothing.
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
            	// Any failure is only printed. If the page was found, its spinner was already
            	// hidden before the failure.
            	e.printStackTrace();
            }
        }
    };
    Handler proxyCheckHandler;

    /**
     * Shared click handler for every button of the test view. It turns the view id into a
     * CommandType, with the phone and tablet tilt buttons mapped to the same command, and sends it
     * to the channel's device.
     */
    View.OnClickListener testCommandClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without the bound service nothing can be sent, so the tap is logged and ignored.
            if(getService() == null){
                SomfyLog.e(TAG, "no service available");
                return;
            }

            // CMD_NONE survives only when the tapped id is not one of the cases below, which leads
            // to the toast at the end.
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
                // The device is looked up once from the channel and then kept in d for later taps.
                if (d == null) {
                    d = getService().getConfiguration().getDeviceById(channel.getDeviceId());
                }
                // Sun on and off are refused while the device has proxy status: an alert is shown
                // and nothing is sent. Every other command goes out whatever the connection
                // status.
                if ((command == CommandType.CMD_SUN_OFF || command == CommandType.CMD_SUN_ON) && getService().getWrtsiEvidence().getDeviceConnectionStatus(d.getId()).equals("Status_Proxy")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder();
                    builder.setTitle(R.string.message);
                    builder.setMessage("Switch to local WiFi network");
                    builder.setPositiveButton(R.string.ok);
                    builder.show(getChildFragmentManager(), "Alert_Dialog_Proxy");
                } else {
                    // Both listeners are set before sending, so whichever answer path reports
                    // first (the local result or the cloud response) reaches this fragment, and
                    // that handler clears both.
                    getService().getWrtsiManager().setRtsExecListener(rtsExecListener);
                    getService().getWrtsiManager().setIotCommandResponseListener(SetupWizardFragment.this);//IOT command listener

                    // Sends to channel.getIndex() on device d and passes the device's stored
                    // configuration along.
                    getService().getWrtsiManager().sendRtsCommand(d, channel.getIndex(), command, getService().getConfiguration().getDeviceConfigurationById(d.getId()), getActivity());
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Reached only when the tapped view's id was not one of the cases above.
                Toast.makeText(getActivity(), "Invalid Command Type", Toast.LENGTH_SHORT).show();
            }

        }
    };
    private Handler progressHandler;

    /**
     * Sets firstStep10SecWaitTriggered and hides the please-wait text once this delayed step runs.
     *
     * Fires 10 s after the first "no" on page 0 and enables the second-press path. It must not run
     * once the view is destroyed.
     *
     * This is posted on the wait text view. It records that the 10-second wait ran out and hides
     * the text, and it is cancelled once state 2 arrives on page 0.
     */
    Runnable firmware10SecRunnable = new Runnable() {

        @Override
        public void run() {
            firstStep10SecWaitTriggered = true;
            if (getView() == null) {
                return;
            }
            getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
        }

    };
    private boolean setFirmwareCompleteListener;
	private int dummyProgress;
	private int progressLimit = 0;
	private Device updatingDevice;
    private Device device;

    /**
     * Simulated progress while the device restores itself. Each run adds one to dummyProgress,
     * draws it and posts itself again one second later. After 51 runs it calls
     * onFirmwareUpgradeCompleted with a null configuration. Starting from 107 the bar climbs to
     * 158 (98 %) before that call. If page 1 is missing, the run stops without posting again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
        	if (getView() == null) {
        		return;
			}
            ViewPager pager = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager));
            View page = pager.getChildAt(1);
            if (page != null) {
            	if (progressLimit <=50) {
            		dummyProgress = dummyProgress + 1;
            		progressLimit =  progressLimit + 1;
                    setFirmwareUpdateProgress(dummyProgress, false);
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
	 * Answer to a local RTS send, either the program command of the program button or a test
	 * command. It unhooks itself, hides the progress bar and keeps the side menu locked, then acts
	 * on the result.
	 */
	IWrtsiManager.IRtsExecListener rtsExecListener = new IWrtsiManager.IRtsExecListener() {

        @Override
        public void onResult(ErrorType errorType, byte errorCode) {
            if (getActivity() == null) {
                return;
            }
            // Both listeners are removed on the first answer, so this fragment does not handle the
            // same command twice.
            if (getService() != null) {
                getService().getWrtsiManager().setRtsExecListener(null);
                getService().getWrtsiManager().setIotCommandResponseListener(null);//IOT command listener
            }
            if (getActivity() instanceof ProgressShowable) {
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
            }
            // The menu stays locked for the RTS and firmware wizards, because the host may
            // otherwise unlock it while the dialog flow runs.
            if (getActivity() instanceof Home) {
                if (wizardScreenType == WIZARD_TYPE_RTS_PROGRAM_WIZARD || wizardScreenType == WIZARD_TYPE_FIRMWARE_UPDATE_WIZARD) {
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
                }
            }
            // Only ET_NONE together with code 0 counts as success; any other pair falls into the
            // error branches below.
            if (errorType == ErrorType.ET_NONE && errorCode == 0) {

                // The pager is visible only during the programming steps; in the test view it is
                // hidden, so a successful test command changes nothing here. A successful program
                // marks the channel programmed, raises both static change flags, clears the sun
                // mode and opens the test view.
                if (getView().findViewById(R.id.setup_wizard_view_pager).isShown()) {
                    channel.setProgrammed(true);
                    WrtsiNetworkSettingsFragment.isChannelChanged = true;
                    RTSProgrammingSettings.channelDataChanged = true;
                    // Channels of type 10 clear their sun on/off mode with a time in seconds, e.g.
                    // 1500000000123 ms becomes 1500000000; other types use the overload without a
                    // time.
                    if (channel.getType() != 10) {
                        if (getConfiguration() != null)
                            getConfiguration().removeChannelSunOnOffMode(channel.getDeviceId(), channel.getIndex());
                    } else {
                        if (getConfiguration() != null) {
                            int time = (int) (System.currentTimeMillis() / 1000); // current time in seconds
                            getConfiguration().removeChannelSunOnOffMode(channel.getDeviceId(), channel.getIndex(), time);
                        }
                    }
                    showTestDeviceView();
                }

            } else if (errorCode == 8) {
                // Code 8 gets the server-busy message whatever the error type is.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder().setTitle(R.string.message).setNegativeButton(R.string.ok).setMessage(getString(R.string.remote_command_send_server_busy_error));
                alertDialog.show(getChildFragmentManager(), "Alert_Dialog");
            } else {
                // Every other failure shows the general send error, filled with the text of the
                // error type.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder().setTitle(R.string.error).setNegativeButton(R.string.ok).setMessage(getString(R.string.remote_command_send_error, getString(errorType.txtResId)));
                alertDialog.show(getChildFragmentManager(), "SetupWizardFragment");
            }

        }
    };

	
	/**
	 * Fixes the page set before any view exists. Defaults come first, then the bundle supplies the
	 * type, channel, device and flags, and the type decides the final pageCount: 6 for type 4 (the
	 * key list), 3 for type 1, 5 for type 2 when isSimu is true, otherwise 4.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 marks the update count as not yet known, which makes the update-check page start a
		// refresh instead of showing its buttons at once.
		updateFoundDeviceCount=-1;
		setFirmwareCompleteListener=false;
		updateInProgress=false;
		firstStep10SecWaitTriggered=false;
		firmwareErrorType=ErrorType.ET_NONE;
		firmwareErrorCode=0;
		pageCount=4;

		// Without a bundle every field keeps its default and wizardScreenType stays 0, so the
		// adapter builds getStepView pages.
		if (getArguments() != null) {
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
		// Six keys in display order. pageCount follows the list size, so getUpdateWizard can index
		// the list with any pager position without going out of range.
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
		
		// On phones the firmware wizard is offset by the top-bar height through
		// setViewMarginForFirmwareUpdateView; tablets keep their layout.
		if ((wizardScreenType == 3) && !SomfyApplication.IS_TABLET) {
			setViewMarginForFirmwareUpdateView(getResources().getDimensionPixelOffset(R.dimen.top_bar_height));
		}
		
		// getActivity is used here, so the fragment must already be attached when onCreate runs.
		// The safety page is added in front, which shifts every RTS step one position to the
		// right, and pageCount grows to 5 to match the five-entry arrays.
		if(wizardScreenType == 2 && SomfyApplication.isSimu(getActivity().getPackageName())) {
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
		// Inflates the shared layout and wires only the controls that sit outside the pages; page
		// buttons are wired in the page builders.
		View mView = inflater.inflate(R.layout.rts_programming_wizzard,
				container, false);

		// Firmware pages cannot be swiped; only the yes/no buttons and the update callbacks move
		// between steps.
		if (wizardScreenType == 3) {
			((CustomViewPager) mView.findViewById(R.id.setup_wizard_view_pager))
			.setPagingEnabled(false);
		}
		/* Setups item click listeners */
		if (SomfyApplication.IS_TABLET) {
			// On tablets the previous and next buttons belong to the fragment layout rather than
			// to each page, so they are wired once here.
			mView.findViewById(R.id.start_setup_wizard_previous_step_btn).setOnClickListener(this);
			mView.findViewById(R.id.start_setup_wizard_next_step_btn).setOnClickListener(this);
			
			// The tablet bottom bar is shown for the start-up and RTS wizards only.
			if (wizardScreenType != 3 && wizardScreenType != 4) {
				mView.findViewById(R.id.wrtsi_bottom_lyt).setVisibility(View.VISIBLE);
			}
		}
		// The please-wait cancel button is part of the fragment layout and is wired on every
		// device type.
		mView.findViewById(R.id.firmware_please_wait_cancel_btn)
		.setOnClickListener(this);

		return mView;
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Removes the keep-screen-on flag that onServiceBounded adds for firmware updates, so the
		// screen can turn off once the wizard is no longer visible.
		if (wizardScreenType == 3) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	public void onDestroy() {
		// Pending demo and proxy-check runs are removed before destruction, because both reach the
		// view through getView when they fire.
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
		// The host activity forwards firmware wizard events to this fragment; Home and
		// WrtsiNetworkSettingsActivity each keep their own listener slot.
		if (wizardScreenType == 3) {
			if (getActivity() instanceof Home) {
				((Home) getActivity()).setFirmwareUpdateWizardListener(this);
			} else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
				((WrtsiNetworkSettingsActivity) getActivity())
						.setFirmwareUpdateWizardListener(this);
			}
		}

		// Set by onFirmwareUpdateCompleted and cleared by onFirmwareUpgradeCompleted, so a new
		// bind during the post-flash phase registers the completion listener again.
		if (setFirmwareCompleteListener) {
			getService().getWrtsiEvidence().setFirmwareCompleteListener(this);
		}

		// Arms the soft-AP watcher only for the start-up wizard under Utils.isRunningOnChrome and
		// only while the search button is still hidden; onSoftApConnectedInChroumAp then shows the
		// button and unregisters.
		if ((wizardScreenType == 1) && (getService() != null)&& Utils.isRunningOnChrome() && getView().findViewById(R.id.start_setup_search_mylink_btn)!=null && getView().findViewById(
				R.id.start_setup_search_mylink_btn).getVisibility() != View.VISIBLE) {
			getService().getWrtsiEvidence().setChroumSoftListener(this);
		}

		SomfyLog.d("SetupWizardFragment", "onServiceBounded - wizardScreenType : "
				+ wizardScreenType + " updatingDevice : "+updatingDevice+" getArguments : "+getArguments());

		// Starts only while no device has been chosen and no update runs, so a later bind does not
		// start another update. The screen stays on from here until onStop.
		if (wizardScreenType == 3 && (updatingDevice == null) && !updateInProgress) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			if (getArguments() != null) {
				// The device id arrives as a long; a missing key reads as 0.
				long deviceId = getArguments().getLong("Args_Update_DeviceID");
				updatingDevice = (Device) getConfiguration().getDeviceById(
						DeviceID.fromLong(deviceId));
				// Stamps and saves the device before flashing; the false last argument skips the
				// scene and schedule migration, which runs only after the flash.
				updateDeviceTime(updatingDevice, false, false);
				
				// SomfyRtx_v2 devices report flash progress through
				// firmwareUpdateProgressReceiver.
				if (getConfiguration().getDeviceConfigurationById(DeviceID.fromLong(deviceId)) == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
					getService().getFirmwareManager().setRtxFwuUpdateProgressListener(firmwareUpdateProgressReceiver);
				}
				
				// An update already running in the background is joined: the completion listener
				// is registered and the progress page shown, with no new start.
				if (isFirmwareUpdateInProgress) {
					getService().getWrtsiEvidence().setFirmwareCompleteListener(this);
					((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1);
				} else {
					Log.d("SomfyRTX", " 1>>>>>>call startFirmwareUpdate");
					// A fresh update always begins with the verification stage.
					startFirmwareUpdate(true);
				}
			}
		}
	}
	
	/**
	 * Two-stage start. With verifyDevice true it clears the three snapshots and asks for the
	 * device configuration; onDeviceConfigVerified calls back with false after two matching reads.
	 * With false it resets the error state, marks the update as running and asks FirmwareManager
	 * to flash updatingDevice. Demo mode replaces both stages with a timed run, and a proxy-mode
	 * argument replaces them with an alert.
	 */
	private void startFirmwareUpdate(boolean verifyDevice) {
		try {
			
			SomfyLog.d("SomfyRTX", "startFirmwareUpdate - verifyDeviceConfig : "+verifyDevice+" updatingDevice : "+updatingDevice);
			
			if(SomfyApplication.isAppInDemoMode()) {
				startFirmwareUpdateInDemoMode();
			} else {
				if (updatingDevice != null && getService() != null) {
					// A device marked for proxy mode is not flashed. The alert uses request code
					// 21, and onClick(int, int, long) answers it by removing the wizard and going
					// to the remote screen.
					if (getArguments() != null && getArguments().getBoolean("device_update_proxy_mode", false)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(21,0L);
						builder
							.setTitle(R.string.message)
							.setMessage(R.string.proxy_device_firmware_update_alert_message)
							.setPositiveButton(R.string.ok);
						
						builder.show(getChildFragmentManager(), "Proxy_Found_Alert_Dialog_TAG");
					} else {
						if (verifyDevice) {
							// All three slots are cleared because onDeviceConfigVerified fills the
							// first null one; values left from an earlier run would skip stages.
							deviceConfigUpodatedV2 = null;
							deviceConfigUpodatedV2Backup1 = null; 
							deviceConfigUpodatedV2Backup2 = null;
							SomfyLog.d("Sempercon", "startFirmwareUpdate - verify device config " + getService());
							verifyDeviceConfigTryCount = 0;

							getService().getWrtsiEvidence().verifyDeviceConfiguration(updatingDevice, this);
						} else {
							// Error state from an earlier try is reset, so the Return button and
							// the page-0 wait start clean for this flash.
							IS_CANCEL_FIRMWARE_UPDATE = false;
							firstStep10SecWaitTriggered=false;
							firmwareErrorType=ErrorType.ET_NONE;
							firmwareErrorCode=0;
							// From here the wizard counts as busy: back navigation is refused and
							// onServiceBounded will not start another update.
							updateInProgress = true;

							if (getActivity() instanceof Home) {
								((Home) getActivity()).setFirmwareUpdateWizardListener(this);
							} else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
								((WrtsiNetworkSettingsActivity) getActivity()).setFirmwareUpdateWizardListener(this);
							}

							getService().getWrtsiEvidence().notifyOnFirmwareUpdateStarted(updatingDevice.getId(), 1);
							// Initializes firmware update proccess for the device.
							getService().getFirmwareManager().initiateUpdateDevice(updatingDevice);

							// Static flag shared with the host activities. onFirmwareUpdateError,
							// the failure branch of onSetConfigResult, onBroadcaseReceived and the
							// last verification stage set it back to false.
							ServiceBoundedFragmentActivity.firmwareUpdateProgress = true;
						}
					}
				} else if (getActivity() != null) {
					// Duration 0 equals Toast.LENGTH_SHORT. This appears when no device was
					// resolved or the service is not bound.
					Toast.makeText(getActivity(), "Can't find Device", 0).show();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Demo run without hardware: after 2 s DemoFirmwareUpdateRunabble moves to the progress page,
	 * and 3 s later to the green-LED page. A second call resets the step to 0 and removes the
	 * pending run, so only one timer chain exists.
	 */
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

			demoFirmwareUpdateRunabble.setStep(0);
			demoFirmwareUpdateHandler.removeCallbacks(demoFirmwareUpdateRunabble);
		}
		
		demoFirmwareUpdateHandler.postDelayed(demoFirmwareUpdateRunabble, 2000L);
	}

	/**
	 * The pager is built only once the view exists, because showSetupWizard reaches it through
	 * getView.
	 */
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

		// The firmware wizard gets neither page margins nor a page-change listener; every other
		// type gets both.
		if (wizardScreenType != 3) {
			int pageMargin = 0;

			if (SomfyApplication.IS_TABLET || Utils.isRunningOnChrome()) {
				if (SomfyApplication.IS_TABLET) {
					DisplayMetrics metrics = new DisplayMetrics();

					getActivity().getWindowManager().getDefaultDisplay()
							.getMetrics(metrics);

					int widthPixels = metrics.widthPixels;

					// Tablets pad each side with a third of the screen width and turn clipping
					// off, so the neighbouring pages show beside the current one. Example: 1200 px
					// gives pageMargin 400, 400 px padding each side, a 400 px wide current page
					// and a 200 px gap between pages.
					pageMargin = widthPixels / 3;
					((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setPageMargin(pageMargin / 2);

					((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setPadding(pageMargin, 30, pageMargin, 30);
					((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setClipToPadding(false);
				}
			}
			
			((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) { 
					// Fades every page except the current one and updates the tablet next button.
					if (SomfyApplication.IS_TABLET) {
						setOpaqueView();
					}
					
					// On the safety page paging is turned off so the user cannot swipe past it;
					// the next button reads accept and, on phones, the previous button is hidden.
					// Any other page turns paging back on and restores the next label.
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
								// On phones the buttons sit inside page 0, found as child 0 of the
								// pager.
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
					
					// Inside Home the RTS wizard shows BACK only on its first page and no
					// navigation on the others.
					if (getActivity() instanceof Home
							&& wizardScreenType == 2) {
						if (((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem() == 0) {
							((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
						} else {
							((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
						}
					}
					
					// App-update wizard on phones: the page indicator hides on the last page, and
					// the fragment-level previous button shows from page 1 on while next stays
					// visible.
					if (wizardScreenType == 4 && !SomfyApplication.IS_TABLET) {
						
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

		// The adapter is attached after 400 ms for tablet start-up and RTS wizards, with the
		// progress bar visible during the wait, and at once for the firmware and app-update
		// wizards.
		int delayTime = 400;
		if ((wizardScreenType == 4) || (wizardScreenType == 3)) {
			delayTime = 0;
		}
		
		// Only tablets hosted in Home or RTSProgrammingActivity take the delayed path; every other
		// case gets the adapter at once in the else branch.
		if ((getActivity() instanceof Home || getActivity() instanceof RTSProgrammingActivity) && SomfyApplication.IS_TABLET) {
			if (getActivity() instanceof ProgressShowable && wizardScreenType != 4 && wizardScreenType != 3) {
				((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
			}
			
			((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).postDelayed(new Runnable() {
				@Override
				public void run() {
					// The fragment may have lost its view during the delay, in which case nothing
					// is attached.
					if (getView() != null) {
						((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setAdapter(new WizardPagerAdapter());
						((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(0);

						if (getActivity() instanceof ProgressShowable) {
							((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
						}

						// The side menu stays locked for the RTS, firmware and app-update wizards.
						if (getActivity() instanceof Home
								&& (wizardScreenType == 2
										|| wizardScreenType == 3 
										|| wizardScreenType == 4)) {
							((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
						}

						// The ink indicator exists only in some layout variants, so it is attached
						// only when found.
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
		
		// The safety page starts locked: paging off and, on tablets, accept disabled at 0.4 alpha
		// until the safety text is scrolled to its end.
		if (wizardScreenType == 2 && SomfyApplication.isSimu(getActivity().getPackageName())) {
			((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setPagingEnabled(false);
			if (SomfyApplication.IS_TABLET) {
				((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setText(R.string.accept);
				((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setEnabled(false);
				((TextView) getView().findViewById(R.id.start_setup_wizard_next_step_btn)).setAlpha(0.4f);
			}
		}
	}

    /**
     * Builds the firmware update wizard page for the given index.
     *
     * @param index the page index
     * @return the page view
     */
    private View getUpdateWizardPageView(int index) {
        // Each call inflates a new page. Index 0 is the intro, 1 to 4 are hint pages with an image
        // and 5 is the update-check page. Both page buttons start hidden and each branch shows
        // only those it needs.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.app_update_page_view, null);

        if (SomfyApplication.IS_TABLET) {
            customView.setPadding(0, 40, 0, 40);
        }

        customView.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);
        customView.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.INVISIBLE);

        customView.findViewById(R.id.firmware_upgrade_previous_btn).setOnClickListener(this);
        customView.findViewById(R.id.firmware_upgrade_next_btn).setOnClickListener(this);


        ((TextView) customView.findViewById(R.id.firmware_upgrade_message_txt))
                .setText(FIRMWARE_UPDATE_WIZARD_TITLE_TXT_RES[index]);
        ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                .setText(FIRMWARE_UPDATE_WIZARD_HINT_TXT_RES[index]);

        // The intro uses the app logo instead of a hint image and shares the height equally
        // between title and hint.
        if (index == 0) {
            customView.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.VISIBLE);

            // Show the Simu logo when running as the Simu app package.
            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                ((ImageView) customView.findViewById(R.id.firmware_upgrade_logo_img))
                        .setImageResource(R.drawable.simu_label_img);
            }

            customView.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);

            ((LinearLayout.LayoutParams) ((TextView) customView.findViewById(R.id.firmware_upgrade_message_txt))
                    .getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                    .getLayoutParams()).weight = 1;
            ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt)).setPadding(15, 15, 15, 0);

            ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                    .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            customView.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.VISIBLE);

        } else if (index == 5) {

            // Update-check page. It starts with buttons hidden and the spinner visible; the proxy
            // result and the known update count then decide whether the buttons appear and which
            // label the action button gets.
            customView.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);
            customView.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.VISIBLE);
            customView.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);
            customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.INVISIBLE);
            customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
            boolean proxyFound = false;
            // checkDevicesProxyConnection(false) is asked only when the host is a
            // ServiceBoundedFragmentActivity; any other host counts as no proxy.
            if (getActivity() instanceof ServiceBoundedFragmentActivity) {
                proxyFound = (((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false));
            }

            // With a proxy found the hint changes and the action button reads try_again, whose tap
            // rechecks through proxyCheckRunnable after two seconds.
            if (proxyFound) {
                customView.findViewById(R.id.firmware_upgrade_proxy_hint_txt).setVisibility(View.VISIBLE);
                ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                        .setText(getString(R.string.firmware_update_proxy_found_msg_txt2));
                ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt)).setLineSpacing(0, 1);
                // The pixel dimension is turned back into scaled pixels and then reduced by 2: 42
                // px at scaled density 3.0 gives 14, so 12 sp is set.
                float pixelPerDesiredDensity = ((float) getActivity().getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_hint_txt_size) / getActivity().getResources().getDisplayMetrics().scaledDensity);
                ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                        .setTextSize((int) pixelPerDesiredDensity - 2);
                ((TextView) customView.findViewById(R.id.firmware_upgrade_proxy_hint_txt)).setLineSpacing(0, 10);
                ((Button) customView.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
            } else {
                // Without a proxy the title takes two thirds of the height and the hint one third,
                // through weights 2 and 1.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ((TextView) customView
                        .findViewById(R.id.firmware_upgrade_message_txt)).getLayoutParams();
                if (param == null) {
                    param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                }
                param.height = LinearLayout.LayoutParams.MATCH_PARENT;
                param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                param.weight = 2;
                ((TextView) customView.findViewById(R.id.firmware_upgrade_message_txt)).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                        .getLayoutParams();
                if (param == null) {
                    param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                }
                param.height = LinearLayout.LayoutParams.MATCH_PARENT;
                param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                param.weight = 1;
                ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt)).setLayoutParams(param);
                ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                        .setGravity(Gravity.CENTER);
            }

            // With a known count or a WelcomeScreen host: a count above 0 shows the buttons, a
            // proxy shows them with try_again, and otherwise the button becomes lets_go_txt with
            // the reminder hidden. Example: count 0 and no proxy give lets_go_txt, whose tap
            // closes the wizard.
            if ((updateFoundDeviceCount != -1) || (getActivity() instanceof WelcomeScreen)) {
                if (updateFoundDeviceCount > 0) {
                    customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else if (proxyFound) {
                    customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else {
                    customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    customView.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);

                    Button actionButton = (Button) customView.findViewById(R.id.firmware_update_btn);
                    actionButton.setText(R.string.lets_go_txt);
                }
            } else {
                // Count unknown inside Home: this fragment becomes the count listener and Home
                // refreshes with 60000. The spinner stays until the answer arrives, unless a proxy
                // has already made the buttons visible.
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).setFirmwareWizardGetDevCountListener(this);
                    ((Home) getActivity()).refreshFirmwareDeviceList(true, 60000);
                    if (proxyFound) {
                        customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                        customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    }
                }
            }

            // Large screens set the reminder label 3 sp below its dimension.
            if (SomfyApplication.isLargeScreen(getResources())) {
                float pixelPerDesiredDensity = ((float) getActivity().getResources().getDimensionPixelOffset(R.dimen.button_small_text_size) / getActivity().getResources().getDisplayMetrics().scaledDensity);
                ((Button) customView.findViewById(R.id.firmware_update_remind_later_btn)).setTextSize((int) pixelPerDesiredDensity - 3);
            }

            // Remind later shows alert 22, asks the activity to store a reminder, hides the wizard
            // container, unlocks the side menu in Home and removes the MyLinkUpgradeWizard
            // fragment.
            customView.findViewById(R.id.firmware_update_remind_later_btn).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    new AlertDialog.Builder(22, 0L).setTitle(R.string.message)
                            .setMessage(R.string.firmware_remind_me_info_alert_msg).setPositiveButton(R.string.ok)
                            .show(getFragmentManager(), "ALERT_DIALOG_TAG");

                    ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
                    if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                        getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                        if (getActivity() instanceof Home) {
                            ((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
                        }
                    }

                    FragmentHolder.removeFragment(getFragmentManager(),
                            FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                }
            });

            // The action button has no fixed role; its current label decides. lets_go_txt closes
            // the wizard, try_again rechecks, and any other label, such as the layout's default,
            // opens the start-update view.
            customView.findViewById(R.id.firmware_update_btn).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Button actionButton = (Button) v;
                    if (actionButton.getText().toString().equals(getString(R.string.lets_go_txt))) {
                        if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                            getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                        }
                        FragmentHolder.removeFragment(getFragmentManager(),
                                FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                    } else if (actionButton.getText().toString().equals(getString(R.string.try_again))) {
                        // Updates already known: the spinner shows again and the online check
                        // reruns after 2 s.
                        if (updateFoundDeviceCount > 0) {
                            customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
                            proxyCheckHandler = new Handler();
                            proxyCheckHandler.postDelayed(proxyCheckRunnable, 2000);
                        } else {

                            // No updates known: if every configured device is up to date, alert 23
                            // says so and its answer closes the wizard; otherwise a recheck runs
                            // after 2 s. Example: 4 devices with 4 up to date give the alert; 4
                            // with 3 give the recheck.
                            int totalDeviceCount = getService().getConfiguration().getDeviceCount();
                            int progress = (getActivity() instanceof Home) ? ((Home) getActivity()).getUpToDateDeviceCount() : 0;
                            // compare known device count with up-to-date device count
                            if (progress == totalDeviceCount) {
                                new AlertDialog.Builder(23, 0L)
                                        .setTitle(R.string.message).setNegativeButton(R.string.ok)
                                        .setMessage(R.string.all_dev_up_to_date_alert_msg)
                                        .show(getChildFragmentManager(), "SetupWizardFragment");
                            } else {
                                customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
                                proxyCheckHandler = new Handler();
                                proxyCheckHandler.postDelayed(proxyCheckRunnable, 2000);
                            }
                        }

                    } else {
                        // Default label: the pager is replaced by the start-update view.
                        getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.GONE);
                        getView().findViewById(R.id.setup_wizard_secondary_view_container)
                                .setVisibility(View.VISIBLE);
                        ((FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container))
                                .addView(getSubView());
                    }
                }
            });

            customView.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);

        } else {

            // Hint pages 1 to 4 show image index - 1 and both page buttons; e.g. page 3 shows
            // FIRMWARE_UPDATE_WIZARD_IMAGE_RES[2].
            customView.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);

            ((ImageView) customView.findViewById(R.id.firmware_upgrade_hint_image))
                    .setImageResource(FIRMWARE_UPDATE_WIZARD_IMAGE_RES[index - 1]);

            ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt)).setPadding(15, 15, 15, 15);

            customView.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.VISIBLE);
            customView.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.VISIBLE);
        }
        return customView;
    }

    // Builds the app update wizard page for the given pager position
    private View getV2AppUpdateWizardPageView(int index) {

        // Page builder with three kinds of page on the app_update_page_view layout: 0 is the
        // intro, 2 the update-check page, and any other index a feature page whose button jumps to
        // position 6.
        View view = getActivity().getLayoutInflater().inflate(R.layout.app_update_page_view, null);
        if (SomfyApplication.IS_TABLET) {
            view.setPadding(0, 40, 0, 40);
        }

        view.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.firmware_upgrade_previous_btn).setOnClickListener(this);
        view.findViewById(R.id.firmware_upgrade_next_btn).setOnClickListener(this);

        if (index == 0) {
            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.firmware_upgrade_title_txt_1);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.firmware_upgrade_hint_txt_1);
            // Intro: logo visible, action buttons hidden, only the next button shown.
            view.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.VISIBLE);

            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                ((ImageView)view.findViewById(R.id.firmware_upgrade_logo_img)).setImageResource(R.drawable.simu_label_img);
            }

            view.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).getLayoutParams()).weight = 1;
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setPadding(15, 15, 15, 0);

            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            view.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.INVISIBLE);

            view.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_update_btn).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_update_go_btn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.firmware_update_remind_sub_txt).setVisibility(View.GONE);

        } else if (index == 2) {

            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.firmware_upgrade_title_txt_6);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.firmware_upgrade_hint_txt_6);

            // Update-check page, decided by the same proxy and count rules as index 5 of
            // getUpdateWizardPageView but with 1.25 line spacing and a lets_go_txt button narrowed
            // to its text.
            view.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.VISIBLE);
            view.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);

            view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);

            // Holds the result of checkDevicesProxyConnection(false); true switches the page to
            // the proxy hint with a try_again button.
            boolean bNoProxiesFound = false;
            if (getActivity() instanceof ServiceBoundedFragmentActivity) {
                bNoProxiesFound = ((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false);
            }

            if (bNoProxiesFound) {
                view.findViewById(R.id.firmware_upgrade_proxy_hint_txt).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(getString(R.string.firmware_update_proxy_found_msg_txt2));
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setLineSpacing(0.0f, 1.25f);
                // Converts a pixel dimension to scaled pixels, e.g. 48 px at scaled density
                // 3.0 gives 16, so the text is set to 14.
                int size = (int) (getActivity().getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_hint_txt_size) / getActivity().getResources().getDisplayMetrics().scaledDensity);
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setTextSize(size - 2);
                ((TextView) view.findViewById(R.id.firmware_upgrade_proxy_hint_txt)).setLineSpacing(0.0f, 1.25f);
                ((Button) view.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
            } else {
                LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).getLayoutParams());
                if (lp == null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.weight = 2;
                ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setLayoutParams(lp);

                lp = ((LinearLayout.LayoutParams) ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).getLayoutParams());
                if (lp == null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.weight = 1;
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setLayoutParams(lp);
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setGravity(Gravity.CENTER);
            }
            // Count unknown outside a WelcomeScreen host: only Home can refresh; any other host
            // keeps the spinner.
            if (updateFoundDeviceCount == -1 && !(getActivity() instanceof WelcomeScreen)) {
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).setFirmwareWizardGetDevCountListener(this);
                    ((Home) getActivity()).refreshFirmwareDeviceList(true, 60000);
                    if (bNoProxiesFound) {
                        view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    }
                }
            } else {
                // Known count or WelcomeScreen: the buttons are shown. With no updates and no
                // proxy the button becomes lets_go_txt and shrinks to its text width with weight
                // 0.
                if (updateFoundDeviceCount > 0) {
                    view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else {
                    if (bNoProxiesFound) {
                        view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                        view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);
                        ((Button) view.findViewById(R.id.firmware_update_btn)).setText(R.string.lets_go_txt);
                        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) ((Button) view.findViewById(R.id.firmware_update_btn)).getLayoutParams());
                        if (lp != null) {
                            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            lp.weight = 0;
                            ((Button) view.findViewById(R.id.firmware_update_btn)).setLayoutParams(lp);
                        }
                    }
                }
            }
            if (SomfyApplication.isLargeScreen(getResources())) {
                int size = (int) (getActivity().getResources().getDimensionPixelOffset(R.dimen.button_small_text_size) / getActivity().getResources().getDisplayMetrics().scaledDensity);
                ((Button) view.findViewById(R.id.firmware_update_remind_later_btn)).setTextSize(size - 3);
            }
            // Remind later: alert 22, reminder stored, container hidden, side menu unlocked in
            // Home, upgrade wizard removed.
            view.findViewById(R.id.firmware_update_remind_later_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(22, 0L);
                    builder.setTitle(R.string.message).setMessage(R.string.firmware_update_reminder_not_now_alert_msg).setPositiveButton(R.string.ok).show(getFragmentManager(), "ALERT_DIALOG_TAG");
                    ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
                    if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                        getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                        if(getActivity() instanceof Home)
                            ((Home)getActivity()).slidingmenu.setSlidingEnabled(true);
                    }
                    FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                }
            });

            // The label decides the action, as in the other builders: lets_go_txt closes,
            // try_again rechecks, and any other label opens the start-update view.
            view.findViewById(R.id.firmware_update_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button thisBtn = (Button) v;
                    if(thisBtn.getText().toString().equals(getString(R.string.lets_go_txt))){
                        if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                            getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                        }
                        FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                    }else if(thisBtn.getText().toString().equals(getString(R.string.try_again))){
                        if(updateFoundDeviceCount > 0){
                            view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
                            proxyCheckHandler = new Handler();
                            proxyCheckHandler.postDelayed(proxyCheckRunnable, 2000);
                        } else {
                            // Example: 5 configured devices with 5 up to date give alert 23; with
                            // 4 up to date the recheck runs after 2 s.
                            final int deviceCount = getService().getConfiguration().getDeviceCount();
                            final Home home = (getActivity() instanceof Home) ? (Home) getActivity() : null;
                            int count = 0;

                            if (home != null) {
                                count = home.getUpToDateDeviceCount();
                            }

                            if (count == deviceCount) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(23, 0L);
                                builder.setTitle(R.string.message).setNegativeButton(R.string.ok).setMessage(R.string.all_dev_up_to_date_alert_msg)
                                        .show(getChildFragmentManager(), "SetupWizardFragment");
                            } else {
                                view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
                                proxyCheckHandler = new Handler();
                                proxyCheckHandler.postDelayed(proxyCheckRunnable, 2000);
                            }
                        }
                    }
                    else{
                        getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.GONE);
                        getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.VISIBLE);
                        ((FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container)).addView(getSubView());
                    }
                }
            });
            view.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);
        }
        else {
            // Feature page: white title and hint, no image, and the go button relabelled
            // got_it_txt.
            view.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);
            ((ImageView)view.findViewById(R.id.firmware_upgrade_hint_image)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setPadding(5, 15, 15, 15);
            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.v2_app_update_wizard_screen_title);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.alexa_app_update_wizard_txt);
            // Users coming from the 5.0 app get a different hint text.
            if(isAppUpdateFrom5_0App){
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.v2_app_update_wizard_screen_message_5_0);
            }
            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setGravity(Gravity.TOP | Gravity.LEFT);
            // The sizes go from pixels to scaled pixels with no reduction: 54 px at scaled density
            // 3.0 gives 18 sp.
            float size = getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_hint_txt_size) /getResources().getDisplayMetrics().scaledDensity;
            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setTextSize(size);
            size = getResources().getDimensionPixelOffset(R.dimen.v2_app_update_msg_txt) /getResources().getDisplayMetrics().scaledDensity;
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setTextSize(size);
            view.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.VISIBLE);

            view.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_update_btn).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_update_go_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.firmware_update_remind_sub_txt).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.firmware_update_go_btn)).setText(R.string.got_it_txt);
            ((Button) view.findViewById(R.id.firmware_update_go_btn)).setOnClickListener(new View.OnClickListener() {
                // Got it jumps to position 6; ViewPager clamps a position past the last page to
                // the last one, so with fewer pages it lands on the final page.
                @Override
                public void onClick(View v) {
                    ((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(6);
                }
            });
        }
        return view;
    }
	
	/**
	 * Page builder keyed by page name rather than index: the key at position in
	 * appUpdateWelcomeWizardPageList selects the intro, the update-check page or one of the
	 * feature pages. A position at or beyond the list size throws IndexOutOfBoundsException.
	 */
	private View getAppUpdateWizard(int position) {
		final View firstPage = getActivity().getLayoutInflater().inflate(
				R.layout.app_update_page_view, null);
		if (SomfyApplication.IS_TABLET)
			firstPage.setPadding(0, 40, 0, 40);

		firstPage.findViewById(R.id.firmware_upgrade_previous_btn)
				.setVisibility(View.INVISIBLE);
		firstPage.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(
				View.INVISIBLE);
		firstPage.findViewById(R.id.firmware_upgrade_previous_btn)
				.setOnClickListener(this);
		firstPage.findViewById(R.id.firmware_upgrade_next_btn)
				.setOnClickListener(this);

		// Intro key: logo, equal weights for title and hint, and only the next button.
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

			// Update-check key. This builder asks checkOnlineDeviceFound, where the other two
			// builders ask checkDevicesProxyConnection.
			firstPage.findViewById(R.id.firmware_upgrade_logo_img)
					.setVisibility(View.GONE);
			firstPage.findViewById(R.id.firmware_update_btn_lyt)
					.setVisibility(View.VISIBLE);

			firstPage.findViewById(R.id.firmware_upgrade_hint_image_lyt)
					.setVisibility(View.GONE);


			firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.INVISIBLE);
			firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);

     	   boolean isProxy = false;

     	  if (getActivity() instanceof ServiceBoundedFragmentActivity)
     		  isProxy   = ((ServiceBoundedFragmentActivity)getActivity()).checkOnlineDeviceFound();
     	  
     	  Log.d("Test","getAppUpdateWizard - isProxy : "+isProxy);
     	  
     	  // A true result switches the page to the proxy hint with a try_again button.
     	  if(isProxy){
     		  firstPage.findViewById(R.id.firmware_upgrade_proxy_hint_txt).setVisibility(View.VISIBLE);
     		  ((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt)).setText(getString(R.string.firmware_update_proxy_found_msg_txt2));
     		  ((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt)).setLineSpacing(0f, 1.25f);
     		  int px = getActivity().getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_hint_txt_size);
     		  // This size divides by density, not scaledDensity, so the value is in dp: 48 px at
     		  // density 3.0 gives 16, then 14 is passed to setTextSize, which reads it as sp.
     		  int dp = (int) (px / getActivity().getResources().getDisplayMetrics().density);

     		 ((TextView) firstPage.findViewById(R.id.firmware_upgrade_hint_txt)).setTextSize(dp-2);
     		 ((TextView) firstPage.findViewById(R.id.firmware_upgrade_proxy_hint_txt)).setLineSpacing(0f, 1.25f);
     		((Button) firstPage.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
     		  
     	  }else{
      		 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((TextView) firstPage
                              .findViewById(R.id.firmware_upgrade_message_txt))
                              .getLayoutParams();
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
     	  
     	  
     	  
			// Count unknown outside WelcomeScreen: Home refreshes with 60000 and this fragment
			// waits for the count; with isProxy true the buttons appear at once.
			if (updateFoundDeviceCount == -1
					&& !(getActivity() instanceof WelcomeScreen)) {
				if (getActivity() instanceof Home) {
					((Home) getActivity())
							.setFirmwareWizardGetDevCountListener(this);
					((Home) getActivity()).refreshFirmwareDeviceList(true,60000);
					if(isProxy){
			     		firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
			     		firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
			     		
			     	  }
				}
			} else if (updateFoundDeviceCount > 0) {
     			// Updates known: buttons shown, spinner hidden.
     			firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
				
			} else {
				
				
				
     		  if(isProxy){
     			 firstPage.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				 firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE); 
     	  }else{
     		 // No updates and isProxy false: the action button becomes lets_go_txt, sized to its
     		 // text, and the reminder is hidden.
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
 			if (params != null) {
 				params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
 				params.weight = 0;
 				((Button) firstPage
 						.findViewById(R.id.firmware_update_btn))
 						.setLayoutParams(params);
 			}
     		  
     	  }
				

			}

			if (SomfyApplication.isLargeScreen(getResources())) {
				// Large screens convert px to dp the same way and set the reminder 3 below: 36 px
				// at density 3.0 gives 12, then 9.
				int px = (int) getActivity()
						.getResources()
						.getDimensionPixelOffset(R.dimen.button_small_text_size);
				int dp = (int) (px / getActivity().getResources()
						.getDisplayMetrics().density);
				((Button) firstPage.findViewById(R.id.firmware_update_remind_later_btn)).setTextSize(dp - 3);
			}
			// Remind later: alert 22, reminder stored, container hidden, side menu unlocked in
			// Home, upgrade wizard removed.
			firstPage
					.findViewById(R.id.firmware_update_remind_later_btn)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(22, 0L)
									.setTitle(R.string.message)
									.setMessage(
											R.string.firmware_update_reminder_not_now_alert_msg)
									.setPositiveButton(R.string.ok)
									.show(getFragmentManager(), "ALERT_DIALOG_TAG");
							((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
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
						
								// Updates known: spinner on and a recheck through
								// proxyCheckRunnable after 2 s.
								if (updateFoundDeviceCount > 0) {
									firstPage.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
									proxyCheckHandler = new Handler();
									proxyCheckHandler.postDelayed(proxyCheckRunnable,2000);
								} else {
									// totalChannelCount holds the configured device count and
									// updateAvilDevCount Home's up-to-date count; equal values
									// mean nothing is left to update and show alert 23.
									int totalChannelCount, updateAvilDevCount;
									totalChannelCount = getService().getConfiguration().getDeviceCount();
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
								// Any other label opens the start-update view in place of the
								// pager.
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
			// Feature pages share one look: white title, dp-based sizes, fixed margins and a
			// fixed-height image row, after which the key picks text and image. A key that matches
			// none of them keeps this layout without setting text or image.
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
			int px = (int) getActivity().getResources().getDimensionPixelOffset(
					R.dimen.app_update_wizard_title_txt_size_large);
			// Same px-to-dp conversion for the title: 60 px at density 3.0 gives 20.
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
			// The image row gets a fixed height and weight 0, so it no longer stretches with the
			// page.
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

				// This key adds a small hint line under the main hint and removes the bottom
				// margin between the two.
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

	/**
	 * Builder that WizardPagerAdapter uses for the app-update wizard. It maps each key to a
	 * full-page image, and only the update-check key gets buttons. On phones it also shows the
	 * page indicator and wires the fragment-level step buttons every time a page is built.
	 */
	private View getUpdateWizard(int arrayPosition) {
		View fragmentView = (View) getActivity().getLayoutInflater().inflate(R.layout.app_update_new_wizard_layout, null);
		Log.d("Test", "getUpdateWizard - step : " + arrayPosition);
		if(SomfyApplication.IS_TABLET) {
			fragmentView.setPadding(0,40,0,40);
		}else{
			// Phone only: these controls sit in the fragment layout, so building another page only
			// sets the same listener again.
			getView().findViewById(R.id.app_update_page_indicator_lyt).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.start_setup_wizard_previous_step_btn).setOnClickListener(this);
			getView().findViewById(R.id.start_setup_wizard_next_step_btn).setOnClickListener(this);
		}

		View upgradePageView = fragmentView;
		View firmwareUpdatePreviousImebut = upgradePageView.findViewById(R.id.firmware_upgrade_previous_btn);
		View firmwareUpdateNextImebut = upgradePageView.findViewById(R.id.firmware_upgrade_next_btn);
		// The null checks let the layout leave out either page button without a crash.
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

		// The update-check buttons start hidden; only the last key shows them.
		upgradePageView.findViewById(R.id.app_update_firmware_update_btn_lyt).setVisibility(View.GONE);

		// Intro key: image 1 and only the next button; the middle keys show images 2 to 5 and both
		// buttons.
		if(appUpdateWelcomeWizardPageList.get(arrayPosition).equals("welcome_wizard_initial_update_page")) {
			((ImageView)upgradePageView.findViewById(R.id.update_firmware)).setImageResource(R.drawable.update_screen_1);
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
			// Update-check key: image 6 plus the button row.
			upgradePageView.findViewById(R.id.app_update_firmware_update_btn_lyt).setVisibility(View.VISIBLE);

			boolean isProxy = false;

			if(getActivity() instanceof ServiceBoundedFragmentActivity) {
				isProxy = ((ServiceBoundedFragmentActivity) getActivity()).checkOnlineDeviceFound();
			}

			Log.d("Test", "getUpdateWizard - isProxy : " + isProxy +" updateFoundDeviceCount : " + updateFoundDeviceCount);

			// With no online device the action button becomes try_again.
			if(!isProxy) {
				((Button)upgradePageView.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
			}

			// WelcomeScreen counts as online, so its page ends in the lets_go_txt branch below.
			if(getActivity() instanceof WelcomeScreen) {
				isProxy = true;
			}

			// Count unknown in Home: refresh with 60 * 1000 and, with nothing online, show the
			// try_again buttons right away instead of waiting.
			if((updateFoundDeviceCount == -1) && !(getActivity() instanceof WelcomeScreen)){
				if (getActivity() instanceof Home) {
					((Home) getActivity()).setFirmwareWizardGetDevCountListener(this);
					((Home) getActivity()).refreshFirmwareDeviceList(true, 60 * 1000);

					if (!isProxy) {

						upgradePageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
						upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
					}
				}
			}else if(updateFoundDeviceCount > 0){
				// Updates known: buttons shown, spinner hidden.
				upgradePageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
			}else if(!isProxy) {
				// No updates and nothing online: buttons shown with the try_again label set above.
				upgradePageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
			}else {
				// No updates but online, or a WelcomeScreen host: lets_go_txt only, narrowed to
				// its text, reminder hidden. Example: WelcomeScreen with a count of 0 ends here.
				upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
				upgradePageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
				upgradePageView.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);

				((Button)upgradePageView.findViewById(R.id.firmware_update_btn)).setText(R.string.lets_go_txt);
				LinearLayout.LayoutParams firmwareUpdateBtnParams = (LinearLayout.LayoutParams) ((Button) upgradePageView.findViewById(R.id.firmware_update_btn)).getLayoutParams();
				if (firmwareUpdateBtnParams != null) {
					firmwareUpdateBtnParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					firmwareUpdateBtnParams.weight = 0;
					((Button) upgradePageView.findViewById(R.id.firmware_update_btn)).setLayoutParams(firmwareUpdateBtnParams);
				}
			}

			// Remind later builds alert 22 marked with setFirmwareReminderAlert, then stores the
			// reminder, hides the container, unlocks the menu in Home and removes the wizard.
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

					if( (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) ) {
						getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);

						if(getActivity() instanceof Home) {
							((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
						}
					}

					FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
				}
			});
			// The label decides the action, as in the other builders.
			upgradePageView.findViewById(R.id.firmware_update_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button updateBtn = (Button) v;
					if(updateBtn.getText().toString().equals(getString(R.string.lets_go_txt))) {
						if((getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) ) {
							getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
						}
						FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
					}else if(updateBtn.getText().toString().equals(getString(R.string.try_again))) {

						if(updateFoundDeviceCount > 0) {
							upgradePageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);

							proxyCheckHandler = new Handler();
							proxyCheckHandler.postDelayed(proxyCheckRunnable, 2 * 1000);
						}else {
							int deviceCount = getService().getConfiguration().getDeviceCount();
							int upToDateDevCount = 0;
							if(getActivity() instanceof Home) {
								upToDateDevCount = ((Home)getActivity()).getUpToDateDeviceCount();
							}
							// Not every device up to date: recheck after two seconds; otherwise
							// alert 23, answered in onClick(int, int, long).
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
	 * Builds the start-update view shown in the secondary container. Its action button, labelled
	 * go_txt, removes the upgrade wizard and then, in Home, clicks the side menu's update button,
	 * or in WelcomeScreen hides the wizard container.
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

		// Title and hint share the height in a 1.5 to 1 ratio; the layout params are changed in
		// place.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((TextView) subView.findViewById(R.id.firmware_upgrade_message_txt)).getLayoutParams();
		params.height = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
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

		// The go button's params are narrowed in place to wrap content with weight 0.
		LinearLayout.LayoutParams firmwareUpdateBtnParams = (LinearLayout.LayoutParams) ((Button)subView.findViewById(R.id.firmware_update_go_btn)).getLayoutParams();

		firmwareUpdateBtnParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		firmwareUpdateBtnParams.weight = 0;

		((LinearLayout) subView.findViewById(R.id.firmware_update_btn_lyt)).setPadding(0,15,0,45);

		((Button)subView.findViewById(R.id.firmware_update_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The wizard fragment is removed before the follow-up, so the host's update screen
				// takes over.
				FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());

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

		// The action button is narrowed to its text width as well.
		LinearLayout.LayoutParams firmwareUpdateBtnParams2 = (LinearLayout.LayoutParams) ((Button)subView.findViewById(R.id.firmware_update_btn)).getLayoutParams();
		if (firmwareUpdateBtnParams2 != null) {
			firmwareUpdateBtnParams2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			firmwareUpdateBtnParams2.weight = 0;

			((Button) subView.findViewById(R.id.firmware_update_btn)).setLayoutParams(firmwareUpdateBtnParams2);
		}

		return subView;
	}

	/**
	 * Fades every page except the current one, applies the start-up wizard's search-button rules,
	 * and on tablets hides the next button on the last page. It matches pages by view id, which
	 * instantiateItem sets to the page position.
	 */
	private void setOpaqueView() {
		if(getView() == null) return;

		int currentPosition = ((ViewPager)getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();

		int childCount = ((ViewPager)getView().findViewById(R.id.setup_wizard_view_pager)).getChildCount();

		for(int i = 0; i < childCount; i++) {
			View pageView = ((ViewPager)getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(i);

			if(SomfyApplication.IS_TABLET) {
				// Current page alpha 1, every other page 0.5.
				if (pageView.getId() == currentPosition) {
					pageView.setAlpha(1.0f);
				} else {
					pageView.setAlpha(0.5f);
				}
			}

			// Start-up wizard: a soft-AP connection shows the search button on every page;
			// otherwise pages 0 and 1 hide it (GONE on tablets, INVISIBLE on phones) and later
			// pages keep their state.
			if(wizardScreenType == 1) {
				if(isWifiConnectedtoSoftAp()) {
					pageView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);
				}else{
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
			// Example with pageCount 3: positions 0 and 1 keep next visible, position 2 hides it.
			if (currentPosition < (pageCount - 1)) {
				getView().findViewById(R.id.start_setup_wizard_next_step_btn).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.start_setup_wizard_next_step_btn).setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * Firmware step page. Step 0 asks whether the LED is orange, 1 shows flash progress, 2 asks
     * whether it is green, and 3 offers to update another unit. The yes and no buttons go to
     * onClick, which acts by the current pager position.
     */
    private View getFirmwareUpdateView(int step) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.firmware_update_wizard_screen, null);
        if (SomfyApplication.IS_TABLET) {
            if (getActivity() instanceof Home) {
                v.setPadding(0, 50, 0, 50);
            } else {
                v.setPadding(0, 60, 0, 60);
            }
        }
        ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setText(firmwareUpdateStepTielTxt[step]);
        ((TextView) v.findViewById(R.id.firmware_wizard_step_count_img)).setBackgroundResource(SetupWizardFragment.getPageNumberDrawable(getActivity(), step));
        v.findViewById(R.id.firmware_wizard_no_step_btn).setOnClickListener(this);
        v.findViewById(R.id.firmware_wizard_yes_step_btn).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.firmware_wizard_question_sub_txt)).setVisibility(View.GONE);
        if (step == 0) {
            ((TextView) v.findViewById(R.id.firmware_wizard_question_txt)).setText(R.string.firmware_upgrade_is_led_orange);
            ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setVisibility(View.GONE);
            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.simu_firmware_update_orange_led);
            } else {
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_orange_led);
                // Devices whose stored configuration is not SomfyRtx_v2 get the _v1 image; an
                // unknown configuration keeps the default image.
                if(updatingDevice!=null && getConfiguration()!=null) {
                    ProtoConstants.DeviceConfiguration deviceConfiguration = getConfiguration().getDeviceConfigurationById(updatingDevice.getId());
                    if(deviceConfiguration!=null) {
                        if (deviceConfiguration != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                            ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_orange_led_v1);
                        }
                    }
                }
            }
            v.findViewById(R.id.firmware_wizard_question_sub_txt).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.firmware_wizard_question_sub_txt)).setText(R.string.firmware_upgrade_is_led_orange_info_txt);
        } else if (step == 1) {
            // Progress step: the buttons are hidden and a spinner and horizontal bar are shown in
            // place of the question and image.
            v.findViewById(R.id.startup_wizard_prev_next_btn_lyt).setVisibility(View.INVISIBLE);
            ((TextView) v.findViewById(R.id.firmware_wizard_question_txt)).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_being_update);
            v.findViewById(R.id.firmware_loading_progressbar).setVisibility(View.VISIBLE);
            v.findViewById(R.id.firmware_wizard_img_view).setVisibility(View.GONE);
            if (updatingDevice != null) {
                // Both branches give the bar a maximum of 160, the scale that
                // setFirmwareUpdateProgress turns into percent.
                if (getConfiguration().getDeviceConfigurationById(updatingDevice.getId()) != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                    ((ProgressBar) v.findViewById(R.id.firmware_update_horiz_progress_bar)).setMax(160);
                } else {
                    ((ProgressBar) v.findViewById(R.id.firmware_update_horiz_progress_bar)).setMax(160);
                }
            }
            ((TextView) v.findViewById(R.id.firmware_update_horiz_progress_txt)).setText("0%");
            // The label starts at 0% and each progress update rewrites it.
            v.findViewById(R.id.firmware_update_horiz_progress_txt).setVisibility(View.VISIBLE);
            v.findViewById(R.id.firmware_update_horiz_progress_bar).setVisibility(View.VISIBLE);
        } else if (step == 2) {
            ((TextView) v.findViewById(R.id.firmware_wizard_question_txt)).setText(R.string.firmware_upgrade_is_led_green);
            ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setVisibility(View.GONE);
            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.simu_firmware_update_green_led);
            } else {
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_green_led);
                if(updatingDevice!=null && getConfiguration()!=null) {
                    ProtoConstants.DeviceConfiguration deviceConfiguration = getConfiguration().getDeviceConfigurationById(updatingDevice.getId());
                    if(deviceConfiguration!=null) {
                        if (deviceConfiguration != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                            ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_green_led_v1);
                        }
                    }
                }
            }
            v.findViewById(R.id.firmware_wizard_question_sub_txt).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.firmware_wizard_question_sub_txt)).setText(R.string.firmware_upgrade_is_led_green_info_txt);
        } else {
            ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_update_another_unit);
            ((TextView) v.findViewById(R.id.firmware_wizard_question_txt)).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.firmware_wizard_step_count_img)).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setGravity(Gravity.CENTER);
            ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "SansFont/SomfySans-Bold.ttf"));
            // The last step reuses the green LED image with a bold centred title and no step
            // number.
            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.simu_firmware_update_green_led);
            } else {
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_green_led);
                if(updatingDevice!=null && getConfiguration()!=null) {
                    ProtoConstants.DeviceConfiguration deviceConfiguration = getConfiguration().getDeviceConfigurationById(updatingDevice.getId());
                    if(deviceConfiguration!=null) {
                        if (deviceConfiguration != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                            ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_green_led_v1);
                        }
                    }
                }
            }
        }

        return v;
    }


    /**
     * Replaces the pager with a fail screen on the UI thread. The yes button becomes the return
     * button, which onClick tells apart by its return_txt label. The flag is stored so that button
     * knows whether a configuration mismatch caused the failure.
     */
    private void showFirmwareUpdateFailView(final boolean isDeviceConfigMismatched) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SomfyLog.d("SetupWizardFragment", "showFirmwareUpdateFailView - isDeviceConfigMismatched : " + isDeviceConfigMismatched + " getView : " + getView());
                // The view may be gone by the time the posted run executes.
                if (getView() == null) {
                    return;
                }
                SetupWizardFragment.this.isDeviceConfigMismatched = isDeviceConfigMismatched;
                // In Home the action bar shows BACK, except in the add-device flow.
                if (getActivity() instanceof Home && !isFromAddDevice) {
                    ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
                }

                FrameLayout secondaryViewFrameLayout = (FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container);
                ViewPager setupWizardViewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);

                View v = getActivity().getLayoutInflater().inflate(R.layout.firmware_update_wizard_screen, null);
                if (SomfyApplication.IS_TABLET) {
                    if (getActivity() instanceof Home) {
                        v.setPadding(0, 50, 0, 50);
                    } else {
                        v.setPadding(0, 60, 0, 60);
                    }
                }
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_green_led);
                ((TextView) v.findViewById(R.id.firmware_wizard_question_txt)).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.firmware_wizard_step_count_img)).setVisibility(View.GONE);
                // Turns the pixel dimension back into scaled pixels, because
                // setTextSize takes scaled pixels. For example, 24 px at scaled density 2.0 gives 12,
                // which is then drawn as 12 sp.
                int mPixel = (int) (getActivity().getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_remind_update_sub_txt) / getActivity().getResources().getDisplayMetrics().scaledDensity);

                ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setTextSize(mPixel);
                ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setText(R.string.firmware_update_fail_step_title);
                ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setGravity(Gravity.CENTER);
                ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_being_update);
                ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_fail_steps);
                ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setTextSize(mPixel);
                ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setGravity(Gravity.CENTER_VERTICAL);
                // Only one button remains, the yes button relabelled as return.
                v.findViewById(R.id.firmware_wizard_no_step_btn).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.firmware_wizard_yes_step_btn)).setOnClickListener(SetupWizardFragment.this);
                ((TextView) v.findViewById(R.id.firmware_wizard_yes_step_btn)).setText(R.string.return_txt);
                // The fail screen goes into the secondary container; the pager stays hidden until
                // restartFirmwareUpdate or the return handling shows it again.
                secondaryViewFrameLayout.addView(v);
                setupWizardViewPager.setVisibility(View.GONE);
                secondaryViewFrameLayout.setVisibility(View.VISIBLE);

                // Devices that are not SomfyRtx_v2 switch to the _v1 green image after the view
                // has been added.
                if(updatingDevice!=null && getConfiguration()!=null) {
                    ProtoConstants.DeviceConfiguration deviceConfiguration = getConfiguration().getDeviceConfigurationById(updatingDevice.getId());
                    if(deviceConfiguration!=null) {
                        if (deviceConfiguration != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                            ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_green_led_v1);
                        }
                    }
                }
            }
        });
    }

	/**
	 * Instruction page for the start-up and RTS wizards. Phones get per-page cancel, previous and
	 * next buttons. With isSimu, RTS page 0 is a safety page gated by scrolling; every other page
	 * gets image, step number, title, comment and a search or program button shown on the last
	 * pages.
	 */
	private View getStepView(final int pageNum) {
		int layoutRes = R.layout.start_setup_instruction_view;
		if(SomfyApplication.IS_TABLET){
			layoutRes = R.layout.start_setup_instruction_view_tablet;
		}
		View setupInstructionView = getActivity().getLayoutInflater().inflate(layoutRes, null);

		// Phone: previous hidden on page 0, next hidden on the last page. Example with pageCount
		// 4: page 0 shows only next and page 3 only previous.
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

			// Safety page: the asset name uses the upper-cased app language code, e.g. "de" loads
			// Programming_wizard_step0_DE.htm.
			setupInstructionView.findViewById(R.id.safety_instruction_lyt).setVisibility(View.VISIBLE);
			String languageCode = SomfyActivity.getCurrentAppLanguageCode(getResources()).toUpperCase();
			((WebView) setupInstructionView.findViewById(R.id.safety_instruction_webview)).getSettings().setJavaScriptEnabled(true);

			((WebView) setupInstructionView.findViewById(R.id.safety_instruction_webview)).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Move gestures are consumed before the web view sees them; every other action
					// returns false so taps still reach the page.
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
				// A link tapped in the safety text opens a fixed address in an external browser
				// instead of loading inside the web view.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
			// On phones accept starts disabled at 0.4 alpha; onEndScroll enables it.
			if(!SomfyApplication.IS_TABLET) {
				((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setText(R.string.accept);
				((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setEnabled(false);
				((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_next_step_btn)).setAlpha(0.4f);
			}
			((ResponsiveScrollView) setupInstructionView.findViewById(R.id.safety_instruction_scrollview)).setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener() {
				// Scrolling away disables accept again and reaching the end enables it; tablets
				// change the fragment-level button and phones the one inside this page.
				@Override
				public void onStartScroll() {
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
			// The safety page returns here, so none of the step content below applies to it.
			return setupInstructionView;
		}

		// The search/program button starts hidden and is shown only on the pages chosen below.
		setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setOnClickListener(this);
		if(SomfyApplication.IS_TABLET){
			setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.GONE);
		}else{
			setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.INVISIBLE);
		}
		// RTS wizard: the program button appears on the last page, pageNum 4 of 5 with isSimu and
		// pageNum 3 of 4 otherwise.
		if (wizardScreenType == 2) {
			if (SomfyApplication.isSimu(getActivity().getPackageName())) {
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
			// Start-up wizard: shown from page 2, and on any page while the phone is connected to
			// the soft AP.
			if (pageNum > 1) {
				setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);

			}
			if (isWifiConnectedtoSoftAp()) {
				setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);
			}

			if (Utils.isRunningOnChrome() && 
					setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).getVisibility() == View.VISIBLE) {
				setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);
			}
			// Long labels shrink the font. The dimension in pixels divided by scaled density gives the
			// base size, for example 48 px at scaled density 3 gives 16, and setTextSize(9) is applied.
			if (((Button) setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn)).getText().length() > 17) {
				int deviceFontSize = (int) (getActivity().getResources()
						.getDimension(R.dimen.btn_text_size) / getActivity().getResources().getDisplayMetrics().scaledDensity);
				((Button) setupInstructionView.findViewById(R.id.start_setup_search_mylink_btn))
						.setTextSize(deviceFontSize - 7);

			}
		}

		// Fill in the step image, title and comment
		if (pageNum < pageCount || wizardScreenType == 2) {
			boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());

			// With isSimu the safety page takes position 0, so images and step numbers use pageNum
			// - 1: page 1 shows the first RTS image and number 1.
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
			
			setupInstructionView.findViewById(R.id.setup_wizzard_sub_comment_txt).setVisibility(View.GONE);
			// Only page 1 of the start-up wizard has a sub-comment.
			if(wizardScreenType == 1 && pageNum == 1) {
				setupInstructionView.findViewById(R.id.setup_wizzard_sub_comment_txt).setVisibility(View.VISIBLE);
			}

			((ImageView) setupInstructionView
					.findViewById(R.id.start_setup_wizard_img_view))
					.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Start-up page 0 is a welcome page: no step number, centred title and the app logo
			// instead of an instruction image.
			if (pageNum == 0 && wizardScreenType == 1) {
				((TextView) setupInstructionView
						.findViewById(R.id.setup_wizard_step_count_img))
						.setVisibility(View.GONE);
				((TextView) setupInstructionView.findViewById(R.id.start_setup_wizard_step_title_txt)).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				((ImageView) setupInstructionView
						.findViewById(R.id.start_setup_wizard_img_view))
						.setImageResource(AppLogoImageView.getAppLogo(false, isSimu));

				// The isSimu logo gets a fixed width and height and is stretched to fit; the other
				// logo spans the width at a fixed height with padding.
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
				// Step numbers: RTS pages use pageNum (pageNum - 1 with isSimu), start-up pages
				// pageNum - 1, so start-up page 1 shows number 1.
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
			// The button reads program in the RTS wizard and search elsewhere.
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
		// Shows the not-found view in place of the pager. The view is built only when the
		// container is empty; a container that already has a child is shown as it is.
		FrameLayout secondaryViewFrameLayout = (FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container);
		if(SomfyApplication.IS_TABLET){
			secondaryViewFrameLayout.setPadding(0, 30, 0, 30);
		}
		ViewPager setupWizardViewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);
		// If already added, don't alter the view.
		if(secondaryViewFrameLayout.getChildCount() == 0) {
			View myLinkNotFoundView = getActivity().getLayoutInflater().inflate(R.layout.mylink_not_found_view, null);
			if(SomfyApplication.IS_TABLET){
				// Tablet: a new copy of the last step, at 0.5 alpha, sits behind the not-found
				// content.
				View mylinkNotFoundViewer = getStepView(pageCount-1);
				mylinkNotFoundViewer.setAlpha(0.5f);
				((ViewGroup) myLinkNotFoundView.findViewById(R.id.setup_wizard_last_step_view)).addView(mylinkNotFoundViewer);
			} else {
				// Phone: the not-found layout carries its own cancel button.
				myLinkNotFoundView.findViewById(R.id.start_setup_cancel_btn).setOnClickListener(this);
			}
			// Search again and restart both go to onClick; restart returns to page 0.
			myLinkNotFoundView.findViewById(R.id.mylink_not_found_search_mylink_btn).setOnClickListener(this);
			myLinkNotFoundView.findViewById(R.id.restart_wizard_btn).setOnClickListener(this);				

			secondaryViewFrameLayout.addView(myLinkNotFoundView);
		}
		setupWizardViewPager.setVisibility(View.GONE);
		secondaryViewFrameLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the test screen after a successful program. The instruction layout is reused with
	 * image and step number hidden and the test controls shown. It is built only when the
	 * secondary container is empty; otherwise whatever is already there is shown.
	 */
	private void showTestDeviceView(){
		FrameLayout secondaryViewFrameLayout = (FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container);
		if(SomfyApplication.IS_TABLET){
			secondaryViewFrameLayout.setPadding(0, 30, 0, 30);
		}
		// If already added, don't alter the view.
		if(secondaryViewFrameLayout.getChildCount() == 0) {
			// The phone layout is inflated first and replaced by the tablet layout on tablets.
			View testDeviceView = getActivity().getLayoutInflater().inflate(R.layout.start_setup_instruction_view, null);
			if(SomfyApplication.IS_TABLET) {
				testDeviceView = getActivity().getLayoutInflater().inflate(R.layout.start_setup_instruction_view_tablet, null);
			}
			testDeviceView.findViewById(R.id.test_commands_lyt).setVisibility(View.VISIBLE);
			testDeviceView.findViewById(R.id.start_setup_wizard_img_lyt).setVisibility(View.GONE);
			testDeviceView.findViewById(R.id.setup_wizzard_sub_comment_txt).setVisibility(View.GONE);
			testDeviceView.findViewById(R.id.setup_wizard_step_count_img).setVisibility(View.GONE);
			testDeviceView.findViewById(R.id.rts_programming_test_control_btn_lyt).setVisibility(View.VISIBLE);
			// Phones hide the step buttons; the test view has its own retry, create-group and done
			// buttons.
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
		// The previous button is shown so the user can leave the test view; because the pager is
		// hidden, onClick then returns to page 0.
		getView().findViewById(R.id.start_setup_wizard_previous_step_btn).setVisibility(View.VISIBLE);
		secondaryViewFrameLayout.setVisibility(View.VISIBLE);
	}

	private void initializeTestDevice(View testDeviceView){
		// Wires the test view's buttons and adapts it to the channel type: icon, tilt label, My
		// button and tilt section follow the IconType for channel.getType().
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
		// The tilt label starts black; the block below may shrink it but does not recolour it.
		final int unselectedColor = getResources().getColor(android.R.color.black);
		final TextView tiltLabel = (TextView)testDeviceView.findViewById(R.id.label_tilt);
		tiltLabel.setTextColor(unselectedColor);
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
		try {
			isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
			// Retry label size by text length: 11 to 14 characters use 18 sp on a tablet that is
			// not a large screen, else 14; any other length uses 15 or 10.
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

			// Any failure in this block, e.g. a null channel, is printed and leaves the view with
			// the settings applied so far.
			final IconType iconType = Utils.getIconType(channel.getType(),
					isSimu);
			// set the correct channel image.
			ImageView channelImage = (ImageView) testDeviceView.findViewById(R.id.channel_icon);
			channelImage.setImageResource(iconType.getImageResource());

			// Commands - Tilt Label
			tiltLabel.setText(iconType.getTiltLabelRes());
			// Tilt labels longer than four characters drop to 13 sp.
			if (tiltLabel.getText().length() > 4) {
				tiltLabel.setTextSize(13);
			}

			// Commands - My Button
			((ImageView) myButton).setImageResource(iconType.getMyButtonImageRes());
			// Channels without a My function keep the space but hide the button.
			if (!iconType.isMyButtonEnabled()) {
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

			// The tablet sun on/off row is always hidden here.
			testDeviceView.findViewById(R.id.tablet_sun_on_0ff_btn_lyt).setVisibility(View.GONE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    @Override
    protected void onResumeFocus() {
        // Sets the host's action bar and side menu each time the fragment regains focus; the
        // start-up wizard also refreshes page fading.
        if(wizardScreenType == 1)
            setOpaqueView();
        if (getActivity()instanceof Home) {
            // Home: every type except 4 resets navigation to NONE first. Type 2 then shows BACK
            // with the menu locked, and type 1 shows MENU with the add title. Type 4 only locks
            // the menu.
            if(wizardScreenType != 4){
                ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
                if (wizardScreenType == 2) {
                    ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
                } else if (wizardScreenType == 1) {
                    ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
                    ((Home) getActivity()).setTitle(R.string.add_txt);
                }
            } else
                ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
        }
        // The firmware wizard shows the update_wizard title in either host.
        if (wizardScreenType == 3) {
            if(getActivity() instanceof Home){
                ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
                ((Home) getActivity()).setTitle(R.string.update_wizard);
            }else
            if(getActivity() instanceof WrtsiNetworkSettingsActivity)
                ((WrtsiNetworkSettingsActivity) getActivity()).setTitle(R.string.update_wizard);
        }
    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        // Only the firmware wizard in Home can go back, and only when no update is running; the
        // toast appears on every attempt. Every other case returns false.
        if (getActivity() instanceof Home) {
            if (wizardScreenType == 3) {
                Toast.makeText(getActivity(), "Please wait until Firmware Upgrade complete.", Toast.LENGTH_SHORT).show();
                return !updateInProgress;
            }
        }
        return false;
    }

    @Override
    protected void showMoveBackConfirmAlert() {
        // Back handling for the start-up and RTS wizards in Home. A visible secondary view pops
        // the back stack; otherwise back moves one page left, and on page 0 leaves the wizard.
        // Example: type 1 on page 2 goes to page 1, and on page 0 to the remote screen.
        if (getActivity() instanceof Home) {
            if (wizardScreenType == 1) {
                if (getView().findViewById(R.id.setup_wizard_secondary_view_container).isShown()) {
                    getFragmentManager().popBackStack();
                } else {
                    int currentItem = ((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                    if (currentItem <= 0){
                        FragmentHolder.moveToRemoteFragment(getActivity(), null);
                    }
                    else {
                        ((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(currentItem - 1);
                    }
                }
            } else if (wizardScreenType == 2) {
                    if (getView().findViewById(R.id.setup_wizard_secondary_view_container).isShown()) {
                        getFragmentManager().popBackStack();
                    } else {
                        int currentItem = ((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                        if (currentItem <= 0) {
                            getFragmentManager().popBackStack();
                            // With isSimu on phones the pager is moved to page 1 without animation
                            // after the pop.
                            if (SomfyApplication.isSimu(getActivity().getPackageName())&& (getView() != null)
                                    && (!SomfyApplication.IS_TABLET)){
                                ((ViewPager)getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1,false);
                            }
                        }
                        else
                            ((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(currentItem - 1);
                    }
                }
            }
        }

    @Override
    public void onClick(View v) {
        // Single click handler for nearly every button of all wizards; each case reads the current
        // pager position or the button's label to choose its action.
        switch (v.getId()) {
            case R.id.start_setup_cancel_btn: {
                // Cancel: the RTS wizard pops the back stack, the start-up wizard in Home moves to
                // the remote screen, and any other case finishes the activity.
                if (wizardScreenType == 2){
                    getFragmentManager().popBackStack();
                    if(SomfyApplication.isSimu(getActivity().getPackageName())&& (getView() != null)
                            && (!SomfyApplication.IS_TABLET)
                            && (((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem() == 0)){
                        ((ViewPager)getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1,false);
                    }
                }
                else if (wizardScreenType == 1) {
                    if (getActivity() instanceof Home) {
                        FragmentHolder.moveToRemoteFragment(getActivity(), null);
                    } else
                        getActivity().finish();
                } else
                    getActivity().finish();
                break;
            }
            case R.id.wizard_next_btn: {
                int currentItem = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                // Next: any position below pageCount moves one page on; on the last page ViewPager
                // clamps the request, so nothing moves.
                if (currentItem < pageCount)
                    ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(currentItem + 1);
                break;
            }
            case R.id.wizard_previous_btn: {
                int currentItem = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                if (currentItem > 0)
                    ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(currentItem - 1);
                break;
            }

            case R.id.start_setup_wizard_next_step_btn: {
                int currentItem = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                if (currentItem < pageCount)
                    ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(currentItem + 1);
                break;
            }

            case R.id.start_setup_wizard_previous_step_btn: {
                int currentItem = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                // Previous: with the pager visible it moves back, or on page 0 leaves the wizard;
                // with a secondary view shown it returns to page 0 and shows the pager again.
                if (((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).isShown()) {
                    if (currentItem == 0) {
                        if (wizardScreenType == 2) {
                            // Removing the listener first makes further taps on this button do
                            // nothing.
                            getView().findViewById(R.id.start_setup_wizard_previous_step_btn).setOnClickListener(null);
                            getFragmentManager().popBackStack();
                        } else {
                            if (getActivity() instanceof Home) {
                                FragmentHolder.moveToRemoteFragment(getActivity(), null);
                            } else
                                getActivity().finish();
                        }
                    } else
                        ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(currentItem - 1);
                } else {
                    ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(0);
                    getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.GONE);
                }
                break;
            }
            case R.id.create_group_btn:
            case R.id.restart_wizard_btn: {
                // Create group and restart both return to page 0 and show the pager again.
                getView().findViewById(R.id.start_setup_wizard_previous_step_btn).setVisibility(View.VISIBLE);
                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(0);
                getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.GONE);
                break;
            }

            case R.id.done: {
                // Done pops the back stack of either host.
                if (getActivity() instanceof RTSProgrammingActivity)
                    getActivity().getSupportFragmentManager().popBackStack();
                else if (getActivity() instanceof Home)
                    getFragmentManager().popBackStack();
                break;
            }

            case R.id.firmware_upgrade_next_btn: {
                int currentItem = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                if (currentItem < pageCount)
                    ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(currentItem + 1);
                break;
            }

            case R.id.firmware_upgrade_previous_btn: {
                int currentItem = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                if (currentItem > 0){
                    ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(currentItem - 1);
                }
                break;
            }

            case R.id.firmware_wizard_yes_step_btn: {
                int currentItem = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                // The yes button of the firmware steps and the return button of the fail screen
                // are the same view id, told apart by the label.
                if (((TextView) v).getText().toString().equals(getString(R.string.return_txt))) {
                    if (getActivity() instanceof Home) {
                        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
                    }
                    // Restart when the manager reports ERROR, the device is not live, or an error
                    // was recorded. Example: a stored firmwareErrorCode of 5 restarts even when
                    // the manager state is fine.
                    if (getService().getFirmwareManager().getFimwareUpgradeStatus() == FirmwareManager.UpdateState.ERROR || !getService().getWrtsiEvidence().isDeviceLive(updatingDevice.getId()) || !firmwareErrorType.equals(ErrorType.ET_NONE) || firmwareErrorCode != 0) {
                            restartFirmwareUpdate();
                    }
                    else {
                        if (isDeviceConfigMismatched) {
                            isDeviceConfigMismatched = false;
                            restartFirmwareUpdate();
                        } else {
                            // No error: Home returns to page 2 to ask about the green LED;
                            // WrtsiNetworkSettingsActivity removes the wizard and opens the naming
                            // screen for the device.
                            if (getActivity() instanceof Home) {
                                getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.GONE);
                                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setVisibility(View.VISIBLE);
                                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(2);
                            } else  if(getActivity() instanceof WrtsiNetworkSettingsActivity){
                                FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                                Bundle bundle = new Bundle();
                                bundle.putLong("deviceId", updatingDevice.getId().toLong());
                                FragmentHolder.setFragment(getActivity(), bundle,
                                        FragmentHolder.FragmentTags.WrtsiMyLinkNamingFragment, true, FragmentHolder.ActionType.replace, true);
                            }
                        }
                    }
                } else if (currentItem == 0) {
                    ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1);
                    // Page 0 yes moves to the progress page; in demo mode the step-1 run is
                    // rescheduled so page 2 follows after 3 s.
                    if (SomfyApplication.isAppInDemoMode()) {
                        demoFirmwareUpdateHandler.removeCallbacks(demoFirmwareUpdateRunabble);
                        demoFirmwareUpdateRunabble.setStep(1);
                        demoFirmwareUpdateHandler.postDelayed(demoFirmwareUpdateRunabble, 3000);
                    }
                } else if (currentItem == 2) {
                    // Page 2 yes: the add-device flow goes to naming; otherwise more than one
                    // device shows page 3 and a single device returns to the remote screen.
                    // Example: 3 devices give page 3.
                    if (getActivity() instanceof Home) {
                        if (isFromAddDevice) {
                            FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                            moveToMylinkNamingScreen();

                        } else {
                            int noOfDevices = getService() != null ? getService().getConfiguration().getDeviceCount() : 0;
                            if (noOfDevices > 1) {
                                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(3);
                            } else {
                                FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                                FragmentHolder.moveToRemoteFragment(getActivity(), null);
                            }
                        }
                    } else  if(getActivity() instanceof WrtsiNetworkSettingsActivity){
                        FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                        Bundle bundle = new Bundle();
                        bundle.putLong("deviceId", updatingDevice.getId().toLong());
                        FragmentHolder.setFragment(getActivity(), bundle,
                                FragmentHolder.FragmentTags.WrtsiMyLinkNamingFragment, true, FragmentHolder.ActionType.replace, true);
                    }
                } else if (currentItem == 3) {
                    // Page 3 yes shows alert 9; onClick(int, int, long) then closes the wizard.
                    new AlertDialog.Builder(9, 0L)
                            .setTitle(R.string.message)
                            .setMessage(R.string.firmware_update_unplug_updated_unit)
                            .setPositiveButton(R.string.ok)
                            .show(getChildFragmentManager(), "SetupWizardFragment");
                }
                break;
            }

            case R.id.firmware_wizard_no_step_btn: {
                int currentItem = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                // Page 0: the first "no" shows the wait text and posts a 10 s timer; a "no" after
                // the timer has run ends the update and shows the fail view. Each press before the
                // 10 s runs out posts another timer.
                if (currentItem == 0) {
                    if (getView() != null) {
                        if (firstStep10SecWaitTriggered) {
                            if(getService() != null && updatingDevice != null)
                                getService().getWrtsiEvidence().notifyOnFirmwareUpdateCompleted(updatingDevice.getId());
                            showFirmwareUpdateFailView(false);
                        }
                        else {
                            getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.firmware_update_please_wait_txt_view).postDelayed(firmware10SecRunnable, 10000);
                        }
                    }
                } else if (currentItem == 2) {
                    // Page 2 no: fail view; demo mode also clears the busy flag.
                    if (SomfyApplication.isAppInDemoMode()) {
                        updateInProgress = false;
                    }
                    showFirmwareUpdateFailView(false);
                } else if (currentItem == 3) {
                    // Page 3 no shows the plug-in reminder alert.
                    new AlertDialog.Builder(9, 0L)
                            .setTitle(R.string.message)
                            .setMessage(R.string.please_plug_device)
                            .setNegativeButton(R.string.ok)
                            .show(getChildFragmentManager(), "SetupWizardFragment");
                }
                break;
            }
            case R.id.firmware_please_wait_cancel_btn: {
                // Cancels the wait: sets the static cancel flag, stops the 10 s timer, hides the
                // container, removes the wizard fragment and unhooks the host listener, then goes
                // to naming or restores the update title.
                IS_CANCEL_FIRMWARE_UPDATE = true;
                getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
                getView().findViewById(R.id.firmware_update_please_wait_txt_view).removeCallbacks(firmware10SecRunnable);
                if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                    getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                }
                FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).setFirmwareUpdateWizardListener(null);
                    if (isFromAddDevice) {
                        moveToMylinkNamingScreen();
                    } else {
                        ((Home) getActivity()).setTitle(R.string.update);
                        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
                    }
                } else  if(getActivity() instanceof WrtsiNetworkSettingsActivity){
                    ((WrtsiNetworkSettingsActivity) getActivity()).setFirmwareUpdateWizardListener(null);
                    moveToMylinkNamingScreen();
                }
                break;
            }
            case R.id.rts_restry_wizard_btn:
            case R.id.start_setup_search_mylink_btn:
            case R.id.mylink_not_found_search_mylink_btn: {
                // RTS wizard: sends the program command to the channel through the same listeners
                // as the test commands; a missing service, device or channel is only printed.
                if (wizardScreenType == 2) {
                    if (getActivity() instanceof ProgressShowable)
                        ((ProgressShowable) getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
                    try {
                        getService().getWrtsiManager().setRtsExecListener(rtsExecListener);
                        getService().getWrtsiManager().setIotCommandResponseListener(this);
                        getService().getWrtsiManager().sendRtsCommand(d, channel.getIndex(), CommandType.CMD_PROGRAM, getService().getConfiguration().getDeviceConfigurationById(d.getId())
                                , getActivity());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Start-up wizard away from the soft AP: location services must be on before
                    // the app network search starts; otherwise an alert offers the location
                    // settings.
                    if (!isWifiConnectedtoSoftAp() && !SomfyApplication.isAppInDemoMode()) {
                        if (getActivity() != null && getActivity() instanceof SomfyActivity) {
                            if (((SomfyActivity) getActivity()).checkLocationServiceEnabled()) {
                                ((SomfyActivity) getActivity()).searchForAppNetwork();
                            } else {
                                new AlertDialog.Builder()
                                        .setTitle(R.string.message)
                                        .setMessage(R.string.location_permission_message)
                                        .setPositiveButton(R.string.ok)
                                        .setButtonClickListener(new AlertDialog.OnDialogButtonClick() {
                                            @Override
                                            public void onClick(int reqCode, int which, long targetId) {
                                                Intent gpsOptionsIntent = new Intent(
                                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivity(gpsOptionsIntent);
                                            }
                                        })
                                        .show(getActivity().getSupportFragmentManager(), "SomfyActivityTag");
                            }
                        }

                    } else {
                        // On the soft AP or in demo mode the network settings fragment opens, with
                        // WrtsiReqCode 1 when Home hosts a fragment that has arguments.
                        Bundle bundle = null;
                        if (getArguments() != null && (getActivity() instanceof Home)) {
                            bundle = new Bundle();
                            bundle.putInt("WrtsiReqCode", 1);
                        }
                        FragmentHolder.setFragment(getActivity(), bundle,
                                FragmentHolder.FragmentTags.WrtsiNetworkSettingsFragment, true, FragmentHolder.ActionType.replace, true);
                    }
                }
                break;
            }

        }

    }

    private  void moveToMylinkNamingScreen(){
        // Forwards to moveToMyLinkScreen of the network settings fragment found by tag; nothing
        // happens when it is absent or of another class.
        Fragment wrtsiNetworkSettingsFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.WrtsiNetworkSettingsFragment.name());
        if (wrtsiNetworkSettingsFragment != null && (wrtsiNetworkSettingsFragment instanceof WrtsiNetworkSettingsFragment)){
            ((WrtsiNetworkSettingsFragment) wrtsiNetworkSettingsFragment).moveToMyLinkScreen();
        }
    }

    private void restartFirmwareUpdate() {
        Log.d("SomfyRTX", "restartFirmwareUpdate");
        ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(0);
        // Returns to page 0, clears the wait flag and starts a new verification run. The view swap
        // is posted, so it runs after this method returns.
        firstStep10SecWaitTriggered = false;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.GONE);
                getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.VISIBLE);
            }
        });
        Log.d("SomfyRTX", " 2>>>>>>call startFirmwareUpdate");
        startFirmwareUpdate(true);
    }

    /**
     * Maps positions 0 to 3 to number drawables 1 to 4, e.g. 2 gives number_3. Any other position
     * returns 0, which setBackgroundResource treats as no background.
     */
    public static int getPageNumberDrawable(Context context, int position) {
        if (SomfyApplication.isSimu(context.getPackageName())) {
            if (position == 0) {
                return R.drawable.simu_number_1;
            } else if (position == 1) {
                return R.drawable.simu_number_2;
            } else if (position == 2) {
                return R.drawable.simu_number_3;
            } else if (position == 3) {
                return R.drawable.simu_number_4;
            }
        } else {
            if (position == 0) {
                return R.drawable.number_1;
            } else if (position == 1) {
                return R.drawable.number_2;
            } else if (position == 2) {
                return R.drawable.number_3;
            } else if (position == 3) {
                return R.drawable.number_4;
            }
        }
        return 0;
    }

    /**
     * Start-up images by position: isSimu has four, the other set three, and positions beyond them
     * return 0.
     */
    private static int getSetupWizardDrawable(Context context, int position) {
        if (SomfyApplication.isSimu(context.getPackageName())) {
            if (position == 0) {
                return R.drawable.logo;
            } else if (position == 1) {

                return R.drawable.simu_mylink_setup;
            } else if (position == 2)
                return R.drawable.simu_wifi_setup;
            else if (position == 3)
                return R.drawable.simu_handphone;
        } else {
            if (position == 0) {
                return R.drawable.logo;
            } else if (position == 1) {
                return R.drawable.mylinksetup_v1;
            } else if (position == 2) {
                return R.drawable.handphone;
            }
        }
        return 0;
    }

    /**
     * RTS images by step 0 to 3. getStepView passes pageNum - 1 with isSimu, and its safety page
     * returns before this is called.
     */
    private static int getRtsWizardDrawable(Context context, int position) {
        if (SomfyApplication.isSimu(context.getPackageName())) {
            if (position == 0) {
                return R.drawable.simu_transmitters;
            } else if (position == 1) {
                return R.drawable.simu_channel_select;
            } else if (position == 2)
                return R.drawable.simu_program;
            else if (position == 3)
                return R.drawable.simu_handphone;
        } else {
            if (position == 0) {
                return R.drawable.transmitters;
            } else if (position == 1) {
                return R.drawable.channel_select;
            } else if (position == 2) {
                return R.drawable.program;
            } else if (position == 3) {
                return R.drawable.handphone;
            }
        }
        return 0;
    }

    @Override
    public void onSoftApConnectedInChroumAp() {
        if (getService() == null || getView() == null) {
            return;
        }

        // One-shot: the listener is removed and the search button shown once the soft AP has been
        // reached.
        getService().getWrtsiEvidence().setChroumSoftListener(null);
        if (getView().findViewById(R.id.start_setup_search_mylink_btn) != null) {
            getView().findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(int reqCode, int selectedBtn, long selectedTime) {
        // Dialog answers by request code: 9 from page-3 yes, 23 all up to date,
        // FWU_UPDATE_ERROR_ALERT_CODE after a schedule-fire error, and 21 from the proxy alert.
        if (reqCode == 9) {
            // Alert 9: a non-zero button leaves for the remote screen, while 0 restores the update
            // title and closes the wizard.
            if (selectedBtn != 0) {
                FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                FragmentHolder.moveToRemoteFragment(getActivity(), null);
            } else {
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).setTitle(R.string.update);
                    ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
                }  else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
                    ((WrtsiNetworkSettingsActivity) getActivity()).setTitle(R.string.update);
                }
                if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                    getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                }
                FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
            }
        } else if (reqCode == 23) {
            if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
            }
            FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
        } else if (reqCode == Utils.FWU_UPDATE_ERROR_ALERT_CODE) {
            if (getActivity() instanceof Home) {
                ((Home) getActivity()).setTitle(R.string.update);
                ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
            } else if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
                ((WrtsiNetworkSettingsActivity) getActivity()).setTitle(R.string.update);
            }
            if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
            }
            FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
        } else if (reqCode == 21) {
            FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
            FragmentHolder.moveToRemoteFragment(getActivity(), null);
        }
    }

    @Override
    public void onFirmwareUpdateAvailableDeviceCount(int updateCount, Set<DeviceID> updateFoundDeviceIdSet) {
        // Count answer from FirmwareManager: stores the count, unhooks, and updates the final
        // page; the buttons change only when at least six pages are attached.
        if (getService() == null) {
            return;
        }

        try {
            int configuredDeviceCount = getService().getConfiguration().getDeviceCount();

            getService().getFirmwareManager().setFirmwareUpdateGetCountListener(null);
            this.updateFoundDeviceCount = updateCount;
            View finalPageView = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(pageCount - 1);
            // A background ping result turns the action button into try_again.
            boolean isBackgroundPingResultAvail = ((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false);
            if (isBackgroundPingResultAvail) {
                ((Button) finalPageView.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
            }
            if (((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildCount() >= 6) {
                // Updates found: buttons shown. None found, but every configured device listed or
                // a ping result available: buttons shown with their label unchanged. Otherwise
                // lets_go_txt with the reminder hidden.
                if (this.updateFoundDeviceCount > 0) {
                    finalPageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    finalPageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else if (updateFoundDeviceIdSet.size() == configuredDeviceCount
                        || isBackgroundPingResultAvail) {
                    finalPageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    finalPageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else {
                    finalPageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    finalPageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    finalPageView.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);
                    ((Button) finalPageView.findViewById(R.id.firmware_update_btn)).setText(R.string.lets_go_txt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Post-flash step: stores hardware and firmware version, stamps the device and migrates ids,
     * stops the simulated progress, then asks the configurator to restore the device
     * configuration, whose answer reaches onSetConfigResult. progressRunnable calls this with a
     * null configuration after its timeout.
     */
    @Override
    public void onFirmwareUpgradeCompleted(DeviceID devId, RtxDeviceConfiguration rtxDeviceConfiguration) {
        SomfyLog.d("SomfyRTX", " onFirmwareUpgradeCompleted - device : " + devId
                + " rtxDeviceConfiguration : " + rtxDeviceConfiguration + " getService : " + getService());
        if (getService() == null || getConfiguration() == null) {
            return;
        }
        setFirmwareCompleteListener = false;
        try {
            if (rtxDeviceConfiguration != null) {
                byte coloMajorVersion = rtxDeviceConfiguration.coloMajorVersion;
                byte coloMinorVersion = rtxDeviceConfiguration.coloMinorVersion;
                SomfyLog.d("SetupWizardFragment", "onFirmwareUpgradeCompleted - rtxDeviceConfiguration coloMajorVersion : " + (int) coloMajorVersion + " coloMinorVersion : " + (int) coloMinorVersion);
                // Reported version 3.1 with latest 4.0 stores 4.0; reported 4.2 with latest 4.0
                // keeps 4.2, since only a newer latest major replaces the reported pair.
                if (getService() != null && getService().getFirmwareManager().getLatestFirwareMajorVersion() > coloMajorVersion) {
                    coloMajorVersion = getService().getFirmwareManager().getLatestFirwareMajorVersion();
                    coloMinorVersion = getService().getFirmwareManager().getLatestFirwareMinorVersion();
                }
                SomfyLog.d("SetupWizardFragment", "onFirmwareUpgradeCompleted - coloMajorVersion : " + (int) coloMajorVersion + " coloMinorVersion : " + (int) coloMinorVersion);
                getConfiguration().setDeviceHardwareInfoDetails(devId, rtxDeviceConfiguration.hwVersion,
                        coloMajorVersion, coloMinorVersion, true);
                getConfiguration().updateDeviceConfigForceSave(devId, true);
            } else {
                ProtoConstants.DeviceConfiguration devConf = getConfiguration().getDeviceConfigurationById(devId);

                int hwVersion = 0;
                // Without a reported configuration the hardware version is 2 for SomfyRtx_v2 and 0
                // otherwise.
                if (devConf == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                    hwVersion = 2;
                }

                byte coloMajorVersion = getService().getFirmwareManager().getLatestFirwareMajorVersion();
                byte coloMinorVersion = getService().getFirmwareManager().getLatestFirwareMinorVersion();
                SomfyLog.d("SetupWizardFragment", "onFirmwareUpgradeCompleted - deviceConfiguration : " + devConf + " coloMajorVersion : " + (int) coloMajorVersion + " coloMinorVersion : " + (int) coloMinorVersion + " hardwareVersion : " + hwVersion);

                getConfiguration().setDeviceHardwareInfoDetails(devId, hwVersion,
                        coloMajorVersion, coloMinorVersion, true);
                getConfiguration().updateDeviceConfigForceSave(devId, true);
            }

            // The true last argument migrates scene and schedule ids now that the flash has
            // finished.
            this.updateDeviceTime(getConfiguration().getDeviceById(devId), false, true);

            View fwUpdateView = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(1);
            if (fwUpdateView != null) {
                ((TextView) fwUpdateView.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_configuration);
            }
            // Stops the simulated progress that onFirmwareUpdateCompleted started.
            startFirmwareUpdateProgress(false, 0);

            ProtoConstants.DeviceConfiguration devConf = getConfiguration().getDeviceConfigurationById(devId);
            getService().getWrtsiManager().getConfigurator().setListener(this);
            // Versions are sent as decimal text, e.g. 4 and 2 become "4" and "2".
            String  majorVers = "" + (int) getService().getFirmwareManager().getLatestFirwareMajorVersion(),
                    minorVers = "" + (int) getService().getFirmwareManager().getLatestFirwareMinorVersion();
            getService().getWrtsiManager().getConfigurator().updateDevice(devId, devConf, majorVers, minorVers);
        } catch (Exception e) {
            Log.e("SomfyRTX", " onFirmwareUpgradeCompleted - Exception : ", e);
        }
    }

    /**
     * Flash finished: keeps the completion listener registered across rebinding, drops the
     * firmware receiver, shows the configuring text and runs simulated progress from 107 of 160
     * until onFirmwareUpgradeCompleted.
     */
    @Override
    public void onFirmwareUpdateCompleted(long devId, String deviceName, String newVersion) {
        try {
            if (getService() == null) {
                return;
            }
            getConfiguration().getDeviceConfigurationById(DeviceID.fromLong(devId));

            setFirmwareCompleteListener = true;

            if (getService() != null) {
                getService().getFirmwareManager().setFirmwareReceiver(null);
                View fwUpdateView = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(1);
                if (fwUpdateView != null) {
                    ((TextView) fwUpdateView.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_configuration);
                }
                startFirmwareUpdateProgress(true, 107);
            }

            if (getActivity() instanceof Home) {
                ((Home) getActivity()).notifyOnUpdateCompleted(devId, newVersion);
                ((Home) getActivity()).removeFirmwareReminder();
            }
        } catch (Exception e) {
            SomfyLog.d("SetupWizardFragment", "onFirmwareUpdateCompleted - Error : " + e.getMessage());
        }
    }

    /**
     * isStart=true makes a Handler on the calling thread and posts progressRunnable at once,
     * starting from the given progress. isStart=false sets dummyProgress to 140, drops any pending
     * posts, and nulls the handler.
     */
    private void startFirmwareUpdateProgress(boolean isStart, int progress) {
        if (isStart) {
            progressHandler = new Handler();
            dummyProgress = progress;
            // progressLimit counts runs from zero, so 51 runs move 107 to 158 before the timeout
            // path fires.
            progressLimit = 0;
            progressHandler.post(progressRunnable);
        } else {
            if (progressHandler != null) {
                dummyProgress = 140;
                progressHandler.removeCallbacks(progressRunnable);
            }
            // The handler is dropped, so a later stop call does nothing until the next start.
            progressHandler = null;
        }
    }

    @Override
    public void onFirmwareUpdateProgress(int state, int percentage) {
        try {
            if (getView() != null) {
                int pageNumber = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                // State 2 on page 0 means the flash has begun: the error state is reset, the wait
                // timer stopped and the progress page shown, and devices that are not SomfyRtx_v2
                // show 8 after 500 ms. State 3 adds its percentage to 8: 50 gives 58 of 160, drawn
                // as 36 %. Other states are ignored.
                if (state == 2) {
                    if (pageNumber == 0) {
                        firstStep10SecWaitTriggered = false;
                        firmwareErrorType = ErrorType.ET_NONE;
                        firmwareErrorCode = 0;
                        getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
                        getView().findViewById(R.id.firmware_update_please_wait_txt_view).removeCallbacks(firmware10SecRunnable);
                        ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1);
                        if (updatingDevice != null &&
                                getConfiguration().getDeviceConfigurationById(updatingDevice.getId()) != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setFirmwareUpdateProgress(8, false);
                                }
                            }, 500);
                        }
                    }
                } else if (state == 3) {
                    setFirmwareUpdateProgress(8 + percentage, false);
                }
            }
        } catch (Exception e) {
            SomfyLog.d("SetupWizardFragment", "onFirmwareUpdateProgress - Error : " + e.getMessage());
        }
    }

    private void setFirmwareUpdateProgress(int progress, boolean isPassDirect) {
        if (getView() == null) {
            return;
        }
        View fwUpdateView = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(1);
        if (fwUpdateView != null) {
            // progress runs up to 160
            int toPercentage = (int) ((float) progress / 160 * 100.0F);
            SomfyLog.d("SetupWizardFragment", "setFirmwareUpdateProgress progress : " + progress + " percentage : " + toPercentage);
            ((TextView) fwUpdateView.findViewById(R.id.firmware_update_horiz_progress_txt)).setText(toPercentage + "%");
            ((ProgressBar) fwUpdateView.findViewById(R.id.firmware_update_horiz_progress_bar)).setProgress(progress);
        }
    }

    @Override
    public void onFirmwareUpdateError(ErrorType errType, byte errCode) {
        try {
            if (getActivity() == null) {
                return;
            }
            // Flash failed: stores the error, clears the busy flag, tells WrtsiEvidence the update
            // ended and shows the fail view. A schedule-fire code adds an alert answered in
            // onClick(int, int, long).
            firmwareErrorType = errType;
            firmwareErrorCode = errCode;
            updateInProgress = false;
            if (getService() != null && updatingDevice != null)
                getService().getWrtsiEvidence().notifyOnFirmwareUpdateCompleted(updatingDevice.getId());
            showFirmwareUpdateFailView(false);

            if (firmwareErrorCode == Utils.FWU_UPDATE_ERROR_SCHEDULE_FIRE) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder();
                alertDialog.setReqCode(Utils.FWU_UPDATE_ERROR_ALERT_CODE).setTitle(R.string.error)
                        .setMessage("Device unable to update at this time due to Scheduled event. Please try again later.")
                        .setPositiveButton(R.string.ok).show(getChildFragmentManager(), "ALERT_ERROR_DIALOG_TAG");
            }
            ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
        } catch (Exception e) {
            SomfyLog.d("SetupWizardFragment", "onFirmwareUpdateError - Error : " + e.getMessage());
        }
    }

    @Override
    public void onGetUpdateAvailDeviceCount(int count) {
        if (getService() == null) {
            return;
        }
        // Count answer from Home. Stores the count, sets try_again when nothing is online, and
        // updates the final page once every page is attached. Example: 3 devices, 0 updates, 1
        // failed and a device online give lets_go_txt.
        getService().getFirmwareManager().setFirmwareUpdateGetCountListener(null);

        this.updateFoundDeviceCount = count;
        View finalPageView = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(pageCount - 1);
        boolean onLineForBgfwUpdate = ((ServiceBoundedFragmentActivity) getActivity()).checkOnlineDeviceFound();
        if (!onLineForBgfwUpdate) {
            ((Button) finalPageView.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
        }
        SomfyLog.d("Test", "onGetUpdateAvailDeviceCount - devCount : " + count + " isOnlineFound : " + onLineForBgfwUpdate);
        if (((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildCount() >= pageCount) {
            if (this.updateFoundDeviceCount > 0) {
                finalPageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                finalPageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                finalPageView.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.VISIBLE);
                if (onLineForBgfwUpdate) {
                    ((Button) finalPageView.findViewById(R.id.firmware_update_btn)).setText(R.string.update);
                }
            } else {
                int totalDeviceCount = getService().getConfiguration().getDeviceCount();
                // Outside Home the failed count stays -1, so the equality fails and only the
                // online check decides.
                int noDeviceFound = -1;
                if (getActivity() instanceof Home) {
                    noDeviceFound = ((Home) getActivity()).getFailedDeviceCount();
                }
                if (noDeviceFound == totalDeviceCount
                        || !onLineForBgfwUpdate) {
                    finalPageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    finalPageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else {
                    finalPageView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    finalPageView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    ((Button) finalPageView.findViewById(R.id.firmware_update_btn)).setText(R.string.lets_go_txt);
                }
            }
        }
    }

    @Override
    public void onSetConfigResult(ErrorType errType, byte errCode) {
        try {
            if (getService() != null)
                getService().getWrtsiManager().getConfigurator().setListener(null);
            SomfyLog.d("SetupWizardFragment", "onSetConfigResult >>>>>>>>>>>> ErrorType=" + errType + " errCode=" + (int) errCode);
            // Restore succeeded: a third verification starts, and its answer fills the last
            // snapshot. Any failure goes to page 2 and clears the progress flag.
            if (errCode == 0 && errType == ErrorType.ET_NONE && getService() != null && getService().getWrtsiEvidence() != null) {
                SomfyLog.d("SetupWizardFragment", "Verify Device configuration");
                verifyDeviceConfigTryCount = 0;
                getService().getWrtsiEvidence().verifyDeviceConfiguration(updatingDevice, this);
            } else {
                getService().getWrtsiEvidence().setFirmwareCompleteListener(null);
                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(2);
                ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
            }
        } catch (Exception e) {
            SomfyLog.d("SetupWizardFragment", "onSetConfigResult - Error : " + e.getMessage());
        }
    }


	/**
	 * Stamps the device and saves it. With isUpdateFirmwareCompleted true it also migrates each
	 * scene and schedule whose UUID is not an integer to a four-digit id, moves schedules from the
	 * old scene id to the new one, and stamps the other devices used by migrated scenes without
	 * migrating them.
	 */
	public void updateDeviceTime(final Device updatedDevice, boolean softUpdate ,final boolean isUpdateFirmwareCompleted) {
		if (updatedDevice != null) {
			SomfyLog.d("SomfyRTX", "||||||||| Updating Device configuration for v2 support " + updatedDevice.getId() + " configScene : " + isUpdateFirmwareCompleted);
			updatedDevice.setLastChanUpdateTs((int) (System.currentTimeMillis() / 1000));
			long time = System.currentTimeMillis() / 1000;
			SomfyLog.d("DeviceDB", "update device scene time>>>>>>>>>>\t" + 5);
			getService().getConfiguration().updateDevice(updatedDevice, softUpdate, true);
			getConfiguration().updateDeviceConfigForceSave(updatedDevice.getId(), true);
			if (isUpdateFirmwareCompleted) {
				Set<Long> set = new HashSet<>();
				for(Scene scene: getService().getConfiguration().getDeviceScenes(updatedDevice.getId()).getSceneSet()) {
					String oldUUID = scene.getUUID();

					try {
						// parseInt succeeds only for integers in int range, so "0012" stays, while
						// a long text UUID or null moves to the catch.
						Integer.parseInt(oldUUID);
					}catch (NumberFormatException e){
						// Non-numeric UUIDs are migrated to a short numeric scene id
						String scene_id = getUserIdentifySceneID();

						// An id longer than four characters, e.g. 10000, shows the maximum alert,
						// and the loop goes on with that id.
						if(scene_id.length()>4){
							AlertDialog.Builder builder = new AlertDialog.Builder(Utils.ALERT_SCENE_ID_MAX_REACHED, 0);
							builder.setTitle(R.string.error).setMessage("Maximum scenes reached.")
									.setPositiveButton(R.string.ok)
									.show(getChildFragmentManager(), "SceneAlertTag");
						}
						// A mapping already stored for this old UUID is reused, so the same scene
						// keeps the same new id.
						String newUuid = getService().getConfiguration().getNewUuidForOldUuid(oldUUID);
						String name = scene.getName()!=null?scene.getName():"";
						SomfyLog.d("SomfyRTX", name+"|"+oldUUID+" Scene Migeration newUuid="+newUuid+" sceneId="+scene_id);
						// Without a mapping the new id is used and the mapping recorded.
						if (TextUtils.isEmpty(newUuid)) {
							scene.setUUID(scene_id);
							getService().getConfiguration().setNewSceneUUID(oldUUID,scene_id);
						}else{
							scene.setUUID(newUuid);
							scene_id = newUuid;
						}

						// Schedules joined to the old scene id are moved to the new one.
						List<TimedEvent> scedulesforSceneId = getConfiguration().getScedulesforSceneId(oldUUID);
						for (TimedEvent schedule : scedulesforSceneId) {
							SomfyLog.d("SomfyRTX","Update Schedule scene id for " + schedule);
							getConfiguration().updateJoinSceneUUID(schedule,scene_id,oldUUID);
						}
						getConfiguration().saveScene(scene, false, true);
						SomfyLog.d("SomfyRTX","Edit Scene uuid="+scene_id);
						// Devices named in the scene's channel settings are collected for the
						// stamping loop at the end.
						List<SceneChannelSettings> channelSettings = scene.getChannelsettings();
						if (channelSettings != null) {
							for (SceneChannelSettings channel : channelSettings) {
								if (channel != null) {
									set.add(channel.getDeviceId().toLong());
								}
							}
						}
					}


				}




				// Schedules get the same migration with the schedule id counter.
				Set<TimedEvent> eventSet = getService().getConfiguration().getDeviceTEvents(updatedDevice.getId()).getEventSet();

				for (TimedEvent event: eventSet) {
					String oldUUID = event.getUUID();
					try {
						Integer.parseInt(oldUUID);
					}catch (NumberFormatException e){
						String scene_id = getUserIdentifyScheduleID();
						if(scene_id.length()>4){
							AlertDialog.Builder builder = new AlertDialog.Builder(Utils.ALERT_SCHEDULE_ID_MAX_REACHED, 0);
							builder.setTitle(R.string.error).setMessage("Maximum schedules reached.")
									.setPositiveButton(R.string.ok)
									.show(getChildFragmentManager(), "SceneAlertTag");
						}
						String newUuid = getService().getConfiguration().getNewScheduleUuidForOldUuid(oldUUID);
						String name = event.getName() != null ? event.getName() : "";
						SomfyLog.d("SomfyRTX", name+"|"+oldUUID+" Schedule Migeration newUuid="+newUuid+" scheduleId="+scene_id);
						if (TextUtils.isEmpty(newUuid)) {
							event.setUUID(scene_id);
							getService().getConfiguration().setNewScheduleUUID(oldUUID,scene_id);
						}else{
							event.setUUID(newUuid);
							scene_id = newUuid;
						}
						getConfiguration().updateSchedule(event, updatedDevice.getId(), true);
						SomfyLog.d("SomfyRTX","Edit Scene uuid="+scene_id);
					}
				}
				SomfyLog.d("SomfyRTX", "||||||||||||||||updateConfigDeviceList" + set + "||||||||||||||||||||||||||");
				for (Long deviceId : set) {
					// The device itself is skipped; the others are stamped with migration off, so
					// the recursion goes only one level deep.
					if (deviceId != updatedDevice.getId().toLong()) {
						Device deviceById = getConfiguration().getDeviceById(DeviceID.fromLong(deviceId));
						updateDeviceTime(deviceById, softUpdate, false);
					}
				}
			}
		}
	}

	private String getUserIdentifySceneID() {
		// Next scene id as text, zero-padded to four digits: a stored maximum of 41 gives "0042";
		// 9999 gives "10000" with no padding.
		long scene_id = getConfiguration().getLastMaxIdNumber() + 1;
		String scene = scene_id+"";
		if (scene.length() == 1) {
			scene = "000"+scene;
		}else if (scene.length() == 2) {
			scene = "00"+scene;
		}else if (scene.length() == 3) {
			scene = "0"+scene;
		}
		return scene;
	}

	private String getUserIdentifyScheduleID() {
		// Same padding for schedule ids, e.g. a maximum of 7 gives "0008".
		long scene_id = getConfiguration().getLastScheduleMaxIdNumber() + 1;
		String scene = scene_id+"";
		if (scene.length() == 1) {
			scene = "000"+scene;
		}else if (scene.length() == 2) {
			scene = "00"+scene;
		}else if (scene.length() == 3) {
			scene = "0"+scene;
		}
		SomfyLog.d("SetupWizardFragment", "getUserIdentifyScheduleID" + " - scheduleId : " + scene);
		return scene;
	}

	@Override
	public void onBroadcaseReceived(IDeviceAccessData updatedDevice) {
		try {
			if (getService() == null) return;

			SomfyLog.d("SetupWizardFragment","onBroadcaseReceived" + " - device" + updatedDevice.getId());
			// A broadcast from the device ends the post-flash phase: listeners unhooked, page 2
			// shown, progress stopped.
			getService().getWrtsiEvidence().setRtxFmuBroadcastReceivedListener(null);
			getService().getWrtsiEvidence().setFirmwareCompleteListener(null);
			ViewPager viewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);
			viewPager.setCurrentItem(2);
			startFirmwareUpdateProgress(false, 0);
			ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
		}catch (Exception e) {
			SomfyLog.d("SetupWizardFragment","onBroadcaseReceived" + " - Error : " + e.getMessage());
		}
	}

	@Override
	public void onDeviceConfigVerified(final DeviceID deviceId, final ConfigDataVO deviceConfigdata) {
		// Verification state machine with one call per read. Error answers are requested again
		// below the try limit. The first good read fills slot 1 and asks again; the second must
		// match slot 1 to start the flash; the third, after the restore, is compared, and page 2
		// follows either way.
		if (getService() != null) getService().getWrtsiEvidence().setVerifyDeviceConfigurationListener(null);
		SomfyLog.d("SetupWizardFragment", "onDeviceConfigVerified" + " - deviceId=" + deviceId + " ConfigDataVO=" + deviceConfigdata);
		SomfyLog.d("SetupWizardFragment", "onDeviceConfigVerified" + " - deviceConfigUpodatedV2 : " + deviceConfigUpodatedV2 +
				" deviceConfigUpodatedV2Backup1 : " + deviceConfigUpodatedV2Backup1 + " deviceConfigUpodatedV2Backup2 : " + deviceConfigUpodatedV2Backup2 + " verifyDeviceConfigTryCount : " + verifyDeviceConfigTryCount);

		// The count rises before the check, so the first answer counts as 1: error answers bring
		// up to seven new requests, and the eighth error answer goes on to the slot logic below.
		++verifyDeviceConfigTryCount;
		if (deviceConfigdata != null && getService() != null) {
			SomfyLog.d("SetupWizardFragment", "onDeviceConfigVerified" + " - ConfigDataVO Error code : " + (int) deviceConfigdata.errCode);
			if (deviceConfigdata.errCode != 0 && verifyDeviceConfigTryCount < 8) {
				getService().getWrtsiEvidence().verifyDeviceConfiguration(updatingDevice, this);
				return;
			}
		}

		if (deviceConfigUpodatedV2 == null) {
			// A null read at the first slot fails the update as a configuration mismatch.
			if (deviceConfigdata == null) {
				SomfyLog.d("SetupWizardFragment", "update failed due to deviceConfiguration NULL >>>>> " + 1);
				showFirmwareUpdateFailView(true);
			}else if (deviceConfigdata.errCode == 0) {
				deviceConfigUpodatedV2 = deviceConfigdata;
				if(getService()!=null && getService().getWrtsiEvidence() != null) {
					verifyDeviceConfigTryCount = 0;
					getService().getWrtsiEvidence().verifyDeviceConfiguration(updatingDevice, this);
				}

			}
		}else if (deviceConfigUpodatedV2Backup1 == null) {
			if (deviceConfigdata == null) {
				showFirmwareUpdateFailView(true);
			}else if (deviceConfigdata.errCode == 0) {
				deviceConfigUpodatedV2Backup1 = deviceConfigdata;
				// A second read equal to the first starts the flash; a different one fails the
				// update.
				if (compareDeviceConfiguration(deviceConfigUpodatedV2, deviceConfigUpodatedV2Backup1)) {
					Log.d("SetupWizardFragment", " 3>>>>>>call startFirmwareUpdate");
					startFirmwareUpdate(false);
				}else {
					SomfyLog.d("SetupWizardFragment", "update failed due to deviceConfiguration NULL >>>>> " + 2);
					showFirmwareUpdateFailView(true);
				}
			}
		}else if (deviceConfigUpodatedV2Backup2 == null) {
			// The third read is stored even when null; compareDeviceConfiguration then returns
			// false, which still shows page 2 but skips the final save.
			deviceConfigUpodatedV2Backup2 = deviceConfigdata;
			if (compareDeviceConfiguration(deviceConfigUpodatedV2, deviceConfigUpodatedV2Backup2)) {
				if (getService() != null) getService().getWrtsiEvidence().setFirmwareCompleteListener(null);
				SomfyLog.d("SetupWizardFragment", "Successfully Update Config");
				ViewPager viewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);
				viewPager.setCurrentItem(2);
				// Only the matching case saves the configuration with false.
				getConfiguration().updateDeviceConfigForceSave(updatingDevice.getId(), false);
				ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
			}else {
				SomfyLog.d("SetupWizardFragment", "update failed due to deviceConfiguration NULL >>>>> " + 3);
				if (getService() != null) getService().getWrtsiEvidence().setFirmwareCompleteListener(null);
				ViewPager viewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);
				viewPager.setCurrentItem(2);
				ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
			}
		}
	}




	/**
	 * Compares two configuration reads section by section, skipping a section missing on either
	 * side. Channel names match pairwise with null counted as equal, and types exactly. Scenes
	 * match by UUID with prefix-equal commands. Events match by UUID and scene count, with
	 * migrated ids added. Any exception gives false.
	 */
	private boolean compareDeviceConfiguration(ConfigDataVO config1, ConfigDataVO config2) {
		try {
			if (config1.channelData != null && config2.channelData != null) {
				SomfyLog.d("Sempercon", "config 1 channel name=" + Arrays.toString(config1.channelData.channelNames)+"\n"+"config 2 channel name=" + Arrays.toString(config2.channelData.channelNames));
				if (config1.channelData.channelNames.length != config2.channelData.channelNames.length) return false;
				for (int i = 0 ; i < config1.channelData.channelNames.length ; ++i) {
					if (!compareString(config1.channelData.channelNames[i], config2.channelData.channelNames[i])) return false;
				}

				SomfyLog.d("Sempercon", "config 1 channel type=" + Arrays.toString(config1.channelData.channelTypes)+"\n"+"config 2 channel type=" + Arrays.toString(config2.channelData.channelTypes));
				if (config1.channelData.channelTypes.length != config2.channelData.channelTypes.length) return false;
				for (int i = 0 ; i < config1.channelData.channelTypes.length ; ++i) {
					if (config1.channelData.channelTypes[i] != config2.channelData.channelTypes[i]) return false;
				}
			}

			if (config1.sceneData != null && config2.sceneData != null) {
				SomfyLog.d("Sempercon", "Config 1 scene count=" + (int) config1.sceneData.sceneCount + "\n" + "Config 2 scene count=" + (int) config2.sceneData.sceneCount);
				if (config1.sceneData.sceneCount != config2.sceneData.sceneCount) return false;
				// Scene UUIDs map to command bytes; a duplicate UUID keeps its last bytes.
				Map<String, byte[]> sceneNameAndCommands = new LinkedHashMap<String, byte[]>();
				for (int i = 0 ; i < config1.sceneData.sceneCount ; ++i) {
					SomfyLog.d("Sempercon", "Config 1 scene name="+config1.sceneData.scenes[i].stringUUID + " Config 1 scene commands=" + Arrays.toString(config1.sceneData.scenes[i].binChanSettings));
					sceneNameAndCommands.put(config1.sceneData.scenes[i].stringUUID, config1.sceneData.scenes[i].binChanSettings);
				}

				for (int i = 0 ; i < config2.sceneData.sceneCount ; ++i) {
					SomfyLog.d("Sempercon", "Config 2 scene name="+config2.sceneData.scenes[i].stringUUID + " Config 2 scene commands=" + Arrays.toString(config2.sceneData.scenes[i].binChanSettings));
					if (!sceneNameAndCommands.containsKey(config2.sceneData.scenes[i].stringUUID)) return false;
					if (!compareByteArray(sceneNameAndCommands.get(config2.sceneData.scenes[i].stringUUID), config2.sceneData.scenes[i].binChanSettings)) return false;
				}

			}

			if (config1.eventData != null && config2.eventData != null) {
				SomfyLog.d("Sempercon", "Config 1 schedule length=" + config1.eventData.events.length + "\n" + "Config 2 schedule length=" + config2.eventData.events.length);
				if (config1.eventData.eventCount != config2.eventData.eventCount) return false;
				// Event UUIDs map to scene counts. An old UUID longer than four characters also
				// adds its migrated id, so an event with UUID "0005" in config2 still matches the
				// old UUID in config1.
				Map<String, Integer> eventNameAndCommandCount = new LinkedHashMap<String,  Integer>();
				for (int i = 0 ; i < config1.eventData.eventCount ; ++i) {
					String sceneUUID = config1.eventData.events[i].stringUUID;
					SomfyLog.d("Sempercon", "Config 1 schedule name="+sceneUUID + " Config 1 schedule commands=" + (int) config1.eventData.events[i].sceneCount);
					eventNameAndCommandCount.put(sceneUUID, (int) config1.eventData.events[i].sceneCount);
					// Old long schedule UUIDs may have been migrated; register the new UUID too
					if (sceneUUID.length()>4) {
						String newUUID = getConfiguration().getNewScheduleUuidForOldUuid(sceneUUID);
						if (!TextUtils.isEmpty(newUUID)) {
							SomfyLog.d("Sempercon", "Migrated Config 1 schedule name="+newUUID + " Config 1 schedule commands=" + (int) config1.eventData.events[i].sceneCount);
							eventNameAndCommandCount.put(newUUID, (int) config1.eventData.events[i].sceneCount);
						}
					}

				}

				for (int i = 0 ; i < config2.eventData.eventCount ; ++i) {
					SomfyLog.d("Sempercon", "Config 2 scene name="+config2.eventData.events[i].stringUUID + " Config 2 scene commands=" + (int) config2.eventData.events[i].sceneCount);
					if (!eventNameAndCommandCount.containsKey(config2.eventData.events[i].stringUUID)) return false;
					if (eventNameAndCommandCount.get(config2.eventData.events[i].stringUUID).intValue() != config2.eventData.events[i].sceneCount) return false;
				}

			}
		}catch(Exception e) {
			SomfyLog.e("SetupWizardFragment", "compareDeviceConfiguration" + " - Error", e);
			return false;
		}

		return true;
	}

	private boolean compareString(String config1, String config2) {
		// Null on either side counts as equal.
		if (config1 == null || config2 == null) return true;
		try {
			return config1.equals(config2);
		}catch(Exception e) {
			return false;
		}
	}

	private boolean compareByteArray(byte[] config1, byte[] config2) {

		try {
			// Only the shorter length is compared: [1,2,3] and [1,2] match, [1,2] and [1,3,0] do
			// not. A null array leads to the catch and returns false.
			if (config1.length == config2.length) {
				return Arrays.equals(config1, config2);
			}else if (config1.length > config2.length) {
				SomfyLog.d("Sempercon", "1>>>>compare byte array>>>>>" + Arrays.toString(config1)+"|"+
						Arrays.toString(config2));
				for (int i = 0; i < config2.length ; i++) {
					if (config1[i] != config2[i]) {
						return false;
					}
				}
				return true;
			}else if (config1.length < config2.length) {
				SomfyLog.d("Sempercon", "2>>>>compare byte array>>>>>" + Arrays.toString(config1)+"|"+
						Arrays.toString(config2));
				for (int i = 0; i < config1.length ; i++) {
					if (config1[i] != config2[i]) {
						return false;
					}
				}
				return true;
			}
		}catch(Exception e) {
		}
		return false;
	}

	@Override
	public void onReceiveIotCommandResponse(ErrorType error, JsonObject receivedJson) {
		// Cloud answer to an RTS send. It unhooks both listeners, hides the progress bar, and
		// shows an alert only when the response has an error message or the type is not ET_NONE. A
		// clean answer here neither marks the channel programmed nor opens the test view.
		if (getActivity() == null) {
			return;
		}
		if (getService() != null) {
			getService().getWrtsiManager().setRtsExecListener(null);
			getService().getWrtsiManager().setIotCommandResponseListener(null);
		}
		if (getActivity() instanceof ProgressShowable) {
			SomfyLog.e("SetupWizardFragment", "onReceiveIotCommandResponse - hide progress bar");
			((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
		}
		SomfyLog.d("SetupWizardFragment", "onReceiveIotCommandResponse - ErrorType : " + error + " response : " + receivedJson);
		if (error == ErrorType.ET_NONE && receivedJson != null) {
			String responseErrorMessage = IotAuthManager.getResponseErrorMessage(receivedJson);
			if (responseErrorMessage != null) {
				new AlertDialog.Builder()
						.setTitle(R.string.message)
						.setNegativeButton(R.string.ok)
						.setMessage(responseErrorMessage)
						.show(getChildFragmentManager(),"Alert_Dialog");
			}
		}else {
			new AlertDialog.Builder()
					.setTitle(R.string.error)
					.setNegativeButton(R.string.ok)
					.setMessage(getString(R.string.remote_command_send_error, getString(error.txtResId)))
					.show(getChildFragmentManager(),"Alert_Dialog");
		}
	}

	/**
	 * Interface methods whose events this fragment ignores.
	 */
	@Override
	public void onGetFirmwareInfo(long deviceId, String deviceName, String currentVersion, String latestVersion, String rtxBuildVersion) {

	}

	@Override
	public void onGetFirmwareInfoError(long deviceId, ErrorType errorType, byte errorCode) {

	}

	@Override
	public void onSoftApDisconnectedInChroumAp() {

	}

    /**
     * Adapter that builds pages on demand with the builder for the wizard type and sets each
     * page's view id to its position.
     */
    private class WizardPagerAdapter extends PagerAdapter {

        // This method get the count of pages.

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * This method called during viewPager.setAdapter & viewPager.setCurrentItem methods called.
         * This method use to add view into the ViewPager.
         *
         * @param container the ViewGroup
         * @param position  view position
         * @return the view
         */

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page;
            // The firmware wizard uses getFirmwareUpdateView, the app-update wizard
            // getUpdateWizard, and every other type getStepView.
            if (wizardScreenType == 3) {
                page = getFirmwareUpdateView(position);

            } else if (wizardScreenType == 4) {
                page = getUpdateWizard(position);
            } else page = getStepView(position);

            // Tablets fade every page built while page 0 is current, except page 0 itself.
            if (wizardScreenType != 3 && SomfyApplication.IS_TABLET && position != ((ViewPager) container).getCurrentItem() && ((ViewPager) container)
                    .getCurrentItem() == 0) {
                page.setAlpha(0.5f);
            }

            // setOpaqueView matches pages by this id against the current position.
            page.setId(position);
            ((ViewPager) container).addView(page);

            /*This method should be return the page object created.
            We can do this by way of adding view to our paged adapter: ( ViewPager ) container.addView(page)*/

            return page;
        }

        /**
         * This method is called when the ViewPager wants to remove a page. This method needs to remove the page.
         *
         * @param container the ViewGroup
         * @param position  view position
         * @param object    view object
         */

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
            //Removes the page view from the pager.
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            /*The object must be the same instance as the page view: returns true if they match, false otherwise.*/
            return view == object;
        }
    }

    /**
     * Demo chain: step 0 moves to page 1 and schedules step 1 three seconds later, which moves to
     * page 2.
     */
    private class DemoFirmwareUpdateRunabble implements Runnable {
        int step;

        public void setStep(int step) {
            this.step = step;
        }

        public void run() {
            // Step 0 also clears the wait text and its timer, just as state 2 does for a real
            // flash.
            if (step == 0) {
                getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
                getView().findViewById(R.id.firmware_update_please_wait_txt_view).removeCallbacks(firmware10SecRunnable);
                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1);
                demoFirmwareUpdateRunabble.setStep(1);
                demoFirmwareUpdateHandler.postDelayed(demoFirmwareUpdateRunabble, 3000L);
            } else if (step == 1) {
                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(2);
            }
        }
    }

}
