/*
 * Dialog that shows a grid of icons from Utils.getMyLinkIconList, reports the tapped icon's
 * position to a listener found at attach time, and then closes itself. The adapter is built in
 * onCreateDialog, which the fragment runs before onCreateView when shown as a dialog, so the grid
 * is given a ready adapter.
 */
package com.belretec.somfy.view.components;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.Utils;

import java.util.ArrayList;

public class MyLinkIconChooseDialog extends DialogFragment {
	public interface MyLinkIconChooseListener {
		public void onClickMyLinkIconType(int selectedType);
	}
	private MyLinkIconChooseListener chooseListener;
	private MyLinkIconGridAdapter adapter;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The parent fragment takes precedence over the activity; if neither implements the
		// interface, the listener stays null.
		if (getParentFragment() instanceof MyLinkIconChooseListener) {
			chooseListener = (MyLinkIconChooseListener) getParentFragment();
		} else if (getActivity() instanceof MyLinkIconChooseListener) {
			chooseListener = (MyLinkIconChooseListener) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mylink_icon_chooser_dialog,
				container, false);
		((GridView) view.findViewById(R.id.mylink_icon_grid_view))
				.setAdapter(adapter);
		
		((GridView) view.findViewById(R.id.mylink_icon_grid_view))
		.setNumColumns(2);
		
		// Tablets get four columns instead of two and a top margin copied from the bottom margin;
		// the cast requires the grid's parent to be a FrameLayout.
		if (SomfyApplication.IS_TABLET) {
			((GridView) view.findViewById(R.id.mylink_icon_grid_view))
					.setNumColumns(4);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((GridView) view
					.findViewById(R.id.mylink_icon_grid_view))
					.getLayoutParams();
			if (lp != null) {
				lp.topMargin = lp.bottomMargin;
			}
			((GridView) view.findViewById(R.id.mylink_icon_grid_view))
					.setLayoutParams(lp);
		}
		((GridView) view.findViewById(R.id.mylink_icon_grid_view))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int pos, long id) {
						// The grid position is sent as the selected type, so it is an index into
						// the icon list: the third icon gives 2.
						chooseListener.onClickMyLinkIconType(pos);
						dismiss();

					}
				});

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature has to be requested before content is added, which is why it is set
		// here rather than in onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		adapter = new MyLinkIconGridAdapter(Utils.getMyLinkIconList());
		return dialog;
	}

	/**
	 * getItem returns null and getItemId returns 0, so a click is identified by its position
	 * alone.
	 */
	private class MyLinkIconGridAdapter extends BaseAdapter {
		ArrayList<Integer> iconList;

		public MyLinkIconGridAdapter(ArrayList<Integer> icnList) {
			iconList = icnList;
		}

		@Override
		public int getCount() {
			return this.iconList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;

			// Layout size and padding are set only on new views; a recycled view already has them
			// and only gets its image replaced.
			if (convertView == null) {
				imageView = new ImageView(getActivity());
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
				if (SomfyApplication.IS_TABLET) 
					imageView.setPadding(5, 5, 5, 5);
				else imageView.setPadding(10, 10, 10, 10);				
			} else
				imageView = (ImageView) convertView;

			imageView.setImageResource(this.iconList.get(position));
			return imageView;
		}

	}

}
