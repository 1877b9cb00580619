/*
 * Shows a modal, non-cancelable alert as a DialogFragment whose whole configuration travels in its
 * arguments Bundle, filled in by the nested Builder and read back during creation. When the
 * default-style flag is true, onCreateDialog builds a platform AlertDialog from a shared layout
 * with up to three buttons. When it is false, onCreateDialog returns a bare transparent window and
 * onCreateView inflates the content: a review prompt, a firmware reminder, or a generic layout
 * whose custom buttons are handled by onClick. Button presses are reported with the request code
 * and a which value of 0, 1 or 2, to a listener set through the Builder or found on the parent
 * fragment or activity.
 */
package com.belretec.somfy.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.service.ISupportService;
import com.belretec.somfy.view.commonActivities.IServiceBoundedActivity;
import com.belretec.somfy.view.components.CustomButton;

/**
 * <p>
 * Usage:-
 * </p>
 *
 * <pre>
 *      new AlertDialog.Builder()
 *          .setReqCode(reqCode)
 *          .setTitle(R.string.alert_dialog_title) // for integer type
 *          .setTitle("title"); //for string type
 *          .setMessage(R.string.alert_dialog_msg)
 *          .setPositiveButton(R.string.alert_dialog_positive) //resource
 *          .setPositiveButton(R.string.alert_dialog_positive, buttonType)
 *          .setNegativeButton(R.string.alert_dialog_negative)
 *          .setNegativeButton(R.string.alert_dialog_negative, buttonType)
 *          .setEditTextValue("0001")
 *          .setButtonClickListener(listener)
 *          .setType(AlertDialog.TYPE_ERROR)
 *          .setTargetFragment(fragment, reqCode)
 *          .show(fm, tag);
 *
 *
 *          .setNeutralButton(int)
 *          .setButtonClickListener() // listener to be notified when button is clicked.
 *          .setType(int) // can be one of TYPE_* values.
 *          .show(fm, tag);
 *
 *          //To Dismiss dialog
 *          dismissDialog()
 *
 *          //check whether the alert dialog is shown
 *          isDialogShown()
 *  </pre>
 * <p>
 * A representation to show alerts dialog. Can be used to show message or
 * choices. {@link AlertDialog} supports two choices, one positive and one
 * negative. If needed it supports one neutral button also.
 *
 *         <p/>
 *         {@code fm} any {@link FragmentManager} such as
 *         getSupportFragmentManager().
 *         <p/>
 */
