/*
 * Shows the app logo and picks the drawable from two things: a boolean XML attribute that asks for
 * a badge, and whether the running package is the simu variant. The badged simu logo also gets a
 * fixed size taken from dimension resources. getAppLogo is static, so other code can ask for the
 * same drawable choice without creating the view.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.somfy.rtx.R;
import com.mirivel.somfy.SomfyApplication;

public class AppLogoImageView extends ImageView {

    public AppLogoImageView(Context context) {
        super(context);
        // With no attributes the badge flag stays false, so this constructor always shows the
        // plain logo for the variant.
        setImageResource(null);
    }

    public AppLogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setImageResource(attrs);
    }

    public AppLogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageResource(attrs);
    }

    private void setImageResource(AttributeSet attrs) {
        boolean hasBadge = false;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AppLogoImage);
            // Index 0 is the first attribute declared in the AppLogoImage styleable, and it is
            // false when absent.
            hasBadge = a.getBoolean(0, false);
            a.recycle();
        }

        // The variant is found by comparing the running package name with the simu package name in
        // resources.
        boolean isSimu = getResources().getString(com.belretec.somfy.R.string.simu_package_name).equals(getContext().getPackageName());

        if (hasBadge && isSimu) {
            int logoImageWidth = (int) (getResources().getDimension(com.belretec.somfy.R.dimen.left_simu_logo_img_width));
            int logoImageHeight = (int) (getResources().getDimension(com.belretec.somfy.R.dimen.left_simu_logo_img_height));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(logoImageWidth, logoImageHeight);
            // This replaces any layout params the view already had, including those from XML, and
            // it happens only for the badged simu case.
            setLayoutParams(params);
        }
        int logoImage = getAppLogo(hasBadge, isSimu);
        setImageResource(logoImage);

    }

    /**
     * Simu gives the badge or the plain livein logo. Every other case returns the same logo
     * drawable, whatever hasBadge and IS_TABLET are.
     */
    public static int getAppLogo(boolean hasBadge, boolean isSimu) {
        if (isSimu) {
            if (hasBadge) return com.belretec.somfy.R.drawable.livein_badge;
            else return com.belretec.somfy.R.drawable.livein_logo;
        } else {
            if (SomfyApplication.IS_TABLET) {
            }
            return com.belretec.somfy.R.drawable.logo;
        }
    }
}
