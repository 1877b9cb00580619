/*
 * Shows the stored timed-event schedules in a pull-to-refresh list and lets the user add, edit,
 * enable, disable or remove them. When the service binds, the list adapter is built from the
 * configuration's schedule cursor, and an IoT config command is sent if any device reports the
 * "Status_Proxy" connection status and an auth token is available; when that command completes,
 * the adapter is rebuilt. Enabling, disabling or removing a schedule first updates the
 * configuration, then pushes the change to the affected devices through the scene manager, whose
 * result arrives in onResult. This fragment is registered as the scene manager's listener before
 * each operation and is unregistered in onResult and onStop. The root view's enabled flag marks a
 * removal in progress, and adapterMode carries the edit state across adapter rebuilds.
 */
package com.belretec.somfy.view.fragments.schedules;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.somfy.view.refreshablescrollview.PullToRefreshBase;
import com.somfy.view.refreshablescrollview.PullToRefreshListView;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.wrtsi.SceneManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.DatabaseListener;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.SceneListAdapterView;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.fragments.scenes.SceneScheduleListAdapter;
import com.belretec.somfy.view.fragments.scenes.ScenesSetting;
import com.belretec.somfy.view.settings.LanguageSettingsFragment;
import com.belretec.somfy.view.slidemenu.SlidingMenu;
import com.belretec.somfy.view.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the list adapter's callback target, the alert dialogs' button listener, the scene
 * manager's result listener, the database change listener and the IoT command listener, so most of
 * its work happens in callbacks rather than in direct calls.
 */
