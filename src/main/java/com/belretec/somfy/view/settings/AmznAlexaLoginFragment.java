/*
 * Runs the Login with Amazon flow for Alexa and lists the spoken Alexa commands for the configured
 * channels and scenes. onCreate builds a RequestContext whose listener hands a successful
 * authorization to the service's WRTSI manager. The fragment registers itself with that manager as
 * an AmazonSessionListener, so token, profile and logout results come back through the callbacks
 * here. onServiceBounded sets the starting screen from whether the manager reports a valid
 * session. The attemptLogin flag ties a button-driven login to a single configuration sync once
 * the user profile arrives.
 */
package com.belretec.somfy.view.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.AmazonSessionListener;
import com.belretec.somfy.behavior.AmazonSyncCompleteListener;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AmznAlexaLoginFragment extends SomfyFragments implements AmazonSessionListener, View.OnClickListener {
    private static final String TAG = AmznAlexaLoginFragment.class.getSimpleName();

    /**
     * Created in onCreate and passed to onResume each time the fragment resumes, so an
     * authorization that finishes while the user is away can reach the registered listener on
     * return.
     */
    private RequestContext requestContext;
    /**
     * Set only by the login button and consumed by onGetAuthUserProfile. It is cleared in
     * onCreate, so a profile fetch for an already valid session does not start a sync.
     */
    private boolean attemptLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attemptLogin = false;
        requestContext = RequestContext.create(this);
        // The listener only forwards the outcome: success goes to the manager, while error and
        // cancel both restore the logged-out screen so the login button is shown again.
        requestContext.registerListener(new AuthorizeListener() {
            /**
             * Authorization was completed successfully.
             */
            @Override
            public void onSuccess(AuthorizeResult result) {
                Log.d(TAG, "Amazon Login - onSuccess ");
                // If the service is not bound yet, or has no manager, the result is dropped rather
                // than throwing.
                if (getService() != null && getService().getWrtsiManager() != null) {
                    getService().getWrtsiManager().initAmazonCredientials(getActivity(), result);
                }
            }

            /**
             * There was an error during the attempt to authorize the
             * application.
             */
            @Override
            public void onError(AuthError ae) {
                Log.d(TAG, "Amazon Login - onError " + ae.getMessage());
                setUnauthLoginState();
            }

            /**
             * Authorization was cancelled before it could be completed.
             */
            @Override
            public void onCancel(AuthCancellation cause) {
                Log.d(TAG, "Amazon Login - onCancel ");
                setUnauthLoginState();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        requestContext.onResume();
        if (getView() != null && getActivity() != null) {
            // Hides any soft keyboard left open when the user comes back to this screen.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void setUnauthLoginState() {
        // Callbacks can arrive after the view is destroyed or the fragment is detached, so this
        // returns early instead of dereferencing a null view.
        if (getView() == null || getActivity() == null) {
            return;
        }
        // Posted to the UI thread because the callers include authorization and logout callbacks
        // that are not guaranteed to run on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressView();
                ((TextView) getView().findViewById(R.id.amzn_auth_user_name_txt)).setVisibility(View.INVISIBLE);
                ((TextView) getView().findViewById(R.id.amzn_msg_txt)).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.amzn_msg_txt)).setText("Welcome to Alexa! \n" + "If this is uour first time logging in,\n" + "you will be asked to give permission for this application to access your profile data");

                getView().findViewById(R.id.login_with_amazon).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.amzn_alexa_skill_list).setVisibility(View.GONE);
                getView().findViewById(R.id.amzn_bottom_btn_lyt).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Called directly from the click handler, which already runs on the UI thread. It hides the
     * login button and list while authorization runs in Amazon's UI.
     */
    private void setLogginInState() {
        if (getView() == null || getActivity() == null) {
            return;
        }
        showLoadingViewWithText("Loading...");
        ((TextView) getView().findViewById(R.id.amzn_auth_user_name_txt)).setVisibility(View.INVISIBLE);
        ((TextView) getView().findViewById(R.id.amzn_msg_txt)).setVisibility(View.GONE);

        getView().findViewById(R.id.login_with_amazon).setVisibility(View.GONE);
        getView().findViewById(R.id.amzn_alexa_skill_list).setVisibility(View.GONE);
    }

    /**
     * A null message shows blank text, which is how logout calls it.
     */
    private void showLoadingViewWithText(String msg) {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.progress_bar_lyt).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.amzn_loading_view).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.amzn_loading_msg_txt)).setText(msg == null ? "" : msg);
    }

    private void hideProgressView() {
        if (getView() != null) {
            getView().findViewById(R.id.progress_bar_lyt).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout parameters are not resolved against
        // the container.
        View amznAlexaLoginView = inflater.inflate(R.layout.alexa_login_screen, null);
        amznAlexaLoginView.findViewById(R.id.login_with_amazon).setOnClickListener(this);
        amznAlexaLoginView.findViewById(R.id.amzn_sync_btn).setOnClickListener(this);
        amznAlexaLoginView.findViewById(R.id.amzn_logout_btn).setOnClickListener(this);

        return amznAlexaLoginView;
    }

    /**
     * No confirmation is shown; leaving this screen is always allowed by
     * canMoveToPreviousFragment.
     */
    @Override
    protected void showMoveBackConfirmAlert() {

    }

    /**
     * Requires the hosting activity to be Home; any other host fails on the cast.
     */
    @Override
    protected void onResumeFocus() {
        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
        ((Home) getActivity()).setTitle("Alexa Login");
    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        return true;
    }

    /**
     * The screen is first reset to logged-out, then switched to the logged-in layout only when the
     * manager reports a valid session. Without a manager it stays logged-out. The sync listener is
     * registered only when the activity implements AmazonSyncCompleteListener.
     */
    @Override
    protected void onServiceBounded() {

        setUnauthLoginState();
        if (getService().getWrtsiManager() != null) {
            getService().getWrtsiManager().setAmazonSessionListener(this);
            if (getActivity() instanceof AmazonSyncCompleteListener) {
                getService().getWrtsiManager().setAmazonSyncCompleteListener((AmazonSyncCompleteListener) getActivity());
            }
            Log.d(TAG, "onServiceBounded - " + getService().getWrtsiManager().isSessionValid());
            if (getService().getWrtsiManager().isSessionValid()) {
                getView().findViewById(R.id.login_with_amazon).setVisibility(View.GONE);
                getView().findViewById(R.id.amzn_alexa_skill_list).setVisibility(View.GONE);
                getView().findViewById(R.id.amzn_auth_user_name_txt).setVisibility(View.GONE);
                getView().findViewById(R.id.amzn_msg_txt).setVisibility(View.GONE);
                getView().findViewById(R.id.amzn_bottom_btn_lyt).setVisibility(View.VISIBLE);
                // For an existing session the profile is fetched again so the welcome line can be
                // filled in by onGetAuthUserProfile.
                getAuthUserDetails();
                setSomfyAlexaSkillListAdapter();
            }
        }
    }

    /**
     * Shows the list with sticky headers, rebuilds it from the current configuration and sets a
     * fresh adapter each time.
     */
    private void setSomfyAlexaSkillListAdapter() {

        ((StickyListHeadersListView) getView().findViewById(R.id.amzn_alexa_skill_list)).setVisibility(View.VISIBLE);
        ((StickyListHeadersListView) getView().findViewById(R.id.amzn_alexa_skill_list)).setDrawingListUnderStickyHeader(true);
        ((StickyListHeadersListView) getView().findViewById(R.id.amzn_alexa_skill_list)).setAreHeadersSticky(true);

        List<AmznAlexaSkillModel> modelList = getSomfyAlexaSkillList();
        // The explanatory message appears only when there is at least one entry. With an empty
        // configuration the list is visible but empty and the message is left as it was.
        if (modelList.size() > 0) {
            ((TextView) getView().findViewById(R.id.amzn_msg_txt)).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.amzn_msg_txt)).setText(getString(R.string.amzn_alexa_auth_user_msg_txt));
        }

        ((StickyListHeadersListView) getView().findViewById(R.id.amzn_alexa_skill_list)).setAdapter(new AmznAlexaSkillAdapter(modelList));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_with_amazon:
                if (getActivity() != null)
                    try {
                        ((ServiceBoundedFragmentActivity) getActivity()).stopService = false;
                        // Set before authorize so that the profile callback that follows the token
                        // triggers exactly one sync.
                        attemptLogin = true;
                        // Asks for the profile and postal code scopes with user data returned; the
                        // outcome goes to the listener registered in onCreate.
                        AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext).addScopes(ProfileScope.profile(), ProfileScope.postalCode()).shouldReturnUserData(true).build());
                        setLogginInState();
                    } catch (Exception e) {
                        SomfyLog.e(TAG, "Login Amazon Exception : " + e.getMessage(), e);
                        Toast.makeText(getActivity(), "Invalid API Key", Toast.LENGTH_LONG).show();
                    }
                break;

            case R.id.amzn_logout_btn:
                if (getService() != null && getService().getWrtsiManager() != null) {
                    // The loading view stays up until onUserLogoutComplete reports success, which
                    // restores the logged-out screen.
                    showLoadingViewWithText(null);
                    getService().getWrtsiManager().amznUserLogout(getActivity().getApplicationContext());
                }
                break;
            case R.id.amzn_sync_btn:
                syncDeviceConfigToDynamoDB();
                break;
        }
    }

    /**
     * Asynchronous: the profile comes back through onGetAuthUserProfile.
     */
    private void getAuthUserDetails() {
        if (getService() != null && getService().getWrtsiManager() != null) {
            getService().getWrtsiManager().fetchUserDetails(getActivity());
        }
    }

    @Override
    public void onGetAmznSessionToken(AuthorizeResult result, String accessToken, Exception e) {
        // The token result and any exception are not inspected here; a profile fetch is requested
        // unconditionally.
        Log.d(TAG, ">>>>>>>>>>>>>>onGetAmznSessionToken - ");
        //Call Get UserInfo
        getAuthUserDetails();
    }

    @Override
    public void onGetAuthUserProfile(final User user, Exception e) {
        Log.d(TAG, "onGetAuthUserProfile - user : " + user + " exception : " + e);
        // The welcome text and buttons change only when there is no exception and a user was
        // returned.
        if (e == null && user != null) {
            if (getView() != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String welcomeMessage = "Welcome, " + user.getUserName() + ".";
                        ((TextView) getView().findViewById(R.id.amzn_auth_user_name_txt)).setVisibility(View.VISIBLE);
                        ((TextView) getView().findViewById(R.id.amzn_auth_user_name_txt)).setText(welcomeMessage);
                        hideProgressView();
                        getView().findViewById(R.id.amzn_bottom_btn_lyt).setVisibility(View.VISIBLE);
                        // Skips rebuilding when the list is already shown, for example after
                        // onServiceBounded filled it for an existing session.
                        if (getView().findViewById(R.id.amzn_alexa_skill_list).getVisibility() != View.VISIBLE) {
                            setSomfyAlexaSkillListAdapter();
                        }
                    }
                });
            }
        }
        // Checked even when the profile fetch failed. The flag is cleared before syncing, so one
        // login click yields at most one sync.
        if (attemptLogin) {
            attemptLogin = false;
            syncDeviceConfigToDynamoDB();
        }
    }

    /**
     * Rebuilds the list, shows the sync message and asks the manager for the device configuration
     * with true. The loading view is hidden later by onSyncComplete.
     */
    private void syncDeviceConfigToDynamoDB() {
        if (getView() != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getService() != null) {
                        setSomfyAlexaSkillListAdapter();
                        showLoadingViewWithText("Syncing myLink configuration...");
                        getService().getWrtsiManager().GetIapiInfoDeviceConfig(true);
                    }
                }
            });
        }
    }

    /**
     * Hides the progress view whether or not the sync reported an exception.
     */
    public void onSyncComplete(Exception e) {
        if (getView() != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressView();
                }
            });
        }
    }

    @Override
    public void onUserLogoutComplete(Exception e) {
        // On failure the screen is left unchanged, including any loading view shown by the logout
        // click.
        if (e == null) {
            setUnauthLoginState();
        }
    }

    /**
     * Channels from every device are added first and scenes after them, so entries of the same
     * type are contiguous, as the sticky headers require. An exception stops the scan and returns
     * the entries gathered so far.
     */
    private List<AmznAlexaSkillModel> getSomfyAlexaSkillList() {
        List<AmznAlexaSkillModel> modelList = new ArrayList<AmznAlexaSkillModel>();
        try {
            if (getConfiguration() != null) {
                for (DeviceID did : getConfiguration().getDeviceIDList()) {
                    for (Channel channel : getConfiguration().getDeviceById(did).getChannels()) {
                        // A channel is listed when it has a name or is programmed, so a programmed
                        // channel without a name still gets an entry.
                        if (channel != null && (!TextUtils.isEmpty(channel.getName()) || channel.isProgrammed())) {
                            modelList.add(new AmznAlexaSkillModel(channel.getName(), getAlexaSkillCommandStr(channel.getName()), AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
                        }
                    }
                }

                List<Scene> sceneList = getConfiguration().getAllScenes();
                Log.d(TAG, "getSomfyAlexaSkillList - " + sceneList.size());
                for (Scene scene : sceneList) {
                    // Scenes, unlike channels, need a non-empty name to be listed.
                    if (scene != null && !TextUtils.isEmpty(scene.getName())) {
                        modelList.add(new AmznAlexaSkillModel(scene.getName(), getAlexaSkillCommandStr(scene.getName()), AmznAlexaSkillModel.SKILL_TYPE_SCENE));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modelList;
    }

    /**
     * For "Kitchen" this gives "Alexa, turn on Kitchen.\nAlexa, turn off Kitchen."; a null name is
     * concatenated as the text "null".
     */
    private String getAlexaSkillCommandStr(String name) {
        return "Alexa, turn on " + name + ".\nAlexa, turn off " + name + ".";
    }

    /**
     * Adapter over the skill list. Headers are grouped by skill type, and section indexing uses
     * fixed start positions.
     */
    private class AmznAlexaSkillAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

        private LayoutInflater inflater;
        private List<AmznAlexaSkillModel> amznAlexaModelList;

        public AmznAlexaSkillAdapter(List<AmznAlexaSkillModel> modelList) {
            inflater = LayoutInflater.from(getActivity());
            amznAlexaModelList = modelList;
            // Fixed section starts: section 0 begins at position 0 and section 1 at position 4,
            // whatever the list contains.
            mSectionIndices = new int[]{0, 4};
        }

        @Override
        public int getCount() {
            return amznAlexaModelList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder kept in the view's tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.amzn_alexa_list_adapter_view, parent, false);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.amzn_alexa_skill_name);
                holder.skillTxt = (TextView) convertView.findViewById(R.id.amzn_alexa_skill_command_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameTxt.setText(amznAlexaModelList.get(position).skillName);
            holder.skillTxt.setText(amznAlexaModelList.get(position).skillCommand);
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.amzn_alexa_list_header_view, parent, false);
                holder.text = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // header text follows the skill type
            holder.text.setText("Channels");
            // The text is reset to "Channels" on every call because recycled header views may
            // still show "Scenes".
            if (amznAlexaModelList.get(position).type == AmznAlexaSkillModel.SKILL_TYPE_SCENE)
                holder.text.setText("Scenes");

            return convertView;
        }

        /**
         * Adjacent items with the same ID share one header. Since channels precede scenes, the
         * list shows at most two headers, one with ID 1 and one with ID 2.
         */
        @Override
        public long getHeaderId(int position) {
            // headers are grouped by skill type
            return amznAlexaModelList.get(position).type;
        }

        private class HeaderViewHolder {
            TextView text;
        }

        private class ViewHolder {
            private TextView nameTxt, skillTxt;
        }

        private int[] mSectionIndices;

        @Override
        public int getPositionForSection(int section) {
            // Out-of-range sections are clamped: section 5 becomes 1 and returns position 4, while
            // section -1 becomes 0 and returns position 0.
            if (mSectionIndices.length == 0) {
                return 0;
            }
            if (section >= mSectionIndices.length) {
                section = mSectionIndices.length - 1;
            } else if (section < 0) {
                section = 0;
            }
            return mSectionIndices[section];
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the index just before the first section start greater than the position:
            // position 2 gives 0, position 7 gives 1 and position -1 gives -1.
            for (int i = 0; i < mSectionIndices.length; i++) {
                if (position < mSectionIndices[i]) {
                    return i - 1;
                }
            }
            return mSectionIndices.length - 1;
        }

        @Override
        public Object[] getSections() {
            // Labels in the same order as the section indices: index 0 is Channels and index 1 is
            // Scenes.
            String[] sections = new String[]{"Channels", "Scenes"};
            return sections;
        }
    }

    private class AmznAlexaSkillModel {
        String skillName, skillCommand;
        int type;

        /**
         * These values double as the header IDs, so they must stay distinct for channels and
         * scenes to get separate headers.
         */
        public static final int SKILL_TYPE_CHANNEL = 1;
        public static final int SKILL_TYPE_SCENE = 2;

        public AmznAlexaSkillModel(String skillName, String command, int type) {
            this.skillName = skillName;
            this.skillCommand = command;
            this.type = type;
        }

    }
}
