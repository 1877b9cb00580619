/*
 * Shows the PIN stored in default shared preferences, takes a new PIN from an EditText and, after
 * validation, asks for confirmation in a dialog whose answer comes back through onClick. A
 * confirmed PIN is passed to the Home activity's changeMobilePin; a declined one clears the field.
 * A separate link builds a styled share message holding the current PIN and an app store link, and
 * sends it through a chooser. currentPin is read in onCreateView and used by the validation, the
 * share message and its subject, so it reflects the stored value at the time the view was created.
 */
package com.belretec.somfy.view.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.URLNoUnderlineSpan;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Implementing OnDialogButtonClick lets the confirmation dialog report its button press back to
 * onClick with the request code and the pending PIN.
 */
public class UpdateMobilePinFragment extends SomfyFragments implements AlertDialog.OnDialogButtonClick {
    private static final String ALERT_TAG = "Alert_Dialog";
    public static final String ARGS_UPDATE_MOBILE_PIN_KEY = "Update_Mobile_Pin";
    public static final String ARGS_NEW_PIN_KEY = "NewMobilePin";
    /**
     * Kept so onClick can find and clear the PIN field.
     */
    private View view = null;
    /**
     * Read from the "device_pin" preference; 0 when nothing is stored.
     */
    private int currentPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mobile_pin_update, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentPin = prefs.getInt("device_pin", 0);
        TextView tView = (TextView) view.findViewById(R.id.current_pin);
        // The displayed PIN is read again from the same key, so it matches currentPin; an empty ""
        // prefix turns the int into text.
        tView.setText("" +  prefs.getInt("device_pin", 0));

        ((EditText) view.findViewById(R.id.change_pin)).setOnEditorActionListener(actionListener);

