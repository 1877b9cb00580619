/*
 * Shows an icon that switches to a highlighted variant while pressed or selected. It picks the
 * icon pair from the view's tag and the highlight color from the running package name. Each
 * constructor builds the drawable once; when the view is inflated from XML, the base constructor
 * has already set the tag.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belretec.somfy.R;

public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setIconImg() ; 
	}
	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIconImg() ; 
	}
	public CustomImageView(Context context) {
		super(context);
		setIconImg() ; 
		
	}
	
	/**
	 * Public so that a caller who sets the tag later can rebuild the icon; each call replaces the
	 * whole drawable.
	 */
	public void setIconImg() {
		// The tag must be a String or null; a null tag keeps the edit icons.
		String tag = (String) getTag();
		int normIcon = 0 ;  
		int pressIcon = 0  ; 
		boolean isSimu = getContext().getPackageName().equals(getResources().getString(R.string.simu_package_name)); 
		if(isSimu){
			normIcon = R.drawable.edit_gray; 
			pressIcon = R.drawable.edit_rose; 
		}else{
			normIcon = R.drawable.edit_gray; 
			pressIcon = R.drawable.edit_orange; 
		}
		// The tag is compared with string resources: a tag equal to the schedule text gives the
		// clock icons, one equal to the add text gives the add icons, and any other value keeps
		// the edit icons.
		if (getResources().getString(R.string.schedule).equals(tag)) {
			normIcon = R.drawable.clock_gray;
			pressIcon = R.drawable.clock_orange;
			if (isSimu){
				pressIcon = R.drawable.clock_rose;
			}
		} else if( getResources().getString(R.string.add_txt).equals(tag)){
			normIcon = R.drawable.add_gray; 
			pressIcon = R.drawable.add_orange	;
			if (isSimu){
				pressIcon = R.drawable.add_rose;
			}
		}
			
		StateListDrawable states = new StateListDrawable();

		// Pressed and selected both map to the highlighted icon; the empty state set goes last
		// because it matches every state.
		states.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(pressIcon));
		states.addState(new int[] { android.R.attr.state_selected },
				getResources().getDrawable(pressIcon));
		states.addState(new int[] { },
				getResources().getDrawable(normIcon));
		
		setImageDrawable(states); 
	}

}
