/*
 * Turns cursor rows into inflated SceneListAdapterView rows, set up by the list type given at
 * construction. newView inflates the row layout and attaches the listener and type icon once per
 * view. bindView fills the id and label from the first two columns on every reuse and, for scene
 * or schedule lists, applies the current mode. setMode stores a new mode and requests a rebind of
 * the rows.
 */
package com.belretec.somfy.view.fragments.scenes;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.components.SceneListAdapterView;
import com.belretec.somfy.view.components.SceneListAdapterView.SceneListListener;

public class SceneScheduleListAdapter  extends CursorAdapter {

	private SceneListListener listListener;
	private SceneListListener.Mode listMode;
	private int type;

	/**
	 * Chooses the per-row setup in bindView; DEVICE_LIST matches neither branch there, so its rows
	 * get only an id and a label.
	 */
	public static final int SCENE_LIST    = 0x00000001;
	public static final int SCHEDULE_LIST = 0x00000002;
	public static final int DEVICE_LIST   = 0x00000003;

	/**
	 * This constructor leaves the listener and mode null and the type zero, so bound rows get only
	 * an id and a label, and newView hands each row a null listener.
	 */
	public SceneScheduleListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public SceneScheduleListAdapter(SceneListListener listListener, Context context, Cursor c, boolean autoRequery, int type) {
		super(context, c, autoRequery);
		this.listListener = listListener;
		this.listMode = SceneListListener.Mode.NORMAL;
		this.type = type;
	}

	public void setMode(SceneListListener.Mode mode) {
		this.listMode = mode;
		notifyDataSetChanged();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		if (view instanceof SceneListAdapterView)
		{
			SceneListAdapterView sceneView = (SceneListAdapterView) view;

			// column 0 holds the id, column 1 the label
			sceneView.setId(cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(0))));
			sceneView.setLabel(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1))));

			if (type == SCENE_LIST) {
				sceneView.setListMode(listMode, true);
				// The listener is asked about each row by its id, so listListener must be set for
				// scene lists.
				sceneView.setScheduleIndicatorVisibility(listListener.isScheduleEnabledForScene(cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(0)))));
				sceneView.selectListItem(false);
				
				if (SomfyApplication.IS_TABLET) {
					sceneView.setDragEnable(true);
				}
			} else if (type == SCHEDULE_LIST) {
				sceneView.showScheduleOnOfSwitch();
				sceneView.setListMode(listMode, false);
				sceneView.initDayofWeekViews(cursor.getLong(cursor.getColumnIndex(cursor.getColumnName(0))));
				
			}
		}	
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scene_list_adapter_view, parent, false);
		if (view instanceof SceneListAdapterView)
		{
			SceneListAdapterView sceneView = (SceneListAdapterView) view;
			sceneView.setListener(listListener);
			sceneView.setImageIconByType(type);
		}
		return view;
	}
}
