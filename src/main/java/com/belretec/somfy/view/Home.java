/*
 * Runs the app's main screen. It builds the sliding left menu, the custom action bar and the
 * bottom tabs, shows the first-run or initial loading overlays, and routes screen changes through
 * FragmentHolder. Once the background service binds, onServiceBounded registers this activity as a
 * listener on the service's evidence, configurator and firmware objects. Their callbacks update
 * the action-bar status icon, the PIN and join alerts and the firmware lists. Firmware results
 * arrive in firmwareUpdateListener, are kept in deviceFirmwareList and are passed on to whichever
 * update listeners the screens have registered through the setters. Many methods change the
 * sliding menu's enabled state, so the last call wins: overlays lock the menu while they are shown
 * and unlock it when they are hidden.
 */
package com.belretec.somfy.view;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager.BackStackEntry;

import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.AmazonSyncCompleteListener;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateNotifyListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.firmware.IFirmwareV2UpdateListener;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.service.SupportService;
import com.belretec.somfy.view.commonActivities.DatabaseListener;
import com.belretec.somfy.view.commonActivities.DatabaseReceiver;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.CustomActionBar.ActionBarListener.ActionbarType;
import com.belretec.somfy.view.components.CustomProgressBar;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.components.iconwithears.IconWithEars;
import com.belretec.somfy.view.fragment.rts.RTSProgrammingActivity;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.FragmentHolder.ActionType;
import com.belretec.somfy.view.fragments.FragmentHolder.FragmentTags;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.settings.AlexaUpdateConfigurationFragment;
import com.belretec.somfy.view.settings.UpdateFirmwareFragment;
import com.belretec.somfy.view.slidemenu.SlidingMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * FirstScreen Activity
 * 1. Dispaly sliding menu and custom ActionBar
 *
 */
