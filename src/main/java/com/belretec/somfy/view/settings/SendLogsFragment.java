/*
 * Shows the send-logs layout and sets up the surrounding activity when the fragment gets focus:
 * the soft keyboard is kept hidden, the action bar gets a back button and a title, and the left
 * sliding menu is opened when the static RemoteLeftMenuFragment.SHOW_MENU flag asks for it. Moving
 * to the previous fragment is refused and no work is done when the service binds.
 */
package com.belretec.somfy.view.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.fragments.SomfyFragments;

public class SendLogsFragment extends SomfyFragments {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.send_logs, container, false);
	}

	@Override
	protected void onResumeFocus() {

		// Keep the soft keyboard hidden
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Set action bar
		((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
		// Set Title
		((Home) getActivity()).setTitle(R.string.send_app_logs);
		// If you are coming from left side, display left side menu.
		if (RemoteLeftMenuFragment.SHOW_MENU) {
			// The flag is cleared before the menu is opened, so it takes effect once, on the first
			// resume after it was set.
			RemoteLeftMenuFragment.SHOW_MENU = false;
			// The activity or its sliding menu may be null; in that case the flag is still cleared
			// and no menu is shown.
			if (getActivity() != null && ((Home) getActivity()).slidingmenu != null) {
				((Home) getActivity()).slidingmenu.showMenu(false);
				((Home) getActivity()).slidingmenu.setSlidingEnabled(true);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void showMoveBackConfirmAlert() {
		// DO Nothing
	}

	@Override
	protected boolean canMoveToPreviousFragment() {
		// Returning false blocks moving back to the previous fragment.
		return false;
	}

	@Override
	protected void onServiceBounded() {
	}
}
