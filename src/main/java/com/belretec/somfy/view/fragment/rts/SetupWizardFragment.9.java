package com.belretec.somfy.view.fragment.rts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.CustomViewPager;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Multi-step wizard whose pages, titles and back behaviour depend on wizardScreenType. It can be
 * hosted by Home, WrtsiNetworkSettingsActivity or RTSProgrammingActivity.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener, WrtsiEvidence.IChromiumSoftApListener,
        AlertDialog.OnDialogButtonClick, FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener, IFirmwareUpdateWizardListener,
        Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener,
        WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {
    public static boolean IS_CANCEL_FIRMWARE_UPDATE;
    public boolean isFromAddDevice;
    private int pageCount;
    private Device d;
    private Channel channel;
    private Handler demoFirmwareUpdateHandler;
    private DemoFirmwareUpdateRunabble demoFirmwareUpdateRunabble;
    /**
     * Read by canMoveToPreviousFragment to block back navigation during an update.
     */
    public boolean updateInProgress;
    /**
     * Selects the flow. Type 3 gets the update_wizard title, type 1 gets the add title and an
     * opaque view, and type 4 only disables the sliding menu.
     */
    private int wizardScreenType;
    private Device updatingDevice;
    /**
     * Set only by firmware10SecRunnable and cleared by restartFirmwareUpdate.
     */
    private boolean firstStep10SecWaitTriggered;
    private ErrorType firmwareErrorType;
    private byte firmwareErrorCode;
    /**
     * Consumed once by the return action, which clears it before restarting.
     */
    private boolean isDeviceConfigMismatched;
    @Override
    protected void onResumeFocus() {
        if(wizardScreenType == 1)
            setOpaqueView();
        if (getActivity()instanceof Home) {
            // NONE is applied first, then replaced for types 2 and 1. Other types keep no
            // navigation.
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
        // The type 3 title is set for both Home and WrtsiNetworkSettingsActivity hosts.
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
        if (getActivity() instanceof Home) {
            if (wizardScreenType == 3) {
                Toast.makeText(getActivity(), "Please wait until Firmware Upgrade complete.", Toast.LENGTH_SHORT).show();
                // Back is allowed only when Home hosts screen type 3 and no update is running.
                // Every other host or type returns false, so those cases go through
                // showMoveBackConfirmAlert. The toast appears on every back press in this branch,
                // even when back is allowed.
                return !updateInProgress;
            }
        }
        return false;
    }

    @Override
    protected void showMoveBackConfirmAlert() {
        if (getActivity() instanceof Home) {
            if (wizardScreenType == 1) {
                // While the secondary container is visible, back closes that entry first and
                // leaves the pager page unchanged.
                if (getView().findViewById(R.id.setup_wizard_secondary_view_container).isShown()) {
                    getFragmentManager().popBackStack();
                } else {
                    int currentItem = ((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                    // On the first page of screen type 1, back leaves the wizard for the remote
                    // screen instead of paging.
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
                            // getView() is checked again because the pop above may already have
                            // detached the view. In this case the pager is reset to page 1 without
                            // animation.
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
        switch (v.getId()) {
            case R.id.start_setup_cancel_btn: {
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
                // ViewPager clamps setCurrentItem to the last page, so pressing next on the final
                // page changes nothing.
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
                if (((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).isShown()) {
                    if (currentItem == 0) {
                        if (wizardScreenType == 2) {
                            // Dropping the listener before the pop keeps a repeated tap from
                            // popping a second entry.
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
                getView().findViewById(R.id.start_setup_wizard_previous_step_btn).setVisibility(View.VISIBLE);
                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(0);
                getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.GONE);
                break;
            }

            case R.id.done: {
                // Hosts other than RTSProgrammingActivity and Home ignore the done button.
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
                // This button has two roles. When its label equals the localized return_txt
                // string, it acts as the return action; otherwise the current page decides.
                // Changing that string resource changes which branch runs.
                if (((TextView) v).getText().toString().equals(getString(R.string.return_txt))) {
                    if (getActivity() instanceof Home) {
                        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
                    }
                    // Any one of these restarts the update: manager in ERROR, device not live, an
                    // error type other than ET_NONE, or a nonzero error code. updatingDevice and
                    // firmwareErrorType must be non-null whenever the button reads "return", or
                    // this line throws.
                    if (getService().getFirmwareManager().getFimwareUpgradeStatus() == FirmwareManager.UpdateState.ERROR || !getService().getWrtsiEvidence().isDeviceLive(updatingDevice.getId()) || !firmwareErrorType.equals(ErrorType.ET_NONE) || firmwareErrorCode != 0) {
                            restartFirmwareUpdate();
                    }
                    else {
                        if (isDeviceConfigMismatched) {
                            // The mismatch flag is cleared before restarting, so it triggers only
                            // one restart. The next Return press with no errors then moves on
                            // normally.
                            isDeviceConfigMismatched = false;
                            restartFirmwareUpdate();
                        } else {
                            if (getActivity() instanceof Home) {
                                getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.GONE);
                                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setVisibility(View.VISIBLE);
                                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(2);
                            } else  if(getActivity() instanceof WrtsiNetworkSettingsActivity){
                                FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                                Bundle bundle = new Bundle();
                                // The next screen receives the device id as a long under
                                // "deviceId".
                                bundle.putLong("deviceId", updatingDevice.getId().toLong());
                                FragmentHolder.setFragment(getActivity(), bundle,
                                        FragmentHolder.FragmentTags.WrtsiMyLinkNamingFragment, true, FragmentHolder.ActionType.replace, true);
                            }
                        }
                    }
                } else if (currentItem == 0) {
                    ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1);
                    // Removing pending callbacks first leaves at most one demo runnable queued. It
                    // restarts at step 1, 3000 ms after this press.
                    if (SomfyApplication.isAppInDemoMode()) {
                        demoFirmwareUpdateHandler.removeCallbacks(demoFirmwareUpdateRunabble);
                        demoFirmwareUpdateRunabble.setStep(1);
                        demoFirmwareUpdateHandler.postDelayed(demoFirmwareUpdateRunabble, 3000);
                    }
                } else if (currentItem == 2) {
                    if (getActivity() instanceof Home) {
                        if (isFromAddDevice) {
                            FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareUpdateWizard.name());
                            moveToMylinkNamingScreen();

                        } else {
                            // With no service the count is 0, so the flow falls through to the
                            // remote screen.
                            int noOfDevices = getService() != null ? getService().getConfiguration().getDeviceCount() : 0;
                            // With more than one configured device the wizard moves to page 3.
                            // With one or none it closes and returns to the remote screen.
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
                if (currentItem == 0) {
                    if (getView() != null) {
                        // On page 0, the first "no" press only shows the wait text and arms a 10
                        // 000 ms timer. A press after the timer has fired reports completion for
                        // updatingDevice and shows the fail view.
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
                    // In demo mode the flag is cleared here, so canMoveToPreviousFragment lets
                    // back navigation through after the fail view.
                    if (SomfyApplication.isAppInDemoMode()) {
                        updateInProgress = false;
                    }
                    showFirmwareUpdateFailView(false);
                } else if (currentItem == 3) {
                    new AlertDialog.Builder(9, 0L)
                            .setTitle(R.string.message)
                            .setMessage(R.string.please_plug_device)
                            .setNegativeButton(R.string.ok)
                            .show(getChildFragmentManager(), "SetupWizardFragment");
                }
                break;
            }
            case R.id.firmware_please_wait_cancel_btn: {
                // Static, so it is shared by every instance and stays true after this fragment is
                // gone. Nothing in this class sets it back to false.
                IS_CANCEL_FIRMWARE_UPDATE = true;
                getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
                // The runnable calls getView() without a null check. Cancelling it here keeps it
                // from firing after this wizard fragment is removed below.
                getView().findViewById(R.id.firmware_update_please_wait_txt_view).removeCallbacks(firmware10SecRunnable);
                // This container is looked up in the activity layout and may not exist there,
                // hence the null check.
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
                if (wizardScreenType == 2) {
                    if (getActivity() instanceof ProgressShowable)
                        ((ProgressShowable) getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
                    // A null from the service, manager, channel or configuration lookup is caught
                    // here and only printed, so the wizard stays on its current page.
                    try {
                        getService().getWrtsiManager().setRtsExecListener(rtsExecListener);
                        getService().getWrtsiManager().setIotCommandResponseListener(this);
                        getService().getWrtsiManager().sendRtsCommand(d, channel.getIndex(), CommandType.CMD_PROGRAM, getService().getConfiguration().getDeviceConfigurationById(d.getId())
                                , getActivity());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Demo mode skips the soft AP check and always opens the network settings
                    // screen.
                    if (!isWifiConnectedtoSoftAp() && !SomfyApplication.isAppInDemoMode()) {
                        if (getActivity() != null && getActivity() instanceof SomfyActivity) {
                            if (((SomfyActivity) getActivity()).checkLocationServiceEnabled()) {
                                ((SomfyActivity) getActivity()).searchForAppNetwork();
                            } else {
                                // Shown when location services are off. Any button in this dialog
                                // opens the system location settings.
                                new AlertDialog.Builder()
                                        .setTitle(R.string.message)
                                        .setMessage(R.string.location_permission_message)
                                        .setPositiveButton(R.string.ok)
                                        .setButtonClickListener(new AlertDialog.OnDialogButtonClick() {
                                            @Override
                                            public void onClick(int which, int requestCode, long dialogId) {
                                                Intent gpsOptionsIntent = new Intent(
                                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivity(gpsOptionsIntent);
                                            }
                                        })
                                        .show(getActivity().getSupportFragmentManager(), "SomfyActivityTag");
                            }
                        }

                    } else {
                        Bundle bundle = null;
                        // The request code 1 is added only when this fragment has arguments and
                        // Home hosts it. Otherwise a null bundle is passed.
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

    /**
     * Fires 10 s after the first "no" on page 0 and enables the second-press path. It must not run
     * once the view is destroyed.
     */
    Runnable firmware10SecRunnable = new Runnable() {
        @Override
        public void run() {
            firstStep10SecWaitTriggered = true;
            getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
        }
    };

    /**
     * Does nothing when no WrtsiNetworkSettingsFragment of that type is in the activity's fragment
     * manager.
     */
    private  void moveToMylinkNamingScreen(){
        Fragment wrtsiNetworkSettingsFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.WrtsiNetworkSettingsFragment.name());
        if (wrtsiNetworkSettingsFragment != null && (wrtsiNetworkSettingsFragment instanceof WrtsiNetworkSettingsFragment)){
            ((WrtsiNetworkSettingsFragment) wrtsiNetworkSettingsFragment).moveToMyLinkScreen();
        }
    }

    /**
     * Returns the pager to page 0 and starts the update again from the first step.
     */
    private void restartFirmwareUpdate() {
        Log.d("SomfyRTX", "restartFirmwareUpdate");
        ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(0);
        // Resets the two-press rule on page 0, so after a restart the "no" button waits the full
        // 10 s again.
        firstStep10SecWaitTriggered = false;
        // Posted to the current thread's looper, so the pager and container swap runs after this
        // click returns. startFirmwareUpdate(true) below is called before that swap happens.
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
}
