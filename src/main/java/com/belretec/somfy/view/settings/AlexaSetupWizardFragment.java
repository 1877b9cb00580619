/*
 * Drives a voice-assistant account-linking wizard inside a ViewPager. It switches among five page
 * sets (initial choice, two-page first-time setup, already-linked, login success, logged-in
 * management) by installing a new adapter for one wizard type each time. Login with Amazon
 * authorization starts from a page button through a RequestContext, whose listener hands the
 * result to the bound service's WRTSI manager. Once the service binds, the fragment registers
 * itself as that manager's session listener, and its profile, token and logout callbacks choose
 * the next page set. Flags such as attemptLogin, isFromSuccessWizard and loginFromFirtstSetup
 * carry state from a user action to the later asynchronous callback, and callback UI work is
 * posted with runOnUiThread.
 */
package com.belretec.somfy.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.AmazonSessionListener;
import com.belretec.somfy.behavior.AmazonSyncCompleteListener;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragment.rts.SetupWizardFragment;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Hosts the wizard pager. It also receives the service manager's session callbacks and handles the
 * buttons of the logout and single-system alerts it shows, telling them apart by request code in
 * onClick.
 */
public class AlexaSetupWizardFragment extends SomfyFragments implements AmazonSessionListener, AlertDialog.OnDialogButtonClick {

    private static final String TAG = "AlexaSetupWizFragment";
    public static final int[] ALEXA_FIRST_TIME_SETUP_WIZARD_TITLE = {R.string.alexa_setup_wizard_step_1_title_txt, R.string.alexa_setup_wizard_step_2_title_txt, R.string.alexa_setup_wizard_step_3_title_txt};
    public static final int[] ALEXA_ALREADY_LINKED_SETUP_WIZARD_TITLE = {R.string.alexa_setup_wizard_step_2_title_txt, R.string.alexa_setup_wizard_step_3_title_txt};
    /**
     * Created in onCreate and tied to this fragment. Authorize requests are built from it, and the
     * AuthorizeListener registered on it receives their outcome.
     */
    private RequestContext requestContext;
 	/**
 	 * Set true only when the login button starts authorization. onGetAuthUserProfile uses it once
 	 * to sync the device configuration and show the success page, then clears it.
 	 */
 	private boolean attemptLogin;
    /**
     * Last profile delivered to onGetAuthUserProfile, cleared after a successful logout. Its name
     * fills the logged-in page. When it is non-null and the session is not valid, onServiceBounded
     * shows the logged-in page.
     */
    private User loginUser;
    /**
     * Makes only the first onServiceBounded force the initial page before the session check; later
     * binds skip that step.
     */
    private boolean isFirstRun;
	/**
	 * Set when the success page opens the commands screen. When the profile is fetched again after
	 * returning, the success page is reopened instead of the logged-in view.
	 */
	private boolean isFromSuccessWizard;
	/**
	 * True once the user picks the new-link route. On the success page it selects step index 2
	 * instead of 1. It is cleared when the single-system alert leads to the already-linked page.
	 */
	private boolean loginFromFirtstSetup;
	
