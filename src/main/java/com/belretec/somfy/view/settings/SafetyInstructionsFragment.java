/*
 * Shows the safety instructions as a local HTML page in a WebView inside a scroll view that
 * reports when its content has been scrolled to the end, and enables the Done button at that
 * point. The page is loaded half a second after the service is bound, and its file is picked by
 * the current app language. A tap on any link in the page opens a fixed external address instead
 * of navigating inside the WebView. On resume the action bar shows no navigation and the sliding
 * menu is locked, and moving to the previous fragment is refused.
 */
package com.belretec.somfy.view.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.ResponsiveScrollView;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.SomfyFragments;

public class SafetyInstructionsFragment extends SomfyFragments {

	/**
	 * Listener to enable "Done" button when user scroll's to end
	 */
	ResponsiveScrollView.OnEndScrollListener endScrollListener = new ResponsiveScrollView.OnEndScrollListener() {

		// Reaching the end is what enables the Done button, so the user has to scroll through all
		// the content before leaving; the back key listener is set again on both end and start of
		// scrolling.
		public void onEndScroll() {
			getView().findViewById(R.id.safety_instruction_done_btn).setEnabled(true);
			setOnViewBackKeyListener();
		}

		public void onStartScroll() {
			setOnViewBackKeyListener();
		}
	};

	private View.OnClickListener doneClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Done leaves this screen by moving to the remote fragment with no arguments.
			FragmentHolder.moveToRemoteFragment(getActivity(), null);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.safety_instructions_view, container, false);
		((WebView) view.findViewById(R.id.safety_instruction_webview)).getSettings().setJavaScriptEnabled(true);
		((WebView) view.findViewById(R.id.safety_instruction_webview)).setBackgroundColor(getResources().getColor(R.color.wrtsi_network_title_lyt_bg));

		// Swallow move events so the WebView itself does not scroll
		((WebView) view.findViewById(R.id.safety_instruction_webview)).setOnTouchListener(new View.OnTouchListener() {

			// Only move events are consumed, so scrolling is handled by the enclosing scroll view
			// while taps still reach the page and its links.
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});

		((WebView) view.findViewById(R.id.safety_instruction_webview)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The clicked url is ignored: every link opens the same fixed address with a view
				// intent, and returning true keeps the WebView from loading it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.shutter-vendor.example"));
				SafetyInstructionsFragment.this.startActivity(intent);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The WebView is made visible only after the page has finished loading.
				view.setVisibility(View.VISIBLE);
			}
		});

		view.findViewById(R.id.safety_instruction_done_btn).setOnClickListener(doneClickListener);
		((ResponsiveScrollView) view.findViewById(R.id.safety_instruction_scrollview)).setOnEndScrollListener(endScrollListener);
		return view;
	}

	/**
	 * With no navigation and sliding disabled, the Done button is the way out of this screen.
	 */
	@Override
	protected void onResumeFocus() {
		((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
		((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
		((Home) getActivity()).setTitle(R.string.safety_insrtuctions_txt);
	}

	@Override
	protected void onServiceBounded() {
		// Load content
		final Handler handler = new Handler();
		// The 500 ms delay runs on the Handler created here; getView() must still be non-null when
		// the runnable fires.
		handler.postDelayed(new Runnable() {

			public void run() {
				// The language code is upper-cased to form the file name, so "en" loads
				// LiveIn_general_menu_EN.htm from the SafetyInstruction assets folder.
				String supportedLanguage = SomfyActivity.getCurrentAppLanguageCode(getResources()).toUpperCase();

				((WebView) getView().findViewById(R.id.safety_instruction_webview)).loadUrl("file:/android_asset/SafetyInstruction/LiveIn_general_menu_" + supportedLanguage + ".htm");
			}
		}, 500);

	}
	@Override
	protected void showMoveBackConfirmAlert()  {
		// Do nothing
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	protected boolean canMoveToPreviousFragment() {
		return false;
	}

}
