/*
 * Entry screen for restoring a myLink. When no devices are configured it shows a warning, and its
 * Next button opens the restore screen with request code 2. In demo mode the restore screen opens
 * directly; otherwise the phone must be connected to the soft AP Wi-Fi, or an alert with network
 * instructions is shown instead.
 */
package com.belretec.somfy.view.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

public class RestoreMyLinkFragment extends SomfyFragments {
    /**
     * Tag shared by the no-device alert and the Wi-Fi alert.
     */
    protected static final String ALERT_DIALOG_TAG = "RestoreMyLinkALertDialog";
    private int containerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerId = container.getId();
        View view = inflater.inflate(R.layout.restore_view, container, false);

        view.findViewById(R.id.restore_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing unless the hosting activity is Home.
                if (getActivity() instanceof Home) {

                    // Demo mode skips the Wi-Fi check but passes the same argument and navigation
                    // options as the normal path.
                    if (SomfyApplication.isAppInDemoMode()) {
                        Bundle args = new Bundle();
                        args.putInt("WrtsiReqCode", 2);
                        FragmentHolder.setFragment(RestoreMyLinkFragment.this.getActivity(), args,
                                FragmentHolder.FragmentTags.WrtsiRestoreScreen, true, FragmentHolder.ActionType.replace, true);
                        return;
                    }

                    // Checking whether mobile connected to Softap
                    if (!isWifiConnectedtoSoftAp()) {
                        // Shows the alert and returns without navigating, so the user stays here
                        // until connected.
                        new AlertDialog.Builder(9, 0L)
                                .setTitle(R.string.wrtsi_network_settings_error_title)
                                .setMessage(R.string.wrtsi_network_settings_instructions_wifi_softAp)
                                .setPositiveButton(R.string.ok)
                                .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
                        return;
                    }

                    Bundle args = new Bundle();
                    args.putInt("WrtsiReqCode", 2);
                    FragmentHolder.setFragment(getActivity(), args,
                            FragmentHolder.FragmentTags.WrtsiRestoreScreen, true, FragmentHolder.ActionType.replace, true);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The alert only informs the user; the screen stays open and the Next button still works
        // when no devices are configured.
        if(getConfiguration().getDeviceCount() == 0) {
            AlertDialog.Builder insufficientErrorAlertBuilder = new AlertDialog.Builder()
                    .setTitle(R.string.error)
                    .setMessage(R.string.restore_insuficient_devices_error)
                    .setPositiveButton(R.string.ok);
            insufficientErrorAlertBuilder.show(getChildFragmentManager(), ALERT_DIALOG_TAG);
        }
    }

    @Override
    protected void onResumeFocus() {
        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
        ((Home) getActivity()).setTitle(R.string.restore_txt);
    }

    @Override
    protected void showMoveBackConfirmAlert() {

    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        return true;
    }

    /**
     * Empty, as this screen starts no service requests.
     */
    @Override
    protected void onServiceBounded() {

    }
}
