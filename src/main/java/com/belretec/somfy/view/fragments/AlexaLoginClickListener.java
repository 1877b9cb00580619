/*
 * Click handler for the Alexa login menu entry of RemoteLeftMenuFragment: it asks FragmentHolder
 * to replace the content with AlexaLoginFragment and, only when that call succeeds, records the
 * tag and moves the fragment's selected highlight to the clicked view.
 */
package com.belretec.somfy.view.fragments;

import android.view.View;

class AlexaLoginClickListener implements View.OnClickListener {

	final RemoteLeftMenuFragment fragment;

	AlexaLoginClickListener(RemoteLeftMenuFragment remoteleftmenufragment)
	{
		fragment = remoteleftmenufragment;
	}

	@Override
	public void onClick(View v)
	{

		if (FragmentHolder.setFragment(fragment.getActivity(), null, FragmentHolder.FragmentTags.AlexaLoginFragment, false, FragmentHolder.ActionType.replace, true) == false) {
			return;
		}
		RemoteLeftMenuFragment.selectedMenuTag = FragmentHolder.FragmentTags.AlexaLoginFragment.name();
		if (fragment.lastSelectedOption != null) {
			fragment.lastSelectedOption.setSelected(false);
		}
		fragment.lastSelectedOption = v;
		fragment.lastSelectedOption.setSelected(true);
	}
}
