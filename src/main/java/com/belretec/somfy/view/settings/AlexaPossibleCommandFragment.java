/*
 * Shows a grouped list of example voice commands for the myLink skill and lets the user share that
 * list as a message. setSkillAdapter builds the command list once per created view, after the
 * service is bound. It adds entries in runs of the same type and hands the list to a sticky-header
 * adapter, which turns each run into a section under one header. The send button walks the same
 * list, starts a bold, underlined heading at each change of type, and passes the result to an
 * ACTION_SEND chooser.
 */
package com.belretec.somfy.view.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AlexaPossibleCommandFragment extends SomfyFragments {
	/**
	 * Holds one command line and its group type; the type decides both its header in the list and
	 * its heading in the shared text.
	 */
	private class AmznAlexaSkillModel {
		String skillCommand;
		int type;

		/**
		 * The five type values must stay distinct, because getHeaderId returns the type itself as
		 * the header id.
		 */
		public static final int SKILL_TYPE_SYSTEM_INFORMATION = 1;
		public static final int SKILL_TYPE_CHANNEL = 2;
		public static final int SKILL_TYPE_SCENE = 3;
		public static final int SKILL_TYPE_SCHEDULES = 4;
		public static final int SKILL_TYPE_HELP = 5;

		public AmznAlexaSkillModel(String skillCommand, int type) {
			super();
			this.skillCommand = skillCommand;
			this.type = type;
		}

	}

	/**
	 * Stays null until setSkillAdapter runs, so the send button does nothing before the first
	 * service bind.
	 */
	List<AmznAlexaSkillModel> amznAlexaModel;
	private boolean isFirst;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.alexa_possible_commands, null);
		// Reset on each view creation so that the next onServiceBounded builds an adapter for this
		// new view.
		isFirst = true;

		root.findViewById(R.id.amzn_send_email_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Guards against a tap that arrives before the list is built.
						if (null != amznAlexaModel) {
							String mailContent = "";

							// No type constant is -1, so the first model always opens a heading.
							int previousType = -1;

							for (AmznAlexaSkillModel model : amznAlexaModel) {

								// Example: types 1,1,2 give "<b><u>System
								// Information</u></b><br/>a<br/>b<br/><br/><b><u>Controlling
								// Connected Products</u></b><br/>c<br/>".
								if (previousType != model.type) {
									previousType = model.type;
									// Puts a blank line before every heading except the first.
									if (!TextUtils.isEmpty(mailContent)) {
										mailContent += "<br/>";
									}
									mailContent += "<b><u>"
											+ getTypeString(previousType)
											+ "</u></b><br/>";
								}
								mailContent += model.skillCommand + "<br/>";

							}

							Intent i = new Intent(Intent.ACTION_SEND);
							i.putExtra(
									Intent.EXTRA_SUBJECT,
									getString(com.belretec.somfy.R.string.possible_commands));
							// Html.fromHtml turns the tags into styled text, so the extra is a
							// styled CharSequence rather than raw markup, even though the type is
							// text/plain.
							i.putExtra(Intent.EXTRA_TEXT,
									Html.fromHtml(mailContent));
							i.setType("text/plain");
							startActivity(Intent.createChooser(i, "Send Email"));
						}
					}
				});
		return root;
	}

	/**
	 * Casts the host to Home, so this fragment only works inside that activity.
	 */
	@Override
	protected void onResumeFocus() {
		((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
		((Home) getActivity()).setTitle(R.string.possible_commands);
	}

	@Override
	protected void onServiceBounded() {
		// Without this flag, every later bind would rebuild the list and replace the adapter.
		if (isFirst) {
			isFirst = false;
			setSkillAdapter();
		}
	}

	/**
	 * Entries of one type must be added next to each other. The adapter's section starts, its
	 * header ids and the send heading logic all group consecutive runs, so a stray entry elsewhere
	 * would open a second section with the same label. The method needs getView() to be non-null,
	 * so it may only run after onCreateView.
	 */
	private void setSkillAdapter() {
		amznAlexaModel = new ArrayList<>();
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, ask myLink to list devices\"",
						AmznAlexaSkillModel.SKILL_TYPE_SYSTEM_INFORMATION));
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, ask myLink to list connected products\"",
						AmznAlexaSkillModel.SKILL_TYPE_SYSTEM_INFORMATION));
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, ask myLink to list scenes\"",
						AmznAlexaSkillModel.SKILL_TYPE_SYSTEM_INFORMATION));
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, ask myLink to list schedules\"",
						AmznAlexaSkillModel.SKILL_TYPE_SYSTEM_INFORMATION));
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, ask myLink to refresh configuration\"",
						AmznAlexaSkillModel.SKILL_TYPE_SYSTEM_INFORMATION));
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, ask myLink to delete configuration\"",
						AmznAlexaSkillModel.SKILL_TYPE_SYSTEM_INFORMATION));
		getConfiguration().getFirstChannelName();
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, ask myLink to open/lift/raise/retract rolling shutter\"",
						AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink to move/send blinds up\"",
				AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, tell myLink to Let the sunshine in\" – raises all connected products",
						AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));

		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, ask mylink to lower/close/drop/extend/shut cellular shade\"",
						AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink to move/send sheer horizontal down\"",
				AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, tell myLink It’s too sunny in here\" – closes all connected products",
						AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));

		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, tell myLInk to move/send blinds to my position/my favorite position\"",
						AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, tell myLink to stop roller shade\"",
						AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));

		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink to raise living room shades\"",
				AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));

		amznAlexaModel
				.add(new AmznAlexaSkillModel(
						"\"Alexa, tell myLink to open everything\"",
						AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));

		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, tell myLink to close everything\"",
				AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink for help with connected products\"",
				AmznAlexaSkillModel.SKILL_TYPE_CHANNEL));

		// TextUtils.isEmpty treats both null and "" as empty; in that case the scenes group is a
		// single placeholder line from resources.
		if (TextUtils.isEmpty(getConfiguration().getFirstSceneName())) {
			amznAlexaModel
					.add(new AmznAlexaSkillModel(
							getString(R.string.alexa_skill_no_scens),
							AmznAlexaSkillModel.SKILL_TYPE_SCENE));
		} else {
			amznAlexaModel
					.add(new AmznAlexaSkillModel(
							"\"Alexa, ask myLink to list scenes\"",
							AmznAlexaSkillModel.SKILL_TYPE_SCENE));
			amznAlexaModel
					.add(new AmznAlexaSkillModel(
							"\"Alexa, ask myLink to run/execute/play/start/begin sunrise scene\"",
							AmznAlexaSkillModel.SKILL_TYPE_SCENE));
			amznAlexaModel
					.add(new AmznAlexaSkillModel(
							"\"Alexa, ask myLink for help with scenes\"",
							AmznAlexaSkillModel.SKILL_TYPE_SCENE));

		}

		// Same rule as for scenes: with no first schedule name, only the placeholder line forms
		// the schedules group.
		if (TextUtils.isEmpty(getConfiguration().getFirstScheduleName())) {
			amznAlexaModel
					.add(new AmznAlexaSkillModel(
							getString(R.string.alexa_skill_no_schedule),
							AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));

		} else {

			amznAlexaModel.add(new AmznAlexaSkillModel(
					"\"Alexa, ask myLink to list schedules\"",
					AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));
			amznAlexaModel.add(new AmznAlexaSkillModel(
					"\"Alexa, ask myLink to enable good morning\"",
					AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));
			amznAlexaModel.add(new AmznAlexaSkillModel(
					"\"Alexa, ask myLink to disable good night\"",
					AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));
			amznAlexaModel.add(new AmznAlexaSkillModel(
					"\"Alexa, ask myLink if good morning is enabled\"",
					AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));
			amznAlexaModel.add(new AmznAlexaSkillModel(
					"\"Alexa, ask myLink if good night is disabled\"",
					AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));

			amznAlexaModel.add(new AmznAlexaSkillModel(
					"\"Alexa, ask myLink to enable all schedules\"",
					AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));

			amznAlexaModel.add(new AmznAlexaSkillModel(
					"\"Alexa, ask myLink to disable all schedules\"",
					AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES));

		}

		// The help group is added last, so it is also the last section and the last heading in the
		// shared text.
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink to refresh configuration\"",
				AmznAlexaSkillModel.SKILL_TYPE_HELP));
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink to delete configuration\"",
				AmznAlexaSkillModel.SKILL_TYPE_HELP));
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink for help\"",
				AmznAlexaSkillModel.SKILL_TYPE_HELP));
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink for help with scenes\"",
				AmznAlexaSkillModel.SKILL_TYPE_HELP));
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink for help with connected products\"",
				AmznAlexaSkillModel.SKILL_TYPE_HELP));
		amznAlexaModel.add(new AmznAlexaSkillModel(
				"\"Alexa, ask myLink for help with schedules\"",
				AmznAlexaSkillModel.SKILL_TYPE_HELP));

		((StickyListHeadersListView) getView().findViewById(
				R.id.amzn_alexa_possible_commands_list))
				.setDrawingListUnderStickyHeader(true);
		((StickyListHeadersListView) getView().findViewById(
				R.id.amzn_alexa_possible_commands_list))
				.setAreHeadersSticky(true);
		((StickyListHeadersListView) getView().findViewById(
				R.id.amzn_alexa_possible_commands_list))
				.setAdapter(new AmznAlexaPossibleCommandsAdapter(
						amznAlexaModel));
	}

	/**
	 * Returning true allows back navigation from this screen without further checks.
	 */
	@Override
	protected boolean canMoveToPreviousFragment() {
		return true;
	}

	/**
	 * Feeds the sticky-header list and answers section queries from mSectionIndices, which is
	 * computed once from the list given here.
	 */
	private class AmznAlexaPossibleCommandsAdapter extends BaseAdapter implements
			StickyListHeadersAdapter, SectionIndexer {
		private List<AmznAlexaSkillModel> amznAlexaModelList;
		private LayoutInflater inflater;

		/**
		 * Holds the index where each run of equal types starts, in ascending order.
		 */
		private int[] mSectionIndices;

		public AmznAlexaPossibleCommandsAdapter(
				List<AmznAlexaSkillModel> list) {

			inflater = LayoutInflater.from(getActivity());
			amznAlexaModelList = list;

			// Example: types 1,1,2,2,3 give starts [0,2,4]; an empty list gives an empty array.
			List<Integer> starts = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				if (i == 0 || list.get(i).type != list.get(i - 1).type) {
					starts.add(i);
				}
			}
			mSectionIndices = new int[starts.size()];
			for (int i = 0; i < mSectionIndices.length; i++) {
				mSectionIndices[i] = starts.get(i);
			}

		}

		@Override
		public int getCount() {

			return amznAlexaModelList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the holder stored in the tag when the list hands back a recycled row, so each row
		 * is inflated only once.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.amzn_alexa_list_adapter_view, parent, false);
				holder.nameTxt = (TextView) convertView
						.findViewById(R.id.amzn_alexa_skill_name);
				holder.skillTxt = (TextView) convertView
						.findViewById(R.id.amzn_alexa_skill_command_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only the command text is bound per position; each recycled row shows the text of its
			// new position.
			holder.skillTxt.setText(amznAlexaModelList.get(position).skillCommand);

			return convertView;

		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {

			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(
						R.layout.amzn_alexa_list_header_view, parent, false);
				holder.text = (TextView) convertView;
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			// Starts from the System Information label, so type 1 and any value not matched below
			// keep it; the labels match getTypeString.
			holder.text.setText("System Information");

			if (amznAlexaModelList.get(position).type == AmznAlexaSkillModel.SKILL_TYPE_CHANNEL)
				holder.text.setText("Controlling Connected Products");

			else if (amznAlexaModelList.get(position).type == AmznAlexaSkillModel.SKILL_TYPE_SCENE)
				holder.text.setText("Controlling Scenes");

			else if (amznAlexaModelList.get(position).type == AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES)
				holder.text.setText("Controlling Schedules");

			else if (amznAlexaModelList.get(position).type == AmznAlexaSkillModel.SKILL_TYPE_HELP)

				holder.text.setText("General Help");

			return convertView;
		}

		/**
		 * Consecutive positions with the same id share one sticky header, so each run of a type
		 * gets one header.
		 */
		@Override
		public long getHeaderId(int position) {
			// return the header for each section
			return amznAlexaModelList.get(position).type;
		}

		private class HeaderViewHolder {
			TextView text;
		}

		private class ViewHolder {
			private TextView nameTxt;
			private TextView skillTxt;
		}

		@Override
		public int getPositionForSection(int section) {
			// Clamp the section to the range of known sections
			if (mSectionIndices.length == 0) {
				return 0;
			}

			// Example with starts [0,2,4]: section 7 is clamped to 2 and gives 4; section -1
			// becomes 0 and gives 0.
			if (section >= mSectionIndices.length) {
				section = mSectionIndices.length - 1;
			} else if (section < 0) {
				section = 0;
			}
			return mSectionIndices[section];
		}

		/**
		 * Finds the first start greater than the position and returns the section before it.
		 * Example with [0,2,4]: position 3 stops at i=2 and returns 1. Position 5 passes every
		 * start and returns 2.
		 */
		@Override
		public int getSectionForPosition(int position) {
			for (int i = 0; i < mSectionIndices.length; i++) {
				if (position < mSectionIndices[i]) {
					return i - 1;
				}
			}
			return mSectionIndices.length - 1;
		}

		@Override
		public Object[] getSections() {
			// Returns a new array of five fixed labels on each call.
			return new String[] { "myLink devices", "RTS Products(channels)",
					"Scenes", "Schedules", "General Help" };
		}

	}

	/**
	 * Maps a type to the heading used in the shared text. Any value other than the four named
	 * types, type 1 included, falls back to System Information.
	 */
	private String getTypeString(int type) {

		if (type == AmznAlexaSkillModel.SKILL_TYPE_CHANNEL)
			return "Controlling Connected Products";
		else if (type == AmznAlexaSkillModel.SKILL_TYPE_HELP)
			return "General Help";
		else if (type == AmznAlexaSkillModel.SKILL_TYPE_SCENE)
			return "Controlling Scenes";
		else if (type == AmznAlexaSkillModel.SKILL_TYPE_SCHEDULES)
			return "Controlling Schedules";
		else
			return "System Information";
	}

	@Override
	protected void showMoveBackConfirmAlert() {

	}
}
