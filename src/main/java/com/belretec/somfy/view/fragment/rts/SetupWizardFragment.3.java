package com.belretec.somfy.view.fragment.rts;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.WelcomeScreen;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * The Class SetupWizardFragment. Manages the display of different views and
 * images that walks the user through the setup process.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener,
        WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick
        , FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener
        , IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener
        , WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener
        , WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {

    /**
     * Pages 1 to 4 take their image from this array as index - 1. Pages 0 and 5 show no hint
     * image, so the array holds four entries.
     */
    public static final int[] FIRMWARE_UPDATE_WIZARD_IMAGE_RES = {R.drawable.firmware_wizard_stopwatch,
            R.drawable.firmware_wizard_lock, R.drawable.firmware_wizard_disable_schedule,
            R.drawable.firmware_wizard_language};
    Handler proxyCheckHandler;
    /**
     * A value of -1 sends page 5 down the refresh path instead of showing its buttons at once. Any
     * value of 0 or less counts as "no updates" in the checks below.
     */
    private int updateFoundDeviceCount;

    /**
     * Builds the firmware update wizard page for the given index.
     *
     * @param index the page index
     * @return the page view
     */
    private View getUpdateWizardPageView(int index) {
        // Inflated with no parent, so the root's own layout attributes are not applied until a
        // container adds the view.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.app_update_page_view, null);

        if (SomfyApplication.IS_TABLET) {
            customView.setPadding(0, 40, 0, 40);
        }

        // Both navigation buttons start hidden. Each page type reveals only the ones it uses.
        customView.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);
        customView.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.INVISIBLE);

        customView.findViewById(R.id.firmware_upgrade_previous_btn).setOnClickListener(this);
        customView.findViewById(R.id.firmware_upgrade_next_btn).setOnClickListener(this);


        ((TextView) customView.findViewById(R.id.firmware_upgrade_message_txt))
                .setText(FIRMWARE_UPDATE_WIZARD_TITLE_TXT_RES[index]);
        ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                .setText(FIRMWARE_UPDATE_WIZARD_HINT_TXT_RES[index]);

        // Page 0 is the intro page. It has a logo and a Next button, but no Previous button and no
        // hint image.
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

            customView.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);
            customView.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.VISIBLE);
            customView.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);
            // The action buttons stay invisible, with the progress bar showing, until the update
            // count below allows them to appear.
            customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.INVISIBLE);
            customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
            // The proxy check runs only when the host activity is a
            // ServiceBoundedFragmentActivity. Otherwise proxyFound stays false.
            boolean proxyFound = false;
            if (getActivity() instanceof ServiceBoundedFragmentActivity) {
                proxyFound = (((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false));
            }

            if (proxyFound) {
                customView.findViewById(R.id.firmware_upgrade_proxy_hint_txt).setVisibility(View.VISIBLE);
                ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                        .setText(getString(R.string.firmware_update_proxy_found_msg_txt2));
                ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt)).setLineSpacing(0, 1);
                // Converts pixels back to density-independent units. For example, 48 px at density
                // 3.0 gives 16, so 14 is passed. setTextSize(float) reads that number as sp.
                float pixelPerDesiredDensity = ((float) getActivity().getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_hint_txt_size) / getActivity().getResources().getDisplayMetrics().density);
                ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt))
                        .setTextSize((int) pixelPerDesiredDensity - 2);
                ((TextView) customView.findViewById(R.id.firmware_upgrade_proxy_hint_txt)).setLineSpacing(0, 10);
                ((Button) customView.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
            } else {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ((TextView) customView
                        .findViewById(R.id.firmware_upgrade_message_txt)).getLayoutParams();
                // Guards against a view without layout params, so the weights can still be set.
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

            // Buttons appear at once only when the count is already known, or on the welcome
            // screen, which never triggers a refresh.
            if ((updateFoundDeviceCount != -1) || (getActivity() instanceof WelcomeScreen)) {
                if (updateFoundDeviceCount > 0) {
                    customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else if (proxyFound) {
                    customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else {
                    // With no updates and no proxy, only one button is left. It is relabelled with
                    // lets_go_txt, and the click handler below matches on that label.
                    customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    customView.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);

                    Button actionButton = (Button) customView.findViewById(R.id.firmware_update_btn);
                    actionButton.setText(R.string.lets_go_txt);
                }
            } else {
                // Otherwise the count is requested from Home, and this fragment is registered to
                // receive it. On any other activity, the progress bar stays showing.
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).setFirmwareWizardGetDevCountListener(this);
                    ((Home) getActivity()).refreshFirmwareDeviceList(true, 60000);
                    // A proxy result still shows the buttons without waiting for the count.
                    if (proxyFound) {
                        customView.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                        customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    }
                }
            }

            if (SomfyApplication.isLargeScreen(getResources())) {
                // Same px-to-unit conversion as above, made 3 smaller to fit the narrower button
                // on large screens.
                float pixelPerDesiredDensity = ((float) getActivity().getResources().getDimensionPixelOffset(R.dimen.button_small_text_size) / getActivity().getResources().getDisplayMetrics().density);
                ((Button) customView.findViewById(R.id.firmware_update_remind_later_btn)).setTextSize((int) pixelPerDesiredDensity - 3);
            }

            customView.findViewById(R.id.firmware_update_remind_later_btn).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    new AlertDialog.Builder(22, 0L).setTitle(R.string.message)
                            .setMessage(R.string.firmware_remind_me_info_alert_msg).setPositiveButton(R.string.ok)
                            .show(getFragmentManager(), "ALERT_DIALOG_TAG");

                    ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
                    // The pager container exists only on some host activities. The sliding menu is
                    // re-enabled only on Home.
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

            customView.findViewById(R.id.firmware_update_btn).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Button actionButton = (Button) v;
                    // The button's action depends on its current label text. The labels are set to
                    // try_again when a proxy is found and to lets_go_txt when there are no
                    // updates. Changing either string or where it is set changes which branch
                    // runs. Any other label opens the secondary sub view.
                    if (actionButton.getText().toString().equals(getString(R.string.lets_go_txt))) {
                        if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                            getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                        }
                        FragmentHolder.removeFragment(getFragmentManager(),
                                FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                    } else if (actionButton.getText().toString().equals(getString(R.string.try_again))) {
                        // When updates are known, the proxy check is repeated 2000 ms later, with
                        // the progress bar shown. Each press creates a new Handler and posts the
                        // runnable again.
                        if (updateFoundDeviceCount > 0) {
                            customView.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
                            proxyCheckHandler = new Handler();
                            proxyCheckHandler.postDelayed(proxyCheckRunnable, 2000);
                        } else {

                            // Outside Home the up-to-date count is 0. In that case the "all up to
                            // date" alert appears only when the configuration holds no devices.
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
                        // Swaps the pager for the secondary container. The sub view is added every
                        // time this branch runs.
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

            customView.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);

            ((ImageView) customView.findViewById(R.id.firmware_upgrade_hint_image))
                    .setImageResource(FIRMWARE_UPDATE_WIZARD_IMAGE_RES[index - 1]);

            ((TextView) customView.findViewById(R.id.firmware_upgrade_hint_txt)).setPadding(15, 15, 15, 15);

            // Middle pages allow moving both back and forward.
            customView.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.VISIBLE);
            customView.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.VISIBLE);
        }
        return customView;
    }


}