public class TimedEventListFragment extends SomfyFragments implements DatabaseListener,ISceneManager.IListener,
        AlertDialog.OnDialogButtonClick,SceneListAdapterView.SceneListListener,WrtsiEvidence.IDeviceConfigGetCompleteListener,
        IotConfigCommands.IotConfigCommandListener {

    /**
     * Replaced in setScheduleListAdapter, which closes the previous adapter's cursor first;
     * onDestroyView closes the current one.
     */
    SceneScheduleListAdapter adapter;
    PullToRefreshListView list;
    View root;
    int containerId;
    /**
     * Null until the edit button is pressed or settings are opened; setScheduleListAdapter
     * reapplies it to each new adapter, and EDIT blocks back navigation in
     * canMoveToPreviousFragment.
     */
    private SceneListAdapterView.SceneListListener.Mode adapterMode;
    private static final String EXTRA_OPEN_SETTINGS_KEY = "openSettings";
    private static final int TE_LIMIT_NR = 25;
    /**
     * True for a fresh instance, restored from saved state otherwise, and cleared once
     * openTimedEventSettings runs.
     */
    boolean openSettings;
    public static final String TAG = "TimedEventListFragment";
    /**
     * Scratch map of affected devices keyed by device id; addAffectedDevs fills it, and
     * onEnableDisableEvent clears it before each use.
     */
    private HashMap<DeviceID, IDeviceAccessData> initDevices = new HashMap<DeviceID, IDeviceAccessData>();
    private String iotAuthToken;
    /**
     * Rebuilt from scratch on every getProxyIapiScheduleConfig call, so it holds only the devices
     * that were in proxy status at the last check.
     */
    private List<IDeviceAccessData> iapiProxyDeviceList = new ArrayList<>();
    /**
     * Gates the automatic IoT fetch: set here on each creation and cleared after the first command
     * is sent, so a later call with isEmptyCheck true does nothing while a pull-to-refresh still
     * goes through.
     */
    private boolean shouldGetIotconfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldGetIotconfig = true;
        // A new instance defaults to true, and a restored one falls back to true if the key is
        // absent.
        if (savedInstanceState == null) {
            openSettings = true;
        } else {
            openSettings = savedInstanceState.getBoolean(EXTRA_OPEN_SETTINGS_KEY, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scenes_list_layout,container, false);

        containerId = container.getId();

        view.findViewById(R.id.schedule).setVisibility(View.INVISIBLE);
        list = (PullToRefreshListView) view.findViewById(R.id.list);
        // The list starts with the same swipe mode that leaving edit mode sets, and this fragment
        // receives its item callbacks.
        list.getListView().setOffsetLeft();
        list.getListView().setSwipeMode(0);
        list.getListView().setListener(this);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeListView>() {
            @Override
            public void onRefresh(
                    PullToRefreshBase<SwipeListView> refreshView) {
                // Do work to refresh the list here.
                list.onRefreshComplete();
                // Passing false skips the shouldGetIotconfig gate, so each pull resends the
                // command as long as proxy devices and a token exist.
                getProxyIapiScheduleConfig(false);
            }
        });

        // remove the semi separator on phones
        if (!SomfyApplication.IS_TABLET) {
            list.getListView().setDividerHeight(0);
        }

        View emptyView = view.findViewById(R.id.list_empty_view);

        TextView addEmptyTxt =  (TextView) view.findViewById(R.id.empty_list_add_txt_view);
        addEmptyTxt.setText(getString(R.string.list_empty_add_schedule_text));

        TextView editEmptyTxt =  (TextView) view.findViewById(R.id.empty_list_edit_txt_view);
        editEmptyTxt.setText(getString(R.string.list_empty_edit_schedule_text));

        view.findViewById(R.id.add_empty_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Id 0 is the value both add buttons pass, unlike onEditClick, which passes an
                // existing schedule's id.
                openTimedEventSettings(0L);
            }
        });

        view.findViewById(R.id.edit_empty_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Routes the empty view's edit button through the real edit button, so both share
                // one toggle and its state.
                view.findViewById(R.id.edit).performClick();
            }
        });

        // The parentheses group the normal-screen test with German, French and Spanish only, so
        // Polish matches on any screen size.
        if(SomfyApplication.isNormalScreen(getResources()) &&
                (SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.GERMAN_LANGUAGE_CODE)
                        || SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.FRENCH_LANGUAGE_CODE)
                        || SomfyActivity.getCurrentAppLanguageCode(getResources()).equals("es"))
                                                     || SomfyActivity.getCurrentAppLanguageCode(getResources()).equals("pl"))
        {
            // German keeps 16, while French, Spanish and Polish drop to 13.
            int fontSize = 16;
            if(SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.FRENCH_LANGUAGE_CODE)
                    || SomfyActivity.getCurrentAppLanguageCode(getResources()).equals("es")
                    || SomfyActivity.getCurrentAppLanguageCode(getResources()).equals("pl")) {
                fontSize = 13;
            }
            ((TextView) view.findViewById(R.id.empty_list_add_click_txt)).setTextSize(fontSize);
            ((TextView) view.findViewById(R.id.empty_list_edit_click_txt)).setTextSize(fontSize);
            ((TextView) view.findViewById(R.id.empty_list_add_txt_view)).setTextSize(fontSize);
            ((TextView) view.findViewById(R.id.empty_list_edit_txt_view)).setTextSize(fontSize);
        }

        list.setEmptyView(emptyView);


        // Its enabled flag doubles as the busy marker: removeTevent disables it, onResult
        // re-enables it, and onSaveInstanceState stores the inverse as showProgress.
        root = view.findViewById(R.id.root_view);


        // edit
        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state is the toggle; each branch keeps the field, the
                // adapter, the swipe mode and the background in step.
                if (v.isSelected()) {
                    v.setSelected(false);
                    adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;
                    adapter.setMode(SceneListAdapterView.SceneListListener.Mode.NORMAL);
                    list.getListView().setSwipeMode(0);
                    // remove background
                    list.setBackgroundColor(Color.WHITE);
                    // Any rows swiped open during edit mode are closed so they don't stay revealed
                    // in normal mode.
                    list.getListView().closeOpenedItems();
                } else {
                    v.setSelected(true);
                    adapterMode = SceneListAdapterView.SceneListListener.Mode.EDIT;
                    adapter.setMode(SceneListAdapterView.SceneListListener.Mode.EDIT);
                    // The swipe mode used in edit mode, also reapplied by setScheduleListAdapter
                    // when adapterMode is EDIT.
                    list.getListView().setSwipeMode(3);
                    // set edit mode background
                    list.setBackgroundColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
                }
            }
        });

        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimedEventSettings(0L);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter owns the schedule cursor, so it is closed with the view to release the
        // database resource.
        if (adapter != null && adapter.getCursor() != null)
            adapter.getCursor().close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            boolean fromScheduler = false;
            // If the top back-stack entry is named after ScheduleFragment, the view is being
            // recreated on the way back from the schedule screen.
            int backStackEntriesCount = getFragmentManager().getBackStackEntryCount();
            if(backStackEntriesCount > 0){
                FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(backStackEntriesCount-1);
                if(entry != null && entry.getName() != null && entry.getName().equals(FragmentHolder.FragmentTags.ScheduleFragment.name()))
                    fromScheduler = true;
            }

            // The fetch runs only for a first creation that is not a return from the schedule
            // screen and only when service and configuration are ready; otherwise onServiceBounded
            // covers it.
            if (!fromScheduler && savedInstanceState == null && getService() != null && getConfiguration() != null) { // don't repeat IOT command if we are back from new scene schedule view
                getProxyIapiScheduleConfig(false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so the restored instance keeps the state that onCreate otherwise defaults to true.
        outState.putBoolean(EXTRA_OPEN_SETTINGS_KEY, openSettings);
        if (root != null) {
            // A disabled root means a removal was still running, and this is saved under the
            // showProgress key.
            outState.putBoolean("showProgress", !root.isEnabled());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceBounded() {
        // On tablets the right pane shows the recent scene/schedule screen, told through the
        // bundle that this schedule screen is its base.
        if(SomfyApplication.IS_TABLET) {
            Bundle bundle = new Bundle();
            bundle.putString("RecentSceneScheduleBaseScreen", FragmentHolder.FragmentTags.ScheduleFragment.name());
            FragmentHolder.setSubFragment(R.id.tablet_right_fragment_holder, getFragmentManager(), FragmentHolder.FragmentTags.RecentSceneSchedule, bundle);
        }
        // The adapter is built before the fetch so the list shows stored schedules while the
        // command is pending.
        setScheduleListAdapter();
        // With isEmptyCheck true the fetch happens only while shouldGetIotconfig is still set, so
        // rebinding later does not resend it.
        getProxyIapiScheduleConfig(true);
        // A pending operation carried over is shown again once: the root is disabled, the progress
        // bar shown, and this fragment re-registered so onResult can still arrive.
        if (showProgress) {
            SomfyLog.v(TAG, "service bound -> show progress="+showProgress);
            showProgress = false;
            root.setEnabled(false);
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
            getService().getWrtsiManager().getSceneManager().setActivateListener(this);
        } else {
            SomfyLog.v(TAG, "service bound -> show progress="+showProgress);
        }
    }

    private void getProxyIapiScheduleConfig(boolean isEmptyCheck) {

        //for proxy devices authorization token needed for iot commands , other wise command are not successfull
        iotAuthToken = IotAuthManager.getDeviceAuthToken(getActivity(), null, null);

        iapiProxyDeviceList = new ArrayList<>();
        for(DeviceID deviceID :  getConfiguration().getDeviceIDList()){
            // A device is included only when its status string equals "Status_Proxy" and the
            // configuration still returns a Device for its id.
            if(getService().getWrtsiEvidence().getDeviceConnectionStatus(deviceID).equals("Status_Proxy")){
                Device device = getConfiguration().getDeviceById(deviceID);
                if(device != null){
                    iapiProxyDeviceList.add(device);
                }
            }
        }

        // Example: on service bind with shouldGetIotconfig already false, isEmptyCheck is true, so
        // nothing is sent; on a pull-to-refresh isEmptyCheck is false, so the command is sent
        // whenever proxy devices and a token exist.
        if(!iapiProxyDeviceList.isEmpty() && iotAuthToken  != null && (shouldGetIotconfig || !isEmptyCheck)){
            if(getActivity() instanceof  ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
            // The command object is not kept; passing this as listener makes
            // onIotConfigCommandCompleted the only way its outcome comes back.
            new IotConfigCommands(getService().getWrtsiManager(),getConfiguration(),getService().getWrtsiEvidence(),
                    1,iapiProxyDeviceList,iotAuthToken, this,false);
            shouldGetIotconfig = false;
        }
    }

    private void setScheduleListAdapter() {
        try {
            // The old cursor is closed before the new adapter takes a fresh one, so no cursor is
            // left open.
            if (adapter != null) {
                Cursor c = adapter.getCursor();
                if (c != null) {
                    c.close();
                }
            }
            adapter = new SceneScheduleListAdapter(this, getActivity(), getConfiguration().getScheduleCursor(), true, 2);
            if (list != null) {
                list.setAdapter(adapter);
                // A new adapter starts without the user's mode, so the saved mode, the edit
                // button's selection, the swipe mode and the background are reapplied.
                if (adapterMode != null) {
                    adapter.setMode(adapterMode);
                    if (adapterMode == SceneListAdapterView.SceneListListener.Mode.EDIT) {
                        list.setBackgroundColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));
                        getView().findViewById(R.id.edit).setSelected(true);
                        list.getListView().setSwipeMode(3);
                    } else {
                        list.setBackgroundColor(Color.WHITE);
                        getView().findViewById(R.id.edit).setSelected(false);
                        list.getListView().setSwipeMode(0);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void openTimedEventSettings(long id) {
        // The mode is reset to NORMAL so the list comes back in normal mode when the user returns
        // from settings.
        openSettings = false;
        adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;

        Bundle b = new Bundle();
        b.putLong("scheduleId", id);

        // On tablets schedules are created in the scene screen: the menu tag and the highlighted
        // menu option are switched to it and CreateSceneArgs is set.
        if(SomfyApplication.IS_TABLET){
            RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.SceneFragment.name();
            b.putBoolean("CreateSceneArgs", true);
            FragmentHolder.setFragment(getActivity(), b, FragmentHolder.FragmentTags.SceneFragment, false, FragmentHolder.ActionType.replace, true);
            if(getActivity() instanceof Home)
                ((Home)getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.SceneFragment.name());
        }else {

            // Phones open the dedicated schedule settings screen with the same scheduleId bundle.
            FragmentHolder.setFragment(getActivity(), b, FragmentHolder.FragmentTags.ScheduleSettingsFragment, true,
                    FragmentHolder.ActionType.replace, true);
        }
    }

    @Override
    public void onEditClick(long scheduleId){
        openTimedEventSettings(scheduleId);
    }

    @Override
    public void onRemoveClick(long scheduleId, boolean enabled){
        // Removal reuses the dialog-button path with type 1 and button 0, the same case onClick
        // handles for deletion.
        onClick(1,0, scheduleId);
    }

    @Override
    public TimedEvent getScheduleTimedEvent(long id){
        // Returns null when no configuration is loaded.
        if(getConfiguration() != null)
            return getConfiguration().getSchedule(id);
        else
            return null;
    }


    @Override
    public void onEnableDisableEvent(boolean isChecked,long id){
        // Does nothing when the configuration or the schedule is missing, so no device command is
        // sent.
        if (getConfiguration() == null)
            return;

        TimedEvent tevent = getConfiguration().getSchedule(id);
        if (tevent == null)
            return;

        // The local record is updated and timestamped first; the devices are then configured from
        // this updated object.
        tevent.setIsEnabled(isChecked);
        final int ts = ScenesSetting.getCurrentTimeStamp();
        tevent.setLastModTimeStamp(ts);
        getConfiguration().updateSchedule(tevent, null, true);

        // Only devices used by one of the schedule's scenes stay in initDevices after
        // addAffectedDevs filters them.
        Set<IDeviceAccessData> deviceSet = getConfiguration().getTEventDevices(tevent.getId());
        initDevices.clear();
        addAffectedDevs(deviceSet,tevent);

        // get devices controlled by scheduler or (seems it is the same)
        // controlled by scene controlled by scheduler. Update their last events modification time
        getConfiguration().updateLastEventsModTs(deviceSet, ts);

        // A new set is built from the map values, so the scene manager gets a snapshot of the
        // filtered devices.
        ISceneManager.Result result = configreTevent(tevent, new HashSet<IDeviceAccessData>(initDevices.values()) );
        // After a successful start, the map is rebuilt from the same device set with the same
        // filter.
        if(result  == ISceneManager.Result.SM_OK) {
            initDevices.clear();
            addAffectedDevs(deviceSet,tevent);
        }
    }

    /**
     * Works in two passes: first each device id not yet in initDevices is added, then each device
     * from the set that no scene of the event contains is removed again. Example: set {A, B},
     * scene s1 contains A, s2 is missing from the configuration, so A stays and B is removed.
     * Entries for ids outside the set are left untouched.
     */
    protected void addAffectedDevs(Set<IDeviceAccessData> deviceSet, TimedEvent timedEvent) {
        SomfyLog.d(TAG, "addAffectedDevs - devices : " + deviceSet);
        for(IDeviceAccessData dev : deviceSet) {
            if(!initDevices.containsKey(dev.getId())) {
                initDevices.put(dev.getId(), dev);
            }
        }

        SomfyLog.d(TAG, "addAffectedDevs check scene availablity - initDevices : " +initDevices );


        for(IDeviceAccessData dev : deviceSet) {
            boolean isDeviceFound = false;
            SomfyLog.d(TAG, "addAffectedDevs check scene availablity - for Device : " + dev.getId() );
            for (String sid:timedEvent.getScenes()) {
                Scene sc = getConfiguration().getScene(sid);
                SomfyLog.d(TAG, "Schedule Scene : " + sid);
                // Scene ids that no longer resolve to a scene are skipped and cannot keep a device
                // in the map.
                if (sc != null) {
                    if(sc.isDeviceFoundInScene(dev.getId())){
                        isDeviceFound = true;
                        SomfyLog.d(TAG, dev.getId() + " Schedule Scene found ");
                    }else{
                        SomfyLog.d(TAG, dev.getId() + " Schedule Scene not found ");
                    }

                }
            }

            SomfyLog.d(TAG, "addAffectedDevs - isDeviceFound : " + isDeviceFound);

            if(!isDeviceFound){
                initDevices.remove(dev.getId());
            }
        }
        SomfyLog.d(TAG, "addAffectedDevs check scene availablity - initDevices : " +initDevices );

    }

    /**
     * Registers this fragment as listener before calling, then sends the single event with the
     * configure operation. A non-OK result shows an alert naming the result, while OK only shows
     * the progress bar, leaves the root enabled and waits for onResult.
     */
    public ISceneManager.Result configreTevent(TimedEvent tevent, Set<IDeviceAccessData> affectedDevices) {
        getService().getWrtsiManager().getSceneManager().setActivateListener(this);
        Log.i(TAG, "Configuring timed event " + tevent.getName() + "(" + tevent.getId() + " - " + tevent.getUUID() + ")");

        List<TimedEvent> tEventList = new ArrayList<TimedEvent>();
        tEventList.add(tevent);
        // Removal passes true for the first boolean flag where configuring passes false.
        ISceneManager.Result result = getService().getWrtsiManager().getSceneManager().configureTimedEvent(ISceneManager.Oper.SM_CONFIGURE_TEVENT, tEventList,
                affectedDevices, getActivity(), false, false);

        if (result != ISceneManager.Result.SM_OK) {
            AlertDialog.Builder builder = new AlertDialog.Builder().
                    setTitle("Configure Timed Event").
                    setMessage("Error configuring. TimedEventManager " + result).
                    setPositiveButton(R.string.yes);
            builder.show(getChildFragmentManager(), TAG);
            Log.i(TAG, "Scene Manager returned " + result);
        }else {
            if (getActivity() instanceof ProgressShowable) {
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
            }
        }
        return result;
    }


    @Override
    public void onClick(int type,int btn_type, long id) {
        // The deletion path: the device set is read, the schedule is deleted, the device
        // timestamps are bumped, and then removal is sent to that set. The schedule must exist,
        // because its id is read without a null check.
        if (type == 1 && btn_type == 0) {
            TimedEvent tevent = getConfiguration().getSchedule(id);
            Set<IDeviceAccessData> deviceSet = getConfiguration().getTEventDevices(tevent.getId());
            getConfiguration().deleteSchedule(id, true);

            getConfiguration().updateLastEventsModTs(deviceSet, ScenesSetting.getCurrentTimeStamp());
            removeTevent(tevent,deviceSet);
            // After a successful removeTevent the root is disabled, so the activity's progress bar
            // view is shown directly as well.
            if (root != null && !root.isEnabled())
                getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
        // Type 2 matches the alerts that onResult builds with Builder(2, 0L); the button listener
        // is set only when the settings screen is present, so this navigation runs only then.
        if (type == 2) {
            if(checkScreenAccessFromExternal()) {
                if(SomfyApplication.IS_TABLET){
                    RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.ScheduleFragment.name();
                    // Tablets replace the content with the schedule list and sync the menu
                    // selection, while phones go back one step.
                    FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.ScheduleFragment, false, FragmentHolder.ActionType.replace, true);
                    if(getActivity() instanceof Home)
                        ((Home)getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.ScheduleFragment.name());
                }else{
                    FragmentHolder.onBackButtonClicked(getActivity(), false);
                }
            }
        }
    }

    /**
     * Like configreTevent but with the remove operation; on success the root is disabled until
     * onResult, and an error alert goes to the parent fragment manager when the schedule settings
     * screen is present.
     */
    public void removeTevent(TimedEvent tevent, Set<IDeviceAccessData> affectedDevices) {
        getService().getWrtsiManager().getSceneManager().setActivateListener(this);
        SomfyLog.i(TAG, "Deleting timed event " + tevent.getName() + "(" + tevent.getId() + " - " + tevent.getUUID() + ")");

        List<TimedEvent> tEventList = new ArrayList<TimedEvent>();
        tEventList.add(tevent);
        ISceneManager.Result result = getService().getWrtsiManager().getSceneManager().configureTimedEvent(ISceneManager.Oper.SM_REMOVE_TEVENT, tEventList,
                affectedDevices, getActivity(), true, false);

        if (result != ISceneManager.Result.SM_OK) {
            AlertDialog.Builder builder = new AlertDialog.Builder().
                    setTitle("Delete Timed Event").
                    setMessage("Error configuring. SceneManager " + result).
                    setPositiveButton(R.string.yes);
            // When the settings screen is present the alert is shown on the parent manager,
            // otherwise as a child of this fragment.
            FragmentManager fragmentManager = checkScreenAccessFromExternal()?getFragmentManager():getChildFragmentManager();
            builder.show(fragmentManager, TAG);
            Log.i(TAG, "Scene Manager returned " + result);
        }else {
            if(getActivity() instanceof ProgressShowable)
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
            root.setEnabled(false); // Disable the list, to prevent the clicks, while, scene manager progress view.
        }
    }

    /**
     * Always hides progress, re-enables the root, unregisters the listener and refreshes the
     * adapter, whatever the outcome. Configure failures show a warning only when some device
     * failed, while removal always shows a success or warning alert.
     */
    @Override
    public void onResult(ISceneManager.Oper oper, int totalDevicesToConfigure,
                         Set<SceneManager.FailedDevice> failedDevices, Set<IDeviceAccessData> list) {
        if(getActivity() instanceof ProgressShowable)
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
        root.setEnabled(true);
        if (oper == ISceneManager.Oper.SM_CONFIGURE_TEVENT) {
            if (!failedDevices.isEmpty()) {
                String title = getString(R.string.warning_txt_msg);
                String listError = "";
                for (SceneManager.FailedDevice fd : failedDevices) {
                    // Each failed device adds a line: the IoT response error with an optional id
                    // prefix, or otherwise the id and a description built from its IO error and
                    // error code.
                    if(null!=fd.getIotResposnseError()){
                        listError += "\n"+ (fd.getDeviceId() == null ? "" : fd.getDeviceId().toString() + ": ") + fd.getIotResposnseError();
                    }else {
                        listError += "\n" + fd.getDeviceId().toString() + ": Can't access device: " + Utils.getErrorDesc(fd.getIOError(), fd.getErrorCode());
                    }
                }

                // Example: 5 devices to configure with 2 failed formats as 3 of 5, followed by the
                // per-device error lines.
                String msg = getString(R.string.schedule_save_error_msg,
                        (totalDevicesToConfigure - failedDevices.size()), totalDevicesToConfigure, listError);

                AlertDialog.Builder builder = new AlertDialog.Builder(2,0L).
                        setTitle(title).
                        setMessage(msg).setPositiveButton(R.string.ok);
                builder.show(getChildFragmentManager(), TAG);
            }
        } else if (oper == ISceneManager.Oper.SM_REMOVE_TEVENT) {
            String title, msg;
            if (failedDevices.isEmpty()) {
                title = getString(R.string.success);
                // On full success the message carries the total number of devices configured.
                msg = getString(R.string.schedule_remove_success_alert_msg, totalDevicesToConfigure);
            } else {
                title = getString(R.string.warning_txt_msg);
                String currError = "";
                for (SceneManager.FailedDevice fd : failedDevices){
                    if(null != fd.getIotResposnseError()){
                        currError += "\n"+ (fd.getDeviceId() == null ? "" : fd.getDeviceId().toString() + ": ") + fd.getIotResposnseError();
                    }else {
                        currError += "\n" + fd.getDeviceId().toString() + ": Can't access device: " + Utils.getErrorDesc(fd.getIOError(), fd.getErrorCode());
                    }
                }
                msg = getString(R.string.schedule_remove_error_alert_msg,
                        (totalDevicesToConfigure - failedDevices.size()), totalDevicesToConfigure, currError);
            }


            // True when a schedule settings screen is present, meaning this fragment is serving it
            // rather than being the visible list.
            boolean isFromScheduleTimeSetting = checkScreenAccessFromExternal();

            if(isFromScheduleTimeSetting){
                Fragment fragment = getFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.ScheduleSettingsFragment.name());
                if(fragment != null && fragment instanceof TimedEventSetting){
                    TimedEventSetting timedEventSetting = (TimedEventSetting)fragment;
                    // Resets the settings screen's static changed flag, since the schedule it was
                    // editing is gone.
                    TimedEventSetting.isSchedultDataChanged = false;
                }

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(2,0L).
                    setTitle(title).setMessage(msg).setPositiveButton(R.string.ok);
            // Only in that case does the OK button call back into onClick type 2 to move off the
            // settings screen.
            if(isFromScheduleTimeSetting)
                builder.setButtonClickListener(this);

            FragmentManager fragmentManager = isFromScheduleTimeSetting?getFragmentManager():getChildFragmentManager();
            builder.show(fragmentManager, TAG+"Alert");
        }
        // Unregistered so later scene manager results don't reach this fragment until an operation
        // registers it again.
        if(getService() != null)
            getService().getWrtsiManager().getSceneManager().setActivateListener(null);

        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResumeFocus() {
        // A fresh cursor is taken on resume so changes made on other screens appear.
        if (adapter != null) {
            if(getConfiguration() != null)
                adapter.changeCursor(getConfiguration().getScheduleCursor());
        }

        // Registers for database change events, which arrive in onDatabaseChangedEvent.
        if(getActivity() instanceof Home)
            ((Home) getActivity()).setDatabaseListener(this);
        // Phones outside the simulator package show a back arrow, unless the left menu's selection
        // is the schedule screen, in which case the menu icon is shown instead.
        if (!SomfyApplication.IS_TABLET && !SomfyApplication.isSimu(getActivity().getPackageName())) {
            ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
            if(RemoteLeftMenuFragment.selectedMenuTag.equals(FragmentHolder.FragmentTags.ScheduleFragment.name()))
                ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
            if(list != null) list.getListView().setSlidMenuEnabled(true);
            ((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
        }
        else {
            ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
            ((Home) getActivity()).setBottomBarVisibility(View.VISIBLE);
            if(list != null) list.getListView().setSlidMenuEnabled(true);
        }
        ((Home) getActivity()).setTitle(R.string.schedule_title);

    }

    /**
     * True only when a configuration exists, it has at least one device and the schedule cursor is
     * empty; for example 3 devices and 0 schedules gives true, while 0 devices gives false.
     */
    private boolean shouldOpenSettings() {
        IConfiguration conf = getConfiguration();
        if (conf == null) {
            return false;
        } else if (getConfiguration().getDeviceCount() == 0) {
            return false;
        } else if (getConfiguration().getScheduleCursor().getCount() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onDatabaseChangedEvent(String uri){
        // Events after the fragment is detached are ignored, and only the
        // "com.belretec.somfy.tEvent" uri triggers a reload.
        if(!isAdded()) return;
        if (adapter != null && getConfiguration() != null && uri.equals("com.belretec.somfy.tEvent") && list != null
                && getActivity() != null)
        {
            // The event may come from another thread, so the cursor swap runs on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Smooth scrolling is turned off only during the cursor swap and restored
                    // right after.
                    SlidingMenu.shouldSmoothScroll = false;
                    adapter.changeCursor(getConfiguration().getScheduleCursor());
                    adapter.notifyDataSetChanged();
                    SlidingMenu.shouldSmoothScroll = true;
                }
            });

        }
    }

    @Override
    public void onStop() {
        // Unregistered so a stopped fragment no longer receives scene manager results;
        // onServiceBounded registers it again when showProgress is set.
        if(getService() != null)
            getService().getWrtsiManager().getSceneManager().setActivateListener(null);
        super.onStop();
    }

    @Override
    public void hideDeleteBtnOnView() {

    }

    @Override
    public List<String> isScheduleEnabledForScene(long scheduleId) {
        // Callers receive null from this implementation.
        return null;
    }

    @Override
    public void onLongPressView(View listItemView, long id) {

    }

    @Override
    public void onItemClick(long id) {

    }

    @Override
    public void setLastSelectedView(View view) {

    }

    @Override
    protected boolean canMoveToPreviousFragment() {
        // Back navigation is refused while in edit mode, and showMoveBackConfirmAlert then leaves
        // edit mode instead.
        return (adapterMode != SceneListAdapterView.SceneListListener.Mode.EDIT);
    }

    @Override
    protected void showMoveBackConfirmAlert() {

        // Mirrors the edit button's leave-edit branch, so one back press ends edit mode without
        // leaving the screen.
        if (adapterMode == SceneListAdapterView.SceneListListener.Mode.EDIT) {
            getView().findViewById(R.id.edit).setSelected(false);
            adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;
            adapter.setMode(SceneListAdapterView.SceneListListener.Mode.NORMAL);
            list.getListView().setSwipeMode(0);
            list.setBackgroundColor(Color.WHITE);
            list.getListView().closeOpenedItems();
        }
    }


    @Override
    public void onDeviceConfigGetStartListener() {
        // Shows the progress bar while device configuration is being fetched, ignoring any
        // exception raised while the fragment is detached.
        try {
            if (getActivity() != null && (getActivity() instanceof ProgressShowable)) {
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onDeviceConfigGetCompleteListener() {
        // Hides the progress bar when the fetch finishes; a missing or non-progress activity is
        // skipped.
        try {
            if (getActivity() != null&& (getActivity() instanceof ProgressShowable)) {
                ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
            }
        }catch (Exception e){

        }
    }


    /**
     * Looks the settings screen up on the activity's support fragment manager by its tag and
     * checks its type, returning false when no activity is attached.
     */
    private boolean checkScreenAccessFromExternal(){
        if(getActivity()!= null){
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.ScheduleSettingsFragment.name());
            if(fragment != null && fragment instanceof TimedEventSetting){
                return true;
            }

        }
        return false;
    }


    @Override
    public void onIotConfigCommandCompleted(boolean status, String iotErrorDesc) {
        Log.d("SmfyFragment","onIotConfigCommandCompleted - success : "+status  + " errMessage : "+ iotErrorDesc + " getActivity : " + getActivity());
        if(getActivity() instanceof  ProgressShowable)
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
        // The adapter is rebuilt whether or not the command succeeded, so the list shows whatever
        // is now stored.
        setScheduleListAdapter();
        if(!status) {
            // A non-empty IoT error description is shown as given, and an empty one falls back to
            // the generic remote command error text.
            if(!TextUtils.isEmpty(iotErrorDesc))
                new AlertDialog.Builder().setTitle(R.string.message).setNegativeButton(R.string.ok).setMessage((iotErrorDesc)).show(getChildFragmentManager(), "Alert_Dialog");
            else {
                new AlertDialog.Builder().setTitle(R.string.error).setNegativeButton(R.string.ok).setMessage(getString(R.string.remote_command_send_error)).show(getChildFragmentManager(), "Alert_Dialog");
            }
        }
    }
}
