/*
 * Shows the app's language choice as radio buttons, stores the picked code in the default shared
 * preferences and switches the running app to that language. onCreateView uses the package name to
 * decide which languages are visible, checks the button for the stored code and only then attaches
 * the shared change listener. That listener reads which button is checked, commits the code, asks
 * the hosting activity to apply the locale and rewrites the visible labels so they show in the new
 * language. onClick, the dialog callback, repeats the save and apply steps for an OK press and
 * navigates back for any other button index.
 */
package com.belretec.somfy.view.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.CustomFontRadioButton;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.Locale;

/**
 * Expects to be hosted by Home: onResumeFocus and the change listener cast the activity to Home,
 * while applying the locale is guarded by an instanceof ServiceBoundedFragmentActivity check.
 */
public class LanguageSettingsFragment extends SomfyFragments implements AlertDialog.OnDialogButtonClick {

    /**
     * These codes are the values stored under PREF_DEFAULT_LANGAUGE_KEY and passed to
     * setAppLocaleLanguage, which applies the Czech code as the language code "cs".
     * The first three come from Locale and resolve to "en", "fr" and "de".
     */
    public static final String ENGLISH_LANGUAGE_CODE = Locale.ENGLISH.getLanguage(),
            FRENCH_LANGUAGE_CODE = Locale.FRENCH.getLanguage(),
            GERMAN_LANGUAGE_CODE = Locale.GERMAN.getLanguage(),
            POLISH_LANGUAGE_CODE = "pl",
            SPANISH_LANGUAGE_CODE = "es",
            DUTCH_LANGUAGE_CODE = "nl",
            CZECH_LANGUAGE_CODE = "cz",
    PREF_DEFAULT_LANGAUGE_KEY = "Default_Language";

