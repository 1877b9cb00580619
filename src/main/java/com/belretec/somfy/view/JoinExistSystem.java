/*
 * Runs the screen where the user enters a device PIN to join an existing system. onDoneBtnClicked
 * accepts only a four-digit number and shows a confirmation dialog with request code 9; any other
 * input gets an error alert. When that dialog is answered, onClick either stores the PIN, clears
 * the configuration database and live data through the bound service and starts Home in join mode,
 * or closes the screen. The static joinExistActivityContext points at the instance from onCreate
 * until onDestroy.
 */
package com.belretec.somfy.view;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;

public class JoinExistSystem extends ServiceBoundedFragmentActivity implements ProgressShowable, com.belretec.somfy.view.AlertDialog.OnDialogButtonClick {

    /**
     * Intent extra key that is set to true on the Home intent once joining is confirmed.
     */
    public static final String EXTRAS_ENABLE_JOIN_EXIST_SYSTEM = "EnableJoinExistSystem";
    private static final String TAG = "JoinExistingSystem";
    /**
     * Set in onCreate and cleared in onDestroy so other code can reach the running screen.
     */
    public static JoinExistSystem joinExistActivityContext;
    private LinearLayout join_exist_btm_lyt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        joinExistActivityContext = this;
        setContentView(R.layout.join_exist_mylink);
        // The tablet layout replaces the phone layout, so every later findViewById resolves
        // against whichever layout was set last.
        if (SomfyApplication.IS_TABLET) {
            setContentView(R.layout.join_exist_mylink_tablet);
        }

        join_exist_btm_lyt = (LinearLayout) findViewById(R.id.join_exist_btm_lyt);

        // Only the phone layout gets its title set here.
        if (!SomfyApplication.IS_TABLET)
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.setup_wiz_txt));

        ((EditText) findViewById(R.id.join_exist_device_pin_txt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Pixel_Issue", "JoinExistSystem - onClick " + " View : " + view);
            }
        });
        ((EditText) findViewById(R.id.join_exist_device_pin_txt)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocusedVal) {
                Log.d("Pixel_Issue", "JoinExistSystem - onFocusChange " + " View : " + view + " hasFocus : " + isFocusedVal);
            }
        });

        // Tapping anywhere on the background hides the keypad.
        findViewById(R.id.join_existing_system_main_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeypad(v);
            }
        });

    }

    @Override
    protected void onPause() {
        // Clears the PIN field whenever the screen is paused, so a PIN is not shown again on
        // return.
        super.onPause();
        ((EditText) findViewById(R.id.join_exist_device_pin_txt)).setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onCancelBtnClicked(View v) {
        finish();
    }

    public void onDoneBtnClicked(View v) {
        try {
            PreferenceManager.getDefaultSharedPreferences(this);
            // Empty or non-numeric text makes parseInt throw, and the catch leads to the error
            // alert; "0123" parses to 123 and is rejected, while "1234" is accepted.
            int devicePin = Integer.parseInt(((EditText) findViewById(R.id.join_exist_device_pin_txt)).getText().toString());
            // Only a four-digit PIN is accepted; anything else falls through to the error alert
            if (devicePin > 999 && devicePin < 10000) {
                // Request code 9 is the value onClick checks for, and the PIN is handed to the
                // builder so onClick can read it back as value.
                new AlertDialog.Builder(9, devicePin).setTitle(R.string.message)
                        .setMessage(getString(R.string.confirm_alert_msg, devicePin))
                        .setPositiveButton(R.string.ok).setNegativeButton(R.string.cancel).show(getSupportFragmentManager(), "JoinExistAlertTag");
                // Returning here skips the error alert below.
                return;
            }
        } catch (Exception ex) {
        }
        new AlertDialog.Builder().setTitle(R.string.message)
                .setMessage(R.string.error_alert_msg)
                .setPositiveButton(R.string.ok).show(getSupportFragmentManager(), "JoinExistAlertTag");
    }

    @Override
    public void onClick(int requestCode, int button, long value) {
        // Dialogs with any other request code are ignored.
        if (requestCode == 9) {
            // Confirmed: store the PIN, reset local data and open Home in join mode
            if (button == 0) {
                android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // commit writes synchronously, so the PIN is saved before the data is cleared and
                // Home starts; a four-digit PIN fits the int cast.
                edit.putInt("device_pin", (int) value).commit();
                this.getService().getConfiguration().clearDB();
                this.getService().getWrtsiEvidence().clearLiveData();

                Intent joinExistSystem = new Intent(JoinExistSystem.this, Home.class);
                joinExistSystem.putExtra(EXTRAS_ENABLE_JOIN_EXIST_SYSTEM, true);
                startActivity(joinExistSystem);
            } else {
                // Any button other than 0 closes the screen without saving.
                finish();
            }
        }
    }

    /**
     * Nothing needs to run once the service is bound.
     */
    @Override
    public void onServiceBounded() {

    }

    @Override
    public void setProgressBarVisibility(int visible) {
        // Takes a View visibility constant such as VISIBLE or GONE.
        findViewById(R.id.progressBar).setVisibility(visible);
    }


    /**
     * The progress type is not handled, so this call does nothing.
     */
    @Override
    public void setProgressBarVisibility(int visible, int progressType) {

    }

    @Override
    public boolean isProgressBarVisible() {
        // isShown is true only when the bar and all of its ancestors are visible.
        return findViewById(R.id.progressBar).isShown();
    }

    @Override
    public void setImmediateProgressBarVisibility(int visible) {

    }

    @Override
    public void setNetworkConfigAlertVisible(boolean b) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        joinExistActivityContext = null;

    }
}
