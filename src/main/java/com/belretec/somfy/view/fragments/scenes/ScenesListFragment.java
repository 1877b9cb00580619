/*
 * Shows the scene list from a configuration cursor and lets the user run a scene by tapping it,
 * toggle an edit mode, add or edit scenes, and delete them. It can also act as a picker that adds
 * scenes to a timed event being edited. When the service binds, the list adapter is built and, for
 * devices whose connection status is "Status_Proxy", an IotConfigCommands fetch starts; its
 * completion rebuilds the list. Before each activate or remove call, the scene-manager and IoT
 * response listeners are attached. The result callbacks detach them again, and so does onStop when
 * no progress bar is showing. On tablet a right-hand pane holds schedule fragments, and scenes can
 * be dragged onto its drop view.
 */
package com.belretec.somfy.view.fragments.scenes;

import android.content.ClipData;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.somfy.view.refreshablescrollview.PullToRefreshBase;
import com.somfy.view.refreshablescrollview.PullToRefreshListView;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.wrtsi.SceneManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.DatabaseListener;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.CustomDragShadowBuilder;
import com.belretec.somfy.view.components.SceneListAdapterView;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.fragments.schedules.TimedEventSetting;
import com.belretec.somfy.view.settings.LanguageSettingsFragment;
import com.belretec.somfy.view.slidemenu.SlidingMenu;
import com.belretec.somfy.view.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * This is the main view for the scenes screen, displaying the list of scenes and the options add, edit &amp; schedule.
 */
