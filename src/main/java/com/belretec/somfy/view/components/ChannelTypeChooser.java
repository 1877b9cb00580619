/*
 * Dialog that shows channel types as an icon grid and reports the chosen type to a listener.
 * onAttach picks the listener (the parent fragment first, then the activity) and reads the channel
 * name and type from the arguments. onCreateDialog builds the adapter over the type list for the
 * app variant, and onCreateView, which the framework calls after it, attaches that adapter to the
 * grid. In the simu variant one entry is hidden, and clicks map grid positions back to the indexes
 * of the full list.
 */
package com.belretec.somfy.view.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.settings.LanguageSettingsFragment;

import java.util.ArrayList;

public class ChannelTypeChooser extends DialogFragment implements View.OnClickListener {

    ChannelTypeChooserListener listener;
    ChannelTypeAdapter adapter;
    private int channelType;
    private String channelName;

    public static final String TAG = "ChannelTypeChooser";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only one listener is kept. If neither the parent fragment nor the activity implements
        // the interface, selections are not reported, but the dialog still closes.
        if (getParentFragment() instanceof ChannelTypeChooserListener) {
            this.listener = (ChannelTypeChooserListener) getParentFragment();
        } else if (getActivity() instanceof ChannelTypeChooserListener) {
            this.listener = (ChannelTypeChooserListener) getActivity();
        }

        if (getArguments() != null) {
            channelName = getArguments().getString("Choose_Channel_Name");
            // Without arguments the name stays null and the type stays 0, so the title is built
            // from those defaults.
            channelType = getArguments().getInt("Choose_Channel_Type");
        }
    }

    class ChannelTypeAdapter extends BaseAdapter {
        private Context mContext;

        ArrayList<IconType> channelTypeItemsList;

        public ChannelTypeAdapter(Context pContext, ArrayList<IconType> channelTypeArray) {
            this.mContext = pContext;
            // Removing on a copy leaves the list returned by Utils untouched. ArrayList.clone
            // copies only the list, not the IconType items.
            this.channelTypeItemsList = (ArrayList<IconType>) channelTypeArray.clone();

            if (SomfyApplication.isSimu(getActivity().getPackageName())) {
                // Index 7 of the full list is dropped, so a list of 10 shows 9 items, and
                // everything from index 8 onward moves down by one.
                channelTypeItemsList.remove(7);
            }
        }

        @Override
        public int getCount() {
            return channelTypeItemsList.size();
        }

        @Override
        public Object getItem(int position) {
            return channelTypeItemsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_type_dialog_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.adapter_icon_img);
                holder.label = (TextView) convertView.findViewById(R.id.adapter_label);

                // The label gets two lines by default and three lines at 13sp in French. This is
                // decided only when a row is inflated, so recycled rows keep the setting they were
                // created with.
                holder.label.setLines(2);

                if (SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.FRENCH_LANGUAGE_CODE)) {
                    holder.label.setLines(3);
                    holder.label.setTextSize(13);
                }
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.icon.setImageResource(channelTypeItemsList.get(position).getImageResource());
            holder.label.setText(channelTypeItemsList.get(position).getName(getResources()));

            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    public interface ChannelTypeChooserListener {
        void onTypeSelected(int which);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SomfyLog.e(TAG, "oncreateView");
        View view = inflater.inflate(R.layout.channel_chooser_dialog, container, false);

        TextView title = view.findViewById(R.id.title);

        final boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
        String label = Utils.getIconType(channelType,isSimu).getName(getResources());
        // The title joins the channel name with the display name of its current type, separated by
        // a space.
        title.setText(channelName + " " + label);

        GridView listView = (GridView) view.findViewById(R.id.list);
        // adapter was created in onCreateDialog. A DialogFragment builds its dialog before calling
        // onCreateView, so it is set by this point.
        listView.setAdapter(adapter);

        listView.setNumColumns(2);
        if (SomfyApplication.IS_TABLET){
            listView.setNumColumns(4);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listener != null) {

                    // The simu list hides item 7, so positions past it shift by one
                    if (SomfyApplication.isSimu(getActivity().getPackageName()) && position>=7){
                        // For example, tapped position 9 becomes index 10 of the full list.
                        // Positions 0 to 6 pass through unchanged.
                        position++;
                    }
                    listener.onTypeSelected(position);
                }
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
        ArrayList<IconType> channelTypeList = Utils.getChannelTypeList(isSimu);
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must be called before the dialog's content is set, which is why it runs
        // right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        adapter = new ChannelTypeAdapter(getActivity(), channelTypeList);
        return dialog;

    }
}
