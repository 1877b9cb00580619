/*
 * An EditText that uses an asset font and drops its focus when the user finishes with the
 * keyboard. Construction installs an editor-action listener and then picks the font from the
 * layout attributes, defaulting to the regular font.
 */
package com.belretec.somfy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.somfy.rtx.R;

public class CustomFontEditText extends EditText {

	public CustomFontEditText(Context context) {
		super(context);
		init(context, null);
	}

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		addListener();

		String fontname = "SansFont/SomfySans-Regular.ttf";

		if (attrs != null) {
			// Reads index 0 of the CustomFontEditText attributes for both the path and the weight,
			// so "bold" selects the bold asset and any other non-null value is used as the path.
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CustomFontEditText);
			String f = a.getString(0);
			if (f != null)
				fontname = f;
			String weight = a.getString(0);
			if (weight != null && weight.equals("bold"))
				fontname = "SansFont/SomfySans-Bold.ttf";
			a.recycle();
		}
		
		setFont(fontname);
	}

	private void setFont(String fontName) {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				fontName);
		setTypeface(tf);
	}
	
	private void addListener() {
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Focus is cleared in a posted runnable, after this callback has returned, not
				// inside the callback itself.
				post(new Runnable() {
					@Override
					public void run() {
						clearFocus();
					}});
				// Returning false leaves the action unconsumed, so the default editor-action
				// handling still runs.
				return false;
			}});
	}
	
	@Override 
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The back key, which closes the keyboard, clears focus
		// first; the event is still passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			clearFocus();
		return super.onKeyPreIme(keyCode, event); 
	}

}
