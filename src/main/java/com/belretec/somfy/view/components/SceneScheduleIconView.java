/*
 * Picks this icon's drawable from a numeric type: 1 gives the scene image and 2 the schedule
 * image. Each comes from one of two drawable sets, chosen by whether the package matches
 * simu_package_name.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belretec.somfy.R;

public class SceneScheduleIconView extends ImageView{

	public SceneScheduleIconView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public SceneScheduleIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SceneScheduleIconView(Context context) {
		super(context);
	}
	
	/**
	 * Any type other than 1 or 2 leaves the current image unchanged.
	 */
	public void setIconResource(int type){
		if(getContext().getPackageName().equals(getResources().getString(R.string.simu_package_name))){
			if (type == 1){
				setImageResource(R.drawable.simu_scene_rose);
			}
			else if (type == 2){
				setImageResource(R.drawable.simu_schedule_rose);
			}
				
		}
		else{
			if (type == 1){
				setImageResource(R.drawable.scene);
			}
			else if (type == 2){
				setImageResource(R.drawable.schedules_icon);
			}
		}
	}
}
