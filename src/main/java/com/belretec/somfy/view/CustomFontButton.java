/*
 * Sets a Button's typeface from a font file in the app assets, using the regular font unless
 * layout attributes choose another path or the bold font.
 */
package com.belretec.somfy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.somfy.rtx.R;

public class CustomFontButton extends Button {
	public CustomFontButton(Context context)
	{
		super(context);
		init(context, null);
	}
	
	public CustomFontButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}
	
	public CustomFontButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		String fontname = "SansFont/SomfySans-Regular.ttf";
		// Both reads below use index 0 of the CustomFontButton attributes, so a value of "bold"
		// selects the bold asset, any other non-null value is loaded as an asset path, and null
		// keeps the regular font.
		if (attrs!=null) {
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
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
		setTypeface(tf);
	}
}
