/*
 * A LinearLayout item that shows an icon with a title plus two side "ears", edit and delete, and
 * turns clicks on itself or the ears into callbacks carrying a row id. Child views are found in
 * onFinishInflate, so the item must be inflated from a layout with those ids before any setter
 * that touches them runs. One shared click listener reads the clicked view's tag to tell the three
 * targets apart. On tablets, an image click also passes the image and an immediate-commands view
 * to a ChannelImmedialteCommandListener, and clicking that commands view hides it and shows the
 * image again.
 */
package com.belretec.somfy.view.components.iconwithears;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;

public class IconWithEars extends LinearLayout {
    View edit;
    View remove;
    TextView title;
    ImageView image;
    IconWithEarsListener callback;
    /**
     * Row id passed to every callback; set through setId and 0 until then.
     */
    long id;
    LinearLayout rootView;
    /**
     * Kept so that onFinishInflate can apply the selector background when setSelector ran before
     * the children were found.
     */
    private boolean setViewSelector;
    private ChannelImmedialteCommandListener commandListener;
    View immediateCommandView;
    private GetConnectionStatusCallback connectionStatus;
    /**
     * Title size in pixels, captured on the first setLabel call; 0 means not yet captured, and the
     * value later restores the size for short labels.
     */
    private float defaultTextSize;

