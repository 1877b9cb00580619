/*
 * Describes how one kind of remote control icon is shown: its name and image resources, which
 * buttons (tilt, my, on/off, sun on/off) it offers, and which string resources label the up, down
 * and tilt buttons. The shorter constructors chain into a field-setting constructor and fill in
 * defaults: tilt and my enabled, the standard up, down and tilt labels, the my_btn drawable, and
 * sun on/off disabled. No setters exist, so an instance keeps its values after construction.
 * Callers read the resource ids and resolve them, either through getName or through their own
 * Resources.
 */
package com.belretec.somfy.model;

import android.content.res.Resources;

import com.belretec.somfy.R;

public class IconType{

	
	private int nameResId;
	private int imageResource;
	private int commandSelectionImgResource;
	
	private boolean tiltEnabled;
	private boolean myButtonEnabled;
	private int upLabelRes;
	private int downLabelRes;
	private int tiltLabelRes;
	
	/**
	 * Delegates with tilt and the my button both enabled. The two assignments after the call
	 * repeat values the chained constructors already set.
	 */
	public IconType(int nameResId, int imageResource) {
		this(nameResId, imageResource, true, true);
		this.myBtnImageRes = R.drawable.my_btn;
		this.sunOnOffEnabled = false;
	}
	
	/**
	 * Leaves commandSelectionImgResource at 0 and isOnOffEnabled false, because the constructor it
	 * chains to sets neither of them.
	 */
	public IconType(int nameResId, int imageResource, boolean tiltEnabled, boolean myButtonEnabled) {
		this(nameResId, imageResource, tiltEnabled, myButtonEnabled, R.string.remote_label_up, R.string.remote_label_down, R.string.remote_label_tilt);
		this.myBtnImageRes = R.drawable.my_btn;
		this.sunOnOffEnabled = false;
	}
	
	public IconType(int nameResId, int imageResource, boolean tiltEnabled, boolean myButtonEnabled, int upLabelRes, int downLabelRes, int tiltLabelRes) {
		this.nameResId = nameResId;
		this.imageResource = imageResource;
		this.tiltEnabled = tiltEnabled;
		this.myButtonEnabled = myButtonEnabled;
		this.upLabelRes = upLabelRes;
		this.downLabelRes = downLabelRes;
		this.tiltLabelRes = tiltLabelRes;
		this.myBtnImageRes = R.drawable.my_btn;
		this.sunOnOffEnabled = false;
	}
	
	/**
	 * Same as the seven-argument form, but the caller can turn sun on/off on.
	 * commandSelectionImgResource still stays 0 and isOnOffEnabled stays false.
	 */
	public IconType(int nameResId, int imageResource, boolean tiltEnabled, boolean myButtonEnabled, int upLabelRes, int downLabelRes, int tiltLabelRes, boolean sunOnOffEnabled) {
		this.nameResId = nameResId;
		this.imageResource = imageResource;
		this.tiltEnabled = tiltEnabled;
		this.myButtonEnabled = myButtonEnabled;
		this.upLabelRes = upLabelRes;
		this.downLabelRes = downLabelRes;
		this.tiltLabelRes = tiltLabelRes;
		this.myBtnImageRes = R.drawable.my_btn;
		this.sunOnOffEnabled = sunOnOffEnabled;
	}
	
	
	/**
	 * Chains to the full constructor with the standard tilt, up and down labels, and with both
	 * on/off and sun on/off disabled.
	 */
	public IconType(int nameResId, int imageResource, int commandSelectionImgResource, boolean tiltEnabled, boolean myButtonEnabled, int myBtnImageRes) {
		this(nameResId, imageResource, commandSelectionImgResource, tiltEnabled, myButtonEnabled, R.string.remote_label_tilt, false, R.string.remote_label_up, R.string.remote_label_down, myBtnImageRes, false);
	}
	public IconType(int nameResId, int imageResource, int commandSelectionImgResource, boolean tiltEnabled, boolean myButtonEnabled, int myBtnImageRes, boolean sunOnOffEnabled) {
		this(nameResId, imageResource, commandSelectionImgResource, tiltEnabled, myButtonEnabled, R.string.remote_label_tilt, false, R.string.remote_label_up, R.string.remote_label_down, myBtnImageRes, sunOnOffEnabled);
	}
		
