/*
 * Progress spinner whose look depends on the running package. In one package it gets a background
 * and padding chosen by its tag; otherwise its indeterminate drawable is replaced. reDrawSize
 * shrinks its layout size on demand.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belretec.somfy.R;

public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setIndeterminateDrawable();
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminateDrawable();
	}

	public CustomProgressBar(Context context) {
		super(context);
		setIndeterminateDrawable();
	}
	
	private void setIndeterminateDrawable(){
		// Tag "small" gives 5-pixel padding and "noPadding" leaves the padding unchanged, and both
		// return before the drawing cache is enabled; any other String tag, or none, gives 35
		// pixels.
		if( getContext().getString(R.string.simu_package_name).equals(getContext().getPackageName())){
			this.setBackgroundResource(R.drawable.simu_empty_bg);
            if(getTag() != null) {
				if (((String)getTag()).equals("small")) {
					setPadding(5, 5, 5, 5);
					return;
				}
				else if(((String)getTag()).equals("noPadding"))
					return;
            	else setPadding(35, 35, 35, 35);
			}   else setPadding(35, 35, 35, 35);
		}else{
			setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_spin_drawable)) ; 
		}
		setDrawingCacheEnabled(true);	
	}
	
	/**
	 * Each call takes 40 pixels off both the width and the height, so the effect is cumulative:
	 * 120 becomes 80, then 40. Without layout params, it starts from a square of the progress-bar
	 * size dimension.
	 */
	public void reDrawSize(){
		ViewGroup.LayoutParams params = getLayoutParams() ; 
		if( params == null ){
			params = new ViewGroup.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.somfy_progress_bar_size), getResources().getDimensionPixelOffset(R.dimen.somfy_progress_bar_size));
		}
		
		params.height -= 40 ; 
		params.width -= 40 ; 
		this.setLayoutParams(params);
		params = getLayoutParams() ; 
		invalidate(); 
	}

}
