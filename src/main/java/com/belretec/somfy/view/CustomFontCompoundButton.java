/*
 * Sets the typeface of a CompoundButton from an asset font, defaulting to the regular font when no
 * layout attributes are given.
 */
package com.belretec.somfy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.somfy.rtx.R;

public class CustomFontCompoundButton extends CompoundButton {
	
	public CustomFontCompoundButton(Context context) {
		super(context);
		init(context, null);
	}
	
	public CustomFontCompoundButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}
	
	public CustomFontCompoundButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		String fontname = "SansFont/SomfySans-Regular.ttf";
		if (attrs!=null) {
			// Uses the CustomFontButton styleable and reads index 0 twice: a value of "bold"
			// becomes the bold asset, any other non-null value is loaded as an asset path, and
			// null keeps the regular font.
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CustomFontButton);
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
		// Typeface.createFromAsset throws if the path names no asset, so a mistyped attribute
		// value fails the view's construction.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
		setTypeface(tf);
	}
}
