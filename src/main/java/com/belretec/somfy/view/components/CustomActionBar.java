/*
 * Custom top bar that inflates from XML and holds a navigation button, a title, a
 * connection-status icon and a progress spinner. onFinishInflate finds the child views, shows the
 * online status, and sends clicks on the navigation area to the listener according to the current
 * ActionbarType. The status icon and the spinner take turns in the same spot: each setter that
 * shows one of them hides the other. Drawables and the background color change for the simu
 * package, but the status tag always stores the non-simu drawable id, so getConnectionStatusImg
 * returns the same values in both variants.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretec.somfy.R;
import com.belretec.somfy.view.SomfyLog;

public class CustomActionBar extends RelativeLayout {

    /**
     * setActionBarVisibility and the ActionbarType enum are declared here. Within this class, only
     * the two click callbacks and the enum are used.
     */
    public interface ActionBarListener {
        void onMenuBtnClicked();

        void onBackBtnClicked();

        void setActionBarVisibility(int visibiity);

        enum ActionbarType {
            NONE,
            MENU,
            BACK
        }
    }

    private ActionBarListener listener;

    private ProgressBar progressBar;
    private LinearLayout navImgLyt;
    private ImageView navTypeImg, myLinkStatusImg;
    private TextView title;

    private ActionBarListener.ActionbarType type;
    private static final int navMenuDrawable = R.drawable.menu;
    private static final int navBackDrawable = R.drawable.back;

    public static final int ONLINE_DRAWABLE = R.drawable.online_img;
    public static final int PROXY_DRAWABLE = R.drawable.online_proxy;
    private static final int OFFLINE_DRAWABLE = R.drawable.device_offline;

    private static final int SIMU_ONLINE_DRAWABLE = R.drawable.simu_online;
    private static final int SIMU_PROXY_DRAWABLE = R.drawable.simu_online_proxy;
    private static final int SIMU_OFFLINE_DRAWABLE = R.drawable.simu_offline;

    private View bottomTabBar;

    public void setListener(ActionBarListener listener) {
        this.listener = listener;
    }

    public CustomActionBar(Context context) {
        super(context);
    }

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        navImgLyt = (LinearLayout) findViewById(R.id.nav_type_img_lyt);

        navTypeImg = (ImageView) findViewById(R.id.nav_type_img);
        // The navigation icon stays invisible until setNavigationType picks a type.
        navTypeImg.setVisibility(INVISIBLE);
        title = (TextView) findViewById(R.id.title);
        myLinkStatusImg = (ImageView) findViewById(R.id.my_link_status_img);
        myLinkStatusImg.setVisibility(VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(GONE);
        // The bar starts in the online state, and the tag is set here so that
        // getConnectionStatusImg has a value before any status update.
        setConnectionStatusImg("Status_Online");

        navImgLyt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing while the type is null or NONE.
                if (type == ActionBarListener.ActionbarType.MENU) listener.onMenuBtnClicked();
                else if (type == ActionBarListener.ActionbarType.BACK) listener.onBackBtnClicked();
            }
        });

        if (getContext().getPackageName().equals(getResources().getString(R.string.simu_package_name))) {
            this.setBackgroundColor(getResources().getColor(R.color.simu_gray));
        }
        // Equal padding on both sides, equal to the icon height, keeps the title centered between
        // the navigation icon and the status icon.
        title.setPadding((int) getResources().getDimension(R.dimen.top_bar_progress_icon_height), 0,
                (int) getResources().getDimension(R.dimen.top_bar_progress_icon_height), 0);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee only scrolls while the TextView is selected, so long titles would not scroll
        // without this line.
        title.setSelected(true);
    }

    public void setBottomTabBar(View view) {
        this.bottomTabBar = view;
    }

    public void setTitle(String mTitle) {
        this.title.setText(mTitle);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }

    public void setNavigationType(ActionBarListener.ActionbarType type) {
        this.type = type;
        navTypeImg.setVisibility(VISIBLE);
        if (type == ActionBarListener.ActionbarType.MENU)
            navTypeImg.setImageResource(navMenuDrawable);

        else if (type == ActionBarListener.ActionbarType.BACK)
            navTypeImg.setImageResource(navBackDrawable);

        else navTypeImg.setVisibility(INVISIBLE);
        // Every call hides the bottom tab bar, whatever the type, so a caller that wants it
        // visible must call setBottomBarVisibility afterward.
        if (bottomTabBar != null) bottomTabBar.setVisibility(GONE);
    }

    public void setBottomBarVisibility(int visibility) {
        bottomTabBar.setVisibility(visibility);
    }

    public ActionBarListener.ActionbarType getActionBarNavigationType() {
        return type;
    }

    public void setProgressBarVisibility(int visibility) {
        // The status icon comes back only when visibility is GONE. Passing INVISIBLE leaves both
        // the spinner and the icon hidden.
        myLinkStatusImg.setVisibility(GONE);
        progressBar.setVisibility(visibility);
        if (visibility == GONE) {
            myLinkStatusImg.setVisibility(VISIBLE);
        }
    }

    public boolean isProgressBarVisible() {
        // Only VISIBLE counts. An INVISIBLE spinner reports false.
        return progressBar.getVisibility() == VISIBLE;
    }

    public void setConnectionStatusImg(String status) {
        myLinkStatusImg.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);

        if (getContext().getPackageName().equals(getResources().getString(R.string.simu_package_name))) {
            // Clears any background so that only the simu image shows.
            myLinkStatusImg.setBackgroundResource(0);
        }

        // Statuses are matched by exact string. Anything other than Status_Offline or
        // Status_Proxy, including an unknown value, is shown as online.
        if (status.equals("Status_Offline")) {
            if (getContext().getPackageName().equals(getResources().getString(R.string.simu_package_name))) {
                myLinkStatusImg.setImageResource(R.drawable.simu_offline);
            } else {
                myLinkStatusImg.setImageResource(R.drawable.device_offline);
            }
            // The tag holds the non-simu id even when the simu image is shown, so the offline
            // state always reads back as device_offline.
            myLinkStatusImg.setTag(R.drawable.device_offline);
        } else if (status.equals("Status_Proxy")) {
            if (getContext().getPackageName().equals(getResources().getString(R.string.simu_package_name))) {
                myLinkStatusImg.setImageResource(R.drawable.simu_online_proxy);
            } else {
                myLinkStatusImg.setImageResource(R.drawable.online_proxy);
            }
            myLinkStatusImg.setTag(R.drawable.online_proxy);
        } else {
            if (getContext().getPackageName().equals(getResources().getString(R.string.simu_package_name))) {
                myLinkStatusImg.setImageResource(R.drawable.simu_online);
            } else {
                myLinkStatusImg.setImageResource(R.drawable.online_img);
            }
            myLinkStatusImg.setTag(R.drawable.online_img);
        }

    }

    public int getConnectionStatusImg() {

        SomfyLog.d("SomfyActionBar", "getConnectionStatusImg - " + myLinkStatusImg.getTag());
        // The tag is set during onFinishInflate, so this cast works once the view has been
        // inflated. The value is one of the three non-simu drawable ids.
        return (int) myLinkStatusImg.getTag();
    }
}
