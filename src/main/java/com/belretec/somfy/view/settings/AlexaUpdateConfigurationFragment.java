/*
 * Shows the names a voice skill can use for the user's equipment, grouped as devices, channels,
 * scenes and schedules in a sticky-header list, and lets the user start a configuration sync. On
 * the first service binding it asks the WrtsiManager for the stored device details. The reply
 * arrives either as DynamoDB rows (onAmazonFetchComplete) or as a JSON array
 * (onIApiDeviceDetailsFetchComplete), and both flatten it into one ordered list of
 * AmznAlexaSkillModel rows, with a placeholder row when no scene or schedule exists. The sync
 * button calls the manager, and onSyncComplete then either shows an error alert or fetches the
 * details again. Callbacks post their view work through runOnUiThread and first check that the
 * activity and view still exist, and the isFirst flag decides whether a service binding sends a
 * new request.
 */
package com.belretec.somfy.view.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.AmazonSyncCompleteListener;
import com.belretec.somfy.behavior.wrtsi.WrtsiManager;
import com.belretec.somfy.model.AmznDynamoDeviceDB;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.ChannelDynamoDbModel;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneDynamoDbModel;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as the listener passed to getAmazonDevciceDetails and as the click listener for the sync
 * and done buttons.
 */
public class AlexaUpdateConfigurationFragment extends SomfyFragments implements View.OnClickListener,
        WrtsiManager.AmazonFetchSomfyDetailsLintener{

    private static final String TAG = "AlexaUpdateConfig";

    /**
     * True until onServiceBounded sends the first details request. It is set in onCreate and set
     * back to true when a fetch returns null, so the next service binding asks again.
     */
    private boolean isFirst;

    @Override
    @SuppressWarnings("unused")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment instance therefore requests the details once its service binds.
        isFirst = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View baseView = inflater.inflate(R.layout.alexa_update_configuration_view, null);
        // Register event listeners
        baseView.findViewById(R.id.amzn_sync_btn).setOnClickListener(this);
        baseView.findViewById(R.id.amzn_done_btn).setOnClickListener(this);

        return baseView;
    }

    @Override
    protected void onResumeFocus() {
        ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
        ((Home) getActivity()).setTitle(R.string.update_configuration);
    }

    /**
     * Without a WrtsiManager nothing is registered or requested, and isFirst stays true for a
     * later binding.
     */
    @Override
    protected void onServiceBounded() {

        if (getService().getWrtsiManager() != null) {
            // Sync-complete events go to the activity, not to this fragment, and only when the
            // activity implements AmazonSyncCompleteListener.
            if (getActivity() instanceof AmazonSyncCompleteListener) {
                getService().getWrtsiManager().setAmazonSyncCompleteListener((AmazonSyncCompleteListener) getActivity());
            }

            if (isFirst) {
                isFirst = false;

                // The reply comes back to this fragment through onAmazonFetchComplete or
                // onIApiDeviceDetailsFetchComplete, and both hide the activity progress bar shown
                // next.
                getService().getWrtsiManager().getAmazonDevciceDetails(this);

                // The same pair of arguments, with GONE, is passed when a reply arrives.
                if (getActivity() != null && getActivity() instanceof ProgressShowable) {
                    ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE, 2);
                }
            }
        }
    }

    /**
     * Ends a sync started by the sync button. It hides the fragment's progress overlay, then shows
     * an error alert if an exception or an error message is present, and otherwise requests the
     * details again so the list reflects the synced configuration. Nothing happens if the view or
     * activity is already gone.
     */
    public void onSyncComplete(final Exception exception, final String errorMessage) {

        if (getView() != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {

                        // Checked again inside the Runnable because the view can be destroyed
                        // between posting and running.
                        if (getView() != null) {

                            getView().findViewById(R.id.progress_bar_lyt).setVisibility(View.GONE);

                            if (exception != null || errorMessage != null) {

                                // A non-null exception or a non-null message each count as
                                // failure. The alert uses fixed resource texts, so neither value
                                // reaches the user.
                                new AlertDialog.Builder(9, 0L).setTitle(
                                        R.string.alexa_sync_error_alert_title).setMessage(R.string.alexa_sync_error_alert_msg)
                                        .setPositiveButton(R.string.ok).show(getChildFragmentManager(),
                                                "AlexaUpdateConfigurationFragmentErrorAlert");

                            } else {

                                // The reply to this second request is handled by the same fetch
                                // callbacks, which replace the adapter with a new one.
                                if (getService() != null) {
                                    getService().getWrtsiManager().getAmazonDevciceDetails(
                                            AlexaUpdateConfigurationFragment.this);
                                }

                                if (getActivity() != null && getActivity() instanceof ProgressShowable) {
                                    ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE,
                                            2);
                                }
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Installs a new adapter over the given rows on the UI thread, with headers pinned and rows
     * drawn beneath them. When the activity or view is gone it does nothing, so a late reply has
     * no effect.
     */
    private void setSomfyAlexaSkillListAdapter(final List<AmznAlexaSkillModel> amznAlexaModel) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                public void run() {

                    if (getView() == null) {
                        return;
                    }
                    ((StickyListHeadersListView) getView().findViewById(R.id.amzn_alexa_skill_list))
                            .setDrawingListUnderStickyHeader(true);
                    ((StickyListHeadersListView) getView().findViewById(R.id.amzn_alexa_skill_list)).setAreHeadersSticky(true);
                    ((StickyListHeadersListView) getView().findViewById(R.id.amzn_alexa_skill_list)).setAdapter(new AmznAlexaSkillAdapter(
                            amznAlexaModel));
                }

            });
        }
    }

    /**
     * Sync starts an upload through the manager. Done navigates back through FragmentHolder with
     * false as its second argument.
     */
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.amzn_sync_btn:
                syncDeviceConfigToDynamoDB();
                break;
            case R.id.amzn_done_btn:
                FragmentHolder.onBackButtonClicked(getActivity(), false);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the fragment's own progress overlay and then calls GetIapiInfoDeviceConfig with true;
     * onSyncComplete hides the overlay again. Nothing happens when the view, activity or service
     * is missing.
     */
    private void syncDeviceConfigToDynamoDB() {
        if (getView() != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {

                        if (getService() != null) {
                            if (getView() != null) {
                                getView().findViewById(R.id.progress_bar_lyt).setVisibility(View.VISIBLE);
                            }
                            getService().getWrtsiManager().GetIapiInfoDeviceConfig(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns the DynamoDB query result into display rows. Each non-null item adds one device row,
     * one row per non-null channel, and its scenes and events. Scenes and schedules are merged
     * across devices by name, while device and channel rows are kept even when names repeat. The
     * final order is devices, channels, scenes, schedules, which keeps each header group in one
     * run in the adapter.
     */
    public void onAmazonFetchComplete(final PaginatedQueryList<AmznDynamoDeviceDB> amznModel) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                public void run() {

                    // The progress bar is hidden whether or not the result can be used.
                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE, 2);
                    }
                }
            });
        }

        // A null result leaves the current list as it is and resets isFirst, so the next service
        // binding retries.
        if (amznModel == null) {
            isFirst = true;
            return;
        }

        try {

            List<AmznAlexaSkillModel> deviceList = new ArrayList<AmznAlexaSkillModel>();
            List<AmznAlexaSkillModel> channelList = new ArrayList<AmznAlexaSkillModel>();
            List<AmznAlexaSkillModel> sceneList = new ArrayList<AmznAlexaSkillModel>();
            List<AmznAlexaSkillModel> scheduleList = new ArrayList<AmznAlexaSkillModel>();

            // Iterating a PaginatedQueryList can load further result pages during the loop.
            for (AmznDynamoDeviceDB deviceItem : amznModel) {

                // Null items are skipped. For a device, its name is both the row title and the
                // command text.
                if (deviceItem != null) {

                    /*
                     * Adding device
                     */
                    deviceList.add(new AmznAlexaSkillModel(deviceItem.getDeviceName(), deviceItem.getDeviceName(),
                            AmznAlexaSkillModel.SKILL_TYPE_DEVICES));

                    /*
                     * Adding channels list
                     */
                    if (deviceItem.getChannels() != null) {

                        for (ChannelDynamoDbModel channel : deviceItem.getChannels()) {
                            if (channel != null) {
                                channelList.add(new AmznAlexaSkillModel(channel.getName(), getAlexaSkillCommandStr(channel.getName()),
                                        AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
                            }
                        }
                    }

                    /*
                     * Adding Secene list
                     */
                    if (deviceItem.getScenes() != null) {

                        for (SceneDynamoDbModel scene : deviceItem.getScenes()) {

                            if (scene != null) {

                                AmznAlexaSkillModel sceneModel = new AmznAlexaSkillModel(scene.getName(),
                                        getAlexaSkillCommandStr(scene.getName()), AmznAlexaSkillModel.SKILL_TYPE_SCENE);

                                // contains calls the new row's equals, which compares skillName.
                                // So two devices that both hold a scene named Evening produce a
                                // single Evening row, and the first one found is kept.
                                if (!sceneList.contains(sceneModel)) {
                                    sceneList.add(sceneModel);
                                }
                            }
                        }
                    }

                    /*
                     * Adding Event(schedule) List
                     */
                    if (deviceItem.getEvents() != null) {
                        // Events are plain maps read by the key name. A row whose name is null is
                        // never merged, because equals throws inside its try and falls back to
                        // identity.
                        for (HashMap<String, String> scheduleEvent : deviceItem.getEvents()) {

                            if (scheduleEvent != null) {
                                AmznAlexaSkillModel scheduleModel = new AmznAlexaSkillModel(scheduleEvent.get("name"),
                                        scheduleEvent.get("name"), AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES);

                                if (!scheduleList.contains(scheduleModel)) {
                                    scheduleList.add(scheduleModel);
                                }
                            }
                        }
                    }
                }
            }

            List<AmznAlexaSkillModel> amznAlexaModel = new ArrayList<AmznAlexaSkillModel>();
            amznAlexaModel.addAll(deviceList);
            amznAlexaModel.addAll(channelList);

            // When no device reported a scene, one placeholder row from the alexa_skill_no_scens
            // string stands under the scene header; schedules get the same treatment below.
            // Example: two devices with three channels and no scenes or events give 2 + 3 + 1 + 1
            // = 7 rows.
            if(sceneList.isEmpty()){
                amznAlexaModel.add(new AmznAlexaSkillModel(getString(R.string.alexa_skill_no_scens), getAlexaSkillCommandStr(getString(R.string.alexa_skill_no_scens)), AmznAlexaSkillModel.SKILL_TYPE_SCENE));
            }else{
                amznAlexaModel.addAll(sceneList);
            }

            if(scheduleList.isEmpty()){
                amznAlexaModel.add(new AmznAlexaSkillModel(getString(R.string.alexa_skill_no_schedule), getAlexaSkillCommandStr(getString(R.string.alexa_skill_no_schedule)), AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));
            }else{
                amznAlexaModel.addAll(scheduleList);
            }

            // The adapter is replaced rather than updated, so each fetch redraws the whole list.
            setSomfyAlexaSkillListAdapter(amznAlexaModel);

            // Clears the manager's details-fetch listener once the list is built. A null result,
            // or an exception thrown before this point, leaves the listener set.
            if (getService() != null && getService().getWrtsiManager() != null) {
                getService().getWrtsiManager().setAmazonDevciceDetailsFetchListener(null);
            }

            Log.d(TAG, "onAmazonFetchComplete -  amznAlexaModel : " + amznAlexaModel);

        } catch (Exception e) {
            // A failure while building rows leaves the previous list on screen, and the error is
            // only logged.
            e.printStackTrace();
            Log.d(TAG, "onAmazonFetchComplete - error : " + e.getMessage());
        }

    }

    /**
     * One display row. skillName is the title, skillCommand is the command text, and type is one
     * of the four SKILL_TYPE constants. The type also serves as the sticky header id, so it
     * decides the grouping.
     */
    private class AmznAlexaSkillModel {

        public static final int SKILL_TYPE_DEVICES = 1;
        public static final int SKILL_TYPE_CHANNEL = 2;
        public static final int SKILL_TYPE_SCENE = 3;
        public static final int SKILL_TYPE_SCHEDULES = 4;

        String skillName;
        String skillCommand;

        int type;

        public AmznAlexaSkillModel(final String skillName, final String skillCommand, final int type) {

            this.skillName = skillName;
            this.skillCommand = skillCommand;
            this.type = type;
        }

        /**
         * Two rows are equal when their skillName matches, whatever their type or command, and a
         * String argument is compared with skillName directly. A null skillName makes the
         * comparison throw; the exception is swallowed and the result falls back to Object
         * identity.
         */
        @Override
        public boolean equals(final Object o) {
            try {
                if (o instanceof String) {

                    if (skillName.equals((String) o)) {
                        return true;
                    }
                } else if (o instanceof AmznAlexaSkillModel) {
                    if (skillName.equals((String) ((AmznAlexaSkillModel) o).skillName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return super.equals(o);
        }
    }

    /**
     * Feeds the sticky-header list from rows in the order devices, channels, scenes, schedules.
     * The list draws a header wherever getHeaderId changes between neighbouring rows.
     */
    private class AmznAlexaSkillAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

        private LayoutInflater inflater;
        private List<AmznAlexaSkillModel> amznAlexaModelList;

        private int[] mSectionIndices;

        public AmznAlexaSkillAdapter(final List<AmznAlexaSkillModel> amznAlexaModelList) {

            inflater = LayoutInflater.from(getActivity());

            this.amznAlexaModelList = amznAlexaModelList;

            // The section start positions are fixed at 0 and 4, whatever rows are passed in.
            // getPositionForSection and getSectionForPosition read only these two values.
            mSectionIndices = new int[] { 0, 4 };
        }

        @Override
        public int getCount() {
            return amznAlexaModelList.size();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * A recycled row view keeps its ViewHolder in its tag, so findViewById runs only when a
         * view is first inflated. nameTxt shows skillName and skillTxt shows skillCommand.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.amzn_alexa_list_adapter_view, parent, false);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.amzn_alexa_skill_name);
                holder.skillTxt = (TextView) convertView.findViewById(R.id.amzn_alexa_skill_command_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // set text
            holder.nameTxt.setText(amznAlexaModelList.get(position).skillName);
            holder.skillTxt.setText(amznAlexaModelList.get(position).skillCommand);
            return convertView;
        }

        /**
         * The device label is set first and kept for SKILL_TYPE_DEVICES or any type outside the
         * other three; the checks below overwrite it for the other types.
         */
        @Override
        public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.amzn_alexa_list_header_view, parent, false);
                holder.text = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // set header text by skill type
            holder.text.setText("myLink devices");
            if (amznAlexaModelList.get(position).type == AmznAlexaSkillModel.SKILL_TYPE_CHANNEL) {
                holder.text.setText("RTS Products(channels)");
            } else if (amznAlexaModelList.get(position).type == AmznAlexaSkillModel.SKILL_TYPE_SCENE) {
                holder.text.setText("Scenes");
            } else if (amznAlexaModelList.get(position).type == AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES) {
                holder.text.setText("Schedules");
            }
            return convertView;
        }

        /**
         * Remember that these have to be static, postion=1 should always return the same Id that is.
         */
        @Override
        public long getHeaderId(final int position) {
            // Because rows arrive grouped by type, each group forms one run of equal ids and gets
            // one header.
            return amznAlexaModelList.get(position).type;
        }

        /**
         * Clamps the section into the index array before the lookup. With starts {0, 4}, section 3
         * clamps to 1 and returns 4, and section -2 clamps to 0 and returns 0.
         */
        @Override
        public int getPositionForSection(int section) {
            if (mSectionIndices.length == 0) {
                return 0;
            }

            if (section >= mSectionIndices.length) {
                section = mSectionIndices.length - 1;
            } else if (section < 0) {
                section = 0;
            }
            return mSectionIndices[section];
        }

        /**
         * Returns one less than the first section whose start lies beyond the position. Position 2
         * gives 0, since 2 < 4 at index 1. Position 7 lies beyond every start and gives the last
         * section, 1.
         */
        @Override
        public int getSectionForPosition(final int position) {

            for (int i = 0; i < mSectionIndices.length; i++) {
                if (position < mSectionIndices[i]) {
                    return i - 1;
                }
            }
            return mSectionIndices.length - 1;

        }

        @Override
        public Object[] getSections() {

            // These labels are the same strings the header views show.
            return new String[] { "myLink devices", "RTS Products(channels)", "Scenes", "Schedules" };
        }

        private class HeaderViewHolder {
            TextView text;
        }

        private class ViewHolder {
            private TextView nameTxt, skillTxt;
        }

    }

    /**
     * Builds the same kind of rows from the local configuration instead of a fetched result. For
     * each device it adds a row named without its type, then its channels that have a name or are
     * programmed. Scenes and schedules follow after all devices, unnamed ones are skipped, and
     * none are merged by name. Any exception stops the build and returns the rows gathered so far.
     */
    private List<AmznAlexaSkillModel> getSomfyAlexaSkillList() {

        List<AmznAlexaSkillModel> connectedDevice = new ArrayList<AmznAlexaSkillModel>();
        try {
            if (getConfiguration() != null) {

                for (DeviceID id : getConfiguration().getDeviceIDList()) {

                    Device device = getConfiguration().getDeviceById(id);

                    // Adding devices name
                    connectedDevice.add(new AmznAlexaSkillModel(device.getNameWithoutType(),
                            getAlexaSkillCommandStr(device.getNameWithoutType()), AmznAlexaSkillModel.SKILL_TYPE_DEVICES));

                    // Adding channels name
                    for (Channel channel : device.getChannels()) {

                        if (channel != null) {
                            // A channel with an empty name still gets a row when isProgrammed is
                            // true, so its title may be empty.
                            if (!TextUtils.isEmpty(channel.getName()) || channel.isProgrammed()) {
                                connectedDevice.add(new AmznAlexaSkillModel(channel.getName(),
                                        getAlexaSkillCommandStr(channel.getName()), AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
                            }
                        }
                    }

                }

                // Adding scene name
                List<Scene> allSceneList = getConfiguration().getAllScenes();
                // The placeholder is added only when the list is empty. A list holding only
                // unnamed scenes adds neither placeholder nor rows, so no scene header appears.
                if(allSceneList.isEmpty()){
                    connectedDevice.add(new AmznAlexaSkillModel(getString(R.string.alexa_skill_no_scens), getAlexaSkillCommandStr(getString(R.string.alexa_skill_no_scens)), AmznAlexaSkillModel.SKILL_TYPE_SCENE));
                }else{
                    for (Scene scene : allSceneList) {
    
                        if (scene != null && !TextUtils.isEmpty(scene.getName())) {
                            connectedDevice.add(new AmznAlexaSkillModel(scene.getName(), getAlexaSkillCommandStr(scene.getName()), AmznAlexaSkillModel.SKILL_TYPE_SCENE));
                        }
                    }
                }
    
                // Adding schedules name
                List<TimedEvent> allScheduleList = getConfiguration().getAllSchedules();
                if(allScheduleList.isEmpty()){
                    connectedDevice.add(new AmznAlexaSkillModel(getString(R.string.alexa_skill_no_schedule), getAlexaSkillCommandStr(getString(R.string.alexa_skill_no_schedule)), AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));
                }else{
                    for (TimedEvent event : allScheduleList) {
                        if (event != null && !TextUtils.isEmpty(event.getName())) {
                            connectedDevice.add(new AmznAlexaSkillModel(event.getName(), getAlexaSkillCommandStr(event.getName()), AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectedDevice;
    }

    /**
     * Returns its argument unchanged, so a row built through it has command text equal to its
     * name.
     */
    private String getAlexaSkillCommandStr(final String skillCommand) {

        return skillCommand;
    }

    /**
     * Back navigation is always allowed here, and the confirmation hook below does nothing.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
        return true;
    }

    @Override
    protected void showMoveBackConfirmAlert() {
    }

    /**
     * Builds rows as onAmazonFetchComplete does, but from JSON: an array of device objects, each
     * with a deviceName string and optional channels, scenes and events arrays whose entries carry
     * a name string. Only a JsonArray reply is handled. Any other JSON value hides the progress
     * bar and leaves the list and isFirst unchanged.
     */
    public void onIApiDeviceDetailsFetchComplete(JsonElement IapiAlexaModel) {
    	
    	if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                public void run() {

                    if (getActivity() instanceof ProgressShowable) {
                        ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE, 2);
                    }
                }
            });
        }
    	
    	SomfyLog.d(TAG, "onIApiDeviceDetailsFetchComplete Result : " + IapiAlexaModel);

        // A null reply resets isFirst so the next service binding retries.
        if (IapiAlexaModel == null) {
            isFirst = true;
            return;
        }

        try {

            List<AmznAlexaSkillModel> deviceList = new ArrayList<AmznAlexaSkillModel>();
            List<AmznAlexaSkillModel> channelList = new ArrayList<AmznAlexaSkillModel>();
            List<AmznAlexaSkillModel> sceneList = new ArrayList<AmznAlexaSkillModel>();
            List<AmznAlexaSkillModel> scheduleList = new ArrayList<AmznAlexaSkillModel>();
            
            if(IapiAlexaModel instanceof JsonArray){
            	JsonArray jsonArray = IapiAlexaModel.getAsJsonArray();
            	for (JsonElement element : jsonArray) {
            		if(element instanceof JsonElement){
            			
            			JsonObject deviceItem = element.getAsJsonObject();
            			
            			// A missing deviceName makes get return null and getAsString throw. That
            			// aborts the whole build into the catch below, not just this device.
            			deviceList.add(new AmznAlexaSkillModel(deviceItem.get("deviceName").getAsString(), deviceItem.get("deviceName").getAsString(),
                                AmznAlexaSkillModel.SKILL_TYPE_DEVICES));
            			
            			
            			/*
                         * Adding channels list
                         */
                        JsonArray channelArray = deviceItem.getAsJsonArray("channels");

                        // getAsJsonArray returns null when the key is absent, so a device without
                        // channels is skipped here. A key holding a non-array value throws a
                        // ClassCastException instead.
                        if (channelArray != null) {

                            for (JsonElement channel : channelArray) {
                                if (channel != null) {
                                    // Each channel entry must be a JSON object with a string name.
                                    // Otherwise the conversion throws and the whole reply is
                                    // discarded.
                                    channelList.add(new AmznAlexaSkillModel(channel.getAsJsonObject().get("name").getAsString(), getAlexaSkillCommandStr(channel.getAsJsonObject().get("name").getAsString()),
                                            AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
                                }
                            }
                        }
            			
                        
                        /*
                         * Adding Secene list
                         */
                        JsonArray scenesArray = deviceItem.getAsJsonArray("scenes");

                        if (scenesArray != null) {

                            for (JsonElement scene : scenesArray) {

                                if (scene != null) {

                                    AmznAlexaSkillModel sceneModel = new AmznAlexaSkillModel(scene.getAsJsonObject().get("name").getAsString(),
                                            getAlexaSkillCommandStr(scene.getAsJsonObject().get("name").getAsString()), AmznAlexaSkillModel.SKILL_TYPE_SCENE);

                                    // Scenes are merged by name across devices, as in the DynamoDB
                                    // path.
                                    if (!sceneList.contains(sceneModel)) {
                                        sceneList.add(sceneModel);
                                    }
                                }
                            }
                        }
                        
                        
                        /*
                         * Adding Event(schedule) List
                         */
                        JsonArray eventsArray = deviceItem.getAsJsonArray("events");

                        if (eventsArray != null) {
                            for (JsonElement scheduleEvent : eventsArray) {

                                if (scheduleEvent != null) {
                                    // Schedule rows use the event name for both text fields and do
                                    // not pass through getAlexaSkillCommandStr, as in the DynamoDB
                                    // path.
                                    AmznAlexaSkillModel scheduleModel = new AmznAlexaSkillModel(scheduleEvent.getAsJsonObject().get("name").getAsString(),
                                    		scheduleEvent.getAsJsonObject().get("name").getAsString(), AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES);

                                    if (!scheduleList.contains(scheduleModel)) {
                                    	scheduleList.add(scheduleModel);
                                    }
                                }
                            }
                        }
            		}
            	}

                List<AmznAlexaSkillModel> amznAlexaModel = new ArrayList<AmznAlexaSkillModel>();
                amznAlexaModel.addAll(deviceList);
                amznAlexaModel.addAll(channelList);

                // An empty array gives just the two placeholder rows, one under the scene header
                // and one under the schedule header.
                if(sceneList.isEmpty()){
                    amznAlexaModel.add(new AmznAlexaSkillModel(getString(R.string.alexa_skill_no_scens), getAlexaSkillCommandStr(getString(R.string.alexa_skill_no_scens)), AmznAlexaSkillModel.SKILL_TYPE_SCENE));
                }else{
                    amznAlexaModel.addAll(sceneList);
                }

                if(scheduleList.isEmpty()){
                    amznAlexaModel.add(new AmznAlexaSkillModel(getString(R.string.alexa_skill_no_schedule), getAlexaSkillCommandStr(getString(R.string.alexa_skill_no_schedule)), AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));
                }else{
                    amznAlexaModel.addAll(scheduleList);
                }

                setSomfyAlexaSkillListAdapter(amznAlexaModel);

                // Cleared only after the adapter is set. A null reply returns before this point
                // and leaves the listener in place.
                if (getService() != null && getService().getWrtsiManager() != null) {
                    getService().getWrtsiManager().setAmazonDevciceDetailsFetchListener(null);
                }

                Log.d(TAG, "onIApiDeviceDetailsFetchComplete -  amznAlexaModel : " + amznAlexaModel);
            }

        } catch (Exception e) {
            // A malformed entry anywhere discards every row from this reply, and the error is only
            // logged.
            e.printStackTrace();
            Log.d(TAG, "onIApiDeviceDetailsFetchComplete - error : " + e.getMessage());
        }

    }

}
