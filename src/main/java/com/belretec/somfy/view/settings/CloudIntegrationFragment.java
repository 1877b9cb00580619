/*
 * Shows a short-lived activation code fetched from a cloud API, with a circular countdown of the
 * code's remaining lifetime in seconds. Once the view exists, device details built from the
 * configuration are uploaded on a background task, and half a second after that task finishes a
 * code is requested. The response's expires header sets the countdown maximum, and a handler ticks
 * the countdown once per second until it reaches the maximum, which requests a fresh code. A
 * shared message label shows status text, and both handler runnables are removed in onDestroy.
 */
package com.belretec.somfy.view.settings;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.wrtsi.WrtsiManager;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotRequestManager;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudIntegrationFragment extends SomfyFragments {

    private final static String TAG = "CloudIntegration";

    private CircleProgressView authCodeExpieryProgressView;
    private EditText tempActivationCodeTextView;
    private TextView messageToastTextView;

    /**
     * Created with the fragment and bound to the looper of the thread that constructs it, so its
     * posted runnables run on that thread and can touch views.
     */
    private Handler toastMessageDisplayHandler = new Handler();

    /**
     * Hides the message label; showMessageTextView posts it two seconds after each transient
     * message.
     */
    private Runnable toastMessageDisplayRunnable = new Runnable() {

        @Override
        public void run() {
            messageToastTextView.setVisibility(View.INVISIBLE);
        }

    };

    private Handler expieryProgressHandler = new Handler();

    /**
     * Countdown tick: adds one to the progress value, then either asks for a new code when the
     * value equals the maximum or reschedules itself in 1000 ms. With a maximum of 300, the 300th
     * tick requests the new code, and getActivationCode resets maximum and value to 0.
     */
    private Runnable expieryProgressRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "Current Time : " + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").format(System.currentTimeMillis()));
            authCodeExpieryProgressView.setValue(authCodeExpieryProgressView.getCurrentValue() + 1);
            if (authCodeExpieryProgressView.getCurrentValue() == authCodeExpieryProgressView.getMaxValue()) {
                getActivationCode();
            } else {
                expieryProgressHandler.postDelayed(expieryProgressRunnable, 1000);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_cloud_integration, null);

        authCodeExpieryProgressView = (CircleProgressView) parentView.findViewById(R.id.integration_expires_progressbar);

        tempActivationCodeTextView = (EditText) parentView.findViewById(R.id.integration_activation_code_text_view);

        messageToastTextView = (TextView) parentView.findViewById(R.id.integration_toast_message_text_view);

        // Manual refresh; getActivationCode cancels any pending countdown tick before it requests
        // again.
        parentView.findViewById(R.id.integration_get_new_activation_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivationCode();

            }
        });

        registerForContextMenu(tempActivationCodeTextView);
        // Selects the whole code and opens the context menu registered above; returning true
        // consumes the long click so no other long-click handling runs.
        tempActivationCodeTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((EditText) v).selectAll();
                getActivity().openContextMenu(v);
                return true;
            }
        });

        parentView.findViewById(R.id.alexa_setup_wizard_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHolder.onBackButtonClicked(getActivity(), false);
            }
        });

        parentView.findViewById(R.id.alexa_setup_wizard_help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the help page in whatever app handles ACTION_VIEW for the URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.vendor-help.example/en-us/blog/last-posts?tag=0AE33C3A-9E9F-52AB-1F100D13652EDBB7"));
                startActivity(intent);

            }
        });

        return parentView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the id matched in onContextItemSelected.
        menu.add(0, 1, 0, "Copy");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Returns true for every item id, so any selection counts as handled; only id 1 copies the
        // shown code and shows a transient confirmation.
        switch (item.getItemId()) {
            case 1:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", tempActivationCodeTextView.getText());
                clipboard.setPrimaryClip(clip);
                showMessageTextView("Activation Code copied");
                // Collapses the select-all made by the long click.
                tempActivationCodeTextView.setSelection(0);
                break;
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in onCreate because the sync updates the message label, which
        // exists only after onCreateView.
        syncDeviceInfoUsingIApi();
    }

    @Override
    public void onDestroy() {
        // Removing both runnables stops the countdown and the label-hiding from running on views
        // after the fragment is destroyed.
        super.onDestroy();
        if (toastMessageDisplayHandler != null) {
            toastMessageDisplayHandler.removeCallbacks(toastMessageDisplayRunnable);
        }
        if (expieryProgressHandler != null) {
            expieryProgressHandler.removeCallbacks(expieryProgressRunnable);
        }
    }

    /**
     * Builds a bearer header from the device auth token, cancels any pending tick, shows the
     * XXXXXX placeholder at 0 of 0 and makes the text unselectable, then enqueues the request.
     * Retrofit delivers the callback on the Android main thread, so it can update views directly.
     */
    private void getActivationCode() {
        SomfyLog.v(TAG, "getActivationCode Api Called ");
        String authTokenString = IotAuthManager.getDeviceAuthToken(getActivity(), getConfiguration() == null ? null : getConfiguration().getAllDevices(), null);
        String auth = "Bearer " + authTokenString;
        if (expieryProgressHandler != null) {
            expieryProgressHandler.removeCallbacks(expieryProgressRunnable);
        }
        authCodeExpieryProgressView.setMaxValue(0);
        authCodeExpieryProgressView.setValue(0);
        tempActivationCodeTextView.setText("XXXXXX");
        tempActivationCodeTextView.setTextIsSelectable(false);

        Call<String> getActivationCodeCall = IotRequestManager.getInstance().getTempToken(auth);
        getActivationCodeCall.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String expiresTimeStampString = response.headers().get("expires");
                String dateTimeStampString = response.headers().get("date");
                SomfyLog.d(TAG, "getActivationCode - onResponse - " + response.isSuccessful() + " expireTime : " + expiresTimeStampString
                        + " response : " + response.body());

                messageToastTextView.setVisibility(View.INVISIBLE);
                // A code counts as received only when both the expires header and a body are
                // present; anything else takes the error path even if the status was successful.
                if (expiresTimeStampString != null && response.body() != null) {
                    // The countdown length is the number of seconds from the device clock to the
                    // expires time.
                    long expierryTimeStamp = getExpierryTimeStamp(dateTimeStampString, expiresTimeStampString);
                    setAuthCodeExpieryProgreaaView(expierryTimeStamp, response.body());
                } else {
                    showMessageTextView("Error in getting Activation Code");
                    try {
                        SomfyLog.d(TAG, "getActivationCode - onResponse Error : " + response.errorBody().string() + " Error Code : " + response.code());
                    } catch (Exception e) {

                    }
                    // Restores the same placeholder state set before the request, so the countdown
                    // stays stopped until the user asks again.
                    authCodeExpieryProgressView.setMaxValue(0);
                    authCodeExpieryProgressView.setValue(0);
                    tempActivationCodeTextView.setText("XXXXXX");
                    tempActivationCodeTextView.setTextIsSelectable(false);
                    // On 401, IotAuthManager is asked to check the auth token status, but only
                    // when a configuration is loaded.
                    if (response.code() == 401) {
                        if(getConfiguration() != null){
                            IotAuthManager.checkIotAuthTokenStatus(getActivity(), getConfiguration() == null ? null : getConfiguration().getAllDevices(), null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                SomfyLog.e(TAG, "getActivationCode - onFailure - ", t);
                // Leaves the placeholder from before the request, and no countdown is scheduled,
                // so a new code comes only from the refresh button.
                showMessageTextView("Error in getting Activation Code");
            }
        });
    }

    /**
     * Shows a persistent status message, then on a background task builds a JSON array with one
     * entry per DeviceID, skipping devices for which WrtsiManager returns null, and sends it with
     * a synchronous execute(). Every exception is swallowed and null is returned, so onPostExecute
     * and the activation code request follow whether or not the sync worked.
     */
    private void syncDeviceInfoUsingIApi() {
        SomfyLog.v(TAG, "syncDeviceInfoUsingIApi Api Called ");
        showIntegrationMessageTextView("Requesting Activation code...");
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (getConfiguration() != null) {
                        JsonArray jsonArray = new JsonArray();
                        for (DeviceID deviceId : getConfiguration().getDeviceIDList()) {
                            Device device = getConfiguration().getSomfyRTXDevice(deviceId);
                            JsonObject jsonObject = WrtsiManager.getDeviceInfoJsonOnject(getConfiguration(), device);
                            if (jsonObject != null) {
                                jsonArray.add(jsonObject);
                            }
                        }
                        String authTokenString = IotAuthManager.getDeviceAuthToken(getActivity(), getConfiguration() == null ? null : getConfiguration().getAllDevices(), null);
                        String auth = "Bearer " + authTokenString;
                       SomfyLog.d(TAG,"syncDeviceInfoUsingIApi - Device Details : " + jsonArray);
                        Call<String> updateDeviceDetailsCall = IotRequestManager.getInstance().updateDeviceDetails(auth, jsonArray);
                        Response<String> response = updateDeviceDetailsCall.execute();
                        Log.d("DEBUG", "syncDeviceInfoUsingIApi - Response Success : " + response.body());
                        if (response.isSuccessful()) {
                            Log.d(TAG,"syncDeviceInfoUsingIApi - Response Success : " + response.body());
                            showIntegrationMessageTextView("Sync complete");
                        } else {
                            SomfyLog.d(TAG,"syncDeviceInfoUsingIApi - Response Error : " + response.errorBody().string());
                        }
                    }
                } catch (Exception e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // This handler is created in onPostExecute on the main thread; after 500 ms it
                // resets the status text and requests the code.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showIntegrationMessageTextView("Requesting Activation code...");

                        getActivationCode();

                    }
                }, 500);

            }
        };
        task.execute();
    }

    /**
     * Transient message: shown at once and hidden by toastMessageDisplayRunnable 2000 ms later.
     */
    private void showMessageTextView(String message) {
        messageToastTextView.setVisibility(View.VISIBLE);
        messageToastTextView.setText(message);
        toastMessageDisplayHandler.postDelayed(toastMessageDisplayRunnable, 2000);
    }

    /**
     * Persistent message: nothing is scheduled to hide it, so it stays until a response handler or
     * a transient message's timer hides the label.
     */
    private void showIntegrationMessageTextView(String message) {
        messageToastTextView.setVisibility(View.VISIBLE);
        messageToastTextView.setText(message);
    }

    /**
     * The maximum is the lifetime in seconds from getExpierryTimeStamp, so one tick per second
     * reaches it when the code expires. The first tick is posted 1000 ms later, and the code
     * becomes selectable for copying.
     */
    private void setAuthCodeExpieryProgreaaView(long timeStamp, String authcode) {
        authCodeExpieryProgressView.setMaxValue(timeStamp);
        authCodeExpieryProgressView.setValue(0);
        // strip surrounding quotes from the returned code
        if (!TextUtils.isEmpty(authcode)){
            // Removes every double quote, not only the outer pair, so a body of "A1B2" in quotes
            // becomes A1B2.
            authcode = authcode.replaceAll("\"","");
        }

        tempActivationCodeTextView.setText(authcode);
        expieryProgressHandler.postDelayed(expieryProgressRunnable, 1000);
        tempActivationCodeTextView.setTextIsSelectable(true);
    }

    /**
     * @param expires expiry time in "EEE, dd MMM yyyy HH:mm:ss zzz" format
     * @return seconds from now until the expiry time, 0 on error
     */
    private long getExpierryTimeStamp(String servertimeInString, String expires) {
        // Stays 0 when parsing fails; a past expiry gives a negative value.
        long secondsDiff = 0;

        // English formatting symbols let day and month names such as Mon or Jan parse whatever the
        // device language is.
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", new Locale(Locale.ENGLISH.toString(), Locale.US.toString()));
        // Uses the default locale and is only used to log the current time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

        SomfyLog.d(TAG, "getTimeStamp - data : " + expires + "  dateFormat : "
                + dateFormat.format(System.currentTimeMillis()));

        try {
            Date currentDate = new Date();
            Date formatedExpireTime = timeFormat.parse(expires);
            long diff = formatedExpireTime.getTime() - currentDate.getTime();
            // Truncates toward zero: an expiry 300,500 ms ahead gives 300 seconds.
            secondsDiff = TimeUnit.MILLISECONDS.toSeconds(diff);
            SomfyLog.d(TAG, "Expires - data : " + timeFormat.format(formatedExpireTime) + " current Date : " + timeFormat.format(currentDate)
                    + " seconds diff : " + secondsDiff + " time Diff : " + diff);

        } catch (Exception e) {
            SomfyLog.e(TAG, "getExpierryTimeStamp - Error ", e);
        }
        return secondsDiff;
    }

    /**
     * Casts the host activity to Home, switches the action bar to the back type and sets the cloud
     * integration title.
     */
    @Override
    protected void onResumeFocus() {

        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
        ((Home) getActivity()).setTitle(R.string.cloud_integration);
    }

    @Override
    protected void onServiceBounded() {

    }

    @Override
    protected void showMoveBackConfirmAlert() {

    }

    /**
     * Allows moving back to the previous fragment at any time.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
        return true;
    }
}