public class Home extends ServiceBoundedFragmentActivity
        implements
        ProgressShowable,
        CustomActionBar.ActionBarListener,
        WrtsiEvidence.onDeviceConnectionChangedListerner,
        IconWithEars.GetConnectionStatusCallback,
        WrtsiEvidence.checkBroadcastReceivedListener,
        WrtsiConfigurator.DeviceConfigFetchListener,
        IFirmwareUpdateNotifyListener,
        AlertDialog.OnDialogButtonClick,
        WrtsiEvidence.OnInvalidPinErrorListener,
        AmazonSyncCompleteListener,
        WrtsiEvidence.IotProxyDeviceConfigGetListener,
        IotConfigCommands.IotConfigCommandListener,
        IotAuthManager.IotTokenFetchListener,
        WrtsiEvidence.BlockedDeviceFoundListener
{
    public static final String TAG ="HomeActivity";

    /**
     * Two firmware update listeners. The receiver callbacks below go to v2FirmwareUpdateListener
     * when it is set and fall back to firmwareUpdateWizardListener only when the v2 one is null.
     */
    private IFirmwareUpdateWizardListener firmwareUpdateWizardListener;
    private IFirmwareV2UpdateListener v2FirmwareUpdateListener;

    /**
     * Listeners that a firmware screen registers through the public setters. Every use checks them
     * for null, so while they are unset those notifications are simply dropped.
     */
    private FirmwareUpdateNotifyListener firmwareUpdateNotifyListener;
    private FirmwareCountChangeListener firmwareCountChangeListener;

    /**
     * Default container id for FragmentHolder. Methods that switch the container to the firmware
     * wizard container set it back to this value when they are done.
     */
    public static final int FRAMGNT_CONTAINER_LYT = R.id.fragment_container;
    public static final int REQ_ADD_SCENE_CHANNEL_CODE = 5;
    public static final int REQ_DEV_EDIT_CODE = 4;
    public static final String START_RTS_LIST = "start_RTS_LIST";
    public static final String JOIN_PIN_NO_DEVICE_FOUND_ALERT = "join_pin_no_device_found_alert";
    private static String INVALID_PIN_ALERT_TAG = "Invalid_Pin_Alert_Tag";

    public DockingHolder tabHolder;
    public CustomActionBar actionBar;
    public SlidingMenu slidingmenu;
    public SharedPreferences sp;
    DatabaseReceiver databaseReceiver;

    boolean destroyService = true;
    /**
     * Bottom tab position stored by the tab click handlers and restored by moveToLastTab.
     */
    private int lastSelectedTabPos;

    /**
     * Index of the current tab as a plain int. It is separate from DockingHolder's selected view
     * and is read by isTabSelected.
     */
    int selectedTab;

    /**
     * Pin saved by changeMobilePin before the new one is written; joinExistCancelBtnClicked writes
     * it back. Until changeMobilePin runs it keeps the int field default.
     */
    int oldMobilePin;

    /**
     * Drag start and latest drag position in main-layout coordinates. setDropViewListener and its
     * drag listener fill them, and setDropViewAnimation reads them.
     */
    private int dragOriginX, dragOriginY;
    private int dropX, dropY;
    /**
     * True while the first-run flow is in progress; showInitialConfigMessageView clears it.
     */
    public boolean initialConfigEnabled = false;
    /**
     * Set through setNetworkConfigAlertVisible and counted by isProgressBarVisible as a blocking
     * state.
     */
    boolean isNetworkConfigAlertVisible;

    /**
     * Holds the loading-view timer while it is pending; showInitialLoadingView cancels the
     * runnable and sets this back to null.
     */
    private Handler loadingViewHandler;

    Handler firmwareDevConnChangedHandler = new Handler();

    /**
     * Sixty seconds in milliseconds: 60 * 1000 = 60000.
     */
    public static final int DEVICE_BROADCAST_TIME_INTERVAL = (60 * 1000); //60 sec
    public static final String ARGS_IS_SINGLE_DEVICE_KEY = "Args_Is_Single_Device";


    /**
     * Limits the per-device version scan in showFirmwareReminderScreen to at most one run per
     * activity instance. It is also cleared when the timed reminder is shown.
     */
    private boolean showV1FwUpdateRemainder = true;

    /**
     * Set when the user leaves the first-configuration message or the initial loading view closes.
     * While it is true, each onResume asks AppReviewHandler to show its alert, and nothing in this
     * class sets it back to false.
     */
    private boolean showAppRateReviewAlert = false;

    /**
     * Opens RTSProgrammingActivity for the device id carried in the broadcast intent; an intent
     * without an id passes -1.
     */
    BroadcastReceiver deviceSoftApReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent softApIntent = new Intent(Home.this, RTSProgrammingActivity.class);
            softApIntent.putExtra("deviceId", intent.getLongExtra("deviceId", -1));
            startActivity(softApIntent);
        }
    };

    public static final String PROXY_ADD_DEVICE_ID = "proxy_add_device_id";
    public static final String DEVICE_UPDATE_PROXY_MODE = "device_update_proxy_mode";


    /**
     * Runs when the activity receives a new intent while it still exists. If the service is
     * already bound, soft-AP mode is turned off on the connection manager. Before binding nothing
     * happens here, and onServiceBounded makes the same reset later.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.v(TAG, "on new intent, service set "+ (mService != null));
        if(mService != null)
            mService.getConnectionManager().setSoftApMode(false);
    }

    /**
     * Decides whether to show the firmware reminder wizard and returns true when it did. Both
     * stored app-version preferences must be above 119; a missing key reads as -1 and fails the
     * test. The timed reminder is checked first: its stored time defaults to Long.MAX_VALUE, so it
     * fires only once a real time in the past has been saved. Otherwise, on the first call only,
     * each online device's stored firmware version is compared with the latest one, and the first
     * mismatch shows the wizard. Any exception is swallowed and gives false.
     */
    private boolean showFirmwareReminderScreen()
    {
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (preferences.getInt("Pref_App_Version_Key", -1) > 119
                    && preferences.getInt("Pref_App_Version_Key_for_5.1_app", -1) > 119)
            {
                if (preferences.getLong("Pref_Firmware_Reminder_Key", Long.MAX_VALUE) < System.currentTimeMillis())
                {
                    showFirmwareUpdateRemainderWizard();
                    showV1FwUpdateRemainder = false;
                    return true;
                }

                // The flag is cleared before the loop, so later calls skip this scan even when no
                // device differed.
                if (showV1FwUpdateRemainder)
                {
                    showV1FwUpdateRemainder = false;
                    if (getConfiguration() != null)
                    {
                        for (IDeviceAccessData deviceAccessData : getConfiguration().getDeviceAccessData(null))
                        {
                            SomfyLog.d(TAG, "showFirmwareReminderScreen - localDevice : " + deviceAccessData.getId());
                            if (getService().getWrtsiEvidence().getDeviceConnectionStatus(deviceAccessData.getId()) == "Status_Online")
                            {
                                String firmwareVersion = getConfiguration().getDeviceFirmwareVersion(deviceAccessData.getId());
                                String newFwVersion = getService().getFirmwareManager().getLatestFirwareVersion(true);
                                if (newFwVersion == null)
                                {
                                    newFwVersion = "";
                                }

                                ProtoConstants.DeviceConfiguration deviceConfiguration = getConfiguration().getDeviceConfigurationById(deviceAccessData.getId());
                                if (deviceConfiguration == ProtoConstants.DeviceConfiguration.SomfyRtx_v2)
                                {
                                    // SomfyRtx_v2 devices are compared against this fixed version
                                    // instead of the manager's latest one. The format uses a
                                    // fixed locale, so the decimal separator is always a dot
                                    // whatever the device locale.
                                    newFwVersion = "" + String.format(Locale.US, "%.02f", 5.26f);
                                }

                                SomfyLog.d(TAG, "showFirmwareReminderScreen - localDevice : " + deviceAccessData.getId()
                                        + " device configuration : " + deviceConfiguration + " newFwVersion : "
                                        + newFwVersion + " firmwareVersion : " + firmwareVersion);

                                // This is an exact string comparison, so any difference, newer or
                                // older, opens the wizard. For example, "5.26" against "5.3"
                                // differs.
                                if (!firmwareVersion.equals(newFwVersion))
                                {
                                    // The shared offset is set to 60 before the wizard opens. The
                                    // menu's onOpened listener later resets it to 120 and
                                    // recomputes it from the V1 firmware versions.
                                    ProtoConstants.SUN_OFFSET = 60;
                                    showFirmwareUpdateRemainderWizard();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {}

        return false;
    }

    /**
     * Shows the reminder fragment in the firmware wizard container over the main content, with
     * sliding disabled. The FragmentHolder container points at the wizard container only around
     * this one setFragment call and is then restored to FRAMGNT_CONTAINER_LYT, so later fragment
     * changes land in the main container again. The container is tagged with the fragment name. On
     * tablets, the right pane is shown again when the top back-stack entry is the device, scene or
     * schedule screen.
     */
    private void showFirmwareUpdateRemainderWizard()
    {
        slidingmenu.setSlidingEnabled(false);
        FragmentHolder.setContainer(R.id.firmware_wizard_view_pager_container);
        FragmentHolder.setFragment(this, null, FragmentTags.FirmwareReminderFragment, false, ActionType.replace, false);
        findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.VISIBLE);
        findViewById(R.id.firmware_wizard_view_pager_container).setTag(FragmentTags.FirmwareReminderFragment.name());
        FragmentHolder.setContainer(FRAMGNT_CONTAINER_LYT);

        int numEntries = getSupportFragmentManager().getBackStackEntryCount();
        if (numEntries > 0)
        {
            BackStackEntry fragName = getSupportFragmentManager().getBackStackEntryAt(numEntries - 1);
            if (fragName != null)
            {
                String fTag = fragName.getName();
                if (fTag != null && (fTag.equals(FragmentTags.DeviceFragment.name())
                        || fTag.equals(FragmentTags.SceneFragment.name())
                        || fTag.equals(FragmentTags.ScheduleFragment.name()))
                        && SomfyApplication.IS_TABLET)
                {
                    findViewById(R.id.right_fragment_parent_lyt).setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * deviceFirmwareList is created first so firmware callbacks find a list to add to. The
     * fragment container is set before initializeHomeScreen, which places the first fragment
     * through FragmentHolder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        deviceFirmwareList = new ArrayList<>();
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SomfyLog.d("AcmeDev", "Device PIN loaded");

        FragmentHolder.setContainer(FRAMGNT_CONTAINER_LYT);
        initializeHomeScreen();
    }

    /**
     * The phone layout is inflated first and replaced by the tablet layout on tablets, so only one
     * loading layout is added to the frame.
     */
    private void setInitLoadingView()
    {
        View loadingView = getLayoutInflater().inflate(R.layout.loading_screen, null);
        if (SomfyApplication.IS_TABLET)
        {
            loadingView = getLayoutInflater().inflate(R.layout.loading_screen_tablet, null);
        }

        FrameLayout frameLyt = (FrameLayout)findViewById(R.id.initial_loading_view);
        frameLyt.addView(loadingView);

    }

    /**
     * Builds the whole screen in this order: layout, loading view, sliding menu, action bar,
     * build-specific colors and logo, bottom tabs, then the first-run or returning-user overlay.
     * The sliding menu must exist before the later steps, because they and the click handlers call
     * slidingmenu directly. The method ends by loading the first fragment, starting SupportService
     * and registering databaseReceiver for device, scene and event broadcasts.
     */
    private void initializeHomeScreen()
    {
        setContentView(R.layout.activity_main);

        setInitLoadingView();
        // The right pane is hidden by default and shown only on tablets.
        findViewById(R.id.right_fragment_parent_lyt).setVisibility(View.GONE);
        if (SomfyApplication.IS_TABLET)
        {
            findViewById(R.id.right_fragment_parent_lyt).setVisibility(View.VISIBLE);
        }

        ((TextView)findViewById(R.id.version_name_txt)).setText(SomfyApplication.getAppVersionName(this));

        initiateSlidingMenu();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Home.this);
        actionBar = (CustomActionBar)findViewById(R.id.top_action_bar);

        actionBar.setNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
        actionBar.setListener(this);
        actionBar.setBottomTabBar(findViewById(R.id.bottom_tab));

        // isSimu builds recolor the bottom tab and the loading layout with one app color from
        // VersionBasedDrawables and the separator line with the other. On phones they also resize
        // the welcome logo from dimension resources.
        if (SomfyApplication.isSimu(getPackageName()))
        {
            int appBasedColor = new VersionBasedDrawables.GetDrawables(this).getAppBasedBgColor(false);
            findViewById(R.id.bottom_tab).setBackgroundColor(appBasedColor);
            findViewById(R.id.loading_lyt).setBackgroundColor(appBasedColor);

            appBasedColor = new VersionBasedDrawables.GetDrawables(this).getAppBasedBgColor(true);
            findViewById(R.id.loading_screen_seperator_line).setBackgroundColor(appBasedColor);

            if (SomfyApplication.IS_TABLET) {
                ((ImageView) findViewById(R.id.welcome_screen_logo)).setImageResource(R.drawable.simu_home_logo);
            }
            else
            {
                LinearLayout.LayoutParams imgLayoutParam = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.simu_welcome_logo_img_width),
                    getResources().getDimensionPixelOffset(R.dimen.simu_welcome_logo_img_height));
                  findViewById(R.id.welcome_screen_logo).setLayoutParams(imgLayoutParam);
            }
        }
        else
        {
          if(SomfyApplication.IS_TABLET)
            ((ImageView)findViewById(R.id.welcome_screen_logo)).setImageResource(R.drawable.somfy_tablet_logo);
        }

        // Tapping the congratulation overlay closes it, unlocks the sliding menu and arms the app
        // review alert for the next resume.
        findViewById(R.id.congragulation_lyt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                slidingmenu.setSlidingEnabled(true);
                slidingmenu.setTouchModeAbove(1);

                findViewById(R.id.first_config_message_view).setVisibility(View.GONE);
                showAppRateReviewAlert = true;

            }
        });


        // Defaults for a returning user: no first run, no initial configuration, the message view
        // hidden and touch mode 2 until an overlay below changes it.
        boolean isFirstRun = false;
        initialConfigEnabled = false;
        findViewById(R.id.first_config_message_view).setVisibility(View.GONE);
        slidingmenu.setTouchModeAbove(2);


        // The tabs must exist before index 0 is selected, because DockingHolder ignores indexes it
        // does not hold.
        setBottomTabElements();
        tabHolder.setSelectedTabIndex(0);

        // first_run defaults to true, so a fresh install takes this branch: the progress overlay
        // and the join-existing cancel panel are shown and the skip button is hidden. Returning
        // users see the initial loading view instead; onServiceBounded later times it out or
        // closes it when the configuration fetch finishes.
        if (preferences.getBoolean("first_run", true))
        {
            isFirstRun = true;
            initialConfigEnabled = true;
            setProgressBarVisibility(View.VISIBLE);

            findViewById(R.id.join_exist_loading_cancel_lyt).setVisibility(View.VISIBLE);
            findViewById(R.id.join_exist_skip_btn).setVisibility(View.GONE);
            findViewById(R.id.join_exist_cancel_btn).setEnabled(true);
            findViewById(R.id.join_exist_skip_btn).setEnabled(true);


            // When the activity is opened straight after the first RTS programming, first_run is
            // cleared at once and the congratulation view is shown. isFirstRun goes back to false
            // before the first fragment is chosen.
            if (getIntent().getBooleanExtra("RTSProgrammingFirstConfig", false))
            {
                preferences.edit().putBoolean("first_run", false).commit();
                showInitialConfigMessageView(View.VISIBLE);
                isFirstRun =false;
            }
        }
        else
        {
            setProgressBarVisibility(View.GONE);
            findViewById(R.id.join_exist_loading_cancel_lyt).setVisibility(View.GONE);

            // The progress bar is redrawn at its size before the loading view appears.
            CustomProgressBar progressBar = (CustomProgressBar) findViewById(R.id.loading_progressbar);
            progressBar.reDrawSize();

            showInitialLoadingView(View.VISIBLE);
        }

        // Both overlays return true from onTouch, so while a progress state is shown touches stop
        // at the overlay and never reach the views underneath.
        findViewById(R.id.progress_large).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        findViewById(R.id.alexa_setup_progress_lyt).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });


        setTitle(R.string.remote);
        selectedTab = 0;
        lastSelectedTabPos = 0;

        moveToInitialFragment(isFirstRun);

        startService(new Intent(this, SupportService.class));

        // The START_RTS_LIST extra is removed so a later read of the same intent does not see it
        // again.
        if(getIntent().getBooleanExtra(Home.START_RTS_LIST, false))
        {
            getIntent().removeExtra(Home.START_RTS_LIST);
        }

        // The receiver is registered here and unregistered in onDestroy. setDatabaseListener
        // forwards to it, so that call needs onCreate to have run.
        databaseReceiver = new DatabaseReceiver();
        IntentFilter iFilter = new IntentFilter("com.belretec.somfy.device");
        iFilter.addAction("com.belretec.somfy.scene");
        iFilter.addAction("com.belretec.somfy.tEvent");
        registerReceiver(databaseReceiver, iFilter);

    }


    /**
     * Always opens the device screen in replace mode. Tablets get a bundle with sceneId 0. When
     * the intent carries a PROXY_ADD_DEVICE_ID other than -1, that id is added to the bundle,
     * which is created first on phones. With neither, the bundle stays null.
     */
    private void moveToInitialFragment(boolean isFirstRun)
    {
        FragmentTags fTag = FragmentTags.DeviceFragment;

        Bundle bundle = null;

        if (SomfyApplication.IS_TABLET)
        {
            bundle = new Bundle();
            bundle.putLong("sceneId", 0);
        }

        if (getIntent().getLongExtra(Home.PROXY_ADD_DEVICE_ID, -1)!= -1)
        {
            bundle = bundle ==null? new Bundle(): bundle;
            bundle.putLong(Home.PROXY_ADD_DEVICE_ID, getIntent().getLongExtra(Home.PROXY_ADD_DEVICE_ID, -1));

        }


        FragmentHolder.setFragment(this, bundle, fTag, false, ActionType.replace, true);
    }

    /**
     * Creates the left sliding menu with its shadow, offset and fade settings, attaches it to this
     * activity and starts it disabled until an overlay or screen enables it. On tablets the menu
     * is a quarter of the screen width plus 3 pixels: a 1280-pixel-wide display gives 1280 / 4 + 3
     * = 323.
     */
    private void initiateSlidingMenu()
    {
        slidingmenu = new SlidingMenu(this);
        slidingmenu.setMode(0);
        slidingmenu.setTouchModeAbove(1);
        slidingmenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingmenu.setShadowDrawable(R.drawable.shadow);
        slidingmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingmenu.setFadeDegree(0.35f);
        slidingmenu.attachToActivity(this, 1);
        slidingmenu.setMenu(R.layout.leftmenu);

        slidingmenu.setSlidingEnabled(false);

        if(SomfyApplication.IS_TABLET)
        {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width= displaymetrics.widthPixels;

            slidingmenu.setBehindWidth((width/4)+3);
        }


        // On open, the menu looks at the top back-stack entry. An empty back stack or a missing
        // entry returns early, which also skips the firmware refresh and the offset and button
        // updates below.
        slidingmenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {

                int numEntries = getSupportFragmentManager().getBackStackEntryCount();
                if (numEntries == 0)
                {
                    return;
                }

                BackStackEntry fragName = getSupportFragmentManager().getBackStackEntryAt(numEntries - 1);
                if (fragName == null)
                {
                    return;
                }

                String fTag = fragName.getName();
                // Sliding stays enabled when the top screen is the one the menu last selected or
                // the firmware update wizard.
                if (fTag.equals(RemoteLeftMenuFragment.selectedMenuTag))
                {
                    slidingmenu.setSlidingEnabled(true);
                }

                if (fTag.equals(FragmentHolder.FragmentTags.FirmwareUpdateWizard.name())) {
                    slidingmenu.setSlidingEnabled(true);
                }

                // On the device, scene, schedule and channel screens, opening the menu refreshes
                // firmware data for devices heard from within the last 60000 ms.
                if((fTag.equals(FragmentTags.DeviceFragment.name())
                        || fTag.equals(FragmentTags.SceneFragment.name())
                        || fTag.equals(FragmentTags.ScheduleFragment.name())
                        || fTag.equals(FragmentTags.ChannelFragment.name())))
                {
                    refreshFirmwareDeviceList(false, 60000);
                }
                try {
                    // The offset is reset to 120 on every open and may be lowered by the loop;
                    // setIntegerationButtonVisibility and setAlexaButtonVisibility show their
                    // buttons only while it stays 120. For example, V1 versions "4.10" and "4.07"
                    // give 60 because the second is not above "4.08", so both buttons are hidden.
                    ProtoConstants.SUN_OFFSET = 120;

                    if (getService() != null && getService().getFirmwareManager().getLatestFirwareVersion(true) != null && getConfiguration() != null) {
                        // use the one hour sun offset if any V1 device is still at or below firmware 4.08
                        for (String fwVer : getConfiguration().getV1DeviceFirmwareVersionList()) {
                            // The versions compare part by part as numbers: "4.07" is below
                            // "4.08", and "10.00" is above it.
                            if (Utils.compareVersions(fwVer, "4.08") <= 0)
                            {
                                ProtoConstants.SUN_OFFSET = 60;
                                break;
                            }
                        }
                    }

                    Fragment remoteFrag = getSupportFragmentManager().findFragmentByTag(getString(R.string.remote_left_menu_fragment_tag));
                    if (remoteFrag != null && remoteFrag instanceof RemoteLeftMenuFragment) {
                        // In demo mode the integration button is left as it is, while the other
                        // button follows the offset in every mode. Any exception in this block is
                        // swallowed.
                        if(!SomfyApplication.isAppInDemoMode()) //dont show integration button in demo mode
                            ((RemoteLeftMenuFragment)remoteFrag).setIntegerationButtonVisibility(ProtoConstants.SUN_OFFSET == 120);

                        ((RemoteLeftMenuFragment)remoteFrag).setAlexaButtonVisibility(ProtoConstants.SUN_OFFSET == 120);
                    }
                }
                catch (Exception e){}

            }
        });

        // On close, a screen opened from the menu with a non-menu navigation type locks sliding,
        // and if that screen is the send-logs screen, the progress overlay is shown and sendLogs
        // runs. The firmware wizard also locks sliding, while outside isSimu builds the schedule
        // screen unlocks it. These checks all set the same flag, so the last one that matches
        // wins.
        slidingmenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                int numEntries = getSupportFragmentManager().getBackStackEntryCount();
                if (numEntries == 0)
                {
                    return;
                }

                BackStackEntry fragName = getSupportFragmentManager().getBackStackEntryAt(numEntries - 1);
                if (fragName == null)
                {
                    return;
                }

                String fTag = fragName.getName();
                if (fTag.equals(RemoteLeftMenuFragment.selectedMenuTag)
                        && actionBar.getActionBarNavigationType() != ActionbarType.MENU)
                {
                    slidingmenu.setSlidingEnabled(false);
                    if (fTag.equals(FragmentHolder.FragmentTags.SendLogsFragment.name()))
                    {
                        setProgressBarVisibility(View.VISIBLE);
                        sendLogs();
                    }
                }

                if (fTag.equals(FragmentHolder.FragmentTags.FirmwareUpdateWizard.name())) {
                    slidingmenu.setSlidingEnabled(false);
                }

                if (!SomfyApplication.isSimu(getPackageName()))
                {
                    if (fTag.equals(FragmentTags.ScheduleFragment.name()))
                    {
                        slidingmenu.setSlidingEnabled(true);
                    }
                }
            }
        });

    }


    public void onGetStartedClick(View v)
    {
        startActivity(new Intent(Home.this, WrtsiNetworkSettingsActivity.class));
    }


    public void onJoinExistBtnClicked(View v)
    {
        startActivity(new Intent(Home.this, JoinExistSystem.class));
    }



    /**
     * Shows the review alert on every resume once the flag has been armed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (showAppRateReviewAlert)
        {
            AppReviewHandler.showAppReviewAlert(this, getSupportFragmentManager());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * destroyService is reset to true on every start, and an open menu is closed so the activity
     * comes back with its content visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        destroyService = true;
        if (slidingmenu != null && slidingmenu.isMenuShowing())
        {
            slidingmenu.toggle(false);
        }

    }

    /**
     * After stopping, the debug-logging switch takes the value of the inherited
     * firmwareUpdateProgress flag.
     */
    @Override
    protected void onStop()
    {
        getService();
        super.onStop();

        SomfyLog.SOMFY_DEBUG_ENABLE = firmwareUpdateProgress;
    }

    /**
     * Clears the connection listener on the service and stops SupportService only when the
     * activity is really finishing, not when Android recreates it, for example on rotation. It
     * then unregisters databaseReceiver; unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, and that exception is caught.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SomfyLog.v(TAG, ">>>>Home Activity Destroyed<<<<<");

        if (getService() != null)
        {
            getService().getWrtsiEvidence().setConnectionChangeListener(null);
            getService().getWrtsiEvidence().setConnectionChangeListener(null);
        }

        if(isFinishing())
        stopService(new Intent(this, SupportService.class));

        try
        {
            unregisterReceiver(databaseReceiver);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Runs once the service binds and wires this activity into it; most service-dependent setup
     * waits for this point. It clears live data, turns off soft-AP mode and registers this
     * activity for connection, invalid-PIN, proxy-config and firmware callbacks. It then decides
     * how long the initial loading view stays up, arms the join-existing listeners when that panel
     * is shown, and hands FragmentHolder the bound state.
     */
    @Override
    public void onServiceBounded()
    {
        mService.getConfiguration().getMigrationScheduleUuids();

        getService().getWrtsiEvidence().clearLiveData();

        mService.getConnectionManager().setSoftApMode(false);

        mService.getWrtsiEvidence().setConnectionChangeListener(this);
        mService.getWrtsiEvidence().setInvalidPinErrorListener(this);

        if (getService() != null)
        {
            getService().getWrtsiEvidence().setIotProxyDevConfigGetListener(this);
        }

        if (getService() != null)
        {
            getService().getFirmwareManager().setFirmwareReceiver(firmwareUpdateListener);
        }

        // While the loading view is up, a short 3000 ms timer is used when nothing has to be
        // fetched: soft-AP Wi-Fi, no stored devices, or demo mode. Otherwise blocked devices are
        // first removed together with their scenes, the timer is set to 30000 ms, and this
        // activity listens for the configuration fetch so onDeviceConfigFetchCompleted can close
        // the view sooner.
        if (findViewById(R.id.initial_loading_view) != null
                && findViewById(R.id.initial_loading_view).getVisibility() == View.VISIBLE)
        {
            if (isWifiConnectedtoSoftAp() || getConfiguration().getDeviceCount() == 0 || SomfyApplication.isAppInDemoMode())
            {
              setInitialLoadingViewTimer(3000);
            }
            else
            {
                // remove blocked devices from the local DB
                for (DeviceID deviceID: getConfiguration().getDeviceIDList()
                        ) {
                    if (DeviceID.isBlockedDevice(deviceID))
                    {
                        SomfyLog.d(TAG,"delete blocked device from local DB  DeviceID : "+ deviceID );
                        getConfiguration().deleteDeviceScenes(deviceID);
                        getConfiguration().deleteDevice(deviceID);
                    }
                }
                setInitialLoadingViewTimer(30000);
                mService.getWrtsiManager().getConfigurator().setDeviceConfigFetchListener(Home.this);
            }
        }

        // If the broadcast check has already run, its result is applied at once; otherwise this
        // activity is registered to be called back with it. The blocked-device list starts empty
        // for this search.
        if (findViewById(R.id.join_exist_loading_cancel_lyt).isShown())
        {
            if (mService.getWrtsiEvidence().alreadyTriggered == false)
            {
                mService.getWrtsiEvidence().setBroadcastReceiveListener(this);
            }
            else
            {
                checkBroadcastRecived(mService.getWrtsiEvidence().isBroadcastReceived);
            }

            mService.getWrtsiEvidence().setInValidPinListener();
            mService.getWrtsiEvidence().setBlockDeviceListener(this);
            detectedBlockedDeviceList = new ArrayList<>();
        }


        FragmentHolder.setServiceBounded(getSupportFragmentManager());

        mService.getFirmwareManager().setUpdateNotifyListener(this);

        // getDeviceAuthToken receives this activity as its fetch listener. A non-null return
        // schedules a connection status check 6000 ms later, and onGetIotAuthToken schedules the
        // same check when it is called.
        String sToken = IotAuthManager.getDeviceAuthToken(this, getConfiguration() == null ? null :getConfiguration().getAllDevices(), this);
        if (sToken != null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getService().getWrtsiEvidence().checkDeviceConnectionStatus(true);
                    } catch (Exception e) {
                    }

                }
            }, 6000);
        }
    }

    public void setDatabaseListener(DatabaseListener listener)
    {
        databaseReceiver.setDatabaseListener(listener);
    }

    /**
     * Compares against the int selectedTab field, not against DockingHolder's selected view.
     */
    public boolean isTabSelected(int index)
    {
        return selectedTab == index;
    }

    /**
     * Shows or hides the large progress overlay and locks the sliding menu while it is visible.
     * Hiding also hides the action-bar progress and the immediate progress layout, and it unlocks
     * sliding in touch mode 1 no matter what locked it. A caller that needs the menu to stay
     * locked must lock it again afterwards.
     */
    @Override
    public void setProgressBarVisibility(int visibility)
    {
        SomfyLog.d("SmfyFragment","setProgressBarVisibility - visibility : "+ visibility);
        if (visibility == View.GONE)
        {
            actionBar.setProgressBarVisibility(visibility);
            findViewById(R.id.immediate_progress_layout).setVisibility(visibility);
        }

        findViewById(R.id.progress_large).setVisibility(visibility);

        if (slidingmenu != null)
        {
            if (visibility == View.VISIBLE)
            {
                slidingmenu.setSlidingEnabled(false);
                slidingmenu.setTouchModeAbove(2);
            }
            else
            {
                slidingmenu.setSlidingEnabled(true);
                slidingmenu.setTouchModeAbove(1);
            }
        }
    }

    /**
     * True when any blocking state is up: the large progress, the action-bar progress, a network
     * config alert flagged through setNetworkConfigAlertVisible, the initial loading view or the
     * setup progress layout. isShown is true only when the view and every one of its ancestors are
     * visible.
     */
    @Override
    public boolean isProgressBarVisible()
    {
        return findViewById(R.id.progress_large).isShown() || actionBar.isProgressBarVisible() || isNetworkConfigAlertVisible ||
                findViewById(R.id.initial_loading_view).isShown() || findViewById(R.id.alexa_setup_progress_lyt).isShown();
    }

    /**
     * Unlike setProgressBarVisibility, hiding here leaves the sliding menu as it is; only showing
     * changes it.
     */
    @Override
    public void setImmediateProgressBarVisibility(int visibility)
    {
        actionBar.setProgressBarVisibility(visibility);
        findViewById(R.id.immediate_progress_layout).setVisibility(visibility);

        if (visibility == View.VISIBLE)
        {
            slidingmenu.setSlidingEnabled(false);
        }
    }

    /**
     * The flag is only stored here; isProgressBarVisible reads it.
     */
    @Override
    public void setNetworkConfigAlertVisible(boolean startNetworkAlerVisible)
    {
        isNetworkConfigAlertVisible = startNetworkAlerVisible;

    }

    /**
     * Works like the one-argument version, except that type 1 drives the large progress view and
     * any other type drives the setup progress layout.
     */
    @Override
    public void setProgressBarVisibility(int visibility, int type)
    {
        Log.d("SmfyFragment","setProgressBarVisibility - visibility : "+ visibility +" type : "+ type);
        if (visibility == View.GONE)
        {
            actionBar.setProgressBarVisibility(visibility);
            findViewById(R.id.immediate_progress_layout).setVisibility(visibility);
        }

        if(type == 1)
        {
            findViewById(R.id.progress_large).setVisibility(visibility);
        }
        else
        {
            findViewById(R.id.alexa_setup_progress_lyt).setVisibility(visibility);
        }
        if (slidingmenu != null)
        {
            if (visibility == View.VISIBLE)
            {
                slidingmenu.setSlidingEnabled(false);
                slidingmenu.setTouchModeAbove(2);
            }
            else
            {
                slidingmenu.setSlidingEnabled(true);
                slidingmenu.setTouchModeAbove(1);
            }
        }
    }

    /**
     * Does nothing unless the left-menu fragment is found under its tag string resource and is a
     * RemoteLeftMenuFragment.
     */
    public void setSelectedMenuOption(String menuTag)
    {
        Fragment menuFrag = getSupportFragmentManager().findFragmentByTag(getString(R.string.remote_left_menu_fragment_tag));
        if (menuFrag != null && menuFrag instanceof RemoteLeftMenuFragment)
        {
            ((RemoteLeftMenuFragment)menuFrag).setSelectedMenuOption(menuTag);
        }
    }

    /**
     * Both setTitle overrides send the title to the custom action bar rather than the window
     * title.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        actionBar.setTitle(title.toString());
    }

    @Override
    public void setTitle(int titleId)
    {
        actionBar.setTitle(titleId);
    }

    public void setSubFragmentTitle(int titleId)
    {
        if (findViewById(R.id.tablet_sub_fragment_title_txt) != null)
        {
            ((TextView)findViewById(R.id.tablet_sub_fragment_title_txt)).setText(titleId);
        }
    }

    /**
     * Highlighted titles are white; otherwise isSimu builds use black and other builds use dark
     * gray.
     */
    public void setTitleTextColor(boolean isHighlighted)
    {
        int clr = isHighlighted? Color.WHITE: SomfyApplication.isSimu(getPackageName())? getResources().getColor(android.R.color.black) : getResources().getColor(android.R.color.darker_gray);
        actionBar.setTitleTextColor(clr);
    }

    // -------Actionbar Methods-------
    public void changeNavigationType(ActionbarType type)
    {
        // The order matters. Sliding is first enabled, then disabled again for ActionbarType.NONE
        // or while the firmware wizard container is shown, so the wizard keeps the menu locked
        // whatever navigation type a screen asks for.
        if (actionBar != null)
        {
            actionBar.setNavigationType(type);
        }

        slidingmenu.setSlidingEnabled(true);
        if (type == ActionbarType.NONE)
        {
            slidingmenu.setSlidingEnabled(false);
        }

        if (findViewById(R.id.firmware_wizard_view_pager_container) != null
                && findViewById(R.id.firmware_wizard_view_pager_container).isShown())
        {
            slidingmenu.setSlidingEnabled(false);
        }

    }

    /**
     * Checks for null so it can be called before the action bar is found.
     */
    public void setBottomBarVisibility(int visibility)
    {
        if (actionBar != null)
        {
            actionBar.setBottomBarVisibility(visibility);
        }
    }
    //--------------------------------------//

    public void resetBackStack()
    {
        SomfyLog.e("HomeActivity", "resetBackStack");
    }

    /**
     * Ends the first-configuration flow. It hides progress, finishes the join-existing and welcome
     * activities through their static references and clears those references, hides the join panel
     * and sets the message view to the given visibility. VISIBLE builds the congratulation
     * elements; any other value unlocks sliding, and GONE also arms the review alert, so INVISIBLE
     * unlocks without arming it.
     */
    public void showInitialConfigMessageView(int visibility)
    {
        initialConfigEnabled = false;

        setProgressBarVisibility(View.GONE);

        if (JoinExistSystem.joinExistActivityContext != null) {
            JoinExistSystem.joinExistActivityContext.finish();
            JoinExistSystem.joinExistActivityContext = null;
        }

        if(WelcomeScreen.welcomeScreenInstance != null)
        {
            WelcomeScreen.welcomeScreenInstance.finish();
            WelcomeScreen.welcomeScreenInstance = null;
        }
        findViewById(R.id.join_exist_loading_cancel_lyt).setVisibility(View.GONE);

        findViewById(R.id.first_config_message_view).setVisibility(visibility);
        // The no-device alert is dismissed because the search it reported on is over.
        AlertDialog.dismissDialog(getSupportFragmentManager(), JOIN_PIN_NO_DEVICE_FOUND_ALERT);

        if(visibility !=View.VISIBLE)
        {
            slidingmenu.setSlidingEnabled(true);
            slidingmenu.setTouchModeAbove(1);
        }
        else
        {
            setCongragulationsViewElements();
        }

        if (visibility == View.GONE)
        {
            showAppRateReviewAlert = true;
        }
    }

    /**
     * The check is posted with a Handler so it runs after the current click has been handled. If
     * the top screen is the network edit screen and it refuses to go back, its confirm alert is
     * shown instead of opening the menu.
     */
    @Override
    public void onMenuBtnClicked()
    {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int numEntries = getSupportFragmentManager().getBackStackEntryCount();
                if(numEntries>0)
                {
                    BackStackEntry fragName = getSupportFragmentManager().getBackStackEntryAt(numEntries-1);
                    if(fragName != null)
                    {
                        String fTag = fragName.getName();

                        if(fTag.equals(FragmentTags.WrtsiEditScreen.name()))
                        {
                            WrtsiNetworkSettingsFragment configFrag = (WrtsiNetworkSettingsFragment) getSupportFragmentManager().findFragmentByTag(fTag);
                            if(!configFrag.canMoveToPreviousFragment())
                            {
                                configFrag.showMoveBackConfirmAlertFromMenu();
                                return;
                            }
                        }
                    }
                }
                slidingmenu.toggle();
            }
        });
    }

    @Override
    public void onBackBtnClicked()
    {
        FragmentHolder.onBackButtonClicked(this, false);
    }

    @Override
    public void setActionBarVisibility(int visibility)
    {
        if (actionBar != null)
        {
            actionBar.setVisibility(visibility);
        }
    }

    /**
     * Cancels the join-existing search. While first_run is still true, the flag stays true and the
     * activity finishes, so the next launch starts the first-run flow again. Otherwise the pin
     * saved in oldMobilePin is restored, cfg_device is set to false, stored configuration and live
     * data are cleared, and the mobile-pin screen opens through a click on its menu button.
     */
    public void joinExistCancelBtnClicked(View v)
    {
        SomfyLog.d(TAG, ">>>>>>joinExistCancelBtn Clicked<<<<<<<<<");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Home.this);

        mService.getWrtsiEvidence().clearInvalidPinListener();

        if (preferences.getBoolean("first_run", true))
        {
            preferences.edit().putBoolean("first_run", true).commit();
            finish();
            return;
        }

        findViewById(R.id.join_exist_loading_cancel_lyt).setVisibility(View.GONE);
        setProgressBarVisibility(View.GONE);
        preferences.edit().putInt("device_pin", oldMobilePin).commit();
        preferences.edit().putBoolean("cfg_device", false).commit();

        getService().getWrtsiEvidence().setInValidPinListener();
        getService().getConfiguration().clearDB();
        getService().getWrtsiEvidence().clearLiveData();


        View mobPin = slidingmenu.getMenu().findViewById(R.id.mobile_pin_btn);
        mobPin.performClick();
    }

    /**
     * Skipping only hides the join panel and the progress; the listeners registered for the search
     * stay in place.
     */
    public void joinExistSkipBtnClicked(View v)
    {
        findViewById(R.id.join_exist_loading_cancel_lyt).setVisibility(View.GONE);
        setProgressBarVisibility(View.GONE);

    }

    /**
     * Showing the panel registers this activity for blocked-device reports, empties the list and
     * hides the old message. Hiding unregisters it and dismisses the no-device alert. In both
     * cases the large progress and the skip button follow the same visibility, and both buttons
     * are re-enabled, undoing onFetchConfigurationInProgress.
     */
    public void showJoinExistProgressView(int visibility)
    {
        findViewById(R.id.join_exist_loading_cancel_lyt).setVisibility(visibility);
        if (visibility == View.VISIBLE)
        {
            mService.getWrtsiEvidence().setBlockDeviceListener(this);
            detectedBlockedDeviceList = new ArrayList<>();
            ((TextView)findViewById(R.id.blocked_device_found_view)).setVisibility(View.INVISIBLE);
        }
        else
        {
            mService.getWrtsiEvidence().setBlockDeviceListener(null);
            AlertDialog.dismissDialog(getSupportFragmentManager(), JOIN_PIN_NO_DEVICE_FOUND_ALERT);
        }

        setProgressBarVisibility(visibility);

        findViewById(R.id.join_exist_skip_btn).setVisibility(visibility);

        findViewById(R.id.join_exist_cancel_btn).setEnabled(true);
        findViewById(R.id.join_exist_skip_btn).setEnabled(true);

    }

    public int getLastSelectedTabPos()
    {
        return lastSelectedTabPos;
    }

    /**
     * Restores both the int selectedTab and the highlighted bottom tab to the position the tab
     * clicks last stored.
     */
    public void moveToLastTab()
    {
        selectedTab =  lastSelectedTabPos;
        tabHolder.setSelectedTabIndex(selectedTab);
    }

    /**
     * Returns the only device id when exactly one device is stored, and null for zero devices or
     * several.
     */
    public DeviceID getSingleDeviceID()
    {

        Set<DeviceID> devList = getConfiguration().getDeviceIDList();
        if (devList.size() == 1)
        {
            Iterator<DeviceID> iObj = devList.iterator();
            if(iObj.hasNext())
            {
                return iObj.next();
            }
        }
        return null;

    }

    /**
     * Opens the device chooser with the instruction key and request code in its bundle. Without a
     * scene, the left menu's selected tag is set to the chooser; with one, the scene is added as a
     * parcelable. forSceneTimer goes to setFragment's fourth argument, and setFragment's result is
     * returned.
     */
    public boolean openWrtsiChooser(int instructionsKey, int reqCode, Scene sceneObj, boolean forSceneTimer)
    {
        FragmentTags wrtsiView = FragmentTags.DeviceSelectFragment;
        if(sceneObj == null)
        {
            RemoteLeftMenuFragment.selectedMenuTag = FragmentTags.DeviceSelectFragment.name();
        }



        Bundle bundle = new Bundle();
        bundle.putInt("instructionKey", instructionsKey);
        bundle.putInt("reqCode", reqCode);
        if (sceneObj != null)
        {
            bundle.putParcelable("sceneOBJ", sceneObj);
        }
        return FragmentHolder.setFragment(this, bundle, wrtsiView, forSceneTimer,
                ActionType.replace, true);

    }

    /**
     * Sets the status icon from the combined status of all stored devices; demo mode reports
     * online. Nothing is done while the action-bar progress is shown. An online transition is
     * found by comparing the icon resource before and after the update, for example from another
     * drawable to online_img. Only then, with the firmware screen visible and outside demo mode,
     * is the firmware list refreshed. Exceptions are swallowed.
     */
    @Override
    public void onDevConnectionChanged()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (actionBar.isProgressBarVisible()) return;
                    if(getService() == null && getConfiguration() == null)
                    {
                        return;
                    }

                    Set<DeviceID> devList = getConfiguration().getDeviceIDList();
                    String connectionStatus = getService().getWrtsiEvidence().getConnectionStatus(devList);

                    if(SomfyApplication.isAppInDemoMode()){
                        connectionStatus = "Status_Online";
                    }

                    boolean statusChangedToOnline = false;
                    // The previous icon id is read before the new status is set so that a change
                    // can be detected.
                    int connectStatusImg = actionBar.getConnectionStatusImg();
                    actionBar.setConnectionStatusImg(connectionStatus);
                    if(connectStatusImg != actionBar.getConnectionStatusImg())
                    {
                        //we need to refresh the update firmware view only when device is connected
                        if(actionBar.getConnectionStatusImg() == R.drawable.online_img)
                            statusChangedToOnline = true;
                    }


                    // Fragments are told the new status even when the icon did not change.
                    FragmentHolder.setDevConnectionChanged(getSupportFragmentManager(), connectionStatus);

                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentTags.UpdateFirmwareFragment.name());
                    Log.d(TAG,"onDevConnectionChanged - updateFragment : "+ fragment +" statusChangedToOnline : "+ statusChangedToOnline);
                    if(fragment !=null && statusChangedToOnline && fragment.isVisible())
                    {
                        Log.d(TAG,"onDevConnectionChanged - updateFragment : "+ fragment +" isVisible : "+ fragment.isVisible());
                        if(!SomfyApplication.isAppInDemoMode()) {
                            updateDeviceFirmwareOnconnectionChanged();
                        }
                    }


                } catch (Exception ex) {}
            }
        });

    }

    /**
     * Clears its own registration on the evidence object, then shows the PIN-mismatch alert with
     * the stored pin after invokedelay ms. The alert appears only if the join panel is still shown
     * and the same alert is not already up. Button id 1 of this alert reaches
     * joinExistCancelBtnClicked through onClick.
     */
    @Override
    public void onInvalidPinErrorReceived(final int invokedelay)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mService.getWrtsiEvidence().setInvalidPinErrorListener(null);
                new Handler().postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            boolean isProgressVisible = findViewById(R.id.join_exist_loading_cancel_lyt).isShown();
                            if (isProgressVisible && AlertDialog.isDialogShown(getSupportFragmentManager(), INVALID_PIN_ALERT_TAG) == false)
                            {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Home.this);
                                int pin = preferences.getInt("device_pin", 0);
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Utils.ALERT_INVALID_PIN_ERROR_ALERT_CODE, 0)
                                        .setTitle(R.string.message)
                                        .setMessage(getString(R.string.mylink_not_match, "" + pin))
                                        .setPositiveButton(R.string.continue_searching).setNegativeButton(R.string.enter_new_pin);
                                dialogBuilder.show(getSupportFragmentManager(), INVALID_PIN_ALERT_TAG);
                            }
                        }
                        catch (Exception e) {}
                    }
                }, invokedelay);


            }
        });
    }

    /**
     * Called while a configuration fetch runs. Both join buttons are disabled so the fetch cannot
     * be cancelled or skipped midway; showJoinExistProgressView enables them again.
     */
    @Override
    public void onFetchConfigurationInProgress()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.join_exist_cancel_btn).setEnabled(false);
                findViewById(R.id.join_exist_skip_btn).setEnabled(false);
            }
        });


    }

    /**
     * Returns one device's status, forced to online in demo mode. Only an offline result is pushed
     * to the action-bar icon, and not while its progress is shown, so one offline device can
     * switch the icon while an online result never switches it back here.
     */
    @Override
    public String getDevConnectionStatus(long deviceId)
    {
        if(getService() == null && getConfiguration() == null)
        {
            return null;
        }

        String connectionStatus = getService().getWrtsiEvidence().getDeviceConnectionStatus(DeviceID.fromLong(deviceId));
        if(SomfyApplication.isAppInDemoMode()){
            connectionStatus = "Status_Online";
        }

        if(connectionStatus.equals("Status_Offline") && actionBar.isProgressBarVisible() == false) {
            actionBar.setConnectionStatusImg(connectionStatus);
        }

        return connectionStatus;
    }

    /**
     * Shows the no-device-found alert when the broadcast check reports that nothing was received,
     * but only while the join panel is shown and that alert is not already up. A true result does
     * nothing.
     */
    @Override
    public void checkBroadcastRecived(boolean received)
    {
        SomfyLog.d(TAG , "checkBroadcastRecived - isBroadcastReceived : "+ received);
        if (findViewById(R.id.join_exist_loading_cancel_lyt).isShown()
                && AlertDialog.isDialogShown(getSupportFragmentManager(),JOIN_PIN_NO_DEVICE_FOUND_ALERT) == false)
        {
            if (received == false)
            {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder()
                        .setTitle(R.string.message)
                        .setMessage(R.string.no_mylink_found).setPositiveButton(R.string.ok);
                dialogBuilder.show(getSupportFragmentManager(), JOIN_PIN_NO_DEVICE_FOUND_ALERT);

                SomfyLog.d(TAG , "checkBroadcastRecived - showing : "+ JOIN_PIN_NO_DEVICE_FOUND_ALERT+ " Alert");

            }
        }
    }

    /**
     * Switches to a new mobile PIN. The current pin is saved in oldMobilePin before it is
     * overwritten so that a cancel can restore it. Pending commands are cancelled and a 10000 ms
     * broadcast check starts with this activity as listener. Stored configuration and live data
     * are cleared, the new pin is written with cfg_device set to false, amznUserLogout is called
     * and the stored IoT token is cleared. Finally the join panel is shown and the remote screen
     * opens with the update-pin flags.
     */
    public void changeMobilePin(int newPin)
    {
        SomfyLog.d(TAG, "changeMobilePin");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        oldMobilePin = preferences.getInt("device_pin", 0);
        getService().getWrtsiManager().cancelAllPendingCommands();

        mService.getWrtsiEvidence().setBroadcastReceiveListener(this);
        getService().getWrtsiEvidence().checkIsBroadcastReceived(10000);

        getService().getWrtsiEvidence().setInValidPinListener();
        getService().getConfiguration().clearDB();
        getService().getWrtsiEvidence().clearLiveData();

        preferences.edit().putInt("device_pin", newPin).commit();
        preferences.edit().putBoolean("cfg_device", false).commit();

        mService.getWrtsiEvidence().setInvalidPinErrorListener(this);

        mService.getWrtsiManager().amznUserLogout(this);
        IotAuthManager.setDeviceAuthToken(this, null, null, 0);


        showJoinExistProgressView(View.VISIBLE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("Update_Mobile_Pin", true);
        bundle.putBoolean("ShowMyLink", true);
        FragmentHolder.moveToRemoteFragment(this, bundle);
    }


    /**
     * The configuration fetch has finished. The listener is dropped and the loading view closes
     * before its timer runs out.
     */
    @Override
    public void onDeviceConfigFetchCompleted()
    {
        mService.getWrtsiManager().getConfigurator().setDeviceConfigFetchListener(null);
        showInitialLoadingView(View.GONE);
    }

   /**
    * Hiding the view unregisters the fetch listener, unlocks sliding, cancels the pending timer,
    * drops the handler and then tries the firmware reminder. GONE also arms and shows the review
    * alert and requests the location permission with request code 126. Both the timer and
    * onDeviceConfigFetchCompleted end here, and cancelling the timer stops the runnable from
    * closing the view a second time.
    */
   private void showInitialLoadingView(int visibility)
   {
       findViewById(R.id.initial_loading_view).setVisibility(visibility);
       if(visibility != View.VISIBLE)
       {
           mService.getWrtsiManager().getConfigurator().setDeviceConfigFetchListener(null);
           slidingmenu.setSlidingEnabled(true);
           slidingmenu.setTouchModeAbove(1);

           if(loadingViewHandler !=null)
           {
               loadingViewHandler.removeCallbacks(loadingViewRunnable);
               loadingViewHandler = null;
           }

           if (!showFirmwareReminderScreen()){
               SomfyApplication.isSimu(getPackageName());
           }
       }

       if (visibility == View.GONE)
       {
           showAppRateReviewAlert = true;
           AppReviewHandler.showAppReviewAlert(this, getSupportFragmentManager());
           EasyPermissions.requestPermissions(this, "App Needs access your Location and storage", 126, WrtsiNetworkSettingsFragment.LOCATION_PERMISSION);
       }
   }

    /**
     * The handler is kept in a field so showInitialLoadingView can cancel this runnable.
     */
    private void setInitialLoadingViewTimer(int time)
    {
        loadingViewHandler = new Handler();
        loadingViewHandler.postDelayed(loadingViewRunnable, time);
    }


    /**
     * Closes the loading view when the timer runs out, unless the activity is finishing or the
     * view is absent.
     */
    private Runnable loadingViewRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (!Home.this.isFinishing() && findViewById(R.id.initial_loading_view) != null)
            {
                showInitialLoadingView(View.GONE);
            }
        }
    };


    /**
     * Tablet only. Starts tracking a drag: it records the origin the drop animation returns to,
     * shows the drawable in the drop image, and listens on the main layout for drag-location and
     * drop events, both of which store the latest position. A null drawable clears the image and
     * registers no listener.
     */
    public void setDropViewListener(Drawable drawableObj, int actualX, int actualY)
    {
        if (SomfyApplication.IS_TABLET == false)
        {
            return;
        }

        if (drawableObj == null)
        {
            ((ImageView)findViewById(R.id.dropview_img)).setImageResource(0);
            return;
        }

        dragOriginX = actualX;
        dragOriginY = actualY;

        ((ImageView)findViewById(R.id.dropview_img)).setImageDrawable(drawableObj);
        findViewById(R.id.main_lyt).setOnDragListener(new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                switch (event.getAction())
                {
                    case DragEvent.ACTION_DROP:
                        Home.this.dropX = (int)event.getX();
                        Home.this.dropY = (int)event.getY();
                        return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        Home.this.dropX = (int)event.getX();
                        Home.this.dropY = (int)event.getY();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Tablet only, and only when the drop image has a drawable. Plays an optional 0-to-full scale
     * and a move from the drop point back to the origin, each lasting 300 ms. A drop at (500, 300)
     * with origin (100, 200) moves from (460, 260) to (100, 175). When the animation ends, the
     * image is hidden and the drag listener is removed.
     */
    public void setDropViewAnimation(boolean scaleNeeded)
    {
        if (SomfyApplication.IS_TABLET == false)
        {
            return;
        }

        if (((ImageView)findViewById(R.id.dropview_img)).getDrawable() == null)
        {
            return;
        }

        //Animate here
        AnimationSet animSet = new AnimationSet(true);
        // Passing true to AnimationSet makes the scale and the move share one interpolator.
        if (scaleNeeded)
        {
            Animation scaleAnim = new ScaleAnimation(0, 1, 0, 1);
            scaleAnim.setFillAfter(true);
            scaleAnim.setFillEnabled(true);
            scaleAnim.setDuration(300);
            animSet.addAnimation(scaleAnim);
        }
        Animation moveAnim = new TranslateAnimation(dropX - 40, dragOriginX, dropY - 40, dragOriginY-25);
        moveAnim.setDuration(300);

        animSet.addAnimation(moveAnim);

        animSet.setAnimationListener(new AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
                findViewById(R.id.dropview_img).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                findViewById(R.id.dropview_img).setVisibility(View.GONE);
                findViewById(R.id.main_lyt).setOnDragListener(null);
            }
        });

        findViewById(R.id.dropview_img).startAnimation(animSet);
    }

    /**
     * Colors the bottom bar by build and device type, then creates the tab buttons and the
     * DockingHolder. Separators are added to the layout but not to DockingHolder, so tab indexes
     * count buttons only. This method sets the static scene and schedule indexes in
     * RemoteLeftMenuFragment: the scene tab is 1, and the schedule tab is 2 where it exists.
     * Phones outside isSimu builds get no schedule tab and leave that index unchanged.
     */
    private void setBottomTabElements()
    {
        if (SomfyApplication.IS_TABLET)
        {
            if (SomfyApplication.isSimu(getPackageName()))
            {
                ((LinearLayout)findViewById(R.id.bottom_tab)).setBackgroundColor(getResources().getColor(R.color.simu_blue));
                findViewById(R.id.bottom_tab_seperator).setBackgroundColor(getResources().getColor(R.color.bottom_tab_seperator));
            }
            else
            {
                ((LinearLayout)findViewById(R.id.bottom_tab)).setBackgroundColor(getResources().getColor(R.color.tablet_bottom_tab_bg_clr));
            }
        }
        else
        {
            if (SomfyApplication.isSimu(getPackageName()))
            {
                ((LinearLayout)findViewById(R.id.bottom_tab)).setBackgroundColor(getResources().getColor(R.color.simu_blue));
                findViewById(R.id.bottom_tab_seperator).setBackgroundColor(getResources().getColor(R.color.bottom_tab_seperator));
            }
            else
            {
                ((LinearLayout)findViewById(R.id.bottom_tab)).setBackgroundColor(getResources().getColor(android.R.color.white));
            }
        }



        ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).setGravity(Gravity.CENTER);
        tabHolder = new DockingHolder();

        // The remote tab clears the first-configuration message, stores position 0 and then clicks
        // the matching left menu button, so the navigation itself is done by the menu's click
        // handling.
        View remoteBtn = getBottomTabBtnView(getString(R.string.bottom_tab_remote), R.id.remote_bottom_tab);
        remoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (findViewById(R.id.first_config_message_view).getVisibility() == View.VISIBLE)
                {
                    slidingmenu.setSlidingEnabled(true);
                    slidingmenu.setTouchModeAbove(1);
                    showAppRateReviewAlert = true;
                }

                findViewById(R.id.first_config_message_view).setVisibility(View.GONE);
                lastSelectedTabPos = 0;
                View remoteTab = slidingmenu.getMenu().findViewById(R.id.remote_btn);
                remoteTab.performClick();
            }
        });

        View sceneBtn = getBottomTabBtnView(getString(R.string.scenes), R.id.scene_bottom_tab);
        sceneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Works like the remote tab, but uses touch mode 0 when the message was showing
                // and stores the scene index.
                if (findViewById(R.id.first_config_message_view).getVisibility() == View.VISIBLE)
                {
                    slidingmenu.setSlidingEnabled(true);
                    slidingmenu.setTouchModeAbove(0);
                    showAppRateReviewAlert = true;
                }

                findViewById(R.id.first_config_message_view).setVisibility(View.GONE);
                lastSelectedTabPos = RemoteLeftMenuFragment.BOTTOM_TAB_SCENE_INDEX;
                View remoteTab = slidingmenu.getMenu().findViewById(R.id.scene_btn);
                remoteTab.performClick();
            }
        });

        View scheduleBtn = getBottomTabBtnView(getString(R.string.schedule_title), R.id.schedule_bottom_tab);
        scheduleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Works like the scene tab, storing the schedule index and clicking the menu's
                // schedule button.
                if (findViewById(R.id.first_config_message_view).getVisibility() == View.VISIBLE)
                {
                    slidingmenu.setSlidingEnabled(true);
                    slidingmenu.setTouchModeAbove(0);
                    showAppRateReviewAlert = true;
                }

                findViewById(R.id.first_config_message_view).setVisibility(View.GONE);
                lastSelectedTabPos = RemoteLeftMenuFragment.BOTTOM_TAB_SCHEDULE_INDEX;
                View scheduleTab = slidingmenu.getMenu().findViewById(R.id.schedule_btn);
                scheduleTab.performClick();
            }
        });

        ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(remoteBtn);
        tabHolder.addNewTab(remoteBtn);

        if (SomfyApplication.IS_TABLET)
        {
            if (SomfyApplication.isSimu(getPackageName()))
            {
                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(getSeperatorView());
                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(sceneBtn);
                tabHolder.addNewTab(sceneBtn);

                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(getSeperatorView());
                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(scheduleBtn);
                tabHolder.addNewTab(scheduleBtn);
            }
            else
            {
                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(sceneBtn);
                tabHolder.addNewTab(sceneBtn);

                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(scheduleBtn);
                tabHolder.addNewTab(scheduleBtn);
            }

            RemoteLeftMenuFragment.BOTTOM_TAB_SCENE_INDEX = 1;
            RemoteLeftMenuFragment.BOTTOM_TAB_SCHEDULE_INDEX = 2;
        }
        else
        {
            if (SomfyApplication.isSimu(getPackageName()))
            {
                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(getSeperatorView());
            }

            ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(sceneBtn);
            tabHolder.addNewTab(sceneBtn);

            RemoteLeftMenuFragment.BOTTOM_TAB_SCENE_INDEX = 1;

            if (SomfyApplication.isSimu(getPackageName()))
            {
                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(getSeperatorView());
                ((LinearLayout)findViewById(R.id.bottom_tab_btn_lyt)).addView(scheduleBtn);
                tabHolder.addNewTab(scheduleBtn);

                RemoteLeftMenuFragment.BOTTOM_TAB_SCHEDULE_INDEX = 2;
            }

        }
    }

    /**
     * A divider 2 pixels wide and as tall as its parent, with 15-pixel top and bottom margins.
     */
    private View getSeperatorView()
    {
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT);
        layoutParam.topMargin = 15;
        layoutParam.bottomMargin = 15;

        View seperatorView = new View(this);
        seperatorView.setLayoutParams(layoutParam);
        seperatorView.setBackgroundColor(getResources().getColor(R.color.bottom_tab_seperator));

        return seperatorView;
    }

    /**
     * Builds one tab as a vertical layout with a state-aware icon. Outside isSimu builds it also
     * adds a label whose id is tabIconId and whose color follows the selection. On phones the tabs
     * share the bar width equally with weight 1; on tablets each tab has a fixed width. isSimu
     * builds use a different icon size.
     */
    private View getBottomTabBtnView(String tabName, int tabIconId)
    {
        int iconWidth = getResources().getDimensionPixelOffset(R.dimen.tab_icon_width);
        if (SomfyApplication.isSimu(getPackageName()))
        {
            iconWidth = getResources().getDimensionPixelOffset(R.dimen.simu_tab_icon_size);
        }

        LayoutParams imgLayoutParam = new LayoutParams(iconWidth, iconWidth);

        LinearLayout contentView = new LinearLayout(this);
        contentView.setGravity(Gravity.CENTER);
        contentView.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(getBottomTabIconDrawable(tabName));
        imageView.setScaleType(ScaleType.FIT_XY);
        imageView.setLayoutParams(imgLayoutParam);

        contentView.addView(imageView);

        if (!SomfyApplication.isSimu(getPackageName()))
        {
            LayoutParams textLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            TextView textView = new TextView(this);
            textView.setId(tabIconId);
            textView.setSingleLine(true);
            textView.setText(tabName);
            textView.setTextColor(getBottomTabTxtColor());
            textView.setLayoutParams(textLayoutParam);

            contentView.addView(textView);
        }

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        if (SomfyApplication.IS_TABLET)
        {
            layoutParam = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.tablet_bottom_tab_btn_width), LayoutParams.MATCH_PARENT);
        }

        layoutParam.setMargins(0, 2, 0, 2);
        contentView.setLayoutParams(layoutParam);

        return contentView;
    }

    /**
     * Builds a StateListDrawable in which the pressed and selected states show the highlighted
     * icon and the empty state set, added last, matches everything else. The order matters because
     * the first matching state wins; if the empty set came first, the highlight would never show.
     */
    private Drawable getBottomTabIconDrawable(String tabName)
    {
        int selectedOrPressed = 0;
        int normal = 0;

        if (tabName.equals(getString(R.string.bottom_tab_remote)))
        {
            selectedOrPressed = R.drawable.remote_orange;
            normal = R.drawable.remote_gray;

            if (SomfyApplication.isSimu(getPackageName()))
            {
                selectedOrPressed = R.drawable.simu_home_rose;
                normal = R.drawable.simu_home_gray;
            }
            else if (SomfyApplication.IS_TABLET)
            {
                normal = R.drawable.remote_white;
            }
        }
        else if (tabName.equals(getString(R.string.scenes)))
        {
            selectedOrPressed = R.drawable.scene_orange;
            normal = R.drawable.scene_gray;

            if (SomfyApplication.isSimu(getPackageName()))
            {
                selectedOrPressed = R.drawable.simu_scene_rose;
                normal = R.drawable.simu_scene_gray;
            }
            else if (SomfyApplication.IS_TABLET)
            {
                normal = R.drawable.scene_white;
            }
        }
        else if (tabName.equals(getString(R.string.schedule_title)))
        {
            selectedOrPressed = R.drawable.schedules_orange;
            normal = R.drawable.schedules_white;

            if (SomfyApplication.isSimu(getPackageName()))
            {
                selectedOrPressed = R.drawable.simu_schedule_rose;
                normal = R.drawable.simu_schedule_gray;
            }
        }


        StateListDrawable contentDrawable = new StateListDrawable();
        contentDrawable.addState(new int[]
                {
                        android.R.attr.state_pressed
                }, getResources()
                .getDrawable(selectedOrPressed));
        contentDrawable.addState(new int[]
                {
                        android.R.attr.state_selected
                }, getResources()
                .getDrawable(selectedOrPressed));
        contentDrawable.addState(new int[0], getResources().getDrawable(normal));

        return contentDrawable;
    }

    //--------------------------------------//

    private ColorStateList getBottomTabTxtColor()
    {
        // Selected and pressed both use orange. A ColorStateList picks the first row that matches,
        // so the empty last row acts as the fallback.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{}  // default
        };

        int defaultTxtClr = getResources().getColor(R.color.Somfy_button_gray);
        if (SomfyApplication.IS_TABLET)
        {
            defaultTxtClr = getResources().getColor(R.color.bottom_tab_txt_color);
        }

        int[] colors = new int[]{
                getResources().getColor(R.color.orange_bg), getResources().getColor(R.color.orange_bg),
                defaultTxtClr
        };

        return new ColorStateList(states, colors);
    }

    public class DockingHolder
    {
        /**
         * The tab views in the order they were added; indexes given to setSelectedTabIndex refer
         * to this list.
         */
        List<View> tabs;
        /**
         * The view that is currently selected, or null before the first selection.
         */
        View selectedTab;


        public DockingHolder()
        {
            this(new ArrayList<View>());
        }

        public DockingHolder(List<View> tabCol)
        {
            tabs = tabCol;
        }

        void addNewTab(View tabComp)
        {
            tabs.add(tabComp);
        }

        /**
         * An index past the end is ignored and leaves the current selection. Otherwise the old tab
         * is deselected before the new one is selected, so only one tab shows the selected state.
         * For example, a phone outside isSimu builds holds two tabs, so index 2 does nothing
         * there.
         */
        public void setSelectedTabIndex(int newIndex)
        {
            if (newIndex >= tabs.size())
            {
                return;
            }

            if (selectedTab != null)
            {
                selectedTab.setSelected(false);
            }

            if (newIndex >= tabs.size())
            {
                throw new IllegalArgumentException("Tab index does not exist");
            }
            selectedTab = tabs.get(newIndex);
            selectedTab.setSelected(true);
        }
    }


    public interface OnConnectionChangedListener
    {
        public void onConnectionChanged(String connectionStatus);
    }

    /**
     * Tells the left menu to refresh its labels after a language change, if the menu fragment is
     * present.
     */
    public void updateLanguageOnMenu()
    {
        Fragment menuFrag = getSupportFragmentManager().findFragmentByTag(getString(R.string.remote_left_menu_fragment_tag));
        if (menuFrag != null && menuFrag instanceof RemoteLeftMenuFragment)
        {
            ((RemoteLeftMenuFragment)menuFrag).onLangaugechanged();
        }
    }


    /**
     * Builds the congratulation overlay only once; the child-count check returns early on later
     * calls so views are not added twice. Empty TextViews serve as spacers that place the arrow
     * and a copy of the scene tab over the real scene tab: on phones each spacer and the tab take
     * an equal weight, and on tablets fixed widths match the tablet tab width. In isSimu builds
     * the texts are recolored, the real selected tab is deselected and the copy is selected.
     */
    private void setCongragulationsViewElements()
    {
        if(((LinearLayout)findViewById(R.id.congragulations_screen_setup_scene_txt_lyt)).getChildCount()>0)
        {
            return;
        }

        //Congragulation view elements
        findViewById(R.id.congragulations_screen_view_tablet_sub_view).setVisibility(View.GONE);
        TextView setScenetextView = new TextView(Home.this);
        setScenetextView.setText(getString(R.string.initial_setup_scene_msg));
        setScenetextView.setTextSize(getResources().getInteger(R.integer.initial_config_setup_scene_txt_size));

        LayoutParams textLayoutParam1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        ImageView imageView = new ImageView(Home.this);
        imageView.setImageResource(R.drawable.arrow);
        imageView.setScaleType(ScaleType.FIT_XY);
        imageView.setPadding(0, 0, 0, 5);

        View customView = new TextView(Home.this);

        if (SomfyApplication.isSimu(getPackageName())) {

            //simu UI changes for initial config view
            findViewById(R.id.congragulation_lyt).setBackgroundColor(getResources().getColor(R.color.transparent_white));
            ((TextView) findViewById(R.id.congragulation_txt)).setTextColor(getResources().getColor(R.color.simu_rose));

            ((TextView) findViewById(R.id.initial_config_msg_txt)).setTextColor(Color.BLACK);

            setScenetextView.setLayoutParams(textLayoutParam1);
            setScenetextView.setGravity(Gravity.CENTER);
            setScenetextView.setTextColor(getResources().getColor(R.color.simu_rose));
            ((LinearLayout) findViewById(R.id.congragulations_screen_setup_scene_txt_lyt)).addView(setScenetextView);

            textLayoutParam1 = new LayoutParams(getResources().getDimensionPixelOffset(R.dimen.tablet_bottom_tab_btn_width), getResources().getDimensionPixelOffset(R.dimen.initial_config_arrow_height));
            imageView.setImageResource(R.drawable.simu_arrow);
            imageView.setLayoutParams(textLayoutParam1);
            imageView.setPadding(20, 20, 20, 0);
            ((LinearLayout) findViewById(R.id.congragulations_screen_scene_arrow_img_lyt)).addView(imageView);


            if (SomfyApplication.IS_TABLET == false) {
                textLayoutParam1 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            } else {
                findViewById(R.id.congragulations_screen_view_tablet_sub_view).setVisibility(View.VISIBLE);
            }

            customView = new TextView(Home.this);
            customView.setLayoutParams(textLayoutParam1);
            if(tabHolder.selectedTab != null )
            tabHolder.selectedTab.setSelected(false);
            ((LinearLayout) findViewById(R.id.congragulations_screen_bottom_tab_lyt)).addView(customView);

            customView = getBottomTabBtnView(getString(R.string.scenes), R.id.scene_bottom_tab);
            customView.setBackgroundColor(getResources().getColor(R.color.simu_blue));
            customView.setSelected(true);
            ((LinearLayout) findViewById(R.id.congragulations_screen_bottom_tab_lyt)).addView(customView);

            customView = new TextView(Home.this);
            customView.setLayoutParams(textLayoutParam1);
            ((LinearLayout) findViewById(R.id.congragulations_screen_bottom_tab_lyt)).addView(customView);

        } else {

            textLayoutParam1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            setScenetextView.setLayoutParams(textLayoutParam1);
            setScenetextView.setTextColor(Color.WHITE);

            customView = new TextView(Home.this);
            customView.setLayoutParams(textLayoutParam1);

            if (SomfyApplication.IS_TABLET) {
                findViewById(R.id.congragulations_screen_view_tablet_sub_view).setVisibility(View.VISIBLE);

                setScenetextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ((LinearLayout) findViewById(R.id.congragulations_screen_setup_scene_txt_lyt)).addView(setScenetextView);
                ((LinearLayout) findViewById(R.id.congragulations_screen_setup_scene_txt_lyt)).addView(customView);

                textLayoutParam1 = new LayoutParams(getResources().getDimensionPixelOffset(R.dimen.tablet_bottom_tab_btn_width), getResources().getDimensionPixelOffset(R.dimen.initial_config_arrow_height));

                customView = new TextView(Home.this);
                customView.setLayoutParams(textLayoutParam1);
                ((LinearLayout) findViewById(R.id.congragulations_screen_scene_arrow_img_lyt)).addView(customView);

                imageView.setLayoutParams(textLayoutParam1);
                ((LinearLayout) findViewById(R.id.congragulations_screen_scene_arrow_img_lyt)).addView(imageView);

                customView = new TextView(Home.this);
                customView.setLayoutParams(textLayoutParam1);
                ((LinearLayout) findViewById(R.id.congragulations_screen_scene_arrow_img_lyt)).addView(customView);

                customView = new TextView(Home.this);
                customView.setLayoutParams(textLayoutParam1);
                ((LinearLayout) findViewById(R.id.congragulations_screen_bottom_tab_lyt)).addView(customView);

                customView = getBottomTabBtnView(getString(R.string.scenes), R.id.scene_bottom_tab);
                customView.setBackgroundColor(getResources().getColor(R.color.tablet_bottom_tab_bg_clr));
                ((LinearLayout) findViewById(R.id.congragulations_screen_bottom_tab_lyt)).addView(customView);

                customView = new TextView(Home.this);
                customView.setLayoutParams(textLayoutParam1);
                ((LinearLayout) findViewById(R.id.congragulations_screen_bottom_tab_lyt)).addView(customView);

            } else {
                setScenetextView.setGravity(Gravity.CENTER);
                ((LinearLayout) findViewById(R.id.congragulations_screen_setup_scene_txt_lyt)).addView(setScenetextView);

                textLayoutParam1 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);

                customView = new TextView(Home.this);
                customView.setLayoutParams(textLayoutParam1);
                ((LinearLayout) findViewById(R.id.congragulations_screen_scene_arrow_img_lyt)).addView(customView);

                imageView.setLayoutParams(textLayoutParam1);
                imageView.setScaleType(ScaleType.FIT_CENTER);
                ((LinearLayout) findViewById(R.id.congragulations_screen_scene_arrow_img_lyt)).addView(imageView);

                customView = new TextView(Home.this);
                customView.setLayoutParams(textLayoutParam1);
                ((LinearLayout) findViewById(R.id.congragulations_screen_bottom_tab_lyt)).addView(customView);


                customView = getBottomTabBtnView(getString(R.string.scenes), R.id.scene_bottom_tab);
                customView.setBackgroundColor(Color.WHITE);
                ((LinearLayout) findViewById(R.id.congragulations_screen_bottom_tab_lyt)).addView(customView);
            }
        }

    }

    /**
     * Leaves demo mode. Every preference is cleared, then stored configuration and live data, and
     * App_Demo_Mode is written as false before this activity finishes and the welcome screen
     * starts. Clearing the preferences also makes first_run read as its default of true again.
     */
    public void exitFromDemoMode()
    {
        SomfyLog.i("WelcomeScreen", ">>>>>>>App Exit From Demo Mode<<<<<<");

        sp.edit().clear().commit();

        getService().getConfiguration().clearDB();
        getService().getWrtsiEvidence().clearLiveData();

        sp.edit().putBoolean("App_Demo_Mode", false).commit();


        finish();
        startActivity(new Intent(this, WelcomeScreen.class));
    }


    /**
     * Opens the firmware update screen when a device update starts, unless a progress state or the
     * firmware wizard is showing, the device is unknown, or the update screen is already the
     * selected menu item. The screen opens through a click on the menu's update button. The notify
     * listener is then removed so later notifications do not reopen it, and the fragment, if it is
     * found, is told which device is updating.
     */
    @Override
    public void onUpdateInProgress(DeviceID deviceId)
    {

        Fragment firmwareUpdateWizard = getSupportFragmentManager().findFragmentByTag(FragmentTags.FirmwareUpdateWizard.name());
        boolean isFirmwareUpdateWizardShowing = firmwareUpdateWizard != null && firmwareUpdateWizard.isVisible();

        if(slidingmenu != null && getService() != null && isProgressBarVisible()==false && isFirmwareUpdateWizardShowing == false)
        {

            if(getConfiguration().getDeviceById(deviceId) != null)
            {
                if (RemoteLeftMenuFragment.selectedMenuTag != null
                    && RemoteLeftMenuFragment.selectedMenuTag.equals(FragmentTags.UpdateFirmwareFragment.name()))
                {
                    return;
                }

                View view = slidingmenu.getMenu().findViewById(R.id.update_btn);
                view.performClick();

                if(mService != null) {
                    mService.getFirmwareManager().setUpdateNotifyListener(null);
                }
                SomfyFragments fragment = (SomfyFragments) getSupportFragmentManager().findFragmentByTag(FragmentTags.UpdateFirmwareFragment.name());
                if (fragment !=null && fragment instanceof UpdateFirmwareFragment)
                {
                    ((UpdateFirmwareFragment) fragment).onFirmwareUpdateInProgress(deviceId);
                }
            }

        }

    }

    //--------------------------------------------//
    private class FirmwareUpdateConnectCheckRunnable implements Runnable{

        /**
         * When run, checks one device: if it is no longer live, its entry is removed from
         * deviceFirmwareList and from the view, and the count listener receives
         * updateAvailableDevCount.
         */
        private ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo;
        private FirmwareUpdateConnectCheckRunnable(ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceInfo)
        {
            this.deviceFirmwareInfo = deviceInfo;
        }

        @Override
        public void run() {

            if(getService() == null)
            {
                return;
            }

            boolean isLive=getService().getWrtsiEvidence().isDeviceLive(DeviceID.fromLong(deviceFirmwareInfo.deviceId));
            if(isLive == false)
            {
                deviceFirmwareList.remove(deviceFirmwareInfo);
                if(firmwareUpdateNotifyListener != null)
                    firmwareUpdateNotifyListener.removeFirmwareFromView(deviceFirmwareInfo);

                if(firmwareCountChangeListener != null)
                {
                    firmwareCountChangeListener.onFimwareDeviceCountChanged(updateAvailableDevCount());
                }
            }
        }
    }

    public interface FirmwareUpdateNotifyListener
    {
        void showDeviceFirmwareInfoView(ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo);
        void removeFirmwareFromView(ServiceBoundedFragmentActivity.DeviceFirmwareInfo deviceFirmwareInfo);
    }

    public interface FirmwareCountChangeListener
    {
        void onFimwareDeviceCountChanged(int size );
        void onStartFirmwareColaInfoCmd();
    }

    /**
     * Shows the upgrade wizard in the wizard container with wizard type 4 and the fromAppUpdate
     * flag. The FragmentHolder container points at the wizard container only around setFragment,
     * and an IllegalStateException from the fragment calls is caught.
     */
    private void showFirmwareUpdateWizardView(boolean fromAppUpdate)
    {
        try
        {
            slidingmenu.setSlidingEnabled(false);
            FragmentHolder.setContainer(R.id.firmware_wizard_view_pager_container);

            Bundle bundle = new Bundle();
            bundle.putInt("Args_Rts_Program_Wizard_Type", 4);
            bundle.putBoolean("args_app_update_from_5_0_app", fromAppUpdate);
            FragmentHolder.setFragment(this, bundle, FragmentTags.MyLinkUpgradeWizard, false, ActionType.replace, false);

            findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.VISIBLE);
            findViewById(R.id.firmware_wizard_view_pager_container).setTag(FragmentTags.MyLinkUpgradeWizard.name());
            FragmentHolder.setContainer(FRAMGNT_CONTAINER_LYT);
        }
        catch (IllegalStateException e) {}
    }

    /**
     * Passing null stops these notifications, because every use of the listener checks for null.
     */
    public void setFirmwareCountChangeListener(FirmwareCountChangeListener listener)
    {
        this.firmwareCountChangeListener = listener;
    }

    public void setFirmwareUpdateNotifyListener(FirmwareUpdateNotifyListener listener)
    {
        this.firmwareUpdateNotifyListener = listener;
    }

    //-----------------------------//

    private FirmwareManager.IFirmwareReceiver firmwareUpdateListener = new FirmwareManager.IFirmwareReceiver()
    {

        // Receives firmware results from FirmwareManager; it is registered in onServiceBounded and
        // again in setUpdateDeviceList. Completion, progress and error reports are moved to the UI
        // thread and sent to the v2 listener when it is set, otherwise to the wizard listener. On
        // the v2 path, completion first marks the stored entry up to date with the new version.
        @Override
        public void onUpdateComplete(final long deviceId, final String deviceName, final String newVersion, final String buildVersion)
        {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("RtxFirmwareCommand", "firmwareUpdateWizardListener=" + firmwareUpdateWizardListener);
                    Log.d("RtxFirmwareCommand", "v2FirmwareUpdateListener=" + v2FirmwareUpdateListener);
                    if (v2FirmwareUpdateListener != null) {
                        DeviceFirmwareInfo deviceFirmwareInfo = getFirmwareInfoForDevice(deviceId);
                        if(deviceFirmwareInfo!= null)
                        {
                            deviceFirmwareInfo.version = newVersion;
                            deviceFirmwareInfo.status = FIRMWARE_STATUS_UPTODATE;
                        }

                        v2FirmwareUpdateListener.onFirmwareUpdateCompleted(deviceId, deviceName, newVersion);
                    } else if (firmwareUpdateWizardListener != null) {
                        firmwareUpdateWizardListener.onFirmwareUpdateCompleted(deviceId, deviceName, newVersion);
                    }
                }
            });
        }

        @Override
        public void onInfo(final long deviceId, final int step, final int progress) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (v2FirmwareUpdateListener != null) {

                        v2FirmwareUpdateListener.onFirmwareUpdateProgress(deviceId, step, progress);
                    } else if (firmwareUpdateWizardListener != null) {
                        firmwareUpdateWizardListener.onFirmwareUpdateProgress(step, progress);
                    }
                }
            });



        }


        // Records the version state of one device and passes it on. A device without an entry gets
        // a new one named from the configuration, with an empty name if the device is unknown;
        // when the configuration is gone, the report is dropped.
        @Override
        public void onFirmwareDataReceived(final long deviceId, final String deviceFirmwareName, final String rtsBuildVersion, final String newFirmwareVersion, final String rtxBuildVersion)
        {
            SomfyLog.i(TAG, DeviceID.fromLong(deviceId)+" on Firmware data received -> oldversion:" + rtsBuildVersion + " newVersion:" +newFirmwareVersion + " rtxBuildVersion:" +rtxBuildVersion);
            DeviceFirmwareInfo deviceFirmwareInfo = getFirmwareInfoForDevice(deviceId);

            if (deviceFirmwareInfo == null)
            {
                if(getConfiguration() == null) return;

                Device device = getConfiguration().getDeviceById(DeviceID.fromLong(deviceId));

                deviceFirmwareInfo = new DeviceFirmwareInfo(deviceId, device == null ? "" : device.getNameWithoutType(), null, FIRMWARE_STATUS_NOT_AVAIL);
                deviceFirmwareList.add(deviceFirmwareInfo);

            }

            // A null rtxBuildVersion marks an RTS device, so its own build is compared; otherwise
            // the RTX build is compared. The comparison is numeric part by part: "4.08"
            // against "4.10" gives below zero, so UPGRADE. A device at or above the offered
            // version counts as UPTODATE for Simu and as UPGRADE for every other app.
            if (rtxBuildVersion == null)
            {
                // RTS device
                if(rtsBuildVersion.equals(newFirmwareVersion))
                {
                    deviceFirmwareInfo.status = FIRMWARE_STATUS_UPTODATE;
                }
                else if(Utils.compareVersions(rtsBuildVersion, newFirmwareVersion) >= 0)
                {
                    if(SomfyApplication.isSimu(getPackageName())){
                        deviceFirmwareInfo.status = FIRMWARE_STATUS_UPTODATE;
                    }
                    else {
                        deviceFirmwareInfo.status = FIRMWARE_STATUS_UPGRADE;
                    }
                }
                else {
                    // Device is old, upgrade required
                    deviceFirmwareInfo.status = FIRMWARE_STATUS_UPGRADE;
                }
            }
            else
            {
                // Rtx device
                if(rtxBuildVersion.equals(newFirmwareVersion))
                {
                    deviceFirmwareInfo.status = FIRMWARE_STATUS_UPTODATE;
                }
                else if(Utils.compareVersions(rtxBuildVersion, newFirmwareVersion) >= 0)
                {
                    if(SomfyApplication.isSimu(getPackageName())){
                        deviceFirmwareInfo.status = FIRMWARE_STATUS_UPTODATE;
                    }
                    else {
                        deviceFirmwareInfo.status = FIRMWARE_STATUS_UPGRADE;
                    }
                }
                else {
                    // Device is old, upgrade required
                    deviceFirmwareInfo.status = FIRMWARE_STATUS_UPGRADE;
                }
            }




            // The status is decided before these fields are written. The entry always keeps the
            // RTS build as its version, even for RTX devices, and holds the RTX build in its own
            // field.
            deviceFirmwareInfo.version = rtsBuildVersion;
            deviceFirmwareInfo.rtxBuildVersion = rtxBuildVersion;

            // Screen listeners, then counts, then the wizard listeners are updated, so a list
            // screen has already drawn the entry before any count arrives.
            if (firmwareUpdateNotifyListener != null)
            {
                firmwareUpdateNotifyListener.showDeviceFirmwareInfoView(deviceFirmwareInfo);
            }

            if(firmwareCountChangeListener != null)
            {
                firmwareCountChangeListener.onFimwareDeviceCountChanged(updateAvailableDevCount());
            }

            if(v2FirmwareUpdateListener != null)
                v2FirmwareUpdateListener.onGetFirmwareInfo(deviceId, deviceFirmwareName, rtsBuildVersion, newFirmwareVersion, rtxBuildVersion);
            else if(firmwareUpdateWizardListener != null)
                firmwareUpdateWizardListener.onGetFirmwareInfo(deviceId, deviceFirmwareName, rtsBuildVersion, newFirmwareVersion, rtxBuildVersion);

            if(firmwareWizardDevCountListener != null)
                firmwareWizardDevCountListener.onGetUpdateAvailDeviceCount(updateAvailableDevCount());

            // String compareTo compares character by character, so this logged value can disagree
            // with Utils.compareVersions: "10.00" compares below "4.08" here.
            Log.d(TAG,"firmeware check : "+rtsBuildVersion.compareTo("4.08"));

            //update Alexa Menu
            if(getConfiguration() != null &&  getConfiguration().checkAllDeviceFwuUptoDate("4.08")){

                try {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.remote_left_menu_fragment_tag));
                    if (fragment != null && fragment instanceof RemoteLeftMenuFragment) {

                        ((RemoteLeftMenuFragment) fragment).setAlexaButtonVisibility(true);
                    }
                }
                catch (Exception e){}

            }


            try
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Home.this);
                long reminderShowTime = preferences.getLong("Pref_Firmware_Reminder_Key", Long.MAX_VALUE);
                // The reminder is cleared only when it was due, meaning its time is in the past,
                // and the up-to-date count equals the stored device count. removeFirmwareReminder
                // sets the time back to Long.MAX_VALUE.
                if (((reminderShowTime < System.currentTimeMillis())) &&(getUpToDateDeviceCount() == getConfiguration().getDeviceCount()))
                {
                    removeFirmwareReminder();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        // A failed fetch marks every entry for that device as not available, with an empty
        // version, and redraws it. Both counts are refreshed even when no entry matched.
        @Override
        public void onFirmwareDataReceivedError(final long deviceId, ErrorType error, byte data)
        {
            if(deviceFirmwareList != null)
            {
                for (int index = 0; index < deviceFirmwareList.size(); index++)
                {
                   DeviceFirmwareInfo deviceFirmwareInfo = (DeviceFirmwareInfo) deviceFirmwareList.get(index);
                    if(deviceFirmwareInfo.deviceId == deviceId)
                    {
                        deviceFirmwareInfo.status = FIRMWARE_STATUS_NOT_AVAIL;
                        deviceFirmwareInfo.version = "";
                        if (firmwareUpdateNotifyListener != null)
                        {
                            firmwareUpdateNotifyListener.showDeviceFirmwareInfoView(deviceFirmwareInfo);
                        }
                    }
                }
            }

            if(firmwareCountChangeListener != null)
            {
                firmwareCountChangeListener.onFimwareDeviceCountChanged(updateAvailableDevCount());
            }

            if(firmwareWizardDevCountListener != null)
            {
                firmwareWizardDevCountListener.onGetUpdateAvailDeviceCount(updateAvailableDevCount());
            }

        }

        // On the v2 path the error carries the device id; the wizard listener gets only the error
        // and its data byte.
        @Override
        public void onError(final long deviceId, ErrorType error, byte data)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (v2FirmwareUpdateListener != null) {

                        v2FirmwareUpdateListener.onFirmwareUpdateError(deviceId, error, data);
                    } else if (firmwareUpdateWizardListener != null) {
                        firmwareUpdateWizardListener.onFirmwareUpdateError(error, data);
                    }
                }
            });



        }

    };

    /**
     * A new list replaces the old one before the fetch, so entries from devices that no longer
     * report disappear. Results then arrive through onFirmwareDataReceived.
     */
    public void refreshFirmwareDeviceList(boolean forProxy, int interval) {

        deviceFirmwareList = new ArrayList<>();
        setUpdateDeviceList(forProxy, interval);
    }

    /**
     * Runs when the connection turns online while the update screen is visible. For each stored
     * device, a device that is not live is removed from the view. A device without an entry yet
     * gets an update check if it was discovered within 15000 ms and is otherwise removed from the
     * view; for example, a device seen 10 s ago is checked and one seen 20 s ago is removed.
     */
    private void updateDeviceFirmwareOnconnectionChanged()
    {
        if(getConfiguration() == null) return;

        for (IDeviceAccessData deviceAccessData : getConfiguration().getDeviceAccessData(null))
        {
            DeviceFirmwareInfo deviceFirmwareInfo = getFirmwareInfoForDevice(deviceAccessData.getId().toLong());



            boolean isLive = getService().getWrtsiEvidence().isDeviceLive(deviceAccessData.getId());
            if(!isLive)
            {
                SomfyLog.d("Debug", "updateDeviceFirmwareOnconnectionChanged - removed Non Live device " + deviceAccessData.getId());
                if(firmwareUpdateNotifyListener != null)
                {
                    DeviceFirmwareInfo removeFirmwareInfo = new DeviceFirmwareInfo(deviceAccessData.getId().toLong(), "" , "", 0);

                    this.firmwareUpdateNotifyListener.removeFirmwareFromView(removeFirmwareInfo);
                }
            }

            if(deviceFirmwareInfo ==null)
            {
                Device device = getConfiguration().getDeviceById(deviceAccessData.getId());

                long liveDeviceLastTimeStamp = getService().getWrtsiEvidence().getDiscoverdDeviceTime(device.getId());
                long elapsedTimeInterval = System.currentTimeMillis() - liveDeviceLastTimeStamp;
                 if(elapsedTimeInterval<= 15000)
                {

                    SomfyLog.d("Debug", "updateDeviceFirmwareOnconnectionChanged - call checkForUpdate for " + deviceAccessData.getId());
                    getService().getFirmwareManager().checkForUpdate(device);
                }
                else
                {
                    SomfyLog.d("Debug", "updateDeviceFirmwareOnconnectionChanged - removed old device " + deviceAccessData.getId());
                    if(firmwareUpdateNotifyListener != null)
                    {
                        DeviceFirmwareInfo removeFirmwareInfo = new DeviceFirmwareInfo(deviceAccessData.getId().toLong(), "", "", 0);

                        this.firmwareUpdateNotifyListener.removeFirmwareFromView(removeFirmwareInfo);
                    }
                }

            }
        }


    }

    /**
     * Requests firmware data for stored devices. Online devices are considered, and so is every
     * device in demo mode or when getForProxy is set. Offline devices are removed from the view,
     * and any other status is left alone. In demo mode a fixed entry marked for upgrade is added
     * at once instead of querying the device. Otherwise a device is checked only if it was
     * discovered within deviceLastBroadcastInterval ms: with 60000, a device seen 45 s ago is
     * checked and one seen 90 s ago is removed from the view. An exception stops the loop and is
     * printed.
     */
    private void setUpdateDeviceList(boolean getForProxy, int deviceLastBroadcastInterval) {

        if(getConfiguration() == null) return;
        try
        {
        getService().getFirmwareManager().setFirmwareReceiver(firmwareUpdateListener);

        for (Device device : getConfiguration().getAllDevicesWithEmptyName())
        {
            String deviceConStatus = getService().getWrtsiEvidence().getDeviceConnectionStatus(device.getId());

            SomfyLog.d(TAG,"setUpdateDeviceList -  device : "+ device.getId() +" deviceConStatus : "+ deviceConStatus +" getForProxy : "+getForProxy);
            if(deviceConStatus.equals("Status_Online") || SomfyApplication.isAppInDemoMode() || getForProxy)
            {
                SomfyLog.d(TAG, "setUpdateDeviceList - Getting FWU data for device " + device.getId());

                if(SomfyApplication.isAppInDemoMode())
                {
                    DeviceFirmwareInfo deviceFirmwareInfo = new DeviceFirmwareInfo(device.getId().toLong(), device == null ? "" : device.getNameWithoutType(), "1.15", FIRMWARE_STATUS_UPGRADE);
                    deviceFirmwareList.add(deviceFirmwareInfo);
                    if (firmwareUpdateNotifyListener != null)
                    {
                        firmwareUpdateNotifyListener.showDeviceFirmwareInfoView(deviceFirmwareInfo);
                    }

                    if(firmwareCountChangeListener != null)
                    {
                        firmwareCountChangeListener.onFimwareDeviceCountChanged(updateAvailableDevCount());
                    }
                }
                else
                {
                    //get the device discovered last time stamp.

                    long liveDeviceLastTimeStamp = getService().getWrtsiEvidence().getDiscoverdDeviceTime(device.getId());
                    long elapsedTimeInterval = System.currentTimeMillis() - liveDeviceLastTimeStamp;

                    SomfyLog.d("Debug", "setUpdateDeviceList -  checkForUpdate for " + device.getId()+ " liveDeviceLastTimeStamp : " + liveDeviceLastTimeStamp + " elapsedTimeInterval : " + elapsedTimeInterval + " deviceLastBroadcastInterval : " + deviceLastBroadcastInterval);

                    if(elapsedTimeInterval <= deviceLastBroadcastInterval) {
                        getService().getFirmwareManager().checkForUpdate(device);
                        SomfyLog.d("Debug", "setUpdateDeviceList - invoke checkForUpdate for " + device.getId());
                    }
                    else {
                        SomfyLog.d("Debug", "setUpdateDeviceList - removed old device " + device.getId());
                        if (firmwareUpdateNotifyListener != null) {
                            DeviceFirmwareInfo removeFirmwareInfo = new DeviceFirmwareInfo(device.getId().toLong(), "", "", 0);

                            this.firmwareUpdateNotifyListener.removeFirmwareFromView(removeFirmwareInfo);
                        }
                    }
                }
            }
            else // offline devices are removed from the firmware update list
            {
                if(deviceConStatus.equals("Status_Offline"))
                {
                    SomfyLog.d("Debug", "setUpdateDeviceList - removed NON Live device " + device.getId());
                    if(firmwareUpdateNotifyListener != null)
                    {
                        DeviceFirmwareInfo removeFirmwareInfo = new DeviceFirmwareInfo(device.getId().toLong(), "" , "", 0);

                        this.firmwareUpdateNotifyListener.removeFirmwareFromView(removeFirmwareInfo);
                    }
                }
            }
        }



        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Marks a stored entry as up to date with the new version and redraws it; a device without an
     * entry is ignored.
     */
    public void notifyOnUpdateCompleted(long deviceId, String newFirmwareVersion) {
        Home.DeviceFirmwareInfo updatedDeviceFwInfo = getFirmwareInfoForDevice(deviceId);
        if (updatedDeviceFwInfo != null)
        {
            updatedDeviceFwInfo.version = newFirmwareVersion;
            updatedDeviceFwInfo.status = Home.FIRMWARE_STATUS_UPTODATE;
            if (firmwareUpdateNotifyListener != null)
            {
                firmwareUpdateNotifyListener.showDeviceFirmwareInfoView(updatedDeviceFwInfo);
            }
        }
    }

    /**
     * Leaves firmwareUpdateWizardListener as it is; the v2 listener still takes precedence while
     * it is set.
     */
    public void setV2FirmwareUpdateWizardListener(IFirmwareV2UpdateListener v2FirmwareUpdateListener) {
        this.v2FirmwareUpdateListener = v2FirmwareUpdateListener;
    }

    /**
     * Clears the v2 listener so that from now on the receiver callbacks go to the wizard listener.
     */
    public void setFirmwareUpdateWizardListener(IFirmwareUpdateWizardListener updateFirmwareFragment) {
        this.v2FirmwareUpdateListener = null;
        this.firmwareUpdateWizardListener = updateFirmwareFragment;
    }

    public interface GetFirmwareUpdateAvailDevCountListener
    {
        public void onGetUpdateAvailDeviceCount(int noOfDev);
    }
    /**
     * Receives updateAvailableDevCount after each firmware report or fetch error.
     */
    private GetFirmwareUpdateAvailDevCountListener firmwareWizardDevCountListener;
    public void setFirmwareWizardGetDevCountListener(GetFirmwareUpdateAvailDevCountListener listener)
    {
        this.firmwareWizardDevCountListener = listener;
    }


    /**
     * Only button id 1 of the invalid-PIN alert does anything here, by cancelling the join search;
     * other alerts and buttons are ignored.
     */
    @Override
    public void onClick(int alertId, int btnID, long data) {
        if(alertId == Utils.ALERT_INVALID_PIN_ERROR_ALERT_CODE && btnID == 1)
        {
            joinExistCancelBtnClicked(null);
        }
    }

    /**
     * Status codes stored in DeviceFirmwareInfo.status. This class sets UPGRADE, UPTODATE and
     * NOT_AVAIL.
     */
    public static final int FIRMWARE_STATUS_UPGRADE = 1;
    public static final int FIRMWARE_STATUS_DOWNGRADE = 2;
    public static final int FIRMWARE_STATUS_UPTODATE = 3;
    public static final int FIRMWARE_STATUS_NOT_AVAIL = 4;
    public static final int FIRMWARE_STATUS_PROGRESS = 5;


    /**
     * Cancels the reminder. The stored time goes back to Long.MAX_VALUE, which
     * showFirmwareReminderScreen treats as not due, and notification 111 is cancelled.
     */
    public void removeFirmwareReminder()
    {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong("Pref_Firmware_Reminder_Key", Long.MAX_VALUE);
        editor.commit();

        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(111);
    }

    /**
     * Returns the action bar's status image resource id, or 0 before the action bar exists.
     */
    public int getTopBarStatusImg() {

        if(actionBar != null)
            return this.actionBar.getConnectionStatusImg();

        return 0;
    }


    // SYNC

    @Override
    public void onSyncComplete(final Exception exception, final String errorDesc)
    {
        // On success, a centered long toast with the sync message is shown. In every case the
        // result is forwarded to the AlexaUpdateConfigurationFragment if that fragment is present.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(exception == null){
                    LayoutInflater layoutInflater = getLayoutInflater();
                    View customToastroot =  layoutInflater.inflate(R.layout.toast_view, null);
                // Set the Text for the Custom Toast
                ((TextView)customToastroot.findViewById(R.id.toast_txt)).setText("Sync complete");
                Toast customtoast = Toast.makeText(Home.this, "Sync complete", Toast.LENGTH_LONG);
                customtoast.getView();
                customtoast.setGravity(Gravity.CENTER, 0,0);
                // Set the view of the Toast to the current View that we updated.
                customtoast.setView(customToastroot);
                customtoast.show();
            }

                if(getSupportFragmentManager() != null) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentTags.AlexaUpdateConfigurationFragment.name());
                    if (fragment !=null && fragment instanceof AlexaUpdateConfigurationFragment) {
                        ((AlexaUpdateConfigurationFragment) fragment).onSyncComplete(exception, errorDesc);
                    }
                }
            }
        });
    }

    //////---------------IOT Proxy auth start-------////////////

    @Override
    public void onProxyDeviceFound(List<IDeviceAccessData> proxyDeviceList)
    {
        // The proxy-config listener is removed after this first report. A non-empty list triggers
        // a token request with no devices and no listener.
        SomfyLog.d(TAG,"onProxyDeviceFound - getService : " + getService()+" proxyDeviceList : "+proxyDeviceList);
        if(getService() != null)
        getService().getWrtsiEvidence().setIotProxyDevConfigGetListener(null);

        if(!proxyDeviceList.isEmpty())
        {
            IotAuthManager.getDeviceAuthToken(this, null, null);
        }

    }

    /**
     * Once a token is available, a connection status check runs 6000 ms later. Errors in
     * scheduling or in the check itself are swallowed.
     */
    @Override
    public void onGetIotAuthToken() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getService().getWrtsiEvidence().checkDeviceConnectionStatus(true);
                    } catch (Exception e) {
                    }

                }
            }, 6000);
        }
        catch (Exception e){}

    }




    /**
     * No action is taken on IoT config command results here.
     */
    @Override
    public void onIotConfigCommandCompleted(boolean success, String errorMsg) {

    }


    //////////----------Iot End-----------------------------------////////////


    private ArrayList<DeviceID> detectedBlockedDeviceList = new ArrayList<>();

    // Shows a message for each blocked device found while searching for devices
    @Override
    public void onBlockedDeviceFound(DeviceID curDevId)
    {

        // Each device id is reported once per search, because the list is reset when the join
        // panel opens or the service binds. The message names the latest new device, and tapping
        // it hides it until another new device is found.
        if(detectedBlockedDeviceList.contains(curDevId)==false)
        {
            detectedBlockedDeviceList.add(curDevId);
            ((TextView) findViewById(R.id.blocked_device_found_view)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.blocked_device_found_view)).setText(getString(R.string.blocked_device_message_txt, curDevId.getDeviceId()));
            ((TextView) findViewById(R.id.blocked_device_found_view)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    v.setVisibility(View.INVISIBLE);

                }
            });

        }
    }

}
