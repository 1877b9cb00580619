package com.belretec.somfy.view.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.belretec.somfy.R;

/**
 * SquareButton
 * <p/>
 * Custom Button with square dimensions. The side is the smaller of the
 * measured width and height. </br> The background is drawn as a stroked shape
 * that changes with the selected state.
 */
public class SquareButton extends Button {
	/**
	 * Custom Button with square dimensions ({@link android.view.View.MeasureSpec#EXACTLY EXACTLY}).
	 *
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyleAttr int
	 */
	public SquareButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setButtonBackgroundImg();
	}

    /**
     * Custom Button with square dimensions ({@link android.view.View.MeasureSpec#EXACTLY EXACTLY}).
     *
     * @param context Context
     * @param attrs AttributeSet
     */
	public SquareButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonBackgroundImg();
	}

    /**
     * Custom Button with square dimensions ({@link android.view.View.MeasureSpec#EXACTLY EXACTLY}).
     * @param context Context
     */
	public SquareButton(Context context) {
		super(context);
		setButtonBackgroundImg();
	}

	/**
	 * OnMeasure override, to set both dimensions to the smaller measured one
     *
     * @param widthMeasureSpec int
     * @param heightMeasureSpec int
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sides become the smaller spec size with mode EXACTLY. For example, 120 by 80 is
		// measured as 80 by 80.
		int smaller;
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

		smaller = (measureWidth > measureHeight) ? measureHeight : measureWidth;
		super.onMeasure(MeasureSpec.makeMeasureSpec(smaller,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(smaller,
				MeasureSpec.EXACTLY));

	}

	/**
	 * sets the background image for the button
	 */
	@SuppressWarnings("deprecation")
	private void setButtonBackgroundImg() {

		// This is the selected-state shape: an orange stroke on a rounded rectangle, or a rose
		// oval in the simu package. colorId holds a resolved color, not a resource id.
		GradientDrawable shape = new GradientDrawable();
		int strokeWidth = getResources().getDimensionPixelOffset(
				R.dimen.day_checkbox_stroke_width);
		int colorId = getResources().getColor(R.color.orange_bg);
		shape.setShape(GradientDrawable.RECTANGLE);
		int radiusWidth = getResources().getDimensionPixelOffset(
				R.dimen.day_checkbox_radius_width);
		if (getContext().getPackageName().equals(
				getResources().getString(R.string.simu_package_name))) {
			shape.setShape(GradientDrawable.OVAL);
			colorId = getResources().getColor(R.color.simu_rose);
		} else {
			shape.setCornerRadius(radiusWidth);
		}
		shape.setStroke(strokeWidth, colorId);
		shape.setColor(Color.TRANSPARENT);

		// The unselected shape has the same form with a gray stroke.
		GradientDrawable shape1 = new GradientDrawable();
		int colorId1 = getResources().getColor(R.color.gray_bg);
		shape1.setShape(GradientDrawable.RECTANGLE);
		if (getContext().getPackageName().equals(
				getResources().getString(R.string.simu_package_name))) {
			shape1.setShape(GradientDrawable.OVAL);
			colorId1 = getResources().getColor(R.color.gray_bg);
		} else {
			shape1.setCornerRadius(radiusWidth);
		}
		shape1.setStroke(strokeWidth, colorId1);
		shape1.setColor(Color.TRANSPARENT);

		StateListDrawable stateList = new StateListDrawable();

		// StateListDrawable uses the first matching state. The selected entry must come before the
		// empty catch-all, or the gray shape would always win.
		stateList.addState(new int[] { android.R.attr.state_selected }, shape);

		stateList.addState(new int[] {}, shape1);
		// setBackground exists only from API 16. Earlier versions use the deprecated setter.
		if (Build.VERSION.SDK_INT >= 16)
			SquareButton.this.setBackground(stateList);
		else
			SquareButton.this.setBackgroundDrawable(stateList);

		// The text color follows the same selected and unselected states as the stroke.
		setTextColor(new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_selected }, new int[] {} },
				new int[] { colorId, colorId1 }));

	}
}
