/*
 * Presents a menu of integration platforms and sends each button to a setup fragment through
 * FragmentHolder.setFragment with ActionType.replace. One button opens a login fragment and two
 * share CloudIntegrationFragment. Six open RtxIntegrationFragment with a bundle whose
 * bundle_client_id string names the platform, and only one of those also sets bundle_show_sddp.
 * Cancel returns to the remote fragment, and help opens a web page in whatever app handles a view
 * intent. onResumeFocus sets a menu-style action bar and a title on the host, which must be a
 * Home.
 */
package com.belretec.somfy.view.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

public class IntegrationFlatformSelectFragment extends SomfyFragments {

    public IntegrationFlatformSelectFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null root, so the layout's root layout_ attributes are not resolved
        // against a container here; the fragment framework attaches the returned view later.
        View view = inflater.inflate(R.layout.fragment_integration_flatform_select, null);

        view.findViewById(R.id.integration_flatform_amazon_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.AlexaLoginFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });
        
        view.findViewById(R.id.integration_flatform_ifttt_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // This button and the next open the same fragment with no arguments, so both lead
                // to an identical screen.
                FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.CloudIntegrationFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });
        
        view.findViewById(R.id.integration_flatform_google_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.CloudIntegrationFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });
        
        view.findViewById(R.id.integration_flatform_control_4_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Each client-id button builds a new Bundle, so no key carries over between taps.
                Bundle bundle = new Bundle();
                // Only this platform adds bundle_show_sddp; the other client-id buttons leave that
                // key out of their bundle.
                bundle.putBoolean("bundle_show_sddp", true);
                bundle.putString("bundle_client_id", "control4");
                FragmentHolder.setFragment(getActivity(),bundle, FragmentHolder.FragmentTags.RtxIntegrationFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });
        
        view.findViewById(R.id.integration_flatform_creston_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_client_id", "crestron");
                FragmentHolder.setFragment(getActivity(),bundle, FragmentHolder.FragmentTags.RtxIntegrationFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });
        
        view.findViewById(R.id.integration_flatform_savant_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_client_id", "savant");
                FragmentHolder.setFragment(getActivity(),bundle, FragmentHolder.FragmentTags.RtxIntegrationFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });
        
        view.findViewById(R.id.integration_flatform_elan_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_client_id", "elan");
                FragmentHolder.setFragment(getActivity(),bundle, FragmentHolder.FragmentTags.RtxIntegrationFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });
        
        view.findViewById(R.id.integration_flatform_urc_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_client_id", "urc");
                FragmentHolder.setFragment(getActivity(),bundle, FragmentHolder.FragmentTags.RtxIntegrationFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });
        
        view.findViewById(R.id.integration_flatform_rti_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_client_id", "rti");
                FragmentHolder.setFragment(getActivity(),bundle, FragmentHolder.FragmentTags.RtxIntegrationFragment, false, FragmentHolder.ActionType.replace, true);
            }
        });

        view.findViewById(R.id.alexa_setup_wizard_cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel passes null arguments to moveToRemoteFragment, leaving this screen
                // without opening any platform.
                FragmentHolder.moveToRemoteFragment(getActivity(), null);
            }
        });

        view.findViewById(R.id.alexa_setup_wizard_help_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses an implicit ACTION_VIEW intent, so the system picks the app that shows the
                // help page.
                Intent browseNewAppIntent = new Intent(Intent.ACTION_VIEW);
                browseNewAppIntent.setData(Uri.parse("https://www.vendor.example/en-us/smart-home"));
                startActivity(browseNewAppIntent);

            }
        });

        return view;
    }



    @Override
    protected void onServiceBounded() {
    }

    /**
     * Runs when the fragment regains focus; both calls cast the host activity to Home, then set
     * the menu navigation type and the integration title.
     */
    @Override
    protected void onResumeFocus() {
        ((Home)(getActivity())).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
        ((Home)(getActivity())).setTitle(R.string.rtx_integeration);
    }

    @Override
    protected void showMoveBackConfirmAlert() {
    }

    /**
     * Both back hooks do nothing special: no confirmation alert is shown, and returning false
     * never allows moving to a previous fragment.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
        return false;
    }
}