	private boolean isFromfirstSetupWizard;
  	
  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every creation starts with no pending login and no return state, so a recreated fragment
        // does not act on a stale flag.
        attemptLogin = false;
        isFirstRun = true;
		isFromSuccessWizard = false;
		loginFromFirtstSetup = false;
		isFromfirstSetupWizard = false;
        // Must exist before onCreateView registers the authorize listener on it.
        requestContext = RequestContext.create(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets the authorization SDK deliver a result that arrived while the user was in the
		// browser or app used for login.
		requestContext.onResume();
		
        // Hides a soft keyboard left open by a previous screen; the view supplies the window token
        // and the activity supplies the service.
        if (getView() != null && getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);						
		}
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the container does not apply layout parameters declared on
        // the layout's root.
        View alexaSetupView = inflater.inflate(R.layout.alexa_setup_view, null);
        // Registered on each view creation. Success forwards the result to the manager, whose
        // later callbacks cause the page change; error or cancel go back to the initial page.
        requestContext.registerListener(new AuthorizeListener() {
            /* Authorization was completed successfully. */
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                Log.d(TAG, "Amazon Login - onSuccess ");
                // Without a bound service or manager the result is not forwarded and nothing else
                // happens here.
                if (getService() != null && getService().getWrtsiManager() != null) {
                    getService().getWrtsiManager().initAmazonCredientials(getActivity(), authorizeResult);
                }
            }

            /* There was an error during the attempt to authorize the application. */
            @Override
            public void onError(AuthError ae) {
                 Log.d(TAG, "Amazon Login - onError "+ae.getMessage());
				 // Goes back to the initial page and hides the progress bar that the login button
				 // showed.
				 setUnauthLoginState();
            }

            /* Authorization was cancelled before it could be completed. */
            @Override
            public void onCancel(AuthCancellation cancellation) {
            	Log.d(TAG, "Amazon Login - onCancel ");
				setUnauthLoginState();
            }
        });
        return alexaSetupView;
    }

    @Override
    protected void onServiceBounded() {
        Log.d(TAG, "onServiceBounded - "+attemptLogin);

        // Runs before the manager null check, so the first bind shows the initial page even when
        // no manager is available.
        if (isFirstRun) {
            isFirstRun = false;
            setUnauthLoginState();
        }

        // Registers this fragment for session callbacks, and the host activity for sync-complete
        // callbacks when it implements that listener.
        if (getService().getWrtsiManager() != null) {
            getService().getWrtsiManager().setAmazonSessionListener(this);
			if(getActivity() instanceof AmazonSyncCompleteListener)
				getService().getWrtsiManager().setAmazonSyncCompleteListener((AmazonSyncCompleteListener)getActivity());
			Log.d(TAG, "onServiceBounded - "+getService().getWrtsiManager().isSessionValid());
            // With a valid session the profile is fetched and onGetAuthUserProfile chooses the
            // page. Otherwise a cached user keeps the logged-in page, and the last fallback is the
            // initial page.
            if (getService().getWrtsiManager().isSessionValid()) {
                getAuthUserDetails();
            } else if (loginUser != null) {
                setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_LOGGED_IN_VIEW);
            }else if (isFromfirstSetupWizard) {
				isFromfirstSetupWizard = false;
				setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_FIRST_TIME_SETUP);
			}else {
				setUnauthLoginState();
			}
        }

    }
	
	/**
	 * The host activity must be Home for this cast; it switches the action bar to the menu type.
	 */
	@Override
	protected void onResumeFocus() {
		((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
	}
    
    /**
     * Shows the single initial page and hides the progress bar. It is posted to the UI thread
     * because authorization and manager callbacks call it.
     */
    private void setUnauthLoginState() {
        if (getView() == null && getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_INITIAL_PAGE);
                if (getActivity() instanceof ProgressShowable) {
                    ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE, 2);
                }

            }
        });
    }

    @Override
	public void onGetAmznSessionToken(final AuthorizeResult authorizeResult, final String sessionToken, Exception exp) {
		Log.d(TAG, ">>>>>>>>>>>>>>onGetAmznSessionToken - ");
		getAuthUserDetails();
	}

    /**
     * Asks the manager for the user profile, which comes back through onGetAuthUserProfile. Does
     * nothing while the service or manager is missing.
     */
    private void getAuthUserDetails() {
        if (getService() != null && getService().getWrtsiManager() != null) {
            getService().getWrtsiManager().fetchUserDetails(getActivity());
        }
    }

    @Override
    public void onGetAuthUserProfile(final User user ,final Exception exception) {
        Log.d(TAG, ""+attemptLogin+" onGetAuthUserProfile - user : " + user + " exception : " + exception);
        // An exception or a null user is treated as not logged in and returns to the initial page.
        if (exception == null && user != null) {
            // Stored before the view check, so a later rebuild of the logged-in page can still
            // show the name.
            loginUser = user;
            if (getView() == null || getActivity() == null)
                return;

             getActivity().runOnUiThread(new Runnable() {
                 @Override
                 public void run() {

                     if (getActivity() != null && getActivity() instanceof ProgressShowable) {
                         ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE, 2);
                     }
                     String alertMsg = "Welcome, " + user.getUserName() + ".";

                     Log.d(TAG, ""+attemptLogin+" onGetAuthUserProfile - user : " + user + " exception : ");
                     // A login just started here takes priority over a return from the commands
                     // screen. Each flag is cleared when used, so a later profile fetch falls
                     // through to the logged-in view.
                     if (attemptLogin) {
                         attemptLogin = false;
                         // The device configuration is pushed once, right after a fresh login and
                         // before the success page is built.
                         syncDeviceConfigToDynamoDB();
                         setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_LOGIN_SUCCESS);

                     } else if (isFromSuccessWizard) {
                         isFromSuccessWizard = false;

                         setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_LOGIN_SUCCESS);
                     } else {
                         setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_LOGGED_IN_VIEW);
                     }
                 }
             });
         } else {
             setUnauthLoginState();
         }
    }

    @Override
    public void onUserLogoutComplete(final Exception exception) {
        Log.d(TAG, "onUserLogoutComplete - " + exception);

        // Progress is hidden whether logout succeeded or failed.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE, 2);
                    }
                }
            });
        }

        // Only a logout without exception clears the cached user and shows the success alert,
        // whose OK button returns to the initial page through onClick. A failed logout leaves the
        // current page in place.
        if (exception == null) {
            loginUser = null;
            // 31: logout success alert
            new AlertDialog.Builder(Utils.ALEXA_LOGOUT_SUCCESS_ALERT_REQ_CODE, 0).
                    setTitle(R.string.alexa_setup_wizard_step_3_title_txt).
                    setMessage(R.string.alexa_logout_succes_alert_mesage).
                    setPositiveButton(R.string.ok).setLinkableMessageTxt().
                    show(getChildFragmentManager(), "AlexaSetupWizardFragmentLogoutAlert");

        }
    }

	/**
	 * Calls GetIapiInfoDeviceConfig(true) on the manager from the UI thread. It is skipped when
	 * the view or activity is gone or the service is not bound.
	 */
	private void syncDeviceConfigToDynamoDB() {
		if (getView() == null || getActivity() == null)
			return;
		 getActivity().runOnUiThread(new Runnable() {
             @Override
             public void run() {
				 if(getService() != null)
					getService().getWrtsiManager().GetIapiInfoDeviceConfig(true);
             }
         });
	}

    @Override
    public void onClick(int reqCode, int which, long targetId) {
        // 30: logout confirmation alert, button 0: positive
        if (reqCode == Utils.ALEXA_LOGOUT_ALERT_REQ_CODE) {
            // Index 0 is the positive button. Progress is shown first and hidden again in
            // onUserLogoutComplete.
            if (which == 0) {

                if (getService() != null) {
                    if (getActivity() != null && getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE, 2);
                    }
                    if (getService().getWrtsiManager() != null) {
                        getService().getWrtsiManager().amznUserLogout(getActivity().getApplicationContext());
                    }
                }

            }
        } else if (reqCode == Utils.ALEXA_LOGOUT_SUCCESS_ALERT_REQ_CODE) {
        	// 31: logout success alert
        	if(which == 0) {
				setUnauthLoginState();
        	}
        }else if (reqCode == Utils.ALEXA_SINGLE_SYSTEM_ALERT_CODE) {
        	// 32: single system alert

			loginFromFirtstSetup = false;
        		
			// Moves to the already-linked page whichever button closed the alert. Clearing the
			// new-link route makes the later success page use step index 1.
			setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_ALREADY_LINKED);
        }
    }
        
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The page-change listener needs the pager from the created view, so it is attached here
		// and not in onCreateView.
		showSetupWizard();
	}
        
    /**
     * Only tablets react to page changes, refreshing the dimmed neighbour pages and the tablet
     * step buttons.
     */
    private void showSetupWizard() {

    	((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if( SomfyApplication.IS_TABLET ) {
                    setOpaqueView();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Only tablets change anything, even though the isRunningOnChrome case also enters the outer
     * branch. Example: a 1200-pixel-wide screen gives side padding of 1200/3 = 400 and a page
     * margin of 400/2 = 200. Turning clipToPadding off lets neighbouring pages show inside that
     * padding. The logged-in view resets padding and margin to zero.
     */
    private void adjustViewPagerPadding(int wizardType) {
        if( SomfyApplication.IS_TABLET || Utils.isRunningOnChrome() ) {
            if( SomfyApplication.IS_TABLET ) {
                if( wizardType != AlexaSetupWizardAdapter.WIZARD_TYPE_LOGGED_IN_VIEW ) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenWidthHalf = metrics.widthPixels / 3;
                    ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).setPageMargin(screenWidthHalf / 2);
                    ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager))
                            .setPadding(screenWidthHalf, 30, screenWidthHalf, 30);

                    ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).setClipToPadding(false);
                }
                else {
                    ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).setPageMargin(0);
                    ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager))
                            .setPadding(0, 0, 0, 0);

                    ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).setClipToPadding(false);
                }
            }

         }
    }

    private void setOpaqueView() {
        if( getView() == null )
            return;
        // Works because instantiateItem sets each page view's id to its position, so comparing ids
        // with the current item finds the page to keep fully opaque.
        int currentPos = ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).getCurrentItem();
        int childCount = ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).getChildCount();

        for( int i = 0; i < childCount; i++ ) {
            View child = ((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).getChildAt(i);
            
            if( SomfyApplication.IS_TABLET ) {
                if( child.getId() == currentPos ) {
                    child.setAlpha(1f);
                }
                else
                    child.setAlpha(0.5f);
            }
            
        }
        Log.d("TEST", "currentPos = "+currentPos);
        if( SomfyApplication.IS_TABLET && getView() != null ) {

            // A wizard has at most two pages. Position 0 therefore shows only the next button, and
            // any other position shows only the previous button.
            if( currentPos == 0 ) {
                getView().findViewById(R.id.alexa_setup_wizard_tablet_previous_step_btn).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.alexa_setup_wizard_tablet_next_step_btn).setVisibility(View.VISIBLE);
            }
            else {
                getView().findViewById(R.id.alexa_setup_wizard_tablet_previous_step_btn).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.alexa_setup_wizard_tablet_next_step_btn).setVisibility(View.INVISIBLE);
            }
        }

    }
    
    /**
     * Builds the page view for one position and wizard type; each branch inflates its own layout,
     * using a tablet variant where one exists, and wires its buttons. Any combination not matched
     * below falls back to the plain home layout inflated first.
     */
    private View getAlexaSetupWizard(final int position, int wizardType) {
    	
    	final View alexaWizardView;
        alexaWizardView = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_home_screen, null);
        ((TextView)alexaWizardView.findViewById(R.id.alexa_setup_msg_txt)).setMovementMethod(LinkMovementMethod.getInstance());
		if(position == 0 && wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_INITIAL_PAGE) {
			// The phone layout is inflated and then replaced on tablets, so the tablet layout is
			// the one that gets wired.
			View alexaSetupHomeScreen = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_home_screen, null);
	    	if( SomfyApplication.IS_TABLET )
	    	{
	    		alexaSetupHomeScreen = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_home_screen_tablet, null);
	    	}
			   
			String str1 = getString( R.string.alexa_setup_home_message_txt );
			// The span bounds come from where this exact phrase appears, so the string resource
			// must contain it; indexOf gives -1 when it is absent.
			int startIndexOfLink = str1.indexOf("Watch this video");
			SpannableStringBuilder str = new SpannableStringBuilder( str1 );
			// Tapping the phrase opens a web video with ACTION_VIEW. The LinkMovementMethod set
			// just after is what lets the span receive taps.
			str.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View view) {
					if(getActivity() != null ) {

								                          Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.youtube.com/watch?v=qQOAcyJuQ50"));
            startActivity(i);
					}
				}
			}, startIndexOfLink, startIndexOfLink+"Watch this video".length(), 0);
			((TextView)alexaSetupHomeScreen.findViewById(R.id.alexa_setup_msg_txt)).setText(str);
			((TextView)alexaSetupHomeScreen.findViewById(R.id.alexa_setup_msg_txt)).setMovementMethod(LinkMovementMethod.getInstance());
	    	alexaSetupHomeScreen.findViewById(R.id.alexa_setup_wizard_link_new_acount_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					// Switches to the two-page first-time wizard and records the route, so the
					// success page later shows the later step number.
					setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_FIRST_TIME_SETUP);
					loginFromFirtstSetup = true;
				}
			});
	    	
	    	// Shows the single-system notice. onClick handles its button by moving on to the
	    	// already-linked page.
	    	alexaSetupHomeScreen.findViewById(R.id.alexa_setup_wizard_already_linked_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 32: single system alert
					new AlertDialog.Builder(Utils.ALEXA_SINGLE_SYSTEM_ALERT_CODE, 0).
                            setTitle(R.string.alexa_single_system_pin_alert_title).
                            setMessage(R.string.alexa_single_system_pin_alert_msg).
                            setPositiveButton(R.string.ok).show(getChildFragmentManager(), "AlexaUpdateConfigurationFragmentErrorAlert");

				}
			});
	    	
	    	alexaSetupHomeScreen.findViewById(R.id.alexa_setup_wizard_help_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.AlexaSupportFragment, true, FragmentHolder.ActionType.replace, true);
				}
			});
	    	
	    	alexaSetupHomeScreen.findViewById(R.id.alexa_setup_wizard_privacy_policy_txt).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.vendor.example/privacy-policy"));
                    startActivity(i);
				}
			});
	    	
	    	alexaSetupHomeScreen.findViewById(R.id.alexa_setup_wizard_cancel_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Leaves the wizard for the remote screen.
					FragmentHolder.moveToRemoteFragment(getActivity(), null);
				}
			});
	    	
	    	return alexaSetupHomeScreen;
		}
        
        
    // Step one of the first-time wizard: the image is shown and the web view and login buttons are
    // hidden. The step drawable uses the position, 0 here.
    if(position == 0 && wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_FIRST_TIME_SETUP) {

		View alexaWizard = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_wizard, null);
    	if( SomfyApplication.IS_TABLET )
    	{
    		alexaWizard = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_wizard_tablet, null);
    	}
        
        ((TextView) alexaWizard.findViewById(R.id.setup_wizard_step_count_img)).setBackgroundResource(
                SetupWizardFragment.getPageNumberDrawable(getActivity(), position));
        ((TextView) alexaWizard.findViewById(R.id.start_setup_wizard_step_title_txt)).setText(R.string.alexa_setup_wizard_step_1_title_txt);
        
        ((TextView) alexaWizard.findViewById(R.id.alexa_setup_wizard_desc_txt_2)).setText(R.string.alexa_setup_wizard_step_1_desc_txt);
        ((TextView) alexaWizard.findViewById(R.id.alexa_setup_wizard_desc_txt_2)).setMovementMethod(LinkMovementMethod.getInstance());
        alexaWizard.findViewById(R.id.alexa_setup_wizard_web_view).setVisibility(View.GONE);
        alexaWizard.findViewById(R.id.alexa_setup_wizard_img_view).setVisibility(View.VISIBLE);
        alexaWizard.findViewById(R.id.alexa_setup_wizard_login_btn_lyt).setVisibility(View.GONE);

        // Only phones wire these previous and next buttons; setViewPagerAdapter shows the tablet
        // bottom bar for this wizard instead.
        if( !SomfyApplication.IS_TABLET ) {
            alexaWizard.findViewById(R.id.alexa_setup_wizard_previous_step_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_INITIAL_PAGE);
                }
            });

            alexaWizard.findViewById(R.id.alexa_setup_wizard_next_step_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ViewPager clamps an index past the end to the last page, so 2 lands on page
                    // 1 of this two-page adapter.
                    moveToPosition(2);
                }
            });
        }

        alexaWizard.findViewById(R.id.start_setup_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_INITIAL_PAGE);
			}
		});

        return alexaWizard;
		}
    // Page 1 of the first-time wizard is the same login page used by the already-linked route.
    if(position == 1 && wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_FIRST_TIME_SETUP) {
		return alexaAlreadyLinkedView(AlexaSetupWizardAdapter.WIZARD_TYPE_FIRST_TIME_SETUP);
		}
    
    // Success page: step index 2 after the new-link route, otherwise 1. Login and web view are
    // hidden, the phone prev/next row is removed, and the done/commands layout and a sample
    // command list are shown.
    if(position == 0 && wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_LOGIN_SUCCESS) {

		View setupWizard = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_wizard, null);

    	if( SomfyApplication.IS_TABLET )
    	{
    		setupWizard = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_wizard_tablet, null);
    	}
        ((TextView) setupWizard.findViewById(R.id.setup_wizard_step_count_img)).setBackgroundResource(
                SetupWizardFragment.getPageNumberDrawable(getActivity(), loginFromFirtstSetup ? 2: 1));
        ((TextView) setupWizard.findViewById(R.id.start_setup_wizard_step_title_txt)).setText(R.string.alexa_setup_wizard_step_3_title_txt);
        ((TextView) setupWizard.findViewById(R.id.alexa_setup_wizard_desc_txt_2)).setText(R.string.alexa_setup_wizard_step_3_desc_txt);
        setupWizard.findViewById(R.id.alexa_setup_wizard_login_btn_lyt).setVisibility(View.GONE);
        setupWizard.findViewById(R.id.alexa_setup_wizard_web_view).setVisibility(View.GONE);
        
        if( !SomfyApplication.IS_TABLET )
        	setupWizard.findViewById(R.id.startup_wizard_prev_next_btn_lyt).setVisibility(View.GONE);
       
        setupWizard.findViewById(R.id.start_setup_search_mylink_btn_lyt).setVisibility(View.VISIBLE);
        setupWizard.findViewById(R.id.start_setup_cancel_btn).setVisibility(View.INVISIBLE);
        
        setupWizard.findViewById(R.id.alexa_setup_done_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Done switches to the single logged-in management page.
                setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_LOGGED_IN_VIEW);
			}
		});

        setupWizard.findViewById(R.id.alexa_setup_more_commands_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before leaving, so the profile fetch after returning reopens this success
                // page.
                isFromSuccessWizard = true;
                FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.AlexaPossibleCommandFragment, true, FragmentHolder.ActionType.replace, true);
            }
        });

        setupWizard.findViewById(R.id.alexa_setup_wizard_success_command_txt).setVisibility(View.VISIBLE);
        // Stays empty when there is no configuration. Otherwise it lists the open command, then
        // commands for the first channel, scene and schedule names, each quoted, with blank names
        // dropped. Example: with only a channel named Kitchen, the text is the quoted open command
        // and a blank line, then the quoted channel text with Kitchen on a new line inside it,
        // then a blank line.
        String succesCommads = "";
        if (getConfiguration() != null ) {
            String openMyLinkCmd = "\"" + getString(R.string.alexa_skill_command_open_mylink) + "\"" + "\n\n";
            String firstChannelCmd = getConfiguration().getFirstChannelName();
            if (!TextUtils.isEmpty(firstChannelCmd)) {
                firstChannelCmd = getString(R.string.alexa_skill_command_channel_txt, "\n" + firstChannelCmd);
                firstChannelCmd = "\"" + firstChannelCmd + "\"" + "\n\n";
            } else {
                firstChannelCmd = "";
            }
            String firstSceneCmd = getConfiguration().getFirstSceneName();
            if (!TextUtils.isEmpty(firstSceneCmd)) {
                firstSceneCmd = getString(R.string.alexa_skill_command_channel_txt, "\n" + firstSceneCmd);
                firstSceneCmd = "\"" + firstSceneCmd + "\"" + "\n\n";
            } else {
                firstSceneCmd = "";
            }
            String firstScheduleCmd = getConfiguration().getFirstScheduleName();
            if (!TextUtils.isEmpty(firstScheduleCmd)) {
                firstScheduleCmd = getString(R.string.alexa_skill_command_channel_txt, "\n" + firstScheduleCmd);
                // The last command gets no trailing blank line.
                firstScheduleCmd = "\"" + firstScheduleCmd + "\"";
            } else {
                firstScheduleCmd = "";
            }

            succesCommads = openMyLinkCmd + firstChannelCmd + firstSceneCmd + firstScheduleCmd ;
        }
        ((TextView) setupWizard.findViewById(R.id.alexa_setup_wizard_success_command_txt)).setText(succesCommads);
		
		return setupWizard;
		
		}else if(position == 0 && wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_ALREADY_LINKED) {
			
			return alexaAlreadyLinkedView(AlexaSetupWizardAdapter.WIZARD_TYPE_ALREADY_LINKED);
		}else if(position == 0 && wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_LOGGED_IN_VIEW) {
			View logInView = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_logged_in_view, null);
            TextView alexaLoggedTxt = (TextView) logInView.findViewById(R.id.alexa_setup_logged_in_txt);
            // An empty name is shown when no user is cached.
            alexaLoggedTxt.setText(getString(R.string.alexa_setup_logged_in_view_title_txt, loginUser != null ? loginUser.getUserName() : ""));
			// Opens the yes/no logout confirmation; onClick handles a yes.
			logInView.findViewById(R.id.alexa_setup_logout_txt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                     // 30: logout confirmation alert
                     new AlertDialog.Builder(Utils.ALEXA_LOGOUT_ALERT_REQ_CODE, 0).
                             setTitle(R.string.alexa_logout_confirm_alert_title).
                             setMessage(R.string.alexa_logout_confirm_alert_message).
                             setPositiveButton(R.string.yes).
                             setNegativeButton(R.string.no).
                             show(getChildFragmentManager(), "AlexaSetupWizardFragmentLogoutAlert");
				}
			});
			
			logInView.findViewById(R.id.alexa_setup_support_txt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.AlexaSupportFragment, true, FragmentHolder.ActionType.replace, true);
				}
			});
			
			logInView.findViewById(R.id.alexa_setup_update_configuration_txt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.AlexaUpdateConfigurationFragment, true, FragmentHolder.ActionType.replace, true);
				}
			});

            logInView.findViewById(R.id.alexa_setup_possible_command_txt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.AlexaPossibleCommandFragment, true, FragmentHolder.ActionType.replace, true);
                }
            });

			return logInView;
		}

		return alexaWizardView;
	}
    
    /**
     * Login page used both as page 1 of the first-time wizard and as the only page of the
     * already-linked wizard. The step drawable is index 1, and it is overridden to 0 in the
     * already-linked case, where this is the first step.
     */
    private View alexaAlreadyLinkedView(int wizardType) {

		View alexaWizard  = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_wizard, null);
    	if( SomfyApplication.IS_TABLET )
    	{
    		alexaWizard  = getActivity().getLayoutInflater().inflate(R.layout.alexa_setup_wizard_tablet, null);
    	}
		((TextView) alexaWizard.findViewById(R.id.setup_wizard_step_count_img)).setBackgroundResource(
                    SetupWizardFragment.getPageNumberDrawable(getActivity(), 1));

			int pagerTitleTxt = R.string.alexa_setup_wizard_step_2_title_txt;
			
			((TextView) alexaWizard.findViewById(R.id.start_setup_wizard_step_title_txt)).setText(pagerTitleTxt);
			alexaWizard.findViewById(R.id.alexa_setup_wizard_desc_txt_1).setVisibility(View.VISIBLE);
			((TextView) alexaWizard.findViewById(R.id.alexa_setup_wizard_desc_txt_1)).setText(R.string.alexa_setup_wizard_step_2_desc_txt1);
			((TextView) alexaWizard.findViewById(R.id.alexa_setup_wizard_desc_txt_2)).setText(R.string.alexa_setup_wizard_step_2_desc_txt2);
			alexaWizard.findViewById(R.id.alexa_setup_wizard_web_view).setVisibility(View.GONE);
			alexaWizard.findViewById(R.id.alexa_setup_wizard_login_btn_lyt).setVisibility(View.VISIBLE);
			
			if( wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_ALREADY_LINKED ) {
                ((TextView) alexaWizard.findViewById(R.id.setup_wizard_step_count_img)).setBackgroundResource(
                        SetupWizardFragment.getPageNumberDrawable(getActivity(), 0));
			}
			// On phones the prev/next row stays only in the first-time wizard. Next is always
			// hidden there, and previous goes back to page 0.
			if( !SomfyApplication.IS_TABLET ) {
				if( wizardType != AlexaSetupWizardAdapter.WIZARD_TYPE_FIRST_TIME_SETUP)
					alexaWizard.findViewById(R.id.startup_wizard_prev_next_btn_lyt).setVisibility(View.GONE);
				alexaWizard.findViewById(R.id.alexa_setup_wizard_next_step_btn).setVisibility(View.INVISIBLE);
	            alexaWizard.findViewById(R.id.alexa_setup_wizard_previous_step_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						moveToPosition(0);
					}
				});
			}
	        
	        alexaWizard.findViewById(R.id.login_with_amazon).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(final View v) {
                    // The host must be a ServiceBoundedFragmentActivity. attemptLogin is set
                    // before authorize so the later profile callback treats the result as a fresh
                    // login. The request asks for the profile and postal-code scopes with user
                    // data returned, and its outcome reaches the AuthorizeListener from
                    // onCreateView.
                    try {
                        ((ServiceBoundedFragmentActivity)getActivity()).stopService = false;
                        attemptLogin = true;
                        AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
                                .addScopes(ProfileScope.profile(), ProfileScope.postalCode())
                                .shouldReturnUserData(true)
                                .build());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if(getActivity() instanceof ProgressShowable)
                                        ((ProgressShowable)getActivity()).setProgressBarVisibility(View.VISIBLE, 2);

                                }
                            });
                        }
                    }catch(Exception e) {
                        // Any exception while starting authorization is logged and shown as a
                        // toast, and no progress bar appears.
                        SomfyLog.e(TAG, "Login Amazon Exception : " + e.getMessage(),e);
                        Toast.makeText(getActivity(), "Invalid API Key", Toast.LENGTH_LONG).show();
                    }
	            }
	        });
	        
	        alexaWizard.findViewById(R.id.start_setup_cancel_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cancel goes back to the initial choice page.
					setViewPagerAdapter(AlexaSetupWizardAdapter.WIZARD_TYPE_INITIAL_PAGE);
				}
			});
		return alexaWizard;
	}

    @Override
    protected boolean canMoveToPreviousFragment() {
        return true;
    }

    @Override
    protected void showMoveBackConfirmAlert() {

    }

