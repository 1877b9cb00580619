/*
 * Shows a firmware update reminder page reusing the update wizard layout: the wizard's previous
 * and next buttons and its progress bar are hidden, the update button row is shown and a fixed
 * image is set. Both the remind-later and update buttons store Long.MAX_VALUE under the firmware
 * reminder preference key. Update hides the wizard container, removes the upgrade wizard fragment
 * and clicks the sliding menu's update button. Remind-later sets a reminder through the activity
 * and shows an alert with request code 22, whose button callback in onClick closes the wizard the
 * same way.
 */
package com.belretec.somfy.view.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

public class FirmwareRemainderNewFragment extends SomfyFragments implements AlertDialog.OnDialogButtonClick {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View parentView = inflater.inflate(R.layout.app_update_new_wizard_layout, container, false);

        if (SomfyApplication.IS_TABLET) {
            // setPadding takes pixels, so tablets get 40 px at top and bottom whatever the screen
            // density is.
            parentView.setPadding(0, 40, 0, 40);
        }

        View previousBtn = parentView.findViewById(R.id.firmware_upgrade_previous_btn);
        View nextBtn = parentView.findViewById(R.id.firmware_upgrade_next_btn);

        // findViewById returns null when the ID is not in this layout, so both buttons are checked
        // before being hidden.
        if (previousBtn != null) {
            previousBtn.setVisibility(View.GONE);
        }

        if (nextBtn != null) {
            nextBtn.setVisibility(View.GONE);
        }

        parentView.findViewById(R.id.app_update_firmware_update_btn_lyt).setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) parentView.findViewById(R.id.update_firmware);
        imageView.setImageResource(R.drawable.update_screen_7);

        View progressBar = parentView.findViewById(R.id.firmware_update_progress_bar);
        progressBar.setVisibility(View.GONE);

        parentView.findViewById(R.id.firmware_update_remind_later_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // commit() writes the preference synchronously before the reminder is set and the
                // alert shown.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("Pref_Firmware_Reminder_Key", Long.MAX_VALUE).commit();
                ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();

                // request code 22 identifies the firmware reminder alert
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(22, 0l);
                dialogBuilder.setFirmwareReminderAlert();
                dialogBuilder.setButtonClickListener(FirmwareRemainderNewFragment.this);
                // Shown on the child fragment manager, so the dialog belongs to this fragment, and
                // its button callback comes to onClick below.
                dialogBuilder.show(getChildFragmentManager(), "firmware_reminder_alert_dialog");

            }
        });


        parentView.findViewById(R.id.firmware_update_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("Pref_Firmware_Reminder_Key", Long.MAX_VALUE).commit();

                // The wizard container is hidden only if the host activity's current layout
                // contains it.
                if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                    getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                }
                FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                if (getActivity() != null) {
                    ((Home) getActivity()).slidingmenu.getMenu().findViewById(R.id.update_btn).performClick();
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
                }
            }
        });
        return parentView;
    }

    /**
     * Reports that moving back to the previous fragment is not allowed from this page.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
        return false;
    }

    @Override
    protected void onResumeFocus() {

    }

    @Override
    protected void onServiceBounded() {

    }

    @Override
    protected void showMoveBackConfirmAlert() {
       // Removes this reminder fragment by its tag.
       FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareReminderFragment.name());
    }

    @Override
    public void onClick(int requestCode, int resultCode, long deviceId) {
        // resultCode is not checked, so every button of the reminder alert hides the wizard
        // container, removes the upgrade wizard fragment and re-enables sliding.
        if (requestCode == 22) {

            if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
            }
            FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
            ((Home)getActivity()).slidingmenu.setSlidingEnabled(true);
        }
    }
}
