package com.belretec.somfy.view.fragment.rts;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Fragment for the setup wizard. The code here builds the firmware update wizard pages and the
 * screen shown when an update fails.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener, WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick, FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener, IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener, WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener
    {

    /**
     * Decides whether a failed update switches the action bar to Back navigation.
     */
    public boolean isFromAddDevice;
    private Device d;
    private boolean isDeviceConfigMismatched;
    /**
     * Device being updated. It selects the LED images and the progress maximum, and null leaves
     * the layout defaults.
     */
    private Device updatingDevice;


    /**
     * Title for each wizard page, indexed by step. Only steps 0 to 3 are valid; any other step
     * throws ArrayIndexOutOfBoundsException in getFirmwareUpdateView.
     */
    private static int[] firmwareUpdateStepTielTxt = {R.string.firmware_upgrade_wizard_step_1, R.string.firmware_upgrade_wizard_step_2, R.string.firmware_upgrade_wizard_step_3, R.string.firmware_upgrade_wizard_step_4};

    /**
     * Builds one wizard page. Step 0 asks about the orange LED, step 1 shows update progress, step
     * 2 asks about the green LED, and any other step shows the final "update another unit" page.
     */
    private View getFirmwareUpdateView(int step) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.firmware_update_wizard_screen, null);
        if (SomfyApplication.IS_TABLET) {
            if (getActivity() instanceof Home) {
                // setPadding takes raw pixels, so these values are not scaled for screen density.
                v.setPadding(0, 50, 0, 50);
            } else {
                v.setPadding(0, 60, 0, 60);
            }
        }
        ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setText(firmwareUpdateStepTielTxt[step]);
        ((TextView) v.findViewById(R.id.firmware_wizard_step_count_img)).setBackgroundResource(SetupWizardFragment.getPageNumberDrawable(getActivity(), step));
        // Both answer buttons report to this fragment's onClick, which has to tell them apart by
        // view id.
        v.findViewById(R.id.firmware_wizard_no_step_btn).setOnClickListener(this);
        v.findViewById(R.id.firmware_wizard_yes_step_btn).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.firmware_wizard_question_sub_txt)).setVisibility(View.GONE);
        if (step == 0) {
            ((TextView) v.findViewById(R.id.firmware_wizard_question_txt)).setText(R.string.firmware_upgrade_is_led_orange);
            ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setVisibility(View.GONE);
            // The Simu build uses its own image and skips the device configuration check.
            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.simu_firmware_update_orange_led);
            } else {
                ((ImageView) v.findViewById(R.id.firmware_wizard_img_view)).setImageResource(R.drawable.firmware_update_orange_led);
                // The default image is swapped for the v1 image only when a configuration is found
                // and it is not SomfyRtx_v2. A null device, configuration or result keeps the
                // default.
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
            // INVISIBLE rather than GONE keeps the layout's space while navigation is hidden
            // during the update.
            v.findViewById(R.id.startup_wizard_prev_next_btn_lyt).setVisibility(View.INVISIBLE);
            ((TextView) v.findViewById(R.id.firmware_wizard_question_txt)).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_being_update);
            v.findViewById(R.id.firmware_loading_progressbar).setVisibility(View.VISIBLE);
            v.findViewById(R.id.firmware_wizard_img_view).setVisibility(View.GONE);
            // Progress is counted against a maximum of 160, so a value of 80 fills half the bar.
            // With no updatingDevice, the layout's own maximum stays.
            if (updatingDevice != null) {
                if (getConfiguration().getDeviceConfigurationById(updatingDevice.getId()) != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                    ((ProgressBar) v.findViewById(R.id.firmware_update_horiz_progress_bar)).setMax(160);
                } else {
                    ((ProgressBar) v.findViewById(R.id.firmware_update_horiz_progress_bar)).setMax(160);
                }
            }
            ((TextView) v.findViewById(R.id.firmware_update_horiz_progress_txt)).setText("0%");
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


    private void showFirmwareUpdateFailView(final boolean isDeviceConfigMismatched) {
        // This may be called off the UI thread. Without an activity there is nothing to post the
        // work to.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SomfyLog.d("SetupWizardFragment", "showFirmwareUpdateFailView - isDeviceConfigMismatched : " + isDeviceConfigMismatched + " getView : " + getView());
                // The fragment's view can be destroyed between posting this Runnable and running
                // it, so the check is made here rather than before posting.
                if (getView() == null) {
                    return;
                }
                // Stores the flag in the field of the same name, which the parameter hides.
                SetupWizardFragment.this.isDeviceConfigMismatched = isDeviceConfigMismatched;
                // Back navigation is shown only inside Home, and not when the wizard was opened
                // from the add-device flow.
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
                // Turns the pixel dimension back into density-independent units, because
                // setTextSize takes scaled pixels. For example, 24 px at density 2.0 gives 12,
                // which is then drawn as 12 sp.
                int mPixel = (int) (getActivity().getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_remind_update_sub_txt) / getActivity().getResources().getDisplayMetrics().density);

                ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setTextSize(mPixel);
                ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setText(R.string.firmware_update_fail_step_title);
                ((TextView) v.findViewById(R.id.firmware_wizard_step_title_txt)).setGravity(Gravity.CENTER);
                ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_being_update);
                ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setText(R.string.firmware_update_fail_steps);
                ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setTextSize(mPixel);
                ((TextView) v.findViewById(R.id.firmware_wizzard_status_txt)).setGravity(Gravity.CENTER_VERTICAL);
                // The failure page offers a single button, relabelled Return and handled by this
                // fragment's onClick.
                v.findViewById(R.id.firmware_wizard_no_step_btn).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.firmware_wizard_yes_step_btn)).setOnClickListener(SetupWizardFragment.this);
                ((TextView) v.findViewById(R.id.firmware_wizard_yes_step_btn)).setText(R.string.return_txt);
                secondaryViewFrameLayout.addView(v);
                // The failure page takes the place of the wizard pages. The pager is hidden and
                // the secondary container is shown.
                setupWizardViewPager.setVisibility(View.GONE);
                secondaryViewFrameLayout.setVisibility(View.VISIBLE);

                // The image can still be changed after the view is attached, and the ImageView
                // redraws with the v1 image.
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
}
