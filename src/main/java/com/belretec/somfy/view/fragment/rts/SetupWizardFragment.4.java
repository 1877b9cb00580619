package com.belretec.somfy.view.fragment.rts;
import android.graphics.Color;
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
import com.belretec.somfy.view.components.CustomViewPager;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Wizard fragment for app and firmware updates. The page builder below chooses content by pager
 * index, and several buttons decide what to do from their current label.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener, WrtsiEvidence.IChromiumSoftApListener,
        AlertDialog.OnDialogButtonClick, FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener,
        IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener, WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {

    /**
     * Chooses the hint text on the app update page; when true, the 5.0 message replaces the
     * default hint.
     */
    private boolean isAppUpdateFrom5_0App;
    Handler proxyCheckHandler;
    /**
     * A value of -1 means the number of devices with updates is not known yet; above 0 means
     * updates were found.
     */
    private int updateFoundDeviceCount;

    // Builds the app update wizard page for the given pager position
    private View getV2AppUpdateWizardPageView(int index) {

        // Each page is inflated fresh with no parent, so every visibility and text below must be
        // set explicitly for each index.
        View view = getActivity().getLayoutInflater().inflate(R.layout.app_update_page_view, null);
        if (SomfyApplication.IS_TABLET) {
            // setPadding takes raw pixels, so this padding does not scale with screen density.
            view.setPadding(0, 40, 0, 40);
        }

        // Both navigation buttons start hidden and click through to this fragment; each branch
        // shows only the ones its page uses.
        view.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.firmware_upgrade_previous_btn).setOnClickListener(this);
        view.findViewById(R.id.firmware_upgrade_next_btn).setOnClickListener(this);

        // Index 0 is the intro page and index 2 is the firmware update page; any other index gets
        // the app update page.
        if (index == 0) {
            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.firmware_upgrade_title_txt_1);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.firmware_upgrade_hint_txt_1);
            view.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.VISIBLE);

            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                ((ImageView)view.findViewById(R.id.firmware_upgrade_logo_img)).setImageResource(R.drawable.simu_label_img);
            }

            // With the hint image gone, weight 1 on both texts splits the remaining height evenly
            // between message and hint.
            view.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).getLayoutParams()).weight = 1;
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setPadding(15, 15, 15, 0);

            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            view.findViewById(R.id.firmware_upgrade_next_btn).setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the button row's space, so the layout does not
            // shift.
            view.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.INVISIBLE);

            view.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_update_btn).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_update_go_btn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.firmware_update_remind_sub_txt).setVisibility(View.GONE);

        } else if (index == 2) {

            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.firmware_upgrade_title_txt_6);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.firmware_upgrade_hint_txt_6);

            view.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);

            view.findViewById(R.id.firmware_update_btn_lyt).setVisibility(View.VISIBLE);
            view.findViewById(R.id.firmware_upgrade_hint_image_lyt).setVisibility(View.GONE);

            view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);

            // When this is true, the hint changes to the proxy message and the update button
            // becomes "try again".
            boolean bNoProxiesFound = false;
            if (getActivity() instanceof ServiceBoundedFragmentActivity) {
                bNoProxiesFound = ((ServiceBoundedFragmentActivity) getActivity()).checkDevicesProxyConnection(false);
            }

            if (bNoProxiesFound) {
                view.findViewById(R.id.firmware_upgrade_proxy_hint_txt).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(getString(R.string.firmware_update_proxy_found_msg_txt2));
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setLineSpacing(0.0f, 1.25f);
                // Converts a pixel dimension to density-independent units, e.g. 48 px at density
                // 3.0 gives 16, so the text is set to 14.
                int size = (int) (getActivity().getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_hint_txt_size) / getActivity().getResources().getDisplayMetrics().density);
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setTextSize(size - 2);
                ((TextView) view.findViewById(R.id.firmware_upgrade_proxy_hint_txt)).setLineSpacing(0.0f, 1.25f);
                ((Button) view.findViewById(R.id.firmware_update_btn)).setText(R.string.try_again);
            } else {
                // The cast assumes the text's parent is a LinearLayout; a different parent type in
                // the layout throws here.
                LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).getLayoutParams());
                if (lp == null) lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                // Weight 2 against the hint's weight 1 gives the message two thirds of the height.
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
            // The count is fetched only when unknown and not on WelcomeScreen. On WelcomeScreen an
            // unknown count falls to the else branch and is treated as no updates.
            if (updateFoundDeviceCount == -1 && !(getActivity() instanceof WelcomeScreen)) {
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).setFirmwareWizardGetDevCountListener(this);
                    ((Home) getActivity()).refreshFirmwareDeviceList(true, 60000);
                    // Without proxies the buttons show at once instead of waiting for the device
                    // count.
                    if (bNoProxiesFound) {
                        view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    }
                }
            } else {
                if (updateFoundDeviceCount > 0) {
                    view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                } else {
                    if (bNoProxiesFound) {
                        view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                    } else {
                        // No updates and proxies reachable: only a single "let's go" button is
                        // left.
                        view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.GONE);
                        view.findViewById(R.id.app_update_byn_lyt).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.firmware_update_remind_later_btn).setVisibility(View.GONE);
                        ((Button) view.findViewById(R.id.firmware_update_btn)).setText(R.string.lets_go_txt);
                        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) ((Button) view.findViewById(R.id.firmware_update_btn)).getLayoutParams());
                        if (lp != null) {
                            // Wrap content with weight 0 stops the lone button stretching across
                            // the row.
                            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            lp.weight = 0;
                            ((Button) view.findViewById(R.id.firmware_update_btn)).setLayoutParams(lp);
                        }
                    }
                }
            }
            // Large screens use the button text size minus 3 so the reminder label fits.
            if (SomfyApplication.isLargeScreen(getResources())) {
                int size = (int) (getActivity().getResources().getDimensionPixelOffset(R.dimen.button_small_text_size) / getActivity().getResources().getDisplayMetrics().density);
                ((Button) view.findViewById(R.id.firmware_update_remind_later_btn)).setTextSize(size - 3);
            }
            view.findViewById(R.id.firmware_update_remind_later_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(22, 0L);
                    builder.setTitle(R.string.message).setMessage(R.string.firmware_update_reminder_not_now_alert_msg).setPositiveButton(R.string.ok).show(getFragmentManager(), "ALERT_DIALOG_TAG");
                    ((SomfyActivity) getActivity()).setFirmwareUpdateReminder();
                    // The wizard container may be absent from this activity. On Home the sliding
                    // menu is re-enabled once the wizard is hidden.
                    if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                        getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                        if(getActivity() instanceof Home)
                            ((Home)getActivity()).slidingmenu.setSlidingEnabled(true);
                    }
                    FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                }
            });

            view.findViewById(R.id.firmware_update_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button thisBtn = (Button) v;
                    // The button's action depends on its visible label, so changing these strings
                    // or their setText calls above changes the behavior. getString keeps the
                    // comparison valid in any locale.
                    if(thisBtn.getText().toString().equals(getString(R.string.lets_go_txt))){
                        if (getActivity().findViewById(R.id.firmware_wizard_view_pager_container) != null) {
                            getActivity().findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
                        }
                        FragmentHolder.removeFragment(getFragmentManager(), FragmentHolder.FragmentTags.MyLinkUpgradeWizard.name());
                    }else if(thisBtn.getText().toString().equals(getString(R.string.try_again))){
                        // With updates already found, proxies are checked again after 2000 ms. A
                        // new Handler replaces the field, but runnables posted earlier still run.
                        if(updateFoundDeviceCount > 0){
                            view.findViewById(R.id.firmware_update_progress_bar).setVisibility(View.VISIBLE);
                            proxyCheckHandler = new Handler();
                            proxyCheckHandler.postDelayed(proxyCheckRunnable, 2000);
                        } else {
                            final int deviceCount = getService().getConfiguration().getDeviceCount();
                            final Home home = (getActivity() instanceof Home) ? (Home) getActivity() : null;
                            int count = 0;

                            // Outside Home the up-to-date count stays 0, so the alert shows only
                            // when the configuration has 0 devices.
                            if (home != null) {
                                count = home.getUpToDateDeviceCount();
                            }

                            // Every device is already current, so an alert is shown instead of
                            // starting another proxy check.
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
                        // Any other label swaps the whole pager for the secondary view. getView()
                        // is the fragment root, not this page.
                        getView().findViewById(R.id.setup_wizard_view_pager).setVisibility(View.GONE);
                        getView().findViewById(R.id.setup_wizard_secondary_view_container).setVisibility(View.VISIBLE);
                        ((FrameLayout) getView().findViewById(R.id.setup_wizard_secondary_view_container)).addView(getSubView());
                    }
                }
            });
            view.findViewById(R.id.firmware_upgrade_previous_btn).setVisibility(View.INVISIBLE);
        }
        else {
            view.findViewById(R.id.firmware_upgrade_logo_img).setVisibility(View.GONE);
            ((ImageView)view.findViewById(R.id.firmware_upgrade_hint_image)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setPadding(5, 15, 15, 15);
            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setText(R.string.v2_app_update_wizard_screen_title);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.alexa_app_update_wizard_txt);
            // This must come after the default hint above, because it overrides that text.
            if(isAppUpdateFrom5_0App){
                ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setText(R.string.v2_app_update_wizard_screen_message_5_0);
            }
            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.firmware_upgrade_hint_txt)).setGravity(Gravity.TOP | Gravity.LEFT);
            // Same pixel-to-density conversion as above, but no reduction is applied here.
            float size = getResources().getDimensionPixelOffset(R.dimen.firmware_upgrade_hint_txt_size) /getResources().getDisplayMetrics().density;
            ((TextView) view.findViewById(R.id.firmware_upgrade_message_txt)).setTextSize(size);
            size = getResources().getDimensionPixelOffset(R.dimen.v2_app_update_msg_txt) /getResources().getDisplayMetrics().density;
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
                // "Got it" moves the wizard pager straight to item 6 instead of to the next page.
                @Override
                public void onClick(View v) {
                    ((CustomViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(6);
                }
            });
        }
        return view;
    }


}