public class ScenesListFragment extends SomfyFragments implements DatabaseListener, AlertDialog.OnDialogButtonClick, SceneListAdapterView.SceneListListener,
                                                WrtsiEvidence.IDeviceConfigGetCompleteListener, IotConfigCommands.IotConfigCommandListener {
	/**
	 * Equals the SceneFragment tag name, so onViewCreated can compare it with the name of the top
	 * back-stack entry.
	 */
	public static final String  TAG                        = FragmentHolder.FragmentTags.SceneFragment.name();
	/**
	 * Boolean argument key: openSceneSettings sets it on tablet, and onServiceBounded reads it to
	 * decide whether schedule settings open in the right pane.
	 */
	public static final String 	EXTRA_CREATE_SCENE_TAB 		= "CreateSceneArgs";
	public static final String 	EXTRA_CREATE_SCHEDULE_TAB 	= "CreateSceneArgs";
	public static final short 	TAB_ICON_TYPE_EDIT 			= 0;
	public static final short 	TAB_ICON_TYPE_SCHEDULE 		= 1;
	public static final short 	TAB_ICON_TYPE_ADD 			= 2;
	public static final String 	EXTRA_CREATE_SCENE_TABLET_REQ = "CreateSceneArgsTabletDevReq";
	/**
	 * Pull-to-refresh wrapper; the swipe behaviour is set on its inner list view, with mode 0 in
	 * normal mode and mode 3 in edit mode.
	 */
	PullToRefreshListView    list;
	/**
	 * Row marked selected by setLastSelectedView; it is deselected when an activation fails or
	 * returns, and when a scene is added to a schedule.
	 */
	View lastSelectdListItem;
	/**
	 * Owns the current scene cursor; setListAdapter, onDestroyView and onDestroy close that cursor
	 * before it is dropped.
	 */
	SceneScheduleListAdapter adapter;
	View 					 root;
	int containerId;
	private static final String EXTRA_OPEN_SETTINGS_KEY = "openSettings";
	/**
	 * True on a fresh create, restored from saved state otherwise, and cleared once scene settings
	 * are opened; onSaveInstanceState writes it back.
	 */
	boolean openSettings;
	/**
	 * Reset when a drag starts and set on a drop, so at drag end it tells whether the scene landed
	 * on the drop view.
	 */
	boolean dropedInRegion;
	/**
	 * Schedule being built, taken from the arguments. While non-null, taps add scenes to it
	 * instead of activating them, the options bar is hidden, and the proxy config fetch is
	 * skipped.
	 */
	private TimedEvent timedEvent;
	/**
	 * Stays null until the mode is first chosen; setListAdapter reapplies it to each new adapter,
	 * so edit mode survives a list reload.
	 */
	private SceneListAdapterView.SceneListListener.Mode adapterMode;
	/**
	 * Gates only the service-bind fetch: set in onCreate and cleared after a fetch starts. Refresh
	 * and onViewCreated pass isServiceBind false and are not limited by it.
	 */
	private boolean shouldGetIotconfig;
	/**
	 * Rebuilt on every getProxyIapiSceneConfig call, then handed to IotConfigCommands.
	 */
	private List<IDeviceAccessData> iapiProxyDeviceList = new ArrayList<IDeviceAccessData>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    shouldGetIotconfig = true;
        if(getArguments() != null) {
        	// When a timed event arrives under this key, the fragment opens in picker mode.
        	timedEvent = getArguments().getParcelable("ExtraTimedEventParcelable");
        }
	    // With no saved state openSettings defaults to true; otherwise the saved value is used,
	    // with true as the fallback.
	    if(savedInstanceState == null)
	    	openSettings = true;
	    else
	    	openSettings = savedInstanceState.getBoolean(EXTRA_OPEN_SETTINGS_KEY, true);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.scenes_list_layout, container, false);
		// The container must be non-null here, because its id is read directly.
		containerId = container.getId();
		
		// Picker mode hides the add, edit and schedule bar, so only row taps remain.
		if(timedEvent != null)
			rootView.findViewById(R.id.scene_options_lyt).setVisibility(View.GONE);
	    
		// Find the ListView resource. 
		list = (PullToRefreshListView) rootView.findViewById(R.id.list);
        list.getListView().setOffsetLeft();
        list.getListView().setSwipeMode(0);
        // Registers this fragment as the SceneListListener, so row taps, edit, remove, long press
        // and selection come back to the methods below.
        list.getListView().setListener(ScenesListFragment.this);
        list.getListView().setSlidMenuEnabled(true);
        
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SwipeListView> refreshView) {
            	// The refresh indicator is closed at once. The fetch then runs with isServiceBind
            	// false, so it is not blocked by shouldGetIotconfig, though it still needs proxy
            	// devices and a token.
            	list.onRefreshComplete();
            	getProxyIapiSceneConfig(false);
            }
        });
        
        View emptyView = rootView.findViewById(R.id.list_empty_view);
        ((TextView) rootView.findViewById(R.id.empty_list_add_txt_view)).setText( getString(R.string.list_empty_add_scene_text) );
        ((TextView) rootView.findViewById(R.id.empty_list_edit_txt_view)).setText( getString(R.string.list_empty_edit_scene_text) );
        
        rootView.findViewById(R.id.add_empty_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scene id 0 opens settings for a new scene rather than an existing one.
				openSceneSettings(0);
			}
		});
        
        rootView.findViewById(R.id.edit_empty_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards to the toolbar edit button, so the empty view and the toolbar share one
				// toggle handler.
				rootView.findViewById(R.id.edit).performClick();
			}
		});
        
        // On normal-size screens the four empty-view texts shrink for German, French and "es":
        // size 16 for the first two and 13 for "es".
        if(SomfyApplication.isNormalScreen(getResources())){
        	if(SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.GERMAN_LANGUAGE_CODE) ||
       			 		SomfyActivity.getCurrentAppLanguageCode(getResources()).equals(LanguageSettingsFragment.FRENCH_LANGUAGE_CODE) ||
       			 		SomfyActivity.getCurrentAppLanguageCode(getResources()).equals("es")){
       		 	
       		 		int defultSize = 16;
       		 		if(SomfyActivity.getCurrentAppLanguageCode(getResources()).equals("es")){
       				 defultSize = 13;
       			 }
       		 	((TextView) rootView.findViewById(R.id.empty_list_add_click_txt)).setTextSize(defultSize);
       		 	((TextView) rootView.findViewById(R.id.empty_list_edit_click_txt)).setTextSize(defultSize);
       		 	((TextView) rootView.findViewById(R.id.empty_list_add_txt_view)).setTextSize(defultSize);
       		 	((TextView) rootView.findViewById(R.id.empty_list_edit_txt_view)).setTextSize(defultSize);
       		 	
       		 }
        }
        
        list.setEmptyView(emptyView);
        // On phones the row dividers are removed by setting their height to 0.
        if(!SomfyApplication.IS_TABLET)
        	list.getListView().setDividerHeight(0);
        
        root = rootView.findViewById(R.id.root_view);
        rootView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's selected state holds the mode. The adapter is null until
				// onServiceBounded builds it, so a click made earlier lands in the empty catch.
				try {
					if(v.isSelected()) {
						v.setSelected(false);
						adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;
						adapter.setMode(SceneListAdapterView.SceneListListener.Mode.NORMAL);
						list.getListView().setSwipeMode(0);
						list.setBackgroundColor( Color.WHITE );
						list.getListView().closeOpenedItems();
					} else {
						v.setSelected(true);
						adapterMode = SceneListAdapterView.SceneListListener.Mode.EDIT;
						adapter.setMode(SceneListAdapterView.SceneListListener.Mode.EDIT);
						// Mode 3 lets rows swipe in edit mode; the tinted background marks the
						// mode for the user.
						list.getListView().setSwipeMode(3);
						list.setBackgroundColor( getResources().getColor( R.color.wrtsi_network_title_lyt_bg ) );
					}
				} catch(Exception e) { }
			}
		});
        
        // Tablet and isSimu builds keep the schedule button's space but make it invisible.
        if(SomfyApplication.IS_TABLET || SomfyApplication.isSimu(getActivity().getPackageName())) {
        	rootView.findViewById(R.id.schedule).setVisibility(View.INVISIBLE);
        }
        
        rootView.findViewById(R.id.schedule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;
				// Leaving for the schedule list resets adapterMode, so the list comes back in
				// normal mode.
				FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.ScheduleFragment, true, FragmentHolder.ActionType.replace, true);
				((Home)getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.ScheduleFragment.name());
			}
		});
        
        rootView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSceneSettings(0);
			}
		});
        
        return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			// If the top back-stack entry is named after this screen, the fetch is skipped;
			// otherwise it runs once the service and configuration exist and the fragment is not a
			// picker.
			boolean didBackStackContainScenesList = false;
			int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
			if( backStackEntryCount > 0 ) {
				FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(backStackEntryCount-1);
				if( (backEntry != null) && (backEntry.getName() != null) && backEntry.getName().equals(FragmentHolder.FragmentTags.SceneFragment.name()) ){
					didBackStackContainScenesList = true;
				}
			}
			if( !didBackStackContainScenesList ) {
				if(getService() != null && getConfiguration() != null) {
					if(timedEvent == null) {
						getProxyIapiSceneConfig(false);
					}
				}
			}
		} catch(Exception e) { }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view is gone, so the cursor behind its list is closed; onDestroy repeats the check.
		if( adapter != null ) {
			Cursor adapterCursor = adapter.getCursor();
			if( adapterCursor != null ) {
				SomfyLog.d(TAG, "onDestroyView - close adapter");
				adapterCursor.close();
			}
		}
	}

	@Override
	public void onServiceBounded() {
		// Nothing is built until the configuration is available.
		if(getConfiguration() == null)
			return ;
		
		// For tablet Set Scene Schedule list view as default view till scene selected.
		if(SomfyApplication.IS_TABLET){
			getView().findViewById(R.id.scene_options_lyt).setVisibility(View.VISIBLE);
			Bundle b = new Bundle();
			long schid = 0;
			boolean openScheduleTab = false;
			if(getArguments() != null){
				schid = getArguments().getLong("scheduleId");
				openScheduleTab = getArguments().getBoolean(ScenesListFragment.EXTRA_CREATE_SCENE_TAB, false);
			}
			
			if(schid > 0 || openScheduleTab) {
				if(!FragmentHolder.checkSubFragmentIsActive(getFragmentManager(), 
						FragmentHolder.FragmentTags.ScheduleSettingsFragment.name())){
					b.putLong("scheduleId", schid);
					FragmentHolder.setSubFragment(R.id.tablet_right_fragment_holder, getFragmentManager(), 
								FragmentHolder.FragmentTags.ScheduleSettingsFragment, b);
				}
				getView().findViewById(R.id.scene_options_lyt).setVisibility(View.GONE);
				
			} else {
				if(!FragmentHolder.checkSubFragmentIsActive(getFragmentManager(), 
						FragmentHolder.FragmentTags.ScheduleSettingsFragment.name()) && !openScheduleTab){
					// If schedule setting is in editing mode then don't set Schedule list
					// If schedule tab is required to open then don't set Schedule list
					b.putString("RecentSceneScheduleBaseScreen", 
							FragmentHolder.FragmentTags.SceneFragment.name() );
					FragmentHolder.setSubFragment(R.id.tablet_right_fragment_holder, getFragmentManager(), 
							FragmentHolder.FragmentTags.RecentSceneSchedule, b);
				}
			}
		}
		// Builds the adapter from a fresh cursor; setListAdapter closes any previous one.
		setListAdapter(getConfiguration().getSceneCursor());
		
		// Service-bind path: a fetch starts only while shouldGetIotconfig is still true.
		getProxyIapiSceneConfig(true);
			
		SomfyLog.v(TAG, "service bound -> show progress="+showProgress);
		// When the inherited showProgress flag is set, an operation is still pending. Listeners
		// are reattached so that its result reaches this instance, and the root stays disabled
		// until then.
		if(showProgress) {
			showProgress = false;
	  		root.setEnabled(false);
	  		((ProgressShowable)getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
	  		getService().getWrtsiManager().getSceneManager().setActivateListener(activateListener);
	  		getService().getWrtsiManager().setIotCommandResponseListener(iotCommandResponseListener);
	    }
	}
	
	private void getProxyIapiSceneConfig(boolean isServiceBind) {
		// The fetch needs a non-null token along with at least one proxy device.
		String authToken = IotAuthManager.getDeviceAuthToken(getActivity(), null, null);
		iapiProxyDeviceList = new ArrayList<IDeviceAccessData>();
		for( DeviceID devId : getConfiguration().getDeviceIDList() ) {
			// Only devices whose connection status equals "Status_Proxy" and that resolve to a
			// Device are queued.
			if ( getService().getWrtsiEvidence().getDeviceConnectionStatus( devId ).equals( "Status_Proxy" ) ) {
				Device dev = getConfiguration().getDeviceById( devId );
				if ( dev != null ) {
					iapiProxyDeviceList.add(dev);
				}
			}
		}
		
	    // Example: on bind with two proxy devices, a token and no timed event, the first call
	    // fetches. A later bind call is skipped because the flag is cleared, while a
	    // pull-to-refresh fetches again.
	    if ( ( !iapiProxyDeviceList.isEmpty() )  && ( authToken != null ) && (timedEvent == null ) && (shouldGetIotconfig || !isServiceBind)) {
	    	try{
				// On the bind path the action bar is set up the same way onResumeFocus does it,
				// without overwriting it while a progress bar is showing.
				if(isServiceBind && getActivity() instanceof Home){
					((Home)getActivity()).setDatabaseListener(this);
					if(timedEvent == null) {
						if(!((Home)getActivity()).isProgressBarVisible()){
							((Home)getActivity()).setTitle(R.string.scenes);
							((Home)getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
							((Home)getActivity()).setBottomBarVisibility(View.VISIBLE);
						}
						if(!SomfyApplication.IS_TABLET && !SomfyApplication.isSimu(getActivity().getPackageName())) {
							((Home)getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.SceneFragment.name());
						}
					} else if(!SomfyApplication.IS_TABLET) {
						((Home)getActivity()).setTitle(R.string.scenes);
						((Home)getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
					}					
				}
			} catch(Exception ex){ }
			// The progress bar is hidden again in onIotConfigCommandCompleted.
			if(getActivity() instanceof ProgressShowable ){
  				((ProgressShowable)getActivity()).setProgressBarVisibility( View.VISIBLE );
  			}
		    // Only the constructor is called and the object is not kept; the outcome comes back
		    // through this fragment's onIotConfigCommandCompleted.
		    new IotConfigCommands(getService().getWrtsiManager(), getConfiguration(), getService().getWrtsiEvidence(), 3, 
		    		iapiProxyDeviceList, authToken, this, false);
		    shouldGetIotconfig = false;
	    }
	}
	
	private void setListAdapter(Cursor cursor) {
		// The old adapter's cursor is closed before the new adapter takes the given cursor.
		if( adapter != null ) {
			Cursor adapterCursor = adapter.getCursor();
			if( adapterCursor != null ) {
				Log.d( TAG, "setListAdapter - close adapter" );
				adapterCursor.close();
			}
		}
		adapter = new SceneScheduleListAdapter(this, getActivity(), cursor, true, 1);
		if(list != null) {
			list.setAdapter(adapter);
			// While adapterMode is still null, the new adapter keeps whatever mode it starts with.
			if(adapterMode != null) {
				if(adapterMode == SceneListAdapterView.SceneListListener.Mode.EDIT) {
					adapter.setMode(SceneListAdapterView.SceneListListener.Mode.EDIT);
					list.setBackgroundColor( getResources().getColor( R.color.wrtsi_network_title_lyt_bg ) );
					getView().findViewById(R.id.edit).setSelected(true);
					list.getListView().setSwipeMode(3);
				} else {
					adapter.setMode(SceneListAdapterView.SceneListListener.Mode.NORMAL);
					list.setBackgroundColor( Color.WHITE );
					getView().findViewById(R.id.edit).setSelected(false);
					list.getListView().setSwipeMode(0);
				}
			}
		}
	}
	
	@Override
	public void onItemClick(long sceneId) {
	    // Picker mode always adds the tapped scene to the schedule. On tablet, an open schedule
	    // settings fragment turns a tap into an add as well.
	    if(timedEvent == null) {
	    	// On tablet, a tap adds the scene to the schedule being edited
        	if(SomfyApplication.IS_TABLET){
        		Fragment schedFrag = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.ScheduleSettingsFragment.name());
        		if(schedFrag != null && schedFrag instanceof AddSceneScheduleCommandListener){
        			addSceneForSchedule(sceneId);
        			return;
        		}
        	}
	        Scene scene = getConfiguration().getScene(sceneId);
	        // Both listeners are attached before activation so the result and any IoT response
	        // reach this fragment.
	        getService().getWrtsiManager().getSceneManager().setActivateListener(activateListener);
	        getService().getWrtsiManager().setIotCommandResponseListener(iotCommandResponseListener);
	        Log.i(TAG, "Activating scene " +scene.getName() +"(" +scene.getId() +" - " +scene.getUUID() +")");
	        ISceneManager.Result result = getService().getWrtsiManager().getSceneManager().activateScene(scene, getActivity(), iotCommandResponseListener);
	        // A result other than SM_OK shows the no-commands alert. After SM_OK the root is
	        // disabled under a progress bar until activateListener reports, and the scene is
	        // stored as last used.
	        if (result != ISceneManager.Result.SM_OK) {
	        	if(lastSelectdListItem != null) {
					lastSelectdListItem.setSelected(false);
				}
	        	final AlertDialog.Builder alertBuilder = new AlertDialog.Builder();
	    		alertBuilder.setTitle(getString(R.string.message))
	    		  .setMessage(getString(R.string.scene_no_commands_error))
	    		  .setPositiveButton(R.string.ok)
	    		  .show(getChildFragmentManager(), TAG);
	        	Log.i(TAG, "Scene Manager returned " +result);
	        } else {
	        	if(getActivity() instanceof ProgressShowable ){
	        		((ProgressShowable)getActivity()).setImmediateProgressBarVisibility( View.VISIBLE );
	      		}
	      		root.setEnabled(false);
	      		getConfiguration().addLastUsedSceneInDB(scene.getId());
	        }
	    } else {
	    	addSceneForSchedule(sceneId);
	    }
	}
	
	private void addSceneForSchedule(long sceneId){
		// On tablet this stays null unless schedule settings is open; the final notify step uses
		// it.
		Fragment phoneFragment = null;
		try {
	    	if(SomfyApplication.IS_TABLET){
	        	Fragment schedFrag = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.RecentSceneSchedule.name());
	        	// When the recent list is visible on tablet, no schedule is being edited. Edit
	        	// mode is left and schedule settings opens for a new schedule (id 0), with this
	        	// scene preselected.
	        	if(schedFrag != null && schedFrag.isVisible()){
	        		
	        		adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;
    				adapter.setMode(SceneListAdapterView.SceneListListener.Mode.NORMAL);
    				list.setBackgroundColor( Color.WHITE );
    				list.getListView().closeOpenedItems();
	        		
    				Bundle b = new Bundle();
					b.putLong("scheduleId", 0);					
					b.putLong("SelectedSceneId", sceneId);
					FragmentHolder.setSubFragment(R.id.tablet_right_fragment_holder, getFragmentManager(), 
								FragmentHolder.FragmentTags.ScheduleSettingsFragment, b);
			        
					if (list != null) {
						getView().findViewById(R.id.edit).setSelected(false);
						adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;
						adapter.setMode(SceneListAdapterView.SceneListListener.Mode.NORMAL);
						list.getListView().setSwipeMode(0);
					}
					getView().findViewById(R.id.scene_options_lyt).setVisibility(View.GONE);
					return;
	        	}
	        	phoneFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.ScheduleSettingsFragment.name());
	        	if(phoneFragment != null && phoneFragment instanceof AddSceneScheduleCommandListener){
	        		// On tablet the timed event comes from the open schedule settings fragment
	        		// rather than the arguments.
	        		timedEvent = ( (AddSceneScheduleCommandListener) phoneFragment ).getTimedEventObj();
	        	}
	        }
	    	if(timedEvent == null) {
	        	Toast.makeText(getActivity(), "Timed Event Not found!" , Toast.LENGTH_SHORT).show();
	        	return;
	        }
	    	if(lastSelectdListItem != null) {
	    		lastSelectdListItem.setSelected(false);
			}
	        Scene scene = getConfiguration().getScene(sceneId);
	        SomfyLog.e(TAG, "adding scene" + scene.getUUID() +" evenet scens list=" + timedEvent.getScenes());
	     // verify scene added in the schedule and it only contains 4 or less than 4 commands per device.
	        if(timedEvent.getScenes().contains(scene.getUUID())) {
	        	new AlertDialog.Builder()
			  		  .setMessage( R.string.timed_event_add_error )
			  		  .setTitle(R.string.error)
			  		  .setPositiveButton(R.string.ok)
			  		  .show(getChildFragmentManager(), TAG);
			  	return;
	        }
	        LinkedHashMap<DeviceID, Integer> devToCommandsMap = new LinkedHashMap<DeviceID, Integer>();
	        boolean addSceneForFirstTime = false;
	        // When the schedule is empty, the scene is added before counting, so the loop below
	        // already includes it.
	        if(timedEvent.getScenes().isEmpty()) {
	        	addSceneForFirstTime = true;
	        	timedEvent.getScenes().add(scene.getUUID());
	        }
	        // Counts, for each device, how many scheduled scenes use it. A scene lists a device
	        // once even with several channel settings, because the devices are collected in a set
	        // first.
	        for( String scScene: timedEvent.getScenes() ) {
		        Scene existScene = getConfiguration().getScene(scScene);
		        HashSet<DeviceID> devicesList = new HashSet<DeviceID>();
		        if(existScene != null) {		        	
					for( SceneChannelSettings channelSettings : existScene.getChannelsettings() ) {
						if (channelSettings != null && channelSettings.getDeviceId() != null) {
							devicesList.add( channelSettings.getDeviceId() );
						}
					}
		        }
				for( DeviceID id : devicesList ) {
					if(!devToCommandsMap.containsKey(id))
						devToCommandsMap.put(id, 1);
					else {
						Integer temp = devToCommandsMap.get(id);
						devToCommandsMap.put(id, temp + 1);
					}
				}
	        }
	        // Example: scenes A (d1, d2) and B (d1) give d1=2 and d2=1. New scene C on d1 gives
	        // 2+1=3, so it is allowed; if d1 were already at 4, 4+1=5 would block it.
	        HashSet<DeviceID> devid = new HashSet<DeviceID>();
		    scene.getDevices(devid);
		    // Any device of the new scene that would appear in more than 4 scheduled scenes
		    // blocks the add. Otherwise the new scene adds 1 to each of its devices' counts. On
		    // the first add the new scene is already in the list, so its own devices count 1.
		    for( DeviceID id : devid ) {
		    	if(devToCommandsMap.containsKey(id) && devToCommandsMap.get(id) + (addSceneForFirstTime ? 0 : 1) > 4) {
		    		AlertDialog.Builder b = new AlertDialog.Builder();
			        b.setTitle( R.string.message )
		    		  .setMessage( getString( R.string.schedule_scene_exceed_alert_msg, id.getDeviceId() ))
		    		  .setPositiveButton( R.string.ok )
		    		  .show( getChildFragmentManager(), TAG );
		    		return;
		    	}
		    }
	        
	        // Static flag telling the schedule settings screen that its data changed.
	        TimedEventSetting.isSchedultDataChanged = true;
	        if(!addSceneForFirstTime) {
	        	timedEvent.getScenes().add(scene.getUUID());
	        }
	        Log.d(TAG, "Schedule scene list=" + timedEvent.getScenes());
	        // On tablet the open schedule settings fragment is told to refresh with -1, -1. On
	        // phone the back stack is popped, which returns to the schedule being edited.
	        if(SomfyApplication.IS_TABLET) {
	        	if(phoneFragment != null && phoneFragment instanceof AddSceneScheduleCommandListener)
	        		( (AddSceneScheduleCommandListener) phoneFragment ).sceneDataChanged(-1, -1);
	        } else {
	        	getFragmentManager().popBackStack();
	        }
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when a ScenesSetting fragment is registered under the scene settings tag. Dialogs then
	 * go to this fragment's own manager instead of the child manager.
	 */
	private boolean checkScreenAccessFromExternal() {
		if(getActivity() != null) {
			Fragment fr = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
			if(fr != null && fr instanceof ScenesSetting) {
				return true;
			}
		}
		return false;
	}
	
	private void openSceneSettings(long sceneId) {
		// Opening settings resets adapterMode, so the list comes back in normal mode.
		openSettings = false;
		adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;
		Bundle b = new Bundle();
		b.putLong( "sceneId", sceneId );
		// On tablet, scene settings open inside the device screen with the create flag set; on
		// phone, the scene settings fragment replaces this one.
		if(SomfyApplication.IS_TABLET) {
			RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.DeviceFragment.name();
			b.putBoolean(ScenesListFragment.EXTRA_CREATE_SCENE_TAB, true);
			FragmentHolder.setFragment(getActivity(), b, FragmentHolder.FragmentTags.DeviceFragment, false, FragmentHolder.ActionType.replace, true);
			if(getActivity() instanceof Home) {
				((Home)getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.DeviceFragment.name());
			}
		} else {
			FragmentHolder.setFragment(getActivity(), b, FragmentHolder.FragmentTags.SceneSettingsFragment, true, FragmentHolder.ActionType.replace, true);	
		}		
	}

	@Override
	public void onEditClick(long sceneId) {
		openSceneSettings(sceneId);
	}	

	/**
	 * Scene-manager callback. count is the number of devices addressed and failedList holds those
	 * that failed; the operation decides between the activate and the remove branch.
	 */
	private ISceneManager.IListener activateListener = new ISceneManager.IListener() {
		@Override
		public void onResult(ISceneManager.Oper operation, int count, Set<SceneManager.FailedDevice> failedList, Set<IDeviceAccessData> devSet) {
			// A result can come back after the fragment has detached, and then it is ignored.
			if(getActivity() == null){
				return;
			}
			 if(getActivity() instanceof ProgressShowable ){
				 ((ProgressShowable)getActivity()).setProgressBarVisibility( View.GONE );
			}
			root.setEnabled (true);
			if(lastSelectdListItem != null) {
				lastSelectdListItem.setSelected(false);
			}
			if(operation == ISceneManager.Oper.SM_ACTIVATE_SCENE) {
				if (failedList.isEmpty()) {
					getString(R.string.scene_activation_success_alert_msg, count);
				} else {					
					String errMsg = "";
					// Each failure adds a line: "deviceId: IoT error" when there is an IoT error,
					// or otherwise "deviceId: " plus the text Utils gives for the IO error and
					// code.
					for (SceneManager.FailedDevice dev : failedList) {
						if(dev.getIotResposnseError() != null){
							errMsg+= ("\n" + ((dev.getDeviceId() == null)?"":dev.getDeviceId().toString()+": ") + dev.getIotResposnseError());
						} else {
							errMsg+= ("\n" + dev.getDeviceId().toString() + ": " + Utils.getErrorDesc(dev.getIOError(), dev.getErrorCode()) );
						}	
					}
					// Example: count 5 with 2 failures formats the message with 3, 5 and the
					// failure lines.
					String error = getString(R.string.scene_activation_error_alert_msg, count - failedList.size(), count, errMsg);

					final String title = getString(R.string.warning_txt_msg);
					final String message = error;
					
					AlertDialog.Builder alertDialog = new AlertDialog.Builder();
					alertDialog.setTitle(title)
								.setMessage(message)
								.setPositiveButton(R.string.ok);
					alertDialog.show(getChildFragmentManager(), TAG);

				}
			} else if(operation == ISceneManager.Oper.SM_CONFIGURE_SCENE) {
				String status = getString(R.string.success);
				String success = "";
				
				if(failedList.isEmpty()) {
					success = getString(R.string.scene_remove_success_msg, count);
					
				} else {
					status = getString(R.string.warning_txt_msg);
					String errMsg = "";
					for (SceneManager.FailedDevice dev : failedList) {
						errMsg+= ("\n" + ((dev.getDeviceId() == null) ? dev.getIotResposnseError() : dev.getDeviceId().toString()));
					}
					success = getString(R.string.scene_remove_error_msg, count - failedList.size(), count, errMsg);
				}
				adapter.changeCursor(getConfiguration().getSceneCursor());
				boolean isFragmentFromExternal = checkScreenAccessFromExternal();
				// When removal began from the external settings screen, its changed flag is
				// cleared. The result dialog, with id 2, calls onClick so that OK leaves that
				// screen.
				if(isFragmentFromExternal) {
					Fragment fr = getFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
					if(fr != null && fr instanceof ScenesSetting) {
						ScenesSetting.isSceneDataChanged = false;
					}
				}
				AlertDialog.Builder b = new AlertDialog.Builder(2, 0L);
		        b.setTitle(status)
		        .setMessage(success)
		        .setPositiveButton( R.string.ok );
		        if(isFragmentFromExternal) {		        
		        	b.setButtonClickListener(ScenesListFragment.this);
		        }
		        b.show(isFragmentFromExternal ? getFragmentManager() : getChildFragmentManager(), TAG+"Alert");		
			}
			// The listeners are detached after each result, so later responses no longer reach
			// this fragment.
			if(getService() != null){
				getService().getWrtsiManager().getSceneManager().setActivateListener(null);
				getService().getWrtsiManager().setIotCommandResponseListener(null);
			}
		}
	};
	
	/**
	 * Handles IoT command responses. An error type other than ET_NONE, or a null response, shows
	 * the send error; otherwise any error message found in the response is shown.
	 */
	private IWrtsiManager.IotCommandResponseListener iotCommandResponseListener = new IWrtsiManager.IotCommandResponseListener() {
		
		@Override
		public void onReceiveIotCommandResponse(ErrorType errType, JsonObject response) {
			if(getActivity() == null){
				return;
			}
			 if(getActivity() instanceof ProgressShowable ){
				 SomfyLog.e(TAG, "onReceiveIotCommandResponse - hide progress bar");
				 ((ProgressShowable)getActivity()).setProgressBarVisibility( View.GONE );
			}
			root.setEnabled (true);
			if(lastSelectdListItem != null) {
				lastSelectdListItem.setSelected(false);
			}
			SomfyLog.d(TAG, "onReceiveIotCommandResponse - ErrorType : " + errType + " response : " + response );
			if(errType != ErrorType.ET_NONE || response == null){
				new AlertDialog.Builder().setTitle(R.string.error).setNegativeButton(R.string.ok).setMessage(getString(
						R.string.remote_command_send_error, getString(errType.txtResId))).show(getChildFragmentManager(), "Alert_Dialog");
			} else {
				String message = IotAuthManager.getResponseErrorMessage( response );
				if(message != null){
					new AlertDialog.Builder().setTitle(R.string.message).setNegativeButton(R.string.ok).setMessage(message).show(getChildFragmentManager(), "Alert_Dialog");
				}
			}
		}
	};
	
	@Override
	public List<String> isScheduleEnabledForScene(long id) {
		try {			
			Scene scene = getConfiguration().getScene(id);
			// Returns the names of schedules that use this scene, or null if any step throws, for
			// example for an unknown id.
			return getConfiguration().getScedulesNameforSceneId(scene.getUUID());			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}	

	@Override
	public void setLastSelectedView(View view) {
		// Only one row is marked at a time: the previous one is cleared before the new view is
		// selected. The view must be non-null.
		if(lastSelectdListItem != null) {
			lastSelectdListItem.setSelected(false);
			lastSelectdListItem = view;
		} else {
			lastSelectdListItem = view;
		}
		lastSelectdListItem.setSelected(true);
	}
	
	@Override
	public void onLongPressView( View view, long longPressItemID ) {
		// On tablet the drag listener is attached to whichever right-pane drop view is visible,
		// before the drag starts.
		if(SomfyApplication.IS_TABLET && getCreateScheduleDropView() != null){
			getCreateScheduleDropView().setOnDragListener(dragListener);
		} 				
		ClipData data = ClipData.newPlainText("", "");
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scene);
		ImageView iView = new ImageView(getActivity());
		iView.setImageBitmap(bitmap);
		iView.setTag("icon bitmap");
		CustomDragShadowBuilder builder = new CustomDragShadowBuilder(getActivity(), view, true);

		// The scene id travels as the drag's local state; the drag listener unboxes it as a Long
		// when the drag ends.
		view.startDrag(data, builder, longPressItemID, 0);
		int[] locations = new int[2];
		view.getLocationInWindow(locations);
		int xpos = locations[0];
		int ypos = locations[1];
		// Home receives the shadow drawable and the row's window position for its drop animation.
		if( getActivity() instanceof Home ) {
			( (Home)getActivity() ).setDropViewListener(builder.getShadowDrawable(), xpos, ypos);
		}
	}
	
	@Override
	public void hideDeleteBtnOnView() {
		if( list != null ) {
			list.getListView().closeOpenedItems();
		}
	}
	
	View.OnDragListener dragListener = new View.OnDragListener() {
		
		@Override
		public boolean onDrag(View v, DragEvent event) {
			
			// Flow: DRAG_STARTED clears dropedInRegion and ACTION_DROP sets it. At DRAG_ENDED the
			// scene is added to the schedule if it was dropped; otherwise Home animates the shadow
			// back.
			if(event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
				Log.d("DRAG_DROP", event.getResult() +">>ACTION_DRAG_ENDED="+event.getAction());
				if(dropedInRegion) {
					long schedItemID = (Long)event.getLocalState();
					addSceneForSchedule(schedItemID);
				} else {					
					if(getActivity() instanceof Home)
						((Home)getActivity()).setDropViewAnimation(true);
				}
				
			} else if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
				Log.d("DRAG_DROP", event.getResult() +">>ACTION_DRAG_ENDED="+event.getAction());
			} else if(event.getAction() == DragEvent.ACTION_DROP) {
				dropedInRegion = true;
				Log.d("DRAG_DROP", event.getResult() +">>ACTION_DRAG_ENDED="+event.getAction());
			} else if(event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
				dropedInRegion = false;				
			}
			// Returning true keeps this view receiving the rest of the drag's events.
			return true;
		}
	};
	
	@Override
	public void onRemoveClick(long id, boolean fromExternal) {
		Scene scene = getConfiguration().getScene(id);
		List<TimedEvent> list=getConfiguration().getScedulesforSceneId(scene.getUUID());
		Log.e(TAG,"onRemoveClick- id : "+id +" fromExternal : "+fromExternal);
		
		// A scene used by any schedule cannot be deleted; the alert lists those schedule names
		// joined by ", ", such as "Morning, Evening".
		if(!list.isEmpty())
		{
			StringBuilder b=new StringBuilder();
			
			for (int i=0;i<list.size();i++) {
				b.append( list.get(i).getName() );
				if(i < list.size()-1)
					b.append(", ");
				}
			final String title = getString(R.string.message);
			final String message = getString(R.string.delete_scene_fail_msg, b.toString());
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder();
			alertDialog.setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.ok);
			alertDialog.show(getFragmentManager(), TAG+"DeleteAlert");
			return;
		}
		// isSimu builds skip the confirmation and go straight to the confirmed branch of onClick.
		// Other builds show dialog id 1, which carries the scene id.
		if(!SomfyApplication.isSimu(getActivity().getPackageName())) {
			
			final String title = getString(R.string.confirm);
			final String message = getString(R.string.sunsetter_scene_delete, getString(R.string.scene).toLowerCase());
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(1, id);
			alertDialog.setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.yes)
						.setNegativeButton(R.string.cancel).setTargetFragment(ScenesListFragment.this, 1)
						.setButtonClickListener(this); 
			alertDialog.show(getFragmentManager(), TAG+"DeleteAlert");
		} else {
			onClick(1, 0, id);
		}
	}
	
	@Override
	public void onClick(int alertId, int whichButton, long id) {
		// Alert 1 with button 0 is the delete confirmation. The scene is fetched before deletion
		// so that its devices are still known.
		if ((alertId == 1) && (whichButton == 0)) {
			Scene scene = getConfiguration().getScene(id);
			getConfiguration().deleteScene(id, true);
			Set<DeviceID> devSet = scene.getDevices(new HashSet<DeviceID>());
			// A scene with no devices only needs the list refreshed. Otherwise the devices' scene
			// timestamps are stamped and removeScene sends the removal to them.
			if(devSet.isEmpty()) {
				getConfiguration().deleteScene(id, true);
				adapter.changeCursor(getConfiguration().getSceneCursor());
			} else {				
				getConfiguration().updateLastScenesModTs(getConfiguration().getDeviceAccessData(devSet), ScenesSetting.getCurrentTimeStamp());
				removeScene(scene, devSet);
			}
	    } else if(alertId == 2 && getActivity() != null){
			Fragment schSettings = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
			if(schSettings != null && schSettings instanceof ScenesSetting){
				if(SomfyApplication.IS_TABLET) {
					RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.SceneFragment.name();
					FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.SceneFragment, false, FragmentHolder.ActionType.replace, true);
					if(getActivity() instanceof Home){
						((Home)getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.SceneFragment.name());
					}
				} else {
					FragmentHolder.onBackButtonClicked(getActivity(), false);
				}
			}
	    }
	}
	
	@Override
	protected void onResumeFocus() {
		// Each return to focus reloads the cursor, so edits made on other screens show up.
		if(adapter != null && getConfiguration() != null) {
			adapter.changeCursor(getConfiguration().getSceneCursor());
		}
		SomfyLog.d(TAG, "onResumeFocus - timedEvent : " + timedEvent + " SomfyApplication.IS_TABLET : "+SomfyApplication.IS_TABLET +
				" isProgressBarVisible : "+((Home)getActivity()).isProgressBarVisible());
		// Normal mode gets the menu-style bar; picker mode on phone gets a back arrow. The title
		// is left alone while a progress bar is showing.
		if(getActivity() instanceof Home){
			((Home)getActivity()).setDatabaseListener(this);
			if(timedEvent == null) {
				if(!((Home)getActivity()).isProgressBarVisible()){
					((Home)getActivity()).setTitle(R.string.scenes);
					((Home)getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
					((Home)getActivity()).setBottomBarVisibility(View.VISIBLE);
				}
				if(!SomfyApplication.IS_TABLET && !SomfyApplication.isSimu(getActivity().getPackageName())) {
					((Home)getActivity()).setSelectedMenuOption(FragmentHolder.FragmentTags.SceneFragment.name());
				}
			} else if(!SomfyApplication.IS_TABLET){
				((Home)getActivity()).setTitle(R.string.scenes);
				((Home)getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
			}			
		}		
		// The right pane may have changed while this screen was away, so the drag listener is
		// attached again.
		if(SomfyApplication.IS_TABLET && getCreateScheduleDropView() != null){
			getCreateScheduleDropView().setOnDragListener(dragListener);
		}
	}
	
	@Override
	protected boolean canMoveToPreviousFragment() {
		return false;
	}
	
	/**
	 * This function checks whether the current configuration has devices but no scene created yet.
	 * @return True: when there are devices and no scene created, False: otherwise.
	 */
	private boolean shouldOpenSettings() {
		IConfiguration configuration = getConfiguration();
		if(configuration == null) {
			return false;
		}
		
		// With no devices there is nothing to build a scene from, so false comes back even when
		// the list is empty.
		int deviceCount = getConfiguration().getDeviceCount();
		if(deviceCount == 0) {
			return false;
		}
		
		int zoneCount = getConfiguration().getSceneCursor().getCount();
		return (zoneCount == 0);		
	}
	
	@Override
	public void onDatabaseChangedEvent(final String dataSet) {
		if(!this.isAdded()){
			return;
		}
		// Only changes to the scene data set trigger a reload, and only once the adapter and list
		// exist.
		if(adapter != null && getConfiguration() != null && dataSet.equals("com.belretec.somfy.scene") && list != null ) {
			if( getActivity() != null ) {
				// The cursor swap and re-binding run on the UI thread. Smooth scrolling of the
				// sliding menu is turned off around them and then restored.
				getActivity().runOnUiThread( new Runnable() {
					@Override
					public void run() {
						SlidingMenu.shouldSmoothScroll = false;
						adapter.changeCursor(getConfiguration().getSceneCursor());
						list.setAdapter(adapter);
						SlidingMenu.shouldSmoothScroll = true;
					}
				} );
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so that a recreated fragment keeps its openSettings value.
		outState.putBoolean(EXTRA_OPEN_SETTINGS_KEY, openSettings);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter != null) {
			if(adapter.getCursor() != null) {
				adapter.getCursor().close();
			}
		}
		
	}
	
	@Override
	public void onStop() {
	    if(getService() != null){
	  		// While a progress bar is showing, an operation is pending, so the listeners stay
	  		// attached to receive its result; otherwise they are detached.
	  		if(!((ProgressShowable)getActivity()).isProgressBarVisible()){
				getService().getWrtsiManager().getSceneManager().setActivateListener(null);
				getService().getWrtsiManager().setIotCommandResponseListener(null);
			}
		}
	    super.onStop();
	}
	
	@Override
	protected void showMoveBackConfirmAlert() {
		// Back in edit mode only leaves edit mode.
		if(adapterMode == SceneListAdapterView.SceneListListener.Mode.EDIT) {
			getView().findViewById(R.id.edit).setSelected(false);
			adapterMode = SceneListAdapterView.SceneListListener.Mode.NORMAL;
			adapter.setMode(SceneListAdapterView.SceneListListener.Mode.NORMAL);
			list.getListView().setSwipeMode(0);
			list.setBackgroundColor( Color.WHITE );
			list.getListView().closeOpenedItems();
		} else {
			// On tablet with schedule settings open, unsaved changes are checked first, and the
			// schedule menu button is clicked unless the user cancels. Without schedule settings,
			// back goes to the remote screen.
			if(SomfyApplication.IS_TABLET) {
				Fragment schedSettingfrag = getActivity().getSupportFragmentManager().
        				findFragmentByTag(FragmentHolder.FragmentTags.ScheduleSettingsFragment.name());
				if(schedSettingfrag != null) {
					boolean cancelled = FragmentHolder.checkScheduleDataChanged(getActivity().getSupportFragmentManager(), 
							FragmentHolder.FragmentTags.ScheduleFragment, null, false, true);
					if(!cancelled) {
						if(getActivity() instanceof Home) {
							((Home)getActivity()).slidingmenu.getMenu().findViewById( R.id.schedule_btn ).performClick();
						}								
					}
				} else {
					FragmentHolder.moveToRemoteFragment(getActivity() , null);
				}				
			} else {
				// On phone, back closes an open sliding menu first. It then goes to the remote
				// screen in normal mode, or pops back to the schedule in picker mode.
				if( ((Home)getActivity()).slidingmenu.isMenuShowing() ) {
					((Home)getActivity()).slidingmenu.toggle();
				} else if(timedEvent == null) {
					FragmentHolder.moveToRemoteFragment(getActivity() , null);
				} else {
					getFragmentManager().popBackStack();
				}
			}
		}
	}
	
	private View getCreateScheduleDropView(){
		// Looks in the right pane. If both fragments are visible, the schedule settings drop view
		// wins because it is checked last; null means no drop target.
		View dropView = null;
		Fragment tabletRightFragment = getActivity().getSupportFragmentManager().
				findFragmentByTag(FragmentHolder.FragmentTags.RecentSceneSchedule.name());
		if(tabletRightFragment != null && tabletRightFragment.isVisible()){
			dropView = tabletRightFragment.getView().findViewById(R.id.tablet_create_scene_schedule_drop_view);
		}
		tabletRightFragment = getActivity().getSupportFragmentManager().
				findFragmentByTag(FragmentHolder.FragmentTags.ScheduleSettingsFragment.name());
		if(tabletRightFragment != null && tabletRightFragment.isVisible()){
			dropView = tabletRightFragment.getView().findViewById(R.id.tablet_create_schedule_drop_view);
		}
		return dropView;
	}
	
	@Override
	public void onEnableDisableEvent(boolean enable, long id) {
	}
	
	public void removeScene(Scene sceneObj, Set<DeviceID> devSet) {		
		// Listeners are attached before configureScene so that its result reaches activateListener
		// through the SM_CONFIGURE_SCENE branch.
		getService().getWrtsiManager().getSceneManager().setActivateListener(activateListener);
		getService().getWrtsiManager().setIotCommandResponseListener(iotCommandResponseListener);
		SomfyLog.i(TAG, "Removing scene " +sceneObj.getName() +"(" +sceneObj.getId() +" - " +sceneObj.getUUID() +")");		
		ISceneManager.Result result = getService().getWrtsiManager().getSceneManager().configureScene(sceneObj, devSet, getActivity(), iotCommandResponseListener, true);
		if (result != ISceneManager.Result.SM_OK) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder();
			alertDialog.setTitle("Remove Scene")
						.setMessage("Error removing." +result)
						.setPositiveButton(R.string.ok);
			// An immediate failure is shown on the manager that suits the current screen, which is
			// the activity-level one when scene settings are open.
			alertDialog.show(checkScreenAccessFromExternal() ? getFragmentManager() : getChildFragmentManager(), TAG);
			Log.i(TAG, "Scene Manager returned " +result);
		} else {
			if(getActivity() instanceof ProgressShowable ){
        		((ProgressShowable)getActivity()).setProgressBarVisibility( View.VISIBLE );
      		}
      		// After SM_OK the root stays disabled until activateListener reports the removal.
      		root.setEnabled( false );
		}
	}
	
	@Override
	public TimedEvent getScheduleTimedEvent(long id) {
		return null;
	}

	@Override
	public void onDeviceConfigGetStartListener() {
		// Device config fetch started: the progress bar is shown when the activity can show one.
		try{
			if(getActivity() != null && getActivity() instanceof ProgressShowable ){
				((ProgressShowable)getActivity()).setProgressBarVisibility( View.VISIBLE );
			}
		} catch(Exception e){
			
		}
	}
	
	@Override
	public void onDeviceConfigGetCompleteListener() {
		// Device config fetch finished: the progress bar is hidden when the activity can show one.
		try{			
			if(getActivity() != null && getActivity() instanceof ProgressShowable ){
				((ProgressShowable)getActivity()).setProgressBarVisibility( View.GONE );
			}
		} catch(Exception e){
			
		}
	}
	
	@Override
	public void onIotConfigCommandCompleted(boolean isCommandSuccess, String message) {
		SomfyLog.d(TAG, "onIotConfigCommandCompleted - success : " + isCommandSuccess + " errMessage : "+ message);
		if(getActivity() instanceof ProgressShowable ){
				((ProgressShowable)getActivity()).setProgressBarVisibility( View.GONE );
		}
		try {
			// The list is rebuilt from a fresh cursor whatever the outcome, because the fetch may
			// have changed the scenes.
			setListAdapter(getConfiguration().getSceneCursor());
			if(!isCommandSuccess){
				// A failure with a message shows that message; a failure without one shows the
				// generic send error.
				if(!TextUtils.isEmpty(message)){
					new AlertDialog.Builder().setTitle(R.string.message).setNegativeButton(R.string.ok).
					setMessage(message).show(getChildFragmentManager(), "Alert_Dialog");
				} else {
					new AlertDialog.Builder().setTitle(R.string.error).setNegativeButton(R.string.ok).setMessage(getString(
							R.string.remote_command_send_error)).show(getChildFragmentManager(), "Alert_Dialog");
				}
			}
		} catch(Exception e) { }
		
	}
}
