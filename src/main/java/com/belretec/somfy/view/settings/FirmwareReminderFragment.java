/*
 * Shows a firmware update reminder inside a shared update-page layout, hiding that layout's
 * arrows, logo and hint image and setting new texts for its two text views. Creating the fragment
 * cancels the notification posted under id 111. The user leaves by one of two paths. "Remind
 * later" writes Long.MAX_VALUE to the reminder preference, calls the host's
 * setFirmwareUpdateReminder and shows an info alert; onClick then closes the upgrade wizard. The
 * update button instead swaps the texts and reveals a go button, which writes the same preference,
 * closes the wizard and triggers the side menu's update button. Both exits cast the host activity
 * to Home.
 */
package com.belretec.somfy.view.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Implements the dialog click callback so the fragment can react when the reminder info alert is
 * answered.
 */
public class FirmwareReminderFragment extends SomfyFragments implements AlertDialog.OnDialogButtonClick {

    
    public FirmwareReminderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Clears any notification still posted under id 111 once the fragment is created;
        // getActivity() is already attached when onCreate runs.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE); 
        notificationManager.cancel(111);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_update_page_view, container,
                false);
        
        // On tablets this adds 30 units of top and bottom padding; setPadding takes raw pixels,
        // not dp, so the visible size depends on screen density.
        if(SomfyApplication.IS_TABLET)
            view.setPadding(0, 30, 0, 30);
        
        // The arrows become INVISIBLE and still take their space, while the logo and hint image
        // become GONE and take none; the update button row is forced VISIBLE.
        view.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);
        view.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.VISIBLE);
        view.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);
        
        TextView messageTxt = (TextView) view.findViewById(R.id.firmware_upgrade_message_txt);
        // The cast assumes the text view's parent is a LinearLayout, and any other parent type
        // throws ClassCastException here. A null result is replaced with new MATCH_PARENT params
        // before the weight is set.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageTxt.getLayoutParams();
        
        if(params==null)
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // With both texts sized MATCH_PARENT, the weights 2 here and 1 on the hint decide how the
        // parent LinearLayout divides its space between message and hint.
        params.weight = 2;
        
        ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setLayoutParams(params);
        
        TextView hintTxt = (TextView) view.findViewById(R.id.firmware_upgrade_hint_txt);
        // The hint's own params object is fetched into the same variable, so the message's params
        // are not reused or changed.
        params = (LinearLayout.LayoutParams) hintTxt.getLayoutParams();
        
        if(params==null)
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.weight = 1;
        
        ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setLayoutParams(params);
        ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setGravity(Gravity.CENTER);
        
        view.findViewById(R.id.firmware_update_remind_later_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the stored Long.MAX_VALUE is in place before
                // setFirmwareUpdateReminder runs on the host activity.
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putLong("Pref_Firmware_Reminder_Key", Long.MAX_VALUE)
                .commit();
                
                ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
                
                // The alert carries ALERT_FIRMWARE_REMINDER_INFO_ALERT_CODE as its tag index, and
                // onClick below acts only on that code.
                new AlertDialog.Builder(Utils.ALERT_FIRMWARE_REMINDER_INFO_ALERT_CODE, 0L).setTitle(R.string.message)
                .setMessage(R.string.firmware_update_reminder_not_now_alert_msg)
                .setPositiveButton(R.string.ok).show(getChildFragmentManager(), "REMINDER_ALERT_DIALOG_TAG");
            }
        });
        
        
        view.findViewById(R.id.firmware_update_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((TextView) getView().findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.firmware_start_update_title_txt);
                ((TextView) getView().findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.firmware_start_update_hint_txt);
                
                // After this step the remind-later and update buttons are gone and only the go
                // button remains, so the user must tap a second time to start the update.
                getView().findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);
                getView().findViewById(R.id.firmware_update_btn).setVisibility(View.GONE);
                getView().findViewById(R.id.firmware_update_go_btn).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.firmware_update_remind_sub_txt).setVisibility(View.GONE);
            }
        });
        
        
        view.findViewById(R.id.firmware_update_go_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Writes the same preference value as the remind-later path, and does so before
                // the wizard is torn down.
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putLong("Pref_Firmware_Reminder_Key", Long.MAX_VALUE)
                .commit();
                
                // The wizard container is looked up in the activity's layout and may be absent,
                // hence the null check before hiding it.
                if(getActivity().findViewById(R.id.firmware_wizard_view_pager_container)!=null)
                    getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                
                // Removes the wizard fragment by its tag name; this reminder fragment is not
                // removed here.
                FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                
                // Simulates a tap on the side menu's update button to open the update flow, then
                // re-enables menu sliding.
                if (getActivity() != null) {
                    ((Home) getActivity()).slidingmenu.getMenu().findViewById(R.id.update_btn).performClick();
                    ((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
                }
            }
        });
        
        ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.reminder);
        ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.reminder_message_txt);
        return view;
    }

    @Override
    public void onDestroy() {
        
        super.onDestroy();
    }

    @Override
    protected void showMoveBackConfirmAlert() {
        // Back navigation removes this fragment by its own tag instead of showing a confirmation.
        FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.FirmwareReminderFragment.name());
    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        
        // Returning false means this fragment never allows moving back to a previous page.
        return false;
    }

    @Override
    protected void onServiceBounded() {
        
    }

    @Override
    protected void onResumeFocus() {
        
    }

    /**
     * Only the reminder info alert's code is handled, and any other tag, button id or date is
     * ignored. It performs the same teardown as the go button, minus the update click: it hides
     * the wizard container if present, removes the wizard fragment and re-enables sliding.
     */
    @Override
    public void onClick(int dialogTagIndex, int buttonId, long date) {
       // 22 is the tag of the "not now" reminder dialog
       if(dialogTagIndex==Utils.ALERT_FIRMWARE_REMINDER_INFO_ALERT_CODE){
           
           if(getActivity().findViewById(R.id.firmware_wizard_view_pager_container)!=null)
               getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
           
           FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
           ((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
       }
        
    }

}