	/**
	 * The caller picks the up and down labels and on/off. Tilt keeps the standard label and sun
	 * on/off stays disabled.
	 */
	public IconType(int nameResId, int imageResource, int commandSelectionImgResource, boolean tiltEnabled, boolean myButtonEnabled, boolean isOnOffEnabled, int upLabelRes, int downLabelRes, int myBtnImageRes) {
		this(nameResId, imageResource, commandSelectionImgResource, tiltEnabled, myButtonEnabled, R.string.remote_label_tilt, isOnOffEnabled, upLabelRes, downLabelRes, myBtnImageRes, false);
	}
	
	/**
	 * In this full constructor, tiltLabelRes comes before isOnOffEnabled, and isOnOffEnabled comes
	 * before the up and down labels. Positional calls must follow this order, since several of
	 * these parameters share a type and a mix-up would still compile.
	 */
	public IconType(int nameResId, int imageResource, int commandSelectionImgResource, boolean tiltEnabled, boolean myButtonEnabled, int tiltLabelRes, boolean isOnOffEnabled, int upLabelRes, int downLabelRes, int myBtnImageRes, boolean sunOnOffEnabled) {
		this.nameResId = nameResId;
		this.imageResource = imageResource;
		this.commandSelectionImgResource = commandSelectionImgResource;
		this.tiltEnabled = tiltEnabled;
		this.myButtonEnabled = myButtonEnabled;
		this.upLabelRes = upLabelRes;
		this.downLabelRes = downLabelRes;
		this.tiltLabelRes = tiltLabelRes;
		this.isOnOffEnabled = isOnOffEnabled;
		this.myBtnImageRes = myBtnImageRes;
		this.sunOnOffEnabled = sunOnOffEnabled;
	}
	
	public String getName(Resources resources) {
		// Any id of 0 or below counts as no name, so an empty string is returned instead of doing
		// a resource lookup.
		if (nameResId > 0) {
			return resources.getString(nameResId);
		} else {
			return "";
		}
	}
	
	public int getImageResource() {
		return imageResource;
	}
	public int getCommandSelectionImageResource()
	{
		return commandSelectionImgResource;
	}
	
	public boolean isTiltEnabled() {
		return tiltEnabled;
	}
	
	public boolean isMyButtonEnabled() {
		return myButtonEnabled;
	}
	
	public int getUpLabelRes() {
		return upLabelRes;
	}
	
	public int getDownLabelRes() {
		return downLabelRes;
	}
	
	public int getTiltLabelRes() {
		return tiltLabelRes;
	}
	
	// command codes: 1 = up, 2 = down, 3 = my
	public int getLabelForCommand(int command, boolean isSimu) {
		
		// Codes 1 and 2 return this icon's own up and down label ids, while 3 always maps to the
		// shared my label. Any other code returns 0, which is not a usable resource id.
		switch (command) {
			case 2:
				return downLabelRes;
				
			case 1:
				return upLabelRes;
				
			case 3:
				return R.string.remote_label_my;
		}
		
		return 0;
	}
	
	/**
	 * myBtnImageRes and sunOnOffEnabled are assigned by every constructor. isOnOffEnabled is
	 * assigned only by the full constructor and otherwise stays false.
	 */
	private boolean isOnOffEnabled;
	private int myBtnImageRes;
	private boolean sunOnOffEnabled;
	
	public boolean getIsOnOffEnabled() {
		return isOnOffEnabled;
	}
	
	public int getMyButtonImageRes() {
		return myBtnImageRes;
	}

	public boolean isSunOnOffEnabled()
	{
		return sunOnOffEnabled;
	}
	
}