// WizardType
// 1. Initial point
// 2. First time setup wizard
// 3. Already linked Setup wizard
// 4. Login succesful view.(only viewpager is one)
// 5. logged In view.(only viewpager is one)
	private void setViewPagerAdapter(int wizardType) {
		// A new adapter on each call rebuilds every page through getAlexaSetupWizard, so each
		// switch reads the current values of loginUser and loginFromFirtstSetup. Any exception,
		// such as from getView() returning null after the view is gone, is caught and ignored, and
		// the remaining steps are skipped.
		try{
		AlexaSetupWizardAdapter alxaSetupViewAdapter = new AlexaSetupWizardAdapter(wizardType);
		((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).setAdapter(alxaSetupViewAdapter);
		// Only the logged-in view asks the holder for padding; every other type turns it off.
		if (wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_LOGGED_IN_VIEW) {
			FragmentHolder.setViewPadding(getActivity(), true);	
		}else
			FragmentHolder.setViewPadding(getActivity(), false);
		
		// The tablet bottom bar is hidden for every type, then shown again only for the first-time
		// wizard on tablets.
		getView().findViewById(R.id.alexa_setup_tablet_bottom_lyt).setVisibility(View.GONE);
		if(wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_FIRST_TIME_SETUP && SomfyApplication.IS_TABLET && getView() != null) {
			getView().findViewById(R.id.alexa_setup_tablet_bottom_lyt).setVisibility(View.VISIBLE);

		}

        adjustViewPagerPadding(wizardType);
        
        // The host must be Home for the title change: the logged-in view gets the assistant title,
        // and every wizard page gets the setup title.
        if (wizardType == AlexaSetupWizardAdapter.WIZARD_TYPE_LOGGED_IN_VIEW) {
        	if( getActivity() != null)
			((Home)getActivity()).setTitle(R.string.amazon_alexa);
		}else{
			if( getActivity() != null)
				((Home)getActivity()).setTitle(R.string.setup_wiz_txt);
        }
		
		}catch(Exception e){
			
		}
	}
    
    /**
     * Smooth-scrolls the pager to a page. A failure such as a missing view is caught and ignored.
     */
    private void moveToPosition(int position) {
    	try{
		((ViewPager) getView().findViewById(R.id.alexa_setup_wizard_view_pager)).setCurrentItem(position, true);
    	}catch(Exception e){
    		
    	}
    }
        
    /**
     * Holds one wizard type for its whole life; every page comes from the outer fragment's
     * getAlexaSetupWizard.
     */
    private class AlexaSetupWizardAdapter extends PagerAdapter{

        public static final int WIZARD_TYPE_INITIAL_PAGE = 1;
        public static final int WIZARD_TYPE_FIRST_TIME_SETUP = 2;
        public static final int WIZARD_TYPE_ALREADY_LINKED = 3;
        public static final int WIZARD_TYPE_LOGIN_SUCCESS = 4;
        public static final int WIZARD_TYPE_LOGGED_IN_VIEW = 5;
    	
    	private int wizardType;
    	
    	public AlexaSetupWizardAdapter(int wizardType) {
			this.wizardType = wizardType;
		}
    	
		@Override
		public int getCount() {
			// Only the first-time wizard has two pages; every other type has one.
			if(wizardType == WIZARD_TYPE_FIRST_TIME_SETUP) 
			    return 2;
			
			return 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// On tablets, a page created while the pager sits on page 0 that is not the current
			// page starts at half alpha. setOpaqueView updates the alpha after later page changes.
			View setupView = getAlexaSetupWizard(position,wizardType);
			if( SomfyApplication.IS_TABLET ) {

				ViewPager viewPager = (ViewPager) container;

				int curItem = viewPager.getCurrentItem();
				if( position != curItem )
				{
					if( viewPager.getCurrentItem() == 0) {
						setupView.setAlpha(0.5f);
					}
				}
			}
			// The id equals the position so setOpaqueView can match pages with getCurrentItem.
			setupView.setId(position);
    		((ViewPager) container).addView(setupView);
			return setupView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
    }

}
