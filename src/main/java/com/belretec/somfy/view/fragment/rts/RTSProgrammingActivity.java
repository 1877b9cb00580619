/*
 * Hosts the RTS programming screen. onCreate sets up the custom action bar and a large progress
 * overlay. Once the service is bound, soft AP mode is turned off and the programming fragment is
 * placed in its container, with the device id, name and proxy-mode flag copied from the launching
 * intent. The ProgressShowable methods let fragments show or hide the overlay, the action bar
 * spinner and the immediate progress layout.
 */
package com.belretec.somfy.view.fragment.rts;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belretec.somfy.R;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;

public class RTSProgrammingActivity extends ServiceBoundedFragmentActivity implements ProgressShowable, CustomActionBar.ActionBarListener {

    private CustomActionBar actionBar;
    /**
     * String Constants used for tag.
     */
    public static String RTS_PROGRAMMING_SETTINGS_TAG = "RTSProgrammingSettings";
    public static String RTS_PROGRAMMING_WIZZARD_TAG = "RTSProgrammingWizzard";
    public static final String TAG = "RTSProgrammingSettings";
    public static final String EXTRA_SELECTED_CHANNEL_NAME = "selectedChannelName";
    public static final String EXTRA_SELECTED_CHANNEL_INDEX = "selectedChannel";
    public static final String RTS_PTOGRAMMING_FIRST_CONFIG = "RTSProgrammingFirstConfig";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rts_programming_screen);

        actionBar = (CustomActionBar) findViewById(R.id.top_action_bar);
        actionBar.setNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
        actionBar.setListener(this);
        actionBar.setNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
        // Passing GONE takes the hiding branch, so all three progress indicators start hidden.
        setProgressBarVisibility(View.GONE);
        findViewById(R.id.progress_large).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes every touch on the overlay, so while it is visible, taps
                // do not reach the views beneath it.
                return true;
            }
        });

        ((TextView) findViewById(R.id.title)).setText(R.string.rts_programming_settings_title);
    }

    @Override
    protected void onStart() {
        SomfyLog.v(TAG, "on start " + mBound);
        super.onStart();
    }

    @Override
    protected void onStop() {
        SomfyLog.v(TAG, "on stop " + "isbound " + mBound);
        super.onStop();
    }

    @Override
    public void onServiceBounded() {
        Log.i(TAG, "on serviceConnected");
        mService.getConnectionManager().setSoftApMode(false);
        // The tag lookup stops a repeated service connection from adding a second copy of the
        // fragment.
        if (getSupportFragmentManager().findFragmentByTag(
                FragmentHolder.FragmentTags.RTSProgrammingFragment.name()) == null) {
            FragmentHolder.setContainer(R.id.rts_programming_fragment_holder);
            Bundle bundle = new Bundle();
            // Stores -1 when the intent carries no deviceId extra.
            bundle.putLong("deviceId", getIntent().getLongExtra("deviceId", -1));
            bundle.putString("ExtrasDeviceName", getIntent().getStringExtra("ExtrasDeviceName"));
            bundle.putBoolean("device_update_proxy_mode", getIntent().getBooleanExtra("device_update_proxy_mode", false));
            FragmentHolder.setFragment(RTSProgrammingActivity.this, bundle, FragmentHolder.FragmentTags.RTSProgrammingFragment, false, FragmentHolder.ActionType.replace, true);
        }
    }

    @Override
    public void setProgressBarVisibility(int visible) {
        // Only hiding touches the action bar spinner and the immediate layout;
        // setProgressBarVisibility(View.VISIBLE) shows just the large overlay and leaves those two
        // as they were.
        if(visible == View.GONE) {
            actionBar.setProgressBarVisibility(visible);
            findViewById(R.id.immediate_progress_layout).setVisibility(visible);
        }
        findViewById(R.id.progress_large).setVisibility(visible);
    }

    @Override
    public boolean isProgressBarVisible() {
        // isShown also needs every ancestor to be visible, so a hidden parent makes the overlay
        // count as not shown.
        return findViewById(R.id.progress_large).isShown() || actionBar.isProgressBarVisible();
    }

    @Override
    public void onBackBtnClicked() {
    }

    @Override
    public void onMenuBtnClicked() {
    }

    @Override
    public void setImmediateProgressBarVisibility(int visible) {
        // Unlike setProgressBarVisibility, this applies any value, showing as well as hiding, to
        // both the spinner and the immediate layout.
        actionBar.setProgressBarVisibility(visible);
        findViewById(R.id.immediate_progress_layout).setVisibility(visible);
    }

    @Override
    public void setNetworkConfigAlertVisible(boolean isShown) {

    }

    @Override
    public void setActionBarVisibility(int visibility) {
        // actionBar stays null until onCreate assigns it.
        if (actionBar != null) {
            actionBar.setVisibility(visibility);
        }
    }

    @Override
    public void setProgressBarVisibility(int resourceId, int visibility) {
    }
}
