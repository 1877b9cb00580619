package com.belretec.somfy.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belretec.somfy.R;

/**
 *
 * VersionBasedBgcolorLayout.java
 *
 * Changes background of the layout based on the application package
 *
 */

public class VersionBasedBgcolorLayout extends LinearLayout
{
    /**
     * Every constructor sets the background, so the color applies however the layout is created.
     */
    public VersionBasedBgcolorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(getResources().getColor(getVersionBasedBgColor()));
    }

    public VersionBasedBgcolorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(getVersionBasedBgColor()));
    }

    public VersionBasedBgcolorLayout(Context context) {
        super(context);
        setBackgroundColor(getResources().getColor(getVersionBasedBgColor()));

    }

    /**
     * checks for the package and returns the appropriate color based on the package
     *
     * @return color
     */

    private int getVersionBasedBgColor() {

        if (getResources().getString(R.string.simu_package_name).equals(getContext().getPackageName()))
        {
            return R.color.wrtsi_network_title_lyt_bg;
        }
        else
        {
            return R.color.welcome_txt_clr;
        }

    }





}