public class AlertDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Values stored under EXTRA_TYPE_KEY. Only TYPE_PROGRESS and TYPE_EDIT_TEXT change the layout
     * in either creation path; TYPE_ERROR, TYPE_CONFIRMATION and TYPE_MESSAGE all take the plain
     * message branch.
     */
    public static final int TYPE_ERROR = 0x0001;

    public static final int TYPE_CONFIRMATION = 0x0002;

    public static final int TYPE_EDIT_TEXT = 0x0003;

    public static final int TYPE_PROGRESS = 0x0004;

    /**
     * Used as the fallback whenever no type was set through the Builder.
     */
    public static final int TYPE_MESSAGE = 0x0000;

    public static final String TAG = "AlertDialog";

    /**
     * Keys of the arguments Bundle, written by the Builder and read back in onCreate,
     * onCreateDialog, onCreateView and onResume. Fragment arguments are kept across recreation, so
     * everything the dialog shows must be stored under one of these keys.
     */
    public static final String EXTRA_TITLE_ID = "titleID";

    public static final String EXTRA_MSG_ID = "msgID";

    public static final String EXTRA_POSITIVE_ID = "positiveID";

    public static final String EXTRA_NEGATIVE_ID = "negativeID";

    public static final String EXTRA_POSITIVE_TYPE = "positiveButtonType";

    public static final String EXTRA_NEGATIVE_TYPE = "negativeButtonType";

    public static final String EXTRA_NEUTRAL_ID = "neutralID";

    public static final String EXTRA_TYPE_KEY = "extraType";

    public static final String EXTRA_REQUEST_KEY = "extraReqCode";

    public static final String EXTRA_TARGET_KEY = "extraTargetCode";

    /**
     * Text counterparts of the title and message resource ids. Each Builder setter removes the
     * other key, so only the last setter called for a title or message takes effect.
     */
    public static final String EXTRA_MSG_TEXT = "msgText";

    public static final String EXTRA_TITLE_TEXT = "titleText";

    /**
     * This flag and the firmware-reminder flag select a dedicated layout in onCreateView. That
     * method only runs this branch when the default style is off, and both setters turn the
     * default style off.
     */
    public static final String EXTRA_APP_REVIEW_ALERT = "extraAppReviewAlert";

    public static final String EXTRA_APP_FIRMWARE_REMINDER_ALERT = "extraAppFirmwareReminderAlert";

    public static final String EXTRA_LINKABLE_MESSAGE_TXT = "extraLinkableMessageTxt";

    /**
     * Holds the initial edit-field text, already left-padded to four characters by
     * setEditTextValue.
     */
    public static final String EXTRA_EditText_KEY = "extraEditText";

    /**
     * True selects the platform AlertDialog built in onCreateDialog; false selects content
     * inflated in onCreateView. Both Builder constructors start with true.
     */
    public static final String EXTRA_DIALOG_DEFAULT_STYLE = "extraDialogDefaultStyle";

    /**
     * Copied from the arguments during dialog or view creation and read again by onClick; before
     * creation it is 0, which equals TYPE_MESSAGE.
     */
    int type;

    /**
     * Passed back unchanged as the third argument of OnDialogButtonClick.onClick so the receiver
     * can tell which item the dialog was about.
     */
    long targetId;

    /**
     * Reported as reqCode in every button callback, so one listener can serve several dialogs.
     */
    int requestCode;

    /**
     * When set, the positive and negative buttons of the default-style dialog report to this
     * listener instead of listener.
     */
    private OnEditableDialogButtonClick editableDialogListener;

    OnDialogButtonClick listener;

    /**
     * Consulted only in onClick, for the positive button of an edit-text dialog, when no editable
     * listener is set.
     */
    OnEditTextChangedListener editListener;

    /**
     * Assigned only in the TYPE_EDIT_TEXT branch of onCreateView; onClick reads it only when type
     * is TYPE_EDIT_TEXT.
     */
    EditText editText;

    /**
     * Its checked id is passed as securityType to the editable listener from onClick; it is looked
     * up in the same branch as editText.
     */
    RadioGroup wifiSecurityRadio;

    /**
     * Collects settings into a Bundle; every setter returns this so calls can be chained, and show
     * creates and shows a new AlertDialog from them.
     */
    public static class Builder {
        /**
         * The most recent fragment created by show, kept so that dismiss can close it.
         */
        AlertDialog dialog;
        Bundle args = new Bundle();
        Fragment targetFragment;
        private OnEditableDialogButtonClick editableDialogListener;

        private OnDialogButtonClick listener;

        /**
         * Without a request code the dialog reports reqCode 0 and targetId 0, the defaults used
         * when reading the arguments.
         */
        public Builder() {
            args.putBoolean(EXTRA_DIALOG_DEFAULT_STYLE, true);
        }

        /**
         * Stores the request code and target id up front; the same keys can still be overwritten
         * by setReqCode, setTargetId or setFirmwareReminderAlert.
         */
        public Builder(int reqCode, long targetId) {
            args.putInt(EXTRA_REQUEST_KEY, reqCode);
            args.putLong(EXTRA_TARGET_KEY, targetId);
            args.putBoolean(EXTRA_DIALOG_DEFAULT_STYLE, true);
        }

        public Builder setTitle(int titleId) {
            args.putInt(EXTRA_TITLE_ID, titleId);
            args.remove(EXTRA_TITLE_TEXT);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString(EXTRA_TITLE_TEXT, title);
            args.remove(EXTRA_TITLE_ID);
            return this;
        }

        public Builder setMessage(int messageId) {
            args.putInt(EXTRA_MSG_ID, messageId);
            args.remove(EXTRA_MSG_TEXT);
            return this;
        }

        public Builder setMessage(String message) {
            args.putString(EXTRA_MSG_TEXT, message);
            args.remove(EXTRA_MSG_ID);
            return this;
        }

        /**
         * Uses button type 0. A button id of 0 is treated as no button by both creation paths, so
         * pass a real string resource id.
         */
        public Builder setPositiveButton(int buttonId) {
            return setPositiveButton(buttonId, 0);
        }

        /**
         * The button type is only used by the custom-style layout, where it is passed to
         * CustomButton.changeButtonBackground; the platform dialog ignores it.
         */
        public Builder setPositiveButton(int buttonId, int buttonType) {
            args.putInt(EXTRA_POSITIVE_ID, buttonId);
            args.putInt(EXTRA_POSITIVE_TYPE, buttonType);
            return this;
        }

        public Builder setNegativeButton(int buttonId) {
            return setNegativeButton(buttonId, 0);
        }

        public Builder setNegativeButton(int buttonId, int buttonType) {
            args.putInt(EXTRA_NEGATIVE_ID, buttonId);
            args.putInt(EXTRA_NEGATIVE_TYPE, buttonType);
            return this;
        }

        /**
         * Expects one of the TYPE_ constants; any other value is shown like TYPE_MESSAGE.
         */
        public Builder setType(int type) {
            args.putInt(EXTRA_TYPE_KEY, type);
            return this;
        }

        public Builder setReqCode(int reqCode) {
            args.putInt(EXTRA_REQUEST_KEY, reqCode);
            return this;
        }

        public Builder setTargetId(int targetId) {
            // Stored as long because the dialog reads it with getLong
            args.putLong(EXTRA_TARGET_KEY, targetId);
            return this;
        }

        /**
         * Makes links inside the message respond to taps. Only onCreateDialog reads this flag, so
         * it has no effect with the default style turned off.
         */
        public Builder setLinkableMessageTxt() {
            args.putBoolean(EXTRA_LINKABLE_MESSAGE_TXT, true);
            return this;
        }

        /**
         * Left-pads the text with zeros to at least four characters: "7" becomes "0007" and
         * "12345" is kept as is.
         */
        public Builder setEditTextValue(String editableTxt) {
            StringBuilder stringBuilder = new StringBuilder(editableTxt);
            int length = editableTxt.length();
            // Each pass adds one leading zero until the length reaches 4, so a two-character input
            // gets exactly two zeros.
            while (length < 4) {
                stringBuilder.insert(0, '0');
                length++;
            }
            args.putString(EXTRA_EditText_KEY, stringBuilder.toString());
            return this;
        }

        /**
         * Kept until show, which registers it as the dialog's target fragment.
         */
        public Builder setTargetFragment(Fragment targetFragment, int reqCode) {
            this.targetFragment = targetFragment;
            return this;
        }

        public Builder setEditableAlertButtonClickListener(
                OnEditableDialogButtonClick listener) {
            this.editableDialogListener = listener;
            return this;
        }

        public Builder setButtonClickListener(OnDialogButtonClick listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Returns false instead of crashing when the FragmentManager throws IllegalStateException,
         * such as when the host's state has already been saved; each call creates a new fragment.
         */
        public boolean show(FragmentManager fm, String tag) {
            try {
                dialog = new AlertDialog();
                dialog.setArguments(args);
                // The editable listener is only set when present, while listener is always
                // assigned; a null listener makes the creation methods look for one on the parent
                // fragment or activity.
                if (editableDialogListener != null)
                    dialog.setEditableDialogButtonClickListener(editableDialogListener);
                dialog.setDialogButtonClickListener(listener);
                if (targetFragment != null)
                    dialog.setTargetFragment(targetFragment, 1);
                // Back presses do not close the dialog, so only its buttons, dismiss or
                // dismissDialog can remove it.
                dialog.setCancelable(false);
                dialog.show(fm, tag);
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Passing false routes creation through onCreateView's generic layout unless a review or
         * firmware flag is also set.
         */
        public Builder setDefaultStyle(boolean value) {
            args.putBoolean(EXTRA_DIALOG_DEFAULT_STYLE, value);
            return this;
        }

        /**
         * Rendered only by the default-style dialog; its click always goes to listener with which
         * 2, never to the editable listener.
         */
        public Builder setNeutralButton(int buttonId) {
            args.putInt(EXTRA_NEUTRAL_ID, buttonId);
            return this;
        }

        /**
         * Dismisses the dialog shown by this builder, if any.
         */
        public void dismiss() {
            // Failures from dismissing, for example after the host is gone, are swallowed so
            // callers need no state checks.
            try {
                if (dialog != null) dialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Forces the custom style because only onCreateView builds the review layout.
         */
        public Builder setAppReviewAlert() {
            args.putBoolean(EXTRA_APP_REVIEW_ALERT, true);
            args.putBoolean(EXTRA_DIALOG_DEFAULT_STYLE, false);
            return this;
        }

        /**
         * Also overwrites the request code with a fixed value that the OK button reports; a later
         * setReqCode call would replace it.
         */
        public Builder setFirmwareReminderAlert() {
            args.putBoolean(EXTRA_APP_FIRMWARE_REMINDER_ALERT, true);
            args.putBoolean(EXTRA_DIALOG_DEFAULT_STYLE, false);
            args.putInt(EXTRA_REQUEST_KEY, 22);
            return this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args2 = getArguments();
        // Expects arguments to be set, as Builder.show does. The custom style keeps the
        // DialogFragment's default theme.
        if (args2.getBoolean(EXTRA_DIALOG_DEFAULT_STYLE)) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
        }
    }

    public void setEditableDialogButtonClickListener(OnEditableDialogButtonClick listener) {
        this.editableDialogListener = listener;
    }

    public void setDialogButtonClickListener(OnDialogButtonClick listener) {
        this.listener = listener;
    }

    //Invoked when the dialog is created
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Default style: builds a platform AlertDialog around the inflated dialog layout.
        // Otherwise returns a plain window, and the content comes from onCreateView.
        final Bundle args = getArguments();

        if (args.getBoolean(EXTRA_DIALOG_DEFAULT_STYLE)) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

            // Listeners given to the Builder live only in fields, not in the arguments, so a
            // fragment recreated by the system starts with none. The parent fragment is checked
            // first, then the activity.
            if (listener == null) {
                if (getParentFragment() instanceof OnDialogButtonClick) {
                    listener = (OnDialogButtonClick) getParentFragment();
                } else if (getActivity() instanceof OnDialogButtonClick) {
                    listener = (OnDialogButtonClick) getActivity();
                }
            }

            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_lyt, null);
            // A title resource id wins over title text; with neither set, the title view is
            // hidden.
            int id = args.getInt(EXTRA_TITLE_ID, 0);

            if (id != 0) {
                ((TextView) dialogView.findViewById(R.id.title)).setText(id);
            } else {
                if (args.getString(EXTRA_TITLE_TEXT) == null) {
                    ((TextView) dialogView.findViewById(R.id.title)).setVisibility(View.GONE);
                } else
                    ((TextView) dialogView.findViewById(R.id.title)).setText(args.getString(EXTRA_TITLE_TEXT));
            }

            // Message text is never hidden; with no id and no text it is set to null and shows
            // empty.
            id = args.getInt(EXTRA_MSG_ID, 0);
            if (id != 0) {
                ((TextView) dialogView.findViewById(R.id.message)).setText(id);
            } else {
                ((TextView) dialogView.findViewById(R.id.message)).setText(args.getString(EXTRA_MSG_TEXT));
            }

            if (args.getBoolean(EXTRA_LINKABLE_MESSAGE_TXT, false)) {
                ((TextView) dialogView.findViewById(R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Stored in fields because the button callbacks below read them when clicked, after
            // this method has returned.
            requestCode = args.getInt(EXTRA_REQUEST_KEY, 0);
            targetId = args.getLong(EXTRA_TARGET_KEY, 0);
            // The positive button reports which 0. The editable listener gets the edit field's
            // current text and always a securityType of 0 in this path.
            final int positiveId = args.getInt(EXTRA_POSITIVE_ID, 0);
            if (positiveId != 0) {
                builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editableDialogListener != null) {
                            hideKeyboard();
                            editableDialogListener.onClick(requestCode, 0, ((EditText) dialogView.findViewById(R.id.alert_edit_txt)).getText().toString(), 0);
                        } else {
                            if (listener != null)
                                listener.onClick(requestCode, 0, targetId);
                        }
                    }
                });
            }
            // The negative button reports which 1; the editable listener gets null text here.
            final int negativeId = args.getInt(EXTRA_NEGATIVE_ID, 0);
            if (negativeId != 0) {
                builder.setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editableDialogListener != null) {
                            hideKeyboard();
                            editableDialogListener.onClick(requestCode, 1, null, 0);
                        } else {
                            if (listener != null)
                                listener.onClick(requestCode, 1, targetId);
                        }
                    }
                });
            }

            // The neutral button reports which 2 to listener only.
            final int neutralId = args.getInt(EXTRA_NEUTRAL_ID, 0);
            if (neutralId != 0) {
                builder.setNeutralButton(neutralId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onClick(requestCode, 2, targetId);
                    }
                });
            }

            //Set the view
            dialogView.findViewById(R.id.dialog_progress_bar).setVisibility(View.GONE);
            // Both optional views start hidden so that only the one matching the type becomes
            // visible.
            dialogView.findViewById(R.id.alert_edit_txt).setVisibility(View.GONE);

            // Only progress and edit-text types reveal an extra view; every other type shows just
            // title, message and buttons.
            type = args.getInt(EXTRA_TYPE_KEY, TYPE_MESSAGE);
            if (type == TYPE_PROGRESS) {
                dialogView.findViewById(R.id.dialog_progress_bar).setVisibility(View.VISIBLE);
            } else if (type == TYPE_EDIT_TEXT) {
                dialogView.findViewById(R.id.alert_edit_txt).setVisibility(View.VISIBLE);
                ((EditText) dialogView.findViewById(R.id.alert_edit_txt)).setText(args.getString(EXTRA_EditText_KEY));
            }
            builder.setView(dialogView);

            // The buttons do not exist yet at this point; the show listener below styles them.
            final android.app.AlertDialog dialog = builder.create();

            // Positive button is enabled only while the edit text is not empty
            if (type == TYPE_EDIT_TEXT) {
                ((EditText) dialogView.findViewById(R.id.alert_edit_txt))
                        .addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            // Keeps the positive button enabled only while the field holds at
                            // least one character. The initial state is set in onShow.
                            @Override
                            public void afterTextChanged(Editable s) {
                                ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                                        .setEnabled(s.length() > 0);
                            }
                        });
            }

            // A platform AlertDialog creates its buttons only once it is shown. That is why button
            // styling and the initial state of the edit-text positive button happen here
            // rather than right after create().
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        // The text size comes from an integer resource; the padding values are in
                        // pixels, as setPadding expects.
                        int size = getResources().getInteger(R.integer.dialog_btn_txt_size);
                        if (positiveId != 0) {
                            Button b = ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                            // Layout params can be null before layout, so the height is only
                            // changed when they exist.
                            if (b.getLayoutParams() != null) b.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            b.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "SansFont/SomfySans-Bold.ttf"));
                            b.setTextSize(size);
                            b.setPadding(0, 15, 0, 15);

                            // Sets the starting state that the text watcher then keeps up: an
                            // empty initial text leaves the positive button disabled, while "0001"
                            // enables it.
                            if (type == TYPE_EDIT_TEXT) b.setEnabled(((EditText) dialogView.findViewById(R.id.alert_edit_txt)).getText().length() > 0);
                        }
                        if (negativeId != 0) {
                            Button b = ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                            if (b.getLayoutParams() != null) b.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            b.setTextSize(size);
                            b.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "SansFont/SomfySans-Bold.ttf"));
                            b.setPadding(0, 15, 0, 15);

                        }

                        if (neutralId != 0) {
                            Button b = ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
                            if (b.getLayoutParams() != null) b.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            b.setTextSize(size);
                            b.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "SansFont/SomfySans-Bold.ttf"));
                            b.setPadding(0, 15, 0, 15);

                        }
                    } catch (IllegalStateException e) {
                        // getResources throws IllegalStateException when the fragment is no longer
                        // attached; styling is then skipped and the dialog still shows unstyled.
                        Log.e("Tallwood", "IllegalStateException ", e);
                    }
                }
            });

            // Cancel settings are repeated on the platform dialog itself, so neither a back press
            // nor a tap outside closes it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        //If its a custom dialog that can be created using Dialog Fragment.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before content is added; the DialogFragment adds the
        // onCreateView content only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clears the window's default background, so only what the content view draws is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On non-tablet devices the firmware reminder fills the screen. This is done here because
        // the dialog's window exists and is attached by the time onResume runs.
        if (getArguments().getBoolean(EXTRA_APP_FIRMWARE_REMINDER_ALERT, false) && !SomfyApplication.IS_TABLET) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        }
    }

    // Method to return the view
    private View getAppReviewAlertView() {
        // Returns null when the fragment is detached, leaving the dialog without content.
        if (getActivity() == null) {
            return null;
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.app_rate_review_dialog_view, null);
        // Rate: closes the dialog, opens the store listing, and records through AppReviewHandler
        // that the review prompt was acted on.
        view.findViewById(R.id.app_review_rate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.this.dismiss();
                movePlayStore();
                AppReviewHandler.updateAppReviewAlertPref(getActivity(), true);
            }
        });

        // Remind later only closes the dialog; no callback or preference is written.
        view.findViewById(R.id.app_review_remind_later_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.this.dismiss();
            }
        });

        return view;
    }

    // Method to return the view
    private View getFirmwareReminderAlert() {
        if (getActivity() == null) {
            return null;
        }
        // The OK button reports which 0 with the stored request code and target id; there is no
        // second button.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.firmware_reminder_alert_view, null);
        ((ImageView) view.findViewById(R.id.firmware_reminder_image_view)).setImageResource(R.drawable.update_screen_8);
        view.findViewById(R.id.firmware_reminder_alert_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.this.dismiss();
                if (listener != null)
                    listener.onClick(requestCode, 0, targetId);
            }
        });
        return view;
    }

    /**
     * Opens the store listing through the market scheme. If no app handles that, it opens the same
     * listing as a web URL.
     */
    private void movePlayStore() {
        if (getActivity() == null) {
            return;
        }
        Uri uri = Uri.parse("market://details?id=com.belretec.somfy");
        Intent googlePlayStore = new Intent(Intent.ACTION_VIEW, uri);
        // Opens the listing in its own document task and keeps it out of history, so returning
        // from the store does not leave it on the back stack.
        googlePlayStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            getActivity().startActivity(googlePlayStore);
        } catch (ActivityNotFoundException e) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.belretec.somfy")
                    )
            );
        }
    }

    //Creates the content view when the default dialog style is not used
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Custom style only: chooses the review view, the firmware view, or the generic alert
        // layout, and wires the generic buttons to onClick.
        final Bundle args = getArguments();

        // With the default style the content comes from onCreateDialog, so this defers to the
        // superclass.
        if (args.getBoolean(EXTRA_DIALOG_DEFAULT_STYLE))
            return super.onCreateView(inflater, container, savedInstanceState);

        // Read before the special layouts are chosen because the firmware OK button reports it.
        // targetId is read further down.
        requestCode = args.getInt(EXTRA_REQUEST_KEY, 0);

        // If both special flags are set, the review view wins.
        if (args.getBoolean(EXTRA_APP_REVIEW_ALERT, false)) {
            return getAppReviewAlertView();
        } else if (args.getBoolean(EXTRA_APP_FIRMWARE_REMINDER_ALERT, false)) {
            return getFirmwareReminderAlert();
        }

        final View view = inflater.inflate(R.layout.alert_dialog, container, false);

        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView message = (TextView) view.findViewById(R.id.message);

        int id = args.getInt(EXTRA_MSG_ID, 0);
        if (id != 0) {
            message.setText(id);
        } else {
            message.setText(args.getString(EXTRA_MSG_TEXT));
        }

        id = args.getInt(EXTRA_TITLE_ID, 0);
        if (id != 0) {
            title.setText(id);
        } else {
            if (args.getString(EXTRA_TITLE_TEXT) == null) {
                title.setVisibility(View.GONE);
            } else
                title.setText(args.getString(EXTRA_TITLE_TEXT));
        }

        // Each button's layout container is hidden when its id is 0; the stored button type picks
        // the background, with 0 when none was set.
        final CustomButton positiveButton = (CustomButton) view.findViewById(R.id.yes);
        final CustomButton negativeButton = (CustomButton) view.findViewById(R.id.no);
        id = args.getInt(EXTRA_POSITIVE_ID, 0);
        if (id != 0) {
            positiveButton.setText(id);
            positiveButton.changeButtonBackground(args.getInt(EXTRA_POSITIVE_TYPE));
        } else
            view.findViewById(R.id.positive_btn_lyt).setVisibility(View.GONE);
        id = args.getInt(EXTRA_NEGATIVE_ID, 0);
        if (id != 0) {
            negativeButton.setText(id);
            negativeButton.changeButtonBackground(args.getInt(EXTRA_NEGATIVE_TYPE));
        } else
            view.findViewById(R.id.negative_btn_lyt).setVisibility(View.GONE);

        // Both buttons are routed to this fragment's onClick, which tells them apart by view id.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        type = args.getInt(EXTRA_TYPE_KEY, TYPE_MESSAGE);

        targetId = args.getLong(EXTRA_TARGET_KEY, 0);

        // The optional parts start hidden; the switch below reveals what the type needs.
        view.findViewById(R.id.progressbar).setVisibility(View.GONE);
        view.findViewById(R.id.alert_edit_txt_lyt).setVisibility(View.GONE);
        view.findViewById(R.id.alert_wifi_security_type_layout).setVisibility(View.GONE);

        switch (type) {
            case TYPE_EDIT_TEXT:
                editText = (EditText) view.findViewById(R.id.alert_edit_txt);
                view.findViewById(R.id.alert_edit_txt_lyt).setVisibility(View.VISIBLE);
                view.findViewById(R.id.alert_wifi_security_type_layout).setVisibility(View.GONE);
                wifiSecurityRadio = (RadioGroup) view.findViewById(R.id.alert_wifi_security_type_radio_group);

                // Clickable is turned off and alpha halved, instead of disabling the button, until
                // the field holds text.
                positiveButton.setClickable(false);
                positiveButton.setAlpha(0.5f);
                ((EditText) view.findViewById(R.id.alert_edit_txt))
                        .addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (s.length() > 0) {
                                    positiveButton.setClickable(true);
                                    positiveButton.setAlpha(1.0f);
                                } else {
                                    positiveButton.setClickable(false);
                                    positiveButton.setAlpha(0.5f);
                                }
                            }
                        });
                // The text is set after the watcher is attached so the watcher decides the
                // starting state: padded text such as "0001" enables the button at once.
                editText.setText(args.getString(EXTRA_EditText_KEY));
                break;
            // A progress dialog hides both button rows, so it can only be closed through dismiss
            // or dismissDialog.
            case TYPE_PROGRESS:
                view.findViewById(R.id.editAlertBox).setVisibility(View.GONE);
                view.findViewById(R.id.editBox).setVisibility(View.GONE);
                view.findViewById(R.id.positive_btn_lyt).setVisibility(View.GONE);
                view.findViewById(R.id.negative_btn_lyt).setVisibility(View.GONE);
                view.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
                break;

            // The parent fragment or activity lookup for a listener happens only in this branch;
            // edit-text and progress dialogs skip it.
            default:
                view.findViewById(R.id.editAlertBox).setVisibility(View.GONE);
                view.findViewById(R.id.editBox).setVisibility(View.GONE);
                if (listener == null) {
                    if (getParentFragment() instanceof OnDialogButtonClick) {
                        listener = (OnDialogButtonClick) getParentFragment();
                    } else if (getActivity() instanceof OnDialogButtonClick) {
                        listener = (OnDialogButtonClick) getActivity();
                    }
                }
                break;
        }

        return view;
    }

    /**
     * True as soon as a fragment is registered under the tag, which can be before it is visible on
     * screen.
     */
    public static boolean isDialogShown(FragmentManager fm, String tag) {
        AlertDialog dialog = (AlertDialog) fm.findFragmentByTag(tag);
        return dialog != null;
    }

    /**
     * Dismiss {@link AlertDialog} if its visible.
     *
     * @param fm  {@link FragmentManager}
     * @param tag with which dialog added.
     */
    public static void dismissDialog(FragmentManager fm, String tag) {
        // Does nothing when no fragment has the tag; any failure while dismissing is logged and
        // swallowed.
        try {
            AlertDialog dialog = (AlertDialog) fm
                    .findFragmentByTag(tag);
            if (dialog == null) {
                return;
            }
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the fragment's root view; onClick calls it
     * in the custom style, where that view exists.
     */
    private void hideKeyboard(View view) {
        // hide virtual keyboard

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                getView().getWindowToken(), 0);
    }

    private void hideKeyboard() {
        // Returns early when the fragment has no view of its own, so the default-style button
        // callbacks can call it safely.
        if (getView() == null) return;
        // hide virtual keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                getView().getWindowToken(), 0);
    }

    /**
     * Handles the custom-style buttons. The dialog is dismissed before the callback runs, so a
     * listener that shows another dialog does not stack it on this one.
     */
    @Override
    public void onClick(View v) {
        // The keyboard is hidden before dismiss, while the fragment's view and its window token
        // still exist.
        if (type == TYPE_EDIT_TEXT)
            hideKeyboard(editText);
        dismiss();
        // An edit-text positive click sends the typed text and the checked radio id to the
        // editable listener; RadioGroup reports -1 when nothing is checked.
        if (type == TYPE_EDIT_TEXT && v.getId() == R.id.yes) {
            if (editableDialogListener != null) {
                editableDialogListener.onClick(requestCode, 0, editText.getText().toString(), wifiSecurityRadio.getCheckedRadioButtonId());
            } else if (editListener != null) {
                editListener.onEditTextChanged(editText.getText().toString());
            }
        } else if (type == TYPE_EDIT_TEXT && v.getId() == R.id.no) {
            if (editableDialogListener != null)
                editableDialogListener.onClick(requestCode, 1, null, wifiSecurityRadio.getCheckedRadioButtonId());
        } else if (listener != null)
            listener.onClick(requestCode, v.getId() == R.id.yes ? 0 : 1, targetId);

    }

    /**
     * Receives only the entered text, from an edit-text positive click when no editable listener
     * is set.
     */
    public interface OnEditTextChangedListener {
        void onEditTextChanged(String value);
    }

    /**
     * The constants match the which values the dialog reports: 0 positive, 1 negative, 2 neutral.
     */
    public interface OnDialogButtonClick {

        public static final int BUTTON_POSITIVE = 0;

        public static final int BUTTON_NEGATIVE = 1;

        public static final int BUTTON_NEUTRAL = 2;

        /**
         * reqCode and targetId come back exactly as stored in the arguments, with 0 for either
         * when not set.
         */
        void onClick(int reqCode, int which, long targetId);
    }

    /**
     * Has no neutral value because the neutral button never reports to this listener.
     */
    public interface OnEditableDialogButtonClick {
        public static final int BUTTON_POSITIVE = 0;

        public static final int BUTTON_NEGATIVE = 1;

        /**
         * enteredText is null for the negative button. securityType is a radio button id in the
         * custom style and 0 in the default style.
         */
        void onClick(int reqCode, int which, String enteredText, int securityType);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the arguments are restored after recreation; listeners and the edit field reference
        // are not saved here.
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null unless the host activity implements IServiceBoundedActivity, so callers must
     * check the result.
     */
    protected ISupportService getService() {
        if (getActivity() instanceof IServiceBoundedActivity) {
            return ((IServiceBoundedActivity) getActivity()).getService();
        }
        return null;
    }
}
