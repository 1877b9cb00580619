/*
 * A CursorAdapter that inflates IconWithEars items and fills each one from the current cursor row.
 * Column 0 is the row id and column 1 the label; an optional column 2 is an index into iconTypes,
 * and an optional column 3 is a flag that chooses between two default icons. The constructor used
 * sets the mode: the last one builds a channel adapter that translates labels, records bound views
 * by position and drives immediate-command views through a command listener. Selection state set
 * by callers takes effect only when rows are next bound.
 */
package com.belretec.somfy.view.components.iconwithears;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.iconwithears.IconWithEars.GetConnectionStatusCallback;
import com.belretec.somfy.view.components.iconwithears.IconWithEars.IconWithEarsListener;

import java.util.LinkedHashMap;
import java.util.List;

public class IconWithEarsCursorAdapter extends CursorAdapter {
    boolean showEars = false;
    Activity mContext;
    IconWithEarsListener callback;
    /**
     * Icon for every row while iconTypes is null; only the six-argument constructor chain changes
     * it from wrtsi_icon.
     */
    int defaultIconRes = R.drawable.wrtsi_icon;
    /**
     * Layout inflated by newView: device_layout, except on tablets with either of the two long
     * constructors, which then use their layout argument.
     */
    int layout;
    /**
     * Indexed by the value in cursor column 2; elements may be IconType or Integer, and the
     * element's kind decides which icon path bindView takes.
     */
    List<?> iconTypes;
    boolean isChannelAdapter;
    GetConnectionStatusCallback statusCallback;
    List<Integer> iconList;

    boolean setViewSelector = false;
    /**
     * Bound views keyed by cursor position at bind time, created only by the channel constructor;
     * entries are overwritten on rebinding but never removed.
     */
    private LinkedHashMap<Integer, IconWithEars> channelViewList;
    boolean isSimu;
    /**
     * One-shot flag set by closeOpenedCommandView and cleared by the next bindView call that
     * closes a non-selected row's command view.
     */
    private boolean closeAllCommandView = false;
    /**
     * Both are compared with column 0 of each row during binding and default to 0.
     */
    long selectedDeviceId, selectedChannelId;
    private ProtoConstants.DeviceConfiguration deviceConfiguration;

    /**
     * Delegates to the five-argument form, which goes on to the six-argument form.
     */
    public IconWithEarsCursorAdapter(IconWithEarsListener callback, Activity mContext, Cursor cursor, boolean allowMultipleSelection) {
        this(callback, mContext, cursor, allowMultipleSelection, false);
        layout = R.layout.device_layout;
        commandListener = null;
    }
    private IconWithEars.ChannelImmedialteCommandListener commandListener;
    /**
     * Delegates to the six-argument form with wrtsi_icon as the default icon.
     */
    public IconWithEarsCursorAdapter(IconWithEarsListener callback, Activity mContext, Cursor cursor, boolean allowMultipleSelection, boolean earsVisible) {
        this(callback, mContext, cursor, allowMultipleSelection, earsVisible, R.drawable.wrtsi_icon);
        layout = R.layout.device_layout;
        commandListener = null;
    }

    public IconWithEarsCursorAdapter(IconWithEarsListener callback, Activity mContext, Cursor cursor, boolean allowMultipleSelection, boolean earsVisible, int defaultIcon) {
        // FLAG_AUTO_REQUERY makes the adapter requery the cursor when its content changes.
        super(mContext, cursor, FLAG_AUTO_REQUERY);
        this.mContext = mContext;
        this.callback = callback;
        defaultIconRes = defaultIcon;
        layout = R.layout.device_layout;
        commandListener = null;
        isSimu = SomfyApplication.isSimu(mContext.getPackageName());
    }

    /**
     * Device-list form: flag2 sets showEars, statusCallback enables desaturating offline rows, and
     * setViewSelector turns on selector backgrounds and margins for the selected row.
     */
    public IconWithEarsCursorAdapter(IconWithEarsListener cb,
                                     Activity context, Cursor cursor,
                                     boolean flag, boolean flag2, List<?> iconTypes,
                                     GetConnectionStatusCallback statusCallback, boolean setViewSelector, int layout) {
        super(context, cursor, FLAG_AUTO_REQUERY);
        this.mContext = context;
        callback = cb;
        this.iconTypes = iconTypes;
        this.statusCallback = statusCallback;
        this.setViewSelector = setViewSelector;
        this.showEars = flag2;
        this.layout = R.layout.device_layout;
        if (SomfyApplication.IS_TABLET) {
            this.layout = layout;
        }
        commandListener = null;
        isSimu = SomfyApplication.isSimu(context.getPackageName());
        isChannelAdapter = false;
    }


