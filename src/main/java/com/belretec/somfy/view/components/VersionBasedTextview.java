/*
 * A TextView whose text color is fixed at construction: black when the package name equals the
 * simu_package_name string resource, white otherwise. Every constructor applies the same rule.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belretec.somfy.R;

public class VersionBasedTextview extends TextView {

    public VersionBasedTextview(Context context) {

        super(context);
        setTextColor(getVersionBasedTextColor());

    }

    public VersionBasedTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The color is set after super, so it replaces any textColor from XML attributes or the
        // default style.
        setTextColor(getVersionBasedTextColor());
    }

    public VersionBasedTextview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextColor(getVersionBasedTextColor());
    }

    private int getVersionBasedTextColor() {

        if (getResources().getString(R.string.simu_package_name).equals(getContext().getPackageName())) {
            return android.graphics.Color.BLACK;
        }
        return android.graphics.Color.WHITE;

    }
}
