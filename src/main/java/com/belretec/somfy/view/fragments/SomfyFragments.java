/*
 * Provides an abstract base fragment that reads its title from the arguments, keeps progress and
 * focus flags across recreation, and reaches the bound service and configuration through the host
 * activity when it implements IServiceBoundedActivity. After the view is created, it sets tablet
 * backgrounds and padding from the fragment's tag, then calls onServiceBounded if a configuration
 * is already available. onResume runs resumeFocus, which sets the sliding menu touch mode, calls
 * onResumeFocus and installs a back-key listener that routes to onBackPressed. onBackPressed uses
 * the top back-stack entry to decide whether to finish the activity, send the task to the home
 * screen or delegate to FragmentHolder. A separate flow shows an RSSI verification alert,
 * registers a listener on WrtsiEvidence and, after three minutes, replaces the alert with a
 * confirmation dialog until stopRssiVerifyListener tears it all down.
 */
package com.belretec.somfy.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.service.ISupportService;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.commonActivities.IServiceBoundedActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragment.rts.RTSProgrammingActivity;
import com.belretec.somfy.view.fragments.FragmentHolder.ActionType;
import com.belretec.somfy.view.fragments.FragmentHolder.FragmentTags;

/**
 * Base class for all fragments in Somfy
 *
 */
public abstract class SomfyFragments extends Fragment {
    /**
     * Argument key read in onCreate into title.
     */
    public static final String TITLE_KEY = "titleKey";
    /**
     * Saved-state keys written in onSaveInstanceState and read back in onCreate.
     */
    public static final String EXTRA_SHOW_PROGRESS_KEY = "showProgress";
    public static final String EXTRA_REQ_FOCUS_KEY = "reqFocus";
    /**
     * Set to true in onStart when the host's progress bar is visible, cleared in onStop, and
     * restored from saved state in onCreate.
     */
    protected boolean showProgress;
    /**
     * When true, setOnViewBackKeyListener also requests focus on the root view so that it receives
     * key events; a fresh create sets it to true.
     */
    protected boolean requestFocus;
    protected String title=null;
    /**
     * Checked by onBackPressed to hide the soft keyboard first; this class never sets it, so
     * subclasses must keep it current.
     */
    protected boolean keypadShown;

