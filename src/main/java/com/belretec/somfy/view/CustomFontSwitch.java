/*
 * Sets a Switch's typeface from an asset font, defaulting to the regular font.
 */
package com.belretec.somfy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Switch;

import com.somfy.rtx.R;

public class CustomFontSwitch extends Switch {

	public CustomFontSwitch(Context context) {
		super(context);
		init(context, null);
	}
	
	public CustomFontSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}
	
	public CustomFontSwitch(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		String fontname = "SansFont/SomfySans-Regular.ttf";
		if (attrs!=null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CustomFontTextView);
			// The path comes from index 1 and the weight from index 0 of the CustomFontTextView
			// attributes. A "bold" weight overrides any path, so a set path with the weight "bold"
			// still loads the bold asset.
			String f = a.getString(1);
			if (f == null)
				fontname = "SansFont/SomfySans-Regular.ttf";
			else
				fontname = f;
			String weight = a.getString(0);
			if (weight != null && weight.equals("bold"))
				fontname = "SansFont/SomfySans-Bold.ttf";
			a.recycle();
		}
		setFont(fontname);
	}
	
	private void setFont(String fontName){
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
		// Typeface.createFromAsset throws if the path names no asset, so a bad attribute value
		// fails construction.
		setTypeface(tf);
	}
}
