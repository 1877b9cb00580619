package com.belretec.somfy.view.fragment.rts;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.RtxDeviceConfiguration;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;
import java.util.Set;

public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener, WrtsiEvidence.IChromiumSoftApListener,
        AlertDialog.OnDialogButtonClick, FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener,
        IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener,
        WrtsiEvidence.RtxFmuBroadcastReceivedListener, WrtsiEvidence.IVerifyDeviceConfigForFwUpdate,
        IWrtsiManager.IotCommandResponseListener {
    private boolean setFirmwareCompleteListener;
    private int dummyProgress;
    public boolean updateInProgress;
    private boolean firstStep10SecWaitTriggered;
    private int verifyDeviceConfigTryCount;
    private Device device;
    private ErrorType firmwareErrorType;
    private byte firmwareErrorCode;
    private int updateFoundDeviceCount;
    private Device updatingDevice;
    private Handler progressHandler;
    private int pageCount;

    /**
     * This is posted on the wait text view. It records that the 10-second wait ran out and hides
     * the text, and it is cancelled once state 2 arrives on page 0.
     */
    Runnable firmware10SecRunnable = new Runnable() {
        public void run() {
            firstStep10SecWaitTriggered = true;
            getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
        }
    };

    /**
     * Positions 0 to 3 map to page number images, with the Simu set chosen by package name. Any
     * other position returns 0.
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
     * The non-Simu set has only three pages, so position 3 returns 0 there.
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

        getService().getWrtsiEvidence().setChroumSoftListener(null);
        if (getView().findViewById(R.id.start_setup_search_mylink_btn) != null) {
            getView().findViewById(R.id.start_setup_search_mylink_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(int reqCode, int selectedBtn, long selectedTime) {
        if (reqCode == 9) {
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
        } else if (reqCode == 34) {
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
        if (getService() == null) {
            return;
        }

        try {
            int configuredDeviceCount = getService().getConfiguration().getDeviceCount();

            getService().getFirmwareManager().setFirmwareUpdateGetCountListener(null);
            this.updateFoundDeviceCount = updateCount;
            // The final page is the pager child at pageCount - 1; with 5 pages, that is child 4.
            View finalPageView = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(pageCount - 1);
            boolean isBackgroundPingResultAvail = ((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false);
            // The try-again label is set whether or not the pager is fully built.
            if (isBackgroundPingResultAvail) {
                ((Button) finalPageView.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
            }
            // The final page's controls are touched only once the pager holds at least 6 child
            // views.
            if (((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildCount() >= 6) {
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
            // Any failure here, including a missing view, is printed and swallowed.
            e.printStackTrace();
        }
    }

    @Override
    public void onFirmwareUpgradeCompleted(DeviceID devId, RtxDeviceConfiguration rtxDeviceConfiguration) {
        SomfyLog.d("SomfyRTX", " onFirmwareUpgradeCompleted - device : " + devId
                + " rtxDeviceConfiguration : " + rtxDeviceConfiguration + " getService : " + getService());
        if (getService() == null || getConfiguration() == null) {
            return;
        }
        // The flag is true only between onFirmwareUpdateCompleted and onFirmwareUpgradeCompleted.
        setFirmwareCompleteListener = false;
        try {
            if (rtxDeviceConfiguration != null) {
                byte coloMajorVersion = rtxDeviceConfiguration.coloMajorVersion;
                byte coloMinorVersion = rtxDeviceConfiguration.coloMinorVersion;
                SomfyLog.d("SetupWizardFragment", "onFirmwareUpgradeCompleted - rtxDeviceConfiguration coloMajorVersion : " + (int) coloMajorVersion + " coloMinorVersion : " + (int) coloMinorVersion);
                // Both versions are compared as signed bytes. When the device reports an older
                // major version than the latest one, major and minor are both replaced, so a newer
                // minor is never paired with an old major.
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
                // Without a reported configuration, the hardware version is inferred: 2 for
                // SomfyRtx_v2 and 0 for everything else.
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

            this.updateDeviceTime(getConfiguration().getDeviceById(devId), false, true);

            // Child 1 of the pager is the firmware progress page, the same one
            // setFirmwareUpdateProgress writes to.
            View fwUpdateView = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getChildAt(1);
            if (fwUpdateView != null) {
                ((TextView) fwUpdateView.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_configuration);
            }
            // The simulated progress is stopped before configuration starts.
            startFirmwareUpdateProgress(false, 0);

            ProtoConstants.DeviceConfiguration devConf = getConfiguration().getDeviceConfigurationById(devId);
            // The listener must be set before updateDevice is called, because the configurator's
            // result comes back through onSetConfigResult.
            getService().getWrtsiManager().getConfigurator().setListener(this);
            // The versions are sent as decimal strings, so a major version of 3 becomes "3".
            String  majorVers = "" + (int) getService().getFirmwareManager().getLatestFirwareMajorVersion(),
                    minorVers = "" + (int) getService().getFirmwareManager().getLatestFirwareMinorVersion();
            getService().getWrtsiManager().getConfigurator().updateDevice(devId, devConf, majorVers, minorVers);
        } catch (Exception e) {
            Log.e("SomfyRTX", " onFirmwareUpgradeCompleted - Exception : ", e);
        }
    }

    @Override
    public void onFirmwareUpdateCompleted(long devId, String timeStamp, String version) {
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
                // The simulated progress restarts at 107 while the device is in its configuration
                // phase.
                startFirmwareUpdateProgress(true, 107);
            }

            if (getActivity() instanceof Home) {
                ((Home) getActivity()).notifyOnUpdateCompleted(devId, version);
                ((Home) getActivity()).removeFirmwareReminder();
            }
        } catch (Exception e) {
            SomfyLog.d("SetupWizardFragment", "onFirmwareUpdateCompleted - Error : " + e.getMessage());
        }
    }

    /**
     * isStart=true makes a Handler on the calling thread and posts progressRunnable at once,
     * starting from the given progress. isStart=false sets dummyProgress to 140, drops any pending
     * posts, and nulls both the handler and the runnable.
     */
    private void startFirmwareUpdateProgress(boolean isStart, int progress) {
        if (isStart) {
            progressHandler = new Handler();
            dummyProgress = progress;
            progressHandler.post(progressRunnable);
        } else {
            if (progressHandler != null) {
                // 140 sits inside the 0–160 range used by setFirmwareUpdateProgress.
                dummyProgress = 140;
                progressHandler.removeCallbacks(progressRunnable);
            }
            progressHandler = null;
            progressRunnable = null;
        }
    }

    @Override
    public void onFirmwareUpdateProgress(int state, int percentage) {
        try {
            if (getView() != null) {
                int pageNumber = ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).getCurrentItem();
                // State 2 acts only while the pager is on page 0, so a repeated state 2 after
                // moving to page 1 does not reset the error fields again. Any state other than 2
                // or 3 is ignored.
                if (state == 2) {
                    if (pageNumber == 0) {
                        firstStep10SecWaitTriggered = false;
                        firmwareErrorType = ErrorType.ET_NONE;
                        firmwareErrorCode = 0;
                        getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
                        // The wait text view is where firmware10SecRunnable is posted, so the
                        // cancel has to target that same view.
                        getView().findViewById(R.id.firmware_update_please_wait_txt_view).removeCallbacks(firmware10SecRunnable);
                        ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1);
                        if (updatingDevice != null &&
                                getConfiguration().getDeviceConfigurationById(updatingDevice.getId()) != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                            // Only devices that are not SomfyRtx_v2 get the initial 8, and it is
                            // applied 500 ms after the switch to page 1.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setFirmwareUpdateProgress(8, false);
                                }
                            }, 500);
                        }
                    }
                } else if (state == 3) {
                    // The 8 offset continues from the base of 8 set after state 2, so a state-3
                    // percentage of 50 puts the bar at 58.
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
            firmwareErrorType = errType;
            firmwareErrorCode = errCode;
            updateInProgress = false;
            if (getService() != null && updatingDevice != null)
                getService().getWrtsiEvidence().notifyOnFirmwareUpdateCompleted(updatingDevice.getId());
            showFirmwareUpdateFailView(false);

            // Error code 27 gets its own alert, and its request code 34 is handled in onClick.
            if (firmwareErrorCode == 27) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder();
                alertDialog.setReqCode(34).setTitle(R.string.error)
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
                // This stays -1 outside Home, so there the first branch is picked only by the
                // online check.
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
            if (errCode == 0 && errType == ErrorType.ET_NONE && getService() != null && getService().getWrtsiEvidence() != null) {
                SomfyLog.d("SetupWizardFragment", "Verify Device configuration");
                // The retry counter is reset before every verification run.
                verifyDeviceConfigTryCount = 0;
                getService().getWrtsiEvidence().verifyDeviceConfiguration(updatingDevice, this);
            } else {
                // On a failed configuration, the wizard jumps to page 2 and clears the global
                // update-in-progress flag.
                getService().getWrtsiEvidence().setFirmwareCompleteListener(null);
                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(2);
                ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
            }
        } catch (Exception e) {
            SomfyLog.d("SetupWizardFragment", "onSetConfigResult - Error : " + e.getMessage());
        }
    }
}