    protected abstract void showMoveBackConfirmAlert();
    /**
     * Called from onViewCreated only when getConfiguration returns non-null, so subclasses can
     * refresh their UI from service data.
     */
    protected abstract void onServiceBounded();
    protected abstract void onResumeFocus();
    protected abstract boolean canMoveToPreviousFragment();
    /**
     * 180000 ms delay before the RSSI check alert is replaced by the confirmation dialog.
     */
    private static final int INTERVAL_3_MINUTES = 3 * 60 * 1000;
    private static final int RSSI_ALERT_REQ_CODE = 273;
    /**
     * Protected so that subclasses can recognise button clicks from the confirmation dialog built
     * in RssiVerifyRunnable.
     */
    protected static final int RSSI_CONFIRM_ALERT_REQ_CODE = 274;
    private AlertDialog.Builder rssiVerifyConfirmtDialog;
    /**
     * A Handler created with no arguments binds to the Looper of the thread that constructs the
     * fragment, and the delayed runnable runs on that thread.
     */
    private Handler RssiVerifyHandler = new Handler();
    protected AlertDialog.Builder rssiCheckAlertDialog;
    /**
     * Posted by showRssiVerifyAlert. If the check alert is still referenced when it fires, it
     * dismisses that alert and shows a confirmation with continue, scan again and cancel, reported
     * under RSSI_CONFIRM_ALERT_REQ_CODE. If stopRssiVerifyListener has already nulled the alert,
     * it does nothing.
     */
    private Runnable RssiVerifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (rssiCheckAlertDialog != null) {
                rssiCheckAlertDialog.dismiss();
                rssiCheckAlertDialog = null;
                rssiVerifyConfirmtDialog = new AlertDialog.Builder();
                rssiVerifyConfirmtDialog.setTitle(R.string.message)
                        .setReqCode(RSSI_CONFIRM_ALERT_REQ_CODE)
                        .setMessage(R.string.rssi_verification_confirm_alert_message)
                        .setPositiveButton(R.string.continue_txt)
                        .setNegativeButton(R.string.scan_again)
                        .setNeutralButton(R.string.cancel)
                        .show(getChildFragmentManager(), "FwuUpdateRssiVerifyConfirmAlert");
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SomfyLog.d("SmfyFragment", getClass().getSimpleName() + ".onCreate ");
        // The title is taken from the arguments on every create rather than from saved state, so
        // recreation restores it through the fragment's retained arguments.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(TITLE_KEY);
        }
        // On a fresh create, no progress is shown and focus is requested. On recreation the saved
        // flags are used, with the same defaults if a key is absent.
        if (savedInstanceState == null) {
            showProgress = false;
            requestFocus = true;
        } else {
            showProgress = savedInstanceState.getBoolean(EXTRA_SHOW_PROGRESS_KEY, false);
            requestFocus = savedInstanceState.getBoolean(EXTRA_REQ_FOCUS_KEY, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Flags are saved only when the host implements ProgressShowable; otherwise onCreate falls
        // back to false and true on recreation.
        if (getActivity() instanceof ProgressShowable) {
            outState.putBoolean(EXTRA_SHOW_PROGRESS_KEY, ((ProgressShowable) getActivity()).isProgressBarVisible());
            outState.putBoolean(EXTRA_REQ_FOCUS_KEY, requestFocus);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null when the host doesn't implement IServiceBoundedActivity, so callers must handle
     * null.
     */
    protected ISupportService getService() {
        if (getActivity() instanceof IServiceBoundedActivity) {
            return ((IServiceBoundedActivity) getActivity()).getService();
        }
        return null;
    }

    protected boolean isServiceBounded() {
        if (getActivity() instanceof IServiceBoundedActivity) {
            return ((IServiceBoundedActivity) getActivity()).isBounded();
        }
        return false;
    }

    /**
     * A non-null configuration is what onViewCreated and onBackPressed treat as the service being
     * ready.
     */
    protected IConfiguration getConfiguration() {
        if (getActivity() instanceof IServiceBoundedActivity) {
            return ((IServiceBoundedActivity) getActivity()).getConfiguration();
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Copies the host's progress bar state into showProgress. It is only ever set to true
        // here, and onStop resets it.
        if ((getActivity() instanceof ProgressShowable) && ((ProgressShowable) getActivity()).isProgressBarVisible()) {
            SomfyLog.v("SmfyFragment", getClass().getSimpleName() + ".onStart showProgress= " + showProgress);
            showProgress = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on every stop; onStart sets it again only if the host still shows progress.
        showProgress = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SomfyLog.d("SmfyFragment", getClass().getSimpleName() + ".onDestroy ");
    }

    public void onPause()
    {
        super.onPause();
        SomfyLog.i("SmfyFragment", getClass().getSimpleName() + ".onPause ");
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The fragment tag must be the name of a FragmentTags constant. valueOf throws
        // IllegalArgumentException for any other name and NullPointerException for a null tag.
        FragmentTags tag=FragmentTags.valueOf(getTag());

        // Tablet styling applies only to top-level fragments; sub-fragments, as decided by
        // FragmentHolder.checkIsSubFragment, skip straight to the service refresh below.
        if (SomfyApplication.IS_TABLET && !FragmentHolder.checkIsSubFragment(tag.name())) // top-level fragment on tablet
        {
            if (getActivity() instanceof Home)
            {
                // Wizard-like screens get the image background. All of them except the RTS
                // programming wizard and Alexa login also hide the action bar when the host is a
                // CustomActionBar.ActionBarListener.
                if ((tag.equals(FragmentTags.WrtsiNetworkSettingsFragment)
                         || tag.equals(FragmentTags.WrtsiMyLinkNamingFragment)
                         || tag.equals(FragmentTags.StartSetupWizardFragment)
                         || tag.equals(FragmentTags.RTSProgrammingWizardFragment)
                         || tag.equals(FragmentTags.WrtsiRestoreScreen))
                        || tag.equals(FragmentTags.AlexaLoginFragment)){
                    if (((tag.equals(FragmentTags.RTSProgrammingWizardFragment)))||tag.equals(FragmentTags.AlexaLoginFragment)){
                        ;
                    }
                    else
                    {
                        if (getActivity() instanceof CustomActionBar.ActionBarListener)
                            ((CustomActionBar.ActionBarListener)getActivity()).setActionBarVisibility(View.GONE);
                    }
                    ((Home)getActivity()).findViewById(R.id.main_lyt).setBackgroundResource(R.drawable.somfy_tablet_bg);
                }
                else if (tag.equals(FragmentTags.FirmwareUpdateWizard))
                {
                    // Background left unchanged
                }
                else
                {
                    // Other screens: solid background color
                    if (SomfyApplication.isSimu(getActivity().getPackageName()))
                    {
                        ((Home)getActivity()).findViewById(R.id.main_lyt).setBackgroundColor(getResources().getColor(R.color.simu_blue));
                    }
                    else
                    {
                        ((Home)getActivity()).findViewById(R.id.main_lyt).setBackgroundColor(getResources().getColor(R.color.tablet_bottom_tab_bg_clr));
                    }
                    ((Home)getActivity()).actionBar.setVisibility(View.VISIBLE);
                }
            }
            else if (getActivity() instanceof RTSProgrammingActivity)
            {
                // Inside RTSProgrammingActivity only the wizard fragment gets the image
                // background; the others get the same solid colours used on Home, chosen by
                // SomfyApplication.isSimu.
                if (tag.equals(FragmentTags.RTSProgrammingWizardFragment))
                {
                    getActivity().findViewById(R.id.root_view).setBackgroundResource(R.drawable.somfy_tablet_bg);
                }
                else
                {
                    if (SomfyApplication.isSimu(getActivity().getPackageName()))
                    {
                        getActivity().findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.simu_blue));
                    }
                    else
                    {
                        getActivity().findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.tablet_bottom_tab_bg_clr));
                    }
                }
            }

            // Firmware update, firmware reminder and MyLink upgrade leave the padding untouched.
            // Every other top-level tablet fragment sets it, passing true only for the settings
            // and information screens listed below.
            if (!tag.equals(FragmentTags.FirmwareUpdateWizard)
                    && !tag.equals(FragmentTags.FirmwareReminderFragment)
                    && !tag.equals(FragmentTags.MyLinkUpgradeWizard))
            {
                switch (tag)
                {
                    case WrtsiEditScreen:
                    case RTSProgrammingFragment:
                    case InfoMyLinkFragment:
                    case MobilePinFragment:
                    case UpdateFirmwareFragment:
                    case RestoreMyLinkFragment:
                    case DeviceSelectFragment:
                    case SendLogsFragment:
                    case LanguageSettingsFragment:
                    case SafetyInstructionFragment:
                    case RtxIntegrationFragment:
                    case RtxIntegrationReportFragment:
                    case AlexaPossibleCommandFragment:
                    case AlexaSupportFragment:
                    case AlexaUpdateConfigurationFragment:
                    case IntegrationSelectFlatformFragment:
                        FragmentHolder.setViewPadding(getActivity(), true);
                        break;
                    default:
                        FragmentHolder.setViewPadding(getActivity(), false);
                        break;
                }
            }
        }

        // Refresh UI here
        if(getConfiguration()!=null){
            // Without a configuration, the refresh is skipped and only logged.
            onServiceBounded();
        } else {
            SomfyLog.d("SmfyFragment", getClass().getSimpleName()+" Service Not yet available!");
        }
        // On Home, showing a top-level fragment closes an open sliding menu, unless
        // RemoteLeftMenuFragment.SHOW_MENU asks to keep it open once; that request is used up by
        // resetting the flag to false.
        if(getActivity()instanceof Home && !FragmentHolder.checkIsSubFragment(tag.name())) {
            if(RemoteLeftMenuFragment.SHOW_MENU){
                RemoteLeftMenuFragment.SHOW_MENU = false;
            }
            else if (((Home)getActivity()).slidingmenu.isMenuShowing()) {
                ((Home)getActivity()).slidingmenu.toggle();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof Home)
        {
            // The title text colour is updated except on tablets for the recent scene/schedule,
            // scene settings and schedule settings screens.
            if (!SomfyApplication.IS_TABLET || !((getTag().equals(FragmentTags.RecentSceneSchedule.name())) ||
                                                    (getTag().equals(FragmentTags.SceneSettingsFragment.name())) ||
                                                    (getTag().equals(FragmentTags.ScheduleSettingsFragment.name()))))
            {
                // Update the text color of action bar
                ((Home) getActivity()).setTitleTextColor(true);
            }
        }
        resumeFocus();
    }

    public void resumeFocus()
    {
        SomfyLog.d("SmfyFragment", getClass().getSimpleName()+" resumeFocus");

        // Only Home has the sliding menu. If any of the first-config message, the join loading
        // view, the progress bar or the initial loading view is visible, touch mode 2 is set;
        // otherwise both branches below set mode 1, whatever the tag.
        if (getActivity() instanceof Home)
        {
            String fragTag = getTag();
            // If pairing alert/joining alert/Progress bar shown make left menu inactive
            if ((getActivity().findViewById(R.id.first_config_message_view).getVisibility() == View.VISIBLE) ||
                    (getActivity().findViewById(R.id.join_exist_loading_cancel_lyt).getVisibility() == View.VISIBLE) ||
                    ((Home) getActivity()).isProgressBarVisible() ||
                    (getActivity().findViewById(R.id.initial_loading_view).getVisibility() == View.VISIBLE)) {
                //Make Left menu:  Disabled (touch mode none)
                ((Home)getActivity()).slidingmenu.setTouchModeAbove(2);
            }
            else
            {
                if (fragTag.equals(FragmentHolder.FragmentTags.SceneFragment.name()) ||
                        fragTag.equals(FragmentHolder.FragmentTags.ScheduleFragment.name()) ||
                        fragTag.equals(FragmentHolder.FragmentTags.SceneSettingsFragment.name()) ||
                        fragTag.equals(FragmentHolder.FragmentTags.ScheduleSettingsFragment.name()) ||
                        fragTag.equals(FragmentHolder.FragmentTags.RecentSceneSchedule.name()))
                {
                    //x.Keep Menu scroll for All Screens
                    ((Home)getActivity()).slidingmenu.setTouchModeAbove(1);
                }
                else
                {
                    //Make Left menu: Full Enabled (touch mode fullscreen)
                    ((Home)getActivity()).slidingmenu.setTouchModeAbove(1);
                }
            }
        }
        // onResumeFocus runs before setOnViewBackKeyListener, so a change to requestFocus made
        // there takes effect on this resume.
        onResumeFocus();
        setOnViewBackKeyListener();
    }

    public void setOnViewBackKeyListener() {
        final View v = getView();
        // With no view, for example before onCreateView or after the view is destroyed, no
        // listener is installed.
        if (v == null) {
            return;
        }
        // The root view must be focusable in touch mode to receive key events at all; it only
        // takes focus when requestFocus is set.
        v.setFocusableInTouchMode(true);
        if (requestFocus)
            v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back key events are consumed on both down and up so they are not passed on, and
                // onBackPressed fires once, on ACTION_UP. Other keys return false and propagate.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    //lets handle only if back key
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onBackPressed();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    protected void onBackPressed() {
        // The keyboard is hidden first, but the back press still continues below.
        if(keypadShown){
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        // While the host shows progress, back is ignored.
        if (getActivity() instanceof ProgressShowable) {
            if (((ProgressShowable) getActivity()).isProgressBarVisible()) {
                return;
            }
        }
        // With an empty back stack there is nothing to go back to, so back is ignored.
        final int stackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if(stackCount==0)
            return;

        FragmentManager.BackStackEntry backEntry = getActivity().getSupportFragmentManager().getBackStackEntryAt(stackCount-1);
        if(backEntry == null)
            return;
        String str = backEntry.getName();
        // Default decision: leave the activity only when the stack holds at most two entries, the
        // top one is the setup wizard and the host isn't Home. For example, a stack of one
        // StartSetupWizardFragment in a non-Home activity gives true.
        boolean value = stackCount <= 2 && str.equals(FragmentTags.StartSetupWizardFragment.name()) && !(str.equals(FragmentTags.StartSetupWizardFragment.name()) && (getActivity() instanceof Home));

        // Top DeviceFragment: on a tablet, the app leaves unless a SceneSettingsFragment is
        // present. On a phone, an open sliding menu is closed and the press ends there; otherwise
        // the app leaves. The phone branch casts the host to Home.
        if(str.equals(FragmentTags.DeviceFragment.name())){
            if(getActivity()!=null){
                if(SomfyApplication.IS_TABLET){
                    if(getFragmentManager().findFragmentByTag(FragmentTags.SceneSettingsFragment.name())!=null) {
                        value = false;
                    } else {
                        value = true;
                    }
                } else {
                    boolean isOpen = ((Home)getActivity()).slidingmenu.isMenuShowing();
                    if(isOpen){
                        ((Home)getActivity()).slidingmenu.toggle();
                        return;
                    } else {
                        value = true;
                    }
                }
            } else {
                value = true;
            }
        }
        // Top ChannelFragment: with more than one device, the step is delegated to FragmentHolder.
        // With zero or one device, it behaves like the phone DeviceFragment case, casting the host
        // to Home. Without a configuration, the app leaves.
        if(str.equals(FragmentTags.ChannelFragment.name())){
            if(getConfiguration()!=null){
                int count = 0;
                count = getConfiguration().getDeviceCount();
                if(count>1){
                    value = false;
                } else {
                    boolean isOpen = ((Home)getActivity()).slidingmenu.isMenuShowing();
                    if(isOpen){
                        ((Home)getActivity()).slidingmenu.toggle();
                        return;
                    } else {
                        value = true;
                    }
                }
            } else {
                value = true;
            }
        }

        // Leaving means finishing the activity, except for DeviceFragment and ChannelFragment,
        // where a HOME intent sends the task to the background and the activity is not finished.
        if(value){
            if(!str.equals(FragmentTags.DeviceFragment.name()) && !str.equals(FragmentTags.ChannelFragment.name())) {
                getActivity().finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            // Otherwise the back step is delegated to FragmentHolder.onBackButtonClicked.
            FragmentHolder.onBackButtonClicked(getActivity(), true);
        }
    }

    public void correctTextViewWidth(final TextView tv) {
        // Posted so that it runs after layout, when getWidth reports the laid-out width. A width
        // of 0 means the view hasn't been laid out, and nothing changes.
        tv.post(new Runnable() {

            @Override
            public void run() {
                int originWidth = tv.getWidth();
                if (originWidth == 0) {
                    return;
                }
                Paint p = new Paint();
                Rect bounds = new Rect();
                float textSize = tv.getTextSize();
                p.setTypeface(tv.getTypeface());
                p.setTextSize(textSize);

                String text = tv.getText().toString();

                p.getTextBounds(text, 0, text.length(), bounds);
                // Shrinks the text one pixel at a time. For example, a 40px size whose text
                // measures 230px in a 200px view drops to 39, 38 and so on until the bounds fit.
                // Empty text measures 0 wide and keeps its size. The result is applied in pixels,
                // matching the unit of getTextSize.
                while (bounds.width() > originWidth) {
                    textSize--;
                    p.setTextSize(textSize);
                    p.getTextBounds(text, 0, text.length(), bounds);
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });
    }


    /**
     * False when the host doesn't implement IServiceBoundedActivity.
     */
    public boolean isWifiConnectedtoSoftAp() {
        if (getActivity() instanceof IServiceBoundedActivity) {
            return ((IServiceBoundedActivity) getActivity()).isWifiConnectedtoSoftAp();
        }
        return false;
    }

    /**
     * Replaces the firmware wizard container's layout params with match-parent and the given top
     * margin in pixels. Without an activity or container it does nothing, and exceptions are only
     * printed.
     */
    protected void setViewMarginForFirmwareUpdateView(int margin) {
        try {
            if(getActivity() == null){
                return;
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, margin, 0, 0);
            if(getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null){
                getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when checking is requested and WrtsiEvidence has an RSSI value for the
     * device; it then opens the verification alert and passes the current value to the listener at
     * once. With shouldCheckRssi false, it tears down any running verification and returns false.
     * A missing service or evidence returns false and changes nothing.
     */
    protected boolean verifyRssiRange(final DeviceID deviceID,
                                      final WrtsiEvidence.IRssiAutoRefreshListener rssiCheckListener, final boolean shouldCheckRssi) {
        if (getService() == null || getService().getWrtsiEvidence() == null) {
            return false;
        }
        if (shouldCheckRssi) {
            String rssiVal = getService().getWrtsiEvidence().getRssiRangeForDevice(deviceID);

            if(rssiVal != null){
                // IF the RSSI value is NOT null
                // Show the alert for Rssi verification
                showRssiVerifyAlert(rssiCheckListener);
                rssiCheckListener.onRssiValueChanged(deviceID, rssiVal);
                return true;
            }
        } else {
            stopRssiVerifyListener();
        }
        return false;
    }

    /**
     * Shows a yes/no alert when checking is requested and the device's RSSI string parses to 24 or
     * less; for example, "20" shows it and "30" doesn't. The chosen button goes to
     * onRssiValueVerified, and the method returns true only when the alert is shown. Any
     * exception, such as a missing service or a non-numeric value, is swallowed and yields false.
     */
    protected boolean checkDeviceRssiRange(final DeviceID deviceID,
                                           final WrtsiEvidence.IRssiAutoRefreshListener rssiCheckListener,
                                           final boolean shouldCheckRssi) {

        try {
            String rssiVal = getService().getWrtsiEvidence().getRssiRangeForDevice(deviceID);
            SomfyLog.d(getClass().getCanonicalName(),"checkDeviceRssiRange - deviceID : "+deviceID
                    + " shouldCheckRssi : " + shouldCheckRssi + " rssi : "+rssiVal);
            if(rssiVal != null){
                if (shouldCheckRssi && Integer.parseInt(rssiVal) <= 24) {
                    new AlertDialog.Builder()
                            .setTitle(R.string.message)
                            .setMessage(R.string.device_rssi_range_alert_message)
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no)
                            .setButtonClickListener(new AlertDialog.OnDialogButtonClick() {

                                @Override
                                public void onClick(int reqcode, int which, long value) {
                                    if (rssiCheckListener != null) {
                                        rssiCheckListener.onRssiValueVerified(deviceID, which);
                                    }
                                }
                            })
                            .show(getChildFragmentManager(), "device_rssi_range_check_alert");
                    return true;
                }
            }
        }catch(Exception e) {}
        return false;
    }

    /**
     * Unregisters the listener, dismisses both dialogs and cancels the pending runnable, so the
     * timer can no longer show the confirmation afterwards. It dereferences the service and its
     * WrtsiEvidence directly, so both must be non-null.
     */
    protected void stopRssiVerifyListener() {
        getService().getWrtsiEvidence().setRssiChangeListener(null);
        if (rssiCheckAlertDialog != null) {
            rssiCheckAlertDialog.dismiss();
        }
        rssiCheckAlertDialog = null;
        RssiVerifyHandler.removeCallbacks(RssiVerifyRunnable);
        if (rssiVerifyConfirmtDialog != null) {
            rssiVerifyConfirmtDialog.dismiss();
            rssiVerifyConfirmtDialog = null;
        }
    }

    /**
     * Any old alert is replaced and the listener is registered. The three-minute timer is then
     * removed and reposted, so only one runnable is pending. A leftover confirmation dialog is
     * dismissed last. An exception is logged and skips the remaining steps.
     */
    protected void showRssiVerifyAlert(final WrtsiEvidence.IRssiAutoRefreshListener rssiCheckListener) {
        try {
            if (rssiCheckAlertDialog != null) {
                rssiCheckAlertDialog.dismiss();
            }
            rssiCheckAlertDialog = new AlertDialog.Builder();
            rssiCheckAlertDialog.setTitle(null)
                    .setReqCode(RSSI_ALERT_REQ_CODE)
                    .setMessage(R.string.rssi_verification_alert_message)
                    .setType(4).show(
                    getChildFragmentManager(), "FwuUpdateRssiCheckAlert");

            if (getService() != null && getService().getWrtsiEvidence() != null) {
                getService().getWrtsiEvidence().setRssiChangeListener(
                        rssiCheckListener);
            }

            //  If the rssi alert dialog is still shown after 3 mins
            //  show the rssi check confirmation
            RssiVerifyHandler.removeCallbacks(RssiVerifyRunnable);
            RssiVerifyHandler.postDelayed(RssiVerifyRunnable, INTERVAL_3_MINUTES);

            // In case there exists old RssiConfirmAlertDialog
            // Remove it
            if (rssiVerifyConfirmtDialog != null) {
                rssiVerifyConfirmtDialog.dismiss();
                rssiVerifyConfirmtDialog = null;
            }
        } catch (Exception e) {
            Log.e("DevTag", "Exception", e);
        }
    }


    /**
     * Clears the firmware wizard container and places FirmwareUpdateWizard in it in proxy mode for
     * the given device. It then shows and tags the container, and finally points FragmentHolder
     * back at the host's usual container.
     */
    public void moveToFirmwareUpdateWizardForProxyDevice(DeviceID deviceID) {
        try {
            if(getActivity() != null){
                ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(R.id.firmware_wizard_view_pager_container);
                if(viewGroup != null){
                    viewGroup.removeAllViews();
                }

            }
        } catch (Exception e) {
        }
        // FragmentHolder's container is switched for the setFragment call. Below, it is restored
        // only for WrtsiNetworkSettingsActivity and Home; for any other host it stays on the
        // wizard container.
        FragmentHolder.setContainer(R.id.firmware_wizard_view_pager_container);
        Bundle args = new Bundle();
        // The wizard type, the proxy flag and the device ID are passed as arguments, with the ID
        // in its long form.
        args.putInt("Args_Rts_Program_Wizard_Type", 3);
        args.putLong("Args_Update_DeviceID", deviceID.toLong());
        args.putBoolean("device_update_proxy_mode", true);
        FragmentHolder.setFragment(getActivity(), args, FragmentTags.FirmwareUpdateWizard, false, ActionType.replace, true);
        getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setTag(FragmentTags.FirmwareUpdateWizard.name());
        if (getActivity() instanceof WrtsiNetworkSettingsActivity) {
            FragmentHolder.setContainer(R.id.wrtsi_fragment_contailer);
        } else if (getActivity() instanceof Home) {
            FragmentHolder.setContainer(R.id.fragment_container);
        }
    }
}
