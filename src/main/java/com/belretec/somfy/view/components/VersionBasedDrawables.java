/*
 * Builds drawables and color lists whose colors depend on whether the app runs as the Simu
 * variant. The variant comes either from an isSimu flag passed by the caller or from
 * SomfyApplication.isSimu applied to the context's package name. Each call builds new
 * StateListDrawable, GradientDrawable or ColorStateList objects. The static drag-layout builder
 * needs only Resources. The nested GetDrawables keeps a Context and reads its package name and
 * resources on every call.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;

public class VersionBasedDrawables {

    /**
     * Returns a state list for a drop target: a solid stroke while a drag hovers over it and a
     * dashed stroke otherwise, both with a transparent fill and a 12-pixel corner radius. The
     * isSimu branches differ only in stroke color; border width, dash width and dash gap come from
     * the same dimension resources.
     */
    public static Drawable getDragLayoutDrawable(Resources resources, boolean isSimu) {
        GradientDrawable selectedColor = new GradientDrawable();
        if (isSimu)
            selectedColor.setStroke(resources.getDimensionPixelOffset(R.dimen.drop_box_border_width), resources.getColor(R.color.simu_rose));
        else
            selectedColor.setStroke(resources.getDimensionPixelOffset(R.dimen.drop_box_border_width), resources.getColor(R.color.orange_bg));

        selectedColor.setColor(Color.TRANSPARENT);
        selectedColor.setCornerRadius(12);

        GradientDrawable simuDefaultColor = new GradientDrawable();

        if (isSimu)
            simuDefaultColor.setStroke(resources.getDimensionPixelOffset(R.dimen.drop_box_border_width),
                    resources.getColor(R.color.simu_drop_view_txt_color),
                    resources.getDimensionPixelOffset(R.dimen.drop_box_dash_width), resources.getDimensionPixelOffset(R.dimen.drop_box_dash_gap));
        else
            simuDefaultColor.setStroke(resources.getDimensionPixelOffset(R.dimen.drop_box_border_width),
                    resources.getColor(R.color.tablet_drop_view_txt_clr),
                    resources.getDimensionPixelOffset(R.dimen.drop_box_dash_width), resources.getDimensionPixelOffset(R.dimen.drop_box_dash_gap));
        simuDefaultColor.setColor(Color.TRANSPARENT);
        simuDefaultColor.setCornerRadius(12);


        // A StateListDrawable uses the first entry whose state set matches, and the empty set
        // matches every state. The hovered entry must therefore be added before it, or it would
        // never be shown.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_drag_hovered}, selectedColor);
        stateListDrawable.addState(new int[]{}, simuDefaultColor);

        return stateListDrawable;
    }

    /**
     * Holds a Context for as long as the object lives, so the variant-dependent drawables below
     * can be built without passing resources to each call.
     */
    public static class GetDrawables {
        private Context context;

        public GetDrawables(Context context) {
            this.context = context;
        }

        /**
         * The same check image serves both the pressed and checked states. Bounds on the returned
         * list are fixed at 0,0 to 50,50 pixels.
         */
        public Drawable getCheckImage() {

            int drawableRes = SomfyApplication.isSimu(context.getPackageName()) ? R.drawable.check_rose : R.drawable.check;

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(drawableRes));
            stateListDrawable.addState(new int[]{android.R.attr.state_checked}, context.getResources().getDrawable(drawableRes));
            // A null drawable for the empty state set means that any state other than pressed or
            // checked draws nothing.
            stateListDrawable.addState(new int[]{}, null);
            stateListDrawable.setBounds(0, 0, 50, 50);
            return stateListDrawable;
        }

        /**
         * Uses the variant's accent color resource when pressed or selected, and left_menu_bg
         * otherwise; color resources loaded through getDrawable come back as color drawables.
         */
        public Drawable getMenuItemBgColor() {

            int bgRes = SomfyApplication.isSimu(context.getPackageName()) ? R.color.simu_rose : R.color.orange_bg;

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(bgRes));
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(bgRes));
            stateListDrawable.addState(new int[]{}, context.getResources().getDrawable(R.color.left_menu_bg));
            return stateListDrawable;
        }

        /**
         * Selected is listed before pressed and both map to the accent color; any other state
         * falls through to white.
         */
        public ColorStateList getTextColor() {

            int bgRes = SomfyApplication.isSimu(context.getPackageName()) ? R.color.simu_rose : R.color.orange_bg;

            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, new int[]{}},
                    new int[]{context.getResources().getColor(bgRes), context.getResources().getColor(bgRes), context.getResources().getColor(android.R.color.white)}
            );
            return colorStateList;
        }


        /**
         * Returns a packed ARGB int whose alpha is 150 when isAlpha is true and 255 otherwise,
         * with one fixed RGB triple for the Simu package and another for the rest. For example,
         * isAlpha true on a non-Simu package yields Color.argb(150, 252, 157, 50).
         */
        public int getAppBasedBgColor(boolean isAlpha) {

            int alpha = isAlpha ? 150 : 255;

            int bgColor = Color.argb(alpha, 252, 157, 50);

            return SomfyApplication.isSimu(context.getPackageName()) ? Color.argb(alpha, 0, 14, 94) : bgColor;
        }
    }
}
