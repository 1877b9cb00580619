package com.belretec.somfy.view.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Alexa help, opened from the Alexa setup screens: the linking steps again, a link to the example
 * voice commands and one to the FAQ page the left menu's help row opens. Casts the host to Home,
 * like the other Alexa screens.
 */
public class AlexaSupportFragment extends SomfyFragments {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.alexa_support_screen, container, false);
		root.findViewById(R.id.alexa_support_possible_commands_txt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentHolder.setFragment(getActivity(), null, FragmentHolder.FragmentTags.AlexaPossibleCommandFragment, true, FragmentHolder.ActionType.replace, true);
			}
		});
		root.findViewById(R.id.alexa_support_help_txt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.vendor.example/products/controls/faq"));
				startActivity(intent);
			}
		});
		return root;
	}

	@Override
	protected void onResumeFocus() {
		((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.BACK);
		((Home) getActivity()).setTitle(R.string.amazon_alexa);
	}

	@Override
	protected void onServiceBounded() {
	}

	@Override
	protected boolean canMoveToPreviousFragment() {
		return true;
	}

	@Override
	protected void showMoveBackConfirmAlert() {
	}
}
