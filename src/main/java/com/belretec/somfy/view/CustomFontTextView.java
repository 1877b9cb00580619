/*
 * Applies an asset font to an AppCompatTextView, with public constants naming the regular and bold
 * assets used as defaults.
 */
package com.belretec.somfy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.somfy.rtx.R;

public class CustomFontTextView extends AppCompatTextView {
	/**
	 * Asset path used when there are no attributes or no path attribute is given.
	 */
	final static public String DEFAULT_FONT_NAME = "SansFont/SomfySans-Regular.ttf";
	/**
	 * Asset path used whenever the weight attribute equals "bold".
	 */
	final static public String DEFAULT_BOLD_FONT_NAME = "SansFont/SomfySans-Bold.ttf";
	public CustomFontTextView(Context context)
	{
		super(context);
		init(context, null);		
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		String fontname = DEFAULT_FONT_NAME;
		if (attrs!=null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CustomFontTextView);
			// Index 1 of the CustomFontTextView attributes is the path and index 0 is the weight.
			// The weight is checked afterwards, so it overrides the path. The comparison is
			// case-sensitive, so "Bold" leaves the chosen path in place.
			String f = a.getString(1);
			if (f == null)
				fontname = DEFAULT_FONT_NAME;
			else
				fontname = f;
			String weight = a.getString(0);
			if (weight != null && weight.equals("bold"))
				fontname = DEFAULT_BOLD_FONT_NAME;
			a.recycle();
		}
		setFont(fontname);
	}
	
	private void setFont(String fontName){
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
		setTypeface(tf);
	}
}
