/*
 * Holds a set of command buttons defined by its layout. Once inflation finishes, it sizes the main
 * buttons from the height of their parent layout and, in the alternate package, swaps in that
 * package's images, scale types and padding. setTestCommand shrinks the whole block and sizes the
 * buttons again. setOnOffEnabled switches the up/down pair between arrow images and on/off images.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;

public class ImmediateCommandsView extends LinearLayout {

	public ImmediateCommandsView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImmediateCommandsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImmediateCommandsView(Context context) {
		super(context);
	}
	
	/**
	 * Runs after the children are inflated, which every findViewById below depends on; each id
	 * looked up must exist in the layout, the tablet plus and minus included.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setCommandsButtonDimensions();
		// Images change only in the alternate package; FIT_START and FIT_END push the up and down
		// icons toward the outer edges, and the 5-pixel paddings keep them off the border.
		if (getResources().getString(R.string.simu_package_name).equals(getContext().getPackageName())) {
			((ImageView) this.findViewById(R.id.my_btn)).setImageResource(R.drawable.simu_stop);
			((ImageView) this.findViewById(R.id.up_btn)).setImageResource(R.drawable.simu_up);
			((ImageView) this.findViewById(R.id.up_btn))
					.setScaleType(ImageView.ScaleType.FIT_START);
			((ImageView) this.findViewById(R.id.down_btn)).setImageResource(R.drawable.simu_down);
			((ImageView) this.findViewById(R.id.down_btn)).setScaleType(ImageView.ScaleType.FIT_END);
			((ImageView) this.findViewById(R.id.plus_btn)).setImageResource(R.drawable.simu_plus);
			((ImageView) this.findViewById(R.id.minus_btn)).setImageResource(R.drawable.simu_minus);
			((Button) this.findViewById(R.id.sun_off_btn)).setBackgroundResource(R.drawable.sun_on_off_bg);
			((Button) this.findViewById(R.id.sun_on_btn)).setBackgroundResource(R.drawable.sun_on_off_bg);
			
			if( SomfyApplication.IS_TABLET ){
				((ImageView) this.findViewById(R.id.tab_plus_btn)).setImageResource(R.drawable.simu_plus);
				((ImageView) this.findViewById(R.id.tab_plus_btn)).setPadding(15, 15, 15, 5);
				((ImageView) this.findViewById(R.id.tab_minus_btn)).setImageResource(R.drawable.simu_minus);
				((ImageView) this.findViewById(R.id.tab_minus_btn)).setPadding(15, 15, 15, 5);
			}
			this.findViewById(R.id.up_btn).setPadding(0, 5, 0, 0);
			this.findViewById(R.id.down_btn).setPadding(0, 0, 0, 5);
		}
	}


	/**
	 * Makes the up, my and down buttons and the tablet plus and minus square, with a side of one
	 * third of the button layout's height: a 300-pixel height gives 100 by 100. The height must be
	 * a pixel value, since wrap_content (-2) divides to 0, and the layout's parent must be a
	 * LinearLayout for the cast.
	 */
	private void setCommandsButtonDimensions() {
		LinearLayout.LayoutParams commandButtonParams = (LinearLayout.LayoutParams) this
				.findViewById(R.id.commands_btn_lyt).getLayoutParams();
		if( SomfyApplication.IS_TABLET ) {
			this.findViewById(R.id.commands_btn_lyt).setBackgroundResource(R.drawable.tablet_immediate_commands_bg);
		}
		int width = commandButtonParams.height / 3;
		// One params object is shared by all five buttons, so a later change to it affects each of
		// them.
		commandButtonParams = new LinearLayout.LayoutParams(width, width);
		this.findViewById(R.id.up_btn).setLayoutParams(commandButtonParams);
		this.findViewById(R.id.my_btn).setLayoutParams(commandButtonParams);
		this.findViewById(R.id.down_btn).setLayoutParams(commandButtonParams);
		this.findViewById(R.id.tab_plus_btn).setLayoutParams(commandButtonParams);
		this.findViewById(R.id.tab_minus_btn).setLayoutParams(commandButtonParams);
	}
	
	
	/**
	 * Compacts the block with fixed smaller sizes for the button layout, the tilt area and
	 * plus/minus, and a 22 sp tilt label. It also sets 10-pixel side margins on the sun buttons,
	 * whose parent must be a RelativeLayout.
	 */
	public void setTestCommand(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.channel_icon_small_size), (int) getResources().getDimension(R.dimen.channel_icon_small_size));
		this.findViewById(R.id.commands_btn_lyt).setLayoutParams(lp);
		
		lp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.channel_icon_small_size), LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 0);
		this.findViewById(R.id.tilt_layout).setLayoutParams(lp);
		
		lp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.plus_minus_small_size), (int) getResources().getDimension(R.dimen.plus_minus_small_size));
		this.findViewById(R.id.plus_btn).setLayoutParams(lp);
		this.findViewById(R.id.minus_btn).setLayoutParams(lp);
		
		TextView tilt = (TextView) this.findViewById(R.id.label_tilt); 
		tilt.setTextSize(22);

		// Must follow the new params on the button layout, so the one-third side is taken from the
		// small square height.
		setCommandsButtonDimensions();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.findViewById(R.id.sun_on_btn).getLayoutParams(); 
		params.setMargins(10, 5, 10, 0);
		
		params = (RelativeLayout.LayoutParams) this.findViewById(R.id.sun_off_btn).getLayoutParams(); 
		params.setMargins(10, 5, 10, 0);
	}
	
	/**
	 * True lays up and down side by side, with centred on/off images and no padding. False
	 * restores the vertical arrows with the scale types and padding that onFinishInflate sets,
	 * using the alternate package's arrow images whatever package is running.
	 */
	public void setOnOffEnabled(boolean value){
		if (value) {
			((LinearLayout) this.findViewById(R.id.updown_buttons)).setOrientation(LinearLayout.HORIZONTAL);
			((ImageView) this.findViewById(R.id.up_btn)).setImageResource(R.drawable.simu_on);
			((ImageView) this.findViewById(R.id.down_btn)).setImageResource(R.drawable.simu_off);
			((ImageView) this.findViewById(R.id.up_btn))
					.setScaleType(ImageView.ScaleType.FIT_CENTER);
			((ImageView) this.findViewById(R.id.down_btn)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			this.findViewById(R.id.up_btn).setPadding(0, 0, 0, 0);
			this.findViewById(R.id.down_btn).setPadding(0, 0, 0, 0);
		} else {
			((LinearLayout) this.findViewById(R.id.updown_buttons)).setOrientation(LinearLayout.VERTICAL);
			((ImageView) this.findViewById(R.id.up_btn)).setImageResource(R.drawable.simu_up);
			((ImageView) this.findViewById(R.id.down_btn)).setImageResource(R.drawable.simu_down);
			((ImageView) this.findViewById(R.id.up_btn))
					.setScaleType(ImageView.ScaleType.FIT_START);
			((ImageView) this.findViewById(R.id.down_btn)).setScaleType(ImageView.ScaleType.FIT_END);
			this.findViewById(R.id.up_btn).setPadding(0, 5, 0, 0);
			this.findViewById(R.id.down_btn).setPadding(0, 0, 0, 5);
		}
	}
	
}