    /**
     * Public no-argument constructor, which Android needs to re-create the fragment after it has
     * been destroyed, for example on a configuration change.
     */
    public LanguageSettingsFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_settings_screen, container, false);
        // Every visible button gets the check image as its right-hand compound drawable, each from
        // its own GetDrawables call rather than one shared Drawable instance.
        Drawable checkImage = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
        ((RadioButton) view.findViewById(R.id.english_lang_button)).setCompoundDrawables(null, null, checkImage, null);
        Drawable checkImage1 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
        ((RadioButton) view.findViewById(R.id.french_lang_button)).setCompoundDrawables(null, null, checkImage1, null);
        // Hidden buttons are set to GONE, not removed, so the later findViewById lookups for all
        // seven ids in this class still find a view in either branch.
        if (SomfyApplication.isSimu(getActivity().getPackageName())) {
            Drawable checkImage2 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
            ((RadioButton) view.findViewById(R.id.german_lang_button)).setCompoundDrawables(null, null, checkImage2, null);
            Drawable checkImage3 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
            ((RadioButton) view.findViewById(R.id.polish_lang_button)).setCompoundDrawables(null, null, checkImage3, null);
            Drawable checkImage4 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
            ((RadioButton) view.findViewById(R.id.czech_lang_button)).setCompoundDrawables(null, null, checkImage4, null);
            Drawable checkImage5 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
            ((RadioButton) view.findViewById(R.id.dutch_lang_button)).setCompoundDrawables(null, null, checkImage5, null);
            // Spanish is not offered for Simu
            ((RadioButton) view.findViewById(R.id.spanish_lang_button)).setVisibility(View.GONE);

        } else {
            Drawable checkImage2 = new VersionBasedDrawables.GetDrawables(getActivity()).getCheckImage();
            ((RadioButton) view.findViewById(R.id.spanish_lang_button)).setCompoundDrawables(null, null, checkImage2, null);
            // Only English, French and Spanish are offered otherwise
            ((RadioButton) view.findViewById(R.id.german_lang_button)).setVisibility(View.GONE);
            ((RadioButton) view.findViewById(R.id.polish_lang_button)).setVisibility(View.GONE);
            ((RadioButton) view.findViewById(R.id.czech_lang_button)).setVisibility(View.GONE);
            ((RadioButton) view.findViewById(R.id.dutch_lang_button)).setVisibility(View.GONE);
        }
        // The read has a null default, so a code must already be stored before this screen is
        // built; a stored code outside the seven constants leaves every button unchecked.
        String currentLanguage = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREF_DEFAULT_LANGAUGE_KEY, null);
        // The saved choice is checked before the listener is attached below, so restoring it does
        // not run the listener and does not trigger a save or a locale change.
        if (currentLanguage.equals(ENGLISH_LANGUAGE_CODE)) {
            ((RadioButton) view.findViewById(R.id.english_lang_button)).setChecked(true);
        } else if (currentLanguage.equals(FRENCH_LANGUAGE_CODE)) {
            ((RadioButton) view.findViewById(R.id.french_lang_button)).setChecked(true);
        } else if (currentLanguage.equals(GERMAN_LANGUAGE_CODE)) {
            ((RadioButton) view.findViewById(R.id.german_lang_button)).setChecked(true);
        } else if (currentLanguage.equals(POLISH_LANGUAGE_CODE)) {
            ((RadioButton) view.findViewById(R.id.polish_lang_button)).setChecked(true);
        } else if (currentLanguage.equals(SPANISH_LANGUAGE_CODE)) {
            ((RadioButton) view.findViewById(R.id.spanish_lang_button)).setChecked(true);
        } else if (currentLanguage.equals(DUTCH_LANGUAGE_CODE)) {
            ((RadioButton) view.findViewById(R.id.dutch_lang_button)).setChecked(true);
        } else if (currentLanguage.equals(CZECH_LANGUAGE_CODE)) {
            ((RadioButton) view.findViewById(R.id.czech_lang_button)).setChecked(true);
        }

        ((CustomFontRadioButton) view.findViewById(R.id.english_lang_button)).setOnCheckedChangeListener(checkedChangeListener);
        ((CustomFontRadioButton) view.findViewById(R.id.french_lang_button)).setOnCheckedChangeListener(checkedChangeListener);
        ((CustomFontRadioButton) view.findViewById(R.id.german_lang_button)).setOnCheckedChangeListener(checkedChangeListener);
        ((CustomFontRadioButton) view.findViewById(R.id.polish_lang_button)).setOnCheckedChangeListener(checkedChangeListener);
        ((CustomFontRadioButton) view.findViewById(R.id.spanish_lang_button)).setOnCheckedChangeListener(checkedChangeListener);
        ((CustomFontRadioButton) view.findViewById(R.id.dutch_lang_button)).setOnCheckedChangeListener(checkedChangeListener);
        ((CustomFontRadioButton) view.findViewById(R.id.czech_lang_button)).setOnCheckedChangeListener(checkedChangeListener);
        return view;
    }

    /**
     * Each time the screen regains focus, switches the Home action bar to the menu style and sets
     * the title to the language string.
     */
    @Override
    protected void onResumeFocus() {
        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
        ((Home) getActivity()).setTitle(R.string.language);
    }


    /**
     * No confirmation alert is shown here, because a choice is saved the moment a button is
     * checked and nothing is left pending.
     */
    @Override
    protected void showMoveBackConfirmAlert() {

    }


    @Override
    protected boolean canMoveToPreviousFragment() {

        // Back navigation from this screen is always allowed.
        return true;
    }


    /**
     * Nothing on this screen depends on the bound service, so this callback does nothing.
     */
    @Override
    protected void onServiceBounded() {

    }

    // Saves the chosen language, applies it and reloads the visible texts in it
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

            // The isChecked argument is not read; the code comes from whichever button is checked
            // when the callback runs, so a call for the button being unchecked still yields the
            // current selection. English is the fallback when none of the other six is checked.
            // Example: tapping Dutch leaves only dutch_lang_button checked, so the chain passes
            // French to Spanish, matches Dutch and stores "nl".
            String languageCode = ENGLISH_LANGUAGE_CODE;
            if (((RadioButton) getView().findViewById(R.id.french_lang_button)).isChecked()) {
                languageCode = FRENCH_LANGUAGE_CODE;
            } else if (((RadioButton) getView().findViewById(R.id.german_lang_button)).isChecked()) {
                languageCode = GERMAN_LANGUAGE_CODE;
            } else if (((RadioButton) getView().findViewById(R.id.polish_lang_button)).isChecked()) {
                languageCode = POLISH_LANGUAGE_CODE;
            } else if (((RadioButton) getView().findViewById(R.id.spanish_lang_button)).isChecked()) {
                languageCode = SPANISH_LANGUAGE_CODE;
            } else if (((RadioButton) getView().findViewById(R.id.dutch_lang_button)).isChecked()) {
                languageCode = DUTCH_LANGUAGE_CODE;
            } else if (((RadioButton) getView().findViewById(R.id.czech_lang_button)).isChecked()) {
                languageCode = CZECH_LANGUAGE_CODE;
            }
            // commit writes synchronously, so the new code is stored before the locale is applied
            // and before the labels are reloaded.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PREF_DEFAULT_LANGAUGE_KEY, languageCode).commit();
            // The locale is applied only when the host extends ServiceBoundedFragmentActivity;
            // otherwise the preference still changes, but the labels reloaded below resolve in the
            // current locale.
            if (getActivity() instanceof ServiceBoundedFragmentActivity) {
                ((ServiceBoundedFragmentActivity) getActivity()).setAppLocaleLanguage(languageCode);
            }
            // Under Home, the menu and three join-existing labels in the activity's own layout are
            // refreshed, since they lie outside this fragment's view. After this block, the
            // fragment's title and all seven button labels, hidden ones included, are reset from
            // their resource ids so they pick up the new language.
            if (getActivity() instanceof Home) {
                ((Home) getActivity()).updateLanguageOnMenu();
                ((TextView) getActivity().findViewById(R.id.join_exist_search_mylink_txt)).setText(R.string.search_mylink_device);
                ((Button) getActivity().findViewById(R.id.join_exist_cancel_btn)).setText(R.string.cancel);
                ((Button) getActivity().findViewById(R.id.join_exist_skip_btn)).setText(R.string.skip);
            }
            ((Home) getActivity()).setTitle(R.string.language);
            ((TextView) getView().findViewById(R.id.language_settings_title_view)).setText(R.string.choose_app_lang);
            ((RadioButton) getView().findViewById(R.id.english_lang_button)).setText(R.string.english);
            ((RadioButton) getView().findViewById(R.id.french_lang_button)).setText(R.string.french);
            ((RadioButton) getView().findViewById(R.id.german_lang_button)).setText(R.string.german);
            ((RadioButton) getView().findViewById(R.id.polish_lang_button)).setText(R.string.polish);
            ((RadioButton) getView().findViewById(R.id.spanish_lang_button)).setText(R.string.spanish);
            ((RadioButton) getView().findViewById(R.id.dutch_lang_button)).setText(R.string.dutch);
            ((RadioButton) getView().findViewById(R.id.czech_lang_button)).setText(R.string.czech);
        }
    };


    /**
     * Callback from AlertDialog.OnDialogButtonClick; dialogId and extra are not read, and only the
     * button index decides what happens.
     */
    @Override
    public void onClick(int dialogId, int index, long extra) {
        if (index == 0) {  // ok
            // Only French, German and Polish are tested here, so a checked Spanish, Dutch or Czech
            // button stores and applies the English code. Unlike the listener, this path refreshes
            // the Home menu but reloads no labels.
            String languageCode = ENGLISH_LANGUAGE_CODE;
            if (((RadioButton) getView().findViewById(R.id.french_lang_button)).isChecked()) {
                languageCode = FRENCH_LANGUAGE_CODE;
            } else if (((RadioButton) getView().findViewById(R.id.german_lang_button)).isChecked()) {
                languageCode = GERMAN_LANGUAGE_CODE;
            } else if (((RadioButton) getView().findViewById(R.id.polish_lang_button)).isChecked()) {
                languageCode = POLISH_LANGUAGE_CODE;
            }
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PREF_DEFAULT_LANGAUGE_KEY, languageCode).commit();
            if (getActivity() instanceof ServiceBoundedFragmentActivity) {
                ((ServiceBoundedFragmentActivity) getActivity()).setAppLocaleLanguage(languageCode);
            }
            if (getActivity() instanceof Home) {
                ((Home) getActivity()).updateLanguageOnMenu();
            }

        } else {  //cancel
            // Any index other than 0 counts as cancel and goes back through FragmentHolder,
            // passing false as the second argument.
            FragmentHolder.onBackButtonClicked(getActivity(), false);
        }
    }
}
