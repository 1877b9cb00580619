/*
 * Styles a button by building its background in code from a numeric button type, a
 * plain-background flag and the running package name, and it loads its typeface from the app's
 * assets. Each constructor first centres and pads the text. When XML attributes are present, it
 * then reads the type and the flag and applies the background, and only after that picks the font.
 * The two setters only store state, so setButtonBackground or changeButtonBackground must run
 * afterwards for a change to show. Disabled buttons show a gray drawable unless the
 * plain-background flag is set.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.somfy.rtx.R;

public class CustomButton extends Button {
	public static final int NORMAL_BUTTON_TYPE = 0 ;
	public static final int LARGE_BUTTON_TYPE = 1 ;
	public static final int MED_LONG_BUTTON_TYPE = 2 ;
	public static final int SMALL_BUTTON_TYPE = 3;
	public static final int SQUARE_BUTTON_TYPE = 4;
	public static final int ERROR_BUTTON_TYPE = 5;
	public static final int ALEXA_BUTTON_TYPE = 6 ;
	public static final int GRAY_BUTTON_TYPE = 7;
	/**
	 * Picks the color and shape in getNormalButtonBackground; a value with no case in a switch
	 * keeps that branch's default color.
	 */
	int buttonType ; 
	/**
	 * When true, the background is one flat color with no corner radius and no separate disabled
	 * look.
	 */
	boolean setBackgroundColor ; 

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setButtonProperties(attrs) ; 
		init(context, attrs) ; 
	}
	
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonProperties(attrs) ; 
		init(context,attrs) ; 
	}
	
	public CustomButton(Context context){
		super(context); 
		// With no attributes, no background is applied here; it stays the platform's until
		// setButtonBackground is called.
		setButtonProperties(null) ; 
		init(context,null) ; 
	}
	
	private void setButtonProperties(AttributeSet attrs){
		setGravity(Gravity.CENTER);
		setPadding(20, 0, 20, 0) ;  
		if( attrs != null) {		
			TypedArray arr = getContext().obtainStyledAttributes(attrs,R.styleable.SomfyButton);			
			// index 1: button type, index 0: plain background flag
			buttonType = arr.getInt(1, 0);
			setBackgroundColor = arr.getBoolean(0, false) ;
			setButtonBackground(); 			
			// Recycled only after both reads and the background build, since a TypedArray can't be
			// read once returned.
			arr.recycle(); 
		}
	}

	/**
	 * Only stores the flag; call setButtonBackground afterwards for it to take effect.
	 */
	public void setButtonBackgroundColor(boolean value){
		setBackgroundColor = value ; 
	}
	
	/**
	 * Does not redraw either; changeButtonBackground sets the type and rebuilds in one call.
	 */
	public void setButtonType(int value){
		this.buttonType = value; 
	}
	
	@SuppressWarnings("deprecation")
	public void setButtonBackground(){
			// setBackground exists from API 16; older versions get the same drawable through the
			// deprecated setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
	 			setBackground(getNormalButtonBackground()) ;
	         else
	 			setBackgroundDrawable(getNormalButtonBackground());
	}
	
	
	private Drawable getNormalButtonBackground(){
		// Type 3 skips the state list and gets the gray drawable in every state, enabled or not.
		if( buttonType == SMALL_BUTTON_TYPE) {
			return getGrayButtonBackground(); 
		}else {
			GradientDrawable normal = new GradientDrawable(); 
			int bkColor = 0 ; 
			// Branches on whether the running package matches the package name held in a string
			// resource; each branch has its own palette and corner rules.
			if(getContext().getPackageName().equals(getResources().getString(com.belretec.somfy.R.string.simu_package_name))){
				bkColor = getResources().getColor(com.belretec.somfy.R.color.simu_rose); 
				// Types 0 and 1 keep the default color, as do types 6 and 7, which have no case in
				// this branch.
				switch (buttonType) {
				case LARGE_BUTTON_TYPE:
					break;
				case NORMAL_BUTTON_TYPE:
					break;
				case MED_LONG_BUTTON_TYPE:
					bkColor = getResources().getColor(com.belretec.somfy.R.color.simu_blue);
					break;
				case SQUARE_BUTTON_TYPE:
					bkColor = getResources().getColor(com.belretec.somfy.R.color.simu_blue);
					break;
				case ERROR_BUTTON_TYPE:
					bkColor = getResources().getColor(com.belretec.somfy.R.color.red_button);
					break;
				}			
				normal.setColor(bkColor); 
				// In this branch a fixed 12-pixel radius is applied to every type, type 4
				// included, unless the flag is set.
				if(!setBackgroundColor){
					normal.setCornerRadius(12f);
				}
			}else {
				bkColor =  getResources().getColor(com.belretec.somfy.R.color.green_button);
				switch (buttonType) {
				case LARGE_BUTTON_TYPE:
					break;
				case NORMAL_BUTTON_TYPE:
					break;
				case MED_LONG_BUTTON_TYPE:
					bkColor =  getResources().getColor(com.belretec.somfy.R.color.somfy_button_blue);
					break;
				case SQUARE_BUTTON_TYPE:
					bkColor =  getResources().getColor(com.belretec.somfy.R.color.somfy_button_blue);
					break;
				case ERROR_BUTTON_TYPE:
					bkColor =  getResources().getColor(com.belretec.somfy.R.color.red_button);
					break;
					
				case ALEXA_BUTTON_TYPE:
					bkColor =  getResources().getColor(com.belretec.somfy.R.color.alexa_btn_bg_color);
					break;
				case GRAY_BUTTON_TYPE : 
					bkColor =  getResources().getColor(com.belretec.somfy.R.color.gray_bg);
					break ;
				}	
				normal.setColor(bkColor);
				int radius = (int) getResources().getDimensionPixelOffset(com.belretec.somfy.R.dimen.btn_radius); 
				// Corners stay square for type 4 or whenever the flag is set; for example, type 2
				// with the flag off gets the blue color rounded by btn_radius.
				if(buttonType != SQUARE_BUTTON_TYPE && ! setBackgroundColor){
					normal.setCornerRadius(radius);
				}
			}	

			if( setBackgroundColor ) {
				return normal ; 
			}else {
				// The enabled entry goes first because a StateListDrawable uses the first entry
				// that matches; the empty state set matches anything, so after setEnabled(false)
				// the gray drawable shows.
				StateListDrawable states = new StateListDrawable(); 
				states.addState(new int[] {android.R.attr.state_enabled}, normal);
				states.addState(new int[] { }, getGrayButtonBackground());
				return states; 
			}
		}	
	}
	
	/**
	 * Builds the disabled or type-3 background; in the default package, type 4 keeps square
	 * corners here so it matches its enabled look.
	 */
	private GradientDrawable getGrayButtonBackground(){
		GradientDrawable normal = new GradientDrawable(); 
		if(getContext().getPackageName().equals(getResources().getString(com.belretec.somfy.R.string.simu_package_name))){
			normal.setColor(getResources().getColor(com.belretec.somfy.R.color.simu_gray)); 
			normal.setCornerRadius(10f);
		}else {
			normal.setColor(getResources().getColor(com.belretec.somfy.R.color.Somfy_button_gray)); 
			int radius = (int) getResources().getDimensionPixelOffset(com.belretec.somfy.R.dimen.btn_radius); 
			if(buttonType != SQUARE_BUTTON_TYPE){
				normal.setCornerRadius(radius);
			}	
		}
		return normal; 
	}
	
	private GradientDrawable getAlexaButtonBackground(){
		GradientDrawable normal = new GradientDrawable(); 
			normal.setColor(getResources().getColor(com.belretec.somfy.R.color.alexa_btn_bg_color)); 
			int radius = (int) getResources().getDimensionPixelOffset(com.belretec.somfy.R.dimen.btn_radius); 
			if(buttonType != SQUARE_BUTTON_TYPE){
				normal.setCornerRadius(radius);
			}	
		return normal; 
	}
	
	@SuppressWarnings("deprecation")
	public void changeButtonBackground(int type){ 
		this.buttonType = type ; 
		setButtonBackground() ;
	}	

	/**
	 * Reads the font attributes from a second styleable; with no attributes, the regular font path
	 * is used.
	 */
	private void init(Context context, AttributeSet attrs) {
		String fontFile = "SansFont/SomfySans-Regular.ttf";

		if (attrs != null) {
			TypedArray attrArr = context.obtainStyledAttributes(attrs,
					R.styleable.CustomFontTextView);
			// index 1: font file, index 0: font style
			fontFile = attrArr
					.getString(1);
			if (fontFile == null) {
				fontFile = "SansFont/SomfySans-Regular.ttf";
			}
			
			String fontStyle = attrArr
					.getString(0);

			// A style of "bold" overrides any font file given, so file "X.ttf" with style "bold"
			// still loads the bold font; any other style value is ignored.
			if (fontStyle != null) {
				if (fontStyle.equals("bold")) {
					fontFile = "SansFont/SomfySans-Bold.ttf";
				} 
			}
			attrArr.recycle();
		}
		setFont(fontFile);
	}

	private void setFont(String fontFile) {
		// The path is relative to the app's assets folder, for example
		// SansFont/SomfySans-Regular.ttf.
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
				fontFile);
		this.setTypeface(typeface);
	}

}