    /**
     * Channel form: creates channelViewList and sets isChannelAdapter, so labels are translated
     * and command views are managed; the selector is always off here.
     */
    public IconWithEarsCursorAdapter(IconWithEarsListener cb,
                                     Activity context, Cursor cursor,
                                     boolean allowMultipleSelection, boolean showEars, List<?> iconTypes,
                                     GetConnectionStatusCallback statusCallback, int layout, IconWithEars.ChannelImmedialteCommandListener commandListener,
                                     ProtoConstants.DeviceConfiguration deviceConfiguration) {
        super(context, cursor, FLAG_AUTO_REQUERY);
        this.mContext = context;
        callback = cb;
        this.iconTypes = iconTypes;
        this.statusCallback = statusCallback;
        this.setViewSelector = false;
        this.layout = R.layout.device_layout;
        if (SomfyApplication.IS_TABLET) {
            this.layout = layout;
        }
        this.commandListener = commandListener;
        channelViewList = new LinkedHashMap<>();
        isSimu = SomfyApplication.isSimu(context.getPackageName());
        isChannelAdapter = true;
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setSelectedDeviceView(long selectedDeviceId) {
        this.selectedDeviceId = selectedDeviceId;
    }

    public long getSelectedDeviceId() {
        return selectedDeviceId;
    }

    public void setSelectedChannelId(long selectedChannelId) {
        this.selectedChannelId = selectedChannelId;
    }

    /**
     * Also sets selectedChannelId, and marks that the next non-selected row bound should have its
     * command view closed, even at position 0.
     */
    public void closeOpenedCommandView(long selectedChannelId) {
        this.selectedChannelId = selectedChannelId;
        closeAllCommandView = true;
    }

    /**
     * Picks the icon through a chain of cases: with no iconTypes, defaultIconRes; with a column 2
     * value, an entry from iconTypes; otherwise a default based on the package and column 3. Last,
     * when there is a command listener, it opens the command view of the row matching
     * selectedChannelId and closes the others.
     */
    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        if (view instanceof IconWithEars) {
            IconWithEars iconWithEars = (IconWithEars) view;
            // Column 0 is looked up by its own name, so this always reads the first column.
            iconWithEars.setId(cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(0))));
            int iconType = -1;
            // Channel labels go through the activity's language lookup, which requires ctx to be a
            // SomfyActivity.
            if (isChannelAdapter)
                iconWithEars.setLabel(((SomfyActivity) ctx).getChannelNameForLanguage(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)))));
            else
                iconWithEars.setLabel(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1))));
            iconWithEars.setEarsVisible(showEars);
            iconWithEars.setSelector(setViewSelector);
            // Only channel adapters keep this map, and getSelectedView reads it.
            if (channelViewList != null)
                channelViewList.put(cursor.getPosition(), iconWithEars);
            if (iconTypes == null) {

                iconWithEars.setImageRes(defaultIconRes);
            } else {
                // Without a third column, iconType stays -1 and the row falls to the default-icon
                // branch below.
                if (cursor.getColumnCount() > 2) {
                    iconType = cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(2)));
                }
                if (iconType != -1) {
                    IconType type = getIconType(iconType);
                    if (type instanceof IconType) {
                        if (iconType != -1) {
                            iconWithEars.setImageRes((type).getImageResource());
                        } else {
                            if (isSimu) {
                                iconWithEars.setImageRes(R.drawable.simu_device_img);
                            } else {
                                iconWithEars.setImageRes(R.drawable.wrtsi_icon);

                                if (deviceConfiguration != null && deviceConfiguration != ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                                    iconWithEars.setImageRes(R.drawable.wrtsi_icon_v1);
                                }

                            }
                        }
                    } else {
                        // Reached when the element at iconType (or the last element, if iconType is
                        // out of range) is not an IconType; the index is clamped to stay in bounds.
                        if ((iconTypes.get(Math.min(iconType, iconTypes.size() - 1))) instanceof Integer) {
                            // For Integer elements, the icon comes from Utils.getDeviceIconRes
                            // given the raw column value, not from the list element.
                            Integer imageRes;
                            if (iconType != -1 || isSimu) {
                                imageRes = Utils.getDeviceIconRes(iconType, isSimu);
                            } else {
                                imageRes = R.drawable.wrtsi_icon;
                                if (iconType == -1 && cursor.getColumnCount() > 3) {
                                    String isNewGBW = cursor.getString(3);
                                    if (isNewGBW == null)
                                        isNewGBW = "0";
                                    if (isNewGBW.equals("0")) {
                                        imageRes = R.drawable.wrtsi_icon_v1;
                                    }
                                }
                            }
                            iconWithEars.setImageRes(imageRes);
                            // A status of "Status_Offline" draws the row fully desaturated; any
                            // other non-null status uses saturation 1, which leaves colors
                            // unchanged. A null status keeps whatever filter the view already had.
                            if (statusCallback != null) {
                                String status = statusCallback.getDevConnectionStatus(cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(0))));
                                if (status != null) {
                                    ColorMatrix matrix = new ColorMatrix();
                                    if (status.equals("Status_Offline"))
                                        matrix.setSaturation(0);
                                    else
                                        matrix.setSaturation(1);
                                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                                    iconWithEars.setColorFilter(filter);
                                }
                            }
                            // For the selected device, the top margin is 0 on the first row and 2
                            // on other rows, with a bottom margin of 2. For example, the selected
                            // device at position 3 gets margins (0, 2, 0, 2), in pixels.
                            if (setViewSelector) {
                                if (selectedDeviceId == cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(0)))) {
                                    iconWithEars.setSelectedDeviceView(true, cursor.getPosition() == 0 ? 0 : 2, 2);
                                } else {
                                    iconWithEars.setSelectedDeviceView(false, 0, 0);
                                }
                            }
                        } else {
                            // Elements that are neither IconType nor Integer get the package's
                            // default icon.
                            if (isSimu) {
                                iconWithEars.setImageRes(R.drawable.simu_device_img);
                            } else
                                iconWithEars.setImageRes(R.drawable.wrtsi_icon);
                        }
                    }

                } else {
                    // No column 2 value: Simu gets its device image, and otherwise wrtsi_icon is
                    // used, replaced by wrtsi_icon_v1 when the flag below is "0".
                    if (isSimu) {
                        iconWithEars.setImageRes(R.drawable.simu_device_img);
                    } else {
                        iconWithEars.setImageRes(R.drawable.wrtsi_icon);
                        // The flag comes from column 3 when present. Without that column it is "2"
                        // when deviceConfiguration is null or SomfyRtx_v2 and stays "0" otherwise,
                        // so only another configuration gets the v1 icon. A null column value
                        // counts as "0".
                        String isNewGBW = "0";
                        if (cursor.getColumnCount() > 3) {
                            isNewGBW = cursor.getString(3);
                        } else if (deviceConfiguration == null || deviceConfiguration == ProtoConstants.DeviceConfiguration.SomfyRtx_v2) {
                            isNewGBW = "2";
                        }
                        if (isNewGBW == null)
                            isNewGBW = "0";

                        if (isNewGBW.equals("0")) {
                            iconWithEars.setImageRes(R.drawable.wrtsi_icon_v1);
                        }
                    }
                }

            }

            // The row matching selectedChannelId opens its command view; other rows close theirs,
            // except that position 0 closes only while closeAllCommandView is set. Any row closed
            // here clears that flag, so it forces position 0 closed only if that row is bound
            // before any other non-selected row.
            if (commandListener != null) {
                if (cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(0))) == selectedChannelId) {
                    iconWithEars.setSelectedChannelView(true);
                } else {
                    if (cursor.getPosition() > 0 || closeAllCommandView) {
                        closeAllCommandView = false;
                        iconWithEars.setSelectedChannelView(false);
                    }

                }

            }
        }
    }

    /**
     * An in-range index returns the IconType, or null if the element is not one. An out-of-range
     * index falls back to the last element, or null if that element is not an IconType.
     */
    private IconType getIconType(int iconType) {
        // A negative index passes this size check and throws from get, and an empty list throws in
        // the fallback because it reads index -1.
        if (iconTypes.size() > iconType) {
            if (iconTypes.get(iconType) instanceof IconType) {
                return (IconType) iconTypes.get(iconType);
            }
            return null;
        } else {
            Object last = iconTypes.get(iconTypes.size() - 1);
            return last instanceof IconType ? (IconType) last : null;
        }
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        // Inflates with the parent's context and without attaching; the callback and command
        // listener are set here, once per new view, rather than in bindView.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (v instanceof IconWithEars) {
            IconWithEars iconWithEars = (IconWithEars) v;
            iconWithEars.setCallback(callback);
            if (commandListener != null)
                iconWithEars.setChannelCommandListener(commandListener);
        }
        return v;
    }

    /**
     * Takes effect when rows are next bound.
     */
    public void showEars(boolean showEars) {
        this.showEars = showEars;
    }

    /**
     * Replaces the list that bindView indexes with column 2; null switches rows back to
     * defaultIconRes.
     */
    public void setIconTypes(List<IconType> iconTypes) {
        this.iconTypes = iconTypes;
    }

    /**
     * Returns the view last bound at this position, or null when none was recorded or this is not
     * a channel adapter.
     */
    public IconWithEars getSelectedView(int pos) {
        if (channelViewList != null) {
            if (channelViewList.containsKey(pos)) {
                return channelViewList.get(pos);
            }
        }
        return null;
    }

}
