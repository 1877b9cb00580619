/*
 * Lets the user pick a scene from a grid and attach it to a timed event. The event comes from the
 * fragment arguments or from setTimedEvent, and it must be set before the view is built because
 * its name fills the header. Once the service is bound, a cursor of all scenes feeds the grid.
 * Tapping a scene appends its UUID to the event's scene list, marks the schedule data as changed
 * and pops this fragment off the back stack.
 */
package com.belretec.somfy.view.fragments.schedules;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.belretec.somfy.R;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.iconwithears.IconWithEars;
import com.belretec.somfy.view.components.iconwithears.IconWithEarsCursorAdapter;
import com.belretec.somfy.view.fragments.SomfyFragments;

public class TimedEventAddSceneFragment extends SomfyFragments implements IconWithEars.IconWithEarsListener {

	public static final String TAG = "TimedEventAddSceneFragment";

	/**
	 * Grid adapter over the scene cursor. It is replaced on every service bind and released in
	 * onDestroy.
	 */
	CursorAdapter adapter;
	public static final String DEVICE_ID_KEY = "deviceId_key";
	GridView list;
	int containerId;
	TimedEvent timedEvent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			timedEvent = getArguments().getParcelable(
					"ExtraTimedEventParcelable");
		}
		title = getString(R.string.timed_event_add_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.add_scene_command, container, false);
		containerId = container.getId();
		
		list = (GridView) view.findViewById(R.id.grid_view);
		((TextView)view.findViewById(R.id.scene_name)).setText(timedEvent.getName());
		((TextView)view.findViewById(R.id.instructions)).setVisibility(View.GONE);
		// Landscape shows three columns. In other orientations the column count comes from the
		// layout.
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			list.setNumColumns(3);
		}
		return view;
	}

	@Override
	public void onServiceBounded() {
		Cursor sceneCursor = getConfiguration().getSceneCursor();
		// Keeps the previous adapter so that its cursor is released only after the grid has
		// switched to the new adapter. changeCursor(null) closes that old cursor.
		CursorAdapter oldAdapter = adapter;
	    adapter = new IconWithEarsCursorAdapter(this, getActivity(), sceneCursor, true, false, R.drawable.scene);
		list.setAdapter(adapter);
		if (oldAdapter != null) {
			oldAdapter.changeCursor(null);
		}
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			// Closes the cursor held by the adapter so it does not outlive the fragment.
			adapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public void onImageClick(long id, long channelId) {
        // id picks the scene from the grid, but the timed event stores scenes by UUID, so
        // duplicates are checked by UUID.
        Scene scene = getConfiguration().getScene(id);
        SomfyLog.e("TimedEventAddSceneFragment", "adding scene" + scene.getUUID());
        // A scene may only be added once to a timed event
        if(timedEvent.getScenes().contains(scene.getUUID()))
        {
            new AlertDialog.Builder().setMessage(R.string.timed_event_add_error)
            .setTitle(R.string.error)
            .setPositiveButton(R.string.ok)
            .show(getChildFragmentManager(), "TimedEventAddSceneFragment");
       
        }else
        {
        	
        	// Raises the static change flag on TimedEventSetting, then changes the event's scene
        	// list in place.
        	TimedEventSetting.isSchedultDataChanged = true;
            timedEvent.getScenes().add(scene.getUUID());
            // Returns to the previous screen. No result is passed back, so the change travels only
            // through the shared timed event object.
            getFragmentManager().popBackStack();
        }
	}

	@Override
	public void onEditClick(long nativeId) {
		
	}

	@Override
	public void onRemoveClick(long nativeId) {
		
	}
/**
 * Sets TimedEvent. 
 * @param timedEvent
 */
	public void setTimedEvent(TimedEvent timedEvent) {
		
		this.timedEvent = timedEvent;
	}

	@Override
	protected void onResumeFocus() {
		Log.i(TAG, "on resume focus");
		((Home)getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
	}

	@Override
	protected boolean canMoveToPreviousFragment() {
		
		// Leaving this screen needs no confirmation, so back navigation is always allowed.
		return true;
	}

	@Override
	protected void showMoveBackConfirmAlert() {
		
	}
}
