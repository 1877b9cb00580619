/*
 * Shows the channels of one device in a grid and turns actions on them either into commands sent
 * through the service's manager or into commands stored in a scene being edited. onCreate reads
 * the arguments, and onResumeFocus registers for database events, sets the title and binds the
 * channel cursor to the adapter; later database events re-query that cursor on the UI thread. On
 * tablet, selecting a channel swaps its icon for a command panel whose buttons send at once or, by
 * long-press drag onto a scene drop view, reach onCommandSelected; on phone, tapping an icon opens
 * the remote control screen. onCommandSelected writes the command into the scene, or parks it in
 * the setting field until onClick of the overwrite dialog applies or drops it.
 */
package com.belretec.somfy.view.fragments.home;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.model.sqlManager.SceneChannelSettingsDBManager;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.DatabaseListener;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.CustomDragShadowBuilder;
import com.belretec.somfy.view.components.ImmediateCommandsView;
import com.belretec.somfy.view.components.iconwithears.IconWithEars;
import com.belretec.somfy.view.components.iconwithears.IconWithEarsCursorAdapter;
import com.belretec.somfy.view.fragment.rts.RTSProgrammingActivity;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;
import com.belretec.somfy.view.fragments.scenes.AddSceneScheduleCommandListener;
import com.belretec.somfy.view.fragments.scenes.OnCommandSelectionListener;
import com.belretec.somfy.view.fragments.scenes.ScenesSetting;
import com.belretec.somfy.view.slidemenu.SlidingMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment to display a grid with the channels of a device.
 */
