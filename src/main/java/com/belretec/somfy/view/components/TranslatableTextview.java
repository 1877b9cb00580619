package com.belretec.somfy.view.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belretec.somfy.R;
import com.belretec.somfy.view.settings.LanguageSettingsFragment;

/**
 * TranslatableTextview
 *
 * TextView that replaces brand wording when running as the simu app in English.
 *
 */

public class TranslatableTextview extends TextView {

    private static final String TAG = "TranslatableTextview";
	int textRes = 0;

	public TranslatableTextview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TranslatableTextview(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TranslatableTextview(Context context) {
		super(context);

	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		// Runs on every setText, so replacements apply to text from code as well as from layouts.
		if (text != null) {
			setTranslatableText(text.toString(), type);
		}

	}

	/**
	 * This method is used to set the text based on the package name.
     * @param text value of textview
     * @param type buffer type the text was set with
	 */
	private void setTranslatableText(String text, TextView.BufferType type){

        String name = text;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // Only applies when running under the simu package with the English language preference.
        if (getResources().getText(R.string.simu_package_name).equals(this.getContext().getPackageName()) //check for simu app and english language
                && preferences.getString("Default_Language", "").equals(LanguageSettingsFragment.ENGLISH_LANGUAGE_CODE)) {
            if(name.contains("myLink")){
                name = name.replaceAll("myLink", "LiveIn");
            }
            if(name.contains("Somfy")){
                name = name.replaceAll("Somfy", "SIMU");
            }
            if(name.contains("system")){
                name = name.replaceAll("system", "LiveIn");
            }
            if(name.contains("scene")){
                name = name.replaceAll("scene", "sceneario");
            }
            if(name.equals(getResources().getString(R.string.welcome_screen_message))){
            }else if(name.equals(getResources().getString(R.string.setup_wiz_instruction_Comment_1))){
            }
            // The replaced text is set through the superclass directly, so it does not re-enter
            // this override and the replacements are not applied a second time.
            if(!name.equals(text)){
                super.setText(name, type);
            }
        }
	}


}