        view.findViewById(R.id.share_my_link_txt).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareMyLink();

            }
        });
        return view;
    }

    /**
     * Builds the message from seven string resources appended in order plus the store address, and
     * gives each appended range its own spans: bold intro, normal body, a centred link section,
     * the raw address, the PIN line and a closing part aligned to the opposite side.
     */
    private void shareMyLink() {
        String appName = getString(R.string.app_name);
        getString(R.string.app_desc);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String text = null;
        String packageUrl = null;
        int startLength, endLength;
        int defaultMsgSize = getResources().getInteger(R.integer.share_mylik_msg_txt_size);

        text = getString(R.string.share_mylink_txt_1);
        // The builder length before and after each append bounds the span range; appending 10
        // characters to an empty builder gives the range 0 to 10, and the next section starts at
        // 10.
        startLength = ssb.length();
        ssb.append(text);
        endLength = ssb.length();
        ssb.setSpan(new StyleSpan(Typeface.BOLD), startLength, endLength, 0);
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), startLength, endLength, 0);
        // The true argument makes the size a dp value rather than pixels.
        ssb.setSpan(new AbsoluteSizeSpan(defaultMsgSize, true), startLength, endLength, 0);

        text = getString(R.string.share_mylink_txt_2);
        startLength = ssb.length();
        ssb.append(text);
        endLength = ssb.length();
        ssb.setSpan(new StyleSpan(Typeface.NORMAL), startLength, endLength, 0);
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), startLength, endLength, 0);
        ssb.setSpan(new AbsoluteSizeSpan(defaultMsgSize, true), startLength, endLength, 0);

        // The store listing linked depends on whether isSimu accepts the running package name.
        if (SomfyApplication.isSimu(getActivity().getPackageName())) {
            packageUrl = "https://play.google.com/store/apps/details?id=com.simu.livein";
        } else {
            packageUrl = "https://play.google.com/store/apps/details?id=com.belretec.somfy";
        }
        text = getString(R.string.share_mylink_txt_3);
        startLength = ssb.length();
        ssb.append(text);
        endLength = ssb.length();
        ssb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), startLength, endLength, 0);
        ssb.setSpan(new AbsoluteSizeSpan(getResources().getInteger(R.integer.share_mylik_msg_link_txt_size), true), startLength, endLength, 0);
        // This span attaches the chosen store address to the link section's text.
        ssb.setSpan(new URLNoUnderlineSpan(packageUrl), startLength, endLength, 0);
        ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), startLength, endLength, 0);
        ssb.setSpan(new BackgroundColorSpan(Color.GREEN), startLength, endLength, 0);
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#f6891f")), startLength, endLength, 0);
        ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), startLength, endLength, 0);


        // The address itself is also appended as plain black text, followed by a blank line.
        text = packageUrl + "\n\n";
        startLength = ssb.length();
        ssb.append(text);
        endLength = ssb.length();
        ssb.setSpan(new StyleSpan(Typeface.NORMAL), startLength, endLength, 0);
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), startLength, endLength, 0);
        ssb.setSpan(new AbsoluteSizeSpan(defaultMsgSize, true), startLength, endLength, 0);

        text = getString(R.string.share_mylink_txt_4);
        startLength = ssb.length();
        ssb.append(text);
        endLength = ssb.length();
        ssb.setSpan(new StyleSpan(Typeface.NORMAL), startLength, endLength, 0);
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), startLength, endLength, 0);
        ssb.setSpan(new AbsoluteSizeSpan(defaultMsgSize, true), startLength, endLength, 0);

        // The current PIN is formatted into the fifth string as text.
        text = getString(R.string.share_mylink_txt_5, "" + currentPin);
        startLength = ssb.length();
        ssb.append(text);
        endLength = ssb.length();
        ssb.setSpan(new StyleSpan(Typeface.NORMAL), startLength, endLength, 0);
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), startLength, endLength, 0);
        ssb.setSpan(new AbsoluteSizeSpan(defaultMsgSize, true), startLength, endLength, 0);

        text = getString(R.string.share_mylink_txt_6);
        startLength = ssb.length();
        ssb.append(text);
        endLength = ssb.length();
        ssb.setSpan(new StyleSpan(Typeface.NORMAL), startLength, endLength, 0);
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), startLength, endLength, 0);
        ssb.setSpan(new AbsoluteSizeSpan(defaultMsgSize, true), startLength, endLength, 0);

        text = getString(R.string.share_mylink_txt_7);
        startLength = ssb.length();
        ssb.append(text);
        endLength = ssb.length();
        ssb.setSpan(new StyleSpan(Typeface.NORMAL), startLength, endLength, 0);
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), startLength, endLength, 0);
        ssb.setSpan(new AbsoluteSizeSpan(defaultMsgSize, true), startLength, endLength, 0);
        // The last section is aligned to the opposite side of the text direction.
        ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), startLength, endLength, 0);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        // The subject also carries the current PIN, passed as an int to the format string.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_mylink_email_subject, currentPin));
        // The spannable builder is passed as a CharSequence extra, so its spans go with the text.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ssb);
        // The chooser lets the user pick the app that sends the message, titled with the app name.
        startActivity(Intent.createChooser(emailIntent, "Share " + appName));
    }


    /**
     * Reacts only to the search, done, go and send IME actions; any other action returns false
     * without validating.
     */
    TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND) {
                EditText editText = (EditText) getView().findViewById(R.id.change_pin);

                // Validation alert
                try {
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // parseInt throws on empty text, non-digits or a value outside the int range;
                    // the exception is caught and the generic error alert below is shown.
                    int newPin = Integer.parseInt(editText.getText().toString());
                    // Entering the current PIN only shows an "already exists" alert and hides the
                    // keyboard. Otherwise only values from 1000 to 9999 are accepted, so "0123"
                    // parses to 123 and ends at the error alert.
                    if (newPin == currentPin) {
                        new AlertDialog.Builder().setTitle(R.string.already_exist_alert_title).setMessage(R.string.already_exist_alert)
                                .setPositiveButton(R.string.ok).show(getChildFragmentManager(), ALERT_TAG);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        return true;
                    }
                    else if (newPin > 999 && newPin < 10000) {
                        // Display confirm alert
                        boolean isAlexaLoggedIn;
                        // A valid session from the service's manager chooses the alternative
                        // confirmation message; a missing service counts as no session.
                        if (getService() != null && getService().getWrtsiManager().isSessionValid()) {
                            isAlexaLoggedIn = true;
                        } else {
                            isAlexaLoggedIn = false;
                        }
                        // The request code and new PIN travel with the dialog and come back in
                        // onClick as alertTag and OtherValue.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Utils.CHANGE_PIN_ALERT_REQ_CODE, newPin);
                        builder.setMessage(isAlexaLoggedIn ? getString(R.string.change_pin_confirm_alert_alexa_login, newPin) : getString(R.string.change_pin_confirm_alert, newPin))
                                .setNegativeButton(R.string.cancel, 3).setPositiveButton(R.string.done).setDefaultStyle(false)
                                .show(getChildFragmentManager(), ALERT_TAG);
                        // Hide Keypad
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        // Returning true marks the editor action as handled.
                        return true;
                    }
                } catch (Exception e) {
                }

                // Reached for unparsable input, an out-of-range value, or any exception raised
                // while the confirmation was being shown.
                new AlertDialog.Builder().setTitle(R.string.error).setMessage(R.string.error_alert_msg).setPositiveButton(R.string.ok)
                        .show(getChildFragmentManager(), ALERT_TAG);
            }
            // False lets the default editor action handling continue, including after the error
            // alert.
            return false;
        }
    };

    /**
     * Unlike the other settings screens here, this one shows the menu navigation type.
     */
    @Override
    protected void onResumeFocus() {
        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
        ((Home) getActivity()).setTitle(R.string.pin);
    }

    /**
     * Confirm Mobile Pin change dialog response
     */
    @Override
    public void onClick(int alertTag, int which, long OtherValue) {
        // Only answers to the change-PIN confirmation are handled; other alert codes are ignored.
        if (alertTag == Utils.CHANGE_PIN_ALERT_REQ_CODE) {
            // which 0 applies the PIN held in OtherValue, narrowed back to int; any other button
            // clears the input.
            if (which == 0) {
                ((Home) getActivity()).changeMobilePin((int) OtherValue);
            } else {
                // Reset EditText
                EditText editText = (EditText) view.findViewById(R.id.change_pin);
                // Clearing the field lets the user type a different PIN.
                editText.setText("");
            }
        }
    }
    @Override
    protected void showMoveBackConfirmAlert()  {
        // DO Nothing
    }
    @Override
    protected boolean canMoveToPreviousFragment() {
        // This screen allows moving back to the previous fragment.
        return true;
    }
	@Override
	protected void onServiceBounded() {
	}


}