public class ChannelFragment
    extends SomfyFragments 
    implements IconWithEars.IconWithEarsListener, DatabaseListener, Home.OnConnectionChangedListener, 
               OnCommandSelectionListener, AlertDialog.OnDialogButtonClick, 
               IconWithEars.ChannelImmedialteCommandListener,
               IotConfigCommands.IotConfigCommandListener {

    /**
     * Used as the log tag and as the suffix of the overwrite and limit dialog tags.
     */
    public static final String TAG = "channelListFragment";
    /**
     * Key for the device id read in onCreate; every cursor, status and name lookup in this
     * fragment uses that id.
     */
    public static final String DEVICE_ID = "device";
    /**
     * Key for the name shown in the phone header and, in edit-scene mode, in the scene label.
     */
    public static final String DEVICE_NAME = "device_name";

    /**
     * Key for the channel to preselect on tablet; onCreate falls back to INVALID_CHANNEL_ID when
     * the key is absent.
     */
    public static final String ARGS_SELECTED_CHANNEL_ID = "Selected_Channel_Id";
    /**
     * Put as true into the arguments of the remote control screen opened from onImageClick.
     */
    public static final String ARGS_IS_REMOTE_SCREEN = "Is_Remote_control_SCreen";
    
    /**
     * Sentinel meaning no channel is selected; it is written whenever a fling, an offline status
     * or an opened panel clears the selection.
     */
    public static final long INVALID_CHANNEL_ID = -1L;

    /**
     * Stores all the data that's transfered during a drag and drop event.
     */
    private class DragCommandData {
        /**
         * The channel and command a command button stands for; initImmediateCommandView sets one
         * as the tag of the up, my and down buttons, and the long-click listener passes it as the
         * drag's local state so the drag listener can read it back when the drag ends.
         */
        private long channelId;
        private CommandType commandType;

        /**
         * Private so only this fragment builds them, always with a concrete command for the
         * channel of the panel being set up.
         */
        private DragCommandData(long channelId, CommandType commandType) {
            this.channelId = channelId;
            this.commandType = commandType;
        }
    }
    
    /**
     * When true the fragment is in edit-scene mode: the title becomes edit_scene, icon taps open
     * the remote control in command-selection mode and getIapiInfoConfig does nothing.
     */
    public static final String ARG_ADD_SCENE_ENABLE_FLAG = "EnableAddChannelForScene";

    /** The grid view which contains all the channels */
    GridView list;
	
    /** The adapter which displays the list of channels */
	IconWithEarsCursorAdapter adapter;

    /** Setting object which holds the information about a channel config, which is displayed
     * in an overwrite warning dialog before overwriting existing configs
     */
	private SceneChannelSettings setting;
	
	/** The associated deviceID for this list of channels */
	long deviceId;

    /** Name of the selected device */
    private String deviceName;

    /**
     * Read from the "CreateSceneArgsTabletDevReq" argument; on tablet it makes onResumeFocus show
     * the add-scene banner.
     */
    private boolean addSceneChannelTablet;
	
	/**
	 * Set from ARG_ADD_SCENE_ENABLE_FLAG and not changed after onCreate.
	 */
	private boolean isAddChannelForScene;
	
	/**
	 * Scene that selected commands are written into; on tablet onCommandSelected replaces it with
	 * the scene of the visible scene settings fragment before using it.
	 */
	private Scene scene;
	
	/**
	 * Set again in every onCreate and cleared after the first config request, so getIapiInfoConfig
	 * sends at most one request per creation even if the service binds more than once.
	 */
	private boolean shouldGetIotconfig;
    
    /**
     * The icon and panel of the channel whose panel is open; setSelectedChannelForCommand restores
     * this pair before swapping in a new one, so at most one panel is open at a time.
     */
    private View channelIconView;
    private View immediateCommandView;
    /**
     * Starts from the arguments, is handed to the adapter when a panel opens and is then reset to
     * INVALID_CHANNEL_ID.
     */
    long selectedChannelId;
    /**
     * Cleared on ACTION_DRAG_STARTED, set on ACTION_DROP and read on ACTION_DRAG_ENDED to tell a
     * drop on the scene view from a drag released elsewhere.
     */
    boolean dropedInRegion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before the arguments are read, so a recreated fragment may request the config
        // again.
        shouldGetIotconfig = true;
        // Without arguments every field keeps its Java default, so the device id is 0 and
        // selectedChannelId is 0, not INVALID_CHANNEL_ID.
        if(getArguments() != null){
            deviceId = getArguments().getLong(DEVICE_ID);
            deviceName = getArguments().getString(DEVICE_NAME);
            isAddChannelForScene = getArguments().getBoolean(ARG_ADD_SCENE_ENABLE_FLAG);
            scene = (Scene) getArguments().getParcelable("sceneOBJ");
            // The second argument is the default returned when the key is missing.
            selectedChannelId = getArguments().getLong(ARGS_SELECTED_CHANNEL_ID, INVALID_CHANNEL_ID);
            addSceneChannelTablet = getArguments().getBoolean("CreateSceneArgsTabletDevReq");
        }
    }

	/**
	 * Inflates the layout and sets up the views associated with this fragment.
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "on create view");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_wrtsi, container, false);
        if (!SomfyApplication.IS_TABLET) { //device name label in header, shown only on phone
        		((TextView) view.findViewById(R.id.my_link_name_txt)).setVisibility(View.VISIBLE);
        		((TextView) view.findViewById(R.id.my_link_name_txt)).setText(deviceName);
        }
        // Only the grid is looked up here; the adapter is bound later in setAdapter, once a
        // configuration is available.
        list = (GridView) view.findViewById(R.id.grid_view);
        // On tablet the whole root gets the tablet screen background colour.
        if (SomfyApplication.IS_TABLET) {
        		view.findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.tablet_channel_screen_bg));
        }        
        return view;
    }
    

    /**
     * Creates the adapter once and, on later calls, only swaps in a fresh channel cursor for the
     * same device; without a configuration it returns at once and the grid stays as it was.
     */
    private void setAdapter() {
        if (getConfiguration() == null) {
            return;
        }
	    	if (adapter == null) {
	    	    	// Starting value of the device configuration, replaced by the configuration
	    	    	// looked up for this device id.
	    	    	ProtoConstants.DeviceConfiguration deviceConfig = ProtoConstants.DeviceConfiguration.SomfyRtx_v2;
	    	    	if(getConfiguration()!=null) {
	    	    	    deviceConfig = getConfiguration().getDeviceConfigurationById(DeviceID.fromLong(deviceId));
	    	    	}
    	    // The tablet flag decides whether this fragment is passed as the immediate-command
    	    // listener; on phone null is passed, so setSelectedChannelForCommand is only called on
    	    // tablet.
    	    adapter = new IconWithEarsCursorAdapter(
                    this,
    	    		getActivity(), 
		        getConfiguration().getChannelCursor(deviceId,true), 
		    		true, 
		    		false, 
		    		Utils.getChannelTypeList(SomfyApplication.isSimu(getActivity().getPackageName())),
		    		null, 
		    		R.layout.channel_adapter_view, 
		    		SomfyApplication.IS_TABLET ? this : null,
		    		deviceConfig);
	    } else {
	    	// Re-query so the grid shows the current channels of the device each time focus
	    	// resumes.
	    	adapter.changeCursor(getConfiguration().getChannelCursor(deviceId,true));
	    }
	    // The adapter is set again on every call, which rebinds the grid to it.
	    list.setAdapter(adapter);
	    
	    // On tablet the preselected channel is scrolled into view and highlighted; the scroll
	    // listener is removed during the jump and attached again afterwards, so it only sees
	    // scrolling that follows.
	    if (SomfyApplication.IS_TABLET) {
	    	Channel channel = getConfiguration().getChannel(selectedChannelId);
	    	if (channel != null) {
	    		list.setOnScrollListener(null);
	    		// The channel's index is used directly as the grid position.
	    		list.setSelection(channel.getIndex());
	    		adapter.setSelectedChannelId(selectedChannelId);
	    	}
	    	list.setOnScrollListener(scrollListener);
	    }
    }
    
    /**
     * A fling closes any open command panel and clears the selection; other scroll states and
     * scroll positions are ignored.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				if (adapter != null) {
					selectedChannelId = INVALID_CHANNEL_ID;
					// Called with the already cleared id, so no channel stays marked as open.
					adapter.closeOpenedCommandView(selectedChannelId);
				}
			}
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
		}
	};

    /**
     * Once the service is bound the config request can use its manager and evidence, so it is
     * issued here.
     */
    @Override
    public void onServiceBounded() {
        getIapiInfoConfig();
    }

    /**
     * Get the drop view for a scene schedule command, which depends
     * upon the type of scene being created
     * @return the drop view for the scene, based on the scene type
     */
    
    private View getAddSceneCommandDropView() {
    		// Returns the drop target of whichever scene screen is visible; the scene settings
    		// fragment is checked second, so its drop view wins when both are visible, and null
    		// means no drop target.
    		View view = null;
    		Fragment scenScheduleFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.RecentSceneSchedule.name());
    		if (scenScheduleFragment != null && scenScheduleFragment.isVisible()) {
    			view = scenScheduleFragment.getView().findViewById(R.id.tablet_create_scene_schedule_drop_view);
    		}
    		Fragment sceneFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
    		if (sceneFragment != null && sceneFragment.isVisible()) {
    			view = sceneFragment.getView().findViewById(R.id.tablet_create_scene_drop_view);
    		}
		return view;
    }


    /**
     * Overridden this method because the title bar text needs to be changed based
     * upon the reference point of this fragment.
     */
	@Override
	protected void onResumeFocus() {
        // Runs each time the fragment regains focus, so listener, title, navigation, grid and
        // banners are all set again from the current state.
        SomfyLog.v(TAG, "on resume Focus");
        // Registering on every resume makes this fragment the activity's database listener again
        // after another screen took that role.
        if (getActivity() instanceof Home) {
	    	((Home) getActivity()).setDatabaseListener(this);
        }
	     // The status argument is not read; the title is recomputed from the device's own status
	     // before the adapter is refreshed.
	     if (getConfiguration() != null) {
	     	onConnectionChanged(null);
	    	 	setAdapter();
	     }
	     
	     // Tablet always gets the menu navigation and the bottom bar; phone gets the back
	     // navigation only when a configuration exists.
	     if (SomfyApplication.IS_TABLET) {
	    	 ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.MENU);
	    	 	((Home) getActivity()).setBottomBarVisibility(View.VISIBLE);
	     } else if (getConfiguration() != null) {
	    	 	((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
	     }
	     
	     // Edit-scene mode runs after the connection title and the navigation above, so its
	     // edit_scene title and back navigation win even over the offline title.
	     if (isAddChannelForScene) {
	     		
	     		((Home) getActivity()).setTitle(R.string.edit_scene);
	    	 	((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
	    	 	getView().findViewById(R.id.fragment_wrtsi_add_scene_info_lyt).setVisibility(View.VISIBLE);
	    	 	((TextView) getView().findViewById(R.id.scene_name)).setVisibility(View.VISIBLE); // this label will be shown only in case of add channel for scene
	    	 	((TextView) getView().findViewById(R.id.scene_name)).setText(R.string.rts_programming_channel_title2); //  text will be show in this label only in case of add channel for scene
	    	 	
	    	 	((TextView) getView().findViewById(R.id.scene_label)).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.scene_label)).setText(deviceName);
	    	 	// The header name is hidden because the scene label now shows the device name.
	    	 	getView().findViewById(R.id.my_link_name_txt).setVisibility(View.GONE);
	     }
	     
	     
	     // Can run together with the edit-scene block; on tablet it then replaces the scene_name
	     // text with the add-scene banner text.
	     if (SomfyApplication.IS_TABLET && addSceneChannelTablet) {
	    	 	getView().findViewById(R.id.fragment_wrtsi_add_scene_info_lyt).setVisibility(View.VISIBLE);
	    	 	((TextView) getView().findViewById(R.id.scene_name)).setVisibility(View.VISIBLE); // this label will be shown only in case of add channel for scene
	    	 	((TextView) getView().findViewById(R.id.scene_name)).setText(R.string.add_scene_channel_tablet_txt); //  text will be show in this label only in case of add channel for scene
	     }
	}

	/**
	 * This function is called when the database gets a change.
	 * @param change the action/change that took place
	 */
    @Override
    public void onDatabaseChangedEvent(String change) {
        // Changes from the activity enter with fromDeviceFragment false, so on tablet they are
        // passed on to the parent fragment.
        onDbChanged(false, change);
    }

	/**
	 * Checks if this fragment is still attached to the Activity and then proceeds forward.
	 * It also checks if the database change was for a device change.
	 * @param fromDeviceFragment whether the change was forwarded from the parent device fragment
	 * @param change the action/change that took place
	 */
    private void onDbChanged(final boolean fromDeviceFragment, final String change) {
    	
    	// Both checks stop work after the fragment has been detached, when views and configuration
    	// can no longer be used.
    	if (!isAdded()) {
    		return;
    	}
    	
        if (getActivity() == null) {
            return;
        }
        Log.d("ISSUE_DEBUG","Channel fragmetn onDatabaseChangedEvent : "+change);
        //Prevents database changes from being done when the keypad is visible
        if(getActivity() instanceof SomfyActivity && ((SomfyActivity)getActivity()).isKeypadVisible()){
            return;
        }
        
        if (adapter != null && getConfiguration() != null) {
            // Only the device change string refreshes the grid; any other change is ignored.
            if (change.equals("com.belretec.somfy.device") && getActivity() != null) {
                // Smooth scrolling of the sliding menu is switched off before the runnable is
                // queued and back on at its end, so it stays off for the whole refresh.
                SlidingMenu.shouldSmoothScroll = false;
            		getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Re-queries the channel cursor so the grid picks up changes in the
                        // database.
                        adapter.changeCursor(getConfiguration().getChannelCursor(deviceId,true));
                        if(getView()!=null)
                            ((TextView)getView().findViewById(R.id.my_link_name_txt)).setText(getConfiguration().getDeviceNameByID(deviceId));
                        if (SomfyApplication.IS_TABLET) {
                        	// A change that came from the activity is forwarded to the parent
                        	// fragment; one that the parent itself forwarded through
                        	// onDeviceDbChanged is not sent back to it.
                        	if(!fromDeviceFragment && getParentFragment() != null){
                   	   		// The cast expects the parent to be a WrtsiFragment whenever a parent
                   	   		// exists.
                   	   		WrtsiFragment wrtsiFrag = (WrtsiFragment) getParentFragment();
                       	   	wrtsiFrag.onDatabaseChangedEvent("com.belretec.somfy.device");
                   	   	}
                        }
                        SlidingMenu.shouldSmoothScroll = true;
                    }
                });
            }
        }
    }
    
    /**
     * Entry point for the parent fragment; fromDeviceFragment is true so nothing is forwarded
     * back.
     */
    public void onDeviceDbChanged(String change){
        onDbChanged(true,change);
    }

    @Override
    public void onConnectionChanged(String status) {
        // The passed status is not read; the device's status is fetched from the activity, and a
        // null status leaves the title unchanged.
        String connectionStatus = ((Home)getActivity()).getDevConnectionStatus(deviceId);
        if (connectionStatus == null) return;
        // Offline turns the title into the not-found message, with setTitleTextColor(false); any
        // other status counts as reachable.
        if (connectionStatus.equals("Status_Offline")) {
            ((Home) getActivity()).setTitleTextColor(false);
	    	 	((Home) getActivity()).setTitle(R.string.setup_wiz_mylink_not_fount_text);
        } else {
            ((Home) getActivity()).setTitleTextColor(true);
        		// While reachable, edit-scene mode shows edit_scene, otherwise the remote title.
        		if (isAddChannelForScene) {
        			((Home) getActivity()).setTitle(R.string.edit_scene);
        		} else {
	    	 		((Home) getActivity()).setTitle(R.string.remote);
        		}
        }
    }



	/**
	 * This function handles the processing for the command selected, for e.g, a command was
	 * selected for a scene
	 * @param type the selected command type
	 * @param channelId the channel on which the command was selected
	 */
    @Override
    public void onCommandSelected(CommandType type, long channelId) {
        // On tablet the command is written into the scene held by the visible scene settings
        // fragment, not into the scene taken from the arguments.
        if (SomfyApplication.IS_TABLET) {
        		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
    			if (fragment != null && fragment instanceof AddSceneScheduleCommandListener) {
    				scene = ((AddSceneScheduleCommandListener) fragment).getSceneObj();
    			}
        	}
        
        SomfyLog.e(TAG, "selected command Type:" + type + " channelId:" + channelId+" "+this);
        // The channel gives the device id and index that key the scene's channel settings.
        Channel channel = getConfiguration().getChannel(channelId);
        
        //Create new object of Scene Channel Settings if not present, set all the variables
        SceneChannelSettings currentChannelSetting = scene.getSceneChannelSetting(channel.getDeviceId(), channel.getIndex());
        // No setting yet for this device and channel index means a new one with empty command
        // bytes is created and added to the scene straight away.
        if (currentChannelSetting == null) {
        		currentChannelSetting = new SceneChannelSettings(scene.getId(),channel.getDeviceId(),Scene.getEmptySceneChannelByte());
        		scene.addChannelSetting(currentChannelSetting);
        }
        
        //check if the device channel data is already present
        CommandType presentCommandType = scene.hasDeviceChannel(
    			  currentChannelSetting.getDeviceId(), 
    			  channel.getIndex());
        
        // Index and command code are stored before the branch because the overwrite path keeps
        // this object in the setting field and onClick reads both back from it.
        currentChannelSetting.setChannelIndex(channel.getIndex());
        currentChannelSetting.setCommandType(type.getCmdCode());
		// A null present command means the channel has no command in the scene yet, so it is added
		// directly; otherwise the user is asked before it is overwritten.
		if (presentCommandType == null) {
			//Check the Command limits here before adding to the scene
			List<TimedEvent> events = getConfiguration().getScheduleForSceneWithDevice(scene.getUUID(),
					currentChannelSetting.getDeviceId());
			// Holds the first schedule event of this scene and device that already has exactly
			// five scenes; null means no event is at that count.
			TimedEvent longestEvent = null;
			if ( events != null) {
				for (TimedEvent event : events) {
					if (event.getScenes().size() == 5 ) {
						longestEvent = event;
						break;
					}
				}
			}
			// Even with such an event, the popup is skipped when the scene has no devices, does
			// not contain this device, or the device already has a channel in the scene.
			if (longestEvent !=  null) {
				boolean showLimitPopup = true;
				HashSet<DeviceID> deviceIds = new HashSet<DeviceID>();
				scene.getDevices(deviceIds);
				if ( deviceIds.isEmpty() ||
				     !deviceIds.contains(currentChannelSetting.getDeviceId()) ||
				     scene.checkDeviceAlreadyHasChannel(currentChannelSetting.getDeviceId()) ) 
					showLimitPopup = false;
				
				if (showLimitPopup) {
					
					// The setting added above is taken out again, so nothing of this selection
					// stays in the scene.
					scene.removeChannelSettingForId(currentChannelSetting);
					if (!SomfyApplication.IS_TABLET) {
						FragmentManager fragMan = getFragmentManager();
			        	// On phone the remote control screen is popped before the limit message is
			        	// shown.
			        	fragMan.popBackStack(FragmentHolder.FragmentTags.RemoteControlFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				
		        	Device device = getConfiguration().getDeviceById(currentChannelSetting.getDeviceId());
					String title = getString(R.string.scene_schedule_cmd_max_reach_msg,
						scene.getName(),longestEvent.getName(),(device != null? device.getNameWithoutType() : currentChannelSetting.getDeviceId().toString()));
					
					// Dialog id 9 is not the id onClick applies a pending setting for.
					AlertDialog.Builder builder = new AlertDialog.Builder(9, 0L)
						.setTitle(R.string.message)
						.setMessage(title)
						.setPositiveButton(R.string.ok);
					builder.show(getChildFragmentManager(),"AlertDialog" + TAG);
					return;
					}
			}
			  //add the current byte data as an array, based on the channel index
				byte[] originalByte = currentChannelSetting.getSceneCommandData();
				// The command code is written into the setting's bytes at the channel's index, and
				// the result replaces the setting's data.
				byte[] updatedByte = SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(originalByte, channel.getIndex(),type.getCmdCode());
				currentChannelSetting.setSceneCommandData(updatedByte);
				// Static flag through which the scenes settings screen learns that the scene has
				// unsaved changes.
				ScenesSetting.isSceneDataChanged = true;
				scene.getId();
				scene.addChannelSetting(currentChannelSetting);
				// On phone the pops are posted to the main thread's queue, so they run after this
				// call returns; they unwind the remote control, device selection (only with more
				// than one device) and add-commands screens.
				if (!SomfyApplication.IS_TABLET) { 
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
								FragmentManager fragMan = getFragmentManager();
				        fragMan.popBackStack(FragmentHolder.FragmentTags.RemoteControlFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				        if (getConfiguration().getDeviceCount() != 1) {
				        	fragMan.popBackStack(FragmentHolder.FragmentTags.DeviceSelectFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				        }
				        fragMan.popBackStack(FragmentHolder.FragmentTags.SceneAddCommentsFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
					});
			} else {
				// On tablet the scene settings fragment is told which device and channel changed
				// so it can refresh.
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
				if (fragment != null && fragment instanceof AddSceneScheduleCommandListener) {
					((AddSceneScheduleCommandListener) fragment).sceneDataChanged(channel.getDeviceId().toLong(), channel.getIndex());
				}
			}
		} else {
			//need to alert the user here that a scene has been addded, and warn them that it will
			// be overwritten.
			ScenesSetting.isSceneDataChanged = true;
			// On phone the remote control screen is popped now; the remaining screens are popped
			// after the dialog or in the runnable below.
			if (!SomfyApplication.IS_TABLET) {
				FragmentManager fragMan = getFragmentManager();
				fragMan.popBackStack(FragmentHolder.FragmentTags.RemoteControlFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			// Kept pending until the user answers the dialog; onClick applies or drops it and then
			// clears the field.
			setting = currentChannelSetting;
		   final boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
		   	// The label of the command already in the scene is looked up for the channel's icon
		   	// type and quoted in the message.
		   	int resId = Utils.getIconType(channel.getType(),isSimu).getLabelForCommand(presentCommandType.getCmdCode(),isSimu);
			final String presentCommand = getString(resId).toUpperCase();
			final String sceneName = scene.getName();
			// Dialog id 1 is the one onClick applies the setting for; the device id rides along as
			// dialog data and decides add versus update there.
			final AlertDialog.Builder builder = new AlertDialog.Builder(1, currentChannelSetting.getDeviceId().toLong())
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.scene_update_command_alert_msg,
							((SomfyActivity)getActivity()).getChannelNameForLanguage(channel.getName()),
							sceneName,
							presentCommand)
							)
					.setPositiveButton(R.string.update)
					.setNegativeButton(R.string.ok);
			
			// The dialog is shown from a posted runnable, so the fragment may have been detached
			// in between; the isAdded check covers that.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					if (!isAdded()) {
						return;
					}
					try {
						// When the dialog cannot be shown, the phone flow finishes as if it had
						// been dismissed: the screens are popped and the pending setting is
						// dropped. An exception here is logged and drops the pending setting.
						boolean isShown = builder.show(getChildFragmentManager(), 
								"AlertDialog" + TAG);
						if (!isShown) {
							if (!SomfyApplication.IS_TABLET) {
								// The device selection screen is only on the back stack when there
								// is more than one device, so it is popped only then.
								if (getConfiguration().getDeviceCount() != 1) {
									FragmentManager fragMan = getFragmentManager();
									fragMan.popBackStack(FragmentHolder.FragmentTags.DeviceSelectFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
								}
								
								FragmentManager fragMan = getFragmentManager();
								fragMan.popBackStack(FragmentHolder.FragmentTags.SceneAddCommentsFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
								setting = null;
							} 
							
						}
					} catch (Exception e) {
						SomfyLog.e(TAG, "Overwrite dialog could not be shown: " + e);
						setting = null;
					}
				}
			});
		}
    }    

	/**
	 * Click handler for the buttons of the command overwrite dialog
	 * @param dialogID the dialog ID
	 * @param buttonId the button ID that was clicked
	 * @param dialogData the data value passed to the dialog
	 */
    @Override
    public void onClick(int dialogID, int buttonId, long dialogData) {
    		// Dialog 1 with button 0 applies the pending setting; any other dialog or button only
    		// navigates and drops it.
    		if (getActivity() == null) {
    			return;
    		}
    		// Stay at -1 when nothing is applied and are passed that way to sceneDataChanged on
    		// tablet.
    		long deviceId = -1;
    		int channelIndex = -1 ;
    		if (dialogID == 1 && buttonId == 0) {
    			if (setting != null) {
    				if (setting.getDeviceId() != null) {
    					deviceId = setting.getDeviceId().toLong();
    					channelIndex = setting.getChannelIndex();
    				}
    				byte[] originalByte = setting.getSceneCommandData();
    				// The bytes are rebuilt from the index and command type stored in
    				// onCommandSelected.
    				byte[] updatedByte = SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(originalByte, setting.getChannelIndex(),setting.getCommandType());
    				setting.setSceneCommandData(updatedByte);
    				
    				// A saved scene (id not 0) with non-zero dialog data takes addChannelSetting;
    				// an unsaved scene (id 0) or zero data takes updateChannelSetting.
    				if (scene.getId() != 0 && dialogData != 0) {
    					scene.addChannelSetting(setting);
    				} else {
    					scene.updateChannelSetting(setting);
    				}
    			}
    		}
    		// Tablet notifies the scene settings fragment; phone unwinds the device selection and
    		// add-commands screens as in the direct add path.
    		if (SomfyApplication.IS_TABLET) {
            	Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
				if (fragment != null && fragment instanceof AddSceneScheduleCommandListener) {
					((AddSceneScheduleCommandListener) fragment).sceneDataChanged(deviceId, channelIndex);
				}
	    	} else {
	    		if (getConfiguration().getDeviceCount() != 1) {
		    		FragmentManager fragMan = getFragmentManager();
		    		fragMan.popBackStack(FragmentHolder.FragmentTags.DeviceSelectFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    		}
	    		
	    		FragmentManager fragMan = getFragmentManager();
	    		fragMan.popBackStack(FragmentHolder.FragmentTags.SceneAddCommentsFragment.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    	}
    		// Cleared on every path, so a later dialog answer cannot apply a stale setting.
    		setting = null;
    }
    
    /**
     * This function handles a redirect to the remote control, when a channel icon is clicked, and
     * displays a channel specific view.
     * @param channelID the channel on which the button was clicked
     * @param id the second id passed by the adapter
     */
    @Override
    public void onImageClick(long channelID, long id) {
        // Tablet returns because there a channel is driven through its command panel instead of
        // the remote control screen.
        if (getFragmentManager() != null) {
            if (SomfyApplication.IS_TABLET) {
                return;
            }
            // When the device is offline an alert is shown instead of opening the remote control.
            if (getActivity() instanceof Home && "Status_Offline".equals(((Home)getActivity()).getDevConnectionStatus(deviceId))) {
            		//Devices not connected, so alert the action
                AlertDialog.Builder builder = new AlertDialog.Builder(9, 0L);
                builder.setTitle(R.string.message);
                builder.setMessage(R.string.setup_wiz_mylink_not_fount_text);
                builder.setPositiveButton(R.string.ok);
                builder.show(getChildFragmentManager(),"Alert_Dialog");
                return ;
            }
            // The remote control screen gets the channel and title; in edit-scene mode it also
            // gets the select-command flag and device id.
            Bundle args = new Bundle();
            args.putLong("channelIDKey", channelID);
            args.putString("titleKey",getString(R.string.remote_control));
            if(isAddChannelForScene){
            		args.putBoolean("selectCommandKey",true);
            		args.putLong("deviceId_key", deviceId);
            }
            args.putBoolean(ARGS_IS_REMOTE_SCREEN,true);
            FragmentHolder.setFragment(getActivity(), args, FragmentHolder.FragmentTags.RemoteControlFragment,true, FragmentHolder.ActionType.replace,true);
        }
    }

    @Override
    public void onEditClick(long id) {
    		// Opens the programming screen for this fragment's device; the id passed in is not
    		// used.
    		Intent intent = new Intent(getActivity(), RTSProgrammingActivity.class);
    		intent.putExtra("deviceId", deviceId);
    		startActivity(intent);
    }
    
    /**
     * Moving back is always allowed, and the confirm alert below shows nothing.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
    		return true;
    }

    /**
     * Remove clicks have no effect in this grid.
     */
    @Override
    public void onRemoveClick(long id) {
    }

    @Override
    protected void showMoveBackConfirmAlert() {
    }
    
    /**
     * Starts dragging a command button so it can be dropped onto a scene drop view; only the up,
     * my and down buttons carry this listener.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    	    
        @Override
        public boolean onLongClick(View v) {
        		// When offline an alert is shown and false is returned, so the long click is not
        		// consumed and no drag starts.
        		if (getActivity() instanceof Home && "Status_Offline".equals(((Home) getActivity()).getDevConnectionStatus(deviceId))) {
				//Devices not connected, so alert the action
				AlertDialog.Builder builder = new AlertDialog.Builder();
				builder.setTitle(R.string.message);
				builder.setMessage(R.string.setup_wiz_mylink_not_fount_text);
				builder.setPositiveButton(R.string.ok);
				builder.show(getChildFragmentManager(),"Alert_Dialog");
				return false;
        		} 
        		// The drag listener is attached before startDrag, because a view only receives
        		// ACTION_DRAG_STARTED for a drag if it is listening when the drag begins.
        		if (SomfyApplication.IS_TABLET && getAddSceneCommandDropView() != null) {
        			getAddSceneCommandDropView().setOnDragListener(dragListener);
        		}
            // The button's tag, set in initImmediateCommandView, travels as the drag's local
            // state; the clip data is empty text.
            DragCommandData data = (DragCommandData) v.getTag();
            ClipData dragData = ClipData.newPlainText("","");
            CustomDragShadowBuilder myShadow = new CustomDragShadowBuilder(getActivity(), v, false);
            v.startDrag(dragData,
                    myShadow,
                    data,
                    0);

            // The button's window position and the shadow drawable are passed to the activity for
            // its drop view animation.
            int[] location = new int[2];
            v.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            if(getActivity() instanceof Home)
                ((Home)getActivity()).setDropViewListener(myShadow.getShadowDrawable(),x,y);
            // Returning true consumes the long click.
            return true;
        }
    };
    
    /**
     * Event order for one drag: ACTION_DRAG_STARTED clears the flag, ACTION_DROP sets it, and
     * ACTION_DRAG_ENDED then either hands the command on or resets the drop view animation.
     */
    View.OnDragListener dragListener = new View.OnDragListener() {
		
		@Override
		public boolean onDrag(View view, DragEvent event) {
			
			 // The flag is read at drag end because ACTION_DRAG_ENDED arrives after any drop, and
			 // also arrives when the drag is released outside the drop view.
			 if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
				 if (dropedInRegion) {

					 DragCommandData data = (DragCommandData)event.getLocalState();
						// The local state is the DragCommandData given to startDrag by the
						// long-click listener.
						sendCommandData(data);
					} else {
						if (getActivity() instanceof Home) {
							((Home)getActivity()).setDropViewAnimation(false);
						}
								
					}
			 }
			 else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
				
    		} else if (event.getAction() == DragEvent.ACTION_DROP) {
				dropedInRegion = true;
    		} else if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
    			dropedInRegion = false;
    		}  
			// Returning true for every event, including ACTION_DRAG_STARTED, keeps the drop view
			// receiving the rest of the drag's events.
			return true;
		}
	};

	@Override
	public void setSelectedChannelForCommand(View view, View immediateCommandView) {
		
		// When the device is offline the selection is cleared and an alert replaces the panel.
		if (getActivity() instanceof Home && "Status_Offline".equals(((Home) getActivity()).getDevConnectionStatus(deviceId))) {
			//Devices not connected, so alert the action
			if (adapter != null) {
				selectedChannelId = INVALID_CHANNEL_ID;
				adapter.setSelectedChannelId(selectedChannelId);
			}
			showMyLinknotFoundAlert();
			return;
		}
		// The previously swapped icon and panel are restored first, so only one channel shows its
		// command panel.
		if (this.channelIconView != null) {
			this.channelIconView.setVisibility(View.VISIBLE);
		}
		
		if (this.immediateCommandView != null) {
			this.immediateCommandView.setVisibility(View.GONE);
		}
		
		this.channelIconView = view;
		this.immediateCommandView = immediateCommandView;
		
		this.channelIconView.setVisibility(View.GONE);
		this.immediateCommandView.setVisibility(View.VISIBLE);
		// The panel's buttons are wired each time it opens, since its channel can change.
		initImmediateCommandView();
		
	}
	
	/**
	 * Wires the open panel to its channel: up and down always, my, tilt and sun only as the
	 * channel's icon type allows.
	 */
	private void initImmediateCommandView() {
		if (immediateCommandView == null) {
			return;
		}
		if (getConfiguration() == null) {
			return;
		}
		// The panel's tag holds the channel id as a Long.
		final long channelId = (Long) immediateCommandView.getTag();
		// The adapter gets the current selection, which is then cleared, so a selection from the
		// arguments is handed over only once.
		if (adapter !=  null) {
			adapter.setSelectedChannelId(selectedChannelId);
			selectedChannelId = INVALID_CHANNEL_ID;
		}
		
		final Channel channel = getConfiguration().getChannel(channelId);
		final boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
		IconType iconType = Utils.getIconType(channel.getType(),isSimu);
		
		//setting up the drag data and click listeners for the Up, Down, My, and Plus and Minus buttons
		
		immediateCommandView.findViewById(R.id.up_btn).setTag(new DragCommandData(channelId,CommandType.CMD_UP));
		immediateCommandView.findViewById(R.id.up_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            sendChannelCommand(CommandType.CMD_UP, channelId);
				}
		});
		// Only the up, my and down buttons are draggable into a scene; tilt and sun buttons react
		// to clicks only.
		immediateCommandView.findViewById(R.id.up_btn).setOnLongClickListener(longClickListener);
		
		// When the my button is not supported it is made INVISIBLE rather than GONE, so it keeps
		// its space in the layout.
		if (iconType.isMyButtonEnabled()) {
			immediateCommandView.findViewById(R.id.my_btn).setVisibility(View.VISIBLE);
			((ImageView)immediateCommandView.findViewById(R.id.my_btn)).setImageResource(iconType.getMyButtonImageRes());
			immediateCommandView.findViewById(R.id.my_btn).setTag(new DragCommandData(channelId,CommandType.CMD_MY));
			immediateCommandView.findViewById(R.id.my_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            sendChannelCommand(CommandType.CMD_MY, channelId);
				}
			});		
			immediateCommandView.findViewById(R.id.my_btn).setOnLongClickListener(longClickListener);
		} else {
			immediateCommandView.findViewById(R.id.my_btn).setVisibility(View.INVISIBLE);
		}
		
		immediateCommandView.findViewById(R.id.down_btn).setTag(new DragCommandData(channelId,CommandType.CMD_DOWN));
		immediateCommandView.findViewById(R.id.down_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            sendChannelCommand(CommandType.CMD_DOWN, channelId);
			}
		});
		immediateCommandView.findViewById(R.id.down_btn).setOnLongClickListener(longClickListener);
		
		// Without tilt support the phone plus and minus buttons and the tablet plus/minus layout
		// are all removed.
		if (iconType.isTiltEnabled()) {
			immediateCommandView.findViewById(R.id.tablet_plus_minus_btn_lyt).setVisibility(View.VISIBLE);
			
			immediateCommandView.findViewById(R.id.tab_plus_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            sendChannelCommand(CommandType.CMD_TILT_PLUS, channelId);
				}
			});	
			
			immediateCommandView.findViewById(R.id.tab_minus_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            sendChannelCommand(CommandType.CMD_TILT_MINUS, channelId);
				}
			});	
			
		} else {
			immediateCommandView.findViewById(R.id.plus_btn).setVisibility(View.GONE);
			immediateCommandView.findViewById(R.id.minus_btn).setVisibility(View.GONE);
			immediateCommandView.findViewById(R.id.tablet_plus_minus_btn_lyt).setVisibility(View.GONE);
		}
		
		// The sun controls need three things: icon type support, a device configuration other than
		// the one compared here, and no visible scene settings screen.
		ProtoConstants.DeviceConfiguration deviceConfiguration = getConfiguration().getDeviceConfigurationById(channel.getDeviceId());
		boolean isSceneSettingVisible = false;
		// A failed fragment lookup counts as the scene settings screen not being visible.
		try {
				Fragment sceneFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
				if (sceneFragment != null && sceneFragment.isVisible()) {
					isSceneSettingVisible = true;
				}
		}catch (Exception e) {
			isSceneSettingVisible = false;
		}
		if (iconType.isSunOnOffEnabled() && deviceConfiguration != ProtoConstants.DeviceConfiguration.Somfy && !isSceneSettingVisible) {
			immediateCommandView.findViewById(R.id.tablet_sun_on_0ff_btn_lyt).setVisibility(View.VISIBLE);
			
			immediateCommandView.findViewById(R.id.sun_on_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            sendChannelCommand(CommandType.CMD_SUN_ON, channelId);
				}
			});
			
			immediateCommandView.findViewById(R.id.sun_off_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            sendChannelCommand(CommandType.CMD_SUN_OFF, channelId);
				}
			});
			
			// The switch listener is cleared before setting the stored state, so showing that
			// state sends no command.
			if (getConfiguration().isSunOnOffEnabled(channel.getDeviceId(), channel.getIndex()) ) {
				immediateCommandView.findViewById(R.id.sun_on_off_status_view).setSelected(true);
				((Switch)immediateCommandView.findViewById(R.id.sun_on_off_switch)).setOnCheckedChangeListener(null);
				((Switch)immediateCommandView.findViewById(R.id.sun_on_off_switch)).setChecked(true);
			} 
			
			((Switch)immediateCommandView.findViewById(R.id.sun_on_off_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					// Over the proxy an alert is shown and the switch is flipped back with its
					// listener detached, then attached again, so the revert sends nothing.
					if (getService().getWrtsiEvidence().getDeviceConnectionStatus(DeviceID.fromLong(deviceId)).equals("Status_Proxy")) {
						//Device is reached over the proxy, so alert the action
						AlertDialog.Builder builder = new AlertDialog.Builder();
						builder.setTitle(R.string.message);
						builder.setMessage("Switch to local WiFi network");
						builder.setPositiveButton(R.string.ok);
						builder.show(getChildFragmentManager(),"Alert_Dialog_Proxy");
						
						buttonView.setOnCheckedChangeListener(null);
						buttonView.setChecked(!isChecked);
						buttonView.setOnCheckedChangeListener(this);
						return;
					}
					// On sends the sun-on command and records the mode with the current time in
					// whole seconds; off sends sun-off and removes the record.
					if (isChecked) {
						immediateCommandView.findViewById(R.id.sun_on_off_status_view).setSelected(true);
			            sendChannelCommand(CommandType.CMD_SUN_ON, channelId);
			            if (getConfiguration() != null) {
			            	  int currentTime = (int) (System.currentTimeMillis() / 1000);
							getConfiguration().addChannelSunOnOffMode(channel.getDeviceId(),channel.getIndex(),currentTime);
			            }
					} else {
						immediateCommandView.findViewById(R.id.sun_on_off_status_view).setSelected(false);
			            sendChannelCommand(CommandType.CMD_SUN_OFF, channelId);
			            if (getConfiguration() != null) {
			            	  int currentTime = (int) (System.currentTimeMillis() / 1000);
							getConfiguration().removeChannelSunOnOffMode(channel.getDeviceId(),channel.getIndex(),currentTime);
			            }
					}
				}
			});
			
		} else {
			immediateCommandView.findViewById(R.id.tablet_sun_on_0ff_btn_lyt).setVisibility(View.GONE);
		}
		
		// Under the package-name check the commands view is told whether the icon type supports
		// on/off.
		if (SomfyApplication.isSimu(getActivity().getPackageName())) {
			ImmediateCommandsView commandsView = ((ImmediateCommandsView)immediateCommandView.findViewById(R.id.commands_view));
			commandsView.setOnOffEnabled(iconType.getIsOnOffEnabled());
		}
	}
	
	/**
	 * With the schedule screen visible, a dropped command opens scene settings with scene id 0 and
	 * the chosen command and channel; with scene settings visible, it goes to onCommandSelected;
	 * with neither, it is dropped.
	 */
	private void sendCommandData(DragCommandData data) {
		
		Fragment scenScheduleFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.RecentSceneSchedule.name());
		if (scenScheduleFragment != null && scenScheduleFragment.isVisible()) {
			Bundle args = new Bundle();
			args.putLong("sceneId", 0L);
			args.putSerializable("Args-Selected-command-type",data.commandType);
			args.putLong("Args-Selected-channel-id", data.channelId);
			FragmentHolder.setSubFragment(R.id.tablet_right_fragment_holder, getActivity().getSupportFragmentManager(),
					FragmentHolder.FragmentTags.SceneSettingsFragment, args);
			// Static flag on WrtsiFragment marking that a scene is being created from this drop.
			WrtsiFragment.createScene = true;
			if (SomfyApplication.IS_TABLET) {
				 getView().findViewById(R.id.fragment_wrtsi_add_scene_info_lyt).setVisibility(View.VISIBLE); // handled for tablet
				 	 ((TextView) getView().findViewById(R.id.scene_name)).setVisibility(View.VISIBLE); // this label will be shown only in case of add channel for scene
				 	 ((TextView) getView().findViewById(R.id.scene_name)).setText(R.string.add_scene_channel_tablet_txt); //  text will be show in this label only in case of add channel for scene 
			}
		} else {
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
			if (fragment != null && fragment.isVisible()) {
				onCommandSelected(data.commandType,data.channelId);
			}
		}
	}
	
	/**
	 * Shared offline alert for panel selection and command sending.
	 */
	private void showMyLinknotFoundAlert() {
			AlertDialog.Builder builder = new AlertDialog.Builder();
			builder.setTitle(R.string.message);
			builder.setMessage(R.string.setup_wiz_mylink_not_fount_text);
			builder.setPositiveButton(R.string.ok);
			builder.show(getChildFragmentManager(),"Alert_Dialog");
	}
    
	/**
	 * Checks run in order: no configuration, offline, scene settings visible (the command goes to
	 * the scene), CMD_NONE (a toast), and only then is the command sent.
	 */
	private void sendChannelCommand(final CommandType type, final long channelId) {
		  if (getConfiguration() == null) {
	        	return;
	       }
		  
		   if (getActivity() instanceof Home && "Status_Offline".equals(((Home) getActivity()).getDevConnectionStatus(deviceId))) {
				//Devices not connected, so alert the action
			   showMyLinknotFoundAlert();
			   return;
		   } 
		   
		   //check if add channel flow is running, if so proceed with logic of add channel scene
		   Fragment addChannelFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.SceneSettingsFragment.name());
			// While the scene settings screen is visible a click adds to the scene instead of
			// sending; tilt, sun and empty commands are ignored there.
			if (addChannelFragment != null && addChannelFragment.isVisible()) {
				//tilt, sun and empty commands are not added to the scene
				if (  type == CommandType.CMD_TILT_MINUS || 
						type == CommandType.CMD_TILT_PLUS ||
						type == CommandType.CMD_NONE ||
						type == CommandType.CMD_SUN_ON ||
						type == CommandType.CMD_SUN_OFF ) {
					return;
				}
				onCommandSelected(type, channelId);
				return;
			}
		   
			// The immediate progress bar is shown here and hidden by whichever response listener
			// fires.
			if (type != CommandType.CMD_NONE) {
				if (getActivity() instanceof ProgressShowable) {
					((ProgressShowable) getActivity()).setImmediateProgressBarVisibility(View.VISIBLE);
	       }
				final Device currentDevice = getConfiguration().getDeviceById(DeviceID.fromLong(deviceId));
	        final Channel currentChannel = getConfiguration().getChannel(channelId);
	        
	        // Both listeners are set before sending so a reply on either path is handled; each one
	        // clears both, so the first reply ends the wait.
	        setIotCommandListener();
	        getService().getWrtsiManager().setRtsExecListener(new IWrtsiManager.IRtsExecListener() {
	            @Override
	            public void onResult(ErrorType result, byte errCode) {
	            	
	            	if (getActivity() instanceof ProgressShowable) {
	            		((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
	         			}
	            	
	            		if (getService() != null) {
	            			getService().getWrtsiManager().setRtsExecListener(null);
		            		getService().getWrtsiManager().setIotCommandResponseListener(null);
	            		}
	            	
	                getActivity();
	                // A non-zero errCode or any result other than ET_NONE counts as failure.
	                if (errCode != 0 || result != ErrorType.ET_NONE) {
	                    if (getActivity() != null) {
	                        AlertDialog.Builder builder;
	                        // errCode 8 selects its own message resource; every other failure
	                        // shows the generic error with the result's text.
	                        if (errCode == 8) {
	                        		
	                        		builder = new AlertDialog.Builder()
	                        				.setTitle(R.string.message)
	                        				.setNegativeButton(R.string.ok)
	                        				.setMessage(getString(R.string.remote_command_send_server_busy_error));
	            			    builder.show(getChildFragmentManager(),"Alert_Dialog");
	                        } else {
	                        		builder = new AlertDialog.Builder()
		    	            				.setTitle(R.string.error)
		    	            				.setNegativeButton(R.string.ok)
				    	    				.setMessage(getString(R.string.remote_command_send_error, getString(result.txtResId)));
				    			   
	                        	
	                        		builder.show(getChildFragmentManager(),"Alert_Dialog");
	                        }


	                    }
	                }
	            }
	        });
		   
	        // The device configuration is looked up by the device's id through the service's
	        // configuration.
	        getService().getWrtsiManager().sendRtsCommand(
		                currentDevice,
		                currentChannel.getIndex(),
		                type,
		                getService().getConfiguration().getDeviceConfigurationById(currentDevice.getId()), getActivity());
			} else {
				Toast.makeText(getActivity(), "Invalid Command Type", Toast.LENGTH_SHORT).show();
			}
	}

    /**
     * Handles replies that come back as JSON: a transport error or null response shows an error
     * with the error text, and a response that carries an error message shows that message.
     */
    private void setIotCommandListener() {
        if (getService() != null) {
        	 	getService().getWrtsiManager().setIotCommandResponseListener(new IWrtsiManager.IotCommandResponseListener() {

				@Override
				public void onReceiveIotCommandResponse(ErrorType error,
						JsonObject response) {	
					// Without an activity the reply is ignored before any listener or view is
					// touched.
					if (getActivity() == null ) {
						return;
					}
					if (getService() != null) {
	            				getService().getWrtsiManager().setRtsExecListener(null);
		            		getService().getWrtsiManager().setIotCommandResponseListener(null);
	            			}
					if (getActivity() instanceof ProgressShowable) {
						SomfyLog.e(TAG,"onReceiveIotCommandResponse - hide progress bar");
						((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
	         }
	        	
					SomfyLog.d(TAG,"onReceiveIotCommandResponse - ErrorType : "+error+" response : "+response);
		            if (error != ErrorType.ET_NONE || response == null) {
		         	   AlertDialog.Builder builder = new AlertDialog.Builder()
	       				.setTitle(R.string.error)
	       				.setNegativeButton(R.string.ok)
		    				.setMessage(getString(R.string.remote_command_send_error, getString(error.txtResId)));
			    			   
		         	builder.show(getChildFragmentManager(),"Alert_Dialog");
		            } else {
		            	// A null message means the response carried no error, and nothing is
		            	// shown.
		            	String errMsg =  IotAuthManager.getResponseErrorMessage(response);
		            	if (errMsg != null) {
		            		
		            		AlertDialog.Builder builder = new AlertDialog.Builder()
            				.setTitle(R.string.message)
            				.setNegativeButton(R.string.ok)
            				.setMessage(errMsg);
	    			    builder.show(getChildFragmentManager(),"Alert_Dialog");
		            	}
		            }					
				}
			});
        }
    }
    
    /**
     * Requests the config for every device reached over the proxy, at most once per creation and
     * never in edit-scene mode.
     */
    private void getIapiInfoConfig() {
		Log.d(TAG, "getIapiInfoConfig>>>>>>>>>>>>>");
		if (isAddChannelForScene) {
			return;
		}
		String deviceAuthToken = IotAuthManager.getDeviceAuthToken(getActivity(), null, null);
		List<IDeviceAccessData> devices = new ArrayList<IDeviceAccessData>();
		// This loop's deviceId hides the field of the same name and walks every device in the
		// configuration.
		for (DeviceID deviceId : getConfiguration().getDeviceIDList()) {
			if (getService().getWrtsiEvidence().getDeviceConnectionStatus(deviceId).equals("Status_Proxy")) {
				Device device = getConfiguration().getDeviceById(deviceId);
				if (device != null) {
					devices.add(device);
				}
			}
		}
		// The request needs at least one proxy device, an auth token and the once-per-creation
		// flag still set.
		if (!devices.isEmpty() && deviceAuthToken != null && shouldGetIotconfig) {
			if (getActivity() instanceof ProgressShowable) {
	       		((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
	       }
			// This fragment is passed as the listener, so onIotConfigCommandCompleted hides the
			// progress bar shown just above.
			new IotConfigCommands(getService().getWrtsiManager(), getConfiguration(),getService().getWrtsiEvidence(),
					1, devices, deviceAuthToken, this,false);
			
			// Cleared right after issuing, so later service binds do not repeat the request.
			shouldGetIotconfig = false;
		}
	}

	@Override
	public void onIotConfigCommandCompleted(boolean isSuccess,
			String errorMessage) {
		// The progress bar from getIapiInfoConfig is hidden on every result; failures show the
		// given message or, when it is null or empty, the generic error.
		SomfyLog.d(TAG,"onIotConfigCommandCompleted - success : "+isSuccess+" errMessage : "+errorMessage + " getActivity : "+getActivity());
		if (getActivity() instanceof ProgressShowable) {
       		((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
       }
		if (isSuccess == false) {
			if (!TextUtils.isEmpty(errorMessage)) {
				AlertDialog.Builder builder = new AlertDialog.Builder()
        				.setTitle(R.string.message)
        				.setNegativeButton(R.string.ok)
        				.setMessage(errorMessage);
	    			    builder.show(getChildFragmentManager(),"Alert_Dialog");
			} else {
				 AlertDialog.Builder builder = new AlertDialog.Builder()
	       				.setTitle(R.string.error)
	       				.setNegativeButton(R.string.ok)
		    				.setMessage(getString(R.string.remote_command_send_error));
			    			   
		         	builder.show(getChildFragmentManager(),"Alert_Dialog");
			}
		}
		
	}
}