    public IconWithEars(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IconWithEars(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconWithEars(Context context) {
        super(context);
    }

    public void setEarsVisible(boolean visible) {
        setLeftEarVisible(visible);
        setRightEarVisible(visible);
    }

    /**
     * The left ear is the delete view; GONE is used so that hidden ears take no space.
     */
    public void setLeftEarVisible(boolean visible) {
        remove.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRightEarVisible(boolean visible) {
        edit.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only turning the selector on changes the background; passing false later leaves the current
     * background in place. If rootView is still null, onFinishInflate applies the flag instead.
     */
    public void setSelector(boolean setViewSelector) {
        this.setViewSelector = setViewSelector;
        if (this.setViewSelector) {
            if (rootView != null) {
                rootView.setBackgroundResource(R.drawable.device_adapter_selector);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        edit = findViewById(R.id.edit);
        remove = findViewById(R.id.delete);
        title = (TextView) findViewById(R.id.icon_title);
        image = (ImageView) findViewById(R.id.icon_image);
        rootView = (LinearLayout) findViewById(R.id.device_adapter_root_view);
        if (setViewSelector) {
            rootView.setBackgroundResource(R.drawable.device_adapter_selector);
        }
        immediateCommandView = findViewById(R.id.immediate_commands_view);
        // The commands view is optional in the layout, so it is null-checked; on tablets a click
        // on it brings the item back to showing the image.
        if (SomfyApplication.IS_TABLET) {
            if (immediateCommandView != null) {
                immediateCommandView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        image.setVisibility(View.VISIBLE);
                        immediateCommandView.setVisibility(View.GONE);
                    }
                });
            }
        }

        // The tags carry the IconWithEarsListener type codes that the shared listener switches on.
        // The item itself is tagged as the image target, so a click on it that the ears don't
        // handle counts as an image click.
        edit.setTag(IconWithEarsListener.TYPE_EDIT);
        remove.setTag(IconWithEarsListener.TYPE_REMOVE);
        setTag(IconWithEarsListener.TYPE_IMAGE);

        edit.setOnClickListener(listener);
        remove.setOnClickListener(listener);
        setOnClickListener(listener);

    }

    /**
     * Does nothing until setCallback has been called. On a tablet with a command listener, an
     * image click first tags the commands view with this item's id and passes both views to the
     * listener. It then reports onImageClick with -1 as the channel id.
     */
    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callback == null) {
                return;
            }
            // Unboxing relies on every view routed here carrying the Integer tag that
            // onFinishInflate sets.
            int type = (Integer) view.getTag();
            switch (type) {
                case IconWithEarsListener.TYPE_IMAGE:
                    if (SomfyApplication.IS_TABLET) {
                        if (commandListener != null) {
                            immediateCommandView.setTag(IconWithEars.this.id);
                            commandListener.setSelectedChannelForCommand(image, immediateCommandView);
                        }
                    }
                    callback.onImageClick(id, -1);
                    break;
                case IconWithEarsListener.TYPE_EDIT:
                    callback.onEditClick(id);
                    break;
                case IconWithEarsListener.TYPE_REMOVE:
                    callback.onRemoveClick(id);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Because it takes a long, this overloads View.setId(int) rather than overriding it, and
     * leaves the view's own int id unchanged.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Null leaves the title unchanged. Everything from the first ':' onward is stripped, so
     * "Kitchen:2" becomes "Kitchen". Long titles shrink: for example, ic_text_size 48px at scaled density
     * 3 gives 16. A length of 19 to 25 then sets 12sp, and a length over 25 sets 9sp.
     */
    public void setLabel(String text) {
        if (text != null) {
            if (text.indexOf(":") != -1) {
                String str2 = "" + text.substring(text.indexOf(":"), text.length());
                text = text.replace(str2, "");
            }

            // The size is captured before any shrinking below changes it, so later short labels
            // can return to the original size.
            if (defaultTextSize == 0) {
                defaultTextSize = title.getTextSize();
            }
            title.setText(text);
            if (title.getText().length() > 18 && title.getText().length() <= 25) {

                float value = getContext().getResources().getDimension(R.dimen.ic_text_size);
                // Converts the pixel dimension to sp by dividing by scaledDensity and truncating
                // to an int; setTextSize without a unit takes sp.
                int size = (int) (value / getContext().getResources().getDisplayMetrics().scaledDensity);
                title.setTextSize(size - 4);
            } else if (title.getText().length() > 25) {
                float value = getContext().getResources().getDimension(R.dimen.ic_text_size);
                int size = (int) (value / getContext().getResources().getDisplayMetrics().scaledDensity);
                title.setTextSize(size - 7);
            } else {
                // The pixel unit is given explicitly because defaultTextSize came from
                // getTextSize, which reports pixels.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            }
        }
    }

    public void setImageRes(int imageRes) {
        image.setImageResource(imageRes);
        // Only the simu device image gets a background; any other resource leaves the existing
        // background unchanged.
        if (imageRes == R.drawable.simu_device_img) {
            image.setBackgroundResource(R.drawable.simu_device_bg);
        }
    }

    public void setCallback(IconWithEarsListener callback) {
        this.callback = callback;
    }

    public void setChannelCommandListener(ChannelImmedialteCommandListener commandListener) {
        this.commandListener = commandListener;
    }

    /**
     * The filter is applied to the background drawable too, when there is one, so the background
     * is tinted the same way as the image.
     */
    public void setColorFilter(ColorFilter colorFilter) {
        image.setColorFilter(colorFilter);
        if (image.getBackground() != null)
            image.getBackground().setColorFilter(colorFilter);
    }

    /**
     * Goes through performClick, so the shared listener runs as if the item were tapped, including
     * the image-click callback.
     */
    public void clickOnChannelView() {
        performClick();
    }

    /**
     * true passes the image and the commands view, tagged with this item's id, to the command
     * listener; false shows the image and hides the commands view. Nothing happens without a
     * command listener, and any exception, such as one from a layout with no commands view, is
     * swallowed.
     */
    public void setSelectedChannelView(boolean isVisible) {
        try {
            if (commandListener != null) {
                if (isVisible) {
                    immediateCommandView.setTag(this.id);
                    commandListener.setSelectedChannelForCommand(image, immediateCommandView);
                } else {
                    image.setVisibility(View.VISIBLE);
                    immediateCommandView.setVisibility(View.GONE);
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks the root as selected and replaces its layout params with match-parent on both axes.
     * The given top and bottom margins apply when selected and zero margins otherwise; horizontal
     * margins are always 0.
     */
    public void setSelectedDeviceView(boolean isVisible, int topMargin, int bottomMargin) {
        rootView.setSelected(isVisible);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (isVisible) {
            params.setMargins(0,
                    topMargin,
                    0,
                    bottomMargin);
        } else {
            params.setMargins(0, 0, 0, 0);
        }

        rootView.setLayoutParams(params);
    }

    /**
     * These type codes match the tags set in onFinishInflate.
     */
    public interface IconWithEarsListener {
        int TYPE_IMAGE = 0;
        int TYPE_EDIT = 1;
        int TYPE_REMOVE = 2;

        /**
         * Called when the remove icon on the left side of an item is clicked
         *
         * @param id the row id of the item to be removed
         */
        void onRemoveClick(long id);

        /**
         * Called when the edit icon on the right side of an item is clicked
         *
         * @param id the row id of the item to be edited
         */
        void onEditClick(long id);

        /**
         * Called when an item's image is clicked
         *
         * @param id the row id of the clicked item
         */
        void onImageClick(long id, long channelId);
    }

    /**
     * Receives the item's image and its commands view; when called from IconWithEars, the commands
     * view's tag holds the item's row id.
     */
    public interface ChannelImmedialteCommandListener {
        void setSelectedChannelForCommand(View channelImageView, View immediateCommandView);
    }

    /**
     * Looked up by row id; the adapter treats the returned string "Status_Offline" as offline and
     * leaves the icon alone on null.
     */
    public interface GetConnectionStatusCallback {
        String getDevConnectionStatus(long rowId);
    }
}
